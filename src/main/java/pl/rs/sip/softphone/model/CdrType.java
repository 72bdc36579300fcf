/*
 * Lists the record kinds stored in the cdr_type column, each paired with the lowercase text
 * actually written to and read from the database.
 */
package pl.rs.sip.softphone.model;

public enum CdrType {
    INCOMING_SMS("incoming_sms"),
    INCOMING_VM("incoming_vm"),
    INCOMING_MMS("incoming_mms"),
    INCOMING_CALL("incoming_call"),
    FRIENDLY_REMINDER("friendly_reminder"),
    CALL_ME("call_me"),
    OUTGOING_VM("outgoing_vm"),
    OUTGOING_CALL("outgoing_call"),
    OUTGOING_MMS("outgoing_mms"),
    OUTGOING_SMS("outgoing_sms");
    private String cdr_type;

    CdrType(String cdr_type) {
        this.cdr_type = cdr_type;
    }

    public static CdrType getCdrType(String type) {
        for (CdrType cdrType : values()) {
            // Comparison is exact and case-sensitive; null or unknown text, such as "", gives
            // null.
            if (cdrType.cdr_type.equals(type))
                return cdrType;
        }
        return null;
    }

    @Override
    public String toString() {
        // Returns the stored text rather than the constant name, which RsAccount relies on when
        // writing cdr_type.
        return cdr_type;
    }
}
