package com.cisco.cpm.spw;

import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWDatabaseHandler;
import com.cisco.cpm.util.SPWLog;
import com.cisco.cpm.util.SPWUIStatusUpdater;
import com.cisco.cpm.util.WifiConfiguratorUitility43;

import java.util.List;

//This Class shall be used to handle the events coming from the ISEDiscovery Task
public class SPWActivityHandler extends Handler {
	String iseServer = "";	
	String isePort;
	
	String macAddress = "";
	String sessionId = "";	
	AsynchTaskParameter parameter = null;
	String spwProfileXML = "";
	boolean stateMachineTerminate = false;
	boolean sslErrorOccurredOnEnroll = false;
	
	boolean machineStart = false;
	

	/**
	 * Must be called before any message arrives, because handleMessage dereferences parameter in
	 * every path.
	 */
	public void setAsynchTaskParameter(AsynchTaskParameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * Drives the provisioning flow: each message names the state just reached, and this starts the
	 * step that follows it. Most branches start an async task whose result comes back here as a
	 * later state, so the order of states is set by these cases.
	 */
	@Override
	public void handleMessage(final Message message) {
		
		Bundle bunde = message.getData();
		
		// ENUMSTATE must be present and match a constant name exactly; otherwise valueOf throws
		// and the message is not handled.
		SPWConstants.STATEENUM enumSPWState = SPWConstants.STATEENUM.valueOf(bunde.getString("ENUMSTATE"));
		
		//Update the COPA/SPW Flows UI
		final SPWConstants.STATEENUM lastState = enumSPWState;
		// Posted to the UI thread so the flow display updates whatever looper this handler runs
		// on.
		this.parameter.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				parameter.getMainActivity().updateFlowSteps(lastState);
			}
		});
		
		//When set, enrollment or profile settings are started after the switch
		boolean continueProfileFlow = false;
		
		switch (enumSPWState) {
				case START: 
					{	
						SPWLog.getLogger().i("Starting Discovery");
						new ISEDiscoveryAsynchTask().execute(parameter);
					}
					break;
				
				case ASK_CERT_PERMISSION: 
					{					
						String previousState = bunde.getString("PREVSTATE");
						
						// Only a previous state of PROFILE_DOWNLOADED, compared ignoring case,
						// marks the SSL error as happening during enrollment; a missing PREVSTATE
						// leaves the flag unchanged.
						if(previousState != null && previousState.equalsIgnoreCase(SPWConstants.STATEENUM.PROFILE_DOWNLOADED.toString())) {
							//set the flag to indicate that SSL Error happened during Cert Enroll
							this.sslErrorOccurredOnEnroll = true;
						}
						
						parameter.getMainActivity().askPermissionToTrustSSLCert();				
					}
					break;				
					
				case RESUME_AFTER_CERT_PERMISSION: 
					{
						// The flag chooses what is repeated once the certificate is trusted:
						// enrollment, or otherwise the profile download.
						if(this.sslErrorOccurredOnEnroll == true) {
							//If SSLError happened do perform Enroll Part again
							parameter.setMacAddress(parameter.getSPWWifiConfig().getMAC());
							// Restarting the iteration makes enrollment begin again from the first
							// certificate entry.
							parameter.getSPWWifiConfig().startCertInfoIteration();
							new ISEEnrollmentAsynchTask().execute(parameter);
						} else {								
							//If SSLError occurred during ProfileDownload then download the profile again
							new ISEDownloadProfileAsynchTask().execute(parameter);
						}
					}
					break;

				case DISCOVERY_DONE:
					{	
						// Also kept in fields so later states such as
						// RESUME_AFTER_ISEHOST_APPROVED can log the server and session.
						iseServer = bunde.getString("ISESERVERKEY");
						isePort = bunde.getString("ISEPORTKEY");					
						sessionId = bunde.getString("ISESESSIONKEY");
						macAddress = bunde.getString("MACKEY");
						
						parameter.setSessionId(sessionId);
						parameter.setISEServer(iseServer);
						parameter.setISEPort(isePort);
						parameter.setMacAddress(macAddress);
						
						new ISEDownloadProfileAsynchTask().execute(parameter);
					}
					break;
					
				case RESUME_AFTER_ISEHOST_APPROVED: {
						SPWLog.getLogger().i("Server:Key="+iseServer+":"+ sessionId);
						new ISEDownloadProfileAsynchTask().execute(parameter);
					}
					break;
					
				case PASSWORD_ENTERED: 
					// Only sets the flag; the block after the switch picks enrollment or profile
					// settings.
					continueProfileFlow = true;
					break;
					
				case PROFILE_DOWNLOADED:
						// Prompts only when a password is needed and SCEP is not used; every other
						// case goes straight to enrollment.
						if(this.parameter.getSPWWifiConfig().needPassword() && !this.parameter.getSPWWifiConfig().useSCEPEnrollment()){
							// Password has to be taken from the user - EST Flow
							SPWLog.getLogger().i("Password Prompt needed for EST Flow");
							new PEAPPasswordDialogAsychTask().execute(this.parameter);					
						} else {					
							// No need to prompt for the password - SCEP Flow or the supplicant is not PEAP
							SPWLog.getLogger().i("Password Prompt not needed for SCEP Flow");
							parameter.setMacAddress(parameter.getSPWWifiConfig().getMAC());
							parameter.getSPWWifiConfig().startCertInfoIteration();
							new ISEEnrollmentAsynchTask().execute(parameter);
						}
					
					break;
					
				case SCEP_DONE:
					//save the key pair to the store
					this.parameter.getMainActivity().saveKeyPairToStore();
					break;
					
				case KEY_PAIR_SAVED:
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						SPWLog.getLogger().i("Key Pair Saved Start...");
						this.parameter.getMainActivity().startImportingUserCert();					
						SPWLog.getLogger().i("Key Pair Saved End...");
					} else {
						try{
							SPWLog.getLogger().i("Key Pair Saved Start for Android 10 or Above version device ...");
							this.parameter.getMainActivity().startImportingUserCertByKeyStore();
							SPWLog.getLogger().i("Key Pair Saved End for Android 10 or Above version device...");
						} catch (Exception e){
							e.printStackTrace();
						}
					}
					break;
					
				case USER_CERT_DOWLOADED: 
					{
							// Each downloaded user certificate advances to the next entry and
							// enrolls again; once none remain, the CA certificate is saved.
							if(this.parameter.getSPWWifiConfig().moveToNextCertInfo()){
								new ISEEnrollmentAsynchTask().execute(this.parameter);
							} else {	
								new ISECACertSavingAsynchTask().execute(this.parameter);							
							}
					}
					break;
					
				case CA_CERT_DOWNLOADED:
					this.parameter.getMainActivity().startImportingCACert();
					break;				
			
				case CERTS_IMPORTED:
					SPWLog.getLogger().i("Certs imported");
					parameter.getSPWWifiConfig().startConnectionSettingIteration();
					new ISEProfileSettingsAsynchTask().execute(this.parameter);
					break;
					
				case USER_INSTRUCTION_DISPLAYED:
					SPWLog.getLogger().i("Current State is USER_INSTRUCTION_DISPLAYED");
					parameter.getSPWWifiConfig().startConnectionSettingIteration();
					new ISEProfileSettingsAsynchTask().execute(this.parameter);
					break;
					
				case PROFILE_APPLIED:
					// Each setting is applied in turn. After the last one, the iteration is reset
					// so the SSID below comes from the first setting.
					if(this.parameter.getSPWWifiConfig().moveToNextConnectionSetting()){
						new ISEProfileSettingsAsynchTask().execute(this.parameter);
					} else {
						this.parameter.getSPWWifiConfig().startConnectionSettingIteration();
						String SSIDFound = this.parameter.getSPWWifiConfig().getCurrentConnectionSetting().getSSID();
						
						//Sometimes the wifi connection might take time. Also updating the network profile may take some time	
						try {
							//before trying to establish connection wait for two seconds and then start the WifiReceiver
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// The receiver is given this handler and DONE, and checks the connection
						// against this SSID.
						WifiStateBroadcastReceiver wifiStateChangeBroadcastReceiver = new WifiStateBroadcastReceiver(this.parameter.getMainActivity(), this, SPWConstants.STATEENUM.DONE, SSIDFound);
						this.parameter.getMainActivity().registerReceiver(wifiStateChangeBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
					}
					break;
					
				case DONE:
					{
					//Verify that the required SSID is connected
					final WifiManager wifiMgr = this.parameter.getWifiMgr();
					String SSIDFound = this.parameter.getSPWWifiConfig().getCurrentConnectionSetting().getSSID();					
					WifiInfo connInfo = wifiMgr.getConnectionInfo();
					SPWLog.getLogger().i("SSID connected"+connInfo.getSSID());
					final AndroidActivity activity = this.parameter.getMainActivity();
					final String connectedStr = activity.getString(R.string.connected); //"Connected";
					final String connectedStr2 = activity.getString(R.string.connected_str2);
					boolean unableToDetect = false;
					boolean gpsPermissionEnabled = false;
					// Non-empty scan results are taken as a sign that location access is granted.
					List<ScanResult> scanResultList = wifiMgr.getScanResults();							
					if ((scanResultList != null) && (scanResultList.size() > 0)) {
						gpsPermissionEnabled = true; //User might have enabled the App Level GPS Permission for the App
						SPWLog.getLogger().i("Checks happened:"+"User enabled the App Level GPS Permission for the App");
					} else {
						gpsPermissionEnabled = false; //User might not have enabled the App Level GPS Permission for the App
					}

					// WifiInfo may return the SSID wrapped in quotes, so both forms are compared. A null
					// SSID counts as connected.
					if (connInfo.getSSID() == null || connInfo.getSSID().equals("\"" + SSIDFound + "\"") || connInfo.getSSID().equals(SSIDFound)) {
						//Move to the User Level Alert for the Connected SSID
						Toast.makeText(activity, connectedStr+" "+ SSIDFound, Toast.LENGTH_LONG).show();
						
						new Thread(){
							public void run(){
								try{
								WifiConfiguratorUitility43 wifiConfigUtil = new WifiConfiguratorUitility43(parameter);		
								SPWLog.getLogger().i("Before sendWifiProvisonedNotification");
								wifiConfigUtil.sendWifiProvisonedNotification();
								} catch(Exception e){
									
								}
							}  
						}.start();
					} else {
						SPWLog.getLogger().i("gpsPermissionEnabled:"+gpsPermissionEnabled);
						// Only reached with a non-null SSID. The unknown marker counts as
						// undetectable only on Android O and above when no scan results were
						// returned.
						if (connInfo.getSSID().equals("<unknown ssid>")) {
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
								//Do nothing. Resolution is only for 'OREO' OS build
							} else if (!gpsPermissionEnabled) {
								unableToDetect = true; 		 //User might not have permitted this app to access the location or the location service is not on
								SPWLog.getLogger().i("User might not have permitted this app to access the location or the location service is not on");
							}
						}
					}

					if (!unableToDetect) {
						SPWLog.getLogger().i("connectedStr:"+connectedStr);
						activity.runOnUiThread(new SPWUIStatusUpdater(this.parameter.getMainActivity(),connectedStr+" "+SSIDFound+" "+ connectedStr2));
					} else {
						final String detectedStr = activity.getString(R.string.unable_to_detect);
						SPWLog.getLogger().i("detectedStr:"+detectedStr+", connectedStr:"+connectedStr);
						activity.runOnUiThread(new SPWUIStatusUpdater(this.parameter.getMainActivity(), detectedStr));
					}

					// Once the flow reaches DONE, the stored configuration is removed from the
					// database.
					SPWDatabaseHandler dbHanddler = new SPWDatabaseHandler(this.parameter.getMainActivity());
					dbHanddler.deleteOject(this.parameter.getSPWWifiConfig());				
					}
					break; //break the switch case
					
				case USER_CANCELLED:
					break;
					
				case EXCEPTION:
					{
						String errorMessage = bunde.getString("ERRORCODE_KEY");
						this.parameter.getMainActivity().runOnUiThread(new SPWUIStatusUpdater(this.parameter.getMainActivity(), errorMessage));						
					}
					break;				
				case RETRY_UNLOCK:{
					// Set before the unlock attempt so the activity knows to resume the flow
					// afterwards.
					parameter.getMainActivity().isResumeUnlock = true;
					this.parameter.getMainActivity().tryKeyStoreUnlcok();
					break;
				}
				case RETRY_AFTER_DEL_WIFI:
					{
						AndroidActivity activity = parameter.getMainActivity();
						SPWLog.getLogger().i("Retry after delete wifi");
						String SSIDFound = this.parameter.getSPWWifiConfig().getCurrentConnectionSetting().getSSID();
						String needToDeleteWifi = activity.getString(R.string.need_to_delete_wifi);
						//Android 9 and above use a different message
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
							//Android 9.0 (Pie)			
							needToDeleteWifi = activity.getString(R.string.need_to_delete_wifi_android9);
						}
						// Below Android 10 a long toast is shown once as well; on every release the
						// same text repeats while the Wi-Fi settings are open.
						String toastText = "\'"+ SSIDFound+ "\'"+" - "+needToDeleteWifi;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
							Toast.makeText(this.parameter.getMainActivity(), toastText  , Toast.LENGTH_LONG).show();
						}
						activity.setToastMessage(Toast.makeText(activity, toastText, Toast.LENGTH_SHORT));

						SPWLog.getLogger().i("Resuming after delete wifi");
						activity.isResumeAfterDelWiFi = true;
						this.parameter.getMainActivity().tryDelWiFiNetwork();						
					}
					break;
				
				default: {					
					SPWLog.getLogger().i("ISE Server default actvitity");
				}
		}
		
		// Profiles with TLS enroll certificates first; the rest go straight to applying connection
		// settings.
		if (continueProfileFlow) {
			if(this.parameter.getSPWWifiConfig().hasTLS()) {						
				parameter.setMacAddress(parameter.getSPWWifiConfig().getMAC());
				parameter.getSPWWifiConfig().startCertInfoIteration();							
				new ISEEnrollmentAsynchTask().execute(parameter);
			}
			else {
				parameter.getSPWWifiConfig().startConnectionSettingIteration();
				new ISEProfileSettingsAsynchTask().execute(parameter);
			}
		}
		
		message.recycle();
	}	
}
