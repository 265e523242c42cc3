/*
 * Binds MainActivity's title, addSensorDevice and calendar fields to views found under a root
 * view, and forwards clicks on the two icon views to the activity's onClickAddSensorDevice and
 * showDatePicker through debouncing listeners. The one-argument constructor uses the window's
 * decor view as that root. unbind() nulls the activity's fields and then detaches both listeners
 * through the views kept here. A second unbind() throws IllegalStateException, because target is
 * already null.
 */
package tw.com.quaravio.smartdiaper.ui.main;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.joanzapata.iconify.widget.IconTextView;

import tw.com.quaravio.smartdiaper.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Kept apart from target.addSensorDevice so unbind() can still remove the listener after the
   * activity's fields have been nulled.
   */
  private View viewAddSensorDevice;

  private View viewCalendar;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // Throws when the layout lacks this id; the message names both the field and the click method
    // because one lookup serves both.
    view = Utils.findRequiredView(source, R.id.add_sensor_device, "field 'addSensorDevice' and method 'onClickAddSensorDevice'");
    target.addSensorDevice = Utils.castView(view, R.id.add_sensor_device, "field 'addSensorDevice'", IconTextView.class);
    viewAddSensorDevice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickAddSensorDevice(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.calendar, "field 'calendar' and method 'showDatePicker'");
    target.calendar = Utils.castView(view, R.id.calendar, "field 'calendar'", IconTextView.class);
    viewCalendar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showDatePicker(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A null target means unbind() already ran, so a repeat call fails here before touching any
    // view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.addSensorDevice = null;
    target.calendar = null;

    viewAddSensorDevice.setOnClickListener(null);
    viewAddSensorDevice = null;
    viewCalendar.setOnClickListener(null);
    viewCalendar = null;
  }
}
