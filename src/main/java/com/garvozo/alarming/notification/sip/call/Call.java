package com.garvozo.alarming.notification.sip.call;

import com.garvozo.alarming.notification.sip.content.Script;

/**
 * A {@code Call} object holds the information needed to place a call: the number to dial,
 * {@link #phoneNumber}, and the {@link #script} to be spoken.
 */
public class Call {

	private static int callIdCounter = 0;

	private int callId;
	private Script script;
	private String phoneNumber;

	public Call(Script script, String phoneNumber) {
		this.script = script;
		this.phoneNumber = phoneNumber;
	}

	public Script getScript() {
		return script;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Aliases of getScript and getPhoneNumber that return the same fields.
	 */
	public Script script() {
		return script;
	}

	public String phoneNumber() {
		return phoneNumber;
	}

}
