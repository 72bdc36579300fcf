/*
 * Maps call outcomes to the integer codes stored in the call_status column, in both directions.
 */
package pl.rs.sip.softphone.model;

public enum CallStatus {
    NOT_ANSWERED(0),
    ANSWERED(1),
    REJECTED(2);
    private int value;

    CallStatus(int value) {
        this.value = value;
    }

    public static CallStatus getCallStatus(int value) {
        for (CallStatus item : values()) {
            if (item.value == value)
                return item;
        }
        // An unknown code, such as -1, gives null.
        return null;
    }
    public static int getValue(CallStatus status) {
        // A null status throws NullPointerException.
        return status.value;
    }
}
