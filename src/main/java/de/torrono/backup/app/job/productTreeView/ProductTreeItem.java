/*
 * Wraps a Product as a tree node, and getProduct casts the stored value back to Product.
 */
package de.torrono.backup.app.job.productTreeView;

import de.torrono.backup.shared.settings.Product;

import javafx.scene.control.TreeItem;

public class ProductTreeItem extends TreeItem<Object> {
    public ProductTreeItem(Product product) {
        super(product);
    }

    public Product getProduct() {
        return (Product) getValue();
    }

    public void setProduct(Product product) {
        setValue(product);
    }
}
