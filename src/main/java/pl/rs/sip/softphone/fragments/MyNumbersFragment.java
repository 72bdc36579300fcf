/*
 * Shows the account's own numbers and lets the user draw a random free number and select it.
 * onCreateView builds the views, puts a main-thread handler into the static mMessagesHandler, and
 * starts a refresh request whose replies go to SipService.numbersObserver. numbersDatasetChanged
 * posts a message to that handler, which switches between the list and the empty view and, with
 * fewer than three real numbers, asks for a random one. Random-number replies reach
 * mAsyncSubscriber, which shows the formatted number and stores it in MainActivity.selectedNumber.
 */
package pl.rs.sip.softphone.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

import org.json.JSONObject;
import org.pjsip.pjsua2.AuthCredInfoVector;

import pl.rs.sip.softphone.MainActivity;
import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.adapters.MyNumbersAdapter;
import pl.rs.sip.softphone.commons.PhoneNumberFormater;
import pl.rs.sip.softphone.extra.fonts.CustomTextView;
import pl.rs.sip.softphone.https.HttpsObservableCallableFactory;
import pl.rs.sip.softphone.model.HttpMsgAttributes;
import pl.rs.sip.softphone.model.SnMyNumber;
import pl.rs.sip.softphone.service.SipService;

public class MyNumbersFragment extends Fragment {

	/**
	 * Message codes for mMessagesHandler; only MSG_NUMBERS_DATASET_CHANGED has a case in the
	 * switch, so other codes go straight to the base handler.
	 */
	private static final int MSG_ERROR = 0;
	private static final int MSG_NUMBERS_DATASET_CHANGED = 1;

	/**
	 * Keeps the looked-up views so the handler, listeners and subscriber reach them without
	 * further findViewById calls.
	 */
	private static class ViewHolder {

		private ListView listViewMyNumbers;
		private LinearLayout vEmpty;
		CustomTextView tvInfoMsg;
		CustomTextView tvWylosowanyNumer;
		private CustomTextView tvGetNumber, tvNoNumbersInfo;
		private ImageButton btnGetNumber;
		private Button btnSelectNumber;
	}

	/**
	 * Static so numbersDatasetChanged can post without an instance; it is null until the first
	 * onCreateView and is replaced by each later one.
	 */
	public static Handler mMessagesHandler;

	private ViewHolder mHolder;

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fView = inflater.inflate(R.layout.fragment_mynumbers, container, false);
		mHolder = createViewHolder(fView);
		// The list starts hidden and becomes visible only when the handler finds the number list
		// non-empty.
		mHolder.listViewMyNumbers.setVisibility(View.GONE);

		mMessagesHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case MSG_NUMBERS_DATASET_CHANGED:
					// Skips the update when the fragment is detached, since getString needs an
					// attached fragment.
					if (isAdded()) {
						if (SipService.snMyNumberList.size() == 0) {
							mHolder.listViewMyNumbers.setVisibility(View.GONE);
							mHolder.vEmpty.setVisibility(View.VISIBLE);
						} else {
							mHolder.vEmpty.setVisibility(View.GONE);
							mHolder.listViewMyNumbers.setVisibility(View.VISIBLE);
						}
				
						// Counts only entries whose number is not "???"; e.g. two real numbers and
						// one "???" give 2, so the get button stays visible.
						int numbersSize = 0;
						for (SnMyNumber snMyNumber : SipService.snMyNumberList) {
							if(!snMyNumber.getMyNumber().equals("???"))
								numbersSize += 1;
						}
						
						// Exactly three counted numbers is the full state, which disables drawing
						// and selecting; any other count, including more than three, takes the
						// else branch.
						if(numbersSize == 3) {
							mHolder.btnGetNumber.setVisibility(View.INVISIBLE);
							mHolder.btnSelectNumber.setEnabled(false);
							mHolder.btnSelectNumber.setBackgroundResource(R.drawable.disabled_btn);
							mHolder.tvGetNumber.setText(R.string.mynumbers_text_got_3_numbers);
							
							mHolder.tvInfoMsg.setText(getString(R.string.mynumber_infomsg_full));
						} else {
							mHolder.btnGetNumber.setVisibility(View.VISIBLE);
							mHolder.btnSelectNumber.setEnabled(true);
							mHolder.btnSelectNumber.setBackgroundResource(R.drawable.red_btn);
							
							mHolder.tvInfoMsg.setText(getString(R.string.mynumber_infomsg));
							
							// With fewer than three numbers, every dataset change requests a new
							// random number, replacing the one shown. The first credential is used
							// as login and password; without one no number is asked for.
							AuthCredInfoVector authCredsVector = SipService.accCfg.getSipConfig().getAuthCreds();
							if (authCredsVector.size() > 0L) {
								HttpsObservableCallableFactory.createRandomNumberObservableCallable(
										authCredsVector.get(0).getUsername(),
										authCredsVector.get(0).getData(),
										getActivity())
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(mAsyncSubscriber);
							}
						}
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

		// The adapter wraps SipService.snMyNumberList itself, is stored in
		// MainActivity.myNumbersAdapter and is set on the list just before returning.
		MainActivity.myNumbersAdapter = new MyNumbersAdapter(SipService.snMyNumberList, getActivity());
		AuthCredInfoVector authCredsVector = SipService.accCfg.getSipConfig().getAuthCreds();

		// Without a credential no refresh is requested, and the list stays hidden until a
		// dataset-change message arrives.
		if (authCredsVector.size() > 0L) {
			HttpsObservableCallableFactory.createRefreshNumbersObservableCallable(
					authCredsVector.get(0).getUsername(), 
					authCredsVector.get(0).getData(), 
					getActivity())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(SipService.numbersObserver);
		}

		// Draws another random number on demand; the reply replaces the shown and selected number
		// through mAsyncSubscriber.
		mHolder.btnGetNumber.setOnClickListener((view) -> {
			
			AuthCredInfoVector authCreds = SipService.accCfg.getSipConfig().getAuthCreds();
			if (authCreds.size() > 0L) {
				HttpsObservableCallableFactory.createRandomNumberObservableCallable(
						authCreds.get(0).getUsername(),
						authCreds.get(0).getData(),
						getActivity())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(mAsyncSubscriber);
			}
		});
		
		mHolder.btnSelectNumber.setOnClickListener(
				(View v) -> MainActivity.addNumber(getActivity())
		);
		
		mHolder.listViewMyNumbers.setAdapter(MainActivity.myNumbersAdapter);

		return fView;
	}

