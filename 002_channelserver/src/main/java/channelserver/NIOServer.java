/*
 * Runs a single-threaded non-blocking TCP server for modems. The selector loop in run accepts
 * channels, reads bytes and hands them to WorkerThread.processMessage, and drains outgoing data
 * that other threads queue through send. Connection state is kept in static maps keyed by
 * SocketChannel or IMEI. These maps are refreshed on reads and writes and torn down by
 * breakConnection, which also records the disconnection in the database. A Swing timer checks
 * keep-alive timestamps every minute and disconnects stale or unidentified channels, while main
 * loads configuration, waits for the database, binds the port and then starts the worker and
 * service threads in a fixed order.
 */
package channelserver;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Timer;

import org.apache.commons.io.FileUtils;

import service.CommandsThread;
import service.ForeignService;
import service.LongStatedCommand;
import service.ModemThread;
import service.RemoteDevCommand;
import service.ServiceThread;

import utils.Logger;
import utils.Pair;
import utils.Warning;
import utils.parser.ParseFiles;

/**
 * The instance holds the bind address, the port and a reusable read buffer used only by the
 * selector thread. Nearly all connection state is static, so other threads and the static helpers
 * can reach it.
 */
public class NIOServer implements Runnable {
	
	/**
	 * True on any OS whose name contains "WIN", ignoring case. It selects the data directory root
	 * in getServerAppDir and enables the import of writable files in needImportWritables.
	 */
	public static final boolean win = System.getProperty("os.name").toUpperCase().contains("WIN"); 
	private final InetAddress hostAddress;
	private final int port;
	/**
	 * Startup log lines paired with a key. Integer.MAX_VALUE entries accumulate, while any other
	 * key holds a single line that later calls with that key replace.
	 */
	private static final List<Pair<Integer, String>> startedLines = new ArrayList<>();
	private static ServerSocketChannel serverChannel;
	private static Selector selector;
	/**
	 * One 8192-byte buffer is reused for every read, so read copies the bytes out before handing
	 * them on, and a single read delivers at most 8192 bytes.
	 */
	private final ByteBuffer readBuffer = ByteBuffer.allocate(8192);
	/**
	 * Interest-op changes queued by other threads. Only the selector thread applies them, in
	 * processChangeRequests before each select.
	 */
	private static final List<ChangeRequest> changeRequests = Collections.synchronizedList(new LinkedList<>());
	/**
	 * Outgoing byte chunks per channel. send and write both lock this map, so appending and
	 * draining never interleave.
	 */
	static final Map<SocketChannel, DevData> pendingData = new ConcurrentHashMap<>(100, 0.75f, 1);
	/**
	 * Last activity time per channel. It is set on accept and refreshed on each processed read and
	 * each completed write, and the keep-alive timer compares it with keepAliveTimeout.
	 */
	static final ConcurrentHashMap<SocketChannel, Date> keepAlivesMap = new ConcurrentHashMap<>(100, 0.75f, 3);
	//milliseconds
	static final int keepAliveTimeout = 120000;
	/**
	 * The timer fires every 60 s and the timeout is 120 s, so a silent channel is found between
	 * 120 s and roughly 180 s after its last activity.
	 */
	private static final int keepAlivePeriod = 60000;//milliseconds
	/**
	 * Row limit read from MAX_ROW in the main config; a non-numeric value falls back to 10,000.
	 */
	public static int maxRow = 10_000;
	/**
	 * imeiOnline maps a channel to its IMEI, and onlineImei maps the IMEI back. breakConnection
	 * removes the entries on both sides.
	 */
	final static ConcurrentHashMap<SocketChannel, String> imeiOnline = new ConcurrentHashMap<>(100, 0.75f, 1);	
	public final static ConcurrentHashMap<String, SocketChannel> onlineImei = new ConcurrentHashMap<>(100, 0.75f, 1);
	/**
	 * Count of channels dropped by a read IOException since the last keep-alive check. It is
	 * guarded by the class lock.
	 */
	private static int closedHostsCounter = 0;
	/**
	 * Per-channel byte counts stored as [total, read, written]. A read of 100 bytes followed by a
	 * write of 40 gives [140, 100, 40]. breakConnection removes the list and passes it to the
	 * disconnection entry.
	 */
	public static final Map<SocketChannel, List<Integer>> traffic = new ConcurrentHashMap<>(100, 0.75f, 2);
	public static boolean mainMode = true;
	
	/**
	 * A queued remote command or settings job is dropped once its attempt count exceeds this
	 * value, i.e. from the third attempt when the value is 2.
	 */
	static int maxRemAttempts = 2;
	public static boolean loggers = false;
	public static boolean serv64 = true;
	public static final String version = "4.0";
	
	private final Timer memorySnapshotTimer = new Timer(3_600_000, ev -> {
	    Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
	    threadSet.toArray(new Thread[0]);
	});
	
