/*
 * Serves one socket on its own thread. Each request read through Transfer is answered at once by
 * ServiceThread.doOrWait; if that reply is WAIT, the request is queued until another thread takes
 * it with getQuery and supplies the reply with addAnswer. The client's next request with the same
 * key then receives the stored reply. The loop ends after timeWait idle ticks or when the socket
 * is found unconnected, and a close message is then queued so a reader of getQuery sees the end.
 */
package utils;

import enums.ServiceMessageType;

import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import service.ServiceMessage;
import service.ServiceThread;

public class ServiceSender extends Thread {
    private int timeWait;
    private final Socket socket;
    private volatile String name = "";
    private volatile boolean flush = false;
    private final Queue<ServiceMessage> queries = new LinkedBlockingQueue<>();
    private final Map<Integer, ServiceMessage> answers = new ConcurrentSkipListMap<>();

    public ServiceSender(Socket socket, int timeWait) {
        this.socket = socket;
        this.timeWait = timeWait;
    }

    public void setUserName(String name) {
        this.name = name;
    }

    /**
     * The wait is tripled, with a floor of one second before tripling: 500 gives 3000 and 2000
     * gives 6000. The constructor stores its value unchanged.
     */
    public void setTimeWait(int timeWait) {
        this.timeWait = 3 * Math.max(timeWait, 1_000);
    }

    @Override
    public void run() {
        try {
            Logger.log("start sender");
            int time = 0;
            int maxKey = -1;
            // time counts 1 ms sleeps while no bytes are available and resets on each message, so
            // timeWait acts roughly as an idle limit in milliseconds.
            while (time < timeWait && socket.isConnected()) {
                if (socket.getInputStream().available() <= 0) {
                    TimeUnit.MILLISECONDS.sleep(1);
                    time++;
                } else {
                    time = 0;
                    ServiceMessage message = ServiceMessage.deserialize(Transfer.get(socket, timeWait).getBytes(StandardCharsets.UTF_8));
                    TestCase.assertNotNull(message);
                    // A stored answer is sent once and then removed. After flush, a key without a
                    // stored answer is answered with close.
                    ServiceMessage answer = answers.getOrDefault(message.getKey(), flush ? ServiceMessage.close() : null);
                    if (answer != null) {
                        Transfer.post(socket, new String(answer.serialize(), Charset.forName("Cp1251")));
                        answers.remove(message.getKey());
                    } else if (maxKey < message.getKey()) {
                        maxKey = message.getKey();
                        answer = ServiceThread.doOrWait(name, message);
                        if (answer.getType() == ServiceMessageType.WAIT) {
                            queries.add(message);
                        }
                        answer.setKey(maxKey);
                        Transfer.post(socket, new String(answer.serialize(), Charset.forName("Cp1251")));
                    } else {
                        Transfer.post(socket, new String(ServiceMessage.waitMessage().serialize(), Charset.forName("Cp1251")));
                    }
                }
            }
        } catch (Throwable e) {
            Logger.log(e);
        } finally {
            // Unanswered requests are cleared before the close message is added, so close becomes
            // the only entry left.
            clear();
            queries.add(ServiceMessage.close());
            Logger.log("stop sender: " + queries.size());
        }
    }

    public ServiceMessage getQuery() {
        TestCase.assertNotNull(queries.peek());
        return queries.peek();
    }

    /**
     * The answer takes the key of the oldest queued request, and that request is then removed; an
     * empty queue fails the assertion.
     */
    public void addAnswer(ServiceMessage sm) {
        TestCase.assertNotNull(sm);
        ServiceMessage peek = queries.peek();
        TestCase.assertNotNull(peek);
        sm.setKey(peek.getKey());
        answers.put(sm.getKey(), sm);
        queries.poll();
    }

    public void clear() {
        queries.clear();
    }

    /**
     * Sets the flag and then waits one second, during which the loop answers requests that have no
     * stored answer with close.
     */
    public void flush() {
        flush = true;
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
        }
    }
}
