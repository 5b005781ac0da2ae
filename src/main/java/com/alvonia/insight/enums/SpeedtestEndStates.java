/*
 * The constants run from the control server connection through the latency, download and upload
 * starts and ends to Finish.
 */
package com.alvonia.insight.enums;

/**
 * The last stage a speed test reached.
 */
public enum SpeedtestEndStates {
	ConnectingToControlServer, ConnectedToControlServer, LatencyTestStart, LatencyTestEnd, DownloadTestStart, DownloadTestEnd, UploadTestStart, UploadTestEnd, Finish
}
