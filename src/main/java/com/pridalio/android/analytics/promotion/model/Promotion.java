/*
 * Holds one promotion or reward record read from a JSON object, exposed through plain getters and
 * setters. createWithMapData first reads the keys both kinds share, then branches on dataType. The
 * value "promo" adds modified time, mission, expiry, target package, startup and landing URLs and
 * repeat options, plus custom-data when missionType is "start". Any other value reads a reward
 * code and value instead. Fields the chosen branch skips keep null, 0 or false, and the nested
 * "impressionPosition" object becomes the PromotionViewProperty.
 */
package com.pridalio.android.analytics.promotion.model;

import org.json.JSONObject;

public class Promotion {
	/**
	 * Exactly "promo" marks a promotion; the parser treats any other string as a reward, and
	 * isPromotion tests the same literal.
	 */
	String mDataType;
	int mPromoId;
	/**
	 * Filled from the "promoDateEnd" key as the raw string; stays null for rewards.
	 */
	String mExpire;

	int mCampaignId;
	String mType;

	String mPromotionName;
	/**
	 * Read with getLong for promotions only; rewards keep 0.
	 */
	long mModifiedTime;
	String mTargetPackageName;
	String mMissionType;

	String mImpressionType;
	/**
	 * True only when a promo's JSON carries allowAlreadyInstalledUser as true; a missing key
	 * leaves false.
	 */
	boolean mAllowAlreadyInstalledUser;

	String mFrameType;
	String mFrameImageUrl;
	String mCloseType;
	String mCloseImgUrl;
	String mStartupImgUrl;
	String mPortraitImgUrl;
	String mLandscapeImgUrl;
	String mLandingUrl;
	String mEnableSkipOption;
	int mSkipOptionText;

	String mSkipOptionColor;
	/**
	 * These reward fields are filled only on the non-promo branch; promotions keep null and 0.
	 */
	String mRewardCode;
	int mRewardValue;
	String mReserved;

	// promotion position
	PromotionViewProperty mProperty;

	// custom-data
	String mCustomKey;
	/**
	 * Together with mCustomKey, read only for a promo whose missionType is "start"; otherwise null
	 * and 0.
	 */
	long mCustomValue;

	int mUserType;

	// repeat impression
	String mIsRepeatImpression;
	/**
	 * Like mIsRepeatImpression, these are read only on the promo branch and stay null for rewards.
	 */
	String mRepeatOptionColor;
	String mRepeatOptionText;

	/**
	 * custom-data 설정.
	 * 
	 * @param key customKey
	 */
	public void setCustomKey(String key) {
		mCustomKey = key;
	}

	/**
	 * @param value customValue
	 */
	public void setCustomValue(long value) {
		mCustomValue = value;
	}

	/**
	 * @return customKey
	 */
	public String getCustomKey() {
		return mCustomKey;
	}

	/**
	 * @return customValue
	 */
	public long getCustomValue() {
		return mCustomValue;
	}

	/**
	 * @return userType.
	 */
	public int getUserType() {
		return mUserType;
	}

	public void setUserType(int userType) {
		this.mUserType = userType;
	}

	/**
	 * 프로모션 이미지 위치 속성.
	 * {promotion position} 과 {PromotionViewProperty}는 같은 것을 의미함.
	 */
	public PromotionViewProperty getPromotionViewProperty() {
		return mProperty;
	}

	public void setPromotionViewProperty(PromotionViewProperty  property) {
		// Whatever the old value, mProperty ends equal to property, null included; the replaced
		// object is dropped, not changed.
		if (mProperty != property) {
			mProperty = null;
		}

		mProperty = property;
	}

	/**
	 * @return expire
	 */
	public String getExpire() {
		return mExpire;
	}

	public void setExpire(String expire) {
		mExpire = expire;
	}

	/**
	 * @return dataType
	 */
	public String getDataType() {
		return mDataType;
	}

	/**
	 * @return promoId.
	 */
	public int getPromoId() {
		return mPromoId;
	}

	/**
	 * @return campaignId.
	 */
	public int getCampaignId() {
		return mCampaignId;
	}

