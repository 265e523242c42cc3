/*
 * Activity that never stays on screen, because onCreate always calls finish. When it is the root
 * of its task, it first starts MainActivity twice, and the second copy starts in a new task and
 * carries this intent's extras.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import tw.com.quaravio.smartdiaper.ui.main.MainActivity;

public class DFUNotificationActivity extends Activity
{
    final String TAG = "DFUNotificationActivity";

    private TextView messages;
    private EditText input;
    private Button send;
    private CheckBox newline;

    static final String SERVICE_BOUND = "ServiceBound";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // when launched on its own, rebuild the task with the main activity and forward the extras
        if (this.isTaskRoot())
        {
            Intent intent = new Intent(this, MainActivity.class);
            Intent startServices = new Intent(this, MainActivity.class);
            startServices.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startServices.putExtras(getIntent().getExtras());
            // startActivities launches the array in order, so the intent carrying the extras ends
            // up on top.
            startActivities(new Intent[]{ intent, startServices});
        }
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
