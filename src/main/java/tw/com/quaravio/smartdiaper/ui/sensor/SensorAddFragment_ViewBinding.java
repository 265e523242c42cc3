/*
 * Connects the add-sensor fragment to its layout. Each required view is looked up in the given
 * root and stored in the fragment's fields. The done, setAge and cancel views get click listeners
 * that call the matching fragment method. Those three views are also kept here, so unbind can
 * detach their listeners and drop the fragment's view references.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tw.com.quaravio.smartdiaper.R;

public class SensorAddFragment_ViewBinding implements Unbinder {
  private SensorAddFragment target;

  private View viewSetAge;

  private View viewDone;

  private View viewCancel;

  @UiThread
  public SensorAddFragment_ViewBinding(final SensorAddFragment target, View source) {
    this.target = target;

    View view;
    target.boyButton = Utils.findRequiredViewAsType(source, R.id.boy, "field 'boyButton'", RadioButton.class);
    target.girlButton = Utils.findRequiredViewAsType(source, R.id.girl, "field 'girlButton'", RadioButton.class);
    target.babyName = Utils.findRequiredViewAsType(source, R.id.baby_name, "field 'babyName'", EditText.class);
    target.ageTextView = Utils.findRequiredViewAsType(source, R.id.addAge, "field 'ageTextView'", TextView.class);
    // One lookup of the done view serves both the doneButton field and its click handler; the cast
    // checks that it is a Button.
    view = Utils.findRequiredView(source, R.id.done, "field 'doneButton' and method 'showDoneDialog'");
    target.doneButton = Utils.castView(view, R.id.done, "field 'doneButton'", Button.class);
    viewDone = view;
    // The debouncing listener ignores a second tap that comes before the first one has been
    // handled, so one tap opens one dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDoneDialog();
      }
    });
    target.genderRadioGroup = Utils.findRequiredViewAsType(source, R.id.gender, "field 'genderRadioGroup'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.setAge, "method 'setAge'");
    viewSetAge = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setAge(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "method 'cancel'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SensorAddFragment target = this.target;
    // Unbinding twice throws. Otherwise the fragment's fields are set to null first, then each
    // clickable view's listener is removed so it no longer refers to the fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.boyButton = null;
    target.girlButton = null;
    target.babyName = null;
    target.ageTextView = null;
    target.doneButton = null;
    target.genderRadioGroup = null;

    viewDone.setOnClickListener(null);
    viewDone = null;
    viewSetAge.setOnClickListener(null);
    viewSetAge = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
