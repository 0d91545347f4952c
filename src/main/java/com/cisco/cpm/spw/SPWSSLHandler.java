/*
 * Handler subclass whose message callback has an empty body, so each message it receives is
 * dropped.
 */
package com.cisco.cpm.spw;

import android.os.Handler;
import android.os.Message;

public class SPWSSLHandler extends Handler {
    
	@Override
	public void handleMessage(Message message) {
	}
	
}
