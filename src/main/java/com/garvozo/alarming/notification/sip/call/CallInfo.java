/*
 * Holds the record of one call to a user's number: its job description, test flag, wait time,
 * lifecycle state, timing and final result. Callers mark timing with start() and end(result), and
 * getDuration() derives elapsed time from those marks. The state is changed only through setState,
 * separately from the timing calls.
 */
package com.garvozo.alarming.notification.sip.call;

import com.garvozo.ignition.common.user.User;

import java.io.Serializable;

/**
 * Represents information about a call.
 */
public class CallInfo implements Serializable
{
    private final User user;
    private final String number;
    /**
     * startTime and endTime stay null until start() and end() set them, so null means that point
     * has not been reached.
     */
    private Long startTime = null;
    private Long endTime = null;
    private JobResult result;
    private String jobDescription;
    /**
     * A new call begins in Starting.
     */
    private CallState state = CallState.Starting;
    private final boolean testMode;
    /**
     * Defaults to 0 and is only stored; getDuration() does not use it.
     */
    private long waitTimeMS = 0;

    public CallInfo(User user, String number, String jobDescription, boolean testMode)
    {
        this.user = user;
        this.number = number;
        this.jobDescription = jobDescription;
        this.testMode = testMode;
    }

    public User getUser()
    {
        return user;
    }

    public String getNumber()
    {
        return number;
    }

    public String getJobDescription()
    {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription)
    {
        this.jobDescription = jobDescription;
    }

    public boolean isTestMode()
    {
        return testMode;
    }

    public long getWaitTimeMS()
    {
        return waitTimeMS;
    }

    public void setWaitTimeMS(long waitTimeMS)
    {
        this.waitTimeMS = waitTimeMS;
    }

    public Long getStartTime()
    {
        return startTime;
    }

    public Long getEndTime()
    {
        return endTime;
    }

    /**
     * Returns 0 if the call has not started; measures up to now while it is still running.
     */
    public Long getDuration()
    {
        // With a start at 1000 and no end yet, at time 1500 this gives 500; after end() at 1800 it
        // stays at 800.
        long end = endTime == null ? System.currentTimeMillis() : endTime;
        return startTime == null ? 0L : end - startTime;
    }

    public JobResult getResult()
    {
        return result;
    }

    public void start()
    {
        startTime = System.currentTimeMillis();
    }

    public void end(JobResult result)
    {
        // Each call to end() overwrites both the end time and the result.
        endTime = System.currentTimeMillis();
        this.result = result;
    }

    public CallState getState()
    {
        return state;
    }

    public void setState(CallState state)
    {
        this.state = state;
    }

    public enum JobResult
    {
        Errored,
        Success,
        Canceled,
        Dropout
    }
}
