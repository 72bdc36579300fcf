/*
 * Shows the history stored for one phone number, taken from the "usednumber" intent extra, and
 * lets the user delete entries, add the number to contacts or start an invite to it. On creation
 * the number's records are marked read in DatabaseHelper and MainActivity's new-message indicator
 * is refreshed. loadData builds a CallDetailsAdapter over a database cursor, and the static
 * activity field lets other classes reach the live instance. Adding a contact first asks
 * PermissionHelper for contact permissions, and the result arrives through the
 * OnPermissionCallback methods. onDestroy clears the static field and closes the last cursor.
 */
package pl.rs.sip.softphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import pl.rs.sip.softphone.adapters.CallDetailsAdapter;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.commons.RefreshHelpter;
import pl.rs.sip.softphone.database.DatabaseHelper;
import pl.rs.sip.softphone.model.CdrHelper;

public class CallDetailsActivity extends AppCompatActivity implements OnPermissionCallback {

    private PermissionHelper permissionHelper;

    private DatabaseHelper db_helper ;
    /**
     * Both contact permissions are requested together before the system's contact insert screen is
     * opened.
     */
    private static final String[] MULTI_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};


    /**
     * Stays empty when the intent has no "usednumber" extra, and that empty value is then used for
     * the read mark, the history query and the title.
     */
    String phone = "";

private ListView messagesContainer;
private CallDetailsAdapter adapter;

    /**
     * Holds the most recently created instance for other classes to reach, until it is destroyed.
     * It is set only after initControls() has loaded the list.
     */
    public static CallDetailsActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_details);

        permissionHelper = PermissionHelper.getInstance( this );

        db_helper = DatabaseHelper.getInstance( this );

        if( getIntent().hasExtra( "usednumber" ) )
            phone = getIntent().getStringExtra( "usednumber" );

        // Records are marked read before MainActivity's indicator is updated, so the indicator
        // already counts them as read.
        db_helper.markAsRead( phone );

        // MainActivity.activity is null when no main screen instance is registered, so the
        // indicator update is skipped then.
        MainActivity mainActivity = MainActivity.activity;
        if ( mainActivity != null )
            mainActivity.updateNewMessagesIndicator();


        getSupportActionBar().setDisplayHomeAsUpEnabled( true ); //show back button
        String originalTitle = PhoneNumberFormater.formatPhoneNumber( phone );
        getSupportActionBar().setTitle( Html.fromHtml("<font color=\"#FFFFFF\">" + originalTitle + "</font>"));

        Drawable upArrow = ContextCompat.getDrawable( this, R.drawable.ic_ab_back_material_app);
        upArrow.setColorFilter( ContextCompat.getColor(this,  R.color.white),  PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        initControls();

        activity = this;
    }

    private void initControls() {

        messagesContainer = findViewById( R.id.messagesContainer );

        loadData();
    }

    /**
     * Each call queries the database again and builds a new adapter around the new cursor, rather
     * than swapping the cursor in the existing adapter. The list is registered for the context
     * menu again on every reload.
     */
    public void loadData()
    {
        Cursor c = db_helper.getHistoryRecordsForExtension( phone );

        // The previous list's cursor is closed as the new one takes its place.
        if ( adapter != null )
            adapter.changeCursor( null );
        adapter = new CallDetailsAdapter( this,c );
        messagesContainer.setAdapter( adapter );

        registerForContextMenu( messagesContainer );

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu( menu, v, menuInfo );

        // The item id del_msg is the one onContextItemSelected switches on to delete the
        // long-pressed entry.
        menu.add( 0, R.id.del_msg, 0, getString( R.string.hst_details_remove_msg ) );
    }


    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        switch (item.getItemId())
        {
            case R.id.del_msg:

                // The menu info gives the list position of the long-pressed row; the adapter's
                // item at that position is read as a Cursor on that row.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                int listPosition = info.position;

                Cursor c = (Cursor) adapter.getItem( listPosition );

                // The record built from the cursor row supplies the database id, and only that row
                // is deleted.
                CdrHelper.CdrRecord cr = CdrHelper.createCdr( c );
                db_helper.deleteFromCallRecordsWhereId( cr.id );

                // The list is reloaded through RefreshHelpter instead of a direct call to
                // loadData, and the main screen's indicator is updated afterwards because the
                // deleted row may have counted toward it.
                RefreshHelpter.refreshData(  );

                MainActivity mainActivity = MainActivity.activity;
                if ( mainActivity != null )
                    mainActivity.updateNewMessagesIndicator();

                return true;
        }

        return super.onContextItemSelected( item );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.call_detail, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        switch (id)
        {
            case  android.R.id.home:
                finish();
                return true;

            case R.id.menu_add_contact:
                addContact();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only requests the permissions; the contact screen is opened later from
     * onPermissionPreGranted, onPermissionGranted or onNoPermissionNeeded, depending on what the
     * helper reports.
     */
    private void addContact()
    {
        permissionHelper.request( MULTI_PERMISSIONS );

    }


    /**
     * Every denial path (explanation needed, really declined, declined) shows the same toast and
     * opens no contact screen.
     */
    @Override
    public void onPermissionNeedExplanation(String permissionName)
    {
        Toast.makeText( this, R.string.priv_cannot_add_contact, Toast.LENGTH_LONG ).show();
    }

    @Override
    public void onPermissionReallyDeclined( String permissionName )
    {
        Toast.makeText( this, R.string.priv_cannot_add_contact, Toast.LENGTH_LONG ).show();
    }

    @Override
    public void onPermissionDeclined( String[] permissions )
    {
        Toast.makeText( this, R.string.priv_cannot_add_contact, Toast.LENGTH_LONG ).show();
    }

    /**
     * The three success callbacks build the same insert intent with the current number as its
     * phone extra, so a change to one should be made in all three.
     */
    @Override
    public void onPermissionPreGranted( String permissionsName )
    {
        Intent cIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        cIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        cIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        startActivity(cIntent);
    }

    @Override
    public void onPermissionGranted( String[] permissionName )
    {
        Intent cIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        cIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        cIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        startActivity(cIntent);
    }

    @Override
    public void onNoPermissionNeeded()
    {
        Intent cIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        cIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        cIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        startActivity(cIntent);
    }


    /**
     * Hands the number back as "inviteDstNumber" in a RESULT_OK result and, when a main screen
     * exists, selects its tab at index 2 before this screen finishes.
     */
    public void onInvite( View v )
    {
        Intent intent = new Intent();
        intent.putExtra( "inviteDstNumber", phone );
        setResult( Activity.RESULT_OK, intent );

        MainActivity mainActivity = MainActivity.activity;
        if ( mainActivity != null )
            mainActivity.getTabLayout().getTabAt( 2).select();

        finish();
    }

    /**
     * Permission results must be forwarded to PermissionHelper, or none of the
     * OnPermissionCallback methods above would be called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        permissionHelper.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only asks the list to redraw from the current cursor; it does not query the database
        // again.
        if ( adapter != null )
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A closed screen is no longer reached, nor reloaded, through the static field.
        if ( activity == this )
            activity = null;
        // Passing null to changeCursor closes the cursor still held by the adapter.
        adapter.changeCursor( null );
    }
}
