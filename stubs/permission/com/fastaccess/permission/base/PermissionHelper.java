// Stand-in for com.fastaccess.permission's PermissionHelper (the published library is built on the
// old support library, which this app's androidx classes cannot use).
package com.fastaccess.permission.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fastaccess.permission.base.callback.OnPermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions for an activity that implements OnPermissionCallback and reports
 * the outcome to it. The activity passes its onRequestPermissionsResult here.
 */
public class PermissionHelper {
    static final int REQUEST_PERMISSIONS = 1;
    private static final int OVERLAY_PERMISSION_REQ_CODE = 2;

    private final Activity activity;
    private final OnPermissionCallback callback;

    PermissionHelper(Activity activity, Object callback) {
        if (!(callback instanceof OnPermissionCallback))
            throw new IllegalArgumentException(callback.getClass().getSimpleName() + " musi implementować OnPermissionCallback");
        this.activity = activity;
        this.callback = (OnPermissionCallback) callback;
    }

    public static PermissionHelper getInstance(Activity context) {
        return new PermissionHelper(context, context);
    }

    Context context() {
        return activity;
    }

    boolean explanationNeeded(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    void ask(String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
    }

    /**
     * permission is one name (String) or several (String[]). One: pre-granted, needs an
     * explanation, or asked for (declined at once when the manifest lacks it). Several: granted
     * when none is missing, otherwise the missing ones the manifest declares are asked for.
     */
    public PermissionHelper request(Object permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onNoPermissionNeeded();
        } else if (permission instanceof String) {
            String name = (String) permission;
            if (!inManifest(name))
                callback.onPermissionDeclined(new String[]{name});
            else if (ContextCompat.checkSelfPermission(context(), name) == PackageManager.PERMISSION_GRANTED)
                callback.onPermissionPreGranted(name);
            else if (explanationNeeded(name))
                callback.onPermissionNeedExplanation(name);
            else
                ask(new String[]{name});
        } else {
            String[] missing = missing((String[]) permission);
            if (missing.length == 0)
                callback.onPermissionGranted((String[]) permission);
            else
                ask(missing);
        }
        return this;
    }

    /**
     * All granted: granted. Otherwise each refused one without an explanation to give is really
     * declined; if there is none such, the refused ones are declined.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS)
            return;
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults)
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        if (allGranted) {
            callback.onPermissionGranted(permissions);
            return;
        }
        String[] refused = missing(permissions);
        boolean reallyDeclined = false;
        for (String name : refused) {
            if (!explanationNeeded(name)) {
                callback.onPermissionReallyDeclined(name);
                reallyDeclined = true;
            }
        }
        if (!reallyDeclined)
            callback.onPermissionDeclined(refused);
    }

    /**
     * The result of the system's overlay-permission screen (request code 2).
     */
    public void onActivityForResult(int requestCode) {
        if (requestCode != OVERLAY_PERMISSION_REQ_CODE)
            return;
        String[] overlay = {Manifest.permission.SYSTEM_ALERT_WINDOW};
        if (Settings.canDrawOverlays(context()))
            callback.onPermissionGranted(overlay);
        else
            callback.onPermissionDeclined(overlay);
    }

    /** The ones the manifest declares and that are not granted. */
    private String[] missing(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String name : permissions) {
            if (inManifest(name) && ContextCompat.checkSelfPermission(context(), name) != PackageManager.PERMISSION_GRANTED)
                missing.add(name);
        }
        return missing.toArray(new String[0]);
    }

    private boolean inManifest(String permission) {
        try {
            PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
