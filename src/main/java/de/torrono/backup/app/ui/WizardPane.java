/*
 * Runs a multi-page dialog for creating or editing a backup job. A list of titled pages feeds
 * three areas: a header with the current title and a row of numbered circular buttons, a center
 * that shows the active page's node, and a bottom bar with back, next and, in EDIT mode, save
 * buttons. A single integer index is the shared state, and -1 means no page is shown; the active
 * page, center content, header text, next-button label and each numbered button's highlight are
 * all derived from it. Moving forward, or jumping with a numbered button, runs per-page checks
 * that show modal alerts and block the move when they fail. Finishing rewrites database paths on
 * mapped drives to UNC form, resolves them against the matching server, stores product IPs, then
 * adds or updates the job, persists the data and closes the owning stage.
 */
package de.torrono.backup.app.ui;

import de.torrono.backup.app.job.EmailNotificationPane;
import de.torrono.backup.app.job.JobSettingsPane;
import de.torrono.backup.data.DataProvider;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.utils.PathResolver;
import de.torrono.backup.shared.utils.Utils;

import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;

/**
 * The constructor's mode argument, not modeProperty, decides the bottom-bar layout, backward jumps
 * without validation and whether the job is added or updated.
 */
public class WizardPane extends BorderPane {

    ///////////////////////
    // region Fields
    ///////////////////////
    private final ObservableList<Page> pages = FXCollections.observableArrayList();
    /**
     * Index of the shown page, starting at -1 for none. Every numbered button also writes it
     * through a bidirectional binding.
     */
    private final IntegerProperty activePageIndexProperty;
    /**
     * Derived from the index only, so changing the page list alone does not re-run the lookup. It
     * is null while the index is out of range.
     */
    private final ObservableValue<Page> activePageProperty;
    /**
     * Read through getMode only when numbered buttons are built and when the next button's text
     * and icon are recomputed, so setting it later changes nothing else.
     */
    private final ObjectProperty<WizardMode> modeProperty;

    /**
     * Job model being built or edited. The second page's validation reads its products, and
     * finishing mutates its databases and products before handing it to DataProvider.
     */
    private final Job job;

    private final VBox headerBox;
    private final Label headerText;
    /**
     * Holds alternating separators and numbered buttons, rebuilt whenever the page list changes.
     */
    private final HBox indicatorBox;
    private final Button prevButton;
    private final Button nextButton;
    /**
     * Placed in the bottom bar only in EDIT mode, and removed there while the page at index 3 is
     * shown.
     */
    private final Button saveButton = new Button("Speichern", new FontIcon(Material2MZ.SAVE));
    //endregion

    ///////////////////////
    // region Properties
    ///////////////////////

    public ReadOnlyIntegerProperty activePageIndexProperty() {
        return activePageIndexProperty;
    }
    public int getActivePageIndex() {
        return activePageIndexProperty.get();
    }

    public ObservableValue<Page> activePageProperty() {
        return activePageProperty;
    }
    public Page getActivePage() {
        return activePageProperty.getValue();
    }

    public ObjectProperty<WizardMode> modeProperty() {
        return modeProperty;
    }
    public WizardMode getMode() {
        return modeProperty.getValue();
    }
    public void setMode(WizardMode mode) {
        modeProperty.set(mode);
    }

    /**
     * Out-of-range indexes, including any index while the page list is empty, fall back to -1.
     * That value clears the header title and the center through the derived bindings.
     */
    public void setActivePageIndex(int index) {
        if (index >= 0 && index < pages.size())
            activePageIndexProperty.set(index);
        else
            activePageIndexProperty.set(-1);
    }

