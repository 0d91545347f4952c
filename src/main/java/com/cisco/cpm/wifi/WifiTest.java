package com.cisco.cpm.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cisco.cpm.util.SPWLog;

import java.util.List;

/**
 * Thread that logs the device's saved Wi-Fi networks, adds one entry, then logs the saved list
 * again. start() runs this work off the caller's thread.
 */
public class WifiTest extends Thread
{
WifiManager wifiMgr ;
    public WifiTest(WifiManager wifiMgr) {
          this.wifiMgr=wifiMgr;
    }

    @Override
    public void run() {

         SPWLog.getLogger().i("Wifi call start" );
         Log.i("SPW", "Is Wifi Enabled="+ wifiMgr.isWifiEnabled());
         // This listing is taken before addNetwork so it can be compared with the listing taken
         // afterwards.
         List<WifiConfiguration> oldwifiLists=wifiMgr.getConfiguredNetworks();
         WifiConfiguration wifiConfiguration=null;
          for( int k=0;k<oldwifiLists.size();k++)
          {
             wifiConfiguration = oldwifiLists.get(k);
              SPWLog.getLogger().i("Wifi ID = " + wifiConfiguration.SSID);
          }
        // The numbered "start" messages mark how far run() got.
        SPWLog.getLogger().i("Wifi call start1" );

            WifiConfiguration wifi = new WifiConfiguration();
            wifi.SSID = "blizzard";
            wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
            wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            // auth algorithm index 3
            wifi.allowedAuthAlgorithms.set(3);
        SPWLog.getLogger().i("Wifi call start1a" );

           WifiManager wifiManager = wifiMgr;
           wifiManager.addNetwork(wifi);
             SPWLog.getLogger().i("Wifi call start2" );


        List<WifiConfiguration> newwifiList=wifiMgr.getConfiguredNetworks();
              WifiConfiguration newwifiConfiguration;
              for( int k=0;k<newwifiList.size();k++)
              {
                   newwifiConfiguration = newwifiList.get(k);
                  SPWLog.getLogger().i("New Wifi ID = " + newwifiConfiguration.BSSID);
              }


    }
}
