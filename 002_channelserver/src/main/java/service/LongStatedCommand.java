/*
 * Tracks the status of one long-running command and decides how long the command counts as active.
 */
package service;

public class LongStatedCommand {
    public final LongCommand command;
    public final String pass;
    private int status = -1;
    private int lastStatus = -1;
    private int active = 5;
    public int attempt = SingleService.ATTEMPTSUNKNOWN;

    public LongStatedCommand(LongCommand command, String pass) {
        this.command = command;
        this.pass = pass;
    }

    // active while the status keeps changing, otherwise for a few more checks
    public boolean isActive() {
        // After a change, active is reset to 5; unchanged calls then return true while active
        // counts 5 down to 0, six times, and false afterwards.
        boolean res = status != lastStatus;
        lastStatus = status;
        if (res) active = 5;
        else res = active-- >= 0;

        return res;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void clearStatus() {
        this.status = -1;
        this.lastStatus = -1;
        active = 5;
    }
}
