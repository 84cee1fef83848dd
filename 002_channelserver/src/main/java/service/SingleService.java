/*
 * Serves one client connection on its own thread. run() starts a ServiceSender on the socket and
 * waits about 15 seconds for a first message. A FOREIGNAUTH message hands the socket to a
 * ForeignService. Any other first message must be a "user@@@password" login checked against
 * DBHelper. After login the loop polls the sender, dispatches each request by type to the
 * database, DispatcherCache or WorkerThread tasks, and answers with the request's key. Every exit
 * path passes through the finally block, which stops the sender and calls close() unless the
 * socket was handed over.
 */
package service;

import channelserver.Command;
import channelserver.DBHelper;
import channelserver.Device;
import channelserver.DispatcherCache;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import enums.Notification;
import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import junit.framework.TestCase;

import utils.Com0Com;
import utils.Logger;
import utils.Pair;
import utils.PasswordUtils;
import utils.ServiceSender;
import utils.parser.DigitParser;
import utils.parser.LongParser;

@SuppressWarnings({"EqualsAndHashCode", "UseOfObsoleteDateTimeApi"})
public class SingleService extends Thread {
	// Shared with the ServiceSender; close() closes it unless it was passed to a ForeignService.
	private final Socket socket;
	// Empty until login succeeds; then holds the name returned by DBHelper.getOfflineUserName,
	// which is used for notifications, blocking devices and unregistering.
	public String name = "";
	// Read and reset to false by DEVSETTINGSLOADED; imeiSettings is drained only while this is
	// true.
	volatile boolean settingsReady = false;
	// Maps an imei to {password, settings}: GETDEVSETTINGS stores the password with a null second
	// slot, and DEVSETTINGSLOADED removes entries whose second slot is filled.
	Map<String, String[]> imeiSettings = new ConcurrentHashMap<>();
	public static int ATTEMPTSUNKNOWN = -9999;
	// Written raw to the socket, bypassing the sender, when reading the first query throws
	// NullPointerException.
	private final static byte[] VERSIONERROR = "VERSIONERROR".getBytes();

	// Only stores the socket; the caller must start the thread.
	SingleService(Socket socket) {
		this.socket = socket;
	}

