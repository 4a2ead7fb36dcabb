package com.pridalio.android.analytics.common.network;

import com.pridalio.android.analytics.common.interfaces.IRequest;

/**
 * Runs one request on the calling thread and hands its answer to the complete listener, or its
 * failure to the fail listener.
 */
public class RequestOperation<T> {

	public interface IOnCompleteListener<T> {
		void onComplete(T result);
	}

	public interface IOnFailListener {
		void onFail(Exception e);
	}

	private IOnCompleteListener<T> mCompleteListener;
	private IOnFailListener mFailListener;
	private IRequest mRequest;

	public void setOnCompleteListener(IOnCompleteListener<T> listener) {
		mCompleteListener = listener;
	}

	public void setOnFailListener(IOnFailListener listener) {
		mFailListener = listener;
	}

	public void setRequest(IRequest request) {
		mRequest = request;
	}

	/**
	 * The cast is unchecked. A T other than String fails where the result is used, not here.
	 */
	@SuppressWarnings("unchecked")
	public void execute() {
		T result;
		try {
			result = (T) mRequest.request();
		} catch (Exception e) {
			// Without a fail listener, a failure is dropped silently.
			if (mFailListener != null) {
				mFailListener.onFail(e);
			}
			return;
		} finally {
			// Runs after onFail on failure, but before onComplete on success.
			mRequest.close();
		}
		// A null answer is still passed on as a result.
		if (mCompleteListener != null) {
			mCompleteListener.onComplete(result);
		}
	}
}
