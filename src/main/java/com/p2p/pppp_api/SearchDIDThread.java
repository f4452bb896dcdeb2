/*
 * Runs a repeated LAN search on its own thread, calling SearchDID.searchLAN with the configured
 * retry count and interval in a loop and handing each non-empty result list to the listener's
 * onFoundDID. The loop ends when stopThread(true) is called or when the time since run started
 * passes the timeout, and onStop is reported on either path. run reads the listener and settings
 * on every pass, so changes made while it runs apply to the next pass.
 */
package com.p2p.pppp_api;

import android.util.Log;

import java.util.LinkedList;

public class SearchDIDThread
	extends	Thread
{
	public	boolean	DEBUG = false;
	public String TAG = SearchDIDThread.class.getSimpleName() + "." + Integer.toHexString(hashCode());

	private boolean isStop = false;
	private OnFeedbackListener listener = null;	// onFoundDID(LinkedList<SearchLAN_Result> result);
	/**
	 * Defaults are 20 retries, an interval of 20 and a 5000 ms overall timeout.
	 */
	private int iRetry = 20;
	private int iInterval = 20;
	private int iTimeout = 5000;
	
	public interface OnFeedbackListener {
		public void onFoundDID(LinkedList<SearchLAN_Result> result);
		public void onStop();
	}
	public void setListener(SearchDIDThread.OnFeedbackListener cb) {
		if (cb != null && !(cb instanceof OnFeedbackListener)) {
			Log.w(TAG,  "setListener(): Invalid instance! " + cb);
		} else {
			this.listener = cb;
		}
	}
	
	public void setSearchTime(int iRetry, int iInterval, int iTimeout) {
		if (DEBUG) {
			Log.d(TAG, "setSearchTime(" + iRetry + ", " + iInterval + ", " + iTimeout + "):");
		}
		this.iRetry = iRetry;
		this.iInterval = iInterval;
		this.iTimeout = iTimeout;	
	}
	
	public synchronized void stopThread(boolean stop) {
		if (DEBUG) {
			Log.d(TAG,  "stopThread(): " + stop);
		}
		isStop = stop;
	}
	public boolean isStop() {
		return isStop;
	}
	
	@Override
	public void run() 
	{
		long startTime = System.currentTimeMillis();
		while (isStop == false) {
			LinkedList<SearchLAN_Result> list = SearchDID.searchLAN(iRetry, iInterval);
			if (list != null && list.size() > 0) {
				if (listener instanceof OnFeedbackListener) {
					listener.onFoundDID(list);
				}
			}
			// The timeout is checked only after a search pass returns, so a run can go past
			// iTimeout by up to one pass; with 5000, a pass ending at 5100 ms stops the loop here.
			if ((System.currentTimeMillis() - startTime) > iTimeout) {
				if (DEBUG) {
					Log.d(TAG,  "run(): takes " + (System.currentTimeMillis() - startTime) + " to stop!");
				}
				// Setting the flag makes isStop() report true after a timeout as well as after
				// stopThread.
				isStop = true;
				break;
			}
		}
		
		// Reached on both exit paths, so the listener gets onStop whether the thread was stopped
		// or timed out.
		if (listener instanceof OnFeedbackListener) {
			listener.onStop();
		}
	}
}
