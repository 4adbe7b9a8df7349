/*
 * Shows one backup job as a row of a JavaFX list: a header with product names, paths and action
 * buttons, then columns for the last result, job info, start and finish times, duration and
 * interval, and counters, with the description (and a progress bar while a backup runs) below. The
 * constructor builds the whole node tree once and wires button handlers that read getItem() when
 * clicked. updateItem fills those nodes from the shown Job and moves the property listeners from
 * the previously shown job to the new one, with currentItem recording which job holds them. The
 * listeners push later changes onto the nodes through Platform.runLater. The header labels are
 * sized by distributeLabelWidth, which lets short labels keep their full width and splits the rest
 * evenly among the long ones.
 */
package de.torrono.backup.app.backup;

import de.torrono.backup.app.TabPane;
import de.torrono.backup.app.task.BackupTask;
import de.torrono.backup.app.ui.ExceptionDialog;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.app.ui.stages.JobStage2;
import de.torrono.backup.app.ui.stages.PrimaryStage;
import de.torrono.backup.app.ui.tabs.HistoryTab;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Status;
import de.torrono.backup.shared.settings.Tenant;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;

/**
 * The ListView reuses one instance for many jobs in turn, so every node here is a field that
 * updateItem rewrites, not something built per job.
 */
public class BackupListCell extends ListCell<Job> {
    /**
     * Used only to parse the timestamp labels of the history tree when looking for the latest log
     * of a job.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /**
     * Action buttons. Their handlers call getItem() at click time, so they always act on the job
     * the cell shows at that moment.
     */
    private final Button editButton = new Button();
    private final Button playButton = new Button();
    private final Button cloneButton = new Button();
    private final Button removeButton = new Button();
    private final Button toLogButton = new Button();

    /**
     * The date texts show the first 16 characters of the stored start and finish strings, both
     * here and in the listeners below.
     */
    private final Text dateStarted = new Text();
    private final Text dateStartedText = new Text("Gestartet: ");
    private final Text dateFinished = new Text();
    private final Text dateFinishedText = new Text("Fertiggestellt: ");
    private final Label productName = new Label();
    private final Text jobNameText = new Text("Jobname: ");
    private final Text jobName = new Text();
    private final TextFlow jobNameFlow = new TextFlow(jobName);
    private final Text successInfoText = new Text();
    private final Text durationText = new Text("Dauer: ");
    private final Text durationLength = new Text();
    private final Text intervall = new Text();
    private final Text intervallText = new Text("Intervall: ");
    private final Text clientName = new Text();
    /**
     * Holds a single TitledPane, created on the first update and reused afterwards.
     */
    private final Accordion clientAccordion = new Accordion();
    private final Text jobDescription = new Text();
    /**
     * A Button styled as an underlined link; it shows the active state and toggles it when
     * clicked.
     */
    private final Button activeText = new Button();
    private final HBox buttonBox = new HBox();
    private final HBox topBox = new HBox();
    private final VBox successBox = new VBox();
    private final Text infoText = new Text("Informationen");
    private final StackPane infoTextPane = new StackPane();
    private final VBox infoBox = new VBox();
    private final GridPane nameGrid = new GridPane(5 , 0);
    private final Text dateText = new Text("Backup Datum");
    private final StackPane dateTextPane = new StackPane();
    private final VBox dateBox = new VBox();
    private final GridPane dateGrid = new GridPane(5 , 10);
    private final Text durationTitel = new Text("Backup Zeit");
    private final StackPane durationTextPane = new StackPane();
    private final VBox durationBox = new VBox();
    private final GridPane durationGrid = new GridPane(5 , 10);
    private final Text statsText = new Text("Statistik");
    private final StackPane successBoxPane = new StackPane();
    private final StackPane statsPane = new StackPane();
    private final Label countFinishedLabel = new Label();
    private final Text totalFinishedText = new Text("Erfolgreiche Backups");
    private final Label countFailedLabel = new Label();
    private final Text totalFailedText = new Text("Fehlgeschlagene Backups");
    private final Label countLabel = new Label();
    private final Text totalCountText = new Text("Gesamte Backups");
    private final GridPane gridPane = new GridPane();
    private final VBox statsBox = new VBox();
    private final HBox cellBox = new HBox();
    private final VBox descriptionBox = new VBox();
    private final VBox fullCellBox = new VBox();
    
    /**
     * Only one of these icons, or the busy indicator, sits in successBox at a time;
     * updateStatusVisuals picks which.
     */
    private final FontIcon successIcon = new FontIcon(Material2AL.CHECK);
    private final FontIcon failedIcon = new FontIcon(Material2AL.CANCEL);
    private final FontIcon neutralIcon = new FontIcon(Material2AL.DO_NOT_DISTURB);
    /**
     * The indicator and the progress bar are attached only while the shown job's last status is
     * RUNNING.
     */
    private final ProgressIndicator backupIndicator = new ProgressIndicator();
    private final ProgressBar backupProgressBar = new ProgressBar();
    private final Label progressPercentageLabel = new Label("0.00%");
    private final StackPane progressStackPane = new StackPane();
    private final Button resetStatsButton = new Button();

