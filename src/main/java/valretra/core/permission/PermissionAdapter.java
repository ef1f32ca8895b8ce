/*
 * Adapts a list of permission items to a grid. The grid asks for the count and then for a cell per
 * position. getView inflates permission_item only when no cell is offered for reuse, then fills it
 * with that position's icon and name.
 */
package valretra.core.permission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.valretra.phone.fwapp.R;

/**
 * One grid cell per permission group: its icon over its name. A null item (a permission not in
 * the map) is a blank cell.
 */
public class PermissionAdapter extends BaseAdapter {
    /**
     * Kept by reference; the adapter only reads it, through size() and get().
     */
    private List<PermissionItem> items;

    public PermissionAdapter(List<PermissionItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused cell still shows whatever position it drew last, so both branches below set
        // both the icon and the name.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_item, parent, false);
        }
        ImageView icon = convertView.findViewById(R.id.permissionIcon);
        TextView name = convertView.findViewById(R.id.permissionName);
        PermissionItem item = items.get(position);
        if (item == null) {
            icon.setImageDrawable(null);
            name.setText("");
        } else {
            icon.setImageResource(item.PermissionIconRes);
            name.setText(item.PermissionNameRes);
        }
        return convertView;
    }
}