	/**
	 * @return promotionName.
	 */
	public String getPromotionName() {
		return mPromotionName;
	}

	/**
	 * @return modifiedTime.
	 */
	public long getModifiedTime() {
		return mModifiedTime;
	}

	/**
	 * @return targetPackageName.
	 */
	public String getTargetPackageName() {
		return mTargetPackageName;
	}

	/**
	 * @return missionType.
	 */
	public String getMissionType() {
		return mMissionType;
	}
	
	
	
	public String getImpressionType(){
		return mImpressionType;
	}
	
	public boolean isAllowAlreadyInstalledUser() {
		return mAllowAlreadyInstalledUser;
	}

	public String getFrameType() {
		return mFrameType;
	}

	public String getFrameImageUrl() {
		return mFrameImageUrl;
	}

	public String getCloseType() {
		return mCloseType;
	}

	public String getCloseImgUrl() {
		return mCloseImgUrl;
	}
	
	public String getmStartupImgUrl() {
		return mStartupImgUrl;
	}


	public String getPortraitImgUrl() {
		return mPortraitImgUrl;
	}

	public String getLandscapeImgUrl() {
		return mLandscapeImgUrl;
	}

	public String getEnableSkipOption() {
		return mEnableSkipOption;
	}

	public int getSkipOptionText() {
		return mSkipOptionText;
	}

	public String getSkipOptionColor() {
		return mSkipOptionColor;
	}

	public String getRewardCode() {
		return mRewardCode;
	}

	public int getRewardValue() {
		return mRewardValue;
	}

	public String getReserved() {
		return mReserved;
	}

	public String getType() {
		return mType;
	}

	public void setDataType(String dataType) {
		mDataType = dataType;
	}

	public void setPromoId(int promoId) {
		mPromoId = promoId;
	}

	public void setCampaignId(int campaignId) {
		mCampaignId = campaignId;
	}

	public void setPromotionName(String promotionName) {
		mPromotionName = promotionName;
	}

	public void setModifiedTime(long modifiedTime) {
		mModifiedTime = modifiedTime;
	}

	public void setTargetPackageName(String targetPackageName) {
		mTargetPackageName = targetPackageName;
	}

	public void setMissionType(String missionType) {
		mMissionType = missionType;
	}

	public void setImpressionType(String impressionType) {
		mImpressionType = impressionType;
	}

	public void setAllowAlreadyInstalledUser(boolean allowAlreadyInstalledUser) {
		mAllowAlreadyInstalledUser = allowAlreadyInstalledUser;
	}

	public void setFrameType(String frameType) {
		mFrameType = frameType;
	}

	public void setFrameImageUrl(String frameImageUrl) {
		mFrameImageUrl = frameImageUrl;
	}

	public void setCloseType(String closeType) {
		mCloseType = closeType;
	}

	public void setCloseImgUrl(String closeImgUrl) {
		mCloseImgUrl = closeImgUrl;
	}
	
	public void setStartupImgUrl(String startupImgUrl) {
		mStartupImgUrl = startupImgUrl;
	}

	public void setPortraitImgUrl(String portraitImgUrl) {
		mPortraitImgUrl = portraitImgUrl;
	}

	public void setLandscapeImgUrl(String landscapeImgUrl) {
		mLandscapeImgUrl = landscapeImgUrl;
	}

	public void setLandingUrl(String landingUrl) {
		mLandingUrl = landingUrl;
	}

	public void setEnableSkipOption(String enableSkipOption) {
		mEnableSkipOption = enableSkipOption;
	}

	public void setSkipOptionText(int skipOptionText) {
		mSkipOptionText = skipOptionText;
	}

	public void setSkipOptionColor(String skipOptionColor) {
		mSkipOptionColor = skipOptionColor;
	}

	public void setRewardCode(String rewardCode) {
		mRewardCode = rewardCode;
	}

	public void setRewardValue(int rewardValue) {
		mRewardValue = rewardValue;
	}

