/*
 * Entry point that installs a crash logger for uncaught exceptions and records the auto-install
 * flag. It then hands control to either the background service or the desktop application,
 * depending on the arguments.
 */
package de.torrono.backup;

import de.torrono.backup.app.AppMain;
import de.torrono.backup.service.ServiceMain;
import de.torrono.backup.shared.utils.StartupCrashLog;
import de.torrono.backup.shared.utils.Utils;

import java.io.IOException;
import java.util.Arrays;

public class Main {

    public static void main(String[] args) throws IOException {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
            StartupCrashLog.log("UncaughtException in " + thread.getName(), throwable));
        Utils.AUTO_INSTALL = Arrays.asList(args).contains("--auto-install");
        try {
            // Only a single argument equal to "service", in any case, starts the service; "service
            // --auto-install" has two arguments and falls through to the desktop app.
            if (args.length == 1 && "service".equalsIgnoreCase(args[0])) {
                ServiceMain.main(args);
            } else {
                AppMain.main(args);
            }
        } catch (Throwable t) {
            // Logged before rethrowing, so startup failures are recorded even when nothing else
            // catches them.
            StartupCrashLog.log("Main.main", t);
            throw t;
        }
    }
}
