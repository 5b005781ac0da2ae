/*
 * Robolectric tests for InsightCore as FeedbackApp starts it: initial configuration, GUID renewal,
 * switching background services on and off, SMS and location records, traffic records and upload.
 * Background parts run on a looper thread named InsightCore, so idleParts must be called after
 * each change or simulated event before registered receivers or stored records are checked.
 * Records from the async writer are polled with awaitRecords, read as JSON text and counted by
 * substring, and ShadowSystemClock moves virtual time to reach interval and quarter-hour
 * boundaries.
 */
package com.alvonia.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.alvonia.feedback.AppSettings;
import com.alvonia.feedback.FeedbackApp;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.stubs.UploadServer;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InsightCoreTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Runs what is due on the thread of InsightCore's background parts. */
    public static void idleParts() {
        // Only live threads named InsightCore are idled; the loopers of other threads are left
        // alone.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("InsightCore") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private boolean registered(String receiverClass) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(mApp).getRegisteredReceivers()) {
            // Matches on the end of the class name, so nested receiver classes can be named as
            // Outer$Inner.
            if (wrapper.getBroadcastReceiver().getClass().getName().endsWith(receiverClass)) {
                return true;
            }
        }
        return false;
    }

    /** The records of a type, once the async writer has stored one that contains the text. */
    private static String awaitRecords(FileTypes type, String text) throws InterruptedException {
        String records = "";
        // Up to 100 reads 20 ms apart, about 2 s in all; if the text never shows up, the last read
        // is returned and the caller's assertion reports it.
        for (int i = 0; i < 100 && !records.contains(text); i++) {
            Thread.sleep(20);
            records = InsightCore.getDatabaseHelper().readResults(type, Long.MAX_VALUE);
        }
        return records;
    }

    private static int count(String records, String text) {
        // The limit -1 keeps trailing empty pieces, so the piece count minus one equals the number
        // of matches even at the very end: "axbx" split on "x" gives three pieces, hence 2. The
        // text is taken as a regular expression.
        return records.split(text, -1).length - 1;
    }

    @Test
    public void appStartsInsightWithGuidConfigAndControllers() {
        assertTrue(mApp instanceof FeedbackApp);
        assertTrue(InsightCore.isInitialized());
        // A GUID is 36 characters of lower-case hex digits and dashes.
        assertTrue(InsightCore.getGUID().matches("[0-9a-f-]{36}"));
        // The same GUID is attached to ACRA crash reports.
        assertEquals(InsightCore.getGUID(), ACRA.getErrorReporter().getCustomData("GUID"));
        // The speedtest control server and the connectivity test interval of one hour (3600000 ms)
        // come from InsightCore's configuration.
        assertEquals("127.0.0.1", InsightCore.getInsightConfig().P3ST_CONTROL_SERVER());
        assertEquals(3600000L, InsightCore.getInsightConfig().CONNECTIVITY_TEST_INTERVAL());
        assertEquals("", InsightCore.getWifiController().getWifiInfo().WifiSSID);
        assertEquals("", InsightCore.getRadioController().getRadioInfo().MCC);
        assertTrue(InsightCore.getStatsDatabase() != null && InsightCore.getUploadManager() != null);
    }

    @Test
    public void expiredGuidIsRenewedAfterBootAndReachesFeedbackApp() throws Exception {
        // The terms are acknowledged and the current GUID is stored again with 0 as its second
        // value; the boot broadcast must then replace it.
        new AppSettings(mApp).setAckTerms(true);
        String oldGuid = InsightCore.getGUID();
        InsightCore.getInsightSettings().setGuid(oldGuid, 0);

        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        String newGuid = InsightCore.getGUID();
        assertNotEquals(oldGuid, newGuid);
        // The new GUID must reach ACRA, the panel registration cache and a recurring registration
        // record.
        assertEquals(newGuid, ACRA.getErrorReporter().getCustomData("GUID"));
        assertEquals(newGuid, new AppSettings(mApp).getPanelRegistrationManagerCachedGuid());
        assertTrue(awaitRecords(FileTypes.REG, "\"RecurringRegistration\":true").contains(newGuid));
    }

    @Test
    public void trafficAnalyzerStartedWithScreenOffStopsAgain() {
        // Mobile traffic counters at 0 and a non-interactive screen are the conditions under which
        // the analyzer is started here.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        InsightCore.setTrafficAnalyzerEnabled(true);
        idleParts();
        assertTrue(registered("TrafficAnalyzer$ScreenStateReceiver"));

        InsightCore.setTrafficAnalyzerEnabled(false);
        idleParts();
        assertFalse(registered("TrafficAnalyzer$ScreenStateReceiver"));
        // Disabling also clears the stored setting, not just the receiver.
        assertFalse(InsightCore.getInsightSettings().getServiceEnabled(InsightSettings.TRAFFIC_ANALYZER_ENABLED));
    }

    @Test
    public void voiceServiceRegistersAndUnregistersItsSmsReceiver() {
        // The voice service is on after start, so its SMS receiver is registered once the
        // background parts have run.
        idleParts();
        assertTrue(registered("MessagingManager$SMSReceiver"));

        InsightCore.setVoiceServiceEnabled(false);
        idleParts();
        assertFalse(registered("MessagingManager$SMSReceiver"));

        InsightCore.setVoiceServiceEnabled(true);
        idleParts();
        assertTrue(registered("MessagingManager$SMSReceiver"));
    }

    /** Part seq of total of a long SMS-DELIVER from +491511234567, its text in UCS-2. */
    private static byte[] smsPart(int seq, int total, String text) {
        // The UCS-2 text is written as UTF-16 big-endian bytes, two per character.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The element computed from the body length counts the six elements after it plus the
        // body; total and seq are the last two, so the parts of one message differ only there and
        // in their text.
        int[] header = {0x00, 0x44, 0x0C, 0x91, 0x94, 0x51, 0x11, 0x32, 0x54, 0x76, 0x00, 0x08,
                0x42, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00, 6 + body.length, 0x05, 0x00, 0x03, 0x2A, total, seq};
        byte[] pdu = new byte[header.length + body.length];
        for (int i = 0; i < header.length; i++) {
            // The cast wraps values above 127 into negative bytes with the same bit pattern.
            pdu[i] = (byte) header[i];
        }
        System.arraycopy(body, 0, pdu, header.length, body.length);
        return pdu;
    }

    @Test
    public void voiceServiceStoresALongIncomingSmsAsOneMessage() throws Exception {
        idleParts();
        // Both parts arrive in a single broadcast under the pdus extra.
        mApp.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new byte[][]{smsPart(1, 2, "Hello "), smsPart(2, 2, "world")}));
        shadowOf(Looper.getMainLooper()).idle();

        // "Hello " has 6 characters and "world" has 5, so the joined message has length 11 and
        // exactly one message record exists.
        String records = awaitRecords(FileTypes.MSG, "\"MessageLength\":11");
        assertEquals(records, 1, count(records, "\"MessageLength\""));
        assertTrue(records, records.contains("\"MessageLength\":11"));
    }

    @Test
    public void coverageMapperStoresNetworkInformationOnGpsFixesWhileOn() {
        idleParts();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix while coverage mapping is on produces one LocationUpdateGps record holding the
        // latitude.
        shadowOf(locationManager).simulateLocation(fix);
        idleParts();
        String records = InsightCore.getDatabaseHelper().readResults(FileTypes.NIR, Long.MAX_VALUE);
        assertEquals(records, 1, count(records, "\"LocationUpdateGps\""));
        assertTrue(records, records.contains("52.5"));

        InsightCore.setCoverageMapperServiceEnabled(false);
        idleParts();
        shadowOf(locationManager).simulateLocation(fix);
        idleParts();
        // Once coverage mapping is disabled, the same fix adds nothing, so the stored text is
        // unchanged.
        assertEquals(records, InsightCore.getDatabaseHelper().readResults(FileTypes.NIR, Long.MAX_VALUE));
    }

    @Test
    public void appUsageStoresInstalledAppsOncePerIntervalWhileOn() {
        idleParts();
        String records = InsightCore.getDatabaseHelper().readResults(FileTypes.IA, Long.MAX_VALUE);
        // Startup writes one installed-apps record, in which this app appears once.
        assertEquals(records, 1, count(records, "\"com.alvonia.feedback\""));

        InsightCore.setAppUsageServiceEnabled(false);
        assertFalse(InsightCore.getAppUsageServiceEnabled());
        // A day of virtual time passes with the service off and no record is added; switching it
        // back on writes the second record.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        idleParts();
        assertEquals(records, InsightCore.getDatabaseHelper().readResults(FileTypes.IA, Long.MAX_VALUE));

        InsightCore.setAppUsageServiceEnabled(true);
        idleParts();
        records = InsightCore.getDatabaseHelper().readResults(FileTypes.IA, Long.MAX_VALUE);
        assertEquals(records, 2, count(records, "\"com.alvonia.feedback\""));
    }

    /** Adds 125,000 mobile bytes each way per second (1 Mbit/s) for some seconds. */
    private void mobileTraffic(int seconds) {
        for (int second = 0; second < seconds; second++) {
            // The total keeps growing because TrafficStats reports cumulative counters; each
            // second adds 125000 bytes, which is 1,000,000 bits.
            mMobileBytes += 125000;
            ShadowTrafficStats.setMobileRxBytes(mMobileBytes);
            ShadowTrafficStats.setMobileTxBytes(mMobileBytes);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            idleParts();
        }
    }

    /**
     * Cumulative mobile byte count shared by the mobileTraffic calls of one test; each test gets a
     * new instance, so it starts at 0.
     */
    private int mMobileBytes;

    @Test
    public void trafficAnalyzerWritesThroughputRecordWhenTheQuarterHourChanges() throws Exception {
        // The network type is set to LTE, and an hour of virtual time passes before the analyzer
        // starts.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        InsightCore.setTrafficAnalyzerEnabled(true);
        idleParts();
        // the first second only sets the baseline: 11 rates and their bytes count
        mobileTraffic(12);
        // No throughput record is written while the quarter hour stays the same.
        assertEquals("[]", InsightCore.getDatabaseHelper().readResults(FileTypes.TTR, Long.MAX_VALUE));

        // Moving 15 minutes ahead crosses a quarter-hour boundary, and the samples that follow
        // bring the record.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        idleParts();
        mobileTraffic(2);

        String records = awaitRecords(FileTypes.TTR, "RvMobile4gRx");
        // 125000 bytes per second is a rate of 1000000 bit/s, and the 11 counted seconds of 125000
        // bytes each give 1375000 bytes.
        assertTrue(records, records.contains("\"RvMobile4gRx\":1000000"));
        assertTrue(records, records.contains("\"TrafficBytesRxMobile\":1375000"));
        // The analyzer is switched off again at the end of the test.
        InsightCore.setTrafficAnalyzerEnabled(false);
        idleParts();
    }

    @Test
    public void queuedResultReachesUploadEndpointAndIsDropped() throws Exception {
        // The local upload server must be running before the upload; stopping it in finally frees
        // its port.
        UploadServer server = UploadServer.start(UploadServer.PORT);
        try {
            idleParts();
            assertNotEquals("[]", InsightCore.getDatabaseHelper().readResults(FileTypes.IA, Long.MAX_VALUE));

            InsightCore.DEBUG_uploadFiles();

            // Polls up to 200 times, 20 ms apart (about 4 s), until no installed-apps record is
            // left, which marks a finished upload.
            for (int i = 0; i < 200 && InsightCore.getDatabaseHelper().getMaxId(FileTypes.IA) > 0; i++) {
                Thread.sleep(20);
            }
            assertEquals("[]", InsightCore.getDatabaseHelper().readResults(FileTypes.IA, Long.MAX_VALUE));
            String uploads = server.getUploads().toString();
            // The upload body holds the type name IA followed by the JSON array of its records.
            assertTrue(uploads, uploads.contains("IA:[{") && uploads.contains("\"com.alvonia.feedback\""));
        } finally {
            server.stop();
        }
    }
}
