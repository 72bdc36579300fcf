// Stand-in for com.fastaccess.permission's OnPermissionCallback (the published library is built on
// the old support library, which this app's androidx classes cannot use).
package com.fastaccess.permission.base.callback;

public interface OnPermissionCallback {

    /** Every permission asked for in one request was granted. */
    void onPermissionGranted(String[] permissionName);

    /** Some were refused, each of them still explainable; gives the refused ones. */
    void onPermissionDeclined(String[] permissionName);

    /** A single permission asked for was already granted. */
    void onPermissionPreGranted(String permissionsName);

    /** A single permission asked for was refused before: the user should be told why first. */
    void onPermissionNeedExplanation(String permissionName);

    /** A permission was refused with "don't ask again". */
    void onPermissionReallyDeclined(String permissionName);

    /** The system has no runtime permissions (before Android 6). */
    void onNoPermissionNeeded();
}
