/*
 * Runs one selector loop for the listening sockets on device-assigned addresses and for the client
 * connections they accept. Accepted channels are filed with WorkerAppThread under their listening
 * address. Each read is copied out of a shared buffer and passed to
 * WorkerAppThread.processMessage, with an IMEI from NIOServer.imeiOnline or found by local
 * address. Other threads call send, which queues bytes in pendingData and requests write interest
 * through changeRequests; the loop applies these before each poll. After a queue drains, the
 * device state is set to 2 in the database, and 15 s later it is set back to 1 if the cached
 * status is still 2.
 */
package channelserver;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import utils.Logger;

public class NIOAppServer implements Runnable {
	private static Selector selector;

	/**
	 * Filled by send and applied on the loop thread at the top of each pass.
	 */
	private static final List<ChangeRequest> changeRequests = Collections.synchronizedList(new ArrayList<ChangeRequest>());
	/**
	 * Reused for every read, so read copies the bytes out before passing them on.
	 */
	private final ByteBuffer readBuffer = ByteBuffer.allocate(8192);

	/**
	 * Outgoing chunks per client channel; send and write both lock this map while touching a
	 * queue.
	 */
	static final Map<SocketChannel, DevData> pendingData = Collections
			.synchronizedMap(new LinkedHashMap<>(100, 0.75f, false));

	/**
	 * At most one pending state-revert task per channel, guarded by locking the map itself.
	 */
	static HashMap<SocketChannel, TimerTask> devStateTimerTasks = new HashMap<>();
	static Timer dataTimer = new Timer();

	protected NIOAppServer(boolean openSocketsOnStart) throws SQLException, IOException {
		initSelector(openSocketsOnStart);
	}

	private static void initSelector(boolean openSocketsOnStart) throws SQLException, IOException {

		selector = SelectorProvider.provider().openSelector();
		Device.AddressImei[] addresses = DBHelper.getPortsAndIPs();

		// Only IP addresses equal to WorkerThread.rulesIp, with a port from rulesPort1 to
		// rulesPort2, get a listener, and only when openSocketsOnStart is true.
		for (Device.AddressImei address : addresses)

			if (address.address.isIp())
				if (openSocketsOnStart && Objects.equals(address.address.ip, WorkerThread.rulesIp)
						&& WorkerThread.rulesPort1 <= address.address.port && address.address.port <= WorkerThread.rulesPort2) {

					// Create a new non-blocking server socket channel
					ServerSocketChannel serverChannel = ServerSocketChannel.open();
					serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
					serverChannel.configureBlocking(false);

					// Bind the server socket to the specified address and port
					InetSocketAddress isa = new InetSocketAddress(address.address.ip, address.address.port);

					// Register the server socket channel, indicating an
					// interest in
					// accepting new connections
					serverChannel.register(selector, SelectionKey.OP_ACCEPT);
					WorkerAppThread.addServerChannel(address.address, serverChannel);
					try {
						// Here binding follows registration; a BindException is logged and startup
						// goes on with the next address.
						serverChannel.socket().bind(isa);
					} catch (BindException ex) {
						Logger.log("Address is already bound - Address: " + address.address, ex);
					}
				}
	}

	protected static void addServerSocket(Device.Address address) throws IOException {

		// Addresses WorkerAppThread already holds are skipped, so no duplicate listener opens.
		if (WorkerAppThread.isAddressAlreadyBound(address)) {
			Logger.log("Socket is already bound - " + address.ip + ":" + address.port);
			return;
		}
		// Create a new non-blocking server socket channel
		ServerSocketChannel serverChannel = ServerSocketChannel.open();
		serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		serverChannel.configureBlocking(false);

		// Bind the server socket to the specified address and port
		InetSocketAddress isa = new InetSocketAddress(address.ip, address.port);
		try {
			// Binds with a backlog of 1 and closes the channel on failure, before it is registered
			// or recorded.
			serverChannel.socket().bind(isa, 1);
		} catch (IOException e) {
			serverChannel.close();
			throw e;
		}

		// Register the server socket channel, indicating an interest in
		// accepting new connections

		if (selector == null)
			selector = SelectorProvider.provider().openSelector();

		// The selector opens lazily if this runs before the constructor.
		serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		WorkerAppThread.addServerChannel(address, serverChannel);
		Logger.log("START APP TCP - " + address.ip + ":" + address.port);
	}

