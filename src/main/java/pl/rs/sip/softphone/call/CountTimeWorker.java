/*
 * Counts whole call seconds on a background thread and shows them in a TextView as a localized
 * prefix plus a compact duration. The loop sleeps one second per pass and posts the increment to
 * the UI thread, so time changes only there. stop ends the loop after its current sleep, and start
 * can run only once because a Thread cannot be restarted.
 */
package pl.rs.sip.softphone.call;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import pl.rs.sip.softphone.R;

public class CountTimeWorker {

    /**
     * volatile so the loop thread sees the change that stop makes from another thread.
     */
    private volatile boolean shouldWork = true;
    /**
     * Seconds counted so far, changed only on the UI thread; read by getDuration.
     */
    private int time = 0;

    Thread t;

    public CountTimeWorker(Activity activity, TextView textView) {
        t = new Thread() {
            public void run() {

                try {
                    while (shouldWork) {
                        Thread.sleep(1000);

                        // Update the TextView on the main UI thread
                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                time++;
                                textView.setText(getCallTime(activity, time));
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
    }

    /**
     * Splits seconds into days, hours, minutes and seconds, printing the larger units only when
     * non-zero and always printing the seconds. Example: 3725 gives "1g 2m 5s" (3600 + 120 + 5);
     * zero or negative input prints the value itself followed by s.
     */
    public static String countDuration(int totalDurationInSec) {
        String mDuration = "";
        if (totalDurationInSec > 0) {
            int dayCount = totalDurationInSec / (60 * 60 * 24);
            totalDurationInSec -= dayCount * 60 * 60 * 24;
            int hourCount = totalDurationInSec / (60 * 60);
            totalDurationInSec -= hourCount * 60 * 60;
            int minCount = totalDurationInSec / 60;
            totalDurationInSec -= minCount * 60;
            int secCount = totalDurationInSec;
            if (dayCount > 0) {
                mDuration += "" + dayCount + "d ";
            }

            if (hourCount > 0) {
                mDuration += "" + hourCount + "g ";
            }

            if (minCount > 0) {
                mDuration += "" + minCount + "m ";
            }

            mDuration += "" + secCount + "s";
        } else {
            mDuration += "" + totalDurationInSec + "s";
        }

        return mDuration;
    }

    public static String getCallTime(Context context, int total_seconds) {
        String return_string = context.getString(R.string.call_duration_text);
        return_string += countDuration(total_seconds);
        return return_string;
    }

    public int getDuration() {
        return time;
    }

    public void start() {
        t.start();
    }

    /**
     * Only clears the flag; the thread ends after its current sleep and may still post one more
     * increment.
     */
    public void stop() {
        shouldWork = false;
    }
}
