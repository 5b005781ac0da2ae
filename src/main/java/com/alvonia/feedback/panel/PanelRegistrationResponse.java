/*
 * Carries the registration outcome; success is false unless set.
 */
package com.alvonia.feedback.panel;

/**
 * The panel API's answer to a registration.
 */
public class PanelRegistrationResponse {

	public boolean success;
}
