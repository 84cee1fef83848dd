/*
 * Keeps an in-memory map of devices keyed by IMEI, loaded from the database by updateDevices, and
 * sends each field change through updateDevice, which edits the cached object with
 * updateDeviceData and stores it again with putDevice. Each stored device is also appended with
 * its timestamp to a deque. getDeviceCacheFrom reads that deque back for incremental sync, and it
 * is written to the log at most once a minute. Two timestamp maps track blocks and removals:
 * putDevice ignores removed IMEIs unless the status is 4, and a timer lifts old blocks.
 * updateDevices must run before the methods that read devices without a null check.
 */
package channelserver;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import utils.Logger;
import utils.Pair;

public class DispatcherCache {

	/**
	 * Timestamped snapshots in arrival order, oldest at the head; getDeviceCacheFrom relies on
	 * this order.
	 */
	private final static ConcurrentLinkedDeque<Pair<Long, Device>> deviceCache = new ConcurrentLinkedDeque<>();
	/**
	 * Time of the previous purge; each purge drops snapshots taken before it, so a snapshot lives
	 * between one and two clearPeriod spans.
	 */
	private static long lastClear = 0;
	private static long lastWrite = 0;
	public static final long clearWritePeriod = 60000;
	public static final long clearPeriod = 600000;

	private static final Set<String> allowedIms = new HashSet<>();
	/**
	 * IMEI to removal time; isRemovedImei drops entries older than clearRemovedPeriod.
	 */
	private static final Map<String, Long> removedIms = new ConcurrentHashMap<>();
	/**
	 * IMEI to block start time, read by the expiry task in getDevices.
	 */
	private static final Map<String, Long> blockedIms = new ConcurrentHashMap<>();
	private static long lastRemove = 0;
	private static final long clearRemovedPeriod = 600000;

	private static ConcurrentMap<String, Device> devices;

