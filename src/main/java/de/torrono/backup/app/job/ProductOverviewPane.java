/*
 * Shows a job's products and their tenants as a two-level tree beside a detail area that switches
 * between product settings, tenant settings or an empty hint, depending on the selected item.
 * Setting the job property rebuilds the tree and listens to the job's product list. Each later add
 * or remove redraws the tree and reselects the previously selected value. Adding a product asks
 * for a product name and a folder, then builds the Product on a background thread. On success, the
 * FX-thread handler merges it into a product with the same path or appends it to the job.
 */
package de.torrono.backup.app.job;

import de.torrono.backup.ProductType;
import de.torrono.backup.app.job.productTreeView.ClientTreeCell;
import de.torrono.backup.app.job.productTreeView.ProductTreeItem;
import de.torrono.backup.app.job.productTreeView.TenantTreeItem;
import de.torrono.backup.app.task.FileTask;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.StorageIndicatorBar;
import de.torrono.backup.app.ui.UIConstants;
import de.torrono.backup.app.ui.stages.JobStage2;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.FileSearcher;
import de.torrono.backup.shared.utils.PathResolver;
import de.torrono.backup.shared.utils.ProductUtils;
import de.torrono.backup.shared.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;

public class ProductOverviewPane extends BorderPane {

	private final TreeView<Object> overview = new TreeView<>();
	private final TreeItem<Object> root = new TreeItem<>("Mandanten");
	private final Separator settingsSeparator = new Separator();
	private final Button addProductButton = new Button("Produkt");
	private final Button deleteClientButton = new Button("Löschen");
	private final HBox buttonBox = new HBox();
	private final StackPane textPane = new StackPane();
	private final VBox overviewBox = new VBox();
	private final ProductSettingsPane productSettingsPane = new ProductSettingsPane();
	private final TenantSettingsPane tenantSettingsPane;
	private final SplitPane splitPane = new SplitPane();
	private final StackPane detailPane = new StackPane();
	private ObjectProperty<Job> jobProperty = new SimpleObjectProperty<>();
	private boolean isNewProduct = false;
	/**
	 * Value (Product or Tenant) of the last selected tree item. It outlives tree rebuilds so
	 * restoreSelection can reselect an equal value, and it is null when a non-product, non-tenant
	 * value was selected.
	 */
	private Object lastSelectedTreeItem = null;

	/**
	 * Creates a new ProductOverviewPane with prepared configuration
	 *
	 */
	public ProductOverviewPane(boolean editMode) {
		// Built here rather than at the field because it needs the editMode argument.
		tenantSettingsPane = new TenantSettingsPane(editMode);

		// The root has no children yet at this point, so the detail area always starts with the
		// "no products" hint.
		if (root.getChildren().isEmpty()) {
			showEmptyPane();
		}

		// Each new job rebuilds the tree and registers a listener on its product list, so adding
		// or removing products redraws the tree while that job is the one set.
		jobProperty.addListener((o, oldValue, newValue) -> {
			if (Objects.nonNull(newValue)) {
				buildTreeView(newValue.getProducts());
				restoreSelection();

				newValue.getProducts().addListener((ListChangeListener<Object>) e -> {
					// Listeners added for earlier jobs stay registered on their lists; this check
					// makes them ignore changes once a different job is set.
					if (newValue != getJob()) {
						return;
					}
					while (e.next()) {
						// Each change rebuilds the whole tree from the full list, so a change with
						// several parts rebuilds it several times to the same result.
						buildTreeView((List<Product>) e.getList());
					}
					restoreSelection();
				});

				// A new storage bar is made per job, and setAll replaces the previous job's bar in
				// the box.
				final StorageIndicatorBar storageIndicatorBar = new StorageIndicatorBar(newValue);
				overviewBox.getChildren().setAll(textPane, splitPane, buttonBox, storageIndicatorBar);
			}
		});


		// Init tree view
		overview.setRoot(root);
		overview.setShowRoot(false);
		overview.setCellFactory(param -> new ClientTreeCell());
		overview.getRoot().setExpanded(true);

		// The selected value decides the detail view. For a tenant, all products are scanned for
		// the one containing it, and the last matching product wins.
		overview.getSelectionModel().selectedItemProperty().addListener((o, oldValue, newValue) -> {
			if (Objects.nonNull(newValue)) {
				lastSelectedTreeItem = newValue.getValue();
				if (newValue.getValue() instanceof Product p) {
					productSettingsPane.setProduct(p);
					showProductSettingsPane();
				} else if (newValue.getValue() instanceof Tenant t) {
					for (Product product : getJob().getProducts()) {
						if (product.getTenants().contains(t)) {
							tenantSettingsPane.getDbField().setProduct(product);
						}
					}
					tenantSettingsPane.setTenant(t);
					tenantSettingsPane.getDbField().setTenant(t);
					tenantSettingsPane.getDbField().refresh();

					// The swap to the tenant pane is queued on the FX thread, so it happens after
					// this selection event has been handled.
					Platform.runLater(this::showTenantSettingsPane);
				} else {
					// Any other value, such as the hidden root's label, clears the remembered
					// selection, so the next restore falls back to the first item.
					lastSelectedTreeItem = null;
				}
			}
		});

		// Init add and delete button
		settingsSeparator.setOrientation(Orientation.HORIZONTAL);
		addProductButton.setGraphic(new FontIcon(Material2AL.ADD));
		addProductButton.setOnAction(e -> chooseProduct());
		deleteClientButton.setGraphic(new FontIcon(Material2AL.DELETE));
		deleteClientButton.setOnAction(e -> deleteClient());
		buttonBox.getChildren().addAll(addProductButton, deleteClientButton);
		buttonBox.setSpacing(10);

		// The tenant pane's job follows this pane's job through the binding.
		tenantSettingsPane.jobProperty().bind(jobProperty);

		// Init SplitPane for resizable views
		splitPane.getItems().setAll(overview, detailPane);

		// Initial layout without a storage bar; the job listener later replaces these children
		// with a bar for the current job.
		overviewBox.getChildren().addAll(textPane, splitPane, buttonBox);
		overviewBox.setAlignment(Pos.BOTTOM_CENTER);
		overviewBox.setSpacing(10);
		overviewBox.setPadding(UIConstants.PADDING_0_5_0_5);
		VBox.setVgrow(splitPane, Priority.ALWAYS);

		setCenter(overviewBox);


	}

