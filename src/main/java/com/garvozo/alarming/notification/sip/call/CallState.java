package com.garvozo.alarming.notification.sip.call;

/**
 * Reordering constants changes ordinal() and compareTo results for any code relying on them.
 */
public enum CallState {
	Starting,
	WaitingForDelay,
	Initializing,
	Ringing,
	Answered,
	Talking,
	Done,
	Terminated  // the remote side has hung up
}
