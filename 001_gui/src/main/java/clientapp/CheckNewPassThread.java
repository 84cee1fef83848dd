package clientapp;

import enums.StandardError;

import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import utils.Logger;

public class CheckNewPassThread extends Thread {

    private static boolean needProgressFlag = false;
    private static final int pause = 5000;

    /**
     * Latches the flag on: once true, calls with false are ignored, and only stopProgress clears
     * it.
     */
    protected static void setNeedProgressFlag(boolean pr) {
        if (!needProgressFlag) {
            needProgressFlag = pr;
        }
    }

    protected static void stopProgress() {
        needProgressFlag = false;
        SwingUtilities.invokeLater(() -> {
            MainWindow.smsProgrIcon.setIcon(null);
            MainWindow.smsProgrLabel.setText(MainWindow.language[283]);
        });
    }

    @Override
    public void run() {
        // Polls every pause milliseconds while connected; an interrupt during the sleep is logged
        // and ends the thread.
        for (;;) {
            if (HostConnection.isConnected()) {
                HostConnection.checkNewDevices();
                if (needProgressFlag) {
                    HostConnection.getProgress();
                }
            }
            try {
                TimeUnit.MILLISECONDS.sleep(pause);
            } catch (InterruptedException e) {
                Logger.log(StandardError.SYSTEM, e);
                return;
            }
        }
    }

}
