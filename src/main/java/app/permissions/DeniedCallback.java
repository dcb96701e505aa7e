/*
 * Single-method callback that receives a set of strings through onDenied.
 */
package app.permissions;

import java.util.Set;

public interface DeniedCallback {
    void onDenied(Set<String> denied);
}
