package channelserver;

import java.nio.channels.SocketChannel;

/**
 * A change of a channel's selection key, applied on the selector's thread. Type 2 sets the
 * interest ops.
 */
class ChangeRequest {
    final SocketChannel socket;
    final int type;
    final int ops;

    ChangeRequest(SocketChannel socket, int type, int ops) {
        this.socket = socket;
        this.type = type;
        this.ops = ops;
    }
}
