/*
 * Runs the manager's download on a background thread, showing a notification before it and
 * completing the notification after it. The outcome goes to the parent handler as
 * MSG_DOWNLOAD_COMPLETE, with arg1 holding StartDownload's result.
 */
package com.milevo.SKPLANET;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

public class DownloadTask extends AsyncTask<Integer, Integer, Void> {
	
	Context context;
	DownloadManager mDownloadManager;
	Handler mParentHandler;
	public static Context mContext;
		
	private NotificationHelper mNotificationHelper;
	
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	
	public DownloadTask(Context context,  DownloadManager downloadManager, Handler parentHandler, String appName) {
		this.context = context;
        mNotificationHelper = new NotificationHelper(context, appName);
        
		mDownloadManager = downloadManager;
		mParentHandler = parentHandler;				
	}


	/**
	 * Calls onProgressUpdate directly rather than publishProgress, so the notification update runs
	 * on the caller's thread.
	 */
	public void setProgress(int nProgress)
	{
		 this.onProgressUpdate(nProgress);
	}
    
	@Override
	protected void onPreExecute() {
		 mNotificationHelper.createNotification();
	}

	@Override
	protected Void doInBackground(Integer... params) {		
		
		int nResult = mDownloadManager.StartDownload();
		if ( nResult > 0 )
		 	mDownloadManager.DownloadComplete();
		 
		// Sent whether or not the download succeeded; arg1 is 1 on success and 0 otherwise, and
		// the manifest is renamed only on success.
		Message msg = Message.obtain(mParentHandler, Greeny.MSG_DOWNLOAD_COMPLETE, nResult, 0);
		mParentHandler.sendMessage(msg);
		
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mNotificationHelper.progressUpdate(values[0]);
	}
	
    @Override
	protected void onPostExecute(Void result) {
    	mNotificationHelper.completed();
    }    

}
