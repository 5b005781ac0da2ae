/*
 * Wraps a private SharedPreferences file with typed getters and setters, one key each. Every
 * setter commits synchronously, so the value is written by the time the call returns. Getters fall
 * back to defaults when nothing was stored: an empty string, zero, true, or a fixed enum constant.
 * InsightCore reads the GUID and the service switches here, and its background parts read and
 * write their own timestamps.
 */
package com.alvonia.insight;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.enums.PhoneNumberRecordTypes;

/**
 * The SDK's persistent state, in its own SharedPreferences file: the GUID, the service switches
 * and the state the background parts keep between runs.
 */
public class InsightSettings {

	/**
	 * Renaming the file or any key below orphans what earlier installs stored, and reads then fall
	 * back to the defaults.
	 */
	private static final String PREFERENCES_NAME = "insight_settings";

	/**
	 * GUID and GUID_TIMESTAMP are always written together by setGuid, so the age check in
	 * InsightCore compares against the time that exact GUID was made.
	 */
	private static final String GUID = "GUID";
	private static final String GUID_TIMESTAMP = "GUID_TIMESTAMP";
	private static final String MESSAGING_MANAGER_PHONE_NUMBER_RECORD_TYPE = "MESSAGING_MANAGER_PHONE_NUMBER_RECORD_TYPE";
	private static final String COVERAGE_MAPPER_SERVICE_TRIGGER_PROVIDER_MODE = "COVERAGE_MAPPER_SERVICE_TRIGGER_PROVIDER_MODE";
	private static final String LAST_TRUSTSTORE_CHECK_TIMESTAMP = "LAST_TRUSTSTORE_CHECK_TIMESTAMP";
	private static final String TRUSTSTORE_LAST_MODIFIED = "TRUSTSTORE_LAST_MODIFIED";
	private static final String TRAFFIC_ANALYZER_RPVL = "TRAFFIC_ANALYZER_RPVL";
	private static final String LAST_UPLOAD_TIMESTAMP = "LAST_UPLOAD_TIMESTAMP";
	private static final String LAST_APP_USAGE_SNAPSHOT_TIMESTAMP = "LAST_APP_USAGE_SNAPSHOT_TIMESTAMP";

	/**
	 * Public because they serve both as the preference keys and as the ids InsightCore's switch
	 * logic compares against; the values must stay distinct.
	 */
	public static final String CONNECTIVITY_TEST_ENABLED = "CONNECTIVITY_TEST_ENABLED";
	public static final String APP_USAGE_SERVICE_ENABLED = "APP_USAGE_SERVICE_ENABLED";
	public static final String COVERAGE_MAPPER_SERVICE_ENABLED = "COVERAGE_MAPPER_SERVICE_ENABLED";
	public static final String VOICE_SERVICE_ENABLED = "VOICE_SERVICE_ENABLED";
	public static final String TRAFFIC_ANALYZER_ENABLED = "TRAFFIC_ANALYZER_ENABLED";

	private SharedPreferences mSharedPreferences;

	public InsightSettings(Context context) {
		mSharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public String getGuid() {
		// An empty string means there is no GUID yet, and InsightCore then creates one.
		return mSharedPreferences.getString(GUID, "");
	}

	public long getGuidTimestamp() {
		return mSharedPreferences.getLong(GUID_TIMESTAMP, 0);
	}

	public void setGuid(String guid, long timestamp) {
		// commit writes synchronously and returns whether it succeeded, in one edit holding both
		// values.
		mSharedPreferences.edit().putString(GUID, guid).putLong(GUID_TIMESTAMP, timestamp).commit();
	}

	/**
	 * The five service switches, by the key names above. They default to on, like the app's
	 * passive monitoring setting.
	 */
	public boolean getServiceEnabled(String key) {
		return mSharedPreferences.getBoolean(key, true);
	}

	public void setServiceEnabled(String key, boolean enabled) {
		mSharedPreferences.edit().putBoolean(key, enabled).commit();
	}

	public PhoneNumberRecordTypes getMessagingManagerPhoneNumberRecordType() {
		// Stored as the enum constant's name, with Anonymized used when nothing is stored. valueOf
		// throws IllegalArgumentException if the stored text names no constant.
		return PhoneNumberRecordTypes.valueOf(mSharedPreferences.getString(MESSAGING_MANAGER_PHONE_NUMBER_RECORD_TYPE, PhoneNumberRecordTypes.Anonymized.name()));
	}

	public LocationController.ProviderMode getCoverageMapperServiceTriggerProviderMode() {
		// Same scheme as above: GpsAndNetwork is the default, and an unknown stored name throws
		// from valueOf.
		return LocationController.ProviderMode.valueOf(mSharedPreferences.getString(COVERAGE_MAPPER_SERVICE_TRIGGER_PROVIDER_MODE, LocationController.ProviderMode.GpsAndNetwork.name()));
	}

	public long getLastTruststoreCheckTimestamp() {
		return mSharedPreferences.getLong(LAST_TRUSTSTORE_CHECK_TIMESTAMP, 0);
	}

	public void setLastTruststoreCheckTimestamp(long timestamp) {
		mSharedPreferences.edit().putLong(LAST_TRUSTSTORE_CHECK_TIMESTAMP, timestamp).commit();
	}

	public long getTruststoreLastModified() {
		return mSharedPreferences.getLong(TRUSTSTORE_LAST_MODIFIED, 0);
	}

	public void setTruststoreLastModified(long lastModified) {
		mSharedPreferences.edit().putLong(TRUSTSTORE_LAST_MODIFIED, lastModified).commit();
	}

	public String getTrafficAnalyzerRPVL() {
		return mSharedPreferences.getString(TRAFFIC_ANALYZER_RPVL, "");
	}

	/**
	 * Stored as the string given, and read back as "" when none was saved.
	 */
	public void saveTrafficAnalyzerRPVL(String base64) {
		mSharedPreferences.edit().putString(TRAFFIC_ANALYZER_RPVL, base64).commit();
	}

	public long getLastUploadTimestamp() {
		return mSharedPreferences.getLong(LAST_UPLOAD_TIMESTAMP, 0);
	}

	public void setLastUploadTimestamp(long timestamp) {
		mSharedPreferences.edit().putLong(LAST_UPLOAD_TIMESTAMP, timestamp).commit();
	}

	public long getLastAppUsageSnapshotTimestamp() {
		// Zero when no snapshot was ever taken. InsightCore then computes a negative delay and
		// takes the first snapshot at once.
		return mSharedPreferences.getLong(LAST_APP_USAGE_SNAPSHOT_TIMESTAMP, 0);
	}

	public void setLastAppUsageSnapshotTimestamp(long timestamp) {
		mSharedPreferences.edit().putLong(LAST_APP_USAGE_SNAPSHOT_TIMESTAMP, timestamp).commit();
	}
}
