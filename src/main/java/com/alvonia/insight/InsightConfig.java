/*
 * Wraps a loaded Properties object and exposes each configuration key through a getter. Each
 * getter looks the key up on every call, trims the value and, where needed, parses it as a long,
 * float or boolean. A missing key throws instead of falling back to a default, so a config lacking
 * any key that is used at runtime makes that particular call fail.
 */
package com.alvonia.insight;

import java.util.Properties;

/**
 * The SDK configuration, read by InsightCore from the raw resource res/raw/insightconfig (Java
 * properties). Each getter reads the key of its own name.
 */
public class InsightConfig {

	private Properties mProperties;

	public InsightConfig(Properties properties) {
		// The reference is kept, not copied, so the getters always read this same Properties
		// object.
		mProperties = properties;
	}

	/**
	 * Every getter goes through here, and nothing is cached, so each call repeats the lookup.
	 */
	private String get(String key) {
		String value = mProperties.getProperty(key);
		if (value == null) {
			throw new IllegalStateException("insightconfig has no " + key);
		}
		// Trimming strips surrounding spaces, so "5000 " still parses as 5000.
		return value.trim();
	}

	public String PROJECT_ID() {
		return get("PROJECT_ID");
	}

	public String CONNECTIVITY_TEST_HOSTNAME() {
		return get("CONNECTIVITY_TEST_HOSTNAME");
	}

	public String CONNECTIVITY_TEST_FILENAME() {
		return get("CONNECTIVITY_TEST_FILENAME");
	}

	public long CONNECTIVITY_TEST_INTERVAL() {
		// Long.parseLong throws NumberFormatException for a non-numeric value such as "5s"; the
		// same holds for the other long getters.
		return Long.parseLong(get("CONNECTIVITY_TEST_INTERVAL"));
	}

	public float CONNECTIVITY_TEST_MIN_BATTERY_LEVEL() {
		return Float.parseFloat(get("CONNECTIVITY_TEST_MIN_BATTERY_LEVEL"));
	}

	public boolean CONNECTIVITY_TEST_ENABLED_IN_ROAMING() {
		// Boolean.parseBoolean gives true only for "true" in any letter case. Anything else, such
		// as "yes" or "1", reads as false without an error.
		return Boolean.parseBoolean(get("CONNECTIVITY_TEST_ENABLED_IN_ROAMING"));
	}

	public boolean CONNECTIVITY_TEST_ALLOW_IN_IDLE() {
		return Boolean.parseBoolean(get("CONNECTIVITY_TEST_ALLOW_IN_IDLE"));
	}

	public long CONNECTIVITY_TEST_TRUSTSTORE_UPDATE_INTERVAL() {
		return Long.parseLong(get("CONNECTIVITY_TEST_TRUSTSTORE_UPDATE_INTERVAL"));
	}

	public String CONNECTIVITY_TEST_TRUSTSTORE_URL() {
		return get("CONNECTIVITY_TEST_TRUSTSTORE_URL");
	}

	public boolean STATSMANAGER_ENABLED() {
		return Boolean.parseBoolean(get("STATSMANAGER_ENABLED"));
	}

	public boolean STATSMANAGER_LEGACY_ENABLED() {
		return Boolean.parseBoolean(get("STATSMANAGER_LEGACY_ENABLED"));
	}

	public boolean START_SERVICES_IN_FOREGROUND() {
		return Boolean.parseBoolean(get("START_SERVICES_IN_FOREGROUND"));
	}

	public boolean GEOIP_MOBILE_ENABLED() {
		return Boolean.parseBoolean(get("GEOIP_MOBILE_ENABLED"));
	}

	public String GEOIP_URL() {
		return get("GEOIP_URL");
	}

	public String RAILNET_PORTAL_URL() {
		return get("RAILNET_PORTAL_URL");
	}

	public String P3ST_CONTROL_SERVER() {
		return get("P3ST_CONTROL_SERVER");
	}

	public String UPLOAD_URL() {
		return get("UPLOAD_URL");
	}

	public long UPLOAD_INTERVAL() {
		return Long.parseLong(get("UPLOAD_INTERVAL"));
	}

	public String TIME_SERVER_URL() {
		return get("TIME_SERVER_URL");
	}

	public long GUID_MAX_AGE() {
		return Long.parseLong(get("GUID_MAX_AGE"));
	}

	public long COVERAGE_MAPPER_SERVICE_INTERVAL() {
		// InsightCore passes this value straight to postDelayed, so it is read as milliseconds.
		// APP_USAGE_SERVICE_INTERVAL and GUID_MAX_AGE are used the same way.
		return Long.parseLong(get("COVERAGE_MAPPER_SERVICE_INTERVAL"));
	}

	public long APP_USAGE_SERVICE_INTERVAL() {
		return Long.parseLong(get("APP_USAGE_SERVICE_INTERVAL"));
	}
}
