/*
 * Stand-in for the mashup server's client: the session it opens always succeeds, and its
 * heartbeat logs the signed-in member once a minute.
 */
package com.ixrorio.hsp.mashup;

import android.content.Context;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class HSPMashupService {

    private static final String TAG = "HSPMashupService";
    private static ScheduledExecutorService heartBeat;

    private HSPMashupService() {
    }

    public static HSPResult initialize(Context context) {
        return HSPResult.getSuccessResult("MASHUPSERVICE");
    }

    public static synchronized void startHeartBeatTask() {
        if (heartBeat == null) {
            heartBeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "HSPHeartBeat");
                thread.setDaemon(true);
                return thread;
            });
            heartBeat.scheduleAtFixedRate(
                    () -> Log.d(TAG, "heartbeat: member " + HSPSilosService.getMemberNo()), 60, 60, TimeUnit.SECONDS);
        }
    }
}
