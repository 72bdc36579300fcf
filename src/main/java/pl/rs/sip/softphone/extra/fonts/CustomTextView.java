/*
 * Picks the text view's typeface from the fontId attribute and android:textStyle in the same way
 * as the button. The difference is that an unlisted numeric id is used directly as the asset file
 * name. Any exception leaves the default typeface.
 */
package pl.rs.sip.softphone.extra.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import pl.rs.sip.softphone.R;

public class CustomTextView extends AppCompatTextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		// Delegates with defStyle 0, so no default style attribute is applied.
		this(context, attrs, 0);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.font, defStyle, 0);

			String fontId = a.getString(R.styleable.font_fontId);
			// A missing fontId falls back to 1.
			if (fontId == null) fontId = "1";

			a.recycle();

			// Unknown ids are passed through unchanged as the asset name
			String fontFile = fontId;

			// Only numeric ids get past parseInt, so id 7 loads an asset named 7. A non-numeric id
			// is caught below, and no typeface is set.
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

	private void internalInit(Context context, AttributeSet attrs) {
	}

}
