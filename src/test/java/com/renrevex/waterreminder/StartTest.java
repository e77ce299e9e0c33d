package com.renrevex.waterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Start: the launcher entry opens the main screen on the home page, checked in with the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void launchOpensHomePage() throws Exception {
        MainActivity main = AppDriver.openApp();
        assertEquals(main.getString(R.string.home), ((TextView) main.findViewById(R.id.tv_main_title)).getText().toString());
        assertEquals("0/1800", ((TextView) main.findViewById(R.id.tv_home_current)).getText().toString());
        TextView next = main.findViewById(R.id.tv_home_next);
        System.out.println("home: " + ((TextView) main.findViewById(R.id.tv_home_result)).getText() + " next " + next.getText() + " state " + ((TextView) main.findViewById(R.id.tv_home_state)).getText());
    }
}
