package utils;

import clientapp.HostConnection;

import enums.StandardError;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

import service.ServiceMessage;

/**
 * The class for sending and receiving messages from the host
 */
public class Sender extends Thread {
    private Socket socket;
    private int timeWait;
    private final AtomicInteger id = new AtomicInteger();
    private final Map<Integer, ServiceMessage> queries = new ConcurrentSkipListMap<>();
    private final Map<Integer, ServiceMessage> answers = new ConcurrentSkipListMap<>();

    /**
     * Create a class instance {@link Sender} to send and receive messages from the host
     *
     * @param socket   socket for interaction with the host
     * @param timeWait limit for waiting for a response from the server
     */
    public Sender(Socket socket, int timeWait) {
        this.socket = socket;
        this.timeWait = timeWait;
    }

    /**
     * Replaces the socket used for interaction with the host
     *
     * @param socket a new socket
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Set wait timeout while processing the class instance
     *
     * @param timeWait the wait timeout while processing the class instance
     */
    public void setTimeWait(int timeWait) {
        this.timeWait = timeWait;
    }

    @Override
    public void run() {
        while (!isInterrupted() && !socket.isClosed()) {
            while (!isInterrupted() && !queries.isEmpty()) {
                queries.forEach((key, s) -> {
                    try {
                        s.setKey(key);
                        long start = System.nanoTime();
                        Transfer.post(socket, new String(s.serialize(), Charset.forName("Cp1251")));
                        long post = System.nanoTime();
                        ServiceMessage message = ServiceMessage.deserialize(Transfer.get(socket, timeWait).getBytes());
                        long parse = System.nanoTime();
                        Logger.log(
                                s.getType() +
                                        ": (T_post=" + (post - start) / 1.0E6 + "ms [" + (post - start) + "ns]), " +
                                        "(T_get=" + (parse - post) / 1.0E6 + "ms [" + (parse - post) + "ns])");
                        TestCase.assertNotNull(message);
                        switch (message.getType()) {
                            case CLOSECONNECTION:
                                answers.put(key, message);
                                throw new IOException("Normal down");
                            case KEEPALIVE:
                                queries.remove(key);
                                break;
                            case WAIT:
                                queries.put(key, ServiceMessage.retry(key));
                                break;
                            default:
                                answers.put(key, message);
                                queries.remove(key);
                                break;
                        }
                    } catch (Throwable e) {
                        if (e.getMessage() != null && !e.getMessage().equals("Normal down")) {
                            Logger.log(StandardError.SYSTEM, e);
                            Logger.log(s.getType() + ": " + e.getMessage());
                        }
                        clear();
                        HostConnection.disconnect();
                    }
                });
            }
            queries.put(id.incrementAndGet(), ServiceMessage.keepAlive());
            try {
                TimeUnit.MILLISECONDS.sleep(50);
            } catch (InterruptedException e) {
                Logger.log(StandardError.SYSTEM, e);
            }
        }
    }

    /**
     * Adds a query and waits for a response to it
     *
     * @param sm message to send to the host
     * @return message from host
     */
    public ServiceMessage addAndGetQuery(ServiceMessage sm) {
        return getQuery(addQuery(sm));
    }

    /**
     * Adding a query to the thread to receive a response later {@link #getQuery}
     *
     * @param sm message to send to the host
     * @return sending message unique identifier
     */
    public int addQuery(ServiceMessage sm) {
        if (!isAlive() && !isInterrupted()) start();
        int localID = id.incrementAndGet();
        sm.setKey(localID);
        queries.put(localID, sm);
        return localID;
    }

    /**
     * Checks whether the query is no longer pending
     *
     * @param key sending message unique identifier
     * @return true - the query has been processed or the thread is interrupted
     */
    public boolean isQueryReady(int key) {
        return isInterrupted() || !queries.containsKey(key);
    }

    /**
     * Return the result obtained from the host, waits for an answer from the host
     *
     * @param key sending message unique identifier
     * @return message from host
     */
    public ServiceMessage getQuery(int key) {
        while (!isQueryReady(key)) {
            try {
                TimeUnit.MILLISECONDS.sleep(50);
            } catch (InterruptedException e) {
                Logger.log(StandardError.SYSTEM, e);
                return null;
            }
        }
        try {
            return answers.remove(key);
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Clears the pending queries
     */
    public void clear() {
        queries.clear();
    }
}
