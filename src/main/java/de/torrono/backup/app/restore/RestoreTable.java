/*
 * Shows backups in a two-level tree table: top rows are jobs, and child rows are
 * product/tenant/zip combinations. The child rows come either from scanning a job's backup folder
 * or from importing a single zip. Each zip's comment is parsed into a small metadata record that
 * decides which job, product and tenant the zip belongs to and supplies the ODS column; parsed
 * records are kept in a cache keyed by path. Three list listeners on the data provider keep the
 * tree in step with configured jobs, imported archives and backups made at run time, while the
 * date and product filters rebuild the whole tree through updateTreeItems. Selecting a child row
 * publishes its job, zip name, product and tenant through properties that other views can bind to.
 */
package de.torrono.backup.app.restore;

import de.torrono.backup.Constants;
import de.torrono.backup.app.restore.Wrapper.InfoWrapper;
import de.torrono.backup.app.restore.Wrapper.SafeFolderWrapper;
import de.torrono.backup.app.restore.Wrapper.TenantWrapper;
import de.torrono.backup.app.restore.views.EditPathView;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.stages.PrimaryStage;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.FolderMode;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.logging.log4j.Logger;

/**
 * Rows hold untyped values: a Job for top-level rows and an InfoWrapper for child rows. Each cell
 * value factory therefore checks the type and returns null for rows it does not describe, which
 * leaves those cells blank.
 */
public class RestoreTable extends TreeTableView<Object>
{

    /**
     * Holds the first table constructed; later constructions do not replace it, so getInstance and
     * wasLastImportAborted keep reporting on that first table.
     */
    private static RestoreTable instance;

    private final TreeTableColumn<Object, Path> pathColumn;

    private final TreeTableColumn<Object, String> nameColumn;
    private final TreeTableColumn<Object, String> descriptionColumn;
    private final TreeTableColumn<Object, String> dateColumn;
    private final TreeTableColumn<Object, Object> actionColumn;
    private final TreeTableColumn<Object, String> productColumn;
    private final TreeTableColumn<Object, String> tenantColumn;
    private final TreeTableColumn<Object, String> safeFolderColumn;
    private final TreeTableColumn<Object, String> odsColumn;

    /**
     * Filter values; a change to any of them triggers a full rebuild of the tree through the
     * listeners registered in the constructor.
     */
    private final ObjectProperty<LocalDate> startingDateFilter;
    private final ObjectProperty<LocalDate> endingDateFilter;
    private final ObjectProperty<String> productFilter;

    /**
     * These four are set only when an InfoWrapper row is selected; selecting a job row or clearing
     * the selection leaves the previous values in place.
     */
    private final ObjectProperty<Job> selectedJob = new SimpleObjectProperty<>();
    private final StringProperty nameProperty = new SimpleStringProperty();
    private final ObjectProperty<Product> selectedProduct = new SimpleObjectProperty<>();
    private final ObjectProperty<Tenant> selectedTenant = new SimpleObjectProperty<>();

    /**
     * Zip names of imported archives, shared by all tables. updateTreeItems pairs its entries by
     * position with DataProvider.getRuntimeJobs, so entries must be added and removed in the same
     * order as runtime jobs.
     */
    public static List<String> zipFileNameList = new ArrayList<>();

    /**
     * Returns false when no table exists yet. Otherwise it reports the flag of the first table,
     * which createBackupFromArchive resets to false at the start of each import and sets to true
     * when the path dialog ends without a path or the zip cannot be read.
     */
    public static boolean wasLastImportAborted()
    {
        return RestoreTable.getInstance() != null && RestoreTable.getInstance().lastImportAborted;
    }

    private boolean lastImportAborted = false;

    /**
     * Keyed by the zip's full path and filled wherever metadata is read successfully, so the ODS
     * column seldom has to reopen a zip. ConcurrentHashMap does not store a null result from
     * computeIfAbsent, so a zip whose comment cannot be parsed is reopened each time its ODS cell
     * is refreshed.
     */
    private final Map<java.nio.file.Path, ZipCommentMeta> zipMetaCache = new ConcurrentHashMap<>();

    /**
     * Values parsed from the first block of a zip comment. When built by readMetaFromZip, missing
     * keys give -1 for jobId and empty strings for the rest, so no component is null.
     */
    private record ZipCommentMeta(
            int jobId,
            String jobName,
            String productName,
            String tenantName,
            String backupTimestamp,
            String odsVersion)
    {
    }

