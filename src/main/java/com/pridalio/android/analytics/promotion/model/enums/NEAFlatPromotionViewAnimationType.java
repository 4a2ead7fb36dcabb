/*
 * Maps the integer codes 0, 1 and 2 to animation effect types, where getType returns a constant's
 * code and valueOf(int) turns a code back into its constant.
 */
package com.pridalio.android.analytics.promotion.model.enums;

/**
 * 애니메이션 효과 타입
 */
public enum NEAFlatPromotionViewAnimationType {
	ANIMATION_NONE(0), ANIMATION_SLIDE(1), ANIMATION_FADE(2);
	
	int mType;
	NEAFlatPromotionViewAnimationType(int type) {
		mType = type;
	}
	
	public int getType() {
		return mType;
	}
	
	public static NEAFlatPromotionViewAnimationType valueOf(int type) {
		switch(type) {
		case 0:
			return ANIMATION_NONE;
		case 1:
			return ANIMATION_SLIDE;
		case 2:
			return ANIMATION_FADE;
		default:
			// Any code outside 0 to 2 throws AssertionError instead of returning null.
			throw new AssertionError("Unknown value: " + type);
		}
	}
}
