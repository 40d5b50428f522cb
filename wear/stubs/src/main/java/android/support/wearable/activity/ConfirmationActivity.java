// Stand-in for the Wearable Support Library (com.google.android.support:wearable, not served):
// android.support.wearable.activity.ConfirmationActivity. Shows the message it is given (EXTRA_MESSAGE)
// for about a second and finishes. The animation (EXTRA_ANIMATION_TYPE) is not drawn.
package android.support.wearable.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int OPEN_ON_PHONE_ANIMATION = 2;
    public static final int FAILURE_ANIMATION = 3;

    private static final long DURATION_MILLIS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        setContentView(view);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DURATION_MILLIS);
    }
}
