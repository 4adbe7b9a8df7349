/*
 * Wraps a Tenant as a tree node, and getTenant casts the stored value back to Tenant.
 */
package de.torrono.backup.app.job.productTreeView;

import de.torrono.backup.shared.settings.Tenant;

import javafx.scene.control.TreeItem;

public class TenantTreeItem extends TreeItem<Object> {
    public TenantTreeItem(Tenant tenant) {
        super(tenant);
    }

    public Tenant getTenant() {
        return (Tenant) getValue();
    }

    public void setTenant(Tenant tenant) {
        setValue(tenant);
    }
}
