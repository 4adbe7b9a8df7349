/*
 * Static helpers for dialogs and on-screen notices. confirm shows a modal confirmation alert with
 * the app logo and reports whether OK was chosen, while createAlert only builds an Alert for the
 * caller to show. showToast opens a borderless message centred over a stage; it fades in, stays,
 * fades out and closes itself. The screen-size methods read the default screen through AWT. The
 * dialog and toast methods create JavaFX windows, so they must run on the FX thread.
 */
package de.torrono.backup.app.ui;

import de.torrono.backup.app.ImageProvider;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class UIUtils {

    private UIUtils() {
    }

    public static boolean confirm(String headerText, String contentText) {
        var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("GDI-Datensicherung");
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);

        // Each map step stops the chain on a null value, and the logo is added only when the
        // window is a Stage.
        Optional.of(alert)
                .map(Dialog::getDialogPane)
                .map(Node::getScene)
                .map(Scene::getWindow)
                .ifPresent(window -> {
                    if(window instanceof Stage) {
                        ((Stage) window).getIcons().add(ImageProvider.LOGO);
                    }
                });

        // showAndWait blocks until the dialog closes. Any result other than OK, including closing
        // the window, gives false.
        return alert.showAndWait()
                .filter(ButtonType.OK::equals)
                .isPresent();
    }

    public static Alert createAlert(Alert.AlertType type, String title, String headerText,
            String contentText, ButtonType... buttonTypes) {
        // Passing no button types keeps the default buttons of the alert type.
        var alert = new Alert(type, contentText, buttonTypes);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        
        return alert;
    }
    
    /**
     * Zeigt zentriert eine Bildschirmnachricht an, die sich ohne Nutzereingaben oder
     * weitere Systembenachrichtigungen selbst ausblendet.
     * @param ownerStage Hauptfenster, welche als Referenz für das zentrieren der Nachricht dient.
     * @param message Nachricht, die angezeigt werden soll.
     * @param durationMillis Dauer in Millisekunden, wie lang die Nachricht angezeigt werden soll.
     * @param backgroundColor Hintergundfarbe der Nachricht
     * @param textFillColor Text Farbe
     */
    public static void showToast(Stage ownerStage, 
                                 String message, 
                                 int durationMillis, 
                                 Color backgroundColor, 
                                 Color textFillColor) {
        Stage toastStage = new Stage();
        // Owner, style and modality must be set before the stage is first shown.
        toastStage.initOwner(ownerStage);
        toastStage.setResizable(false);
        // Together with the null scene fill and the transparent root, only the rounded label
        // itself stays visible.
        toastStage.initStyle(StageStyle.TRANSPARENT);
        toastStage.initModality(Modality.NONE); // Nicht blockierend
        toastStage.setAlwaysOnTop(true);

        Label label = new Label(message);

        // Colour components from 0 to 1 are scaled to 0 to 255 and truncated, e.g. 0.5 becomes
        // 127. The background alpha is fixed at 0.75, and the colours' own opacity is ignored.
        String styleString = String.format(
            "-fx-background-color: rgba(%d, %d, %d, 0.75);" +
            "-fx-text-fill: rgba(%d, %d, %d);" +
            "-fx-padding: 10px 20px;" +
            "-fx-background-radius: 8px;" +
            "-fx-font-size: 14px;",
            (int)(backgroundColor.getRed() * 255),
            (int)(backgroundColor.getGreen() * 255),
            (int)(backgroundColor.getBlue() * 255),
            (int)(textFillColor.getRed() * 255),
            (int)(textFillColor.getGreen() * 255),
            (int)(textFillColor.getBlue() * 255)
        );

        label.setStyle(styleString);
        // The label starts invisible so that it appears only through the fade-in.
        label.setOpacity(0);

        StackPane root = new StackPane(label);
        root.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(root);
        scene.setFill(null);
        toastStage.setScene(scene);

        // The toast's size is known only once it is shown. With the owner at x 100 and 800 wide
        // and the toast 200 wide, x becomes 100 + 300 = 400.
        toastStage.setOnShown(e -> {
            double x = ownerStage.getX() + (ownerStage.getWidth() - toastStage.getWidth()) / 2;
            double y = ownerStage.getY() + (ownerStage.getHeight() - toastStage.getHeight()) / 2;
            toastStage.setX(x);
            toastStage.setY(y);
        });

        toastStage.show();

        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), label);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);

        PauseTransition stay = new PauseTransition(Duration.millis(durationMillis));

        FadeTransition fadeOut = new FadeTransition(Duration.millis(300), label);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);

        // The total time is 300 ms + duration + 300 ms, e.g. 2.6 s for 2000, after which the stage
        // closes. The method returns at once without waiting.
        SequentialTransition sequence = new SequentialTransition(fadeIn, stay, fadeOut);
        sequence.setOnFinished(e -> toastStage.close());
        sequence.play();
    }

    public static void showToast(Stage ownerStage, 
    String message, 
    int durationMillis) {
        // Defaults to a black background with white text.
        showToast(ownerStage, message, durationMillis, Color.rgb(0, 0, 0), Color.rgb(255, 255, 255));
    }
    
    /**
     * Ermittelt die maximale Bildschirmbreite des Nutzers
     * @return maximale Bildschirmbreite
     */
    public static int getUserScreenWidth() {
        // Size in pixels of the default screen as reported by the AWT toolkit.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        return screenSize.width;
    }
    
    /**
     * Ermittelt die maximale Bildschirmhöhe des Nutzers
     * @return maximale Bildschirmhöhe
     */
    public static int getUserScreenHeight() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        return screenSize.height;
    }
}
