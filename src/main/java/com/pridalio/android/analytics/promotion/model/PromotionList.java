/*
 * Wraps Promotion objects parsed from a JSON array, in array order; toString prints one promotion
 * per line.
 */
package com.pridalio.android.analytics.promotion.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each PromotionList holds its own lists.
 */
public class PromotionList{	
	public List<Promotion> mPromotions;
	public List<PromotionViewProperty> mPromotionViewProperties;
	
	public PromotionList(){
		mPromotions = new LinkedList<Promotion>();
		mPromotionViewProperties = new LinkedList<PromotionViewProperty>();
	}
	
	/**
	 * Leaves mPromotionViewProperties null and keeps the caller's list itself.
	 */
	public PromotionList(List<Promotion> list) {
		mPromotions = list;
	}
	
	public void setPromotions(List<Promotion> list){
		// The old list is emptied before replacement, so other holders of it see it cleared;
		// passing the held list back leaves it empty.
		if (mPromotions != null) {
			mPromotions.clear();
			mPromotions = null;
		}
		
		mPromotions = list;
	}
	
	public List<Promotion> getPromotions() {
		return mPromotions;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		StringBuffer output = new StringBuffer();

		if (mPromotions != null) {
			for(Promotion model : mPromotions) {
				output.append(model);
				output.append("\n");
			}
		}

		return output.toString();
	}
	
	public static PromotionList createWithMapData(JSONArray jsonArray){
		List<Promotion> promotions = new ArrayList<Promotion>();
		// Read outside the try, so jsonArray must not be null.
		int countOfPromotion = jsonArray.length();
		
		
		com.pridalio.android.analytics.promotion.model.PromotionList returnValue = null;
		JSONObject jsonObject = null;
		
		try{
			for(int i = 0; i < countOfPromotion; i++){
				jsonObject = jsonArray.getJSONObject(i);
				Promotion p = Promotion.createWithMapData(jsonObject);
				// Null results from failed parses are still added; only a non-object element
				// aborts, returning null.
				promotions.add(p);
			}
			
			returnValue = new PromotionList(promotions);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		return returnValue;
	}
}
