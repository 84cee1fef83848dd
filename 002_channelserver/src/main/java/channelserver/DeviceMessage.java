package channelserver;

import java.nio.channels.SocketChannel;

import enums.MessageType;

/**
 * What a device or an app client sent, queued for the worker threads.
 */
class DeviceMessage {
    final SocketChannel socket;
    private final byte[] data;
    private final MessageType type;
    private final String imei;

    DeviceMessage(SocketChannel socket, byte[] data, MessageType type, String imei) {
        this.socket = socket;
        this.data = data;
        this.type = type;
        this.imei = imei;
    }

    byte[] getData() {
        return data;
    }

    MessageType getType() {
        return type;
    }

    String getImei() {
        return imei;
    }
}
