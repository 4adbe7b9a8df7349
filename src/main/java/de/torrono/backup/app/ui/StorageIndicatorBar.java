/*
 * Draws a three-part disk bar for a job's backup drive: occupied space, the space the job's
 * backups are estimated to need, and what stays free. Three full-width progress bars are stacked
 * in a StackPane and clipped to their segments, while labels are shifted to the centre of each
 * segment. All drawing is driven by bindings on three fraction properties that only setValues
 * writes. The fractions come from the backup path's partition totals and from calculateBackupSize,
 * which sums tenant folders and database files, scales the sum by a zip estimate and multiplies it
 * by the number of backups kept. Changes to the job's settings or product list trigger a
 * recalculation, which hands new fractions to setValues on the FX thread.
 */
package de.torrono.backup.app.ui;

import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.Utils;

import java.io.File;
import java.net.URL;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.LongBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

public class StorageIndicatorBar extends VBox {

    /**
     * Stays at progress 1 and lies at the back, so it shows wherever the two clipped bars above it
     * leave the bar uncovered; it carries the free-space tooltip.
     */
    private final ProgressBar allProgressBar = new ProgressBar(1);
    /**
     * Drawn over allProgressBar but clipped to the span that starts where the used segment ends
     * (see setupPropertyBindings).
     */
    private final ProgressBar backupSpaceProgressBar = new ProgressBar(1);
    /**
     * Topmost bar, clipped from the left edge to the used fraction.
     */
    private final ProgressBar usedSpaceProgressBar = new ProgressBar(1);

    private final Label usedSpaceLabel = new Label();
    private final Label backupSpaceLabel = new Label();
    private final Label restSpaceLabel = new Label();
    private final Label storageAlertLabel = new Label("Speicherplatz wird vollständig aufgebraucht!");

    private HBox legend;
    private Region backupLegendSquare;

    private final StackPane progressBarContainer = new StackPane();

    // Konstanten für einfachere Verwaltung, falls sich die Größen ändern
    private static final double BAR_HEIGHT = 20;
    private static final double LEGEND_HEIGHT = 24; // Geschätzte Höhe eines Legendeeintrags
    /**
     * Fractions of totalSpace between 0 and 1 rather than percentages, e.g. 0.4 for 40 %. The
     * clips, label offsets and byte bindings all read these three values.
     */
    private final DoubleProperty usedPercent = new SimpleDoubleProperty();
    private final DoubleProperty backupPercent = new SimpleDoubleProperty();
    private final DoubleProperty restPercent = new SimpleDoubleProperty();

    /**
     * recalculateAndSetStorage and calculateBackupSize read the job from here, while the listeners
     * are attached in the constructor to the job passed there.
     */
    private final ObjectProperty<Job> jobProperty = new SimpleObjectProperty<>();
    /**
     * Capacity in bytes of the partition that holds the backup path, or 0 while unknown; the byte
     * bindings multiply the fractions by it.
     */
    private long totalSpace;
    /**
     * Kept as fields so that setTotalSpace can invalidate them and the free-bytes binding can
     * depend on them.
     */
    private LongBinding usedBytesBinding;
    private LongBinding backupBytesBinding;

    /**
     * Segments at or below 5 % of the bar get empty label text; with a 400 px bar that means
     * segments of 20 px or less.
     */
    private static final double LABEL_THRESHOLD = 0.05;

    /**
     * Raw source bytes are multiplied by this factor to estimate one compressed backup, so 10 GB
     * of data counts as 7 GB per backup.
     */
    private static final double ZIP_SIZE_ESTIMATE = 0.7;


