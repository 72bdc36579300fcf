/*
 * Pages through invitation message templates fetched from the server. The constructor starts a
 * background request for the templates in the device language, and the pager stays empty until the
 * reply arrives. On success the list is replaced and the pager is told to rebuild. Each page fills
 * the template's placeholders with the current signature and phone values.
 */
package pl.rs.sip.softphone.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.commons.AlertBoxManager;
import pl.rs.sip.softphone.https.DialogueRequest;
import pl.rs.sip.softphone.https.HttpClientWorker;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.model.SmMessage;

public class InvitePagerAdapter extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;

    String signature = "";
    String phone = "";

    /**
     * Stays null until the fetch succeeds; getCount and getSmMessage treat null as an empty list.
     */
    List<SmMessage> mMessages;

    public InvitePagerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The request starts as soon as the adapter is built, so the caller does not need to
        // trigger loading.
        new GetSmMessagesTask(mContext).execute();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of pager_item to be a LinearLayout, which isViewFromObject
        // relies on too.
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        if (mMessages != null) {
            return mMessages.size();
        }
        return 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // always recreate pages when the data set changes
        return POSITION_NONE;
    }

    public SmMessage getSmMessage(int position) {
        if (mMessages != null) {
            // An index past the end returns null instead of throwing, but a negative index still
            // reaches List.get.
            if (position < mMessages.size()) {
                return mMessages.get(position);
            }
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

        TextView textView = itemView.findViewById(R.id.tvSMExample);
        // "<podpis>" and "<numer>" are replaced with the values held at the moment the page is
        // built, so setPhone and setSignature only affect pages created afterwards.
        textView.setText(mMessages.get(position).content.
                replace("<podpis>", signature).replace("<numer>", phone));

        container.addView(itemView);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((LinearLayout) object);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    private class GetSmMessagesTask extends AsyncTask<Void, Void, JSONObject> {

        private Context context;

        public GetSmMessagesTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String language = "pl";

            // Any device language other than Polish asks for the English templates.
            if (!context.getResources().getConfiguration().locale.getLanguage().equals("pl")) {
                language = "en";
            }

            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put(HttpMsgAttributes.ACTION, "get_sm_messages");
            requestParams.put(HttpMsgAttributes.LANGUAGE, language);

            DialogueRequest dialogueRequest = new DialogueRequest(requestParams);

            return HttpClientWorker.execute(dialogueRequest, context);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Runs on the main thread after the request. A null reply, a missing or non-zero
            // return code, or missing content all throw into the same catch, which shows an error
            // alert and leaves the current list unchanged.
            try {
                if (result == null)
                    throw new Exception("json obj is null");

                if (result.has(HttpMsgAttributes.RETURN_CODE)) {
                    if (result.getInt(HttpMsgAttributes.RETURN_CODE) != 0 ||
                            !result.has(HttpMsgAttributes.CONTENT) ||
                            result.getJSONArray(HttpMsgAttributes.CONTENT) == null) {
                        throw new Exception("GetSmMessagesTask - wrong return_code " + result.toString());
                    }
                } else {
                    throw new Exception("GetSmMessagesTask - wrong return_code " + result.toString());
                }

                List<SmMessage> messages = new ArrayList<SmMessage>();

                JSONArray contentJsonArray = result.getJSONArray(HttpMsgAttributes.CONTENT);
                // Each entry must have an integer id and a string value; a malformed entry aborts
                // the whole list through the catch.
                for (int i = 0; i < contentJsonArray.length(); i++) {
                    SmMessage sm = new SmMessage();
                    sm.id = contentJsonArray.getJSONObject(i).getInt(HttpMsgAttributes.ID);
                    sm.content = contentJsonArray.getJSONObject(i).getString(HttpMsgAttributes.VALUE);
                    messages.add(sm);
                }

                mMessages = messages;
                // Because getItemPosition returns POSITION_NONE, this call makes the pager rebuild
                // every page from the new list.
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                AlertBoxManager.showErrorAlertBox(mContext.getResources().getString(R.string.mynumber_notification_error), mContext);
            }
        }
    }
}
