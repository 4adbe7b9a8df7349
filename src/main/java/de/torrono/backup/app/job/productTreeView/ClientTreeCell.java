/*
 * Renders tree entries that hold either a Product or a Tenant. The text is bound through flatMap,
 * so it follows both a change of item and later changes to the item's properties. A product also
 * gets a logo, chosen by its name, as its graphic. Any other item type throws.
 */
package de.torrono.backup.app.job.productTreeView;

import de.torrono.backup.app.ImageProvider;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;

import javafx.beans.binding.Bindings;
import javafx.scene.control.TreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ClientTreeCell extends TreeCell<Object> {
    public ClientTreeCell() {
        textProperty().bind(
                itemProperty().flatMap(o -> {
                    if (o instanceof Product product) {
                        return Bindings.createStringBinding(() -> {
                            String baseName = product.getName();
                            if (product.getPath() != null) {
                                // The display name keeps the part before the last "(" and appends
                                // the path in parentheses. For example, "Acme Zeiterfassung (x)"
                                // with path /data becomes "Acme Zeiterfassung (/data)". The name
                                // must contain "(" whenever a path is set.
                                return baseName.substring(0, baseName.lastIndexOf("(")).trim() + " (" + product.getPath().toString() + ")";
                            } else {
                                return baseName;
                            }
                        }, product.nameProperty(), product.pathProperty());
                    } else if (o instanceof Tenant tenant) {
                        return tenant.nameProperty();
                    } else {
                        // An item of any other type throws, with its class name in the message.
                        throw new IllegalArgumentException(o.getClass().getName());
                    }
                })
        );
        itemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue instanceof Product product) {
                // The logo is mapped from the name, so it changes when a product is renamed. For
                // other items the binding is removed first, because a bound property cannot be
                // set.
                graphicProperty().bind(product.nameProperty().map(this::createProductImage));
            } else {
                graphicProperty().unbind();
                setGraphic(null);
            }
        });
    }

    /**
     * Compares the trimmed text before the first "(" with the known product names. For example,
     * "Acme Finanzbuchhaltung (C:)" gives the FIBU image, scaled to 24 px. An unknown name returns
     * null, which leaves the cell without a graphic.
     */
    public ImageView createProductImage(String productName) {
        Image productLogo = null;
        String[] pName = productName.split("\\(");
        switch (pName[0].trim()) {
            case "Acme Business-Line" -> productLogo = ImageProvider.BLINE;
            case "Acme Finanzbuchhaltung" -> productLogo = ImageProvider.FIBU;
            case "Acme Zeiterfassung" -> productLogo = ImageProvider.ZEIT;
        }
        if (productLogo != null) {
            ImageView imageView = new ImageView(productLogo);
            imageView.setFitHeight(24);
            imageView.setFitWidth(24);
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
            return imageView;
        }
        return null;
    }
}
