/*
 * Fetches one icon-type promotion from a configured host, caches its button image in the app's
 * cache directory, and later opens the promotion's landing page and reports that launch.
 * initialize must be called first, because the background NetworkTask and
 * getPromotionButtonImagePath both reach the cache directory through the stored Context.
 * getToastPromotionInfo starts NetworkTask, which reads the advertising ID into deviceId, requests
 * and parses the promotion list, and fills toastpromotionInfo, missionKeyVal, isDisplayButton and
 * buttonImageFileName. launchPromotionPage uses that state to start PromotionActivity. On another
 * thread it then posts an execution report, and a successful report hands missionKeyVal to the
 * registered CampaignListener.
 */
package com.pridalio.android.analytics.toastpromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.PromotionActivity;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.network.PromotionRequest;
import com.pridalio.android.analytics.common.network.RequestLoggingAnalyticsDataOperation;
import com.pridalio.android.analytics.common.network.RequestOperation;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.model.RequestData;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * <li>Toast Promotion Manager
 *
 */
public class ToastPromotionManager {

    private static final String TAG = "ToastPromotion";

    /**
     * Set by NetworkTask to the first icon promotion, or to null when none was found;
     * launchPromotionPage returns an error code while it is null.
     */
    private ToastPromotionInfoVO toastpromotionInfo;
    /**
     * Holds only a file name, the decimal hash of the image URL; it is joined to the cache
     * directory whenever a path is built.
     */
    private String buttonImageFileName = "";
    /**
     * Becomes true only after a promotion is found, and is reset to false if the image cannot be
     * downloaded, decoded or saved.
     */
    private boolean isDisplayButton = false;

    private Context context;
    GameAnalytics.CampaignListener mCampaignListener;

    /**
     * Advertising ID read by NetworkTask, sent as deviceId and, unless the logging user ID option
     * is on, also as loggingUserId.
     */
    private String deviceId = "";

    /**
     * Built as "customKey|customValue", so key "stage" with value 3 gives "stage|3"; after a
     * successful execution report it is passed to onMissionComplete.
     */
    private String missionKeyVal;

    /**
     * Copied by getToastPromotionInfo and read by makePromotionExecData to choose which value goes
     * out as loggingUserId.
     */
    boolean isUseLoggingUserId;

    /**
     * <pre>
     *          공용 객체를 반환한다.
     * </pre>
     *
     * @return instance
     */
    public static ToastPromotionManager getInstance() {
        return _sInstance;
    }

    /**
     * <pre>
    *          생성자
    * </pre>
     */
    private ToastPromotionManager() {
    }

    /**
     * <pre>
    *          initialize ToastPromotionManager
    * </pre>
     *
     * @param context
     */
    public void initialize(Context context) {
        // Must be set before getToastPromotionInfo or getPromotionButtonImagePath, which call
        // getCacheDir and getSystemService through it.
        this.context = context;
    }

    /**
     * Returns nothing; the result lands in this instance's fields when the thread finishes, and
     * callers read it later through getPromotionButtonImagePath or launchPromotionPage. Each call
     * starts a new thread whose results overwrite those of the previous one.
     */
    public void getToastPromotionInfo(boolean isUseLoggingUserId) {
        this.isUseLoggingUserId = isUseLoggingUserId;

        // Network 작업이므로, Thread로 처리
        NetworkTask newtworkTask = new NetworkTask(isUseLoggingUserId);
        newtworkTask.start();
    }

    /**
     * <pre>
     * 	        Promotion 관련 실행 권한 체크 및 버튼 로컬 파일 경로를 반환한다.
     * </pre>
     *
     * @return 버튼 이미지 파일
     */
    public String getPromotionButtonImagePath() {
        // An empty string tells the caller not to show a button; it is returned when the flag is
        // off, the name is empty, or promotion execution is not allowed.
        String imageFile = "";

        if (isDisplayButton && !StringUtil.isEmpty(this.buttonImageFileName)) {
            if (!InformationUtil.getCanExecutePromotion()) {
                Tracer.notice(TAG,
                        "Cannot execute promotion : adid tracking disabled");
            } else {
                imageFile = context.getCacheDir().getPath() + "/"
                        + buttonImageFileName;
            }
        } else {
            Tracer.notice(TAG, "Cannot execute promotion : [" + isDisplayButton
                    + " / " + this.buttonImageFileName + "]");
        }

        return imageFile;
    }

