/*
 * Shows three tappable options for choosing a gender value and highlights the one that matches the
 * value passed to showDialog. A tap stores its value, redraws the highlight, reports the value to
 * the optional EventHandler and dismisses the dialog.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SGenderSelDlg extends SDialogBase {

    private static final boolean DEBUG = false;
    private static final String TAG = "SGenderSelDlg";

    private static final int[] TYPE_TV_ID = {
            R.id.slib_dlg_gs_tv_0,
            R.id.slib_dlg_gs_tv_1,
            R.id.slib_dlg_gs_tv_2,
    };
    private static final int COLOR_BG_NORMAL = Color.TRANSPARENT;

    private int mColorMaskHighlight;
    /**
     * The three items stand for 1 to 3, so the default 0 highlights none of them.
     */
    private int mGender = 0;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_gender_sel;
    }

    @Override
    protected void setupViews(Dialog root) {
        // Read once per dialog setup, before update first uses it.
        mColorMaskHighlight = ContextCompat.getColor(root.getContext(), R.color.colorCtrlAccentMask);
        update(root);
    }

    private void update(Dialog view) {
        for (int i = 0; i < TYPE_TV_ID.length; ++i) {
            View tv = view.findViewById(TYPE_TV_ID[i]);
            // Item at index i stands for gender value i + 1
            int type = i + 1;
            if (type > TYPE_TV_ID.length) {
                type = 0;
            }
            if (type == mGender) {
                tv.setBackgroundColor(mColorMaskHighlight);
            } else {
                tv.setBackgroundColor(COLOR_BG_NORMAL);
            }
            // Copied into an effectively final local so each listener captures its own item's
            // value.
            int selected = type;
            tv.setOnClickListener(v -> {
                mGender = selected;
                update(view);
                if (mEventHandler != null) {
                    mEventHandler.onSelected(mGender);
                }
                dismiss();
            });
        }
    }

    private void setGender(int gender) {
        mGender = gender;
    }

    public interface EventHandler {
        void onSelected(int gender);
    }

    private EventHandler mEventHandler;

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * gender is set before a new instance's views exist, so the first highlight reflects it; an
     * instance that is already shown only gets the new value and is not redrawn here.
     */
    public static void showDialog(SActivityBase activity, int gender, EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SGenderSelDlg newInstance() {
                return new SGenderSelDlg();
            }

            @Override
            public String tag() {
                return "SGenderSelDlg";
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SGenderSelDlg sub = (SGenderSelDlg) dialog;
                sub.setGender(gender);
                sub.setEventHandler(eventHandler);
            }
        });
    }

    private static void log(String msg) {
    }
}
