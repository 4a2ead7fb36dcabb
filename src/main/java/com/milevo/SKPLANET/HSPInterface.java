/*
 * Bridges a native game layer and the HSP platform library. Native code calls the static methods,
 * which either call HSP directly or post a message to `handler`. HSP callbacks report back by
 * posting messages to `nativeHandler`, which invokes the native methods on the main thread. Login
 * flows (guest, Facebook, account mapping) end in a login-complete message after loadMyProfile
 * caches the name and image URLs, and rankings rank the friend member numbers that getFriendsList
 * gathers. A purchase runs login, HSPPayment.purchase, an item-delivery request, then
 * FinishDeliveryProduct from native code, sharing the product, transaction and item-sequence IDs
 * through static fields.
 */
package com.milevo.SKPLANET;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPMappingType;
import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPOAuthProvider;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPRanking;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPScore;
import com.ixrorio.hsp.HSPServiceProperties;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.HSPUtil;
import com.ixrorio.hsp.itemdelivery.HSPItemDelivery;
import com.ixrorio.hsp.itemdelivery.HSPItemInfo;
import com.ixrorio.hsp.payment.HSPPayment;
import com.ixrorio.hsp.payment.HSPPaymentProductInfo;
import com.ixrorio.hsp.sns.HSPFacebook;
import com.ixrorio.hsp.social.SocialFriendProfile;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the activity and context, all state is static, so only one instance matters. Each new
 * construction replaces mInterface, and later static calls and callbacks use the newest one.
 */
public class HSPInterface {

	private static final String TAG = "[Greeny]";
	
	/**
	 * Read only by HSPCore.createInstance in Initialize, so both must be assigned before
	 * Initialize runs.
	 */
	static public int mGameNo = 0;
	static public String mGameId = "YOUR_GAME_ID";
	/**
	 * Set by the constructor and dereferenced by every static entry point and callback. Calling
	 * any static method before the constructor has run throws a NullPointerException.
	 */
	static private HSPInterface mInterface = null;
	
	/**
	 * Message kinds handled by `handler`, which runs the Java-side HSP work. Codes in this range
	 * fall to the default branch of nativeHandler's switch.
	 */
	private static final int ENUM_ReportScore = 1001;
	private static final int ENUM_LoadRanking = 1002;
	private static final int ENUM_LoadProgressRanking = 1003;
	private static final int ENUM_GetFriendsList = 1004;
	private static final int ENUM_FinishDeliveryProduct = 1005;
	private static final int ENUM_RequestDeliveryProduct = 1006;
	private static final int ENUM_PurchaseProduct = 1007;
	
	/**
	 * Message kinds handled by nativeHandler, each mapped to one native method. arg1 carries a
	 * status code and obj a String payload where one is needed.
	 */
	private static final int ENUM_NativeLoginComplete = 2001;
	private static final int ENUM_NativeResponseFriendsList = 2002;
	private static final int ENUM_NativeResponseRanking = 2003;
	private static final int ENUM_NativeResponsePurchaseProduct = 2004;
	private static final int ENUM_NativeDeliveryComplete = 2005;
	private static final int ENUM_NativeResponseProductPriceInfo = 2006;
	
	/**
	 * Profile cache filled by loadMyProfile and reset to empty strings by logout. The image URLs
	 * start as "" and a null URL from HSP is stored as "".
	 */
	static private String mMemberNo = "";
	static private String mMyName = "";
	static private String mMyImageURL = "";
	static private String mMyThumbnailURL = "";
	
	/**
	 * Purchase state shared across the asynchronous steps. PurchaseProduct sets the product ID,
	 * and FinishDeliveryProduct sets the transaction and item sequence that finishDeliveryProduct
	 * parses as longs. A second PurchaseProduct call overwrites the product ID that the first
	 * purchase reports back.
	 */
	static private String mStrProductID;
	static private String mStrTransactionID;
	static private String mStrItemSequence;
	
	/**
	 * Set to true once loadServiceProperties succeeds and never set back to false, so after one
	 * success IsInitializeProperties keeps returning 1.
	 */
	static private boolean m_bPropertiesReceived = false;
	
	private Activity mActivity = null;
	private Context mContext = null;
	
	/**
	 * mFriendListCallback decides whether the friends JSON is sent to native code. mCallback is
	 * shared by guestLogin and loadMyProfile, so the value read is whichever call set it last.
	 */
	static private boolean mFriendListCallback;
	static private boolean mCallback;
	/**
	 * Created lazily and reused. m_FriendsMemberNo is filled by getFriendsList and read by both
	 * ranking loaders as the set of members to rank.
	 */
	static private List<String> m_FriendsSocialID = null;
	static private List<Long> m_FriendsMemberNo = null;
	static private List<Long> m_RankUserMemberNo = null;
	static private List<Long> m_ProgressRankUserMemberNo = null;
	
	private static int mRemapType = 0;
	
	/**
	 * Paging cursor for getFriendsProfile. Each page request overwrites it, so overlapping friend
	 * loads would share one cursor.
	 */
	private static int mFriendsIndex = 0;
	private static int mFriendsCount = 0;
	
	/**
	 * Rebuilt each time ranking scores arrive. The profile callback then fills "image" and "name"
	 * in place, by index.
	 */
	private static JSONArray m_RankList = null;
	private static JSONArray m_ProgressRankList = null;
	