    /*
     * Promotion 실행
     */
    /**
     * <pre>
     * 	        Promotion 관련 권한 체크 및 페이지 호출 동작 후 캠페인 관련 서버 호출을 트리거한다.
     * </pre>
     *
     * @return 오류 코드 (성공 시 0)
     */
    public int launchPromotionPage(Activity activity) {
        // The checks run in order, and the first failure picks the code, so an uninitialized SDK
        // returns 32768 even if the user ID is also missing; 0 means the page was started.
        int errorCode = 0;

        if (!Analytics.isInitialized()) {
            Tracer.error(TAG, "SDK is not initialized. ('initializeSDK' API)");
            errorCode = 32768;
        } else if (InformationUtil.getCampaignUserId() == null) {
            Tracer.error(TAG, "Campaign User ID is empty. ('setUserId' API)");
            errorCode = 28679;
        } else if (toastpromotionInfo == null) {
            errorCode = 32772;
        } else {
            // The listener hears that the promotion is becoming visible before the activity is
            // started.
            getInstance().visibilityChangeCallback(true);

            // 1) 프로모션 페이지 호출
            Intent intent = new Intent(activity, PromotionActivity.class);
            intent.putExtra("promotion_page_url", toastpromotionInfo.getLandingUrl());
            activity.startActivity(intent);
            // 2) 프로모션 실행을 서버에 알림
            int promoId = toastpromotionInfo.getPromoId();
            // The report runs on its own thread, so this returns before the server answers, and
            // the reward click trace below does not wait for it.
            notifyCampaignShowToServer(promoId);
            // 3) 리워드 클릭 추적
            Analytics.traceRewardClick(String.valueOf(promoId));
        }

        return errorCode;
    }

    /**
     * Does nothing when no listener is registered.
     */
    public void visibilityChangeCallback(boolean isVisible) {
        if (mCampaignListener != null) {
            mCampaignListener.onPromotionVisibilityChanged(isVisible);
        }
    }

    /* ----------------- Campaign ------------ */
    public void setOnCampaignListener(GameAnalytics.CampaignListener listener) {
        // Any previous listener is replaced; passing null leaves none registered.
        if (mCampaignListener != listener) {
            mCampaignListener = null;
        }

        mCampaignListener = listener;
    }

