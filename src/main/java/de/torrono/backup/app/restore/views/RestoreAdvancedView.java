/*
 * Builds a detail page for one Job that takes over the content of a parent VBox. On the left is a
 * scrollable grid of bordered boxes listing the job's name, description, products, tenants and
 * each tenant's backup mode. On the right a FileTreeView shows the job's backup zips. The back
 * button puts back the parent's children exactly as they were when this view was constructed. For
 * that reason the view must be constructed before the caller replaces the parent's content with
 * it.
 */
package de.torrono.backup.app.restore.views;

import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class RestoreAdvancedView extends VBox {

    private final Button backButton = new Button("Zurück", new FontIcon(Material2AL.ARROW_BACK));
    private final Text jobName;
    private final Text jobNameItem;
    private final Text jobDescription;
    private final Text jobDescriptionItem;
    private final Text productText;
    private final VBox productItem;
    private final Text tenantText;
    private final VBox tenantItem;
    private final Text folderSettings;
    private final VBox folderItem;
    private final GridPane gridPane;
    private final SplitPane splitPane;
    private final FileTreeView fileTreeView;
    private final VBox nameBox;
    private final VBox descriptionBox;
    private final VBox productBox;
    private final VBox tenantBox;
    private final VBox folderBox;

    /**
     * RestoreAdvancedView, zeigt die Details eines Jobs sowie die gesicherten Dateien und Verzeichnisse an.
     */
    public RestoreAdvancedView(VBox parent, Job job) {
        // The parent's content (the existing overview's children) is put back as it was.
        Node[] overviewContent = parent.getChildren().toArray(new Node[0]);
        // The snapshot is taken now, so the caller must still hold the old overview in parent at
        // this point. setAll later swaps this whole view back out for those nodes.
        backButton.setOnAction(e -> parent.getChildren().setAll(overviewContent));

        jobName = new Text("Jobname: ");
        jobName.setStyle("-fx-font-weight: bold;");
        jobNameItem = new Text();

        // A null job leaves these text fields and bullet lists empty.
        if(Objects.nonNull(job)){
            jobNameItem.setText(job.nameProperty().getValue());
        }

        jobDescription = new Text("Jobbeschreibung: ");
        jobDescription.setStyle("-fx-font-weight: bold;");
        jobDescriptionItem = new Text();

        if(Objects.nonNull(job)){
            jobDescriptionItem.setText(job.descriptionProperty().getValue());
        }

        productText = new Text("Produkt: ");
        productText.setStyle("-fx-font-weight: bold;");
        productItem = new VBox();

        if(Objects.nonNull(job)) {
            // One bullet per product, in the order job.getProducts() returns them.
            for(Product product : job.getProducts()){
                Text bullet = new Text("• " + product.nameProperty().getValue());
                productItem.getChildren().add(bullet);
            }
        }

        tenantText = new Text("Mandanten: ");
        tenantText.setStyle("-fx-font-weight: bold;");
        tenantItem = new VBox();
        if(Objects.nonNull(job)){
            // Tenants of all products go into one flat list with no grouping and no removal of
            // duplicates. A tenant listed under two products appears twice.
            for(Product product : job.getProducts()) {
                for(Tenant tenant : product.getTenants()) {
                    Text bullet = new Text("• " + tenant.nameProperty().getValue());
                    tenantItem.getChildren().add(bullet);
                }
            }
        }
        folderSettings = new Text("Dateien und Ordner: ");
        folderSettings.setStyle("-fx-font-weight: bold;");
        folderItem = new VBox();
        // This uses the same product-then-tenant order as the tenant list, so the bullets line up
        // by position. For example, products A(t1, t2) and B(t3) give tenants t1, t2, t3 and modes
        // m1, m2, m3 in matching rows.
        if(Objects.nonNull(job)){
            for(Product product : job.getProducts()) {
                for (Tenant tenant : product.getTenants()) {
                    // String concatenation turns the mode into text with toString(); a null mode
                    // prints as "null".
                    Text bullet = new Text("• " + tenant.backupModeProperty().getValue());
                    folderItem.getChildren().add(bullet);
                }
            }
        }

        nameBox = createBox(jobName,jobNameItem);
        descriptionBox = createBox(jobDescription, jobDescriptionItem);
        productBox = createBox(productText, productItem);
        tenantBox = createBox(tenantText, tenantItem);
        folderBox = createBox(folderSettings, folderItem);

        gridPane = new GridPane();
        // A single column with five rows. Only nameBox is set to grow horizontally, which widens
        // the whole column.
        gridPane.addRow(0,nameBox);
        gridPane.addRow(1,descriptionBox);
        gridPane.addRow(2,productBox);
        gridPane.addRow(3,tenantBox);
        gridPane.addRow(4,folderBox);
        gridPane.setAlignment(Pos.TOP_LEFT);
        gridPane.setPadding(new Insets(40,40,40,40));
        gridPane.setVgap(20);
        gridPane.setHgap(20);
        gridPane.setBorder(Border.stroke(Color.LIGHTGRAY));
        GridPane.setHgrow(nameBox, Priority.ALWAYS);

        // FileTreeView decides on its own whether to show the zip tree or a "no backups" text.
        fileTreeView = new FileTreeView(job);

        // ScrollPane um das GridPane
        ScrollPane scrollPane = new ScrollPane(gridPane);
        // Right-to-left orientation puts the scroll bar on the pane's left edge. The grid is reset
        // to left-to-right because orientation is inherited, and its content would otherwise be
        // mirrored.
        scrollPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        gridPane.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        // Stretches the grid to the viewport, so its border fills the left side even when the
        // content is smaller.
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);

        splitPane = new SplitPane(scrollPane, fileTreeView);

        getChildren().addAll(backButton, splitPane);
        setMargin(backButton, UIConstants.PADDING_10_0_0_10);
        setSpacing(5);
        // The split pane takes all vertical space below the back button.
        setVgrow(splitPane, Priority.ALWAYS);
    }
    /**
     * Stacks a bold label above its content inside a padded box with a light gray 1-pixel border
     * and rounded corners; each of the five grid rows uses one.
     */
    private VBox createBox(Text labelText, Node contentItem) {
        VBox box = new VBox(labelText, contentItem);
        box.setSpacing(10);
        box.setPadding(UIConstants.PADDING_10);
        box.setBorder(new Border(new BorderStroke(
                Color.LIGHTGRAY,
                BorderStrokeStyle.SOLID,
                new CornerRadii(5),
                new BorderWidths(1)
        )));
        return box;
    }

}
