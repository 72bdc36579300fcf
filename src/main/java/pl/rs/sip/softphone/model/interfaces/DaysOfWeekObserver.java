/*
 * A callback that is handed the current day-of-week selections from a DaysOfWeekPicker.
 */
package pl.rs.sip.softphone.model.interfaces;

import pl.rs.sip.softphone.extra.pickers.daysofweek.DaysOfWeekPicker;

public interface DaysOfWeekObserver {
    void notify(DaysOfWeekPicker.DaysOfWeekSelections selections);
}
