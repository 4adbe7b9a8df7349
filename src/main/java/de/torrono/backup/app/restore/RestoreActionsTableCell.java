/*
 * Supplies the actions column of a tree table whose top rows hold Job objects and whose child rows
 * hold Wrapper.InfoWrapper entries, one backup each. A Job row gets a button that swaps the given
 * parent pane's content for a RestoreAdvancedView of that job. A backup row gets buttons to open
 * its folder in the system file browser and to delete it after a yes/no prompt. Both backup
 * actions find the owning job through the row's parent tree item, and deletion removes the row
 * from the table once the delete call does not throw.
 */
package de.torrono.backup.app.restore;

import de.torrono.backup.app.restore.views.RestoreAdvancedView;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.app.ui.stages.PrimaryStage;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class RestoreActionsTableCell extends TreeTableCell<Object, Object> {

    private final HBox viewBox;
    private final Button viewButton;
    private final HBox deleteBox;
    private final Button deleteButton;

    /**
     * parent is the pane whose children are replaced when a job is opened; table is used to find
     * and remove a deleted row.
     */
    public RestoreActionsTableCell(VBox parent, TreeTableView<Object> table) {

        this.setPadding(Insets.EMPTY);

        // The buttons are built once per cell and reused, because JavaFX recycles cells across
        // rows as the table scrolls.
        this.viewButton = new Button(null, new FontIcon(Material2AL.ARROW_FORWARD));
        viewButton.setTooltip(new Tooltip("Detaillierte Ansicht der Backups"));
        viewButton.getStyleClass().addAll("flat");
        viewButton.setOnAction((e) -> {
            // The cast holds because viewBox is only shown on rows whose item is a Job.
            RestoreAdvancedView overview = new RestoreAdvancedView(parent, (Job) getItem());
            // Clearing first makes the advanced view the parent's only child, and the vertical
            // grow lets it fill the pane.
            parent.getChildren().clear();
            parent.getChildren().add(overview);
            VBox.setVgrow(overview, Priority.ALWAYS);
        });
        this.deleteButton = new Button(null, new FontIcon(Material2AL.DELETE));
        deleteButton.setTooltip(new Tooltip("Löschen dieses Backups"));
        deleteButton.getStyleClass().addAll("flat");
        deleteButton.setOnAction((e) -> {
            Alert alert = UIUtils.createAlert(Alert.AlertType.INFORMATION, null, "Sind Sie sicher das Sie das Backup löschen wollen?", "Das Backup wird unwiderruflich gelöscht.", ButtonType.YES, ButtonType.NO);
            alert.initOwner(getScene().getWindow());
            // showAndWait blocks until the alert closes; the Optional is empty when the alert is
            // dismissed without a button, and then nothing happens.
            Optional<ButtonType> res = alert.showAndWait();
            res.ifPresent(
                    (r) -> {
                        if (r == ButtonType.YES) {
                            findAndDelete(table);
                        } else {
                            System.out.println("Abgebrochen");
                        }
                    });
        });
        this.viewBox = new HBox();
        this.viewBox.setAlignment(Pos.CENTER);

        this.viewBox.getChildren().setAll(viewButton);

        Button openArchive = new Button(null ,new FontIcon(Material2AL.FOLDER_OPEN));
        openArchive.getStyleClass().addAll("flat");
        openArchive.setTooltip(new Tooltip("Im Dateiexplorer öffnen"));
        openArchive.setOnAction(ae -> {
            Object currentItem = getItem();
            // Only backup rows carry this button, but the check also covers a cell that was reused
            // for another item since it was drawn.
            if (!(currentItem instanceof Wrapper.InfoWrapper info)) {
                return;
            }

            TreeItem<Object> rowItem = getTableRow().getTreeItem();
            TreeItem<Object> parentItem = rowItem.getParent();

            // A root-level row has no parent job, so there is no backup path to open.
            if (parentItem == null) return;

            Object parentValue = parentItem.getValue();
            if (!(parentValue instanceof Job parentJob)) return;

            Path backupPath = parentJob.getBackupPath();
            String folderName = info.getSafeFolderWrapper().getFolderName();

            // For example, a job backup path /data/backups and folder name run1 give
            // /data/backups/run1.
            File target = backupPath.resolve(folderName).toFile();

            // Off the JavaFX thread: there Desktop.open blocks the window for good off Windows.
            new Thread(() -> {
                try {
                    if (target.exists()) {
                        Desktop.getDesktop().open(target);
                    } else {
                        // When the backup folder no longer exists, the job's backup directory is
                        // opened instead.
                        Desktop.getDesktop().open(target.getParentFile());
                    }
                } catch (IOException ex) {
                    // Snackbar is UI, so the error message is handed back to the JavaFX thread.
                    Platform.runLater(() -> Snackbar.showMessage("Fehler beim Öffnen der Sicherung!", 5000, Snackbar.SnackbarType.ERROR, PrimaryStage.instance, 0.08333));
                }
            }).start();
        });

        this.deleteBox = new HBox(openArchive, deleteButton);

        deleteBox.setAlignment(Pos.CENTER);

        // Shows only the graphic, so the item's own text never appears in the cell.
        this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);

        // A recycled cell must drop the previous row's buttons when it becomes empty.
        if (Objects.isNull(item) || empty) {
            this.setGraphic(null);
            return;
        }

        if (item instanceof Job) {
            this.setGraphic(this.viewBox);
        } else if (item instanceof Wrapper.InfoWrapper) {
            TreeItem<Object> parentItem = getTableRow().getTreeItem().getParent();
            if ( parentItem != null && parentItem.getValue() instanceof Job parentJob) {
                // Set in both branches because a reused cell may still hold the disabled state
                // from an earlier row; backups under a job named Import-Job cannot be deleted
                // here.
                if ( "Import-Job".equals(parentJob.getName()) ) {
                    deleteButton.setDisable(true);
                } else {
                    deleteButton.setDisable(false);
                }
            }
            this.setGraphic(this.deleteBox);
        }
    }

    /**
     * Matches the current row's job and its product and tenant name, deletes the backup under
     * that job's backup path and, once it is gone, removes the clicked row from the second tree
     * level.
     */
    private void findAndDelete(TreeTableView<Object> table) {
        for (Job job : DataProvider.getData().getJobs()) {
            for (Product product : job.getProducts()) {
                for (Tenant tenant : product.getTenants()) {
                    // A match needs the row's parent item to be this very job object, and the
                    // backup's product and tenant names to equal those of the loop's product and
                    // tenant.
                    if (getTableRow().getTreeItem().getParent().getValue() == job &&
                            ((Wrapper.InfoWrapper) this.getItem()).getTenantWrapper().getProduct().getName().equals(product.getName()) &&
                            ((Wrapper.InfoWrapper) this.getItem()).getTenantWrapper().getTenant().getName().equals(tenant.getName())) {
                        // The folder name is joined to the backup path with "/". A backup that
                        // cannot be deleted keeps its row and shows a message.
                        String path = job.getBackupPath() + "/" + ((Wrapper.InfoWrapper) this.getItem()).getSafeFolderWrapper().getFolderName();
                        try {
                            Files.deleteIfExists(Path.of(path));
                        } catch (IOException ex) {
                            Snackbar.showMessage("Fehler beim Löschen der Sicherung!", 5000, Snackbar.SnackbarType.ERROR, PrimaryStage.instance, 0.08333);
                            return;
                        }
                        // Scans every second-level item and removes the one that is this row's
                        // tree item; the return ends the whole method after the first removal.
                        for (TreeItem<Object> item : table.getRoot().getChildren()) {
                            for (TreeItem<Object> childItem : item.getChildren()) {
                                if (childItem.getValue() instanceof Wrapper.InfoWrapper infoWrapper) {
                                    String currentProductName = infoWrapper.getTenantWrapper().getProduct().getName();
                                    String currentTenantName = infoWrapper.getTenantWrapper().getTenant().getName();

                                    if (childItem == getTableRow().getTreeItem() && currentProductName.equals(product.getName()) &&
                                            currentTenantName.equals(tenant.getName())) {
                                                item.getChildren().remove(childItem);
                                                return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
