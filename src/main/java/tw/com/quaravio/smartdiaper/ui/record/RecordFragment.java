/*
 * Builds the rows of the event log from maps passed in the hosting activity's intent and shows
 * them in a list under column headers that match the frequency. onCreateView reads the intent
 * extras, calls FormatAndSetData to fill a fresh RecordAdapter, and then sets the headers. For
 * Daily, each timestamped event code becomes a row with the event's title and its formatted time.
 * For Weekly, per-day alarm counts and diaper change counts are merged, sorted by date, and shown
 * as one row per day and kind.
 */
package tw.com.quaravio.smartdiaper.ui.record;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.ui.BaseFragment;
import tw.com.quaravio.smartdiaper.ui.chart.ChartFragment;
import tw.com.quaravio.smartdiaper.util.EventsManager;

public class RecordFragment extends BaseFragment {
    public static String TAG = "RecordFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    @BindView(R.id.list)
    ListView listView;
    
    private String mParam1;
    private String mParam2;
    RecordAdapter recordAdapter;
    /**
     * Daily input from the EVENT_DATES extra: each key is an event time and each value an event
     * type code.
     */
    HashMap<Date, Integer> mEventDates = null;
    HashMap<EventsManager.EventType, Integer> mEventCounts = null;
    EventsManager.EventFrequencyType mFrequency = EventsManager.EventFrequencyType.Daily;
    /**
     * Weekly input: day to alarm count and day to diaper change count; onCreateView replaces both
     * from the intent.
     */
    private HashMap<Date, Integer> mEventDatesAlarms = new HashMap<>();
    private HashMap<Date, Integer> mEventDatesChanges = new HashMap<>();

    /**
     * Packs the arguments into the fragment's Bundle so they survive recreation; RecordActivity
     * passes two nulls.
     */
    public static RecordFragment newInstance(String param1, String param2) {
        RecordFragment fragment = new RecordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    public RecordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.record_fragment, null);


        ButterKnife.bind(this, view);


        if(listView != null) {
            // The list shows this empty view in its place while the adapter has no rows.
            listView.setEmptyView(view.findViewById(android.R.id.empty));
        }

        Intent intent = getActivity().getIntent();
        
        // Unchecked casts: the extras must be HashMaps with exactly these key and value types, and
        // a missing extra yields null.
        mEventDates = (HashMap<Date, Integer>)intent.getSerializableExtra("EVENT_DATES");
        mEventCounts = (HashMap<EventsManager.EventType, Integer>) intent.getSerializableExtra("EVENT_COUNTS");
        mFrequency = EventsManager.EventFrequencyType.fromString(intent.getStringExtra("FREQUENCY"));

        mEventDatesAlarms = (HashMap<Date, Integer>)intent.getSerializableExtra("WEEKLY_ALARMS");
        mEventDatesChanges = (HashMap<Date, Integer>)intent.getSerializableExtra("WEEKLY_CHANGES");
        
        FormatAndSetData();

        if (recordAdapter != null)
            listView.setAdapter(recordAdapter);



        TextView header = view.findViewById(R.id.record_table_col1_header);
        TextView value = view.findViewById(R.id.record_table_col2_header);
        // Headers follow mFrequency; any other frequency keeps the layout's own header text.
        if(EventsManager.EventFrequencyType.Daily.equals(mFrequency )){
            header.setText(this.getString(R.string.text_daily_log));
            value.setText(this.getString(R.string.time));
        } else if(EventsManager.EventFrequencyType.Weekly.equals(mFrequency )){
            header.setText(this.getString(R.string.weekly_log));
            value.setText(this.getString(R.string.text_frequency));

        }

        return view;
    }

    private void FormatAndSetData() {
       
        // A new adapter on every call, so recreating the view does not duplicate rows.
        recordAdapter = new RecordAdapter(this.getContext());
        recordAdapter.setFrequency(mFrequency);
        if(EventsManager.EventFrequencyType.Weekly.equals(mFrequency )) {
            final Calendar cal = Calendar.getInstance();
            // The entries are a copy's, so the setValue below leaves the intent's map as it is
            // and running this again gives the same rows.
            Object[] changeEntries = new HashMap<>(mEventDatesChanges).entrySet().toArray();
            
            // Sized for both maps: alarms fill the front and changes the rest, and then the whole
            // array is sorted.
            Object[] entries = new Object[mEventDatesAlarms.size() + mEventDatesChanges.size()];
            // mark diaper changes by offsetting their counts, so they stay apart from alarms after sorting
            for (int i = 0; i < changeEntries.length ;i++) { 
                Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>) changeEntries[i];
                // Example: 3 changes on a day become 3 + 5000 = 5003, which the decode below turns
                // back into 3. This marker needs alarm counts to stay below 5000.
                entry.setValue(entry.getValue() + 5000);
            }
            
            System.arraycopy(mEventDatesAlarms.entrySet().toArray(), 0, entries, 0, mEventDatesAlarms
                    .size());
            System.arraycopy(changeEntries, 0, entries, mEventDatesAlarms.size(), changeEntries.length);
            
            
            // Orders the merged entries with ChartFragment's date comparator; the casts below rely
            // on every element being a Map.Entry<Date, Integer>.
            Arrays.sort(entries,ChartFragment.DATE_ORDER_COMPARATOR);

            for (int i = 0; i < entries.length; i++) {
                Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>) entries[i];
                cal.setTime(entry.getKey());
                // Label example: a change entry dated the 7th with value 5003 gives the month
                // abbreviation, " 7 " and the DIAPER_CHANGE title, with the count "3". The month
                // name follows the default locale.
                String date = new SimpleDateFormat("MMM").format(cal.getTime()) + " " + cal.get(
                        Calendar.DATE) + " ";
                
                EventsManager.EventType type = null;
                int val =  entry.getValue();
                // Values at or above the 5000 marker came from the change map; anything lower is
                // an alarm count shown unchanged.
                if ( val >= 5000) {
                    type = EventsManager.EventType.DIAPER_CHANGE;
                    date += type.getTitle();
                    val = val -5000;
                } else {
                    type = EventsManager.EventType.ALARM;
                    date += type.getTitle();
                }
                RecordRowItem item = new RecordRowItem(date, Integer.toString(val));
                recordAdapter.addItem(item);
            }
        }

        if(EventsManager.EventFrequencyType.Daily.equals(mFrequency )) {
            // Daily values are event type codes turned into titles by EventType.fromInt, and the
            // time column follows the device's 12- or 24-hour setting.
            Object[] entries = mEventDates.entrySet().toArray();
            Arrays.sort(entries,ChartFragment.DATE_ORDER_COMPARATOR);
            for (int i = 0; i < entries.length; i++) {
                Map.Entry<Date, Integer> entry = (Map.Entry<Date, Integer>) entries[i];
                EventsManager.EventType event = EventsManager.EventType.fromInt(
                        entry.getValue());
                String actionTime = DateFormat.getTimeFormat(DiaperApplication.getInstance())
                                              .format(entry.getKey());
                RecordRowItem item = new RecordRowItem(event.getTitle(), actionTime);
                recordAdapter.addItem(item);
                // Writes each entry to standard output as a trace and does not affect the list.
                System.out.println(entry.getKey() + " = " + entry.getValue());
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



}
