/*
 * Lays out an incoming-call slider, loops its arrow animation and watches for a horizontal fling
 * on the view. The first fling that is long and fast enough swaps in accept or reject frames and a
 * matching background, plays them once, and 1000 ms later calls the listener: rightward calls
 * onSwipeRight, leftward calls onSwipeLeft. A flag in the gesture listener blocks every later
 * fling, so each instance reports at most one swipe.
 */
package pl.rs.sip.softphone.extra.callslider;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import pl.rs.sip.softphone.R;

public class CallSlider extends RelativeLayout {

    private int _xDelta;
    private int _yDelta;

    private ImageView ivSlider;
    private ImageView ivSliderBg;
    private ImageView ivSliderArrows;

    private OnCallEventListener mOnEventListener;

    public CallSlider(Context context) {
        this(context, null);
    }

    public CallSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_slider, this, true);

        // Touches reach the gesture detector through the layout itself, not through the slider
        // image.
        setOnTouchListener(new OnSwipeTouchListener(context));
        ivSlider = findViewById(R.id.ivSlider);
        ivSliderBg = findViewById(R.id.ivSliderBg);
        ivSliderArrows = findViewById(R.id.ivSliderArrows);

        ivSliderBg.setImageResource(R.drawable.background_incoming_call);
        // The start is posted to the message queue, so it runs after construction. The cast needs
        // the layout's arrows image to hold an animation-list drawable, or a ClassCastException is
        // thrown there.
        ivSliderArrows.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable arrows = (AnimationDrawable) ivSliderArrows.getDrawable();
                arrows.start();
            }
        });
    }

    private void waitUntilAnimationDone(AnimationDrawable anim) {
        boolean done = false;
        while (!done) {
            if (anim.getCurrent() == anim.getFrame(anim.getNumberOfFrames() - 1)) {
                done = true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only one listener is held, and a later call replaces it. It must be set before a swipe's
     * delayed callback runs, because that callback calls it directly.
     */
    public void setOnEventListener(OnCallEventListener listener) {
        this.mOnEventListener = listener;
    }

    private class OnSwipeTouchListener implements OnTouchListener {

        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener (Context ctx){
            gestureDetector = new GestureDetector(ctx, new GestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * Minimum travel in pixels between the down event and the fling's last event. Together
             * with the velocity limit below, in pixels per second, a 350 px drag at 250 px/s
             * counts and a 250 px drag does not.
             */
            private static final int SWIPE_THRESHOLD = 300;
            private static final int SWIPE_VELOCITY_THRESHOLD = 200;
            // Set by the first qualifying fling: the call is accepted or rejected once.
            private boolean swiped = false;


            /**
             * Shows the reject frames once, then reports the swipe after 1000 ms. Only the first
             * qualifying fling gets here.
             */
            private void playAnimLeft() {
                ivSlider.setImageResource(R.drawable.call_slider_anim_reject);
                ivSliderBg.setImageResource(R.drawable.background_reject);
                ivSlider.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                AnimationDrawable anim = (AnimationDrawable) ivSlider.getDrawable();
                // One-shot playback stops on the last frame instead of looping like the arrows.
                anim.setOneShot(true);
                anim.start();
                // A Handler created here posts to the looper of the UI thread, where gesture
                // callbacks run, so the listener is called on that thread after the frames have
                // played.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mOnEventListener.onSwipeLeft();
                    }
                }, 1000);
            }

            /**
             * Mirrors playAnimLeft with the accept frames and the pick-up background, and reports
             * onSwipeRight after the same 1000 ms.
             */
            private void playAnimRight() {
                ivSlider.setImageResource(R.drawable.call_slider_anim_accept);
                ivSliderBg.setImageResource(R.drawable.background_pick_up);
                ivSlider.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                AnimationDrawable anim = (AnimationDrawable) ivSlider.getDrawable();
                anim.setOneShot(true);
                anim.start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mOnEventListener.onSwipeRight();
                    }
                }, 1000);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (!swiped && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            // This is set before the animation starts and is never cleared, so
                            // flings during the 1000 ms delay, or after it, are ignored.
                            swiped = true;
                            if (diffX > 0) {
                                // Accept call here
                                playAnimRight();
                            } else {
                                // Reject call here
                                playAnimLeft();
                            }
                        }
                    } else {
                        if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {

                        }
                    }
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

        }
    }
}
