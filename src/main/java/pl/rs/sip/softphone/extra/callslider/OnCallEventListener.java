/*
 * Callbacks for a finished slider swipe: left rejects, right accepts.
 */
package pl.rs.sip.softphone.extra.callslider;

public interface OnCallEventListener {

    public void onSwipeLeft();

    public void onSwipeRight();

}
