package enums;

/**
 * What a queued device message holds.
 */
public enum MessageType {
    AUTHENTICATION, DATA, KEEPALIVE, PAGEREQUEST, ATMSETTINGS, TC65SETTINGS, DEVICESENTINFO, DISPCOMMAND
}
