/*
 * A small window that lists the archive folders known for restoring and lets the user add one
 * through a folder chooser. The list starts from RestoreOverview's shared temporary path list. A
 * newly chosen folder is appended to the dialog list, to that shared list and to the persisted
 * archive list, and the data store is then saved.
 */
package de.torrono.backup.app.restore;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.stages.ApplicationStage;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.utils.Utils;

import java.io.File;
import java.nio.file.Path;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class ImportDialog extends ApplicationStage {

    private final ListView<Path> archiveList;
    private final Button addButton;
    private final Button closeButton;
    private final HBox buttonBox;
    private final VBox paneBox;


    public ImportDialog() {
        setTitle("Archive");

        archiveList = new ListView<>();
        archiveList.getItems().addAll(RestoreOverview.getTempoPathList());

        addButton = new Button("Hinzufügen", new FontIcon(Material2AL.ADD));
        // After choosing, the dialog stays open only when RestoreTable reports the last import as
        // aborted; otherwise it closes.
        addButton.setOnAction(e -> {
            choosePath();
            if (RestoreTable.wasLastImportAborted()) {
            } else {
                close();
            }
        });

        closeButton = new Button("Schließen", new FontIcon(Material2AL.EXIT_TO_APP));
        closeButton.setOnAction(e -> close());

        buttonBox = new HBox(addButton, closeButton);
        buttonBox.setSpacing(5);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setPadding(UIConstants.PADDING_0_0_5_0);

        paneBox = new VBox(archiveList, buttonBox);
        paneBox.setSpacing(5);


        setScene(new Scene(paneBox, 400, 400));
    }

    private void choosePath() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Ordner");

        // Starts the chooser in the folder remembered under this class's name, and the save below
        // updates that folder.
        Utils.setLastOpenedFolder(directoryChooser, getClass().getName());
        // showDialog returns null on cancel, and String.valueOf turns that into the text "null",
        // which the check below catches.
        File selectedPath = new File(String.valueOf(directoryChooser.showDialog(getScene().getWindow())));

        // Folders already in the list are skipped, so no path is stored twice.
        if ( !archiveList.getItems().contains(selectedPath.toPath())) {

            if ( selectedPath.toString().equals("null") )
                return;

            Utils.saveLastOpenedFolder(getClass().getName(), selectedPath, true);
            archiveList.getItems().add(selectedPath.toPath());
            RestoreOverview.getTempoPathList().add(selectedPath.toPath());
            DataProvider.getData().getArchives().add(selectedPath.toPath());
            // Writes the data store after each addition rather than when the dialog closes.
            DataProvider.saveToDataStore();
        }
    }

}
