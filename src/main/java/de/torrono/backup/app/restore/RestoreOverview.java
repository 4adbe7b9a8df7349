/*
 * Builds the restore tab, a VBox that shows either a help web page or a RestoreTable of stored
 * states, with a filter pane, import, target-path and backup & restore buttons at the top and a
 * restore button at the bottom. Selections in the table are copied into the job, product, tenant
 * and name properties, and executeRestore hands these to a RestoreTask run on its own thread.
 * Progress reaches the bar through the static progressProperty, which addToProgressProperty
 * increments. The Backup & Restore button runs a separate chain for one chosen database file:
 * server settings, a backup thread, then a coordinating thread that renames the old file with an
 * "_ALT" suffix, runs the restore on a third thread and moves the old file back if any step fails.
 * Failures in that chain replace the dialog's content through addErrorMessageToDialog.
 */
package de.torrono.backup.app.restore;

import de.torrono.backup.app.ImageProvider;
import de.torrono.backup.app.backupRestore.ServerSettingsPane;
import de.torrono.backup.app.restore.views.EditPathView;
import de.torrono.backup.app.task.RestoreTask;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.app.ui.stages.PrimaryStage;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.LogLevel;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Server;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.DataStore;
import de.torrono.backup.shared.utils.FB;
import de.torrono.backup.shared.utils.PathResolver;
import de.torrono.backup.shared.utils.Utils;
import de.torrono.backup.shared.utils.log.LogSetup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.Logger;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;

/**
 * Children are laid out top to bottom as buttonBox, centerBox, a separator and bottomBox;
 * progressStackPane is inserted after buttonBox only when a restore starts and removed when the
 * task succeeds or fails.
 */
public class RestoreOverview extends VBox {
    /**
     * Receives this view and the view's logger; whether its root has children decides if the help
     * page or the table is shown.
     */
    private final RestoreTable restoreTable;
    /**
     * Inserted into centerBox at index 0 by the filter button; its date and product properties
     * drive the table's filters through bindings set in the constructor.
     */
    private final FilterPane filterPane;

    private final Button filterButton;
    private final Button importButton;
    /**
     * Starts disabled; the selection listener enables it only for a selected tree item whose value
     * is not a Job.
     */
    private final Button restorePathButton;
    /**
     * Enabled and disabled by the same selection rule as restorePathButton.
     */
    private final Button restoreButton;
    private final Button backupRestoreButton;

    /**
     * Reused each time the layout is rebuilt before a restore, so the button row keeps its
     * position at the top.
     */
    private final HBox buttonBox;

    /**
     * Holds either helpContainer or restoreTable, plus filterPane at index 0 while the filter is
     * toggled on.
     */
    private final VBox centerBox;
    private final HBox bottomBox;

    /**
     * Runs once at the end of construction and again on every change to the table root's children,
     * so the help page appears when the last entry is removed and the table when the first one
     * arrives. Because setAll replaces all children, a filter pane shown at that moment is removed
     * as well.
     */
    private void updateCenterView() {
        if (restoreTable.getRoot().getChildren().isEmpty()) {
            // Padding is reapplied each time the help page is shown.
            helpContainer.setPadding(UIConstants.PADDING_10_10_0_10);
            centerBox.getChildren().setAll(helpContainer);
        } else {
            centerBox.getChildren().setAll(restoreTable);
        }
    }

    /**
     * Static, so code without a reference to this view can report progress; values are fractions
     * from 0 to 1, raised through addToProgressProperty and reset to 0 before and after each
     * restore.
     */
    public static final DoubleProperty progressProperty = new SimpleDoubleProperty(0);
    /**
     * The bar starts at whatever value the shared property holds when this view is created.
     */
    private final ProgressBar restoreProgressBar = new ProgressBar(progressProperty.get());
    private final Label progressPercentageLabel = new Label("0%");
    /**
     * Overlays the percentage label centered on the bar; the stack enters the layout only while a
     * restore is running.
     */
    private final StackPane progressStackPane = new StackPane(restoreProgressBar, progressPercentageLabel);
    /**
     * Every ZIP path imported through choosePath is appended here; getTempoPathList exposes this
     * same list.
     */
    public static List<Path> tempoPathList = new ArrayList<>();

    /**
     * These four properties are filled only from the table's listeners and read through the
     * getters when a RestoreTask is built; a null from the table never overwrites them, so the
     * last non-null value stays.
     */
    private final StringProperty nameProperty = new SimpleStringProperty();
    private final ObjectProperty<Job> jobProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<Product> productProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<Tenant> tenantProperty = new SimpleObjectProperty<>();

