/*
 * Accepts a device address that is non-IP with a port from 0 to 256, or equals
 * WorkerThread.rulesIp with a port from rulesPort1 to rulesPort2 inclusive; a null address or ip
 * fails.
 */
package channelserver;

public class AddressManager {

    public static boolean isGoodAddress(Device.Address address) {
        return address != null
                && address.ip != null
                && (!address.isIp() && 0 <= address.port && address.port <= 256
                || address.ip.equals(WorkerThread.rulesIp) && WorkerThread.rulesPort1 <= address.port
                && address.port <= WorkerThread.rulesPort2);
    }

}
