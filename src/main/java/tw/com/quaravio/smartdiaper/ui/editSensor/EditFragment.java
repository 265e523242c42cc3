/*
 * Screen fragment for editing the selected sensor's profile: baby name, gender, age in months and
 * a threshold weight offset. Values come from SensorDeviceManager's current sensor when the
 * fragment becomes visible, or from an in-app broadcast announcing a newly selected device. They
 * are kept in the m-fields while the views display them. Pressing done packs the edited values
 * into a package-restricted broadcast, then sends a second broadcast that switches the main screen
 * to the Status tab. Removal goes through a confirmation dialog that broadcasts the same way, and
 * views and click handlers are attached through ButterKnife in onCreateView.
 */
package tw.com.quaravio.smartdiaper.ui.editSensor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.afollestad.materialdialogs.MaterialDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.data.local.SensorDeviceManager;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.data.local.model.Sensor;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.ui.BaseFragment;
import tw.com.quaravio.smartdiaper.ui.main.TabIDs;

public class EditFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Age in months shown until a sensor or a selection broadcast supplies one.
     */
    private static final int DEFAULT_AGE = 6;
    private static final int DEFAULT_ORIGINAL_AGE = 0;
    private static String TAG = "editFragment";

    //region BindViewer
    @BindView(R.id.edit_text_name)
    EditText babyName;
    @BindView(R.id.age)
    TextView ageTextView;
    @BindView(R.id.age_last_set)
    TextView ageLastSetTextView;
    @BindView(R.id.gender)
    TextView genderTextView;
    @BindView(R.id.gender_image)
    ImageView genderImage;
    @BindView(R.id.editdone)
    Button doneButton;
    @BindView(R.id.seekBar)
    SeekBar thresholdWeightSeekBar;
    @BindView(R.id.bluetooth_name)
    TextView bluetoothNameTextView;
    //endregion

    String mSensorUUID = "UNKNOWN";
    String mSensorName = "UNKNOWN";
    String mSensorBluetoothName = "UNKNOWN";
    /**
     * Gender code; initGender shows boy only for "M" and girl for any other value.
     */
    String mGender = "M";
    int mAge = DEFAULT_AGE;
    /**
     * Age recorded when the age was last set, shown next to its date in the age-last-set line.
     */
    int mOriginalAge = DEFAULT_ORIGINAL_AGE;
    /**
     * Signed offset from the seek bar centre, equal to progress minus half of the bar's max.
     */
    int mAdjustedThresholdWeight = 0;
    private boolean mIsReceiverRegistered = false;

    /**
     * Only logs focus changes of the name field and does not touch any stored value.
     */
    @OnFocusChange(R.id.edit_text_name)
    void onFocusChange(boolean hasFocus) {
        if (hasFocus) {
            Log.d(TAG, "onFocusChange: has focus");
        } else {
            Log.d(TAG, "onFocusChange: lost focus");
        }
    }

    /**
     * Toggles the label and icon between boy and girl; if the label holds neither string, nothing
     * changes. done() later reads the label text, not mGender.
     */
    @OnClick(R.id.gender)
    void onClick() {
        if (genderTextView.getText().toString().equals(getString(R.string.boy))) {
            genderTextView.setText(R.string.girl);
            genderImage.setImageResource(R.drawable.icon_girl);
        } else if (genderTextView.getText().toString().equals(getString(R.string.girl))) {
            genderTextView.setText(R.string.boy);
            genderImage.setImageResource(R.drawable.icon_boy);
        }
    }

    public static EditFragment getInstance() {
        return new EditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout is not attached here; the fragment host
        // attaches the returned view.
        View view = inflater.inflate(R.layout.enhanced_edit_fragment, null);

        // Binding must come before the listener setup below, because it fills the seek bar, name
        // field and button fields.
        ButterKnife.bind(this, view);

        thresholdWeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a signed offset around the centre: with a max of 20, progress
                // 10 gives 0, progress 4 gives -6 and progress 20 gives 10. Integer division makes
                // an odd max of 21 centre on 10 as well.
                mAdjustedThresholdWeight = progress - seekBar.getMax() / 2;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        babyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the done button on every keystroke, so emptying the name disables
                // it at once.
                checkButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Sets the initial button state, since the watcher only fires on later edits.
        checkButton();

        return view;
    }

    /**
     * Enables done only for a non-empty name; a name made only of spaces still counts as
     * non-empty.
     */
    public void checkButton() {
        if (babyName.getText().toString().equals("")) {
            doneButton.setEnabled(false);
        } else {
            doneButton.setEnabled(true);
        }
    }


    /**
     * Handles in-app selected-device notifications by copying the device's name, UUID, gender and
     * age into the fields; a missing AGE extra falls back to 1. The name field is looked up
     * through the activity and filled, so the new device's name appears at once.
     */
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(String.valueOf(InAppMessageID.UISelectedDeviceChangedNotification))) {
                mSensorName = intent.getStringExtra("NAME");
                mSensorUUID = intent.getStringExtra("UUID");
                mGender = intent.getStringExtra("GENDER");
                mAge = intent.getIntExtra("AGE", 1);
                EditText babyName = getActivity().findViewById(R.id.edit_text_name);
                babyName.setText(mSensorName);
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Shows the last stored name on every resume, before the receiver can deliver a newer one.
        babyName.setText(mSensorName);
        IntentFilter filter = new IntentFilter();

        filter.addAction(String.valueOf(InAppMessageID.UISelectedDeviceChangedNotification));
        // The not-exported flag exists from API 33 and keeps the receiver reachable only from
        // inside this app. Unregistering happens only in onDestroy, so the flag keeps each
        // resume from registering it again.
        if (!mIsReceiverRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(mReceiver, filter);
            }
            mIsReceiverRegistered = true;
        }
        // Refreshes the gender label from mGender, which a broadcast or setUserVisibleHint may
        // have changed since the view was built.
        initGender();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    /**
     * Translates the stored gender code into a label and an icon.
     */
    private void initGender() {
        if (mGender.equals("M")) {
            genderTextView.setText(getString(R.string.boy));
            genderImage.setImageResource(R.drawable.icon_boy);
        } else {
            genderTextView.setText(getString(R.string.girl));
            genderImage.setImageResource(R.drawable.icon_girl);
        }
    }

    /**
     * Serves as the load step when the page becomes visible: it pulls the current sensor from
     * SensorDeviceManager and overwrites the local fields and views with its values.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // visible to user, like onResume

            Sensor currentSensor = SensorDeviceManager.getInstance().getCurrentSensor();
            if (currentSensor != null) {
                babyName.setText(currentSensor.getName());

                mSensorName = currentSensor.getName();
                mAge = currentSensor.getAge();
                mOriginalAge = currentSensor.getOriginalAge();
                mGender = currentSensor.getGender();
                mSensorUUID = currentSensor.getUUID();

                mAdjustedThresholdWeight = currentSensor.getThresholdWeight();

                Log.d(TAG, "setUserVisibleHint: " + thresholdWeightSeekBar.getMax());
                // Inverse of the seek bar mapping: a stored offset of -3 with a max of 20 sets
                // progress 7, which the listener maps back to -3.
                thresholdWeightSeekBar.setProgress(mAdjustedThresholdWeight + thresholdWeightSeekBar.getMax() / 2);

                // Formats the age-setting timestamp as a short locale date for the age-last-set
                // text, which also shows mOriginalAge.
                String dateText = DateFormat.getDateInstance(DateFormat.SHORT).format(currentSensor.getSetAgeTimeStamp());
                ageLastSetTextView.setText(String.format(getResources().getString(R.string.age_last_set), dateText, mOriginalAge));

                // Displays the sensor as the head string, a dash, and the UUID part returned by
                // PeripheralManager.getUUIDLast4.
                bluetoothNameTextView.setText(getResources().getString(R.string.sensor_displayname_head) + "-" + PeripheralManager.getUUIDLast4(currentSensor.getUUID()));

                initGender();
            }

            // Runs even without a current sensor, and then shows the default age of 6 or whatever
            // mAge already holds.
            ageTextView.setText(mAge + " " + getString(R.string.months));

            Log.d(TAG, "setUserVisibleHint");

        }
    }

    /**
     * Opens a single-choice list whose row index is the age in months, with mAge preselected and
     * clamped to at least 0. Choosing row 3 stores mAge 3 and shows "3" followed by the months
     * string.
     */
    @OnClick(R.id.age)
    public void setAge(View v) {
        new MaterialDialog.Builder(getContext()).title(getString(R.string.setAge))
                .titleColor(getResources().getColor(R.color.colorPrimary))
                .items(R.array.z_age_array)
                .itemsCallbackSingleChoice(Math.max(0, mAge), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                        ageTextView.setText(String.format("%s %s", which, getString(R.string.months)));
                        mAge = which;

                        return true;
                    }
                })
                .positiveText(getString(R.string.text_finish))
                .negativeText(getString(R.string.text_cancel))
                .show();
    }

    /**
     * Gender is taken from the label text and stays "M" if the label matches neither string. AGE
     * and THRESHOLD_WEIGHT come from the fields kept by the age dialog and the seek bar, and the
     * tab-switch broadcast is sent only after the data broadcast.
     */
    @OnClick(R.id.editdone)
    public void done(View view) {
        EditText mBabyName = getActivity().findViewById(R.id.edit_text_name);
        String mBabyNameString = mBabyName.getText().toString();

        Intent send = new Intent(String.valueOf(InAppMessageID.PeripheralsDataChangeNotification));

        String mGenderString = "M";

        if (genderTextView.getText().toString().equals(getString(R.string.boy))) {
            mGenderString = "M";
        } else if (genderTextView.getText().toString().equals(getString(R.string.girl))) {
            mGenderString = "F";
        }

        send.putExtra("NAME", mBabyNameString);
        send.putExtra("UUID", mSensorUUID);
        send.putExtra("SENDER", "EditFragment");
        send.putExtra("GENDER", mGenderString);
        send.putExtra("THRESHOLD_WEIGHT", mAdjustedThresholdWeight);

        send.putExtra("AGE", mAge);

        // setPackage limits delivery to receivers in this app's package.
        send.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(send);

        Intent setTab = new Intent(String.valueOf(InAppMessageID.UISetTabNotification));
        setTab.putExtra("TAB", TabIDs.Status.getValue());
        setTab.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(setTab);

    }

    /**
     * Only the positive button sends the remove broadcast, carrying the name, Bluetooth name and
     * UUID held in the fields, followed by the switch to the Status tab; cancel just closes the
     * dialog.
     */
    @OnClick(R.id.remove)
    public void showCustomView() {
        //Create an alert dialog box
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        //set title
        alertDialogBuilder.setTitle(getString(R.string.really_remove));

        alertDialogBuilder.setIcon(R.drawable.icon_edit);

        alertDialogBuilder.setPositiveButton(getString(R.string.text_remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                Intent send = new Intent(String.valueOf(InAppMessageID.PeripheralRemoveNotification));

                send.putExtra("NAME", mSensorName);
                send.putExtra("BTNAME", mSensorBluetoothName);
                send.putExtra("UUID", mSensorUUID);
                send.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(send);

                Intent setTab = new Intent(String.valueOf(InAppMessageID.UISetTabNotification));
                setTab.putExtra("TAB", TabIDs.Status.getValue());
                setTab.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(setTab);

            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        //set the dialog
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }


    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int i, int i1, int i2) {

    }
}
