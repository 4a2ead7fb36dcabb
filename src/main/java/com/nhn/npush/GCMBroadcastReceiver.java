package com.nhn.npush;

import com.nhn.nni.NNIBroadcastReceiver;

/**
 * <pre>
 * {@link NNIBroadcastReceiver} 를 상속받은 GCMBroadcastReceiver 입니다.
 * </pre>
 */
public class GCMBroadcastReceiver extends NNIBroadcastReceiver {

	
	
}