    public StorageIndicatorBar(Job job) {
        jobProperty.set(job);
        setAlignment(Pos.BOTTOM_CENTER);
        setSpacing(5);

        // The used fraction is total minus usable space over total. For example, 500 GB total with
        // 200 GB usable gives 0.6. setValues only writes properties, so the bindings created later
        // start from these values.
        if (Objects.nonNull(job.getBackupPath())) {
            totalSpace = job.getBackupPath().toFile().getTotalSpace();
            final var usedSpace = totalSpace - job.getBackupPath().toFile().getUsableSpace();
            final var usedP = (double) usedSpace / totalSpace;
            final var backupP = (double) calculateBackupSize() / totalSpace;
            // restP is negative exactly when used plus backup exceed 1; setValues then sets it to
            // 0.
            final var restP = 1 - usedP - backupP;
            // A path that names no partition, such as one not created yet, reports 0 bytes; the
            // percentages then stay 0 as in the recalculation below.
            if (totalSpace > 0)
                setValues(usedP, backupP, restP);
        }
        // setupPropertyBindings creates the byte bindings that setTotalSpace invalidates, so
        // setTotalSpace only works once the constructor has run.
        setupContainerAndStyles();
        setupLabels();
        setupPropertyBindings();
        setupJobListeners(job);

        // Later children are drawn on top: the free bar at the back, then the stripes, then the
        // used bar, with the labels above all bars. The StackPane centres every child, which is
        // why the label offsets are measured from the centre.
        progressBarContainer.getChildren().setAll(
                allProgressBar, backupSpaceProgressBar, usedSpaceProgressBar,
                usedSpaceLabel, backupSpaceLabel, restSpaceLabel);

        legend = createLegend();

        // --- Feste Größen ---
        progressBarContainer.setPrefHeight(BAR_HEIGHT);
        // Min and max follow the preferred height, which pins the bar at BAR_HEIGHT whatever space
        // the parent offers.
        progressBarContainer.setMinHeight(Region.USE_PREF_SIZE);
        progressBarContainer.setMaxHeight(Region.USE_PREF_SIZE);

        // 24 + 20 + 5 spacing gives 49 px, fixed in the same way as the bar.
        final double totalHeight = LEGEND_HEIGHT + BAR_HEIGHT + getSpacing();
        this.setPrefHeight(totalHeight);
        this.setMinHeight(Region.USE_PREF_SIZE);
        this.setMaxHeight(Region.USE_PREF_SIZE);

        // Lets the container stretch to the full width; the bars bind their preferred width to the
        // container, so they follow it.
        this.setFillWidth(true);

        this.setMaxWidth(Double.MAX_VALUE);
        progressBarContainer.setMaxWidth(Double.MAX_VALUE);

        // Die Kinder hinzufügen
        getChildren().setAll(progressBarContainer, legend);

        // Measures the drive and the job again once the bar and legend are in place, overwriting
        // the fractions set at the start.
        if (Objects.nonNull(job.getBackupPath())) {
            totalSpace = job.getBackupPath().toFile().getTotalSpace();
            final var usedSpace = totalSpace - job.getBackupPath().toFile().getUsableSpace();
            final var usedP = (double) usedSpace / totalSpace;
            final var backupP = (double) calculateBackupSize() / totalSpace;
            final var restP = 1 - usedP - backupP;
            if (totalSpace > 0)
                setValues(usedP, backupP, restP);
        }
    }

    /**
     * Setzt den Container, die Balkengrößen und die Basis-Styles.
     */
    private void setupContainerAndStyles() {
        progressBarContainer.setAlignment(Pos.CENTER);
        progressBarContainer.setPrefHeight(20);

        allProgressBar.getStyleClass().add("all-space-bar");
        usedSpaceProgressBar.getStyleClass().add("used-space-bar");
        backupSpaceProgressBar.getStyleClass().add("striped-bar");

        // All three bars track the container width, so the clip rectangles, computed from that
        // width, line up across the layers.
        allProgressBar.prefWidthProperty().bind(progressBarContainer.widthProperty());
        backupSpaceProgressBar.prefWidthProperty().bind(progressBarContainer.widthProperty());
        usedSpaceProgressBar.prefWidthProperty().bind(progressBarContainer.widthProperty());

        allProgressBar.setPrefHeight(20);
        backupSpaceProgressBar.setPrefHeight(20);
        usedSpaceProgressBar.setPrefHeight(20);

        String cssPath = "/styles/storageIndicatorBar.css";
        // The stylesheet is looked up on the classpath. If it is missing, the message goes to
        // stderr and the style classes added above get no rules from that file.
        URL cssResource = getClass().getResource(cssPath);
        if (cssResource == null) {
            System.err.println("!!! FEHLER: Die CSS-Datei konnte unter dem Pfad '" + cssPath + "' nicht gefunden werden!");
        } else {
            getStylesheets().add(cssResource.toExternalForm());
        }
    }

