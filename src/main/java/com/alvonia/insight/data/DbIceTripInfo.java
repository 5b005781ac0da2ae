/*
 * Holds three strings about a train trip, each empty rather than null until set.
 */
package com.alvonia.insight.data;

/**
 * The trip of the train the device is on, as its on-board portal reports it.
 */
public class DbIceTripInfo {

	public String Vzn = "";
	public String TrainType = "";
	public String FinalStationName = "";
}
