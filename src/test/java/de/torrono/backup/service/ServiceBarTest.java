/*
 * Runs the service bar's full life cycle in the real window. The test clears any earlier install,
 * writes a launcher jar and starts the window. It then clicks through the bar with an FxRobot and
 * checks both the state WinSW reports and the file the install leaves in the service folder. First
 * the service XML is altered so the install fails and ends with no service. Then the XML is
 * restored, and the service is installed, stopped, restarted and uninstalled. Each step is
 * confirmed with OK and awaited by polling WinSW.getServiceState. The @AfterAll uninstall runs
 * whether or not the test passed.
 */
package de.torrono.backup.service;

import de.torrono.backup.Main;
import de.torrono.backup.app.BackupApplication;
import de.torrono.backup.shared.utils.WinSW;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * J7: the window's service bar installs (admin check, account dialog), stops, restarts and
 * uninstalls the service through the WinSW stand-in (stubs/winsw, packed by the build) and the
 * stand-ins for net, sc and powershell (stubs/windows, on the PATH the pom gives the tests).
 */
class ServiceBarTest {

    /**
     * The working folder, which holds the service folder, the launcher jar and the settings JSON.
     */
    private static final Path WORK = Path.of(System.getProperty("user.dir"));
    private static final Path SERVICE_DIR = WORK.resolve("GDI-Datensicherung-Service");
    private final FxRobot robot = new FxRobot();

    /** The service runs gdi-datensicherung.jar in the working folder: here a jar naming the test classpath. */
    private static void writeProgramJar() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The jar has no entries, only a manifest. Main-Class names Main, and Class-Path lists
        // each test classpath entry as a file URI, separated by spaces.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Main.class.getName());
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Arrays.stream(
                System.getProperty("java.class.path").split(File.pathSeparator))
                .map(p -> new File(p).toURI().toString()).collect(Collectors.joining(" ")));
        // The JarOutputStream constructor writes the manifest, and closing the stream completes
        // the archive.
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(WORK.resolve("gdi-datensicherung.jar")), manifest)) {
            out.flush();
        }
    }

    private static void stubExe(String verb) throws Exception {
        Path exe = SERVICE_DIR.resolve("GDI-Datensicherung-Service.exe");
        // Runs only when the service exe exists and is executable. The wait is capped at 30
        // seconds, and the exit code is ignored.
        if (Files.isExecutable(exe))
            new ProcessBuilder(exe.toString(), verb).inheritIO().start().waitFor(30, TimeUnit.SECONDS);
    }

    /** Clicks the button with this text, the one in an open dialog first (the bar's "Installieren" shares the account dialog's text). */
    private void click(String text) throws Exception {
        // Matches visible buttons by exact text, and waits up to 20 seconds for at least one.
        Predicate<Node> button = n -> n instanceof Button b && text.equals(b.getText()) && b.isVisible();
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(button).tryQuery().isPresent());
        Set<Node> buttons = robot.lookup(button).queryAll();
        // Prefers a button outside the main stage's scene, i.e. in a dialog. Otherwise it takes
        // the first one the set yields.
        robot.clickOn(buttons.stream().filter(b -> b.getScene() != BackupApplication.stage.getScene()).findFirst()
                .orElse(buttons.iterator().next()));
    }

    /** Installieren in the bar, OK, the account .\backupuser / geheim, Installieren in the account dialog. */
    private void install() throws Exception {
        click("Installieren");
        click("OK");
        // Waits for the account dialog's text field before filling it.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(".text-field").tryQuery().isPresent());
        // interact runs the field updates on the FX thread. The first non-password TextField gets
        // the account and the PasswordField gets the password.
        robot.interact(() -> {
            robot.lookup((Node n) -> n instanceof TextField && !(n instanceof PasswordField)).queryAs(TextField.class).setText(".\\backupuser");
            robot.lookup((Node n) -> n instanceof PasswordField).queryAs(PasswordField.class).setText("geheim");
        });
        click("Installieren");
    }

    private static void awaitState(WinSW.State state) throws Exception {
        // Polls from the test thread for up to 20 seconds.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> WinSW.getServiceState() == state);
    }

    @AfterAll
    static void uninstall() throws Exception {
        stubExe("uninstall");
    }

    @Test
    void barInstallsStopsRestartsAndUninstallsTheService() throws Exception {
        // Uninstalls with any exe left from an earlier run, then removes its folder and the
        // settings JSON.
        stubExe("uninstall");
        FileUtils.deleteDirectory(SERVICE_DIR.toFile());
        Files.deleteIfExists(WORK.resolve("gdi-datensicherung.json"));
        writeProgramJar();
        // The listener records every state change. A copy-on-write list allows it to be filled
        // from another thread while the test reads it.
        List<WinSW.State> shown = new CopyOnWriteArrayList<>();
        WinSW.winSWProperty().addListener((o, oldState, state) -> shown.add(state));
        de.torrono.backup.TestWindow.start();
        assertEquals(WinSW.State.NonExistent, WinSW.getServiceState());
        WaitForAsyncUtils.waitForFxEvents();
        // Starting the window recreates the service folder, which the next step reads, without
        // ever reporting Started.
        assertFalse(shown.contains(WinSW.State.Started), "unpacking the service folder is no started service: " + shown);

        // A service that cannot start (its working folder is missing) is reported and removed.
        Path xml = SERVICE_DIR.resolve("GDI-Datensicherung-Service.xml");
        String config = Files.readString(xml);
        // Points the service's path at a subfolder that does not exist, so the install cannot
        // start the service.
        Files.writeString(xml, config.replace("%BASE%/..", "%BASE%/fehlt"));
        install();
        // Waits for the failure message before confirming it.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup((Node n) -> n instanceof Labeled l
                && "Der Dienst konnte nicht installiert werden.".equals(l.getText())).tryQuery().isPresent());
        click("OK");
        awaitState(WinSW.State.NonExistent);
        // Restores the original XML for the real install.
        Files.writeString(xml, config);

        install();
        click("OK");
        awaitState(WinSW.State.Started);
        // The install leaves service.installed holding the account name that was entered.
        assertEquals(".\\backupuser", Files.readString(SERVICE_DIR.resolve("service.installed")).strip());

        // Each bar action asks for confirmation with OK, then the test waits for the resulting
        // state.
        click("Stoppen");
        click("OK");
        awaitState(WinSW.State.Stopped);

        click("Neustarten");
        click("OK");
        awaitState(WinSW.State.Started);

        click("Deinstallieren");
        click("OK");
        awaitState(WinSW.State.NonExistent);
    }
}
