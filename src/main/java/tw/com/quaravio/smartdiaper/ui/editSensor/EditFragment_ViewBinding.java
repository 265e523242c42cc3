/*
 * ButterKnife binding for EditFragment. The constructor looks up each annotated view in the
 * inflated layout, stores it in the fragment's fields, and wires focus and click listeners that
 * call the fragment's handler methods. Views that carry a listener are also kept here so unbind
 * can detach them, and unbind clears everything in one pass.
 */
package tw.com.quaravio.smartdiaper.ui.editSensor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tw.com.quaravio.smartdiaper.R;

public class EditFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null marks the binding as already released.
   */
  private EditFragment target;

  private View viewEditTextName;

  private View viewAge;

  private View viewGender;

  private View viewEditDone;

  private View viewRemove;

  /**
   * Every lookup is required: a missing id makes ButterKnife throw, and the quoted text names the
   * field or method in that error.
   */
  public EditFragment_ViewBinding(final EditFragment target, View source) {
    this.target = target;

    View view;
    target.thresholdWeightSeekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'thresholdWeightSeekBar'", SeekBar.class);
    target.genderImage = Utils.findRequiredViewAsType(source, R.id.gender_image, "field 'genderImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.edit_text_name, "field 'babyName' and method 'onFocusChange'");
    target.babyName = Utils.castView(view, R.id.edit_text_name, "field 'babyName'", EditText.class);
    viewEditTextName = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p1);
      }
    });
    target.bluetoothNameTextView = Utils.findRequiredViewAsType(source, R.id.bluetooth_name, "field 'bluetoothNameTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.gender, "field 'genderTextView' and method 'onClick'");
    target.genderTextView = Utils.castView(view, R.id.gender, "field 'genderTextView'", TextView.class);
    viewGender = view;
    // Clicks go through ButterKnife's debouncing listener, which filters rapid repeats before
    // calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.age, "field 'ageTextView' and method 'setAge'");
    target.ageTextView = Utils.castView(view, R.id.age, "field 'ageTextView'", TextView.class);
    viewAge = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setAge(p0);
      }
    });
    target.ageLastSetTextView = Utils.findRequiredViewAsType(source, R.id.age_last_set, "field 'ageLastSetTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.editdone, "field 'doneButton' and method 'done'");
    target.doneButton = Utils.castView(view, R.id.editdone, "field 'doneButton'", Button.class);
    viewEditDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.done(p0);
      }
    });
    // The remove view has no field in the fragment; only its listener is bound, so the view is
    // kept here solely for unbinding.
    view = Utils.findRequiredView(source, R.id.remove, "method 'showCustomView'");
    viewRemove = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCustomView();
      }
    });
  }

  @Override
  public void unbind() {
    EditFragment target = this.target;
    // A second unbind fails here instead of touching views that were already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the fragment's view fields so the fragment holds no views after unbinding; any later
    // use of them throws NullPointerException.
    target.thresholdWeightSeekBar = null;
    target.genderImage = null;
    target.babyName = null;
    target.bluetoothNameTextView = null;
    target.genderTextView = null;
    target.ageTextView = null;
    target.ageLastSetTextView = null;
    target.doneButton = null;

    // Detaching listeners removes the references that lead from the views back to this binding and
    // the fragment.
    viewEditTextName.setOnFocusChangeListener(null);
    viewEditTextName = null;
    viewGender.setOnClickListener(null);
    viewGender = null;
    viewAge.setOnClickListener(null);
    viewAge = null;
    viewEditDone.setOnClickListener(null);
    viewEditDone = null;
    viewRemove.setOnClickListener(null);
    viewRemove = null;
  }
}
