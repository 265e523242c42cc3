/*
 * Binds StatusFragment's views: the constructor looks up the pager and dot row in the given view
 * and writes them into the fragment's fields, throwing if either is missing or of the wrong type.
 * unbind sets those fields to null and drops the fragment.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.quaravio.smartdiaper.R;

public class StatusFragment_ViewBinding implements Unbinder {
  private StatusFragment target;

  public StatusFragment_ViewBinding(StatusFragment target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.selectSensorView = Utils.findRequiredViewAsType(source, R.id.selectSensorView, "field 'selectSensorView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    StatusFragment target = this.target;
    // A second unbind throws instead of silently clearing anything again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.selectSensorView = null;
  }
}
