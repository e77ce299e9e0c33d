/*
 * Shows a dialog with one or two number pickers, each described by an Info entry, and reports the
 * chosen values when it closes. A showDialog overload stores the Info list on a new instance;
 * setupViews binds the views and passes the list to updateInfoList, which configures picker 0 and,
 * when a second entry exists, picker 1. Value changes update mValue1 or mValue2 and the shared
 * message line. onDismiss hands both values to the optional OnDismissListener, together with
 * whether OK was pressed.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class SNumberPickerDlg extends SDialogBase {
    private static final boolean DEBUG = false;

    private static final String TAG = "SNumberPickerDlg";

    /**
     * Describes one picker; setPickerGroup may rewrite maxValue and value in place to keep them in
     * range, so callers see the corrected numbers afterwards.
     */
    public static class Info {
        public String title;
        public int minValue;
        public int maxValue;
        public int value;
        public OnEventListener listener;
    }

    /**
     * getDisplayValue may return null or empty to fall back to the plain number, and a null from
     * getMessage is treated as empty, which hides the message line.
     */
    public interface OnEventListener {
        void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal);
        String getDisplayValue(int value);
        String getMessage(int value);
    }

    public interface OnDismissListener {
        void onDismiss(SNumberPickerDlg dlg, int val1, int val2, boolean confirmed);
    }

    /**
     * Only the OK button sets this, so any other way of closing, including a tap on a title,
     * reports false.
     */
    private boolean mConfirmed;
    /**
     * Last value of each picker; mValue2 stays 0 when only one Info is given.
     */
    private int mValue1;
    private int mValue2;

    private TextView mTvMsg;
    private final TextView[] mArrTvTitle = new TextView[2];
    private final SNumberPicker[] mArrNumberPicker = new SNumberPicker[2];
    private View mLayPickerGroup2;

    private List<Info> mInfoList;
    private OnDismissListener mOnDismissListener;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_number_picker;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        mConfirmed = false;

        mTvMsg = dlg.findViewById(R.id.slib_dlg_np_tv_msg);
        mArrTvTitle[0] = dlg.findViewById(R.id.slib_dlg_np_tv_title1);
        mArrTvTitle[1] = dlg.findViewById(R.id.slib_dlg_np_tv_title2);
        mArrNumberPicker[0] = dlg.findViewById(R.id.slib_dlg_np_snp_picker1);
        mArrNumberPicker[1] = dlg.findViewById(R.id.slib_dlg_np_snp_picker2);
        mLayPickerGroup2 = dlg.findViewById(R.id.slib_dlg_np_lay_picker2);

        updateInfoList(mInfoList);

        dlg.findViewById(R.id.slib_dlg_np_stb_ok).setOnClickListener(view -> {
            mConfirmed = true;
            dismiss();
        });
    }

    /**
     * Runs on every close, so the listener receives the values even when mConfirmed is false.
     */
    @Override
    protected void onDismiss(SDialogBase dialog) {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(this, mValue1, mValue2, mConfirmed);
        }
    }

    /**
     * The layout has only two picker slots, so any other index is ignored; the caller must make
     * sure the list has an entry at this index.
     */
    private void setPickerGroup(int index) {
        if (index < 0 || index > 1) {
            return;
        }

        final Info info = mInfoList.get(index);
        final TextView tvTitle = mArrTvTitle[index];
        tvTitle.setText(info.title);
        // Tapping a title closes the dialog without confirming.
        tvTitle.setOnClickListener(view -> getDialog().dismiss());

        int minValue = info.minValue;
        int maxValue = info.maxValue;
        // Example: min 5 and max 2 become the single-value range 5..5, and a value of 9 is then
        // clamped to 5; the corrected bounds are written back into info.
        if (maxValue < minValue) {
            maxValue = info.minValue;
            info.maxValue = maxValue;
        }
        if (info.value < minValue) {
            info.value = minValue;
        }
        if (info.value > maxValue) {
            info.value = maxValue;
        }
        // One label per integer in the range, so 5..7 gives three labels.
        String[] values = new String[maxValue - minValue + 1];
        int n = 0;
        for (int value = minValue; value <= maxValue; value ++) {
            String text = "";
            if (info.listener != null) {
                text = info.listener.getDisplayValue(value);
            }
            if (text == null || text.isEmpty()) {
                text = "" + value;
            }
            values[n ++] = text;
        }

        final SNumberPicker picker = mArrNumberPicker[index];
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Clearing the old labels first keeps an array sized for the previous range from being
        // paired with the new bounds while min and max change.
        picker.setDisplayedValues(null);
        picker.setMinValue(info.minValue);
        picker.setMaxValue(info.maxValue);
        picker.setDisplayedValues(values);
        picker.setValue(info.value);
        // Seeds the stored value so that closing without touching the picker still reports the
        // initial, clamped value.
        if (index == 0) {
            mValue1 = info.value;
        } else {
            mValue2 = info.value;
        }
        updateMsg(info, info.value);
        picker.setOnValueChangeListener((np, oldValue, newValue) -> {
            if (index == 0) {
                mValue1 = newValue;
            } else {
                mValue2 = newValue;
            }
            // Both pickers share the message line, so it shows the text for whichever picker moved
            // last.
            if (info.listener != null) {
                updateMsg(info, newValue);
                info.listener.onValueChanged(this, oldValue, newValue);
            }
        });
    }

    private void updateMsg(Info info, int value) {
        if (info.listener != null) {
            String msg = info.listener.getMessage(value);
            if (msg == null) {
                msg = "";
            }
            mTvMsg.setText(msg);
            if (msg.isEmpty()) {
                mTvMsg.setVisibility(View.GONE);
            } else {
                mTvMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setInfoList(List<Info> info) {
        mInfoList = info;
    }

    /**
     * Public so that the list can be replaced while the dialog is showing; a null or empty list
     * leaves the pickers as they are, and entries after the second are ignored.
     */
    public void updateInfoList(List<Info> info) {
        mInfoList = info;
        if (mInfoList == null || mInfoList.isEmpty()) {
            return;
        }
        setPickerGroup(0);
        if (mInfoList.size() > 1) {
            setPickerGroup(1);
            mLayPickerGroup2.setVisibility(View.VISIBLE);
        } else {
            mLayPickerGroup2.setVisibility(View.GONE);
        }
    }

    private void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /**
     * Without a dismiss listener, the chosen values reach the caller only through each Info's
     * onValueChanged callback.
     */
    public static void showDialog(SActivityBase activity, List<Info> infoList) {
        final OnShowDialogListener listener = new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SNumberPickerDlg newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SNumberPickerDlg d = (SNumberPickerDlg) dialog;
                d.setInfoList(infoList);
            }
        };
        SDialogBase.showDialog(activity, listener);
    }

    /**
     * Wraps the single Info in a new list so that only the first picker is shown.
     */
    public static void showDialog(SActivityBase activity, Info info) {
        final OnShowDialogListener listener = new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SNumberPickerDlg newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                List<Info> infoList = new ArrayList<>();
                infoList.add(info);
                SNumberPickerDlg d = (SNumberPickerDlg) dialog;
                d.setInfoList(infoList);
            }
        };
        SDialogBase.showDialog(activity, listener);
    }

    public static void showDialog(SActivityBase activity, Info info, OnDismissListener dismissListener) {
        final OnShowDialogListener listener = new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SNumberPickerDlg newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                List<Info> infoList = new ArrayList<>();
                infoList.add(info);
                SNumberPickerDlg d = (SNumberPickerDlg) dialog;
                d.setInfoList(infoList);
                d.setOnDismissListener(dismissListener);
            }
        };
        SDialogBase.showDialog(activity, listener);
    }

    private static void log(String text) {
    }

}
