/*
 * Shows a dialog-like prompt by adding a RelativeLayout to an owner ViewGroup, either one passed
 * in or an activity's decor view. Colors, button labels and the picture are set with the setup
 * methods and kept between openings. open() inflates the layout when none is attached, fills the
 * title and description, wires both answer buttons, and calls doSetup to apply styling. A button
 * press records ANSWER_BUTTON1 or ANSWER_BUTTON2 and calls close(), which removes the layout and
 * passes mAnswer to SOnWindowClosed. When no buttons are configured, a tap on the prompt's root
 * closes it with ANSWER_NONE.
 */
package com.velsadex.slib.widget;

import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;

import java.util.Arrays;

public class SPromptWindow {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPromptWindow";
    private static void log(String msg) {
        if(DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * Values handed to onClosed; ANSWER_NONE is reported for a root tap or a direct close() call.
     */
    public static final int ANSWER_NONE = 0;
    public static final int ANSWER_BUTTON1 = 1;
    public static final int ANSWER_BUTTON2 = 2;

    /**
     * Pixel sizes are computed once, when the class is loaded.
     */
    private static final int BG_STROKE_WIDTH = SScreen.dp2Px(1f);
    private static final int BTN_STROKE_WIDTH = SScreen.dp2Px(.5f);

    private static final int TEXT_SOLO_HEIGHT = SScreen.dp2Px(45f);
    private static final int TEXT_TITLE_HEIGHT = SScreen.dp2Px(25f);
    private static final int TEXT_DESC_HEIGHT = SScreen.dp2Px(37.5f);

    /**
     * doSetup treats any type other than BUTTON_DIMMED as highlighted.
     */
    public static final int BUTTON_HIGHLIGHT = 0;
    public static final int BUTTON_DIMMED = 1;

    /**
     * Index into LAYOUT_RES_ID; open() clamps a negative value to 0 and a value of 2 or more to
     * TYPE_VERTICAL.
     */
    public static final int TYPE_SIMPLE = 0;
    public static final int TYPE_VERTICAL = 1;
    private static final int TYPE_MAX = 2;
    private static final int[] LAYOUT_RES_ID = {
            R.layout.slib_lay_prompt_window,
            R.layout.slib_lay_prompt_window_vertical,
    };

    private ViewGroup mOwner;

    private ViewGroup mLayPrompt;
    private RelativeLayout mLayWindow;
    private ImageView mIvPic;
    private TextView mTvTitle;
    private TextView mTvDesc;
    /**
     * Slot 0 reports ANSWER_BUTTON1 and slot 1 reports ANSWER_BUTTON2; mLayAnswers holds the
     * matching panels.
     */
    private final STextButton[] mStvAnswers = new STextButton[2];
    private static final int ANSWER_BUTTON_MAX = 2;
    private final RelativeLayout[] mLayAnswers = new RelativeLayout[2];

    private int mTitleColor;
    private int mDescColor;
    private int mBtnHighlightColor;
    private int mBtnDimmedColor;
    private int mBgColor;
    private int mStrokeColor;
    private int mAnswer;
    private int mType = 0;
    private int mPicResId;

    /**
     * An empty label means that slot is hidden; setupButtons packs non-empty labels from slot 0.
     */
    private final String[] mArrBtns = new String[2];
    private final int[] mArrBtnTypes = new int[2];
    private int mBtnTotal;
    private boolean mShowing;

    public SPromptWindow(ViewGroup owner) {
        init(owner);
    }

    /**
     * The decor view is used as owner, so the prompt is layered over the whole window content.
     */
    public SPromptWindow(SActivityBase act) {
        init((ViewGroup)act.getWindow().getDecorView());
    }

    /**
     * With a null owner, colors stay 0, both labels stay "" and mBtnTotal stays 0; open() then
     * returns early.
     */
    private void init(ViewGroup owner) {
        mOwner = owner;

        mAnswer = ANSWER_NONE;
        mShowing = false;

        mPicResId = 0;

        Arrays.fill(mArrBtns, "");
        if(mOwner != null) {
            mTitleColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptTitleText);
            mDescColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDescText);
            mBtnHighlightColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptHighlightText);
            mBtnDimmedColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDimmedText);
            mBgColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDefaultBg);
            mStrokeColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptBgStroke);

            // Default buttons are a highlighted OK in slot 0 and a dimmed Cancel in slot 1.
            mArrBtns[0] = mOwner.getResources().getString(R.string.slib_ok);
            mArrBtnTypes[0] = BUTTON_HIGHLIGHT;
            mArrBtns[1] = mOwner.getResources().getString(R.string.slib_cancel);
            mArrBtnTypes[1] = BUTTON_DIMMED;
            mBtnTotal = 2;
        }
    }

    /**
     * The description color is not among these values and keeps its resource value.
     */
    public void setupColors(int type, int titleColor, int btnHighlightColor, int btnDimmedColor, int bgColor, int strokeColor) {
        mTitleColor = titleColor;
        mBtnHighlightColor = btnHighlightColor;
        mBtnDimmedColor = btnDimmedColor;
        mBgColor = bgColor;
        mStrokeColor = strokeColor;
    }

    /**
     * Empty labels are skipped and later ones move up. For example, ("", HIGHLIGHT, "Yes", DIMMED)
     * first writes HIGHLIGHT to type slot 0, then overwrites it with DIMMED and stores "Yes" in
     * slot 0. The result is one dimmed button that reports ANSWER_BUTTON1 and an empty slot 1.
     * btnTotal is at most 1 when indexing, so both writes stay in bounds.
     */
    public void setupButtons(String btn1, int btnType1, String btn2, int btnType2) {
        int btnTotal = 0;

        mArrBtnTypes[btnTotal] = btnType1;
        if(btn1 != null && !btn1.isEmpty()) {
            mArrBtns[btnTotal] = btn1;
            btnTotal++;
        }
        mArrBtnTypes[btnTotal] = btnType2;
        if(btn2 != null && !btn2.isEmpty()) {
            mArrBtns[btnTotal] = btn2;
            btnTotal++;
        }
        mBtnTotal = btnTotal;
        for(int i = btnTotal; i < ANSWER_BUTTON_MAX; i++)
            mArrBtns[i] = "";
    }

    /**
     * A value of 0 or less hides the picture and drops the background stroke in doSetup.
     */
    public void setupPic(int resId) {
        mPicResId = resId;
    }

    /**
     * The layout type applies only when a new window is inflated. Calling open again while the
     * prompt is showing reuses the existing layout, so a changed type has no effect until after
     * close().
     */
    public void open(int type, String title, String desc) {
        mAnswer = ANSWER_NONE;
        if(mOwner == null)
            return;
        mShowing = true;

        mType = type;
        if(mType < 0)
            mType = 0;
        if(mType >= TYPE_MAX)
            mType = TYPE_VERTICAL;
        if(mLayWindow == null) {
            mLayWindow = new RelativeLayout(mOwner.getContext());
            mOwner.addView(mLayWindow);
            View.inflate(mOwner.getContext(), LAYOUT_RES_ID[mType], mLayWindow);
            // Setting a listener makes the root clickable, so it consumes taps even when buttons
            // exist; it closes the prompt only when there are none.
            mLayWindow.findViewById(R.id.slib_lay_prompt_window).setOnClickListener(v -> {
                if(mBtnTotal == 0) {
                    mAnswer = ANSWER_NONE;
                    close();
                }
            });
        }

        mLayPrompt = mLayWindow.findViewById(R.id.slib_pmt_lay_prompt);
        mIvPic = mLayWindow.findViewById(R.id.slib_pmt_iv_pic);
        mTvTitle = mLayWindow.findViewById(R.id.slib_pmt_tv_title);
        mTvDesc = mLayWindow.findViewById(R.id.slib_pmt_tv_desc);
        // A missing title or description is set to GONE so the layout collapses around it.
        if(title == null || title.isEmpty()) {
            mTvTitle.setVisibility(View.GONE);
        } else {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setGravity(Gravity.CENTER);
        }
        if(desc == null || desc.isEmpty()) {
            mTvDesc.setVisibility(View.GONE);
        } else {
            mTvDesc.setVisibility(View.VISIBLE);
        }
        mTvTitle.setText(title);
        mTvDesc.setText(desc);
        mStvAnswers[0] = mLayWindow.findViewById(R.id.slib_pmt_stb_answer1);
        mStvAnswers[0].setOnClickListener(v -> {
            mAnswer = ANSWER_BUTTON1;
            close();
        });
        mLayAnswers[0] = mLayWindow.findViewById(R.id.slib_pmt_lay_answer1);
        mStvAnswers[1] = mLayWindow.findViewById(R.id.slib_pmt_stb_answer2);
        mStvAnswers[1].setOnClickListener(v -> {
            mAnswer = ANSWER_BUTTON2;
            close();
        });
        mLayAnswers[1] = mLayWindow.findViewById(R.id.slib_pmt_lay_answer2);

        mLayWindow.setVisibility(View.VISIBLE);
        // Raises the prompt above owner children that were added after it.
        mLayWindow.bringToFront();

        doSetup();

        mLayoutPending = mLayPrompt.getHeight() > 0 ? false : true;
        mLayPrompt.addOnLayoutChangeListener((view, l, t, r, b, oldl, oldt, oldr, oldb) -> {
            if(mLayoutPending && mLayPrompt.getHeight() > 0) {
                mLayoutPending = false;
            }
        });
    }

    private boolean mLayoutPending = true;
    /**
     * Needs the views that open() has just looked up. The prompt background must be a
     * GradientDrawable, or the cast throws.
     */
    private void doSetup() {
        mTvTitle.setTextColor(mTitleColor);
        mTvDesc.setTextColor(mDescColor);
        // Every label first gets the highlight color; the loop below overrides it for visible
        // buttons.
        for(STextButton stb : mStvAnswers)
            stb.setTextColor(mBtnHighlightColor);

        GradientDrawable background = (GradientDrawable)mLayPrompt.getBackground();
        background.setColor(mBgColor);
        // The outline is drawn only when a picture is shown.
        if(mPicResId > 0) {
            mIvPic.setImageResource(mPicResId);
            mIvPic.setVisibility(View.VISIBLE);
            background.setStroke(BG_STROKE_WIDTH, mStrokeColor);
        } else {
            mIvPic.setVisibility(View.INVISIBLE);
            background.setStroke(0, mStrokeColor);
        }
        mLayPrompt.setBackground(background);

        for(int i = 0; i < ANSWER_BUTTON_MAX; i++) {
            if(mArrBtns[i].isEmpty()) {
                mStvAnswers[i].setVisibility(View.GONE);
                if(mLayAnswers[i] != null)
                    mLayAnswers[i].setVisibility(View.GONE);
            } else {
                int btnType = mArrBtnTypes[i] == BUTTON_DIMMED ? BUTTON_DIMMED : BUTTON_HIGHLIGHT;
                mStvAnswers[i].setText(mArrBtns[i]);
                if(btnType == BUTTON_HIGHLIGHT) {
                    // In the vertical type, label colors come from resources and ignore
                    // setupColors. A highlighted button with a panel is then overridden again to
                    // mBgColor.
                    if(mType == TYPE_VERTICAL)
                        mStvAnswers[i].setTextColor(ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptHighlightText));
                    else
                        mStvAnswers[i].setTextColor(mBtnHighlightColor);
                } else {
                    if(mType == TYPE_VERTICAL)
                        mStvAnswers[i].setTextColor(ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDimmedText));
                    else
                        mStvAnswers[i].setTextColor(mBtnDimmedColor);
                }
                mStvAnswers[i].setVisibility(View.VISIBLE);
                // Not every layout has answer panels, so labels are still styled when a panel is
                // missing.
                if(mLayAnswers[i] != null) {
                    mLayAnswers[i].setVisibility(View.VISIBLE);

                    // mutate() gives each panel its own colors; the two share one drawable state.
                    GradientDrawable btnBg = (GradientDrawable)mLayAnswers[i].getBackground().mutate();
                    if(btnType == BUTTON_HIGHLIGHT) {
                        // Its label then takes the window background color, so it stays readable.
                        mStvAnswers[i].setTextColor(mBgColor);
                        btnBg.setColor(mBtnHighlightColor);
                        btnBg.setStroke(BTN_STROKE_WIDTH, mBtnHighlightColor);
                    } else {
                        // A dimmed panel is filled with the window color and outlined in the
                        // dimmed color, and its label keeps the dimmed color.
                        btnBg.setColor(mBgColor);
                        btnBg.setStroke(BTN_STROKE_WIDTH, mBtnDimmedColor);
                    }
                    mLayAnswers[i].setBackground(btnBg);
                }
            }
        }
    }

    /**
     * Clears mShowing even when no window is attached. The callback fires only after the layout
     * has been removed and mLayWindow cleared, so it may call open() again for a fresh window.
     */
    public void close() {
        mShowing = false;
        if(mOwner == null || mLayWindow == null)
            return;

        mLayWindow.setVisibility(View.GONE);
        mOwner.removeView(mLayWindow);
        mLayWindow = null;
        if(mOnWindowClosed != null)
            mOnWindowClosed.onClosed(mAnswer);
    }

    /**
     * True from open() until close(), but open() with a null owner leaves it false.
     */
    public boolean isShowing() {
        return mShowing;
    }

    private SOnWindowClosed mOnWindowClosed;
    public void setOnWindowClosed(SOnWindowClosed onWindowClosed) {
        mOnWindowClosed = onWindowClosed;
    }
}
