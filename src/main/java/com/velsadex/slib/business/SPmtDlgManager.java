/*
 * Shows a promotion dialog on request through a lazily created shared instance. It applies none of
 * the throttling or id recording that SMsgDlgManager uses.
 */
package com.velsadex.slib.business;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SPmtDlg;
import com.velsadex.slib.info.SPmtInfo;

class SPmtDlgManager {
    public static final boolean DEBUG = false;
    private static final String TAG = "SPmtDlgManager";

    public static SPmtDlgManager getInstance() {
        if (sInstance == null)
            sInstance = new SPmtDlgManager();
        return sInstance;
    }
    private static SPmtDlgManager sInstance = null;

    private SPmtDlgManager() {
    }

    public void showPmtDlg(SActivityBase host, SPmtInfo pmt) {
        if (pmt == null || pmt.isEmpty())
            return;
        // A null or empty promotion shows nothing, and the dismiss handler ignores whether the
        // user chose the market.
        SPmtDlg.showDialog(host, pmt, new SPmtDlg.EventHandler() {
            @Override
            public void onDismiss(boolean goMarket) {
            }
        });
    }

    private static void log(String txt) {
        if (DEBUG) Log.d(TAG, txt);
    }
}
