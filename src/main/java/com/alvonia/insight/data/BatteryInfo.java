/*
 * Carries one battery reading as public fields for a result to hold; the enums start at Unknown
 * and the strings empty, so a field nobody set reads as that rather than as null, while the
 * numeric fields start at 0.
 */
package com.alvonia.insight.data;

import com.alvonia.insight.enums.BatteryChargePlugTypes;
import com.alvonia.insight.enums.BatteryHealthStates;
import com.alvonia.insight.enums.BatteryStatusStates;

/**
 * A snapshot of the battery; BatteryLevel in %, BatteryTemp in °C, BatteryVoltage in mV.
 */
public class BatteryInfo {

	public boolean MissingPermission;

	public BatteryStatusStates BatteryStatus = BatteryStatusStates.Unknown;
	public BatteryChargePlugTypes BatteryChargePlug = BatteryChargePlugTypes.Unknown;
	public BatteryHealthStates BatteryHealth = BatteryHealthStates.Unknown;

	public float BatteryLevel;
	/**
	 * Temperature is kept as text, not as a number.
	 */
	public String BatteryTemp = "";
	public int BatteryVoltage;
	public String BatteryTechnology = "";

	// Capacity (charge counter) in µAh, current in µA, remaining energy in nWh (API 21+)
	public int BatteryCapacity;
	public int BatteryCurrent;
	public long BatteryRemainingEnergy;
}
