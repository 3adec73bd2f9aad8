/*
 * Declares a phone that places one call while playing a script and reports how the call ended.
 */
package com.garvozo.alarming.notification.sip.call;

import com.garvozo.alarming.notification.sip.content.Script;

public interface Phone {
    CallResult placeCall(CallInfo call, Script script);

    enum CallResult {
        Unknown,
        Failure,
        NotAnswered,
        Answered,
        Canceled
    }
}
