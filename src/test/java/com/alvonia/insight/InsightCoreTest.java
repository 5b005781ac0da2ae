package com.alvonia.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alvonia.feedback.AppSettings;
import com.alvonia.feedback.FeedbackApp;
import com.alvonia.insight.enums.FileTypes;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsightCoreTest {

    @Test
    public void appStartsInsightWithGuidConfigAndControllers() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FeedbackApp);
        assertTrue(InsightCore.isInitialized());
        assertTrue(InsightCore.getGUID().matches("[0-9a-f-]{36}"));
        assertEquals(InsightCore.getGUID(), ACRA.getErrorReporter().getCustomData("GUID"));
        assertEquals("127.0.0.1", InsightCore.getInsightConfig().P3ST_CONTROL_SERVER());
        assertEquals(3600000L, InsightCore.getInsightConfig().CONNECTIVITY_TEST_INTERVAL());
        assertEquals("", InsightCore.getWifiController().getWifiInfo().WifiSSID);
        assertTrue(InsightCore.getRadioController().getRadioInfo().MCC != null);
        assertTrue(InsightCore.getStatsDatabase() != null && InsightCore.getUploadManager() != null);
    }

    @Test
    public void expiredGuidIsRenewedAndReachesFeedbackApp() throws Exception {
        new AppSettings(RuntimeEnvironment.getApplication()).setAckTerms(true);
        String oldGuid = InsightCore.getGUID();
        InsightCore.getInsightSettings().setGuid(oldGuid, 0);

        InsightCore.startServices();

        String newGuid = InsightCore.getGUID();
        assertNotEquals(oldGuid, newGuid);
        assertEquals(newGuid, ACRA.getErrorReporter().getCustomData("GUID"));
        assertEquals(newGuid, new AppSettings(RuntimeEnvironment.getApplication()).getPanelRegistrationManagerCachedGuid());
        Thread.sleep(500);
        String registrations = InsightCore.getDatabaseHelper().readResults(FileTypes.REG, Long.MAX_VALUE);
        assertTrue(registrations, registrations.contains("\"RecurringRegistration\":true"));
    }
}