	/**
	 * Every call starts its own Timer running the block-expiry task every 60 s. On SQLException it
	 * keeps the current device map, or returns an empty one if none is loaded yet.
	 */
	private static ConcurrentMap<String, Device> getDevices() {

		Timer timer = new Timer();

		// 60 sec
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A block is lifted with the "SU" value in three cases: it is older than 120 s,
				// its name hash maps to no user, or getOfflineUserName returns that same user.
				// Entries whose IMEI is gone from the map are dropped.
				for (Map.Entry<String, Long> imei : blockedIms.entrySet()) {
					try {
						Device dev = null;
						try {
							// The catch covers the device map still being null when the task
							// fires.
							dev = devices.getOrDefault(imei.getKey(), null);
						} catch (NullPointerException e) {
						}
						if (dev != null) {
							String user = DBHelper.getUserByHash(dev.getBlocked());
							Logger.log("Time start block: " + imei.getValue());
							if (!(imei.getValue() + 120_000L >= System.currentTimeMillis()) || (user == null
									|| Objects.equals(DBHelper.getOfflineUserName(user, false), user)))
								updateDevice(imei.getKey(), new Pair<>("unblocked", "SU"));
						} else
							blockedIms.remove(imei.getKey());
					} catch (Exception e) {
						// A failure leaves this expiry pending for the next pass.
						Logger.log(e);
					}
				}
			}
		}, 60_000L, 60_000L);

		try {
			// Collectors.toConcurrentMap throws IllegalStateException if two rows share an IMEI.
			return DBHelper.getDevices().stream()
					.map(device -> new AbstractMap.SimpleEntry<>(device.getImei(), device))
					.collect(Collectors.toConcurrentMap(AbstractMap.SimpleEntry::getKey,
							AbstractMap.SimpleEntry::getValue));
		} catch (SQLException e) {
			Logger.log(e);
			return devices != null ? devices : new ConcurrentHashMap<>();
		}
	}

	public static void updateDevices() {
		devices = getDevices();
	}

	private static void putDevicesCache(Device device) {
		long now = System.currentTimeMillis();
		deviceCache.add(new Pair<>(now, device));

		// With clearPeriod 600000, a purge at t=1,200,000 removes the snapshots taken before the
		// previous purge at t=600,000.
		if (now - lastClear > clearPeriod) {
			deviceCache.removeIf((Pair<Long, Device> x) -> (x.getKey() < lastClear));
			lastClear = now;
		}
	}

	private static Stream<Device> getDevicesStream() {
		return devices.values().stream();
	}

	public static List<Device> deviceList(String imeiFrom) {
		// Keeps IMEIs numerically above imeiFrom, ascending; from "100", IMEIs "99", "150", "120"
		// give 120 then 150. A non-numeric IMEI makes Long.parseLong throw NumberFormatException.
		return getFilteredDevicesList(getDevicesStream()
				.filter(x -> Long.parseLong(x.getImei()) > Long.parseLong(imeiFrom))
				.sorted(Comparator.comparingLong(a -> Long.parseLong(a.getImei()))));
	}

	public static Device getDevice(String imei) {
		return devices.get(imei);
	}

	public static void putDevice(Device device) {

		// Removed IMEIs accept only the status-4 write from removeDevice; every call made before
		// the map is loaded is dropped.
		if (devices == null || device == null || (removedIms.containsKey(device.getImei())
				&& device.getStatus() != 4))
			return;

		Device tmp = devices.get(device.getImei());
		// A non-empty description is carried over when the device moves from a status below 1 to a
		// status above 0.
		if (tmp != null && tmp.getDescription() != null && !tmp.getDescription().isEmpty() && tmp.getStatus() < 1
				&& device.getStatus() > 0)
			device.setDescription(tmp.getDescription());

		devices.put(device.getImei(), device);
		putDevicesCache(device);

		long now = System.currentTimeMillis();
		// The snapshot deque is written out at most once per clearWritePeriod, checked on each
		// store.
		if (now - lastWrite > clearWritePeriod) {
			lastWrite = now;
			Logger.writeCache(deviceCache);
		}
	}

	public static void updateDevice(String imei, Pair<String, String> entry) {
		// An unknown IMEI makes this a no-op: updateDeviceData returns on null and putDevice
		// ignores null.
		Device device = getDevice(imei);
		updateDeviceData(device, entry);
		putDevice(device);
	}

	private static void updateDeviceData(Device device, Pair<String, String> entry) {

		if (device == null)
			return;

		switch (entry.getKey()) {
		case "status":
			device.setStatus(Integer.parseInt(entry.getValue()));
			break;
		case "csq":
			device.setCSQ(Integer.parseInt(entry.getValue()));
			break;
		case "address":
			// Splits at the first colon, so "host:7001" gives IP "host" and port 7001.
			int index = entry.getValue().indexOf(':');
			device.setIP(entry.getValue().substring(0, index));
			device.setPort(Integer.parseInt(entry.getValue().substring(index + 1)));
			break;
		case "disconnect":
			device.setLastVisit(entry.getValue());
			break;
		case "blocked":
			// A name other than "SU" first releases every device it currently blocks, compared by
			// hashCode, this device included.
			if (!entry.getValue().equals("SU"))
				devices.values().stream().filter(x -> x.getBlocked() == entry.getValue().hashCode())
						.forEach(x -> updateDevice(x.getImei(), new Pair<>("unblocked", entry.getValue())));

			// The block is taken only when the device is free, already held by the same name, or
			// the name is "SU"; its start time feeds the expiry task.
			if (device.getBlocked() == 0 || device.getBlocked() == entry.getValue().hashCode()
					|| entry.getValue().equals("SU")) {
				blockedIms.put(device.getImei(), NIOServer.currentTimeMillis());
				device.setBlocked(entry.getValue().hashCode());
			}
			break;
		case "unblocked":
			// Clears when the value's hash matches the holder, or when the value is "SU" and the
			// IMEI is not in removedIms.
			if (entry.getValue().hashCode() == device.getBlocked() || entry.getValue().equals("SU")
					&& !removedIms.containsKey(device.getImei())) {
				blockedIms.remove(device.getImei());
				device.setBlocked(0);
			}
			break;
		}
	}

	public static void setDeviceLikeRemoved(String imei, int statusNow) {

		// The removal is recorded only after both updates, because putDevice drops them once the
		// IMEI is in removedIms. Status becomes 5 for statusNow of 0 or more, otherwise -4.
		updateDevice(imei, new Pair<>("blocked", "SU"));
		updateDevice(imei, new Pair<>("status", Integer.toString(statusNow > -1 ? 5 : -4)));

		removedIms.put(imei, System.currentTimeMillis());
	}

	public static void removeDevice(String imei) {

		// Status 4 is the one update putDevice takes for removed IMEIs; the device then leaves the
		// map.
		updateDevice(imei, new Pair<>("status", Integer.toString(4)));

		removedIms.put(imei, System.currentTimeMillis());
		devices.remove(imei);
	}

	public static boolean isRemovedImei(String imei) {

		long now = System.currentTimeMillis();

		// The purge runs at most once per 60 s; after 10 minutes an IMEI no longer counts as
		// removed.
		if (now - lastRemove > 60_000L) {
			removedIms.entrySet().removeIf(entry -> entry.getValue() < (now - clearRemovedPeriod));
			lastRemove = now;
		}

		return removedIms.containsKey(imei);
	}

	public static List<Device> getDeviceCacheFrom(long lastSynchronizeDevices) {

		Set<String> ims = new HashSet<>();
		List<Device> list = new ArrayList<>();

		// Walks newest to oldest, stops at the first snapshot before lastSynchronizeDevices and
		// keeps only the newest per IMEI. For example, A@10, B@20, A@30 with threshold 15 yield
		// A@30, then B@20.
		Iterator<Pair<Long, Device>> iterator = deviceCache.descendingIterator();
		while (iterator.hasNext()) {
			Pair<Long, Device> pair = iterator.next();

			if (pair.getKey() < lastSynchronizeDevices)
				break;

			if (ims.add(pair.getValue().getImei()))
				list.add(pair.getValue());
		}

		return list;
	}

	private static List<Device> getFilteredDevicesList(Stream<Device> stream) {
		return stream.collect(Collectors.toList());
	}

	public static Set<Integer> getBlockedNewPorts(String rulesIp, String imei) {

		// Ports used on rulesIp by devices with status -1 or -2, other than the given IMEI.
		return devices == null ? new HashSet<>()
				: devices.values().stream()
						.filter(dev -> (dev.getStatus() == -1 || dev.getStatus() == -2)
								&& dev.getIP().equalsIgnoreCase(rulesIp) && !dev.getImei().equalsIgnoreCase(imei))
						.map(Device::getPort).collect(Collectors.toSet());
	}

	public static void disablePort(String rulesIp, int port) {

		if (devices == null)
			return;

		devices.values().stream()
				.filter(dev -> (dev.getStatus() == -1 || dev.getStatus() == -2)
						&& dev.getIP().equalsIgnoreCase(rulesIp) && dev.getPort() == port)
				.forEach(dev -> {

					// Each matching device gets a fresh address from the database; on null or
					// SQLException it falls back to rulesIp with port 0.
					Device.Address address = new Device.Address(rulesIp, 0);
					try {
						Device.Address a = DBHelper.getNewFreeIpAndPort();
						address = a != null ? a : address;
					} catch (SQLException e) {
						Logger.log(e);
					}

					updateDevice(dev.getImei(), new Pair<>("address", address.ip + ":" + address.port));
				});
	}

	public static void unblockDevices(String name) {

		if (devices == null)
			return;

		// Unlike the "unblocked" update, this skips the "SU" and removed-IMEI checks and clears
		// every device held by the name.
		devices.values().stream().filter(dev -> dev.getBlocked() == name.hashCode()).forEach(dev -> {
			dev.setBlocked(0);
			blockedIms.remove(dev.getImei());
			putDevice(dev);
		});
	}

	public static String getDeviceAddress(String address) {
		// Compares Address.toString() text and returns the first matching IMEI, or null.
		return devices.values().stream().filter(device -> device.getAddress().toString().equals(address))
				.map(Device::getImei).findFirst().orElse(null);
	}

	@Deprecated
	public static Collection<Device> getAllDevices() {
		return devices.values();
	}

	public static List<String> getNonRegisteredDevices() {
		// A negative status marks a device as not registered.
		return devices.values().stream().filter(x -> x.getStatus() < 0).map(Device::getImei)
				.collect(Collectors.toList());
	}
}
