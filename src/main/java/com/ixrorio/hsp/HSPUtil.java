package com.ixrorio.hsp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixrorio.hsp.HSPServiceProperties.HSPLoadServicePropertiesCB;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.LoginExecutor;
import com.ixrorio.hsp.core.HSPHttpResHandler;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.core.HSPUiHttpResHandler;
import com.ixrorio.hsp.core.HSPVersion;
import com.ixrorio.hsp.litmus.LitmusService;
import com.ixrorio.hsp.server.HSPImageService;
import com.ixrorio.hsp.ui.AppBundle;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiLauncher.HSPUiEventListener;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.ui.ViewEventManager;
import com.ixrorio.hsp.ui.ViewEventManager.CloseViewEventListener;
import com.ixrorio.hsp.ui.view.ToastTermsView;
import com.ixrorio.hsp.util.DeviceInfoUtil;
import com.ixrorio.hsp.util.HttpUtil;
import com.ixrorio.hsp.util.LocaleUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.StringUtil;
import com.ixrorio.hsp.util.contact.AddressBookPersonalInfo;
import com.ixrorio.hsp.util.contact.Contact;
import com.ixrorio.hsp.util.contact.ContactProvider;
import com.ixrorio.hsp.util.contact.ContactsWrapper;
import com.ixrorio.hsp.util.contact.ContactsWrapperImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * @brief 유틸성 API 집합 클래스
 * 
 */
public final class HSPUtil
{
	/**
	 * @brief 크랙차단의 종류를 정의
	 * 
	 */
	public class HSPHackingToolType{
		/**
		 * @brief 차단 안함
		 * 
		 */
		public static final int NONE = 0x00;
		
		/**
		 * @brief 루팅기기
		 * 
		 */
		public static final int ROOTING = 0x01;
		
		/**
		 * @brief 게임핵
		 * 
		 */
		public static final int CHEATING = 0x02;
		
		/**
		 * @brief 모비젠 등 미러링 기기
		 * 
		 */
		public static final int MOBIZEN = 0x04;
		
		/**
		 * @brief ADB
		 * 
		 */
		public static final int ADB = 0x20;
		
		/**
		 * @brief 블루스택스
		 * 
		 */
		public static final int BLUESTACKS = 0x08;
		
		/**
		 * @brief 구글 에뮬레이터기 혹은 애뮬레이터기
		 * 
		 */
		public static final int AVD = 0x10;
				
		/**
		 * @brief 무결성
		 * 
		 */
		public static final int INTEGRITY = 0x40;
		
		/**
		 * @brief 전체 타입
		 * 
		 */
		public static final int ALL = 0xFFFF;
	}

	/**
	 * JOGA 요휴처리 결과 enum
	 */
	public enum HSPJogaResult{
		/**
		 * getVal gives the stable integer code for each result, from 0 to 2.
		 */
		HSP_JOGA_AGREE(0),
		HSP_JOGA_CANCELED(1),
		HSP_JOGA_ALREADY_AGREED(2);

		private int value;
		private HSPJogaResult(int val) {
			this.value = val;
		}
		public int getVal() {
			return value;
		}

	}

	/**
	 * 연령 확인 결과 enum
	 */
	public enum HSPAgeRequirement{ 
		HSP_KID_NOT_PERMITTED_BY_PARENTS(0),
		HSP_KID_PERMITTED_BY_PARENTS(1),
		HSP_ADULT(2),
		HSP_ALREADY_AUTHENTICATED_AS_ADULT(3);

		private int value;
		private HSPAgeRequirement(int val) {
			this.value = val;
		}
		public int getVal() {
			return value;
		}    	
	}

	/**
	 * Private and never used here; it mirrors HSPAgeRequirement value for value.
	 */
	private enum CheckAdultResult{
		HSP_KID_NOT_PERMITTED_BY_PARENTS(0),
		HSP_KID_PERMITTED_BY_PARENTS(1),
		HSP_ADULT(2),
		HSP_ALREADY_AUTHENTICATED_AS_ADULT(3);

		private int value;
		private CheckAdultResult(int val) {
			this.value = val;
		}
		public int getVal() {
			return value;
		}    	
	}

