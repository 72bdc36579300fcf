/*
 * Extends ViewPager to report a leftward swipe made while the last page is showing, through
 * OnSwipeOutListener.onSwipeOutAtEnd. Every touch event is still passed to ViewPager, so normal
 * paging is unchanged.
 */
package pl.rs.sip.softphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public interface OnSwipeOutListener {
        public void onSwipeOutAtEnd();
    }

    float mStartDragX;
    OnSwipeOutListener mListener;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent( MotionEvent event) {
        // Only the last page tracks drags; on any other page the start position is reset to zero.
        // Example: down at x=300 and up at x=120 on the last page gives 120 < 300, so the listener
        // fires. If the drag started on an earlier page, the start stays 0 and an up at any
        // positive x does not fire.
        if (getCurrentItem() == getAdapter().getCount() - 1) {

            final int action = event.getAction();
            final float x = event.getX();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    mStartDragX = x;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if ( x < mStartDragX ) {
                        mListener.onSwipeOutAtEnd();
                    } else {
                        mStartDragX = 0f;
                    }
                    break;
                }
            }
        } else {
            mStartDragX = 0f;
        }
        return super.onTouchEvent(event);
    }
}
