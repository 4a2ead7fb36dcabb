/*
 * Stand-in for the platform's remote log collector: each report becomes a log line.
 */
package com.ixrorio.hsp;

import com.ixrorio.hsp.util.Log;

public final class HSPBip {

    public enum HSPNeloLogLevel {
        HSP_NELOLOGLEVEL_INFO,
        HSP_NELOLOGLEVEL_ERROR
    }

    private HSPBip() {
    }

    public static void reportNeloStabilityIndex(HSPNeloLogLevel level, String event, String code) {
        reportNeloStabilityIndex(level, event, code, null);
    }

    public static void reportNeloStabilityIndex(HSPNeloLogLevel level, String event, String code, String detail) {
        Log.i("HSPBip", level + " " + event + " " + code + (detail == null ? "" : " " + detail));
    }
}
