/*
 * A serializable bean holding one number's settings: seven text fields, an expiry date and a
 * TabColor, so it can travel in an Intent or a Bundle. Every getter and setter passes the value
 * straight through, with no checks, defaults or copies, and a null is stored as given.
 */
package pl.rs.sip.softphone.model;

import java.io.Serializable;
import java.util.Date;

public class SnMyNumber implements Serializable {
    /**
     * Numeric-looking values such as daysToEndInt are kept as text, and nothing here parses them.
     */
    private String canAdv, daysToEndInt, numberName, myNumber, hoursFrom, hoursTo, dayMap;
    private Date toDate;
    private TabColor tabColor;

    public String getCanAdv() {
        return canAdv;
    }

    public String getDayMap() {
        return dayMap;
    }

    public String getDaysToEndInt() {
        return daysToEndInt;
    }

    public String getHoursFrom() {
        return hoursFrom;
    }

    public String getHoursTo() {
        return hoursTo;
    }

    public String getMyNumber() {
        return myNumber;
    }

    public String getNumberName() {
        return numberName;
    }

    public TabColor getTabColor() {
        return tabColor;
    }

    /**
     * The stored Date itself is returned, so changing it also changes this object's state.
     */
    public Date getToDate() {
        return toDate;
    }

    public void setCanAdv(String canAdv) {
        this.canAdv = canAdv;
    }

    public void setDayMap(String dayMap) {
        this.dayMap = dayMap;
    }

    public void setDaysToEndInt(String daysToEndInt) {
        this.daysToEndInt = daysToEndInt;
    }

    public void setHoursFrom(String hoursFrom) {
        this.hoursFrom = hoursFrom;
    }

    public void setHoursTo(String hoursTo) {
        this.hoursTo = hoursTo;
    }

    public void setMyNumber(String myNumber) {
        this.myNumber = myNumber;
    }

    public void setNumberName(String numberName) {
        this.numberName = numberName;
    }

    public void setTabColor(TabColor tabColor) {
        this.tabColor = tabColor;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }
}
