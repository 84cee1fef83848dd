/*
 * Routes data that app clients send toward the matching device socket. processMessage puts each
 * message on a blocking queue. run takes the messages one at a time, maps the sending socket to
 * its address through channelsClient, and looks up the device socket for that address in
 * WorkerThread.portsForDevices. Online devices receive the bytes, encrypted when required; offline
 * devices may be called through the modem if their imei is in callbackOn. The static maps index
 * server and client sockets both by address and by channel, so addClientChannel and
 * closeClientChannel must keep the two directions in step.
 */
package channelserver;

import enums.MessageType;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingQueue;

import service.ModemThread;

import utils.Logger;

public class WorkerAppThread implements Runnable {
    /**
     * Filled by processMessage and drained only by run; it is unbounded, so put never waits for
     * capacity.
     */
    private static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();
    protected static final ConcurrentHashMap<Device.Address, ServerSocketChannel> serverChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    protected static final ConcurrentHashMap<ServerSocketChannel, Device.Address> channelsServer = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * Each address maps to every app socket connected on it; channelsClient is the reverse index
     * that run uses to find a message's address.
     */
    protected static final ConcurrentHashMap<Device.Address, Set<SocketChannel>> clientChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    protected static final ConcurrentHashMap<SocketChannel, Device.Address> channelsClient = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * Time of the last modem call for each address, read by canCallNow to space calls at least
     * callbackTimeout apart.
     */
    private static final ConcurrentHashMap<Device.Address, Long> lastCallbacks = new ConcurrentHashMap<>(100, 0.75f, 2);
    protected static final Set<String> callbackOn = new ConcurrentSkipListSet<>();
    /**
     * Milliseconds between callbacks to the same address; 300000 is five minutes.
     */
    protected static final int callbackTimeout = 300000;

    /**
     * Only adds imeis; nothing in this class removes one from callbackOn.
     */
    protected static void setCallbackOn(List<
            String> list) {
        callbackOn.addAll(list);
    }

    /**
     * Returns true when no call is recorded for the address or the last one was more than
     * callbackTimeout ago; a call 100000 ms ago gives false. With no entry, the subtraction in the
     * log line throws NullPointerException, which is logged, and the method then returns true.
     */
    private static boolean canCallNow(Device.Address address) {
        Long was = lastCallbacks.get(address);
        try {
            Logger.log("WAS DIFF: " + (NIOServer.currentTimeMillis() - was));
        } catch (NullPointerException e) { Logger.log(e); was = null; }
        return (was == null || NIOServer.currentTimeMillis() - was > callbackTimeout);
    }

    //put device message into queue for app
    protected static void processMessage(SocketChannel socket, byte[] buf, String imei) {
        try {
            Logger.log( "Raw data: " + buf.length);
            // The message also carries the imei passed by the caller, which run uses to decide on
            // callbacks.
            queueEvent.put(new DeviceMessage(socket, buf, MessageType.DATA, imei));
        } catch (InterruptedException ex) {
            Logger.log(ex);
        }
    }

    protected static void addServerChannel(Device.Address address, ServerSocketChannel sc) {
        serverChannels.put(address, sc);
        channelsServer.put(sc, address);
    }

    protected static boolean isAddressAlreadyBound(Device.Address address) {
        return serverChannels.containsKey(address);
    }

    //add to list of clients
    protected static void addClientChannel(Device.Address address, SocketChannel sc) {
        // Wraps the socket in a new concurrent set. merge either stores that set for a new address
        // or adds its contents to the existing set, so two clients on one address end up in one
        // set.
        Set<SocketChannel> s = ConcurrentHashMap.newKeySet();
        s.add(sc);
        clientChannels.merge(address, s, (a, b) -> {
            a.addAll(b);
            return a;
        });
        channelsClient.put(sc, address);
    }

    //close client on device
    protected static void closeClientChannel(SocketChannel sc) {
        //remove from client-search cache
        Device.Address address = channelsClient.remove(sc);
        if (address != null) {
            Set<SocketChannel> set = clientChannels.get(address);
            try {
                set.remove(sc);
            } catch (UnsupportedOperationException e) { Logger.log( e); }
            // computeIfPresent checks for emptiness again inside the map's atomic update, so a
            // client added after the first check keeps its set.
            if (set.isEmpty()) {
                clientChannels.computeIfPresent(address, (k, v) -> v.isEmpty() ? null : v);
            }
        }

        //delete from listen-cache
        NIOAppServer.pendingData.remove(sc);
    }

    @Override
    public void run() {
        DeviceMessage dataEvent = null;
        // Loops forever. An interrupted take is logged and that pass is skipped, because a null
        // event leaves the address null.
        while (true) {
            try {
                dataEvent = queueEvent.take();
            } catch (InterruptedException e) {
                Logger.log(e);
                dataEvent = null;
            }

            Device.Address address = null;
            if (dataEvent != null) {
                address = channelsClient.get(dataEvent.socket);
            }
            Logger.log("ADDR: " + address);
            // Messages from sockets that were closed, or never registered, are dropped here.
            if (address == null)
                continue;

            SocketChannel dest = WorkerThread.portsForDevices.get(address);
            Logger.log("DEST: " + dest);
            if (dest == null) {
                //DEVICE IS OFFLINE - call it back if flagged
                callbackOn.forEach( x -> Logger.log("CLL: " + x));
                Logger.log(dataEvent.getImei() + " - CNTS: " + callbackOn.contains(dataEvent.getImei()));
                Logger.log("Alive: " + ModemThread.isAlive());
                Logger.log("CAN CALL?: " + canCallNow(address));
                // A callback needs all three conditions: the imei is flagged for callback, the
                // modem thread is alive, and more than 300000 ms have passed since the last call
                // to this address.
                if (callbackOn.contains(dataEvent.getImei()) && ModemThread.isAlive() && canCallNow(address)) {
                    //empty number
                    ModemThread.addCall("", dataEvent.getImei());
                    lastCallbacks.put(address, NIOServer.currentTimeMillis());
                }
            } else {
                //DEVICE IS ONLINE
                if (WorkerThread.serverDevices.containsKey(dest)) {
                    //DO NOT DELIVER TO OWN PORT
                    //PREVENT LOOPING
                } else {
                    // A device socket with no imei online is handled like an offline device for
                    // callbacks.
                    String imei = NIOServer.imeiOnline.get(dest);
                    Logger.log("imei");
                    if (imei == null) {
                        callbackOn.forEach( x -> Logger.log( "CLL: " + x));
                        if (callbackOn.contains(dataEvent.getImei()) && ModemThread.isAlive() && canCallNow(address)) {
                            ModemThread.addCall("", dataEvent.getImei());
                            lastCallbacks.put(address, NIOServer.currentTimeMillis());
                        }
                    }else if (!WorkerThread.atmSettings.containsKey(imei)
                        && !WorkerThread.tc65Settings.containsKey(imei)
                        && !WorkerThread.updateFirmware.containsKey(imei)
                        && !WorkerThread.waitImei.containsKey( dest)
                    ) {
                        // Same encryption rule as for port traffic: an IO failure breaks that
                        // device's connection.
                        if (WorkerThread.devUseEnc( dest)) {
                            try {
                                EncMessage em = new EncMessage( dataEvent.getData());
                                NIOServer.send(dest, em.getData(), true);
                            } catch (IOException e) {
                                Logger.log(e);
                                NIOServer.breakConnection(null, dest );
                            }
                        } else {
                            NIOServer.send( dest, dataEvent.getData(), true);
                        }
                    }
                }
            }

        }

    }

}
