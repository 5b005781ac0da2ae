/*
 * Reads the active network's type and the operator details from ConnectivityManager and
 * TelephonyManager on demand. Between startListening and stopListening it also keeps the latest
 * signal strength in dBm in mRXLevel, through a PhoneStateListener. getRadioInfo combines both
 * into a new RadioInfo, and getNetworkGeneration maps its NetworkType to a generation separately.
 * The listener writes mRXLevel on its Looper's thread while getRadioInfo reads it from any thread,
 * hence volatile.
 */
package com.alvonia.insight.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.NetworkGenerations;

import java.util.List;

/**
 * Reads the active connection and the mobile network. While listening it keeps the latest signal
 * strength. Safe to call from any thread; each call returns a new RadioInfo.
 */
@SuppressWarnings("deprecation")
public class RadioController {

	private ConnectivityManager mConnectivityManager;
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Last signal strength in dBm; 0 when not listening or unknown.
	 */
	private volatile int mRXLevel;

	public RadioController(Context context) {
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public RadioInfo getRadioInfo() {
		RadioInfo radioInfo = new RadioInfo();
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		// Types outside the four cases, such as VPN, leave ConnectionType at RadioInfo's default.
		if (networkInfo != null && networkInfo.isConnected()) {
			switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					radioInfo.ConnectionType = ConnectionTypes.Mobile;
					break;
				case ConnectivityManager.TYPE_WIFI:
					radioInfo.ConnectionType = ConnectionTypes.WiFi;
					break;
				case ConnectivityManager.TYPE_BLUETOOTH:
					radioInfo.ConnectionType = ConnectionTypes.Bluetooth;
					break;
				case ConnectivityManager.TYPE_ETHERNET:
					radioInfo.ConnectionType = ConnectionTypes.Ethernet;
					break;
			}
		}
		String networkOperator = mTelephonyManager.getNetworkOperator();
		// The operator string is the MCC digits followed by the MNC, so 12345 gives 123 and 45;
		// the empty string given when not registered fails the length check.
		if (networkOperator != null && networkOperator.length() > 3) {
			radioInfo.MCC = networkOperator.substring(0, 3);
			radioInfo.MNC = networkOperator.substring(3);
		}
		radioInfo.IsRoaming = mTelephonyManager.isNetworkRoaming();
		// The raw TelephonyManager constant; getNetworkGeneration turns it into a generation.
		radioInfo.NetworkType = mTelephonyManager.getNetworkType();
		radioInfo.RXLevel = mRXLevel;
		return radioInfo;
	}

	public boolean hasDataConnection() {
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Follows the signal strength; call on a thread with a Looper.
	 */
	public synchronized void startListening() {
		// Repeated calls register only once, and the lock shared with stopListening keeps
		// registration and removal from interleaving.
		if (mPhoneStateListener == null) {
			mPhoneStateListener = new PhoneStateListener() {
				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength) {
					mRXLevel = getDbm(signalStrength);
				}
			};
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	public synchronized void stopListening() {
		if (mPhoneStateListener != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}
		// Reset so getRadioInfo reports 0 rather than the last value once listening ends.
		mRXLevel = 0;
	}

	@TargetApi(Build.VERSION_CODES.Q)
	private static int getDbm(SignalStrength signalStrength) {
		// From Q, getCellSignalStrengths lists the signal of each cell in use; the first is taken,
		// and an empty list gives 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
			return cellSignalStrengths.isEmpty() ? 0 : cellSignalStrengths.get(0).getDbm();
		}
		// GSM ASU 0-31 to dBm; 99 means not known
		int asu = signalStrength.getGsmSignalStrength();
		// For example, ASU 10 gives -113 + 20 = -93 dBm.
		return asu == 99 ? 0 : -113 + 2 * asu;
	}

	/**
	 * The generation of a TelephonyManager network type; never null.
	 */
	public static NetworkGenerations getNetworkGeneration(int networkType) {
		// Types not listed, such as NR or IWLAN, give Unknown, and LTE is the only Gen4 case.
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return NetworkGenerations.Gen2;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return NetworkGenerations.Gen3;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return NetworkGenerations.Gen4;
			default:
				return NetworkGenerations.Unknown;
		}
	}
}
