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
                        int[] pair = new int[]{Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM") + 4, ports[i].indexOf(','))),
                                Integer.parseInt(ports[i + 1].substring(ports[i + 1].indexOf("=COM") + 4, ports[i + 1].indexOf(',')))};
                        vcoms.add(pair);
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                    }
                }
            }
        }
        return vcoms;
    }

    /**
     * The tray's form of getComs: the pairs as ComPair.
     */
    public static ArrayList<ComPair> getComPairs() throws IOException {
        ArrayList<ComPair> pairs = new ArrayList<>();
        for (int[] pair : getComs()) {
            pairs.add(new ComPair(pair[0], pair[1]));
        }
        return pairs;
    }

    private static int comStart = 40;

    /**
     * The first port number offered for a new pair (line 5 of ipport.ini).
     */
    public static void setComStart(int start) {
        comStart = start;
    }

    /**
     * The first two consecutive numbers from comStart on that no existing pair uses, or null when
     * none is left up to 256.
     */
    public static ComPair getFreePair(ArrayList<ComPair> existing) {
        java.util.Set<Integer> used = new java.util.HashSet<>();
        for (ComPair pair : existing) {
            used.add(pair.com0);
            used.add(pair.com1);
        }
        for (int com = Math.max(1, comStart); com < 256; com++) {
            if (!used.contains(com) && !used.contains(com + 1)) {
                return new ComPair(com, com + 1);
            }
        }
        return null;
    }

    /**
     * Creates the pair COMa-COMb; the output of setupc, in which the caller looks for CANCEL or
     * ERROR.
     */
    public static String install(int com0, int com1) throws IOException {
        String out = execute("install", "PortName=COM" + com0, "PortName=COM" + com1);
        return out == null ? "ERROR" : out;
    }

    /**
     * Removes the pair whose ports are COMa and COMb; false when no such pair is listed.
     */
    public static boolean remove(int com0, int com1) throws IOException {
        String list = getList();
        if (list == null) {
            return false;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("CNCA(\\d+) PortName=COM" + com0 + ",").matcher(list);
        if (!m.find() || !list.contains("CNCB" + m.group(1) + " PortName=COM" + com1 + ",")) {
            return false;
        }
        String out = execute("remove", m.group(1));
        return out != null && !out.contains("ERROR");
    }

    private static String getList() throws IOException {
        return execute("list");
    }

    private static String execute(String... command) throws IOException {
        if (!NIOServer.win) {
            return null;
        }
        ProcessBuilder pb;
        if (NIOServer.serv64) {
            pb = new ProcessBuilder("com0com\\setupc.exe");
            pb.command().addAll(java.util.List.of(command));
        } else {
            pb = new ProcessBuilder("com0com\\setupc.exe");
            pb.command().addAll(java.util.List.of(command));
        }
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        InputStream is = p.getInputStream();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            char[] c = new char[10000];
            int q;
            // Output is read until setupc closes it, then the process is awaited.
            while ((q = br.read(c)) != -1) {
                sb.append(c, 0, q);
            }
            try {
                p.waitFor();
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
        } finally {
            p.destroy();
            p.getErrorStream().close();
            p.getOutputStream().close();
        }
        if (sb.length() < 1) {
            return null;
        }
        return sb.toString();
    }
}
