package com.cisco.cpm.util;

import com.cisco.cpm.spw.AndroidActivity;

/**
 * Shows a status text on the activity's screen; posted with runOnUiThread.
 */
public class SPWUIStatusUpdater implements Runnable {
	private final AndroidActivity activity;
	private final String msg;

	public SPWUIStatusUpdater(AndroidActivity activity, String msg) {
		this.activity = activity;
		this.msg = msg;
	}

	public void run() {
		activity.updateMsgText(msg);
	}
}
