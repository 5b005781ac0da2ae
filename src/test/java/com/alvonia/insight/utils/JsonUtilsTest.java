/*
 * Checks JsonUtils on SpeedtestResult. toJson followed by fromJson must give an object that
 * serializes to the same text, keeping enums, escaped strings, arrays and computed statistics.
 * fromJson must give null for an unknown enum name or an unknown key.
 */
package com.alvonia.insight.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvonia.insight.data.QuestionAnswerPair;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.results.SpeedtestResult;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.results.speedtest.RouteElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

	@Test
	public void resultGoesThroughJsonAndBackUnchanged() {
		SpeedtestResult result = new SpeedtestResult("project", "guid");
		result.RadioInfoOnStart.ConnectionType = ConnectionTypes.WiFi;
		// The accented letter, the quotes and the newline test string escaping in both directions.
		result.WifiInfoOnStart.WifiSSID = "Caf\u00e9 \"5G\"\n";
		result.SpeedtestEndState = SpeedtestEndStates.Finish;
		result.QuestionAnswerList = new QuestionAnswerPair[] { new QuestionAnswerPair(1, "yes") };
		result.TraceRoute.Route = new RouteElement[] { new RouteElement() };
		ArrayList<MeasurementPointThroughput> points = new ArrayList<>();
		points.add(new MeasurementPointThroughput());
		points.get(0).ThroughputRate = 8000;
		// calculateStats fills MeasurementPoints from the list, and the ThroughputRate check below
		// reads them back.
		result.DownloadTest.calculateStats(points);
		result.DownloadTest.RatShareWiFi = 0.5;

		String json = JsonUtils.toJson(FileTypes.ST, result);
		SpeedtestResult read = JsonUtils.fromJson(json, SpeedtestResult.class);

		// Comparing the second serialization with the first catches any field that was lost or
		// changed on the way back.
		assertEquals(json, JsonUtils.toJson(FileTypes.ST, read));
		assertEquals(ConnectionTypes.WiFi, read.RadioInfoOnStart.ConnectionType);
		assertEquals("Caf\u00e9 \"5G\"\n", read.WifiInfoOnStart.WifiSSID);
		assertEquals(8000, read.DownloadTest.MeasurementPoints[0].ThroughputRate);
		// A field that was never set stays null after the round trip rather than getting a
		// default.
		assertNull(read.DownloadTest.MeasurementType);
	}

	@Test
	public void unknownEnumNameOrKeyGivesNull() {
		// The whole parse gives null, not a RadioInfo with the field unset, when an enum name is
		// unknown or a key is not one of its fields.
		assertNull(JsonUtils.fromJson("{\"ConnectionType\":\"Satellite\"}", com.alvonia.insight.data.RadioInfo.class));
		assertNull(JsonUtils.fromJson("{\"Other\":1}", com.alvonia.insight.data.RadioInfo.class));
	}
}