    /**
     * Parses "key: value" lines from the zip's comment. Returns empty if the comment is null or
     * blank, if the zip cannot be opened, or if JobID is not an integer; that
     * NumberFormatException is caught and logged like any other error.
     */
    private Optional<ZipCommentMeta> readMetaFromZip(java.nio.file.Path zipPath, Logger logger)
    {
        try (ZipFile zip = new ZipFile(zipPath.toFile()))
        {
            // Only the text before the first line made of three or more dashes (with optional
            // trailing spaces) is used. For example "JobID: 7\nJob: Daily\n---\nold" leaves
            // "JobID: 7\nJob: Daily".
            String c = zip.getComment();
            if (c == null || c.isBlank())
            {
                return Optional.empty();
            }

            // Nur den ersten Meta-Block vor dem Trennerbalken nutzen
            String firstBlock = c.split("(?m)^-{3,}\\s*$")[0];

            Map<String, String> map = new LinkedHashMap<>();
            for (String line : firstBlock.split("\\R"))
            {
                // Splitting at the first colon keeps later colons in the value, so "Job: a:b" maps
                // Job to "a:b". Lines without a colon or starting with one are skipped, and a
                // repeated key keeps its last value.
                int idx = line.indexOf(':');
                if (idx > 0)
                {
                    String key = line.substring(0, idx).trim();
                    String val = line.substring(idx + 1).trim();
                    if (!key.isEmpty()) map.put(key, val);
                }
            }

            // A missing JobID becomes -1; a non-numeric one throws here and ends in the catch
            // below, which returns empty.
            int jobId = Integer.parseInt(map.getOrDefault("JobID", "-1"));
            String jobName = map.getOrDefault("Job", "");
            String productName = map.getOrDefault("Produkt", "");
            String tenantName = map.getOrDefault("MandName", "");
            String ts = map.getOrDefault("SichDatum", "");
            String ods = map.getOrDefault("ODSVersion", "");

            return Optional.of(new ZipCommentMeta(jobId, jobName, productName, tenantName, ts, ods));
        }
        catch (Exception e)
        {
            logger.error("Fehler beim Lesen des ZIP-Kommentars von " + zipPath + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Asks for the product and then the tenant in two modal dialogs. Cancelling or entering only
     * blanks in either returns empty, and the tenant dialog is not shown once the product step
     * fails. Both answers are trimmed.
     */
    private Optional<Pair<String, String>> promptForProductAndTenant(String fileName)
    {
        TextInputDialog productDialog = new TextInputDialog();
        productDialog.setTitle("Produktname nicht erkannt.");
        productDialog.setHeaderText("Produktname für: " + fileName);
        productDialog.setContentText("Produkt:");
        Optional<String> product = productDialog.showAndWait();
        if (product.isEmpty() || product.get().isBlank())
        {
            return Optional.empty();
        }

        TextInputDialog tenantDialog = new TextInputDialog();
        tenantDialog.setTitle("Mandantenname nicht erkannt.");
        tenantDialog.setHeaderText("Mandant für: " + fileName);
        tenantDialog.setContentText("Mandant:");
        Optional<String> tenant = tenantDialog.showAndWait();
        if (tenant.isEmpty() || tenant.get().isBlank())
        {
            return Optional.empty();
        }

        return Optional.of(new Pair<>(product.get().trim(), tenant.get().trim()));
    }

    /**
     * Wires up the columns, cell factories, listeners and filters, then fills the tree once from
     * the configured jobs. The root item is a hidden placeholder whose children are the job rows,
     * so every lookup below searches only getRoot().getChildren().
     */
    public RestoreTable(VBox parent, Logger logger)
    {
        if (instance == null)
            instance = this;

        // The logger is static, so the one given to the most recently built table is used for the
        // zip reads of all tables.
        tableLogger = logger;
        startingDateFilter = new SimpleObjectProperty<>();
        endingDateFilter = new SimpleObjectProperty<>();
        productFilter = new SimpleObjectProperty<>();

        pathColumn = new TreeTableColumn<>("Sicherungspfad");
        pathColumn.setPrefWidth(120.0);
        // Returns the job's own property, so the cell follows later changes to it; child rows get
        // null and show no text.
        pathColumn.setCellValueFactory(param ->
        {
            Object rowValue = param.getValue().getValue();
            if (rowValue instanceof Job job)
            {
                return job.backupPathProperty();
            }
            return null;
        });

        nameColumn = new TreeTableColumn<>("Jobname");
        nameColumn.setCellValueFactory(param ->
        {
            Object rowValue = param.getValue().getValue();
            if (rowValue instanceof Job job)
            {
                return job.nameProperty();
            }
            return null;
        });
        nameColumn.setPrefWidth(180.0);

        descriptionColumn = new TreeTableColumn<>("Jobbeschreibung");
        descriptionColumn.setCellValueFactory(param ->
        {
            Object rowValue = param.getValue().getValue();
            if (rowValue instanceof Job job)
            {
                return job.descriptionProperty();
            }
            return null;
        });
        descriptionColumn.setPrefWidth(130.0);

        dateColumn = new TreeTableColumn<>("Letzte Sicherung");
        dateColumn.setCellValueFactory(param ->
        {
            Object rowValue = param.getValue().getValue();
            if (rowValue instanceof Job job)
            {
                return job.lastFinishedProperty();
            }
            return null;
        });
        dateColumn.setResizable(false);
        dateColumn.setPrefWidth(140.0);


        actionColumn = new TreeTableColumn<>("Aktion");
        // Hands the raw row value to every action cell, job rows and child rows alike, so
        // RestoreActionsTableCell receives both types.
        actionColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getValue()));
        actionColumn.setCellFactory(param -> new RestoreActionsTableCell(parent, this));
        actionColumn.setMaxWidth(80);
        actionColumn.setSortable(false);
        actionColumn.setResizable(false);


        productColumn = new TreeTableColumn<>("Produkt");
        productColumn.setCellValueFactory(param ->
        {
            Object rowValue = param.getValue().getValue();
            if (rowValue instanceof InfoWrapper infoWrapper)
            {
                // A new constant property is created on each call, so these cells show the value
                // at the time the row is rendered and do not follow later renames.
                return new SimpleObjectProperty<>(infoWrapper.getTenantWrapper().getProduct().getName());
            }
            return null;
        });

        tenantColumn = new TreeTableColumn<>("Mandant");
        tenantColumn.setCellValueFactory(param ->
        {
            Object rowValue = param.getValue().getValue();
            if (rowValue instanceof InfoWrapper infoWrapper)
            {
                return new SimpleObjectProperty<>(infoWrapper.getTenantWrapper().getTenant().getName());
            }
            return null;
        });

        safeFolderColumn = new TreeTableColumn<>("Sicherungsname");
        safeFolderColumn.setCellValueFactory(param ->
        {
            Object rowValue = param.getValue().getValue();
            if (rowValue instanceof InfoWrapper infoWrapper)
            {
                return new SimpleObjectProperty<>(infoWrapper.getSafeFolderWrapper().getFolderName());
            }
            return null;
        });

        odsColumn = new TreeTableColumn<>("ODS");
        odsColumn.setPrefWidth(50.0);
        // Shows the ODS version for child rows only. The zip is located from the parent job's
        // backup folder plus the row's zip name; for example, backup path D:/b and name x.zip give
        // D:/b/x.zip. Import jobs store the zip's parent folder as their backup path, so the same
        // lookup also finds imported zips.
        odsColumn.setCellValueFactory(param ->
        {
            try
            {
                TreeItem<Object> treeItem = param.getValue();
                if (treeItem == null)
                {
                    return null;
                }

                Object value = treeItem.getValue();
                if (!(value instanceof InfoWrapper infoWrapper))
                {
                    return null;
                }

                String safeFolderName = infoWrapper.getSafeFolderWrapper().getFolderName();

                TreeItem<Object> parentItem = treeItem.getParent();
                if (parentItem == null)
                {
                    return null;
                }

                Object parentValue = parentItem.getValue();
                if (!(parentValue instanceof Job job))
                {
                    return null;
                }

                java.nio.file.Path backupPath = job.getBackupPath();
                if (backupPath == null || safeFolderName == null)
                {
                    return null;
                }

                java.nio.file.Path fullZipPath = backupPath.resolve(safeFolderName);

                // Metadaten nur einmal pro ZIP lesen/cachen
                ZipCommentMeta meta = zipMetaCache.computeIfAbsent(fullZipPath,
                        p -> readMetaFromZip(p, tableLogger).orElse(null));

                if (meta == null)
                {
                    return null;
                }

                return new SimpleStringProperty(
                        Objects.nonNull(meta.odsVersion()) ? meta.odsVersion() : ""
                );
            }
            catch (Exception e)
            {
                // Any exception is shown in a snackbar and printed, and the cell is left blank.
                Snackbar.showMessage("Fehler beim Lesen der ODS-Version: " + e.getMessage(), 5000, Snackbar.SnackbarType.ERROR, PrimaryStage.instance, 0.0833);
                e.printStackTrace();
                return null;
            }
        });

        //noinspection unchecked
        getColumns().setAll(new TreeTableColumn[]{pathColumn, nameColumn, descriptionColumn, dateColumn, safeFolderColumn, productColumn, tenantColumn, odsColumn, actionColumn});

        // The constrained policy spreads the table width over all columns; the date and action
        // columns are kept at a fixed size through setResizable(false).
        setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        // Tooltips repeat the full cell text, so truncated paths and names can still be read.
        installPathTooltipCellFactory(pathColumn);
        installTooltipCellFactory(nameColumn);
        installTooltipCellFactory(descriptionColumn);
        installTooltipCellFactory(dateColumn);
        installTooltipCellFactory(safeFolderColumn);
        installTooltipCellFactory(productColumn);
        installTooltipCellFactory(tenantColumn);
        installTooltipCellFactory(odsColumn);

        // Hidden placeholder root; setShowRoot(false) below hides it after the first fill.
        setRoot(new TreeItem<>(null));

        // Listener aktualisieren
        DataProvider.getData().getJobs().addListener((ListChangeListener<Object>) c ->
        {
            // Adds a row for each new job unless a row with the same id already exists.
            // createJobTreeItem returns null when the job is filtered out or has no matching zip,
            // and then no row is added. A replace change reports wasAdded, so only the added
            // branch runs for it.
            while (c.next())
            {
                if (c.wasAdded())
                {
                    for (Object added : c.getAddedSubList())
                    {
                        Job job = (Job) added;
                        TreeItem<Object> existingJobItem = findJobTreeItemById(job.getId());
                        if (existingJobItem == null)
                        {
                            TreeItem<Object> newJobItem = createJobTreeItem(job);
                            if (newJobItem != null)
                            {
                                getRoot().getChildren().add(newJobItem);
                            }
                        }
                    }
                }
                else if (c.wasRemoved())
                {
                    // Removed jobs are matched by identity in removeJobFromTree, so the removed
                    // instance must be the same object that its row holds.
                    for (Object removed : c.getRemoved())
                    {
                        Job job = (Job) removed;
                        removeJobFromTree(job);
                    }
                }
            }
        });

        // Listener aktualisieren für Imports
        DataProvider.getData().getArchives().addListener((ListChangeListener<Object>) c ->
        {
            // Re-adding an archive first drops existing Import-Job rows for that path and then
            // imports it again. createBackupFromArchive clears the archive list when it finishes,
            // which fires this listener once more with removals.
            while (c.next())
            {
                if (c.wasAdded())
                {
                    for (Object added : c.getAddedSubList())
                    {
                        Path archive = (Path) added;
                        removeBackupFromTree(archive);
                        createBackupFromArchive(archive);
                    }
                }
                else if (c.wasRemoved())
                {
                    for (Object removed : c.getRemoved())
                    {
                        Path archive = (Path) removed;
                        removeBackupFromTree(archive);
                    }
                }
            }
        });


        // Listener für zur Laufzeit erstellte Backups
        DataProvider.getRuntimeBackups().addListener((ListChangeListener<Object>) c ->
        {
            // Only added entries are handled; each one is a path string to a zip. A zip is
            // attached only when its comment parses and its JobID, product name and tenant name
            // all match an existing job row; otherwise it is skipped without a message.
            while (c.next())
            {
                if (c.wasAdded())
                {
                    for (Object added : c.getAddedSubList())
                    {
                        String neuerPfadStr = (String) added;
                        java.nio.file.Path pfad = java.nio.file.Path.of(neuerPfadStr);
                        String fileName = pfad.getFileName().toString();

                        // Metadaten aus ZIP-Kommentar lesen
                        Optional<ZipCommentMeta> metaOpt = readMetaFromZip(pfad, tableLogger);
                        if (metaOpt.isEmpty())
                            continue;

                        ZipCommentMeta meta = metaOpt.get();

                        // Existierenden Job per ID suchen
                        TreeItem<Object> jobItem = findJobTreeItemById(meta.jobId());
                        if (jobItem == null)
                            continue;

                        // findJobTreeItemById returns only rows whose value is a Job, so this cast
                        // holds.
                        Job zugehoerigerJob = (Job) jobItem.getValue();

                        // Passendes Produkt/Mandant ermitteln
                        for (Product p : zugehoerigerJob.getProducts())
                        {
                            //noinspection SuspiciousMethodCalls
                            if (!p.getName().equals(meta.productName()))
                                continue;

                            // Every tenant with a matching name gets its own row, so duplicate
                            // tenant names within a product produce duplicate rows for one zip.
                            for (Tenant t : p.getTenants())
                            {
                                //noinspection SuspiciousMethodCalls
                                if (!t.getName().equals(meta.tenantName()))
                                    continue;

                                // Tree-Item hinzufügen
                                TreeItem<Object> infoItem = new TreeItem<>(
                                        new InfoWrapper(new TenantWrapper(p, t), new SafeFolderWrapper(fileName))
                                );
                                jobItem.getChildren().add(infoItem);

                                // Cache direkt füllen
                                zipMetaCache.put(pfad, meta);
                            }
                        }
                    }
                }
            }
        });


        // The initial fill runs after the listeners are attached, so jobs added later arrive
        // through the jobs listener.
        updateTreeItems(DataProvider.getData().getJobs());
        setShowRoot(false);

        // Each filter change clears the tree and rescans every backup folder through
        // createJobTreeItem.
        startingDateFilter.addListener((obs, oldVal, newVal) -> updateTreeItems(DataProvider.getData().getJobs()));
        endingDateFilter.addListener((obs, oldVal, newVal) -> updateTreeItems(DataProvider.getData().getJobs()));
        productFilter.addListener((obs, oldVal, newVal) -> updateTreeItems(DataProvider.getData().getJobs()));


        getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) ->
        {
            // Job rows are ignored. Child rows are only ever added under Job items, so the parent
            // cast holds for any InfoWrapper row.
            if (newSelection != null && newSelection.getValue() instanceof InfoWrapper)
            {
                selectedJob.set((Job) newSelection.getParent().getValue());
                nameProperty.set(((InfoWrapper) newSelection.getValue()).getSafeFolderWrapper().getFolderName());
                selectedProduct.set(((InfoWrapper) newSelection.getValue()).getTenantWrapper().getProduct());
                selectedTenant.set(((InfoWrapper) newSelection.getValue()).getTenantWrapper().getTenant());
            }
        });

    }

    private static Logger tableLogger;

    /**
     * Cells show the text together with a wrapping tooltip at most 400 wide. The tooltip is
     * created once per cell and reused as the cell is recycled for other rows. Empty cells, null
     * items and empty strings clear both the text and the tooltip.
     */
    private static void installTooltipCellFactory(TreeTableColumn<Object, String> column)
    {
        column.setCellFactory(col -> new TreeTableCell<>()
        {
            @Override
            protected void updateItem(String item, boolean empty)
            {
                super.updateItem(item, empty);
                if (empty || item == null || item.isEmpty())
                {
                    setText(null);
                    setTooltip(null);
                }
                else
                {
                    setText(item);
                    Tooltip tooltip = getTooltip();
                    if (tooltip == null)
                    {
                        tooltip = new Tooltip();
                        tooltip.setWrapText(true);
                        tooltip.setMaxWidth(400);
                        setTooltip(tooltip);
                    }
                    tooltip.setText(item);
                }
            }
        });
    }

    /**
     * Works like installTooltipCellFactory but for Path values, using the path's toString for both
     * text and tooltip; only empty cells and null paths are cleared.
     */
    private static void installPathTooltipCellFactory(TreeTableColumn<Object, Path> column)
    {
        column.setCellFactory(col -> new TreeTableCell<>()
        {
            @Override
            protected void updateItem(Path item, boolean empty)
            {
                super.updateItem(item, empty);
                if (empty || item == null)
                {
                    setText(null);
                    setTooltip(null);
                }
                else
                {
                    String text = item.toString();
                    setText(text);
                    Tooltip tooltip = getTooltip();
                    if (tooltip == null)
                    {
                        tooltip = new Tooltip();
                        tooltip.setWrapText(true);
                        tooltip.setMaxWidth(400);
                        setTooltip(tooltip);
                    }
                    tooltip.setText(text);
                }
            }
        });
    }

    /**
     * Removes every top-level row named Import-Job whose job backup path equals the given path;
     * all other rows are left untouched.
     */
    public void removeBackupFromTree(Path archiv)
    {
        for (TreeItem<Object> jobItem : findJobTreeItems("Import-Job", archiv))
        {
            if (jobItem != null)
            {
                getRoot().getChildren().remove(jobItem);
            }
        }
    }

    /**
     * Imports one zip as a temporary job. Only paths ending in lower-case .zip are handled;
     * anything else is ignored without changing lastImportAborted. Product and tenant come from
     * the zip comment, else from the user, else from placeholder texts. The job is registered as a
     * runtime job and shown before the path dialog opens, and all of that is undone if the tenant
     * still has no alternative path afterwards.
     */
    private void createBackupFromArchive(Path zipFilePath)
    {
        if (zipFilePath != null && zipFilePath.toString().endsWith(".zip"))
        {
            lastImportAborted = false;

            try
            {
                String zipFileName = zipFilePath.getFileName().toString();

                String productName;
                String tenantName;

                Optional<ZipCommentMeta> metaOpt = readMetaFromZip(zipFilePath, tableLogger);
                TreeItem<Object> jobItem = null;

                if (metaOpt.isPresent())
                {
                    // Blank or missing names fall back to placeholder text, so the tree never
                    // shows an empty product or tenant for an import.
                    productName = Optional.ofNullable(metaOpt.get().productName())
                            .filter(s -> !s.isBlank()).orElse("Kein Produktname angegeben");
                    tenantName = Optional.ofNullable(metaOpt.get().tenantName())
                            .filter(s -> !s.isBlank()).orElse("Kein Mandantenname angegeben");

                    // In den Cache legen für spätere ODS-Anzeige
                    zipMetaCache.put(zipFilePath, metaOpt.get());
                }
                else
                {
                    // Fallback: Benutzer fragen
                    Optional<Pair<String, String>> result = promptForProductAndTenant(zipFileName);
                    if (result.isEmpty())
                    {
                        productName = "Kein Produktname angegeben";
                        tenantName = "Kein Mandantenname angegeben";
                    }
                    else
                    {
                        productName = result.get().getKey();
                        tenantName = result.get().getValue();
                    }
                }

                // Neuen Job im Table/DataProvider anlegen
                Job newJob = new Job();
                newJob.nameProperty().set("Import-Job");
                newJob.descriptionProperty().set("Import-Jobs sind temporär!");
                newJob.setImportZipFileName(zipFileName);
                // The backup path is the folder that holds the zip, not the zip itself; the ODS
                // column resolves the zip name against this folder.
                newJob.backupPathProperty().set(zipFilePath.getParent());

                Product newProduct = new Product();
                newProduct.setName(productName);

                Tenant newTenant = new Tenant();
                newTenant.setName(tenantName);
                newTenant.setFolderMode(FolderMode.ALL);

                // ZIP-Inhalt einlesen und DB-Pfade erzeugen
                List<Database> databases = new ArrayList<>();

                // The zip is opened a second time to list its entries. If this throws an
                // IOException, nothing below is registered and the catch reports the import as
                // aborted.
                try (ZipFile zip = new ZipFile(zipFilePath.toFile()))
                {
                    for (FileHeader fileHeader : zip.getFileHeaders())
                    {
                        if (fileHeader.getFileName().toLowerCase().endsWith("_neu.fdb"))
                        {
                            // Database paths point into a folder named like the zip without its
                            // ".zip" text. For example, "D:/b/x.zip" with an entry "a_neu.fdb" gives
                            // "D:/b/x/a_neu.fdb". Only entries ending in _neu.fdb (the copies
                            // backups write), in any letter case, become databases.
                            String basePath = zipFilePath.toString().replace(".zip", "");

                            Database db = new Database();
                            db.setNameProperty(fileHeader.getFileName());
                            db.setPathProperty(Path.of(basePath + "/" + fileHeader.getFileName()));
                            db.setBackupProperty(true);
                            databases.add(db);
                        }
                    }
                }

                // Builds exactly one product holding exactly one tenant with its databases.
                // updateTreeItems relies on this shape when it reads product 0 and tenant 0 of
                // each runtime job.
                newTenant.getDatabases().addAll(databases);
                newProduct.getTenants().add(newTenant);
                newJob.getProducts().add(newProduct);

                // The runtime job and its file name are registered together, which keeps the two
                // lists aligned by position for updateTreeItems.
                DataProvider.addRuntimeJob(newJob);
                jobItem = createImportTreeItem(newJob, zipFileName);

                zipFileNameList.add(zipFileName);

                if (jobItem != null)
                {
                    getRoot().getChildren().add(jobItem);
                }

                // showAndWait blocks until the dialog closes. The dialog receives the new tenant,
                // and the tenant's alternative path is checked right after it closes.
                EditPathView altRestoreView = new EditPathView();
                altRestoreView.tenantProperty().set(newTenant);
                altRestoreView.showAndWait();
                // Clearing the list fires the archives listener with removals, which calls
                // removeBackupFromTree for this path.
                DataProvider.getData().getArchives().clear();

                // No alternative path is treated as a cancel: the runtime job, its row and its
                // file name are removed again, and the abort flag is set.
                if (newTenant.getAltPath() == null)
                {
                    DataProvider.removeRuntimeJob(newJob);
                    removeJobFromTree(newJob);
                    zipFileNameList.remove(zipFileName);
                    lastImportAborted = true;

                    Snackbar.showMessage("Import abgebrochen", 3000, Snackbar.SnackbarType.INFO, PrimaryStage.instance, 0.0833);
                }
            }
            catch (IOException e)
            {
                // An unreadable zip counts as an aborted import.
                e.printStackTrace();
                lastImportAborted = true;
                Snackbar.showMessage("Import abgebrochen: " + e.getMessage(), 5000, Snackbar.SnackbarType.ERROR, PrimaryStage.instance, 0.0833);
            }
        }
    }

    /**
     * Builds a job row with one child per zip in the job's backup folder whose comment names this
     * job's id and a product and tenant that match by exact name. Returns null when the filters
     * hide the job, when the folder is unset or missing, or when no zip matched, so a job without
     * backups never appears.
     */
    private TreeItem<Object> createJobTreeItem(Job job)
    {
        if (!isJobVisible(job))
        {
            return null;
        }

        TreeItem<Object> jobItem = new TreeItem<>(job);
        java.nio.file.Path backupDir = job.getBackupPath();

        if (backupDir != null && Files.exists(backupDir))
        {
            try (Stream<java.nio.file.Path> paths = Files.list(backupDir))
            {
                // Only direct entries of the folder are listed, and the extension check ignores
                // case, so a file named X.ZIP is read too.
                paths.filter(path -> path.toString().toLowerCase().endsWith(".zip"))
                        .forEach(zipFilePath ->
                        {
                            // ZIP-Metadaten auslesen
                            Optional<ZipCommentMeta> metaOpt = readMetaFromZip(zipFilePath, tableLogger);
                            if (metaOpt.isEmpty())
                            {
                                return;
                            }
                            // The id check keeps zips of other jobs that share the same folder out
                            // of this row.
                            ZipCommentMeta meta = metaOpt.get();

                            // nur passende Jobs berücksichtigen
                            if (meta.jobId() != job.getId())
                            {
                                return;
                            }

                            // passende Produkte/Mandanten hinzufügen
                            for (Product prod : job.getProducts())
                            {
                                if (!prod.getName().equals(meta.productName()))
                                {
                                    continue;
                                }
                                for (Tenant ten : prod.getTenants())
                                {
                                    if (!ten.getName().equals(meta.tenantName()))
                                    {
                                        continue;
                                    }

                                    // Each matching product and tenant pair gets its own child row
                                    // for the same zip.
                                    String zipFileName = zipFilePath.getFileName().toString();
                                    // Tree-Item hinzufügen
                                    TreeItem<Object> infoItem = new TreeItem<>(
                                            new InfoWrapper(new TenantWrapper(prod, ten),
                                                    new SafeFolderWrapper(zipFileName))
                                    );
                                    jobItem.getChildren().add(infoItem);

                                    // Cache füllen für spätere Zugriffe
                                    zipMetaCache.put(zipFilePath, meta);
                                }
                            }
                        });
            }
            catch (IOException e)
            {
                // A listing error keeps whatever children were added before it; the row is still
                // returned if it has at least one child.
                e.printStackTrace();
            }

            return jobItem.getChildren().isEmpty() ? null : jobItem;
        }

        return null;
    }


    /**
     * Unlike createJobTreeItem, this reads no zip and adds one child per product and tenant of the
     * job, all pointing at the given file name. The row is returned even without children; it is
     * null only when the filters hide the job.
     */
    private TreeItem<Object> createImportTreeItem(Job job, String fileName)
    {
        if (!isJobVisible(job))
        {
            return null;
        }

        TreeItem<Object> jobItem = new TreeItem<>(job);

        if (Objects.nonNull(job.getBackupPath()))
        {
            for (Product product : job.getProducts())
            {
                for (Tenant tenant : product.getTenants())
                {
                    TreeItem<Object> infoItem = new TreeItem<>(
                            new InfoWrapper(new TenantWrapper(product, tenant),
                                    new SafeFolderWrapper(fileName))
                    );
                    jobItem.getChildren().add(infoItem);
                }
            }
        }

        return jobItem;
    }


    /**
     * Compares by identity and removes the first match only, returning at once so the loop does
     * not continue over a list it has just changed.
     */
    private void removeJobFromTree(Job jobToRemove)
    {
        TreeItem<Object> root = getRoot();

        for (TreeItem<Object> jobItem : root.getChildren())
        {
            if (jobItem.getValue() instanceof Job)
            {
                if (jobItem.getValue() == jobToRemove)
                {
                    root.getChildren().remove(jobItem);
                    return;
                }
            }
        }
    }

    /**
     * Returns the first top-level job row whose name equals jobName exactly. Jobs with null names
     * are skipped, and null is returned when nothing matches.
     */
    public TreeItem<Object> findJobTreeItem(String jobName)
    {
        for (TreeItem<Object> child : getRoot().getChildren())
        {
            if (child.getValue() instanceof Job job)
            {
                if (Objects.nonNull(job.getName()))
                {
                    if (job.getName().equals(jobName))
                    {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects all rows that match both the name and the backup path. The result is an empty list,
     * never null, when nothing matches.
     */
    public List<TreeItem<Object>> findJobTreeItems(String jobName, Path archiv)
    {
        List<TreeItem<Object>> list = new ArrayList<>();
        for (TreeItem<Object> child : getRoot().getChildren())
        {
            if (child.getValue() instanceof Job job)
            {
                if (Objects.nonNull(job.getName()))
                {
                    if (job.getName().equals(jobName) && job.getBackupPath().equals(archiv))
                    {
                        list.add(child);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Searches top-level rows only and returns the first one with this id, or null.
     */
    public TreeItem<Object> findJobTreeItemById(int jobId)
    {
        for (TreeItem<Object> child : getRoot().getChildren())
        {
            if (child.getValue() instanceof Job job)
            {
                if (job.getId() == jobId)
                {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Clears the tree and rebuilds it: first the configured jobs through createJobTreeItem, which
     * applies the filters and scans each backup folder, then every runtime job. Runtime jobs are
     * added without any filter check.
     */
    public void updateTreeItems(List<Job> jobs)
    {
        TreeItem<Object> root = getRoot();
        root.getChildren().clear();
        for (Job job : jobs)
        {
            TreeItem<Object> jobItem = createJobTreeItem(job);
            if (jobItem != null)
            {
                root.getChildren().add(jobItem);
            }
        }

        // The count-th runtime job is paired with the count-th entry of zipFileNameList, and each
        // runtime job must have at least one product with at least one tenant, of which only the
        // first pair is used. For example, runtime jobs [A, B] and names [a.zip, b.zip] give A the
        // name a.zip and B the name b.zip.
        int count = 0;
        for (Job job : DataProvider.getRuntimeJobs())
        {
            TreeItem<Object> jobItem = new TreeItem<>(job);
            TreeItem<Object> infoItem = new TreeItem<>(
                    new InfoWrapper(new TenantWrapper(job.getProducts().get(0), job.getProducts().get(0).getTenants().get(0)),
                            new SafeFolderWrapper(zipFileNameList.get(count++)))
            );
            jobItem.getChildren().add(infoItem);
            if (jobItem != null)
            {
                root.getChildren().add(jobItem);
            }
        }
    }

    /**
     * Keeps the existing row object and swaps in freshly built children. When the job is now
     * filtered out or has no matching zips, the row is left with no children.
     */
    private void updateJobTreeItem(TreeItem<Object> jobItem, Job job)
    {
        jobItem.setValue(job);
        jobItem.getChildren().clear();
        TreeItem<Object> newJobItem = createJobTreeItem(job);
        if (newJobItem != null)
        {
            jobItem.getChildren().addAll(newJobItem.getChildren());
        }
    }

    /**
     * A job is hidden when its last start lies before the start filter, when its last finish lies
     * after the end filter, or when no product name contains the product filter text. Dates are
     * compared by day only, so a job started on the filter's own day at any time is kept. A null
     * filter or a null job timestamp skips that check.
     */
    private boolean isJobVisible(Job job)
    {
        LocalDate startDate = null;
        LocalDate endDate = null;
        if (job.getLastStarted() != null)
        {
            // Stored timestamps must match Constants.DD_MM_YYYY_HH_MM_SS; any other format throws
            // DateTimeParseException out of the visibility check.
            startDate = LocalDateTime.parse(job.getLastStarted(), Constants.DD_MM_YYYY_HH_MM_SS).toLocalDate();
        }
        if (job.getLastFinished() != null)
        {
            endDate = LocalDateTime.parse(job.getLastFinished(), Constants.DD_MM_YYYY_HH_MM_SS).toLocalDate();
        }
        if (startingDateFilter.get() != null && job.getLastStarted() != null && startDate.isBefore(startingDateFilter.get()))
        {
            return false;
        }
        if (endingDateFilter.get() != null && job.getLastFinished() != null && endDate.isAfter(endingDateFilter.get()))
        {
            return false;
        }
        // A null or empty product filter shows all jobs. Otherwise a case-sensitive substring
        // match is used, so the filter "ab" matches a product named "xaby" but not one named "AB".
        return productFilter.get() == null || productFilter.get().isEmpty() || job.getProducts().stream().anyMatch(product -> product.getName().contains(productFilter.get()));
    }

    public ObjectProperty<LocalDate> startingDateFilterProperty()
    {
        return startingDateFilter;
    }

    public ObjectProperty<LocalDate> endingDateFilterProperty()
    {
        return endingDateFilter;
    }

    public ObjectProperty<String> productFilterProperty()
    {
        return productFilter;
    }

    public ObjectProperty<Job> selectedJobProperty()
    {
        return selectedJob;
    }

    public StringProperty nameProperty()
    {
        return nameProperty;
    }

    public ObjectProperty<Product> selectedProductProperty()
    {
        return selectedProduct;
    }

    public ObjectProperty<Tenant> selectedTenantProperty()
    {
        return selectedTenant;
    }

    /**
     * Returns the first table built, or null before any table exists.
     */
    public static RestoreTable getInstance()
    {
        return instance;
    }
}
