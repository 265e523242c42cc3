/*
 * Collects a name, gender and age for a newly found sensor and reports the result by broadcast.
 * The sensor's UUID and Bluetooth name arrive as fragment arguments. The chosen gender and age are
 * kept in fields so they reappear after onResume. Confirming sends a data-change broadcast with
 * the profile; cancelling sends a removal broadcast and a switch to the Status tab. Both paths
 * finish the activity.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.ui.BaseActivity;
import tw.com.quaravio.smartdiaper.ui.BaseFragment;
import tw.com.quaravio.smartdiaper.ui.main.TabIDs;

public class SensorAddFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    private static final int DEFAULT_AGE = 6;
    public static String TAG = "AddFragment";
    /**
     * These stay UNKNOWN until they are overwritten; onCreateView reads only mSensorUUID and
     * mSensorBluetoothName from the arguments.
     */
    String mSensorUUID         = "UNKNOWN";
    String mSensorName         = "UNKNOWN";
    String mSensorBluetoothName = "UNKNOWN";


    String mGender = "M"; // default gender = male
    /**
     * Age is a count of months, and it also serves as the selected index in the age picker list.
     */
    int    mAge    = DEFAULT_AGE; // default age = 6

    public static SensorAddFragment getInstance() {
        return new SensorAddFragment();
    }

    @BindView(R.id.boy) RadioButton boyButton;
    @BindView(R.id.girl) RadioButton girlButton;
    @BindView(R.id.baby_name) EditText babyName;
    @BindView(R.id.addAge) TextView ageTextView;
    @BindView(R.id.done) Button doneButton;
    @BindView(R.id.gender) RadioGroup genderRadioGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sensor_add_fragment, null);
        ButterKnife.bind(this, view);

        final Bundle arg = getArguments();

        // Arguments are read only when a UUID key is present. BT_NAME is then taken as given, and
        // Bundle.getString returns null for a missing key.
        if( (arg != null) && (arg.containsKey("UUID"))) {
            mSensorUUID = arg.getString("UUID");
            mSensorBluetoothName = arg.getString("BT_NAME");
        }

        babyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checked on every edit, so the Done button follows the current text.
                checkButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        checkButton();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Age and gender are restored from the fields here rather than in onCreateView, so an
        // earlier choice shows again each time the fragment resumes.
        ageTextView.setText(String.format("%s %s", mAge, getString(R.string.months)));
        initGenderRadioGroup();
    }

    private void initGenderRadioGroup() {

        if (mGender.equals("M")) {
            genderRadioGroup.check(R.id.boy);
        } else {
            genderRadioGroup.check(R.id.girl);
        }
        // The listener is attached after check. On the first resume, the initial selection
        // therefore does not pass through onCheckedChanged; on later resumes the listener is
        // already attached.
        genderRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The unselected option is shown at half opacity, and mGender keeps the choice for the
        // next onResume.
        switch (checkedId) {
            case R.id.boy:
                girlButton.setAlpha(0.5f);
                boyButton.setAlpha(1.0f);
                mGender = "M";
                break;
            case R.id.girl:
                boyButton.setAlpha(0.5f);
                girlButton.setAlpha(1.0f);
                mGender = "F";
                break;
        }
    }

    @OnClick(R.id.setAge)
    public void setAge(View v) {
        // Opens a single-choice list with index mAge preselected, and the chosen index becomes the
        // age. For example, picking the item at index 12 sets mAge to 12 and shows 12 followed by
        // the months string. Returning true accepts the selection.
        new MaterialDialog.Builder(getContext())
                .title(getString(R.string.setAge))
                .titleColor(getResources().getColor(R.color.colorPrimary))
                .items(R.array.z_age_array)
                .itemsCallbackSingleChoice(mAge, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // age
                        ageTextView.setText(String.format("%s %s", which, getString(R.string.months)));
                        mAge = which;
                        return true;
                    }
                })
                .positiveText(getString(R.string.text_finish))
                .negativeText(getString(R.string.text_cancel))
                .show();
    }

    @OnClick(R.id.done)
    public void showDoneDialog() {
        ((BaseActivity) getActivity()).hideKeyboard();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.msg_you_are_all_set));
        alertDialog.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String gender;
                // Gender is read from the radio group when the user confirms. Anything other than
                // the boy button maps to F, including no selection (-1).
                int selectedButtonId = genderRadioGroup.getCheckedRadioButtonId();
                if (selectedButtonId == R.id.boy) {
                    gender = "M";
                } else {
                    gender = "F";
                }

                String name = babyName.getText().toString();

                // The action is the string form of the message id, and receivers match on it.
                // SENDER marks this fragment as the source, and AGE is sent as an int number of
                // months.
                final Intent intent = new Intent(String.valueOf(InAppMessageID.PeripheralsDataChangeNotification));
                intent.putExtra("NAME", name);
                intent.putExtra("UUID", mSensorUUID);
                intent.putExtra("SENDER", "AddFragment");

                intent.putExtra("GENDER", gender);
                intent.putExtra("AGE", mAge);


                getActivity().sendBroadcast(intent);
                // Finishing right after the broadcast closes the whole add flow; OK is the
                // dialog's only button.
                getActivity().finish();

            }
        });
        alertDialog.create().show();
    }

    @OnClick(R.id.cancel)
    public void cancel() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(getString(R.string.cancel_adding_sensor));
        alertDialog.setIcon(R.drawable.icon_edit);
        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The removal broadcast identifies the sensor by UUID. The Bluetooth name goes
                // under BTNAME, not the BT_NAME key used for the incoming argument.
                final Intent intent = new Intent(String.valueOf(InAppMessageID.PeripheralRemoveNotification));
                intent.putExtra("NAME", mSensorName);
                intent.putExtra("BTNAME", mSensorBluetoothName);
                intent.putExtra("UUID", mSensorUUID);

                getActivity().sendBroadcast(intent);

                // A second broadcast asks for the Status tab before the activity finishes.
                final Intent tabChangeIntent = new Intent(String.valueOf(InAppMessageID.UISetTabNotification));
                tabChangeIntent.putExtra("TAB", TabIDs.Status.getValue());

                getActivity().sendBroadcast(tabChangeIntent);

                getActivity().finish();


            }
        });
        alertDialog.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create().show();
    }

    public void checkButton() {
        // Only an exactly empty string disables Done; a name made of spaces, such as " ", still
        // enables it.
        if (babyName.getText().toString().equals("")) {
            doneButton.setEnabled(false);
        } else {
            doneButton.setEnabled(true);
        }
    }
}
