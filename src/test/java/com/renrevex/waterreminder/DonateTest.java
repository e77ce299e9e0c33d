/*
 * Drives a WeChat Pay donation from the settings screen against a stub server, then checks the
 * app's dialogs and the order state the server records. The helper donate() opens the donate
 * dialog and taps pay. It then waits until the server holds an order in status "PAY" and delivers
 * WeChat's reply by building the WXPayEntryActivity the app started. WeChatAnswer.paid decides
 * whether that reply is a payment or a cancel; because the flag is static, tearDown sets it back
 * to not-paid, which the cancel test relies on. A separate test feeds a cancelled sign-in response
 * straight to WXEntryActivity.
 */
package com.renrevex.waterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.renrevex.waterreminder.wxapi.WXEntryActivity;
import com.renrevex.waterreminder.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WeChatAnswer;

import com.velsadex.slib.opensdk.SWechat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Donate through WeChat Pay: anonymous id, the order on the server, the pay request and its result. */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {
    /**
     * Rule holding the stub server; its orders map and anonymous list are what the assertions
     * read.
     */
    @Rule
    public final AppDriver.Server mServer = new AppDriver.Server();

    private SettingsActivity mSettings;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setup() runs the settings activity through create, start and resume, so its views are
        // ready to click.
        mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The paid flag is static and outlives the test, so it is reset here. Left true, it would
        // turn the next cancel test into a payment.
        WeChatAnswer.paid(false);
    }

    /** Taps donate and pay; WeChat's answer comes back through the app's WXPayEntryActivity. */
    private Dialog donate() throws Exception {
        mSettings.findViewById(R.id.lay_set_thanks).performClick();
        Dialog dialog = AppDriver.dialog(mSettings, "SDonateDlg");
        assertNotNull(dialog);
        dialog.findViewById(com.velsadex.slib.R.id.slib_dlg_dnt_lay_pay_now).performClick();
        // The order reaching "PAY" on the server shows the pay request went out. Only after that
        // is the WeChat reply activity expected to have been started.
        assertTrue(AppDriver.waitFor(() -> mServer.get().orders.values().stream().anyMatch(o -> o.status.equals("PAY"))));
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Building the entry activity with the started intent hands WeChat's answer back to the
        // app and so to the open dialog.
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        return dialog;
    }

    private StubServer.Order order() {
        // Exactly one order must exist, so taking the first value of the map picks that order.
        assertEquals(1, mServer.get().orders.size());
        return mServer.get().orders.values().iterator().next();
    }

    @Test
    public void donationIsCancelledInWeChat() throws Exception {
        Dialog dialog = donate();
        TextView result = dialog.findViewById(com.velsadex.slib.R.id.slib_dlg_dnt_tv_pay_fail);
        assertEquals(mSettings.getString(com.velsadex.slib.R.string.slib_pay_payment_cancelled), result.getText().toString());
        // The server learns of the cancel asynchronously, hence the wait rather than a direct
        // check.
        assertTrue(AppDriver.waitFor(() -> order().status.equals("CNC")));
        assertEquals("DONATIONB", order().sku);
        // One donation registers exactly one anonymous id with the server.
        assertEquals(1, mServer.get().anonymous.size());
    }

    @Test
    public void paidDonationIsThanked() throws Exception {
        // Must be set before donate(), since the reply is built when the pay entry activity runs
        // inside it.
        WeChatAnswer.paid(true);
        donate();
        Dialog thanks = AppDriver.dialog(mSettings, "SPaymentResultDlg");
        assertNotNull(thanks);
        assertEquals(mSettings.getString(com.velsadex.slib.R.string.slib_pay_thank_you),
                ((TextView) thanks.findViewById(com.velsadex.slib.R.id.slib_dlg_pmi_tv_title)).getText().toString());
        assertEquals("Donation received from an anonymous donor.",
                ((TextView) thanks.findViewById(com.velsadex.slib.R.id.slib_dlg_pmi_tv_note)).getText().toString());
        assertTrue(AppDriver.waitFor(() -> order().status.equals("PYC")));
    }

    @Test
    public void cancelledWeChatSignInIsReported() {
        List<String> errors = new ArrayList<>();
        // The handler collects each reported error so the test can check how many arrived and with
        // what string.
        SWechat.getInstance().setEventHandler(new SWechat.EventHandler() {
            @Override
            public void onError(String error, String errorDescription) {
                errors.add(error);
            }

            @Override
            public void onLoggedIn() {
            }
        });
        SendAuth.Resp cancelled = new SendAuth.Resp();
        // -2 is the WeChat SDK's error code for a user cancel.
        cancelled.errCode = -2;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(cancelled);
        // The handler must receive exactly one error, reported with the string "error".
        assertEquals(List.of("error"), errors);
    }
}