    /**
     * Checks only the active page before the wizard moves on or saves, showing a modal alert and
     * returning false when input is incomplete. Index 0 checks the job-settings pane's two text
     * fields and index 1 checks the job model itself. Indexes 2 and 3 always pass, and any other
     * index, including -1, fails without an alert.
     */
    public boolean validatePageInput() {
        switch (activePageIndexProperty.get()) {
            case 0:
                // The check only runs if the node at index 0 really is a JobSettingsPane; any
                // other node there passes.
                var pane = pages.get(activePageIndexProperty.get()).node;
                if (pane instanceof JobSettingsPane) {
                    // A field counts as empty when its text is null or only whitespace, so a field
                    // holding three spaces is rejected like an empty one.
                    boolean isJobNameEmpty = (((JobSettingsPane) pane).getJobNameField().getText() == null || ((JobSettingsPane) pane).getJobNameField().getText().isBlank()), isBackupPathEmpty = (((JobSettingsPane) pane).getBackUpPathField().getText() == null || ((JobSettingsPane) pane).getBackUpPathField().getText().isBlank());
                    // Both-empty is tested first so the user gets one combined message instead of
                    // only the first missing field.
                    if (isJobNameEmpty && isBackupPathEmpty) {
                        var alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Pflichtfelder nicht ausgefüllt", null, "Sie müssen den Jobnamen und den Sicherungspfad vergeben!", ButtonType.OK);
                        alert.initOwner(this.getScene().getWindow());
                        alert.showAndWait();
                        return false;
                    } else if (isJobNameEmpty) {
                        var alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Pflichtfelder nicht ausgefüllt", null, "Sie müssen den Jobnamen vergeben!", ButtonType.OK);
                        alert.initOwner(this.getScene().getWindow());
                        alert.showAndWait();
                        return false;
                    } else if (isBackupPathEmpty) {
                        var alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Pflichtfelder nicht ausgefüllt", null, "Sie müssen den Sicherungspfad vergeben!", ButtonType.OK);
                        alert.initOwner(this.getScene().getWindow());
                        alert.showAndWait();
                        return false;
                    }
                }
                return true;
            case 1:
                String tenantsString = "";
                // Stays false only if the job has no products at all, which the check after the
                // loop rejects.
                boolean productAssigned = false;

                // check every product path and collect tenants with databases lacking a server connection
                for (var product : job.getProducts()) {
                    // Only probes whether the product path combined with the product name can be
                    // turned into a file. The result is discarded, and any exception thrown here
                    // rejects the page.
                    try {
                        product.getPath().resolve(product.getName()).toFile();
                    } catch (Exception ignored) {
                        var alert = UIUtils.createAlert(Alert.AlertType.INFORMATION, "Ungültiger Produkt Pfad", "Der angegebene Produktpfad ist nicht gültig", "Möglicherweise haben Sie nur ein Laufwerk wie zum Beispiel X:\\ angegeben.\nDer Pfad darf nicht direkt in das Produktverzeichnis zeigen!\nBeispiel: X:\\Vendorix\\Produkt", ButtonType.OK);
                        alert.initOwner(this.getScene().getWindow());
                        alert.showAndWait();
                        return false;
                    }
                    productAssigned = true;
                    for (var tenant : product.getTenants()) {
                        // A tenant is listed if any one of its databases has server id 0, which
                        // this check treats as no connection chosen. A tenant without databases is
                        // never listed.
                        boolean isServerAssigned = true;
                        for (var db : tenant.getDatabases()) {
                            if (db.getServerIdProperty() == 0)
                                isServerAssigned = false;
                        }
                        if (!isServerAssigned)
                            tenantsString = tenantsString.concat("%s (%s), %n".formatted(tenant.getName(), product.getName()));
                    }
                }
                // Checked after the loop, so an invalid-path alert, which returns early, takes
                // precedence over this one.
                if (!productAssigned) {
                    var alert = UIUtils.createAlert(Alert.AlertType.INFORMATION, "Kein Produkt ausgewählt!", "Sie haben kein Produkt ausgewählt!", "Es muss mindestens 1 Produkt ausgewählt werden!", ButtonType.OK);
                    alert.initOwner(this.getScene().getWindow());
                    alert.showAndWait();
                    return false;
                }
                if (!tenantsString.isEmpty()) {
                    // Drops the last two characters of the collected text before it is shown.
                    tenantsString = tenantsString.substring(0, tenantsString.length() - 2);
                    // Custom dialog content lets the tenant list appear bold and wrapped between
                    // two plain lines of text.
                    var vBox = new VBox();
                    Label tenants = new Label(tenantsString);
                    tenants.setWrapText(true);
                    tenants.setStyle("-fx-font-weight: bold;");
                    var header = new Text("Sie haben für die Mandanten:");
                    var footer = new Text("keine Verbindung ausgewählt.");
                    vBox.getChildren().setAll(header, tenants, footer);
                    var informationUnselectedServers = UIUtils.createAlert(Alert.AlertType.INFORMATION, "Nicht ausgewählte Verbindungen", null, null, ButtonType.OK);
                    informationUnselectedServers.initOwner(this.getScene().getWindow());
                    informationUnselectedServers.getDialogPane().setContent(vBox);
                    informationUnselectedServers.showAndWait();
                    // Missing connections block the move just like the other failed checks.
                    return false;
                }
                return true;
            case 2:
                return true;
            case 3:
                return true;
        }
        // Reached for -1 and for any index above 3, so validation, and with it forward movement
        // and saving, fails on those pages.
        return false;
    }

