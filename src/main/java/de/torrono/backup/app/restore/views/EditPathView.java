/*
 * Shows a window where the user views a tenant's current restore path (read-only) and sets an
 * alternative path, by typing it or picking a folder. The caller must set the Tenant through
 * tenantProperty() before the user presses Ok, because the Ok handler reads and changes that
 * tenant. A listener copies the tenant's paths into the two text fields. Ok writes the alternative
 * path into the tenant and persists it with DataProvider.saveToDataStore(). An empty field
 * triggers a confirmation, and only its YES clears the stored path. Cancel asks before closing and
 * never saves.
 */
package de.torrono.backup.app.restore.views;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.UIUtils;
import de.torrono.backup.app.ui.stages.ApplicationStage;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.Utils;

import java.io.File;
import java.nio.file.Path;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class EditPathView extends ApplicationStage {

    private final Text pathText = new Text("Aktueller Zielpfad");
    private final TextField restorePath = new TextField();
    private final Text altPathText = new Text("Neuer Zielpfad");
    private final TextField altRestorePath = new TextField();
    private final Button folderButton = new Button("", new FontIcon(Material2AL.FOLDER));
    private final Button okButton = new Button("Ok", new FontIcon(Material2AL.CHECK));
    private final Button cancelButton = new Button("Abbrechen", new FontIcon(Material2AL.CANCEL));
    private final GridPane gridPane = new GridPane(10.0, 10.0);
    private final HBox buttonBox = new HBox();
    private final VBox paneBox = new VBox();
    private File restorePathFile;

    private final ObjectProperty<Tenant> tenantProperty = new SimpleObjectProperty<>();

    public EditPathView() {
        this.setTitle("Zielpfad anpassen");
        // Disabled so the current path is display-only; only altRestorePath is ever written back
        // to the tenant.
        restorePath.setDisable(true);

        tenantProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // A tenant without a path shows an empty field instead of the text "null".
                restorePath.setText(null == newValue.getPath() ? "" : newValue.getPath().toString());
                if(newValue.getAltPath() != null) {
                    altRestorePath.setText(newValue.getAltPath().toString());
                }
            }
        });

        folderButton.setOnAction(e -> choosePath());
        gridPane.addRow(0, pathText, restorePath);
        // The folder button sits in a third column of row 1, so row 0 leaves that cell empty.
        gridPane.addRow(1, altPathText, altRestorePath, folderButton);
        gridPane.setAlignment(Pos.CENTER);
        gridPane.setPadding(UIConstants.PADDING_10);
        // Lets the path fields take the extra width of the 500-pixel-wide scene.
        GridPane.setHgrow(restorePath, Priority.ALWAYS);

        okButton.setOnAction(e -> {
            final Tenant tenant = tenantProperty.get();
            // A non-empty entry is parsed and saved here, before the empty check below, so the
            // else branch only closes the window. Path.of throws InvalidPathException for a string
            // the file system rejects, and then the window stays open.
            if(!altRestorePath.getText().isEmpty() && altRestorePath.getText() != null){
                final Path altPath = Path.of(altRestorePath.getText());
                tenant.setAltPath(altPath);
                DataProvider.saveToDataStore();
            }
            // With an empty field the alternative path is cleared and saved only on YES, which
            // also closes the window.
            if(altRestorePath.getText().isEmpty()){
                Alert restoreAlert = UIUtils.createAlert(Alert.AlertType.WARNING,"Zielpfad festlegen?", "Wollen Sie, das einen leeren Zielpfad anlegen?", "Sofern noch kein Zielpfad festgelegt war, muss zwingend ein Pfad angegeben werden!\nOhne diesen kann eine erfolgreiche Datenwiederherstellung nicht gewährleistet werden.", ButtonType.YES,ButtonType.NO);

                // If the user answers NO or dismisses the alert, nothing is saved and the window
                // stays open.
                restoreAlert.showAndWait().ifPresent(r -> {
                    if (r == ButtonType.YES){
                    tenantProperty.get().setAltPath(null);
                    DataProvider.saveToDataStore();
                    this.close();
                    }
                });

            }else{
                this.close();
            }
        });

        // Cancel never touches the tenant; YES only closes, and NO keeps the window open.
        cancelButton.setOnAction(e ->{
            Alert restoreAlert = UIUtils.createAlert(Alert.AlertType.WARNING,"Zielpfad festlegen?", "Wollen Sie, das Anlegen eines Zielpfades abbrechen?", "Wenn Sie ohne einen Zielpfad fortfahren kann die Datenwiederherstellung nicht durchgeführt werden.", ButtonType.YES,ButtonType.NO);

            restoreAlert.showAndWait().ifPresent(r -> {
                if (r == ButtonType.YES){
                    this.close();
                }
            });
        });

        // Stage.close() does not fire close requests, so this warning appears only when the window
        // is closed from its frame. The event is not consumed, so the window still closes after
        // OK.
        this.setOnCloseRequest(e  ->{
            Alert restoreAlert = UIUtils.createAlert(Alert.AlertType.WARNING,"Keinen neuen Zielpfad festgelegt.", "Sie haben keinen neuen Zielpfad festgelegt", "Sofern nicht schon ein Zielpfad gespeichert war, kann die Datenwiederherstellung nicht durchgeführt werden.\nIn diesen Fall, passen Sie bitte nachträglich den Zielpfad an, um eine erfolgreiche Datenwiederherstellung zu gewährleisten.", ButtonType.OK);
            restoreAlert.showAndWait();
        });

        buttonBox.getChildren().addAll(okButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setSpacing(5);

        paneBox.getChildren().addAll(gridPane, buttonBox);
        paneBox.setSpacing(20);
        this.setScene(new Scene(paneBox,500,200));
    }


    /**
     * The chooser starts in the last folder saved under this class name. A picked folder only
     * fills the text field; it is saved only when Ok is pressed. Cancelling the chooser returns
     * null and leaves the field unchanged.
     */
    public void choosePath(){
        DirectoryChooser directoryChooser = new DirectoryChooser();

        directoryChooser.setTitle("Wähle ein Wiederherstellungsverzeichnis aus");

        Utils.setLastOpenedFolder(directoryChooser, this.getClass().getName());

        restorePathFile = directoryChooser.showDialog(this.getScene().getWindow());

        if (restorePathFile != null) {
            Utils.saveLastOpenedFolder(this.getClass().getName(), restorePathFile, true);
            System.out.println("Selected directory: " + restorePathFile.getAbsolutePath());
            altRestorePath.setText(restorePathFile.getAbsolutePath());
        }

    }

    /**
     * Setting a new Tenant here refills the fields through the listener registered in the
     * constructor.
     */
    public ObjectProperty<Tenant> tenantProperty() {
        return tenantProperty;
    }
}
