package utils;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

class Transfer {
    private final static String END = "$$$";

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
        for (int i = 0; i < s.length(); i += 64000) {
            socket.getOutputStream().write(s.substring(i, Math.min(i + 64000, s.length())).getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }
    }

    public static String get(Socket socket, int timeWait) throws IOException, InterruptedException {
        StringBuilder builder = new StringBuilder();
        int av = 0;
        String line = "";
        while (!isEnd(builder, line)) {
            int time = 0;
            while (time < timeWait && (av = socket.getInputStream().available()) <= 0) {
                time += 5;
                TimeUnit.MILLISECONDS.sleep(5);
            }
            if (time >= timeWait)
                throw new InterruptedException("Time out exception (tilda=" + time + "), (tilda_dead=" + timeWait + ")");
            line = new String(socket.getInputStream().readNBytes(av));
            builder.append(line);
            TimeUnit.MILLISECONDS.sleep(5);
        }
        line = builder.toString();
        return assertString(line);
    }

    private static String assertString(String line) throws IOException {
        try {
            assert line.startsWith(END) && line.endsWith(END);
            line = line.substring(END.length(), line.length() - END.length());
            int indexFirst = line.indexOf('$');
            int indexLast = line.lastIndexOf('$');
            assert 0 < indexFirst && indexFirst < indexLast && indexLast < line.length();
            int size = Integer.parseInt(line.substring(0, indexFirst));
            String data = line.substring(indexFirst + 1, indexLast);
            long crc = Long.parseLong(line.substring(indexLast + 1));
            assert size == data.length();
            CRC32 crc32 = new CRC32();
            crc32.update(data.getBytes(StandardCharsets.UTF_8));
            assert crc == crc32.getValue();
            return data;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException | AssertionError e) {
            throw new IOException(e.getMessage());
        }
    }
}
