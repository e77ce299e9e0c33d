/*
 * Time-of-day picker dialog. showDialog hands SDialogBase a listener that supplies the tag and a
 * new instance, and its onShowDialog stores the hour, minute and callback on that instance.
 * setupViews reads those fields to fill the picker and wire OK. Only OK reports a time, so closing
 * the dialog any other way leaves the callback unheard.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.widget.TimePicker;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SDateTime;

/**
 * Picks a time of day; the callback hears the time only when OK is tapped.
 */
public class STimePickerDlg extends SDialogBase {
    private static final String TAG = "STimePickerDlg";

    public interface Callback {
        void onConfirm(int hour, int minute);
    }

    private int mHour;
    private int mMinute;
    private Callback mCallback;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_time_picker;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        TimePicker picker = dlg.findViewById(R.id.slib_dlg_tp_tp_picker);
        // The picker follows the system's 12- or 24-hour setting. getHour still reports 0–23, so
        // an entry of 2 PM arrives as 14.
        picker.setIs24HourView(SDateTime.is24HourFormat());
        picker.setHour(mHour);
        picker.setMinute(mMinute);
        dlg.findViewById(R.id.slib_dlg_tp_stb_ok).setOnClickListener(view -> {
            // With no callback, OK only closes the dialog.
            if (mCallback != null) mCallback.onConfirm(picker.getHour(), picker.getMinute());
            dismiss();
        });
    }

    public static void showDialog(SActivityBase activity, int hour, int minute, Callback callback) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public STimePickerDlg newInstance() {
                return new STimePickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                STimePickerDlg timePickerDlg = (STimePickerDlg) dialog;
                timePickerDlg.mHour = hour;
                timePickerDlg.mMinute = minute;
                timePickerDlg.mCallback = callback;
            }
        });
    }
}
