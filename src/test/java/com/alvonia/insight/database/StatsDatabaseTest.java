/*
 * Feeds StatsDatabase with connectivity tests, traffic-throughput samples and radio readings dated
 * relative to today. It then checks the per-day and per-quarter aggregates over the last seven
 * days in both sort orders. Each test gets a fresh database on the Robolectric application, closed
 * afterwards. The static builders ct and ttr are also used by the fragment test to seed
 * InsightCore's database.
 */
package com.alvonia.insight.database;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.MpaSignalStrengthAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.TTRDataSpeedAgg;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.results.ConnectivityTestResult;
import com.alvonia.insight.results.NetworkInformationResult;
import com.alvonia.insight.results.SpeedtestResult;
import com.alvonia.insight.results.TrafficThroughputResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StatsDatabaseTest {

    private final StatsDatabase mDatabase = new StatsDatabase(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        mDatabase.close();
    }

    /**
     * Noon of the day the given number of days ago.
     */
    static Calendar daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        // Noon keeps the date stable when days are subtracted across a daylight-saving change,
        // since a one-hour shift cannot reach another day. Minutes and seconds keep the current
        // time.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar;
    }

    static TimeInfo time(int daysAgo) {
        TimeInfo timeInfo = new TimeInfo();
        // Only the timestamp is set; the connectivity and speed test results below are dated by it
        // alone.
        timeInfo.TimestampMillis = daysAgo(daysAgo).getTimeInMillis();
        return timeInfo;
    }

    static RadioInfo radio(ConnectionTypes type, int networkType, int dbm) {
        RadioInfo radioInfo = new RadioInfo();
        radioInfo.ConnectionType = type;
        radioInfo.NetworkType = networkType;
        radioInfo.RXLevel = dbm;
        return radioInfo;
    }

    /**
     * Every result built here is on LTE at -90 dBm; only the connection type, outcome, TCP connect
     * time and day vary.
     */
    public static ConnectivityTestResult ct(int daysAgo, ConnectionTypes type, boolean success, long tcpConnectMillis) {
        ConnectivityTestResult result = new ConnectivityTestResult("", "");
        result.TimeInfo = time(daysAgo);
        result.RadioInfo = radio(type, TelephonyManager.NETWORK_TYPE_LTE, -90);
        result.Success = success;
        result.DurationTcpConnect = tcpConnectMillis;
        return result;
    }

    public static TrafficThroughputResult ttr(int daysAgo, int hour, int quarter, long rx4g, long rxWifi) {
        Calendar day = daysAgo(daysAgo);
        TrafficThroughputResult result = new TrafficThroughputResult("", "");
        // The date goes in as calendar fields rather than a timestamp; Calendar.MONTH counts from
        // 0, hence the +1 below.
        result.Year = day.get(Calendar.YEAR);
        result.Month = day.get(Calendar.MONTH) + 1;
        result.Day = day.get(Calendar.DAY_OF_MONTH);
        result.Hour = hour;
        result.Quarter = quarter;
        result.RvMobile4gRx = rx4g;
        result.RvWifiRx = rxWifi;
        return result;
    }

    @Test
    public void connectivityTestsAddUpPerDayInTheOrderAsked() {
        mDatabase.addCT(ct(0, ConnectionTypes.Mobile, true, 40));
        mDatabase.addCT(ct(0, ConnectionTypes.Mobile, true, 25));
        mDatabase.addCT(ct(0, ConnectionTypes.Mobile, false, 5));
        mDatabase.addCT(ct(1, ConnectionTypes.WiFi, true, 20));
        // Seven days back falls outside the seven-day window, so only today and yesterday produce
        // rows.
        mDatabase.addCT(ct(7, ConnectionTypes.Mobile, true, 10));

        CTSuccessAgg[] newestFirst = mDatabase.getCTSuccessAggForLastDays(7, SortOrder.DESC);
        assertEquals(2, newestFirst.length);
        assertEquals(daysAgo(0).get(Calendar.DAY_OF_MONTH), newestFirst[0].day);
        // Today holds three mobile tests, two of them successful. The minimum 4G latency is 25,
        // not 5, so the failed test's connect time is not counted.
        assertEquals(3, newestFirst[0].mobileCount);
        assertEquals(2, newestFirst[0].mobileSuccess);
        assertEquals(25, newestFirst[0].mobileMinLatency4G);
        assertEquals(0, newestFirst[0].wifiCount);
        assertEquals(1, newestFirst[1].wifiSuccess);

        // ASC puts yesterday first, with month and day taken from the same noon calendar.
        CTSuccessAgg[] oldestFirst = mDatabase.getCTSuccessAggForLastDays(7, SortOrder.ASC);
        assertEquals(daysAgo(1).get(Calendar.DAY_OF_MONTH), oldestFirst[0].day);
        assertEquals(daysAgo(1).get(Calendar.MONTH) + 1, oldestFirst[0].month);
        // No call records were added, so the drop aggregate is empty.
        assertEquals(0, mDatabase.getVcDropAggForLastDays(7, SortOrder.DESC).length);
    }

    @Test
    public void dataSpeedsPerQuarterAndPerDay() {
        // The two 9:1 samples fall into one quarter whose maximum is 30000000. With 10:2 today and
        // 8:4 two days ago that makes three quarter rows, newest first starting at 10:2.
        mDatabase.addTTR(ttr(0, 9, 1, 20000000, 0));
        mDatabase.addTTR(ttr(0, 9, 1, 30000000, 0));
        mDatabase.addTTR(ttr(0, 10, 2, 10000000, 60000000));
        mDatabase.addTTR(ttr(2, 8, 4, 5000000, 0));

        TTRDataSpeedAgg[] quarters = mDatabase.getTTRDataSpeedAggForLastDays(7, SortOrder.DESC, Granularity.QUARTERS);
        assertEquals(3, quarters.length);
        assertEquals(10, quarters[0].hour);
        assertEquals(2, quarters[0].quarter);
        assertEquals(30000000, quarters[1].maxDataSpeed4G);
        assertEquals(4, quarters[2].quarter);

        // Per day, two days ago gives 5000000. Today gives the maximum of 20000000, 30000000 and
        // 10000000, with Wi-Fi 60000000 from the 10:2 sample.
        TTRDataSpeedAgg[] days = mDatabase.getTTRDataSpeedAggForLastDays(7, SortOrder.ASC, Granularity.DAYS);
        assertEquals(2, days.length);
        assertEquals(5000000, days[0].maxDataSpeed4G);
        assertEquals(30000000, days[1].maxDataSpeed4G);
        assertEquals(60000000, days[1].maxDataSpeedWifi);
    }

    @Test
    public void radioReadingsGiveTechnologyShareAndSignalStrength() {
        // Three sources feed the radio aggregates: a network information result today on LTE, a
        // connectivity test today on UMTS and a speed test three days ago on Wi-Fi.
        NetworkInformationResult nir = new NetworkInformationResult("", "");
        nir.timestampMillis = daysAgo(0).getTimeInMillis();
        nir.RadioInfo = radio(ConnectionTypes.Mobile, TelephonyManager.NETWORK_TYPE_LTE, -80);
        mDatabase.addNetworkInformationResult(nir);
        ConnectivityTestResult ct = ct(0, ConnectionTypes.Mobile, true, 30);
        // RXLevel 0 becomes the unknown signal sample below, while -80 dBm above counts as
        // excellent.
        ct.RadioInfo = radio(ConnectionTypes.Mobile, TelephonyManager.NETWORK_TYPE_UMTS, 0);
        mDatabase.addConnectivityTestResult(ct);
        SpeedtestResult st = new SpeedtestResult("", "");
        st.TimeInfoOnStart = time(3);
        st.RadioInfoOnStart = radio(ConnectionTypes.WiFi, TelephonyManager.NETWORK_TYPE_LTE, -120);
        mDatabase.addSpeedTestResult(st);

        // Today has one 4G and one 3G sample; the Wi-Fi speed test forms the second, older row.
        RatShareAgg[] shares = mDatabase.getMpaRatShareAggForLastDays(7, SortOrder.DESC);
        assertEquals(2, shares.length);
        assertEquals(1, shares[0].samples4g);
        assertEquals(1, shares[0].samples3g);
        assertEquals(0, shares[0].samplesWifi);
        assertEquals(1, shares[1].samplesWifi);

        // Only today's two mobile readings enter the mobile signal share, giving one row with one
        // excellent and one unknown sample.
        MpaSignalStrengthAgg[] signal = mDatabase.getMpaSignalStrengthAggForLastDays(7, SortOrder.ASC);
        assertEquals(1, signal.length);
        assertEquals(2, signal[0].signalStrengthShareMobile.getSamplesTotal());
        assertEquals(1, signal[0].signalStrengthShareMobile.getSamplesExcellent());
        assertEquals(1, signal[0].signalStrengthShareMobile.getSamplesUnknown());
    }
}
