/*
 * Parses a promotion JSON payload, prefetches the images each promotion needs and prepares the
 * views in PromotionUICache, either per adspace or per reward page. initialize(context) has to run
 * first, because it creates the static SQL helper that every resource and visibility method reads
 * and writes. For each entry, addPromotionData calls makeView, which calls downloadResource for
 * the close, portrait and landscape images, storing fetched bytes in the helper. The outcome then
 * goes to the cache on the main looper: the pending operation runs on success, and failures are
 * reported to the cache. The newest modified time seen is kept in a static field and is reset to 0
 * whenever a batch has errors.
 */
package com.pridalio.android.analytics.promotion.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.results.exceptions.NEAFlatException;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.model.dao.PromotionSQLHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion 화면을 생성하기 위한 유틸리티 클래스
 */
public class PromotionUIBuilder {

    
    static final String TAG = "PromotionUIBuilder";
    /**
     * Created eagerly, and the constructor is private, so getInstance always returns this one
     * object.
     */
    static PromotionUIBuilder _sInstance = new PromotionUIBuilder();
    /**
     * Stays null until initialize runs, so cleanupExpiredResource, getResource, downloadResource
     * and the visibility methods all depend on initialize having been called.
     */
    static PromotionSQLHelper _sPromotionSqlHelper = null;
    static Bitmap mCheckedImageBitmap;
    static Bitmap mUncheckedImageBitmap;
    private static String REWARD_PREFIX = "reward";
    /**
     * Base64 text that initialize decodes into mUncheckedImageBitmap; mCheckedRadioButton below is
     * decoded the same way into mCheckedImageBitmap.
     */
    static String mUnCheckedRadioButton = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAv0lEQVR42u3b2Q3CQAxAwfRfzXYIFSAS2MPHWKKAN18hsa/LmG0zxnjd+bULLgUyKzodxurwsBC7w0NBnI4/hhAl/AhE1PgtCNHjlyJkiV+CkC1+KkLW+GkIrQGyx/+FUCX+Z4TWANXiHyO0BqgafxsBQGeA6vFfEQAAaAzQJf4jAgAAAAAAAAAAgKdB/wUAAPBWyDtBAH0BfBkC4OMoAAsSVmQAWJOzKGlV1rK0dXkHE05mHE05m3M46XTWlJ43dqjLpFdx4P8AAAAASUVORK5CYII=";
    static String mCheckedRadioButton = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA3NpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNS1jMDE0IDc5LjE1MTQ4MSwgMjAxMy8wMy8xMy0xMjowOToxNSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpjNWU5YWZmMS1kYTlhLTRhYzQtODljNS1kZjkzNjdhNjI1MjMiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MThCOEY5NUYzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MThCOEY5NUUzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIChNYWNpbnRvc2gpIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6OGYxOGU2NDktNWFkNC00N2NmLWJjMjItMzZhMjMzNTBmMDgxIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOmM1ZTlhZmYxLWRhOWEtNGFjNC04OWM1LWRmOTM2N2E2MjUyMyIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PuPdhtoAAAJgSURBVHja7Ju/TsJAHMd/1Wh5DiejJroyYhw0usIT4ODowgphYdPJkKLPwGZoiHHiATQhahiIvoPFQJDzd9LGShC5u/659u6XfENDE9LPp9fSu/RnEEJgprYwRcwhZgNjQrJriOljbMwN5sm/0/AJWMdcYM4wK5DOmmCuMeeYD78ACn+LOQA16h5zhBl5Z/pSIXha++5o/x4B2/j5iFkFteoTs7vi3vBUgweXuUhHwDNubIKa9UIFDN2boIo1ogIIKFxagBagBWgBWoDKAhI762s0GlCtVsV/iCSwLMsihmHQkUsqlYrQb0GS4b2Uy2U1BMyDF5UAaYAXkQBpgeeVAGmC99Jut9MhgAe+VCqlYwREAS+tgKjgpRQQJbx0AqKGl0pAHPCBCBgMBmQ8HicSXliA4zgkl8uRQqHALSFOeCEBHrx3UPl8nlkCTmljhecWMAvPI0EGeC4Bf8GzSJAFnlnAf/DLSJAJnknAsvCLJMgGzySg0+kQ0zSZDt4vQUZ45kug1WpxSajX61LCc90EeSSwJip47r/BMCVECS/0IEQlZDKZRMMLPwoHKSEO+EAmQ0FIiAs+sOmwiIQ44QNdD+CREDd84AsiLBJkgA9lRWgZCbLAh7YktkiCTPChrgnOkyAbPK1Q3xCxbRuazSZks1no9XpQq9X0KzJagBagBWgBWoAWIJcAlRsm3umbon2FB8AbFWArLOCOXgI7uPEAarbN7dER0MVYCp59ytzVrbPuFyPMMeYKpg3Gaa2Je+ZPXOZf3eNe0VbaU/hpn19LOLSDeaU3PJi2z3f9O78EGADNLvwh6JNL4QAAAABJRU5ErkJggg==";
    /**
     * Static, so the value is shared through the singleton; addPromotionData raises it to the
     * newest promotion time and sets it to 0 after a failed view or a JSON error.
     */
    static long mModifiedTime = 0;
    /**
     * Of the three visibility types, only this one and PROMOTION_INVISIBLE_24HR are stored by
     * setPromotionVisibility; anything else just clears the stored setting.
     */
    public static String PROMOTION_INVISIBLE_FOREVER = "INVISIBLE_FOREVER";
    public static String PROMOTION_INVISIBLE_24HR = "INVISIBLE_24HR";
    public static String PROMOTION_VISIBLE = "VISIBLE";
    /**
     * Receives the batch's start-mission entries from addPromotionData, at most once per call.
     */
    GameAnalytics.CampaignListener mCampaignListener;
    int counter = 0;
    
