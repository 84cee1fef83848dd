package service;

import java.util.List;

import channelserver.NIOServer;

/**
 * ATM settings: commands sent one by one, each answer checked against the command's okAnswer.
 */
public class RemoteSettingsATM extends LongCommand {
    public final List<ATMCommand> commands;

    public RemoteSettingsATM(List<ATMCommand> commands, String description) {
        super(description, NIOServer.currentTimeMillis());
        this.commands = commands;
    }
}
