package app.permissions;

import android.text.TextUtils;

/**
 * Immutable pair of a permission name and whether the user denied it permanently.
 */
public final class PermissionResult {
    public final String name;
    public final boolean deniedPermanently;

    public PermissionResult(String permissionName, boolean permanentlyDenied) {
        // A null or empty name is rejected, so getName never returns an empty string.
        if (TextUtils.isEmpty(permissionName))
            throw new IllegalArgumentException("Empty permission name");

        this.name = permissionName;
        this.deniedPermanently = permanentlyDenied;
    }

    /**
     * @return The name of the permission, never empty.
     */
    public String getName() {
        return name;
    }

    /**
     * @return If the permission has been denied permanently.
     */
    public boolean isDeniedPermanently() {
        return deniedPermanently;
    }

    /**
     * @return The permission name and whether is denied permanently or not.
     */
    @Override
    public String toString() {
        return this.name + ", denied permanently = " + this.deniedPermanently;
    }
}
