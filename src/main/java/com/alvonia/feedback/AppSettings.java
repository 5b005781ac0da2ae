/*
 * Keeps the app's settings in the default SharedPreferences, one key per value, behind typed
 * getter and setter pairs. Every getter supplies a fallback when the key was never written, and
 * every setter commits at once, so the value is on disk before the setter returns. Instances hold
 * no state beyond the preferences handle, so several AppSettings objects, such as the one
 * FeedbackApp builds when a GUID changes, see the same values. Only setPassiveMonitoringEnabled
 * does more than store a value: it also switches InsightCore services.
 */
package com.alvonia.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvonia.insight.InsightCore;

public class AppSettings
{
    //shared preference members
    private static final String PFK_INS_ACK_TERMS = "PFK_INS_ACK_TERMS";

    private static final String PFK_INS_LAST_ACQ_OPENING = "PFK_INS_LAST_ACQ_OPENING";

    private static final String PFK_INS_PANEL_REGISTRATION_CODE = "PFK_INS_PANEL_REGISTRATION_CODE";
    private static final String PFK_INS_PANEL_REGISTRATION_CACHED_GUID = "PFK_INS_PANEL_REGISTRATION_CACHED_GUID";
    private static final String PFK_INS_PASSIVE_MONITORING = "PFK_INS_PASSIVE_MONITORING";
    private static final String PFK_INS_PERFORMANCE_INITIALIZED = "PFK_INS_PERFORMANCE_INITIALIZED";

    private static final String PFK_INS_SATISFACTION_TIMESPAN = "PFK_INS_SATISFACTION_TIMESPAN";
    private static final String PFK_INS_LAST_SATISFACTION_TIMESTAMP = "PFK_INS_LAST_SATISFACTION_TIMESTAMP";

    private static final String PFK_INS_GENDER = "PFK_INS_GENDER";
    private static final String PFK_INS_AGE = "PFK_INS_AGE";
    private static final String PFK_INS_OCCUPATION = "PFK_INS_OCCUPATION";
    private static final String PFK_INS_BROADBAND = "PFK_INS_BROADBAND";
    private static final String PFK_INS_POSTCODE = "PFK_INS_POSTCODE";

    //shared preferences handle
    private SharedPreferences mSharedPreferences;

    /**
     * The default preferences file is shared by the whole app, so the Context passed in only
     * selects the app, not a separate store.
     */
    public AppSettings(Context context)
    {
        //init shared preferences
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getAckTerms()
    {
        // False until setAckTerms stores a value; FeedbackApp reads this before passing a new GUID
        // to panel registration.
        return mSharedPreferences.getBoolean(PFK_INS_ACK_TERMS, false);
    }

    public void setAckTerms(boolean value)
    {
        mSharedPreferences.edit().putBoolean(PFK_INS_ACK_TERMS, value).commit();
    }

    public long getLastACQOpening()
    {
        return mSharedPreferences.getLong(PFK_INS_LAST_ACQ_OPENING, 0);
    }

    public void setLastACQOpening(long value)
    {
        mSharedPreferences.edit().putLong(PFK_INS_LAST_ACQ_OPENING, value).commit();
    }

    public void setPanelRegistrationCode(String code)
    {
        mSharedPreferences.edit().putString(PFK_INS_PANEL_REGISTRATION_CODE, code).commit();
    }

    public String getPanelRegistrationCode()
    {
        // Falls back to an empty string, not null, so callers cannot tell an unset code from a
        // stored empty code.
        return mSharedPreferences.getString(PFK_INS_PANEL_REGISTRATION_CODE, "");
    }

    public void setPanelRegistrationManagerCachedGuid(String guid)
    {
        mSharedPreferences.edit().putString(PFK_INS_PANEL_REGISTRATION_CACHED_GUID, guid).commit();
    }

    public String getPanelRegistrationManagerCachedGuid()
    {
        return mSharedPreferences.getString(PFK_INS_PANEL_REGISTRATION_CACHED_GUID, "");
    }

    public boolean getPassiveMonitoringEnabled()
    {
        // Unlike the other flags this falls back to true, so monitoring reads as on until the user
        // turns it off.
        return mSharedPreferences.getBoolean(PFK_INS_PASSIVE_MONITORING, true);
    }

    public void setPassiveMonitoringEnabled(boolean enabled)
    {
        // The stored flag switches nothing by itself. The five InsightCore calls below apply the
        // same value to each service, so writing the key any other way would leave the services
        // out of step with what getPassiveMonitoringEnabled reports.
        mSharedPreferences.edit().putBoolean(PFK_INS_PASSIVE_MONITORING, enabled).commit();
        InsightCore.setConnectivityTestEnabled(enabled);
        InsightCore.setAppUsageServiceEnabled(enabled);
        InsightCore.setCoverageMapperServiceEnabled(enabled);
        InsightCore.setVoiceServiceEnabled(enabled);
        InsightCore.setTrafficAnalyzerEnabled(enabled);
    }

    public boolean getPerformanceInitialized() {
        return mSharedPreferences.getBoolean(PFK_INS_PERFORMANCE_INITIALIZED, false);
    }

    public void setPerformanceInitialized(boolean enabled) {
        mSharedPreferences.edit().putBoolean(PFK_INS_PERFORMANCE_INITIALIZED, enabled).commit();
    }

    public long getSatisfactionTimespan()
    {
        return mSharedPreferences.getLong(PFK_INS_SATISFACTION_TIMESPAN, 0);
    }

    public void setSatisfactionTimespan(long timespan)
    {
        mSharedPreferences.edit().putLong(PFK_INS_SATISFACTION_TIMESPAN, timespan).commit();
    }

    public long getLastSatisfactionTimestamp()
    {
        return mSharedPreferences.getLong(PFK_INS_LAST_SATISFACTION_TIMESTAMP, 0);
    }

    public void setLastSatisfactionTimestamp(long timestamp)
    {
        mSharedPreferences.edit().putLong(PFK_INS_LAST_SATISFACTION_TIMESTAMP, timestamp).commit();
    }

    public int getGender(){
        // Demographic answers are stored as int codes, and 0 comes back for any that was never
        // set; the postcode below is a string with an empty fallback.
        return mSharedPreferences.getInt(PFK_INS_GENDER, 0);
    }

    public void setGender(int value){
        mSharedPreferences.edit().putInt(PFK_INS_GENDER, value).commit();
    }

    public int getAge(){
        return mSharedPreferences.getInt(PFK_INS_AGE, 0);
    }

    public void setAge(int value){
        mSharedPreferences.edit().putInt(PFK_INS_AGE, value).commit();
    }

    public int getOccupation(){
        return mSharedPreferences.getInt(PFK_INS_OCCUPATION, 0);
    }

    public void setOccupation(int value){
        mSharedPreferences.edit().putInt(PFK_INS_OCCUPATION, value).commit();
    }

    public int getBroadband(){
        return mSharedPreferences.getInt(PFK_INS_BROADBAND, 0);
    }

    public void setBroadband(int value){
        mSharedPreferences.edit().putInt(PFK_INS_BROADBAND, value).commit();
    }

    public String getPostcode(){
        return mSharedPreferences.getString(PFK_INS_POSTCODE, "");
    }

    public void setPostcode(String value){
        mSharedPreferences.edit().putString(PFK_INS_POSTCODE, value).commit();
    }
}
