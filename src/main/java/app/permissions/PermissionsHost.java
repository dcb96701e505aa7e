package app.permissions;

/**
 * An activity that can run permission requests: PermissionRequest.request registers the request
 * with it and asks the system from it.
 */
public interface PermissionsHost extends PermissionListener {
}