	/**
	 * @brief 이미지 다운로드에 대한 콜백 인터페이스
	 * 
	 */
	public interface HSPDownloadImageCB
	{
		/**
		 * @brief 이미지 다운로드가 완료될 경우 호출되는 콜백 함수.
		 * @param bitmap 다운로드한 Bitmap 객체
		 * @param result 결과 객체
		 */
		void onImageDownload(Bitmap bitmap, HSPResult result);
	}

	/**
	 * @brief JOGA 약관 연동 페이지 연동 결과처리를 위한 콜백 인터페이스
	 * 
	 */
	public interface HSPJogaWebViewCB
	{

		/**
		 * @brief 약관 연동 결과 전달 함수
		 * @param result 
		 */
		void onResult(HSPJogaResult result);
	}

	/**
	 * @brief 지금 연동 페이지 관련해서 닫기 이벤트에 대한 Listener
	 * 
	 */
	private static HSPUiEventListener jogaListener = null;

	/**
	 * @brief 토스트 게임  연장자 구매 제한에 대한 콜백 인터페이스
	 */
	public interface HSPAlertViewWithToastTermsCB
	{
		/**
		 * @brief 결과값의 return 
		 * @param ageRequirement 사용 가능 여부
		 */
		void onCheckResult(Boolean ageRequirement);
	}

	/**
	 * @brief 연령제한에 대한 콜백 인터페이스
	 */
	public interface HSPAlertViewWithAgeRequirementCB
	{
		/**
		 * @brief 연령체크의 결과값을 반환.
		 * @param ageRequirement 연령체크 결과 리턴값 
		 */
		void onCheckResult(HSPAgeRequirement ageRequirement);
	}

	/**
	 * @brief 전화번호부 조회에 대한 콜백 인터페이스 
	 */
	public interface HSPAddressBookInfoCB
	{
		/**
		 * @brief 요청한 전화번호부 목록을 리턴.
		 * @param list 전화번호 정보 목록
		 * @param result 결과 객체
		 */
		void onReceive(List<AddressBookPersonalInfo> list, HSPResult result);
	}

	/**
	 * @brief 크랙차단에 대한 콜백 인터페이스
	 * 
	 */
	public interface HSPCheckCrackedDeviceCB
	{
		/**
		 * @brief 루팅기기 여부에 대한 값이 리턴된다.
		 * @param isCracked 크랙기기여부
		 * @param result 결과 객체
		 */
		void onCrackedDeviceCheck(boolean isCracked, HSPResult result);
	}

	/**
	 * @brief 게임핵 차단 콜백 인터페이스
	 * 
	 */
	public interface HSPCheckCheatingCB
	{
		/**
		 * @brief 게임핵 여부에 대한 값이 리턴된다.
		 * @param isCheated 치팅기기여부
		 * @param result 결과 객체
		 */
		void onCheatingCheck(boolean isCheated, HSPResult result);
	}

	/**
	 * @brief 크랙차단 콜백 인터페이스
	 * 
	 */
	public interface HSPCheckHackingToolCB
	{
		/**
		 * @brief 크랙차단 결과가 반환된다.
		 * @param hackingToolType 크랙차단 결과
		 * @param result 결과 객체
		 */
		void onHackingToolCheck(int hackingToolType, HSPResult result); 
	}

	/**
	 * @brief 한게임 회원 유효성 체크에 대한 콜백 인터페이스
	 */
	public static interface HSPIxrorioCheckUserAuthValidCB {
		/**
		 * @brief 한게임 회원 유효성 체크 결과.
		 * @param result - {@link HSPResult} 객체
		 * @param lastAuthDt - 최근 인증 시간<br>
		 * @param isAuthTarget - 인증 대상자 여부<br>
		 */
		void onCheckResult(HSPResult result, String lastAuthDt, boolean isAuthTarget);
	}

	/**
	 * @return HSP 버젼 정보
	 * @brief HSP SDK의 버전을 알려준다.
	 */
	public static String getHSPVersion()
	{
		Log.i(TAG, "getHSPVersion()");
		String version = null;
		// Returns null when HSP is not initialized.
		if (HSPCore.isInitialized() == true)
		{
			version = HSPVersion.getHSPVersion();
		}
		else
		{
			Log.e(TAG, "HSP is not initialized");				
		}        
		return version;        
	}

