package pl.rs.sip.softphone.wakelock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import pl.rs.sip.softphone.AboutAppActivity;
import pl.rs.sip.softphone.ConfigActivity;
import pl.rs.sip.softphone.Constant;
import pl.rs.sip.softphone.MigrateNumberActivity;
import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.commons.AlertBoxManager;
import pl.rs.sip.softphone.fragments.SendMessageFragment;
import pl.rs.sip.softphone.https.HttpsObservableCallableFactory;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.observers.HamburgerNavigationObserver;
import timber.log.Timber;

/**
 * The navigation drawer of the main screen. The subclass's layout holds the drawer
 * (R.id.drawer_layout) and registers this activity as the NavigationView's item listener.
 */
public abstract class HamburgerNavigationActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Asks SipService, through its "pl.rs.deinit.app" receiver, to save the config and end, then
     * closes this screen.
     */
    public void closeApp() {
        sendBroadcast(new Intent("pl.rs.deinit.app"));
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_config) {
            // The result comes back to MainActivity.onActivityResult.
            startActivityForResult(new Intent(this, ConfigActivity.class), Constant.SAVE_CONFIG);
        } else if (id == R.id.nav_send_sms) {
            // The fragment has no screen of its own: it covers the activity's content and the
            // back key takes it away again.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SendMessageFragment())
                    .addToBackStack(null)
                    .commit();
        } else if (id == R.id.nav_migrate) {
            startActivity(new Intent(this, MigrateNumberActivity.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutAppActivity.class));
        } else if (id == R.id.nav_suggestion) {
            showSuggestionDialog();
        } else if (id == R.id.nav_close_app) {
            closeApp();
        }

        // Closed without animation: the chosen screen, fragment or dialog opens over it at once.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);
        return true;
    }

    /**
     * Asks for the suggestion and an optional e-mail address; confirming sends them.
     */
    private void showSuggestionDialog() {
        final EditText etContent = new EditText(this);
        etContent.setHint(R.string.suggestion_hint_content);
        etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etContent.setMinLines(3);

        final EditText etEmail = new EditText(this);
        etEmail.setHint(R.string.suggestion_hint_email);
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(etContent);
        layout.addView(etEmail);

        new AlertDialog.Builder(this)
                .setTitle(R.string.suggestion_dialog_title)
                .setView(layout)
                .setPositiveButton(R.string.dlg_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendSuggestion(etContent.getText().toString(), etEmail.getText().toString());
                    }
                })
                .setNegativeButton(R.string.dlg_cancel, null)
                .show();
    }

    /**
     * The POST runs on the io scheduler; the user is told the outcome on the main thread.
     */
    private void sendSuggestion(String content, String email) {
        HttpsObservableCallableFactory.createSendSuggestionObservableCallable(this, content, false, email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new HamburgerNavigationObserver<JSONObject>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(JSONObject o) {
                        if (o.optInt(HttpMsgAttributes.RETURN_CODE, -1) == 0) {
                            AlertBoxManager.showErrorAlertBox(mContext.getString(R.string.suggestion_sent), mContext);
                        } else {
                            AlertBoxManager.showErrorAlertBox(mContext.getString(R.string.mynumber_notification_error), mContext);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed POST gives no reply object, which ends the stream here.
                        Timber.e(e, "suggestion not sent");
                        AlertBoxManager.showErrorAlertBox(mContext.getString(R.string.mynumber_notification_error), mContext);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
