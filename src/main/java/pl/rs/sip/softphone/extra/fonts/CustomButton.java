/*
 * Sets the button's typeface from a numeric fontId attribute and from the android:textStyle value,
 * loading the asset through the shared FontManager cache. Both constructors run the same steps;
 * the three-argument one also passes defStyle when it reads the styled attributes. Any exception
 * in either constructor is printed, and the button keeps its default typeface.
 */
package pl.rs.sip.softphone.extra.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import pl.rs.sip.softphone.R;

public class CustomButton extends AppCompatButton {

    private static final String TAG = "CustomButton";

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.font, 0, 0);

            String fontId = a.getString(R.styleable.font_fontId);
            // A missing fontId is treated as 1, which selects Roboto regular.
            if (fontId == null) fontId = "1";

            // The array is recycled right after its single read and is not used again.
            a.recycle();

            // This is also the result for numeric ids outside 0 to 2, for example 5.
            String fontFile = "roboto_regular.ttf";

            // A non-numeric fontId throws NumberFormatException here, and the outer catch absorbs
            // it.
            switch (Integer.parseInt(fontId)) {
                case (0):
                    fontFile = "gidolinya_regular.ttf";
                    break;
                case (1):
                    fontFile = "roboto_regular.ttf";
                    break;
                case (2):
                    fontFile = "roboto_black.ttf";
                    break;
            }

            String styleName = "0x0";

            try {
                // Reads the raw XML value: the word as written, or a hex flag such as 0x1 once
                // compiled. The value is null when the attribute is absent, which leaves NORMAL.
                styleName = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            } catch (Exception e) {
                e.printStackTrace();
            }

            int style = Typeface.NORMAL;

            if (styleName != null) {
                // Combined values such as 0x3 match neither branch and stay NORMAL.
                if (styleName.equals("0x1") || styleName.equals("bold")) {
                    style = Typeface.BOLD;
                } else if (styleName.equals("0x2") || styleName.equals("italic")) {
                    style = Typeface.ITALIC;
                }
            }

            // FontManager creates each asset's Typeface once and reuses it for later views that
            // use the same file.
            setTypeface(FontManager.getInstance(getContext()).loadFont(fontFile), style);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            // Runs the same steps as the constructor above, with defStyle passed as the default
            // style attribute.
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.font, defStyle, 0);

            String fontId = a.getString(R.styleable.font_fontId);
            if (fontId == null) fontId = "1";

            a.recycle();

            String fontFile = "roboto_regular.ttf";

            switch (Integer.parseInt(fontId)) {
                case (0):
                    fontFile = "gidolinya_regular.ttf";
                    break;
                case (1):
                    fontFile = "roboto_regular.ttf";
                    break;
                case (2):
                    fontFile = "roboto_black.ttf";
                    break;
            }

            String styleName = "0x0";

            try {
                styleName = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            } catch (Exception e) {
                e.printStackTrace();
            }

            int style = Typeface.NORMAL;

            if (styleName != null) {
                if (styleName.equals("0x1") || styleName.equals("bold")) {
                    style = Typeface.BOLD;
                } else if (styleName.equals("0x2") || styleName.equals("italic")) {
                    style = Typeface.ITALIC;
                }
            }

            setTypeface(FontManager.getInstance(getContext()).loadFont(fontFile), style);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
