/*
 * Runs on its own thread to log the SSIDs of the configured Wi-Fi networks, add a network named
 * blizzard with three authentication bits set, and log the configured SSIDs again so the log shows
 * the list before and after the add.
 */
package com.cisco.cpm.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cisco.cpm.util.SPWLog;

import java.util.List;

public class WifiTest extends Thread
{
WifiManager wifiMgr ;
    /**
     * The manager must not be null, because run uses it without a check.
     */
    public WifiTest(WifiManager wifiMgr) {
          this.wifiMgr=wifiMgr;
    }

    @Override
    public void run() {

         SPWLog.getLogger().i("Wifi call start" );
         Log.i("SPW", "Is Wifi Enabled="+ wifiMgr.isWifiEnabled());
         List<WifiConfiguration> oldwifiLists=wifiMgr.getConfiguredNetworks();
         WifiConfiguration wifiConfiguration=null;
          // The list is null while Wi-Fi is disabled.
          for( int k=0;oldwifiLists!=null && k<oldwifiLists.size();k++)
          {
             wifiConfiguration = oldwifiLists.get(k);
              SPWLog.getLogger().i("Wifi ID = " + wifiConfiguration.SSID);
          }
        SPWLog.getLogger().i("Wifi call start1" );

            WifiConfiguration wifi = new WifiConfiguration();
            // The network name goes in quotes; unquoted it is read as hex.
            wifi.SSID = "\"blizzard\"";
            // allowedAuthAlgorithms is a BitSet, so each set call adds one more allowed algorithm
            // and none replaces another.
            wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
            wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            // auth algorithm index 3
            wifi.allowedAuthAlgorithms.set(3);
        SPWLog.getLogger().i("Wifi call start1a" );

           // addNetwork returns -1 on failure. The run still goes on to list the networks again
           // either way.
           if (wifiMgr.addNetwork(wifi) == -1)
               SPWLog.getLogger().e("Wifi add network failed");
             SPWLog.getLogger().i("Wifi call start2" );


        // If the add succeeded, blizzard should appear as an extra SSID in this second pass.
        List<WifiConfiguration> newwifiList=wifiMgr.getConfiguredNetworks();
              WifiConfiguration newwifiConfiguration;
              for( int k=0;newwifiList!=null && k<newwifiList.size();k++)
              {
                   newwifiConfiguration = newwifiList.get(k);
                  SPWLog.getLogger().i("New Wifi ID = " + newwifiConfiguration.SSID);
              }


    }
}
