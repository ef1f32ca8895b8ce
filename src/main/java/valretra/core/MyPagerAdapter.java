/*
 * Binds page labels, in order, to pager_item rows, which must inflate to a TextView. selectedIndex
 * marks the highlighted row; its start value -1 highlights none. getView reads it on each bind, so
 * a change shows once rows are rebound.
 */
package valretra.core;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.valretra.phone.fwapp.R;

/**
 * Rows of the page picker popup, one per page label; the row at selectedIndex (the current page)
 * is highlighted.
 */
public class MyPagerAdapter extends BaseAdapter {
	public int selectedIndex = -1;
	private LayoutInflater inflater;
	private ArrayList<String> pages;

	public MyPagerAdapter(Context context, ArrayList<String> pages) {
		this.inflater = LayoutInflater.from(context);
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object getItem(int position) {
		return pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: inflater.inflate(R.layout.pager_item, parent, false));
		row.setText(pages.get(position));
		boolean current = position == selectedIndex;
		// Both colors are set every time, since a recycled row keeps the previous row's colors;
		// the values are opaque ARGB.
		row.setBackgroundColor(current ? 0xFFFF8C00 : 0xFF333333);
		row.setTextColor(current ? Color.BLACK : Color.WHITE);
		return row;
	}
}
