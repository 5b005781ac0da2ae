/*
 * Turns results into small rows in four tables and reads them back as per-day aggregates. Each
 * writer stamps a row with its local day packed as yyyymmdd, so a date range becomes a numeric
 * BETWEEN. Each query selects the window of the last days, groups in SQL, and hands the rows to
 * fold, which merges all rows sharing a bin key into one DayAgg subclass through a Folder that
 * knows how to add a row. Text columns hold enum names, which the Folders turn back with valueOf.
 */
package com.alvonia.insight.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.DayAgg;
import com.alvonia.insight.database.metrics.MpaSignalStrengthAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.SignalStrengthShare;
import com.alvonia.insight.database.metrics.TTRDataSpeedAgg;
import com.alvonia.insight.database.metrics.VcDropAgg;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.NetworkGenerations;
import com.alvonia.insight.results.ConnectivityTestResult;
import com.alvonia.insight.results.NetworkFeedbackSpeedtestResult;
import com.alvonia.insight.results.NetworkInformationResult;
import com.alvonia.insight.results.SpeedtestResult;
import com.alvonia.insight.results.TrafficThroughputResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The statistics behind the performance screens. The writers keep of each result what the
 * aggregates need, dated by its local day; the queries sum those rows per day (or quarter hour)
 * over the last days.
 * <ul>
 * <li>ct: connectivity tests (addCT), for the data availability.</li>
 * <li>ttr: the quarter-hourly representative download rates (addTTR), for the data speed.</li>
 * <li>radio: the radio readings of connectivity tests, network information, network feedback and
 * speed tests (the legacy writers), for the technology share and the signal strength.</li>
 * <li>vc: the voice calls on 2G, 3G and 4G (addVoiceCall), for the dropped calls.</li>
 * </ul>
 */
