/*
 * Shows one ServerInfo as a horizontal card with logo, host and port, followed by a part that
 * update() rebuilds from the ServerInfo: an error label when a throwable is stored, the
 * requirements indicator when a version is known, and otherwise the login pane. The login pane
 * gets update as a callback, so the card is redrawn after each login input. A selectable card can
 * be dropped onto a selectable card in a different ExtendedVBox; the drop swaps the two cards
 * between the boxes and exchanges their selected flags. Adding the card to a parent or removing it
 * plays a short scale animation.
 */
package de.torrono.firebird_konvertierungs_tool.ui.page.firebird_selection;

import de.torrono.firebird_konvertierungs_tool.constants.UIConstants;
import de.torrono.firebird_konvertierungs_tool.constants.VersionConstants;
import de.torrono.firebird_konvertierungs_tool.server.ServerInfo;
import de.torrono.firebird_konvertierungs_tool.ui.ExtendedHBox;
import de.torrono.firebird_konvertierungs_tool.ui.ExtendedVBox;
import de.torrono.firebird_konvertierungs_tool.ui.FontAwesomeGlyph;

import java.util.Objects;

import javafx.animation.ScaleTransition;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * JavaFX Card zur Anzeige und Überprüfung eines Servers.
 */
@Log4j2
public class ServerCard extends ExtendedHBox {
    /**
     * Border für Card
     */
    private static final Border BORDER = new Border(new BorderStroke(Color.GAINSBORO, BorderStrokeStyle.SOLID, new CornerRadii(5), BorderWidths.DEFAULT));
    /**
     * Border für Card bei MouseOver
     */
    private static final Border BORDER_SELECTED = new Border(new BorderStroke(Color.STEELBLUE, BorderStrokeStyle.SOLID, new CornerRadii(5), BorderWidths.DEFAULT));
    /**
     * Icon bei auftretender Fehlermeldung
     */
    private final Glyph errorGlyph = new FontAwesomeGlyph(FontAwesome.Glyph.EXCLAMATION_CIRCLE, Color.RED);
    /**
     * Das Pane für die Anzeige von Host und Port.
     */
    private final HostPortPane hostPortPane = new HostPortPane();
    /**
     * Das Pane für die Eingabe von Benutzername und Passwort.
     */
    private final LoginPane loginPane;
    /**
     * Der Indikator für die Server-Eigenschaften.
     */
    private final ServerRequirementsIndicator indicator = new ServerRequirementsIndicator();
    /**
     * Anzeige für Fehlermeldung beim Abfragen der Infos
     */
    private final Label exceptionLabel = new Label();
    /**
     * Die Server-Information, welche hier pro Nutzereingabe abgeprüft wird.
     */
    @Getter
    private final ServerInfo serverInfo;
    /**
     * Das {@link LogoPane}
     */
    private final LogoPane logoPane = new LogoPane();
    /**
     * Animation beim Hinzufügen und Entfernen der Card
     */
    private final ScaleTransition transition = new ScaleTransition(Duration.millis(250), this);

