// Stand-in for the gateway host (com.garvozo.ignition): the thread's context; names the system the thread works for in its log lines.
package com.garvozo.ignition.common.execution;

import org.apache.log4j.MDC;

public final class TPC {
    private TPC() {
    }

    /** The system ({@code %X{system}} in the log layout) this thread works for. */
    public static void setSystem(String system) {
        MDC.put("system", system);
    }
}
