/*
 * A process-wide singleton that owns one PromotionPollingThread and forwards show and hide
 * requests to PromotionUICache. The first polling thread starts only when two conditions hold: a
 * campaign user id is stored and device id collection is complete. setUserId and onDeviceIdCollect
 * each check the other condition, so whichever arrives second calls run. start must have created
 * the thread beforehand, because run does nothing while mPromotionPollingThread is null.
 * completeScheduledJob, registered as the thread's listener, drops the reference so that the next
 * start builds a fresh thread.
 */
package com.pridalio.android.analytics.promotion;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.interfaces.IScheduledJobListener;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.promotion.interfaces.IPromotionManager;
import com.pridalio.android.analytics.promotion.job.PromotionPollingThread;
import com.pridalio.android.analytics.promotion.model.enums.NEAFlatPromotionViewAnimationType;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

public class PromotionManager implements IScheduledJobListener, IPromotionManager {

    static final String TAG = "PromotionManager";
    static PromotionManager _sInstance = new PromotionManager();
    static Context _sContext = null;
    PromotionPollingThread mPromotionPollingThread;
    boolean mPollingEnabled = false;

    /**
     * Counts the threads created. Only the first is left for setUserId or onDeviceIdCollect to
     * start; start runs every later one immediately.
     */
    int mThreadCreationCount = 0;

    public static PromotionManager getInstance() {
        return _sInstance;
    }

    public PromotionManager() {
    }

    public static void initialize(Context context) {
        _sContext = context;
        PromotionUIBuilder.initialize(context);

    }

    /**
     * Requires a current polling thread: start must have created it, and completeScheduledJob must
     * not yet have cleared it.
     */
    public boolean isNetworkStable() {
        return mPromotionPollingThread.isNetworkStable();
    }

    public void onDeviceIdCollect() {
        Tracer.debug(TAG, "@onDeviceIdCollect()");
        // This locks on the manager, as setUserId does, so the user-id check and run cannot
        // interleave with a concurrent setUserId.
        synchronized (this) {
            String userId = Settings.getInstance().getObjectForKey("campaign_userId");

            if (!StringUtil.isEmpty(userId)) {
                run();
            }
        }
    }

    public void setUserId(String userId) {
        Tracer.debug(TAG, "@setUserId()");
        synchronized (this) {
            Settings.getInstance().setValueForKey("campaign_userId", userId);
            if (InformationUtil.isDeviceIdCollectionComplete()) {
                run();
            }
        }
    }

    public void start() {

        // Trace: on the first call a thread is created and the count becomes 1, but the thread is
        // not started. After completeScheduledJob nulls the field, the next call creates a second
        // thread, the count becomes 2, and run starts it at once without checking the user id.
        if (mPromotionPollingThread == null) {
            Tracer.debug(TAG, "Promotion Polling Thread Create..");
            mPromotionPollingThread = new PromotionPollingThread();
            mPromotionPollingThread.setScheduledJobListener(this);
            mThreadCreationCount++;
            if (mThreadCreationCount > 1) {
                this.run();
            }
        } else if (mPromotionPollingThread != null) {
            Tracer.debug(TAG, "Promotion Polling Thread wakeup..");
            mPromotionPollingThread.wakeup();
        }
    }

    public void run() {
        if (mPromotionPollingThread != null) {
            // The isRunning check stops the same thread from being started twice when both the
            // user-id path and the device-id path call run.
            if (!mPromotionPollingThread.isRunning()) {
                mPromotionPollingThread.start();
                Tracer.debug(TAG, "Promotion Polling thread actually stated @run() call  ...");
            }
        }
    }

    /**
     * This only reserves termination on the thread, which stops after its current poll. A thread
     * that is not running ignores the call.
     */
    @Override
    public void stop() {
        if (mPromotionPollingThread != null) {
            mPromotionPollingThread.stop();
        }
    }

    /**
     * Unlike start, this assumes the thread exists and never creates one.
     */
    public void wakeupPollingThread() {
        Log.w(TAG, "wakeup promotion polling thread..");
        mPromotionPollingThread.wakeup();
    }

    @Override
    public void setOnCampaignListener(GameAnalytics.CampaignListener listener) {
        PromotionUIBuilder.getInstance().setOnCampaignListener(listener);
        PromotionUICache.getInstance().setOnCampaignListener(listener);
    }

    @Override
    public int showPromotion(String adspaceName, Activity activity) {
        return showPromotion(adspaceName, activity, NEAFlatPromotionViewAnimationType.ANIMATION_NONE.getType(), 0);
    }

    @Override
    public int showPromotion(String adSpaceName, Activity activity, int animation, int duration) {
        int result = 0;
        if (!InformationUtil.getCanExecutePromotion()) {
            // 사용자가 캠페인을 비활성하였으면
            Tracer.debug(TAG, "[Warning] campaign is disabled by user");
            // This code is returned instead of a cache result when InformationUtil reports that
            // promotions cannot run; the cache is not touched.
            result = 28678;
        } else {
            PromotionUICache uiCache = PromotionUICache.getInstance();
            result = uiCache.setVisibility(adSpaceName, true, animation, activity, duration, false);
        }
        return result;
    }

    @Override
    public int hidePromotion(String adSpaceName) {
        return this.hidePromotion(adSpaceName, 0);
    }

    @Override
    public int hidePromotion(String adSpaceName, int animation) {
        PromotionUICache uiCache = PromotionUICache.getInstance();
        // Hiding passes no activity and a zero duration; only showing needs the host activity.
        return uiCache.setVisibility(adSpaceName, false, animation, null, 0, false);
    }

    @Override
    public void completeScheduledJob(String jobName) {
        // Clearing the thread's listener before dropping it keeps that old thread from calling
        // back here and clearing a thread created later.
        synchronized (this) {
            if (mPromotionPollingThread != null) {
                Tracer.debug(TAG, "completeScheduledJob: " + jobName);
                mPromotionPollingThread.setScheduledJobListener(null);
                mPromotionPollingThread = null;
            }
        }
    }

}
