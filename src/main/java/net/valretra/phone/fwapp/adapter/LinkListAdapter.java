/*
 * Backs a list of links with an extra trailing "Add New Link" row, which the constructor and each
 * add call append, and tracks one selected row by position. getView binds each row, styles the add
 * row as a centered button and data rows as plain left-aligned text, and then records the view in
 * a cache keyed by position. setCurPosition uses that cache through setViewClick to repaint only
 * the old and new selected rows. It falls back to notifyDataSetChanged when a cached view is no
 * longer attached. clear and remove reset the cache because cached positions no longer match the
 * data.
 */
package net.valretra.phone.fwapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.valretra.phone.fwapp.R;
import net.valretra.phone.fwapp.model.LinkModel;

/**
 * Link List Adapter
 */
public class LinkListAdapter extends BaseAdapter {
    // Data
    private Context context;
    /**
     * The caller's list is held by reference and changed in place: the constructor and add append
     * an add row to it, and clear and remove change it directly.
     */
    private List<LinkModel> mDataList;
    // Current Selected Position
    private int curPosition = -1;
    // ViewCache
    private HashMap<String, View> viewCaches = null;

    /**
     * Because the add row is appended at once, getCount is one more than the caller's item count
     * from the start; an empty list yields a single add row.
     */
    public LinkListAdapter(Context context, List<LinkModel> mDataList) {
        this.context = context;
        this.mDataList = mDataList;
        // Add new add button
        LinkModel tempModel = new LinkModel();
        tempModel.Label = "Add New Link";
        tempModel.Id = LinkModel.NewLink;
        this.mDataList.add(tempModel);

        // Maps String.valueOf(position) to the last view bound at that position, so setViewClick
        // can restyle a row without a full rebind.
        viewCaches = new HashMap<String, View>();
    }

    /**
     * Appends the items, then a fresh add row after them, and refreshes the list.
     */
    public void add(List<LinkModel> mDataList) {
        this.mDataList.addAll(mDataList);
        // Add new add button
        LinkModel tempModel = new LinkModel();
        tempModel.Label = "Add New Link";
        tempModel.Id = LinkModel.NewLink;
        this.mDataList.add(tempModel);
        notifyDataSetChanged();
    }

    /**
     * Empties the list entirely, add row included, so getCount is 0 until add is called; the
     * selection and the view cache are reset with it.
     */
    public void clear() {
        this.mDataList.clear();
        curPosition = -1;
        this.viewCaches.clear();
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored.
     */
    public void remove(int position) {
        if (position >= 0 && position < mDataList.size()) {
            // A selection after the removed row shifts down with it, e.g. selected 5, remove 2, now 4.
            if (curPosition == position){
                curPosition = -1;
            } else if (curPosition > position) {
                curPosition = curPosition - 1;
            }
            this.mDataList.remove(position);
            // Every cached key after the removed row now points one row off, so the whole cache is
            // dropped rather than shifted.
            this.viewCaches.clear();
            notifyDataSetChanged();
        }
    }

    // Get Total Count
    @Override
    public int getCount() {
        return mDataList.size();
    }

    // Get Current Model
    @Override
    public LinkModel getItem(int position) {
        // Returns null for out-of-range positions, including -1; getItemType and setCurPosition
        // rely on this to ignore invalid positions.
        return position >= 0 && position < mDataList.size() ? mDataList.get(position) : null;
    }

    // Get id
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when a row is removed.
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
        // Spreads rows over three recycling pools by position alone, e.g. rows 0, 3 and 6 share
        // one pool; all rows use the same layout, and getView restyles each bound view for the add
        // or data case.
        return position % 3;
    }

    // Get ItemType
    public int getItemType(int position) {
        // Classifies by Id only: the add row gives NEWBUTTON, any other item DATAROW, and an
        // out-of-range position NONE.
        LinkModel tempModel = getItem(position);
        if (tempModel != null) {
            // Add
            if (tempModel.Id == LinkModel.NewLink) {
                return LinkModel.NEWBUTTON;
            }

            // Normal
            return LinkModel.DATAROW;
        }
        // No item
        return LinkModel.NONE;
    }

