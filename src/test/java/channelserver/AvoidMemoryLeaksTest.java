package channelserver;

import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.waitFor;

import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;

import service.RemoteDevCommand;

/**
 * The hourly clean-up (started early by an interrupt, as its loop allows): entries of closed
 * channels and commands past their attempts are dropped, and the thread goes on.
 */
public class AvoidMemoryLeaksTest {

    @Test
    public void sweepDropsStaleEntriesAndKeepsRunning() throws Exception {
        try (SocketChannel gone = SocketChannel.open()) {
            NIOServer.pendingData.put(gone, new DevData("350000000000601", false));
            NIOServer.imeiOnline.put(gone, "350000000000601");
            ConcurrentLinkedQueue<RemoteDevCommand> queue = new ConcurrentLinkedQueue<>();
            queue.add(new RemoteDevCommand(0, "$x\r".getBytes(), 3, false, System.currentTimeMillis(), 1, "1.0"));
            WorkerThread.devCommands.put("350000000000601", queue);
            Thread sweeper = new Thread(new AvoidMemoryLeaks());
            sweeper.setDaemon(true);
            sweeper.start();
            Thread.sleep(200);
            sweeper.interrupt();
            waitFor(() -> NIOServer.pendingData.isEmpty() && NIOServer.imeiOnline.isEmpty()
                    && !WorkerThread.devCommands.containsKey("350000000000601"), 10_000);
            Thread.sleep(200);
            assertTrue(sweeper.isAlive());
        }
    }
}
