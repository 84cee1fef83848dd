package utils;

import java.io.IOException;
import java.net.Socket;

/** Lets tests outside package utils frame a message as the client port expects. */
public class TransferLink {
    public static void post(Socket socket, String message) throws IOException {
        Transfer.post(socket, message);
    }
}
