/*
 * Fragment base that inflates the layout id given to its constructor. It runs init once the view
 * exists and holds back update requests until then, calls start on each onStart and update on each
 * onResume, and sends startActivity and finish to the hosting SActivityBase.
 */
package com.velsadex.slib.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velsadex.slib.activity.SActivityBase;

public abstract class SFragment extends Fragment {
    private static final String TAG = "SFragment";
    private static final boolean DEBUG = false;

    private boolean mUpdatePending;
    private boolean mInitFinished = false;

    /**
     * Subclasses can override this to defer updates for other reasons; safeUpdate keeps a request
     * pending for as long as it returns true.
     */
    protected boolean needToSuspendUpdate() {
        return !mInitFinished;
    }

    public void safeUpdate() {
        // Only one pending request is remembered, and it runs once after init in onViewCreated.
        if (needToSuspendUpdate()) mUpdatePending = true;
        else {
            mUpdatePending = false;
            update();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View view = getView();
        if (view != null) {
            return (T) view.findViewById(id);
        }
        return null;
    }

    public SFragment(int id) {
        super(id);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        log("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        init();
        // Set after init so that safeUpdate calls made inside init are deferred and then run once
        // below.
        mInitFinished = true;
        if (mUpdatePending) {
            mUpdatePending = false;
            update();
        }
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
        start();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        update();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
    }

    public void onRelease() {
        log("onRelease");
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void startActivity(Intent intent) {
        if (intent == null) return;

        // The host must be an SActivityBase or the cast throws; a detached fragment has no host,
        // so the call does nothing.
        SActivityBase host = (SActivityBase) getHost();
        if (host != null) {
            host.startActivity(intent);
        }
    }

    public void finish() {
        SActivityBase host = (SActivityBase) getHost();
        if (host != null) {
            host.finish();
        }
    }

    protected abstract void init();

    protected void start() {}

    public abstract void update();

    private static void log(String log) {
        if (DEBUG) android.util.Log.d(TAG, log);
    }
}