    /**
     * Setzt das Styling für die im Balken angezeigten Labels.
     */
    private void setupLabels() {
        // The backup label gets a translucent grey background, so its text sits on a plain patch
        // over the striped bar.
        String backupLabelStyle = "-fx-background-color: rgba(220, 220, 220, 0.6); -fx-padding: 0 5 0 5; -fx-text-fill: black; -fx-font-weight: bold; -fx-font-size: 11px;";
        String labelStyle = "-fx-text-fill: black; -fx-font-weight: bold; -fx-font-size: 11px;";

        usedSpaceLabel.setStyle(labelStyle);
        backupSpaceLabel.setStyle(backupLabelStyle);
        restSpaceLabel.setStyle(labelStyle);

        // Mouse-transparent labels pass hover events to the bar below, so the bar tooltips still
        // appear over the label text.
        usedSpaceLabel.setMouseTransparent(true);
        backupSpaceLabel.setMouseTransparent(true);
        restSpaceLabel.setMouseTransparent(true);

        storageAlertLabel.setStyle("-fx-text-fill: #FF4500; -fx-font-weight: bold;");
    }

    /**
     * Bindet die relevanten Properties des Jobs an einen Listener, der die Größe neu berechnet.
     *
     * @param job Das zu beobachtende Job-Objekt.
     */
    private void setupJobListeners(Job job) {
        // A single listener is shared by all settings. A change to any of them, or to the product
        // list itself, re-runs recalculateAndSetStorage.
        final InvalidationListener listener = observable -> recalculateAndSetStorage();
        job.activeProperty().addListener(listener);
        job.intervalProperty().addListener(listener);
        job.deleteCountGtXProperty().addListener(listener);
        job.deleteAfterXDaysProperty().addListener(listener);
        job.overwriteProperty().addListener(listener);
        job.getProducts().addListener(listener);
    }

