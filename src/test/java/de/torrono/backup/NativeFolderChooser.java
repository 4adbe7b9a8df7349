package de.torrono.backup;

import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Robot;
import java.awt.event.InputEvent;

import javafx.geometry.Bounds;
import javafx.scene.Node;

import org.testfx.util.WaitForAsyncUtils;

/**
 * Drives the native (GTK) folder chooser under Xvfb, as a user does: click the button that opens
 * it, then "Open" in the chooser, which takes the folder it opened in. The chooser blocks the FX
 * thread, so both clicks go through the AWT robot and the chooser is found by its X11 title.
 */
public final class NativeFolderChooser {

    private NativeFolderChooser() {
    }

    /** Clicks the node (which opens the chooser titled title) and then the chooser's "Open". */
    public static void clickAndOpen(Node opener, String title) throws Exception {
        Bounds b = WaitForAsyncUtils.asyncFx(() -> opener.localToScreen(opener.getBoundsInLocal())).get();
        Robot robot = new Robot();
        click(robot, (int) b.getCenterX(), (int) b.getCenterY());
        X11 x = X11.INSTANCE;
        X11.Display display = x.XOpenDisplay(null);
        try {
            for (int tries = 0; tries < 150; tries++) {
                X11.XWindowAttributes at = find(x, display, title);
                if (at != null) {
                    Thread.sleep(1500);
                    // "Open" sits at the chooser's bottom right corner.
                    click(robot, at.x + at.width - 50, at.y + at.height - 24);
                    WaitForAsyncUtils.waitForFxEvents();
                    return;
                }
                Thread.sleep(200);
            }
            throw new IllegalStateException("No folder chooser \"" + title + "\" appeared");
        } finally {
            x.XCloseDisplay(display);
        }
    }

    private static X11.XWindowAttributes find(X11 x, X11.Display display, String title) {
        X11.WindowByReference root = new X11.WindowByReference();
        X11.WindowByReference parent = new X11.WindowByReference();
        PointerByReference children = new PointerByReference();
        IntByReference count = new IntByReference();
        x.XQueryTree(display, x.XDefaultRootWindow(display), root, parent, children, count);
        if (count.getValue() == 0) {
            return null;
        }
        for (long id : children.getValue().getLongArray(0, count.getValue())) {
            X11.Window window = new X11.Window(id);
            PointerByReference name = new PointerByReference();
            X11.XWindowAttributes at = new X11.XWindowAttributes();
            if (x.XFetchName(display, window, name) != 0 && name.getValue() != null
                    && title.equals(name.getValue().getString(0))
                    && x.XGetWindowAttributes(display, window, at) != 0 && at.map_state == X11.IsViewable) {
                return at;
            }
        }
        return null;
    }

    private static void click(Robot robot, int x, int y) {
        robot.mouseMove(x, y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
}
