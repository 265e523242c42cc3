/*
 * Backs a settings ListView with rows of three layouts: section headers, text rows with a
 * description, and toggle switches. Callers append rows with addItem or addHeader, which keep two
 * parallel lists (row data and layout code) in step and refresh the list. getView inflates one
 * layout per view type, caches its widgets in a ViewHolder tag, then fills them: description text
 * comes from SettingsManager values picked by row position, switch state is read from and written
 * back to SettingsManager, and each row's type chooses a rounded-corner background.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

public class SettingsAdapter extends BaseAdapter {
    /**
     * Layout codes stored per row; getView switches on them and they double as ListView view
     * types, so they must stay within 0 to ITEM_LAYOUT_MAX_COUNT minus one.
     */
    public static final int ITEM_LAYOUT_HEADER = 0;
    public static final int ITEM_LAYOUT_CHECKBOX = 1;
    public static final int ITEM_LAYOUT_SWITCH = 2;
    /**
     * Returned by getViewTypeCount; it must exceed every layout code, here 0 to 2.
     */
    public static final int ITEM_LAYOUT_MAX_COUNT = 3;
    /**
     * mData and mItemLayout are parallel: index i of each describes row i, so every append goes to
     * both.
     */
    private ArrayList<RowItem> mData = new ArrayList<RowItem>();
    private ArrayList<Integer> mItemLayout = new ArrayList<Integer>();
    private LayoutInflater mInflater;
    private boolean hiddenMenu = true;
    Context context;

    public SettingsAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * itemLayout must be one of the ITEM_LAYOUT_ codes; for any other value getView inflates
     * nothing and fails when tagging the null view.
     */
    public void addItem(final RowItem item, int itemLayout) {
        mData.add(item);
        mItemLayout.add(itemLayout);
        notifyDataSetChanged();
    }

    public void addHeader(RowItem item) {
        mData.add(item);
        mItemLayout.add(ITEM_LAYOUT_HEADER);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // ListView uses this to hand getView only a recycled view inflated for the same layout,
        // which is why the cached holder's widgets always fit.
        return mItemLayout.get(position).intValue();
    }

    public int getType(int i) {
        // Row type from RowItem, separate from the layout code; getView maps types 1 to 4 onto
        // corner backgrounds.
        return mData.get(i).getType();
    }

    public void setHiddenMenu(boolean hiddenMenu) {
        this.hiddenMenu = hiddenMenu;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_LAYOUT_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when rows before it shift.
        return position;
    }

    public void setItem(int position, RowItem rowItem) {
        // Replaces only the row data; the layout code at that position stays, and no refresh is
        // posted, so the caller must call notifyDataSetChanged to show it.
        mData.set(position, rowItem);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final int itemLayout = getItemViewType(position);
        // First use of a row view: inflate the layout for its view type and cache its widgets in a
        // holder stored as the view's tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            viewHolder.type = getType(position);
            switch (itemLayout) {
                case ITEM_LAYOUT_HEADER:
                    convertView = mInflater.inflate(R.layout.setting_section_header, null);
                    viewHolder.txtTitle = convertView.findViewById(R.id.textHeader);
                    viewHolder.itemLayout = ITEM_LAYOUT_HEADER;
                    break;
                case ITEM_LAYOUT_CHECKBOX:
                    convertView = mInflater.inflate(R.layout.setting_section_item_base, null);
                    viewHolder.txtTitle = convertView.findViewById(R.id.title);
                    viewHolder.txtDesc = convertView.findViewById(R.id.desc);
                    viewHolder.imgLogo = convertView.findViewById(R.id.logo);
                    viewHolder.itemLayout = ITEM_LAYOUT_CHECKBOX;
                    break;
                case ITEM_LAYOUT_SWITCH:
                    convertView = mInflater.inflate(R.layout.setting_section_item_switch, null);
                    viewHolder.txtTitle = convertView.findViewById(R.id.title);
                    viewHolder.settingsRowSwitch = convertView.findViewById(R.id.settingsRowSwitch);
                    viewHolder.itemLayout = ITEM_LAYOUT_SWITCH;
                    break;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // A recycled row may belong to a different corner type
            viewHolder.type = getType(position);
        }
        final RowItem rowItem = (RowItem) getItem(position);
        switch (viewHolder.itemLayout) {
            case ITEM_LAYOUT_HEADER:
                viewHolder.txtTitle.setText(rowItem.getTitle());
                break;
            case ITEM_LAYOUT_CHECKBOX:
                // Hidden by default so a recycled row doesn't keep a visible logo. Only the About
                // row shows it again.
                viewHolder.imgLogo.setVisibility(View.GONE);
                // Descriptions are chosen by position, so rows must be added in the order the
                // SettingsFragment ROW_ constants expect.
                switch (position) {
                    case SettingsFragment.ROW_REMINDERS:
                        ///設定提醒頻率
                        viewHolder.txtDesc.setText(convertRemindersSPFtoString(SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TimeBetweenReminders)));
                        break;
                    case SettingsFragment.ROW_TEMPERATURE_UNIT:
                        ///設定溫度單位
                        viewHolder.txtDesc.setText(convertTemperatureSPFtoString(SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TemperatureUnitType)));
                        break;
                    case SettingsFragment.ROW_DATA_RATE:
                        ///設定傳送頻率
                        viewHolder.txtDesc.setText(convertFrequencySPFtoString(SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.SensorDataRate)));
                        break;
                    case SettingsFragment.ROW_RESET_LEVEL:
                        viewHolder.txtDesc.setText("");
                        break;
                    case SettingsFragment.ROW_DEBUG_STATISTICS:
                        viewHolder.txtDesc.setText("");
                        break;
                    case SettingsFragment.ROW_FIRMWARE:
                        viewHolder.txtDesc.setText("");
                        break;
                    case 12:
                        viewHolder.txtDesc.setText("");
                        break;
                    case SettingsFragment.ROW_VERSION:
                        viewHolder.txtDesc.setText("");
                        break;
                    case SettingsFragment.ROW_ABOUT:
                        viewHolder.imgLogo.setVisibility(View.VISIBLE);
                        viewHolder.txtDesc.setText("");
                        break;

                }
                viewHolder.txtTitle.setText(rowItem.getTitle());
                break;
            case ITEM_LAYOUT_SWITCH:
                viewHolder.txtTitle.setText(rowItem.getTitle());
                boolean checked = SettingsManager.getInstance().getBooleanProperty(rowItem.getSettingID());
                viewHolder.settingsRowSwitch.setChecked(checked);
                // The listener is replaced on every bind so it captures this row's setting id.
                // setChecked above can fire the listener left by the row this view showed before;
                // isPressed passes only user touches, so binding never writes a stale value into
                // another row's setting.
                viewHolder.settingsRowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (compoundButton.isPressed()) {
                            SettingsManager.getInstance().setBooleanProperty(rowItem.getSettingID(), b);
                        }
                    }
                });
                // Put the value in the setting manager.
                break;
        }

        // Background by row type: 1 top, 2 middle, 3 bottom, 4 full corners, with switch rows
        // using their own variants for types 1 and 4. Other types set no background.
        switch (viewHolder.type) {
            case 1:
                if (viewHolder.itemLayout == ITEM_LAYOUT_SWITCH) {
                    convertView.setBackgroundResource(R.drawable.list_item_top_corner_bg_click_disable);
                } else {
                    convertView.setBackgroundResource(R.drawable.list_item_top_corner_bg);
                }

                break;
            case 2:
                convertView.setBackgroundResource(R.drawable.list_item_middle_corner_bg);
                break;
            case 3:
                convertView.setBackgroundResource(R.drawable.list_item_bottom_corner_bg);
                break;
            case 4:
                if (viewHolder.itemLayout == ITEM_LAYOUT_SWITCH) {
                    convertView.setBackgroundResource(R.drawable.list_item_full_corner_bg_base);
                } else {
                    convertView.setBackgroundResource(R.drawable.list_item_full_corner_bg);
                }
                break;
        }
        return convertView;
    }

    /**
     * The intervals 1, 5, 10 and 15 are shown as stored; any other value, for example 7, is shown
     * as 1 through the same item_min format.
     */
    private String convertRemindersSPFtoString(int prefValue) {
        switch (prefValue) {
            case 1:
            case 5:
            case 10:
            case 15:
                return String.format(context.getResources().getString(R.string.item_min), prefValue);
            default:
                return String.format(context.getResources().getString(R.string.item_min), 1);
        }
    }

    /**
     * 1 shows Fahrenheit; 0 and any other value show Celsius.
     */
    private String convertTemperatureSPFtoString(int prefValue) {
        switch (prefValue) {
            case 1:
                return context.getString(R.string.text_fahrenheit);
            case 0:
                return context.getString(R.string.text_celsius);
            default:
                return context.getString(R.string.text_celsius);
        }
    }

    /**
     * 3, 5, 10 and 30 are shown as seconds in item_sec; 60 and 120 are shown in minutes, for
     * example 120 becomes item_min with 2. 0 and any unknown value show as 3 seconds.
     */
    private String convertFrequencySPFtoString(int prefValue) {
        switch (prefValue) {
            case 3:
            case 5:
            case 10:
            case 30:
                return String.format(context.getResources().getString(R.string.item_sec), prefValue);

            case 60:
                return String.format(context.getResources().getString(R.string.item_min), 1);
            case 120:
                return String.format(context.getResources().getString(R.string.item_min), 2);
            case 0:
            default:
                return String.format(context.getResources().getString(R.string.item_sec), 3);
        }
    }

    /**
     * Widgets of one inflated row plus its layout code and row type; widgets absent from that
     * layout stay null, so only those matching itemLayout may be touched.
     */
    private class ViewHolder {
        ImageView imgLogo;
        TextView txtTitle;
        TextView txtDesc;
        SwitchCompat settingsRowSwitch;

        int type;
        int itemLayout;

    }
}
