package channelserver;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The data waiting to be written to one channel. Other threads add to it; the selector's thread
 * drains it. isData marks data that came from an app client.
 */
class DevData {
    final String imei;
    boolean isData;
    final List<byte[]> data = Collections.synchronizedList(new LinkedList<>());

    DevData(String imei, boolean isData) {
        this.imei = imei;
        this.isData = isData;
    }
}
