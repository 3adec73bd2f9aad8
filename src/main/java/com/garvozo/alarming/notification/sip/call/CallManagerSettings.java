/*
 * Supplies two integer timing limits for calls: a maximum lifetime and an answer timeout.
 */
package com.garvozo.alarming.notification.sip.call;

public interface CallManagerSettings {

    int getMaxCallLifetimeMin();

    int getAnswerTimeoutSec();

}
