/*
 * Test helpers for the mail window. They run every scene-graph query on the JavaFX thread through
 * TestFX, poll conditions for up to 30 seconds, and read the settings JSON straight from
 * DataStore.PATH. The lookups stage and dialog poll through fxQuiet, which turns any failure into
 * null so the poll simply tries again. fire and press post a button press with Platform.runLater
 * and return at once, so the test thread is free to find the modal dialog that press opened and
 * answer it.
 */
package de.torrono.backup.app.mailing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.torrono.backup.app.BackupApplication;
import de.torrono.backup.shared.utils.DataStore;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.util.WaitForAsyncUtils;

/**
 * Drives the running window for the mail tests: starts it on a fresh settings file, finds
 * windows, dialogs and buttons, and fires buttons without waiting for the dialogs they open.
 */
final class MailUi {

    /**
     * Only static helpers, so no instances.
     */
    private MailUi() {
    }

    /** Starts the program's window as the jar does and selects the "E-Mail Einstellungen" tab. */
    static MailSettingsPane startOnMailTab() throws Exception {
        // The tab lookup below touches the scene graph, so it runs on the FX thread through fx.
        de.torrono.backup.TestWindow.start();
        return fx(() -> {
            // trim lets the tab match even if its text has surrounding spaces; orElseThrow fails
            // the test with NoSuchElementException when no such tab exists.
            Tab tab = BackupApplication.stage.getTabPane().getTabs().stream()
                    .filter(t -> t.getText().trim().equals("E-Mail Einstellungen")).findFirst().orElseThrow();
            BackupApplication.stage.getTabPane().getSelectionModel().select(tab);
            // The cast throws ClassCastException if the tab holds any other node.
            return (MailSettingsPane) tab.getContent();
        });
    }

    /** The settings file once it reads whole (the program rewrites it in place). */
    static JsonNode settingsFile() throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        JsonNode[] read = new JsonNode[1];
        // A read that throws, or that yields no JSON object (an empty file gives a missing node),
        // makes the condition false, so polling continues until a whole object is read or 30
        // seconds pass.
        waitFor(() -> (read[0] = new ObjectMapper().readTree(DataStore.PATH.toFile())).isObject());
        return read[0];
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Throws TimeoutException when the condition stays false for 30 seconds.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, condition);
    }

    static <T> T fx(Callable<T> call) throws Exception {
        // Blocks the calling thread for up to 30 seconds. Call it from the test thread, not the FX
        // thread, because there the wait would sit behind its own queued task.
        return WaitForAsyncUtils.asyncFx(call).get(30, TimeUnit.SECONDS);
    }

    /** Fires on the FX thread and returns at once, so a dialog the button opens does not block. */
    static void fire(Callable<? extends Node> button) {
        Platform.runLater(() -> {
            try {
                ((Button) button.call()).fire();
            } catch (Exception e) {
                // This is thrown on the FX thread, so the test notices a missing button only
                // through a later wait that times out.
                throw new RuntimeException(e);
            }
        });
    }

    static Button button(Parent root, String textOrTooltip) {
        // The node matches on its text or, when it has a tooltip, on the tooltip text. Hidden
        // buttons are skipped, and the first visible match in lookup order wins. Call this on the
        // FX thread.
        return (Button) root.lookupAll(".button").stream()
                .filter(n -> n instanceof Button b && (textOrTooltip.equals(b.getText())
                        || b.getTooltip() != null && textOrTooltip.equals(b.getTooltip().getText())))
                .filter(Node::isVisible).findFirst().orElseThrow(() -> new AssertionError("no button " + textOrTooltip));
    }

    static Stage stage(String title) throws Exception {
        Stage[] found = new Stage[1];
        // Objects.equals also lets a null title match an untitled stage. The poll retries until a
        // showing Stage appears.
        waitFor(() -> (found[0] = fxQuiet(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && s.isShowing() && Objects.equals(title, s.getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null))) != null);
        return found[0];
    }

    /** A showing dialog (Alert) whose header or content contains the text. */
    static DialogPane dialog(String text) throws Exception {
        // && binds tighter than ||, so each text is null-checked before contains runs.
        Predicate<DialogPane> match = p -> p.getHeaderText() != null && p.getHeaderText().contains(text)
                || p.getContentText() != null && p.getContentText().contains(text);
        DialogPane[] found = new DialogPane[1];
        // Windows without a scene map to null, which the instanceof filter drops.
        waitFor(() -> (found[0] = fxQuiet(() -> Window.getWindows().stream()
                .filter(Window::isShowing)
                .map(w -> w.getScene() == null ? null : w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane p && match.test(p))
                .map(r -> (DialogPane) r).findFirst().orElse(null))) != null);
        return found[0];
    }

    static boolean dialogShowing(String text) {
        // A single check, with no waiting. String.valueOf turns a null text into "null" instead of
        // throwing. A failed FX call gives null, which reads as false.
        return Boolean.TRUE.equals(fxQuiet(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene() == null ? null : w.getScene().getRoot())
                .anyMatch(r -> r instanceof DialogPane p && (String.valueOf(p.getHeaderText()).contains(text)
                        || String.valueOf(p.getContentText()).contains(text)))));
    }

    static void press(DialogPane pane, ButtonType type) {
        // lookupButton runs on the FX thread inside fire, and the call returns before the dialog
        // closes.
        fire(() -> pane.lookupButton(type));
    }

    private static <T> T fxQuiet(Callable<T> call) {
        try {
            return fx(call);
        } catch (Exception e) {
            // Any failure, including a timeout, becomes null, which the polling callers treat as
            // not found yet.
            return null;
        }
    }
}