	public void setReserved(String reserved) {
		mReserved = reserved;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getIsRepeatImpression() {
		return mIsRepeatImpression;
	}

	/**
	 * Private, so code outside this class can read the repeat flag but cannot change it after
	 * parsing.
	 */
	private void setIsRepeatImpression(String isRepeatImpression) {
		mIsRepeatImpression = isRepeatImpression;
	}

	public String getRepeatOptionColor() {
		return mRepeatOptionColor;
	}

	public void setRepeatOptionColor(String repeatOptionColor) {
		mRepeatOptionColor = repeatOptionColor;
	}

	public String getRepeatOptionText() {
		return mRepeatOptionText;
	}

	public void setRepeatOptionText(String repeatOptionText) {
		mRepeatOptionText = repeatOptionText;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints the fields through mReserved in a fixed order; expiry, custom-data, user type,
		// landing URL, repeat options and the view property are left out.
		StringBuilder builder = new StringBuilder();
		builder.append("Promotion [mDataType=");
		builder.append(mDataType);
		builder.append(", mPromoId=");
		builder.append(mPromoId);
		
		builder.append(", mCampainId=");
		builder.append(mCampaignId);
		
		builder.append(", mType=");
		builder.append(mType);
		
		builder.append(", mPromotionName=");
		builder.append(mPromotionName);
		
		builder.append(", mModifiedTime=");
		builder.append(mModifiedTime);
		builder.append(", mTargetPackageName=");
		builder.append(mTargetPackageName);
		
		builder.append(", mMissionType=");
		builder.append(mMissionType);
		
		builder.append(", mImpressionType=");
		builder.append(mImpressionType);
		
		builder.append(", mAllowAlreadyInstalledUser=");
		builder.append(mAllowAlreadyInstalledUser);
		
        builder.append(", mFrameType=");
        builder.append(mFrameType);
        
        builder.append(", mFrameImageUrl=");
        builder.append(mFrameImageUrl);
        
        builder.append(", mCloseType=");
        builder.append(mCloseType);
        
        builder.append(", mCloseImgUrl=");
        builder.append(mCloseImgUrl);
        
        builder.append(", mStartupImgUrl=");
        builder.append(mStartupImgUrl);

		builder.append(", mPortraitImgUrl=");
		builder.append(mPortraitImgUrl);

		builder.append(", mLandscapeImgUrl=");
		builder.append(mLandscapeImgUrl);

		builder.append(", mEnableSkipOption=");
		builder.append(mEnableSkipOption);
		
        builder.append(", mSkipOptionText=");
        builder.append(mSkipOptionText);
        builder.append(", mSkipOptionColor=");
        builder.append(mSkipOptionColor);
        
        builder.append(", mRewardCode=");
        builder.append(mRewardCode);
        
        builder.append(", mRewardValue=");
        builder.append(mRewardValue);
        
        builder.append(", mReserved=");
        builder.append(mReserved);
        
		builder.append("]");
	
		return builder.toString();
		
	}

	public boolean isPromotion(){
		// Null-safe and case-sensitive: a null dataType or any value other than exactly "promo"
		// gives false.
		return (mDataType != null) && (mDataType.equals("promo"));
	}
	
	public boolean isStartMission(){
		// True only for the mission value that also makes the parser read customKey and
		// customValue.
		return (mMissionType != null) && (mMissionType.equals("start"));
	}
	
	/**
	 * Returns null when promotion is null or any required key is absent or of the wrong type,
	 * because every such failure is thrown before the instance is created. A failure after that
	 * point, in the impressionPosition step, returns the already filled instance without a view
	 * property.
	 */
	public static Promotion createWithMapData(JSONObject promotion) {
		Promotion instance = null;

		try {
			String dataType = null;
			int promoId = 0;
			int campaignId = 0;
			String type = null;
			String name = null;
			long modifiedTime = 0;
			String targetPackageName = null;
			String missionType = null;
			String impressionType = null;
			boolean allowAlreadyInstalledUser = false;
			String frameType = null;
			String frameImgUrl = null;

			String closeType = null;
			String closeImgUrl = null;
			String startupImgUrl = null;
			String portraitImgUrl = null;
			String landscapeImgUrl = null;
			String landingUrl = null;

			String rewardCode = null;
			int rewardValue = 0;
			String customKey = null;
			long customValue = 0l;
			String exipre = null;

			String isRepeatImpression = null;
			String repeatOptionColor = null;
			String repeatOptionText = null;

			// Each get call here throws JSONException when its key is absent, so these keys are
			// required for both promotions and rewards.
			dataType = promotion.getString("dataType");
			promoId  = promotion.getInt("promoId");
			campaignId = promotion.getInt("campaignId");
			type = promotion.getString("type");
			name = promotion.getString("name");
			
			impressionType =  promotion.getString("impressionType");
			frameType = promotion.getString("frameType");
			frameImgUrl = promotion.getString("frameImgUrl");
			closeType = promotion.getString("closeType");
			closeImgUrl = promotion.getString("closeImgUrl");
			portraitImgUrl = promotion.getString("portraitImgUrl");
			landscapeImgUrl = promotion.getString("landscapeImgurl");

			// dataType이 promotion 일 경우
			if (dataType.equals("promo")) {
				modifiedTime = promotion.getLong("modifiedTime");
				missionType = promotion.getString("missionType");
				exipre = promotion.getString("promoDateEnd");
				targetPackageName = promotion.getString("targetPackageName");
				startupImgUrl =  promotion.getString("startupImgUrl");
				landingUrl = promotion.getString("landingUrl");
				isRepeatImpression = promotion.getString("isRepeatImpression");
				repeatOptionColor = promotion.getString("repeatOptionColor");
				repeatOptionText = promotion.getString("repeatOptionText");

				// target 이 package인 경우에만 필요함
				if (promotion.has("allowAlreadyInstalledUser")) {
					allowAlreadyInstalledUser = promotion.getBoolean("allowAlreadyInstalledUser");
				}

				// 미션 시작일 경우
				if (missionType != null && missionType.equals("start")) {
					customKey = promotion.getString("customKey");
					customValue = promotion.getLong("customValue");
				}
				
			// 리워드 일 경우
			} else {
				rewardCode = promotion.getString("rewardCode");
				rewardValue = promotion.getInt("rewardValue");
			}

			// Created only after every read above has succeeded, so a missing key yields null
			// rather than a half-filled object.
			instance = new Promotion();

			// basic-info
			instance.setDataType(dataType);
			instance.setPromoId(promoId);
			instance.setExpire(exipre);
			instance.setCampaignId(campaignId);
			instance.setType(type);
			instance.setPromotionName(name);

			// target info
			instance.setModifiedTime(modifiedTime);
			instance.setTargetPackageName(targetPackageName);
			instance.setMissionType(missionType);
			instance.setImpressionType(impressionType);
			instance.setAllowAlreadyInstalledUser(allowAlreadyInstalledUser);
			
			// image info
			instance.setFrameType(frameType);
			instance.setFrameImageUrl(frameImgUrl);
			instance.setCloseType(closeType);
			instance.setCloseImgUrl(closeImgUrl);
			instance.setStartupImgUrl(startupImgUrl);
			instance.setPortraitImgUrl(portraitImgUrl);
			instance.setLandscapeImgUrl(landscapeImgUrl);
			instance.setLandingUrl(landingUrl);
			
			instance.setRewardCode(rewardCode);
			instance.setRewardValue(rewardValue);
			
			instance.setCustomKey(customKey);
			instance.setCustomValue(customValue);
			
			instance.setIsRepeatImpression(isRepeatImpression);
			instance.setRepeatOptionColor(repeatOptionColor);
			instance.setRepeatOptionText(repeatOptionText);
			
			// getJSONObject throws when impressionPosition is absent or not an object; the catch
			// below then leaves the filled instance without a view property.
			JSONObject propertyMap = promotion.getJSONObject("impressionPosition");
			if (propertyMap != null) {
				// createWithMap catches its own JSONException and may return a partly filled
				// property. A non-numeric "margin" string instead throws NumberFormatException
				// from Float.parseFloat, which reaches the catch here and leaves the property
				// unset.
				PromotionViewProperty property = PromotionViewProperty.createWithMap(propertyMap);
				instance.setPromotionViewProperty(property);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return instance;
	}
}
