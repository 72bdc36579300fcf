/*
 * A plain holder pairing a numeric id with message text.
 */
package pl.rs.sip.softphone.model;

public class SmMessage {
    public int id;
    public String content;
}
