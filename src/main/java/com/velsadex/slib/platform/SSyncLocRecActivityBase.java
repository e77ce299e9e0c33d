/*
 * Abstract base for a screen that syncs local records. It sets the password-protect layout id,
 * inflates its layout and wires a back button that reports cancel and finishes. The result
 * defaults to cancel, so the caller sees cancel unless a subclass sets another result. Entering
 * slides in from the right through startActivityForResult, and pausing slides out to the left.
 */
package com.velsadex.slib.platform;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public abstract class SSyncLocRecActivityBase extends SActivityBase {
    private static final String TAG = "SSyncLocRecActivityBase";
    static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the id is already in place while the superclass
        // creates the activity.
        passwordProtectLayResId = R.id.slib_slra_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_sync_local_records);

        findViewById(R.id.slib_slra_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_CANCEL);
                finish();
            }
        });

        // Default result, so leaving without an explicit result still reports cancel.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, not only on finish.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    public void finish() {
        super.finish();

    }

    /**
     * Does nothing when either argument is null; launches with request code 9996.
     */
    protected static void startActivityForResult(final SActivityBase activity, final Intent intent) {
        if (activity == null || intent == null)
            return;

        activity.startActivityForResult(intent, 9996);
        activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
    }

    private static void log(final String message) {
        // With DEBUG false nothing is written; a null message would print as "NULL".
        if (DEBUG) {
            Log.d(TAG, message == null ? "NULL" : message);
        }
    }
}
