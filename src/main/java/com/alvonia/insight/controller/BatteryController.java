package com.alvonia.insight.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.alvonia.insight.data.BatteryInfo;
import com.alvonia.insight.enums.BatteryChargePlugTypes;
import com.alvonia.insight.enums.BatteryHealthStates;
import com.alvonia.insight.enums.BatteryStatusStates;
import com.alvonia.insight.utils.StringUtils;

/**
 * Collects information about the current battery state.
 */
public class BatteryController
{
	private Context mContext;
    private BatteryManager mBatteryManager;


    /**
	 * Initialize objects throughout module
	 */
	public BatteryController(Context context)
	{
        // The service is fetched only on API 21+. Below that mBatteryManager stays null and
        // getExtendedInfo is never reached.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
		mContext = context;
	}	
	
	
	/**
	 * Gathers details information about the current battery state.
	 * 
	 * @return Battery information for current session
	 */
	public BatteryInfo getBatteryInfo()
	{
		// Read the sticky battery broadcast without registering a receiver
		IntentFilter ifilter = new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = mContext.registerReceiver(null, ifilter); 
		
		BatteryInfo batteryInfo = new BatteryInfo();

		// Check if we are missing any permissions to gather data
		if(batteryStatus == null)
		{
			// A null sticky intent is reported as missing permission, and every other field keeps
			// its default.
			batteryInfo.MissingPermission = true;
		}
		else
		{
			// Fill in all the received information from the battery receiver object
			// Check the users current battery status
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			BatteryStatusStates batteryStatusState = BatteryStatusStates.Unknown;
			// There is no default branch, so values not listed keep the Unknown set just above.
			switch(status)
			{
			case BatteryManager.BATTERY_STATUS_CHARGING:
				batteryStatusState = BatteryStatusStates.Charging;
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				batteryStatusState = BatteryStatusStates.Discharging;
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				batteryStatusState = BatteryStatusStates.Full;
				break;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				batteryStatusState = BatteryStatusStates.NotCharging;
				break;
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				batteryStatusState = BatteryStatusStates.Unknown;
				break;
			}
			batteryInfo.BatteryStatus = batteryStatusState;
	
			// Check the users current charging plug type
			int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			BatteryChargePlugTypes chargePlugType;
			switch(chargePlug)
			{
			case BatteryManager.BATTERY_PLUGGED_AC:
				chargePlugType = BatteryChargePlugTypes.AC;
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				chargePlugType = BatteryChargePlugTypes.USB;
				break;
			case BatteryManager.BATTERY_PLUGGED_WIRELESS:
				chargePlugType = BatteryChargePlugTypes.Wireless;
				break;
			default:
				chargePlugType = BatteryChargePlugTypes.Unknown;
				break;			
			}
			batteryInfo.BatteryChargePlug = chargePlugType;
			
			// Get the current battery level
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// The float casts avoid integer division. For example, level 45 and scale 50 give
			// 90.0, where int math would give 0.
			float batteryChargePercentage = ((float)level / (float)scale) * 100.0f;
			batteryInfo.BatteryLevel = batteryChargePercentage;
			
			// Get the current battery health
			int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			BatteryHealthStates batteryHealthState;
			switch(health)
			{
			case BatteryManager.BATTERY_HEALTH_COLD:
				batteryHealthState = BatteryHealthStates.Cold;
				break;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				batteryHealthState = BatteryHealthStates.Dead;
				break;
			case BatteryManager.BATTERY_HEALTH_GOOD:
				batteryHealthState = BatteryHealthStates.Good;
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				batteryHealthState = BatteryHealthStates.Overheat;
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				batteryHealthState = BatteryHealthStates.OverVoltage;
				break;
			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
				batteryHealthState = BatteryHealthStates.Unknown;
				break;				
			default:
				batteryHealthState = BatteryHealthStates.Unknown;
				break;
			}
			batteryInfo.BatteryHealth = batteryHealthState;
			
			// Get the current battery temperature, if it's available
			int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			// -1 is the default for a missing extra, and BatteryTemp is then left unset. A raw
			// value of 315 becomes "31.5".
			if(temperature > -1)
			{
				// Temperature is always given in 1/10th of a degree celcius
				batteryInfo.BatteryTemp = String.valueOf(temperature / 10.0f);
			}
			
			// Get the current battery voltage, if it's available
			int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
			if(voltage > -1)
			{
				batteryInfo.BatteryVoltage = voltage;
			}
						
			// Get the battery technology
			batteryInfo.BatteryTechnology = StringUtils.getCleanString(batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
			
			// Get extended battery information (Android 5.0+)
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getExtendedInfo(batteryInfo);
		}
		
		return batteryInfo;
	}

    /**
     * Uses the Android 5.0 battery manager api to access extended battery information
     * @param batteryInfo Target to fill out properties
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void getExtendedInfo(BatteryInfo batteryInfo)
    {
        // This guards against getSystemService yielding no manager, in which case no extended
        // field is touched.
        if(mBatteryManager != null)
        {
            int capacity = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            // getIntProperty and getLongProperty return MIN_VALUE when the property is
            // unsupported, so those fields keep their defaults.
            if(capacity != Integer.MIN_VALUE) batteryInfo.BatteryCapacity = capacity;

            int current = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            if(current != Integer.MIN_VALUE) batteryInfo.BatteryCurrent = current;

            long energy = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);
            if(energy != Long.MIN_VALUE) batteryInfo.BatteryRemainingEnergy = energy;
        }
    }
}
