/*
 * Single-method callback that receives a set of strings through onGranted.
 */
package app.permissions;

import java.util.Set;

public interface GrantedCallback {
    void onGranted(Set<String> granted);
}
