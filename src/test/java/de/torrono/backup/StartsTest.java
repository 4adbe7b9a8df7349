/*
 * Starts the program through the jar's entry point in both modes and checks the result. The window
 * start waits for the stage, then reads its tab titles. The service start polls a loopback
 * connection on port 4711 until one succeeds, then asserts that a fresh connection works.
 */
package de.torrono.backup;

import de.torrono.backup.app.BackupApplication;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Tab;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J1 and J2: both starts of the program, through Main as the jar runs it.
 */
class StartsTest {

    @Test
    void windowOpensWithItsFiveTabs() throws Exception {
        TestWindow.start();
        // The tab pane belongs to the FX thread, so the titles are read inside asyncFx. Each title
        // is trimmed so that only the label text is compared, in tab order.
        List<String> tabs = WaitForAsyncUtils.asyncFx(() -> BackupApplication.stage.getTabPane().getTabs()
                .stream().map(Tab::getText).map(String::trim).toList()).get();
        assertEquals(List.of("Datensicherung", "Datenwiederherstellung", "E-Mail Einstellungen",
                "Firebird Verbindungen", "Protokoll"), tabs);
    }

    @Test
    void serviceAcceptsAClientOn4711() throws Exception {
        TestWindow.startService();
        // A failed connect returns false, so waitFor keeps polling until the service listens. If
        // 30 seconds pass first, waitFor throws and the test fails.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
            try (Socket socket = new Socket("127.0.0.1", 4711)) {
                return socket.isConnected();
            } catch (Exception e) {
                return false;
            }
        });
        try (Socket socket = new Socket("127.0.0.1", 4711)) {
            assertTrue(socket.isConnected());
        }
    }
}
