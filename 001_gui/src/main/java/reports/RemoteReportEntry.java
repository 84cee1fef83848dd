package reports;

import clientapp.MainWindow;

/**
 * One result of a job the server did for devices: a wake-up call, an SMS, a firmware update or a
 * settings upload.
 */
public class RemoteReportEntry {
    public long date;
    /**
     * The device's IMEI, or the phone number for a raw SMS.
     */
    public String IMEI;
    public String description;
    /**
     * The server's result code: 0 when the job succeeded, but 2 for a finished firmware update.
     */
    public int result;
    /**
     * -1 raw SMS, 0 call, 1 SMS, 2 firmware update, 3 settings.
     */
    public int entryType;

    public RemoteReportEntry(long date, String imei, String description, int result, int entryType) {
        this.date = date;
        this.IMEI = imei;
        this.description = description;
        this.result = result;
        this.entryType = entryType;
    }

    /**
     * The result in words for the kind of job.
     */
    public static String getResultLabel(int entryType, int result) {
        boolean ok = result == 0;
        switch (entryType) {
            case 0:
                return MainWindow.language[ok ? 195 : 197];
            case -1:
            case 1:
                return MainWindow.language[ok ? 198 : 199];
            case 2:
                // 0 and 1 are the TC65 OTAP SMS the modem took or refused: they read as SMS
                if (result == 0 || result == 1) {
                    return getResultLabel(1, result);
                }
                return MainWindow.language[result == 2 ? 200 : 201];
            case 3:
                return MainWindow.language[ok ? 203 : 204];
            default:
                return MainWindow.language[ok ? 192 : 194];
        }
    }
}
