/*
 * Shows an image drawable chosen at draw time, using the resource given to setBackgroundColor when
 * unselected and the one given to setBackgroundColorSelected when selected, with a larger padding
 * in the selected state.
 */
package pl.rs.sip.softphone.extra.pickers.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import pl.rs.sip.softphone.R;

public class ColorImageView extends AppCompatImageView {

    public ColorImageView(Context context) {
        super(context);
    }

    public ColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds a drawable resource id, not a color value, and starts as the red drawable.
     */
    private int mColor = R.drawable.red_colour;
    private int mColorSelected;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable backgroundDrawabe;
        int padding;
        // Selected state uses padding 20, which shrinks the shown drawable more than the
        // unselected padding of 5.
        if (isSelected()) {
            backgroundDrawabe = getResources().getDrawable(mColorSelected);
            padding = 20;
        } else {
            backgroundDrawabe = getResources().getDrawable(mColor);
            padding = 5;
        }

        setPadding(padding, padding, padding, padding);
        setImageDrawable(backgroundDrawabe);
    }

    /**
     * Overrides the platform method so the argument is stored as a drawable resource id for onDraw
     * instead of painting a background color.
     */
    @Override
    public void setBackgroundColor(int color) {
        mColor = color;
    }

    public void setBackgroundColorSelected(int color) {
        mColorSelected = color;
    }

}
