/*
 * Feeds a grid of colour swatches to the colour picker. It draws each swatch from two
 * index-aligned lists: the plain colour and the colour used when the swatch is selected. Each
 * click on a swatch is passed back to the parent view with its position. One swatch can be marked
 * as chosen in advance through setBasicSelection.
 */
package pl.rs.sip.softphone.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import pl.rs.sip.softphone.R;
import pl.rs.sip.softphone.extra.pickers.colorpicker.ColorImageView;
import pl.rs.sip.softphone.extra.pickers.colorpicker.ColorPickerView;

public class ColorPickerAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The two lists are read at the same index, so the selected-colour list must be at least as
	 * long as the colour list, which alone sets the count.
	 */
	private ArrayList<Integer> mColorPickerArrayList,mColorPickerArrayListSelected;
	/**
	 * -1 matches no position, so no swatch starts selected.
	 */
	private int basicSelection = -1;
	
	LayoutInflater inflater;
	
	public ColorPickerAdapter(Context context, ArrayList<Integer> pickerArrayList,ArrayList<Integer> pickerArrayListSelected) {
		this.mContext = context;
		this.mColorPickerArrayList = pickerArrayList;
		this.mColorPickerArrayListSelected = pickerArrayListSelected;
		inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mColorPickerArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return mColorPickerArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,final ViewGroup parent) {
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_colorcell, parent, false);	
		}
		
		ColorImageView colorCellImgVieW = convertView.findViewById(R.id.grid_item);
		int color = mColorPickerArrayList.get(position);
		// Both lists hold ints, and unboxing a null entry here would throw.
		int selectedColor = mColorPickerArrayListSelected.get(position);
		
		colorCellImgVieW.setTag("Color_" + color);
		
		// 50 dp is converted to pixels for the current screen; at a density of 2.0, for example,
		// both sides come to 100 px, so every cell is square.
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50,
				mContext.getResources().getDisplayMetrics());
		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50,
				mContext.getResources().getDisplayMetrics());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		colorCellImgVieW.setLayoutParams(params);
		colorCellImgVieW.setScaleType(ImageView.ScaleType.CENTER_CROP);
		colorCellImgVieW.setBackgroundColor(color);
		colorCellImgVieW.setBackgroundColorSelected(selectedColor);
		
		
		colorCellImgVieW.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				((ColorPickerView) parent).onClick(v,parent,position);
			}
		});
		
		colorCellImgVieW.setSelected(basicSelection == position);
		return convertView;
	}

	/**
	 * Only stores the index. Cells pick it up the next time getView runs, since nothing here asks
	 * the grid to redraw.
	 */
	public void setBasicSelection(int i) {
		basicSelection = i;
	}
}
