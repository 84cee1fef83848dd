/*
 * Runs forever as a background sweeper that, once an hour, drops per-connection entries left in
 * the shared static maps of NIOServer, WorkerThread, NIOAppServer and WorkerAppThread. A
 * device-side entry survives only while its SocketChannel is still in NIOServer.keepAlivesMap. An
 * app-side entry survives only while its channel appears in one of the collections held in
 * WorkerAppThread.clientChannels. Queued remote commands in WorkerThread.devCommands expire
 * separately by age and attempt count. An expired settings request is reported to
 * ServiceThread.settingsLoaded with the no-answer marker.
 */
package channelserver;

import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.apache.commons.io.output.ByteArrayOutputStream;

import service.RemoteDevCommand;
import service.ServiceThread;

import utils.Logger;

public class AvoidMemoryLeaks implements Runnable {
    @Override
    public void run() {
        int count = 0;
        while (true) {
            try {
                //cleaning every hour
                int sleepTime = 60 * 60 * 1000;
                // Sweeps are one hour (3,600,000 ms) apart, and the first sweep runs only after
                // the first full wait.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // An interrupt only ends the current wait early: it is logged, the sweep runs at
                // once, and the loop carries on.
                Logger.log(e);
            }
            // Each loop below walks a map and removes entries through its own iterator, keeping an
            // entry only while its channel is still registered for keep-alives.
            Iterator<Map.Entry<SocketChannel, DevData>> pendingIt = NIOServer.pendingData.entrySet().iterator();
            while (pendingIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(pendingIt.next().getKey())) {
                    pendingIt.remove();
                    count++;
                }
            }
            Iterator<Map.Entry<SocketChannel, String>> imeiIt = NIOServer.imeiOnline.entrySet().iterator();
            while (imeiIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(imeiIt.next().getKey())) {
                    imeiIt.remove();
                    count++;
                }
            }
            // onlineImei maps the string to the channel, the reverse of imeiOnline, so here the
            // value rather than the key is checked against keepAlivesMap.
            Iterator<Map.Entry<String, SocketChannel>> onlineIt = NIOServer.onlineImei.entrySet().iterator();
            while (onlineIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(onlineIt.next().getValue())) {
                    onlineIt.remove();
                    count++;
                }
            }
            Iterator<Map.Entry<SocketChannel, List<Integer>>> trafficIt = NIOServer.traffic.entrySet().iterator();
            while (trafficIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(trafficIt.next().getKey())) {
                    trafficIt.remove();
                    count++;
                }
            }
            Iterator<Map.Entry<SocketChannel, String>> waitIt = WorkerThread.waitImei.entrySet().iterator();
            while (waitIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(waitIt.next().getKey())) {
                    waitIt.remove();
                    count++;
                }
            }
            Iterator<Map.Entry<SocketChannel, ByteArrayOutputStream[]>> answersIt = WorkerThread.commandAnswers.entrySet().iterator();
            while (answersIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(answersIt.next().getKey())) {
                    answersIt.remove();
                    count++;
                }
            }
            Iterator<Map.Entry<SocketChannel, ArrayList<String>>> notAuthIt = WorkerThread.notAuthYet.entrySet().iterator();
            while (notAuthIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(notAuthIt.next().getKey())) {
                    notAuthIt.remove();
                    count++;
                }
            }
            Iterator<Map.Entry<SocketChannel, Device.Address>> addrIt = WorkerThread.devicesForPorts.entrySet().iterator();
            while (addrIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(addrIt.next().getKey())) {
                    addrIt.remove();
                    count++;
                }
            }
            // Flattens every channel collection in clientChannels into one set, built once per
            // sweep, so the two app-side maps below need one set lookup per entry; a channel
            // listed under any client keeps its entries.
            Set<SocketChannel> clientChannelsSet = WorkerAppThread.clientChannels.values().stream()
                    .flatMap(Collection::stream).collect(Collectors.toSet());
            // pendingIt is reused because NIOAppServer.pendingData has the same entry type as
            // NIOServer.pendingData.
            pendingIt = NIOAppServer.pendingData.entrySet().iterator();
            while (pendingIt.hasNext()) {
                if (!clientChannelsSet.contains(pendingIt.next().getKey())) {
                    pendingIt.remove();
                    count++;
                }
            }

            addrIt = WorkerAppThread.channelsClient.entrySet().iterator();
            while (addrIt.hasNext()) {
                if (!clientChannelsSet.contains(addrIt.next().getKey())) {
                    addrIt.remove();
                    count++;
                }
            }
            Iterator<Map.Entry<SocketChannel, Float>> protocolIt = WorkerThread.encapsProtocols.entrySet().iterator();
            while (protocolIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(protocolIt.next().getKey())) {
                    protocolIt.remove();
                    count++;
                }
            }
            Iterator<Map.Entry<SocketChannel, EncMessage>> dataIt = WorkerThread.dataFromDev.entrySet().iterator();
            while (dataIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(dataIt.next().getKey())) {
                    dataIt.remove();
                    count++;
                }
            }
            // serverDevices has the same channel-to-String entry type as waitImei, so waitIt is
            // reused.
            waitIt = WorkerThread.serverDevices.entrySet().iterator();
            while (waitIt.hasNext()) {
                if (!NIOServer.keepAlivesMap.containsKey(waitIt.next().getKey())) {
                    waitIt.remove();
                    count++;
                }
            }

            // Commands are trimmed one by one, and a map entry goes only once its queue is empty;
            // an entry whose queue is null is left in place.
            Iterator<Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>>> commandsIt = WorkerThread.devCommands.entrySet().iterator();
            while (commandsIt.hasNext()) {
                Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>> next = commandsIt.next();
                ConcurrentLinkedQueue<RemoteDevCommand> list = next.getValue();
                if (list != null) {
                    Iterator<RemoteDevCommand> cmdIt = list.iterator();
                    while (cmdIt.hasNext()) {
                        RemoteDevCommand rdc = cmdIt.next();
                        // A command is kept only while both hold: attempts not above
                        // NIOServer.maxRemAttempts, and queued no more than 24 hours (86,400,000
                        // ms) before now. For example, a command queued 25 hours ago is dropped
                        // even with zero attempts.
                        if (rdc.attempts <= NIOServer.maxRemAttempts
                                && NIOServer.currentTimeMillis() - rdc.queued <= 24 * 60 * 60 * 1000) {
                            continue;
                        }
                        // The text before the first sign is stripped before comparing, so a
                        // prefixed '$sets?\r' also matches. The reply '%$sets?\r%' starts and ends
                        // with the error sign, which Command.isBadConnectionError reads as no
                        // device answer.
                        if (Arrays.equals(Command.getCommandTextWithoutPass(rdc.command), Command.GETALLSETTINGS)) {
                            ServiceThread.settingsLoaded(next.getKey(), "%$sets?\r%".getBytes(StandardCharsets.UTF_8));
                        }
                        cmdIt.remove();
                    }
                    // Checked after trimming, so a queue that still holds live commands keeps its
                    // entry.
                    if (list.isEmpty()) {
                        commandsIt.remove();
                        count++;
                    }
                }
            }
        }
    }
}