	private void accept(SelectionKey key) throws IOException {

		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

		// The listening address is looked up first so the accepted client can be filed under it.
		Device.Address address = WorkerAppThread.channelsServer.get(serverSocketChannel);

		SocketChannel socketChannel = serverSocketChannel.accept();
		Socket socket = socketChannel.socket();
		socket.setTcpNoDelay(true);
		socketChannel.configureBlocking(false);
		socketChannel.register(selector, SelectionKey.OP_READ);

		WorkerAppThread.addClientChannel(address, socketChannel);

	}

	protected static void closeAll() {

		// Client channels of all addresses are merged into a set so each one is closed once.
		if (WorkerAppThread.clientChannels != null)
			for (SocketChannel entry : WorkerAppThread.clientChannels.values().stream()
					.flatMap(Collection::stream).collect(Collectors.toSet())) {
				try {
					entry.close();
				} catch (IOException e) {
					Logger.log(e);
				}
			}

		if (WorkerAppThread.serverChannels != null)
			for (Map.Entry<Device.Address, ServerSocketChannel> entry : WorkerAppThread.serverChannels.entrySet()) {
				try {
					entry.getValue().close();
				} catch (IOException e) {
					Logger.log(e);
				}
			}
	}

	private void read(SelectionKey key) {

		SocketChannel socketChannel = (SocketChannel) key.channel();

		// Clear out our read buffer so it's ready for new data
		this.readBuffer.clear();

		// Attempt to read off the channel
		int numRead = -1;
		try {
			// An I/O error drops the client from WorkerAppThread and closes its channel.
			numRead = socketChannel.read(this.readBuffer);
		} catch (IOException e) {
			Logger.log(e);
			WorkerAppThread.closeClientChannel(socketChannel);
			key.cancel();
			try {
				key.channel().close();
			} catch (IOException ex) {
				Logger.log(ex);
			}
			return;
		}

		readBuffer.flip();

		// -1 means the peer closed its side; the channel is closed and forgotten in the same way.
		if (numRead == -1) {
			// Remote entity shut the socket down cleanly. Do the
			// same from our end and cancel the channel.
			// Remove information about the client

			try {
				socketChannel.close();
				key.cancel();
			} catch (IOException ex) {
				Logger.log(ex);
			}

			WorkerAppThread.closeClientChannel(socketChannel);

			return;
		}

		// Hand the data off to our worker thread
		byte[] actualMessage = new byte[numRead];
		// Copies exactly numRead bytes, since readBuffer is overwritten by the next read.
		System.arraycopy(readBuffer.array(), 0, actualMessage, 0, numRead);

		String imei = NIOServer.imeiOnline.get(socketChannel);
		// With no known IMEI, the device is matched by its local address text with the first
		// character dropped; if the lookup fails, processMessage gets a null IMEI.
		if (imei == null)
			try {
				Logger.log("ADDR READ: " + socketChannel.getLocalAddress().toString().substring(1));
				imei = DispatcherCache.getDeviceAddress(socketChannel.getLocalAddress().toString().substring(1));
				Logger.log(imei);
			} catch (IOException | NullPointerException e) {
				Logger.log(e);
			}

		WorkerAppThread.processMessage(socketChannel, actualMessage, imei);

	}

