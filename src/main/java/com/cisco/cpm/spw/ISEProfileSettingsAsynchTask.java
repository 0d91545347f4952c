/*
 * Applies the Wi-Fi profile in the background through WifiConfiguratorUitility43.setConfig, then
 * reports the outcome to the state machine handler. Success becomes PROFILE_APPLIED. On failure,
 * retry flags on the config are checked in a fixed order before falling back to a generic
 * exception state.
 */
package com.cisco.cpm.spw;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;
import com.cisco.cpm.util.WifiConfiguratorUitility43;

public class ISEProfileSettingsAsynchTask extends AsyncTask<AsynchTaskParameter, Void, Boolean>
{
    /**
     * Set in doInBackground and read in onPostExecute for the handler and activity.
     */
    AsynchTaskParameter[] params = null;
    SPWProfileObject profileObject = new SPWProfileObject();
    Boolean conditionSignal = false;
    /**
     * Replaced with the parameter's config in doInBackground; onPostExecute reads the retry flags
     * from that same object after setConfig has run.
     */
    SPWWifiConfig config = new SPWWifiConfig();

    @Override
    protected Boolean doInBackground(AsynchTaskParameter... params)
    {
        this.params = params;
        config = params[0].getSPWWifiConfig();
        boolean ok = false;
        try
        {
            WifiConfiguratorUitility43 wifiConfUtil = new WifiConfiguratorUitility43(
                    params[0]);

            ok = wifiConfUtil.setConfig();

        }
        catch (Exception e)
        {
            SPWLog.getLogger().e("ProfileSettingsAsynchTask",e);
            SPWLog.getLogger().e(e.getMessage());
            // An exception is reported the same way as a false result from setConfig, so it still
            // goes through the retry checks.
            return Boolean.FALSE;
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        Message msg = params[0].handler.obtainMessage();
        Bundle b = new Bundle();
        if (result)
        {
            b.putString("ENUMSTATE", STATEENUM.PROFILE_APPLIED.toString());
            msg.what = STATEENUM.PROFILE_APPLIED.ordinal();
        }
        else
        {
        	// The retry-after-deleting-Wi-Fi flag is checked first and wins if both flags are set;
        	// the unable_to_apply_pro error is shown only when neither is set.
        	if(config.getCurrentConnectionSetting().getRetryAfterDeletingWiFiConf()){
        		b.putString("ENUMSTATE", STATEENUM.RETRY_AFTER_DEL_WIFI.toString());
            	msg.what = STATEENUM.RETRY_AFTER_DEL_WIFI.ordinal();
        	}else if(config.getretryUnlock()){
        		b.putString("ENUMSTATE", STATEENUM.RETRY_UNLOCK.toString());
             	msg.what = STATEENUM.RETRY_UNLOCK.ordinal();
        	}else
        	{
        		b.putString("ENUMSTATE", STATEENUM.EXCEPTION.toString());
        		b.putString("ERRORCODE_KEY",
        				params[0].getMainActivity().getString(R.string.unable_to_apply_pro));
        		msg.what = STATEENUM.EXCEPTION.ordinal();
        	}
        }
        msg.setData(b);
        // Dispatched synchronously on the UI thread rather than queued.
        params[0].handler.dispatchMessage(msg);
    }

}