    /**
     * Appends in order. The list listener then rebuilds all numbered buttons so their indexes
     * match list positions.
     */
    public void addPages(Page... pages) {
        this.pages.addAll(Arrays.asList(pages));
    }

    //endregion

    ///////////////////////
    // region Ctor
    ///////////////////////
    public WizardPane(WizardMode mode, Job job) {
        this.job = job;
        modeProperty = new SimpleObjectProperty<>(mode);
        // Nothing is shown until setActivePageIndex is given an index that is valid for the pages
        // present at that moment.
        activePageIndexProperty = new SimpleIntegerProperty(-1);

        // map active page index to active page object
        activePageProperty = activePageIndexProperty.map(i -> {
            int j = i.intValue();
            if (j >= 0 && j < pages.size())
                return pages.get(j);
            return null;
        });

        // bind content to active page's node
        centerProperty().bind(activePageProperty.map(Page::node));

        /* build header */
        indicatorBox = new HBox(5);
        indicatorBox.setAlignment(Pos.CENTER);

        headerText = new Label();
        headerText.textProperty().bind(activePageProperty.map(Page::title));
        headerText.setStyle("-fx-font-weight: bold; -fx-font-size: 1.25em;");

        headerBox = new VBox();
        headerBox.setSpacing(10);
        headerBox.setAlignment(Pos.CENTER);
        headerBox.getChildren().setAll(headerText, indicatorBox);
        setTop(headerBox);
        /* end build header */

        pages.addListener((ListChangeListener<? super Page>) c -> {
            while (c.next()) {
                List<Node> nodes = new ArrayList<>();

                Separator s = new Separator(Orientation.HORIZONTAL);
                nodes.add(s);
                HBox.setHgrow(s, Priority.ALWAYS);

                int i = 0;
                for (var page : c.getList()) {
                    // In ADD mode the button starts disabled and is enabled only once the next
                    // button reaches its page.
                    var indicator = new Indicator(i++, getMode());
                    indicator.setOnAction(actionEvent -> {
                        // Leaving the page at index 3 by a numbered button requires a recipient
                        // group and a sender whenever mail sending is switched on.
                        if (activePageIndexProperty.get() == 3) {
                            var pane = pages.get(activePageIndexProperty.get()).node;
                            if (pane instanceof EmailNotificationPane) {
                                boolean isSendMail = ((EmailNotificationPane) pane).getSendMailSwitch().isSelected();
                                boolean isMissingRecipientOrSender = ((EmailNotificationPane) pane).getGroupNameField().getSelectionModel().isEmpty() || ((EmailNotificationPane) pane).getMailerBox().getSelectionModel().isEmpty();
                                if (isSendMail && isMissingRecipientOrSender) {
                                    var alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Falsche E-Mail Einstellungen", null, "Sie müssen eine Empfängergruppe und einen Absender festlegen wenn Sie eine E-Mail erhalten wollen!", ButtonType.OK);
                                    alert.initOwner(this.getScene().getWindow());
                                    alert.showAndWait();
                                    return;
                                }
                            }
                        }
                        // In ADD mode a jump back skips validation. Forward jumps, and every jump
                        // in EDIT mode, need the current page to validate, and clicking the
                        // current page does nothing. Only the current page is checked, so a
                        // forward jump over several pages skips the pages in between.
                        if (activePageIndexProperty.get() > indicator.getIndex() && mode.equals(WizardMode.ADD)) {
                            setActivePageIndex(indicator.getIndex());
                        } else if (activePageIndexProperty.get() != indicator.getIndex() && validatePageInput()) {
                            setActivePageIndex(indicator.getIndex());
                        }
                    });
                    // The button takes the wizard's current index when bound, then stays in sync
                    // both ways, which drives its highlight.
                    indicator.activePageIndexProperty().bindBidirectional(activePageIndexProperty);
                    nodes.add(indicator);

                    s = new Separator(Orientation.HORIZONTAL);
                    HBox.setHgrow(s, Priority.ALWAYS);
                    nodes.add(s);
                }

                // unbind indicators from active page index
                for (var node : indicatorBox.getChildren()) {
                    if (node instanceof Indicator) {
                        ((Indicator) node).activePageIndexProperty().unbindBidirectional(activePageIndexProperty);
                    }
                }

                indicatorBox.getChildren().setAll(nodes);
            }
        });


        // build bottom buttons
        prevButton = new Button("Zurück");
        prevButton.setGraphic(new FontIcon(Material2AL.KEYBOARD_ARROW_LEFT));
        // Disabled on the first page and while no page is shown. Going back never validates.
        prevButton.disableProperty().bind(activePageIndexProperty.lessThanOrEqualTo(0));
        prevButton.setOnAction(e -> setActivePageIndex(getActivePageIndex() - 1));

        nextButton = new Button();
        nextButton.setGraphic(new FontIcon(Material2AL.KEYBOARD_ARROW_RIGHT));
        // Recomputed only when the index changes. On the last page it reads the mode to choose the
        // finish label; elsewhere it shows the forward label.
        nextButton.textProperty().bind(activePageIndexProperty.map(idx -> {
            if (idx.intValue() == pages.size() - 1)
                return switch (getMode()) {
                    case ADD -> "Hinzufügen";
                    case EDIT -> "Speichern";
                };
            else
                return "Weiter";
        }));
        // Follows the same rule as the text, building a new icon each time because one node cannot
        // sit in two places in the scene graph.
        nextButton.graphicProperty().bind(activePageIndexProperty.map(idx -> {
            if (idx.intValue() == pages.size() - 1)
                return switch (getMode()) {
                    case ADD -> new FontIcon(Material2AL.ADD);
                    case EDIT -> new FontIcon(Material2MZ.SAVE);
                };
            else
                return new FontIcon(Material2AL.KEYBOARD_ARROW_RIGHT);
        }));
        // On the last page this finishes the wizard; on any other page it validates and moves one
        // page forward.
        nextButton.setOnAction(e -> {
            // The finish path does not call validatePageInput. It checks only the mail settings,
            // and only if the last page is an EmailNotificationPane.
            if (activePageIndexProperty.get() == pages.size() -1) {
                var pane = pages.get(activePageIndexProperty.get()).node;
                if (pane instanceof EmailNotificationPane) {
                    boolean isSendMail = ((EmailNotificationPane) pane).getSendMailSwitch().isSelected();
                    boolean isMissingRecipientOrSender = ((EmailNotificationPane) pane).getGroupNameField().getSelectionModel().isEmpty() || ((EmailNotificationPane) pane).getMailerBox().getSelectionModel().isEmpty();
                    if (isSendMail && isMissingRecipientOrSender) {
                        var alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Falsche E-Mail Einstellungen", null, "Sie müssen eine Empfängergruppe und einen Absender festlegen wenn Sie eine E-Mail erhalten wollen!", ButtonType.OK);
                        alert.initOwner(this.getScene().getWindow());
                        alert.showAndWait();
                        return;
                    }
                }
                // Databases on mapped network drives and databases already given as UNC paths are
                // fetched separately, because only the first group is converted below.
                List<Database> netPaths = Utils.getDBsWithNetworkPaths(job);
                List<Database> uncPaths = Utils.getDBsWithUNCPath(job);
                // replace the mapped drive letter with its UNC share
                for (var database : netPaths) {
                    String dbPath = database.getPathProperty().toString();
                    // Takes the first three characters as the drive root: for X:\Data\db.fdb the
                    // root is X:\ and the rest is Data\db.fdb. The share returned for the root is
                    // joined to the rest with no separator added, and a path shorter than three
                    // characters makes substring throw.
                    String root = dbPath.substring(0, 3);
                    String rest = dbPath.substring(3);
                    String uncShare = Utils.getUncForMappedDrive(root);
                    String fullUncPath = uncShare + rest;
                    database.setPathProperty(Path.of(fullUncPath));
                }
                List<Database> allDbs = new ArrayList<>();
                // The converted databases are now in UNC form, so both groups go through the same
                // server resolution.
                allDbs.addAll(netPaths);
                allDbs.addAll(uncPaths);
                if (!allDbs.isEmpty()) {
                    for (var database : allDbs) {
                        Path path = database.getPathProperty();
                        // A database whose server id matches no server keeps its path, as it has
                        // no server to resolve it.
                        var server = DataProvider.getData().getServers().stream().filter(server1 -> server1.getId() == database.getServerIdProperty()).findFirst().orElse(null);
                        if (server == null)
                            continue;
                        try {
                            // The UNC-form path is kept before the path is overwritten with the
                            // server-resolved one.
                            database.setUncPathProperty(database.getPathProperty());
                            // If this call throws, the database keeps its UNC path in both
                            // properties.
                            String resolvedPath = PathResolver.resolvePath(server, path);
                            database.setPathProperty(Path.of(resolvedPath));
                        } catch (Exception exception) {
                            // Any exception type is reported as a connection timeout, showing the
                            // server host and the exception message.
                            var alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Zeitüberschreitung bei Verbindungsversuch", "Es konnte keine Verbindung zum Server (" + server.getHost() + ") hergestellt werden. Stellen Sie sicher, dass eine Firebird-Installation von Vendorix auf dem Server vorhanden ist.", exception.getMessage(), ButtonType.OK);
                            alert.initOwner(this.getScene().getWindow());
                            alert.showAndWait().ifPresent(result -> alert.close());
                            // Stops resolving the remaining databases, but the code below still
                            // saves the job and closes the window.
                            break;
                        }
                    }
                }
                setIPAddresses();
                // The job is flagged runnable on every finish, whatever happened in the server
                // resolution above.
                job.setIsRunnable(true);
                // The constructor's mode chooses between updating an existing job and adding a new
                // one, before the whole data store is written.
                if (mode.equals(WizardMode.EDIT))
                    DataProvider.updateJob(job);
                else
                    DataProvider.addJob(job);
                DataProvider.saveToDataStore();
                // Only a Stage is closed; in any other kind of window the wizard stays open after
                // saving.
                var window = nextButton.getScene().getWindow();
                if (window instanceof Stage) {
                    Stage stage = (Stage) window;
                    stage.close();
                }
                return;
            }
            if (validatePageInput()) {
                setActivePageIndex(getActivePageIndex() + 1);
                // Enables every numbered button up to the new page, which unlocks the ADD-mode
                // buttons that start disabled.
                this.indicatorBox.getChildren().filtered(node -> node instanceof Indicator && ((Indicator) node).getIndex() <= activePageIndexProperty.get()).forEach(node -> node.setDisable(false));
            }


        });
        // Saves from any page in EDIT mode. The mail check applies only on the last page. The
        // current page must then pass validatePageInput before the same path conversion, server
        // resolution and saving as the finish path run.
        saveButton.setOnAction(actionEvent -> {
            if (activePageIndexProperty.get() == pages.size() - 1) {
                var pane = pages.get(activePageIndexProperty.get()).node;
                if (pane instanceof EmailNotificationPane) {
                    boolean isSendMail = ((EmailNotificationPane) pane).getSendMailSwitch().isSelected();
                    boolean isMissingRecipientOrSender = ((EmailNotificationPane) pane).getGroupNameField().getSelectionModel().isEmpty() || ((EmailNotificationPane) pane).getMailerBox().getSelectionModel().isEmpty();
                    if (isSendMail && isMissingRecipientOrSender) {
                        var alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Falsche E-Mail Einstellungen", null, "Sie müssen eine Empfängergruppe und einen Absender festlegen wenn Sie eine E-Mail erhalten wollen!", ButtonType.OK);
                        alert.initOwner(this.getScene().getWindow());
                        alert.showAndWait();
                        return;
                    }
                }
            }
            // Only the current page is validated, so data from the other pages is saved as it
            // stands.
            if (validatePageInput()) {
                List<Database> netPaths = Utils.getDBsWithNetworkPaths(job);
                List<Database> uncPaths = Utils.getDBsWithUNCPath(job);
                // replace the mapped drive letter with its UNC share
                for (var database : netPaths) {
                    String dbPath = database.getPathProperty().toString();
                    String root = dbPath.substring(0, 3);
                    String rest = dbPath.substring(3);
                    String uncShare = Utils.getUncForMappedDrive(root);
                    String fullUncPath = uncShare + rest;
                    database.setPathProperty(Path.of(fullUncPath));
                }
                List<Database> allDbs = new ArrayList<>();
                allDbs.addAll(netPaths);
                allDbs.addAll(uncPaths);
                if (!allDbs.isEmpty()) {
                    for (var database : allDbs) {
                        Path path = database.getPathProperty();
                        var server = DataProvider.getData().getServers().stream().filter(server1 -> server1.getId() == database.getServerIdProperty()).findFirst().orElse(null);
                        if (server == null)
                            continue;
                        try {
                            // The UNC-form path is kept before the path is overwritten with the
                            // server-resolved one.
                            database.setUncPathProperty(database.getPathProperty());
                            String resolvedPath = PathResolver.resolvePath(server, path);
                            database.setPathProperty(Path.of(resolvedPath));

                        } catch (Exception exception) {
                            var alert = UIUtils.createAlert(Alert.AlertType.ERROR, "Zeitüberschreitung bei Verbindungsversuch", "Es konnte keine Verbindung zum Server (" + server.getHost() + ") hergestellt werden. Stellen Sie sicher, dass eine Firebird-Installation von Vendorix auf dem Server vorhanden ist.", exception.getMessage(), ButtonType.OK);
                            alert.initOwner(this.getScene().getWindow());
                            alert.showAndWait().ifPresent(result -> alert.close());
                            // As in the finish path, the loop stops here but saving continues.
                            break;
                        }
                    }
                }
                setIPAddresses();
                job.setIsRunnable(true);
                if (mode.equals(WizardMode.EDIT))
                    DataProvider.updateJob(job);
                else
                    DataProvider.addJob(job);
                DataProvider.saveToDataStore();
                var window = saveButton.getScene().getWindow();
                if (window instanceof Stage) {
                    Stage stage = (Stage) window;
                    stage.close();
                }
            }
        });

        HBox bottomButtonBox = new HBox();
        bottomButtonBox.setSpacing(10);
        bottomButtonBox.setPadding(UIConstants.PADDING_10);
        Region leftSpacer = new Region();
        HBox.setHgrow(leftSpacer, Priority.ALWAYS);
        // ADD mode shows only back and next, pushed right by the spacer. EDIT mode adds the save
        // button at the far left, before the spacer.
        if (mode.equals(WizardMode.ADD)) {
            bottomButtonBox.getChildren().addAll(leftSpacer, prevButton, nextButton);
            VBox bottomBox = new VBox(new Separator(), bottomButtonBox);
            setBottom(bottomBox);
        } else {
            bottomButtonBox.getChildren().addAll(saveButton, leftSpacer, prevButton, nextButton);
            VBox bottomBox = new VBox(new Separator(), bottomButtonBox);
            setBottom(bottomBox);
        }
            // In EDIT mode the save button is removed when the index becomes 3 and put back on any
            // other index. ADD mode keeps its bar unchanged. Until the first index change, the bar
            // keeps the layout built above.
            this.activePageIndexProperty.addListener((observableValue, oldValue, newValue) -> {
            if (newValue.intValue() == 3) {
                if (mode.equals(WizardMode.EDIT)) {
                    bottomButtonBox.getChildren().clear();
                    bottomButtonBox.getChildren().addAll(leftSpacer, prevButton, nextButton);
                    return;
                }
                return;
            }
            if (mode.equals(WizardMode.EDIT)) {
                bottomButtonBox.getChildren().clear();
                bottomButtonBox.getChildren().addAll(saveButton, leftSpacer, prevButton, nextButton);
            }
        });
    }
    //endregion

