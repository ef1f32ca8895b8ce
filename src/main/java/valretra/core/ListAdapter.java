/*
 * Binds a list of maps to gauge setup rows, each map giving its two texts under "setuptxt1" and
 * "setuptxt2". The check marks are held in isSelected, keyed by position, not in the views;
 * getView reads them on every bind, so the owner changes the map and refreshes the list. init
 * swaps the list and clears every mark.
 */
package valretra.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.valretra.phone.fwapp.R;

/**
 * Gauge setup rows: position (setuptxt1), name (setuptxt2) and a check box that shows isSelected
 * (a missing position is unchecked). The owner toggles the box from its item click.
 */
public class ListAdapter extends BaseAdapter {
	/**
	 * Keyed by position, so if the list's order changes the marks stay with positions, not items.
	 */
	public HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private LayoutInflater inflater;
	/**
	 * Empty until init, so getCount is 0 before then.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	public ListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	// a new list starts with nothing checked
	public void init(List<Map<String, Object>> list) {
		this.list = list;
		isSelected.clear();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gaugesetup_item, parent, false);
			holder = new ViewHolder();
			holder.txt1 = (TextView) convertView.findViewById(R.id.setuptxt1);
			holder.txt2 = (TextView) convertView.findViewById(R.id.setuptxt2);
			holder.cBox = (CheckBox) convertView.findViewById(R.id.setupcheck);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> row = list.get(position);
		// String.valueOf shows a missing key as "null".
		holder.txt1.setText(String.valueOf(row.get("setuptxt1")));
		holder.txt2.setText(String.valueOf(row.get("setuptxt2")));
		// Set on every bind because a recycled row keeps the last row's state.
		holder.cBox.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		return convertView;
	}

	public static class ViewHolder {
		TextView txt1;
		TextView txt2;
		/**
		 * Public so the owner can reach the box through the row's tag.
		 */
		public CheckBox cBox;
	}
}
