package com.alvonia.insight.results;

import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.utils.JsonUtils;

/**
 * Used to create the registration result (i.e. on the first start of the app)
 *
 */
public class RegistrationResult extends BaseResult {
	
	// True if the terms were accepted
	public boolean AcceptedTerms;

	// True if this was a re-registration, false if it was the first registration
	public boolean RecurringRegistration;
	
	// Information about the time when the registration happened
	public TimeInfo TimeInfoOnRegistration= new TimeInfo();
	
	// Information about the device in use
	public DeviceInfo DeviceInfo = new DeviceInfo();

		
	/**
	 * AcceptedTerms and RecurringRegistration stay false until set, so a default result reads as a
	 * first registration without accepted terms.
	 */
	public RegistrationResult(String projectId, String guid) {super(projectId, guid);}

	/**
	 * Serializes with FileTypes.REG.
	 */
	public String toJson() {
		return JsonUtils.toJson(FileTypes.REG, this);
	}
}
