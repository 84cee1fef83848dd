/*
 * Frames strings on a socket as $$$length$payload$crc$$$, where length counts payload characters
 * and crc is the CRC32 of the payload's UTF-8 bytes. post writes the frame in slices. get polls
 * the stream until a chunk closes the frame, then assertString checks the markers, length and
 * checksum and returns the payload.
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
     * The second test catches a marker split across reads: if one chunk ended with "$$" and the
     * next is "$", the chunk is a tail of END and the whole buffer ends with END.
     */
    private static boolean isEnd(StringBuilder sb, String cur) {
        if (cur.endsWith(END))
            return true;
        if (END.endsWith(cur))
            return sb.toString().endsWith(END);
        return false;
    }

    public static void post(Socket socket, String message) throws IOException {
        CRC32 crc32 = new CRC32();
        crc32.update(message.getBytes(StandardCharsets.UTF_8));
        String s = END + message.length() + "$" + message + "$" + crc32.getValue() + END;
        // Slices by 64000 characters, not bytes, so a slice of multibyte text can be longer in
        // bytes; the receiver ignores slice boundaries.
        for (int i = 0; i < s.length(); i += 64000) {
            socket.getOutputStream().write(s.substring(i, Math.min(i + 64000, s.length())).getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }
    }

    public static String get(Socket socket, int timeWait) throws IOException, InterruptedException {
        StringBuilder builder = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int av = 0;
        String line = "";
        while (!isEnd(builder, line)) {
            int time = 0;
            // Polls available() every 5 ms; with timeWait 3000 that allows about 600 polls before
            // the timeout.
            while (time < timeWait && (av = socket.getInputStream().available()) <= 0) {
                time += 5;
                TimeUnit.MILLISECONDS.sleep(5);
            }
            if (time >= timeWait)
                throw new InterruptedException("Time out exception (tilda=" + time + "), (tilda_dead=" + timeWait + ")");
            // Raw bytes are kept as well, so the final decode cannot split a multibyte character
            // that falls across two chunks.
            byte[] chunk = socket.getInputStream().readNBytes(av);
            bytes.writeBytes(chunk);
            line = new String(chunk, StandardCharsets.UTF_8);
            builder.append(line);
            TimeUnit.MILLISECONDS.sleep(5);
        }
        line = bytes.toString(StandardCharsets.UTF_8);
        return assertString(line);
    }

    private static String assertString(String line) throws IOException {
        try {
            if (!(line.startsWith(END) && line.endsWith(END)))
                throw new IOException("Invalid message markers");
            line = line.substring(END.length(), line.length() - END.length());
            int indexFirst = line.indexOf('$');
            int indexLast = line.lastIndexOf('$');
            // Needs a non-empty length field and two distinct '$'. The payload may itself contain
            // '$', so the first and last '$' bound it.
            if (!(0 < indexFirst && indexFirst < indexLast && indexLast < line.length()))
                throw new IOException("Invalid message format");
            int size = Integer.parseInt(line.substring(0, indexFirst));
            String data = line.substring(indexFirst + 1, indexLast);
            long crc = Long.parseLong(line.substring(indexLast + 1));
            if (size != data.length())
                throw new IOException("Message length mismatch");
            CRC32 crc32 = new CRC32();
            crc32.update(data.getBytes(StandardCharsets.UTF_8));
            if (crc != crc32.getValue())
                throw new IOException("Message CRC mismatch");
            return data;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException | AssertionError e) {
            throw new IOException(e.getMessage());
        }
    }
}
