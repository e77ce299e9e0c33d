/*
 * Builds a titleless dialog fragment from a subclass's layout and style, and routes the back key,
 * dismissal and activity results to overridable hooks. onCreateDialog inflates layoutResId(),
 * calls setupViews, and later calls readyToShow once the content has a real width. windowAt() then
 * decides whether the window is stretched to the full window width and pinned to the bottom. The
 * size helpers read the activity window's current bounds and rewrite the dialog window's layout
 * params. The static showDialog reuses a fragment already registered under a tag, lets the caller
 * configure it, and adds it only if it is not attached yet.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.utils.SScreen;

public abstract class SDialogBase extends AppCompatDialogFragment {

    private static final boolean DEBUG = false;
    private static final String TAG = "SDialogBase";

    /**
     * Values for windowAt(); only AT_BOTTOM has a case in onCreateDialog, so any other value
     * leaves the style's placement untouched.
     */
    protected static final int AT_ANYWHERE = 0;
    protected static final int AT_BOTTOM = 1;

    /**
     * Set by startActivityForResult and read when the launcher reports back; each launch replaces
     * the previous callback, so only the latest caller is notified.
     */
    private SResultCallback mResultCallback;
    private ActivityResultLauncher<Intent> mLauncher;

    /**
     * True from content setup until the first layout with nonzero width, so later layout changes
     * such as resizing do not call readyToShow again.
     */
    private boolean mLayoutPending = false;
    /**
     * The result launcher is registered here and unregistered in onDismiss, so
     * startActivityForResult needs this method to have run first.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> SDialogBase.this.onActivityResult(result.getResultCode(), result.getData())
        );

        View v = null;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // With no activity nothing is inflated, and then no content view is set and setupViews
            // and readyToShow are never called.
            v = activity.getLayoutInflater().inflate(layoutResId(), null);
        }
        Dialog dialog = new Dialog(getActivity(), styleResId());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        // Returning true consumes the key, so a subclass whose onBackPressed() returns true keeps
        // the back key from cancelling the dialog.
        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_BACK){
                return onBackPressed();
            }
            return false;
        });
        if (v != null) {
            dialog.setContentView(v);
            setupViews(dialog);
            mLayoutPending = true;
            // Notify once, on the first layout with a real width
            v.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (mLayoutPending && view.getWidth() > 0) {
                    mLayoutPending = false;
                    readyToShow(dialog);
                }
            });
        }
        if (activity != null) {
            switch (windowAt()) {
                case AT_BOTTOM: {
                    WindowManager wm = activity.getWindowManager();
                    Window w = dialog.getWindow();
                    if (w != null) {
                        WindowManager.LayoutParams wLayoutParams = w.getAttributes();
                        Point size = getWindowSize(activity);
                        int sWidth = size.x;
                        // The width is the whole window width in px, e.g. 1080 on a 1080-wide
                        // window, and bottom gravity puts it against the lower edge; the height
                        // stays as the style sets it.
                        wLayoutParams.width = sWidth;
                        wLayoutParams.gravity = Gravity.BOTTOM;
                        w.setAttributes(wLayoutParams);
                    }
                    break;
                }
            }
        }
        return dialog;
    }

    /**
     * Hook called once per created dialog, after the content view's first layout with nonzero
     * width, so measured view sizes are usable here.
     */
    protected void readyToShow(Dialog dialog) {
    }

    /**
     * Return true to swallow the back key; the default false lets the dialog handle it as usual.
     */
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * Final so subclasses cannot skip unregistering the launcher; they override
     * onDismiss(SDialogBase) instead, which runs after the fragment's own dismissal handling.
     */
    @Override
    public final void onDismiss(@NonNull DialogInterface dialog) {
        if (mLauncher != null) {
            mLauncher.unregister();
        }
        super.onDismiss(dialog);
        onDismiss(this);
    }

    protected void onDismiss(SDialogBase dialog){
    }

    /**
     * Forwards launcher results to the callback given to startActivityForResult; when no callback
     * was set the result is dropped.
     */
    private void onActivityResult(int resultCode, Intent data) {
        if (mResultCallback != null) {
            mResultCallback.onActivityResult(resultCode, data);
        }
    }

    /**
     * Subclasses return their layout here; setupViews and readyToShow run only if inflation
     * produced a view.
     */
    protected int layoutResId(){
        return 0;
    }

    protected void setupViews(Dialog dialog){
    }

    protected int windowAt() {return AT_BOTTOM;}

    protected int styleResId() {return R.style.BottomDialog;}

    /**
     * Only the height mode changes: MATCH_PARENT when completelyMax is true, otherwise
     * WRAP_CONTENT; width and gravity keep their current values.
     */
    protected final void setWindowHeightToMax(Dialog dialog, boolean completelyMax){
        FragmentActivity activity = getActivity();
        if (activity != null) {
            WindowManager wm = activity.getWindowManager();
            Window w = dialog.getWindow();
            if (w != null) {
                WindowManager.LayoutParams wLayoutParams = w.getAttributes();
                Point size = getWindowSize(activity);
                if (completelyMax) {
                    wLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                } else {
                    wLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                }
                w.setAttributes(wLayoutParams);
            }
        }
    }

    /**
     * The margin, converted from dp to px, is taken off both sides. At density 1, for a width of
     * 1080 and margin 40, the width is 1000. A negative margin, or one above half the width such
     * as 600, drops to 0 and gives the full 1080.
     */
    protected final void setWindowWidth(Dialog dialog, int marginDp) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            WindowManager wm = activity.getWindowManager();
            Window w = dialog.getWindow();
            if (w != null) {
                WindowManager.LayoutParams wLayoutParams = w.getAttributes();
                Point size = getWindowSize(activity);
                int m = SScreen.dp2Px(marginDp);
                if (m < 0 || size.x < m * 2) {
                    m = 0;
                }
                wLayoutParams.width = size.x - m * 2;
                w.setAttributes(wLayoutParams);
            }
        }
    }

    /**
     * Margins are in dp and each axis is checked on its own. At density 1, for 1080x2340 with
     * margins 40 and 100, the result is 1000x2140; a margin that does not fit becomes 0 only on
     * its own axis.
     */
    protected final void setWindowSize(Dialog dialog, int horizontalMarginDp, int verticalMarginDp){
        FragmentActivity activity = getActivity();
        if (activity != null) {
            WindowManager wm = activity.getWindowManager();
            Window w = dialog.getWindow();
            if (w != null) {
                WindowManager.LayoutParams wLayoutParams = w.getAttributes();
                Point size = getWindowSize(activity);
                int ml = SScreen.dp2Px(horizontalMarginDp);
                int mt = SScreen.dp2Px(verticalMarginDp);
                if (ml < 0 || size.x < ml * 2) {
                    ml = 0;
                }
                if (mt < 0 || size.y < mt * 2) {
                    mt = 0;
                }
                wLayoutParams.width = size.x - ml * 2;
                wLayoutParams.height = size.y - mt * 2;
                w.setAttributes(wLayoutParams);
            }
        }
    }

    /**
     * Returns the activity window size in px, from the current window-metrics bounds when
     * SBuild.isR() holds, otherwise from the default display's size.
     */
    private Point getWindowSize(FragmentActivity activity){
        Point size = new Point();
        WindowManager wm = activity.getWindowManager();
        if (SBuild.isR()) {
            Rect bounds = wm.getCurrentWindowMetrics().getBounds();
            size.x = bounds.width();
            size.y = bounds.height();
        } else {
            wm.getDefaultDisplay().getSize(size);
        }
        return size;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tags the intent with the app's package name under EXTRA_START_ACTIVITY_FROM before starting;
     * with a null intent or no context, nothing is started.
     */
    @Override
    public void startActivity(Intent intent){
        String startFrom = "";
        Context context = getContext();
        if (context != null) {
            startFrom = context.getApplicationInfo().packageName;
        }
        if (intent != null && !startFrom.isEmpty()) {
            intent.putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, startFrom);
            super.startActivity(intent);
        }
    }

    /**
     * Unlike startActivity, this launches even when no context was found, sending an empty string
     * as the marker.
     */
    public void startActivityForResult(Intent intent, SResultCallback callback){
        String startFrom = "";
        Context context = getContext();
        if (context != null) {
            startFrom = context.getApplicationInfo().packageName;
        }
        if (intent != null) {
            intent.putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, startFrom);
            mResultCallback = callback;
            mLauncher.launch(intent);
            SActivityBase a = (SActivityBase) getActivity();
            if (a != null) {
                // The same marker is also written into the host activity's own intent.
                a.getIntent().putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, startFrom);
            }
        }
    }

    private static void log(String msg){
    }

    /**
     * Supplies what showDialog needs: a factory for a new dialog, the fragment tag used to look up
     * an existing one, and a hook to configure whichever instance ends up being used.
     */
    protected interface OnShowDialogListener {

        SDialogBase newInstance();
        String tag();
        void onShowDialog(SDialogBase dialog);
    }

    protected static void showDialog(AppCompatActivity activity, OnShowDialogListener listener){
        String tag = listener.tag();
        FragmentManager fm = activity.getSupportFragmentManager();
        SDialogBase dialog = null;
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof SDialogBase) {
            dialog = (SDialogBase) fragment;
        }
        if (dialog == null) {
            dialog = listener.newInstance();
        }
        // Runs for both reused and new instances, so per-call settings such as handlers are
        // refreshed each time.
        listener.onShowDialog(dialog);
        // Skipped when the activity is finishing or the fragment is already added, so two calls
        // with one tag show a single dialog; commitAllowingStateLoss lets the add go through even
        // after state was saved.
        if (!activity.isFinishing() && !dialog.isAdded()) {
            fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        }
    }
}