	/**
	 * Runs on the Swing timer thread every keepAlivePeriod. It first collects timed-out channels
	 * and channels without an IMEI, then logs counts and percentages and waits 10 s. It then adds
	 * the IMEI-less channels that still lack a known device and closes all collected channels in
	 * batch mode. Next it closes devices still marked online whose channel is gone, and finally
	 * calls DBHelper.executeBatchDisconnect.
	 */
	private final Timer keepAliveTimer = new Timer(keepAlivePeriod, ev -> {
		StringBuilder logBuffer = new StringBuilder();
		logBuffer.append("\nCheck keepAlivesMap");
		// channels without an IMEI are checked once more after a pause
		ArrayList<Pair<SocketChannel, String>> modemsListToBeDisconnected = new ArrayList<>();
		ArrayList<Pair<SocketChannel, String>> modemsListToBePaused = new ArrayList<>();
		if (!keepAlivesMap.isEmpty()){
			logBuffer.append("\n/*******keepAlivesMap device list*******/");
			int nullImeiCounter = 0;
			int registeredCounter = 0;
			for (Map.Entry<SocketChannel, Date> entry : keepAlivesMap.entrySet()){
				String imei = imeiOnline.get(entry.getKey());
				Date lastVisit = entry.getValue();
				if (imei == null){
					SocketChannel socket = entry.getKey();
					modemsListToBePaused.add(new Pair<>(socket, null));
					nullImeiCounter++;
				}
				else{
					Device dev = DispatcherCache.getDevice(imei);
					if (dev != null) {
						// registeredCounter counts channels whose IMEI resolves to a cached
						// device.
						registeredCounter++;
					}
				}
				logBuffer.append("\nIMEI: ").append(imeiOnline.get(entry.getKey()))
					.append(" - Last keepAlive: ").append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(lastVisit));
				Date now = new Date(currentTimeMillis());
				// Example: a channel whose last activity was 150 s ago is older than the 120 s
				// limit, so it is queued for disconnection together with its IMEI.
				if (lastVisit.before(new Date(now.getTime() - keepAliveTimeout))) {
					SocketChannel socket = entry.getKey();
					modemsListToBeDisconnected.add(new Pair<>(socket, imei));
					logBuffer.append("\nDevice timed out - IMEI: ").append(imei)
						.append(" - Last keepAlive: ").append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(lastVisit))
						.append(" Now: ").append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date(currentTimeMillis())));
					logBuffer.append("\nDisconnecting the device on timeout - IMEI: ").append(imei);
				}
			}
			int deviceCountSize = keepAlivesMap.entrySet().size();
			final int errCounter;
			// The counter is snapshotted under the class lock, and the snapshot is subtracted
			// afterwards instead of zeroing the counter. Increments made by the selector thread in
			// between are therefore kept for the next check.
			synchronized (NIOServer.class) { errCounter = closedHostsCounter; }
			logBuffer.append("\n/*******keepAlivesMap size: ").append(deviceCountSize).append("*******/");
			logBuffer.append("\n/*******keepAlivesMap size(err): ").append(errCounter).append("*******/");
			logBuffer.append("\n/*******keepAlivesMap size(null): ").append(nullImeiCounter).append("*******/");
			logBuffer.append("\n/*******keepAlivesMap size(registered): ").append(registeredCounter).append("*******/");

			try {
				// Example: 3 dropped channels out of 20 give 15 %, above the 10 % threshold, so
				// the extra warning line is logged. 5 IMEI-less channels out of 20 give 25 %,
				// above 20 %.
				float diffErr = (float)errCounter / deviceCountSize;
				float diffNull = (float)nullImeiCounter / deviceCountSize;
				logBuffer.append("\n/*******Socket error percentage: ").append(diffErr * 100).append("*******/");
				logBuffer.append("\n/*******Socket null percentage: ").append(diffNull * 100).append("*******/");
				if ((diffErr * 100) > 10) {
						logBuffer.append("\n/*******Big socket error percentage: ").append(diffErr * 100).append("*******/");
				}
				if ((diffNull * 100) > 20) {
						logBuffer.append("\n/*******Big socket null percentage: ").append(diffNull * 100).append("*******/");
				}
			} catch (ArithmeticException ex) {
				Logger.log(ex);
			}
			synchronized (NIOServer.class) { closedHostsCounter -= errCounter; }
			try {
				// The pause gives unidentified channels time to send their IMEI before they are
				// rechecked below.
				TimeUnit.SECONDS.sleep(10);
			} catch (InterruptedException e) {
				Logger.log("Interrupted check keep alives");
			}
			for (Pair<SocketChannel, String> p : modemsListToBePaused) {
				String imei = imeiOnline.get(p.getKey());
				// A held channel that has since reported the IMEI of a cached device is spared;
				// every other held channel joins the disconnect list.
				if (imei != null && DispatcherCache.getDevice(imei) != null) { continue; }
				modemsListToBeDisconnected.add(p);
				String logStr = "Disconnecting the device - IMEI: " + p.getValue();
				try {
					logStr += " | Local address: " + p.getKey().getRemoteAddress();
				} catch (IOException e) {
					Logger.log("Couldn't get local address for log - IMEI: " + p.getValue(), e);
				}
				logBuffer.append("\n").append(logStr);
			}
		}
		Logger.log(logBuffer.toString());
		// Passing batch = true makes each disconnection entry go through
		// DBHelper.addGPRSDisconnectionEntry in batch mode; DBHelper.executeBatchDisconnect is
		// called at the end of the tick.
		for (Pair<SocketChannel, String> p : modemsListToBeDisconnected) {
			breakConnection(p.getValue(), p.getKey(), true);
		}
		modemsListToBeDisconnected.clear();
		for (Device device : DispatcherCache.getAllDevices()){
			SocketChannel sc = onlineImei.get(device.getImei());
				// Catches devices with status above 0 whose channel is missing or no longer
				// tracked and whose last visit is more than 130 s old (the 120 s timeout plus 10
				// s). sc may be null here, and breakConnection then looks the channel up by IMEI.
				if((sc == null || !keepAlivesMap.containsKey(sc)) && device.getStatus() > 0 && Long.parseLong(device.getLastVisit()) < currentTimeMillis() - keepAliveTimeout - 10_000) {
					breakConnection(device.getImei(), sc, true);
				}
		}
		try {
			DBHelper.executeBatchDisconnect();
		} catch (SQLException ex) {
			Logger.log(ex);
		}
	});
		
	/**
	 * Binding happens inside initSelector, so the constructor blocks until the port can be bound.
	 */
	public NIOServer(InetAddress hostAddress, int port) throws IOException {
		this.hostAddress = hostAddress;
		this.port = port;
		NIOServer.selector = initSelector();
	}

	/**
	 * With no live channel, only the database side is updated, and only for a cached device whose
	 * status is above 0. It records a disconnection entry with zero traffic at the current time
	 * and sets state 0.
	 */
	public static void breakConnection(String imei) {
		final var socketChannel = onlineImei.get(imei);
		if (socketChannel != null) breakConnection(imei, socketChannel);
		else if (DispatcherCache.getDevice(imei) != null && DispatcherCache.getDevice(imei).getStatus() > 0) {
			try {
				DBHelper.addGPRSDisconnectionEntry(imei, List.of(0, 0, 0), NIOServer.currentTimeMillis(), false);
				DBHelper.setState(imei, 0);
			} catch (SQLException e) {
				Logger.log(e);
			}
		}
	}

	/**
	 * Logs both socket addresses, or null when they cannot be read, and then disconnects without
	 * batching.
	 */
	protected static void breakConnection(String imei, SocketChannel socketChannel) {
		try {
			Logger.log("Breaking connection - IMEI: " + imei
					   + " | Local address: " + socketChannel.getLocalAddress() + " | Remote address: " + socketChannel.getRemoteAddress());
		} catch (IOException e) {
			Logger.log("Breaking connection - IMEI: " + imei + " | Local address: " + null + " | Remote address: " + null);
		}
		breakConnection(imei, socketChannel, false);
	}

    /**
     * Either argument may be null; the missing side is filled in from imeiOnline or onlineImei.
     * The IMEI part records the disconnection and prunes stale remote commands. The channel part
     * removes every per-channel entry and closes the socket.
     */
    public static void breakConnection(String imei, SocketChannel socketChannel, boolean batch) {
        if (imei == null && socketChannel != null) {
            imei = imeiOnline.get(socketChannel);
        }
		if (socketChannel == null && imei != null) {
			socketChannel = onlineImei.get(imei);
        }
		Device device = null;
		// Traffic is removed before anything else, so its totals are captured for the
		// disconnection entry.
		final List<Integer> traffic = socketChannel == null ? null : NIOServer.traffic.remove(socketChannel);
		if (imei != null) {
			final Date date = socketChannel == null ? null : NIOServer.keepAlivesMap.get(socketChannel);
			// Only statuses 1 to 3 count as connected. For these the database write runs later on
			// a WorkerThread executor, using values captured in final locals.
			if ((device = DispatcherCache.getDevice(imei)) != null && device.getStatus() >= 1 && 3 >= device.getStatus()) {
				final long now = currentTimeMillis();
				final String im = imei;
				final Device dev = device;
				Logger.log("Modem has disconnected - IMEI: " + imei);
				WorkerThread.addTaskExecutor(() -> {
					try {
						// The disconnection time is the channel's last keep-alive when known and
						// non-zero. Otherwise it is the device's last visit when non-zero,
						// otherwise the current time. For example, no channel and a lastVisit of 0
						// give the current time.
						if (date == null || date.getTime() == 0) {
							if (Long.parseLong(dev.getLastVisit()) != 0) {
								DBHelper.addGPRSDisconnectionEntry(im, traffic, Long.parseLong(dev.getLastVisit()), batch);
							} else {
								DBHelper.addGPRSDisconnectionEntry(im, traffic, now, batch);
							}
						} else {
							DBHelper.addGPRSDisconnectionEntry(im, traffic, date.getTime(), batch);
						}
						DBHelper.setState(im, 0);
					} catch (SQLException ex) {
						Logger.log(ex);
					}
				});
			}
			ForeignService.addDevChanged(imei);
			// The state-change time uses the same preference: the keep-alive date, else the
			// device's last visit, else the current time when the device is not cached.
			ModemThread.addDevStateChanged(imei, date == null ? device == null ? NIOServer.currentTimeMillis() :
					Long.parseLong(device.getLastVisit()) : date.getTime(), false);
			onlineImei.remove(imei);
			final ConcurrentLinkedQueue<RemoteDevCommand> list = WorkerThread.devCommands.get(imei);
			if (list != null && !list.isEmpty()) {
				Iterator<RemoteDevCommand> it = list.iterator();
				RemoteDevCommand rdc;
				while (it.hasNext()) {
					rdc = it.next();
					// Commands are dropped after more than maxRemAttempts attempts or after 24 h
					// (86,400,000 ms) in the queue. Before removal, a dropped GETALLSETTINGS
					// command is reported to ServiceThread.settingsLoaded with a fixed payload.
					if (rdc.attempts > maxRemAttempts || System.currentTimeMillis() - rdc.queued > 24 * 60 * 60 * 1000) {
						if (Arrays.equals(Command.getCommandTextWithoutPass(rdc.command), Command.GETALLSETTINGS)) {
							ServiceThread.settingsLoaded(imei, "%$sets?\r%".getBytes(StandardCharsets.UTF_8));
						}
						it.remove();
					}
				}
			}
		}
		// Channel cleanup runs even when no IMEI was found, so an unidentified channel is still
		// removed from all maps.
		if (socketChannel != null) {
			NIOServer.pendingData.remove(socketChannel);
            NIOServer.traffic.remove(socketChannel);
            NIOServer.imeiOnline.remove(socketChannel);
            NIOServer.keepAlivesMap.remove(socketChannel);
            WorkerThread.serverDevices.remove(socketChannel);
            WorkerThread.notAuthYet.remove(socketChannel);
            WorkerThread.waitImei.remove(socketChannel);
            WorkerThread.encapsProtocols.remove(socketChannel);
            WorkerThread.dataFromDev.remove(socketChannel);
            WorkerThread.serverDevices.remove(socketChannel);
            WorkerThread.commandAnswers.remove(socketChannel);
            // The data-status task is cancelled and removed under the same lock that write uses
            // when scheduling it.
            synchronized (NIOAppServer.devStateTimerTasks) {
                final TimerTask tt = NIOAppServer.devStateTimerTasks.get(socketChannel);
                if (tt != null) { tt.cancel(); NIOAppServer.devStateTimerTasks.remove(socketChannel); }
            }
			// Releases the address mapping. When server sockets are not opened at start, the
			// per-address TCP or COM thread for this device is stopped as well.
			final Device.Address address = WorkerThread.devicesForPorts.remove(socketChannel);
			if (address != null) {
				WorkerThread.portsForDevices.remove(address);
				if (!WorkerThread.openServerSocketsOnStart) {
					if (address.isIp()) WorkerThread.stopAppTCPThread(address);
					else if (device != null) WorkerThread.stopAppCOMThread(device.getAddress());
				}
			}

			// The selection key is cancelled explicitly before closing, so the selector stops
			// reporting this channel.
			try {
				if (socketChannel.keyFor(NIOServer.selector) != null)
					socketChannel.keyFor(NIOServer.selector).cancel();
			} catch (NullPointerException ex) {
			}
			try {
				socketChannel.close();
				socketChannel.socket().close();
			} catch (IOException ex) {
				Logger.log(ex);
			}
		}
	}
	
	/**
	 * Opens the selector and a non-blocking server channel, then retries bind once a second until
	 * it succeeds. Only the first failure adds a startup log line. A null hostAddress binds the
	 * wildcard address.
	 */
	private Selector initSelector() throws IOException {
		// Create a new selector
		Selector socketSelector = SelectorProvider.provider().openSelector();

		// Create a new non-blocking server socket channel
		NIOServer.serverChannel = ServerSocketChannel.open();
		NIOServer.serverChannel.configureBlocking(false);
		// SO_REUSEADDR must be set before bind; it lets a restart rebind while old connections
		// linger in TIME_WAIT.
		NIOServer.serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		
		// Bind the server socket to the specified address and port
		InetSocketAddress isa = new InetSocketAddress(this.hostAddress, this.port);
		boolean first = true;
		while (true) {
			try {
				NIOServer.serverChannel.socket().bind(isa);
				Logger.log("Server socket bound " + isa.getHostString() + ":" + NIOServer.serverChannel.socket().getLocalPort());
				// Register the server socket channel, indicating an interest in 
				// accepting new connections
				NIOServer.serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
				break;
			} catch (BindException ex) {
				Logger.log(ex);
				if (first) {
					startLogLine(DBHelper.language[21]);
					first = false;
				}
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
					Logger.log(e);
                }
            }
        }
		return socketSelector;
	}

	/**
	 * Closes every tracked client channel and then the listening channel; it is called from the
	 * shutdown sequence.
	 */
	private static void closeAll(){
		if (keepAlivesMap != null){
			for (Map.Entry<SocketChannel, Date> entry : keepAlivesMap.entrySet()) {
				try {
					entry.getKey().close();
				} catch (IOException ex) {
					Logger.log(ex);
				}
			}
		}
		try {
			if (serverChannel != null) serverChannel.close();
		} catch (IOException ex) {
			Logger.log(ex);
		}
	}
	
	private void accept(SelectionKey key) throws IOException {
		// For an accept to be pending the channel must be a server socket channel.
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

		// Accept the connection and make it non-blocking
		SocketChannel socketChannel = serverSocketChannel.accept();
		Socket socket = socketChannel.socket();
		// Disables Nagle's algorithm on each accepted socket, so small replies are sent without
		// coalescing.
		socket.setTcpNoDelay(true);

		socketChannel.configureBlocking(false);
		// Register the new SocketChannel with our Selector, indicating
		// we'd like to be notified when there's data waiting to be read
		socketChannel.register(NIOServer.selector, SelectionKey.OP_READ);

		// Seeding the timestamp on accept means a channel that never sends data still times out.
		NIOServer.keepAlivesMap.put(socketChannel, new Date(currentTimeMillis()));
	}
	
	/**
	 * Reads once into the shared buffer. An IOException counts as a dropped host and closes the
	 * channel, and -1 closes it cleanly. Otherwise the device's last visit is refreshed, status 0
	 * becomes 1, traffic is added, and a copy of the bytes goes to WorkerThread.processMessage.
	 */
	private void read(SelectionKey key) {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		int numRead = 0;
		String imei = imeiOnline.get(socketChannel);
		this.readBuffer.clear();
		try {
			numRead = socketChannel.read(this.readBuffer);
		} catch (IOException e) {
			try {
				Logger.log("Error reading data(IOException) - IMEI: " + imei + " Socket: " + socketChannel.getRemoteAddress().toString() + " - ", e);
			} catch (IOException e1) {
				Logger.log("Error reading data(IOException)", e1);
			}
			// The remote forcibly closed the connection, cancel
			// the selection key and close the channel.
			synchronized (NIOServer.class) { closedHostsCounter++; }
			breakConnection(imei, socketChannel);
			return;
		} catch (NotYetConnectedException e) {
			Logger.log("Error reading data(NotYetConnectedException) - IMEI: " + imei, e);
		}
		this.readBuffer.flip();
		if (numRead == -1) {
			// Remote entity shut the socket down cleanly. Do the same from our end and cancel the channel.
			Logger.log("Error reading data(numRead = -1) - IMEI: " + imei);
			breakConnection(imei, socketChannel);
			return;
		}
		Device dev;
		if (numRead > 0 && imei != null && (dev = DispatcherCache.getDevice(imei)) != null) {
			dev.setLastVisit(Long.toString(currentTimeMillis()));
			if (dev.getStatus() == 0) dev.setStatus(1);
			DispatcherCache.putDevice(dev);
		}
		// Read bytes count toward total and read. The merge adds element by element, so a 100-byte
		// read adds [100, 100, 0].
		NIOServer.traffic.merge(socketChannel, List.of(numRead, numRead, 0), (current, delta) ->
			IntStream.range(0, current.size()).map(i -> current.get(i) + delta.get(i)).boxed().collect(Collectors.toList()));
		// The copy is needed because readBuffer is overwritten by the next read.
		final byte[] actualMessage = new byte[numRead];
		System.arraycopy(this.readBuffer.array(), 0, actualMessage, 0, numRead);
		try { Logger.log("Read data - Socket: " + socketChannel.getRemoteAddress() + " | IMEI: " + imei + " | Data: " + new String(actualMessage, StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger.log("Couldn't get socket address for logging");
			// If the remote address cannot be read, the data is not passed on and the keep-alive
			// is not refreshed.
			return;
		}
		// Hand the data off to our worker thread
		keepAlivesMap.put(socketChannel, new Date(currentTimeMillis()));
		WorkerThread.processMessage(socketChannel, actualMessage);
	}

	/**
	 * Callable from any thread. It appends data to the channel's queue, requests OP_WRITE through
	 * changeRequests, and wakes the selector so the change is applied before the next select. A
	 * null channel or null data is ignored.
	 */
	public static void send(SocketChannel socket, byte[] data, boolean fromApp){
		if (socket == null || data == null) return;
		synchronized (pendingData) {
		changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));
		DevData dd = pendingData.get(socket);
		if (dd == null) {
			dd = new DevData(imeiOnline.get(socket), fromApp);
		}
		else if (fromApp) dd.isData = fromApp;
		dd.data.add(data);
		pendingData.put(socket, dd);
		selector.wakeup();
		}
	}

	/**
	 * Writes queued chunks in order until the queue is empty or the socket accepts only part of a
	 * chunk. Example: if 600 of 1000 bytes are written, the last 400 bytes stay at the head and
	 * the method returns with OP_WRITE still set. The selector then calls write again when the
	 * socket can take more.
	 */
	private void write(SelectionKey key) {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		synchronized (pendingData) {
			DevData dd = pendingData.get(socketChannel);
			// Write until there's not more data ...
			if (dd != null && !dd.data.isEmpty()) {
			while (!dd.data.isEmpty()) {
				// Null entries are skipped.
				if (dd.data.get(0) == null) { dd.data.remove(0); continue; }
				try {
					final ByteBuffer buf = ByteBuffer.wrap(dd.data.get(0));
					final int q = socketChannel.write(buf);
					// Only the first 50 bytes of each chunk are logged.
					final int debLength = Math.min(dd.data.get(0).length, 50);
					Logger.log("Write data - Socket: " + socketChannel.getRemoteAddress() + " | IMEI: " + imeiOnline.get(socketChannel) +
										" | Data: " + new String(Arrays.copyOf(dd.data.get(0), debLength)));
					String bytes = "";
					for (int i = 0; i < debLength; i++) bytes = bytes.concat(" " + Integer.toHexString(dd.data.get(0)[i]).toUpperCase());
					// Written bytes are added to the total and written counters as [q, 0, q].
					NIOServer.traffic.merge(socketChannel, List.of(q, 0, q), (current, delta) ->
						IntStream.range(0, current.size()).map(i -> current.get(i) + delta.get(i)).boxed().collect(Collectors.toList()));
					if (buf.hasRemaining()) { dd.data.set(0, Arrays.copyOfRange(buf.array(), buf.position(), buf.limit())); return; }
				} catch (IOException ex) {
					Logger.log(ex);
					String imei = imeiOnline.get(socketChannel);
					breakConnection(imei, socketChannel);
					return;
				}
				dd.data.remove(0);
			}
			// Once the queue is drained, its entry is removed. For app data, a status task is
			// scheduled 15 s later, replacing the previous one through NIOAppServer.setDataStatus.
			this.pendingData.remove(socketChannel);
			if (dd.isData) {
				synchronized (NIOAppServer.devStateTimerTasks) {
					TimerTask tt = NIOAppServer.setDataStatus(socketChannel, dd, NIOAppServer.devStateTimerTasks.get(socketChannel));
					NIOAppServer.dataTimer.schedule(tt, 15_000);
					NIOAppServer.devStateTimerTasks.put(socketChannel, tt);
				}
			}
			}
		// The IMEI stored when the data was queued is preferred over the current mapping. After a
		// full drain, or when nothing was queued, the device's last visit and keep-alive are
		// refreshed and interest returns to OP_READ.
		String imei = null;
		if (dd != null && dd.imei != null) imei = dd.imei;
		else imei = imeiOnline.get(socketChannel);
		Device dev = null;
		if (imei != null && (dev = DispatcherCache.getDevice(imei)) != null) {
			dev.setLastVisit(Long.toString(currentTimeMillis()));
			DispatcherCache.putDevice(dev);
		}
		keepAlivesMap.put(socketChannel, new Date(currentTimeMillis()));
		// We wrote away all data, so we're no longer interested
		// in writing on this socket. Switch back to waiting for
		// data.
		key.interestOps(SelectionKey.OP_READ);
		}
	}

	/**
	 * Records the settings result, 1 when ondevice and 2 otherwise, and removes the IMEI. When no
	 * tc65Settings job remains, ServiceThread.settingsReportReady is called. An entry for imei
	 * must exist, because its command is read first.
	 */
	private static void removeFromTC65(String imei, boolean ondevice) {
		String descr = WorkerThread.tc65Settings.get(imei).command.description;
		try {
			if (ondevice) DBHelper.addSettingsEntry(imei, descr, 1);
			else DBHelper.addSettingsEntry(imei, descr, 2);
		} catch (SQLException e) {
			Logger.log(e);
		}
		WorkerThread.tc65Settings.remove(imei);
		if (WorkerThread.tc65Settings.isEmpty()) ServiceThread.settingsReportReady();
	}
	
	/**
	 * Does the same as removeFromTC65, for the atmSettings map.
	 */
	private static void removeFromATM(String imei, boolean ondevice) {
		String descr = WorkerThread.atmSettings.get(imei).command.description;
		try {
			if (ondevice) DBHelper.addSettingsEntry(imei, descr, 1);
			else DBHelper.addSettingsEntry(imei, descr, 2);
		} catch (SQLException e) {
			Logger.log(e);
		}
		WorkerThread.atmSettings.remove(imei);
		if (WorkerThread.atmSettings.isEmpty()) ServiceThread.settingsReportReady();
	}
	
	/**
	 * The tc65Settings job takes priority, and the atmSettings job is looked at only when there is
	 * none. A job is removed only once its attempt count exceeds maxRemAttempts.
	 */
	protected static void manageRemoteSettingsErrorOccured(String imei, boolean ondevice) {
		LongStatedCommand lsc1 = WorkerThread.tc65Settings.get(imei);
		LongStatedCommand lsc2 = WorkerThread.atmSettings.get(imei);
		if (lsc1 != null) {
			if (lsc1.attempt > maxRemAttempts) removeFromTC65(imei, ondevice);
		}
		else if (lsc2 != null) {
			if (lsc2.attempt > maxRemAttempts) removeFromATM(imei, ondevice);
		}
	}

	/**
	 * Records the firmware update result, 4 when ondevice and 3 otherwise, and calls
	 * ServiceThread.updReportReady once no updates remain.
	 */
	private static void removeFromUpd(String imei, boolean ondevice) {
		String descr = WorkerThread.updateFirmware.get(imei).command.description;
		try {
			if (ondevice) DBHelper.addUpdateFirmwareEntry(imei, descr, 4);
			else DBHelper.addUpdateFirmwareEntry(imei, descr, 3);
		} catch (SQLException e) {
			Logger.log(e);
		}
		WorkerThread.updateFirmware.remove(imei);
		if (WorkerThread.updateFirmware.isEmpty()) ServiceThread.updReportReady();
	}
		
	/**
	 * Unlike the settings jobs, an update job is removed on its first error, with no attempt
	 * limit.
	 */
	protected static void manageRemoteUpdateErrorOccured(String imei, boolean ondevice) {
		if (WorkerThread.updateFirmware.get(imei) != null) removeFromUpd(imei, ondevice);
	}

	@Override
	public void run() {
		// Both timers start here, so keep-alive checks begin together with the selector loop.
		keepAliveTimer.start();
		memorySnapshotTimer.start();
		int k = 0;
		while (true) {
			// Process any pending changes
			processChangeRequests(NIOServer.changeRequests, selector);
			try {
				// Wait for an event one of the registered channels
				selector.select();
			} catch (IOException ex) {
				Logger.log(ex);
                // The stack trace is printed only for the first select failure; later failures are
                // only logged.
                if (k == 0) {
                    ex.printStackTrace();
                    k++;
                }
                continue;
			}
			// Iterate over the set of keys for which events are available
			Iterator<?> selectedKeys = this.selector.selectedKeys().iterator();
			while (selectedKeys.hasNext()) {
			    try {
					SelectionKey key = (SelectionKey) selectedKeys.next();
					// Keys must be removed from the selected set by hand; otherwise the same key
					// would be reported again on the next select.
					selectedKeys.remove();

					if (!key.isValid()) continue;

					// Check what event is available and deal with it
					if (key.isAcceptable()) {
						try {
							this.accept(key);
						} catch (IOException ex) {
						    Logger.log(ex);
						}
					} else if (key.isReadable()) {
						this.read(key);
					} else if (key.isWritable()) {
						this.write(key);
					}
				} catch (CancelledKeyException ex) {
                    Logger.log(ex);
                }
			}
		}
	}
	
    /**
     * A cheap unsynchronized emptiness check is repeated under the list lock. Only type 2 is
     * handled: it sets the requested interest ops on the channel's key when the key is valid, and
     * a channel with no key in this selector is closed instead. The list is cleared at the end, so
     * requests of any other type are discarded.
     */
    protected static void processChangeRequests(List<ChangeRequest> changeRequests, Selector selector) {
    	if (changeRequests.isEmpty()) return;
    	synchronized (changeRequests) {
    		if (changeRequests.isEmpty()) return;
    		Iterator<ChangeRequest> changes = changeRequests.iterator();
    		while (changes.hasNext()) {
    			ChangeRequest change = changes.next();
    			switch (change.type) {
    			case 2:
    				SelectionKey key = change.socket.keyFor(selector);
    				if (key == null) { try { change.socket.close(); } catch (IOException ex) { Logger.log(ex); } changes.remove(); continue; }
    				if (key.isValid()) key.interestOps(change.ops);
    				changes.remove();
    				break;
    			}
    		}
    		changeRequests.clear();
    	}
    }

	/**
	 * Windows uses ALLUSERSPROFILE, and other systems use the etc directory at the root; the
	 * returned path ends with a separator. When the directory is missing, it is created with mkdir
	 * (one level only) together with its config and lang subdirectories.
	 */
	public static String getServerAppDir() {
		String path;
		if (win) path = System.getenv("ALLUSERSPROFILE");
		else path = File.separatorChar + "etc";
		path = path.concat(File.separatorChar + "iRZ_Server_4" + File.separatorChar);
		File dir = new File(path);
		if (!dir.exists()) { dir.mkdir(); createWritableStructure(); }
		return path;
	}
	
	/**
	 * Integer.MAX_VALUE marks a line that is appended and never replaced.
	 */
	public static void startLogLine(String line) {
		startLogLine(Integer.MAX_VALUE, line);
    }
	
	/**
	 * A key other than Integer.MAX_VALUE replaces any earlier line with that key. main uses key
	 * 82, so the database connection error line is replaced by the success line. The whole list,
	 * each line prefixed by Logger.getFormatter(), is then pushed to
	 * ParseFiles.setServiceStartLog.
	 */
	public static void startLogLine(int replace, String line) {
		startedLines.removeIf(p -> p.getKey() == replace && replace != Integer.MAX_VALUE);
		startedLines.add(new Pair<> (replace, Logger.getFormatter() + " " + line));
		ParseFiles.setServiceStartLog(startedLines.stream().map(Pair::getValue).collect(Collectors.toList()));
    }

	/**
	 * Applies only on Windows. If the data directory is missing, it is created, and an import is
	 * needed when a ChannelServer file exists in the working directory. Otherwise an import is
	 * needed only when that file exists and imported.ini is absent.
	 */
	private static boolean needImportWritables() {
		if (!win) return false;
		String path = System.getenv("ALLUSERSPROFILE") + File.separatorChar + "iRZ_Server_4" + File.separatorChar;		
		File dir = new File(path);
		if (!dir.exists()) { dir.mkdir(); createWritableStructure(); return new File("ChannelServer").exists(); }
		else if (!new File("ChannelServer").exists() || new File(path + "imported.ini").exists()) return false;
		return true;
	}
	
	/**
	 * Copies the config directory, then deletes some files from the working-directory copy. It
	 * moves lang/selected.ini and the ChannelServer file, deletes remoteControl and copies
	 * config.properties. Finally it creates imported.ini, so needImportWritables returns false on
	 * later starts. A missing ChannelServer file makes copyFile throw before the marker is
	 * written.
	 */
	private static void importWritables() throws IOException {
		String path = System.getenv("ALLUSERSPROFILE") + File.separatorChar + "iRZ_Server_4" + File.separatorChar;
		File conf = new File("config");
		if (conf.exists()) {
			FileUtils.copyDirectory(conf, new File(path + "config"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "com.ini"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "license.ini"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "ports.ini"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "short.ini"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "showCom.ini"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "ipport.ini"));
		}
		File lang = new File("lang" + File.separatorChar + "selected.ini");
		if (lang.exists()) {
			FileUtils.copyFile(lang, new File(path + "lang" + File.separatorChar + "selected.ini"));
			FileUtils.deleteQuietly(lang);
		}
		File db = new File("ChannelServer");
		FileUtils.copyFile(db, new File(path + "ChannelServer"));
		FileUtils.deleteQuietly(db);
		FileUtils.deleteQuietly(new File("remoteControl"));
		File prop = new File("config.properties");
		if (prop.exists()) FileUtils.copyFile(prop, new File(path + "config.properties"));
		new File(path + "imported.ini").createNewFile();
	}

	/**
	 * Creates only the config and lang subdirectories; the parent directory must already exist.
	 */
	private static void createWritableStructure() {
		String path;
		if (win) path = System.getenv("ALLUSERSPROFILE") + File.separatorChar + "iRZ_Server_4" + File.separatorChar;
		else path = File.separatorChar + "etc" + File.separatorChar + "iRZ_Server_4" + File.separatorChar;
		new File(path + "config").mkdir();
		new File(path + "lang").mkdir();
	}

	/**
	 * Run by the shutdown hook. It first flushes GPRS statistics, marks all devices offline and
	 * closes the database. It then closes the app server, the client channels, the service thread
	 * and the COM port. A database error is logged, and the sockets are still closed.
	 */
	private static void finishAppCorrectly() {
		try {
			DBHelper.flushGPRSStats();
			DBHelper.setAllOffline(false);
			DBHelper.close();
		} catch (Exception ex) {
			Logger.log(ex);
		}
		NIOAppServer.closeAll();
		closeAll();
		ServiceThread.closeAll();
		ModemThread.closeComPort();
		Thread.currentThread().interrupt();
		Logger.log("Server closed");
	}

	/**
	 * Single clock source for the timestamps in this class.
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Startup order matters. Logging and the shutdown hook come first, then language loading and
	 * the optional import. Database parameters and the connection follow, then configuration, and
	 * last the threads.
	 */
	public static void main(String[] args) {
		Logger.setProgram(Logger.Program.SERVER);
		loggers = ParseFiles.initLogging();
		final String build = "build 20230120M";
		Logger.log("/*******************************Launched version: " + build + "*******************************/");
		startLogLine("Launched version: " + build);
		ParseFiles.setPid(ManagementFactory.getRuntimeMXBean().getName());
		// The hook calls finishAppCorrectly, so the database and sockets are also closed on a
		// normal JVM exit.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> { Logger.log("Server stopped\n"); finishAppCorrectly(); }));
		ParseFiles.dumpVersion();
		DBHelper.loadLanguage();
		if (needImportWritables()) {
			try {
				importWritables();
			} catch (IOException ex) {
				Logger.log(ex);
			}
		}
		String[] dbParams = null;
		// Polls every second until database parameters are available.
		while (dbParams == null) {
			dbParams = ParseFiles.getDbParams();
			if (dbParams == null) {
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException ex) {
					Logger.log(ex);
				}
			}
		}
		boolean firstConnect = true;
		int counter = 0;
		// Retries every 15 s, and after 20 failures (about 5 minutes) the process exits. Only the
		// first failure writes a startup line, under key 82, which the later success line
		// replaces.
		while (true) {
			try {
				DBHelper.connectMySqlDb(dbParams[0], dbParams[1], dbParams[2], dbParams[3]);
				break;
			} catch (IOException | SQLException e) {
				Logger.log(e);
				if (firstConnect) {
					startLogLine(82, DBHelper.language[92] + " " + e.getMessage());
					firstConnect = false;
				}
				try {
					TimeUnit.SECONDS.sleep(15); counter++;
				} catch (InterruptedException ex) {
					Logger.log(ex);
				}
				if (counter == 20) { Logger.log("Connect to DB failed. System failure. Shutdown"); System.exit(0); }
			}
		}
		startLogLine(82, DBHelper.language[82] + ": " + DBHelper.language[5]);
		try {
			// Seeds a default user only when the user table is empty.
			if (DBHelper.isUsersEmpty()) DBHelper.addUser("admin", "5492", 0, List.of("Y", "Y", "Y", "Y", "Y", "Y", "Y"));
		} catch (SQLException e) {
			Logger.log(e);
		}
		// mainMode becomes false only for mode=secondary. If config.properties cannot be read, it
		// is rewritten with mode=main.
		Properties prop = new Properties();
		try (FileInputStream propIn = new FileInputStream(getServerAppDir() + "config.properties")) {
			prop.load(propIn);
			if ("secondary".equals(prop.getProperty("mode"))) mainMode = false;
		} catch (IOException e) {
			Logger.log(e);
			prop.setProperty("mode", "main");
			mainMode = true;
			try (FileOutputStream propOut = new FileOutputStream(getServerAppDir() + "config.properties")) {
				prop.store(propOut, null);
			} catch (IOException ex) {
				Logger.log(ex);
			}
		}
		try {
            // serv64 is true when the first line is exactly "+" or when the file cannot be read.
            // Any other first line, or an empty file, makes it false.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("config" + File.separatorChar + "64.ini"), StandardCharsets.UTF_8))) {
				String s64 = br.readLine();
                NIOServer.serv64 = "+".equals(s64);
            } catch (IOException ex) {
            	Logger.log(ex);
                NIOServer.serv64 = true;
			}
			String mainConfigPath = NIOServer.getServerAppDir() + "config" + File.separatorChar + "mainConfig.properties";
			ParseFiles.createMainConfigFileIfNotExist(mainConfigPath);
			String localAddress = null;
			String localPort = null;
			String clientAddress = null;
			String clientPort = null;
			try {
				Properties properties = new Properties();
				try (FileInputStream configIn = new FileInputStream(mainConfigPath)) { properties.load(configIn); }
				// Absent keys get defaults. An empty LOCAL_ADDRESS binds all interfaces, and an
				// empty NEW_DEVICES_BEHAVIOUR leaves WorkerThread.newMode unchanged. Any exception
				// while loading, including a non-numeric NEW_DEVICES_BEHAVIOUR, exits with code
				// -2.
				localAddress = properties.getProperty("LOCAL_ADDRESS", "");
				localPort = properties.getProperty("LOCAL_PORT", "5001");
				clientAddress = properties.getProperty("CLIENT_ADDRESS", "127.0.0.1");
				clientPort = properties.getProperty("CLIENT_PORT", "5010");
				String newDevicesBehaviour = properties.getProperty("NEW_DEVICES_BEHAVIOUR", "1");
				try {
					String maxRowTmp = properties.getProperty("MAX_ROW", "10000");
					NIOServer.maxRow = Integer.parseInt(maxRowTmp);
				} catch (NumberFormatException e) {
					NIOServer.maxRow = 10_000;
				}
				if (!newDevicesBehaviour.isEmpty()) WorkerThread.newMode = Integer.parseInt(newDevicesBehaviour);
			} catch (Exception e) {
				Logger.log("Could not load config file. Exit service", e);
				System.exit(-2);
			}
			// The rules fields come from positions 0, 2, 3 and 4 of the returned array.
			String[] params = ParseFiles.getRules();
			if (params != null) {
				WorkerThread.rulesIp = params[0];
				WorkerThread.rulesPort1 = Integer.parseInt(params[2]);
				WorkerThread.rulesPort2 = Integer.parseInt(params[3]);
				WorkerThread.clientIp = clientAddress;
				WorkerThread.clientPort = clientPort;
				WorkerThread.rulesCom = Integer.parseInt(params[4]);
			}
			LinkedList<String> delSet = ParseFiles.getDeliverySettings();
			if (delSet != null && !delSet.isEmpty()) {
				ModemThread.setDeliverySettings(delSet);
			}
			else ModemThread.deliveryOn = false;
			WorkerThread.openServerSocketsOnStart = ParseFiles.getSocketsOnStart();
			Warning.update();
			// The server is constructed, and therefore bound, before the worker thread starts. The
			// selector loop starts only after the worker reports that it is running, so
			// processMessage has a running worker when data arrives.
			WorkerThread worker = new WorkerThread();
			NIOServer nioServer;
			if (localAddress != null && !localAddress.isEmpty()) {
				nioServer = new NIOServer(InetAddress.getByName(localAddress), Integer.parseInt(localPort));
			} else {
				nioServer = new NIOServer(null, Integer.parseInt(localPort));
			}
			new Thread(worker).start();
			try {
				// wait until the worker thread reports that it is running
				while (!worker.isRun()) TimeUnit.MILLISECONDS.sleep(200);
			} catch (InterruptedException e) {
				Logger.log(e);
			}
			new Thread(nioServer).start();
			WorkerAppThread.setCallbackOn(DBHelper.getCallbackOn());
			new Thread(new WorkerAppThread()).start();
			new Thread(new ServiceThread(clientAddress, Integer.parseInt(clientPort))).start();
			new Thread(new ModemThread()).start();
			new Thread(new CommandsThread()).start();
			new Thread(new NIOAppServer(WorkerThread.openServerSocketsOnStart)).start();
			new Thread(new AvoidMemoryLeaks()).start();
		} catch (HeadlessException | IOException | SQLException e){
			Logger.log(e);
		}	
	}
}
