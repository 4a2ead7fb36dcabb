package com.nhn.nni.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the push client knows of its connection: the push server the lookup server named, the
 * connection id the push server gave, and the services registered on this device by service id.
 */
public final class NNIConnectedData {

	/** A service registered for push: its app, its target id and its subscribe state. */
	public static final class SubscribeInfo {
		/**
		 * mTransId, mSuccess and mType are volatile, so a write on one thread is seen by a later
		 * read on another. The three are not updated together as one step.
		 */
		private final String mServiceId;
		private final String mPackageName;
		private final String mTargetId;
		private volatile int mTransId;
		private volatile boolean mSuccess;
		private volatile int mType;

		public SubscribeInfo(String serviceId, String packageName, String targetId) {
			mServiceId = serviceId;
			mPackageName = packageName;
			mTargetId = targetId;
		}

		public String getServiceId() {
			return mServiceId;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public String getTargetId() {
			return mTargetId;
		}

		public int getTransId() {
			return mTransId;
		}

		public void setTransId(int transId) {
			mTransId = transId;
		}

		public boolean isSuccess() {
			return mSuccess;
		}

		public void setSuccess(boolean success) {
			mSuccess = success;
		}

		/** 0: to subscribe; 1: to unsubscribe. */
		public int getType() {
			return mType;
		}

		public void setType(int type) {
			mType = type;
		}
	}

	private static final NNIConnectedData sInstance = new NNIConnectedData();

	/**
	 * Entries are keyed by service id, so adding the same service id again replaces its entry.
	 * ConcurrentHashMap takes no null keys or values, so a null service id or info throws.
	 */
	private final Map<String, SubscribeInfo> mSubscribeMap = new ConcurrentHashMap<>();
	private volatile String mConnectionId;
	private volatile String mPushHost;
	private volatile int mPushPort;

	private NNIConnectedData() {
	}

	public static NNIConnectedData getInstance() {
		return sInstance;
	}

	/**
	 * This returns the live map, not a copy, so changes made through it change this data.
	 */
	public Map<String, SubscribeInfo> getSubscribeMap() {
		return mSubscribeMap;
	}

	public void addSubscribeInfo(SubscribeInfo info) {
		mSubscribeMap.put(info.getServiceId(), info);
	}

	public SubscribeInfo getSubscribeInfo(String serviceId) {
		return mSubscribeMap.get(serviceId);
	}

	public void removeSubscribeInfo(String serviceId) {
		mSubscribeMap.remove(serviceId);
	}

	/**
	 * The entries come in no set order, and the list is empty when none match. An entry that was
	 * never given a trans id has 0.
	 */
	public List<SubscribeInfo> getSubscribeInfoListByTransId(int transId) {
		List<SubscribeInfo> list = new ArrayList<>();
		for (SubscribeInfo info : mSubscribeMap.values()) {
			if (info.getTransId() == transId) {
				list.add(info);
			}
		}
		return list;
	}

	public String getServiceTargetId(String serviceId) {
		SubscribeInfo info = mSubscribeMap.get(serviceId);
		return info == null ? null : info.getTargetId();
	}

	public String getConnectionId() {
		return mConnectionId;
	}

	public void setConnectionId(String connectionId) {
		mConnectionId = connectionId;
	}

	/** Whether the lookup server has named the push server. */
	public boolean isLookup() {
		// Only the host marks a known push server; the port is not checked.
		return mPushHost != null;
	}

	public String getPushHost() {
		return mPushHost;
	}

	public int getPushPort() {
		return mPushPort;
	}

	/** The push server the lookup server named; a null host forgets it. */
	public void setPushServer(String host, int port) {
		mPushHost = host;
		mPushPort = port;
	}
}
