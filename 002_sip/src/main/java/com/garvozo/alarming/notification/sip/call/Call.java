package com.garvozo.alarming.notification.sip.call;

import com.garvozo.alarming.notification.sip.content.Script;

/**
 * Pairs together the exact Script that we want to send with
 * the exact SIP number that it should be sent to.
 */
public record Call(Script script, String phoneNumber) {
}
