package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import enums.ServiceMessageType;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import service.ServiceMessage;

/**
 * Messages between the client and the server: serialized, framed by Transfer and read back over a
 * real socket pair, as utils.Sender and utils.ServiceSender exchange them.
 */
public class TransferTest {
    private static final Charset CP1251 = Charset.forName("Cp1251");
    private ServerSocket listener;
    private Socket client;
    private Socket server;

    @Before
    public void connect() throws IOException {
        listener = new ServerSocket(0);
        client = new Socket("127.0.0.1", listener.getLocalPort());
        server = listener.accept();
    }

    @After
    public void close() throws IOException {
        client.close();
        server.close();
        listener.close();
    }

    private static void post(Socket socket, ServiceMessage message) throws IOException {
        Transfer.post(socket, new String(message.serialize(), CP1251));
    }

    private static ServiceMessage get(Socket socket) throws Exception {
        return ServiceMessage.deserialize(Transfer.get(socket, 2000).getBytes());
    }

    @Test
    public void clientRequestAndServerAnswerSurviveTheWire() throws Exception {
        ServiceMessage request = ServiceMessage.getAuthorization("admin", "пароль");
        request.setKey(7);
        post(client, request);

        ServiceMessage received = get(server);
        assertEquals(ServiceMessageType.AUTHORIZATION, received.getType());
        assertEquals(7, received.getKey());
        assertArrayEquals(request.getData(), received.getData());

        ServiceMessage answer = ServiceMessage.waitMessage();
        answer.setKey(received.getKey());
        post(server, answer);
        ServiceMessage back = get(client);
        assertEquals(ServiceMessageType.WAIT, back.getType());
        assertEquals(7, back.getKey());
    }

    @Test
    public void aForeignLoginIsRecognisedInPlainText() throws Exception {
        Transfer.post(client, "qa{login=op;pass=secret}");
        ServiceMessage received = get(server);
        assertEquals(ServiceMessageType.FOREIGNAUTH, received.getType());
        assertEquals("qa{login=op;pass=secret}", new String(received.getData(), CP1251));
    }

    @Test
    public void aFrameWithAWrongChecksumIsRefused() throws Exception {
        client.getOutputStream().write("$$$2$ab$12345$$$".getBytes());
        try {
            Transfer.get(server, 2000);
            fail("a frame with a wrong CRC was taken");
        } catch (IOException expected) {
        }
    }

    @Test(expected = InterruptedException.class)
    public void silenceTimesOut() throws Exception {
        Transfer.get(server, 50);
    }
}
