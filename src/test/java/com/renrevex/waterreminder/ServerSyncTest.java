package com.renrevex.waterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Server sync: stat check-in, device report, account check-in and params upload (SCoreApi, SQAnalyse, Params). */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    @Rule
    public final AppDriver.Server mServer = new AppDriver.Server();

    private StubServer.Account storeAccount() {
        StubServer.Account account = mServer.get().newAccount();
        SUserAcc acc = new SUserAcc();
        acc.id = account.id;
        acc.token = account.token;
        acc.save();
        return account;
    }

    @Test
    public void statCheckInAndDeviceReportAreApplied() throws Exception {
        AppDriver.openApp();
        assertTrue(AppDriver.waitFor(() -> "30000".equals(SConfigsBase.getServerFlags())));
        assertEquals(900, SConfigsBase.getActAdInterval());
        assertEquals(600, SConfigsBase.getOpenAdInterval());
        assertTrue(AppDriver.waitFor(() -> SConfigsBase.getDeviceId() > 0));
        assertTrue(mServer.get().devices.get(SConfigsBase.getDeviceId()).contains("\"type\":\"onStart\""));
    }

    @Test
    public void accountWithoutParamsUploadsThem() throws Exception {
        StubServer.Account account = storeAccount();
        Configs.setUserGoal(2300);
        AppDriver.openApp();
        assertTrue(AppDriver.waitFor(() -> account.params.contains("\"userGoal\":2300")));
    }

    @Test
    public void newerServerParamsAreApplied() throws Exception {
        StubServer.Account account = storeAccount();
        account.params = "{\"timestamp\":" + (Configs.getParamsLastSyncTimestamp() + 100)
                + ",\"userGoal\":2500,\"cupMl\":300,\"isNotificationOn\":true}";
        AppDriver.openApp();
        assertTrue(AppDriver.waitFor(() -> Configs.getUserGoal() == 2500));
        assertEquals(300, Configs.getCupMl());
    }

    @Test
    public void unknownAccountIsCleared() throws Exception {
        SUserAcc acc = new SUserAcc();
        acc.id = 4242;
        acc.token = "stale";
        acc.save();
        AppDriver.openApp();
        assertTrue(AppDriver.waitFor(() -> SUserAcc.getId() <= 0));
    }
}
