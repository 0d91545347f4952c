/*
 * Builds an 802.1X enterprise Wi-Fi profile on Android and applies it, can force the current
 * network to reconnect, and can report a "Provisioned" status to a server. The one-argument
 * constructor looks up, once, the WifiConfiguration fields and the EnterpriseField setValue method
 * through reflection. setConfig then fills a new WifiConfiguration through the setter helpers,
 * each of which reads one EnterpriseField object off the configuration and invokes setValue on it.
 * It then replaces any saved network with the same SSID, saves the profile and enables it.
 * setConfig, reconnect and sendWifiProvisonedNotification all read the AsynchTaskParameter given
 * to that constructor; the no-argument constructor leaves both it and the reflection handles null.
 */
package com.cisco.cpm.util;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cisco.cpm.spw.AsynchTaskParameter;
import com.cisco.cpm.spw.SPWWifiConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class WifiConfiguratorUtility {
	/**
	 * The value and setValue methods of the EnterpriseField class; both stay null when the
	 * platform has no such class.
	 */
	Method wcefValue = null;
	Method wcefSetValue = null;
	Class wifiEnterpriseClass = null;
	Activity activity = null;
	/**
	 * Public WifiConfiguration fields matched by name in setFieldNames; each stays null when the
	 * running platform lacks that field.
	 */
	Field wcefCaCert = null;
	Field wcefClientCert = null;
	Field wcefEap = null;
	Field wcefIdentity = null;
	Field wcefPassword = null;
	Field wcefPhase2 = null;
	Field wcefPrivateKey = null;
	/**
	 * key_id, engine and engine_id are used only by setPrivateKey, when there is no private_key
	 * field.
	 */
	Field wcefkeyId = null;
	Field wcefEngine = null;
	Field wcefEngineId = null;
	/**
	 * Holds the configuration's LinkProperties field; setWifiProxySettings does nothing while this
	 * is null.
	 */
	Field wcefLinkProperties=null;

	/**
	 * Resolves the reflection handles here, so the setters work only on instances built with this
	 * constructor.
	 */
	public WifiConfiguratorUtility(AsynchTaskParameter param) {
		parameter = param;
		setFieldNames();
	}

	/**
	 * Matched exactly, case included, against trimmed public field names.
	 */
	private static final String EAP = "eap";
	private static final String CA_CERT = "ca_cert";
	private static final String CLIENT_CERT = "client_cert";
	private static final String IDENTITY = "identity";
	private static final String PASSWORD = "password";
	private static final String PHASE2 = "phase2";
	private static final String PRIVATE_KEY = "private_key";
	/**
	 * Binary name with '$' for the nested class, which is the form Class.getName returns.
	 */
	private static final String ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";

	AsynchTaskParameter parameter = null;

	/**
	 * Skips setFieldNames, so every reflection handle stays null and the setters cannot be used on
	 * this instance.
	 */
	public WifiConfiguratorUtility() {
		parameter = null;
	}
	
	/**
	 * Disables the current network id and re-enables it with disableOthers set to true, which
	 * makes the device associate again with the same network.
	 */
	public void reconnect() {
		WifiManager wifiManager = parameter.getWifiMgr();
		if (wifiManager.getConnectionInfo() != null) {
			int netId = wifiManager.getConnectionInfo().getNetworkId();
			SPWLog.getLogger().i("Connected to network :" + netId);
			boolean isWiFiDisabled = wifiManager.disableNetwork(netId);
			SPWLog.getLogger().i("Disabled the network :" + isWiFiDisabled);
			boolean isWiFiEnabled = wifiManager.enableNetwork(netId, true);
			SPWLog.getLogger().i("Enabled the network :" + isWiFiEnabled);
		}
	}
	
	
	/**
	 * Returns false if saving fails, enabling fails, Wi-Fi is off, or anything in the try block
	 * throws; otherwise returns true. The saved-network scan runs before the try, so its
	 * exceptions reach the caller.
	 */
	@SuppressWarnings("deprecation")
	public boolean setConfig() throws Exception {

		boolean isPresent = false;
		int netId = 0;
		SPWWifiConfig config = parameter.getSPWWifiConfig();
		WifiConfiguration wc = new WifiConfiguration();

		List<WifiConfiguration> configList = parameter
				.getWifiMgr().getConfiguredNetworks();
		// Saved SSIDs carry surrounding quotes, so the target is quoted before an case-insensitive
		// compare; for example Corp is compared as "Corp". The first match is taken.
		for (int i = 0, len = configList.size(); i < len; i++) {
			WifiConfiguration conf = configList.get(i);

			if (conf
					.SSID
					.equalsIgnoreCase("\""
							+ config.getCurrentConnectionSetting().getSSID()
							+ "\"")) {
				netId = conf.networkId;
				isPresent = true;
				break;
			}
		}
		try {

			// The quotes mark the SSID as a plain string, not a hex value.
			wc.SSID = "\"".concat(config.getCurrentConnectionSetting().getSSID())
					.concat("\"");
			wc.status = WifiConfiguration.Status.ENABLED;
			// Makes the supplicant probe for the SSID even when the network does not broadcast it.
			wc.hiddenSSID = true;
			wc.priority = 1;
			wc.allowedKeyManagement.clear();

			// Allow WPA & Usual Enterprise type networks
			wc.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_EAP);

			wc.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.IEEE8021X);

			// Each allowed set is cleared before the wanted bits are set, so no defaults stay
			// behind.
			wc.allowedAuthAlgorithms.clear();
			wc.allowedGroupCiphers.clear();
			wc.allowedPairwiseCiphers.clear();
			wc.allowedProtocols.clear();

			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP); // WPA2
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // WPA1
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); // WEP
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104); // WEP
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); // WPA2
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP); // WPA
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // WPA2
			wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // WPA

			if(config.getIdentity()!=null){
			 setIdentity(wc, config.getIdentity());
			 }
		
			// The template id becomes part of the keystore aliases below; if it is null, the TLS
			// branch throws on replaceAll and setConfig returns false.
			String certTemplateId=config.getCurrentConnectionSetting().getCertTemplateId();
			
			if(config.getCertInfo(certTemplateId)!=null && config.getCertInfo(certTemplateId).getCert()!=null)
			SPWLog.getLogger().i("Certificate Info: " + config.getCertInfo(certTemplateId).getCert().toString());
			if (config.getCurrentConnectionSetting().getOuterEAPMethod() != null) {
				setEapMethod(wc, config.getCurrentConnectionSetting().getOuterEAPMethod());
				if ((config.getCurrentConnectionSetting().getOuterEAPMethod())
						.equalsIgnoreCase("TLS"))
				{
					// Key and certificates are referenced from the keystore
					setPrivateKey(wc,
							("USRPKEY_"+config.getIdentityWithoutSpecialCharacters()).concat("_").concat(certTemplateId.replaceAll("[^A-Za-z0-9]", "")));
					setClientCert(wc,
							"keystore://USRCERT_"+config.getIdentityWithoutSpecialCharacters().
									concat("_").
									concat(certTemplateId.replaceAll("[^A-Za-z0-9]", "")));
					setCaCert(wc, "keystore://CACERT_iseca");
				} else if ((config.getCurrentConnectionSetting().getOuterEAPMethod())
						.equalsIgnoreCase("PEAP")) {
					setPassword(wc, config.getPassword());
				}
			}
			if(config.getCurrentConnectionSetting().getProxyAddress()!=null){
				setWifiProxySettings(wc,config.getCurrentConnectionSetting().getProxyAddress(),config.getCurrentConnectionSetting().getProxyPort());
			}else{
				SPWLog.getLogger().i("No proxy configuration available");
			}	
			int res=0;
			// Takes the current network down before the old profile is removed and the new one is
			// added.
			parameter.getWifiMgr().disableNetwork(parameter.getWifiMgr().getConnectionInfo().getNetworkId()); 
			// Removes the earlier profile with the same SSID, so the add below does not leave two
			// entries.
			if (isPresent) {
				parameter.getWifiMgr().removeNetwork(netId);
			}

			// res is the id of the new network and is passed straight to enableNetwork.
			res = parameter.getWifiMgr().addNetwork(wc);
			boolean isSaved = parameter.getWifiMgr().saveConfiguration();
			if (!isSaved) {
					SPWLog.getLogger().e("Save configuration of "+wc.SSID+" failed");
				return false;
			}
			// disableOthers is true, so the device tries to join only this network.
			boolean enabled = parameter.getWifiMgr().enableNetwork(res, true);
			if (!enabled) {
					SPWLog.getLogger().e("Enabling of ssid "+config.getCurrentConnectionSetting().getSSID()+" failed");
				return false;
			}
			// The last check only confirms that the Wi-Fi radio is on, not that a connection was
			// made.
			boolean updated = parameter.getWifiMgr().isWifiEnabled();
			if (!updated) {
				return false;
			}
			SPWLog.getLogger().i("Connecting to Wifi to String"+wc.toString());			
		} catch (Exception e) {
			SPWLog.getLogger().e("Exception applying config :" + e.getMessage());
			SPWLog.getLogger().e("Exception applying config :", e);
			return false;
		}
		return true;
	}

	/**
	 * Scans the public fields of WifiConfiguration, then its nested classes, then the
	 * EnterpriseField methods; any name that is not found leaves its handle null.
	 */
	private void setFieldNames() {
		// Get field names
		Field[] wepFields = WifiConfiguration.class.getFields();

		for (Field field : wepFields) {
			if (field.getName().trim().equals(CA_CERT)) {
				wcefCaCert = field;
			} else if (field.getName().trim().equals(CLIENT_CERT)) {
				wcefClientCert = field;
			} else if (field.getName().trim().equals(EAP)) {
				wcefEap = field;
			} else if (field.getName().trim().equals(IDENTITY)) {
				wcefIdentity = field;
			} else if (field.getName().trim().equals(PASSWORD)) {
				wcefPassword = field;
			} else if (field.getName().trim().equals(PRIVATE_KEY)) {
				wcefPrivateKey = field;
			} else if (field.getName().trim().equals(PHASE2)) {
				wcefPhase2 = field;
			} else if (field.getName().trim().equals("key_id")) {
				wcefkeyId = field;
			} else if (field.getName().trim().equals("engine")) {
				wcefEngine = field;
			} else if (field.getName().trim().equals("engine_id")) {
				wcefEngineId = field;
			} else if (field.getName().trim().equals("linkProperties")) {
				wcefLinkProperties = field;
			}

		}

		// Get the enterprisefield class
		Class[] wcClasses = WifiConfiguration.class.getClasses();
		for (Class nextClass : wcClasses)
			if (nextClass.getName().equals(ENTERPRISEFIELD_NAME)) {
				wifiEnterpriseClass = nextClass;
				break;
			}
		// Platforms without the EnterpriseField class leave value and setValue null too
		if (wifiEnterpriseClass == null)
			return;

		// Get the value and setValue methods
		Method[] wcefmethods = wifiEnterpriseClass.getMethods();
		// getMethods includes inherited methods; if several share a name, the last one listed is
		// kept.
		for (Method name : wcefmethods) {
			if (name.getName().trim().equals("value")) {
				wcefValue = name;
			}
			if (name.getName().trim().equals("setValue")) {
				wcefSetValue = name;
			}
		}
	}

	/**
	 * Each setter reads the EnterpriseField object held in the given field and sets its string;
	 * the field and setValue handles must not be null.
	 */
	public void setEapMethod(WifiConfiguration wifiConf, String eapMethod)
			throws Exception {
		// The proper string value for eapMethod is : PEAP, TLS, TTLS, PWD

		Object eapMethodObj = wcefEap.get(wifiConf);
		wcefSetValue.invoke(eapMethodObj, eapMethod);
	}

	public void setCaCert(WifiConfiguration wifiConf, String caCert)
			throws Exception {
		Object caCertObj = wcefCaCert.get(wifiConf);
		wcefSetValue.invoke(caCertObj, caCert);
	}

	public void setPrivateKey(WifiConfiguration wifiConf, String privateKey)
			throws Exception {
		if (wcefPrivateKey != null) {
			Object privateKeyObj = wcefPrivateKey.get(wifiConf);
			wcefSetValue.invoke(privateKeyObj, "keystore://" + privateKey);
		} else {
			Object privateKeyObj = wcefkeyId.get(wifiConf);
			wcefSetValue.invoke(privateKeyObj,privateKey);
			
			Object engineObj = wcefEngine.get(wifiConf);
			wcefSetValue.invoke(engineObj,"1");
			
			Object engineIdObj = wcefEngineId.get(wifiConf);
			wcefSetValue.invoke(engineIdObj,"keystore");

		}
	}

	public void setIdentity(WifiConfiguration wifiConf, String identity)
			throws Exception {

		Object identityObj = wcefIdentity.get(wifiConf);
		wcefSetValue.invoke(identityObj, identity);

	}

	public void setPassword(WifiConfiguration wifiConf, String password)
			throws Exception {
		Object passwordObj = wcefPassword.get(wifiConf);
		wcefSetValue.invoke(passwordObj, password);
	}

	public void setClientCert(WifiConfiguration wifiConf, String clientCert)
			throws Exception {
		Object clientCertObj = wcefClientCert.get(wifiConf);
		wcefSetValue.invoke(clientCertObj, clientCert);
	}

	public void setPhase2(WifiConfiguration wifiConf, String phase2)
			throws Exception {

		Object phase2Obj = wcefPhase2.get(wifiConf);
		wcefSetValue.invoke(phase2Obj, phase2);

	}
	
	/**
	 * Builds ProxyProperties(host, port, exclusion list "") and hands it to setHttpProxy on the
	 * configuration's LinkProperties, then marks the proxy mode STATIC. Every exception is logged
	 * and swallowed, so setConfig goes on without a proxy.
	 */
	public void setWifiProxySettings(WifiConfiguration conf,String address,int port) {
	// Sets a static HTTP proxy through the hidden LinkProperties/ProxyProperties API
	try{
		if(wcefLinkProperties==null)
			return;
	   Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
	   Class<?>[] setHttpProxyParams = new Class<?>[1];
	   setHttpProxyParams[0] = proxyPropertiesClass;
	 
	   Class<?> wcfc = Class.forName("android.net.LinkProperties");
	   // getDeclaredMethod together with setAccessible lets the method be called even if it is not
	   // public.
	   Method setHttpProxy = wcfc.getDeclaredMethod("setHttpProxy",setHttpProxyParams);
	   setHttpProxy.setAccessible(true);
	 
	   Constructor proxyPropertiesCtor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
	 
	   Object[] proxyPropertiesCtorParamVals=new Object[3];
	   proxyPropertiesCtorParamVals[0]=address;
	   proxyPropertiesCtorParamVals[1]=port;
	   proxyPropertiesCtorParamVals[2]="";
	 
	   Object proxySettings=proxyPropertiesCtor.newInstance(proxyPropertiesCtorParamVals);
	 
	   Object[] methodParams = new Object[1];
	   methodParams[0]=proxySettings;
	 
	  
	   setHttpProxy.invoke(wcefLinkProperties.get(conf), methodParams);
	   // Runs only after the proxy object was set; if an earlier step throws, the mode is left as
	   // it was.
	   setProxySettings(conf,  "STATIC");

	}catch (Exception e) {
		SPWLog.getLogger().i("GOT the following exception while setting proxy: " + e.toString());
	}
	}
	
	/**
	 * Finds the public proxySettings field on the object's runtime class and stores the enum
	 * constant named by value; an unknown name makes Enum.valueOf throw IllegalArgumentException.
	 */
	public void setProxySettings(Object assignTo, String value)
		    throws SecurityException, NoSuchFieldException,
		    IllegalArgumentException, IllegalAccessException {
		  Field f = assignTo.getClass().getField("proxySettings");
		  f.set(assignTo, Enum.valueOf((Class<Enum>) f.getType(), value));
	}

	
	/**
	 * Sends a header-only request with a fresh nonce, the session id and Operation "Provisioned"
	 * to the PKI URL. A non-200 reply is logged together with its error body; exceptions are
	 * logged and not rethrown.
	 */
	public void sendWifiProvisonedNotification() {
		SPWLog.getLogger().i("Sending Provisioned-status request:");

		SPWWifiConfig config = parameter.getSPWWifiConfig();
		String sessionId=parameter.getSessionId();
		URL pkiUrl;
		HttpURLConnection urlConnection = null;
		try {
			pkiUrl = new URL(config.getPKIUrl());
			// The prefix check is case-sensitive; https connections use the app's own
			// SPWSSLSocketFactory.
			if (config.getPKIUrl().startsWith("https")) {
				urlConnection = (HttpsURLConnection) pkiUrl.openConnection();

				((HttpsURLConnection) urlConnection)
						.setSSLSocketFactory(new SPWSSLSocketFactory());

			} else {
				urlConnection = (HttpURLConnection) pkiUrl.openConnection();
			}
			// Redirects are not followed, so a 3xx reply counts as a failure and is logged.
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Sender-Nonce",
					UUID.randomUUID().toString());
			urlConnection.setRequestProperty("Session-Id",
					sessionId);
			urlConnection.setRequestProperty("Operation",
					"Provisioned");

			// getResponseCode is the call that actually sends the request, since no body is ever
			// written.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				StringBuffer error = new StringBuffer();
				if (urlConnection.getErrorStream() != null) {
					BufferedReader errorReader = new BufferedReader(
							new InputStreamReader(
									urlConnection.getErrorStream()));
					String errorLine;
					while ((errorLine = errorReader.readLine()) != null) {
						error.append(errorLine);
					}
				}
				SPWLog.getLogger().i(
						"Unable to make Provisioned-status request:" + error);
			}
		} catch (Exception e) {
			SPWLog.getLogger().e(
					"Unable to make http connection to send Provisioned-status:",
					e);
		}

	}
}
