package com.garvozo.alarming.notification.sip;

/**
 * The {@code SipModuleMeta} contains static constants describing the module.
 */
public class SipModuleMeta {

	/**
	 * The unique ID for this module.
	 */
	public static final String MODULE_ID = "com.garvozo.sip-notification";

}