    /**
     * Erstellt reaktive Bindings zwischen den Prozentsätzen und den UI-Elementen.
     */
    private void setupPropertyBindings() {
        // Den Balken des belegten Speichers auf dessen Anteil zuschneiden
        usedSpaceProgressBar.clipProperty().bind(Bindings.createObjectBinding(() -> {
            // Before the first layout the width is 0 and a null clip is returned, which leaves the
            // bar unclipped. With a width of 400 and usedPercent 0.25, the clip spans x 0 to 100.
            final double currentWidth = progressBarContainer.getWidth();
            if (currentWidth <= 0)
                return null;
            return new Rectangle(0, 0, currentWidth * usedPercent.get(), BAR_HEIGHT);
        }, progressBarContainer.widthProperty(), usedPercent));

        // Den gestreiften Balken auf die Länge des benötigten Speichers zuschneiden
        backupSpaceProgressBar.clipProperty().bind(Bindings.createObjectBinding(() -> {
            final double currentWidth = progressBarContainer.getWidth();
            if (currentWidth <= 0)
                return null;
            // The backup clip starts where the used one ends: with a width of 400, used 0.25 and
            // backup 0.5, it spans x 100 to 300.
            return new Rectangle(
                    currentWidth * usedPercent.get(), 0,
                    currentWidth * backupPercent.get(), BAR_HEIGHT);
        }, progressBarContainer.widthProperty(), usedPercent, backupPercent));

        // Label mittig im belegten Bereich setzen
        usedSpaceLabel.translateXProperty().bind(Bindings.createDoubleBinding(() -> {
            final double totalWidth = progressBarContainer.getWidth();
            // translateX moves the label from the centre to the segment's middle: 400 × 0.25 / 2 −
            // 200 = −150, which puts the label centre at x 50.
            return (totalWidth * usedPercent.get() / 2) - (totalWidth / 2);
        }, progressBarContainer.widthProperty(), usedPercent));

        // Label mittig im Backup-Bereich setzen
        backupSpaceLabel.translateXProperty().bind(Bindings.createDoubleBinding(() -> {
            final double totalWidth = progressBarContainer.getWidth();
            final double usedWidth = totalWidth * usedPercent.get();
            final double backupWidth = totalWidth * backupPercent.get();
            // Same example: 100 + 200 / 2 − 200 = 0, so the label stays at the centre, x 200.
            return usedWidth + (backupWidth / 2) - (totalWidth / 2);
        }, progressBarContainer.widthProperty(), usedPercent, backupPercent));

        // Label mittig im übrigen Bereich setzen
        restSpaceLabel.translateXProperty().bind(Bindings.createDoubleBinding(() -> {
            final double totalWidth = progressBarContainer.getWidth();
            final double usedAndBackupWidth = totalWidth * (usedPercent.get() + backupPercent.get());
            final double restWidth = totalWidth * restPercent.get();
            // With rest 0.25: 300 + 100 / 2 − 200 = 150, which puts the label centre at x 350.
            return usedAndBackupWidth + (restWidth / 2) - (totalWidth / 2);
        }, progressBarContainer.widthProperty(), usedPercent, backupPercent, restPercent));

        // Binding für den belegten Speicher in Bytes
        usedBytesBinding = Bindings.createLongBinding(
                () -> (long) (totalSpace * usedPercent.get()), usedPercent);

        // Binding für den backup Speicher in Bytes
        backupBytesBinding = Bindings.createLongBinding(
                () -> (long) (totalSpace * backupPercent.get()), backupPercent);

        // Binding für den freien Speicher in Bytes
        final LongBinding restBytesBinding = Bindings.createLongBinding(
                () -> totalSpace - usedBytesBinding.get() - backupBytesBinding.get(),
                usedBytesBinding, backupBytesBinding);

        // Den belegten Speicher als Text anzeigen
        usedSpaceLabel.textProperty().bind(Bindings.createStringBinding(
                () -> usedPercent.get() > LABEL_THRESHOLD ? Utils.convertFileSize(usedBytesBinding.get(), 1) : "",
                usedPercent, usedBytesBinding));

        // Den Backup Speicher als Text anzeigen
        backupSpaceLabel.textProperty().bind(Bindings.createStringBinding(
                () -> backupPercent.get() > LABEL_THRESHOLD ? Utils.convertFileSize(backupBytesBinding.get(), 1) : "",
                backupPercent, backupBytesBinding));
        // Besides emptying the text, the backup label is hidden below the threshold, so its grey
        // background does not show as an empty patch.
        backupSpaceLabel.visibleProperty().bind(backupPercent.greaterThanOrEqualTo(LABEL_THRESHOLD));

        // Den freien Speicher als Text anzeigen
        restSpaceLabel.textProperty().bind(Bindings.createStringBinding(
                () -> restPercent.get() > LABEL_THRESHOLD ? Utils.convertFileSize(restBytesBinding.get(), 1) : "",
                restPercent, restBytesBinding));

        // Tooltips erzeugen und an die jeweiligen Stellen hinterlegen
        usedSpaceProgressBar.tooltipProperty().bind(Bindings.createObjectBinding(
                () -> new Tooltip("Belegter Speicher: " + Utils.convertFileSize(usedBytesBinding.get(), 1)),
                usedBytesBinding));

        // A new Tooltip is built each time the byte value changes.
        backupSpaceProgressBar.tooltipProperty().bind(Bindings.createObjectBinding(
                () -> new Tooltip("Backup Speicher: " + Utils.convertFileSize(backupBytesBinding.get(), 1)),
                backupBytesBinding));

        // The bottom bar lies under the free segment, so its tooltip reports the free bytes
        // derived from the other two byte bindings.
        allProgressBar.tooltipProperty().bind(Bindings.createObjectBinding(
                () -> new Tooltip("Übriger Speicher: " + Utils.convertFileSize(restBytesBinding.get(), 1)),
                restBytesBinding));
    }

