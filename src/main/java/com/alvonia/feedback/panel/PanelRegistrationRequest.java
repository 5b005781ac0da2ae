/*
 * Two strings sent when registering, both starting out empty.
 */
package com.alvonia.feedback.panel;

/**
 * The JSON body of a panel registration: the app's GUID and the panel code.
 */
public class PanelRegistrationRequest {

	public String guid = "";
	public String code = "";
}
