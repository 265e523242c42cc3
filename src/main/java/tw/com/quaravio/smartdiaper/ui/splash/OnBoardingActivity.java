/*
 * Shows the onboarding layout, and its continue button opens the main screen and closes this
 * screen.
 */
package tw.com.quaravio.smartdiaper.ui.splash;

import android.content.Intent;
import android.os.Bundle;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.ui.BaseActivity;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;

/**
 * Says what the app does; continue opens the main screen.
 */
public class OnBoardingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);
        findViewById(R.id.onboarding_continue).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing here takes onboarding off the back stack, so Back from the main screen
            // does not return to it.
            finish();
        });
    }
}
