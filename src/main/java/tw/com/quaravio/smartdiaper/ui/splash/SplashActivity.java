/*
 * Start screen whose single button, bound through ButterKnife in onCreate, opens onboarding.
 */
package tw.com.quaravio.smartdiaper.ui.splash;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.ui.BaseActivity;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @OnClick(R.id.start_diaper)
    public void onStartDiaper() {
        Intent intent = new Intent();
        intent.setClass(this, OnBoardingActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from onboarding does not
        // return here.
        finish();
    }
}
