/*
 * Restores the databases of one tenant as a JavaFX background task and adds to the shared restore
 * progress both before and after the restore work. On failure the exception text becomes the task
 * message and the exception is rethrown.
 */
package de.torrono.backup.app.task;

import de.torrono.backup.app.restore.RestoreFunctions;
import de.torrono.backup.app.restore.RestoreOverview;
import de.torrono.backup.shared.settings.Job;
import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;

import javafx.concurrent.Task;

public class RestoreTask extends Task<Void> {

    private final Job job;
    private final Product product;
    private final Tenant tenant;
    private final String safeFolderName;
    private final boolean adaptPaths;

    @Override
    protected Void call() throws Exception {
        try {
            System.out.println("Task start");
            // Adds 1/(2n) now and again after the restore, so each tenant task adds 1/n in total;
            // with 4 databases, 0.125 twice gives 0.25.
            RestoreOverview.addToProgressProperty(1.0 / (tenant.getDatabases().size() * 2));

            RestoreFunctions.restoreDatabase(job, product, tenant, safeFolderName, adaptPaths);
            System.out.println("Task ende");
            RestoreOverview.addToProgressProperty(1.0 / (tenant.getDatabases().size() * 2));

            updateMessage("Fertig");
            return null;
        } catch (Exception e) {
            System.out.println("Task error");
            updateMessage(e.getMessage());
            throw e;
        }
    }

    public RestoreTask(Job job, Product product, Tenant tenant, String safeFolderName, boolean adaptPaths) {
        this.job = job;
        this.product = product;
        this.tenant = tenant;
        this.safeFolderName = safeFolderName;
        this.adaptPaths = adaptPaths;
    }
}