    /**
     * Bound to the main looper, so runnables posted from makeView run on the main thread whatever
     * thread builds the view.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Reward ID를 인자로 넣어서 Reward Key를 반환한다.
     * @param rewardId Reward ID
     * @return Reward Key
     */
    public static String getRewardKey(String rewardId) {
        // For example, rewardId "7" gives "reward_7", the cache key used for reward-page views.
        return String.format("%s_%s", REWARD_PREFIX, rewardId);
    }
    
    /**
     * 체크되지 않은 라디오 버튼 비트맵을 반환
     * @return unchecked formed Bitmap.
     */
    public Bitmap getUncheckedImageBitmap() {
        return mUncheckedImageBitmap;
    }
    
    /**
     * 체크된 라디오 버튼 비트맵을 반환
     * @return checked formed Bitmap.
     */
    public Bitmap getCheckedImageBitmap() {
        return mCheckedImageBitmap;
    }
    
    /**
     * 미션 완료 이벤트 리스너를 등록
     * @param campaignListener 미션 완료 이벤트 리스너 
     */
    public void setOnCampaignListener(GameAnalytics.CampaignListener campaignListener) {
        // The net effect is that the given listener replaces any earlier one, and passing null
        // clears it.
        if (mCampaignListener != campaignListener) {
            mCampaignListener = null;
        }
        mCampaignListener = campaignListener;
    }
    

    // singleton pattern
    private PromotionUIBuilder() {
    }
    
    public static PromotionUIBuilder getInstance() {
        return _sInstance;
    }
    
    public long getModifiedTime() {
        return mModifiedTime;
    }

    /**
     * Writes the static field, so the value is seen through every reference to the builder.
     */
    public void setModifiedTime(long lastUpdatePromotionDate) {
        PromotionUIBuilder.mModifiedTime = lastUpdatePromotionDate;
    }
    
