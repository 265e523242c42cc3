/*
 * Backs a ListView with RecordRowItem rows, each shown as a title and a count in the
 * record_section_item_base layout. Rows can only be appended, and each addItem() refreshes the
 * list. Row views are reused through a ViewHolder stored in the view's tag. The frequency set by
 * the caller picks the background striping: alternate rows for Daily, alternate pairs for Weekly.
 */
package tw.com.quaravio.smartdiaper.ui.record;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.util.EventsManager;

public class RecordAdapter extends BaseAdapter {
    Context context;
    /**
     * Defaults to Daily; getView reads it for every row, so it should be set before rows are
     * shown.
     */
    EventsManager.EventFrequencyType mFrequency = EventsManager.EventFrequencyType.Daily;

    public EventsManager.EventFrequencyType getFrequency() {
        return mFrequency;
    }

    public void setFrequency(EventsManager.EventFrequencyType frequency) {
        mFrequency = frequency;
    }

    private class ViewHolder {
        TextView txtTitle;
        TextView txtCount;
    }

    private LayoutInflater mInflater;

    private ArrayList<RecordRowItem> mData = new ArrayList<RecordRowItem>();

    public RecordAdapter(Context context) {
        super();
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final RecordRowItem item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public RecordRowItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which stay stable only because rows are appended and never removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated with a null parent, so layout parameters on the row layout's root are not
            // applied against the ListView.
            convertView = mInflater.inflate(R.layout.record_section_item_base, null);
            holder = new ViewHolder();
            holder.txtTitle = convertView.findViewById(R.id.title);
            holder.txtCount = convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        RecordRowItem item = getItem(position);
        holder.txtTitle.setText(item.getTitle());
        holder.txtCount.setText(String.valueOf(item.getCount()));

        // Daily example: positions 0, 2 and 4 are transparent, while 1 and 3 are white. A
        // frequency that is neither Daily nor Weekly sets no background, so a reused view keeps
        // its old one.
        if(EventsManager.EventFrequencyType.Daily.equals(mFrequency)) {
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
        }else if(EventsManager.EventFrequencyType.Weekly.equals(mFrequency)) {
            // weekly rows come in pairs, so shade every other pair
            if(position % 4 == 0 || position % 4 == 1) {
                // Example: positions 0, 1, 4 and 5 are transparent, while 2, 3, 6 and 7 are white.
                convertView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
        }
        return convertView;
    }
}
