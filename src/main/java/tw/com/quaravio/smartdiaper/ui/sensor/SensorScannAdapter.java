/*
 * Feeds a sectioned list of scan results. Each row pairs a RowItem with a layout id, stored in two
 * parallel lists that addItem extends together before refreshing the list. For a new row, getView
 * inflates the base layout and caches its title view in a holder stored as the view's tag. It then
 * fills in the title and picks a rounded-corner background from the item's type.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.R;

public class SensorScannAdapter extends BaseAdapter {

    Context context;
    private ArrayList<RowItem> mData = new ArrayList<RowItem>();
    private LayoutInflater mInflater;
    /**
     * Its indexes match mData one for one, and addItem is the only place where either list grows.
     */
    private ArrayList<Integer> mItemLayout = new ArrayList<Integer>();

    public static final int ITEM_LAYOUT_BASE = 0;
    /**
     * With a view type count of 1, the only layout id getItemViewType may return within range is
     * ITEM_LAYOUT_BASE, which is 0.
     */
    public static final int ITEM_LAYOUT_MAX_COUNT = 1;

    public SensorScannAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final RowItem item, final int itemLayoutId) {
        mData.add(item);
        mItemLayout.add(itemLayoutId);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mItemLayout.get(position);
    }

    public int getType(int position) {
        return mData.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_LAYOUT_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row's position, not a stable item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        RowItem rowItem;
        int layoutType = getItemViewType(position);

        // The holder's layout is captured when the row is inflated and read back from the tag when
        // the view is reused; its type is the row's own.
        if (convertView == null) {
            holder = new ViewHolder();
            holder.type = getType(position);
            if (layoutType == ITEM_LAYOUT_BASE){
                // Inflated without a parent. The holder records the layout type so that a reused
                // view knows which fields were filled.
                convertView = mInflater.inflate(R.layout.sensor_scann_section_item_base, null);
                holder.txtTitle = convertView.findViewById(R.id.title);
                holder.itemLayout = layoutType;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row may belong to a different corner type
            holder.type = getType(position);
        }

        rowItem = (RowItem) getItem(position);

        if (holder.itemLayout == ITEM_LAYOUT_BASE)
            holder.txtTitle.setText(rowItem.getTitle());

        // row position inside its section decides which corners are rounded
        switch (holder.type) {
            // Types 1 to 4 select top, middle, bottom and single-row backgrounds. Any other type
            // keeps the view's current background, which on a reused view is the one set for its
            // previous row.
            case 1:
                convertView.setBackgroundResource(R.drawable.list_item_top_corner_bg);
                break;
            case 2:
                convertView.setBackgroundResource(R.drawable.list_item_middle_corner_bg);
                break;
            case 3:
                convertView.setBackgroundResource(R.drawable.list_item_bottom_corner_bg);
                break;
            case 4:
                convertView.setBackgroundResource(R.drawable.list_item_full_corner_bg);
                break;
        }

        return convertView;
    }

    private class ViewHolder {
        /**
         * type holds the RowItem's corner type; itemLayout holds the layout id the view was
         * inflated with.
         */
        TextView txtTitle;
        int type;
        int itemLayout;
    }
}
