package com.garvozo.alarming.notification.sip.call;

import com.garvozo.ignition.common.user.User;

import java.io.Serializable;

/**
 * A {@code CallInfo} object holds the user, the dialed number and the state of a call,
 * including its timing and result.
 */
public class CallInfo implements Serializable {

	private User user;
	private String number;
	private Long startTime = null;
	private Long endTime = null;
	private JobResult result;
	private String jobDescription;
	private CallState state = CallState.Starting;
	private long waitTimeMS = 0;
	private boolean testMode;

	public CallInfo(User user, String number, String jobDescription, boolean testMode) {
		this.user = user;
		this.number = number;
		this.jobDescription = jobDescription;
		this.testMode = testMode;
	}

	public User getUser() {
		return user;
	}

	public String getNumber() {
		return number;
	}

	public String getJobDescription() {
		return jobDescription;
	}

	public void setJobDescription(String jobDescription) {
		this.jobDescription = jobDescription;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public long getWaitTimeMS() {
		return waitTimeMS;
	}

	public void setWaitTimeMS(long value) {
		this.waitTimeMS = value;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public Long getDuration() {
		return startTime == null ? 0L
			: (endTime == null ? System.currentTimeMillis() : endTime) - startTime;
	}

	public JobResult getResult() {
		return result;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void end(JobResult result) {
		endTime = System.currentTimeMillis();
		this.result = result;
	}

	public CallState getState() {
		return state;
	}

	public void setState(CallState state) {
		this.state = state;
	}

	public enum JobResult {
		Errored,
		Success,
		Canceled,
		Dropout
	}
}
