package pl.rs.sip.softphone.extra.pickers.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.adapters.ColorPickerAdapter;
import pl.rs.sip.softphone.model.TabColor;
import pl.rs.sip.softphone.model.interfaces.ColorPickerViewListener;

/**
 * One row of colour swatches in TabColor order, so a position is the TabColor value. GREY is the
 * default of numbers without a reservation and is not offered.
 */
public class ColorPickerView extends GridView {

    private final ColorPickerAdapter adapter;
    private ColorPickerViewListener listener;
    private int checkedPosition;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (TabColor tabColor : TabColor.values()) {
            if (tabColor != TabColor.GREY) {
                colors.add(ColorManager.getColorResource(tabColor));
            }
        }
        // A selected swatch shows the same drawable, drawn smaller by ColorImageView.
        adapter = new ColorPickerAdapter(context, colors, colors);
        setNumColumns(colors.size());
        setAdapter(adapter);
        // Until a number's own colour is set, the first one (RED, value 0) is checked: it is the
        // colour a new reservation is sent with when the user picks none.
        setBasicSelection(0);
    }

    public void setListener(ColorPickerViewListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the colour a number already has; it is the checked position until the user picks
     * another one.
     */
    public void setBasicSelection(int position) {
        checkedPosition = position;
        // Cells already shown are cleared first; the adapter sets each cell it binds.
        clearSelection(this);
        adapter.setBasicSelection(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getCheckedItemPosition() {
        return checkedPosition;
    }

    /**
     * Called by the adapter when a swatch is clicked: only that swatch stays selected and the
     * listener gets its position.
     */
    public void onClick(View view, ViewGroup parent, int position) {
        clearSelection(parent);
        view.setSelected(true);
        checkedPosition = position;
        adapter.setBasicSelection(position);
        if (listener != null) {
            listener.onColorPickerClick(position);
        }
    }

    /**
     * Clears the swatches themselves: a cell whose own state is unchanged passes nothing on.
     */
    private static void clearSelection(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).findViewById(R.id.grid_item).setSelected(false);
        }
    }
}
