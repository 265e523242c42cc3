/*
 * Shows an event log screen. It sets a daily or weekly title from the frequency extra in its
 * starting intent, relabels the back button as a finish action, and places a RecordFragment in the
 * sensor_content container. The fragment takes its data from this same intent, so it is created
 * with null arguments. Tapping back finishes the activity.
 */
package tw.com.quaravio.smartdiaper.ui.record;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.ui.BaseActivity;
import tw.com.quaravio.smartdiaper.util.EventsManager;

/**
 * An activity representing a event log list in the
 * event set view. 
 */
public class RecordActivity extends BaseActivity {


    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.back)
    TextView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_activity);
        ButterKnife.bind(this);

        // The extra's key is the text of the text_frequency string resource; a value matching
        // neither Daily nor Weekly leaves the layout's own title.
        String frequency = getIntent().getStringExtra(getString(R.string.text_frequency));
        if (EventsManager.EventFrequencyType.Daily.getValue().equals(frequency)) {
            title.setText(getString(R.string.text_daily_log));
        } else if (EventsManager.EventFrequencyType.Weekly.getValue().equals(frequency)) {
            title.setText(getString(R.string.weekly_log));
        }

        back.setText(getString(R.string.text_finish));
        //
        // The fragment reads its data from this activity's intent.
        //
        RecordFragment fragment = RecordFragment.newInstance(null, null);

        // replace() drops any fragment already in the container, so a recreated activity ends up
        // with a single RecordFragment there.
        getSupportFragmentManager().beginTransaction().replace(R.id.sensor_content,fragment).commit();

    }


    @OnClick(R.id.back)
    public void dismiss(View view) {
        finish();
    }

}
