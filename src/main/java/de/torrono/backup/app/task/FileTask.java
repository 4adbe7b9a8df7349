/*
 * Builds or updates a Product from the "Mandanten" folder under a root directory as a background
 * task, with one Tenant per subfolder. For each tenant folder it collects the .fdb/gdb files found
 * there plus the databases ProductUtils reads from the tenant's file, skipping entries already
 * known. A new tenant receives these databases and is added to the product; a tenant that already
 * exists gets them appended in place. The single list finalDatabases holds one tenant's databases
 * at a time and is cleared before the next tenant, so the tenant stream must run sequentially. The
 * product's path is set later on the FX thread.
 */
package de.torrono.backup.app.task;

import de.torrono.backup.ProductType;
import de.torrono.backup.app.ui.Snackbar;
import de.torrono.backup.app.ui.stages.JobStage2;
import de.torrono.backup.shared.settings.Database;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;
import de.torrono.backup.shared.utils.ProductUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class FileTask extends Task<Product> {

    /**
     * The whole call() body synchronizes on this per-instance lock, so overlapping call() runs on
     * one instance take turns.
     */
    private final Object lock = new Object[0];
    private final Path rootPath;
    private final String productName;
    /**
     * Known products; one whose path equals rootPath is updated instead of creating a new product.
     */
    private final List<Product> existingProducts;

    @Override
    protected Product call() throws Exception {

        synchronized (lock) {
            // E.g. rootPath "C:\Prog\X" gives tenantPath "C:\Prog\X\Mandanten" and the name
            // "Foo (X)" for productName "Foo"; a root such as "X:\" keeps its whole text.
            Path tenantPath = rootPath.resolve("Mandanten");
            String name = Objects.requireNonNullElse(rootPath.getFileName(), rootPath).toString();

            String finalProductName = productName + " (" + name + ")";

            // A reused product keeps its own name; only a new product gets the "name (folder)"
            // form.
            Product product = findExistingProduct(existingProducts);
            if (product == null) {
                product = new Product();
                product.setName(finalProductName);
            }

            ArrayList<Database> finalDatabases = new ArrayList<>();

            // Used only to decide whether the "already exists" info snackbar is shown.
            boolean isExistingProduct = Objects.nonNull(findExistingProduct(existingProducts));

            // Exit if path is not a directory
            if (!Files.isDirectory(tenantPath)) {
                // The task then succeeds with a null value, and no product path is set.
                return null;
            }

            List<Tenant> tenantList;
            try (Stream<Path> stream = Files.list(tenantPath)) {
                Product finalProduct = product;
                tenantList = stream
                        .filter(Files::isDirectory)
                        .filter(p -> !p.getFileName().toString().contains("_WIEDERHERSTELLUNG"))
                        .map(path -> {
                            Tenant folderTenant = new Tenant();
                            folderTenant.setName(path.getFileName().toString());
                            folderTenant.setPath(tenantPath.resolve(path));

                            // Matches by exact, case-sensitive name against the product's current
                            // tenants.
                            Tenant existingTenant = findExistingTenant(folderTenant, finalProduct.getTenants());

                            // Liest alle DBs im Mandantenordner; existiert der Mandant bereits, werden nur DBs hinzugefügt, die noch nicht existieren
                            try (Stream<Path> dataStream = Files.list(path)) {
                                List<Database> databases = filterDatabaseFiles(dataStream, existingTenant, folderTenant, finalProduct);
                                finalDatabases.addAll(databases);

                                // Adds the databases listed in the tenant's file that are not
                                // among the folder databases or the existing tenant.
                                addMandantTxtDBs(tenantPath, folderTenant, existingTenant, databases, finalDatabases);
                            } catch (IOException e) {
                                throw new RuntimeException("Der Mandantenordner \"" + path + "\" konnte nicht gelesen werden.", e);
                            }

                            // New tenants are returned for the list; known tenants are updated in
                            // place and mapped to null so the filter drops them.
                            if (existingTenant == null) {
                                folderTenant.getDatabases().addAll(finalDatabases);
                                finalDatabases.clear(); // Reset for the next tenant
                                return folderTenant;
                            } else {
                                existingTenant.getDatabases().addAll(finalDatabases);
                                finalDatabases.clear(); // Reset for the next tenant
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .toList();
            }

            Product finalProduct2 = product;
            // Runs on the FX thread and may happen after this method has returned.
            Platform.runLater(() -> finalProduct2.setPath(rootPath));
            // Only tenants that did not exist before are appended here.
            product.getTenants().addAll(tenantList);

            if (isExistingProduct) {
                Platform.runLater(() -> Snackbar.showMessage("Dieses Produkt existiert bereits. Aktualisiere Produktinformationen.", 3000, Snackbar.SnackbarType.INFO, JobStage2.instance, 0.08333));
            }

            return product;
        }
    }

    private Product findExistingProduct(List<Product> existingProducts) {
        // Exact Path equality, so a differently written path to the same folder counts as a new
        // product.
        return existingProducts.stream().filter(p -> p.getPath().equals(rootPath)).findFirst().orElse(null);
    }


    private Tenant findExistingTenant(Tenant tenant, List<Tenant> existingTenants) {
        return existingTenants.stream()
                .filter(t -> t.getName().equals(tenant.getName()))
                .findFirst().orElse(null);
    }

    private boolean databaseExistsInAnyTenant(Product product, Database newDatabase) {
        // Compares database paths with equals across every tenant of the product.
        return product.getTenants().stream().anyMatch(tenant -> tenant.getDatabases().stream().anyMatch(db -> db.getPathProperty().equals(newDatabase.getPathProperty())));
    }

    private boolean databaseExistsInTenant(Tenant tenant, Database newDatabase) {
        // Case-insensitive text comparison of paths; with a null tenant the result is false, so
        // for a new tenant only the folder list limits the file's entries.
        return Objects.nonNull(tenant) && tenant.getDatabases().stream().anyMatch(db -> db.getPathProperty().toString().equalsIgnoreCase(newDatabase.getPathProperty().toString()));
    }

    private List<Database> filterDatabaseFiles(Stream<Path> dataStream, Tenant existingTenant, Tenant folderTenant, Product finalProduct) {
        return dataStream
                .filter(Files::isRegularFile)
                .filter(p -> p.toString().toLowerCase().endsWith(".fdb") || p.toString().toLowerCase().endsWith("gdb"))
                .map(dataPath -> {
                    Database folderDB = new Database();
                    folderDB.setNameProperty(dataPath.getFileName().toString());
                    folderDB.setPathProperty((folderTenant.getPath().resolve(dataPath)));
                    folderDB.setServerIdProperty(0);

                    // For a known tenant, a file already held by any tenant of the product is
                    // skipped; for a new tenant every matching file is kept.
                    if (existingTenant != null && databaseExistsInAnyTenant(finalProduct, folderDB)) {
                        return null;
                    }

                    return folderDB;
                })
                .filter(Objects::nonNull)
                .toList();
    }

    private void addMandantTxtDBs(Path tenantPath, Tenant folderTenant, Tenant existingTenant, List<Database> databases, List<Database> finalDatabases) throws IOException {
        try {
            // The product type is read from the root folder, the parent of "Mandanten".
            ProductType productType = ProductUtils.getProductType(tenantPath.getParent());
            List<Database> readInDatabases = ProductUtils.readInDatabasesFromFile(folderTenant, productType);
            for (Database db : readInDatabases) {
                List<String> oldDBPaths = databases.stream().map(database -> database.getPathProperty().toString().toLowerCase()).toList();
                // Example: a folder file "C:\X\Mandanten\A\DATA.FDB" and a file entry
                // "c:\x\mandanten\a\data.fdb" lower-case to the same text, so the entry is
                // skipped.
                if (!oldDBPaths.contains(db.getPathProperty().toString().toLowerCase()) && !databaseExistsInTenant(existingTenant, db)) {
                    finalDatabases.add(db);
                }
            }
        } catch (IOException e) {
            // Rethrown unchanged; the tenant lambda wraps it in a RuntimeException naming the
            // tenant folder.
            throw e;
        }
    }

    public FileTask(Path rootPath, String productName, List<Product> existingProducts) {
        this.rootPath = rootPath;
        this.productName = productName;
        this.existingProducts = existingProducts;
    }
}
