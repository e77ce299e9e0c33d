/*
 * Account information screen: onCreate loads the locally stored SUserAcc, starts a server refresh,
 * and finishes at once if the account is empty, otherwise wires the row click handlers and the
 * membership bar. update() reloads the account and repaints every row and the membership bar; it
 * runs on resume, after the server refresh and after each edit. Nickname, gender, birthday and
 * signature edits write into mUserAcc, save it locally, push it with SLoginApi.setUserInfo and
 * repaint, while the avatar goes through a gallery clip and an upload guarded by a waiting window
 * and a result tip. Logout calls SLoginApi.logout, shows a waiting window and finishes the screen
 * 100 ms later through a handler that onDestroy cancels.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SBuyMemberDlg;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.dialog.SGenderSelDlg;
import com.velsadex.slib.dialog.SJoinMemberDlg;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.SImageView;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

import java.util.Locale;

public class SAccInfoActivity extends SActivityBase implements SAdController.SNoAds {
    private static final String TAG = "SAccInfoActivity";
    private static final boolean DEBUG = false;

    /**
     * Maximum lengths handed to STextInputActivity for the nickname and signature editors.
     */
    private static final int NICKNAME_LEN_MAX = 20;
    private static final int SIGNATURE_LEN_MAX = 120;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    /**
     * Assigned in ambInit; stays null when onCreate finishes early, which is why ambCloseBubble
     * checks it.
     */
    private SMemberInfoBubble mMib;
    /**
     * One instance for the screen's lifetime, reloaded from storage in onCreate, update and
     * openBuyMemberDlg so it reflects changes made elsewhere.
     */
    private final SUserAcc mUserAcc;

    private static void log(String log) {
    }

    public SAccInfoActivity() {
        mUserAcc = new SUserAcc();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_aia_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_acc_info);

        mUserAcc.load();

        ViewGroup vg = findViewById(R.id.slib_aia_lay_frame);
        mWaitingWindow = new SWaitingWindow(vg, 1);
        mTipView = findViewById(R.id.slib_aia_stv_avatar);

        // The server refresh is started before the empty-account check; its onDone repaints
        // through update().
        updateInfo();
        // An empty account finishes without listeners or ambInit, so mMib remains null.
        if (mUserAcc.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_aia_sib_back).setOnClickListener(v -> finish());

        // Rows whose isSi flag is set keep a listener that only closes the bubble; update hides
        // their arrows to match.
        findViewById(R.id.slib_aia_lay_avatar).setOnClickListener(v -> {
            ambCloseBubble();
            if (!mUserAcc.isSiAvatar()) {
                setAvatar();
            }
        });

        findViewById(R.id.slib_aia_lay_nickname).setOnClickListener(v -> {
            ambCloseBubble();
            if (!mUserAcc.isSiUname()) {
                setNickname();
            }
        });

        findViewById(R.id.slib_aia_lay_gender).setOnClickListener(v -> {
            ambCloseBubble();
            if (!mUserAcc.isSiGender()) {
                setGender();
            }
        });

        // Birthday and signature have no isSi guard and are always editable.
        findViewById(R.id.slib_aia_lay_birthday).setOnClickListener(v -> setBirthday());

        findViewById(R.id.slib_aia_lay_signature).setOnClickListener(v -> setSignature());

        findViewById(R.id.slib_aia_lay_security_center).setOnClickListener(v -> enterSecurityCenter());

        findViewById(R.id.slib_aia_stb_logout).setOnClickListener(v -> logout());

        ambInit();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // Repaints from storage each time the screen returns to the foreground.
        update();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        mTipView.release();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        // Cancels a pending delayed finish from logout so it does not run after destruction.
        ambCloseBubble();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Each text row falls back to a placeholder string in the minor color when its value is null
     * or empty, and uses the major color otherwise.
     */
    private void update() {
        mUserAcc.load();

        ImageView iv = findViewById(R.id.slib_aia_iv_avatar);
        mUserAcc.showAvatarImage(iv);
        iv = findViewById(R.id.slib_aia_iv_avatar_arrow);
        if (mUserAcc.isSiAvatar()) {
            iv.setVisibility(View.INVISIBLE);
        } else {
            iv.setVisibility(View.VISIBLE);
        }

        TextView tv = findViewById(R.id.slib_aia_tv_nickname);
        String nameStr = mUserAcc.getUname();
        int defColor;
        if (nameStr == null || nameStr.isEmpty()) {
            nameStr = getString(R.string.slib_set_nickname);
            defColor = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else {
            defColor = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tv.setTextColor(defColor);
        tv.setText(nameStr);
        iv = findViewById(R.id.slib_aia_iv_nickname_arrow);
        if (mUserAcc.isSiUname()) {
            iv.setVisibility(View.INVISIBLE);
        } else {
            iv.setVisibility(View.VISIBLE);
        }

        tv = findViewById(R.id.slib_aia_tv_gender);
        tv.setText(mUserAcc.getGender(this));
        iv = findViewById(R.id.slib_aia_iv_gender_arrow);
        if (mUserAcc.isSiGender()) {
            iv.setVisibility(View.INVISIBLE);
        } else {
            iv.setVisibility(View.VISIBLE);
        }

        tv = findViewById(R.id.slib_aia_tv_birthday);
        nameStr = mUserAcc.getBirthday();
        if (nameStr == null || nameStr.isEmpty()) {
            nameStr = getString(R.string.slib_not_set);
            defColor = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else {
            defColor = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tv.setTextColor(defColor);
        tv.setText(nameStr);

        tv = findViewById(R.id.slib_aia_tv_signature);
        nameStr = mUserAcc.signature;
        if (nameStr == null || nameStr.isEmpty()) {
            nameStr = getString(R.string.slib_set_signature);
            defColor = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else {
            defColor = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tv.setTextColor(defColor);
        tv.setText(nameStr);

        ambUpdate();
    }

    private void ambInit() {
        View line = findViewById(R.id.slib_aia_v_membership_line);
        View membership = findViewById(R.id.slib_aia_v_membership);
        View membershipLay = findViewById(R.id.slib_aia_lay_membership);
        // With payments available the membership row is shown and the plain separator hidden;
        // otherwise the reverse. Listeners are attached in both cases.
        if (SPayController.getInstance().available()) {
            line.setVisibility(View.GONE);
            membership.setVisibility(View.VISIBLE);
            membershipLay.setVisibility(View.VISIBLE);
        } else {
            line.setVisibility(View.VISIBLE);
            membership.setVisibility(View.GONE);
            membershipLay.setVisibility(View.GONE);
        }

        membershipLay.setOnClickListener(v -> ambBarClick());
        findViewById(R.id.slib_aia_stb_amb_btn).setOnClickListener(v -> ambBtnClick());

        mMib = findViewById(R.id.slib_aia_mib_info);
        ambCloseBubble();
    }

    /**
     * Picks logo, status text and button label from getVipType: "temp" shows the video logo with a
     * renew button; "vip" shows the coloured VIP logo with either the expired text or the day
     * count; anything else shows a grayscale logo with a join button and says either not a member
     * or expired, depending on vipNotMemberYet.
     */
    private void ambUpdate() {
        final SImageView siv = findViewById(R.id.slib_aia_siv_amb_logo);
        final TextView tvMsg = findViewById(R.id.slib_aia_tv_amb_msg);
        final TextView stbBtn = findViewById(R.id.slib_aia_stb_amb_btn);
        String typeStr = mUserAcc.getVipType();
        String statusStr;
        int resBtn;
        if (typeStr != null && typeStr.equals("temp")) {
            siv.setImageResource(R.drawable.img_watch_video);
            siv.setGrayscaleMode(false);
            resBtn = R.string.slib_amb_renew;
            statusStr = getString(R.string.slib_pay_temp_member);
        } else if (typeStr != null && typeStr.equals("vip")) {
            siv.setImageResource(R.drawable.img_vip);
            siv.setGrayscaleMode(false);
            resBtn = R.string.slib_amb_renew;
            if (mUserAcc.vipExpired()) {
                statusStr = getString(R.string.slib_amb_member_expired);
            } else {
                statusStr = getString(R.string.slib_amb_member_days);
                // The "X" placeholder is replaced by vipDays formatted in the default locale, e.g.
                // 6 gives "6".
                statusStr = statusStr.replace("X", String.format(Locale.getDefault(), "%d", mUserAcc.vipDays()));
            }
        } else {
            siv.setImageResource(R.drawable.img_vip);
            siv.setGrayscaleMode(true);
            resBtn = R.string.slib_amb_join;
            if (mUserAcc.vipNotMemberYet()) {
                statusStr = getString(R.string.slib_amb_not_member);
            } else {
                statusStr = getString(R.string.slib_amb_member_expired);
            }
        }

        // Donor status is prefixed with " · " as separator and combines with any membership state.
        if (mUserAcc.isDonor()) {
            statusStr = getString(R.string.slib_amb_donor) + " · " + statusStr;
        }

        tvMsg.setText(statusStr);
        stbBtn.setText(getString(resBtn));
    }

    /**
     * Only current VIPs get the info bubble; everyone else is taken to a purchase dialog.
     */
    private void ambBarClick() {
        if (mUserAcc.isVip()) {
            ambToggleBubble();
        } else {
            openBuyMemberDlg();
        }
    }

    private void ambBtnClick() {
        openBuyMemberDlg();
    }

    private void openBuyMemberDlg() {
        ambCloseBubble();
        // Reloaded so the dialog choice uses the newest stored membership.
        mUserAcc.load();
        String typeStr = mUserAcc.getVipType();
        if (typeStr != null && typeStr.equals("vip")) {
            // Existing "vip" members get the buy dialog, which repaints only when a purchase was
            // made; others get the join dialog for the annual plan, which calls update when done.
            SBuyMemberDlg.showDialog(this, bought -> {
                if (bought) {
                    update();
                }
            });
        } else {
            SJoinMemberDlg.showDialog(this, SJoinMemberDlg.ActType.ANNUAL_MEMBER, this::update);
        }
    }

    private void ambToggleBubble() {
        if (mMib.isShowing()) {
            ambCloseBubble();
        } else {
            ambOpenBubble();
        }
    }

    /**
     * The bubble is anchored to the bubble layout and filled from mUserAcc.
     */
    private void ambOpenBubble() {
        if (!mMib.isShowing()) {
            View anchor = findViewById(R.id.slib_aia_lay_bubble);
            mMib.show(mUserAcc, anchor);
        }
    }

    private void ambCloseBubble() {
        // The bubble is not set up when onCreate finishes early for an empty account.
        if (mMib != null) {
            mMib.hide();
        }
    }

    /**
     * Errors are ignored, so the screen keeps showing the locally stored data.
     */
    private void updateInfo() {
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String json) {
                update();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    public void selectImage() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the system picker to images that can
        // be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, (resultCode, data) -> {
            if (resultCode == RESULT_OK && data != null) {
                data.getData();
            }
        });
    }

    private void setAvatar() {
        // The gallery returns the path of the clipped image as EXTRA_RESULT_CLIP, which is handed
        // to uploadAvatar.
        SGalleryActivity.startActivityForResult(
                this,
                0,
                "_av",
                2, 0f, 0f, 256f,
                getString(R.string.slib_avatar_clip_note),
                (resultCode, data) -> {
                    // Only RESULT_CODE_OK with data carries the clip path.
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        String clipPath = data.getStringExtra("EXTRA_RESULT_CLIP");
                        log("clipPath: " + clipPath);

                        uploadAvatar(clipPath);
                    }
                });
    }

    private void setNickname() {
        STextInputActivity.startActivityForResult(
                this,
                getString(R.string.slib_nickname),
                mUserAcc.uname,
                getString(R.string.slib_set_nickname),
                NICKNAME_LEN_MAX,
                false,
                (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        // A missing extra yields null, which update then shows as the placeholder
                        // nickname.
                        mUserAcc.uname = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                        mUserAcc.save();

                        SLoginApi.setUserInfo(SAccInfoActivity.this, mUserAcc);

                        update();
                    }
                });
    }

    private void setGender() {
        SGenderSelDlg.showDialog(this, mUserAcc.gender,
                sel -> {
                    mUserAcc.gender = sel;
                    mUserAcc.save();

                    SLoginApi.setUserInfo(SAccInfoActivity.this, mUserAcc);

                    update();
                });
    }

    private void setBirthday() {
        ambCloseBubble();

        final String previous;
        // With no stored birthday (zero or less) the picker opens at 2000-01-01.
        if (mUserAcc == null || mUserAcc.birthday <= 0) {
            previous = "2000-01-01";
        } else {
            previous = mUserAcc.getBirthday();
        }
        final String earliest = null;
        final String latest = null;
        SDatePicker.showDialog(this, previous, earliest, latest, (year, month, day) -> {
            if (mUserAcc != null) {
                mUserAcc.setBirthday(year, month, day);
                mUserAcc.save();

                SLoginApi.setUserInfo(SAccInfoActivity.this, mUserAcc);

                update();
            }
        });
    }

    private void setSignature() {
        ambCloseBubble();
        STextInputActivity.startActivityForResult(
                this,
                getString(R.string.slib_signature),
                mUserAcc.signature,
                getString(R.string.slib_set_signature),
                SIGNATURE_LEN_MAX,
                false,
                (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        // A missing extra yields null, which update shows as the placeholder
                        // signature.
                        mUserAcc.signature = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                        mUserAcc.save();

                        SLoginApi.setUserInfo(SAccInfoActivity.this, mUserAcc);

                        update();
                    }
                });
    }

    private void enterSecurityCenter() {
        ambCloseBubble();
        SSecurityCenterActivity.startActivityForResult(this, (resultCode, data) -> {
            // RESULT_CODE_CONFIRMED from the security center closes this screen as well.
            if (resultCode == RESULT_CODE_CONFIRMED) {
                finish();
            }
        });
    }

    /**
     * The request is started first and the waiting window opened after; both outcomes close it
     * through uploadAvatarEnd.
     */
    private void uploadAvatar(final String clipPath) {
        SLoginApi.uploadAvatar(SAccInfoActivity.this, mUserAcc, clipPath, new SLoginApi.EventHandler() {
            @Override
            public void onDone(final String avatar) {
                // A null or empty avatar result counts as a failed upload.
                if (avatar == null || avatar.isEmpty()) {
                    uploadAvatarEnd(true);
                } else {
                    // Repaints with the new avatar before closing the waiting window and showing
                    // the success tip.
                    update();
                    uploadAvatarEnd(false);
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMsg) {
                uploadAvatarEnd(true);
            }
        });

        String note = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, note);
    }

    /**
     * Closes the waiting window and shows a coloured tip for success or failure.
     */
    private void uploadAvatarEnd(final boolean failed) {
        mWaitingWindow.close();

        final int resColor;
        final String tipText;
        if (failed) {
            resColor = R.color.colorFailed;
            tipText = getString(R.string.slib_upload_avatar_failed);
        } else {
            resColor = R.color.colorSucceeded;
            tipText = getString(R.string.slib_upload_avatar_succeeded);
        }
        mTipView.setTextColor(ContextCompat.getColor(this, resColor));
        mTipView.setText(tipText);
        mTipView.show(1, 2000);
    }

    /**
     * Any earlier pending finish is removed first, so only one delayed finish is scheduled; the
     * screen closes 100 ms after the logout call is made.
     */
    private void logout() {
        ambCloseBubble();
        SLoginApi.logout(this);
        String note = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, note);

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnable, 100);
    }

    /**
     * Non-null only while a delayed finish is pending; the runnable clears it before finishing,
     * and onDestroy removes the callback.
     */
    private SHandler mHandler;
    private final Runnable mRunnable = () -> {
        mHandler = null;
        finish();
    };

    /**
     * A null activity is ignored; the screen is started with no result callback and slides in from
     * the right.
     */
    public static void startActivityForResult(final SActivityBase activity) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, SAccInfoActivity.class);
        activity.startActivityForResult(intent, null);
        activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
    }

    /**
     * Always true for this screen.
     */
    @Override
    public boolean eligible() {
        return true;
    }
}
