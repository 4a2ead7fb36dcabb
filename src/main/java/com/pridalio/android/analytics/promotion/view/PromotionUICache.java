/*
 * Tracks promotion overlays for an Activity: a map of built container views and a map of promotion
 * data, both keyed by adspace name, plus a FIFO queue of show requests whose head is the one on
 * screen. setVisibility filters a show request (no data, blocked for this user, expired,
 * repeated), queues it and draws it only when nothing else is showing. A hide request dequeues the
 * entry, and once the view is removed hideViewAndNextPatch shows the new head. setVisible builds
 * or reuses the view through makeView, runs the animation, reports the exposure on a background
 * thread, blocks items that must not repeat and arms the auto-hide timer. View tags mark a
 * container as showing or hiding, the queue and view-cache helpers synchronize on the instance,
 * and redrawPromotion rebuilds the views for a new Activity.
 */
package com.pridalio.android.analytics.promotion.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.network.PromotionRequest;
import com.pridalio.android.analytics.common.network.RequestLoggingAnalyticsDataOperation;
import com.pridalio.android.analytics.common.network.RequestOperation;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.exception.CampaignException;
import com.pridalio.android.analytics.model.RequestData;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.model.PromotionViewProperty;
import com.pridalio.android.analytics.promotion.model.enums.NEAFlatPromotionViewAnimationType;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PromotionUICache {

	final static String TAG = "PromotionUICache";
	/**
	 * Eagerly created single instance; the private constructor keeps getInstance the only way to
	 * reach it.
	 */
	static PromotionUICache _sInstance = new PromotionUICache();

	static Activity mPromotionActivity = null;

	/**
	 * Container built by makeView for each adspace, reused on later shows until clearViewCache
	 * drops it.
	 */
	HashMap<String, ViewGroup> mViewCacheMap = new HashMap<String, ViewGroup>();
	/**
	 * Promotion data per adspace, filled through setViewProperty; setVisibility and
	 * cleanUpPendingShowOperation treat a missing entry as a data mismatch.
	 */
	HashMap<String, Promotion> mViewPropertyCacheMap = new HashMap<String, Promotion>();

	/**
	 * Show queue in request order. Index 0 is the entry that is displayed or still loading; later
	 * entries wait until the one ahead is hidden.
	 */
	List<PendingShowOperation> mArrVisible = new LinkedList<PendingShowOperation>();

	GameAnalytics.CampaignListener mOnCampaignListener;
	/**
	 * Runs on the main thread so the delayed auto-hide can touch views; every call to setVisible
	 * clears it first, so only the newest timer can fire.
	 */
	Handler mAutoHideHandler = new Handler(Looper.getMainLooper()); 

	/**
	 * Holds a single listener; passing null turns off all callbacks, since every use checks for
	 * null.
	 */
	public void setOnCampaignListener(GameAnalytics.CampaignListener listener) {
		if(mOnCampaignListener != listener)
			mOnCampaignListener = null;

		 mOnCampaignListener = listener;	 
	}

	/**
	 * Both durations are in milliseconds, as Animation.setDuration expects.
	 */
	private static final int ANIMATION_DURATION = 250;
	private static final int FADE_ANIMATION_DURATION = 500;

	public static PromotionUICache getInstance() {
		return _sInstance;
	}

	private PromotionUICache() {
	}

	/**
	 * Replaces any container already stored for the same adspace name.
	 */
	public void addView(String adspaceName, ViewGroup view) {
		synchronized(this) {
			mViewCacheMap.put(adspaceName, view);
		}
	}
	
	public ViewGroup getView(String adspaceName) {
		synchronized (this) {
			return mViewCacheMap.get(adspaceName);	
		}
	}
	
	public void deleteView(String adspaceName) {
		synchronized (this) {
			mViewCacheMap.remove(adspaceName);	
		}
	}

	public boolean isExistView(String adspaceName) {
		synchronized (this) {
			return mViewCacheMap.get(adspaceName) != null;
		}
	}

	/**
	 * Only forgets the references; views already added to an Activity stay on screen.
	 */
	public void clearViewCache() {
		synchronized (this) {
			mViewCacheMap.clear();
		}
	}

	// Key used to remember per-user visibility of a promotion: "<promoId>_<dataType>_<userId>"
	private String getPromotionVisibleKey(Promotion property) {
		String userId = InformationUtil.getCampaignUserId();

		return String.format("%d_%s_%s", property.getPromoId(), property.getDataType(), userId);
	}

	/**
	 * Same key format with an explicit data type, so a reward can also block the matching "promo"
	 * key of the same promoId.
	 */
	private String getPromotionVisibleKey(Promotion property, String dataType) {
		String userId = InformationUtil.getCampaignUserId();

		return String.format("%d_%s_%s", property.getPromoId(), dataType, userId);
	}

	@SuppressLint("SimpleDateFormat")
	public int setVisibility(String adspaceName, boolean visible, int animation, Activity parent, int autohideDuration, boolean forceMake) {
		synchronized (this) {

			// Only applies once some data is loaded; with an empty data map the request goes on
			// and setVisible decides by network state.
			if(getViewPropertyCount() > 0 && getViewProperty(adspaceName) == null) {
				Tracer.debug(TAG, "[Warning] campaign data miss match.. " + adspaceName);
				return 28677;
			}
			
			Promotion property = mViewPropertyCacheMap.get(adspaceName);
			// Visibility is stored per promotion key in PromotionUIBuilder, so a user's earlier
			// "don't show" choice or a finished non-repeatable item ends up here.
			if (visible == true && property != null && PromotionUIBuilder.getInstance().isPromotionVisible(getPromotionVisibleKey(property)) == false) {
				if(property.isPromotion()) {
					if(property.getIsRepeatImpression().equalsIgnoreCase("n")) {
						Tracer.debug(TAG, adspaceName + " promoid "+property.getPromoId()+" is non repeatable promotion..");
					} else {
						Tracer.debug(TAG, adspaceName + " promoid "+property.getPromoId()+" is repeatable but set to invisible by user..");
					}
				} else {
					Tracer.debug(TAG, adspaceName + " reward "+property.getPromoId()+" already showed..");
				}
				
				List<String> blockedList = PromotionUIBuilder.getInstance().getBlockedPromotionList(getPromotionVisibleKey(property));
				for(String blocked : blockedList)
					Tracer.debug(TAG, "blocked promtion =>" + blocked);
					
				return 28676;
			}

			// Expiry is checked only for userType 10. The time is parsed as UTC; if parsing fails
			// expire stays null and the promotion is treated as not expired.
			if (visible == true && property != null && property.getExpire() != null && property.getUserType() == 10) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

				Date currentTime = Calendar.getInstance().getTime();
				Date expire = null;
				try {
					expire = sdf.parse(property.getExpire());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				if (expire != null && expire.compareTo(currentTime) < 0) {
					return 28672;
				}
			}
			
			if (visible == true) {

				// The head is read before the new request is queued, so on an empty queue top is
				// null and the new entry is drawn at once.
				PendingShowOperation top = getTopPendingShowOperation();
				ViewGroup topView = null;
				if (top != null) {
					topView = mViewCacheMap.get(top.getAdspaceName());
				}

				if (forceMake == false) {
					// Only the tail is compared, so asking again for the entry just queued returns
					// 28673, while the same name deeper in the queue can be added a second time.
					if (mArrVisible.size() > 0) {
						int seq = mArrVisible.size() - 1;
						PendingShowOperation visible_view = mArrVisible.get(seq);
						if (visible_view != null && visible_view.getAdspaceName().equals(adspaceName)) {
							return 28673;
						}
					}

					// The weakly held Activity and lifetime are kept so the entry can be drawn
					// later by hideViewAndNextPatch or executePendingOperation.
					PendingShowOperation operation = new PendingShowOperation(parent, animation, adspaceName, autohideDuration);
					addPendingShowOperation(operation);
				}
				
				// Example: A is showing and B is requested, so B becomes entry 2 of 2 and the call
				// returns 28674; B is drawn only after A is hidden.
				if (topView != null && ((Integer)topView.getTag()).intValue() == PromotionUICache.VIEW_IS_SHOWING && 
					forceMake == false && mArrVisible.size() >= 2) {
					return 28674;
				} 
				
				// Reached when nothing is showing or when forced; setVisible's own result is
				// ignored and the method still returns 0.
				setVisible(adspaceName, visible, animation, parent, 
						autohideDuration, forceMake);
			} else {
				// The returned index gives the queue position that was removed: -1 means it was
				// not queued, 0 means it was the head, which is on screen. Any other index was
				// waiting, unless it was shown while the head was still loading.
				int visibleOrHidden = removePendingShowOperation(adspaceName);
				
				// The name was never queued, so nothing is on screen to hide.
				if (visibleOrHidden == -1) {
					return 28673;
				}
				
				// the head is on screen, and so is an entry further back that was shown early
				ViewGroup shown = mViewCacheMap.get(adspaceName);
				if (visibleOrHidden == 0 || (shown != null && Integer.valueOf(PromotionUICache.VIEW_IS_SHOWING).equals(shown.getTag()))) {
					setVisible(adspaceName, visible, animation, parent, 
							autohideDuration, forceMake);
				}
				
			}


			return 0;
		}
	}


	/**
	 * Draws or removes the adspace's view without touching the queue, except for dropping an entry
	 * whose data is missing. Callers hold the monitor, except redrawPromotion and the auto-hide
	 * timer, which go through setVisibility.
	 */
	private int setVisible(String adspaceName, boolean visible, int animation, Activity parent, int autohideDuration, boolean forceMake) {
		Promotion property = getViewProperty(adspaceName);

		ViewGroup view = null;
		if (visible == true) {
			// With no data and a stable network the entry can never be drawn, so it leaves the
			// queue; on an unstable network it stays queued for a later retry.
			if (property == null) {
				if (PromotionManager.getInstance().isNetworkStable() == true) {
					Tracer.debug(TAG, ">>>>> promotion is empty, but network is stable ... delete top pending...");
					removePendingShowOperation(adspaceName);
					return 28677;
				} else {
					Tracer.debug(TAG, ">>>>> promotion is empty caused by network unstable ..");
					return 28674;
				}
			}
			// makeView adds the container to the Activity, which is why its parent is set below;
			// it returns null when the Activity is gone or an image is missing.
			view = makeView(parent, property, adspaceName, animation);

		} else {
			view = getView(adspaceName);
		}

		// Returning 0 here leaves the entry queued, to be drawn later through
		// executePendingOperation or redrawPromotion.
		if (view == null) {
			return 0;
		}

		// Cancels any auto-hide of the previous view before this show or hide goes on.
		mAutoHideHandler.removeCallbacksAndMessages(null);

		final ViewManager 		finalParent = (ViewManager)view.getParent();

		// A hide for a view that was never attached ends here without changing tags or calling the
		// listener.
		if(finalParent == null) {
			return 0;
		}
		
		final ViewGroup 		finalView = view;

		// Stops an animation still running, so a fade-in cut short by a hide does not overlap the
		// fade-out.
		finalView.clearAnimation();
		// Showing tags the view as showing at once; hiding always ends in hideViewAndNextPatch,
		// right away for no animation or when the out-animation ends, so the next queued entry
		// appears only after the view is gone.
		switch (NEAFlatPromotionViewAnimationType.valueOf(animation)) {
		case ANIMATION_NONE: {
			if(visible == true) {
				view.setTag(PromotionUICache.VIEW_IS_SHOWING);
			} else {
				hideViewAndNextPatch(finalParent, finalView);
			}
		}
		break;

		case ANIMATION_FADE: {
			if (visible == true) {
				finalView.setTag(PromotionUICache.VIEW_IS_SHOWING);
				Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
				fadeInAnimation.setInterpolator(new DecelerateInterpolator());
				fadeInAnimation.setDuration(PromotionUICache.FADE_ANIMATION_DURATION);
				finalView.startAnimation(fadeInAnimation);

			} else {
				Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
				fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
				fadeOutAnimation.setDuration(PromotionUICache.FADE_ANIMATION_DURATION);
				// The listener runs on the UI thread after the fade ends, outside the monitor held
				// by the caller.
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						hideViewAndNextPatch(finalParent, finalView);
					}
				});
				finalView.startAnimation(fadeOutAnimation);
			}
		}
		break;

		case ANIMATION_SLIDE: {
			if (visible == true) {
				finalView.setTag(PromotionUICache.VIEW_IS_SHOWING);				
				Animation inAnimation = new TranslateAnimation(1.0f, 1.0f, 1001.0f, 1.0f);
				inAnimation.setDuration(PromotionUICache.ANIMATION_DURATION);
				finalView.startAnimation(inAnimation);

			} else {
				Animation outAnimation = new TranslateAnimation(1.0f, 1.0f, 1.0f, 800.0f);
				outAnimation.setDuration(PromotionUICache.ANIMATION_DURATION);
				outAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						hideViewAndNextPatch(finalParent, finalView);
					}
				});
				finalView.startAnimation(outAnimation);
			}
		}
		break;

		default:
		break;
		}

		// Exposure side effects run on every successful show, including re-shows from the queue,
		// each of which reports the exposure again.
		if (visible == true) {			
			if (property.isPromotion()) {
				notifyCampaignShowToServer(property);
				Analytics.traceCampaignExposure(new StringBuilder().append(property.getCampaignId()).toString());
				
				if (property.getIsRepeatImpression().equalsIgnoreCase("n")) {
					PromotionUIBuilder.getInstance().setPromotionVisibility(getPromotionVisibleKey(property), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER);
				}
			} else {
				// A reward is marked shown forever under both its own key and its "promo" key, so
				// neither can appear again for this user.
				PromotionUIBuilder.getInstance().setPromotionVisibility(getPromotionVisibleKey(property), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER);
				PromotionUIBuilder.getInstance().setPromotionVisibility(getPromotionVisibleKey(property, "promo"), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER);				
			}
		}

		// The listener hears of a hide here when the hide starts, before any out-animation ends.
		if(mOnCampaignListener != null) {
			mOnCampaignListener.onCampaignVisibilityChanged(adspaceName, visible);
		}

		if (visible == true && autohideDuration > 0) {

			

			mAutoHideHandler.removeCallbacksAndMessages(null);
			// After autohideDuration milliseconds the adspace is hidden through setVisibility with
			// forceMake true; a null Activity is fine because hiding builds no view.
			mAutoHideHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setVisibility(adspaceName, false, animation, null, 0, true);
				}
			}, autohideDuration);
			
		}
		return 0;
	}

	/**
	 * Starts a new thread per exposure so the network call stays off the caller's thread; success
	 * and failure are only logged, with no retry.
	 */
	private void notifyCampaignShowToServer(final Promotion property) { 

		Thread promotionExecThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// A null result means building the payload failed and was logged, and no request
				// is sent.
				RequestData jsonData = makePromotionExecData(property.getPromoId());
				if (jsonData != null) {
					// The endpoint is read from Settings under "promotionExecHost" on each call.
					String url = (String)Settings.getInstance().getObjectForKey("promotionExecHost");
					RequestOperation<String> operation;

					operation = new RequestLoggingAnalyticsDataOperation();
					operation.setOnCompleteListener(new RequestOperation.IOnCompleteListener<String>() {

						@Override
						public void onComplete(String response) {
							Tracer.debug(TAG, "execute_promotion success "+property.getPromoId()+" "+ response);
						}
					});

					operation.setOnFailListener(new RequestOperation.IOnFailListener() {

						@Override
						public void onFail(Exception e) {
							Tracer.debug(TAG, "execute_promotion fail "+property.getPromoId()+" "+ e.getMessage());
						}
					});

					Tracer.debug(TAG, "execute_promotion \n" + jsonData.getJsonData());
					PromotionRequest request = new PromotionRequest(jsonData, url);

					operation.setRequest(request);
					operation.execute();
				}
			};
		});

		promotionExecThread.start();		
	}

	/**
	 * Builds the exposure payload from the promotion id and the current user, device, app and
	 * country values; any exception is logged and null is returned.
	 */
	private RequestData makePromotionExecData(int promoId) {
		Settings settings = Settings.getInstance();

		RequestData execData = null;
		try {
			Map<String, Integer> headerValues = new HashMap<String, Integer>();
			// The transaction id is cast to int before it goes into the header map.
			headerValues.put("transactionId", (int) TransactionIdCounter.getInstance().getTransactionId());
			
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("header", headerValues);
			values.put("userId", InformationUtil.getCampaignUserId());
			values.put("appId", (String)settings.getObjectForKey("appId"));
			values.put("promoId", promoId);
			values.put("deviceId", InformationUtil.getDeviceId());
			values.put("loggingUserId", InformationUtil.getCampaignDeviceId());
			values.put("countryCode", InformationUtil.getCountryCode());

			execData = RequestData.createWithMapData(values);

		} catch (Exception e) {
			Tracer.error(TAG, e.getMessage());
		}

		return execData;
	}

	/**
	 * Runs when a hide finishes: it tags the view as hiding, detaches it and, if anything is still
	 * queued, shows the new head with forceMake true so it is not queued again.
	 */
	private void hideViewAndNextPatch(ViewManager parent, ViewGroup view) {
		view.setTag(PromotionUICache.VIEW_IS_HIDING);
		parent.removeView(view);

		// The hidden entry was already dequeued by setVisibility, so the head here is the next
		// waiting request.
		if (mArrVisible.size() > 0) {
			PendingShowOperation operation = getTopPendingShowOperation();
			setVisibility(operation.getAdspaceName(), true, operation.getAnimation(), operation.getParent(), operation.getLifeTime(), true);
		}
	}

	/**
	 * True while the adspace is queued, whether it is on screen or still waiting.
	 */
	public boolean getVisibility(String adspaceName) {
		synchronized (this) {

			return getPendingShowOperation(adspaceName) != null;
		}

	}

	public int getViewPropertyCount() {
		return mViewPropertyCacheMap.size();
	}
	
	/**
	 * Replaces earlier data for the adspace; a view already cached keeps the look it was built
	 * with.
	 */
	public void setViewProperty(String adspaceName, Promotion property) {
		mViewPropertyCacheMap.put(adspaceName, property);
	}

	public Promotion getViewProperty(String adspaceName) {
		return mViewPropertyCacheMap.get(adspaceName);
	}

	/**
	 * Draws the adspace if it is the queue head and is not on screen yet: either no view was built
	 * (for instance an image was still missing) or its last view was hidden.
	 */
	public void executePendingOperation(String adspaceName) {
		synchronized (this) {

			if (getVisibility(adspaceName)) {
				PendingShowOperation poTop = getTopPendingShowOperation();

				// A queued entry that is not at the head keeps waiting behind the one shown.
				if (poTop != null && poTop.getAdspaceName().equals(adspaceName)) {

					ViewGroup viewTop = mViewCacheMap.get(adspaceName);
					if (viewTop == null) {
						Tracer.debug(TAG, "execute top pendingShowOperation " + poTop.getAdspaceName());
						PendingShowOperation poRemove = getPendingShowOperation(adspaceName);
						setVisibility(adspaceName, true, poRemove.getAnimation(), poRemove.getParent(), poRemove.getLifeTime(), true);
					} else if (((Integer) viewTop.getTag()).intValue() == PromotionUICache.VIEW_IS_HIDING) {
						PendingShowOperation poRemove = getPendingShowOperation(adspaceName);
						setVisibility(adspaceName, true, poRemove.getAnimation(), poRemove.getParent(), poRemove.getLifeTime(), true);						
					}
				}
					
			}

		}
	}

	/**
	 * Only the head is dropped, since only it can be loading; later entries stay queued and the
	 * listener receives the code and message wrapped in a CampaignException.
	 */
	public void notifyPendingOperationFail(String adspaceName, int errorCode, String errorMessage) {
		synchronized (this) {	
			PendingShowOperation po = getTopPendingShowOperation();
			if (po != null && po.getAdspaceName().equals(adspaceName)) {
				removePendingShowOperation(adspaceName);		
				
				if(mOnCampaignListener != null) {
					mOnCampaignListener.onCampaignLoadFail(adspaceName, new CampaignException(errorCode, errorMessage));
				}
			}
		}
	}

	/**
	 * One queued show request, holding what setVisibility needs to draw it later.
	 */
	private static class PendingShowOperation {
		/**
		 * Held weakly so the queue never keeps an Activity alive; getParent returns null after it
		 * is collected, which makeView checks.
		 */
		WeakReference<Activity> mParent;
		int mAnimation;
		String mAdspaceName;
		/**
		 * Passed back as the auto-hide delay in milliseconds; 0 or less means no auto-hide.
		 */
		int mLifeTime;

		public PendingShowOperation(Activity parent, int animation, String adpsaceName, int lifeTime) {
			mParent = new WeakReference<Activity>(parent);
			mAnimation = animation;
			mAdspaceName = adpsaceName;
			mLifeTime = lifeTime;
		}

		public Activity getParent() {
			return mParent.get();
		}

		public void setParent(Activity parent) {
			mParent = new WeakReference<Activity>(parent);
		}

		public int getAnimation() {
			return mAnimation;
		}

		public String getAdspaceName() {
			return mAdspaceName;
		}
		
		public int getLifeTime() {
			return mLifeTime;
		}
	}

	/**
	 * Picks the background image for orientation rot: 0 prefers the portrait URL, 1 the landscape
	 * URL, each falling back to the other when empty.
	 */
	private String getBackgroundImageUrl(Promotion property, int rot) {
		String portImgUrl = property.getPortraitImgUrl();
		String landImgUrl = property.getLandscapeImgUrl();

		// With neither URL set there is no image to load, so null goes back and makeView stops at
		// the missing resource.
		if( (null == portImgUrl || 0 == portImgUrl.length()) && 
				(null == landImgUrl || 0 == landImgUrl.length()) ) {
			Log.e(TAG, "[ERROR] Promotion 's both background image url is null ...");
			return null;
		}
		
		// prefer the image matching the orientation, fall back to the other one
		String bgUrl = null;
		// Any rot other than 0 or 1 leaves bgUrl null.
		switch(rot) {
		case 0:
			bgUrl = ( property.getPortraitImgUrl() == null || property.getPortraitImgUrl().length() <= 0 ) ? 
					property.getLandscapeImgUrl() : property.getPortraitImgUrl();
			break;
		case 1:
			bgUrl = ( property.getLandscapeImgUrl() == null || property.getLandscapeImgUrl().length() <= 0 ) ? 
					property.getPortraitImgUrl() : property.getLandscapeImgUrl();
			break;
		}
		
		return bgUrl;
	}

	/**
	 * Builds the overlay container or reuses the cached one, then attaches it full-screen to the
	 * Activity's content; returns null without caching when a needed image is missing.
	 */
	private ViewGroup makeView(Activity parent, Promotion property, String adspaceName, int animation) {
		// A queued show whose Activity was collected builds no view; it stays queued until
		// redrawPromotion gives it a parent again.
		if(parent == null) return null;

		// Popups are centred and get a close button; other types are banners pinned to the top or
		// bottom edge.
		boolean isPopup = property.getImpressionType().equalsIgnoreCase("popup") == true ? true : false;

		ImageView viewFg = new ImageView(parent);
		PromotionViewProperty ppProperty = property.getPromotionViewProperty();

		RelativeLayout.LayoutParams parentLayoutParam;
		RelativeLayout container;

		// A cached container is reused as it is and only attached again below, so a show uses the
		// sizes of the first build.
		if (isExistView(adspaceName)) {
			container = (RelativeLayout)getView(adspaceName);
			parentLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			PromotionUIBuilder uiBuilder = PromotionUIBuilder.getInstance();
	
			Bitmap bmCloseImage = null;
			if(isPopup) {
				// Images come from PromotionUIBuilder's store; a popup without its close image is
				// not built at all.
				byte[] ba_close_image_fg = uiBuilder.getResource(property.getCloseImgUrl());
				if(null == ba_close_image_fg) {
					Tracer.debug(TAG, "close image is null...");
					return null;
				}
	
				bmCloseImage = BitmapFactory.decodeByteArray(ba_close_image_fg, 0, ba_close_image_fg.length);
			}
			// The orientation decides both the background URL and which width ratio sizes the
			// image.
			int rot = Settings.getInstance().getDeviceOrientation(parent);
			
			byte[] ba_background_image_bg = uiBuilder.getResource(getBackgroundImageUrl(property, rot));
			if(null == ba_background_image_bg) {
				Tracer.debug(TAG, adspaceName+ " background image is null...");
				return null;
			}
	
			Bitmap bmBackgroundImage = BitmapFactory.decodeByteArray(ba_background_image_bg, 0, ba_background_image_bg.length);
	
			// Display.getSize needs API 13, so older devices read DisplayMetrics instead.
			Point screenSize = Build.VERSION.SDK_INT >= 13 ? 
					getSizeOfScreenHigherThanHoneyComb(parent) : getSizeOfScreenLowerThanHoneyComb(parent);
			
			int dm_width = screenSize.x;
			int dm_height = screenSize.y;
	
			// Image height per unit of width, used to keep the aspect ratio when scaling.
			float height_ratio = (float)bmBackgroundImage.getHeight() / (float)bmBackgroundImage.getWidth(); 
	
			float widthRatioBasedOnOrientation = 0;
			if(rot == 0) {
				widthRatioBasedOnOrientation = ppProperty.getPortImgHorizontalRatio();
			} else if(rot == 1) {
				widthRatioBasedOnOrientation = ppProperty.getLandImgHorizontalRatio();
			}
	
			// Example: screen 1080x1920, image 600x400 (ratio 0.667) and width ratio 0.9 give
			// 972x648. For an image 400x800 (ratio 2.0) at ratio 1.0, 1080x2160 is cut to height
			// 1920 and width 960.
			int modified_width = (int)(dm_width * widthRatioBasedOnOrientation);
			int modified_height = (int)(modified_width * height_ratio);
	
			// keep the aspect ratio when the image would be taller than the screen
			if (modified_height > dm_height) {
				modified_height = dm_height;
	
				modified_width = (int)(modified_height / height_ratio);
			}
	
			// The margin is a fraction of the screen height, for example 0.05 of 1920 gives 96 px.
			int modifiedMargin = (int)(dm_height * ppProperty.getMargin());
	
			container = new RelativeLayout(parent);
			parentLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			RelativeLayout.LayoutParams fglayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	
			fglayoutParam.width = modified_width;
			fglayoutParam.height = modified_height;
	
			if(isPopup == false) {
				if(ppProperty.getMarginType().equalsIgnoreCase("bottom")) {
					fglayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					fglayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					fglayoutParam.bottomMargin = modifiedMargin;
				} else {
					fglayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					fglayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					fglayoutParam.bottomMargin = modifiedMargin;
				}
			} else {
				fglayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			}
	
			viewFg.setLayoutParams(fglayoutParam);
			viewFg.setImageBitmap(bmBackgroundImage);
			viewFg.setScaleType(ImageView.ScaleType.FIT_XY);
			// Id 1 is the anchor the close button and check box refer to in their RelativeLayout
			// rules.
			viewFg.setId(1);
			viewFg.setOnClickListener(null);
	
			container.addView(viewFg);
	
			// Buttons and text are sized from the shorter screen side, so they keep the same size
			// in both orientations.
			if(isPopup == true) {
				int shortSideDmWidth = (dm_width < dm_height) ? dm_width : dm_height;
	
				container.addView(makeCloseButton(parent, shortSideDmWidth, bmCloseImage, adspaceName, animation, property));
	
				if( property.isPromotion() 						&& 
					property.getIsRepeatImpression().equalsIgnoreCase("y") ) {
					
					// The repeat option must be an integer string; Integer.parseInt throws
					// NumberFormatException otherwise. Option 1 pairs with the 24-hour block in
					// makeRadioButton, any other value with the permanent one.
					int repeatOption = Integer.parseInt(property.getRepeatOptionText());;
					String repeatOptionText = "";
					if(repeatOption == 1) {
						repeatOptionText = "오늘은 그만보기";
					} else {
						repeatOptionText = "다시 보지 않기";
					}
	
					String repeatOptionColor = property.getRepeatOptionColor();
	
					container.addView(makeRadioButton(parent, shortSideDmWidth, adspaceName, repeatOption, property));
					container.addView(makeForegroundRatioText(parent, shortSideDmWidth, repeatOptionText, repeatOptionColor));
	
				} else {
					// Without the check box, a tap anywhere on the image closes the popup as a
					// user hide.
					viewFg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setVisibility(adspaceName, false, animation, null, 0, false);
						}
					});
				}
			}
			// The container is cached and the listener told of the load only on this first build,
			// not on each reuse.
			container.setTag("container");
			addView(adspaceName, container);
	
			if(mOnCampaignListener != null) {
				mOnCampaignListener.onCampaignLoadSuccess(adspaceName);
			}
		}

		// A View can have only one parent, so a reused container is detached from its old one
		// before addContentView.
		if(container.getParent() != null) {
			ViewGroup parentContainer = (ViewGroup)container.getParent();
			parentContainer.removeView(container);
		}
		container.invalidate();
		parent.addContentView(container, parentLayoutParam);
		
		return container;
	}

	/**
	 * Builds the popup's close button, sized from the shorter screen side minLength, and hides the
	 * adspace when tapped.
	 */
	private ImageButton makeCloseButton(Activity parent, int minLength, Bitmap bmClose, String adspaceName, int animation, Promotion property) {		
		ImageButton btnClose = new ImageButton(parent);

		float BUTTON_SIZE_RATIO = 0.09f;
		float BUTTON_CLICKABLE_SIZE_TIME = 2.0f;

		RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Example: minLength 1080 gives an image of 97 px and a touch area of 194x194.
		int buttonSize = (int)(minLength * BUTTON_SIZE_RATIO);		
		btnLayoutParam.width = (int)(buttonSize * BUTTON_CLICKABLE_SIZE_TIME);
		btnLayoutParam.height = (int)(buttonSize * BUTTON_CLICKABLE_SIZE_TIME);

		// center the button on the top-right corner of the promotion image
		int offsetMargin = (int)(btnLayoutParam.width * 0.5f);
		// Anchored to the image's top-right corner; the negative margins of half the width, 97 px
		// in the example, centre the button on that corner.
		btnLayoutParam.addRule(RelativeLayout.ALIGN_RIGHT, 1);
		btnLayoutParam.addRule(RelativeLayout.ALIGN_TOP, 1);
		btnLayoutParam.setMargins(0, -offsetMargin, -offsetMargin, 0);

		btnClose.setBackgroundColor(Color.parseColor("#00FF00FF"));
		btnClose.setImageBitmap(Bitmap.createScaledBitmap(bmClose, buttonSize, buttonSize, true));		
		btnClose.setLayoutParams(btnLayoutParam);
		btnClose.setId(2);
		// A tap goes through setVisibility with forceMake false, so the entry leaves the queue and
		// the next one is drawn after the hide.
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(adspaceName, false, animation, null, 0, false);
			}
		});

		return btnClose;
	}

	/**
	 * Label beside the check box: white or black by name, the default colour for any other value.
	 */
	private TextView makeForegroundRatioText(Activity parent, int minLength, String text, String optionColor) {
		int colorId = 0xFFFF0000;

		if(optionColor.equalsIgnoreCase("white")) {
			colorId = 0xFFFFFFFF;
		} else if(optionColor.equalsIgnoreCase("black")) {
			colorId = 0xFF000000;
		}
		// Id 4, 13 sp text.
		return makeRadioTextView(parent, minLength, 4, 13, text, colorId);
	}

	/**
	 * Makes a bold label placed right of the view with id 3 (the check box) and lined up with its
	 * baseline and bottom.
	 */
	private TextView makeRadioTextView(Activity parent, int minLength, int id, int fontSize, String text, int color) {

		TextView textView = new TextView(parent);

		float RADIO_BUTTON_SIZE_RATIO = 0.05f;
		float RADIO_BUTTON_CLICKABLE_SIZE_TIME = 1.5f;

		RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Example: minLength 1080 gives 54 px, a touch size of 81 and an offset of 13, used as
		// padding so the text lines up with the padded check box.
		int buttonSize = (int)(minLength * RADIO_BUTTON_SIZE_RATIO);
		int clickableButtonSize = (int)(buttonSize * RADIO_BUTTON_CLICKABLE_SIZE_TIME);
		int offsetMargin = (clickableButtonSize - buttonSize) / 2;

		btnLayoutParam.addRule(RelativeLayout.RIGHT_OF, 3);
		btnLayoutParam.addRule(RelativeLayout.ALIGN_BASELINE, 3);
		btnLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, 3);

		textView.setPadding(0, offsetMargin, offsetMargin, offsetMargin);
		textView.setLayoutParams(btnLayoutParam);
		textView.setId(id);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		textView.setTextColor(color);
		textView.setTypeface(null, Typeface.BOLD);

		return textView;
	}

	/**
	 * Builds the "don't show again" check box at the image's bottom-left corner; toggling it
	 * writes PROMOTION_VISIBLE or a 24-hour or permanent block for the promotion key.
	 */
	private ImageView makeRadioButton(Activity parent, int minLength, String adspaceName, int repeatOption, Promotion property) {
		ImageView btnRadio = new ImageView(parent);

		float RADIO_BUTTON_SIZE_RATIO = 0.05f;
		float RADIO_BUTTON_CLICKABLE_SIZE_TIME = 1.5f;
		float INCOMPLETE_RADIO_TIME = 0.5f;

		RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		int buttonSize = (int)(minLength * RADIO_BUTTON_SIZE_RATIO);

		int incompleteSize = (int)(buttonSize * INCOMPLETE_RADIO_TIME);

		int clickableButtonSize = (int)(buttonSize * RADIO_BUTTON_CLICKABLE_SIZE_TIME);
		int offsetMargin = (clickableButtonSize - buttonSize) / 2;

		// Example: minLength 1080 gives a button of 54 px in an 81x81 touch box with 13 px padding
		// on each side.
		btnLayoutParam.width = clickableButtonSize;
		btnLayoutParam.height = clickableButtonSize;

		btnLayoutParam.addRule(RelativeLayout.ALIGN_LEFT, 1);
		btnLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, 1);

		btnRadio.setPadding(offsetMargin, offsetMargin, offsetMargin, offsetMargin);
		btnRadio.setBackgroundColor(Color.parseColor("#00FF00FF"));
		
		// The starting image is read from PromotionUIBuilder with the adspace name as its key.
		if(PromotionUIBuilder.getInstance().isPromotionVisible(adspaceName) == true) {		
			btnRadio.setImageBitmap(PromotionUIBuilder.getInstance().getUncheckedImageBitmap());
		} else {
			btnRadio.setImageBitmap(PromotionUIBuilder.getInstance().getCheckedImageBitmap());
		}
		
		btnRadio.setLayoutParams(btnLayoutParam);
		btnRadio.setId(3);
		btnRadio.setOnClickListener(new View.OnClickListener() {
			// The counter lives in this listener, so it persists while the cached container is
			// reused and starts at 0 whatever image was shown first.
			int clickCount = 0;

			// odd click counts mean checked (hide the promotion), even ones unchecked
			@Override
			public void onClick(View v) {
				clickCount++;
				if (clickCount % 2 == 0) {
					btnRadio.setImageBitmap(PromotionUIBuilder.getInstance().getUncheckedImageBitmap());
					PromotionUIBuilder.getInstance().setPromotionVisibility(getPromotionVisibleKey(property), PromotionUIBuilder.PROMOTION_VISIBLE);
				} else {
					btnRadio.setImageBitmap(PromotionUIBuilder.getInstance().getCheckedImageBitmap());
					if( repeatOption == 1 ) {
						PromotionUIBuilder.getInstance().setPromotionVisibility(
							getPromotionVisibleKey(property), PromotionUIBuilder.PROMOTION_INVISIBLE_24HR);					
					} else {
						PromotionUIBuilder.getInstance().setPromotionVisibility(
						getPromotionVisibleKey(property), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER);
					}
				}
			}
		});
		return btnRadio;
	}

	/**
	 * Returns the queue head, the entry displayed or loading, or null when the queue is empty.
	 */
	public PendingShowOperation 		 getTopPendingShowOperation() {
		synchronized (this) {
			PendingShowOperation ret = null; 

			if(mArrVisible.size() > 0) {
				ret = mArrVisible.get(0);
			}

			return ret;
		}
	}

	/**
	 * Points every queued entry at the new Activity, so entries whose old Activity was collected
	 * can be drawn again.
	 */
	private void updateAllParent(Activity p) {
		synchronized (this) {
			for(PendingShowOperation operation : mArrVisible) {
				operation.setParent(p);
			}
		}
	}

	/**
	 * Returns the first queued entry with this name, or null.
	 */
	public  PendingShowOperation getPendingShowOperation(String adspaceName) {
		synchronized (this) {
			PendingShowOperation ret = null;
			for(PendingShowOperation operation : mArrVisible) {
				if(adspaceName.equals(operation.getAdspaceName())) {
					ret = operation;
					break;
				}
			}						

			return ret;
		}
	}

	/**
	 * Removes only the first match and returns its index, or -1 when absent; setVisibility uses
	 * the index to tell the shown head from a waiting entry.
	 */
	public int  removePendingShowOperation(String adspaceName) {
		synchronized (this) {
			int indexToRemove = -1; 

			int cnt = mArrVisible.size();
			for(int i=0; i<cnt; i++) {
				PendingShowOperation operation = mArrVisible.get(i);
				if(adspaceName.equals(operation.getAdspaceName())) {
					indexToRemove = i;
					break;
				}
			}

			if(indexToRemove != -1) mArrVisible.remove(indexToRemove);

			return indexToRemove;
		}
	}

	/**
	 * Drops queued entries whose adspace has no data, for instance after the data map was
	 * reloaded, so they cannot block the queue.
	 */
	public void cleanUpPendingShowOperation() {
		synchronized (this) {
			Iterator<PendingShowOperation> iter = mArrVisible.iterator();
			while(iter.hasNext()) {
				PendingShowOperation operation = iter.next();
				if(mViewPropertyCacheMap.containsKey(operation.getAdspaceName()) == false) {
					iter.remove();
					Tracer.debug(TAG, "[Warning] cleanup pending show operation ... " + operation.getAdspaceName());
				}
			}
		}
	}

	/**
	 * Appends without checking for duplicates; setVisibility checks only the tail before calling
	 * this.
	 */
	public void addPendingShowOperation(PendingShowOperation visibleOperation) {
		synchronized (this) {
			mArrVisible.add(visibleOperation);	
		}
	}
	
	/**
	 * Size of the default display in pixels, through the API-13 Display.getSize.
	 */
	@TargetApi(13)
	private static Point getSizeOfScreenHigherThanHoneyComb(Activity parent) {
		Point size = new Point();
		Display display = parent.getWindowManager().getDefaultDisplay();
		display.getSize(size);
		
		return size;
	}
	
	/**
	 * Fallback for older APIs, reading the same pixel size from DisplayMetrics.
	 */
	private static Point getSizeOfScreenLowerThanHoneyComb(Activity parent) {
		Display display = parent.getWindowManager().getDefaultDisplay();
		
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Rebuilds the overlay on a new Activity: the cached views belong to the old one, so they are
	 * dropped and makeView builds fresh ones.
	 */
	public void redrawPromotion(Activity parent) {
		clearViewCache();
		updateAllParent(parent);
		
		PendingShowOperation top_po = getTopPendingShowOperation();
		if(top_po != null) {
			// Calls setVisible directly, so the head is drawn without re-queuing and without
			// setVisibility's checks; waiting entries follow as usual once it is hidden.
			setVisible(top_po.getAdspaceName(), true, top_po.getAnimation(), parent, top_po.getLifeTime(), false);
		}
		
	}	

	/**
	 * Tag values stored on a container to mark it as shown or hidden; setVisibility and
	 * executePendingOperation read them to decide whether to draw.
	 */
	private static final int VIEW_IS_SHOWING = 0;
	private static final int VIEW_IS_HIDING = 1; 
}
