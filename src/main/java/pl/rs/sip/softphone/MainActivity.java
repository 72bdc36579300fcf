/*
 * Runs the main screen: a toolbar with a navigation drawer, a status icon and a three-tab bar (get
 * number, messages, request contact) kept in step with a ViewPager fed by RsPagerAdapter. onCreate
 * builds the views, and each tab gets its own inflated custom view so that the tab restyling and
 * the unread-count badge can work. onStart starts SipService and reads its static state to draw
 * the connection icon and the badge. Static fields share this activity, the selected number and
 * the number-list adapter with other code, and onActivityResult reacts to results from the config
 * and invite screens.
 */
package pl.rs.sip.softphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.pjsip.pjsua2.AuthCredInfoVector;

import pl.rs.sip.softphone.adapters.MyNumbersAdapter;
import pl.rs.sip.softphone.adapters.RsPagerAdapter;
import pl.rs.sip.softphone.commons.AlertBoxManager;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.commons.RefreshHelpter;
import pl.rs.sip.softphone.commons.UnreadManager;
import pl.rs.sip.softphone.fragments.InviteFragment;
import pl.rs.sip.softphone.fragments.MyNumbersFragment;
import pl.rs.sip.softphone.https.HttpsObservableCallableFactory;
import pl.rs.sip.softphone.service.SipService;
import pl.rs.sip.softphone.wakelock.HamburgerNavigationActivity;

public class MainActivity extends HamburgerNavigationActivity {

    /**
     * Static and set from outside this file; numbersDataSetChanged calls it without a null check,
     * so it must be assigned before that call.
     */
    public static MyNumbersAdapter myNumbersAdapter;
    public static String selectedNumber;

    /**
     * Assigned only at the very end of onCreate, so it stays unset (or keeps an older instance)
     * when onCreate returns early for a brought-to-front launch.
     */
    public static MainActivity activity;

    /**
     * Integer codes for message kinds; the ten constants take each value from 1 to 10 exactly
     * once.
     */
    public class MsgType {
        public static final int BROKER_STATUS = 6;
        public static final int BUDDY_STATE = 4;
        public static final int CALL_MEDIA_STATE = 5;
        public static final int CALL_STATE = 2;
        public static final int CLOSE_APP = 10;
        public static final int INCOMING_CALL = 1;
        public static final int INCOMING_IM = 7;
        public static final int OUTGOING_CALL = 9;
        public static final int OUTGOING_VM = 8;
        public static final int REG_STATE = 3;
    };

    /**
     * Works from the static selectedNumber, which must be non-null here because the code calls
     * methods on it. A number already in SipService.snMyNumberList, compared in unformatted form,
     * shows an error alert. Otherwise ReservationDetailActivity opens with the unformatted number
     * under "usednumber". If selectedNumber equals the dice label text or the literal "Problem",
     * nothing happens.
     */
    public static void addNumber(Context c) {

        if (PhoneNumberFormater.checkIfNumberInArrayList(SipService.snMyNumberList, PhoneNumberFormater.unformatPhoneNumber(selectedNumber))) {
            AlertBoxManager.showErrorAlertBox(c.getResources().getString(R.string.mynumber_notification_number_already_added), c);
        } else {
            if (!selectedNumber.equals(c.getString(R.string.mynumbers_text_dice)) && !selectedNumber.equals("Problem")) {

                Intent i = new Intent(c, ReservationDetailActivity.class);
                i.putExtra("usednumber", PhoneNumberFormater.unformatPhoneNumber(selectedNumber));
                c.startActivity(i);
            }
        }
    }

    private static class ViewHolder {
        private Toolbar toolbar;
        private TabLayout tabLayout;
        private ViewPager viewPager;
    }

    private ViewHolder holder;
    private TextView newMessagesIndicator;

