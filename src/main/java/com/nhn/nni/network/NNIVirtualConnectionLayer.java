/*
 * Turns an integer connection status into a boolean from process(), and counts retries as it goes.
 * It keeps three counters: connect retries, waiting-connect retries and lookup retries. Depending
 * on those counters it asks NNINetworkController to schedule a retry alarm, report that retries
 * are over, or restart the service. The counters live in one lazily created instance, so they
 * carry over between calls until the reset methods clear them.
 */
package com.nhn.nni.network;

import com.nhn.nni.Logger;

public class NNIVirtualConnectionLayer {

	/**
	 * Created on the first getInstance() call and reused afterwards, so the retry counters persist
	 * across process() calls.
	 */
	private static NNIVirtualConnectionLayer instance;
	private int lookupRetryCount = 0;
	private int connectRetryConut = 0;
	private int waitingConnectConut = 0;
	private static final int MAX_RETRY_COUNT =3; // 3회 재시도 종료
	private static final int MAX_LOOKUP_RETRY_COUNT = 7; // 7회 재시도 종료
	
	public static NNIVirtualConnectionLayer getInstance() {
		if(instance == null) instance = new NNIVirtualConnectionLayer();
		return instance;
	}
	
	private NNIVirtualConnectionLayer() {
		
	}
	
	public void resetLookupRetryCount() {
		lookupRetryCount = 0;
	}
	
	public void resetRetryCount() {
		connectRetryConut = 0;
	}
	
	public void resetWaitingConnectCount(){
		waitingConnectConut = 0;
		Logger.d("resetWaitingConnectCount : " + waitingConnectConut);
	}
	
	/**
	 * Returns false for statuses 0 and 5, and whenever a retry alarm is scheduled for -1 or 4.
	 * Status 2 returns false only while connectRetryConut is above zero. Status 8, any status not
	 * listed, and the -1/4 over-limit path keep the default true.
	 */
	public boolean process(int status) {
		boolean result = true;

		switch (status) {
			case -1:
			case 4:
				
				if (NNIConnectedData.getInstance().isLookup()) {
					
					// With MAX_RETRY_COUNT 3, the first three -1/4 statuses in lookup mode bring
					// the count to 1, 2 and 3, schedule an alarm and return false. The fourth
					// resets the count to 0, calls onRetryConnectOver and returns true.
					if( connectRetryConut < MAX_RETRY_COUNT){
						connectRetryConut++;
						// AlarmManager 호출
						
						Logger.i("NniVirtualConnectionLayer.process() " + String.format("virtual conn layer retry count = %d", connectRetryConut));
						
						NNINetworkController.getInstance().setRetryConnectAlarmManager();
						result = false;
					}else{
						// 재시도 초과
						connectRetryConut = 0;
						Logger.i("NniVirtualConnectionLayer.process() virtual conn layer refuse count over");
						NNINetworkController.getInstance().onRetryConnectOver();
						
						result = true; // 마무리는 해준다.
					}
				} else {
					// Compares the controller's own mLookupRetryCount, not this class's
					// lookupRetryCount. The restart fires only when that value equals 7 exactly.
					if(NNINetworkController.getInstance().mLookupRetryCount.get() == MAX_LOOKUP_RETRY_COUNT){
						Logger.i("NNIVirtualConnectionLayer.process() virtual conn layer refuse lookup retry count over");
						NNINetworkController.getInstance().restartService();						
					}
					result = false;
				}
				break;

			case 2:
				
				NNINetworkController m = NNINetworkController.getInstance();
				// The count is checked before it is incremented. Counts 0, 1 and 2 schedule a
				// retry. A count of 3 or more reports that retries are over, and the count is not
				// reset here.
				if(waitingConnectConut >= MAX_RETRY_COUNT){
					Logger.i("NniVirtualConnectionLayer.process(): waitingConnectConut retry over");
					m.onRetryConnectOver();
				}else{	
					waitingConnectConut++;
					NNINetworkController.getInstance().setRetryConnectAlarmManager();
					Logger.i("NniVirtualConnectionLayer.process() retry Count : " + waitingConnectConut);
				}
				
				// Example: waitingConnectConut is 1 and connectRetryConut is 2. The branch above
				// raises waiting to 2, and this step adds 2 to make 4, so the next status-2 call
				// reports that retries are over.
				if (connectRetryConut > 0){
					waitingConnectConut += connectRetryConut;
					result = false;
				} 
				break;
				
			case 0:
			case 5:
				result = false;
				break;
				
			case 8:
				Logger.i("NNIVirtualConnectionLayer.process() lookup retry Count : " + lookupRetryCount);
				lookupRetryCount++;
				
				
				// The count is incremented before the comparison, so the eighth status-8 call
				// (count 8) is the first to call onLookupRetryConnectOver. Every later call does
				// the same until resetLookupRetryCount() runs.
				if(lookupRetryCount > MAX_LOOKUP_RETRY_COUNT){
					Logger.i("NNIVirtualConnectionLayer.process(): lookupRetryCount retry over");
					NNINetworkController.getInstance().onLookupRetryConnectOver();
				}
				
				break;
				
		}
		return result;
	}
}
