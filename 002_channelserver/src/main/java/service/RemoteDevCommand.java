package service;

/**
 * One row of the commands table queued for a device. command may begin with the device's
 * password.
 */
public class RemoteDevCommand {
    public final int commandID;
    public final byte[] command;
    public int attempts;
    public final boolean interrupt;
    public final long queued;
    public final long id;
    private final String encapsulation;

    public RemoteDevCommand(int commandID, byte[] command, int attempts, boolean interrupt, long queued, long id, String encapsulation) {
        this.commandID = commandID;
        this.command = command;
        this.attempts = attempts;
        this.interrupt = interrupt;
        this.queued = queued;
        this.id = id;
        this.encapsulation = encapsulation;
    }
}
