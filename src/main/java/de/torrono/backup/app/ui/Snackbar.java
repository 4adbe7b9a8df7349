/*
 * Shows a short message bar at the bottom of a stage whose scene root must be a StackPane. Each
 * call points the static pane at that stage's root, then builds the bar on the FX thread. The bar
 * fades in over 200 ms and stays for the given time, paused while hovered. It then fades out over
 * 200 ms and removes itself; the close button starts the fade-out at once.
 */
package de.torrono.backup.app.ui;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class Snackbar {

    /**
     * Set by initialize on every showMessage call to the root of that call's stage.
     */
    private static StackPane stackPane;
    private static final int CLOSE_ICON_SIZE = 14;
    private static final int CLOSE_ICON_SIZE_HOVER = 16;
    private static final int TYPE_ICON_SIZE = 24;

    private Snackbar() {
    }

    /**
     * Throws IllegalStateException when the scene root is not a StackPane, so the bar can only
     * stack over such a root.
     */
    private static void initialize(Stage primaryStage) {
        Scene scene = primaryStage.getScene();
        if (scene.getRoot() instanceof StackPane) {
            stackPane = (StackPane) scene.getRoot();
        } else {
            throw new IllegalStateException("Root element is not a StackPane.");
        }

    }

    public static void showMessage(String message, int durationInMillis, SnackbarType type, Stage stage,
            double screenPercentage) {
        initialize(stage);
        if (stackPane == null) {
            throw new IllegalStateException("Snackbar is not initialized. Call initialize() first.");
        }
        Color backgroundColor = type.getBackgroundColor();
        // The pane of this call's stage, kept for the lambdas below, since the static field moves
        // to the stage of any later message.
        StackPane stackPane = Snackbar.stackPane;
        Platform.runLater(() -> {

            HBox snackbar = new HBox(10);

            // Color channels from 0..1 are scaled to 0..255 and truncated; SnackbarType.ERROR's
            // red gives rgba(255, 0, 0, 0.75).
            snackbar.setStyle(String.format(
                    "-fx-background-color: rgba(%d, %d, %d, 0.75); "
                            + "-fx-padding: 10px; "
                            + "-fx-background-radius: 5px;",
                    (int) (backgroundColor.getRed() * 255),
                    (int) (backgroundColor.getGreen() * 255),
                    (int) (backgroundColor.getBlue() * 255)));

            snackbar.setAlignment(Pos.CENTER_LEFT);
            // Starts invisible so the fade-in animates opacity from 0 to 1.
            snackbar.setOpacity(0);

            Label messageLabel = new Label(message);
            messageLabel.setTextFill(Color.WHITE);
            messageLabel.setFont(new Font("Arial", 14));
            messageLabel.setWrapText(true);

            // Berechnung einer maximalen Breite für die Meldung
            double wrapWidth = stackPane.getWidth() * 0.7; // 70% der breite des Fensters
            messageLabel.setMaxWidth(wrapWidth);

            // Berechnung der erforderlichen Höhe basierend auf Textlänge
            Text measure = new Text(message);
            measure.setFont(messageLabel.getFont());
            measure.setWrappingWidth(wrapWidth);

            double textHeight = measure.getLayoutBounds().getHeight();
            double verticalPadding = 20; // Puffer für den Rand
            double defaultHeight = stackPane.getHeight() * screenPercentage;
            double maxAllowedHeight = stackPane.getHeight() * 0.6; // Restriktion von 60% des Fensters

            double neededHeight = Math.min(textHeight + verticalPadding, maxAllowedHeight);
            // Example: a pane 600 high with 0.08333 gives a default of about 50; text 80 high
            // needs 100, under the 360 cap, so the height is 100. Text 20 high needs 40, so the
            // default 50 is used.
            double finalHeight = Math.max(defaultHeight, neededHeight);

            // Equal minimum and maximum fix the bar's height.
            snackbar.setMinHeight(finalHeight);
            snackbar.setMaxHeight(finalHeight);

            // A node has only one parent at a time, so each snackbar gets its own copy of the
            // type's icon.
            FontIcon icon = new FontIcon(type.getIcon().getIconCode());
            // Cleared style classes keep stylesheet rules for icon classes from changing the icon.
            icon.getStyleClass().clear();
            icon.setIconSize(TYPE_ICON_SIZE);

            Region spacer = new Region();
            // The growing spacer pushes the close button to the right edge.
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Button closeButton = new Button();

            closeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: white");

            snackbar.getChildren().addAll(icon, messageLabel, spacer, closeButton);

            // Margins are 1% of the pane width on each side and 2% of its height at the bottom.
            double paddingSide = stackPane.getWidth() * 0.01;
            double paddingBottom = stackPane.getHeight() * 0.02;

            stackPane.getChildren().add(snackbar);
            StackPane.setAlignment(snackbar, Pos.BOTTOM_CENTER);
            StackPane.setMargin(snackbar, new Insets(0, paddingSide, paddingBottom, paddingSide));

            Timeline fadeIn = new Timeline(new KeyFrame(
                    Duration.millis(200),
                    new KeyValue(snackbar.opacityProperty(), 1)));

            Timeline fadeOut = new Timeline(new KeyFrame(
                    Duration.millis(200),
                    new KeyValue(snackbar.opacityProperty(), 0)));

            FontIcon closeIcon = new FontIcon(Material2AL.CLOSE);
            closeIcon.getStyleClass().clear();
            closeIcon.setIconSize(CLOSE_ICON_SIZE);
            closeButton.setGraphic(closeIcon);

            closeButton.setOnMouseEntered(e -> closeIcon.setIconSize(CLOSE_ICON_SIZE_HOVER));
            closeButton.setOnMouseExited(e -> closeIcon.setIconSize(CLOSE_ICON_SIZE));

            closeButton.setOnAction(e -> fadeOut.play());

            // A one-element array lets the fade-in handler replace the hold timer that the hover
            // handlers use. Before the fade-in ends, those handlers act on the initial empty
            // timeline.
            final Timeline[] timeLine = { new Timeline() };

            fadeIn.setOnFinished(e -> {
                // Start a timeline to fade out the snackbar after durationInMillis
                timeLine[0] = new Timeline(new KeyFrame(Duration.millis(durationInMillis), ae -> fadeOut.play()));
                timeLine[0].play();
            });

            // Remove from stackPane after fade-out
            fadeOut.setOnFinished(e -> stackPane.getChildren().remove(snackbar));

            // Timeline is paused on hover
            snackbar.setOnMouseEntered(e -> timeLine[0].pause());

            // This event starts the timeline for fadeOut if hovering ends
            snackbar.setOnMouseExited(e -> timeLine[0].play());

            fadeIn.play();
        });

    }

    // Überladene Methode ohne `double` Parameter
    public static void showMessage(String message, int durationMillis, Stage stage) {
        // Default height of about one twelfth of the window, shown with the SUCCESS style.
        double screenPercentage = 0.0833;
        showMessage(message, durationMillis, SnackbarType.SUCCESS, stage, screenPercentage);
    }

    /**
     * Each type's icon is used only for its icon code; every bar builds a new FontIcon from it.
     */
    public enum SnackbarType {
        SUCCESS(Color.GREEN, new FontIcon(Material2AL.CHECK)),
        ERROR(Color.RED, new FontIcon(Material2AL.CANCEL)),
        INFO(Color.MEDIUMBLUE, new FontIcon(Material2AL.INFO));

        private final Color backgroundColor;
        private final FontIcon icon;

        SnackbarType(Color backgroundColor, FontIcon icon) {
            this.backgroundColor = backgroundColor;
            this.icon = icon;
        }

        public Color getBackgroundColor() {
            return backgroundColor;
        }

        public FontIcon getIcon() {
            return icon;
        }
    }
}