    /**
     * Returns true only if compress succeeded and the stream closed without error; on false the
     * file is deleted, so NetworkTask's exists check downloads the image again on its next run.
     */
    private boolean saveBitmapToFile(Bitmap image, File imageFilePath) {
        boolean isSucceess = false;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(imageFilePath);

            // PNG(무손실 압축)
            isSucceess = image.compress(Bitmap.CompressFormat.PNG, 0, fos);

            Tracer.debug(TAG, "Save Image File " + (isSucceess ? "Success!" : "Fail!"));
        } catch (Exception e) {
            Tracer.error(TAG, "Save Image File Exception!");
            e.printStackTrace();

            isSucceess = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    isSucceess = false;
                }
            }
            // a failed save leaves no file, so the image is fetched again next time
            if (!isSucceess) imageFilePath.delete();
        }

        return isSucceess;
    }

    /**
     * Builds the body of the execution report; if anything throws it returns null, and the calling
     * thread then sends nothing.
     */
    private RequestData makePromotionExecData(int promotionId) {
        RequestData data = null;
        Settings setting = Settings.getInstance();

        try {
            Map<String, Integer> headerParam = new HashMap<String, Integer>();
            // The transaction counter is narrowed to int by the cast, so a value above
            // Integer.MAX_VALUE wraps around.
            headerParam.put("transactionId", (int) TransactionIdCounter.getInstance().getTransactionId());

            HashMap<String, Object> params = new HashMap<String, Object>();

            params.put("header", headerParam);
            params.put("userId", InformationUtil.getCampaignUserId());
            params.put("appId", setting.getObjectForKey("appId"));

            params.put("promoId", promotionId);
            params.put("deviceId", this.deviceId);
            // With the logging user ID option on, the stored campaign_userId is sent; otherwise
            // the advertising ID goes in both deviceId and loggingUserId.
            if (isUseLoggingUserId) {
                params.put("loggingUserId", setting.getObjectForKey("campaign_userId"));
            } else {
                params.put("loggingUserId", this.deviceId);
            }
            params.put("countryCode", InformationUtil.getCountryCode());

            data = RequestData.createWithMapData(params);
        } catch (Exception e) {
            Tracer.error(TAG, e.getMessage());
        }

        return data;
    }

    // 프로모션 실행을 서버에 알린다
    private void notifyCampaignShowToServer(final int promotionId) {
        Tracer.debug(TAG, "NotifyCampaignShowToServer - promotionID:" + promotionId);

        // 네트워크 작업이므로 별도의 Thread에서 처리
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                RequestData requestData = makePromotionExecData(promotionId);
                if (requestData != null) {
                    Settings setting = Settings.getInstance();
                    String promotionExecServerHost = setting.getObjectForKey("promotionExecHost");

                    RequestLoggingAnalyticsDataOperation operation = new RequestLoggingAnalyticsDataOperation();
                    operation.setOnCompleteListener(new RequestOperation.IOnCompleteListener<String>() {
                        @Override
                        public void onComplete(String data) {
                            Tracer.debug(TAG, "execute_promotion success : " + data);

                            // The listener is read when the report completes, so a listener
                            // registered after the launch still receives the callback.
                            if (mCampaignListener == null) {
                                Tracer.error(TAG, "Campaign Listener is NULL!!!");
                            }

                            if (mCampaignListener != null) {
                                // The format used in NetworkTask always inserts the separator, so
                                // once missionKeyVal has been built this length is at least 1.
                                if (missionKeyVal.length() > 0) {
                                    // callback 전달하기 - 캠페인 미션 완료
                                    Tracer.debug(TAG, "send onMissionCompleted callback : " + missionKeyVal);
                                    List<String> list = new ArrayList<String>();
                                    list.add(missionKeyVal);

                                    mCampaignListener.onMissionComplete(list);
                                }
                            }
                        }
                    });

                    operation.setOnFailListener(new RequestOperation.IOnFailListener() {
                        @Override
                        public void onFail(Exception exception) {
                            Tracer.error(TAG, "execute_promotion fail : " + exception.getMessage());
                        }
                    });


                    Tracer.debug(TAG, "execute_promotion : " + requestData.getJsonData());

                    operation.setRequest(new PromotionRequest(requestData, promotionExecServerHost));
                    operation.execute();
                }
            }
        });

        t.start();
    }

    /**
     * Worker thread that runs the whole fetch in sequence: advertising ID, promotion request,
     * parsing, then the image cache check or download.
     */
    private class NetworkTask extends Thread {

        private boolean isUseLogginUserId;
        /**
         * Written by the complete or fail listener inside getPromotionListFromServer; it starts
         * empty, so if neither listener has written it, parsing sees "" and returns null.
         */
        private String promotionResponse = "";

        public NetworkTask(boolean isUseLogginUserId) {
            this.isUseLogginUserId = isUseLogginUserId;
        }

        @Override
        public void run() {
            // Stops on a null or empty ID, for example when ad tracking is limited, leaving
            // toastpromotionInfo, isDisplayButton and buttonImageFileName as an earlier run left
            // them.
            deviceId = getAdvertiseID();
            if (deviceId == null || deviceId.length() == 0) {
                Tracer.debug(TAG, "Device ID is empty or disabled. Cannot execute promotion.");
                return;
            }

            // Promotion 정보 요청 - promotionList 중 impressionType이 icon인 첫 항목 사용
            toastpromotionInfo = parsePromotionResult(getPromotionListFromServer());
            if (toastpromotionInfo == null) {
                Tracer.debug(TAG, "Promotion info is not exist.");
                isDisplayButton = false;
                return;
            }
            missionKeyVal = String.format("%s|%d", toastpromotionInfo.getCustomKey(), toastpromotionInfo.getCustomVal());

            // 프로모션 버튼 초기화
            isDisplayButton = true;

            // Image URL 추출
            String BtnImageURL = toastpromotionInfo.getStartUpImageUrl();

            // Image File 체크 - 버튼 이미지가 캐쉬에 없는 경우 다운로드 처리
            String localFilename = makeLocalFileName(BtnImageURL);
            // The cache path is keyed by the URL's hash, so the same URL reuses the saved file
            // across runs, while a new URL triggers a new download.
            File destImageFilePath = new File(context.getCacheDir().getPath() + "/" + localFilename);

            if (destImageFilePath.exists()) {
                // Button image file exist
                Tracer.debug(TAG, "Button Image Exist : " + destImageFilePath.getPath());
                buttonImageFileName = localFilename;
            } else {
                // Button Image Download and Save
                try {
                    Tracer.debug(TAG, "Download Image File : " + destImageFilePath.getPath());

                    URL newUrl = new java.net.URL(BtnImageURL);
                    Bitmap myBitmap;
                    // try-with-resources closes the stream; decodeStream returns null for data it
                    // cannot decode, which turns the button flag off below.
                    try (InputStream in = (InputStream) newUrl.getContent()) {
                        myBitmap = BitmapFactory.decodeStream(in);
                    }
                    if (myBitmap == null) {
                        isDisplayButton = false;
                    } else {
                        Tracer.debug(TAG, "Download Image File Success!");

                        if (!saveBitmapToFile(myBitmap, destImageFilePath)) {
                            isDisplayButton = false;
                        }
                    }

                    // The name is stored even when decoding or saving failed; isDisplayButton is
                    // then false, so getPromotionButtonImagePath still returns an empty string.
                    buttonImageFileName = localFilename;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    isDisplayButton = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    isDisplayButton = false;
                }
            }
        }

        /**
         * Returns null when the Play services call failed, an empty string when the user limited
         * ad tracking, and the ID otherwise. It runs on the worker thread because
         * getAdvertisingIdInfo blocks and must not be called on the main thread.
         */
        private String getAdvertiseID() {
            String adID = null;

            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IOException e) {
                Tracer.error(TAG, "IOException: " + e.getMessage());
            } catch (GooglePlayServicesRepairableException e) {
                Tracer.error(TAG, "GooglePlayServicesRepairableException: " + e.getMessage());
            } catch (GooglePlayServicesNotAvailableException e) {
                Tracer.error(TAG, "GooglePlayServicesNotAvailableException: " + e.getMessage());
            }

            boolean isLimitAdvertisingTrackingEnable = false;
            if (adInfo != null) {
                adID = adInfo.getId();
                isLimitAdvertisingTrackingEnable = adInfo.isLimitAdTrackingEnabled();
            }

            Tracer.debug(TAG, "Advertising ID : " + adID);
            Tracer.debug(TAG, "LimitAdvertisingTrackingEnable : " + isLimitAdvertisingTrackingEnable);

            if (isLimitAdvertisingTrackingEnable) {
                adID = "";
            }

            return adID;
        }

        /**
         * Returns the first element whose impressionType is "icon", or null when the input is
         * empty, the list is empty or no element matches. A JSONException raised before a match,
         * such as a missing field, also gives null. For example, a list of banner, icon A and icon
         * B yields A.
         */
        @SuppressWarnings("null")
        private ToastPromotionInfoVO parsePromotionResult(String promotionResult) {

            ToastPromotionInfoVO toastPromotionInfo = null;

            if (promotionResult.isEmpty()) {
                return null;
            }

            try {
                JSONObject response = new JSONObject(promotionResult);

                JSONArray promotionList = response.getJSONArray("promotionList");
                // getJSONArray throws instead of returning null when the key is absent, so a
                // response without promotionList ends in the catch below.
                if (promotionList == null || promotionList.length() == 0) {
                    return null;
                }

                int ActivePromotionsSize = promotionList.length();
                for (int i = 0; i < ActivePromotionsSize; i++) {

                    JSONObject promotion = (JSONObject) promotionList.get(i);

                    String impressionType = promotion.getString("impressionType");
                    if (impressionType.equals("icon")) {
                        ToastPromotionInfoVO promotionInfoVO = new ToastPromotionInfoVO();

                        promotionInfoVO.setCustomKey(promotion.getString("customKey"));
                        promotionInfoVO.setCustomVal(promotion.getLong("customValue"));
                        promotionInfoVO.setStartUpImageUrl(promotion.getString("startupImgUrl"));
                        promotionInfoVO.setLandingUrl(promotion.getString("landingUrl"));
                        promotionInfoVO.setPromoId(promotion.getInt("promoId"));

                        toastPromotionInfo = promotionInfoVO;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return toastPromotionInfo;
        }

        /**
         * Takes Math.abs of String.hashCode, so a hash of -12345 gives "12345". URLs with equal
         * hashes share one file, and Integer.MIN_VALUE keeps its minus sign.
         */
        private String makeLocalFileName(String url) {
            int hash = Math.abs(url.hashCode());
            return String.valueOf(hash);
        }

        /**
         * Returns whatever the listeners have stored in promotionResponse once execute returns; a
         * failure leaves "" there, which parsePromotionResult treats as no promotion.
         */
        private String getPromotionListFromServer() {

            RequestLoggingAnalyticsDataOperation operation = new RequestLoggingAnalyticsDataOperation();
            operation.setOnCompleteListener(new RequestOperation.IOnCompleteListener<String>() {
                @Override
                public void onComplete(String data) {
                    promotionResponse = data;
                    Tracer.debug(TAG, "Promotion data fetch success : " + data);
                }
            });

            operation.setOnFailListener(new RequestOperation.IOnFailListener() {
                @Override
                public void onFail(Exception exception) {
                    promotionResponse = "";
                    Tracer.debug(TAG, String.format("Promotion data fetch fail"));
                }
            });

            RequestData requestData = makePromotionRequestData();

            Tracer.debug(TAG, "Promotion data request : " + requestData.getJsonData());

            Settings setting = Settings.getInstance();
            String toastPromotionInfoServerHost = setting.getObjectForKey("toastPromotionInfoHost");

            operation.setRequest(new PromotionRequest(requestData, toastPromotionInfoServerHost));
            operation.execute();

            return promotionResponse;
        }

        /**
         * Builds the promotion list request; if anything in the try block throws, it returns null.
         */
        private RequestData makePromotionRequestData() {
            RequestData data = null;

            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The network country ISO is uppercased, so "kr" becomes "KR"; when it is empty, the
            // default locale's country is used instead.
            String countryCode = manager.getNetworkCountryIso();
            if (StringUtil.isEmpty(countryCode)) {
                countryCode = Locale.getDefault().getCountry().toUpperCase();
            } else {
                countryCode = countryCode.toUpperCase();
            }

            Settings setting = Settings.getInstance();

            try {
                HashMap<String, Object> params = new HashMap<String, Object>();

                Map<String, Integer> headerParam = new HashMap<String, Integer>();
                headerParam.put("transactionId", (int) TransactionIdCounter.getInstance().getTransactionId());
                params.put("header", headerParam);

                String appId = setting.getObjectForKey("appId");
                params.put("appId", appId);
                String appVersion = setting.getObjectForKey("appVersion");
                params.put("appVersion", appVersion);
                params.put("operatingSystem", "aos");
                params.put("countryCode", countryCode);
                // The modification time comes from PromotionUIBuilder's shared instance and is
                // sent as lastModifiedTime.
                params.put("lastModifiedTime", PromotionUIBuilder.getInstance().getModifiedTime());
                if (this.isUseLogginUserId) {
                    params.put("loggingUserId", setting.getObjectForKey("campaign_userId"));
                } else {
                    params.put("loggingUserId", deviceId);
                }

                data = RequestData
                        .createWithMapData(params);
            } catch (Exception e) {
                Tracer.error(TAG, "====makePromotionPollingData" + e.getMessage());
                Tracer.error(TAG, e.getMessage());
            }

            return data;
        }
    }

    /**
     * Holds the fields of one parsed promotion; each setter logs the value as it stores it.
     */
    private class ToastPromotionInfoVO {
        private String customKey;
        private long customVal;
        private String startUpImageUrl;
        private String landingUrl;
        private int promoId;

        public void setCustomKey(String key) {
            Tracer.debug(TAG, "Custom Key : " + key);
            this.customKey = key;
        }

        public void setCustomVal(long value) {
            Tracer.debug(TAG, "Custom Val : " + value);
            this.customVal = value;
        }

        public void setStartUpImageUrl(String url) {
            Tracer.debug(TAG, "Button Image URL : " + url);
            this.startUpImageUrl = url;
        }

        public void setLandingUrl(String url) {
            Tracer.debug(TAG, "Promotion Page URL : " + url);
            this.landingUrl = url;
        }

        public void setPromoId(int id) {
            Tracer.debug(TAG, "Promotion ID : " + id);
            this.promoId = id;
        }

        public String getCustomKey() {
            return customKey;
        }

        public long getCustomVal() {
            return customVal;
        }

        public String getStartUpImageUrl() {
            return startUpImageUrl;
        }

        public String getLandingUrl() {
            return landingUrl;
        }

        public int getPromoId() {
            return promoId;
        }
    }

    /**
     * Created when the class is initialized, so every getInstance call returns this same object
     * and all callers share its state.
     */
    private static ToastPromotionManager _sInstance = new ToastPromotionManager();
}
