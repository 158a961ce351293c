/*
 * Stand-in for the XXPermissions library's callback (com.hjq.permissions), which no registry here
 * serves.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** all: every permission asked for is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** never: at least one was denied with "don't ask again", so only the settings page can grant it. */
    void onDenied(List<String> permissions, boolean never);
}
