/*
 * Runs a three-page onboarding carousel and then hands over to InfoActivity. On API 23 and later,
 * onCreate may first show an autostart notice and open a vendor settings screen. It then fills the
 * CustomViewPager through SectionsPagerAdapter, whose PlaceholderFragment pages pick their images
 * by a 1-based section number. Swiping past the last page and the onFinish click handler both go
 * through closeAndStartInfo.
 */
package pl.rs.sip.softphone.onboarding;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import pl.rs.sip.softphone.CustomViewPager;
import pl.rs.sip.softphone.R;

public class OnboardingActivity extends AppCompatActivity {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private CustomViewPager mViewPager;

    /**
     * Non-cancelable notice whose single neutral button only dismisses it.
     */
    private void dlgInfoAutostart() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_autostart_permission);
        builder.setCancelable(false);
        builder.setNeutralButton(getResources().getString(R.string.dlg_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.show();
        // The message view exists only once the dialog is shown, so styling has to follow show().
        TextView messageText = alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER_VERTICAL);
        messageText.setTextSize(16f);
    }
    /**
     * The manufacturer match ignores case and covers xiaomi, oppo and vivo, each getting the
     * notice plus an explicit settings component; other devices get no notice and an intent with
     * no component.
     */
    private void dlgEnableAutostart() {
        try {
            Intent intent = new Intent();
            String manufacturer = android.os.Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                dlgInfoAutostart();
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                dlgInfoAutostart();
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                dlgInfoAutostart();
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            }
            // The activity is started only if something resolves the intent; any exception in this
            // method is swallowed.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dlgEnableAutostart();
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // CustomViewPager calls this when the user swipes out past the last page, ending
        // onboarding the same way as the finish button.
        CustomViewPager.OnSwipeOutListener listener = new CustomViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOutAtEnd() {
                closeAndStartInfo();
            }
        };
        mViewPager.setOnSwipeOutListener(listener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_onboarding, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The settings item is consumed and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Its public View-taking signature fits an android:onClick handler.
     */
    public void onFinish(View v) {
        closeAndStartInfo();
    }

    /**
     * Finishes first and then starts InfoActivity in a new task, so onboarding is not left in the
     * back stack.
     */
    private void closeAndStartInfo() {
        this.finish();
        Intent intent = new Intent(this, InfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    public static class PlaceholderFragment extends Fragment {


        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework recreates fragments through this empty constructor, so the section must
         * come from arguments, not fields.
         */
        public PlaceholderFragment() {
        }


        /**
         * The section number goes into the arguments Bundle, which survives recreation.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);

            int section = getArguments().getInt(ARG_SECTION_NUMBER);

            ImageView ivLogo = rootView.findViewById(R.id.ivLogo);
            ImageView ivDesc = rootView.findViewById(R.id.tvDesc);
            ImageView ivPageIndicator = rootView.findViewById(R.id.ivPageIndicator);

            // Sections 1 to 3 pick matching images. Any other value reuses page 1's logo and text
            // but leaves the page indicator as the layout sets it.
            switch (section) {
                case 1:
                    ivLogo.setImageResource(R.drawable.hand_icon);
                    ivDesc.setImageResource(R.drawable.first_text);
                    ivPageIndicator.setImageResource(R.drawable.first_page_activity);
                    break;
                case 2:
                    ivLogo.setImageResource(R.drawable.eye_icon);
                    ivDesc.setImageResource(R.drawable.second_text);
                    ivPageIndicator.setImageResource(R.drawable.second_page_activity);
                    break;
                case 3:
                    ivLogo.setImageResource(R.drawable.free_icon);
                    ivDesc.setImageResource(R.drawable.third_text);
                    ivPageIndicator.setImageResource(R.drawable.third_page_activity);
                    break;
                default:
                    ivLogo.setImageResource(R.drawable.hand_icon);
                    ivDesc.setImageResource(R.drawable.first_text);
                    break;
            }

            return rootView;
        }
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Converts the 0-based pager position to the 1-based section, e.g. position 0 gives
            // section 1.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching switch cases 1 to 3.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page shares the same title regardless of position.
            return "Witamy na pokładzie";

        }
    }
}
