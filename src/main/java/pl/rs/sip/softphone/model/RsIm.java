/*
 * Carries the call-record row id of a received instant message to observers.
 */
package pl.rs.sip.softphone.model;

public class RsIm {
    public long cdr_id = -1;

    public RsIm(long cdr_id) {
        this.cdr_id = cdr_id;
    }
}