	/**
	 * Removes the selected product from the job, or the selected tenant from its parent product.
	 * Removing a product changes the job's list, so the listener rebuilds the tree. Any other
	 * selection throws.
	 */
	private void deleteClient() {
		TreeItem<Object> selectedItem;
		selectedItem = overview.getSelectionModel().getSelectedItem();
		if (selectedItem == null) return;

		if (selectedItem.getValue() instanceof Product p) {
			getJob().getProducts().remove(p);
			showEmptyPane();
		} else if (selectedItem.getValue() instanceof Tenant t) {
			if (Objects.nonNull(selectedItem.getParent())) {
				if (selectedItem.getParent().getValue() instanceof Product p) {
					p.getTenants().remove(t);
				} else {
					throw new RuntimeException("");
				}
			} else {
				throw new RuntimeException("");
			}
		} else {
			throw new RuntimeException("");
		}
	}

/**
 * Lets the user pick a folder, rewrites a mapped network drive path to its UNC form, detects the
 * product type from the folder, and builds the Product in a Task on a new thread.
 */
private void chooseFolder(ProductTreeItem productItem) {
	isNewProduct = true;
	DirectoryChooser directoryChooser = new DirectoryChooser();
	directoryChooser.setTitle("Ordner");
	Stage primaryStage = (Stage) getScene().getWindow();

	Utils.setLastOpenedFolder(directoryChooser, getClass().getName());
	File selectedFolder = directoryChooser.showDialog(primaryStage);

	if (selectedFolder == null) return;
	// Stores the chosen folder's parent, so the next chooser opens beside the folder just picked.
	Utils.saveLastOpenedFolder(getClass().getName(), selectedFolder.getParentFile(), true);

	if (Utils.isMappedNetworkDrive(selectedFolder.toString())) {
		try {
			selectedFolder = new File(PathResolver.resolvePathToUNC(selectedFolder.toString(), null));
		} catch (IOException e) {
			// If the UNC path cannot be resolved, an error is shown and the exception is rethrown
			// unchecked, ending this handler.
			Snackbar.showMessage("Fehler beim Speichern des Produktes! \nBitte versuchen Sie es erneut.", 5000, Snackbar.SnackbarType.ERROR, JobStage2.instance, 0.0833);
			throw new RuntimeException(e);
		}
	}

	ProductType productType = null;
	try {
		productType = ProductUtils.getProductType(selectedFolder.toPath());


		Task<Product> task =null;
		// BLINE and ZEIT folders are read by FileTask, which also receives the job's current
		// products.
		if (productType.equals(ProductType.BLINE) || productType.equals(ProductType.ZEIT)) {
			task = new FileTask(selectedFolder.toPath(), productItem.getProduct().getName(), getJob().getProducts());
		} else if (productType.equals(ProductType.FIBU)) {
			File finalSelectedFolder = selectedFolder;
			// Runs off the FX thread. The product is named after the chosen name plus the folder
			// name, e.g. "X" and folder ".../Data" give "X (Data)". File backups are switched off.
			task = new Task<>() {
				@Override
				protected Product call() throws Exception {

					Product product = new Product();
					product.setPath(finalSelectedFolder.toPath());
					product.setName(productItem.getProduct().getName() + " (" + product.getPath().toFile().getName() + ")");
					product.setBackupFiles(false);
					Tenant tenant = null;

					// Tenants are expected in a "Mandanten" subfolder of the chosen folder.
					String tenantsFolder = finalSelectedFolder.toPath().resolve("Mandanten").toString();
					File tenantsFolderPath = Path.of(tenantsFolder).toFile();
					ArrayList<File> notResolvedTenants = new ArrayList<>();
					ArrayList<String> resolvedDBs = new ArrayList<>();

					// First pass: each subdirectory whose path does not end in "_ALT"
					// (case-sensitive) is checked. One holding a .gdb file (any case) becomes a
					// tenant with the first such file as its only database, server id 0 and backup
					// on. Folders without one are kept for a second pass.
					for (File tenantFolderFile : Arrays.stream(listFilesOrThrow(tenantsFolderPath))
							.filter(File::isDirectory)
							.filter(file -> !file.getPath().endsWith("_ALT")).toList()) {
						if (Arrays.stream(listFilesOrThrow(tenantFolderFile)).anyMatch(file -> file.getPath().toLowerCase().endsWith(".gdb"))) {
							tenant = new Tenant();
							tenant.setPath(tenantFolderFile.toPath());
							tenant.setName(tenantFolderFile.getName());

							Database database = new Database();
							database.setServerIdProperty(0);
							database.setBackupProperty(true);
							database.setPathProperty(Arrays.stream(listFilesOrThrow(tenantFolderFile))
									.filter(file -> file.getPath().toLowerCase().endsWith(".gdb"))
									.findFirst().get().toPath());
							database.setNameProperty(database.getPathProperty().toFile().getName());

							tenant.setDatabases(List.of(database));
							// Lowercased, so the second pass drops already assigned databases
							// regardless of case.
							resolvedDBs.add(database.getPathProperty().toString().toLowerCase());
							product.getTenants().add(tenant);
						} else {
							notResolvedTenants.add(tenantFolderFile);
						}
					}

					if (notResolvedTenants.size() > 0) {
						// Second pass: Fibu.gdi is searched from two levels above the Mandanten
						// folder, i.e. the folder that contains the chosen one. Databases from it
						// that the first pass already took are removed.
						Path fibuGDIPath = FileSearcher.findFirstFileByName(tenantsFolderPath.toPath().getParent().getParent(), "Fibu.gdi");
						List<Database> databaseList = ProductUtils.readDBFromGDIFile(fibuGDIPath);
						databaseList = databaseList.stream().filter(database -> {
							String lowerCase = database.getPathProperty().toString().toLowerCase();
							return !resolvedDBs.contains(lowerCase);
						}).toList();

						// With exactly one unresolved folder, it becomes a tenant only if exactly
						// one candidate database is left. For example, one folder and two
						// candidates adds no tenant for it.
						if (notResolvedTenants.size() == 1) {
							if (databaseList.size() == 1) {
								tenant = new Tenant();
								tenant.setPath(notResolvedTenants.get(0).toPath());
								tenant.setName(tenant.getPath().toFile().getName());
								Database database = databaseList.get(0);
								tenant.setDatabases(List.of(database));
								product.getTenants().add(tenant);
							}
						} else {
							// With two or more unresolved folders, the user assigns databases in a
							// dialog on the FX thread while this task waits on the latch. Without
							// a result, every unresolved folder is added as a tenant without
							// databases.
							List<Database> finalDatabaseList = databaseList;
							CountDownLatch countDownLatch = new CountDownLatch(1);
							Platform.runLater(() -> {
								Dialog<List<Tenant>> dialog = new Dialog<>();
								dialog.setTitle("Datenbankzuordnung");

								dialog.initOwner(JobStage2.instance.getScene().getWindow());
								AssignDatabasesPane pane = new AssignDatabasesPane(finalDatabaseList, notResolvedTenants, dialog);
								dialog.setDialogPane(pane);

								Optional<List<Tenant>> result = dialog.showAndWait();
								if (result.isPresent() && result != null) {
									product.getTenants().addAll(result.get());
								} else {
									List<Tenant> emptyTenants = new ArrayList<>();
									for (File file : notResolvedTenants) {
										Tenant emptyTenant = new Tenant();
										emptyTenant.setPath(file.toPath());
										emptyTenant.setName(file.getName());
										emptyTenants.add(emptyTenant);
										product.getTenants().add(emptyTenant);
									}
								}
								// Counted down only after the tenants are added, so the task
								// returns a complete product; without it the task thread would
								// wait forever.
								countDownLatch.countDown();
							});

							// This blocks the Task Thread but frees up the FX Thread
							countDownLatch.await();
						}
					}
					System.out.println("Returning Product");
					return product;
				}

			};
		}


		Task<Product> finalTask = task;
		// Runs on the FX thread; logs the task's exception and shows its message, or the
		// exception's text when it has no message.
		task.setOnFailed(e -> {
			Throwable ex = finalTask.getException();
			String detail = (ex != null && ex.getMessage() != null) ? ex.getMessage() : String.valueOf(ex);
			LogManager.getLogger(ProductOverviewPane.class).error("Fehler beim Hinzufügen des Produkts/Einlesen der Mandanten", ex);
			Snackbar.showMessage("Das Produkt konnte nicht hinzugefügt werden.\n" + detail +
					"\nBitte prüfen Sie den Mandantenordner (Zugriffsrechte, Verknüpfungen,\nlaufender Kopier-/Virenscan) und versuchen Sie es erneut.",
					6000, Snackbar.SnackbarType.ERROR, JobStage2.instance, 0.12);
		});
		task.setOnSucceeded(e -> {

			Product newProduct = finalTask.getValue(); // get the new product

			// A null product gets its own message about a missing "Mandanten" folder.
			if (newProduct == null) {
				Snackbar.showMessage("Das Produkt konnte nicht hinzugefügt werden.\nIm ausgewählten Verzeichnis wurde kein gültiger \"Mandanten\"-Ordner gefunden.", 6000, Snackbar.SnackbarType.ERROR, JobStage2.instance, 0.12);
				return;
			}

			// Check if product already exists
			Product existingProduct = null;
			// A product with an equal path counts as the same one, so its tenants are merged
			// instead of adding a second entry.
			for (Product p : getJob().getProducts()) {
				if (p.getPath().equals(newProduct.getPath())) {
					existingProduct = p;
					break;
				}
			}

			if (existingProduct != null) {
				// Product already exists, merge new tenants
				mergeProducts(existingProduct, newProduct);
			} else {
				// Product does not exist yet
				productItem.getChildren().clear();
				for (Tenant tenant : newProduct.getTenants()) {
					TenantTreeItem tenantItem = new TenantTreeItem(tenant);
					productItem.getChildren().add(tenantItem);
				}
				productItem.setExpanded(true);
				// Adding to the job's list fires the list listener, which rebuilds the tree and
				// restores the selection.
				getJob().getProducts().add(newProduct);
			}

		});

		new Thread(task).start();
	} catch (IOException e) {
		// Only IOExceptions raised before the thread starts, such as from detecting the product
		// type, arrive here; failures inside the task go to the failed handler.
		Snackbar.showMessage("Fehler beim Einlesen der Datenbanken. \nBitte überprüfen Sie ob alle Datenbanken erkannt wurden\n und fügen Sie diese gegebenenfalls manuell ein", 2000, Snackbar.SnackbarType.ERROR, JobStage2.instance, 0.12);
	}
}

