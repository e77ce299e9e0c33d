/*
 * Shows a privacy settings screen with one recommended-ads switch. Each resume calls update(),
 * which reloads the account and sets the switch side, its enabled state and an optional note.
 * Flipping the switch stores the choice both in SConfigsBase and in the SAdController instance,
 * and turning it on also asks for ads permission again. The back button finishes with a cancel
 * result.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.SImageSwitcher;

public class SPrivacySetActivity extends SActivityBase implements SIgnoreResumeCheck {
    static final boolean DEBUG = false;
    private static final String TAG = "SPrivacySetActivity";

    private static void log(String msg) {}


    /**
     * A null activity is ignored and nothing is started.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null)
            activity.startActivityForResult(new Intent(activity, SPrivacySetActivity.class), null);
    }


    private void update() {
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        // A temporary VIP counts the same as a full VIP for everything below.
        boolean isVIP = userAcc.isVip() || userAcc.isTempVip();

        // VIP users always see the switch off, whatever the stored preference is.
        boolean ads_on = !isVIP && SAdController.getInstance().isRecommendedAdsOn();

        SImageSwitcher isRecAds = findViewById(R.id.slib_psa_sis_rec_ads);
        if (ads_on) isRecAds.setToSideB();
        else isRecAds.setToSideA();

        int note_res = 0;
        boolean is_enabled = true;
        TextView recAdsNote = findViewById(R.id.slib_psa_tv_rec_ads_note);
        // The forced-off check comes first, so a VIP user whose option is also forced off gets the
        // forced-off note, not the VIP note.
        if (SAdController.getInstance().forceRecommendedAdsOptionOff()) {
            note_res = R.string.recommended_ads_off_pmt_note;
            is_enabled = false;
        } else if (isVIP) {
            note_res = R.string.recommended_ads_off_vip_note;
            is_enabled = false;
        }
        // A note of 0 means neither case applied, so the note is hidden and the switch stays
        // enabled.
        if (note_res == 0) {
            recAdsNote.setVisibility(View.GONE);
        } else {
            recAdsNote.setText(getString(note_res));
            recAdsNote.setVisibility(View.VISIBLE);
        }
        isRecAds.setEnabled(is_enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.passwordProtectLayResId = R.id.slib_psa_lay_password_protect;

        this.overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_privacy_settings);

        findViewById(R.id.slib_psa_sib_back).setOnClickListener(view -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });

        SImageSwitcher isRecAds = findViewById(R.id.slib_psa_sis_rec_ads);
        isRecAds.setOnSideChangedListener(isOnA -> {
            // Side B means on, as in update().
            boolean recommended_ads_on = !isOnA;
            // Both stores are written so the saved configuration and the running ad controller
            // agree.
            SConfigsBase.setRecommendedAdsOn(recommended_ads_on);
            SAdController.getInstance().setRecommendedAdsOn(recommended_ads_on);
            if (recommended_ads_on) {
                // Turning ads on clears the stored asked flag before asking for permission from
                // this activity; turning them off only stores the value.
                SConfigsBase.setAdsPermissionsAsked(false);
                SAdController.getInstance().askPermission(this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        this.overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_right);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Running update() on every resume picks up VIP or ad-option changes made while the screen
        // was in the background.
        update();
    }
}
