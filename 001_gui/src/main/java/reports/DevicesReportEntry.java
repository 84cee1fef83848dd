/*
 * Holds one device change record as public fields for the devices report in WriteExcel. The
 * constructor copies its arguments and joins ip and port into one address string, whose separator
 * depends on the type flag.
 */
package reports;

public class DevicesReportEntry
{
    public long date;
    public int action;
    public String IMEI;
    public String description;
    public boolean tc65;
    public boolean type;
    public String address;
    public String phone1;
    public String phone2;
    public String firmRev;
    public String build;
    public String devType;
    
    /**
     * Codes for the action field. The int IP and COM codes are separate from the boolean IPTYPE
     * and COMTYPE that the type field is compared with.
     */
    public static final int ADD = 0;
    public static final int DELETE = 1;
    public static final int EDIT = 2;
    public static final int IP = 1;
    public static final int COM = 0;
    public static final boolean IPTYPE = true;
    public static final boolean COMTYPE = false;

    public DevicesReportEntry(long date, int action,  String imei,  String description,  boolean tc65,
            boolean type,  String ip,  int port,  String phone1,  String phone2,
             String firmRev,  String build,  String devType)
    {
        this.date = date;
        this.action = action;
        this.IMEI = imei;
        this.description = description;
        this.tc65 = tc65;
        this.type = type;
        // With type true (IPTYPE), ip "a" and port 7 give "a:7"; with false they give "a, 7".
        if (type)
        {
            address = ip + ":" + port;
        }
        else
        {
            address = ip + ", " + port;
        }
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.firmRev = firmRev;
        this.build = build;
        this.devType = devType;
    }
}
