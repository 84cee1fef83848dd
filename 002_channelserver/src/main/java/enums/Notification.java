/*
 * A fixed list of constants, with no fields or methods.
 */
package enums;

public enum Notification {

    CALL_REPORT_READY,
    SMS_REPORT_READY,
    UPD_REPORT_READY,
    SET_REPORT_READY,
    RAW_SMS_REPORT_READY,
    WARN_UPDATED,
    DEV_SET_LOADED;

}