    /**
     * Berechnet und setzt die Speicherwerte neu. Wird vom Job-Listener aufgerufen.
     */
    private void recalculateAndSetStorage() {
        // Without a job or backup path there is nothing to measure, and the current fractions stay
        // as they are.
        if (jobProperty.get() == null || jobProperty.get().getBackupPath() == null) {
            return;
        }

        // Retries the capacity when it was unknown at construction, e.g. when the path did not
        // exist yet; the method returns early if it is still 0.
        if (totalSpace <= 0) {
            totalSpace = jobProperty.get().getBackupPath().toFile().getTotalSpace();
        }
        if (totalSpace <= 0)
            return;

        final var usedSpace = totalSpace - jobProperty.get().getBackupPath().toFile().getUsableSpace();
        final var usedP = (double) usedSpace / totalSpace;
        final var backupP = (double) calculateBackupSize() / totalSpace;
        final var restP = 1 - usedP - backupP;

        // Listeners may fire on other threads; the bound nodes must be changed on the FX thread,
        // so the update is posted there. The captured final locals carry this computation's
        // values.
        if (Platform.isFxApplicationThread()) {
            setValues(usedP, backupP, restP);
        } else {
            Platform.runLater(() -> setValues(usedP, backupP, restP));
        }
    }

    /**
     * Berechnet die erwartete Backup-Größe basierend auf den Job-Konfigurationen.
     *
     * @return die maximale erwartete Backup-Größe in Bytes.
     */
    private long calculateBackupSize() {
        // Returns -1 when no job is set; otherwise the result is bytes per backup multiplied by
        // the number of backups kept.
        var backupSize = 0L;
        final Job job = jobProperty.get();
        if (job == null)
            return -1L;

        for (final Product product : job.getProducts()) {
            for (final Tenant tenant : product.getTenants()) {
                // Tenants that replace existing data add nothing, not even their databases.
                if (tenant.isReplaceExisting())
                    continue;
                // A full folder save adds every file except .fdb and .gdb files. Databases are
                // counted below only when flagged for backup, so each flagged file is counted
                // once.
                if (tenant.isSaveAll()) {
                    final File[] files = tenant.getPath().toFile().listFiles();
                    backupSize += calculateTenantFolderSizeExcludingDatabases(files);
                }
                for (final Database database : tenant.getDatabases()) {
                    if (database.getBackupProperty()) {
                        backupSize += database.getPathProperty().toFile().length();
                    }
                }
            }
        }
        // Scaled by 0.7 and truncated, e.g. 10,000,000 bytes become 7,000,000.
        backupSize = (long) (backupSize * ZIP_SIZE_ESTIMATE);

        var maxFiles = 0;
        final var keepCount = job.getDeleteCountGtX();

        // Estimates how many backups exist at once. Daily with 30 days gives 31; weekly with 30
        // days gives ceil(4.29) + 1 = 6; monthly with 90 days gives ceil(2.96) + 1 = 4. An
        // inactive job, "Manuell" or an unmatched interval leaves 0.
        if (job.isActive() && !job.getInterval().equals("Manuell")) {
            switch (job.getInterval().toString()) {
                case "Täglich":
                    maxFiles = job.getDeleteAfterXDays() + 1;
                    break;
                case "Wöchentlich":
                    maxFiles = (int) Math.ceil(job.getDeleteAfterXDays() / 7.0) + 1;
                    break;
                case "Monatlich":
                    maxFiles = (int) Math.ceil(job.getDeleteAfterXDays() / 30.42) + 1;
                    break;
            }
        }
        // The keep count wins when larger: keeping 10 against daily with 7 days (8) gives 10. If
        // both are 0, the estimate becomes 0 bytes.
        maxFiles = Math.max(maxFiles, keepCount);
        // E.g. 7 GB per backup × 10 backups gives 70 GB.
        backupSize *= maxFiles;

        return backupSize;
    }

