/*
 * Finds title and back under a root view, by default the window's decor view, and stores them on
 * the activity. It sends taps on back through a debouncing listener to dismiss(). viewBack holds
 * its own reference so unbind() can detach the listener after the activity's fields are nulled.
 */
package tw.com.quaravio.smartdiaper.ui.record;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tw.com.quaravio.smartdiaper.R;

/**
 * Binds title and back and routes back clicks to dismiss. unbind() may run only once.
 */
public class RecordActivity_ViewBinding implements Unbinder {
  private RecordActivity target;

  private View viewBack;

  public RecordActivity_ViewBinding(RecordActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RecordActivity_ViewBinding(final RecordActivity target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // A layout without R.id.back throws here; the message names both the field and the method
    // because this one lookup feeds both.
    view = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'dismiss'");
    target.back = Utils.castView(view, R.id.back, "field 'back'", TextView.class);
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.dismiss(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    RecordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.back = null;

    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
