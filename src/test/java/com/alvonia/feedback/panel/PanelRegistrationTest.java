/*
 * Robolectric tests for panel registration, run against a local panel API server that is started
 * for each test. setUp swaps the AsyncTask executor for one that runs each task on the calling
 * thread, so a registration has reached the server by the time the main looper has been idled. The
 * tests follow the path from accepting the terms dialog and caching the GUID, through setting a
 * code that sends GUID and code and clears the cache, to a rejected referrer and a refused GUID.
 */
package com.alvonia.feedback.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alvonia.feedback.AppSettings;
import com.alvonia.feedback.R;
import com.alvonia.feedback.gui.MainActivity;
import com.alvonia.insight.InsightCore;
import com.alvonia.stubs.PanelApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * Panel registration against the panel API stand-in (res/values/strings_panel.xml points there).
 * No valid referrer code is made here: the code is stored the way CampaignTrackingReceiver stores
 * one that passed its check.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelRegistrationTest {

    private static final String CODE = "PANELCODE1";

    private PanelApiServer mServer;
    private Application mApp;
    private AppSettings mSettings;

    @Before
    public void setUp() throws IOException {
        mServer = PanelApiServer.start(PanelApiServer.PORT);
        // the registration task runs at once, on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        mApp = RuntimeEnvironment.getApplication();
        mSettings = new AppSettings(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void acceptedTermsAndCodeRegisterGuidAndClearCache() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // On a first start MainActivity shows the terms dialog; confirming it acknowledges the
        // terms and caches the current GUID for registration.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        String guid = InsightCore.getGUID();
        assertTrue(mSettings.getAckTerms());
        assertEquals(guid, mSettings.getPanelRegistrationManagerCachedGuid());

        // Setting the code registers the cached GUID: the server records one entry made of the
        // GUID, a space and the code, and the cache is then emptied.
        PanelRegistrationManager.setPanelRegistrationCode(CODE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(guid + " " + CODE), mServer.getRegistrations());
        assertEquals("", mSettings.getPanelRegistrationManagerCachedGuid());

        // The count of shown dialogs is taken before a second start, so the assertion proves that
        // no new dialog appears once the terms are acknowledged.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("terms only on the first start", shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void invalidReferrerCodeIsNotStored() {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "0123456789");
        // A registered receiver must handle the referrer broadcast, or the empty code below would
        // prove nothing.
        assertTrue(shadowOf(mApp).hasReceiverForIntent(intent));
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", mSettings.getPanelRegistrationCode());
    }

    @Test
    public void refusedRegistrationKeepsGuidCached() {
        mSettings.setPanelRegistrationCode(CODE);
        // With a code stored, a GUID the server refuses leaves the registration list empty and
        // stays cached.
        PanelRegistrationManager.registerGuid("not-a-guid");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mServer.getRegistrations().isEmpty());
        assertEquals("not-a-guid", mSettings.getPanelRegistrationManagerCachedGuid());
    }
}
