/*
 * A worker that repeatedly asks the promotion server for campaign data and feeds each response
 * into PromotionUIBuilder. execute loops over polling, which sends one asynchronous request while
 * holding mLock and then waits on mLock. The wait ends when the success or failure callback calls
 * notifyAll, when wakeup calls notifyAll, or when the thread is interrupted; each pass then
 * increments mPollingCount. mLock, mRunning, mTerminationReserved and mThread come from
 * WorkerThread. stop only reserves termination, which execute honours once at least one poll has
 * completed, and close always runs in a finally block.
 */
package com.pridalio.android.analytics.promotion.job;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.job.WorkerThread;
import com.pridalio.android.analytics.common.network.PromotionRequest;
import com.pridalio.android.analytics.common.network.RequestLoggingAnalyticsDataOperation;
import com.pridalio.android.analytics.common.network.RequestOperation;
import com.pridalio.android.analytics.common.results.exceptions.NEAFlatException;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.model.RequestData;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

import java.util.HashMap;
import java.util.Map;

public class PromotionPollingThread extends WorkerThread {

    public static final String NAME = "PromotionPollingThread";
    private static final String TAG = NAME;
    /**
     * Copied into pollingInterval, which the callbacks log and reset to this value if it is ever
     * 0.
     */
    private static final int INTERVAL_PROMOTION_POLLING = 300;
    /**
     * Set by wakeup when the thread is neither waiting nor sleeping, and cleared by each request
     * callback.
     */
    volatile boolean mWakeup = false;
    /**
     * Set by the first successful response and never cleared, so true means at least one fetch has
     * succeeded.
     */
    volatile boolean mNetowkrStable = false;
    /**
     * Volatile so that threads other than the poller see its increments; only the polling thread
     * writes it.
     */
    volatile int mPollingCount = 0;

    int pollingInterval = 0;

    public PromotionPollingThread() {
        super();
        mName = NAME;
        pollingInterval = INTERVAL_PROMOTION_POLLING;
    }

    public boolean isNetworkStable() {
        return mNetowkrStable;
    }

    private void setNetworkStable() {
        mNetowkrStable = true;
        return;
    }

    private void addPollingCount() {
        mPollingCount++;
    }

    private int getPollingCount() {
        return mPollingCount;
    }

