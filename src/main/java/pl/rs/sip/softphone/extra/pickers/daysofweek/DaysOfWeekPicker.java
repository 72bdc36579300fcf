/*
 * Provides a compound view of seven weekday toggle buttons, inflated from a layout, and keeps a
 * map of each day's checked state. When built with attributes, each toggle change records that
 * day's state, recolors the button text and passes the whole selection object to every registered
 * observer. setSelectedDays checks buttons programmatically, so it travels the same listener path.
 */
package pl.rs.sip.softphone.extra.pickers.daysofweek;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.model.interfaces.DaysOfWeekObserver;

public class DaysOfWeekPicker extends LinearLayout {

    public enum Day {
        Sun, Mon, Tue, Wed, Thu, Fri, Sat;
    }

    /**
     * Maps each day to its checked state; a day has no entry until its button first changes.
     */
    public static class DaysOfWeekSelections{
        public HashMap<Day,Boolean> selections = new HashMap<Day, Boolean>();
    }

    /**
     * Static day-to-button-id table shared by all pickers; the ids follow Monday-first order, so
     * button 0 is Mon and 6 is Sun, while the enum starts at Sun.
     */
    private static final Map<Day, Integer> buttons = new HashMap<Day, Integer>();
    static {
        buttons.put(Day.Mon, R.id.tbDaysOfWeekPicker_0);
        buttons.put(Day.Tue, R.id.tbDaysOfWeekPicker_1);
        buttons.put(Day.Wed, R.id.tbDaysOfWeekPicker_2);
        buttons.put(Day.Thu, R.id.tbDaysOfWeekPicker_3);
        buttons.put(Day.Fri, R.id.tbDaysOfWeekPicker_4);
        buttons.put(Day.Sat, R.id.tbDaysOfWeekPicker_5);
        buttons.put(Day.Sun, R.id.tbDaysOfWeekPicker_6);
    }

    private DaysOfWeekSelections selections = new DaysOfWeekSelections();
    /**
     * Each picker has its own list: a change notifies only the observers registered on this picker.
     */
    private ArrayList<DaysOfWeekObserver> observers = new ArrayList<DaysOfWeekObserver>();

    private void initLayout(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.days_of_week, this, true);
    }

    /**
     * Only inflates the layout: buttons get no styling or listeners here, so toggles on a picker
     * built this way do not update selections or notify observers.
     */
    public DaysOfWeekPicker(Context context) {
        super(context);
        initLayout(context);
    }

    public DaysOfWeekPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initLayout(context);
        // Each listener captures its own day and button, so one handler per button writes just
        // that day's entry.
        for(final Day day: buttons.keySet()) {
            final ToggleButton tb = findViewById(buttons.get(day));
            tb.setTextColor(getResources().getColor(R.color.dark_grey));
            tb.setBackgroundResource(R.drawable.add_number_toggle);
            tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    selections.selections.put(day, b);
                    tb.setTextColor(b ? getResources().getColor(R.color.white) : getResources().getColor(R.color.dark_grey));
                    notifyListeners();
                }
            });
        }
    }

    /**
     * Passes the picker's own selections object, so an observer holding it sees later changes made
     * to it.
     */
    public void notifyListeners(){
        for(DaysOfWeekObserver observer: observers)
            observer.notify(selections);
    }

    public void registerObserver(DaysOfWeekObserver observer) {
        observers.add(observer);
    }

    /**
     * Only days present in the map are changed; setChecked fires the listener only when the state
     * differs, and each such change notifies observers separately.
     */
    public void setSelectedDays(HashMap<Day,Boolean> selectedDays) {
        for(Map.Entry<Day,Boolean> entry: selectedDays.entrySet())
            ((ToggleButton) findViewById(buttons.get(entry.getKey()))).setChecked(entry.getValue());

    }
}
