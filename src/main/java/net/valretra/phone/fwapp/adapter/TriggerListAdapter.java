/*
 * Lists triggers by name with one selectable row, and paints rows whose Id equals
 * TriggerModel.ErrorId in a separate color that selection never changes. It also sizes the
 * ListView it was given: add and clear call setListViewHeightBasedOnChildren, which measures every
 * row through getView and sets the height to their sum, kept between 200 and 400 dp. Selection
 * works through a position-keyed cache of bound views: setCurPosition restyles the old and new
 * rows in place, or refreshes the whole list when a cached view has been detached.
 */
package net.valretra.phone.fwapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.valretra.phone.fwapp.R;
import net.valretra.phone.fwapp.model.TriggerModel;

/**
 * Trigger List Adapter
 */
public class TriggerListAdapter extends BaseAdapter {
    // Data
    private Context context;
    /**
     * Held by reference, so add and clear change the caller's list too.
     */
    private List<TriggerModel> mDataList;
    // Current Selected Position
    private int curPosition = -1;
    // ViewCache
    private HashMap<String, View> viewCaches = null;

    /**
     * Used by add and clear, which resize this list after each data change.
     */
    private ListView listView;

    public String UUIDTag="";

    /**
     * The ListView must already have layout params, because setListViewHeightBasedOnChildren
     * writes params.height on them.
     */
    public TriggerListAdapter(Context context, List<TriggerModel> mDataList,ListView listView) {
        this.context = context;
        this.mDataList = mDataList;
        this.viewCaches = new HashMap<String, View>();
        this.listView=listView;
    }

    public void add(List<TriggerModel> mDataList) {
        this.mDataList.addAll(mDataList);
        notifyDataSetChanged();
        // Runs after notifyDataSetChanged, and the measurement counts the rows added just above.
        setListViewHeightBasedOnChildren(this.listView);
    }

    public void clear() {
        curPosition = -1;
        this.viewCaches.clear();
        this.mDataList.clear();
        notifyDataSetChanged();
        // With no rows the height falls to the 200 dp minimum.
        setListViewHeightBasedOnChildren(this.listView);
    }

    // Get Total Count
    @Override
    public int getCount() {
        return mDataList.size();
    }

    // Get Current Model
    @Override
    public TriggerModel getItem(int position) {
        return position >= 0 && position < mDataList.size() ? mDataList.get(position) : null;
    }

    // Get id
    @Override
    public long getItemId(int position) {
        return position;
    }

    // Total View Type
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    // View Type
    @Override
    public int getItemViewType(int position) {
        return position % 3;
    }

    // Set Current Position
    public boolean setCurPosition(int position) {
        boolean rsl = false;
        TriggerModel tempModel = getItem(position);
        if (tempModel != null) {
            // Error rows cannot be selected: the call returns false and the current selection
            // stays as it is.
            if (TriggerModel.ErrorId.equals(tempModel.Id)) {
                // Not selectable
            } else {
                // Normal
                View tempView1 = setViewClick(null, curPosition, false);
                curPosition = position;
                View tempView2 = setViewClick(null, curPosition, true);
                boolean needNoti = false;
                if (tempView1 != null) {
                    if (tempView1.getParent() == null) {
                        needNoti = true;
                    } else {
                        ((View) tempView1.getParent()).invalidate();
                    }
                }
                if (tempView2 != null) {
                    if (tempView2.getParent() == null) {
                        needNoti = true;
                    } else {
                        ((View) tempView2.getParent()).invalidate();
                    }
                }
                if (needNoti) {
                    notifyDataSetChanged();
                }
                rsl = true;
            }
        }
        return rsl;
    }

    // Get Select Item
    public TriggerModel getCurItem(){
        // Returns null when nothing is selected, matching getItem's range check.
        return (curPosition >= 0 && curPosition < mDataList.size()) ? mDataList.get(curPosition) : null;
    }

    // Change Select
    private View setViewClick(View convertView, int position, boolean isSelect) {
        // Cache keys are positions as strings; a cached view since recycled for another row is
        // left alone, as getView marks the row when it is bound again.
        if (convertView == null && this.viewCaches.containsKey(String.valueOf(position))) {
            convertView = this.viewCaches.get(String.valueOf(position));
            if (((ViewHolder) convertView.getTag()).position != position) {
                convertView = null;
            }
        }
        if (convertView != null) {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder != null) {
                TriggerModel tempModel = getItem(position);
                // Error rows get their own background regardless of isSelect.
                if (tempModel.Id.equals(TriggerModel.ErrorId)) {
                    ((View) holder.trigger_name.getParent()).setBackgroundColor(Color.parseColor("#ffbabd"));
                } else {
                    if (isSelect) {
                        //Click
                        ((View) holder.trigger_name.getParent()).setBackgroundColor(Color.parseColor("#93cbff"));
                    } else {
                        ((View) holder.trigger_name.getParent()).setBackgroundColor(0);
                    }
                }
            }
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context.getApplicationContext(), R.layout.trigger_list_item, null);
            new ViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.position = position;
        TriggerModel tempModelb = getItem(position);
        holder.trigger_name.setText(tempModelb.Name);
        // Applies or clears the highlight on this exact view, since a recycled view may still
        // carry another row's color.
        setViewClick(convertView, position, curPosition == position);
        this.viewCaches.put(String.valueOf(position), convertView);
        return convertView;
    }

    /**
     * Each getView call here passes a null convertView, so it inflates a fresh view and replaces
     * the cache entry for that position with a view that is never attached; setCurPosition then
     * finds no parent and calls notifyDataSetChanged.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        int totalHeight = 0;
        for (int i = 0; i < getCount(); i++) {
            View listItem = getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider per gap between rows, e.g. 5 rows of 100 px with 2 px dividers give 508
        // px; with no rows it subtracts one divider, which the minimum then overrides.
        int theight=totalHeight + (listView.getDividerHeight() * (getCount() - 1));
        // Keeps the height between 200 and 400 dp, e.g. 600 to 1200 px at density 3.0; rows beyond
        // that scroll inside the list.
        if(theight<dp2px(200)){
            theight=dp2px(200);
        }
        if(theight>dp2px(400)){
            theight=dp2px(400);
        }
        params.height = theight;
        listView.setLayoutParams(params);
    }

    private int dp2px(int dip){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    // ViewHolder
    class ViewHolder {
        TextView trigger_name;
        int position;
        public ViewHolder(View convertView) {
            // Stores itself as the row's tag, so getView and setViewClick reach trigger_name and
            // position through getTag.
            trigger_name = (TextView) convertView.findViewById(R.id.trigger_name);
            convertView.setTag(this);
        }
    }
}
