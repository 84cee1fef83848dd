package service;

/**
 * A task that a device runs over several exchanges: a firmware update or remote settings.
 */
public abstract class LongCommand {
    public final String description;
    public final long queued;

    protected LongCommand(String description, long queued) {
        this.description = description;
        this.queued = queued;
    }
}
