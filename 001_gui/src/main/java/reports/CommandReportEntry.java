package reports;

/**
 * One command sent to a device and its answer, as a row of the commands table.
 */
public class CommandReportEntry {
    public long comDate;
    public int comId;
    public byte[] com;
    public long ansDate;
    public byte[] ans;
    public boolean error;
    public long entryId;
    public int attempts;
    public long queued;
    public String imei;
    public String description;
    /**
     * The device's encapsulation (protocol) version, such as "1.0".
     */
    public String protVer;

    public CommandReportEntry(long comDate, int comId, byte[] com, long ansDate, byte[] ans, boolean error,
            long entryId, int attempts, long queued, String imei, String description, String protVer) {
        this.comDate = comDate;
        this.comId = comId;
        this.com = com;
        this.ansDate = ansDate;
        this.ans = ans;
        this.error = error;
        this.entryId = entryId;
        this.attempts = attempts;
        this.queued = queued;
        this.imei = imei;
        this.description = description;
        this.protVer = protVer;
    }

    /**
     * Answered, or given up after more than two attempts.
     */
    public boolean isComplete() {
        return ansDate != 0 || attempts > 2;
    }
}
