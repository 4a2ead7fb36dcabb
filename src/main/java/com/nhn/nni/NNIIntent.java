package com.nhn.nni;

/**
 * The actions of the intents the push client hands to apps.
 */
public final class NNIIntent {

	/** A push message: extras eventId, serviceId, categoryId, from, message. */
	public static final String ACTION_FROM_NNI_MESSAGE = "com.nhn.nni.intent.MESSAGE";
	/** A registration result: extras targetId and, when unregistered, isUnregistered. */
	public static final String ACTION_FROM_NNI_REGISTRATION = "com.nhn.nni.intent.REGISTRATION";
	/** An event: extras event ("Request Subscribe" with packageName, or "SubscribeList" with List). */
	public static final String ACTION_FROM_NNI_EVENT = "com.nhn.nni.intent.EVENT";

	private NNIIntent() {
	}
}
