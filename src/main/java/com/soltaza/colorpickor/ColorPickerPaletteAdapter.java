/*
 * Supplies the cells of a colour grid from an array of colour strings. The count, item and id all
 * come from a position in that array. Each cell is the recycled view when one is given, or else a
 * new one from the palette layout, painted with its string's colour.
 */
package com.soltaza.colorpickor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soltaza.clockwurkx.R;

/**
 * Palette cells for ColorPickerDialog's grid. Cell n shows colour string n, so the dialog's
 * onItemClick position indexes the same list.
 */
public class ColorPickerPaletteAdapter extends BaseAdapter {
	private Context context;
	private String[] colors;

	public ColorPickerPaletteAdapter(Context context, String[] colors) {
		this.context = context;
		this.colors = colors;
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colors[position];
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids follow the array order and no two cells share one.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			// attachToRoot is false because the grid adds the returned cell itself. A recycled
			// convertView skips this inflate and is only repainted.
			cell = LayoutInflater.from(context).inflate(R.layout.colorpickorpalit, parent, false);
		}
		// Color.parseColor throws IllegalArgumentException on a string it can't read, so every
		// entry must be in a form it accepts, such as #RRGGBB.
		cell.setBackgroundColor(Color.parseColor(colors[position]));
		return cell;
	}
}
