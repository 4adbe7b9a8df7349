/*
 * Shows a product's type in a combo box and writes a new choice back into the product's name. The
 * name is split at its first "(" into a type part and a file part. Changing the type keeps the
 * file part, so a product named "X (Data)" becomes "Y (Data)" when "Y" is picked.
 */
package de.torrono.backup.app.job;

import de.torrono.backup.ProductType;
import de.torrono.backup.shared.settings.Product;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ProductSettingsPane extends BorderPane {

	private final ObjectProperty<Product> productProperty = new SimpleObjectProperty<>();

	private final Text productSettingsText = new Text("Produkt Einstellungen");
	private final VBox paneBox = new VBox();
	private final Separator topSeparator = new Separator(Orientation.HORIZONTAL);
	private final StackPane topPane = new StackPane();
	private final TreeView<String> emptyView = new TreeView<>();
	private final ComboBox<String> productBox = new ComboBox<>();
	private final Text productText = new Text("Produkt");
	private final VBox centerBox = new VBox();
	private final GridPane gridPane = new GridPane();

	/**
	 * Part of the current product's name from the first "(" on, or empty when there is none.
	 */
	private String fileName = "";
	/**
	 * Part of the current product's name before the first "("; a trailing space is kept, e.g. "X "
	 * for "X (Data)".
	 */
	private String productName = "";

	/**
	 * Creates a new Product settings pane
	 */
	public ProductSettingsPane() {
		topPane.getChildren().add(productSettingsText);
		StackPane.setAlignment(productSettingsText, Pos.CENTER);
		paneBox.getChildren().setAll(topPane, topSeparator);
		setTop(paneBox);

		for (String p : ProductType.getDisplayNames()) {
        	productBox.getItems().add(p);
        }

		productBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// The name is rewritten only when the selection differs from the stored type part.
			// Selecting the type during a product change therefore leaves the name alone when it
			// matches.
			if(Objects.nonNull(newValue) && !newValue.equals(productName)){
				getProduct().setName(newValue + " " + this.fileName);
			}
		});
		gridPane.addRow(0, productText, productBox);
		gridPane.setAlignment(Pos.CENTER);
		gridPane.setHgap(10);

		centerBox.getChildren().setAll(gridPane, emptyView);
		centerBox.setSpacing(10);

		VBox.setVgrow(emptyView, Priority.ALWAYS);
		setCenter(centerBox);

		productProperty.addListener((observable, oldValue, newValue) -> {
			if (Objects.nonNull(newValue)) {

				// Splits at the first "(" only, so "A (b) (c)" gives type part "A " and file part
				// "(b) (c)".
				int index = newValue.getName().indexOf("(");
				if(index != -1) {
					this.productName = newValue.getName().substring(0, index);
					this.fileName = newValue.getName().substring(index);
					productBox.getSelectionModel().select(this.productName);
				}else {
					this.productName = newValue.getName();
					this.fileName = "";
					productBox.getSelectionModel().select(this.productName);
				}
			}
		});
	}

	public Product getProduct() {
		return productProperty.get();
	}

	public void setProduct(Product product) {
		productProperty.set(product);
	}
}