	/**
	 * @param callback - HSPCheckCrackedDeviceCB 콜백 함수 
	 * @brief 사용자의 기기의 크랙여부를 판단한다.
	 */
	public static void checkCrackedDevice(final HSPCheckCrackedDeviceCB callback)
	{
		Log.i(TAG, "checkCrackedDevice()");	

		if (HSPCore.isInitialized() == true) {
			HSPThreadPoolManager.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// The check runs on a pool thread and the result goes back on the UI thread,
					// so the callback always runs on the UI thread, both here and in the
					// uninitialized branch.
					final boolean isCracked = LitmusService.checkRooting();
					if (callback != null) {
						UiThreadUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onCrackedDeviceCheck(isCracked, HSPResult.getSuccessResult("ETC"));
							}
						});
					}
				}
			});
		}
		else { 
			if (callback!=null){
				UiThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// When HSP is not initialized, the callback reports false with code 4101
						// instead of running the check.
						callback.onCrackedDeviceCheck(false, HSPResult.getResult("ETC", 4101));
					}
				});
			}
		}
	}

	/**
	 * @param callback - HSPCheckCheatingCB 콜백 함수 
	 * @brief 게임 핵 여부를 판단한다.
	 */
	public static void checkCheating(final HSPCheckCheatingCB callback)
	{
		Log.i(TAG, "checkCheated()");

		if (HSPCore.isInitialized() == true) {
			HSPThreadPoolManager.execute(new Runnable()
			{
				@Override
				public void run()
				{
					final boolean isCheated = LitmusService.checkCheating();
					if (callback != null) {
						UiThreadUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onCheatingCheck(isCheated, HSPResult.getSuccessResult("ETC"));
							}
						});
					}
				}
			});
		}
		else {
			if(callback != null){
				UiThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onCheatingCheck(false, HSPResult.getResult("ETC", 4101));
					}
				});
			}
		}        
	}

	/**
	 * @param hackingToolTypes - HSPHackingToolType 의 조항을 OR하여 지정.
	 * @param callback - HSPCheckHackingToolCB 콜백 함수 
	 * @brief 크랙 기기를 차단한다. 하지만, 차단에 대한 결과를 확인하여 정책적인 서비스 사용 제한 등은 각 게임사별 상황과 부합하게 구현되어야 한다.
	 */
	public static void checkHackingTool(final int hackingToolTypes, final HSPCheckHackingToolCB callback) 
	{
		// hackingToolTypes is a bit mask made by OR-ing HSPHackingToolType values.
		Log.i(TAG, "checkHackingTool: " + hackingToolTypes);

		if (HSPCore.isInitialized() == true) {
			HSPThreadPoolManager.execute(new Runnable()
			{
				@Override
				public void run()
				{
					final int detectedHackingTool = LitmusService.checkHackingTool(hackingToolTypes);
					if (callback != null) {
						UiThreadUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A negative result from LitmusService is reported as type 0 with
								// error 4101. Zero or more counts as success and carries the
								// detected type bits.
								if (detectedHackingTool >= 0) 
									callback.onHackingToolCheck(detectedHackingTool, HSPResult.getSuccessResult("ETC"));
								else 
									callback.onHackingToolCheck(0, HSPResult.getResult("ETC", 4101));
							}
						});
					}
				}
			});
		}
		else {
			if (callback != null){
				UiThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onHackingToolCheck(0, HSPResult.getResult("ETC", 4101));
					}
				});
			}
		}            
	}

	/**
	 * 
	 * @return UDID(String 값)
	 * @brief 게임 서비스를 해야할 기기에 대한 고유한 값을 가져올 수 있다.
	 */
	public static String getUniqueDeviceID()
	{
		Log.i(TAG, "getUniqueDeviceID()");
		String udid = null;
		if (HSPCore.isInitialized() == true)
		{
			// Returns null when HSP is not initialized.
			udid = DeviceInfoUtil.getUdid(ResourceUtil.getContext());
		}
		else
		{
			Log.e(TAG, "HSP is not initialized");
		}
		return udid;           
	}

	/**
	 * @param url - 다운로드를 받을 이미지의 URL
	 * @param callback - HSPDownloadImageCB 콜백 함수 
	 * @brief URL을 통해서 Bitmap 객체를 받아 준다.
	 */
	public static void downloadImage(final String url, final HSPDownloadImageCB callback) 
	{
		Log.i(TAG, "downloadImage(url=" + url + ")");

		HSPHttpResHandler resHandler = new HSPUiHttpResHandler() {
			@Override
			public void onReceive(Object _tag, HSPResult result, int keyId, Object retVal) {

				if (callback != null)
				{
					if (result.isSuccess())
					{        					
						callback.onImageDownload((Bitmap)retVal, HSPResult.getSuccessResult("ICONSERVICE"));
					}
					else
					{
						// On failure the bitmap is null and the image service's own error code is
						// passed on.
						callback.onImageDownload(null, HSPResult.getResult("ICONSERVICE", result.getCode()));
					}
				}
			}
		};
		HSPImageService.downloadImage(url, resHandler);
	}

	/**
	 * @return String
	 * @brief 사용자가 속한 국가코드를 알려준다. 3166의 alpha-2에 따른 결과이다.<br>
	 * 초기화되지 않았으면 "ZZ"를 반환한다.
	 */
	public static String getCountryCode()
	{
		// ZZ is returned when HSP is not initialized.
		return (HSPCore.isInitialized() ? LocaleUtil.getCountry() : "ZZ");
	}

	/**
	 * @return 휴대폰 캐리어 코드 리턴<br> 
	 * @brief SIM 사업자 코드를 알려준다.
	 */
	public static String getCarrierCode()
	{
		String carrierCode = "";
		if (HSPCore.isInitialized())
		{
			TelephonyManager telManager = (TelephonyManager)ResourceUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// getSimOperator may return null, for example with no SIM, so it is normalised to the
			// empty string. The same empty string is returned when HSP is not initialized.
			carrierCode = telManager.getSimOperator();
			if (carrierCode == null) 
				carrierCode = "";
		}
		return carrierCode;
	}

	/**
	 * @return String 캐리어 이름 리턴
	 * @brief SIM 사업자 이름을 알려준다.
	 */
	public static String getCarrierName()
	{
		String carrierName = "";
		if (HSPCore.isInitialized())
		{
			TelephonyManager telManager = (TelephonyManager)ResourceUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = telManager.getSimOperatorName();
			if (carrierName == null) 
				carrierName = "";
		}
		return carrierName;
	}

	/**
	 * @brief 갤러리에서 이미지를 선택한다.
	 * @param callback 이미지 선택 이후 수행되는 콜백 함수, HSPDownloadImageCB 
	 */
	public static void getSelectedImageFromGallery(final HSPDownloadImageCB callback)
	{
		HSPUiUri gotoUri = HSPUiFactory.getUiUri("profile.myprofile.photopick");
		gotoUri.setParameter("_gnbShow", "false");

		AppBundle.setBundle("_util_call", true);
		final HSPUiEventListener listener = new HSPUiEventListener() {
			@Override
			public void onShow() {
			}
			@Override
			public void onHide() {
			}
			@Override
			public void onClose() {

				// The listener removes itself on the first close, so each call gets exactly one
				// callback. The _util_call flag is cleared before the result is read.
				HSPUiLauncher.getInstance().removeUiEventListener(this);
				AppBundle.setBundle("_util_call", null);

				// The picker leaves the cropped bitmap in AppBundle under _crop_image. It is
				// cleared after delivery so a later call does not see a stale image. With no
				// image, the callback gets null and code 1.
				if (AppBundle.getBundle("_crop_image") != null) {
					callback.onImageDownload((Bitmap)AppBundle.getBundle("_crop_image"), HSPResult.getSuccessResult("PHOTOSERVICE"));
					AppBundle.setBundle("_crop_image", null);
				}
				else {
					callback.onImageDownload((Bitmap)AppBundle.getBundle("_crop_image"), HSPResult.getResult("PHOTOSERVICE", 1, null));
				}
			}
			@Override
			public void onUserInteraction() {
			}
			@Override
			public void onRotate(int orientation) {
			}
		};
		HSPUiLauncher.getInstance().addUiEventListener(listener);
		HSPUiLauncher.getInstance().launch(gotoUri);
	}

	/**
	 * @brief  JOGA(지금 연동) 약관 동의 페이지 호출 여부를 callback 리턴 값으로 전달
	 * @param callback 처리 이후 수행되는 콜백  HSPJogaWebViewCB 
	 */
	public static void jogaWebView(final HSPJogaWebViewCB callback)
	{
		// The agreement flag is read from package-scoped preferences. If it is already true, the
		// callback runs at once on the caller's thread and no login or page is launched.
		final boolean jogaIsAgreed = PreferenceUtil.getPreferencesWithPackageNm(HSPCore.getInstance().getGameActivity()).getBoolean("auth.agreement", false);
		if (jogaIsAgreed == true) {
			callback.onResult(HSPJogaResult.HSP_JOGA_ALREADY_AGREED);
		}
		else {
			HSPThreadPoolManager.execute(new LoginExecutor(HSPCore.getInstance().getGameActivity(), new HSPResHandler(){
				@Override
				public void onReceive(Object _tag, HSPResult result, byte[] retVal) {

					HSPUiUri gotoUri = HSPUiFactory.getUiUri("auth.welcome");
					gotoUri.setParameter("weburl", AuthPageUrlUtil.getAgreementPageUrl());
					gotoUri.setParameter("_topbarShow", "true");
					gotoUri.setParameter("_topbarCloseShow", "false");
					HSPUiLauncher.getInstance().launch(gotoUri);

					// The listener answers the first close once and removes itself, so a later
					// call to jogaWebView adds its own.
					if ( jogaListener == null ) {
						jogaListener = new HSPUiEventListener() {
							@Override
							public void onShow() {
							}
							@Override
							public void onHide() {
							}
							@Override
							public void onClose() {
								HSPUiLauncher.getInstance().removeUiEventListener(this);
								jogaListener = null;

								// The flag is read again on close, so the result shows whatever
								// the agreement page stored while it was open.
								final boolean jogaIsAgreed = PreferenceUtil.getPreferencesWithPackageNm(HSPCore.getInstance().getGameActivity()).getBoolean("auth.agreement", false);
								if(jogaIsAgreed){
									callback.onResult(HSPJogaResult.HSP_JOGA_AGREE);									
								}
								else{
									callback.onResult(HSPJogaResult.HSP_JOGA_CANCELED);
								} 	        					
							}
							@Override
							public void onUserInteraction() {
							}
							@Override
							public void onRotate(int orientation) {
							}
						};
						HSPUiLauncher.getInstance().addUiEventListener(jogaListener);
					}
				}
			}, true));
		} 
	}

	/**
	 * @brief AlertView WithToastTerms API
	 * 연령가입 체크 알럿 이용 (USIM 카드가 있는 한국 유저에만 해당함)
	 * @param activity 
	 * @param callback 처리 이후 수행되는 콜백  HSPAlertViewWithToastTermsCB
	 */
	public static void alertViewWithToastTerms(Activity activity, final HSPAlertViewWithToastTermsCB callback){
		Log.i(TAG, "alertViewWithToastTerms()");

		String countryCode = LocaleUtil.getSimCountry();
		// With no SIM country, or a country other than KR, the check passes at once without
		// showing any UI.
		if( TextUtils.isEmpty(countryCode)) {    	
			Log.i(TAG, "there is no usim");
			callback.onCheckResult(true);   		

		} else if( !"KR".equalsIgnoreCase(countryCode)) {   			//한국 USIM 이 없다면 바로 성공   
			Log.i(TAG, "there is not korea usim");
			callback.onCheckResult(true);

		}else {

			final HSPServiceProperties properties = HSPCore.getInstance().getServiceProperties();
			properties.loadServiceProperties(new HSPLoadServicePropertiesCB(){
				@Override
				public void onServicePropertiesLoad(HSPResult result) {

					// Properties that fail to load answer false; a domain other than ToastGame has
					// no such terms and passes, as a SIM outside KR does.
					if(!result.isSuccess()) {
						Log.d(TAG, "there is error with getting LNC Info");
						callback.onCheckResult(false);
					} else {
						if(!HSPServiceDomain.isToastGame()) {
							Log.d(TAG, "it is for only ToastGame");
							callback.onCheckResult(true);
						} else {
							final HSPUiUri termsUrl = HSPUiFactory.getUiUri("supports.terms.alert.view");
							termsUrl.setParameter("_gnbShow", "false");
							termsUrl.setParameter("_closecurrentview", "true");
							termsUrl.setParameter("_topbarShow", "false");
							HSPUiLauncher.getInstance().launch(termsUrl);

							ViewEventManager.addCloseViewEventListener(new CloseViewEventListener() {
								@Override
								public void onCloseView(HSPUiUri uiUri) {
									// A null URI is taken as a close of the terms view too. The
									// listener removes itself so it answers only once.
									if ((uiUri == null) || (uiUri == termsUrl)) {
										Log.d(TAG, "CloseViewEvent.onCloseView: " + uiUri);
										ViewEventManager.removeCloseViewEventListener(this);

										Object returnObj = AppBundle.getBundle(ToastTermsView.RETURN_PARAM);
										// No stored return value means the view closed without an
										// answer, which is reported as false.
										if(returnObj == null) {
											//사용자가 팝업을 닫았나? 
											UiThreadUtil.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													callback.onCheckResult(false);
												}
											});
										} else {
											boolean returnVal = (Boolean)returnObj;
											AppBundle.removeBundle(ToastTermsView.RETURN_PARAM);

											//사용가능 하면
											if(returnVal) {
												UiThreadUtil.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														callback.onCheckResult(true);
													}
												});
											}
											else {
												UiThreadUtil.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														callback.onCheckResult(false);
													}
												});
											}
										}
									}
								}
							});
						}    			
					}
				}
			});    		
		}
	}

	/**
	 * @param callback 처리 이후 콜백에서 정상적으로 수행되면 callback 콜백 함수를 통해서 receive 
	 * @brief IxrorioCheckUserAuthValid API <br>
	 * 한게임 회원 ID 유효성 체크 API <br>
	 */
	public static void checkIxrorioUserAuthValid(final HSPIxrorioCheckUserAuthValidCB callback){
		Log.i(TAG, "checkIxrorioUserAuthValid() :  " );

		if(LncInfoManager.getLaunchingInfoMap() == null) {
			callback.onCheckResult(HSPResult.getResult("HSPSERVICE", 4109, "you must login before this action"), "", false);
			return;
		}

		// Checks run in order: launching info (set only after login), then the check URL, then the
		// domain, then the member ID. Each failure reports through the callback and returns, so
		// the request below never starts.
		if(LncInfoManager.getCheckAuthUrl() == null || StringUtil.isEmpty(LncInfoManager.getCheckAuthUrl())) {
			Log.d(TAG, "getCheckAuthUrl is null ");
			callback.onCheckResult(HSPResult.getResult("HSPSERVICE", 4109, "we don't allow you use this api in this domain"), "", false);
			return;
		}

		// Non-Ixrorio domains are allowed only when they are NeGame and the Ixrorio IdP login is
		// active.
		if(!HSPServiceDomain.isIxrorio()) {
			if(!HSPServiceDomain.isNeGame()) {
				Log.d(TAG, "the Domain is not supported : " + HSPServiceDomain.getServiceDomain());
				callback.onCheckResult(HSPResult.getResult("HSPSERVICE", 4109, "we don't allow you use this api in this domain"), "", false);
				return;
			} else if(!HSPServiceDomain.isIdpLogin("ixrorio")) {
				Log.d(TAG, "the Domain is not supported : " + HSPServiceDomain.getServiceDomain());
				callback.onCheckResult(HSPResult.getResult("HSPSERVICE", 4109, "we don't allow you use this api in this domain"), "", false);
				return;
			}
		}
		
		if(StringUtil.isEmpty(HSPCore.getInstance().getMemberID())) {
			Log.d(TAG, "getMemberID is null");
			// This failure reports its own negative code instead of the 4109 used by the earlier
			// checks, so callers can tell a missing member ID apart from a setup or domain
			// rejection.
			callback.onCheckResult(HSPResult.getResult("HSPSERVICE", -2130661376, "we don't allow you use this api because you don't have ixrorio ID"), "", false);
			return;
		}

		DialogManager.showProgressDialog();
		HSPThreadPoolManager.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<NameValuePair> header = new ArrayList<NameValuePair> ();
				header.add(new BasicNameValuePair("Accept-Encoding", "gzip, compress"));
				final HttpUtil.HttpResult result = HttpUtil.queryRESTUrlWithGET(LncInfoManager.getCheckAuthUrl() +"?memberId="+ HSPCore.getInstance().getMemberID(), header, HttpUtil.ResponseType.STRING); 
				
				// A failed request or a non-200 status reports a connection failure.
				if (result == null || result.getStatusCode() != 200) { 
					DialogManager.closeAllProgressDialog();
					answerAuthCheckFailure(callback, 4097, "cannot access the auth check");
					return;
				}
				
				String json = (String) result.getContent();
				int startIdx = json.indexOf("{");
				// A body with no '{' is treated as no data and reports a parsing failure.
				if(startIdx < 0) {
					Log.d(TAG, "there is no Data");
					DialogManager.closeAllProgressDialog();
					answerAuthCheckFailure(callback, 4103, "there is no Data");
					return;
				}
				
				// The substring runs from the first '{' to the first '}', so this only holds a
				// flat JSON object; a nested object would be cut at its first closing brace. If no
				// '}' follows, indexOf gives -1 and the end index becomes 0, which throws.
				final String responseJsonData = (String) json.subSequence(json.indexOf("{"), json.indexOf("}")+1);
				Log.d(TAG, "getAuth result: " + json);
				UiThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							JSONObject json = new JSONObject(responseJsonData);
							int resultCode = json.getInt("statusCode");
							if ( resultCode == 0) {
								
								String lastAuthDt ="";
								// lastAuthDt is optional in the response; if the key is absent the
								// empty string set above is kept rather than failing the whole
								// result.
								try{
									lastAuthDt = json.getString("lastAuthDt");
									if(lastAuthDt == null) lastAuthDt = "";
								}catch (Exception e) {
									// lastAuthDt 값이 없으면 빈 값으로 둔다.
								}
								
								boolean isAuthTarget = false;
								// Only "Y" in any letter case counts as an auth target; any other
								// value, including "N", leaves it false.
								if("Y".equalsIgnoreCase(json.getString("isAuthTarget"))) 
									isAuthTarget = true;
								
								callback.onCheckResult(HSPResult.getSuccessResult("HSPSERVICE"), lastAuthDt, isAuthTarget);
							} else {
								String statusMsg = json.getString("statusMsg");
								callback.onCheckResult(HSPResult.getResult("HSPSERVICE", resultCode, statusMsg), "", false);
							}
						} catch(Exception e) {
							Log.e(TAG, "json error : " + e.getMessage());
							callback.onCheckResult(HSPResult.getResult("HSPSERVICE", 4103, "json error : " + e.getMessage()), "", false);
						}
					}
				});

				// This runs on the worker thread right after posting the parse to the UI thread,
				// so the dialog may close before the callback has run.
				DialogManager.closeAllProgressDialog();
			}
		});


	}

	/** Reports a failed auth check on the UI thread, where a received answer is reported. */
	private static void answerAuthCheckFailure(final HSPIxrorioCheckUserAuthValidCB callback, final int code, final String detail) {
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onCheckResult(HSPResult.getResult("HSPSERVICE", code, detail), "", false);
			}
		});
	}

	public static String ixrorioUserAuthValidUrl(){
		Log.i(TAG, "ixrorioUserAuthValidUrl()");

		// Returns null before login because the re-auth URL comes from launching info.
		if(LncInfoManager.getLaunchingInfoMap() == null) {
			Log.d(TAG, "you must login before this action");
			return null;
		}

		// Maps the launching zone to the hspZone query value: KAKAOGAME becomes real, REAL-KR
		// becomes real-old, ALPHA-KR becomes alpha, and any other value, including null, becomes
		// dev.
		String zone = HSPConfiguration.getInstance(ResourceUtil.getContext()).getLaunchingZone();
		if("KAKAOGAME".equalsIgnoreCase(zone)) {
			zone = "real";
		} else if("REAL-KR".equalsIgnoreCase(zone)) {
			zone = "real-old";
		} else if("ALPHA-KR".equalsIgnoreCase(zone)) {
			zone = "alpha";
		} else {
			zone = "dev";
		}

		StringBuilder sb = new StringBuilder();
		sb.append(LncInfoManager.getReAuthUrl());
		sb.append("?gameNo=").append(HSPCore.getInstance().getGameNo());
		sb.append("&authTicket=").append(HSPCore.getInstance().getTicket());
		sb.append("&memberNo=").append(HSPCore.getInstance().getMemberNo());		
		sb.append("&hspZone=").append(zone);
		return sb.toString();
	}

	/**
	 * @brief CheckAgeRequirement API
	 * 연령제한 API.
	 * @param callback 처리 이후 수행되는 콜백  HSPAlertViewWithAgeRequirementCB
	 */
	public static void alertViewWithAgeRequirement(Activity activity, final HSPAlertViewWithAgeRequirementCB callback){
		Log.i(TAG, "alertViewWithAgeRequirement()");    	

		// Outside the Ixrorio domain the result is always HSP_KID_NOT_PERMITTED_BY_PARENTS, and no
		// dialog is shown.
		if(!HSPServiceDomain.isIxrorio()) {
			callback.onCheckResult(HSPAgeRequirement.HSP_KID_NOT_PERMITTED_BY_PARENTS);

		} else {
			SharedPreferences preference = PreferenceUtil.getPreferencesWithGameNo();
			final Editor editor = preference.edit();
			final boolean isAlreadyAdult = preference.getBoolean("HSP_ALREADY_AUTHENTICATED_AS_ADULT", false);    	

			// The adult flag is stored per game number. Once it is true, later calls return
			// HSP_ALREADY_AUTHENTICATED_AS_ADULT without any dialog.
			if(isAlreadyAdult == false){
				DialogManager.showAlertDialogWithOkCancelButtonWithActivity(activity, ResourceUtil.getString("hsp.auth.check.adult"), ResourceUtil.getString("hsp.auth.check.adult.ok"), new OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(editor != null){
							// The first dialog's positive button leads to the parental-permission
							// path and stores false. Its negative button counts as adult and
							// stores true.
							editor.putBoolean("HSP_ALREADY_AUTHENTICATED_AS_ADULT", false);
							editor.commit();
						}

						DialogManager.showAlertDialogWithOkCancelButtonWithActivity(activity, ResourceUtil.getString("hsp.auth.check.adult.permit"), ResourceUtil.getString("hsp.auth.check.adult.ok"), new OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.onCheckResult(HSPAgeRequirement.HSP_KID_PERMITTED_BY_PARENTS);    		
							}    		    		
						}, ResourceUtil.getString("hsp.auth.check.adult.no"),new OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.onCheckResult(HSPAgeRequirement.HSP_KID_NOT_PERMITTED_BY_PARENTS);
							}    		    		
						});    			    		
						dialog.dismiss();	
					}

				}, ResourceUtil.getString("hsp.auth.check.adult.no"), new OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCheckResult(HSPAgeRequirement.HSP_ADULT);
						if(editor != null){
							editor.putBoolean("HSP_ALREADY_AUTHENTICATED_AS_ADULT", true);
							editor.commit();
						}
					}    		
				});    			

			}
			else{
				callback.onCheckResult(HSPAgeRequirement.HSP_ALREADY_AUTHENTICATED_AS_ADULT);    			
			}   
		}			
	}

	/**
	 * @brief 전화번호부 조회 (Contacts)
	 * 
	 */
	public static void queryAddressBookInfos(final HSPAddressBookInfoCB callback)
	{
		Log.i(TAG, "queryAddressBookInfos()");

		// The contacts implementation is installed on every call, before contacts are loaded.
		ContactsWrapper.setImpl(new ContactsWrapperImpl());

		ContactProvider.loadAllContacts( new ContactProvider.LoadContactsCB() {
			@Override
			public void onLoadContacts(List<Contact> contacts, HSPResult result) {
				if (result.isSuccess() == true)
				{
					List<AddressBookPersonalInfo> resultList = new ArrayList<AddressBookPersonalInfo>();

					for(Contact contact : contacts)
					{
						AddressBookPersonalInfo resultObj = new AddressBookPersonalInfo();                                                                                                 

						resultObj.setName( contact.getName() );
						resultObj.setPhoneNo( contact.getPhoneNum() );

						resultList.add(resultObj);

						Log.i(TAG, "resultObj : " + resultObj);
					}

					callback.onReceive( resultList, result );
				}
				else
				{
					// On failure the list is null, not empty.
					callback.onReceive( null, result );
				}
			}

		});

	}


	private static final String TAG = "HSPUtil";

	private HSPUtil()
	{
	}


}
