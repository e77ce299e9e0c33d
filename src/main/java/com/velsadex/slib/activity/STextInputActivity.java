/*
 * Runs a full-screen text editor for a result. startActivityForResult packs the title, initial
 * text, hint, length cap and multi-line flag into extras, and parseIntentExtra applies them to the
 * editor. The done button returns the editor text under EXTRA_TEXT_INPUT_RESULT with
 * RESULT_CODE_OK, while any other exit reports RESULT_CODE_CANCEL, which onCreate presets. When a
 * cap is set, a counter label is updated on every text change.
 */
package com.velsadex.slib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.STextEditor;

import java.util.Objects;

public class STextInputActivity extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "STextInputActivity";

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_CONTENT = "EXTRA_CONTENT";
    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_MAX_LENGTH = "EXTRA_MAX_LENGTH";
    private static final String EXTRA_MULTI_LINE = "EXTRA_MULTI_LINE";

    public static final String EXTRA_TEXT_INPUT_RESULT = "EXTRA_TEXT_INPUT_RESULT";

    private STextEditor mSteText;
    private TextView mTvTitle;
    private TextView mTvCount;

    /**
     * A value of 0 or less means no cap: no length filter is installed and the counter label is
     * never updated.
     */
    private int mMaxLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_tia_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_text_input);

        mTvTitle = findViewById(R.id.slib_tia_tv_title);

        mSteText = findViewById(R.id.slib_tia_ste_text_input);
        mSteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Also fires on programmatic changes, including setText in parseIntentExtra and
                // the truncation inside updateCount.
                updateCount();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mTvCount = findViewById(R.id.slib_tia_tv_count);

        findViewById(R.id.slib_tia_sib_back).setOnClickListener(v -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });
        findViewById(R.id.slib_tia_sib_done).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_TEXT_INPUT_RESULT, Objects.requireNonNull(mSteText.getText()).toString());
            setResult(RESULT_CODE_OK, intent);
            finish();
        });

        // Presetting cancel makes system back, or any finish other than done, report
        // RESULT_CODE_CANCEL.
        setResult(RESULT_CODE_CANCEL);

        parseIntentExtra();
    }

    @Override
    public void onResume() {
        super.onResume();

        mSteText.open(this);
    }

    private void parseIntentExtra() {
        // Without extras nothing is applied: the title stays unset, there is no cap, and the
        // editor keeps its layout settings.
        Bundle mBundle = getIntent().getExtras();

        if(mBundle != null) {
            String title = mBundle.getString(EXTRA_TITLE, "");
            String text = mBundle.getString(EXTRA_CONTENT, "");
            String hint = mBundle.getString(EXTRA_HINT, "");
            mMaxLength = mBundle.getInt(EXTRA_MAX_LENGTH, 0);

            if(mMaxLength > 0) {
                // The filter is installed before setText, so the initial content is also held to
                // the cap, not only typed or pasted input.
                mSteText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mMaxLength)});
            }
            mTvTitle.setText(title);
            mSteText.setText(text);
            mSteText.setHint(hint);

            boolean isMultiLine = mBundle.getBoolean(EXTRA_MULTI_LINE);
            // Multi-line mode shows between 1 and 4 lines; single-line mode uses the plain text
            // input type.
            if(isMultiLine) {
                mSteText.setMinLines(1);
                mSteText.setMaxLines(4);
                mSteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                mSteText.setSingleLine();
                mSteText.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // Shows the starting count, e.g. "(5/20)" for a five-character initial text with a cap
            // of 20.
            updateCount();
        }
    }

    private void updateCount() {
        if(mMaxLength > 0) {
            String text = Objects.requireNonNull(mSteText.getText()).toString();
            int currentLength = text.length();

            // setText here re-enters updateCount through onTextChanged, and the second pass finds
            // the length equal to the cap, so it stops. For example, with a cap of 10 and 12
            // characters, the text is cut to 10 and the label shows "(10/10)".
            if (currentLength > mMaxLength) {
                text = text.substring(0, mMaxLength);
                mSteText.setText(text);
            }
            String count = "(" + text.length() + "/" + mMaxLength + ")";
            mTvCount.setText(count);
        }
    }

    @Override
    public void onPause() {
        super.onPause();


        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Defaults to multi-line.
     */
    public static void startActivityForResult(Object caller, String title, String content, String hint, int maxLength, SResultCallback callback) {
        startActivityForResult(caller, title, content, hint, maxLength, true, callback);
    }

    public static void startActivityForResult(Object caller, String title, String content, String hint, int maxLength, boolean isMultiLine, SResultCallback callback) {
        // A caller that is neither an SActivityBase nor an SDialogBase is ignored, and its
        // callback is never called.
        if(caller instanceof SActivityBase || caller instanceof SDialogBase) {
            boolean isActivity = caller instanceof SActivityBase;
            Context context = isActivity ? (SActivityBase)caller : ((SDialogBase)caller).getContext();
            Intent intent = new Intent(context, STextInputActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_CONTENT, content);
            intent.putExtra(EXTRA_HINT, hint);
            intent.putExtra(EXTRA_MAX_LENGTH, maxLength);
            intent.putExtra(EXTRA_MULTI_LINE, isMultiLine);
            // Only activity callers get the fade transition; dialog callers start through the
            // dialog's own startActivityForResult.
            if(isActivity) {
                SActivityBase activity = (SActivityBase)caller;
                activity.startActivityForResult(intent, callback);
                activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
            } else {
                SDialogBase dialog = (SDialogBase)caller;
                dialog.startActivityForResult(intent, callback);
            }
        }
    }

    private static void log(String msg) {
    }
}
