/*
 * Loads the logo and product icons from the classpath root once, when the class is first used, and
 * exposes them as shared constants. Each helper turns a resource path into the URL string that the
 * Image constructor expects.
 */
package de.torrono.backup.app;

import javafx.scene.image.Image;

public class ImageProvider {

    public static final Image LOGO = new Image(getLogoURL());
    public static final Image BLINE = new Image(getBLineURL());
    public static final Image FIBU = new Image(getFiBuURL());
    public static final Image ZEIT = new Image(getZeitURL());
    public static final Image ZUKO = new Image(getZuKoURL());

    private ImageProvider() {
    }

    private static String getLogoURL() {
        // If the resource is missing, getResource returns null and this call fails during class
        // initialization, so the class cannot be used.
        return ImageProvider.class.getResource("/logo.png").toExternalForm();
    }

    private static String getBLineURL() {
        return ImageProvider.class.getResource("/bline.png").toExternalForm();
    }

    private static String getFiBuURL() {
        return ImageProvider.class.getResource("/fibu.png").toExternalForm();
    }

    private static String getZeitURL() {
        return ImageProvider.class.getResource("/pze.png").toExternalForm();
    }

    private static String getZuKoURL() {
        return ImageProvider.class.getResource("/zuko.png").toExternalForm();
    }

}
