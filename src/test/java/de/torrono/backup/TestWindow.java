package de.torrono.backup;

import de.torrono.backup.app.BackupApplication;

import java.util.concurrent.TimeUnit;

import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the window as the jar does (Main without arguments) and waits until it shows.
 */
public final class TestWindow {

    private TestWindow() {
    }

    public static void start() throws Exception {
        Thread ui = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ui.setDaemon(true);
        ui.start();
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS,
                () -> BackupApplication.stage != null && BackupApplication.stage.isShowing());
    }
}
