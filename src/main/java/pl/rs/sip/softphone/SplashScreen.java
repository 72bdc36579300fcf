/*
 * Launch screen that checks for a network connection and then asks for four permissions through
 * PermissionHelper. The helper's six callbacks lead to one of two paths: three call startApp and
 * three call stopApp. startApp makes sure the CA file is on internal storage and then opens
 * MainActivity, at once if SipService is already running or after a 650 ms splash otherwise.
 * stopApp shows a toast for each permission still missing and closes. Permission results that come
 * back through the activity are forwarded to the helper.
 */
package pl.rs.sip.softphone;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import timber.log.Timber;

import pl.rs.sip.softphone.service.SipService;

public class SplashScreen extends Activity implements OnPermissionCallback {

    /**
     * True only when there is an active network that is connected or connecting; no active network
     * gives false.
     */
    public static boolean isConnectingToInternet(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        return null != ni && ni.isConnectedOrConnecting();
    }

    /**
     * Compares the service's class name against every service the ActivityManager reports as
     * running; the first match returns true.
     */
    private static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startApp() {

        // The CA file is copied only when it is not already on internal storage.
        if (!CaManager.isCaOnInternalFilesystem(this))
        {
            CaManager.copyCaToInternalFilesystem(this);
        }

        // A running service means the app was already started, so the splash layout is skipped and
        // this screen finishes right after opening MainActivity.
        if (isMyServiceRunning(this, SipService.class)) {

            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_splash);
            // The splash layout stays up for 650 ms before MainActivity opens; this path does not
            // call finish() itself.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    Intent i = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(i);
                }
            }, 650);

            // From here on this thread's StrictMode policy allows everything, so disk and network
            // access on the main thread are not flagged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
        }
    }

    private void stopApp() {

        // Each missing permission gets its own long toast. Write and read storage share the same
        // message, so with both denied that message appears twice; with only the microphone
        // denied, a single toast appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.priv_no_disk_access, Toast.LENGTH_LONG).show();
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.priv_no_mic, Toast.LENGTH_LONG).show();
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.priv_no_read_phone_state, Toast.LENGTH_LONG).show();
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.priv_no_disk_access, Toast.LENGTH_LONG).show();
        }

        finish();
    }

    private PermissionHelper permissionHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards only the request code to the helper and does not call the superclass method.
        permissionHelper.onActivityForResult(requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            Timber.plant(new Timber.DebugTree());

            // Without a connection the screen closes; no permission request and no start follow.
            if (!SplashScreen.isConnectingToInternet(this)) {
                Toast.makeText(this, R.string.priv_missing_internet, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE
            };

            // The request's outcome comes back through the OnPermissionCallback methods below,
            // which decide between startApp and stopApp.
            permissionHelper = PermissionHelper.getInstance(this);
            permissionHelper.request(permissions);
    }

    @Override
    public void onNoPermissionNeeded() {
        startApp();
    }

    @Override
    public void onPermissionDeclined(String[] permissions) {
        stopApp();
    }

    @Override
    public void onPermissionGranted(String[] permissions) {
        startApp();
    }

    @Override
    public void onPermissionNeedExplanation(String permission) {
        stopApp();
    }

    @Override
    public void onPermissionPreGranted(String permission) {
        startApp();
    }

    @Override
    public void onPermissionReallyDeclined(String permission) {
        stopApp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],int[] grantResults) {
        // Forwards the system's permission result to the helper, which then calls one of the
        // callbacks above.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
