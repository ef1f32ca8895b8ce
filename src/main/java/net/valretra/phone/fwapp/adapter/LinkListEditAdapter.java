/*
 * Drives an editable, ordered list of links in which one row can be selected, moved up or down, or
 * removed. Removed items are collected so a caller can read both the final order and what was
 * deleted. The adapter adds no row of its own. getView binds each row and records it in a
 * position-keyed view cache; for a newly inflated view it also forwards clicks on its two buttons
 * to listeners given through the setters. setCurPosition repaints the old and new selection
 * through that cache, and only the selected data row shows the listmore button. remove, moveUp,
 * moveDown and clear drop the cache because positions shift.
 */
package net.valretra.phone.fwapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valretra.phone.fwapp.LinkListEdit;
import net.valretra.phone.fwapp.R;
import net.valretra.phone.fwapp.model.LinkModel;

/**
 * Link List Edit Adapter
 */
public class LinkListEditAdapter extends BaseAdapter {
    // Data
    private Context context;
    /**
     * Held by reference, not copied, so getAllList returns this same list with removals and moves
     * applied.
     */
    private List<LinkModel> mDataList;
    // Current Selected Position
    private int curPosition = -1;
    // ViewCache
    private HashMap<String, View> viewCaches = null;
    // Remove List
    private List<LinkModel> removeDataList;
    // Listener
    private LinkListEdit.ClickMoreListener clickMoreListener;
    /**
     * Both listeners are read at click time, so setting them after rows exist still takes effect;
     * while a listener is unset, its clicks do nothing.
     */
    private LinkListEdit.ClickRemoveListener clickRemoveListener;

    /**
     * curPosition starts at -1, meaning nothing is selected, so moveUp and moveDown do nothing
     * until setCurPosition picks a row.
     */
    public LinkListEditAdapter(Context context, List<LinkModel> mDataList) {
        this.context = context;
        this.mDataList = mDataList;

        this.viewCaches = new HashMap<String, View>();
        this.removeDataList = new ArrayList<LinkModel>();
    }

    public void setClickMoreListener(LinkListEdit.ClickMoreListener clickMoreListener) {
        this.clickMoreListener = clickMoreListener;
    }

