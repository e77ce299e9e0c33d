/*
 * Runs the login screen, which offers email and password login plus Google and WeChat sign-in, and
 * hands a result string back to the caller under EXTRA_LOGIN_RESULT. startActivityForResult opens
 * it, and its callback passes the result on. Email login goes straight to SLoginApi.login. The
 * social paths end in signIn, which reloads the shared mUserAcc and passes it to SLoginApi.signIn.
 * For WeChat, onResume also polls the stored account every 500 ms while its type is "wx", waiting
 * for a non-empty siid before calling mWx.checkStatus. mHandler is non-null only while such a poll
 * is pending.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SLoginActivity extends SActivityBase implements SAdController.SNoAds {
    private final static boolean DEBUG = false;

    private static final String TAG = "SLoginActivity";
    static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";

    /**
     * Tick length and tick budget combine into the poll limit. The first run comes 500 ms after
     * onResume with mTickCount 0, and the 21st run, at about 10.5 s, finds 20 and times out.
     */
    private static final int CHK_STATUS_TICK_TIME = 500; //ms
    private static final int CHK_STATUS_TIMEOUT = 20; //ticks

    /**
     * Reloaded with load() before every read, so values stored elsewhere between calls, such as a
     * siid appearing, are picked up.
     */
    private final SUserAcc mUserAcc = new SUserAcc();
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    private SWechat mWx;

    private SHandler mHandler; //only for check status
    private int mTickCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_login_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_login);

        mWx = SWechat.getInstance();
        mWx.setEventHandler(new SWechat.EventHandler() {
            @Override
            public void onLoggedIn() {
                signIn();
            }

            @Override
            public void onError(String errCode, String msg) {
                // Error codes other than "not_install" and "error" are ignored without any
                // message.
                if (errCode.equals("not_install")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_not_install_wx, msg);
                } else if (errCode.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, msg);
                }
            }
        });

        ViewGroup layFrame = findViewById(R.id.slib_login_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_login_stv_err);

        findViewById(R.id.slib_login_sib_back).setOnClickListener(v -> finish());

        findViewById(R.id.slib_login_stb_register).setOnClickListener(v ->
                SRegisterActivity.startActivityForResult(this, (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        String email = data.getStringExtra("EXTRA_REGISTER_EMAIL");
                        if (email != null) {
                            ((EditText) findViewById(R.id.slib_login_ste_email)).setText(email);
                        }
                    }
                }));

        findViewById(R.id.slib_login_stb_login).setOnClickListener(v -> login());

        // This checkbox gates only the email login button; the second checkbox below gates the
        // Google and WeChat buttons. Both start unchecked, so every login action starts disabled.
        CheckBox cb = findViewById(R.id.slib_login_cb_read_policy);
        cb.setChecked(false);
        cb.setOnClickListener(v -> setLoginBtnEnabled(((CheckBox) v).isChecked()));
        setLoginBtnEnabled(false);

        findViewById(R.id.slib_login_stb_read_policy).setOnClickListener(v ->
                startActivity(new Intent(this, STermsOfUseActivity.class)));

        findViewById(R.id.slib_login_stb_forget).setOnClickListener(v ->
                SFindPasswordActivity.startActivityForResult(this,
                        ((EditText) findViewById(R.id.slib_login_ste_email)).getText().toString()));

        cb = findViewById(R.id.slib_login_cb_policy);
        cb.setChecked(false);
        cb.setOnClickListener(v -> setBtnEnabled(((CheckBox) v).isChecked()));
        setBtnEnabled(false);

        findViewById(R.id.slib_login_sib_google).setOnClickListener(v -> tryGoogleLogin());
        findViewById(R.id.slib_login_sib_wechat).setOnClickListener(v -> tryWechatLogin());

        findViewById(R.id.slib_login_stb_policy).setOnClickListener(v ->
                startActivity(new Intent(this, STermsOfUseActivity.class)));

        ViewGroup laySignInTitle = findViewById(R.id.slib_login_lay_sign_in_title);
        View laySignIn = findViewById(R.id.slib_login_lay_sign_in);
        View layPolicy = findViewById(R.id.slib_login_lay_policy);
        // The social sign-in title, buttons and policy rows are shown or hidden together,
        // depending on whether WeChat reports itself available.
        if (mWx.available()) {
            laySignInTitle.setVisibility(View.VISIBLE);
            laySignIn.setVisibility(View.VISIBLE);
            layPolicy.setVisibility(View.VISIBLE);
        } else {
            laySignInTitle.setVisibility(View.GONE);
            laySignIn.setVisibility(View.GONE);
            layPolicy.setVisibility(View.GONE);
        }

        // Defaults to cancel, so leaving by the back button or any other path reports cancel; only
        // the onDone handlers replace it with OK.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onStart() {
        if (DEBUG) log("onStart");
        super.onStart();

        SGoogle.onStart(this);
    }

    @Override
    public void onResume() {
        if (DEBUG) log("onResume");
        super.onResume();

        mUserAcc.load();
        if (DEBUG) log("mUserAcc.type " + mUserAcc.type);
        // The tick count restarts on every resume. A poll cut short by onPause therefore gets a
        // full new budget if the stored type is still "wx".
        mTickCount = 0;
        // A stored type of "wx" marks a WeChat sign-in still in progress, so polling starts and
        // the waiting window covers the screen until it resolves.
        if (mUserAcc.type.equals("wx")) {
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
            mWaitingWindow.open(this, getString(R.string.slib_logining));
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen closes the waiting window and cancels any pending poll; nulling
        // mHandler also marks that no poll is active.
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableCheckStatus);
            mHandler = null;
        }
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null) {
            mTipView.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setLoginBtnEnabled(boolean enabled) {
        View stb = findViewById(R.id.slib_login_stb_login);
        stb.setEnabled(enabled);
        if (enabled) {
            stb.setBackgroundResource(R.drawable.xml_login_button);
        } else {
            stb.setBackgroundResource(R.drawable.xml_login_btn_disabled);
        }
    }

    private void setBtnEnabled(boolean enabled) {
        ImageView ivGoogle = findViewById(R.id.slib_login_sib_google);
        ImageView ivWechat = findViewById(R.id.slib_login_sib_wechat);
        if (enabled) {
            ivGoogle.setImageResource(R.drawable.img_login_google);
            // When WeChat is "coming soon", its icon stays grey even while enabled. It remains
            // clickable, so tryWechatLogin can show the coming-soon toast.
            if (mWx.comingSoon()) {
                ivWechat.setImageResource(R.drawable.img_login_wechat_d);
            } else {
                ivWechat.setImageResource(R.drawable.img_login_wechat);
            }
        } else {
            ivGoogle.setImageResource(R.drawable.img_login_google_d);
            ivWechat.setImageResource(R.drawable.img_login_wechat_d);
        }
        ivGoogle.setEnabled(enabled);
        ivWechat.setEnabled(enabled);
    }

    private void login() {
        EditText ste = findViewById(R.id.slib_login_ste_email);
        String email = ste.getText().toString();
        // An empty email or password just moves focus to that field; no message is shown and no
        // request is made.
        if (email.isEmpty()) {
            ste.requestFocus();
            return;
        }

        ste = findViewById(R.id.slib_login_ste_password);
        String pw = ste.getText().toString();
        if (pw.isEmpty()) {
            ste.requestFocus();
            return;
        }
        try {
            // The password is sent only as its MD5 hash. If hashing throws, the attempt is dropped
            // and focus returns to the password field.
            pw = SEncryption.md5(pw);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            ste.requestFocus();
            return;
        }

        SLoginApi.login(SLoginActivity.this, email, pw, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LOGIN_RESULT, result);
                // The result is set before finish so the caller's callback receives OK and the
                // server's result string.
                setResult(RESULT_CODE_OK, intent);
                finish();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String errMsg) {
                mWaitingWindow.close();
                SLoginApi.showError(SLoginActivity.this, mTipView,
                        R.string.slib_login_fail_msg, error + ":" + errMsg);
            }
        });
        // The waiting window opens after the request is issued; both callbacks close it.
        mWaitingWindow.open(this, getString(R.string.slib_logining));
    }

    private void tryGoogleLogin() {
        SGoogle.signIn(SLoginActivity.this, new SGoogle.EventHandler() {
            @Override
            public void onLoggedIn() {
                signIn();
            }

            @Override
            public void onError(String errCode, String msg) {
                // Only the "error" code shows a message; any other code, such as a user cancel,
                // passes silently.
                if (errCode.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_google_sign_in_fail, msg);
                }
            }
        });
    }

    private void tryWechatLogin() {
        if (mWx.comingSoon()) {
            Toast.makeText(this, getString(R.string.slib_coming_soon), Toast.LENGTH_SHORT)
                    .show();
        } else {
            treatNextPopOutAsInternal();
            // The shared account object is passed to WeChat. Completion is detected later, either
            // by the event handler's onLoggedIn or by the status poll started in onResume.
            mWx.signIn(mUserAcc);
        }
    }

    private void signIn() {
        mUserAcc.load();
        SLoginApi.signIn(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LOGIN_RESULT, result);
                setResult(RESULT_CODE_OK, intent);
                finish();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int error, String errMsg) {
                mWaitingWindow.close();
                // getErrorMsgRes returning 0 means no specific message exists for that code, so
                // the generic sign-in failure text is used. The numeric code and server text are
                // appended either way.
                int resId = SLoginApi.getErrorMsgRes(error);
                if (resId == 0) {
                    resId = R.string.slib_sign_in_fail;
                }
                SLoginApi.showError(SLoginActivity.this, mTipView, resId, error + ":" + errMsg);
            }
        });
        mWaitingWindow.open(this, getString(R.string.slib_logining));
    }

    /**
     * Each run reloads the account. While siid is empty it reposts itself until the tick budget
     * runs out; once siid is set it calls checkStatus and stops without reposting.
     */
    private final Runnable mRunnableCheckStatus = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) log("mUserAcc.siid " + mUserAcc.siid);
            mUserAcc.load();
            if (mUserAcc.siid.isEmpty()) {
                if (mTickCount >= CHK_STATUS_TIMEOUT) {
                    mWaitingWindow.close();
                    // Clearing the type and saving it keeps the next onResume from starting
                    // another poll for the abandoned WeChat attempt.
                    mUserAcc.type = "";
                    mUserAcc.save();
                    mTickCount = 0;
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, "TIME OUT");
                    mHandler = null;
                    return;
                } else {
                    mTickCount++;
                }
                // mHandler is not null here, because onPause removes this callback before it nulls
                // the field.
                mHandler.postDelayed(this, CHK_STATUS_TICK_TIME);
            } else {
                // A non-empty siid means WeChat has handed back a session, so checkStatus
                // continues the flow and polling ends.
                mWx.checkStatus(mUserAcc);
                mHandler = null;
            }
        }
    };

    public static void startActivityForResult(SActivityBase activity, SLogin.EventHandler handler) {
        // The static entry point launches this screen and then sets the slide-in transition. A
        // null activity does nothing.
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, SLoginActivity.class), (resultCode, data) -> {
                if (resultCode == RESULT_CODE_OK && data != null) {
                    try {
                        // On a successful login the last params sync timestamp is reset to 0
                        // before the handler gets the result string. Exceptions from either step
                        // are logged and swallowed, and a cancel result never reaches the handler.
                        SConfigsBase.setParamsLastSyncTimestamp(0);
                        String result = data.getStringExtra(EXTRA_LOGIN_RESULT);
                        if (handler != null) handler.onLoggedIn(result);
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                }
            });
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String msg) {
    }

    /**
     * Always returns true for the SNoAds check, whatever the screen's state.
     */
    @Override
    public boolean eligible() {
        return true;
    }
}
