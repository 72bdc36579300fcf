/*
 * Shows the SIP account settings held in SipService: the last registration status, the registrar
 * address, and the first credential's username and password. The status text is shown only when
 * one exists and is coloured by SipService.isConnected. The registrar field shows only the server
 * address part of the registrar URI, taken out by SipUriManipulator. An eye icon shows the
 * password in plain text for as long as it is pressed.
 */
package pl.rs.sip.softphone;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.pjsip.pjsua2.AuthCredInfoVector;

import pl.rs.sip.softphone.commons.SipUriManipulator;
import pl.rs.sip.softphone.service.SipService;

public class ConfigActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_account_config);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled( true ); //show back button
        String originalTitle = getString( R.string.config_activity_title );
        getSupportActionBar().setTitle( Html.fromHtml("<font color=\"#FFFFFF\">" + originalTitle + "</font>"));

        Drawable upArrow = ContextCompat.getDrawable( this, R.drawable.ic_ab_back_material_app);
        upArrow.setColorFilter( ContextCompat.getColor(this,  R.color.white),  PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);



        // With an empty status string the info field keeps whatever text and colour the layout
        // gives it.
        if ( SipService.lastRegStatus.length() != 0 ) {
            EditText textViewInfo = findViewById(R.id.textViewInfo);
            textViewInfo.setText(SipService.lastRegStatus);
            // The colour follows isConnected, not the status text: the connected colour when it is
            // true, the disconnected colour otherwise.
            textViewInfo.setTextColor(
                    ContextCompat.getColor(this, (SipService.isConnected ? R.color.config_activity_connected : R.color.config_activity_disconnected))
            );
        }

        final EditText registrar     = findViewById( R.id.editTextRegistrar);
        final EditText username      = findViewById(R.id.editTextUsername);
        final EditText passw         = findViewById(R.id.editTextPassword);

        final ImageView showPass    = findViewById( R.id.ivShowPass);


        // Set current account configs
        registrar.setText( SipUriManipulator.extractServerAddr( SipService.accCfg.getRegConfig().getRegistrarUri() ) );

        // Only the first credential in the vector is shown; with no credentials the username is
        // cleared and the password field gets an empty string.
        AuthCredInfoVector authCreds = SipService.accCfg.getSipConfig().getAuthCreds();

        String tempPassw = "";
        if ( authCreds.size() > 0 )
        {
            username.setText( authCreds.get( 0 ).getUsername() );
            tempPassw = authCreds.get( 0 ).getData();
        }
        else
            username.setText( "" );

        passw.setText( tempPassw );

        // Pressing shows the password as plain text and releasing restores the password input
        // type. Returning true consumes the touch, so the icon receives no other click handling.
        showPass.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // PRESSED
                        passw.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case MotionEvent.ACTION_UP:
                        // RELEASED
                        passw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }

                return true;
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() )
        {
            // The action bar's back button closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }

}
