package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.TreeSet;

/**
 * The local TCP ports listened on, as netstat lists them.
 */
public class Netstat {

    /**
     * The ports listening on ip or on all addresses, leaving out those of the process pidToIgnore
     * ("" leaves out none).
     */
    public static Collection<Integer> getBlockedPorts(String ip, String pidToIgnore) {
        boolean win = System.getProperty("os.name").toUpperCase().contains("WIN");
        Collection<Integer> ports = new TreeSet<>();
        ProcessBuilder pb = win ? new ProcessBuilder("netstat", "-ano", "-p", "TCP") : new ProcessBuilder("netstat", "-tanp");
        // the column of the local address; the state stands two columns after it
        int at = win ? 1 : 3;
        pb.redirectErrorStream(true);
        try {
            Process p = pb.start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String[] cols = line.trim().split("\\s+");
                    // only listening sockets hold a port; the local ends of connections do not
                    if (cols.length < at + 3 || !cols[0].toUpperCase().startsWith("TCP") || !cols[at + 2].startsWith("LISTEN")) {
                        continue;
                    }
                    String local = cols[at];
                    String pid = cols[cols.length - 1].split("/")[0];
                    int colon = local.lastIndexOf(':');
                    String host = local.substring(0, colon);
                    boolean anyHost = host.equals("0.0.0.0") || host.equals("::") || host.equals("[::]") || host.equals("*");
                    if ((anyHost || host.equals(ip)) && !(pidToIgnore != null && !pidToIgnore.isEmpty() && pidToIgnore.equals(pid))) {
                        try {
                            ports.add(Integer.parseInt(local.substring(colon + 1)));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.log(e);
        }
        return ports;
    }
}
