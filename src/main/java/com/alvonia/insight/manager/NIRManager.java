package com.alvonia.insight.manager;

import android.content.Context;

import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.LocationProviders;
import com.alvonia.insight.enums.TriggerEvents;
import com.alvonia.insight.results.NetworkInformationResult;
import com.alvonia.insight.timeserver.TimeServer;

public class NIRManager {
	private LocationController mLocationController;
	private InsightSettings mSettings;
	private LocationController.ProviderMode mProviderMode;
	private Context mContext;
	private String mProjectId;
	
	public NIRManager(Context context) {
		mContext = context;
		mSettings = new InsightSettings(mContext);
		
		InsightConfig config = InsightCore.getInsightConfig();
		mProjectId = config.PROJECT_ID();
		
		mProviderMode = mSettings.getCoverageMapperServiceTriggerProviderMode();
		
		mLocationController = new LocationController(context);
		mLocationController.setOnLocationUpdate(new LocationController.LocationInfoListener() {
			@Override
			public void onLocationUpdate(LocationInfo locationInfo) {
				NetworkInformationResult nir = null;
				if (locationInfo.LocationProvider == LocationProviders.Gps && (mProviderMode == LocationController.ProviderMode.Gps | mProviderMode == LocationController.ProviderMode.GpsAndNetwork)) {
					nir = createNIR(locationInfo, TriggerEvents.LocationUpdateGps);
				} else if (locationInfo.LocationProvider == LocationProviders.Network && (mProviderMode == LocationController.ProviderMode.GpsAndNetwork | mProviderMode == LocationController.ProviderMode.Network)) {
					nir = createNIR(locationInfo, TriggerEvents.LocationUpdateNetwork);
				}
				
				if (nir != null) {
					InsightCore.getDatabaseHelper().insertResult(FileTypes.NIR, nir, nir.timestampMillis);
				}
			}
		});
	}
	
	//Public methods
	public void startListening() {
		mLocationController.startListening(LocationController.ProviderMode.Passive);
	}
	
	public void stopListening() {
		mLocationController.stopListening();
	}
	
	public NetworkInformationResult takePeriodicNIR() {
		return createNIR(mLocationController.getLastLocationInfo(), TriggerEvents.PeriodicExternal);
	}
	
	//Private methods
	private NetworkInformationResult createNIR(LocationInfo location, TriggerEvents triggerEvent) {
		NetworkInformationResult nir = new NetworkInformationResult(mProjectId, mSettings.getGuid());
		nir.timestampMillis = TimeServer.getTimeInMillis(mContext);
		nir.LocationInfo = location;
		nir.RadioInfo = InsightCore.getRadioController().getRadioInfo();
		nir.WifiInfo = InsightCore.getWifiController().getWifiInfo();
		nir.TimeInfo = TimeServer.getTimeInfo();
		nir.Timestamp = nir.TimeInfo.TimestampTableau;
		nir.TriggerEvent = triggerEvent;
		nir.ScreenState = DeviceController.getScreenState(mContext);
		
		if (InsightCore.getInsightConfig().STATSMANAGER_LEGACY_ENABLED()) {
			InsightCore.getStatsDatabase().addNetworkInformationResult(nir);
		}
		
		return nir;
	}
}
