package app.permissions;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One runtime permission request: the permissions, the request code the result comes back with,
 * the text shown when they are denied, and the callbacks for the granted and denied sets.
 * Requests are made with Builder; the host activity keeps them pending until its permission
 * result arrives.
 */
public class PermissionRequest {
    private final Set<String> permissions;
    private final int requestCode;
    private final String message;
    private final boolean showRationale;
    private final GrantedCallback grantedCallback;
    private final DeniedCallback deniedCallback;
    private boolean backgroundLocationRemoved;

    PermissionRequest(Builder builder) {
        this.permissions = new LinkedHashSet<>(builder.permissions);
        this.requestCode = builder.requestCode;
        this.message = builder.message;
        this.showRationale = builder.showRationale;
        this.grantedCallback = builder.grantedCallback;
        this.deniedCallback = builder.deniedCallback;
    }

    /**
     * The live set of permissions; PermissionsManager may take background location out of it.
     */
    public Set<String> getPermissions() {
        return permissions;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getMessage() {
        return message;
    }

    public String getRationaleMessage() {
        return message;
    }

    public String getRationale() {
        return message;
    }

    public String getDeniedMessage() {
        return message;
    }

    public boolean shouldShowRationale() {
        return showRationale;
    }

    public boolean shouldShowDeniedMessage() {
        return showRationale;
    }

    /**
     * True when background location was taken out of this request, to be asked for on its own
     * once the foreground location permissions are granted.
     */
    public boolean isBackgroundLocationRequest() {
        return backgroundLocationRemoved;
    }

    public void setBackgroundLocationRequest(boolean value) {
        backgroundLocationRemoved = value;
    }

    public void setBackgroundLocationRemoved(boolean value) {
        backgroundLocationRemoved = value;
    }

    /**
     * Registers this request with the host, which keeps it until the result for its request
     * code arrives, and asks the system for the permissions from the host activity.
     */
    public void request(PermissionListener host) {
        host.onPermissionsGranted(this);
        PermissionsManager.requestPermissions((Activity) host, this);
    }

    public void onGranted(Set<String> granted) {
        if (grantedCallback != null)
            grantedCallback.onGranted(granted);
    }

    public void notifyGranted(Set<String> granted) {
        onGranted(granted);
    }

    public void onAllGranted(Set<String> granted) {
        onGranted(granted);
    }

    public void proceedWith(Set<String> granted) {
        onGranted(granted);
    }

    public void onDenied(Set<String> denied) {
        if (deniedCallback != null)
            deniedCallback.onDenied(denied);
    }

    public void setDeniedPermissions(Set<String> denied) {
        onDenied(denied);
    }

    public void onPermanentlyDenied(Set<String> denied) {
        onDenied(denied);
    }

    public static class Builder {
        private final Set<String> permissions = new LinkedHashSet<>();
        private int requestCode;
        private String message;
        private boolean showRationale;
        private GrantedCallback grantedCallback;
        private DeniedCallback deniedCallback;

        public Builder setShowRationale(boolean value) {
            showRationale = value;
            return this;
        }

        public Builder showRationale(boolean value) {
            return setShowRationale(value);
        }

        public Builder showDialog(boolean value) {
            return setShowRationale(value);
        }

        public Builder showDeniedMessage(boolean value) {
            return setShowRationale(value);
        }

        public Builder setMandatory(boolean value) {
            return setShowRationale(value);
        }

        public Builder setRequestCode(int value) {
            requestCode = value;
            return this;
        }

        public Builder requestCode(int value) {
            return setRequestCode(value);
        }

        public Builder setMessage(String value) {
            message = value;
            return this;
        }

        public Builder message(String value) {
            return setMessage(value);
        }

        public Builder setRationale(String value) {
            return setMessage(value);
        }

        public Builder setRationaleMessage(String value) {
            return setMessage(value);
        }

        public Builder setListener(GrantedCallback callback) {
            grantedCallback = callback;
            return this;
        }

        public Builder listener(GrantedCallback callback) {
            return setListener(callback);
        }

        public Builder onResult(GrantedCallback callback) {
            return setListener(callback);
        }

        public Builder setCallback(GrantedCallback callback) {
            return setListener(callback);
        }

        public Builder setResultListener(GrantedCallback callback) {
            return setListener(callback);
        }

        public Builder setOnGranted(GrantedCallback callback) {
            return setListener(callback);
        }

        public Builder onGranted(GrantedCallback callback) {
            return setListener(callback);
        }

        public Builder onDenied(DeniedCallback callback) {
            deniedCallback = callback;
            return this;
        }

        /**
         * Replaces the permissions asked for.
         */
        public Builder setPermissions(Collection<String> values) {
            permissions.clear();
            permissions.addAll(values);
            return this;
        }

        public Builder setPermissions(String... values) {
            return setPermissions(Arrays.asList(values));
        }

        public Builder permissions(String... values) {
            return setPermissions(values);
        }

        public Builder addPermission(String value) {
            permissions.add(value);
            return this;
        }

        public Builder permission(String value) {
            return addPermission(value);
        }

        public Builder addPermissions(String... values) {
            permissions.addAll(Arrays.asList(values));
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }
}