	// Compares Thread.getName(), not the name field, so ServiceThread.singleThreads.remove(this)
	// matches by thread name.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SingleService)) return false;
		SingleService that = (SingleService) o;
		return getName().equals(that.getName());
	}

	@Override
	public void run() {
		Logger.log("Start");
		// The sender gets the same 15000 ms budget as the wait loop below.
		ServiceSender sender = new ServiceSender(socket, 15000);
		boolean foreign = false;
		try {
			int time = 0;
			sender.start();
			ServiceMessage sm = null;
			try {
				// getQuery signals "nothing yet" by throwing AssertionError; each miss sleeps 5 ms
				// and adds 5 to time, so waiting stops after 3000 misses or once the sender thread
				// dies.
				while (time < 15000 && sender.isAlive()) {
					try {
						sm = sender.getQuery();
						break;
					}
					catch (AssertionError error) {
						TimeUnit.MILLISECONDS.sleep(5L);
						time += 5;
					}
				}
			}
			catch (NullPointerException ex) {
				Logger.log(ex);
				socket.getOutputStream().write(VERSIONERROR);
				socket.getOutputStream().flush();
				return;
			}
			// No first message, or one without payload, ends the session; finally then closes the
			// socket.
			if (sm == null || sm.getData() == null) return;
			sender.setTimeWait(time);
			if (sm.getType() == ServiceMessageType.FOREIGNAUTH) {
				// the foreign client takes the socket over: the sender stops reading it and it stays open
				sender.interrupt();
				// join waits until the sender has really stopped before ForeignService uses the
				// socket, and foreign=true keeps finally from closing it.
				sender.join();
				foreign = true;
				Thread t = new ForeignService(socket, sm);
				ServiceThread.foreignThreads.add(t);
				t.start();
				ServiceThread.singleThreads.remove(this);
				return;
			}
			String auth = new String(sm.getData());
			// String.split drops trailing empty parts, so "bob@@@x" passes while "bob", "bob@@@"
			// and "a@@@b@@@c" are rejected.
			if (auth.split("@@@").length != 2) {
				sender.addAnswer(ServiceMessage.getRejectResponse());
				return;
			}
			String userName = auth.split("@@@")[0];
			if (DBHelper.checkUser(userName, PasswordUtils.decrypt(auth.split("@@@")[1]))) {
				this.name = DBHelper.getOfflineUserName(userName, true);
				// блок на одновременное подключение одного пользователя
				if (this.name == null) {
					sender.addAnswer(ServiceMessage.getUsedDataResponse());
					return;
				}
				// The first answer after a good login carries the user's access rights from the
				// database.
				sender.addAnswer(ServiceMessage.getAccessMessage(DBHelper.getUserAccess(this.name)));
				sender.setUserName(this.name);
				// Fresh sets replace any notification sets left under the same user name.
				ServiceThread.needNotifications.put(this.name, new ConcurrentSkipListSet<>());
				ServiceThread.notifications.put(this.name, new ConcurrentSkipListSet<>());
				Logger.log("Connected: " + this.name);
				String smData;
				int lastKey = 0;
				// DEVICELIST delta state: start times of the last and previous delta windows, the
				// time of the last full list, and the key of the last delta request.
				long lastSynchronizeDevices = 0, prevSyncDevices = 0, lastFullUpdate = 0;
				while (true) {
					try {
						// There is no timeout here: the loop polls every 50 ms and ends only by
						// return or by an exception reaching the outer catch.
						sm = sender.getQuery();
						smData = "";
					}
					catch (AssertionError err) {
						TimeUnit.MILLISECONDS.sleep(50L);
						continue;
					}
					try {
						// Payload is decoded as cp1251; a message without data leaves smData as
						// "".
						smData = new String(sm.getData(), Charset.forName("cp1251"));
					}
					catch (NullPointerException e) {
						// message without data
					}
					DigitParser<Long> parser = new LongParser();
					ServiceMessage answer = null;
					switch (sm.getType()) {
						case DATA:
							answer = ServiceMessage.dataMessage(DBHelper.executeQuery(smData));
							break;
						case ACCESS:
							// Expects "name@@@encryptedPassword" and returns only the caller's own
							// users row; a payload without "@@@" throws
							// ArrayIndexOutOfBoundsException, which ends the session.
							String[] np = smData.split("@@@");
							String pass = PasswordUtils.decrypt(np[1]);
							if (!np[0].equals(this.name) || !DBHelper.checkUser(np[0], pass))
								answer = ServiceMessage.getRejectResponse();
							else {
								// Doubling quotes keeps the name inside the SQL literal, e.g.
								// O'Neil becomes 'O''Neil'.
								String query = "SELECT * FROM users WHERE name='" + np[0].replace("'", "''") + "';";
								answer = ServiceMessage.dataMessage(DBHelper.executeQuery(query));
							}
							break;
						case DEVICELIST:
							// Payload is "<timestamp>~~<query>"; the kept substring still starts
							// with "~~", and a missing "~~" makes substring throw.
							int indexDoubleEqual = smData.indexOf("~~");
							long synchronizeDevices = Long.parseLong(smData.substring(0, indexDoubleEqual));
							smData = smData.substring(indexDoubleEqual);
							// A full list is sent when the client sends 0 or when more than 600000
							// ms (10 minutes) have passed since the last delta or full update;
							// otherwise only changes are sent.
							if (synchronizeDevices == 0 || System.currentTimeMillis() - lastSynchronizeDevices > 600000 || System.currentTimeMillis() - lastFullUpdate > 600000) {
								// "WHERE devices.imei" is 18 characters, so +19 also skips the
								// character after it; only a parsed value of -1 records this as a
								// full update.
								long imei = parser.parse(smData.substring(smData.indexOf("WHERE devices.imei") + 19));
								synchronizeDevices = System.currentTimeMillis();
								List<Device> l = DispatcherCache.deviceList(String.valueOf(imei));
								if (imei == -1) {
									lastFullUpdate = synchronizeDevices;
									lastSynchronizeDevices = synchronizeDevices;
								}
								answer = ServiceMessage.dataMessage("ALL~~" + Device.devicesToString(l));
							}
							else {
								synchronizeDevices = System.currentTimeMillis();
								// A repeated key is a resend of the same request, so the previous
								// window start is reused; e.g. key 7 twice gives both replies the
								// same starting time.
								answer = ServiceMessage.dataMessage("NEW~~" + Device.devicesToString(DispatcherCache.getDeviceCacheFrom(lastKey == sm.getKey() ? prevSyncDevices : lastSynchronizeDevices)));
								prevSyncDevices = lastKey == sm.getKey() ? prevSyncDevices : lastSynchronizeDevices;
								lastSynchronizeDevices = synchronizeDevices;
								lastKey = sm.getKey();
							}
							// Moving the mark back 1.5 s makes the next delta overlap this one, so
							// devices changed right at the boundary are sent again.
							lastSynchronizeDevices -= 1500L;
							break;
						case UNREGISTERDEVICE:
							answer = ServiceMessage.getOKResponse();
							byte[] buf = sm.getData();
							// An empty payload means all non-registered devices; otherwise it is a
							// comma-separated imei list. OK is answered before the worker task
							// runs.
							boolean emptyBuf = buf == null || buf.length == 0;
							final List<String> imsRm = emptyBuf ? DispatcherCache.getNonRegisteredDevices() : Arrays.asList(new String(buf).split(","));
							WorkerThread.addTaskExecutor(() -> {
								ForeignService.addDevGone(imsRm);
								WorkerThread.devicesRemoved(imsRm, emptyBuf);
								// Deletes in batches of 500: 1200 imeis give [0,500), [500,1000),
								// [1000,1200). A failed batch is logged, and its imeis are still
								// dropped from the cache.
								for (int beginIndex = 0; beginIndex < imsRm.size(); beginIndex += 500) {
									List<String> imeisSubList = imsRm.subList(beginIndex, beginIndex + Math.min(imsRm.size() - beginIndex, 500));
									try {
										String devsJoin = String.join(",", imeisSubList);
										DBHelper.removeDevices(devsJoin);
									}
									catch (SQLException ex) {
										Logger.log(ex);
									}
									for (String imei : imeisSubList)
										DispatcherCache.removeDevice(imei);
								}
							});
							break;
						case UPDATEDEVICEADDRESS:
							answer = ServiceMessage.getOKResponse();
							String imei = new String(sm.getData());
							Device locDev = DispatcherCache.getDevice(imei);
							// A new free ip and port are assigned only to a cached, not removed,
							// non-temporary device whose current address isPossibleSetAddress does
							// not return.
							if (locDev != null && !DispatcherCache.isRemovedImei(imei) && !isTempStatus(locDev) && !DBHelper.isPossibleSetAddress(Map.of(imei, locDev.getAddress())).contains(imei)) {
								Device.Address address = DBHelper.getFreeIpAndPort();
								if (address != null) {
									locDev.setIP(address.ip);
									locDev.setPort(address.port);
									DispatcherCache.putDevice(locDev);
								}
							}
							break;
						case REGISTEREDEVICE:
							answer = ServiceMessage.getOKResponse();
							List<String> ims = DispatcherCache.getNonRegisteredDevices();
							Map<String, Integer> possible = new HashMap<>();
							// Candidates are non-registered, not removed, with status -1 or -2,
							// and unblocked or blocked under this user's name hash; only those
							// accepted by isPossibleSetAddress are kept, with their original
							// status.
							DBHelper.isPossibleSetAddress(ims.stream()
									.filter(s -> !DispatcherCache.isRemovedImei(s))
									.map(DispatcherCache::getDevice)
									.filter(Objects::nonNull)
									.filter(
											dev -> (dev.getStatus() == -1 || dev.getStatus() == -2)
													&&
													(dev.getBlocked() == 0L || dev.getBlocked() == this.name.hashCode()))
									.collect(Collectors.toMap(Device::getImei, Device::getAddress))
							).stream()
								.map(DispatcherCache::getDevice)
								.forEach(dev -> possible.put(dev.getImei(), dev.getStatus()));
							Logger.log("REG: " + possible);
							// Marked blocked and given status -3 before the task runs, so
							// isTempStatus treats them as busy meanwhile.
							for (String s : possible.keySet()) {
								DispatcherCache.updateDevice(s, new Pair<>("blocked", "SU"));
								DispatcherCache.updateDevice(s, new Pair<>("status", Integer.toString(-3)));
							}
							WorkerThread.addTaskExecutor(() -> {
								try {
									for (Map.Entry<String, Integer> entry : possible.entrySet()) {
										String s = entry.getKey();
										Device dev = DispatcherCache.getDevice(s);
										// The original status is restored for deviceApproved, then
										// the device is stored with status 0 and unblocked; an
										// SQLException ends this whole session.
										dev.setStatus(entry.getValue());
										WorkerThread.deviceApproved(dev);
										dev.setStatus(0);
										if (!dev.getDelivery())
											ModemThread.removeDevState(s);
										DispatcherCache.updateDevice(s, new Pair<>("unblocked", "SU"));
										DispatcherCache.putDevice(dev);
									}
								}
								catch (SQLException e) {
									Logger.log(e);
									close();
								}
							});
							break;
						case EDITDEVICE:
							try {
								// Payload holds two serialized devices, new then old; old may be
								// null for a new entry.
								ArrayList<Device> devvs = Device.deserializeDevices(sm.getData());
								if (devvs.size() != 2)
									throw new IOException("invalid arraylist: " + new String(sm.getData()));
								Device newDev = devvs.get(0);
								Device oldDev = devvs.get(1);
								imei = newDev.getImei();
								locDev = DispatcherCache.getDevice(imei);
								// A break inside the try leaves the switch with the reject answer.
								if (!DBHelper.isPossibleSetAddress(Map.of(imei, newDev.getAddress())).contains(imei) || DispatcherCache.isRemovedImei(imei) || locDev == null || isTempStatus(locDev)) {
									answer = ServiceMessage.getRejectResponse();
									break;
								}
								WorkerThread.deviceEdited(newDev, oldDev);
								// ForeignService is told about a new device, an IP device that
								// stopped being IP, or a device that became IP or changed ip or
								// port.
								if (oldDev == null) {
									DBHelper.addDeviceReportEntry(0, newDev);
									ForeignService.addDevChanged(newDev);
								}
								else if (!newDev.isIp() && oldDev.isIp())
									ForeignService.addDevGone(imei);
								else if (newDev.isIp() && !oldDev.isIp())
									ForeignService.addDevChanged(newDev);
								else if (newDev.isIp() && oldDev.isIp() && (!newDev.getIP().equals(oldDev.getIP()) || newDev.getPort() != oldDev.getPort()))
									ForeignService.addDevChanged(newDev);
								// Status -1 on the new device means approval: it is approved, then
								// cached with status 0 and unblocked.
								if (newDev.getStatus() == -1) {
									if (oldDev != null)
										oldDev.setStatus(newDev.getStatus());
									newDev.setStatus(0);
									newDev.setBlocked(0L);
									WorkerThread.deviceApproved(newDev);
									DispatcherCache.putDevice(newDev);
								}
								// The report entry is edited when an unapproved device changed or
								// the old status was -2; status -2 also drops the device's
								// connection.
								if (oldDev != null && ((!oldDev.equals(newDev) && oldDev.getStatus() != -1) || oldDev.getStatus() == -2)) {
									try {
										if (oldDev.getStatus() == -2) {
											newDev.setStatus(0);
											NIOServer.breakConnection(imei);
										}
										DBHelper.editDeviceReportEntry(newDev, oldDev);
									}
									catch (SQLException ex) {
										Logger.log(ex);
									}
								}
								if (!newDev.getDelivery())
									ModemThread.removeDevState(imei);
								answer = ServiceMessage.getOKResponse();
							}
							catch (IOException ex) {
								Logger.log(ex);
								answer = ServiceMessage.getRejectResponse();
							}
							break;
						case DEVSETTINGSLOADED:
							if (this.settingsReady) {
								StringBuilder mes = new StringBuilder();
								Iterator<Map.Entry<String, String[]>> it = imeiSettings.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry<String, String[]> entry = it.next();
									if (entry.getValue()[1] != null) {
										// Each entry is "imei;length;settings;", e.g.
										// "123;3;abc;"; the length lets the client split even if
										// settings contain ';'. Entries still lacking settings
										// stay for a later poll.
										mes.append(entry.getKey()).append(";").append(entry.getValue()[1].length()).append(";").append(entry.getValue()[1]).append(";");
										it.remove();
									}
								}
								this.settingsReady = false;
								if (mes.length() != 0)
									answer = ServiceMessage.dataMessage(mes.toString());
								else
									answer = ServiceMessage.getNoDataResponse();
							}
							else
								answer = ServiceMessage.getNoDataResponse();
							break;
						case REJECTNEW:
							answer = ServiceMessage.getOKResponse();
							imei = new String(sm.getData());
							// The device is removed from the database and the cache, and its
							// connection is dropped.
							DBHelper.removeDevices(imei);
							DispatcherCache.removeDevice(imei);
							NIOServer.breakConnection(imei);
							break;
						case RAWSMSREPORT:
							answer = writeRawSMSReport();
							break;
						case GETDEVSETTINGS:
							// Payload is "imei,password!imei,password"; one malformed pair rejects
							// the whole request before anything is queued.
							String[] dp = new String(sm.getData(), StandardCharsets.UTF_8).split("!");
							boolean failed = false;
							for (String ip : dp) {
								String[] ipp = ip.split(",");
								if (ipp.length != 2) {
									answer = ServiceMessage.getRejectResponse();
									failed = true;
									break;
								}
							}
							if (!failed) {
								answer = ServiceMessage.getOKResponse();
								WorkerThread.addTaskExecutor(() -> {
									ServiceThread.addNeedReport(this.name, Notification.DEV_SET_LOADED);
									for (String ip : dp) {
										String[] ipp = ip.split(",");
										// putIfAbsent keeps an imei already waiting from being
										// queued twice.
										if (imeiSettings.putIfAbsent(ipp[0], new String[]{ipp[1], null}) == null) {
											ConcurrentLinkedQueue<RemoteDevCommand> list = WorkerThread.devCommands.get(ipp[0]);
											if (list == null)
												list = new ConcurrentLinkedQueue<>();
											byte[] passBytes = ipp[1].getBytes(StandardCharsets.UTF_8);
											// The command is the password bytes followed by
											// GETALLSETTINGS; it is sent at once if the device is
											// online, otherwise it waits in devCommands.
											byte[] command = new byte[passBytes.length + Command.GETALLSETTINGS.length];
											System.arraycopy(passBytes, 0, command, 0, passBytes.length);
											System.arraycopy(Command.GETALLSETTINGS, 0, command, passBytes.length, Command.GETALLSETTINGS.length);
											RemoteDevCommand rdc = new RemoteDevCommand(24, command, 0, false, NIOServer.currentTimeMillis(), 0L, "1.0");
											list.add(rdc);
											WorkerThread.devCommands.put(ipp[0], list);
											SocketChannel sc = NIOServer.onlineImei.get(ipp[0]);
											if (sc != null) {
												try {
													WorkerThread.sendCommands(sc, ipp[0]);
												}
												catch (SQLException e) {
													Logger.log(e);
												}
											}
										}
									}
								});
							}
							break;
						case GETAVAILCOMS:
							try {
								// ComPorts
								ArrayList<int[]> regComPorts = Com0Com.getComs();
								List<Integer> dbComPorts = DBHelper.getBusyComPorts();
								List<Integer> free = new ArrayList<>();
								for (int[] rc : regComPorts) {
									boolean isFree = true;
									// dbComPorts is a flat list of pairs; a pair is busy if its
									// first port matches any busy first or its second any busy
									// second. E.g. busy [3,4], pair {5,6}, rulesCom 2 gives free
									// [5,6].
									for (int j = 0; j < dbComPorts.size(); j += 2) {
										if ((rc[0] == dbComPorts.get(j) || rc[1] == dbComPorts.get(j + 1))) {
											isFree = false;
											break;
										}
									}
									if (isFree && rc[0] >= WorkerThread.rulesCom && rc[1] >= WorkerThread.rulesCom) {
										free.add(rc[0]);
										free.add(rc[1]);
										Logger.log("PAIR: " + rc[0] + "/" + rc[1]);
									}
								}
								if (free.size() > 0) {
									Integer[] ttemp = new Integer[free.size()];
									answer = ServiceMessage.getAvailableComPorts(free.toArray(ttemp));
								}
								else
									answer = ServiceMessage.getNoDataResponse();
							}
							catch (IOException e) {
								Logger.log(e);
								answer = ServiceMessage.getNoDataResponse();
							}
							break;
						case CLOSECONNECTION:
							// Returns without an answer; finally closes the connection.
							return;
						default:
							answer = ServiceMessage.getVersionError();
							break;
					}
					// A branch leaving answer null throws an AssertionError here, which ends the
					// session.
					TestCase.assertNotNull(answer);
					// Echoing the request key lets the client match the answer to its request.
					answer.setKey(sm.getKey());
					sender.addAnswer(answer);
					if (answer.getType() == ServiceMessageType.CLOSECONNECTION || answer.getType() == ServiceMessageType.VERSION_ERROR)
						return;
				}
			}
			// Reached only when the login check fails.
			sender.addAnswer(ServiceMessage.getNoDataResponse());
		}
		catch (SQLException | ClassNotFoundException e) {
			Logger.log(e);
			try {
				sender.addAnswer(ServiceMessage.getRejectResponse());
			}
			catch (AssertionError error) {
				Logger.log(error);
			}
		}
		catch (AssertionError | Exception e) {
			Logger.log(e);
		}
		finally {
			// A still-running sender gets its pending answers flushed before it is interrupted and
			// cleared.
			if(sender != null && sender.isAlive()) {
				sender.flush();
				sender.interrupt();
				sender.clear();
			}
			if (!foreign) close();
		}
	}

	// Statuses 5, 4, -4 and -3 count as temporary; -3 is the one REGISTEREDEVICE sets while
	// approval runs.
	private boolean isTempStatus(Device locDev) {
		return locDev.getStatus() == 5
				|| locDev.getStatus() == 4
				|| locDev.getStatus() == -4
				|| locDev.getStatus() == -3
				;
	}

	private static ServiceMessage writeRawSMSReport() throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The copy fixes the report set; lines are "date;key;value;res\n" in UTF-8.
		final Map<Pair<String, String>, ModemThread.DateRes> reported = new HashMap<>(ModemThread.rawSmsReport);
		for (Map.Entry<Pair<String, String>, ModemThread.DateRes> entry : reported.entrySet())
			baos.write((entry.getValue().date + ";" + entry.getKey().getKey() + ";" + entry.getKey().getValue() + ";" + entry.getValue().res + "\n").getBytes(StandardCharsets.UTF_8));
		// The method reference resolves to remove(key, value), so entries replaced after the copy
		// stay for the next report.
		reported.forEach(ModemThread.rawSmsReport::remove);
		return ServiceMessage.dataMessage(baos.toByteArray());
	}

	// Concatenates the chunks in order, e.g. [{1,2},{3}] gives {1,2,3}; an empty list gives a
	// zero-length array.
	static byte[] parseBytes(LinkedList<byte[]> temp) {
		int count = 0;
		for (byte[] aTemp : temp) count += aTemp.length;
		byte[] buf = new byte[count];
		int copied = 0;
		for (byte[] aTemp : temp) {
			System.arraycopy(aTemp, 0, buf, copied, aTemp.length);
			copied += aTemp.length;
		}
		return buf;
	}

	// Hashes the thread name, matching equals.
	@Override
	public int hashCode() {
		return Objects.hash(getName());
	}

	// Unregisters the user and closes the socket; an IOException or NullPointerException is
	// logged, and the thread is still removed from singleThreads.
	protected void close() {
		Logger.log("Single close");
		try {
			DBHelper.unregister(this.name);
			socket.close();
		}
		catch (IOException | NullPointerException ex) {
			Logger.log(ex);
		}
		ServiceThread.singleThreads.remove(this);
	}
}