public class StatsDatabase extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "insight_stats.db";

	/**
	 * Lower bounds in dBm of the signal levels fair, good and excellent; poor is what lies above
	 * BAD_BELOW_DBM.
	 */
	private static final int BAD_BELOW_DBM = -115;
	private static final int FAIR_FROM_DBM = -105;
	private static final int GOOD_FROM_DBM = -95;
	private static final int EXCELLENT_FROM_DBM = -85;

	public StatsDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file is new, so these four tables are created once
		// with exactly these columns.
		db.execSQL("CREATE TABLE ct (date INTEGER, connection TEXT, generation TEXT, success INTEGER, latency INTEGER)");
		db.execSQL("CREATE TABLE ttr (date INTEGER, hour INTEGER, quarter INTEGER, rx2g INTEGER, rx3g INTEGER, rx4g INTEGER, rxwifi INTEGER)");
		db.execSQL("CREATE TABLE radio (date INTEGER, source TEXT, connection TEXT, generation TEXT, level INTEGER)");
		db.execSQL("CREATE TABLE vc (date INTEGER, generation TEXT, dropped INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A connectivity test; the TCP connect time of a successful one counts as its latency.
	 */
	public void addCT(ConnectivityTestResult result) {
		ContentValues values = new ContentValues();
		values.put("date", dateOf(result.TimeInfo));
		values.put("connection", result.RadioInfo.ConnectionType.name());
		values.put("generation", RadioController.getNetworkGeneration(result.RadioInfo.NetworkType).name());
		// A boolean goes into SQLite as 1 or 0, which lets the query count successes with
		// SUM(success).
		values.put("success", result.Success);
		// Failed tests leave latency NULL, and MIN(latency) skips NULLs, so a failure never
		// becomes the shortest time.
		if (result.Success) {
			values.put("latency", result.DurationTcpConnect);
		}
		getWritableDatabase().insert("ct", null, values);
	}

	/**
	 * The representative download rates of one quarter hour on one network; the day is the
	 * result's own.
	 */
	public void addTTR(TrafficThroughputResult result) {
		ContentValues values = new ContentValues();
		// Packs the result's Year, Month and Day as Year*10000 + Month*100 + Day, the layout that
		// window and fold read.
		values.put("date", result.Year * 10000 + result.Month * 100 + result.Day);
		values.put("hour", result.Hour);
		values.put("quarter", result.Quarter);
		values.put("rx2g", result.RvMobile2gRx);
		values.put("rx3g", result.RvMobile3gRx);
		values.put("rx4g", result.RvMobile4gRx);
		values.put("rxwifi", result.RvWifiRx);
		getWritableDatabase().insert("ttr", null, values);
	}

	public void addConnectivityTestResult(ConnectivityTestResult result) {
		addRadio(FileTypes.CT, result.TimeInfo, result.RadioInfo);
	}

	public void addNetworkInformationResult(NetworkInformationResult result) {
		TimeInfo timeInfo = result.TimeInfo;
		// A non-zero timestampMillis on the result wins over its TimeInfo; the fresh TimeInfo
		// carries only the milliseconds, which is all dateOf reads.
		if (result.timestampMillis != 0) {
			timeInfo = new TimeInfo();
			timeInfo.TimestampMillis = result.timestampMillis;
		}
		addRadio(FileTypes.NIR, timeInfo, result.RadioInfo);
	}

	public void addNetworkFeedbackResult(NetworkFeedbackSpeedtestResult result) {
		// Network feedback and speed tests are dated and read by their state at start.
		addRadio(FileTypes.NFST, result.TimeInfoOnStart, result.RadioInfoOnStart);
	}

	public void addSpeedTestResult(SpeedtestResult result) {
		addRadio(FileTypes.ST, result.TimeInfoOnStart, result.RadioInfoOnStart);
	}

	/**
	 * Shared by the four writers above; source records the FileTypes name of the result the
	 * reading came from.
	 */
	private void addRadio(FileTypes source, TimeInfo timeInfo, RadioInfo radioInfo) {
		ContentValues values = new ContentValues();
		values.put("date", dateOf(timeInfo));
		values.put("source", source.name());
		values.put("connection", radioInfo.ConnectionType.name());
		// The generation is stored as the enum name returned by RadioController, and the queries
		// turn it back with NetworkGenerations.valueOf.
		values.put("generation", RadioController.getNetworkGeneration(radioInfo.NetworkType).name());
		// The dBm reading is reduced here to a SignalStrengthShare level, so only the level, not
		// the value, is kept.
		values.put("level", levelOf(radioInfo.RXLevel));
		getWritableDatabase().insert("radio", null, values);
	}

	/**
	 * A voice call that ended now.
	 */
	public void addVoiceCall(NetworkGenerations generation, boolean dropped) {
		ContentValues values = new ContentValues();
		// Dated by the device's current local day, since the call has no result time.
		values.put("date", dateOf(Calendar.getInstance()));
		values.put("generation", generation.name());
		// Stored as 1 or 0 so the query can sum the drops.
		values.put("dropped", dropped);
		getWritableDatabase().insert("vc", null, values);
	}

	public CTSuccessAgg[] getCTSuccessAggForLastDays(int days, SortOrder sortOrder) {
		// The first and last dates of the range as strings, bound to the two placeholders of
		// BETWEEN.
		String[] window = window(days);
		// SQL groups by date, connection and generation, but with keyColumns 1 fold keys on the
		// date alone, so every group of one day lands in the same CTSuccessAgg and the Folder
		// sorts each into mobile or WiFi fields.
		return fold("SELECT date, connection, generation, COUNT(*), SUM(success), MIN(latency) FROM ct"
						+ " WHERE date BETWEEN ? AND ? GROUP BY date, connection, generation ORDER BY date " + sortOrder.name(),
				window, 1, new CTSuccessAgg[0], new Folder<CTSuccessAgg>() {
					@Override
					CTSuccessAgg create() {
						return new CTSuccessAgg();
					}

					@Override
					void add(CTSuccessAgg agg, Cursor cursor) {
						int count = cursor.getInt(3);
						int success = cursor.getInt(4);
						// MIN(latency) is NULL when every test of the group failed; it becomes 0,
						// which minLatency treats as no latency.
						int latency = cursor.isNull(5) ? 0 : cursor.getInt(5);
						// Rows on any other connection kind, such as Bluetooth, are counted
						// nowhere.
						if (ConnectionTypes.Mobile.name().equals(cursor.getString(1))) {
							agg.mobileCount += count;
							agg.mobileSuccess += success;
							agg.mobileMinLatency = minLatency(agg.mobileMinLatency, latency);
							// Mobile rows of generation Unknown reach only the overall mobile
							// minimum, since the switch has no case for them.
							switch (NetworkGenerations.valueOf(cursor.getString(2))) {
								case Gen2:
									agg.mobileMinLatency2G = minLatency(agg.mobileMinLatency2G, latency);
									break;
								case Gen3:
									agg.mobileMinLatency3G = minLatency(agg.mobileMinLatency3G, latency);
									break;
								case Gen4:
									agg.mobileMinLatency4G = minLatency(agg.mobileMinLatency4G, latency);
									break;
							}
						} else if (ConnectionTypes.WiFi.name().equals(cursor.getString(1))) {
							agg.wifiCount += count;
							agg.wifiSuccess += success;
							agg.wifiMinLatency = minLatency(agg.wifiMinLatency, latency);
						}
					}
				});
	}

	/**
	 * The smaller of two latencies, where 0 stands for none.
	 */
	private static int minLatency(int a, int b) {
		// Example: minLatency(0, 40) gives 40, minLatency(30, 0) gives 30, minLatency(30, 20)
		// gives 20, and two zeros stay 0.
		return a <= 0 ? b : b <= 0 ? a : Math.min(a, b);
	}

	/**
	 * With QUARTERS one row per quarter hour that has rates, with DAYS one per day.
	 */
	public TTRDataSpeedAgg[] getTTRDataSpeedAggForLastDays(int days, SortOrder sortOrder, final Granularity granularity) {
		String[] window = window(days);
		// With DAYS only date is grouped, so hour and quarter in the SELECT come from some row of
		// the day and are not read, while MAX spans all quarters of the day.
		String bins = granularity == Granularity.QUARTERS ? "date, hour, quarter" : "date";
		String order = sortOrder.name();
		return fold("SELECT date, hour, quarter, MAX(rx2g), MAX(rx3g), MAX(rx4g), MAX(rxwifi) FROM ttr"
						+ " WHERE date BETWEEN ? AND ? GROUP BY " + bins
						+ " ORDER BY date " + order + ", hour " + order + ", quarter " + order,
				window, granularity == Granularity.QUARTERS ? 3 : 1, new TTRDataSpeedAgg[0], new Folder<TTRDataSpeedAgg>() {
					@Override
					TTRDataSpeedAgg create() {
						return new TTRDataSpeedAgg();
					}

					@Override
					void add(TTRDataSpeedAgg agg, Cursor cursor) {
						if (granularity == Granularity.QUARTERS) {
							agg.hour = cursor.getInt(1);
							agg.quarter = cursor.getInt(2);
						}
						// Assigned rather than added, which holds because each bin receives
						// exactly one row from the GROUP BY.
						agg.maxDataSpeed2G = cursor.getLong(3);
						agg.maxDataSpeed3G = cursor.getLong(4);
						agg.maxDataSpeed4G = cursor.getLong(5);
						agg.maxDataSpeedWifi = cursor.getLong(6);
					}
				});
	}

	/**
	 * Per day the radio readings taken on mobile data, per generation, and on WiFi.
	 */
	public RatShareAgg[] getMpaRatShareAggForLastDays(int days, SortOrder sortOrder) {
		String[] window = window(days);
		return fold("SELECT date, connection, generation, COUNT(*) FROM radio"
						+ " WHERE date BETWEEN ? AND ? AND connection IN (?, ?) GROUP BY date, connection, generation ORDER BY date " + sortOrder.name(),
				new String[]{window[0], window[1], ConnectionTypes.Mobile.name(), ConnectionTypes.WiFi.name()},
				1, new RatShareAgg[0], new Folder<RatShareAgg>() {
					@Override
					RatShareAgg create() {
						return new RatShareAgg();
					}

					@Override
					void add(RatShareAgg agg, Cursor cursor) {
						long samples = cursor.getLong(3);
						// A WiFi row adds to samplesWifi whatever its generation; mobile rows of
						// generation Unknown fall through the switch and count nowhere.
						if (ConnectionTypes.WiFi.name().equals(cursor.getString(1))) {
							agg.samplesWifi += samples;
							return;
						}
						switch (NetworkGenerations.valueOf(cursor.getString(2))) {
							case Gen2:
								agg.samples2g += samples;
								break;
							case Gen3:
								agg.samples3g += samples;
								break;
							case Gen4:
								agg.samples4g += samples;
								break;
						}
					}
				});
	}

	/**
	 * Per day the radio readings taken on mobile data, by signal level.
	 */
	public MpaSignalStrengthAgg[] getMpaSignalStrengthAggForLastDays(int days, SortOrder sortOrder) {
		String[] window = window(days);
		return fold("SELECT date, level, COUNT(*) FROM radio"
						+ " WHERE date BETWEEN ? AND ? AND connection = ? GROUP BY date, level ORDER BY date " + sortOrder.name(),
				new String[]{window[0], window[1], ConnectionTypes.Mobile.name()},
				1, new MpaSignalStrengthAgg[0], new Folder<MpaSignalStrengthAgg>() {
					@Override
					MpaSignalStrengthAgg create() {
						return new MpaSignalStrengthAgg();
					}

					@Override
					void add(MpaSignalStrengthAgg agg, Cursor cursor) {
						// Each (date, level) group adds its count under that level, so one
						// aggregate collects up to six levels for its day.
						agg.signalStrengthShareMobile.addSamples(cursor.getInt(1), cursor.getLong(2));
					}
				});
	}

	/**
	 * Per day the voice calls and the dropped ones, per generation.
	 */
	public VcDropAgg[] getVcDropAggForLastDays(int days, SortOrder sortOrder) {
		return fold("SELECT date, generation, COUNT(*), SUM(dropped) FROM vc"
						+ " WHERE date BETWEEN ? AND ? GROUP BY date, generation ORDER BY date " + sortOrder.name(),
				window(days), 1, new VcDropAgg[0], new Folder<VcDropAgg>() {
					@Override
					VcDropAgg create() {
						return new VcDropAgg();
					}

					@Override
					void add(VcDropAgg agg, Cursor cursor) {
						int calls = cursor.getInt(2);
						int drops = cursor.getInt(3);
						// The generation comes from the caller of addVoiceCall; calls stored as
						// Unknown fall through the switch and are not counted.
						switch (NetworkGenerations.valueOf(cursor.getString(1))) {
							case Gen2:
								agg.voiceCalls2g += calls;
								agg.drops2g += drops;
								break;
							case Gen3:
								agg.voiceCalls3g += calls;
								agg.drops3g += drops;
								break;
							case Gen4:
								agg.voiceCalls4g += calls;
								agg.drops4g += drops;
								break;
						}
					}
				});
	}

	/**
	 * Builds one aggregate per bin from the rows of a query, in their order. The first keyColumns
	 * columns name the bin, the first of them being the date as yyyymmdd.
	 */
	private abstract static class Folder<T extends DayAgg> {
		abstract T create();

		abstract void add(T agg, Cursor cursor);
	}

	/**
	 * Rows are merged by a key of the first keyColumns values joined by spaces, and a
	 * LinkedHashMap keeps first-seen order, so the array follows the query's ORDER BY. The date is
	 * decoded only when a bin is first created, which is enough because the date is always the
	 * first key column and so is shared by all rows of a bin.
	 */
	private <T extends DayAgg> T[] fold(String sql, String[] args, int keyColumns, T[] empty, Folder<T> folder) {
		Map<String, T> aggs = new LinkedHashMap<String, T>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				StringBuilder key = new StringBuilder();
				for (int i = 0; i < keyColumns; i++) {
					key.append(cursor.getString(i)).append(' ');
				}
				T agg = aggs.get(key.toString());
				if (agg == null) {
					agg = folder.create();
					// Splits yyyymmdd: integer division by 10000 leaves the year, dividing by 100
					// and taking the remainder by 100 leaves the month, and the remainder by 100
					// leaves the day.
					int date = cursor.getInt(0);
					agg.year = date / 10000;
					agg.month = date / 100 % 100;
					agg.day = date % 100;
					aggs.put(key.toString(), agg);
				}
				folder.add(agg, cursor);
			}
		} finally {
			cursor.close();
		}
		List<T> list = new ArrayList<T>(aggs.values());
		// The empty typed array gives toArray the runtime type of T, which a generic method cannot
		// create itself; with no rows that same empty array comes back.
		return list.toArray(empty);
	}

	/**
	 * The first and the last date (yyyymmdd) of the last days, today included.
	 */
	private static String[] window(int days) {
		Calendar calendar = Calendar.getInstance();
		String to = String.valueOf(dateOf(calendar));
		// Moving back days - 1 days makes the range include today: days 1 yields today to today,
		// days 7 the six days before plus today. For days 0 or less the first date falls after the
		// last, and BETWEEN matches nothing.
		calendar.add(Calendar.DAY_OF_MONTH, 1 - days);
		return new String[]{String.valueOf(dateOf(calendar)), to};
	}

	/**
	 * The local day of a result as yyyymmdd; a result without time counts as taken now.
	 */
	private static int dateOf(TimeInfo timeInfo) {
		Calendar calendar = Calendar.getInstance();
		if (timeInfo.TimestampMillis != 0) {
			calendar.setTimeInMillis(timeInfo.TimestampMillis);
		}
		return dateOf(calendar);
	}

	private static int dateOf(Calendar calendar) {
		// Calendar.MONTH counts from 0, hence the +1, so the month runs 1 to 12 in the packed
		// value, as DayAgg expects.
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The signal level of a reading in dBm, UNKNOWN for 0.
	 */
	private static int levelOf(int dbm) {
		// 0 is checked first because it stands for no reading and would otherwise count as
		// excellent. Worked: -80 is EXCELLENT, -90 GOOD, -100 FAIR, -110 POOR, -120 BAD.
		if (dbm == 0) {
			return SignalStrengthShare.UNKNOWN;
		} else if (dbm >= EXCELLENT_FROM_DBM) {
			return SignalStrengthShare.EXCELLENT;
		} else if (dbm >= GOOD_FROM_DBM) {
			return SignalStrengthShare.GOOD;
		} else if (dbm >= FAIR_FROM_DBM) {
			return SignalStrengthShare.FAIR;
		} else if (dbm >= BAD_BELOW_DBM) {
			return SignalStrengthShare.POOR;
		}
		return SignalStrengthShare.BAD;
	}
}