	private ViewHolder createViewHolder(View fragmentView) {

		ViewHolder holder = new ViewHolder();
		holder.tvGetNumber = fragmentView.findViewById(R.id.tvGetNumber);
		holder.tvInfoMsg = fragmentView.findViewById(R.id.tvInfoMsg);
		holder.tvNoNumbersInfo = fragmentView.findViewById(R.id.tvNoNumbersInfo);
		holder.tvWylosowanyNumer = fragmentView.findViewById(R.id.tvWylosowanyNumer);
		holder.listViewMyNumbers = fragmentView.findViewById(R.id.listViewMyNumbers);
		holder.vEmpty = fragmentView.findViewById(R.id.vEmpty);
		holder.btnGetNumber = fragmentView.findViewById(R.id.btnGetNumber);
		holder.btnSelectNumber  = fragmentView.findViewById(R.id.btnSelectNumber);
		
		holder.tvGetNumber.setTypeface(holder.tvGetNumber.getTypeface(), Typeface.BOLD);
		holder.tvNoNumbersInfo.setTypeface(holder.tvNoNumbersInfo.getTypeface(), Typeface.BOLD);
		holder.tvWylosowanyNumer.setTypeface(holder.tvWylosowanyNumer.getTypeface(), Typeface.BOLD);
		holder.btnSelectNumber.setTypeface(holder.btnSelectNumber.getTypeface(), Typeface.BOLD);
		return holder;
	}

	@Override
	public void onDestroyView() {
		 super.onDestroyView();
	}
	
	private void onError(Throwable e) {
	}
	
	/**
	 * The handler was built without a looper argument inside onCreateView, so the message is
	 * handled on the main thread; before the first onCreateView the handler is null and this does
	 * nothing.
	 */
	public static void numbersDatasetChanged() {

		Message msg = Message.obtain();
		msg.what = MSG_NUMBERS_DATASET_CHANGED;
		
		if (mMessagesHandler != null) {
			mMessagesHandler.sendMessage(msg);
		}
	}

	/**
	 * Shared by both random-number request sites, so whichever reply arrives last decides the
	 * shown and selected number.
	 */
	Observer<JSONObject> mAsyncSubscriber = new Observer<JSONObject>() {

		@Override
		public void onSubscribe(Disposable disposable) {
		}

		@Override
		public void onNext(JSONObject jsonRet) {
			if (isAdded()) {
				try {
					if (jsonRet == null) {
						throw new Exception("json obj is null");
					}
					// Success needs return code 0 and an MSISDN value; a null reply, any other
					// code or a JSON error becomes an exception handled by the catch.
					if (jsonRet.has(HttpMsgAttributes.RETURN_CODE) && 
                          jsonRet.getInt(HttpMsgAttributes.RETURN_CODE) == 0 &&
					      jsonRet.has(HttpMsgAttributes.MSISDN) && 
					      jsonRet.getString(HttpMsgAttributes.MSISDN) != null) {
						mHolder.tvGetNumber.setText(PhoneNumberFormater.formatPhoneNumber(jsonRet.getString(HttpMsgAttributes.MSISDN)));
						MainActivity.selectedNumber = PhoneNumberFormater.formatPhoneNumber(jsonRet.getString(HttpMsgAttributes.MSISDN));
					} else { 
						throw new Exception("GetFreeNumberTask - wrong return_code " + jsonRet.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHolder.tvGetNumber.setText(GET_NUMBER_PROBLEM_STRING);
					// The failure text is also stored as the selected number, so
					// MainActivity.selectedNumber holds "Problem" after a failed draw.
					MainActivity.selectedNumber = GET_NUMBER_PROBLEM_STRING;
				}
			}
		}

		@Override
		public void onError(Throwable e) {
			// Stream errors are only logged; the shown and selected number keep their previous
			// values.
			Timber.e("mAsyncSubscriber error: %s", e.getMessage());
		}

		@Override
		public void onComplete() {
		}
	};
	
	public static final String GET_NUMBER_PROBLEM_STRING = "Problem";
}
