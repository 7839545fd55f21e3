package com.obdaro.android.ui.test.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNSessionActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.test.utils.DebugUtils;

import rx.Subscription;

/**
 * Debug screen with a switch bound to the session's debug mode and a text view showing the report
 * from DebugUtils. The switch writes each change straight to the session, while the report is
 * rebuilt on every onResume, so its "Debug:" line shows the new value only after the next resume.
 */
public class DebugActivity extends MLNSessionActivity {

    public static final String TAG = DebugActivity.class.getSimpleName();

    Switch mDebugEnabled;

    TextView mDebugInfo;

    private Subscription locationSub = null;
    private Subscription pushIdSub = null;

    public static Intent newIntent(Context context) {
        return new Intent(context, DebugActivity.class);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views are set up only if the base class did not finish the activity during
        // super.onCreate.
        if (!isFinishing()) {
            setContentView(R.layout.debug_layout);
            mDebugEnabled = (Switch) findViewById(R.id.debug_enabled_switch);

            boolean inDebug = MLNSession.getExistingInstance(this)
                    .inDebugMode();

            // The initial state is set before the listener is attached, so loading the saved value
            // does not trigger a write back to the session.
            mDebugEnabled.setChecked(inDebug);
            mDebugEnabled
                    .setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(final CompoundButton
                                                                     buttonView,
                                                             boolean isChecked) {

                                    // The session is looked up again from the button's context on
                                    // each change, not cached from onCreate.
                                    Context context = buttonView.getContext();
                                    MLNSession session = MLNSession
                                            .getExistingInstance(context);
                                    session.setDebugMode(isChecked);
                                }
                            });

            mDebugInfo = (TextView) findViewById(R.id.debug_information);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume, so returning to the screen shows the current session, location,
        // push and channel state.
        mDebugInfo.setText(DebugUtils
                .getDebugTextBlob(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
