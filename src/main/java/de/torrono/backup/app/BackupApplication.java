/*
 * JavaFX application launched by AppMain. init applies the Primer light theme and loads persisted
 * data into DataProvider before any window exists. start builds the primary stage, makes its close
 * request stop the service connection and the history watcher, shows it, and warns when the
 * working directory is on a network share. Failures in either phase are written to the startup
 * crash log and rethrown, so JavaFX still aborts startup.
 */
package de.torrono.backup.app;

import atlantafx.base.theme.PrimerLight;

import com.sun.javafx.stage.StageHelper;

import de.torrono.backup.app.history.HistoryTreeView;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.app.ui.stages.PrimaryStage;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.backup.shared.utils.StartupCrashLog;
import de.torrono.backup.shared.utils.Utils;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class BackupApplication extends Application {

    /**
     * Static so the network-share alert below can use the main window as its owner.
     */
    public static PrimaryStage stage;

    @Override
    public void init() throws Exception {
        try {
            this.setUserAgentStylesheet(new PrimerLight().getUserAgentStylesheet());
            DataProvider.setData(DataStore.load(DataStore.PATH));
        } catch (Throwable t) {
            StartupCrashLog.log("BackupApplication.init", t);
            throw t;
        }
    }

    @Override
    public void start(Stage _stage) {
        try {
            startInternal(_stage);
        } catch (Throwable t) {
            StartupCrashLog.log("BackupApplication.start", t);
            throw t;
        }
    }

    private void startInternal(Stage _stage) {
        stage = new PrimaryStage();

        stage.setMinWidth(1344);
        stage.setMinHeight(756);
        // Keeps 40 pixels of screen height free; for example, a 1080-pixel-high screen allows a
        // window at most 1040 pixels high.
        stage.setMaxHeight(UIUtils.getUserScreenHeight() - 40);
        stage.setMaxWidth(UIUtils.getUserScreenWidth());

        // Marks this custom stage as the primary stage, because the stage passed in by JavaFX is
        // not used.
        StageHelper.setPrimary(stage, true);
        stage.setOnCloseRequest(event -> {
            try {
                AppMain.closeClientThread();
                HistoryTreeView.stopWatching();
            } catch (IOException e) {
                // Wrapped because the close handler cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        });
        stage.show();

        checkNetworkShareWarning();
    }

    private void checkNetworkShareWarning() {
        String userDir = System.getProperty("user.dir");
        // A working directory given as a UNC path or on a mapped network drive counts as running
        // from a network share.
        boolean isNetwork = Utils.isUncPath(userDir) || Utils.isMappedNetworkDrive(userDir);

        if (!isNetwork) {
            return;
        }

        // Deferred with runLater so the alert opens after start returns, with the main window
        // already showing as its owner.
        Platform.runLater(() -> {
            Alert alert = UIUtils.createAlert(Alert.AlertType.WARNING,
                    "Anwendung von Netzlaufwerk gestartet",
                    "Der geplante Backup-Service läuft auf dem Server und kann lokale Pfade (z.\u202fB. C:\\...) nicht erreichen.",
                    "Verwenden Sie für alle Pfade entweder UNC-Pfade (\\\\server\\freigabe\\...) oder gemappte Netzlaufwerke (z.\u202fB. X:\\...). "
                    + "Lokale Pfade funktionieren nur beim manuellen Backup von diesem PC aus, nicht beim automatischen Service-Backup auf dem Server.\n\n"
                    + "Hinweis: Der Backup-Service muss einmalig per RDP direkt auf dem Server installiert werden.\n\n"
                    + "Alternativ: Starten Sie die Anwendung per RDP direkt auf dem Server.",
                    ButtonType.OK);
            alert.initOwner(stage);
            alert.showAndWait();
        });
    }
}
