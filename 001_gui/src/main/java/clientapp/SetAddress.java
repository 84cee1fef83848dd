package clientapp;

import channelserver.Device;

import java.util.List;

import utils.ServerSettings;

/**
 * Checks an IP device address before it is given to a device.
 */
public class SetAddress {

    /**
     * True when ip is the server's device address, port lies in its range, and no other device,
     * listed or waiting for approval, uses the port.
     */
    public static boolean checkAvailable(String ip, int port, String imei, ServerSettings s) {
        if (!ip.equals(s.getIP()) || port < s.getPortFirst() || port > s.getPortLast()) {
            return false;
        }
        List<Integer> used = ((DeviceTableModel) MainWindow.devicesTable.getModel()).getPorts(imei);
        NewDevsTableModel newModel = (NewDevsTableModel) MainWindow.newDevsTable.getModel();
        List<Integer> waiting = newModel.getPorts();
        Device own = newModel.getDevice(imei);
        if (own != null && own.isIp()) {
            waiting.remove(Integer.valueOf(own.getPort()));
        }
        used.addAll(waiting);
        return !used.contains(port);
    }
}