    public void setClickRemoveListener(LinkListEdit.ClickRemoveListener clickRemoveListener) {
        this.clickRemoveListener = clickRemoveListener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Appends without touching the selection or the cache; existing rows keep their positions, so
     * both stay valid.
     */
    public void add(List<LinkModel> mDataList) {
        this.mDataList.addAll(mDataList);
        notifyDataSetChanged();
    }

    /**
     * Also empties the remove list, so getRemoveList afterwards reports no deletions.
     */
    public void clear() {
        this.mDataList.clear();
        this.removeDataList.clear();
        curPosition = -1;
        this.viewCaches.clear();
        notifyDataSetChanged();
    }

    public void remove(int position) {
        if (position >= 0 && position < mDataList.size()) {
            if (curPosition == position) {
                curPosition = -1;
            } else if (curPosition > position) {
                curPosition = curPosition - 1;
            }
            // The item is recorded before it leaves mDataList, so getRemoveList keeps it, in
            // removal order, after it disappears from the list.
            this.removeDataList.add(this.mDataList.get(position));
            this.mDataList.remove(position);
            this.viewCaches.clear();
            notifyDataSetChanged();
        }
    }


    /**
     * Moves the selected row up one place and keeps it selected; at row 0 or with nothing selected
     * nothing happens. E.g. with row 2 selected in [A, B, C] the list becomes [A, C, B] and
     * curPosition becomes 1.
     */
    public void moveUp() {
        if (curPosition != -1) {
            int newPosition = curPosition - 1;
            if (newPosition >= 0) {
                LinkModel tempModel = this.mDataList.get(this.curPosition);
                this.mDataList.remove(this.curPosition);
                this.mDataList.add(newPosition, tempModel);
                curPosition = newPosition;
                // Rows have moved, so the position cache is cleared as in remove.
                this.viewCaches.clear();
                notifyDataSetChanged();
            }
        }
    }


    /**
     * Mirrors moveUp, and the last row stays put; e.g. with row 0 selected in [A, B, C] the list
     * becomes [B, A, C] and curPosition becomes 1.
     */
    public void moveDown() {
        if (curPosition != -1) {
            int newPosition = curPosition + 1;
            if (newPosition < this.mDataList.size()) {
                LinkModel tempModel = this.mDataList.get(this.curPosition);
                this.mDataList.remove(this.curPosition);
                this.mDataList.add(newPosition, tempModel);
                curPosition = newPosition;
                this.viewCaches.clear();
                notifyDataSetChanged();
            }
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
        // Returns null for out-of-range positions, including -1, which getItemType and
        // setCurPosition treat as no item.
        return position >= 0 && position < mDataList.size() ? mDataList.get(position) : null;
    }

    // Get id
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever it is moved or a row
        // above it is removed.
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
        // Spreads rows over three recycling pools by position alone, e.g. rows 1, 4 and 7 share
        // one pool; all rows use the same layout.
        return position % 3;
    }

    // Get ItemType
    public int getItemType(int position) {
        // Classifies by Id only: an item whose Id is LinkModel.NewLink gives NEWBUTTON, any other
        // item DATAROW, and an out-of-range position NONE.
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

    // Get remove List
    public List<LinkModel> getRemoveList() {
        // Returns the live list, not a copy, so later remove calls keep adding to the list a
        // caller already holds.
        return this.removeDataList;
    }

    // Get All List
    public List<LinkModel> getAllList() {
        // The live list is returned, so changes a caller makes to it change the adapter's data
        // without a refresh.
        return this.mDataList;
    }

    // Set Current Position
    public boolean setCurPosition(int position) {
        // Returns true only when a row whose Id is not NewLink was selected; otherwise the
        // selection is left unchanged and false is returned.
        boolean rsl = false;
        LinkModel tempModel = getItem(position);
        if (tempModel != null) {
            if (tempModel.Id == LinkModel.NewLink) {
                // Add Button
            } else {
                // Normal
                View tempView1 = setViewClick(null, curPosition, false);
                curPosition = position;
                View tempView2 = setViewClick(null, curPosition, true);
                // A returned view with no parent is detached, so only a full notifyDataSetChanged
                // makes getView reapply the highlight; attached views are repainted by
                // invalidating their parent.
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
        // Cache keys are positions as strings; a cached view since bound to another row is left
        // alone, as getView marks the row when it is bound again.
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
                // A row whose Id is NewLink is never highlighted, and its listmore visibility is
                // left as it was.
                if (tempModel.Id == LinkModel.NewLink) {
                    //Add Button
                    ((View) holder.tv_name.getParent()).setBackgroundColor(0);
                } else {
                    if (isSelect) {
                        //Click
                        ((View) holder.tv_name.getParent()).setBackgroundColor(Color.parseColor("#93cbff"));
                        // Only the selected data row shows listmore; every other bound data row
                        // hides it, so a recycled view cannot keep a stale button.
                        holder.listmore.setVisibility(View.VISIBLE);
                    } else {
                        ((View) holder.tv_name.getParent()).setBackgroundColor(0);
                        holder.listmore.setVisibility(View.GONE);
                    }
                }
            }
        }
        return convertView;
    }

    // Get Select Position
    public int getCurPosition() {
        return curPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context.getApplicationContext(), R.layout.link_list_edit_item, null);
            // The holder's position is set again on every bind below, so a reused view acts on
            // the row it now shows.
            holder = new ViewHolder(convertView, position, this);
            // Listeners are attached once, at inflation, and each passes on the clicked button,
            // whose tag is the ViewHolder, so the receiver can read holder.position.
            holder.listmore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickMoreListener != null) {
                        clickMoreListener.onClick(v);
                    }
                }
            });
            holder.listremove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickRemoveListener != null) {
                        clickRemoveListener.onClick(v);
                    }
                }
            });
        }
        // Read from the tag for both fresh and recycled views, since the holder built above is
        // also stored there.
        holder = (ViewHolder) convertView.getTag();
        holder.position = position;
        LinkModel tempModel = getItem(position);
        holder.tv_name.setText(tempModel.Label);
        // Applies or clears the highlight and listmore on this view, since a recycled view may
        // still show another row's selection.
        setViewClick(convertView, position, curPosition == position);
        // Overwrites any older entry for this position; setViewClick skips an entry whose holder
        // has since moved to another position.
        this.viewCaches.put(String.valueOf(position), convertView);
        return convertView;
    }

    // ViewHolder
    public class ViewHolder {
        public TextView tv_name;
        public int position;
        public ImageButton listmore;
        public ImageButton listremove;

        /**
         * Tags the row view and both buttons with the same holder, so a button click leads
         * straight back to the row's position.
         */
        public ViewHolder(View convertView, int pos, LinkListEditAdapter adapter) {
            this.position = pos;
            tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            listmore = (ImageButton) convertView.findViewById(R.id.listmore);
            listmore.setTag(this);
            listremove = (ImageButton) convertView.findViewById(R.id.listremove);
            listremove.setTag(this);
            convertView.setTag(this);
        }
    }
}
