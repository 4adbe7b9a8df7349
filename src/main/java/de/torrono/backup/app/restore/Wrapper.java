/*
 * Groups three immutable holders used as values of restore tree rows: a product with one of its
 * tenants, a backup folder name, and an InfoWrapper that joins both, so a row knows which tenant a
 * backup belongs to and where its folder lies.
 */
package de.torrono.backup.app.restore;

import de.torrono.backup.shared.settings.Product;
import de.torrono.backup.shared.settings.Tenant;

/**
 * Serves only as a namespace; the nested classes are static, so they are created without a Wrapper
 * instance.
 */
public class Wrapper {

    public static class TenantWrapper {
        private final Product product;
        private final Tenant tenant;

        public TenantWrapper(Product product, Tenant tenant) {
            this.product = product;
            this.tenant = tenant;
        }

        public Product getProduct() {
            return product;
        }

        public Tenant getTenant() {
            return tenant;
        }
    }

    public static class SafeFolderWrapper {
        private final String folderName;

        public SafeFolderWrapper(String folderName) {
            this.folderName = folderName;
        }

        public String getFolderName() {
            return folderName;
        }
    }

    /**
     * The actions cell reads the tenant part to match a backup to its job's product and tenant,
     * and the folder part to build the backup's path.
     */
    public static class InfoWrapper {
        private final TenantWrapper tenantWrapper;
        private final SafeFolderWrapper safeFolderWrapper;

        public InfoWrapper(TenantWrapper tenantWrapper, SafeFolderWrapper safeFolderWrapper) {
            this.tenantWrapper = tenantWrapper;
            this.safeFolderWrapper = safeFolderWrapper;
        }

        public TenantWrapper getTenantWrapper() {
            return tenantWrapper;
        }

        public SafeFolderWrapper getSafeFolderWrapper() {
            return safeFolderWrapper;
        }
    }
}
