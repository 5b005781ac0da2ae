/*
 * Keeps a corrected wall-clock time as one shared offset added to elapsedRealtime. synchronize
 * starts a background thread that sends a HEAD request, estimates the server's time at arrival and
 * replaces the offset when the two differ by enough. getTimeInMillis and getTimeInfo read the
 * offset from any thread; until a synchronization succeeds, they use the device clock's offset.
 */
package com.alvonia.insight.timeserver;

import android.content.Context;
import android.os.SystemClock;

import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.utils.DateUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * A clock kept as an offset from elapsedRealtime, so that it runs on when the device clock is
 * set. It starts from the device clock and is corrected by the Date header of the time server
 * (TIME_SERVER_URL) when they differ by more than the header's one-second resolution.
 */
public class TimeServer {

	private static final int TIMEOUT = 10000;

	/**
	 * Set at class load from the device clock; it is volatile so that readers on other threads see
	 * the value the sync thread writes.
	 */
	private static volatile long sOffsetMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();

	/**
	 * Reads the server's time in the background and keeps the device clock's offset from it.
	 */
	public static void synchronize(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Taken before the connection opens, so the measured round trip includes
					// connecting.
					long sent = SystemClock.elapsedRealtime();
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					connection.setRequestMethod("HEAD");
					long serverTime = connection.getHeaderFieldDate("Date", 0);
					long received = SystemClock.elapsedRealtime();
					connection.disconnect();
					// The server's time at receipt is taken as the header time plus half the round
					// trip. With sent 1000, received 1400 and a Date of 50000, the offset is 50000
					// + 200 - 1400 = 48800, so getTimeInMillis at elapsed 1400 gives 50200.
					long offset = serverTime + (received - sent) / 2 - received;
					// A Date header that is absent or cannot be parsed gives 0 and is ignored;
					// differences of 2000 ms or less leave the offset as it is.
					if (serverTime > 0 && Math.abs(offset - sOffsetMillis) > 2000) {
						sOffsetMillis = offset;
					}
				} catch (Exception e) {
					// unreachable: the device clock stays in use
				}
			}
		}, "TimeServer").start();
	}

	/**
	 * elapsedRealtime keeps counting through deep sleep and ignores changes to the device clock,
	 * so this time advances steadily.
	 */
	public static long getTimeInMillis(Context context) {
		return SystemClock.elapsedRealtime() + sOffsetMillis;
	}

	/**
	 * The corrected time, with the local time formatted as DateUtils.simpleFormatDateTime.
	 */
	public static TimeInfo getTimeInfo() {
		TimeInfo timeInfo = new TimeInfo();
		timeInfo.TimestampMillis = getTimeInMillis(null);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInfo.TimestampMillis);
		// Calendar months count from 0, hence the +1: January's 0 becomes 1. The fields come from
		// the default time zone.
		timeInfo.TimestampTableau = DateUtils.simpleFormatDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND), false, 0);
		return timeInfo;
	}
}
