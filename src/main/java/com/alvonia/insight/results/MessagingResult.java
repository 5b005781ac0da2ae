/*
 * Plain record of one message with no logic. MessageDirection starts null, while the strings start
 * empty and the info objects new, so only the direction needs a null check.
 */
package com.alvonia.insight.results;

import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.enums.MessageDirections;

/**
 * A text message sent or received: when, which way, where, over which network, to or from whom
 * (anonymised) and how long.
 */
public class MessagingResult extends BaseResult {

	public TimeInfo TimeInfo = new TimeInfo();
	public String TimestampMessage = "";
	public MessageDirections MessageDirection;
	public LocationInfo LocationInfo = new LocationInfo();
	public RadioInfo RadioInfo = new RadioInfo();
	public String BMSISDN = "";
	public int MessageLength;

	public MessagingResult(String projectId, String guid) {
		super(projectId, guid);
	}
}
