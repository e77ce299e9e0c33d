/*
 * Decides which single message dialog, if any, to show on a check: a promotion fetched from the
 * server, then a rating request, then a QR-code dialog. Each step falls through to the next when
 * its timing or state rules say no. check gates the whole chain on at least one full day since
 * install and fetches the promotion over HTTP. Every path from the reply, including a failed
 * request, enters checkShowPmtDlg. Shown depochs and schedules are kept in SConfigsBase, so the
 * spacing holds across launches.
 */
package com.velsadex.slib.activity;

import android.util.Log;

import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.dialog.SPmtDlg;
import com.velsadex.slib.dialog.SQrCodeDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SPmtInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SNet;

import java.util.HashMap;

class SMsgDlgManager {
    public static final boolean DEBUG = false;
    private static final String TAG = "SMsgDlgManager";

    private static final int PROMOTION_DLG_FIRST = 1;
    private static final int QR_CODE_DLG_FIRST = 2;
    private static final int ASK_SCORE_DLG_FIRST = 3;
    private static final int PROMOTION_DLG_WAIT_DAYS = 3;
    private static final int QR_CODE_DLG_WAIT_DAYS = 30;
    private static final int ASK_SCORE_DLG_WAIT_DAYS = 7;

    private static SMsgDlgManager sMsgDlgManager = null;

    /**
     * The first host passed creates the shared instance; later calls return it unchanged and
     * ignore their host argument.
     */
    public static SMsgDlgManager getInstance(SActivityBase host) {
        if (sMsgDlgManager == null)
            sMsgDlgManager = new SMsgDlgManager(host);
        return sMsgDlgManager;
    }

    private final SActivityBase mHost;

    private SMsgDlgManager(SActivityBase host) {
        mHost = host;
    }

    private static void log(String txt) {
        if (DEBUG) Log.d(TAG, txt);
    }

    private void checkShowQRCodeDlg() {
        int installEpochTime = SConfigsBase.getInitiateTime();
        if (installEpochTime <= 0)
            return;
        int installDepoch = SDateTime.getDepoch(installEpochTime);
        int curDepoch = SDateTime.getDepoch(0);
        // Example: with an install depoch of 50, the dialog can first appear at depoch 52, and
        // after being shown at 52 it will not appear again before 82.
        if (curDepoch < installDepoch + QR_CODE_DLG_FIRST)
            return;
        int lastShownDepoch = SConfigsBase.getShowQrCodeDepoch();
        if (curDepoch < lastShownDepoch + QR_CODE_DLG_WAIT_DAYS) {
            return;
        }
        // The show depoch is stored before the dialog opens, so the 30-day wait counts from the
        // moment the dialog is shown, however it is closed.
        SConfigsBase.setShowQrCodeDepoch(curDepoch);
        SQrCodeDlg.showDialog(mHost);
    }

    private void checkShowPmtDlg(SPmtInfo pmt) {
        // A promotion is skipped once its id has been recorded. onDismiss records the id whether
        // or not the user goes to the market, so a dismissed promotion is not offered again.
        if (pmt == null || pmt.isEmpty() || SConfigsBase.getLastCheckedPromotionId() == pmt.id) {
            checkShowAskScoreDlg();
            return;
        }
        int lastShownDepoch = SConfigsBase.getLastShowPmtDlgDepoch();
        int curDepoch = SDateTime.getDepoch(0);
        // Example: if the last promotion was shown at depoch 100, the next one may appear from
        // depoch 103 on.
        if (curDepoch < lastShownDepoch + PROMOTION_DLG_WAIT_DAYS) {
            checkShowAskScoreDlg();
            return;
        }

        SConfigsBase.setLastShowPmtDlgDepoch(curDepoch);
        SPmtDlg.showDialog(mHost, pmt, new SPmtDlg.EventHandler() {
            @Override
            public void onDismiss(boolean goMarket) {
                if (goMarket) SNet.visitMarketDetail(mHost, pmt.pkg);
                SConfigsBase.setLastCheckedPromotionId(pmt.id);
            }
        });
    }

    private void checkShowAskScoreDlg() {
        if (SConfigsBase.isAlreadyScored()) {
            checkShowQRCodeDlg();
            return;
        }

        int installEpochTime = SConfigsBase.getInitiateTime();
        int curEpochTime = SDateTime.getEpochTime();
        if (installEpochTime <= 0)
            installEpochTime = curEpochTime;
        // Counts whole days since install by integer division; a missing install time counts as
        // now, which gives 0.
        int curDays = (curEpochTime - installEpochTime) / SDateTime.DAY_SECOND;
        // The stored score-check count holds the day, counted from install, on which the next
        // request is due; 0 or less means the default of day 3.
        int askScoreScheduledDays = SConfigsBase.getScoreCheckCount();
        if (askScoreScheduledDays <= 0)
            askScoreScheduledDays = ASK_SCORE_DLG_FIRST;
        if (curDays < askScoreScheduledDays) {
            checkShowQRCodeDlg();
            return;
        }

        SAskScoringDlg.showDialog(mHost, new SAskScoringDlg.EventHandler() {
            @Override
            public void onAskLater() {
                // Example: if asked on day 5, choosing later moves the next request to day 12,
                // while cancel moves it to day 6.
                SConfigsBase.setScoreCheckCount(curDays + ASK_SCORE_DLG_WAIT_DAYS);
            }

            @Override
            public void onGoScore() {
                SNet.visitMarketDetail(mHost);
                SConfigsBase.setAlreadyScored(true);
            }

            @Override
            public void onCancel() {
                SConfigsBase.setScoreCheckCount(curDays + 1);
            }
        });
    }

    public void check() {
        int installEpochTime = SConfigsBase.getInitiateTime();
        int curEpochTime = SDateTime.getEpochTime();
        if (installEpochTime <= 0)
            installEpochTime = curEpochTime;
        int curDays = (curEpochTime - installEpochTime) / SDateTime.DAY_SECOND;
        // Nothing is shown or fetched during the first day after install.
        if (curDays < 1)
            return;

        checkInServiceCenter();
    }

    public static class PmtPdtInfo extends SHttpApi.Resp {
        public SPmtInfo body;

        private PmtPdtInfo() {
        }
    }

    private void checkInServiceCenter() {
        if (mHost == null)
            return;

        HashMap<String, String> postValues = new HashMap<>();
        postValues.put("gid", SAppInfo.getGroupId(mHost));
        postValues.put("pkg", mHost.getApplicationInfo().packageName);
        postValues.put("lang", SAppInfo.getLang());
        postValues.put("platform", SAppInfo.getPlatform(mHost));

        // The reply is parsed as PmtPdtInfo through getParseClass, and the cast in onDone depends
        // on that.
        mHost.httpApi.post("products/pmt", postValues, new SHttpApi.Callback()
        {
            @Override
            public Class<?> getParseClass() {
                return PmtPdtInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                PmtPdtInfo info = (PmtPdtInfo) resp;
                checkShowPmtDlg(info != null ? info.body : null);
            }

            @Override
            public void onError(int err, String desc) {
                log("onError err " + err + " " + desc);
                // A failed request still runs the chain with no promotion, so the rating and QR
                // dialogs can still appear when the request fails.
                checkShowPmtDlg(null);
            }
        });
    }
}