    //////////////////
    // region Methods
    //////////////////

    private void setIPAddresses() {
        String backupPath = this.job.getBackupPath().toString();
        String convertedIp = "";
        if (Utils.isUncPath(backupPath)) {
            try {
                convertedIp = Utils.getIpFromUnc(backupPath);
            } catch (UnknownHostException ignored) {}
        } else if (Utils.isMappedNetworkDrive(backupPath)) {
            String uncForMappedDrive = Utils.getUncForMappedDrive(backupPath);
            try {
                convertedIp = Utils.getIpFromUnc(uncForMappedDrive);
            } catch (UnknownHostException ignored) {}
        }
        // Every product gets a path IP. It comes from its UNC path, or from the UNC form of its
        // mapped drive, and is empty when the path is local or the host cannot be resolved.
        for (var product : this.job.getProducts()) {
            String ip = "";
            String productPath = product.getPath().toString();
            if (Utils.isUncPath(productPath)) {
                try {
                    ip = Utils.getIpFromUnc(productPath);
                } catch (UnknownHostException ignored) {}
            } else if (Utils.isMappedNetworkDrive(productPath)) {
                // Here the full product path is passed, not only a three-character root as in the
                // save flows.
                String uncForMappedDrive = Utils.getUncForMappedDrive(productPath);
                try {
                    ip = Utils.getIpFromUnc(uncForMappedDrive);
                } catch (UnknownHostException ignored) {}
            }
            product.setPathIP(ip);
        }
    }