    public static void initialize(Context context) {
        
        _sPromotionSqlHelper = new PromotionSQLHelper(context);
        
        // Each string is decoded to raw bytes with the DEFAULT flag and then turned into a Bitmap
        // with BitmapFactory; the getters return whatever these calls produced.
        byte[] decodedString = Base64.decode(mUnCheckedRadioButton, Base64.DEFAULT);
        mUncheckedImageBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        
        decodedString = Base64.decode(mCheckedRadioButton, Base64.DEFAULT);
        mCheckedImageBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
    
    public void cleanupExpiredResource() {
        _sPromotionSqlHelper.cleanupExpiredResource();
    }
    
    /**
     * promotion 정보를 추가한다. promotion 정보는 promotion ad view 화면을 생성하는데 필요한  데이터이다.
     * @param data
     * @return 추가된 프로모션 Count
     * @throws NEAFlatException
     */
    public int addPromotionData(String data) throws NEAFlatException {

        // Counts every parsed entry, promotions and rewards alike, even when its view could not be
        // built.
        int addPromotionCount = 0;
        
        try {
            
            boolean isMakeViewError = false;
            JSONObject itemMap = new JSONObject(data);
            
            // 10 is kept when "userType" is missing or not an integer; that JSONException is only
            // printed and does not stop the batch.
            int userGroup = 10;
            try {
                userGroup = itemMap.getInt("userType");
            } 
            catch (JSONException e) {

                e.printStackTrace();
            }
            
            // getJSONArray throws when "promotionList" is absent, which jumps to the outer catch;
            // in that case 0 is returned and the modified time is reset.
            JSONArray promotionItem = itemMap.getJSONArray("promotionList");
            if (promotionItem != null) {
                
                // Collects "customKey|customValue" strings for the start missions in this batch.
                List<String> startMissionList = new ArrayList<String>();
                
                int promotionCount =  promotionItem.length();
                for (int i = 0; i< promotionCount; i++) {
                    
                    JSONObject object =  (JSONObject) promotionItem.get(i);
                    Promotion promotionData = Promotion.createWithMapData(object);
                    promotionData.setUserType(userGroup);
                    addPromotionCount = addPromotionCount + 1;
                    
                    // promotion 데이터의 가장 최근 갱신일자를 구해둔다.
                    long modifiedTime = promotionData.getModifiedTime();
                    // Keeps the maximum: with 100 stored, a promotion at 150 raises it to 150, and
                    // a later one at 90 leaves it at 150.
                    if (this.getModifiedTime() < modifiedTime) {
                        this.setModifiedTime(modifiedTime);
                    }
                    
                    // Promotions get one view per adspace name in "adspaceList"; other entries are
                    // reward pages keyed by getRewardKey.
                    if (promotionData.isPromotion() == true) {
                        
                        JSONArray adspacesItem = object.getJSONArray("adspaceList");
                        
                        int adspaceCount = adspacesItem.length();
                        for (int k = 0; k < adspaceCount; k++) {
                            
                            String adspace =  (String) adspacesItem.get(k);
                            
                            boolean cached = false;
                            // A view already in the cache is not rebuilt, so none of its images
                            // are looked up or downloaded again.
                            if(PromotionUICache.getInstance().isExistView(adspace)) {
                                cached = true;
                            }
                            
                            if (cached == false){
                                // autoPlay is true, so a successful build also posts execution of
                                // the adspace's pending operation.
                                if (makeView(adspace, promotionData, true) == false) {
                                    isMakeViewError = true;
                                }
                            }
                            
                            Tracer.debug(TAG, String.format("adspace : %s promotion_id : %d", adspace, promotionData.getPromoId()));
                        }
                        
                        // start Mission
                        boolean isStartMission = promotionData.isStartMission();
                        // For example, key "stage" and value "3" are sent to the listener as
                        // "stage|3".
                        if (isStartMission) {
                            Tracer.debug(TAG, "start mission : " + promotionData.getCustomKey() +" / " + promotionData.getCustomValue());
                            startMissionList.add(promotionData.getCustomKey() + "|" + promotionData.getCustomValue());
                        }
                    }
                    else {
                     
                        // 보상페이지에 대한 정보를 수신한 경우
                        String key = PromotionUIBuilder.getRewardKey(promotionData.getPromoId() + "");
                        
                        boolean cached = false;
                        if(PromotionUICache.getInstance().isExistView(key)) {
                            cached = true;
                        }
                        
                        if (cached == false){
                            
                            if (makeView(key, promotionData, true) == false) {
                                isMakeViewError = true;
                            }
                        }
                        
                        // Achievement and reward are traced for every reward entry, whether its
                        // view was cached, built or failed.
                        Analytics.traceCampaignAchievement(promotionData.getCampaignId() + "");
                        Analytics.traceCampaignReward(promotionData.getCampaignId() + "");
                        Tracer.debug(TAG, String.format("reward_id : %d", promotionData.getPromoId()));
                        
                    }
                }
                
                // start mission 개수 통보
                if (mCampaignListener != null) {
                    
                    // The listener is called only if at least one start mission was found, and it
                    // gets the whole list in one call.
                    if(startMissionList.size() > 0) {
                        mCampaignListener.onMissionComplete(startMissionList);
                    }
                }
                
                if (isMakeViewError) {
                    // One failed view anywhere in the batch zeroes the modified time, even though
                    // the other entries were processed and counted.
                    this.setModifiedTime(0);
                }
            }
        } 
        catch (JSONException e) {
            e.printStackTrace();
            // the batch stopped part way, so it is fetched again
            this.setModifiedTime(0);
        }
        
        return addPromotionCount;
    }


    /**
     * 주어진 url에 해당하는 data를 받아서 반환한다. 
     * @param url 받아오고자 하는 정보의 url
     * @return  주어진 url에 해당하는 data
     */
    public byte[] getResource(String url) {  
        
        // The helper's stored bytes are returned; when it has none, the polling thread is woken
        // and this call still returns null.
        byte[] resultValue = _sPromotionSqlHelper.getResource(url);
        if (resultValue == null) {
         
            Tracer.info(TAG, "wakeup promotion thread for dowloading image .." + url);
            PromotionManager.getInstance().wakeupPollingThread();
        }
        
        return resultValue;
    }
    
    /**
     * promotion view를 생성하기 위한 이미지 리소스 다운로드에 실패한 경우 동작 실패 처리를 한다.
     */
    private void notifyPendingOperationFail(final String adspace, final String url) {
         
    	// Posted to the main-thread handler, so the cache's failure callback runs on the main
    	// looper.
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
                
                // The message carries the URL, or the combined URLs, that could not be loaded.
                PromotionUICache.getInstance().notifyPendingOperationFail(adspace, 28675, String.format("can't load image [%s]", url));
            }
        });
    }
    
    
    /**
     * Registers the promotion with the cache first, then downloads its images. It returns false
     * when a popup's close image fails, or when both orientation images fail; a single orientation
     * image is enough to succeed.
     */
    public boolean makeView(final String adspace, Promotion promotionData, boolean autoPlay) {
        
        boolean result = true;
        final PromotionUICache uiCache = PromotionUICache.getInstance();
        
        // Done before any download, so the cache holds the view's properties even if the images
        // later fail.
        uiCache.setViewProperty(adspace, promotionData);
        
        boolean closeResourceError = false;
        boolean isPopUp = false;
        
        // The impression type must not be null; only "popup" needs a close image.
        isPopUp =  promotionData.getImpressionType().equals("popup"); 
        
        if (isPopUp) { 

            // When the close image fails, the failure is posted and the orientation downloads are
            // skipped entirely.
            if ((downloadResource(promotionData.getCloseImgUrl(), promotionData.getExpire()) == false)) {
                
                closeResourceError = true;
                notifyPendingOperationFail(adspace, promotionData.getCloseImgUrl());                    
            }
        }
        
        if (closeResourceError == false) {
            
            boolean portraitResourceError = false;
            boolean landscapeResourceError = false;
            
            if ((downloadResource(promotionData.getPortraitImgUrl(), promotionData.getExpire()) == false)) {
             
                portraitResourceError = true;
            }
            
            if ((downloadResource(promotionData.getLandscapeImgUrl(), promotionData.getExpire()) == false)) {
                
                landscapeResourceError = true;
            }
            
            // Only a double failure counts as an error: portrait stored and landscape failed still
            // returns true and posts the pending operation.
            if (portraitResourceError && landscapeResourceError) {
                
                StringBuffer errorMessage = new StringBuffer();
                // Both URLs go into one message, portrait first, for a single failure
                // notification.
                errorMessage.append("port " + promotionData.getPortraitImgUrl());
                errorMessage.append("land " + promotionData.getLandscapeImgUrl());
                notifyPendingOperationFail(adspace, errorMessage.toString());               
                result = false;
            }
            else {
                
                if (autoPlay) {
                    
                    // Execution is deferred to the main thread, after both orientation downloads
                    // have finished.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            uiCache.executePendingOperation(adspace);
                        }
                    });
                    
                }
            }
        }
        else {
            result = false;
        }

        
        return result;
    }
    
    /**
     * Returns false for a null or empty URL, true when the helper already has the bytes or they
     * were fetched and stored, and false when any exception occurs during the fetch.
     */
    private boolean downloadResource(String resourceUrl, String resourceExpire) {
        
        boolean result;
        
        if (resourceUrl == null || resourceUrl.length() == 0) {
            
            result = false;
        }
        else {
            
            result = true;
            byte[] resourceData = _sPromotionSqlHelper.getResource(resourceUrl);
            
            if(resourceData == null) {
                
                HttpURLConnection conn = null;
                InputStream in = null;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                try {
                    URL resURL = new URL(resourceUrl);
                    conn = (HttpURLConnection) resURL.openConnection();
                    // Connect and read are each limited to 10000 ms (10 seconds) and redirects are
                    // followed.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setInstanceFollowRedirects(true);
                    in = conn.getInputStream();
                    byte[] buf = new byte[1024];
                    int read = 0;
                    // Copies 1024-byte chunks until read returns -1 at end of stream.
                    while((read = in.read(buf)) > 0) {
                        
                        bos.write(buf, 0, read);
                    }
                    
                    if (buf != null) {

                        // The whole body is stored under its URL together with the expire value
                        // from the promotion.
                        _sPromotionSqlHelper.setResource(bos.toByteArray(), resourceUrl, resourceExpire);
                    }
                } 
                catch (Exception ignoreException) {
                    
                    // Any exception, including a malformed URL, lands here; nothing is stored and
                    // the caller gets false. getInputStream throwing on an HTTP error status also
                    // ends up here.
                    Tracer.debug(TAG, "downloadResource fail.." + ignoreException.getMessage());
                    result = false;
                }
                finally {

                    // Errors while closing are only printed and do not change the result.
                    try {
                        
                        if (in != null) {
                            
                            in.close();
                        }
                        if (conn != null) {
                            
                            conn.disconnect();
                        }
                        
                        bos.close();
                        
                    } 
                    catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * type must not be null. Deleting first means VISIBLE, or any other unrecognised string,
     * simply removes an earlier block for the adspace.
     */
    public void setPromotionVisibility(String adspace, String type) {
        
        // 기존 광고 표시 여부 설정 정보는 삭제한다. 
        _sPromotionSqlHelper.deletePromotionVisivility(adspace);
        
        // 24시간 보지 않음, 다시 보지 않음인 경우엔 DB 정보를 추가한다. 
        if (type.equals(PROMOTION_INVISIBLE_24HR) || type.equals(PROMOTION_INVISIBLE_FOREVER) ) {
            
            _sPromotionSqlHelper.addPromotionVisivility(adspace, type);
        }
    }

    public boolean isPromotionVisible(String adSpace) {
        

        // Delegates the answer to the helper, based on the rows that setPromotionVisibility keeps.
        return _sPromotionSqlHelper.isPromotionVisible(adSpace);
    }
    
    public List<String> getBlockedPromotionList(String adspaceName) {
        
        // Delegates the lookup to the helper for the given adspace name.
        return _sPromotionSqlHelper.getBlockedPromotionList(adspaceName);        
    }

    @Override
    protected void finalize() throws Throwable {
    	try {
	    	if(mHandler != null) {
		    	// A null token removes every pending callback and message on this handler before
		    	// it is dropped.
		    	mHandler.removeCallbacksAndMessages(null);
		    	mHandler = null;
	    	}
    	}
    	finally {
    		super.finalize();
    	}
    }
    
}
