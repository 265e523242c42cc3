/*
 * Binds the activity's title text view from the layout and clears it again on unbind. The
 * one-argument constructor looks the view up in the window's decor view.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.quaravio.smartdiaper.R;

public class SensorActivity_ViewBinding implements Unbinder {
  private SensorActivity target;

  @UiThread
  public SensorActivity_ViewBinding(SensorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SensorActivity_ViewBinding(SensorActivity target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SensorActivity target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
  }
}
