package reports;

/**
 * A device's GPRS sessions summed over the report period.
 */
public class AllConnectionsReportEntry {
    public int count;
    public long traffic;
    /**
     * Time connected, in milliseconds.
     */
    public long duration;
    public String imei;
    public String description;

    public AllConnectionsReportEntry(int count, long traffic, long duration, String imei, String description) {
        this.count = count;
        this.traffic = traffic;
        this.duration = duration;
        this.imei = imei;
        this.description = description;
    }
}