    /**
     * The job whose properties currently carry this cell's listeners, or null when the cell is
     * empty; updateItem needs it to detach them before showing another job.
     */
    private Job currentItem;

    /**
     * setText(null) with GRAPHIC_ONLY makes the cell show nothing but the fullCellBox graphic set
     * in updateItem.
     */
    public BackupListCell() {
        setText(null);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setPadding(Insets.EMPTY);

        // The header may be at most 22 pixels narrower than the scene, and the binding is redone
        // whenever the cell is put into a new scene.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                topBox.maxWidthProperty().bind(newScene.widthProperty().subtract(22));
            }
        });

        successIcon.getStyleClass().add("success");
        successIcon.setScaleY(3);
        successIcon.setScaleX(3);

        failedIcon.getStyleClass().add("danger");
        failedIcon.setScaleY(3);
        failedIcon.setScaleX(3);

        neutralIcon.setScaleY(3);
        neutralIcon.setScaleX(3);

        backupIndicator.setMinSize(75,75);
        backupIndicator.setStyle("-fx-progress-color: #f86c20;");

        backupProgressBar.setMinHeight(15);
        backupProgressBar.setStyle("-color-progress-bar-fill: #f86c20;");
        // The progress bar never gets wider than the description area it sits in.
        backupProgressBar.maxWidthProperty().bind(descriptionBox.widthProperty());

        activeText.setTooltip(new Tooltip("Klicken zum Aktivieren/Deaktivieren"));
        activeText.setStyle("-fx-background-color: transparent;" +
                            "-fx-border-color: transparent;" +
                            "-fx-padding: 0 6 0 6;" +
                            "-fx-underline: true;" +
                            "-fx-cursor: hand;");
        activeText.setFocusTraversable(false);
        
        editButton.setTooltip(new Tooltip("Bearbeiten"));
        editButton.setGraphic(new FontIcon(Material2AL.EDIT));
        // Editing is blocked while JobStage2.isOpen is true. The editor receives getItem().clone()
        // rather than the shown job itself.
        editButton.disableProperty().bind(JobStage2.isOpen);
        editButton.setOnAction(e -> {
            JobStage2 newJobStage = new JobStage2(getItem().clone());
            newJobStage.show();
        });

        playButton.setTooltip(new Tooltip("Manuell starten"));
        playButton.setGraphic(new FontIcon(Material2MZ.PLAY_ARROW));
        // The backup starts only when YES is chosen; NO or closing the dialog gives no matching
        // result, so nothing runs.
        playButton.setOnAction(e -> {
            Alert a = UIUtils.createAlert(Alert.AlertType.CONFIRMATION,
                "Job starten",
                "Wollen Sie den Job manuell starten?",
                null,
                ButtonType.YES, ButtonType.NO);
            a.initOwner(getScene().getWindow());
            a.showAndWait()
                .filter(r -> r == ButtonType.YES)
                .ifPresent(r -> executeBackupJob(getItem()));
        });

        cloneButton.setTooltip(new Tooltip("Kopieren"));
        cloneButton.setGraphic(new FontIcon(Material2AL.FILE_COPY));
        // The copy gets the name with "_clone" appended, an id from the absolute hash of a random
        // UUID, and zeroed counters, timestamps, duration and progress, so no statistics are
        // carried over. It is stored and saved, and opened in the editor only when no JobStage2 is
        // open already.
        cloneButton.setOnAction(e -> {
            Job job = getItem().clone();
            job.setName(getItem().getName() + "_clone");
            job.setId(Math.abs(UUID.randomUUID().hashCode()));
            job.setCompletedBackup(0);
            job.setFailedBackup(0);
            job.setLastBackup(null);
            job.setLastStarted(null);
            job.setLastFinished(null);
            job.setDuration(null);
            job.setProgress(0.0);
            DataProvider.addJob(job);
            DataProvider.saveToDataStore();
            if (!JobStage2.isOpen.get()) {
                JobStage2 jobStage2 = new JobStage2(job);
                jobStage2.show();
            }
        });

        removeButton.setTooltip(new Tooltip("Löschen"));
        removeButton.setGraphic(new FontIcon(Material2AL.DELETE));
        // After OK the job is removed by id and the store is saved; the cell itself changes
        // nothing here.
        removeButton.setOnAction(e -> {
            Alert alert = UIUtils.createAlert(Alert.AlertType.CONFIRMATION,
                "Job löschen?",
                "Sind Sie sicher?",
                "Der Job wird unwiderruflich gelöscht!",
                ButtonType.OK, ButtonType.CANCEL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait()
                .filter(r -> r == ButtonType.OK)
                .ifPresent(x -> {
                    DataProvider.removeJob(getItem().getId());
                    DataProvider.saveToDataStore();
                });
        });

        resetStatsButton.setGraphic(new FontIcon(Material2MZ.ROTATE_LEFT));
        resetStatsButton.setTooltip(new Tooltip("Statistik zurücksetzen"));
        // Resetting records today as the reset day and zeroes both counters; completedListener and
        // failedListener then update the shown numbers.
        resetStatsButton.setOnAction(e -> {
            Alert resetStats = UIUtils.createAlert(Alert.AlertType.CONFIRMATION,
                "Statistik zurücksetzen",
                null,
                "Wollen Sie die Statistiken zurücksetzen?",
                ButtonType.OK, ButtonType.CANCEL);
            resetStats.initOwner(getScene().getWindow());
            resetStats.showAndWait()
                .filter(r -> r == ButtonType.OK)
                .ifPresent(r -> {
                    getItem().setLastReset(LocalDate.now());
                    getItem().setCompletedBackup(0);
                    getItem().setFailedBackup(0);
                    DataProvider.saveToDataStore();
                });
        });

        toLogButton.setGraphic(new FontIcon(Material2AL.HISTORY));
        toLogButton.setTooltip(new Tooltip("Zum letzten Protokoll"));
        toLogButton.setOnAction(event -> {
            TabPane tabPane = PrimaryStage.instance.getTabPane();
            HistoryTab historyTab = tabPane.getHistoryTab();
            TreeView<String> treeView = historyTab.getHistoryPane()
                .getHistoryTreeView()
                .getTreeView();

            // The history tree is walked as job name node (the name cleaned as LogSetup writes
            // it), then its "Backup" child, then the child whose label is the latest timestamp.
            // Any step that finds nothing leaves this empty.
            Optional<TreeItem<String>> log = Optional.empty();

            try {
                // The job name is trimmed and every character other than a letter, digit, dot or
                // hyphen becomes an underscore, so "Daily Backup #1" matches a node labelled
                // "Daily_Backup__1". The newest log is chosen by parsing each label with
                // DATE_FORMAT. A label that does not parse, or a null along the way, ends in the
                // catch, so the search then counts as finding nothing.
                log = treeView.getRoot().getChildren().stream()
                    .filter(job -> getItem().getName().trim().replaceAll("[^\\p{L}\\p{N}.\\-]", "_").equals(job.getValue()))
                    .findFirst()
                    .flatMap(jobNode -> jobNode.getChildren().stream()
                        .filter(type -> "Backup".equals(type.getValue()))
                        .findFirst())
                    .flatMap(backupNode -> backupNode.getChildren().stream()
                        .max(Comparator.comparing(item -> LocalDateTime.parse(item.getValue(), DATE_FORMAT))));
            } catch (DateTimeParseException | NullPointerException ignored) {}

            if (log.isPresent()) {
                tabPane.getSelectionModel().select(historyTab);

                // Every ancestor is expanded so that the selected row is visible and
                // treeView.getRow gives a real row to scroll to.
                TreeItem<String> p = log.get().getParent();
                while (p != null) {
                    p.setExpanded(true);
                    p = p.getParent();
                }

                treeView.getSelectionModel().select(log.get());
                treeView.scrollTo(treeView.getRow(log.get()));
            } else {
                Snackbar.showMessage("Noch kein Protokoll für diesen Job vorhanden",
                                     5000, Snackbar.SnackbarType.ERROR,
                                     PrimaryStage.instance,
                                     0.0833);
            }
        });

        // Button order from left to right: active toggle, edit, start, copy, delete, reset
        // statistics, go to log.
        buttonBox.getChildren().setAll(activeText, editButton, playButton, cloneButton, removeButton, resetStatsButton, toLogButton);
        buttonBox.setMinWidth(Region.USE_PREF_SIZE);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setSpacing(5);
        HBox.setMargin(buttonBox, UIConstants.PADDING_0_0_0_10);

        productName.setStyle("-fx-font-weight: bold;");

        // ALWAYS holds only until the first update, because setCompactProductDisplay sets it to
        // NEVER so the product labels take the free space.
        HBox.setHgrow(buttonBox, Priority.ALWAYS);

        // These children are replaced on every update by setCompactProductDisplay.
        topBox.getChildren().setAll(productName, buttonBox);
        topBox.setAlignment(Pos.CENTER);
        topBox.setPadding(UIConstants.PADDING_2_5_2_5);
        topBox.setStyle("-fx-background-color: lightgrey;");

        // updateStatusVisuals swaps successBox's children to match the last backup status.
        successBoxPane.getChildren().add(successBox);
        successBox.getChildren().addAll(successIcon, successInfoText);
        successBox.setAlignment(Pos.CENTER);
        successBox.setSpacing(20);
        successBox.setPadding(UIConstants.PADDING_20_0_0_0);
        StackPane.setAlignment(successBoxPane, Pos.CENTER_LEFT);

        infoText.setStyle("-fx-font-weight: bold;");
        infoTextPane.getChildren().setAll(infoText);
        StackPane.setAlignment(infoText, Pos.CENTER);
        infoTextPane.setPadding(UIConstants.PADDING_5_0_10_0);

        nameGrid.addRow(0, jobNameText, jobNameFlow);

        clientAccordion.setMaxWidth(185);
        clientAccordion.setMinWidth(185);

        infoBox.getChildren().setAll(infoTextPane, nameGrid, clientAccordion);
        infoBox.setMinHeight(Region.USE_PREF_SIZE);
        VBox.setVgrow(infoBox, Priority.ALWAYS);
        infoBox.setSpacing(10);

        dateText.setStyle("-fx-font-weight: bold;");
        dateTextPane.getChildren().setAll(dateText);
        StackPane.setAlignment(dateText, Pos.CENTER);
        dateTextPane.setPadding(UIConstants.PADDING_5_0_10_0);

        dateGrid.addRow(0, dateStartedText, dateStarted);
        dateGrid.addRow(1, dateFinishedText, dateFinished);

        dateBox.getChildren().setAll(dateTextPane, dateGrid);
        dateBox.setSpacing(10);

        durationTitel.setStyle("-fx-font-weight: bold;");
        durationTextPane.getChildren().setAll(durationTitel);
        StackPane.setAlignment(durationTitel, Pos.CENTER);
        durationTextPane.setPadding(UIConstants.PADDING_5_0_10_0);

        durationGrid.addRow(0, durationText, durationLength);
        durationGrid.addRow(1, intervallText, intervall);

        durationBox.getChildren().setAll(durationTextPane, durationGrid);
        durationBox.setSpacing(10);

        statsText.setStyle("-fx-font-weight: bold;");
        statsPane.getChildren().setAll(statsText);
        StackPane.setAlignment(statsText, Pos.CENTER);

        gridPane.addRow(0, countLabel, totalCountText);
        gridPane.addRow(1, countFinishedLabel, totalFinishedText);
        gridPane.addRow(2, countFailedLabel, totalFailedText);
        gridPane.setHgap(10);
        GridPane.setHalignment(countLabel, HPos.RIGHT);
        GridPane.setHalignment(countFinishedLabel, HPos.RIGHT);
        GridPane.setHalignment(countFailedLabel, HPos.RIGHT);

        statsBox.getChildren().setAll(statsPane, gridPane);
        statsBox.setPadding(UIConstants.PADDING_5_0_10_0);
        statsBox.setSpacing(10);

        // The five columns share the same size limits and all grow, so extra width is spread
        // across them.
        flexColumn(successBoxPane);
        flexColumn(infoBox);
        flexColumn(dateBox);
        flexColumn(durationBox);
        flexColumn(statsBox);

        cellBox.getChildren().setAll(
            successBoxPane,
            new Separator(Orientation.VERTICAL),
            infoBox,
            new Separator(Orientation.VERTICAL),
            dateBox,
            new Separator(Orientation.VERTICAL),
            durationBox,
            new Separator(Orientation.VERTICAL),
            statsBox
        );
        cellBox.setSpacing(20);
        cellBox.setAlignment(Pos.CENTER);


        // Normally holds only the description; while a job runs, updateStatusVisuals puts
        // progressStackPane above it.
        descriptionBox.getChildren().setAll(jobDescription);
        descriptionBox.setPadding(UIConstants.PADDING_0_5_0_5);
        descriptionBox.setFillWidth(true);

        // The percentage label sits on top of the bar; the pair is attached to the layout only for
        // a running job.
        progressStackPane.getChildren().addAll(backupProgressBar, progressPercentageLabel);
        // The cell's single graphic, set in updateItem for a non-empty row.
        fullCellBox.getChildren().setAll(topBox, cellBox, new Separator(
            Orientation.HORIZONTAL),
            descriptionBox);
    }

    /**
     * Gives a column a 140 pixel minimum, a 180 pixel preferred width and no upper limit, and lets
     * it grow inside cellBox.
     */
    private void flexColumn(Region region) {
        region.setMinWidth(140);
        region.setPrefWidth(180);
        region.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(region, Priority.ALWAYS);
    }

    /**
     * Progress may change on the thread running the backup, so the nodes are updated through
     * Platform.runLater. A value of 0.5 shows as 50.00%, with the default locale's decimal mark.
     */
    private final ChangeListener<Number> jobProgressListener = (obs, oldVal, newVal) -> {
        if (newVal != null) {
            Platform.runLater(() -> {
                double p = newVal.doubleValue();
                backupProgressBar.setProgress(p);
                progressPercentageLabel.setText(String.format("%.2f%%", p * 100));
            });
        }
    };

    /**
     * Rebinds the cell to a new job: listeners come off the old job first, then the nodes are
     * filled, then listeners go onto the new job, and currentItem is set last.
     */
    @Override
    protected void updateItem(Job item, boolean empty) {
        super.updateItem(item, empty);

        // Without this detaching, the previously shown job would keep writing into this cell after
        // it shows another job. The start button's binding is released so it can be bound to the
        // new job.
        if (currentItem != null) {
            currentItem.lastBackupProperty().removeListener(lastBackupListener);
            currentItem.completedBackupProperty().removeListener(completedListener);
            currentItem.failedBackupProperty().removeListener(failedListener);
            currentItem.durationProperty().removeListener(durationListener);
            currentItem.lastStartedProperty().removeListener(lastStartedListener);
            currentItem.lastFinishedProperty().removeListener(lastFinishedListener);
            currentItem.progressProperty().removeListener(jobProgressListener);
            currentItem.activeProperty().removeListener(activeListener);
            currentItem.lastExceptionInfoProperty().removeListener(exceptionListener);
            currentItem.liveExceptionProperty().removeListener(exceptionListener);
            playButton.disableProperty().unbind();
        }

        // An empty row or a null job clears the graphic and forgets currentItem, so no listeners
        // stay attached.
        if (!empty && item != null) {
            List<Product> products = item.getProducts();

            dateStarted.setText(Objects.nonNull(item.getLastStarted()) ? item.getLastStarted().substring(0,16) : "");
            dateFinished.setText(Objects.nonNull(item.getLastFinished()) ? item.getLastFinished().substring(0,16) : "");

            // Setze kompakte Produktanzeige
            setCompactProductDisplay(products);


            // The job name may take at most one eighth of the cell's width.
            jobNameFlow.maxWidthProperty().bind(fullCellBox.widthProperty().divide(8));
            jobName.setText(item.getName() == null ? "" : item.getName());
            updateStatusVisuals(item);

            durationLength.setText(Objects.nonNull(item.getDuration()) ? item.getDuration() : "");
            // Builds the tenant list as "Product:" lines, each followed by "- Tenant" lines; a
            // product A with tenants X and Y gives "A:", "- X", "- Y".
            StringBuilder sb = new StringBuilder();
            for (Product product : products) {
                sb.append(product.getName()).append(":").append("\n");
                for (Tenant tenant : product.getTenants()) {
                    sb.append("- ").append(tenant.getName()).append("\n");
                }
            }
            clientName.setText(sb.toString());
            // Reuses the accordion's only pane when present, so repeated updates never add a
            // second pane.
            TitledPane tenantsPane = clientAccordion.getPanes().isEmpty() ? new TitledPane() : clientAccordion.getPanes().get(0);
            if (clientAccordion.getPanes().isEmpty()) {
                clientAccordion.getPanes().add(tenantsPane);
            }
            // A new scroll pane of at least 80 pixels height replaces the pane's content on every
            // update.
            Supplier<Node> gen = () -> {
                TextFlow textFlow = new TextFlow(new Text(sb.toString()));
                VBox.setVgrow(textFlow, Priority.ALWAYS);
                ScrollPane scrollPane = new ScrollPane(textFlow);
                scrollPane.setFitToWidth(true);
                scrollPane.setMinHeight(80);
                return scrollPane;
            };
            tenantsPane.setContent(gen.get());
            tenantsPane.setText("Mandanten");
            tenantsPane.getStyleClass().add("dense");
            intervall.setText(String.valueOf(item.getInterval()));
            jobDescription.setText(item.getDescription());
            applyActiveState(item.isActive());
            // The click handler is replaced on every update so it always toggles the job now
            // shown, and saves it. The label itself changes through activeListener.
            activeText.setOnMouseClicked(me -> { item.setActive(!item.isActive()); DataProvider.saveToDataStore(); });

            // The total is completed plus failed; 7 completed and 2 failed show 9.
            if (item.getCompletedBackup() == 0 && item.getFailedBackup() == 0) {
                countLabel.setText("0");
            } else {
                countLabel.setText(String.valueOf(item.getCompletedBackup() + item.getFailedBackup()));
            }
            countFinishedLabel.setText(String.valueOf(item.getCompletedBackup()));
            countFailedLabel.setText(String.valueOf(item.getFailedBackup()));

            setGraphic(fullCellBox);

            // Listeners are attached only after the nodes hold the current values, so later
            // changes take over from here.
            item.lastBackupProperty().addListener(lastBackupListener);
            item.completedBackupProperty().addListener(completedListener);
            item.failedBackupProperty().addListener(failedListener);
            item.durationProperty().addListener(durationListener);
            item.lastStartedProperty().addListener(lastStartedListener);
            item.lastFinishedProperty().addListener(lastFinishedListener);
            item.progressProperty().addListener(jobProgressListener);
            item.activeProperty().addListener(activeListener);
            item.lastExceptionInfoProperty().addListener(exceptionListener);
            item.liveExceptionProperty().addListener(exceptionListener);
            // For a job already running, the current progress is shown directly, because
            // jobProgressListener reacts only to later changes.
            if (item.getLastBackup() == Status.RUNNING) {
                backupProgressBar.setProgress(item.getProgress());
                progressPercentageLabel.setText(String.format("%.2f%%", item.getProgress() * 100));
            }
            // Manual start stays disabled for as long as the job's isRunnable property is false.
            playButton.disableProperty().bind(Bindings.not(item.isRunnableProperty()));

            currentItem = item;
        } else {
            setGraphic(null);
            currentItem = null;
        }
    }

    /**
     * Chooses the status column and the description area from the last backup status: none,
     * COMPLETED, FAILED or RUNNING; any other value leaves the nodes as they are. It runs through
     * Platform.runLater because it is also called from listeners that may fire on another thread.
     */
    private void updateStatusVisuals(Job item) {
        Platform.runLater(() -> {
            if (item.getLastBackup() == null) {
                // Each non-running branch clears the style and click handler, so a failure link
                // left by a previously shown job does not remain.
                successInfoText.setText("Noch keine Sicherung erstellt");
                successInfoText.setStyle(null);
                successInfoText.setOnMouseClicked(null);
                successBox.getChildren().setAll(neutralIcon, successInfoText);
                descriptionBox.getChildren().setAll(jobDescription);
            } else if (item.getLastBackup().equals(Status.COMPLETED)) {
                successInfoText.setText("Sicherung fertiggestellt");
                successInfoText.setStyle(null);
                successInfoText.setOnMouseClicked(null);
                successBox.getChildren().setAll(successIcon, successInfoText);
                descriptionBox.getChildren().setAll(jobDescription);
            } else if (item.getLastBackup().equals(Status.FAILED)) {
                successInfoText.setText("Sicherung fehlgeschlagen");
                successInfoText.setStyle(null);
                successInfoText.setOnMouseClicked(null);
                // A failed backup's text becomes a blue underlined link only when exception info
                // or a live exception exists; clicking it opens an ExceptionDialog with both.
                if (Objects.nonNull(item.getLastExceptionInfo())
                    || Objects.nonNull(item.getLiveException())) {
                    successInfoText.setStyle("-fx-fill: blue; -fx-underline: true; -fx-cursor: hand;");
                    successInfoText.setOnMouseClicked(c -> new ExceptionDialog().setOwner(getScene().getWindow())
                        .setCompactExceptionInfo(item.getLastExceptionInfo())
                        .setException(item.getLiveException())
                        .build()
                        .showAndWait());
                }
                successBox.getChildren().setAll(failedIcon, successInfoText);
                descriptionBox.getChildren().setAll(jobDescription);
            } else if (item.getLastBackup().equals(Status.RUNNING)) {
                // A running job shows only the busy indicator; the text is left out and the
                // progress bar joins the description area.
                successBox.getChildren().setAll(backupIndicator);
                descriptionBox.getChildren().setAll(progressStackPane, jobDescription);
            }
        });
    }

    /**
     * Runs the backup task on a new thread so the UI thread stays free; a failure is only printed
     * to standard error here.
     */
    private void executeBackupJob(Job job) {
        BackupTask backupTask = new BackupTask(job);
        backupTask.setOnFailed(e -> {
            Throwable ex = backupTask.getException();
            if (ex != null) ex.printStackTrace();
        });
        new Thread(backupTask).start();
    }

    /**
     * Rebuilds the header for the given products. The first three each get a bold name label and a
     * path label that copies the path to the clipboard when clicked; any further products are
     * listed only in the tooltip of a "..." label. The labels list collects name and path labels
     * in display order for distributeLabelWidth.
     */
    private void setCompactProductDisplay(List<Product> products) {
        topBox.getChildren().clear();
        HBox labelContainer = new HBox();
        labelContainer.setAlignment(Pos.CENTER_LEFT);
        // The button box keeps its size and the label container takes whatever width is left.
        HBox.setHgrow(buttonBox, Priority.NEVER);
        HBox.setHgrow(labelContainer, Priority.ALWAYS);


        ArrayList<Label> labels = new ArrayList<>();


        int loopCount = 0;
        Label moreProducts = new Label();
        StringBuilder tooltipText = new StringBuilder("Weitere Produkte:\n");
        for (Product product : products) {
            String namePart = product.getName();
            // A name is cut at its first "(" unless it starts with one: "Tool (x64)" becomes "Tool
            // ".
            int parenIndex = namePart.indexOf("(");
            if (parenIndex > 0) {
                namePart = namePart.substring(0, parenIndex);
            }
            // True from the fourth product onward, because loopCount starts at 0.
            if (loopCount > 2) {
                moreProducts.setText("...");
                tooltipText.append(namePart + " (" + product.getPath().toString() + ")" + "\n");
            } else {
                Label productLabel = new Label();
                Label pathLabel = new Label();
                pathLabel.setOnMouseClicked(event -> {
                    ClipboardContent content = new ClipboardContent();
                    content.putString(product.getPath().toString());
                    Clipboard.getSystemClipboard().setContent(content);
                    Snackbar.showMessage("Pfad kopiert", 2000, (Stage) PrimaryStage.scene.getWindow());
                });
                productLabel.setText(namePart);
                productLabel.setStyle("-fx-font-weight: bold;");
                // The ellipsis string ends with ")" and the separator, so a shortened path still
                // reads as closed, for example " (C:\Data\Lo...), ". The last product gets a
                // trailing space in place of ", ".
                pathLabel.setEllipsisString("...)" + (products.indexOf(product) != products.size() - 1 ? ", " : " "));
                pathLabel.setText(" (" + product.getPath().toString() + ")" + (products.indexOf(product) != products.size() - 1 ? ", " : " "));
                labelContainer.getChildren().addAll(productLabel, pathLabel);
                labels.add(productLabel);
                labels.add(pathLabel);
            }
            loopCount++;
        }

        // The text is set only when more than three products exist, so the "..." label appears
        // only then.
        if (!moreProducts.getText().isEmpty()) {
            moreProducts.setStyle("-fx-text-fill: blue");
            moreProducts.setTooltip(new Tooltip(tooltipText.toString()));
            labelContainer.getChildren().add(moreProducts);
        }

        topBox.getChildren().addAll(labelContainer, buttonBox);

        // Deferred so the container has been laid out; before that its width is 0 and
        // distributeLabelWidth returns at once.
        Platform.runLater(() -> distributeLabelWidth(labels, labelContainer));

        labelContainer.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            // Only changes in the whole-pixel width trigger a new distribution; a move from 300.2
            // to 300.7 does not.
            if (Math.floor(oldWidth.doubleValue()) != Math.floor(newWidth.doubleValue())) {
                Platform.runLater(() -> distributeLabelWidth(labels, labelContainer));
            }
        });
    }

    /**
     * Splits the container width among the labels. Each label's demand is its preferred width plus
     * 10. Labels sorted by demand keep their full demand while it fits into an even share of what
     * is left; once one does not fit, it and every larger label get an equal share of the
     * remainder. Example: 300 available, demands 50, 80 and 400: 50 fits under 100, 80 under 125,
     * 400 exceeds 170, so the widths are 50, 80 and 170.
     */
    private void distributeLabelWidth(List<Label> labels, HBox labelContainer) {
        // Nothing is done for an empty list or a container that has not yet been laid out.
        if (labels.isEmpty() || labelContainer.getWidth() <= 0)
            return;

        final int SPACING = 10;

        double totalContainerWidth = labelContainer.getWidth();
        // Four labels, for example, reserve 3 × 10 = 30 pixels of spacing.
        double totalSpacing = SPACING * (labels.size() - 1);
        double availableWidth = totalContainerWidth - totalSpacing;

        // With no room left, every label is squeezed to zero and the path labels lose their
        // overflow hint; the product name labels keep their bold style.
        if (availableWidth <= 0) {
            labels.forEach(label -> {
                label.setMaxWidth(0);
                if (!label.getStyle().contains("bold"))
                    label.setStyle(null);
                label.setTooltip(null);
            });
            return;
        }

        // Keeps each label's original index, so the widths worked out in sorted order can be
        // mapped back.
        final class Pair {
            final int idx;
            final double demand;
            Pair(int i, double d) { idx = i; demand = d; }
        }

        int n = labels.size();
        List<Pair> pairs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Label lbl = labels.get(i);
            pairs.add(new Pair(i, lbl.prefWidth(-1) + SPACING));
        }

        pairs.sort(Comparator.comparingDouble(p -> p.demand));

        double usedSum = 0.0;
        int m = -1;

        // m ends as the last sorted index that got its full demand, or -1 if even the smallest
        // demand exceeded an even share.
        for (int k = 0; k < n; k++) {
            double remainingWidth = availableWidth - usedSum;
            int remainingCnt = n - k;
            double threshold = remainingWidth / remainingCnt;
            if (pairs.get(k).demand <= threshold) {
                usedSum += pairs.get(k).demand;
                m = k;
            } else {
                break;
            }
        }

        // What is left after the fitted labels is split evenly among the rest; if every label
        // fitted, restCount is 0 and equalShare is not used.
        double restWidth = availableWidth - usedSum;
        int restCount = n - (m + 1);
        double equalShare = (restCount > 0) ? (restWidth / restCount) : 0.0;

        double[] finalWidths = new double[n];
        for (int k = 0; k < n; k++) {
            if (k <= m) {
                finalWidths[k] = pairs.get(k).demand;
            } else {
                finalWidths[k] = equalShare;
            }
        }

        // Moves the widths from sorted order back into the order of the labels list.
        double[] tmp = new double[n];
        for (int k = 0; k < n; k++) {
            tmp[pairs.get(k).idx] = finalWidths[k];
        }

        for (int i = 0; i < n; i++) {
            Label label = labels.get(i);
            label.setMaxWidth(tmp[i]);
            label.setTextOverrun(OverrunStyle.ELLIPSIS);
        }

        // Path labels are the ones without a bold style. A path label cut short turns blue and
        // gets a tooltip with its full text; one that fits loses both again.
        List<Label> labelList = labels.stream()
            .filter(lbl -> !lbl.getStyle().contains("bold"))
            .toList();
        for (Label label : labelList) {
            if (label.prefWidth(-1) > label.getMaxWidth()) {
                label.setStyle("-fx-text-fill: blue");
                label.setTooltip(new Tooltip(label.getText()));
            } else {
                label.setStyle(null);
                label.setTooltip(null);
            }
        }
    }

    /**
     * A change to a null status is ignored, so the status column then keeps its last state.
     */
    private final ChangeListener<Status> lastBackupListener = (observable, oldValue, newValue) -> {
        if (newValue != null && currentItem != null) {
            updateStatusVisuals(currentItem);
        }
    };

    /** New exception information turns a shown failure into a link to it. */
    private final ChangeListener<Object> exceptionListener = (observable, oldValue, newValue) -> {
        // Unlike the other listeners it also reacts to a change to null, so when the info
        // disappears a redraw removes the link again.
        if (currentItem != null) {
            updateStatusVisuals(currentItem);
        }
    };

    /**
     * The total uses the new completed count plus the current failed count: 5 completed with 2
     * failed shows 7. currentItem is checked again inside runLater because the cell may have been
     * emptied in the meantime.
     */
    private final ChangeListener<Number> completedListener = (observable, oldValue, newValue) -> {
        if (newValue != null && currentItem != null) {
            Platform.runLater(() -> {
                if (currentItem != null) {
                    countFinishedLabel.setText(String.valueOf(newValue));
                    countLabel.setText(String.valueOf(newValue.intValue() + currentItem.getFailedBackup()));
                }
            });
        }
    };

    /**
     * The same as completedListener, with the failed count being the one that changed.
     */
    private final ChangeListener<Number> failedListener = (observable, oldValue, newValue) -> {
        if (newValue != null && currentItem != null) {
            Platform.runLater(() -> {
                if (currentItem != null) {
                    countFailedLabel.setText(String.valueOf(newValue));
                    countLabel.setText(String.valueOf(currentItem.getCompletedBackup() + newValue.intValue()));
                }
            });
        }
    };

    /**
     * A null duration is ignored, so the label keeps its last value.
     */
    private final ChangeListener<String> durationListener = (observable, oldValue, newValue) -> {
        if (newValue != null) {
            Platform.runLater(() -> durationLength.setText(newValue));
        }
    };

    /**
     * Trims to 16 characters, as updateItem does when it first fills the field.
     */
    private final ChangeListener<String> lastStartedListener = (observable, oldValue, newValue) -> {
        if (newValue != null) {
            Platform.runLater(() -> dateStarted.setText(newValue.substring(0, 16)));
        }
    };

    private final ChangeListener<String> lastFinishedListener = (observable, oldValue, newValue) -> {
        if (newValue != null) {
            Platform.runLater(() -> dateFinished.setText(newValue.substring(0, 16)));
        }
    };

    /**
     * Only the label changes here; the click handler set in updateItem performs the toggle and
     * saves it.
     */
    private final ChangeListener<Boolean> activeListener = (observable, oldValue, newValue) -> {
        if (newValue != null) {
            Platform.runLater(() -> applyActiveState(newValue));
        }
    };

    /**
     * Shows "Aktiv" in green or "Inaktiv" in red.
     */
    private void applyActiveState(boolean active) {
        if (active) {
            activeText.setText("Aktiv");
            activeText.setTextFill(Color.GREEN);
        } else {
            activeText.setText("Inaktiv");
            activeText.setTextFill(Color.RED);
        }
    }
}
