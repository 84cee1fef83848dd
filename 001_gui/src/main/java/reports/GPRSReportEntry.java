/*
 * Holds one GPRS session record for the GPRS report, plus a signal-to-label helper and an
 * emptiness check over signal, times and traffic.
 */
package reports;

import clientapp.MainWindow;

public class GPRSReportEntry
{
    public int signal;
    public long connected;
    public long disconnected;
    public int traffic;
    public int sim;
    public float balance;
    public int firm;
    public int revision;
    public String build;

    public GPRSReportEntry(int signal, long connected, long disconnected, int traffic, int sim, float balance,
            int firm, int revision, String build)
    {
        this.disconnected = disconnected;
        this.traffic = traffic;
        this.signal = signal;
        this.balance = balance;
        this.sim = sim;
        this.firm = firm;
        this.revision = revision;
        this.build = build;
        this.connected = connected;
    }

    public static String getSignalLabel(int s)
    {
        // 0 and 99 share the first label. Other values fall into bands by upper bound, so 5 or any
        // negative gives 287, 15 gives 288, 19 gives 289, 24 gives 290, and 25 or more gives 291.
        if (s == 0 || s == 99)
            return MainWindow.language[286];
        else if (s < 9)
            return MainWindow.language[287];
        else if (s < 16)
            return MainWindow.language[288];
        else if (s < 20)
            return MainWindow.language[289];
        else if (s < 25)
            return MainWindow.language[290];
        else
            return MainWindow.language[291];
    }

    /**
     * Balance, sim and firmware fields are not checked, so a record with only those set still
     * counts as empty.
     */
    public boolean isEmpty()
    {
        return signal == 0 && connected == 0 && disconnected == 0 && traffic == 0;
    }
}