    /**
     * Setzt die prozentualen Belegungswerte für den Speicherbalken.
     *
     * @param usedP   Prozentsatz des belegten Speichers.
     * @param backupP Prozentsatz des durch das Backup belegten Speichers.
     * @param restP   Prozentsatz des freien Speichers.
     */
    public void setValues(final double usedP, double backupP, double restP) {
        // The used fraction is stored as given. Only the backup and rest fractions are trimmed, so
        // that used plus backup fill at most the whole bar: used 0.7 with backup 0.5 becomes
        // backup 0.3 and rest 0. Callers off the FX thread should go through Platform.runLater, as
        // recalculateAndSetStorage does.
        usedPercent.set(usedP);

        if (usedP + backupP > 1) {
            restP = 0;
            backupP = 1 - usedP;
        }

        backupPercent.set(backupP);
        restPercent.set(restP);
    }

    /**
     * The fractions are kept, so the same bar lengths now stand for different byte counts in the
     * labels and tooltips.
     */
    public void setTotalSpace(final long totalSpace) {
        this.totalSpace = totalSpace;
        // The byte bindings read the total but do not observe it, so they are invalidated by hand;
        // the free bytes, labels and tooltips follow them.
        usedBytesBinding.invalidate();
        backupBytesBinding.invalidate();
    }

    /**
     * Berechnet die Größe eines Ordners rekursiv, wobei Datenbankdateien ignoriert werden.
     *
     * @param tenantFiles Liste der Modul-Dateien und -Ordner.
     * @return Die Größe in Bytes, exklusive Datenbanken.
     */
    private long calculateTenantFolderSizeExcludingDatabases(final File[] tenantFiles) {
        // listFiles yields null for a non-directory or on an I/O error; that case counts as 0
        // bytes.
        if (tenantFiles == null)
            return 0;

        long totalSize = 0;

        for (final File file : tenantFiles) {
            if (file.isDirectory()) {
                // Subfolders are summed recursively under the same database exclusion.
                totalSize += calculateTenantFolderSizeExcludingDatabases(file.listFiles());
            } else if (file.isFile()) {
                // The extension check ignores case, so DATA.FDB is skipped as well.
                final String name = file.getName().toLowerCase();
                final boolean isDb = name.endsWith(".fdb") || name.endsWith(".gdb");
                if (!isDb) {
                    totalSize += file.length();
                }
            }
        }
        return totalSize;
    }

    public ObjectProperty<Job> jobProperty() {
        return jobProperty;
    }

    /**
     * Erzeugt die Legende für den Speicheranzeiger.
     *
     * @return HBox mit den einzelnen Legendeneinträgen
     */
    private HBox createLegend() {
        final HBox legendBox = new HBox(20);
        legendBox.setAlignment(Pos.CENTER);
        legendBox.setPadding(Insets.EMPTY);

        // The style string decides how createLegendItem draws the square: the literal "striped"
        // selects a CSS class, and anything else is used as a colour.
        final Node usedSpaceItem = createLegendItem("#4682b4", "Belegter Speicher");
        final Node backupSpaceItem = createLegendItem("striped", "Backup Speicher");
        final Node freeSpaceItem = createLegendItem("#dcdcdc", "Freier Speicher");

        legendBox.getChildren().addAll(usedSpaceItem, backupSpaceItem, freeSpaceItem);
        return legendBox;
    }

    private HBox createLegendItem(final String style, final String text) {
        final HBox itemBox = new HBox(5);
        itemBox.setAlignment(Pos.CENTER);

        final Region colorSquare = new Region();
        colorSquare.setPrefSize(15, 15);

        if (style.equals("striped")) {
            colorSquare.getStyleClass().add("legend-striped-square");
        } else {
            // The light grey square gets a #808080 border; every other colour is bordered in its
            // own colour.
            final String borderColor = style.equals("#dcdcdc") ? "#808080" : style;
            colorSquare.setStyle("-fx-background-color: " + style + "; -fx-border-color: " + borderColor
                    + "; -fx-border-width: 2px;");
        }

        itemBox.getChildren().addAll(colorSquare, new Label(text));
        return itemBox;
    }
}