    /**
     * Loads the restoreTab.html help page in the constructor and is wrapped by helpContainer.
     */
    private final WebView webView = new WebView();

    private final VBox helpContainer = new VBox(webView);

    /**
     * Field initializers, including webView, helpContainer and the progress controls, run before
     * this body, so updateCenterView can use helpContainer once centerBox exists. One logger is
     * created here and shared by the table and all backup & restore threads.
     */
    public RestoreOverview() {
        // requireNonNull makes a missing help resource fail construction with a
        // NullPointerException instead of passing null to the engine.
        webView.getEngine().load(Objects.requireNonNull(getClass().getResource("/template/userhelp/restoreTab.html")).toExternalForm());
        // Log files go to a "Logs" folder below the application data directory.
        String logDir = DataStore.getAppDataDir().resolve("Logs").toString();
        Logger processLogger = LogSetup.createJobLogger(0, "RestoreUI", "General", LocalDateTime.now(), logDir, LogLevel.ALLES);


        bottomBox = new HBox();


        filterPane = new FilterPane();

        restoreTable = new RestoreTable(this, processLogger);

        // Any add or remove on the root's children reruns updateCenterView, so the center switches
        // between help page and table automatically.
        restoreTable.getRoot().getChildren().addListener((ListChangeListener<Object>) change -> updateCenterView());

        // Each of the four listeners below forwards only non-null values, which keeps the last
        // selection when the table clears its own.
        restoreTable.selectedJobProperty().addListener((obs, oldJob, newJob) -> {
            if (newJob != null) {
                setJob(newJob);
            }
        });

        restoreTable.nameProperty().addListener((obs, oldZipName, newZipName) -> {
            if (newZipName != null) {
                setZipName(newZipName);
            }
        });

        restoreTable.selectedProductProperty().addListener((observable, oldValue, newProduct) -> {
            if (newProduct != null) {
                setProduct(newProduct);
            }
        });

        restoreTable.selectedTenantProperty().addListener((observable, oldValue, newTenant) -> {
            if (newTenant != null) {
                setTenant(newTenant);
            }
        });

        filterButton = new Button("Filter", new FontIcon(Material2AL.FILTER_ALT));
        importButton = new Button("Importieren", new FontIcon(Material2AL.ARROW_DOWNWARD));
        importButton.setTooltip(new Tooltip("Importieren eines externen Stand"));
        restorePathButton = new Button("Zielpfad bearbeiten", new FontIcon(Material2AL.EDIT));
        // Stays disabled until the selection listener finds a non-Job item.
        restorePathButton.setDisable(true);
        backupRestoreButton = new Button("Backup & Restore", new FontIcon(Material2AL.IMPORT_EXPORT));



        // The restore button is not part of this row; it sits in bottomBox at the right.
        buttonBox = new HBox(filterButton, importButton, restorePathButton, backupRestoreButton);
        buttonBox.setSpacing(5);
        buttonBox.setPadding(UIConstants.PADDING_10_0_0_10);

        // Must exist before updateCenterView runs below, since that method fills it.
        centerBox = new VBox();
        centerBox.setSpacing(10);

        VBox.setVgrow(restoreTable, Priority.ALWAYS);
        VBox.setVgrow(centerBox, Priority.ALWAYS);

        updateCenterView();


        // Only the fill color is styled; width follows centerBox through the binding below.
        restoreProgressBar.setStyle("-color-progress-bar-fill: #f86c20;");
        restoreProgressBar.setMaxWidth(Double.MAX_VALUE);
        restoreProgressBar.setMinHeight(15);
        restoreProgressBar.prefWidthProperty().bind(centerBox.widthProperty());
        restoreProgressBar.setPadding(UIConstants.PADDING_0_10_0_10);

        progressStackPane.setAlignment(Pos.CENTER_LEFT);
        progressStackPane.setMaxWidth(Double.MAX_VALUE);
        StackPane.setAlignment(progressPercentageLabel, Pos.CENTER);

        // The bar is updated directly on the thread that changed the property, while the label
        // text is posted to the FX thread. For example 0.4567 becomes "45.67%", with the decimal
        // separator taken from the default locale.
        progressProperty.addListener((observableValue, number, t1) -> {
            updateProgress();
            Platform.runLater(() -> {
                String percentage = "%.2f%%".formatted(t1.doubleValue() * 100);
                progressPercentageLabel.setText(percentage);
            });
        });

        // Opens EditPathView for the current tenant and blocks this handler until that view
        // closes.
        restorePathButton.setOnAction(e -> {
            EditPathView altRestoreView = new EditPathView();
            altRestoreView.tenantProperty().set(tenantProperty.get());
            altRestoreView.showAndWait();
        });

        // Toggles the filter pane: removes it if present, otherwise inserts it above the table or
        // help page.
        filterButton.setOnAction(e -> {
            if (centerBox.getChildren().contains(filterPane)) {
                centerBox.getChildren().remove(filterPane);
            } else {
                // Add filterPane at the 0. position
                // Setze FilterPane auf die Position 0, um sicherzustellen, dass es oben dargestellt wird
                centerBox.getChildren().add(0, filterPane);
            }

        });

        importButton.setOnAction(e -> choosePath());

        // The dialog stage is built before the file is chosen; if the chooser or the server
        // settings are cancelled, the stage is never shown.
        backupRestoreButton.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Datenbank auswählen");
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firebird Datenbank (*.fdb, *.gdb)", "*.gdb", "*.fdb"));
            // The last opened folder is remembered under a key made of this class name plus
            // "Backup & Restore", separate from the import key.
            Utils.setLastOpenedFolder(fileChooser, this.getClass().getName() + "Backup & Restore");

            Stage backupRestoreStage = new Stage();
            backupRestoreStage.setTitle("Backup & Restore");
            // Non-modal, so the main window stays usable while the threads below run; the owner
            // ties the dialog to the main window.
            backupRestoreStage.initModality(Modality.NONE);
            backupRestoreStage.initOwner(this.getScene().getWindow());

            // Icon für den Stage setzen
            backupRestoreStage.getIcons().add(ImageProvider.LOGO);

            VBox dialogContent = new VBox();
            dialogContent.setPadding(UIConstants.PADDING_10);
            dialogContent.setSpacing(10);
            dialogContent.setAlignment(Pos.CENTER);

            Label progressLabel = new Label("Backup & Restore läuft...");
            progressLabel.setFont(new Font(14));

            ProgressIndicator progressIndicator = new ProgressIndicator();
            progressIndicator.setStyle("-fx-progress-color: #f86c20;");

            Button okButton = new Button("OK");
            // Stays disabled until the success view replaces the progress indicator; on errors the
            // content is replaced and this button is removed.
            okButton.setDisable(true);
            okButton.setOnAction(event -> backupRestoreStage.close());

            dialogContent.getChildren().addAll(progressLabel, progressIndicator, okButton);
            // dialogContent is the scene root, which addErrorMessageToDialog later casts back to
            // VBox and clears.
            Scene scene = new Scene(dialogContent, 400, 200);
            backupRestoreStage.setScene(scene);


            File file = fileChooser.showOpenDialog(getScene().getWindow());
            if (file == null) {
                return;
            }
            // Starts as the chosen file's path and is replaced by the converted absolute path when
            // the database lies on a UNC path.
            String restorePath = file.getPath();

            // Show the Server Settings Pane
            ServerSettingsPane serverSettingsPane = new ServerSettingsPane(restorePath);
            // A null result means the settings dialog was cancelled or gave no server, and nothing
            // further happens.
            Server server = serverSettingsPane.showAndWait();

            if (server == null) { // Abgebrochen oder kein Pfad gefunden
                return;
            }

            // From here on every failure is reported inside this stage rather than as a separate
            // alert.
            backupRestoreStage.show();




            // backup and restore

            Path tempDir;
            try {
                // With javafx.application.Platform imported, the JNA Platform class is written out
                // in full to tell the two apart.
                tempDir = Files.createTempDirectory("GDI_Datensicherung_temp");
                // The Firebird server (user firebird here) writes the .fbk into this folder.
                if (!com.sun.jna.Platform.isWindows()) Files.setPosixFilePermissions(tempDir, java.nio.file.attribute.PosixFilePermissions.fromString("rwxrwxrwx"));
            } catch (IOException ex) {
                // A failed temporary folder ends the handler before any thread starts; the stage
                // then shows the error.
                processLogger.error(ex.getMessage());
                addErrorMessageToDialog(scene, ex.toString());
                return;
            }

            // For local databases the backup file goes into the temporary folder under the
            // database's own file name, e.g. DATA.FDB inside the new temp directory.
            String backupPath = tempDir.resolve(file.getName()).toString();

            Database database = new Database();

            Path source = Path.of(file.getPath());

            // The Database object describes the chosen file for the backup step; its path is
            // rewritten below while source keeps the original path for renaming.
            database.setPathProperty(source);
            database.setBackupProperty(true);
            database.setNameProperty(file.getName());
            database.setServerIdProperty(999);

            // Released once by the backup thread's finally block; exceptionReference is shared by
            // every thread below and is how one thread's failure reaches the coordinating thread.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<Exception> exceptionReference = new AtomicReference<>();


            try {
                // An IOException here is rethrown unchecked on the FX thread and ends the handler
                // while the stage still shows the running indicator.
                database.setPathProperty(Path.of(PathResolver.resolvePathToUNC(database.getPathProperty().toString(), server)));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }

            String backupPathUNC;
            boolean wasUNCPath;
            // For UNC paths both backup paths point two folders above the database, e.g.
            // ...\Mandant\DB\DATA.FDB gives ...\Mandant\DATA.FDB.fbk; backupPath is the converted
            // absolute form used by the backup and restore steps, backupPathUNC the UNC form this
            // client deletes afterwards.
            if(Utils.isUncPath(database.getPathProperty().toString())){
                Path dbUNCPath = database.getPathProperty();

                try {
                    database.setPathProperty(Path.of(FB.convertUNCPathToAbsolute(server, database.getPathProperty())));
                } catch (Exception ex) {
                    processLogger.error("Fehler beim Umwandeln des UNC Pfades " + ex.getMessage());
                    exceptionReference.set(ex);
                    // Runs on the FX thread already; the error is posted, and no thread is started
                    // because the handler returns.
                    Platform.runLater(() -> addErrorMessageToDialog(scene, ex.toString()));
                    return;
                }

                backupPath = database.getPathProperty().getParent().getParent().resolve(database.getNameProperty() + ".fbk").toString();
                // The restore then writes to the converted absolute path of the original database
                // rather than the path the user picked.
                restorePath = database.getPathProperty().toString();
                backupPathUNC = dbUNCPath.getParent().getParent().resolve(database.getNameProperty() + ".fbk").toString();
                wasUNCPath = true;
            }else{
                // An empty UNC path and a false flag make the restore thread skip deleting the
                // backup file.
                backupPathUNC = "";
                wasUNCPath = false;
            }


            // Copies the reassigned local into an effectively final variable so the thread lambdas
            // can capture it.
            String finalBackupPath = backupPath;
            new Thread(() -> {
                try {
                    processLogger.info("Starte Backup für %s".formatted(file.getPath()));
                    // An SQL or I/O failure is stored in exceptionReference before the finally
                    // releases the latch.
                    FB.startBackup(server, finalBackupPath, database, processLogger, LogLevel.ALLES);
                    // The label changes only after the backup step returned without exception.
                    Platform.runLater(() -> progressLabel.setText("Backup abgeschlossen. Restore läuft..."));
                    processLogger.info("Backup erfolgreich ausgeführt");
                } catch (SQLException | IOException exception) {
                    processLogger.error("Backup fehlgeschlagen: " + exception.getMessage());
                    exceptionReference.set(exception);
                    Platform.runLater(() -> addErrorMessageToDialog(scene, exception.toString()));
                } finally {
                    // Counting down in finally releases the waiting thread whether the backup
                    // succeeded or failed.
                    latch.countDown();
                }
            }).start();


            // Atomic references to store the new file path and a flag for cancellation
            AtomicReference<Path> newFilePath = new AtomicReference<>();
            // Set on the FX thread by the connection dialog and read by the coordinating thread
            // after newLatch opens.
            AtomicBoolean canceled = new AtomicBoolean(false);

            // Holds the chosen file path or, in the UNC case, the converted absolute path.
            String finalRestorePath = restorePath;
            // Coordinating thread: waits for the backup, handles open connections, renames the old
            // file, runs the restore thread and waits for it, and moves the old file back if any
            // step threw.
            new Thread(() -> {
                try {
                    // Wait for the backup thread to finish
                    latch.await();

                    // Rethrowing sends a backup failure to the catch block before anything is
                    // renamed, so newFilePath is still null and no rollback happens.
                    if (exceptionReference.get() != null) {
                        throw exceptionReference.get();
                    }

                    // Check if there are still active connections
                    int openConnections = FB.getOpenConnectionCount(server, database.getPathProperty());

                    // Prompt user if there are active connections
                    if (openConnections > 0) {
                        // The dialog must run on the FX thread, so this worker blocks on newLatch
                        // until the user answers. An empty result leaves canceled false and the
                        // restore goes on.
                        CountDownLatch newLatch = new CountDownLatch(1);
                        Platform.runLater(() -> {
                            Optional<String> result = RestoreFunctions.ConnectionDialog.showConnectionDialog(server, database);
                            result.ifPresent(r -> {
                                // Only "yes" closes the connections; any other answer sets the
                                // cancel flag.
                                if (r.equals("yes")) {
                                    try {
                                        // Close all active connections
                                        FB.killAllConnections(server, database.getPathProperty());
                                        // This 200 ms pause runs on the FX thread before the
                                        // success message is logged.
                                        Thread.sleep(200);
                                        processLogger.info("Alle aktiven Verbindungen zur Datenbank wurden getrennt.");
                                    } catch (SQLException | InterruptedException exception) {
                                        processLogger.error("Fehler beim Trennen der Verbindungen: " + exception.getMessage());
                                        exceptionReference.set(exception);
                                        addErrorMessageToDialog(scene, exception.toString());
                                        // This returns from the lambda only; newLatch is still
                                        // counted down and the stored exception is rethrown after
                                        // the cancel check.
                                        return;
                                    }
                                } else {
                                    processLogger.info("Restore wurde vom Benutzer abgebrochen.");
                                    canceled.set(true);
                                }
                            });
                            newLatch.countDown();
                        });
                        newLatch.await();
                    }
                    // Check if the restore process was canceled by the user
                    if (canceled.get()) {
                        // A cancel closes the dialog before anything is renamed, leaving the
                        // backup file in place.
                        Platform.runLater(backupRestoreStage::close);
                        return;
                    }

                    if (exceptionReference.get() != null) {
                        throw exceptionReference.get();
                    }

                    // Rename the old database file
                    newFilePath.set(Files.move(source, Path.of(file.getPath() + "_ALT"), StandardCopyOption.REPLACE_EXISTING));
                    processLogger.info("Alte Datenbank umbenannt zu: %s".formatted(newFilePath.get().getFileName().toString()));
                    // Lets the coordinating thread wait until the restore thread has finished,
                    // including its finally block.
                    CountDownLatch restoreLatch = new CountDownLatch(1);

                    // Proceed with the restore process
                    new Thread(() -> {
                        try {
                            processLogger.info("Starte Restore");
                            // Rebuilds the database at finalRestorePath from the backup written
                            // earlier.
                            FB.startRestore(server, finalBackupPath, finalRestorePath, processLogger, LogLevel.ALLES);
                            processLogger.info("Restore erfolgreich ausgeführt");
                            // Only the UNC case deletes the backup, through the client-visible UNC
                            // path; a local backup stays in the temporary folder.
                            if(wasUNCPath){
                                Files.delete(Path.of(backupPathUNC));// If the restore succeeds, delete the backup file
                            }
                        } catch (SQLException ex) {
                            processLogger.error("Restore fehlgeschlagen: " + ex.getMessage());
                            exceptionReference.set(ex);
                            Platform.runLater(() -> addErrorMessageToDialog(scene, ex.toString()));
                        } catch (IOException ex) {
                            processLogger.error("Löschen fehlgeschlagen für Datenbank: %s".formatted(finalBackupPath));
                            exceptionReference.set(ex);
                            Platform.runLater(() -> addErrorMessageToDialog(scene, ex.toString()));
                        } finally {
                            // The success view below appears only when no step, backup, connection
                            // handling or restore, has stored an exception.
                            restoreLatch.countDown();
                            // Only show the success view if no error occurred
                            if (exceptionReference.get() == null) {
                                Platform.runLater(() -> {
                                    progressLabel.setText("Backup & Restore abgeschlossen");
                                    FontIcon successIcon = new FontIcon(Material2AL.CHECK);
                                    successIcon.getStyleClass().add("success");
                                    successIcon.setScaleY(4);
                                    successIcon.setScaleX(4);
                                    // The indicator is replaced by a check icon scaled four times,
                                    // and OK becomes usable to close the stage.
                                    dialogContent.getChildren().clear();
                                    dialogContent.getChildren().addAll(progressLabel, successIcon, okButton);
                                    dialogContent.setSpacing(20);
                                    progressIndicator.setProgress(1);
                                    okButton.setDisable(false);
                                });
                            }
                        }
                    }).start();

                    // After the restore thread finishes, a stored failure is rethrown so the
                    // rollback below runs.
                    restoreLatch.await();

                    if (exceptionReference.get() != null) {
                        throw exceptionReference.get();
                    }

                } catch (Exception exception) {
                    processLogger.error("Fehler beim Backup & Restore: " + exception.getMessage());
                    Platform.runLater(() -> addErrorMessageToDialog(scene, exception.toString()));
                    // A non-null path means the rename happened, so the old database is moved back
                    // to its original name.
                    if (newFilePath.get() != null) {
                        // Revert the database file to its original name on error
                        try {
                            // A file left at source, e.g. by a partial restore, is replaced.
                            // Any other IOException is only logged and shown.
                            Path path = Files.move(newFilePath.get(), source, StandardCopyOption.REPLACE_EXISTING);
                            processLogger.info("Alte Datenbank umbenannt zu: %s".formatted(path.getFileName().toString()));
                        } catch (IOException ex) {
                            processLogger.error("Fehler beim Umbenennen der alten Datenbank " + ex.getMessage());
                            Platform.runLater(() -> addErrorMessageToDialog(scene, ex.toString()));
                        }
                    }
                }
            }).start();
        });

        // Disabled until the selection listener finds a non-Job item.
        restoreButton = new Button("Daten wiederherstellen", new FontIcon(Material2MZ.WARNING));
        restoreButton.setDisable(true);

        // After confirmation: an import job without an alternative path is refused; with an
        // alternative path, import jobs get the dialog with the path option and other jobs a plain
        // warning; without one the restore starts at once.
        restoreButton.setOnAction(e -> {
            Alert restoreAlert = UIUtils.createAlert(Alert.AlertType.CONFIRMATION, "Daten wiederherstellen",
                    "Wollen Sie die Daten wiederherstellen?", "Wenn Sie fortfahren werden Ihre alten Daten überschrieben", ButtonType.YES, ButtonType.NO);
            restoreAlert.initOwner(getScene().getWindow());
            restoreAlert.showAndWait().ifPresent(r -> {
                if (r == ButtonType.YES) {
                    try {
                        // Expects the job and tenant properties to have been filled by the table's
                        // listeners before the button is pressed.
                        if (jobProperty.get().getName().equals("Import-Job") && tenantProperty.get().getAltPath() == null) {
                            Alert errorAlert = UIUtils.createAlert(Alert.AlertType.ERROR, null, null, "Es konnte kein Sicherungspfad erkannt werden.\nBitte legen Sie einen Sicherungspfad fest.");
                            errorAlert.initOwner(getScene().getWindow());
                            errorAlert.show();
                            return;
                        }
                        if (tenantProperty.get().getAltPath() != null) {
                            // Built in every branch with an alternative path but shown only for
                            // jobs that are not import jobs.
                            Alert altPathDialog = UIUtils.createAlert(Alert.AlertType.WARNING, "Daten wiederherstellen",
                                    "Sie haben einen alternativen Pfad ausgewählt.", "Sind Sie sicher, dass Sie fortfahren wollen?\nBestehende Dateien im Zielordner werden überschrieben, sofern sie denselben Namen haben.",
                                    ButtonType.YES, ButtonType.NO);
                            altPathDialog.initOwner(getScene().getWindow());
                            if (jobProperty.get().getName().equals("Import-Job")) {
                                // Für Import-Jobs: Importdialog mit Analyse-Import-Option anzeigen
                                showImportRestoreDialog();
                            } else {
                                altPathDialog.showAndWait().ifPresent(t -> {
                                    if (t == ButtonType.YES) {
                                        getChildren().clear();
                                        // Rebuilding the children inserts progressStackPane
                                        // between the button row and the center, with a new
                                        // separator each time.
                                        getChildren().addAll(buttonBox, progressStackPane, centerBox, new Separator(Orientation.HORIZONTAL), bottomBox);
                                        executeRestore(false);
                                    }
                                });
                            }
                        } else {
                            getChildren().clear();
                            getChildren().addAll(buttonBox, progressStackPane, centerBox, new Separator(Orientation.HORIZONTAL), bottomBox);
                            executeRestore(false);
                        }
                    } catch (Exception exception) {
                        throw exception;
                    }
                }
            });
        });


        // F1 is not handled here; F2 toggles the help page through the key handler at the end of
        // the constructor.
        Text helpText = new Text("Drücken Sie (F1) für die Programmhilfe oder (F2), um die Schnellhilfe ein- und auszublenden.");

        StackPane bottomPane = new StackPane();
        StackPane.setAlignment(helpText, Pos.CENTER_LEFT);

        bottomPane.getChildren().add(helpText);

        bottomBox.getChildren().addAll(bottomPane, restoreButton);
        bottomBox.setPadding(UIConstants.PADDING_0_10_10_10);
        // Lets the help text take the free width so the restore button stays at the right edge.
        HBox.setHgrow(bottomPane, Priority.ALWAYS); // Allow pane to grow


        centerBox.setAlignment(Pos.CENTER_RIGHT);
        centerBox.setPadding(UIConstants.PADDING_10_10_0_10);


        // The initial layout has no progress bar; it is added only when a restore starts.
        getChildren().addAll(buttonBox, centerBox, new Separator(Orientation.HORIZONTAL), bottomBox);

        VBox.setVgrow(centerBox, Priority.ALWAYS);


        // Bind the filter pane to the table view
        restoreTable.startingDateFilterProperty().bind(filterPane.startingDateProperty());
        restoreTable.endingDateFilterProperty().bind(filterPane.endingDateProperty());
        restoreTable.productFilterProperty().bind(filterPane.productProperty());

        // Enable buttons when selected
        restoreTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                restorePathButton.setDisable(newValue.getValue() instanceof Job);
                restoreButton.setDisable(newValue.getValue() instanceof Job);
            }
        });

        // Unlike updateCenterView, this toggle ignores whether the table has entries, so F2 can
        // show an empty table; setAll also drops a shown filter pane.
        Utils.addToggleKeyHandler(this, KeyCode.F2, () -> {
            if (centerBox.getChildren().contains(helpContainer)) {
                centerBox.getChildren().setAll(restoreTable);
            } else {
                centerBox.getChildren().setAll(helpContainer);
            }
        });
    }

    /**
     * Shows a YES/NO dialog with a checkbox that starts unchecked; on YES its state becomes the
     * adaptPaths flag for the RestoreTask, while NO or closing the dialog does nothing.
     */
    private void showImportRestoreDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Daten wiederherstellen");
        dialog.setHeaderText("Sie haben einen alternativen Pfad ausgewählt.");
        dialog.initOwner(getScene().getWindow());

        DialogPane pane = dialog.getDialogPane();
        pane.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

        CheckBox adaptPathsBox = new CheckBox("Pfade an lokale Umgebung anpassen (für Analyse-Import)");
        adaptPathsBox.setSelected(false);
        adaptPathsBox.setTooltip(new Tooltip(
                "Schreibt MandPfad, DBUNCPfad und LibraryName in mandant.txt\n" +
                "auf den lokalen Restore-Pfad um, damit der Mandant direkt\n" +
                "lokal geöffnet werden kann.\n\n" +
                "Nur für Analyse-Imports aktivieren –\n" +
                "niemals bei echten Kunden-Restores!"
        ));

        VBox content = new VBox(10,
                new Label("Sind Sie sicher, dass Sie fortfahren wollen?\n" +
                        "Bestehende Dateien im Zielordner werden überschrieben,\n" +
                        "sofern sie denselben Namen haben."),
                adaptPathsBox);
        content.setPadding(UIConstants.PADDING_10_10_0_10);
        pane.setContent(content);

        dialog.showAndWait().ifPresent(r -> {
            if (r == ButtonType.YES) {
                boolean adaptPaths = adaptPathsBox.isSelected();
                getChildren().clear();
                getChildren().addAll(buttonBox, progressStackPane, centerBox, new Separator(Orientation.HORIZONTAL), bottomBox);
                executeRestore(adaptPaths);
            }
        });
    }

    /**
     * Resets progress, builds a RestoreTask from the current job, product, tenant and ZIP name,
     * and runs it on a new thread; both outcome handlers remove the progress bar, reset progress
     * and show a snackbar, for 3000 ms on success and 5000 ms on failure.
     */
    private void executeRestore(boolean adaptPaths) {
        // Resetting first lets addToProgressProperty accumulate from zero for this run.
        progressProperty.set(0);
        RestoreTask restoreTask = new RestoreTask(getjob(), getProduct(), getTenant(), getZipName(), adaptPaths);

        restoreTask.setOnSucceeded(e -> {
            getChildren().remove(progressStackPane);
            progressProperty.set(0);
            System.out.println(restoreTask.getMessage());
            Snackbar.showMessage("Restore erfolgreich durchgeführt", 3000, Snackbar.SnackbarType.SUCCESS, PrimaryStage.instance, 0.0833);
        });

        restoreTask.setOnFailed(e -> {
            getChildren().remove(progressStackPane);
            progressProperty.set(0);
            String errorMessage = restoreTask.getMessage();
            // A null or blank task message is replaced with a generic text so the snackbar never
            // shows an empty reason.
            if (errorMessage == null || errorMessage.trim().isEmpty()) {
                errorMessage = "Unbekannter Fehler oder fehlende Fehlermeldung.";
            }
            System.out.println("Restore fehlgeschlagen: " + errorMessage);
            Snackbar.showMessage("Restore fehlgeschlagen: " + errorMessage, 5000, Snackbar.SnackbarType.ERROR, PrimaryStage.instance, 0.0833);
        });

        new Thread(restoreTask).start();
    }

    /**
     * Lets the user pick several ZIP files; each accepted file goes into tempoPathList and the
     * stored archive list, which is saved to the data store once per file.
     */
    private void choosePath() {
        ListView<Object> archiveList = new ListView<>();

        archiveList.getItems().addAll(DataProvider.getData().getArchives());

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("ZIP-Dateien auswählen");

        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ZIP-Dateien (*.zip)", "*.zip"));

        Utils.setLastOpenedFolder(fileChooser, this.getClass().getName() + "Restore");

        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(getScene().getWindow());

        if (selectedFiles == null || selectedFiles.isEmpty()) {
            return;
        }

        // The folder of the first selected file is remembered for the next import dialog.
        Utils.saveLastOpenedFolder(this.getClass().getName() + "Restore", selectedFiles.get(0), false);

        int zipCount = 0;
        for (File file : selectedFiles) {
            // The check is case-sensitive, so "STAND.ZIP" is skipped and not counted.
            if (file.getName().endsWith(".zip")) {
                tempoPathList.add(file.toPath());
                archiveList.getItems().add(file.toPath());
                DataProvider.getData().getArchives().add(file.toPath());
                DataProvider.saveToDataStore();
                zipCount++;
            }
        }

        // Zero means every selected name failed the ".zip" check, and the user gets an information
        // alert.
        if (zipCount == 0) {
            Alert alert = UIUtils.createAlert(Alert.AlertType.INFORMATION, "Import", null, "Es wurden keine ZIP-Dateien ausgewählt.");
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
        }
    }

    public Job getjob() {
        return jobProperty.get();
    }

    public void setJob(Job job) {
        this.jobProperty.set(job);
    }

    public Product getProduct() {
        return productProperty.get();
    }

    public void setProduct(Product product) {
        this.productProperty.set(product);
    }

    public Tenant getTenant() {
        return tenantProperty.get();
    }

    public void setTenant(Tenant tenant) {
        this.tenantProperty.set(tenant);
    }

    /**
     * Holds the name forwarded by the table's nameProperty listener.
     */
    public String getZipName() {
        return nameProperty.get();
    }

    public void setZipName(String zipName) {
        this.nameProperty.set(zipName);
    }

    /**
     * Adds a fraction to the shared progress and caps the sum at 1.0, e.g. 0.95 plus 0.1 gives
     * 1.0; there is no lower bound, and the property's listeners run on the calling thread.
     */
    public static void addToProgressProperty(double progress) {
        progress += progressProperty.get();
        if (progress > 1.0) {
            progress = 1.0;
        }
        progressProperty.set(progress);
    }


    /**
     * Copies the shared progress value into this view's bar.
     */
    private void updateProgress() {
        restoreProgressBar.setProgress(progressProperty.get());
    }

    /**
     * Expects the scene root to be the dialog's VBox; clearing it removes the indicator and OK
     * button, so the stage can then be closed only through its window controls. The message sits
     * in a read-only, non-wrapping text area that grows with the window.
     */
    private void addErrorMessageToDialog(Scene scene, String errorMessage) {
        VBox vbox = (VBox) scene.getRoot();
        vbox.getChildren().clear();
        Label label = new Label("Es ist etwas schiefgelaufen");
        TextArea textArea = new TextArea(errorMessage);
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(textArea, Priority.ALWAYS);

        GridPane content = new GridPane();
        content.setMaxWidth(Double.MAX_VALUE);
        content.setPadding(UIConstants.PADDING_10);
        content.setHgap(10);
        content.setVgap(10);

        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);
        content.add(new Label("Full stacktrace:"), 0, 0);
        content.add(textArea, 0, 1);

        vbox.setSpacing(10);
        vbox.setPadding(UIConstants.PADDING_10);
        vbox.getChildren().addAll(label, content);

        VBox.setVgrow(content, Priority.ALWAYS);
    }

    /**
     * Returns the shared static list itself, so callers see and change the same entries that
     * choosePath adds.
     */
    public static List<Path> getTempoPathList() {
        return tempoPathList;
    }

}