	/**
	 * Registers this object as the shared instance. The activity is later handed to
	 * HSPCore.createInstance and login, and the context is used to reach the telephony service.
	 */
	public HSPInterface(Activity activity, Context context) {
		mInterface = this;
		mInterface.mActivity = activity;
		mInterface.mContext = context;
	}
	/**
	 * Creates the HSP core only when no instance exists, registers the lifecycle and push
	 * listeners, and silently resumes a guest session when that is the last login type stored.
	 */
	public void Initialize() {
		try {
			if(HSPCore.getInstance() == null) {
				// HSPCore.createInstance(반드시 activity로 전달) 
				if(HSPCore.createInstance(mActivity, mGameNo, mGameId, Greeny.GetAppVersion())) {
					Log.v(TAG, "HSPCore.initialize Success!");
				} else {
					Log.v(TAG, "HSPCore.initialize Failed!");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Exceptions from createInstance are only printed, and this null check then skips listener
		// registration when no core exists.
		if (HSPCore.getInstance() != null) {
			// 로그인 전 이벤트
			HSPCore.getInstance().addBeforeLoginListener(beforeLoginListener);
			// 로그인 이후 이벤트
			HSPCore.getInstance().addAfterLoginListener(afterLoginListener);
			// 로그아웃 이후 이벤트
			HSPCore.getInstance().addAfterLogoutListener(afterLogoutListener);
			// reset account 이벤트 처리리스너
			HSPCore.getInstance().addAfterResetAccountListener(afterResetAccountListener);

			// 푸시메시지 수신 리스너. 푸시 메시지 수신 시 파라매터로 메시지를 전달한다.
			HSPMessage.addPushNotificationReceiveListener(new HSPMessage.HSPReceivePushNotificationListener() {
				@Override
				public void onPushNotificationReceive(Map<String, Object> pushData) {
					
	                    // The push payload must carry a "content" entry, since toString is called
	                    // on it directly.
	                    Toast.makeText(mActivity, pushData.get("content").toString(), Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Only a stored guest login restarts automatically; a stored Facebook login waits for an
		// explicit call. GuestLogin(false) means no login-complete message is posted to native
		// code on success.
		String strLoginType = mInterface.getLastLoginType();
		if (strLoginType != null) {
			if (strLoginType.compareToIgnoreCase(HSPOAuthProvider.GUEST.toString()) == 0) {
				HSPInterface.GuestLogin(false);
			}
		}
	}
	/**
	 * Suspends the HSP session only when it is online; see suspend.
	 */
	public void onPause() {
		suspend();
	}
	/**
	 * Logs in non-manually once HSP has left the INIT state. On a Korean network, or with no
	 * operator and a KR locale, it also waits until the EULA flag is stored as agreed.
	 * HSPCore.getInstance() is used unchecked, so Initialize must already have created the core.
	 */
	public void onResume() {

		// 한국 망일 때만 약관 체크
		if (IsKoreaNetwork()) {
			if (HSPCore.getInstance().getState() != HSPState.HSP_STATE_INIT) {
				if (getEULAFlag()) {
					login(false);
				}
			}
		} else {
			if (HSPCore.getInstance().getState() != HSPState.HSP_STATE_INIT) {
				login(false);
			}
		}
	}
	/**
	 * Passes the same listener field instances that Initialize registered, which lets removal find
	 * them.
	 */
	public void onDestroy() {
		// HSP 결제 종료
		HSPPayment.closePaymentService();
		// HSP 리스너 해제 
		HSPCore.getInstance().removeBeforeLoginListener(beforeLoginListener);
		HSPCore.getInstance().removeAfterLoginListener(afterLoginListener);
		HSPCore.getInstance().removeAfterLogoutListener(afterLogoutListener);
        HSPCore.getInstance().removeAfterResetAccountListener(afterResetAccountListener);
	}
	
	/**
	 * Returns true when the terms are not yet agreed and the user looks Korean: either
	 * IsKoreaNetwork is true or the default locale's country is "KR". The locale branch matters
	 * when a non-Korean operator is present, because IsKoreaNetwork falls back to the locale only
	 * when no operator is reported.
	 */
	static public boolean IsShowAgreementDialog() {
		boolean bShowAlert = false;
		if (!mInterface.getEULAFlag()) {
			if (mInterface.IsKoreaNetwork()) {
				bShowAlert = true;
			} else {
				Locale loc = Locale.getDefault();
				if (loc.getCountry().compareTo("KR") == 0) {
					bShowAlert = true;
				}
			}
		}
		
		return bShowAlert;
	}
	
	static public boolean IsAgreed() {
		return mInterface.getEULAFlag();
	}
	
	/**
	 * Each Show*Page method resolves a named HSP UI URI and launches it with "_gnbShow" set to
	 * "true". When getUiUri returns null, nothing is launched.
	 */
	static public void ShowAgreementWebUrl() {
		HSPUiUri uri = HSPUiFactory.getUiUri("supports.terms.ixrorio");		//이용약관 페이지
		if(uri != null) {
			uri.setParameter("_gnbShow", "true");
			HSPUiLauncher.getInstance().launch(uri);
		}
	}
	
	static public void ShowPrivacyWebUrl() {
		HSPUiUri uri = HSPUiFactory.getUiUri("supports.terms.privacy");		//개인정보보호정책 페이지
		if(uri != null) {
			uri.setParameter("_gnbShow", "true");
			HSPUiLauncher.getInstance().launch(uri);
		}
	}
	
	static public void ShowCSPage() {
		HSPUiUri uri = HSPUiFactory.getUiUri("supports.cscenter");  //사용자 지원 메인
		if(uri != null) {
			uri.setParameter("_gnbShow", "true");
			HSPUiLauncher.getInstance().launch(uri);
		}
	}
	
	static public void ShowForumPage() {
		HSPUiUri uri = HSPUiFactory.getUiUri("gameplus");
		if(uri != null) {
			uri.setParameter("_gnbShow", "true");
			HSPUiLauncher.getInstance().launch(uri);
		}
	}

	/**
	 * Writes the same preference that getEULAFlag reads, so onResume's Korean-network login can
	 * start once this is set to true.
	 */
	static public void SetAgreeToPlay(boolean bAgreed) {
		mInterface.setEULAFlag(bAgreed);
	}
	
	/**
	 * Reads the game server address from the current service properties on every call; it is
	 * logged and returned, not cached.
	 */
	static public String GetLaunchServer() {
		HSPServiceProperties properties = HSPCore.getInstance().getServiceProperties();
		String strGameServer = properties.getServerAddress(HSPServiceProperties.HSPServerName.HSP_SERVERNAME_GAMESVR);
		Log.v(TAG, "strGameServer = " + strGameServer);
		
		return strGameServer;
	}
	
	/**
	 * Non-manual login. A playable success loads the profile, which posts login-complete with arg1
	 * 1. A playable failure posts arg1 0. A non-playable result posts nothing from here, apart
	 * from whatever ProcessHSPError sends.
	 */
	static public void AutoLogin() {
		Log.v(TAG, "@@@@ AutoLogin()");
		HSPCore.getInstance().login(mInterface.mActivity, false, new HSPCore.HSPLoginCB() {
            @Override
            public void onLogin(HSPResult result, boolean playable) {
            	
            	mInterface.ProcessHSPError(result.getCode(), result.getDetailCode());
            	
                Log.v(TAG, "@@@@@@ login HSPCore.login callback => " + result);
                if (playable) {
                    if (result.isSuccess()) {
                    	mInterface.loadMyProfile(true);
                    } else {
                    	// The message is obtained with `handler` as its target but sent through
                    	// nativeHandler. Handler.sendMessage retargets it, so nativeHandler's
                    	// switch receives it; the same pattern recurs throughout.
                    	Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 0, 0); 
                		nativeHandler.sendMessage(msg);
                    }
                }
            
            }
        });
	}
	
	/**
	 * Public entry for guest login. bCallback controls whether native code hears about a
	 * successful login.
	 */
	static public void GuestLogin(boolean bCallback) {
		Log.v(TAG, "GuestLogin(" + bCallback + ")");
		mInterface.guestLogin(bCallback);
	}
	/**
	 * Ends the HSP session without clearing the cached profile strings or starting a new login,
	 * unlike the private logout.
	 */
	static public void HSPLogout() {
		HSPCore.getInstance().logout(new HSPCore.HSPLogoutCB() {
			@Override
			public void onLogout(HSPResult result) {
				Log.v(TAG, "onLogout");
			}	
		});

	}
	
	static public void HSPFacebookLogin() {
		mInterface.hspFacebookLogin();
	}
	
	public static void HSPFacebookLogout() {

    }
	
	/**
	 * Defers to `handler` so the friend load starts on the main thread. The flag is packed into
	 * arg1 as 1 or 0.
	 */
	static public void GetFriendsList(boolean bCallback) {
		int nParam = 0;
		if (bCallback) nParam = 1;
		
		Message msg; 
		msg = Message.obtain(handler, ENUM_GetFriendsList, nParam, 0);
		handler.sendMessage(msg);
	}
	
	/**
	 * Stage and score travel in arg1 and arg2. reportScore sends them only if the network is
	 * reachable at handling time.
	 */
	static public void ReportScore(int nStage, int nScore) {
		Message msg; 
		msg = Message.obtain(handler, ENUM_ReportScore, nStage, nScore);
		handler.sendMessage(msg);
	}
	
	/**
	 * nFactor becomes the second argument of HSPRanking.loadRanking. The reply reaches native code
	 * with code 1 under a "ranking" key.
	 */
	static public void LoadRanking(int nFactor) {
		Message msg = Message.obtain(handler, ENUM_LoadRanking, nFactor, 0);
		handler.sendMessage(msg);
	}
	
	/**
	 * Same request as LoadRanking, but the reply arrives with code 2 under a "progress" key.
	 */
	static public void LoadProgressRanking(int nFactor) {
		Message msg = Message.obtain(handler, ENUM_LoadProgressRanking, nFactor, 0);
		handler.sendMessage(msg);
	}
	
	static public String GetHSPVersion() {
		return HSPUtil.getHSPVersion();
	}
	
	/**
	 * Reads the member number straight from HSPCore rather than from the mMemberNo cached by
	 * loadMyProfile.
	 */
	static public String GetHSPMemberNo() {
		return String.valueOf(HSPCore.getInstance().getMemberNo());
	}
	
	/**
	 * Asynchronous: callers poll IsInitializeProperties, which returns 1 only after this callback
	 * reports success. A failure is only logged, so a retry needs another call.
	 */
	static public void InitializeProperties() {
		HSPServiceProperties serviceProperties = HSPCore.getInstance().getServiceProperties();
		serviceProperties.loadServiceProperties(new HSPServiceProperties.HSPLoadServicePropertiesCB() {
			@Override
			public void onServicePropertiesLoad(HSPResult result) {
				if ( result.isSuccess() ) {
					m_bPropertiesReceived = true;
				} else {
					Log.d(TAG, "HSPServiceProperties가 정상적으로 로드되지 않았다.");
				}
			}
		});
	}

	/**
	 * Returns 1 exactly when m_bPropertiesReceived is true. In that case the launching state is
	 * read and logged, but no state changes the return value, so inspection or version states
	 * still report 1.
	 */
	static public int IsInitializeProperties() {
		int nRet = 0;
		if (m_bPropertiesReceived) {
			HSPServiceProperties serviceProperties = HSPCore.getInstance().getServiceProperties();
			HSPServiceProperties.HSPLaunchingState state = serviceProperties.getLaunchingState();
			switch (state) {
			case HSP_LAUNCHINGSTATE_OK: 
				Log.d(TAG, "HSPLaunchingState : OK");
				m_bPropertiesReceived = true;
				break;
			case HSP_LAUNCHINGSTATE_GAME_INFO_FAIL: 
				Log.d(TAG, "HSPLaunchingState : 등록되지 않은 게임입니다.");
				break;
			case HSP_LAUNCHINGSTATE_CLIENT_VERSION_FAIL: 
				Log.d(TAG, "HSPLaunchingState : 필수 업그레이드해야 하는 최신 버전의 게임이 발견되었습니다.");
				break;
			case HSP_LAUNCHINGSTATE_CLIENT_LATESET_VERSION_EXIST: 
				Log.d(TAG, "HSPLaunchingState : 권장 업그레이드해야 하는 최신 버전의 게임이 발견되었습니다.");
				break;
			case HSP_LAUNCHINGSTATE_IXRORIO_INSPECTION: 
				Log.d(TAG, "HSPLaunchingState : 한게임 점검 중입니다.");
				break;
			case HSP_LAUNCHINGSTATE_GAME_INSPECTION: 
				Log.d(TAG, "HSPLaunchingState : 게임 점검 중입니다.");
				break;
			case HSP_LAUNCHINGSTATE_PLATFORM_INSPECTION: 
				Log.d(TAG, "HSPLaunchingState : 플랫폼 점검 중입니다.");
				break;
			case HSP_LAUNCHINGSTATE_RESOURCE_UPDATE_FAIL: 
				Log.d(TAG, "HSPLaunchingState : 리소스 업데이트에 실패했습니다.");
				break;
			case HSP_LAUNCHINGSTATE_BLOCKED_DEVICE:
				Log.d(TAG, "HSPLaunchingState : 차단된 기기입니다.");
				break;
			case HSP_LAUNCHINGSTATE_NOT_USABLE_DEVICE: 
				Log.d(TAG, "HSPLaunchingState : 사용할 수 없는 기기입니다.");
				break;
			case HSP_LAUNCHINGSTATE_SERVICE_CLOSED: 
				Log.d(TAG, "HSPLaunchingState : 서비스가 종료되었습니다.");
				break;
			case HSP_LAUNCHINGSTATE_INTERNAL_ERROR: 
				Log.d(TAG, "HSPLaunchingState : 내부 오류 입니다.");
				break;
			default: 
				Log.d(TAG, "HSPLaunchingState : 서버와의 연결에 실패했습니다.");
				break;
			}	
			if (m_bPropertiesReceived) {
				nRet = 1;
			}
		} else {
			if (m_bPropertiesReceived) {
				nRet = 1;
			}	
		}
			
		return nRet;
	}
	
	static public String GetMyName() {
		return mMyName;
	}
	
	/**
	 * Returns the URL cached by the last successful loadMyProfile, or "" before any load and after
	 * logout.
	 */
	static public String GetProfileImageURL(boolean bThumbnail) {
		String strImageURL;
		if (bThumbnail) {
			strImageURL = mMyThumbnailURL;
		} else {
			strImageURL = mMyImageURL;
		}
		
		Log.d(TAG, "GetProfileImageURL [" + strImageURL + "]");
		
		return strImageURL;
	}
	
	static public void LoadHSPProfile() {
		mInterface.loadMyProfile(true);
	}
	
	static public int GetHSPState() {
        return HSPCore.getInstance().getState().getValue();
    }
	
	/**
	 * Maps the stored login type for native code, ignoring case: 0 when nothing is stored or the
	 * value is unrecognized, 1 for guest, 3 for Facebook.
	 */
	static public int GetLoginType() {
		String strLoginType = mInterface.getLastLoginType();
		int nLoginType = 0;
		if (strLoginType == null) {
			nLoginType = 0;
		} else {
			Log.v("[Birzzle]", "strLoginType = " + strLoginType);
			if (strLoginType.compareToIgnoreCase(HSPOAuthProvider.GUEST.toString()) == 0) {
				nLoginType = 1;
			} else if (strLoginType.compareToIgnoreCase(HSPOAuthProvider.FACEBOOK.toString()) == 0) {
				nLoginType = 3;
			} else {
				nLoginType = 0;
			}
		}
		return nLoginType;
	}
	
	/**
	 * Links the current account to Facebook without overwriting an existing mapping, since
	 * isOverWriteMapping is false.
	 */
	static public void MappingToAccount() {
		mInterface.requestAccountMapping(false);
	}

	/**
	 * Saves the product ID for the later steps, then logs in before buying. If the service is
	 * under inspection, native code gets code 999 with the product ID. A successful login posts
	 * ENUM_PurchaseProduct, and a failed one returns code 0.
	 */
	static public void PurchaseProduct(String strProductID) {
		mStrProductID = strProductID;
		final String productId = strProductID;
		HSPCore.getInstance().login(mInterface.mActivity, false, new HSPCore.HSPLoginCB() {
			
			@Override
			public void onLogin(HSPResult result, boolean playable) {
				String purchaseProductID = productId;
				
				// IsPlayable(false) checks the cached launching state without reloading
				// properties. It is checked before the login result, so inspection wins even when
				// the login succeeded.
				if (HSPInterface.IsPlayable(false) == 0) {
					Message msg = Message.obtain(handler, ENUM_NativeResponsePurchaseProduct, 
							999, 0, purchaseProductID);
					nativeHandler.sendMessage(msg);
				} else {
					if(result.isSuccess()) {
						//Java쪽에서 구매처리 해줌
						Message msg = Message.obtain(handler, ENUM_PurchaseProduct, 0, 0, true);
						handler.sendMessage(msg);
					} else {
						Message msg = Message.obtain(handler, ENUM_NativeResponsePurchaseProduct, 
								0, 0, purchaseProductID);
						nativeHandler.sendMessage(msg);
					}
				}
			}
		});
	}
	
	/**
	 * bCallback rides in msg.obj as a Boolean. It decides whether an empty delivery list is still
	 * reported to native code.
	 */
	static public void RequestDeliveryProduct(boolean bCallback) {
		Message msg = Message.obtain(handler, ENUM_RequestDeliveryProduct, 0, 0, bCallback);
		handler.sendMessage(msg);
	}
	
	/**
	 * Unlike RequestProductInfos, asks only for the listed IDs. The login result is not checked,
	 * so the product lookup starts in every case, and each returned product becomes its own price
	 * message. When the lookup fails, nothing is posted and native code gets no reply.
	 */
	static public void RequestProducctInfos(final List<String> productInfos) {
		HSPCore.getInstance().login(mInterface.mActivity, false, 
				new HSPCore.HSPLoginCB() {
					
					@Override
					public void onLogin(HSPResult result, boolean playable) {
						HSPPayment.requestProductInfos(productInfos, new HSPPayment.ProductInfosCB() {
							
							@Override
							public void onProductInfos(List<HSPPaymentProductInfo> productInfos, HSPResult result) {
								if(result.isSuccess()) {
									for(HSPPaymentProductInfo productInfo : productInfos){
										Log.d(TAG, "productInfo toString : " + productInfo.toString());
										Log.d(TAG, "ProductID : " + productInfo.getProductID());
										Log.d(TAG, "ProductName : " + productInfo.getProductName());
										Log.d(TAG, "Currency : " + productInfo.getCurrency());
										Log.d(TAG, "Price : " + productInfo.getPrice());
										
										String strProductJson;
										try {
											// These JSON keys are the ones nativeHandler reads
											// back. "otherprice" is always 0 on this path.
											JSONObject obj = new JSONObject();
											obj.put("productid", productInfo.getProductID());
											obj.put("productname", productInfo.getProductName());
											obj.put("currency", productInfo.getCurrency());
											obj.put("price", productInfo.getPrice());
											obj.put("memo", productInfo.getMemo());
											obj.put("otherprice", 0);
											strProductJson = obj.toString();
											
											Message msg = Message.obtain(handler, ENUM_NativeResponseProductPriceInfo, 
													1, 0, strProductJson);
											nativeHandler.sendMessage(msg);
										} catch (Exception e) {
											Message msg = Message.obtain(handler, ENUM_NativeResponseProductPriceInfo, 
													0, 0, "");
											nativeHandler.sendMessage(msg);
										}
									}
								}
							}
						});
					}
				});
	}
	
	/**
	 * Same flow as RequestProducctInfos, but requests the full product list instead of named IDs.
	 */
	static public void RequestProductInfos() {
		HSPCore.getInstance().login(mInterface.mActivity, false, 
			new HSPCore.HSPLoginCB() {
				
				@Override
				public void onLogin(HSPResult result, boolean playable) {
					HSPPayment.requestProductInfos( new HSPPayment.ProductInfosCB() {
						
						@Override
						public void onProductInfos(List<HSPPaymentProductInfo> productInfos, HSPResult result) {
							if(result.isSuccess()) {
								for(HSPPaymentProductInfo productInfo : productInfos){
									Log.d(TAG, "productInfo toString : " + productInfo.toString());
									Log.d(TAG, "ProductID : " + productInfo.getProductID());
									Log.d(TAG, "ProductName : " + productInfo.getProductName());
									Log.d(TAG, "Currency : " + productInfo.getCurrency());
									Log.d(TAG, "Price : " + productInfo.getPrice());
									
									String strProductJson;
									try {
										JSONObject obj = new JSONObject();
										obj.put("productid", productInfo.getProductID());
										obj.put("productname", productInfo.getProductName());
										obj.put("currency", productInfo.getCurrency());
										obj.put("price", productInfo.getPrice());
										obj.put("memo", productInfo.getMemo());
										obj.put("otherprice", 0);
										strProductJson = obj.toString();
										
										Message msg = Message.obtain(handler, ENUM_NativeResponseProductPriceInfo, 
												1, 0, strProductJson);
										nativeHandler.sendMessage(msg);
									} catch (Exception e) {
										Message msg = Message.obtain(handler, ENUM_NativeResponseProductPriceInfo, 
												0, 0, "");
										nativeHandler.sendMessage(msg);
									}
								}
							}
						}
					});
				}
			});
	}
	
	/**
	 * strProductID is only logged; the purchase reply later reports the ID saved by
	 * PurchaseProduct. The transaction and sequence strings must be decimal numbers, since
	 * finishDeliveryProduct parses them with Long.parseLong on the main thread.
	 */
	static public void FinishDeliveryProduct(String strProductID, String strTransactionID, String strItemSequence) {
		Log.d(TAG, "FinishDeliveryProduct " + strProductID + "transactionID :" + strTransactionID);
		
		if(strProductID.isEmpty() ||
		   strTransactionID.isEmpty() ||
		   strItemSequence.isEmpty())
	 		Log.e(TAG,"FinishDeliveryProduct Param Error!");
		
		mStrTransactionID = strTransactionID;
		mStrItemSequence = strItemSequence;
		
		Message msg = Message.obtain(handler, ENUM_FinishDeliveryProduct, 0, 0);
		handler.sendMessage(msg);
	}
	
	/**
	 * Returns 0 only when the network state is non-zero and the cached launching state is one of
	 * the three inspection states. Offline, or in any other state, it returns 1. With bRefresh the
	 * properties are reloaded after the answer is computed, so the refresh affects only later
	 * calls.
	 */
	static public int IsPlayable(boolean bRefresh) {
		int nRet = 1;
		int nNetworkStat = 0;
		nNetworkStat = Greeny.Network_GetState();
		
		if(nNetworkStat != 0) {
			HSPServiceProperties properties = HSPCore.getInstance().getServiceProperties();
			HSPServiceProperties.HSPLaunchingState state = properties.getLaunchingState();
			switch (state) {
			case HSP_LAUNCHINGSTATE_IXRORIO_INSPECTION: nRet = 0; break; 
			case HSP_LAUNCHINGSTATE_GAME_INSPECTION: nRet = 0; break; 
			case HSP_LAUNCHINGSTATE_PLATFORM_INSPECTION: nRet = 0; break; 
			}		
			
			if (bRefresh)
				InitializeProperties();
		}
		
		return nRet;
	}
	
	/**
	 * Builds "year|month|day|hour|minute|second|" from the local calendar, with no zero padding
	 * and a trailing separator. For example, a time of 9:05:07 ends the string with "|9|5|7|".
	 */
	static public String GetSystemDate() {
		StringBuffer retVal = new StringBuffer();
        Calendar c = Calendar.getInstance();
        int el;
        el = c.get(Calendar.YEAR);
        retVal.append(el);
        retVal.append('|');
        el = c.get(Calendar.MONTH);
        // Calendar.MONTH counts from 0, so the first month of the year is sent as 1.
        el++;	// base 0
        retVal.append(el);
        retVal.append('|');
        el = c.get(Calendar.DAY_OF_MONTH);
        retVal.append(el);
        retVal.append('|');
        el = c.get(Calendar.HOUR_OF_DAY);
        retVal.append(el);
        retVal.append('|');
        el = c.get(Calendar.MINUTE);
        retVal.append(el);
        retVal.append('|');
        el = c.get(Calendar.SECOND);
        retVal.append(el);
        retVal.append('|');
		
		return retVal.toString();
	}
	
	static public String GetFacebookAccessToken() {
		return HSPCore.getInstance().getOAuthAccessToken();
	}
	
	/**
	 * Converts HSP's boolean to 1 or 0 for native code; 0 means setPushNotification returned
	 * false.
	 */
	static public int SetPushNotificationStatus(boolean bEnable) {
		int nRet = 1;
		
		boolean bRet = HSPMessage.setPushNotification(bEnable);
		if (!bRet) {
			nRet = 0;
		}
		
		return nRet;
	}
	
	/**
	 * Same 1/0 conversion of HSP's current push setting.
	 */
	static public int IsPushNotifiecationStatus() {
		int nRet = 1;
		
		boolean bIsSetPushNotification = HSPMessage.isEnablePushNotification();
		if (!bIsSetPushNotification) {
			nRet = 0;
		}
		
		return nRet;
	}

	/**
	 * strMemberNo must be a decimal member number, because Long.valueOf throws
	 * NumberFormatException otherwise. The extra data map is empty, and only a failed send is
	 * passed to ProcessHSPError.
	 */
	static public void SendPushNotificationToReceiver(String strMemberNo, String strMessage) {
		Long lMemberNo = Long.valueOf(strMemberNo);
		Map<String, String> mapData = new LinkedHashMap<String, String>();
		HSPMessage.sendPushNotification(lMemberNo, strMessage, mapData, 
				new HSPMessage.HSPSendPushNotificationCB() {
					@Override
					public void onPushNotificationSend(HSPResult result) {
						if (!result.isSuccess()) {
			            	mInterface.ProcessHSPError(result.getCode(), result.getDetailCode());
			            }
					}
			    }
		);
	}

	/**
	 * Dispatches on a stored login type string, ignoring case. Anything other than Facebook,
	 * including unknown values, falls back to guest login with callback.
	 */
	private void processLogin(String strLoginType) {
		if (strLoginType.compareToIgnoreCase(HSPOAuthProvider.GUEST.toString()) == 0) {
			guestLogin(true);
		} else if (strLoginType.compareToIgnoreCase(HSPOAuthProvider.FACEBOOK.toString()) == 0) {
			hspFacebookLogin();
		} else {
			guestLogin(true);
		}
	}
	
	/**
	 * Plain HSP login used on resume. Failures go only through ProcessHSPError, so this method
	 * posts no login-complete message of its own.
	 */
	private void login(boolean isManualLogin) {
		HSPCore.getInstance().login(mActivity, isManualLogin, new HSPCore.HSPLoginCB() {
        	@Override
        	public void onLogin(HSPResult result, boolean playable) {
		            	
        		mInterface.ProcessHSPError(result.getCode(), result.getDetailCode());
            	
                Log.v(TAG, "@@@@@@ login HSPCore.login callback => " + result);
                if (result.isSuccess()) {
                    // 로그인 성공!!!
                } 
            }
        });
    }
	
	/**
	 * Logs in with the guest provider through the activity HSPCore holds. mCallback is stored
	 * before the request because the callback hands it to loadMyProfile, so a guestLogin or
	 * loadMyProfile call in between changes it.
	 */
	private void guestLogin(boolean bCallback) {
		mCallback = bCallback;
		HSPCore.getInstance().login(HSPCore.getInstance().getGameActivity(), 
		HSPOAuthProvider.GUEST, new HSPCore.HSPLoginCB() {
			@Override
			public void onLogin(HSPResult result, boolean playable) {
				Log.v(TAG, "@@@@@@ guestLogin HSPCore.login callback => " + result);
				mInterface.ProcessHSPError(result.getCode(), result.getDetailCode());
				// Any failed or non-playable outcome posts login-complete with arg1 0. Success
				// records GUEST as the last login type before loading the profile.
				if (playable) {
					if (result.isSuccess()) {
						mInterface.setLastLoginType(HSPOAuthProvider.GUEST.toString());
						mInterface.loadMyProfile(mCallback);
					} else {
						Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 
								0, 0); 
		        		nativeHandler.sendMessage(msg);
					}
				} else {
					Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 
							0, 0); 
	        		nativeHandler.sendMessage(msg);
				}
			}
		});
	}
	
	/**
	 * Facebook login through HSP, with these native codes: after a playable success, loadMyProfile
	 * posts 1; a playable cancel (code 16389) posts 4; a non-playable cancel posts 2; other
	 * failures post 0. For 16389, ProcessHSPError runs first and posts its own 0, so native code
	 * receives 0 and then 4 or 2.
	 */
	private void hspFacebookLogin() {
		
		long hspMemberNo = HSPCore.getInstance().getMemberNo();
		Log.d(TAG, "hspFacebookLogin memberNo : " + hspMemberNo);
		HSPCore.getInstance().login(HSPCore.getInstance().getGameActivity(), HSPOAuthProvider.FACEBOOK, new HSPCore.HSPLoginCB() {
			@Override
			public void onLogin(HSPResult result, boolean playable) {
				long testhspMemberNo = HSPCore.getInstance().getMemberNo();
				Log.d(TAG, "memberNo : " + testhspMemberNo);
				Log.v(TAG, "@@@@@@ facebookLogin HSPCore.login callback => " + result);
				mInterface.ProcessHSPError(result.getCode(), result.getDetailCode());
				if (playable) {
					if (result.isSuccess()) {
						mInterface.setLastLoginType(HSPOAuthProvider.FACEBOOK.toString());
						mInterface.loadMyProfile(true);
					} else {
						if (result.getCode() == 16389) {
							// 사용자 취소
							Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 
									4, 0); 
							nativeHandler.sendMessage(msg);
						} else {
							Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 
									0, 0); 
			        		nativeHandler.sendMessage(msg);
						}
					}
				} else {
					if (result.getCode() == 16389) {
						// 사용자 취소
						Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 
								2, 0); 
						nativeHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 
								0, 0); 
		        		nativeHandler.sendMessage(msg);
					}
				}
			}
		});
	}
	
	/**
	 * Login through HSPFacebook; the result is only logged and no native message is posted.
	 */
	private void facebookLogin() {
		HSPFacebook.login(true, new HSPFacebook.HSPFacebookLoginCB() {
			@Override
			public void onLogin(HSPResult result) {
				if(result.isSuccess()) {
					Log.v(TAG, "Facebook Login SUCCESS!!!");
				} else {
					Log.v(TAG, "Facebook Login Fail: " + result);
				}
			}
		});
	}
	
	/**
	 * Called by logout after a successful HSP logout; its result is only logged.
	 */
	private void facebookLogout() {
		HSPFacebook.logout(new HSPFacebook.HSPFacebookLogoutCB() {
            @Override
            public void onLogout(HSPResult result) {
            	if(result.isSuccess()) {
					Log.v(TAG, "Facebook Logout SUCCESS!!!");
				} else {
					Log.v(TAG, "Facebook Logout Fail: " + result);
				}
            }
        });
	}

	/**
	 * On a successful logout, clears the cached profile strings and starts a new login: Facebook
	 * when bMapping is true, otherwise guest with callback. A failed logout keeps the cache and
	 * starts nothing.
	 */
	private void logout(final boolean bMapping) {
		
		HSPCore.getInstance().logout(new HSPCore.HSPLogoutCB() {
			@Override
			public void onLogout(HSPResult result) {
				Log.v(TAG, "onLogout");
				if (result.isSuccess()) {
					facebookLogout();
					
					// Logout 시 초기화
					mInterface.mMyName = "";
					mInterface.mMyImageURL = "";
					mInterface.mMyThumbnailURL = "";
					
					if (bMapping) {
						mInterface.hspFacebookLogin();
					} else {
						mInterface.guestLogin(true);
					}
				}
            }
		});
	}
	
	/**
	 * Suspend is requested only in the ONLINE state; in any other state onPause has no effect.
	 */
	private void suspend() {
		if (HSPCore.getInstance().getState() == HSPState.HSP_STATE_ONLINE) {
			HSPCore.getInstance().suspend(new HSPCore.HSPSuspendCB() {
				@Override
				public void onSuspend(HSPResult result) {
					if (result.isSuccess()) {
						Log.d(TAG, "onSuspend success");
					} else {
						Log.d(TAG, "onSuspend fail: " + result);
					}
				}
			});
		}
	}
	
	/**
	 * The network operator string begins with the three-digit mobile country code, and this method
	 * treats 450 as Korea. With no operator string, it uses the default locale instead, setting
	 * the same code when the country is "KR".
	 */
	private boolean IsKoreaNetwork() {
		boolean bKorea = false;
		
		TelephonyManager tel = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();
		int nMCC = 0;
		
		Log.i(TAG, "networkOperator = " + networkOperator + "|" + HSPOAuthProvider.GUEST.toString());
		
		if(networkOperator != null && networkOperator.length() > 0) {
			// Example: an operator string starting "450" gives nMCC 450 and true, while one
			// starting "310" gives 310 and false. The remaining digits are parsed as well, but
			// that value is not kept.
			nMCC = Integer.parseInt(networkOperator.substring(0,3));
			Integer.parseInt(networkOperator.substring(3));
		} else {
			Locale loc = Locale.getDefault();

		    // 망 정보가 없으면 로케일 국가로 판단
		    if (loc.getCountry().compareTo("KR") == 0) {
		    	nMCC = 450;
		    }
		}
		
		
		if (nMCC == 450) {
			bKorea = true;		
		}
		
		return bKorea;
	}
	
	/**
	 * Consent is kept through SharedPreference under the key "EULA".
	 */
	private boolean getEULAFlag() {
		return SharedPreference.getBooleanSharedPreference(mActivity, "EULA");
	}
	
	private void setEULAFlag(boolean bAgree) {
		SharedPreference.putSharedPreference(mActivity, "EULA", bAgree);
	}
	
	/**
	 * Last login type, stored under "LOGINTYPE" as the HSPOAuthProvider name; callers treat null
	 * as no stored type.
	 */
	private String getLastLoginType() {
		return SharedPreference.getSharedPreference(mActivity, "LOGINTYPE");
	}
	
	private void setLastLoginType(String strLoginType) {
		SharedPreference.putSharedPreference(mActivity, "LOGINTYPE", strLoginType);
	}
	
	/**
	 * Shows HSP's terms alert and stores the checked result as the EULA flag, so a refusal also
	 * overwrites an earlier agreement.
	 */
	private void showTermsDialog() {
		HSPUtil.HSPAlertViewWithToastTermsCB alertDlg = 
				new HSPUtil.HSPAlertViewWithToastTermsCB() {
			@Override
			public void onCheckResult(Boolean agreeTrueFalse) {
				Log.v(TAG, "Result : " + agreeTrueFalse);
				mInterface.setEULAFlag(agreeTrueFalse.booleanValue());
			}
		};
		HSPUtil.alertViewWithToastTerms(HSPCore.getInstance().getGameActivity(), alertDlg);
	}
	
	/**
	 * Maps the current HSP account to Facebook. Success stores FACEBOOK as the login type and
	 * loads the profile with callback; any failure goes to TryRemappingAccount with the result
	 * code.
	 */
	private void requestAccountMapping(final boolean isOverWriteMapping) {
		HSPCore.getInstance().requestMappingToAccount(HSPMappingType.FACEBOOK, isOverWriteMapping,
			new HSPCore.HSPReMappingAndMemberNoCB() {
				@Override
				public void onIdpIDMap(HSPResult result, long prevMemberNo) {
					Log.v(TAG, "@@@@@@ HSPCoreAPI.requestMappingToAccount() : " + result);
					if (result.isSuccess()) {
						mInterface.setLastLoginType(HSPOAuthProvider.FACEBOOK.toString());
						loadMyProfile(true);
					} else {
						TryRemappingAccount(result.getCode());
					}
			    }
		    }
		);
	}
	
	/**
	 * Turns a mapping failure into a next step. Code 4098 (logged by ProcessHSPError as
	 * HSP_RESULT_CODE_TIMEOUT) posts login-complete 2. 1310823 and 1310829 log out and then run
	 * hspFacebookLogin. Anything else posts login-complete 0.
	 */
	private void TryRemappingAccount(int nCode) {
		switch (nCode) {
		case 4098: {
			Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 
					2, 0); 
			nativeHandler.sendMessage(msg);
		} break;
		case 1310823:
		case 1310829: 
			logout(true);
		break;
		default: {
			Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 
					0, 0); 
			nativeHandler.sendMessage(msg);
		} break;
		}
	}

	/**
	 * Starts an asynchronous profile load that caches the member number, image URLs and nickname
	 * on success. A failure is only logged and leaves the old cache in place.
	 */
	private void loadMyProfile(final boolean bCallback) {
		mCallback = bCallback;  
		
		HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB(){
			@Override
			public void onMyProfileLoad(HSPMyProfile myProfile, HSPResult result) {
				if (result.isSuccess()) {
					String strMemberNo = String.valueOf(myProfile.getMemberNo());
					Log.v(TAG, "strMemberNo : " + strMemberNo);
					mInterface.mMemberNo = strMemberNo;
					
					// Get profile image URLs
					String imageUrl = HSPProfile.getProfileImageURL(myProfile.getMemberNo(), false);
					Log.v(TAG, "Profile Image URL: " + imageUrl);
					// A missing full-size or thumbnail URL is stored as "" so the getters hand
					// native code an empty string rather than null.
					if (imageUrl == null)
						mInterface.mMyImageURL = "";
					else
						mInterface.mMyImageURL = imageUrl;
					
					mInterface.mMyThumbnailURL = HSPProfile.getProfileImageURL(myProfile.getMemberNo(), true);
					if (mInterface.mMyThumbnailURL == null)
						mInterface.mMyThumbnailURL = "";

					// Logged in user nickname
					mInterface.mMyName = myProfile.getNickname();
					Log.v(TAG, "Nickname: " + mInterface.mMyName);
					Log.v(TAG, "Is Valid: " + myProfile.isValid());
					Log.v(TAG, "OnlineExposed: " + myProfile.isOnlineExposed());
					Log.v(TAG, "RecentPlayed GameNo: " + myProfile.getRecentPlayedGameNo());

					// 사용자가 로그인한 마지막 시간
					Log.v(TAG, "Last Login Time: " + myProfile.getLastLoginDate());
				} else {
					Log.v(TAG, "Load my profile is Failed: " + result);
				}
			}
		});
		
		// Login-complete with arg1 1 is posted as soon as the load request is issued, not from its
		// callback. Native code therefore should not assume the profile strings are filled when it
		// arrives.
		if (mCallback) {
			Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 
					1, 0); 
			nativeHandler.sendMessage(msg); 
		}

	}
	
	/**
	 * Reports only when Greeny.Network_IsReachable() returns true; otherwise the score is dropped
	 * and native code gets no message.
	 */
	private void reportScore(int nStage, int nScore) {
		Log.v(TAG, "reportScore = " + nStage + "," + nScore);
		if (Greeny.Network_IsReachable()) {
			HSPRanking.reportRankingScore(nScore, nStage, null, new HSPRanking.HSPReportRankingCB() {
					@Override
					public void onRankingReport(HSPResult result) {
						mInterface.ProcessHSPError(result.getCode(), result.getDetailCode());
						if (result.isSuccess()) {
							Log.v(TAG, "Ranking Score Reporting is successful.");
						} else {
							Log.v(TAG, "Ranking Score Reporting is failed: " + result);
						}
					}
               }
		 	);
		}
	}
	
	/**
	 * Loads ranking metadata, queries friends' scores in the first period with arguments 1 and 10,
	 * resolves their profiles, and posts {"ranking":[...]} with code 1. It needs m_FriendsMemberNo
	 * from getFriendsList. Every failure path also posts code 1, but with an empty string, so
	 * native code tells success by a non-empty payload.
	 */
	private void loadRanking(final int nStage) {
		if (m_RankUserMemberNo == null)
			m_RankUserMemberNo = new ArrayList<Long>();
	
		HSPRanking.loadRanking(HSPCore.getInstance().getGameNo(), nStage, new HSPRanking.HSPLoadRankingCB() {
			@Override
			public void onRankingLoad(HSPRanking ranking, HSPResult result) {
				mInterface.ProcessHSPError(result.getCode(), result.getDetailCode());
				// 랭킹 요청이 성공
				if (result.isSuccess()) {
					Log.v(TAG, "ranking.getFactor(): " + ranking.getFactor());
					Log.v(TAG, "ranking.getName(): " + ranking.getName());
					for (HSPRanking.HSPRankingPeriod period : ranking.getPeriods()) {
						Log.v(TAG, " ranking.getPeriods(): " + period);
					}
					Log.v(TAG, "ranking.getUnit(): " + ranking.getUnit());
					for (HSPRanking.HSPRankingPeriod period : ranking.getPeriods()) {
						Log.v(TAG, "ranking.getResetDate(" + period + "): " + ranking.getResetDate(period));
					}
					
					//Get the ranking information.
					m_RankUserMemberNo.clear();
					// The first reporting period is used, so the ranking must define at least one
					// period.
					ranking.queryScoresByScopeInMembers(m_FriendsMemberNo, ranking.getPeriods().get(0), 1, 10, new HSPRanking.HSPQueryScoresByScopeCB() {
						@Override
						public void onScoresReceive(HSPScore myScore, List<HSPScore> scores, HSPResult result)
						{
							try {
								// The player's own score is always the first entry, followed by
								// the returned scores; when none come back, the own score is added
								// a second time. Example: two friend scores returned give three
								// entries, with the player first.
								m_RankList = new JSONArray();
							    JSONObject myObject = new JSONObject();
							    myObject.put("sno", String.valueOf(myScore.getMemberNo()));
								myObject.put("image", "");
								myObject.put("name", "");
								myObject.put("score", String.valueOf((int)myScore.getScore()));
								m_RankList.put(myObject);
								m_RankUserMemberNo.add(Long.valueOf(myScore.getMemberNo()));
							
								if (scores.size() == 0) {
									JSONObject myObject1 = new JSONObject();
									myObject1.put("sno", String.valueOf(myScore.getMemberNo()));
									myObject1.put("image", "");
									myObject1.put("name", "");
									myObject1.put("score", String.valueOf((int)myScore.getScore()));
									m_RankList.put(myObject1);
									m_RankUserMemberNo.add(Long.valueOf(myScore.getMemberNo()));
								} else {
									for (HSPScore score : scores) {
									    JSONObject rankObject = new JSONObject();
									    rankObject.put("sno", String.valueOf(score.getMemberNo()));
										rankObject.put("image", "");
										rankObject.put("name", "");
										rankObject.put("score", String.valueOf((int)score.getScore()));
										m_RankList.put(rankObject);
										m_RankUserMemberNo.add(Long.valueOf(score.getMemberNo()));
									}
								}
							
								// Profiles are merged into m_RankList by position, which relies on
								// loadProfiles returning them in the order of m_RankUserMemberNo.
								// A JSON error on one entry is swallowed without advancing nIndex,
								// so the next profile lands on that same entry.
								HSPProfile.loadProfiles(m_RankUserMemberNo, new HSPProfile.HSPLoadProfilesCB() {
									@Override
									public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
										if (result.isSuccess()) {
											int nIndex = 0;
											for (HSPProfile profile : profiles) {
												try {
													JSONObject item = m_RankList.getJSONObject(nIndex);
													item.put("image", profile.getProfileImageURL(true));
													item.put("name", profile.getNickname());
													// The item is the same object fetched from this
													// index, so putting it back keeps the array length
													// unchanged.
													m_RankList.put(nIndex, item);
													nIndex++;
												} catch (Exception e) {
												} 
												Log.v(TAG, "User Member Number: " + profile.getMemberNo());
												Log.v(TAG, "Nickname: " + profile.getNickname());
												Log.v(TAG, "Last Login Time: " + profile.getLastLoginDate());
												Log.v(TAG, "Profile Image: " + profile.getProfileImageURL(true));
											}
											try {
												JSONObject ranking = new JSONObject();
												ranking.put("ranking", m_RankList);
												String strRankingJson = ranking.toString();
												Log.v(TAG, strRankingJson);
												Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 1, 0, strRankingJson); 
												nativeHandler.sendMessage(msg);
											} catch (Exception e) {
												Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 1, 0, ""); 
												nativeHandler.sendMessage(msg);
											}
										} else {
											Log.v(TAG, "HSPProfile.loadProfiles fails to load: " + result);
											Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 1, 0, ""); 
											nativeHandler.sendMessage(msg);
										}
									}
								});
							} catch (Exception e) {
								Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 1, 0, ""); 
								nativeHandler.sendMessage(msg);
							}
						}
					});
				} else {
					// 랭킹 요청이 실패
					Log.v(TAG, "Ranking information fails to load: " + result);
					Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 1, 0, ""); 
					nativeHandler.sendMessage(msg); 
				}
			}
		});
	}
	
	/**
	 * Progress version of loadRanking. When offline, it immediately posts code 2 with an empty
	 * payload. Otherwise it asks for as many scores as there are friend member numbers and posts
	 * {"progress":[...]} with code 2. m_FriendsMemberNo must already exist, since its size is read
	 * directly.
	 */
	private void loadProgressRanking(int nStage) {
		if (!Greeny.Network_IsReachable()) {
			Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 2, 0, "");
			nativeHandler.sendMessage(msg); 
		} else {
			if (m_ProgressRankUserMemberNo == null)
				m_ProgressRankUserMemberNo = new ArrayList<Long>();
		
			HSPRanking.loadRanking(HSPCore.getInstance().getGameNo(), nStage, new HSPRanking.HSPLoadRankingCB() {
				@Override
				public void onRankingLoad(HSPRanking ranking, HSPResult result) {
					mInterface.ProcessHSPError(result.getCode(), result.getDetailCode());
					// 랭킹 요청이 성공
					if (result.isSuccess()) {
						Log.v(TAG, "ranking.getFactor(): " + ranking.getFactor());
						Log.v(TAG, "ranking.getName(): " + ranking.getName());
						for (HSPRanking.HSPRankingPeriod period : ranking.getPeriods()) {
							Log.v(TAG, " ranking.getPeriods(): " + period);
						}
						Log.v(TAG, "ranking.getUnit(): " + ranking.getUnit());
						for (HSPRanking.HSPRankingPeriod period : ranking.getPeriods()) {
							Log.v(TAG, "ranking.getResetDate(" + period + "): " + ranking.getResetDate(period));
						}
						
						//Get the ranking information.
						m_ProgressRankUserMemberNo.clear();
						ranking.queryScoresByScopeInMembers(m_FriendsMemberNo, 
								ranking.getPeriods().get(0), 1, m_FriendsMemberNo.size(), 
								new HSPRanking.HSPQueryScoresByScopeCB() {
							@Override
							public void onScoresReceive(HSPScore myScore, List<HSPScore> scores, HSPResult result) {
								// With no scores returned, the reply holds only the player's entry
								// with empty image and name, and no profile lookup is done.
								if (scores.size() == 0) {						
									try {
									    m_ProgressRankList = new JSONArray();
									    JSONObject rankObject = new JSONObject();
									    rankObject.put("sno", String.valueOf(myScore.getMemberNo()));
										rankObject.put("image", "");
										rankObject.put("name", "");
										// Here the score is the number 0, while every other entry
										// carries its score as a string.
										rankObject.put("score", 0);
										m_ProgressRankList.put(rankObject);
										m_ProgressRankUserMemberNo.add(Long.valueOf(myScore.getMemberNo()));
										
										JSONObject ranking = new JSONObject();
										ranking.put("progress", m_ProgressRankList);
										String strRankingJson = ranking.toString();
										Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 2, 
												0, strRankingJson);
										nativeHandler.sendMessage(msg);
									} catch (Exception e) {
										Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 
												2, 0, "");
										nativeHandler.sendMessage(msg);
									}
								} else {
									
									// Unlike loadRanking, the player's own score is not prepended;
									// only the returned scores are listed.
									try {
										m_ProgressRankList = new JSONArray();
										for (HSPScore score : scores) {
										    JSONObject rankObject = new JSONObject();
										    rankObject.put("sno", String.valueOf(score.getMemberNo()));
											rankObject.put("image", "");
											rankObject.put("name", "");
											rankObject.put("score", String.valueOf((int)score.getScore()));
											m_ProgressRankList.put(rankObject);
											m_ProgressRankUserMemberNo.add(Long.valueOf(score.getMemberNo()));
										}
										
										// Same position-based merge as in loadRanking, with the
										// same effect when an entry fails.
										HSPProfile.loadProfiles(m_ProgressRankUserMemberNo, new HSPProfile.HSPLoadProfilesCB() {
											@Override
											public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
												if (result.isSuccess()) {
													int nIndex = 0;
													for (HSPProfile profile : profiles) {
														try {
															JSONObject item = m_ProgressRankList.getJSONObject(nIndex);
															item.put("image", profile.getProfileImageURL(true));
															item.put("name", profile.getNickname());
															m_ProgressRankList.put(nIndex, item);
															nIndex++;
														} catch (Exception e) {
														} 
														Log.v(TAG, "User Member Number: " + profile.getMemberNo());
														Log.v(TAG, "Nickname: " + profile.getNickname());
														Log.v(TAG, "Last Login Time: " + profile.getLastLoginDate());
														Log.v(TAG, "Profile Image: " + profile.getProfileImageURL(true));
													}
													
													try {
														JSONObject ranking = new JSONObject();
														ranking.put("progress", m_ProgressRankList);
														String strRankingJson = ranking.toString();
														Log.v(TAG, strRankingJson);
														Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 
																2, 
																0, strRankingJson);
														nativeHandler.sendMessage(msg);
													} catch (Exception e) {
														Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 
																2, 
																0, "");
														nativeHandler.sendMessage(msg);
													}
												} else {
													Log.v(TAG, "HSPProfile.loadProfiles fails to load: " + result);
													Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 
															2, 
															0, "");
													nativeHandler.sendMessage(msg);
												}
											}
										});
									} catch (Exception e) {
										Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 
												2, 
												0, "");
										nativeHandler.sendMessage(msg);
									}
								}
							}
						});
					} else {
						// 랭킹 요청이 실패
						Log.v(TAG, "Ranking information fails to load: " + result);
						Message msg = Message.obtain(handler, ENUM_NativeResponseRanking, 
								2, 
								0, "");
						nativeHandler.sendMessage(msg);
					}
				}
			});	
		}
	}
	
	/**
	 * Resets the collected social IDs and starts paging Facebook friends 50 at a time. The chain
	 * then maps social IDs to HSP member numbers and loads their profiles.
	 */
	private void getFriendsList(boolean bCallback) {
		// 초기화
		if (m_FriendsSocialID == null)
			m_FriendsSocialID = new ArrayList<String>();
		
		if (m_FriendsMemberNo == null)
			m_FriendsMemberNo = new ArrayList<Long>();
		
		m_FriendsSocialID.clear();
		
		// Read by getFriendsProfileWithMemberNo, which posts the friends JSON only when this is
		// true; the member list is refreshed either way.
		mFriendListCallback = bCallback;
		getFriendsProfile(0,50);	

	}
	
	/**
	 * Requests one page of Facebook friends starting at nIndex. The cursor goes into static fields
	 * because the callback needs it to ask for the next page.
	 */
	private void getFriendsProfile(int nIndex, int nCount) {
		
		mFriendsIndex = nIndex;
		mFriendsCount = nCount;
		
		HSPSocial.loadFriends(HSPSocial.GlobalIdp.FRIEND_IDP_FACEBOOK, nIndex, nCount, new HSPSocial.HSPLoadFriendsCB() {

			@Override
			public void onCompletion(List<SocialFriendProfile> friendList, HSPResult result) {
				// A page shorter than the requested count is treated as the last one. With 120
				// friends, the pages at 0 and 50 return 50 each and recurse, and the page at 100
				// returns 20, ending the chain. With exactly 100 friends, a third request returns
				// 0, which also ends it. A failed page stops the chain with only a log, so no
				// member lookup runs.
				if( true == result.isSuccess()) {
					
					// 페이지가 덜 찼으면 마지막 페이지
					if( friendList.size() < mFriendsCount ) {
						Log.d(TAG, "FRIEND_IDP_FACEBOOK get all friend list SUCCESS!!!");
						for( SocialFriendProfile socialFriendProfile : friendList ){
							Log.d(TAG, socialFriendProfile.getSocialId() + " " + socialFriendProfile.getSocialNickname());
				
							Log.d(TAG, socialFriendProfile.getSocialPhotoUrl());	
			
							m_FriendsSocialID.add(socialFriendProfile.getSocialId());
						}

						// Cleared only here, right before the new member numbers are appended, so
						// rankings read the previous list while pages are still loading.
						m_FriendsMemberNo.clear();
						getFriendsMemberNoWithIDPId();
						
						
					} else {
						
						for( SocialFriendProfile socialFriendProfile : friendList ){
							Log.d(TAG, socialFriendProfile.getSocialId() + " " + socialFriendProfile.getSocialNickname());
				
							Log.d(TAG, socialFriendProfile.getSocialPhotoUrl());	
			
							m_FriendsSocialID.add(socialFriendProfile.getSocialId());
						}
						
						// The next page starts where this one ended; for example, index 0 with
						// count 50 leads to index 50.
						getFriendsProfile(mFriendsIndex + mFriendsCount, mFriendsCount);
					}

				} else {
					Log.d(TAG, "FRIEND_IDP_FACEBOOK get all friend list Fail!!!" + result);
				}
				
			}
		});
	}
	
	/**
	 * Maps every collected social ID to an HSP member number in one call, then loads those
	 * members' profiles. A failed lookup is only logged and ends the chain.
	 */
	private void getFriendsMemberNoWithIDPId() {
		Log.v(TAG, "m_FriendsSocialID.size() == " + m_FriendsSocialID.size());

		HSPSocial.queryHSPMemberNos(m_FriendsSocialID, new HSPSocial.HSPQueryHSPMemeberNosCB() {
             @Override
             public void onHSPMemberNosReceive(Map<String, Long> memberNoMap, HSPResult result) {
                 // IdPMemberId == facebook 의 FacebookId
                 if (result.isSuccess()) {

                	 for (int nIndex = 0; nIndex < m_FriendsSocialID.size(); nIndex++) {
                		 String strSnsId = m_FriendsSocialID.get(nIndex);
                		 // A social ID missing from the map yields null, which is still added, so
                		 // the list keeps one entry per social ID in the same order.
                		 Long lMemberNo = memberNoMap.get(strSnsId);
                		 
                		 m_FriendsMemberNo.add(lMemberNo);
                	 }
                	 
                	 getFriendsProfileWithMemberNo(m_FriendsMemberNo);
                     
                 } else {
                	 Log.v(TAG, "HSPSocial.queryHSPMemberNos fails to load : " + result);
                 }
             }

         }); 
	}
	
	/**
	 * Loads profiles for the member numbers and, if requested, sends them as {"Friends":[...]} to
	 * native code. A failed load is only logged, so native code gets no reply.
	 */
	private void getFriendsProfileWithMemberNo(List<Long> memberNos) {
		HSPProfile.loadProfiles(memberNos, new HSPProfile.HSPLoadProfilesCB() {
			@Override
			public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
				if (result.isSuccess()) {
					for (HSPProfile profile : profiles) {
						Log.v(TAG, "User Member Number: " + profile.getMemberNo());
						Log.v(TAG, "Nickname: " + profile.getNickname());
						Log.v(TAG, "Last Login Time: " + profile.getLastLoginDate());
						Log.v(TAG, "Profile Image: " + profile.getProfileImageURL(true));
					}
					
					
					String strFriendsJson = MakeFriendsJson(profiles);
					if (mFriendListCallback) {
						Message msg = Message.obtain(handler, ENUM_NativeResponseFriendsList, 
								0, 0, strFriendsJson); 
						nativeHandler.sendMessage(msg); 
					}
				} else {
					Log.v(TAG, "HSPProfile.loadProfiles fails to load: " + result);
				}
			}
		});
	}
	
	/**
	 * Serializes each profile's member number as a string, its nickname, and its thumbnail URL. A
	 * JSONException yields "", which the caller still sends as the friends payload.
	 */
	private String MakeFriendsJson(List<HSPProfile> profiles) {
		try {

			JSONArray friendsList = new JSONArray();

			for(int i = 0; i < profiles.size(); i++) {
				HSPProfile item = profiles.get(i);
				
				JSONObject obj = new JSONObject();
				obj.put("memberno", String.valueOf(item.getMemberNo()));
				obj.put("name", item.getNickname());
				obj.put("image", item.getProfileImageURL(true));
				friendsList.put(obj);
			}

			JSONObject friendsJson = new JSONObject();
			friendsJson.put("Friends", friendsList);
			Log.v(TAG, friendsJson.toString());

			return friendsJson.toString();

		} catch (JSONException ex) {
			ex.getStackTrace();
			return "";
		}
	}
	
	/**
	 * Wraps HSPProfile.getProfileImageURL for an arbitrary member.
	 */
	private String getFriendProfileURL(long memberNo, boolean bThumbnail) {
		return HSPProfile.getProfileImageURL(memberNo, bThumbnail);
	}	  

	/**
	 * Uses the product ID saved by PurchaseProduct; the outcome arrives in PurchaseCBImpl.
	 */
	private void purchaseProduct() {
		HSPPayment.purchase(mActivity, mStrProductID,  new PurchaseCBImpl());
	}
	
	// 결제정보수신 콜백
	private static boolean m_bRequestItemDeliveryCallback = false;
	/**
	 * Handles the delivery list HSP returns. A failed request posts nothing. Only the last item is
	 * forwarded, with its fields joined by '|' into one String. nativeHandler splits them back
	 * into five arguments in this order: item ID, sender member number, transaction ID, item
	 * sequence, receipt.
	 */
	public class RequestItemDeliveryCallbackImpl implements HSPItemDelivery.RequestItemDeliveryCallback {
		@Override
		public void onRequestItemDelivery(HSPResult hspResult, long transactionId, List<HSPItemInfo> itemInfoList, String receipt) {
			Log.d(TAG, "RequestDeliveryProduct : " + hspResult);
			if (hspResult.isSuccess()) {
				if(itemInfoList.size() > 0 )					
				{
					// 하나만 처리하는걸로
					HSPItemInfo itemInfo = itemInfoList.get(itemInfoList.size()-1);
					Log.d(TAG, "Item ID = [" + itemInfo.getItemId()+"]\n");
					Log.d(TAG, "Item Sequence = [" + itemInfo.getItemSequence()+"]\n");
					Log.d(TAG, "Transaction ID = [" + transactionId+"]\n");
					Log.d(TAG, "Receipt = [" + receipt+"]\n");
					Log.d(TAG, "MemberNo = [" + itemInfo.getSentMemberNo()+"]\n");
					
					String itemId = itemInfo.getItemId();
					long sentMemberNo = itemInfo.getSentMemberNo();
					String strTransactionId = String.valueOf(transactionId);
					String strItemSequence = String.valueOf(itemInfo.getItemSequence());
					
					// The receipt is the last field, so it reaches native code as strArg[4].
					Message msg = Message.obtain(handler, ENUM_NativeDeliveryComplete, 1, 
							0, itemId+"|"+sentMemberNo+"|"+strTransactionId+"|"+strItemSequence+"|"+ receipt);
					nativeHandler.sendMessage(msg);
				}
				else
				{
					// 결제 미완료건 리스트에 없으면 실패?? 일단 success 처리
					
					if (m_bRequestItemDeliveryCallback) {
						// The spaces keep five fields after splitting: "NOT_EXIST| | | | " splits
						// into "NOT_EXIST" and four single spaces. String.split would drop
						// trailing empty fields from "NOT_EXIST||||" and leave just one element.
						StringBuilder strMsg = new StringBuilder();
						strMsg.append("NOT_EXIST");
						strMsg.append("| | | | ");
						Message msg = Message.obtain(handler, ENUM_NativeDeliveryComplete, 1, 
								0, strMsg.toString());
						nativeHandler.sendMessage(msg);
					}
				}
			}
		}
	}
	
	private static final HSPItemDelivery.RequestItemDeliveryCallback RequestItemDeliveryCallback = null;
	
	/**
	 * Records whether an empty list should be reported, then asks HSP for pending deliveries; the
	 * handler that calls this does not use the returned boolean.
	 */
	private boolean requestItemDelivery(boolean bCallback) {
		Log.d(TAG, "RequestItemDelivery : " + bCallback);
		m_bRequestItemDeliveryCallback = bCallback;
		return HSPItemDelivery.requestItemDelivery(new RequestItemDeliveryCallbackImpl());
	}
	
	
	/**
	 * Completes delivery for the single transaction and item sequence stored by
	 * FinishDeliveryProduct, then reports the stored product ID to native code with 1 on success
	 * or 0 on failure.
	 */
	private void finishDeliveryProduct() {
		List<Long> itemSeq = new ArrayList<Long>();
		// Long.parseLong throws on an empty or non-numeric string, so the stored values must be
		// the ones delivered in the item-delivery message.
		itemSeq.add(Long.parseLong(mStrItemSequence));
		boolean bFinishDelivery = HSPItemDelivery.finishItemDelivery(Long.parseLong(mStrTransactionID), itemSeq);
		Log.d(TAG, "HSPItemDelivery.finishItemDelivery : " + bFinishDelivery + "strTransactionID : " + mStrTransactionID);
		// 성공/실패 처리
		if ( bFinishDelivery) {
			Message msg = Message.obtain(handler, ENUM_NativeResponsePurchaseProduct, 1, 
					0, mStrProductID);
			nativeHandler.sendMessage(msg);
		} else {
			Message msg = Message.obtain(handler, ENUM_NativeResponsePurchaseProduct, 0, 
					0, mStrProductID);
			nativeHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Finishes every item sequence in the list under one transaction and returns true whatever
	 * HSPItemDelivery reports.
	 */
	private boolean finishItemDelivery(long transactionId, List<HSPItemInfo> itemInfoList){
		
		List<Long> itemSeqList = new ArrayList<Long>();
		for( HSPItemInfo itemInfo : itemInfoList ) {

			itemSeqList.add(itemInfo.getItemSequence());
		}
		HSPItemDelivery.finishItemDelivery(transactionId, itemSeqList);
		
		return true;
	}

	/**
	 * Fetches the full product list and only logs each entry; nothing is sent to native code.
	 */
	private void requestProductInfos() {
		HSPPayment.requestProductInfos(new HSPPayment.ProductInfosCB() {				
			@Override
			public void onProductInfos(List<HSPPaymentProductInfo> productInfos, HSPResult result) {
				if(result.isSuccess()) {
					for(HSPPaymentProductInfo productInfo : productInfos){
						Log.d(TAG, "productInfo toString : " + productInfo.toString());
						Log.d(TAG, "ProductID : " + productInfo.getProductID());
						Log.d(TAG, "ProductName : " + productInfo.getProductName());
						Log.d(TAG, "Currency : " + productInfo.getCurrency());
						Log.d(TAG, "Price : " + productInfo.getPrice());
						
					}
				}else{
					Log.e(TAG,"requestProductInfos fail : " + result);
				}
				Log.d(TAG,"호출 결과 : " + result.isSuccess());
			}
		});
	}
	
	/**
	 * Logs the name of known HSP result codes. Only three codes do more: 4107 inspects the detail
	 * code, 1310829 logs out and retries through Facebook, and 16389 posts login-complete 0.
	 * Callers pass success and failure results alike, and a code outside the switch does nothing.
	 */
	private void ProcessHSPError(int nCode, int nDetailCode) {
		switch (nCode) {
			case 4097: Log.v(TAG, "HSP_RESULT_CODE_CONNECTION_FAIL"); 
			break;
			case 4098: Log.v(TAG, "HSP_RESULT_CODE_TIMEOUT");
			break;
			case 4099: Log.v(TAG, "HSP_RESULT_CODE_INVALID_PARAMETER"); 
			break;
			case 4100: Log.v(TAG, "HSP_RESULT_CODE_NOT_ENOUGH_MEMORY"); 
			break;
			case 4101: Log.v(TAG, "HSP_RESULT_CODE_NOT_INITIALIZED"); 
			break;
			case 4103: Log.v(TAG, "HSP_RESULT_CODE_JSON_PARSING"); 
			break;
			case 4107: Log.v(TAG, "HSP_ERR_LITMUS_ERROR"); ProcessLitmusCode(nDetailCode); break;
			case 4108: Log.v(TAG, "HSP_RESULT_CODE_NETWORK_RESTORING"); 
			break;
			// Server error
			case 8193: Log.v(TAG, "HSP_RESULT_CODE_GAMEINFO_FAIL"); 
			break;
			case 8194: Log.v(TAG, "HSP_RESULT_CODE_CLIENT_VERSION_FAIL");
			break;
			case 8195: Log.v(TAG, "HSP_RESULT_CODE_CLIENT_LATEST_VERSION_EXIST");
			break;
			case 8196: Log.v(TAG, "HSP_RESULT_CODE_IXRORIO_INSPECTION"); 
			break;
			case 8197: Log.v(TAG, "HSP_RESULT_CODE_GAME_INSPECTION"); 
			break;
			case 8198: Log.v(TAG, "HSP_RESULT_CODE_PLATFORM_INSPECTION"); 
			break;
			case 8199: Log.v(TAG, "HSP_RESULT_CODE_BLOCKED_DEVICE"); 
			break;
			case 8200: Log.v(TAG, "HSP_RESULT_CODE_NOT_USABLE_DEVICE");
			break;
			case 8201: Log.v(TAG, "HSP_RESULT_CODE_RESOURCE_UPDATE_FAIL"); 
			break;
			case 8202: Log.v(TAG, "HSP_RESULT_CODE_ADMIN_NOT_LOGINABLE");
			break;
			case 8203: Log.v(TAG, "HSP_RESULT_CODE_ADMIN_NOT_PLAYABLE"); 
			break;
			case -2130661376: Log.v(TAG, "HSP_RESULT_CODE_INVALID_USING_API"); 
			break;
			case -2130661375: Log.v(TAG, "HSP_RESULT_CODE_INVALID_USING_LOGIN_API"); 
			break;
			case -2130657280: Log.v(TAG, "HSP_RESULT_CODE_INVALID_ARGUMENT"); 
			break;
			case -2130657279: Log.v(TAG, "HSP_RESULT_CODE_TIME_OUT"); 
			break;
			case -2130653184: Log.v(TAG, "HSP_RESULT_CODE_INVALID_SYSTEM_INFO"); 
			break;
			case -2130665472: Log.v(TAG, "HSP_RESULT_NOT_EXIST_AUTH_DATA"); 
			break;
			case -2130665471: Log.v(TAG, "HSP_RESULT_CODE_WRITE_AUTH_DATA_FAIL"); 
			break;
			// User error
			case -2130706426: Log.v(TAG, "HSP_RESULT_CODE_ID_WAS_BANNED"); 
			break;
			case -2130706430: Log.v(TAG, "HSP_RESULT_CODE_EXIST_SNO"); 
			break;
			case -2130706427: Log.v(TAG, "HSP_RESULT_CODE_CANNOT_FOUND_ACCOUNT"); 
			break;
			// logout(true) signs out and then starts hspFacebookLogin, the same path
			// TryRemappingAccount takes for this code.
			case 1310829: Log.v(TAG, "HSP_RESULT_CODE_ALREADY_MAPPED_ACCOUNT_TO_SNO"); 
			{
				logout(true);
			} break;
			// This message is posted in addition to whatever the calling callback posts on its
			// own.
			case 16389: Log.v(TAG, "HSP_RESULT_CODE_USER_CANCELED");
			{
				Message msg = Message.obtain(handler, ENUM_NativeLoginComplete, 
						0, 0); 
        		nativeHandler.sendMessage(msg);
			}
			break;
			case 61440: Log.v(TAG, "HSP_RESULT_CODE_UNKNOWN_ERROR"); 
			break;
			case 61441: Log.v(TAG, "HSP_RESULT_CODE_INTERNAL_ERROR"); 
			break;
			case 61442: Log.v(TAG, "HSP_RESULT_CODE_INVALID_INTERNAL_STATE"); 
			break;

			default: break;
		}
	}
	
	/**
	 * Logs the name of a detail code that accompanies result 4107; unknown detail codes are
	 * ignored.
	 */
	private void ProcessLitmusCode(int nDetailCode) {
		switch(nDetailCode) {
			case 24577: Log.v(TAG, "HSP_ERR_LITMUS_NOT_INIT_BUT_LOGIN"); break;
			case 24578: Log.v(TAG, "HSP_ERR_DETECTED_ROOTING"); break;
			case 24579: Log.v(TAG, "HSP_ERR_DETECTED_CHEATING"); break;
			case 24580: Log.v(TAG, "HSP_ERR_DETECTED_BLUESTACK"); break;
			case 24581: Log.v(TAG, "HSP_ERR_DETECTED_INTEGRITY"); break;
			case 24582: Log.v(TAG, "HSP_ERR_REFUSE_LOGCOLLECT_AGREEMENT"); break;
			default: break;
		}
	}
	
	// NDK JNI 등록
	private static native void nativeLoginComplete(boolean res, int errcode);
	/**
	 * Implemented in the native library and called only from nativeHandler, on the main thread.
	 * nativeLoginComplete's flag is false for arg1 1 and 3 and true otherwise, and
	 * nativeResponseRanking's code is 1 for the ranking list and 2 for progress.
	 */
	private static native void nativeResponseFriendsList(String strFriendsJson);
	private static native void nativeResponseRanking(int nCode, String strRankingJson);
	private static native void nativeResponsePurchaseProduct(int nCode, String strProductID);
	private static native void nativeDeliveryComplete(String itemId, String sentMemberNo, String transactionId, String itemSequence, String receipt);
	private static native void nativeResponseProductPriceInfo(int nCode, String strProductID, String strProductName, String strCurrency, int nPrice, int nOtherPrice);

	
	// 변조 감지 알림창
	public static void AlertModifiedApk() {
		// Forwards to Greeny.ShowExitAlertDialog with ALERT_MODIFIED_APK directly, not through
		// either handler, so it runs on the caller's thread.
		Greeny.ShowExitAlertDialog(Greeny.ALERT_MODIFIED_APK);
	}
	
	// NDK Handler
	public static Handler nativeHandler = new Handler(Looper.getMainLooper()) {
		// Bound to the main looper, so native callbacks run on the UI thread whichever thread
		// posted the message.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) { 
				case ENUM_NativeLoginComplete: {
					// C++ 프록시호출
					if (msg.arg1 == 1 || 
							msg.arg1 == 3) {
						// arg1 values posted in this class are 0 for failure, 1 after a profile
						// load, and 2 or 4 for Facebook and mapping outcomes. 3 is never posted
						// here but is mapped like 1.
						mInterface.nativeLoginComplete(false, msg.arg1);
					} else {
						mInterface.nativeLoginComplete(true, msg.arg1);
					}
				} 
				break;
				
				case ENUM_NativeResponseFriendsList: {
					mInterface.nativeResponseFriendsList((String)msg.obj);
				} break;   
				
				case ENUM_NativeResponseRanking: {
					mInterface.nativeResponseRanking(msg.arg1, (String)msg.obj);
				}
				break;
				
				// 결제요청 호출 후 복귀
				case ENUM_NativeResponsePurchaseProduct: {
					mInterface.nativeResponsePurchaseProduct(msg.arg1, (String)msg.obj);
				}
				break;
					
				case ENUM_NativeDeliveryComplete: {
					if (msg.arg1 == 1) {
						// Expects five '|'-separated fields; a payload with fewer throws
						// ArrayIndexOutOfBoundsException. Messages whose arg1 is not 1 are
						// dropped.
						String[] strArg = ((String)msg.obj).split("\\|");
						mInterface.nativeDeliveryComplete(strArg[0], strArg[1], strArg[2], strArg[3], strArg[4]);
					}
				} break;
					
				case ENUM_NativeResponseProductPriceInfo: {
					if (msg.arg1 == 1) {
						// The payload is the JSON object that RequestProductInfos builds; prices
						// reach the native side as whole numbers.
						JSONObject product;
						// An unparsable payload breaks out of the case, so native code gets
						// nothing for that product. optString and optInt return "" and 0 for
						// missing keys.
						try {
							product = new JSONObject((String)msg.obj);
						} catch (JSONException e) {
							break;
						}
						mInterface.nativeResponseProductPriceInfo(msg.arg1, 
								product.optString("productid"), 		//iProductId, (int)
								product.optString("productname"),		//strProductName,	
								product.optString("currency"),		//strCurrency,		
								product.optInt("price"),	//iPrice,
								product.optInt("otherprice"));	//iOtherPrice)
					} else {
						// Failures still produce one native call, carrying empty strings and zero
						// prices.
						mInterface.nativeResponseProductPriceInfo(msg.arg1, "", 
								"", "", 0, 0);
					}
				} break;
				default: break;
			}
		}
	};
		
	// Java Handler
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		
		// Java-side dispatcher, also on the main looper. It runs the private HSP calls for the
		// 100x codes and ignores any other code.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case ENUM_ReportScore: {
					mInterface.reportScore(msg.arg1, msg.arg2);
				} break;
					
				case ENUM_LoadRanking: {
					mInterface.loadRanking(msg.arg1);
				} break;
				
				case ENUM_LoadProgressRanking: {
					mInterface.loadProgressRanking(msg.arg1);
				} break;
					
				case ENUM_GetFriendsList: {
					boolean bCallback = false;
					if (msg.arg1 == 1) bCallback = true;
					mInterface.getFriendsList(bCallback);
				} break;
					
				case ENUM_FinishDeliveryProduct: {
					mInterface.finishDeliveryProduct();
				} break;
					
				case ENUM_RequestDeliveryProduct: {
					// obj must be a Boolean; RequestDeliveryProduct and PurchaseCBImpl both put
					// one there.
					mInterface.requestItemDelivery((Boolean)msg.obj);
				} break;

				case ENUM_PurchaseProduct: {
					mInterface.purchaseProduct();
				} break;
			}
		}
	};
	
	/**
	 * Purchase outcome. Success asks for item delivery with reporting enabled, which leads to
	 * nativeDeliveryComplete. Code 524296 reports 2 and any other failure reports 0, each with the
	 * product ID saved by PurchaseProduct.
	 */
	public class PurchaseCBImpl implements HSPPayment.PurchaseCB {
		@Override
		public void onPurchase(HSPResult result,Object hspPurchaseResultInfo) {
			Log.d(TAG,"Purchase Product");
			if(result.isSuccess()) {
				Log.d(TAG,"Purchase Success!!");
				// true makes requestItemDelivery report even an empty delivery list, so native
				// code always hears back after a successful purchase.
				Message msg = Message.obtain(handler, ENUM_RequestDeliveryProduct, 0, 0, true);
				handler.sendMessage(msg);
			} else {
				Log.d(TAG,"Purchase fail("+result.getCode()+")");
				if (result.getCode() ==  524296) {
					Message msg = Message.obtain(handler, ENUM_NativeResponsePurchaseProduct, 
							2, 0, mStrProductID);
					nativeHandler.sendMessage(msg);
				} else {
					Message msg = Message.obtain(handler, ENUM_NativeResponsePurchaseProduct, 
							0, 0, mStrProductID);
					nativeHandler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * The four HSP listeners have empty bodies. They are held as fields so onDestroy can remove
	 * the same instances that Initialize added.
	 */
	HSPCore.HSPBeforeLoginListener beforeLoginListener = new HSPCore.HSPBeforeLoginListener() {
		@Override
		public void onBeforeLogin() 
		{
			
		}
	};
	
	HSPCore.HSPAfterLoginListener afterLoginListener = new HSPCore.HSPAfterLoginListener() {
		@Override
		public void onAfterLogin() 
		{
			
		}
	};	
	
	HSPCore.HSPAfterLogoutListener afterLogoutListener = new HSPCore.HSPAfterLogoutListener() {
		@Override
		public void onAfterLogout() 
		{
			
		}
	};
	
	HSPCore.HSPAfterResetAccountListener afterResetAccountListener = new HSPCore.HSPAfterResetAccountListener() {
		@Override
		public void onAfterResetAccount() 
		{
			
		}
	};

}
