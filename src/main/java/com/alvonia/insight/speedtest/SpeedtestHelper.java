/*
 * Static helpers for a speed test's results, with no state of their own. getTestErrorReason maps
 * an engine MessageReason to the listener's error code, and the two create methods build
 * measurement points at an offset the caller supplies. The correlate methods take a list of radio
 * or Wi-Fi samples, one per interval ms, and pick the sample whose slot holds a given offset; both
 * share sampleIndex, so their lists are indexed alike.
 */
package com.alvonia.insight.speedtest;

import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.speedtestengine.MessageReason;

import java.util.ArrayList;

/**
 * Turns engine reports into the speed-test result's measurement points and error reasons.
 */
public final class SpeedtestHelper {

	private SpeedtestHelper() {
	}

	/**
	 * Only two reasons have their own error; every other reason becomes CONNECTION_FAILED, and a
	 * null reason throws NullPointerException at the switch.
	 */
	public static SpeedtestEngineError getTestErrorReason(MessageReason reason) {
		switch (reason) {
			case CONTROL_CONNECT_FAILED:
				return SpeedtestEngineError.CONTROL_CONNECT_FAILED;
			case REGISTRATION_REFUSED:
				return SpeedtestEngineError.REGISTRATION_REFUSED;
			default:
				return SpeedtestEngineError.CONNECTION_FAILED;
		}
	}

	/**
	 * A ping of rtt ms at delta ms from the test's start.
	 */
	public static MeasurementPointLatency createMeasurementPointLatencyFixedDelta(long rtt, RadioInfo radioInfo, long delta) {
		MeasurementPointLatency point = new MeasurementPointLatency();
		point.Rtt = rtt;
		point.Delta = delta;
		point.RadioInfo = radioInfo;
		return point;
	}

	/**
	 * An interval of interval ms that moved bytes, ending delta ms after the test's start; its rate
	 * is in bit/s. Null for an interval of 0 ms or less.
	 */
	public static MeasurementPointThroughput createMeasurementPointThroughputFixedDelta(long bytes, long interval, RadioInfo radioInfo, WifiInfo wifiInfo, long delta) {
		if (interval <= 0) {
			return null;
		}
		MeasurementPointThroughput point = new MeasurementPointThroughput();
		point.Bytes = bytes;
		point.Interval = interval;
		// Bytes become bits and ms become seconds: 125000 bytes in 100 ms give 125000 * 8 * 1000 /
		// 100 = 10000000 bit/s. Rates above Integer.MAX_VALUE are capped before the narrowing
		// cast.
		point.ThroughputRate = (int) Math.min(Integer.MAX_VALUE, bytes * 8 * 1000 / interval);
		point.Delta = delta;
		point.RadioInfo = radioInfo;
		point.WifiInfo = wifiInfo;
		return point;
	}

	/**
	 * The sample taken delta ms after the first, one sample per interval ms; the last one past the
	 * end, an empty one if there is none.
	 */
	public static RadioInfo correlateRadioInfo(int delta, int interval, ArrayList<RadioInfo> samples) {
		return samples.isEmpty() ? new RadioInfo() : samples.get(sampleIndex(delta, interval, samples.size()));
	}

	public static WifiInfo correlateWifiInfo(int delta, int interval, ArrayList<WifiInfo> samples) {
		return samples.isEmpty() ? new WifiInfo() : samples.get(sampleIndex(delta, interval, samples.size()));
	}

	private static int sampleIndex(int delta, int interval, int size) {
		// Integer division gives the slot: delta 2500 with interval 1000 picks index 2. Delta 9000
		// with 5 samples is clamped to 4, a negative delta to 0, and an interval of 0 or less
		// always picks 0.
		return interval <= 0 ? 0 : Math.max(0, Math.min(size - 1, delta / interval));
	}
}
