/*
 * Bridges one serial port to a device's network socket. A polling thread reads bytes from the port
 * and forwards them to the socket registered for this address. Bytes that other threads queue
 * through addDataToApp are written back to the port by the same loop. When the port cannot be
 * opened or fails, the thread logs the error, closes the port and retries after a pause, until it
 * is interrupted. Each write also sets the device state to 2 in the database and arms a 15-second
 * timer that sets it back to 1; lastTt and this object's monitor make sure only the newest timer
 * acts.
 */
package channelserver;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import service.ModemThread;

import utils.Logger;
import utils.serial.PortInputStream;

public class SingleVCOMThread extends Thread {
    /**
     * Number parsed from the text after the last "COM" in the address ip, so an ip of "COM12"
     * gives 12. It only rebuilds the lookup key for the device socket; it is not the port that
     * gets opened.
     */
    private final Integer com;
    /**
     * Port number of the address; the thread opens the serial port named "COM" plus this value.
     */
    private final Integer pair;
    //return data from device to app
    private final Queue<byte[]> dataToApp = new ConcurrentLinkedQueue<>();
    private SerialPort pp;
    /**
     * When set, port data that arrives with no device socket queues a modem call to imei, at most
     * once per 300000 ms (five minutes).
     */
    private boolean callback;
    private long lastCallbackStamp = 0;
    private final String imei;
    /**
     * Most recently scheduled state-reset task. It is replaced or cleared only while holding this
     * object's monitor, and a task that is no longer stored here does nothing.
     */
    private TimerTask lastTt = null;
    private PortInputStream in = null;

    SingleVCOMThread(Device.Address address, String imei, boolean callback) {
        com = Integer.parseInt(address.ip.substring( address.ip.lastIndexOf( "COM" ) + 3 ));
        pair = address.port;
        this.imei = imei;
        this.callback = callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    /**
     * May be called from any thread because the queue is concurrent; bytes added while the port is
     * being reopened are discarded by the clears in run.
     */
    public void addDataToApp(byte[] data) {
        dataToApp.add(data);
    }

    @Override
    public void run() {
        try {
            TimeUnit.SECONDS.sleep(2);
            while (!isInterrupted()) {
                SerialPortList.getPortNames();
                dataToApp.clear();
                try {
                    SerialPort commPort = new SerialPort( "COM" + pair);
                    commPort.openPort();
                    pp = commPort;
                    // 9600 baud, 8 data bits, 1 stop bit, no parity.
                    pp.setParams( 9600, 8, 1, 0);
                    // Cleared again after opening, which discards anything queued before or during
                    // the open and setup, so bytes meant for an earlier session never reach the
                    // new port.
                    dataToApp.clear();
                    in = new PortInputStream(pp);
                    try {
                        pp.removeEventListener();
                    }catch (SerialPortException ex) {
                        // no listener registered yet
                    }
                    // The stream is fed by the port's receive-character events, and the loop below
                    // only polls how many bytes it has available.
                    pp.addEventListener(in, SerialPort.MASK_RXCHAR);
                    pp.setRTS( true );
                    while (!isInterrupted()) {
                        try {
                            if (in.available() > 0) {
                                // The device socket is looked up on each read, so a device that
                                // connects or drops between polls is picked up on the next 100 ms
                                // pass.
                                SocketChannel socketChannel = WorkerThread.portsForDevices.get(new Device.Address("COM" + com, pair));
                                byte[] data = in.readAllBytes();
                                if (socketChannel == null) {
                                    // Without a device socket the bytes just read are dropped.
                                    // With callback on, a modem call is queued only if more than
                                    // 300000 ms have passed since the last one; a read 200000 ms
                                    // after a call queues nothing.
                                    if (callback && NIOServer.currentTimeMillis() - lastCallbackStamp > 300000 ) {
                                        ModemThread.addCall("", new LinkedList<>(Collections.singletonList(imei)));
                                        lastCallbackStamp = NIOServer.currentTimeMillis();
                                    }
                                } else {
                                    // Encrypted devices get the bytes wrapped in EncMessage; if
                                    // wrapping or sending fails, the device connection is broken
                                    // while the port loop keeps running.
                                    if (WorkerThread.devUseEnc( socketChannel)) {
                                        try {
                                            EncMessage em = new EncMessage( data);
                                            NIOServer.send(socketChannel, em.getData(), true);
                                        } catch (IOException e) {
                                            Logger.log(e);
                                            NIOServer.breakConnection(null, socketChannel);
                                        }
                                    } else {
                                        NIOServer.send( socketChannel, data, true);
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            Logger.log(ex);
                            // A stream read failure leaves the inner loop, so the finally block
                            // closes the port and the outer loop reopens it.
                            break;
                        }
                        if (!dataToApp.isEmpty()) {
                            Iterator<byte[]> it = dataToApp.iterator();
                            while (it.hasNext()) {
                                byte[] b = it.next();
                                // Writes each queued array in order and removes it only after the
                                // write. A SerialPortException here ends the session the same way
                                // an open failure does.
                                pp.writeBytes(b);
                                it.remove();
                            }

                            synchronized (this) {
                            // Cancels any pending reset, so only the timer from the newest write
                            // can restore state 1.
                            if (lastTt != null) {
                                lastTt.cancel();
                                lastTt = null;
                            }
                            try {
                                DBHelper.setState( imei, 2);
                            } catch (SQLException e) { Logger.log(e); }

                            // Runs 15 seconds after the last write. It sets state 1 only if this
                            // task is still lastTt and the cached device still reports status 2.
                            lastTt = new TimerTask() {
                                @Override
                                public void run() {
                                    synchronized (SingleVCOMThread.this) {
                                    if (lastTt != this) return;
                                    try {
                                        Device dev;
                                        if ((dev = DispatcherCache.getDevice( imei)) != null) {
                                            if (dev.getStatus() == 2) {
                                                DBHelper.setState( imei, 1);
                                            }
                                        }
                                        lastTt = null;
                                    } catch (SQLException e) { Logger.log(e); }
                                    }
                                }
                            };
                            NIOAppServer.dataTimer.schedule( lastTt, 15_000);
                            }
                        }
                        TimeUnit.MILLISECONDS.sleep(100);
                    }
                } catch (SerialPortException ex) {
                    Logger.log(ex);
                    // Waits ten seconds before the finally block closes the port and the loop
                    // retries the open.
                    TimeUnit.SECONDS.sleep( 10);
                } finally {
                    close();
                    TimeUnit.MILLISECONDS.sleep(500);
                }
            }
        } catch (InterruptedException e) {
            // Being interrupted during any sleep ends the thread after closing the port.
            Logger.log(e);
            close();
        } catch (Exception ex) {
            Logger.log( ex);
        }
    }

    /**
     * Closes the input stream, then the port. Both fields keep their old references, and errors
     * from closing the port are ignored.
     */
    public void close() {
        if (in != null)
            try {
                in.close();
            } catch (IOException ex) {
                Logger.log(ex);
            }

        if (pp != null) {
            try {
                pp.closePort();
            } catch (SerialPortException e) {}
        }
    }
}
