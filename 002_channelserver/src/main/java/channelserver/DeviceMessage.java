package channelserver;

import java.nio.channels.SocketChannel;

import org.apache.commons.io.output.ByteArrayOutputStream;

import enums.MessageType;

/**
 * What a device or an app client sent, queued for the worker threads.
 */
class DeviceMessage {
    final SocketChannel socket;
    private final byte[] data;
    private final MessageType type;
    private final String imei;
    /** A device's finished command answer: its command text and the answer parts gathered before this frame. */
    final ByteArrayOutputStream[] answers;

    DeviceMessage(SocketChannel socket, byte[] data, MessageType type, String imei) {
        this(socket, data, type, imei, null);
    }

    DeviceMessage(SocketChannel socket, byte[] data, MessageType type, String imei, ByteArrayOutputStream[] answers) {
        this.socket = socket;
        this.data = data;
        this.type = type;
        this.imei = imei;
        this.answers = answers;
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
