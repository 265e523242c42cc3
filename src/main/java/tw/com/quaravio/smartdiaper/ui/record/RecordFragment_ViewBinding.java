/*
 * Finds RecordFragment's list by R.id.list when constructed and clears that field again on unbind.
 * A null target is how a second unbind is detected.
 */
package tw.com.quaravio.smartdiaper.ui.record;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.quaravio.smartdiaper.R;

/**
 * Binds RecordFragment's list. unbind() may run only once.
 */
public class RecordFragment_ViewBinding implements Unbinder {
  private RecordFragment target;

  public RecordFragment_ViewBinding(RecordFragment target, View source) {
    this.target = target;

    // Throws if the view is missing or has another type, naming the field in the message.
    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", ListView.class);
  }

  @Override
  public void unbind() {
    RecordFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
  }
}
