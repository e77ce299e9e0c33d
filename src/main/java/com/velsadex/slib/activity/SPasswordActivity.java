/*
 * Password gate started for a result through SActivityBase's callback form of
 * startActivityForResult. The result is preset to the cancel code, and only an exact match with
 * the stored password replaces it with RESULT_CODE_OK before finishing.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SConfigsBase;

/**
 * Asks for the app's password. The right password answers RESULT_CODE_OK; leaving answers
 * RESULT_CODE_SPX_PASSWORD_CANCEL, which closes the activities that asked.
 */
public class SPasswordActivity extends SActivityBase implements SIgnoreResumeCheck {

    public static void startCheckPassword(SActivityBase activity, SResultCallback callback) {
        activity.startActivityForResult(new Intent(activity, SPasswordActivity.class), callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place while SActivityBase.onCreate
        // runs.
        isPasswordActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_password);
        // Preset so that every way of leaving except a correct password reports cancel, including
        // the back button and system back.
        setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);

        EditText etPassword = findViewById(R.id.slib_pwd_et_input);
        TextView tvMessage = findViewById(R.id.slib_pwd_tv_msg);
        findViewById(R.id.slib_pwd_sib_back).setOnClickListener(v -> finishNow());
        findViewById(R.id.slib_pwd_stb_ok).setOnClickListener(v -> {
            if (etPassword.getText().toString().equals(SConfigsBase.getPassword())) {
                setResult(RESULT_CODE_OK);
                finishNow();
            } else {
                // A wrong entry clears the field and shows the message, and the screen stays open
                // for another try.
                etPassword.setText("");
                tvMessage.setText(R.string.slib_password_wrong);
            }
        });
    }
}
