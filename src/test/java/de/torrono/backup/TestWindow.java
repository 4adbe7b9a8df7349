package de.torrono.backup;

import de.torrono.backup.app.BackupApplication;

import java.util.concurrent.TimeUnit;

import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the window (Main without arguments) or the service (Main service) as the jar does.
 */
public final class TestWindow {

    private TestWindow() {
    }

    /** Starts the window and waits until it shows. */
    public static void start() throws Exception {
        startMain();
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS,
                () -> BackupApplication.stage != null && BackupApplication.stage.isShowing());
    }

    /** Starts the service mode on a background thread. */
    public static void startService() {
        startMain("service");
    }

    private static void startMain(String... args) {
        Thread main = new Thread(() -> {
            try {
                Main.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        main.setDaemon(true);
        main.start();
    }
}