	protected static void send(SocketChannel socket, byte[] data, String imei) {

		if (socket == null || data == null)
			return;

		// Queue the data we want written
		synchronized (pendingData) {
			// Queue update and change request happen under one lock, the same one write holds
			// while draining.
			DevData dd = pendingData.get(socket);

			if (dd == null)
				dd = new DevData(imei, true);

			dd.data.add(data);
			pendingData.put(socket, dd);

			// And switch the channel's interest to writing
			changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));
		}

		// Finally, wake up our selecting thread so it can make the required
		// changes
		selector.wakeup();
	}

	private void write(SelectionKey key) {

		SocketChannel socketChannel = (SocketChannel) key.channel();

		DevData dd = pendingData.get(socketChannel);

		// With nothing queued, the key just returns to read interest.
		if (dd != null && dd.data != null && !dd.data.isEmpty()) {

			// Write until there's not more data ...
			synchronized (pendingData) {
				while (!dd.data.isEmpty()) {

					if (dd.data.get(0) != null) {
						try {
							ByteBuffer buf = ByteBuffer.wrap(dd.data.get(0));
							socketChannel.write(buf);
							if (buf.hasRemaining()) {
								// A partial write keeps the unsent tail in slot 0 and returns with
								// write interest kept, so the next writable event continues from
								// there.
								dd.data.set(0, Arrays.copyOfRange(buf.array(), buf.position(), buf.limit()));
								return;
							}
						} catch (IOException ex) {
							Logger.log(ex);
							// A write error cancels the key, closes the channel and drops the
							// client.
							key.cancel();
							try {
								key.channel().close();
							} catch (IOException exx) {
								Logger.log(exx);
							}
							WorkerAppThread.closeClientChannel(socketChannel);
							return;
						}
					}
					dd.data.remove(0);
				}
			}

			// After a full drain, the earlier revert task for this channel is replaced, so state 2
			// lasts 15 s from the latest drain.
			TimerTask tt;
			synchronized (devStateTimerTasks) {
				TimerTask prev = devStateTimerTasks.get(socketChannel);
				tt = setDataStatus(socketChannel, dd, prev);
				devStateTimerTasks.put(socketChannel, tt);
			}
			dataTimer.schedule(tt, 15_000L);
		}

		key.interestOps(SelectionKey.OP_READ);
	}

	public static TimerTask setDataStatus(SocketChannel socketChannel, DevData dd, TimerTask prev) {
		if (prev != null) {
			// Cancelling prev stops its pending revert; the caller stores the returned task in its
			// place.
			prev.cancel();
			devStateTimerTasks.remove(socketChannel);
		}
		try {
			DBHelper.setState(dd.imei, 2);
		} catch (SQLException e) {
			Logger.log(e);
		}

		return new TimerTask() {

			@Override
			public void run() {

				try {
					Device dev;
					// Writes state 1 only if the cached device still has status 2, and removes the
					// map entry only while it still points to this task.
					if ((dev = DispatcherCache.getDevice(dd.imei)) != null && dev.getStatus() == 2)
						DBHelper.setState(dd.imei, 1);
					synchronized (devStateTimerTasks) {
						devStateTimerTasks.remove(socketChannel, this);
					}
				} catch (SQLException e) {
					Logger.log(e);
				}
			}
		};
	}

	private static void restartServerSocket(Device.Address address) {
		// Restarts the thread for this address with the device channel returned by the stop call.
		SocketChannel deviceChannel = WorkerThread.stopAppTCPThread(address);
		try {
			WorkerThread.startAppTCPThread(address, deviceChannel);
		} catch (IOException exx) {
			Logger.log(exx);
		}
	}

	@Override
	public void run() {
		while (true) {

			// Interest changes queued by send are applied before each poll.
			NIOServer.processChangeRequests(changeRequests, selector);
			try {

				// Wait for an event one of the registered channels
				int q = selector.selectNow();
				if (q == 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
						Logger.log(ex);
					}
					continue;
				}
			} catch (IOException ex) {
				Logger.log(ex);
				continue;
			}

			// Iterate over the set of keys for which events are available
			Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
			while (selectedKeys.hasNext()) {

				try {
					SelectionKey key = selectedKeys.next();
					// Removing the key from the selected set keeps it from being handled again on
					// the next pass.
					selectedKeys.remove();

					if (key.isAcceptable()) {
						boolean isTrouble = false;
						try {

							accept(key);
						} catch (IOException ex) {
							Logger.log(ex);
							isTrouble = true;
						}

						// A failed accept restarts the listener for that address.
						if (isTrouble) {

							Device.Address appClientAddr = WorkerAppThread.channelsServer.get((ServerSocketChannel) key.channel());
							restartServerSocket(appClientAddr);
						}

					} else if (key.isReadable()) {
						try {
							read(key);
						} catch (NullPointerException e) {
							Logger.log(e);
						}
					} else if (key.isWritable()) {

						try {
							write(key);
						} catch (NullPointerException e) {
							Logger.log(e);
						}
					}
				} catch (CancelledKeyException ex) {
					// A key cancelled by another handler is logged and the loop moves on to the
					// next key.
					Logger.log(ex);
				}
			}
		}
	}
}
