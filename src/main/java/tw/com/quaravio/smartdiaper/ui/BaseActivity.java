/*
 * Base activity that offers keyboard hiding and reports foreground status to DiaperApplication. It
 * sets the status true in onResume and false in onStop rather than onPause, so a paused but still
 * visible activity still counts as foreground.
 */
package tw.com.quaravio.smartdiaper.ui;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.quaravio.smartdiaper.DiaperApplication;

public class BaseActivity extends AppCompatActivity {
    public void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) this.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // When nothing holds focus, a new View stands in, so getWindowToken is never called on
        // null.
        if (view == null) {
            view = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DiaperApplication.getInstance().SetForeGroundStatus(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DiaperApplication.getInstance().SetForeGroundStatus(false);
    }
}
