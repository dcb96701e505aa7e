package app.permissions;

/**
 * Callbacks for the outcome of a permission request.
 */
public interface PermissionListener {

    /**
     * Both callbacks receive the request that the outcome belongs to.
     */
    void onPermissionsGranted(PermissionRequest request);

    void onPermissionsDenied(PermissionRequest request);

}
