package com.pridalio.android.analytics.promotion.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout data for showing a promotion image. Only size, ratios and margin are filled from JSON.
 * The background URL and click-area edges are set only by their setters and default to null and 0.
 */
public class PromotionViewProperty {
	String mBackgroundImageUrl;
	float mPortImgHorizontalRatio;
	float mLandImgHorizontalRatio;
	float mMargin;
	String mMarginType;

	int mImageWidth;
	int mImageHeight;

	float mTopOfClickArea;
	float mLeftOfClickArea;
	float mBottomOfClickArea;
	float mRightOfClickArea;
	
	/**
	 * @return mBackgroundImageUrl(배경 이미지 url)
	 */
	public String getBackgroundImageUrl() {
		return mBackgroundImageUrl;
	}

	/**
	 * @return mPortImgHorizontalRatio (세로모드 이미지 가로 배율)
	 */
	public float getPortImgHorizontalRatio(){
		return mPortImgHorizontalRatio;
	}
	
	/**
	 * @param portImgHorizontalRatio (세로모드 이미지 가로 배율)
	 */
	public void setPortImgHorizontalRatio(float portImgHorizontalRatio){
		mPortImgHorizontalRatio = portImgHorizontalRatio;
	}
	
	/**
	 * @return mLandImgHorizontalRatio (가로모드 이미지 가로 배율)
	 */
	public float getLandImgHorizontalRatio(){
		return mLandImgHorizontalRatio;
	}
	
	/**
	 * @param landImgHorizontalRatio (가로모드 이미지 가로 배율)
	 */
	public void setLandImgHorizontalRatio(float landImgHorizontalRatio){
		mLandImgHorizontalRatio = landImgHorizontalRatio;
	}
	
	/**
	 * @return mMargin (여백 값)
	 */
	public float getMargin(){
		return mMargin;
	}
	
	/**
	 * @return mMarginType (여백 종류)
	 */
	public String getMarginType(){
		return mMarginType;
	}
	
	/**
	 * @return mImageWidth (이미지의 가로 크기)
	 */
	public int getImageWidth(){
		return mImageWidth;
	}
	
	/**
	 * @return mImageHeight (이미지의 세로 크기)
	 */
	public int getImageHeight(){
		return mImageHeight;
	}
	
	/**
	 * @return mTopOfClickArea (이미지의 클릭 가능 영역 상측 테두리)
	 */
	public float getTopOfClickArea(){
		return mTopOfClickArea;
	}
	
	/**
	 * @return mLeftOfClickArea (이미지의 클릭 가능 영역 좌측 테두리)
	 */
	public float getLeftOfClickArea(){
		return mLeftOfClickArea;
	}
	
	/**
	 * @return mBottomOfClickArea (이미지의 클릭 가능 영역 하측 테두리)
	 */
	public float getBottomOfClickArea(){
		return mBottomOfClickArea;
	}
	
	/**
	 * @return mRightOfClickArea (이미지의 클릭 가능 영역 우측 테두리)
	 */
	public float getRightOfClickArea(){
		return mRightOfClickArea;
	}
	
	public void setBackgroundImageUrl(String imgUrl){
		mBackgroundImageUrl = imgUrl;
	}
	
	public void setMargin(float margin){
		mMargin = margin;
	}
	
	public void setMarginType(String marginType){
		mMarginType = marginType;
	}
	
	public void setImageWidth(int width){
		mImageWidth = width;
	}
	
	public void setImageHeight(int height){
		mImageHeight = height;
	}
	
	public void setTopOfClickArea(float top){
		mTopOfClickArea = top;
	}
	
	public void setLeftOfClickArea(float left){
		mLeftOfClickArea = left;
	}
	
	public void setBottomOfClickArea(float bottom){
		mBottomOfClickArea = bottom;
	}
	
	public void setRightOfClickArea(float right){
		mRightOfClickArea = right;
	}
	
	public static PromotionViewProperty createWithMap(JSONObject map){
		// Always returns an instance, never null. Fields are set in the order below, so a missing
		// or mistyped key stops parsing there: earlier fields are kept, later ones stay 0 or null.
		PromotionViewProperty instance = new PromotionViewProperty();
		
		try{
			instance.setImageWidth(map.getInt("width"));
			instance.setImageHeight(map.getInt("height"));
			// getDouble accepts numbers or numeric strings. The result is narrowed to float, so
			// precision beyond float is lost.
			instance.setPortImgHorizontalRatio((float)(map.getDouble("portImgHorizontalRatio")));
			instance.setLandImgHorizontalRatio((float)(map.getDouble("landImgHorizontalRatio")));
			// margin is read as text and then parsed, so both "12" and 12 in the JSON give 12.0f.
			// A non-numeric value throws NumberFormatException, which the JSONException catch does
			// not handle, so it propagates to the caller.
			instance.setMargin(Float.parseFloat(map.getString("margin")));
			instance.setMarginType(map.getString("marginType"));			
		}catch(JSONException ex){
			ex.printStackTrace();
		}		
		
		return instance;
	}
}
