package com.nhn.npush;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.nhn.nni.Logger;
import com.nhn.nni.NNIIntent;

/**
 * <pre>
 * {@link GCMBaseIntentService} 를 상속받은 {@link NPushBaseIntentService} 로서
 * GCM 과 NNI 의 콜백을 pushType 과 함께 하나의 추상 콜백으로 전달합니다.
 * pushType 은 GCM 경로에서 17, NNI 경로에서 16 입니다.
 * </pre>
 */
public abstract class NPushBaseIntentService extends GCMBaseIntentService {


	/***********************************************************************************************
	 * GCM, NNI 콜백을 합친다
	 **********************************************************************************************/

	/**
	 * <pre>
	 * 푸시 서버로부터 새로운 메시지가 수신되었을 때 호출됩니다.
	 * </pre>
	 */
	abstract protected void onMessage(Context context, Intent intent, String message, int pushType);
	/**
	 * <pre>
	 * 단말 등록이 성공했을 때 호출됩니다.
	 * </pre>
	 * @param targetId 단말 등록 성공 후 수신한 targetId 입니다. 
	 */
	abstract protected void onRegistered(Context context, String targetId, int pushType);
	/**
	 * <pre>
	 * 단말 등록이 해제되었을 때 호출됩니다.
	 * </pre>
	 */
	abstract protected void onUnregistered(Context context, String targetId, int pushType);
	/**
	 * <pre>
	 * 에러가 발생하였을 때 호출됩니다.
	 * </pre>
	 * @param errorCode 에러 코드
	 */
	abstract protected void onError(Context context, String errorCode, int pushType);
	
	
	/**
	 * {@link #onMessage(Context, Intent, String, int)}로 대체
	 */
	@Override
	final protected void onMessage(Context context, Intent intent) {
		// GCM-delivered callbacks always pass pushType 17. NNI-delivered ones in
		// onHandleOtherIntent pass 16.
		this.onMessage(context, intent, getPayloadMessage(intent), 17);
	}
	
	/**
	 * here for extending class's use
	*/
	protected void onEvent(Context context, Intent intent, int pushType){
	}
	
	/**
	 * {@link #onRegistered(Context, String, int)}로 대체 
	*/
	@Override
	final protected void onRegistered(Context context, String targetId) {
		
			this.onRegistered(context, targetId, 17);
	}
	
	/**
	 * {@link #onUnregistered(Context, String, int)}로 대체 
	*/
	@Override
	final protected void onUnregistered(Context context, String targetId) {
		
			this.onUnregistered(context, targetId, 17);
	}
	
	/**
	 * {@link #onError(Context, String, int)}로 대체 
	*/
	@Override
	final protected void onError(Context context, String errorCode) {
		onError(context, errorCode, 17);
	}
	
	/**
	 * NNI 에서 전달된 등록, 메시지, 이벤트 intent 를 처리합니다.
	 */
	@Override
	protected void onHandleOtherIntent(Intent intent) {
		Context context = getApplicationContext();
		Logger.d(NPushBaseIntentService.class.getSimpleName() + ".onHandleOtherIntent() action is..." + intent.getAction());
		// getAction() is dereferenced directly, so an intent without an action throws here.
		if (intent.getAction().equals(NNIIntent.ACTION_FROM_NNI_REGISTRATION)) {
			
			// On unregister the stored target ID is cleared before the subclass callback runs.
			if (intent.getBooleanExtra("isUnregistered", false)) {
				Logger.d(NPushBaseIntentService.class.getSimpleName() + ".UNREGISTERED()" + intent.getExtras());
				
				// Setting UnRegistered Target ID
				NPushMessaging.setData(context, "NNI Target ID", null);
				
				onUnregistered(context, intent.getStringExtra("targetId"), 16);
			} else {
				Logger.d(NPushBaseIntentService.class.getSimpleName() + ".REGISTERED()" + intent.getExtras());
								
				Logger.d(NPushBaseIntentService.class.getSimpleName() + ".onHandleOtherIntent() action is..." + intent.getAction());
				
				String targetId = intent.getStringExtra("targetId");
				
				// On register the subclass callback runs first and the target ID is stored
				// afterwards. Code inside onRegistered that reads "NNI Target ID" still sees the
				// previous value.
				onRegistered(context, targetId, 16);
				
				// Setting Registered Target ID
				NPushMessaging.setData(context, "NNI Target ID", targetId);
			}
		} else if (intent.getAction().equals(NNIIntent.ACTION_FROM_NNI_MESSAGE)) {
			onMessage(context, intent, getPayloadMessage(intent), 16);
		} else if (intent.getAction().equals(NNIIntent.ACTION_FROM_NNI_EVENT)) {
			// An intent with an "event" extra is handled internally and never reaches onEvent.
			// Only event intents without that extra are forwarded with pushType 16.
			if(intent.getStringExtra("event") != null){
				try {
					// Subscribe requests from this same package are ignored. A missing
					// "packageName" throws and is swallowed by the catch below, so the keep-alive
					// check is skipped.
					if (intent.getStringExtra("event").equals("Request Subscribe") 
							&& !intent.getStringExtra("packageName").equals(context.getPackageName())) {
						Logger.d("getStringExtra(event) RequestSubscribe");
						// Replies to another package's subscribe request with a keep-alive check,
						// using the stored service name and target ID.
						NPushMessaging.NNIMessaging.requestCheckKeepAlive(context, NPushMessaging.getData(context, "NNI Service Name"), NPushMessaging.getData(context, "NNI Target ID"));
					} else if (intent.getStringExtra("event").equals("SubscribeList")){
						// Store the subscribed list in NPushMessaging
						String subscribeList = intent.getStringExtra("List");
						NPushMessaging.setData(context, "List", subscribeList);
					}
				} catch (Exception e) {
				}
			} else{
				onEvent(context, intent, 16);
			}
		} else {
			// Any other action also triggers the keep-alive check.
			NPushMessaging.NNIMessaging.requestCheckKeepAlive(context, NPushMessaging.getData(context, "NNI Service Name"), NPushMessaging.getData(context, "NNI Target ID"));
		}
	}
	
	@Override
	protected String[] getSenderIds(Context context) {
		// The single sender ID is looked up under the "com.nhn.android.gcm" key.
		String nniSenderKey = "com.nhn.android.gcm";
		String[] senderIds = {NPushMessaging.getGCMData(context, nniSenderKey)};
		return senderIds;
	}
	
	/**
	 * Tries the extras "message", "payload", "msg" and "content" in that order and returns the
	 * first non-null one. Returns null for a null intent or when none of them is set.
	 */
	static String getPayloadMessage(Intent intent){
		String message = null;
		if (intent != null) {

			message = intent.getStringExtra("message");
			
			if( message == null)
				message = intent.getStringExtra("payload");
			
			if( message == null)
				message = intent.getStringExtra("msg");
			
			if( message == null)
				message = intent.getStringExtra("content");
			
		}

		return message;	
	}
}
