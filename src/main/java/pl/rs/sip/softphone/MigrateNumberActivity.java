/*
 * Lets the user move one of their numbers to another account. The spinner lists
 * SipService.snMyNumberList without entries whose number is "???". On a click the inputs are
 * checked and a "transfer_number" request is built. It holds the current account's first stored
 * credential, the chosen number in unformatted form, and the target login and password typed in.
 * HttpClientWorker sends it from an AsyncTask, and the reply's return code picks a toast; on
 * success the number list is refreshed through SipService.numbersObserver and the screen closes.
 */
package pl.rs.sip.softphone;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.pjsip.pjsua2.AuthCredInfoVector;

import pl.rs.sip.softphone.adapters.InviteSpinnerAdapter;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.https.HttpsObservableCallableFactory;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.service.SipService;

public class MigrateNumberActivity extends AppCompatActivity {

    private Spinner spinnerSelectMyNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_migrate);

        // The null check covers only the next call; the title and back-arrow lines below call
        // getSupportActionBar() again without one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String title = getString(R.string.title_activity_migrate);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + title + "</font>"));
        // The back arrow is tinted white with SRC_ATOP to match the white HTML-coloured title.
        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ic_ab_back_material_app);
        backArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        spinnerSelectMyNumber = findViewById(R.id.spinnerSelectMyNumber);

        // Built once in onCreate, so changes to the shared list made while this screen is open are
        // not shown in the spinner.
        ArrayList<SnMyNumber> numbersWithoutDice = new ArrayList<>();

        for (SnMyNumber number : SipService.snMyNumberList) {
            if (!number.getMyNumber().equals("???")) {
                numbersWithoutDice.add(number);
            }
        }

        InviteSpinnerAdapter inviteSpinnerAdapter = new InviteSpinnerAdapter(MigrateNumberActivity.this,
                R.layout.spinner_item, numbersWithoutDice);

        spinnerSelectMyNumber.setAdapter(inviteSpinnerAdapter);

        final EditText user = findViewById(R.id.login_name);
        final EditText pass = findViewById(R.id.login_password);

        Button migrateButton = findViewById(R.id.btnConfirmNumber);
        migrateButton.setTypeface(migrateButton.getTypeface(), Typeface.BOLD);

        migrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No selected number, an empty login or an empty password stops the click with a
                // short toast; nothing is sent.
                if (spinnerSelectMyNumber.getSelectedItem() == null ||
                        user.getText().toString().length() <= 0 ||
                        pass.getText().toString().length() <= 0) {
                    Toast.makeText(MigrateNumberActivity.this,"Wprowadziłeś niepoprawne dane", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the first credential of the current SIP account is used. With no stored
                // credentials the click does nothing.
                AuthCredInfoVector credInfoVector =  SipService.accCfg.getSipConfig().getAuthCreds();

                if (credInfoVector.size() > 0) {
                    // A target login equal to the current account's username ends the click
                    // silently, without a request or a toast.
                    if (credInfoVector.get(0).getUsername().equals(user.getText().toString())) {
                        return;
                    }

                    Map<String, String> additionalData = new HashMap<>();
                    additionalData.put(HttpMsgAttributes.ACTION, "transfer_number");
                    additionalData.put(HttpMsgAttributes.LOGIN, credInfoVector.get(0).getUsername());
                    additionalData.put(HttpMsgAttributes.PASSWORD, credInfoVector.get(0).getData());
                    // The number is sent in unformatted form, as shown in the spinner but passed
                    // through unformatPhoneNumber.
                    additionalData.put(HttpMsgAttributes.MSISDN, PhoneNumberFormater.unformatPhoneNumber(
                            ((SnMyNumber) spinnerSelectMyNumber.getSelectedItem()).getMyNumber()));
                    additionalData.put(HttpMsgAttributes.TARGET_LOGIN, user.getText().toString());
                    additionalData.put(HttpMsgAttributes.TARGET_PASSWORD, pass.getText().toString());

                    final DialogueRequest request = new DialogueRequest(additionalData);
                    // The request runs off the UI thread; its reply is handled back on it.
                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... voids) {
                            return HttpClientWorker.execute(request, MigrateNumberActivity.this);
                        }

                        @Override
                        protected void onPostExecute(JSONObject jsonRoot) {
                            try {
                                if (jsonRoot == null) {
                                    throw new Exception("json obj is null");
                                }

                                // Only codes -3 and 0 have their own messages; any other code gets
                                // the same message as bad input. A reply without a return code
                                // shows nothing. A null reply, or any exception while reading the
                                // JSON, falls to the catch and its retry-later toast.
                                if (jsonRoot.has(HttpMsgAttributes.RETURN_CODE)) {
                                    if (jsonRoot.getInt(HttpMsgAttributes.RETURN_CODE) == -3) {
                                        Toast.makeText(MigrateNumberActivity.this,"Konto docelowe ma już 3 numery" , Toast.LENGTH_SHORT).show();
                                    } else if (jsonRoot.getInt(HttpMsgAttributes.RETURN_CODE) == 0) {
                                        Toast.makeText(MigrateNumberActivity.this,"Numer został przeniesiony" , Toast.LENGTH_SHORT).show();
                                        // On success the refresh is subscribed before finish(). It
                                        // runs on the io scheduler, and its result goes to the
                                        // shared SipService.numbersObserver on the main thread, so
                                        // it does not depend on this activity staying open.
                                        HttpsObservableCallableFactory.createRefreshNumbersObservableCallable(credInfoVector.get(0).getUsername(),
                                                credInfoVector.get(0).getData(), MigrateNumberActivity.this).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(SipService.numbersObserver);
                                        finish();
                                    }
                                    else {
                                        Toast.makeText(MigrateNumberActivity.this,"Wprowadziłeś niepoprawne dane" , Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }

                            catch (Exception ex) {
                                Toast.makeText(MigrateNumberActivity.this,"Proszę spróbować później" , Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                }
            }
        });
    }


    /**
     * The toolbar's home (up) arrow simply closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