    //endregion

    ///////////////////////
    // region Getters
    ///////////////////////

    public ObservableList<Page> getPages() {
        // Returns the live list. Adding or removing pages through it rebuilds the numbered buttons
        // just like addPages.
        return pages;
    }

    //endregion

    /////////////////////
    // region Static classes
    /////////////////////

    private static class Indicator extends Button {

        /**
         * Zero-based position of the page this button selects; the label shows it plus one.
         */
        private final int index;
        /**
         * Own copy of the index, kept equal to the wizard's through the bidirectional binding made
         * when the row is built.
         */
        private final IntegerProperty activePageIndexProperty;
        /**
         * True while the wizard shows this button's page, choosing steel blue over the grey fill.
         */
        private final ObservableValue<Boolean> selected;

        public IntegerProperty activePageIndexProperty() {
            return activePageIndexProperty;
        }

        public Indicator(int index, WizardMode mode) {
            // Starts disabled in ADD mode, so pages ahead of the furthest one reached cannot be
            // jumped to.
            if (mode.equals(WizardMode.ADD))
                setDisable(true);
            activePageIndexProperty = new SimpleIntegerProperty();
            selected = activePageIndexProperty.map(i -> i.intValue() == index);
            backgroundProperty().bind(selected.map(
                    isSelected -> Background.fill(isSelected ? Color.STEELBLUE : Color.GAINSBORO)
            ));

            this.index = index;
            // The circle shape, large radius and fixed 30px size keep the button round whatever
            // its label.
            setShape(new Circle(12));
            setStyle("-fx-background-radius: 5em; -fx-min-width: 30px; -fx-min-height: 30px; -fx-max-width: 30px; -fx-max-height: 30px;");
            Text text = new Text(String.valueOf(index + 1));
            text.setFill(Color.BLACK);
            setGraphic(text);
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * The title goes into the header and the node into the center while the page is active.
     */
    public record Page(String title, Node node) {
    }

    /**
     * ADD disables numbered buttons for pages not yet reached, allows going back without
     * validation, labels the last step as adding and calls addJob. EDIT enables all buttons, shows
     * a save button and calls updateJob.
     */
    public enum WizardMode {
        ADD, EDIT
    }

    //endregion
}
