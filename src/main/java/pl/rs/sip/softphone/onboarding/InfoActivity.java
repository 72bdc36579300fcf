/*
 * Shows the info layout and immediately opens the terms-and-conditions box through
 * AlertBoxManager; a touch that reaches the activity itself closes it.
 */
package pl.rs.sip.softphone.onboarding;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.commons.AlertBoxManager;

public class InfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_info);
        AlertBoxManager.showTermsAndConditions(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch action, whether down, move or up, finishes the screen and is reported as
        // consumed.
        this.finish();
        return true;
    }
}
