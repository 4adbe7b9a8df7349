/*
 * A tree shows a job's products, each with its tenants as children, and the user reorders them by
 * drag and drop. After each drop, the job's product list and each product's tenant list are
 * rewritten in the order shown. Setting a job builds the tree and adds listeners to its product
 * list and to each product's tenant list, so changes made elsewhere rebuild the tree. When a job
 * has no products, a notice takes the tree's place.
 */
package de.torrono.backup.app.job;

import de.torrono.backup.app.job.productTreeView.ClientTreeCell;
import de.torrono.backup.app.job.productTreeView.ProductTreeItem;
import de.torrono.backup.app.job.productTreeView.TenantTreeItem;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ProductOrderPane extends BorderPane {

    private final Text headlineText = new Text("Wählen Sie eine Reihenfolge aus");
    private final VBox topBox = new VBox();
    /**
     * The root is hidden. Its children are ProductTreeItems, and theirs are TenantTreeItems, so
     * the tree is two levels deep.
     */
    private final TreeView<Object> productTreeView = new TreeView<>();
    private final TreeItem<Object> root = new TreeItem<>();
    private final VBox centerBox = new VBox();
    /**
     * Swapped in for the tree while the job has no products.
     */
    private final Text noProductText = new Text("Keine Produkte vorhanden");
    private final ObjectProperty<Job> jobProperty = new SimpleObjectProperty<>();

    public ProductOrderPane() {
        // topBox
        topBox.getChildren().addAll(headlineText, new Separator(Orientation.HORIZONTAL));
        topBox.setAlignment(Pos.CENTER);
        setTop(topBox);

        // productTreeView
        productTreeView.setRoot(root);
        productTreeView.setShowRoot(false);

        // CustomCell mit Drag-Handler
        productTreeView.setCellFactory(param -> {
            // Every cell the view creates gets its own drag handlers, because drop targets are
            // tracked per cell.
            ClientTreeCell cell = new ClientTreeCell();
            setOnDragHandlers(cell); // Drag-Handler hinzufügen
            return cell;
        });

        // centerBox
        centerBox.getChildren().addAll(productTreeView);
        centerBox.setPadding(UIConstants.PADDING_0_10_0_10);
        VBox.setVgrow(productTreeView, Priority.ALWAYS);
        setCenter(centerBox);

        // Listener für Änderungen in der Job-Property. The list listeners rebuild the tree only
        // while their job is the one set.
        jobProperty.addListener((o, oldJob, newJob) -> {
            // Setting the job to null leaves the tree showing the last job's content.
            if (Objects.nonNull(newJob)) {
                buildTreeView(newJob.getProducts());

                // These listeners are never removed, so a job set earlier keeps them. Each batch
                // of changes rebuilds the whole tree from the list.
                newJob.getProducts().addListener((ListChangeListener<Object>) e -> {
                    if (newJob != getJob()) {
                        return;
                    }
                    while (e.next()) {
                            buildTreeView((List<Product>) e.getList());
                    }
                });
                // Tenant listeners are added only to the products present when the job is set.
                for (Product product : newJob.getProducts()) {
                    if (product.getTenants() != null) {
                        product.getTenants().addListener((ListChangeListener<Object>) e -> {
                            if (newJob != getJob()) {
                                return;
                            }
                            while (e.next()) {
                                    buildTreeView(newJob.getProducts());

                            }
                        });
                    }
                }
            }
        });
    }

    public ObjectProperty<Job> jobProperty() {
        return jobProperty;
    }

    public Job getJob() {
        return jobProperty.get();
    }

    /**
     * Clears the root and rebuilds every product and tenant item, with each product expanded. An
     * empty list shows the notice in place of the tree. Otherwise the tree is put back.
     */
    private void buildTreeView(List<Product> products) {
        root.getChildren().clear();

        if (products.isEmpty()) {
            centerBox.getChildren().setAll(noProductText);
            centerBox.setAlignment(Pos.CENTER);
        } else {
            for (Product p : products) {
                ProductTreeItem productItem = new ProductTreeItem(p);
                for (Tenant t : p.getTenants()) {
                    TenantTreeItem tenantItem = new TenantTreeItem(t);
                    productItem.getChildren().add(tenantItem);
                }
                productItem.setExpanded(true);
                root.getChildren().add(productItem);
            }
            centerBox.getChildren().setAll(productTreeView);
        }
    }

    // Drag and Drop Handler
    private void setOnDragHandlers(TreeCell<Object> cell) {
        // Drag erkennen
        cell.setOnDragDetected(event -> {
            // An empty row has no item to move, so no drag starts from it.
            if (cell.getItem() == null) return;

            // The string only marks the drag as one this view accepts. The moved item itself is
            // found later through the gesture source cell.
            Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.putString(cell.getItem().toString());
            db.setContent(content);

            event.consume();
        });

        // Drag über Ziel
        cell.setOnDragOver(event -> {
            // A cell does not accept a drop from itself. Other cells accept any drag that carries
            // a string.
            if (event.getGestureSource() != cell && event.getDragboard().hasString()) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        cell.setOnDragEntered(event -> {
            if (event.getGestureSource() != cell && event.getDragboard().hasString()) {
                // Grey marks the hovered target. The exit handler clears the mark again.
                cell.setStyle("-fx-background-color: #AAAAAA;");
            }
        });

        cell.setOnDragExited(event -> cell.setStyle(""));

        cell.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;

            if (db.hasString()) {
                TreeItem<Object> targetItem = cell.getTreeItem();
                // Text dragged in from elsewhere has no source cell.
                TreeItem<Object> draggedItem = event.getGestureSource() instanceof TreeCell<?> sourceCell
                        ? (TreeItem<Object>) sourceCell.getTreeItem() : null;

                // Only siblings can swap: tenants within one product, products among products. An
                // empty row below the last item has no tree item and takes no drop. The
                // target index is read before the source is removed. With [A, B, C], dropping A on
                // C gives [B, C, A], and dropping C on A gives [C, A, B]. So a move downward lands
                // after the target, and a move upward lands before it.
                if (targetItem != null && draggedItem != null && targetItem.getParent() == draggedItem.getParent()) {
                    if (draggedItem instanceof TenantTreeItem sourceTenantItem
                            && targetItem instanceof TenantTreeItem targetTenantItem) {

                        int targetIndex = targetTenantItem.getParent().getChildren().indexOf(targetTenantItem);
                        sourceTenantItem.getParent().getChildren().remove(sourceTenantItem);
                        targetTenantItem.getParent().getChildren().add(targetIndex, sourceTenantItem);

                        success = true;
                    }
                    else if (draggedItem instanceof ProductTreeItem sourceProductItem
                            && targetItem instanceof ProductTreeItem targetProductItem) {

                        int targetIndex = targetProductItem.getParent().getChildren().indexOf(targetProductItem);
                        sourceProductItem.getParent().getChildren().remove(sourceProductItem);
                        targetProductItem.getParent().getChildren().add(targetIndex, sourceProductItem);

                        success = true;
                    }
                }
            }

            // Reports whether a move happened. Swaps across levels or parents report false.
            event.setDropCompleted(success);

            // Runs even when nothing moved, rewriting the job from the tree's current order.
            updateProductOrderInJob();

            event.consume();
        });

        cell.setOnDragDone(Event::consume);


    }

    /**
     * Walks the top level of the tree in order. Each product's tenant list is replaced by its
     * child items in their current order, and the job gets the products in tree order. For
     * example, after moving tenant T2 above T1 in product P, P holds [T2, T1].
     */
    private void updateProductOrderInJob() {
        Job job = getJob();
        if (job != null) {
            List<Product> updatedProducts = new ArrayList<>();

            // Iterates over a copy, so the tree's own child list is only read.
            List<TreeItem<Object>> children = new ArrayList<>(root.getChildren());

            for (TreeItem<Object> productItem : children) {
                if (productItem instanceof ProductTreeItem productTreeItem) {
                    Product product = productTreeItem.getProduct();

                    List<Tenant> tenants = new ArrayList<>();
                    for (TreeItem<Object> tenantItem : productTreeItem.getChildren()) {
                        if (tenantItem instanceof TenantTreeItem tenantTreeItem) {
                            tenants.add(tenantTreeItem.getTenant());
                        }
                    }

                    product.setTenants(tenants);
                    updatedProducts.add(product);
                }
            }

            job.setProducts(updatedProducts);
        }
    }

}
