/*
 * Plain value holder with public, mutable fields. The constructor stores its three arguments as
 * given, without checks or copies.
 */
package com.alvonia.feedback.gui.networkfeedback;

/**
 * One answer of a questionnaire page: its title, an optional description ("" for none) and the
 * answer code that is recorded when it is chosen.
 */
public class NetworkFeedbackMenuEntry {

	public String title;
	public String description;
	public int value;

	public NetworkFeedbackMenuEntry(String title, String description, int value) {
		this.title = title;
		this.description = description;
		this.value = value;
	}
}
