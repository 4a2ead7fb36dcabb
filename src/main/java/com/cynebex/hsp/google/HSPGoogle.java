/*
 * Wraps Google Play Games leaderboards, achievements and game requests behind static calls. Each
 * call first checks sign-in on the GameHelper held by OneBuildLoginService, and does nothing
 * beyond an error log when signed out. Screen-showing calls build a Games intent and launch it
 * from the HSPCore game activity with a request code. Score, unlock and increment calls send
 * straight through the helper's GoogleApiClient.
 */
package com.cynebex.hsp.google;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.GameRequest;
import com.google.example.games.basegameutils.GameHelper;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.util.Log;
import com.cynebex.hsp.auth.login.OneBuildLoginService;

import java.util.ArrayList;

public class HSPGoogle {
	/**
	 * The helper belongs to the login service, so sign-in state and the API client are shared with
	 * the login flow rather than owned here.
	 */
	public static GameHelper getGoogleGameHelper() {
		return OneBuildLoginService.getGameHelper();
	}
	
	private static final String TAG = "HSPGoogle";
	private static final int RC_UNUSED = 9002;
	private static final int SHOW_INBOX = 1;
	private static final int SEND_GIFT_CODE = 2;
	
	/**
	 * sendRequests passes lifetime and type values to Games.Requests.getSendIntent unchanged, so
	 * these constants must match what that API accepts.
	 */
	public static final int REQUESTS_REQUEST_DEFAULT_LIFETIME_DAYS = -1;
	public static final int GAME_REQUESTS_TYPE_GIFT = 1;
	public static final int GAME_REQUESTS_TYPE_WISH = 2;
	
	/**
	 * A false result makes each caller skip its Games call; getRequests returns null instead.
	 */
	private static boolean checkGoogleLogin() {
		boolean lbReturn = true;
		
		if (!getGoogleGameHelper().isSignedIn()) {
			Log.e(TAG, "google not login");
			lbReturn = false;
		}
		return lbReturn;
	}
	
	private static GoogleApiClient getApiClient() {
		return getGoogleGameHelper().getApiClient();
	}
	
	public static void showAllLeaderBoards() {
		if (checkGoogleLogin()) {
			Intent lIntent = Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
			if (lIntent != null) {
				Log.d(TAG, "show leaderboard intent");
				// The same request code is used for leaderboard and achievement screens, so their
				// results cannot be told apart by code.
				HSPCore.getInstance().getGameActivity().startActivityForResult(lIntent, RC_UNUSED);
			} else {
				Log.e(TAG, "show leaderboard intent is null");
			}
		}
	}
	
	public static void showLeaderBoards(String pLeaderBoardId) {
		if (checkGoogleLogin()) {
			Intent lIntent = Games.Leaderboards.getLeaderboardIntent(getApiClient(), pLeaderBoardId);
			if (lIntent != null) {
				Log.d(TAG, "show leaderboard intent");
				HSPCore.getInstance().getGameActivity().startActivityForResult(lIntent, RC_UNUSED);
			} else {
				Log.e(TAG, "show leaderboard intent is null");
			}
		}
	}
	
	public static void submitScore(String pLeaderBoardId, long pScore) {
		if (checkGoogleLogin()) {
			// The immediate variant asks the client to send the score right away rather than
			// queueing it.
			Games.Leaderboards.submitScoreImmediate(getApiClient(), pLeaderBoardId, pScore);
		}
	}
	
	public static void showAchievements() {
		if (checkGoogleLogin()) {
			Intent lIntent = Games.Achievements.getAchievementsIntent(getApiClient());
			if (lIntent != null) {
				Log.d(TAG, "show achievements intent");
				HSPCore.getInstance().getGameActivity().startActivityForResult(lIntent, RC_UNUSED);
			} else {
				Log.e(TAG, "show achievements intent is null");
			}
		}
	}
	
	public static void unlockAchievement(String pAchievementId) {
		if (checkGoogleLogin()) {
			Games.Achievements.unlockImmediate(getApiClient(), pAchievementId);
		}
	}
	
	public static void incrementAchievement(String pAchievementId, int pNumSteps) {
		if (checkGoogleLogin()) {
			// pNumSteps goes to the API unchanged; no range check is made here.
			Games.Achievements.incrementImmediate(getApiClient(), pAchievementId, pNumSteps);
		}
	}
	
	public static void sendRequests(int gameRequestType, byte[] data, int pRequestLifetimeDays, Bitmap pDefaultImage, String pDefaultMessage) {
		if (checkGoogleLogin()) {
			Intent lIntent = Games.Requests.getSendIntent(getApiClient(), gameRequestType, data, pRequestLifetimeDays, pDefaultImage, pDefaultMessage);
			if (lIntent != null) {
				Log.d(TAG, "send requests intent");
				// SEND_GIFT_CODE and SHOW_INBOX differ, so the activity's result handler can tell
				// a send result from an inbox result.
				HSPCore.getInstance().getGameActivity().startActivityForResult(lIntent, SEND_GIFT_CODE);
			} else {
				Log.e(TAG, "send requests intent is null");
			}
		}
	}
	
	public static void receiveRequests() {
		if (checkGoogleLogin()) {
			Intent lIntent = Games.Requests.getInboxIntent(getApiClient());
			if (lIntent != null) {
				Log.d(TAG, "receive requests intent");
				HSPCore.getInstance().getGameActivity().startActivityForResult(lIntent, SHOW_INBOX);
			} else {
				Log.e(TAG, "receive requests intent is null");
			}
		}
	}
	
	/**
	 * Returns null when signed out, so callers must check for null as well as an empty list.
	 */
	public static ArrayList<GameRequest> getRequests() {
		if (checkGoogleLogin()) {
			return getGoogleGameHelper().getRequests();
		} else {
			return null;
		}
	}
}
