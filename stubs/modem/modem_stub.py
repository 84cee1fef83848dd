#!/usr/bin/env python3
"""Stand-in for the serial GSM modem of the channel server (a device, not rebuilt here).

It sits on one end of a pseudo-terminal pair made by socat; the server's DEVICE_LOCAL_COM_PORT
names the other end:

    socat pty,raw,echo=0,link=/tmp/ttyS_srv pty,raw,echo=0,link=/tmp/ttyS_modem &
    python3 stubs/modem/modem_stub.py /tmp/ttyS_modem --log /tmp/modem.log

It answers the AT commands the server sends as a modem does (echo until ATE0, OK, the '>'
prompt of AT+CMGS, +CMGS after the text or PDU and Ctrl-Z, the reply to ATD) and logs every
SMS it was asked to send and every number it was asked to call, one line each:
    SMS <number or PDU length> <text or hex PDU>
    CALL <number> <reply>
--call sets the reply to ATD: BUSY, OK (answered; hung up by ATH), NO_CARRIER or SILENT; a
comma-separated list (e.g. NO_CARRIER,SILENT) gives the replies to successive calls, the last one
repeating. --split SECONDS sends the replies to AT, ATE, ATH, AT+IPR?, AT+CMGF, AT+CSCS and AT+CMGS
in two writes that far apart, the final OK (or the '>' prompt) last, as a modem on a slow line
does; the server's waits for those replies then end once the reply has grown instead of running
their full length (default 0: one write each).
"""
import argparse
import os
import sys
import time

CTRL_Z = b"\x1a"


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("port", help="the modem's end of the pty pair")
    ap.add_argument("--log", help="file to append the log lines to (default: stdout)")
    ap.add_argument("--call", default="BUSY", help="BUSY, OK, NO_CARRIER or SILENT, or a comma-separated list")
    ap.add_argument("--split", type=float, default=0.0, help="seconds between the two writes of a reply")
    args = ap.parse_args()
    calls = args.call.split(",")
    for c in calls:
        if c not in ("BUSY", "OK", "NO_CARRIER", "SILENT"):
            ap.error("--call: unknown reply " + c)

    log = open(args.log, "a", buffering=1) if args.log else sys.stdout
    fd = os.open(args.port, os.O_RDWR | os.O_NOCTTY)
    echo = True
    buf = b""
    sms_target = None
    sms_count = 0

    def send(text):
        os.write(fd, text.encode("latin-1"))

    def reply(head, tail):
        # head, then after --split seconds the final part of the reply
        if args.split > 0:
            send(head)
            time.sleep(args.split)
            send(tail)
        else:
            send(head + tail)

    while True:
        chunk = os.read(fd, 4096)
        if not chunk:
            time.sleep(0.05)
            continue
        buf += chunk
        while True:
            if sms_target is not None:
                # Text or PDU after the '>' prompt, ended by Ctrl-Z.
                end = buf.find(CTRL_Z)
                if end < 0:
                    break
                body, buf = buf[:end], buf[end + 1:]
                sms_count += 1
                log.write("SMS %s %s\n" % (sms_target, body.decode("latin-1")))
                reply("\r\n+CMGS: %d\r\n" % sms_count, "\r\nOK\r\n")
                sms_target = None
                continue
            end = buf.find(b"\r")
            if end < 0:
                break
            line, buf = buf[:end].decode("latin-1").strip(), buf[end + 1:]
            if not line:
                continue
            if echo:
                send(line + "\r")
            cmd = line.upper()
            if cmd.startswith("ATE"):
                echo = cmd != "ATE0"
                reply("\r\n", "OK\r\n")
            elif cmd == "AT+IPR?":
                reply("\r\n+IPR: 115200\r\n", "\r\nOK\r\n")
            elif cmd.startswith("AT+CMGS="):
                sms_target = line[len("AT+CMGS="):].strip('"')
                reply("\r\n", "> ")
            elif cmd.startswith("ATD"):
                number = line[3:].rstrip(";")
                call = calls.pop(0) if len(calls) > 1 else calls[0]
                log.write("CALL %s %s\n" % (number, call))
                if call != "SILENT":
                    send("\r\n%s\r\n" % call.replace("_", " "))
            elif cmd == "AT^SBLK;":
                # one write: the server sends it right behind ATE0 and reads the two replies as one
                send("\r\nOK\r\n")
            elif cmd in ("AT", "ATH") or cmd.startswith("AT+CMGF=") or cmd.startswith("AT+CSCS="):
                reply("\r\n", "OK\r\n")
            else:
                send("\r\nERROR\r\n")


if __name__ == "__main__":
    main()