    public boolean isPromotionCreated() {
        int count = PromotionUICache.getInstance().getViewPropertyCount();
        if (count > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Nothing is reserved when the thread is not running, so a stop issued before start has no
     * effect on a later run.
     */
    public void stop() {
        Tracer.debug(TAG, "Promotion Thread Termination Reserved...");
        if (mRunning) {
            mTerminationReserved = true;
        }
    }

    /**
     * Clears a reservation that execute has not yet acted on; once the loop has broken, it has no
     * effect.
     */
    public void cancelStop() {
        Tracer.debug(TAG, "Promotion Thread Termination Canceled...");
        mTerminationReserved = false;
    }

    @Override
    public void execute() {
        Tracer.debug(TAG, "PromotionPollingThread start");
        PromotionUIBuilder uiBuilder = PromotionUIBuilder.getInstance();
        // Expired resources are purged once per run, before the first request.
        uiBuilder.cleanupExpiredResource();
        try {
            // Trace: if stop is reserved before the first poll completes, the count is 0, so
            // polling runs once more; with the count at 1 and the reservation set, the loop
            // breaks.
            while (mRunning) {
                // a reserved termination only takes effect after at least one poll
                if (!(getPollingCount() > 0 && mTerminationReserved)) {
                    polling();
                } else {
                    break;
                }
            }
        } finally {
            Tracer.debug(TAG, "PromotionPollingThread execute post process");
            // Because close sits in finally, a runtime exception thrown from polling still closes
            // the worker.
            close();
        }

        Tracer.debug(TAG, "PromotionPollingThread end");
    }

    private void polling() {

        // The request is sent while holding mLock, and the callbacks also synchronize on mLock. If
        // a callback runs on another thread, it blocks until wait releases the lock, so its
        // notifyAll cannot arrive before this thread is waiting.
        synchronized (mLock) {
            try {
                request();
                // This wait has no timeout; only a notifyAll or an interrupt ends it.
                mLock.wait();
            } catch (InterruptedException e) {
                Tracer.debug(TAG, "====polling interrupted" + e.getMessage());
            }
        }

        // The count is raised after the wait, so it reflects finished passes, which the
        // termination check in execute relies on.
        this.addPollingCount();
    }

    private RequestData makePromotionPollingData() {
        RequestData requestData = null;

        // 다음과 같은 정보를 서버로 전송.
        // header(transactionId), userId, appId, appVersion, operatingSystem,
        // countryCode, deviceId, lastModifiedTime, loggingUserId
        Settings setting = Settings.getInstance();
        try {
            HashMap<String, Object> mapParams = new HashMap<String, Object>();

            Map<String, Integer> headerParam = new HashMap<String, Integer>();

            // The cast narrows the counter's value to int to fit the Integer-valued header map.
            headerParam.put("transactionId", (int) TransactionIdCounter.getInstance().getTransactionId());
            mapParams.put("header", headerParam);

            mapParams.put("userId", InformationUtil.getCampaignUserId());
            mapParams.put("appId", setting.getObjectForKey("appId"));
            mapParams.put("appVersion", setting.getObjectForKey("appVersion"));

            mapParams.put("operatingSystem", "aos");
            mapParams.put("countryCode", InformationUtil.getCountryCode());
            mapParams.put("deviceId", InformationUtil.getDeviceId());

            mapParams.put("lastModifiedTime", PromotionUIBuilder.getInstance().getModifiedTime());
            mapParams.put("loggingUserId", InformationUtil.getCampaignDeviceId());
            requestData = RequestData.createWithMapData(mapParams);

        } catch (Exception e) {
            Tracer.error(TAG, "====makePromotionPollingData" + e.getMessage());
            Tracer.error(TAG, e.getMessage());
        }

        return requestData;
    }

    private void request() {

        Settings setting = Settings.getInstance();
        RequestData params = makePromotionPollingData();
        Tracer.debug(TAG, "=> request promotion : " + params);
        // With null params nothing is sent, so no callback will notify the waiting loop.
        if (params != null) {
            String targetURL = setting.getObjectForKey("promotionHost");
            RequestLoggingAnalyticsDataOperation operation = new RequestLoggingAnalyticsDataOperation();
            operation.setOnCompleteListener(new RequestOperation.IOnCompleteListener<String>() {

                @Override
                public void onComplete(String result) {
                    Tracer.debug(TAG, "=> response promotion : " + result);
                    // The network is marked stable before parsing, so even a response that fails
                    // to parse counts as a successful fetch.
                    setNetworkStable();
                    synchronized (mLock) {
                        try {
                            PromotionUIBuilder uiBuilder = PromotionUIBuilder.getInstance();
                            uiBuilder.addPromotionData(result);
                            // This runs after addPromotionData, so it sees the data just added.
                            PromotionUICache.getInstance().cleanUpPendingShowOperation();

                        } catch (NEAFlatException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block still releases the waiting loop when parsing
                            // throws NEAFlatException.
                            if (pollingInterval == 0) {
                                pollingInterval = INTERVAL_PROMOTION_POLLING;
                            }
                            mWakeup = false;
                            mLock.notifyAll();
                        }
                    }

                    Tracer.debug(TAG, String.format("promotion fetch success.. length:%d polling:%d", result.length(),
                            pollingInterval));
                }
            });

            operation.setOnFailListener(new RequestOperation.IOnFailListener() {

                @Override
                public void onFail(Exception e) {
                    // A failure also notifies, so the loop moves on to its next pass; with no
                    // delay in between, that pass sends a new request at once.
                    synchronized (mLock) {
                        mWakeup = false;
                        mLock.notifyAll();
                    }
                    Tracer.debug(TAG, String.format("promotion data fetch fail, polling:%d", pollingInterval));

                }
            });
            operation.setRequest(new PromotionRequest(params, targetURL));
            operation.execute();
        }

    }

    @Override
    protected void close() {
        super.close();
    }

    /**
     * Picks how to release the worker from its thread state. WAITING, such as the untimed wait in
     * polling, gets notifyAll; TIMED_WAITING gets an interrupt; any other state only sets mWakeup.
     */
    public void wakeup() {
        if (mThread == null) {
            Tracer.debug(TAG, "[WARNING] promotion polling thread is null");
        } else if (mThread.getState() == Thread.State.WAITING) {
            synchronized (mLock) {
                mLock.notifyAll();
            }
        } else if (mThread.getState() == Thread.State.TIMED_WAITING) {
            mThread.interrupt();
        } else {
            mWakeup = true;
        }
    }
}