    // Set Current Position
    public boolean setCurPosition(int position) {
        // Returns true only when a data row was selected; the add row or an invalid position
        // leaves the selection unchanged and returns false.
        boolean rsl = false;
        LinkModel tempModel = getItem(position);
        if (tempModel != null) {
            if(tempModel.Id == LinkModel.NewLink){
                // Add Button
            }else{
                // Normal
                View tempView1 = setViewClick(null, curPosition, false);
                curPosition = position;
                View tempView2 = setViewClick(null, curPosition, true);
                // A view without a parent is cached but detached, so invalidating it would not
                // reach the screen; notifyDataSetChanged rebinds instead, and getView reapplies
                // the highlight from curPosition.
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
                LinkModel tempModel = getItem(position);
                // The add row is never highlighted, even when isSelect is true.
                if(tempModel.Id == LinkModel.NewLink){
                    //Add Button
                    ((View) holder.tv_name.getParent()).setBackgroundColor(0);
                }else {
                    if (isSelect) {
                        //Click
                        ((View) holder.tv_name.getParent()).setBackgroundColor(Color.parseColor("#93cbff"));
                    } else {
                        ((View) holder.tv_name.getParent()).setBackgroundColor(0);
                    }
                }
            }
        }
        // Returns the restyled view, or null when none matched; setCurPosition uses this to choose
        // between invalidate and a full refresh.
        return convertView;
    }

    // Get Select Position
    public int getCurPosition() {
        return curPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The ViewHolder constructor stores itself as the tag, so the getTag below always
            // finds a holder.
            convertView = View.inflate(context.getApplicationContext(), R.layout.link_list_item, null);
            new ViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Recording the position lets setViewClick tell whether a cached view still shows this
        // row.
        holder.position = position;
        LinkModel tempModelb = getItem(position);
        holder.tv_name.setText(tempModelb.Label);
        // Every style property is set on both branches, because a recycled view may last have
        // shown the other kind of row.
        if (tempModelb.Id == LinkModel.NewLink) {
            holder.tv_name.setBackgroundResource(R.drawable.action_button_2);
            holder.tv_name.setTextColor(Color.WHITE);
            holder.tv_name.setGravity(Gravity.CENTER);
            holder.bottom.setVisibility(View.VISIBLE);
            holder.top.setVisibility(View.VISIBLE);
            // The cast requires tv_name's parent in link_list_item to be a LinearLayout.
            LinearLayout.LayoutParams param= (LinearLayout.LayoutParams) holder.tv_name.getLayoutParams();
            param.width= ViewGroup.LayoutParams.MATCH_PARENT;
            // dp2px(40) gives 40 dp in pixels, e.g. 120 px at a density of 3.0.
            param.height= dp2px(40);
            holder.tv_name.setLayoutParams(param);
        } else {
            holder.tv_name.setBackgroundResource(0);
            holder.tv_name.setTextColor(Color.BLACK);
            holder.tv_name.setGravity(Gravity.LEFT);
            holder.bottom.setVisibility(View.GONE);
            holder.top.setVisibility(View.GONE);
            LinearLayout.LayoutParams param= (LinearLayout.LayoutParams) holder.tv_name.getLayoutParams();
            param.width=ViewGroup.LayoutParams.WRAP_CONTENT;
            param.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.tv_name.setLayoutParams(param);
        }
        // Applies or clears the highlight on this exact view, since a recycled view may still
        // carry another row's color.
        setViewClick(convertView, position, curPosition == position);
        this.viewCaches.put(String.valueOf(position), convertView);
        return convertView;
    }

    private int dp2px(int dip) {
        // Converts dp to pixels with the display density, truncating any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    // ViewHolder
    class ViewHolder {
        TextView tv_name;
        TextView top;
        TextView bottom;
        int position;
        /**
         * Looks up the three child views once, so getView and setViewClick reach them through
         * getTag instead of repeated findViewById calls.
         */
        public ViewHolder(View convertView) {
            tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            top = (TextView) convertView.findViewById(R.id.top);
            bottom = (TextView) convertView.findViewById(R.id.bottom);
            convertView.setTag(this);
        }
    }
}