    /**
     * Looks views up in this activity's content view, so it only works after setContentView; the
     * parameter is not used for the lookup.
     */
    private ViewHolder createViewHolder(Activity activity) {
        ViewHolder holder = new ViewHolder();

        holder.toolbar = findViewById(R.id.toolbar);
        holder.tabLayout = findViewById(R.id.tabsInLogin);
        holder.viewPager = findViewById(R.id.viewpagerDetail);

        return holder;
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Valid only after onCreate has built the holder; before that, or after an early return from
     * onCreate, holder is null.
     */
    public TabLayout getTabLayout() {
        return holder.tabLayout;
    }

    public MainActivity() {
    }

    /**
     * Returns the package versionName, or "Unknown" if the package manager cannot find this app's
     * own package.
     */
    public String getVersionInfo() {
        String versionInfo = "";
        try {
            versionInfo += "" + getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionInfo += "" + "Unknown";
        }

        return versionInfo;
    }

    /**
     * Notifies the shared adapter first and then the two static refresh hooks, so all views of the
     * number list are redrawn together.
     */
    public void numbersDataSetChanged() {
        myNumbersAdapter.notifyDataSetChanged();
        RefreshHelpter.refreshData();
        MyNumbersFragment.numbersDatasetChanged();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For SAVE_CONFIG, the config is saved only on RESULT_OK. The number list is
        // refreshed whatever the result, as long as at least one credential is stored, and only
        // the first credential is used.
        if (requestCode == Constant.SAVE_CONFIG) {
            if (resultCode == RESULT_OK) {
                SipService.app.saveConfig();
            }

            AuthCredInfoVector loginAuth = SipService.getUserCredentials();
            if (loginAuth.size() > 0) {
                HttpsObservableCallableFactory.createRefreshNumbersObservableCallable(loginAuth.get(0).getUsername(),
                        loginAuth.get(0).getData(), this).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(SipService.numbersObserver);
            }
        }

        // The destination number is copied into this activity's own intent instead of being passed
        // directly, and then the tab at index 2 (request contact, the third tab added in onCreate)
        // is selected. data must be non-null whenever the result is RESULT_OK.
        if (requestCode == InviteFragment.SET_DST && resultCode == RESULT_OK) {
            getIntent().putExtra("inviteDstNumber", data.getStringExtra("inviteDstNumber"));
            holder.tabLayout.getTabAt(2).select();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start-side drawer and only leaves the activity when the drawer
        // is already shut.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch that only brings an existing task to the front closes this new instance at
        // once, before any layout is set, so holder stays null in it.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        holder = createViewHolder(this);
        // This first lookup is later replaced by the badge inside the messages tab's custom view
        // (index 1) in the loop below.
        newMessagesIndicator = findViewById(R.id.new_notifications);

        holder.toolbar.setTitle("");
        setSupportActionBar(holder.toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, holder.toolbar,
                R.string.version_unknown, R.string.version_unknown);
        // The toggle links the drawer to the toolbar's hamburger icon; syncState then draws the
        // icon to match the current drawer state.
        drawer.setDrawerListener(toggle);

        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons in their own colours.
        navigationView.setItemIconTintList(null);

        TabLayout.Tab getNumberTab = holder.tabLayout.newTab();
        getNumberTab.setText(R.string.main_activity_tab_get_number);
        holder.tabLayout.addTab(getNumberTab);
        TabLayout.Tab messagesTab = holder.tabLayout.newTab();
        messagesTab.setText(R.string.main_activity_tab_messages);
        holder.tabLayout.addTab(messagesTab);

        TabLayout.Tab requestContactTab = holder.tabLayout.newTab();
        requestContactTab.setText(R.string.main_activity_tab_request_contact);
        holder.tabLayout.addTab(requestContactTab);

        // Each tab gets an inflated tab_item view carrying its text. Index 0 starts with the
        // selected style because the first tab added is the selected one, and index 1 also
        // supplies the unread-count badge.
        for (int i = 0, count = holder.tabLayout.getTabCount(); i < count; i++) {
            TabLayout.Tab tab = holder.tabLayout.getTabAt(i);

            if (tab != null) {
                RelativeLayout relativeLayout =
                        (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.tab_item, holder.tabLayout, false);

                TextView tabTextView = relativeLayout.findViewById(R.id.tab_textview);
                if (i==1) {

                    newMessagesIndicator = relativeLayout.findViewById(R.id.new_notifications);
                }
                tabTextView.setText(tab.getText());
                tabTextView.setTextAppearance(this, i == 0 ?
                        R.style.AppTabTextAppearanceSelected : R.style.AppTabTextAppearance);
                tab.setCustomView(relativeLayout);
            }
        }

        // The pager gets the same page count as the tab bar (3), so tab positions and page indexes
        // match one for one.
        RsPagerAdapter rsPagerAdapter = new RsPagerAdapter(
                getSupportFragmentManager(), holder.tabLayout.getTabCount());

        holder.viewPager.setAdapter(rsPagerAdapter);

        // The base TabLayoutOnPageChangeListener moves the tab indicator as the pager swipes. The
        // overrides add hiding the soft keyboard on every scroll step and page change.
        final TabLayout.TabLayoutOnPageChangeListener viewPagerOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(holder.tabLayout) {

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                hideKeyboard();
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                hideKeyboard();
            }
        };


        holder.viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);

        // Replaces any earlier tab listener. Selecting a tab moves the pager to the same index and
        // then restyles every tab's text, with the selected style only on the tab that matches.
        holder.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                holder.viewPager.setCurrentItem(tab.getPosition());

                for (int i = 0, count = holder.tabLayout.getTabCount(); i < count; i++) {

                    TabLayout.Tab tabAt = holder.tabLayout.getTabAt(i);
                    View view = null;

                    if (tabAt != null) {
                        view = tabAt.getCustomView();
                    }

                    if (view instanceof RelativeLayout) {
                        TextView tv = view.findViewById(R.id.tab_textview);
                        tv.setTextAppearance(getBaseContext(),
                                tab.equals(tabAt)
                                        ? R.style.AppTabTextAppearanceSelected
                                        : R.style.AppTabTextAppearance);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        ((TextView)findViewById(R.id.tvVersion)).setText(getString(R.string.string_version) + " " + getVersionInfo());

        activity = this;
    }

    protected void onStart() {
        super.onStart();

        // Called on every start; starting a service that is already running does not create a
        // second one.
        startService(new Intent(this, SipService.class));

        // Reads the service's static flag, so the icon shows the state at the time of the start
        // and changes later only when updateConnectivityState is called again.
        updateConnectivityState(SipService.isConnected);
        updateNewMessagesIndicator();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Touches views directly, without posting to the UI thread, so callers must already be on it.
     */
    public void updateConnectivityState(boolean isConnected) {
        ImageView connectionStatus = findViewById(R.id.connection_status);

        connectionStatus.setImageResource(isConnected ?
                R.drawable.radio_green_frame_1 : R.drawable.radio_red_frame_1);
    }

    /**
     * Posts to the UI thread, so any thread may call it. A count above zero is shown as text, for
     * example 3 shows "3" and makes the badge visible; zero or a negative count hides it with GONE
     * so it takes no space.
     */
    public void updateNewMessagesIndicator() {
        runOnUiThread(new Runnable() {
            public void run() {
                int totalNotifications = UnreadManager.getUnreadMsgCount(MainActivity.this);
                if (totalNotifications>0)
                {
                    newMessagesIndicator.setText(totalNotifications+"");
                    newMessagesIndicator.setVisibility(View.VISIBLE);
                }
                else {

                    newMessagesIndicator.setVisibility(View.GONE);
                }
            }
        });
    }
}
