/*
 * Frames strings on a raw socket and reads them back. post wraps a message as
 * $$$<length>$<message>$<CRC32>$$$, where the length counts chars and the CRC is taken over the
 * UTF-8 bytes; "hi" goes out as "$$$2$hi$", then its checksum, then "$$$". get gathers bytes until
 * a chunk ends the frame, then passes the whole to Validation.assertString, which checks and
 * strips it.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

class Transfer {
    private final static String END = "$$$";

    /**
     * A terminator can be split across reads: when the chunk is "$" or "$$", the accumulated text
     * is checked as well.
     */
    private static boolean isEnd(StringBuilder sb, String cur) {
        if (cur.endsWith(END)) {
            return true;
        } else if (END.endsWith(cur)) {
            return sb.toString().endsWith(END);
        }
        return false;
    }

    public static void post(Socket socket, String message) throws IOException {
        CRC32 crc32 = new CRC32();
        crc32.update(message.getBytes(StandardCharsets.UTF_8));
        String s = END + message.length() + "$" + message + "$" + crc32.getValue() + END;
        // The frame is written in slices of 64,000 chars, each encoded and flushed separately.
        for (int i = 0; i < s.length(); i += 64_000) {
            socket.getOutputStream().write(s.substring(i, Math.min(i + 64_000, s.length())).getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }
    }

    public static String get(Socket socket, int timeWait) throws IOException, InterruptedException {
        StringBuilder builder = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int time, av = 0;
        String line = "";
        while (!isEnd(builder, line)) {
            time = 0;
            // Polls in 5 ms steps; if no bytes arrive within timeWait ms, an InterruptedException
            // is thrown.
            while (time < timeWait && (av = socket.getInputStream().available()) <= 0) {
                time += 5;
                TimeUnit.MILLISECONDS.sleep(5);
            }
            if (time >= timeWait) {
                throw new InterruptedException("Time out exception (tilda=" + time + "), (tilda_dead=" + timeWait + ")");
            }
            byte[] chunk = socket.getInputStream().readNBytes(av);
            bytes.write(chunk, 0, chunk.length);
            line = new String(chunk, StandardCharsets.UTF_8);
            builder.append(line);
            TimeUnit.MILLISECONDS.sleep(5);
        }
        // All bytes are decoded at once, so a character split between chunks comes out whole.
        line = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return Validation.assertString(line);
    }
}
