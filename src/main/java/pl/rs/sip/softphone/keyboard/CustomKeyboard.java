package pl.rs.sip.softphone.keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;

import pl.rs.sip.softphone.model.RsCall;
import pl.rs.sip.softphone.service.SipService;
import timber.log.Timber;

/**
 * The in-call DTMF keypad. Each key's code is the character it stands for ('0'-'9', '*', '#'),
 * sent as a DTMF digit on the current call.
 */
public class CustomKeyboard {

    private final KeyboardView mKeyboardView;

    private final KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            String digit = String.valueOf((char) primaryCode);
            RsCall call = SipService.currentCall;
            if (call == null) {
                return;
            }
            try {
                call.dialDtmf(digit);
            } catch (Exception e) {
                Timber.e(e, "dialDtmf %s failed", digit);
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };

    /**
     * Binds the keypad to the KeyboardView viewid of the host's current layout. It starts hidden,
     * like the unchecked keypad toggle of the call screen.
     */
    public CustomKeyboard(Activity host, int viewid, int layoutid) {
        mKeyboardView = host.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(host, layoutid));
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        hideCustomKeyboard();
    }

    /**
     * The call screen has no text field to take input from, so v is not read.
     */
    public void showCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }
}
