/*
 * Shows the ads permission dialog, whose only control is an OK button that dismisses it.
 * showDialog hands creation to SDialogBase.showDialog through a listener that builds the instance,
 * attaches the caller's handler once the dialog is shown and tags it with the class name. Every
 * dismissal, by the button or otherwise, runs the base onDismiss and then notifies that handler.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velsadex.slib.R;

public class SAdsPermissionDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SAdsPermissionDlg";

    private static void log(String msg) {}


    public interface EventHandler {
        void onDismiss();
    }


    private EventHandler mEventHandler = null;


    /**
     * The handler is optional; with null, dismissal is not reported to anyone.
     */
    private void setEventHandler(EventHandler eventHandler) {
        this.mEventHandler = eventHandler;
    }


    public static void showDialog(final AppCompatActivity activity,
                                  EventHandler eventHandler) {
        SDialogBase.showDialog(activity, new OnShowDialogListener() {
            @Override
            public SAdsPermissionDlg newInstance() {
                return new SAdsPermissionDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SAdsPermissionDlg picker_dlg = (SAdsPermissionDlg)dialog;
                picker_dlg.setEventHandler(eventHandler);
            }

            @Override
            public String tag() {
                return "SAdsPermissionDlg";
            }
        });
    }

    @Override
    public int windowAt() {
        return 0;
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_ads_permission;
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);

        // Runs after the base class has handled the dismissal, so the caller is told only once the
        // dialog is closing.
        if (mEventHandler != null)
            mEventHandler.onDismiss();
    }

    @Override
    public void setupViews(Dialog dialog) {
        View btn = dialog.findViewById(R.id.slib_dlg_adpm_stb_btn_ok);
        btn.setOnClickListener(view -> {
            dismiss();
        });
    }
}
