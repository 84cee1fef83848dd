package service;

import channelserver.NIOServer;

/**
 * TC65 settings: one file sent to the device whole.
 */
public class RemoteSettingsTC65 extends LongCommand {
    public final byte[] file;

    public RemoteSettingsTC65(byte[] file, String description) {
        super(description, NIOServer.currentTimeMillis());
        this.file = file;
    }
}
