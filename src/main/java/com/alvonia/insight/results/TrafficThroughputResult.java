/*
 * Plain record for one quarter-hour bin. The date parts and TimestampBin name the bin, and MCC and
 * MNC the network. For each radio generation and direction there is a rate with its sample count,
 * and there are the bytes moved on mobile and Wi-Fi.
 */
package com.alvonia.insight.results;

/**
 * The representative throughput of one quarter hour on one mobile network (MCC/MNC), per
 * generation and direction, and on Wi-Fi.
 */
public class TrafficThroughputResult extends BaseResult {
	public int Day;
	public int Hour;
	public int Quarter;
	public int Month;
	public int Year;

	public String TimestampBin = "";
	public String MCC = "";
	public String MNC = "";

	// Representative rates in bit/s, with the number of samples behind each
	public long RvMobile2gRx;
	/**
	 * Rx is received and Tx is sent; each rate field is followed by its own count.
	 */
	public int RvMobile2gRxSamples;
	public long RvMobile2gTx;
	public int RvMobile2gTxSamples;
	public long RvMobile3gRx;
	public int RvMobile3gRxSamples;
	public long RvMobile3gTx;
	public int RvMobile3gTxSamples;
	public long RvMobile4gRx;
	public int RvMobile4gRxSamples;
	public long RvMobile4gTx;
	public int RvMobile4gTxSamples;
	public long RvWifiRx;
	public int RvWifiRxSamples;
	public long RvWifiTx;
	public int RvWifiTxSamples;

	// Bytes moved in the quarter hour
	public long TrafficBytesRxMobile;
	/**
	 * Mobile bytes are not split by generation, unlike the rates above.
	 */
	public long TrafficBytesTxMobile;
	public long TrafficBytesRxWifi;
	public long TrafficBytesTxWifi;

	public TrafficThroughputResult(String projectId, String guid) {
		super(projectId, guid);
	}
}