	/**
	 * Like {@link File#listFiles()} but throws when the directory cannot be listed
	 * (rights, broken junction/link, missing directory), instead of returning null.
	 */
	private static File[] listFilesOrThrow(File dir) throws IOException {
		// listFiles returns null rather than throwing when the directory cannot be read.
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("Der Ordner \"" + dir.getAbsolutePath() + "\" konnte nicht gelesen werden.");
		}
		return files;
	}

	/**
	 * The chosen name seeds a new Product; cancelling the dialog does nothing.
	 */
	private void chooseProduct() {
		ProductChoiceDialog.selectProduct().ifPresent(s -> {
			Product product = new Product();
			product.setName(s);
			ProductTreeItem productItem = new ProductTreeItem(product);

			chooseFolder(productItem);
		});
	}

	/**
	 * Replaces every child of the hidden root, which drops the current selection; callers follow
	 * with restoreSelection.
	 */
	private void buildTreeView(List<Product> products) {
		root.getChildren().clear();
		for (Product product : products) {
			ProductTreeItem productItem = new ProductTreeItem(product);

			for (Tenant tenant : product.getTenants()) {
				TenantTreeItem tenantItem = new TenantTreeItem(tenant);
				productItem.getChildren().add(tenantItem);
			}
			productItem.setExpanded(true);
			root.getChildren().add(productItem);
		}
	}

	/**
	 * Gets the Properties value
	 * <p>
	 * {@code job} The appropriate job containing all settings that has to be done
	 * </p>
	 */
	public ObjectProperty<Job> jobProperty() {
		return jobProperty;
	}

	public Job getJob() {
		return jobProperty.get();
	}

	private void showProductSettingsPane() {
		detailPane.getChildren().clear();
		detailPane.getChildren().add(productSettingsPane);
	}

	private void showTenantSettingsPane() {
		detailPane.getChildren().clear();
		detailPane.getChildren().add(tenantSettingsPane);
	}

	private void showEmptyPane() {
		detailPane.getChildren().clear();
		detailPane.getChildren().add(new Text("Keine Produkte vorhanden"));
	}

	/**
	 * Deferred to the FX queue so it runs after the rebuild. Values are compared with equals
	 * across products and their tenants, one level deep. Without a match, or without a stored
	 * value, the first item is chosen.
	 */
	private void restoreSelection() {
		Platform.runLater(() -> {
			// Clear selection
			overview.getSelectionModel().clearSelection();

			if (Objects.nonNull(lastSelectedTreeItem)) {
				// search for the stored selection
				for (TreeItem<Object> item : root.getChildren()) {
					if (item.getValue().equals(lastSelectedTreeItem)) {
						overview.getSelectionModel().select(item);
						return;
					}

					for (TreeItem<Object> child : item.getChildren()) {
						if (child.getValue().equals(lastSelectedTreeItem)) {
							overview.getSelectionModel().select(child);
							return;
						}
					}
				}
				selectFirstAvailableItem();
			} else {
				selectFirstAvailableItem();
			}
		});
	}


		// Selects the first tenant of the first product, or the product itself if it has no tenants

		private void selectFirstAvailableItem () {
			// With an empty tree nothing is selected, so the detail area keeps what it shows.
			if (!root.getChildren().isEmpty()) {
				TreeItem<Object> firstProductItem = root.getChildren().get(0);
				if (!firstProductItem.getChildren().isEmpty()) {
					overview.getSelectionModel().select(firstProductItem.getChildren().get(0));
				} else {
					overview.getSelectionModel().select(firstProductItem);
				}
			}
		}

	/**
	 * The old product takes the new name. Each new tenant is matched by name, ignoring case.
	 * Unmatched tenants are added as they are. Matched tenants keep their own databases, minus
	 * those whose file no longer exists; the new tenant's databases are not copied. Example: old
	 * "A" with a deleted .gdb and new "a" leave tenant "A" with no databases.
	 */
	private void mergeProducts(Product oldProduct, Product newProduct) {
		oldProduct.setName(newProduct.getName());
		for (Tenant newTenant : newProduct.getTenants()) {
			Tenant existingTenant = findTenant(newTenant, oldProduct);
			if (Objects.isNull(existingTenant)) {
				oldProduct.getTenants().add(newTenant);
				continue;
			}
			existingTenant.getDatabases().removeIf(db -> !db.getPathProperty().toFile().exists());

		}
	}




	/**
	 * Returns the first tenant of the product whose name equals the given one ignoring case, or
	 * null when none does.
	 */
	private Tenant findTenant(Tenant tenant, Product product) {
		List<Tenant> tenants = product.getTenants().stream()
				.filter(t -> t.getName().equalsIgnoreCase(tenant.getName()))
				.toList();
		if (tenants.isEmpty()) {
			return null;
		}
		return tenants.get(0);
	}
}
