package clientapp;

/**
 * The client's main window. Begun with the member that the shared channelserver.Device reads; the
 * client's issue completes it.
 */
public class MainWindow {
    public static String user_name = "";
}
