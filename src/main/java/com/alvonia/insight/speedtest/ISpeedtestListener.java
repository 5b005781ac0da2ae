package com.alvonia.insight.speedtest;

/**
 * Listener of a speed test run; the calls come from the engine's threads.
 */
public interface ISpeedtestListener {

	/** A new phase; expectedDuration is its expected length in ms. error is OK unless status is ERROR. */
	void onTestStatusChanged(SpeedtestEngineStatus status, SpeedtestEngineError error, long expectedDuration);

	/** Download or upload progress (0..1) and the rate of the last interval in bit/s. */
	void onTransferProgress(float progress, int rate);

	/** Ping progress (0..1) and the last round-trip time in ms. */
	void onPingProgress(float progress, int rtt);

	/** Upload progress as the server counted it, rate in bit/s. */
	void onTransferProgressRemote(float progress, int rate);
}