    /**
     * Erzeugt eine neue {@link ServerCard} für das übergebene {@link ServerInfo}.
     *
     * @param serverInfo Die {@link ServerInfo} für die Erzeugung der {@link ServerCard}
     */
    public ServerCard(ServerInfo serverInfo) {
        super(UIConstants.PADDING_TRBL_10, 20, Pos.CENTER_LEFT);
        this.serverInfo = serverInfo;

        // The login pane is created here, after serverInfo is assigned, because it needs both the
        // ServerInfo and this::update to redraw the card after input.
        loginPane = new LoginPane(serverInfo, this::update);
        // The mapped hover property keeps the border in step with the mouse: steel blue while
        // hovered, gainsboro otherwise.
        borderProperty().bind(hoverProperty().map(b -> b ? BORDER_SELECTED : BORDER));
        setBackground(new Background(new BackgroundFill(Color.rgb(250, 250, 250), new CornerRadii(5), Insets.EMPTY)));

        add(logoPane, Priority.NEVER);

        add(hostPortPane, Priority.NEVER);
        add(new Separator(Orientation.VERTICAL), Priority.NEVER);

        errorGlyph.setFontSize(24);
        // Fixed to true because update() adds the indicator only when no throwable is stored and a
        // version is known.
        indicator.getConnectedLabel().setFulfilled(true);
        exceptionLabel.setGraphic(errorGlyph);
        exceptionLabel.setGraphicTextGap(10.0);
        exceptionLabel.setWrapText(true);
        exceptionLabel.setMaxWidth(400.0);

        transition.setCycleCount(1);
        transition.setAutoReverse(false);

        // Null to non-null grows the card from 75 to 100 percent, and non-null to null shrinks it.
        // A change where both old and new parent are non-null plays nothing.
        parentProperty().addListener((observable, oldValue, newValue) -> {

            if (Objects.isNull(oldValue) && Objects.nonNull(newValue)) {
                transition.setFromX(.75);
                transition.setFromY(.75);
                transition.setToX(1);
                transition.setToY(1);
                transition.playFromStart();
            }

            if (Objects.nonNull(oldValue) && Objects.isNull(newValue)) {
                transition.setFromX(1);
                transition.setFromY(1);
                transition.setToX(.75);
                transition.setToY(.75);
                transition.playFromStart();
            }
        });

        // The move cursor appears only on selectable servers, the same condition under which
        // dragging is allowed below.
        setOnMouseEntered(e -> {
            if (serverInfo.isSelectable()) {
                setCursor(Cursor.MOVE);
            } else {
                setCursor(Cursor.DEFAULT);
            }
        });

        setOnDragDetected(e -> {
            if (serverInfo.isSelectable()) {
                // The string placed on the dragboard is not read by the drop handler, which finds
                // the dragged card through the gesture source.
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.putString(serverInfo.getServerConnectionInfo().toString());
                dragboard.setContent(content);
            }
        });

        // A move is accepted only when this card is selectable and the source is this card itself
        // or a ServerCard in a different ExtendedVBox. Consuming the event keeps it from reaching
        // the parent boxes.
        setOnDragOver(e -> {
            if (serverInfo.isSelectable()) {
                if (e.getGestureSource() == this) {
                    e.acceptTransferModes(TransferMode.MOVE);
                } else if (e.getGestureSource() instanceof ServerCard serverCard && serverCard.getParent() instanceof ExtendedVBox parent && getParent() instanceof ExtendedVBox selfParent) {
                    if (parent != selfParent) {
                        e.acceptTransferModes(TransferMode.MOVE);
                    }
                }
            }

            e.consume();
        });

        setOnDragDropped(e -> {
            if (e.getGestureSource() == this) {
                // Dropping a card onto itself ends the gesture without a change.
                e.setDropCompleted(false);
            } else if (e.getGestureSource() instanceof ServerCard serverCard && serverCard.getParent() instanceof ExtendedVBox parent && getParent() instanceof ExtendedVBox selfParent) {
                if (parent != selfParent) {
                    // Each card is added to the other's box, so their positions are exchanged.
                    parent.add(this, Priority.NEVER);
                    selfParent.add(serverCard, Priority.NEVER);
                    // The old flag is held in tmp because the next line overwrites it. For
                    // example, this=false and other=true become this=true and other=false.
                    // setSelected(true) throws for a ServerInfo that is not selectable, and both
                    // cards passed isSelectable in the drag handlers.
                    var tmp = getServerInfo().isSelected();
                    getServerInfo().setSelected(serverCard.getServerInfo().isSelected());
                    serverCard.getServerInfo().setSelected(tmp);
                    e.setDropCompleted(true);
                }
            }

            e.consume();
        });

        // Enables drag detection during a mouse drag so the drag-detected handler above can start
        // the gesture.
        setOnMouseDragged(e -> e.setDragDetect(true));

        // First render from the ServerInfo as passed in.
        update();
    }

    /**
     * Aktualisiert die {@link ServerCard}, wenn Serverinformationen hinzukommen.
     */
    private void update() {
        hostPortPane.getHostLabel().setText(serverInfo.getServerConnectionInfo().getHost());
        hostPortPane.getPortLabel().setText(String.valueOf(serverInfo.getServerConnectionInfo().getPort()));

        // Recomputed on every call, because the login, DLL and version data that isSelectable
        // reads can change between calls.
        indicator.getSelectableLabel().setFulfilled(serverInfo.isSelectable());

        // Three states: a stored throwable shows the error label, a known version shows the
        // indicator, and anything else shows the login pane.
        if (Objects.isNull(serverInfo.getThrowable())) {
            getChildren().remove(exceptionLabel);

            if (Objects.nonNull(serverInfo.getVersion())) {
                getChildren().removeAll(loginPane);
                // The contains check stops the indicator from being added twice, which the
                // children list would reject.
                if (!getChildren().contains(indicator)) {
                    add(indicator, Priority.NEVER);
                }
                // Fulfilled needs both an available GDI system user and a DLL version of at least
                // the minimum, the same two conditions isSelectable checks.
                indicator.getGdiEditionLabel().setFulfilled(Boolean.TRUE.equals(serverInfo.getGdiSystemUserAvailable()) && serverInfo.getDllVersion().isGreaterThanOrEqualTo(VersionConstants.MIN_DLL_VERSION));
                // An empty DLL version clears the info. Otherwise the info shows the version and,
                // when it is below the minimum, the required minimum as well.
                if (!serverInfo.getDllVersion().isEmpty()) {
                    if (serverInfo.getDllVersion().isGreaterThanOrEqualTo(VersionConstants.MIN_DLL_VERSION)) {
                        indicator.getGdiEditionLabel().setInfo("gdi_udr.dll - %s".formatted(serverInfo.getDllVersion()));
                    } else {
                        indicator.getGdiEditionLabel().setInfo("gdi_udr.dll - %s (mindestens %s erforderlich)".formatted(serverInfo.getDllVersion(), VersionConstants.MIN_DLL_VERSION));
                    }
                } else {
                    indicator.getGdiEditionLabel().setInfo(null);
                }

                // The logo shows the short major.minor form and also gets the full version string.
                logoPane.showVersion(serverInfo.getVersion().onlyMajorMinor().toString(), serverInfo.getVersion().getFullVersion());

            } else {

                logoPane.hideVersion();
                getChildren().remove(indicator);
                add(loginPane, Priority.NEVER);

            }

        } else {
            // In the error state the version, indicator and login pane are hidden and only the
            // localized exception message is shown.
            logoPane.hideVersion();
            getChildren().removeAll(indicator, loginPane);
            if (!getChildren().contains(exceptionLabel)) {
                add(exceptionLabel, Priority.NEVER);
            }

            exceptionLabel.setText(serverInfo.getThrowable().getLocalizedMessage());
        }
    }
}
