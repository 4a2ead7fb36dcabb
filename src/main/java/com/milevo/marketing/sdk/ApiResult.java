package com.milevo.marketing.sdk;

/**
 * The result of a marketing API call: the server's code (200 on success) or the SDK's own error
 * code, the server's message, and whether the device is a campaign user.
 */
public class ApiResult {

	private int code;
	private String message;
	/**
	 * False until setIsCampaignUser is called.
	 */
	private boolean isCampaignUser = false;

	/**
	 * The message stays null with this constructor.
	 */
	public ApiResult(int code) {
		this.code = code;
	}

	public ApiResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isCampaignUser() {
		return isCampaignUser;
	}

	public void setIsCampaignUser(boolean isCampaignUser) {
		this.isCampaignUser = isCampaignUser;
	}
}
