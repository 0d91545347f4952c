package com.cisco.cpm.spw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;
import com.cisco.cpm.util.SPWUIStatusUpdater;

import java.util.Timer;
import java.util.TimerTask;

public class WifiStateBroadcastReceiver extends BroadcastReceiver {

	AndroidActivity activity = null;
	STATEENUM state;
	String ssid = null;
	Timer timer = new Timer();
	Handler handler = null;
	public WifiStateBroadcastReceiver(AndroidActivity activity, 
			Handler activityHandler, STATEENUM requestStatus){
		this (activity, activityHandler, requestStatus, null);
	}

	public WifiStateBroadcastReceiver(AndroidActivity activity, 
			Handler activityHandler, STATEENUM requestStatus, String ssid) {
		super();
		this.activity = activity;
		this.state = requestStatus;
		this.ssid = ssid;
		handler = activity.getActivityHandler();
		// if registered to handle the DONE state, start a 2 minute timer
		// that reports a failure to connect
		if(requestStatus == STATEENUM.DONE){

			// Runs on the Timer thread after 120000 ms (two minutes), hence runOnUiThread for the
			// status text. If ssid is null, the word "null" is appended to the message.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					timer.cancel();
					// Exceptions are swallowed, including the one unregisterReceiver throws when
					// the receiver was already removed after connecting.
					try {
						activity.unregisterReceiver(WifiStateBroadcastReceiver.this);
						String msg = activity.getString(R.string.unable_to_connect);
						SPWLog.getLogger().i("WifiStateBroadcastReceiver: done state");
						activity.runOnUiThread(new SPWUIStatusUpdater(activity, msg+ssid));
					} catch (Exception e) {
					}
				}
			}, 120000);
		}

	}



	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {


		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String action = intent.getAction();
		// We are looking for broadcasted message from WIFI. So we are looking for NETWORK_STATE_CHANGED_ACTION

		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) )
		{
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO); 

			if ( info.getState() == NetworkInfo.State.CONNECTED  )
			{ 
				// Unregistering on the first CONNECTED event reports each transition once, even if
				// more broadcasts follow.
				activity.unregisterReceiver(this);

				// inform handler that we are connected to WiFi so that the state machine
				// can move to next state.
				if(state != null ){
					if(state.equals(STATEENUM.WIFI_REASSOCIATED)){
						Message msgObj = Message.obtain();
						// The state goes out both as the ordinal in what and by name in the
						// bundle, so reordering STATEENUM changes the what value receivers see.
						msgObj.what = STATEENUM.WIFI_REASSOCIATED.ordinal();
						Bundle b = new Bundle();
						b.putString("ENUMSTATE", STATEENUM.WIFI_REASSOCIATED.toString());
						msgObj.setData(b);
						// dispatchMessage runs the handler synchronously on this thread rather
						// than queuing the message.
						handler.dispatchMessage(msgObj);
					}else if(state.equals(STATEENUM.DONE)){

						// Stops the two-minute failure report from firing after success. It does
						// not interrupt a run already in progress.
						timer.cancel();
						try {
							// Delays the DONE report by one second on the thread delivering the
							// broadcast.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						// inform handler that we are connected to WiFi so that the state machine
						// can move to next state.
						Message msgObj = Message.obtain();
						msgObj.what = STATEENUM.DONE.ordinal();
						Bundle b = new Bundle();
						b.putString("ENUMSTATE", STATEENUM.DONE.toString());
						msgObj.setData(b);
						handler.dispatchMessage(msgObj);    			    	
					}
				}
				SPWLog.getLogger().i("wifi.getConnectionInfo().getSSID():"+(wifi.getConnectionInfo()).getSSID() 
						+ ", ssid:"+ssid);

			}

			SPWLog.getLogger().i("Network State " +info.getState() + " wifi state :"+(wifi.getConnectionInfo()).getSupplicantState() + " SPW state :"+ state);

		}
	}

}
