package utils;

import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Com0Com {
    /**
     * Pairs each port entry with the one after it. Entries whose numbers cannot be read are
     * skipped. On non-Windows hosts, or with no output, the list is empty.
     */
    public static ArrayList<int[]> getComs() throws IOException {
        String com0com = getList();
        ArrayList<int[]> vcoms = new ArrayList<>();
        if (com0com != null) {
            String[] ports = com0com.split("CNC");
            for (int i = 1; i < ports.length; i += 2) {
                if (ports[i].contains(" PortName")) {
                    try {
                        // Takes the digits between "=COM" and the segment's first comma, so "A0
                        // PortName=COM12,EmuBR=no" yields 12.
                        int[] asd = new int[]{Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM") + 4, ports[i].indexOf(','))),
                                Integer.parseInt(ports[i + 1].substring(ports[i + 1].indexOf("=COM") + 4, ports[i + 1].indexOf(',')))};
                        vcoms.add(asd);
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                    }
                }
            }
        }
        return vcoms;
    }

    private static String getList() throws IOException {
        return execute("list");
    }

    private static String execute(String command) throws IOException {
        if (!NIOServer.win) {
            return null;
        }
        ProcessBuilder pb;
        if (NIOServer.serv64) {
            pb = new ProcessBuilder("com0com\\setupc.exe", command);
        } else {
            pb = new ProcessBuilder("com0com\\setupc.exe", command);
        }
        Process p = pb.start();
        InputStream is = p.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        char[] c = new char[10000];
        try {
            // Output is read once, after a fixed one-second pause. Anything beyond 10000 chars, or
            // written later, is not returned.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            Logger.log(ex);
        }
        int q = br.read(c);
        if (q < 1) {
            return null;
        }
        char[] actually = new char[q];
        System.arraycopy(c, 0, actually, 0, q);
        return new String(actually);
    }
}
