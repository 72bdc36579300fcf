// Stand-in for com.fastaccess.permission's PermissionFragmentHelper (the published library takes
// the old support library's Fragment; this one takes androidx.fragment.app.Fragment).
package com.fastaccess.permission.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * PermissionHelper for a fragment that implements OnPermissionCallback: asks through the fragment,
 * which passes its onRequestPermissionsResult here.
 */
public class PermissionFragmentHelper {
    private final PermissionHelper helper;

    private PermissionFragmentHelper(final Fragment fragment) {
        helper = new PermissionHelper(null, fragment) {
            @Override
            Context context() {
                return fragment.requireContext();
            }

            @Override
            boolean explanationNeeded(String permission) {
                return fragment.shouldShowRequestPermissionRationale(permission);
            }

            @Override
            void ask(String[] permissions) {
                fragment.requestPermissions(permissions, REQUEST_PERMISSIONS);
            }
        };
    }

    public static PermissionFragmentHelper getInstance(Fragment context) {
        return new PermissionFragmentHelper(context);
    }

    /** As PermissionHelper.request. */
    public PermissionFragmentHelper request(Object permission) {
        helper.request(permission);
        return this;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
