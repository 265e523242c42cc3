/*
 * Wires the start_diaper view's click to SplashActivity.onStartDiaper and undoes that wiring in
 * unbind.
 */
package tw.com.quaravio.smartdiaper.ui.splash;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tw.com.quaravio.smartdiaper.R;

public class SplashActivity_ViewBinding implements Unbinder {
    private SplashActivity target;

    private View startDiaperView;

    public SplashActivity_ViewBinding(SplashActivity target) {
        // Looks the button up in the activity's whole window.
        this(target, target.getWindow().getDecorView());
    }

    public SplashActivity_ViewBinding(final SplashActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.start_diaper, "method 'onStartDiaper'");
        startDiaperView = view;
        // The debouncing listener ignores further clicks until the current one is handled, so
        // onboarding is not started twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onStartDiaper();
            }
        });
    }

    @Override
    public void unbind() {
        // A second unbind throws, since the first one nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;


        startDiaperView.setOnClickListener(null);
        startDiaperView = null;

    }
}
