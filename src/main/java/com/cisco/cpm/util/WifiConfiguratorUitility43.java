/*
 * Applies an 802.1X enterprise Wi-Fi network for the SSID held in the SPWWifiConfig taken from the
 * task parameter, through WifiManager. setConfig is the entry point and picks the path by API
 * level. Below Android 10 it removes a stale saved network, adds a PEAP WifiConfiguration, and for
 * other EAP methods adds it again with the TLS client key and CA certificate, then saves and
 * enables it. From Android 10 it removes the app's earlier suggestions and submits
 * WifiNetworkSuggestion objects built from a WifiEnterpriseConfig instead. Flags on the shared
 * config carry retry and already-modified state between successive setConfig calls, and proxy
 * settings reach legacy configurations through reflection.
 */
package com.cisco.cpm.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import com.cisco.cpm.spw.AsynchTaskParameter;
import com.cisco.cpm.spw.SPWWifiConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds only the config and the inherited parameter; every method reads the current connection
 * setting from config at call time, so the parameter must already carry a fully loaded
 * SPWWifiConfig.
 */
public class WifiConfiguratorUitility43 extends WifiConfiguratorUtility {

    /**
     * Type tag that X509Certificate.getSubjectAlternativeNames puts first in each entry for a DNS
     * name; only entries with this tag feed the domain suffix match.
     */
    private static final int ALT_DNS_NAME = 2;
    /**
     * Taken once from the parameter in the constructor; the retry and modified flags set on it
     * persist across setConfig calls on the same object.
     */
    SPWWifiConfig  config;

    /**
     * Caches the SPWWifiConfig here, so a later change of the parameter's config object is not
     * seen by this instance.
     */
    public WifiConfiguratorUitility43(
            AsynchTaskParameter parameter) {
        super();
        this.parameter = parameter;
        config = parameter.getSPWWifiConfig();
    }

    /**
     * Returns true only when the network is in place and no user step remains; false means the
     * caller should retry or prompt the user, with the reason recorded in config flags. Any
     * exception is logged and turned into false.
     */
    @Override
    public boolean setConfig() throws Exception {

        /* If the network was already modified on an Android 10+ device,
         * skip adding the configuration again and report success.
         */
        try{

            // Goes ahead unless both the network was already modified and the device is Android 10
            // or later; for example a second call on Android 11 after the first set the flag falls
            // to the else branch and returns true.
            if(!config.isWifiNetworkModified() || !(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)){

                // Disconnect the current connected wifi network when applying configuration
                WifiInfo info = parameter.getWifiMgr().getConnectionInfo();
                // If no network is connected, getNetworkId gives -1 and this call has nothing to
                // disable.
                parameter.getWifiMgr().disableNetwork(info.getNetworkId());

                int networkId;

                /* Add the Wificonfiguration and return the networkId
                 * (only below Android 10)
                 */
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    // addNetwork yields the new network id, or -1 on failure, which the check
                    // below treats as an add failure.
                    networkId = AddwifiConfiguration();
                }
                else{
                    // Suggestions have no network id, so 0 is used here to skip the failure branch
                    // and reach the suggestion code below.
                    networkId = 0;
                }

                SPWLog.getLogger().i("NetworkId value after Adding the wificonfig:"+networkId);

                // The retry flag toggles: the first failure sets it so the caller can ask the user
                // to delete the network and call again, and a second failure clears it, so a third
                // call starts the cycle afresh.
                if (networkId < 0) { // add FAILED
                    // display alert on first add failure of configration and retry only once
                    if (!config.getCurrentConnectionSetting()
                            .getRetryAfterDeletingWiFiConf()) {

                        SPWLog.getLogger().e(
                                "Add configuration of " + config.getCurrentConnectionSetting().getSSID() +
                                        " failed. Will prompt user to delete the existing network, if any, and retry");
                        config.getCurrentConnectionSetting()
                                .setRetryAfterDeletingWiFiConf(true);

                    } else {
                        config.getCurrentConnectionSetting()
                                .setRetryAfterDeletingWiFiConf(false);
                        SPWLog.getLogger().e(
                                "Add configuration of " + config.getCurrentConnectionSetting().getSSID() +
                                        " failed.");
                    }
                    // Both failure branches end here, so the flag, not the return value, tells the
                    // caller whether a retry prompt is due.
                    return false;
                }else {

                    /* Update the Wificonfiguration based on the EAP method:
                     * PEAP on Android 10+ adds a network suggestion,
                     * any other method is modified with the certificates.
                     */
                    if (config.getCurrentConnectionSetting().getOuterEAPMethod()
                            .equalsIgnoreCase("PEAP"))
                    {
                        // For PEAP below Android 10, the configuration added above is already
                        // complete, so nothing more happens before saving.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                        {
                            // Add the suggestion with the password
                            networkId = AddwifiConfigurationAndroidQ();
                            SPWLog.getLogger().i("NetworkId value after Adding the wificonfig during PEAP flow for Android 11 Device:" + networkId);
                        }
                    }
                    else
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                            // For EAP-TLS this adds a second configuration carrying the client key
                            // and CA certificate, and its id replaces the PEAP one.
                            networkId = ModifywifiConfigurationWithCerts(networkId);
                        }
                        else{
                            // On Android 10+, the result is a suggestion status; only the -1 from
                            // a caught exception is negative, so only that case reaches the retry
                            // branch below.
                            networkId = ModifywifiConfigurationWithCertsForAndroidQ(networkId);
                        }

                        // Same toggle as the add retry, held in a separate flag: the first failure
                        // sets retryUnlock so the caller can unlock the cert store and call again,
                        // and the second clears it.
                        if(networkId < 0)
                        {
                            //retry one more time in case the cert store is locked
                            if(!config.getretryUnlock())
                            {
                                config.setretryUnlock(true);
                                SPWLog.getLogger()
                                        .e("Modify configuration of EAP TLS certs "
                                                + config.getCurrentConnectionSetting()
                                                .getSSID()
                                                + " failedretry after UNLOCK cert store");
                            }
                            else
                            {
                                config.setretryUnlock(false);
                                SPWLog.getLogger()
                                        .e("Modify configuration of EAP TLS certs "
                                                + config.getCurrentConnectionSetting()
                                                .getSSID() + " failed");
                            }
                            return false;
                        }
                    }


                    // The failure is only acted on below Android 10; on later versions the result
                    // of saveConfiguration is ignored.
                    if (!parameter.getWifiMgr().saveConfiguration() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {

                        // save FAILED

                        SPWLog.getLogger().e(
                                "Save configuration of " + config.getCurrentConnectionSetting().getSSID() + " failed");
                        return false;

                    }
                    // Below Android 10 the id from addNetwork is enabled and others are disabled;
                    // on Android 10+ the value passed is 0 or a status code, and failure is
                    // ignored.
                    if (!parameter.getWifiMgr().enableNetwork(networkId, true) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                        SPWLog.getLogger().e(
                                "Enabling of ssid " + config.getCurrentConnectionSetting().getSSID() + " failed");
                        return false;
                    }
                    // With Wi-Fi switched off, false is returned without setting the modified
                    // flag, so a later call runs the whole setup again.
                    if (!parameter.getWifiMgr().isWifiEnabled()) {
                        return false;
                    }
                    else
                    {
                        /*
                         * Return true below Android 10.
                         * Return false on Android 10+ devices, since the user
                         * should manually delete the existing network and retry.
                         */
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                            // Marks the work as done so the next setConfig call returns true at
                            // once; the false returned here plus the retry flag lets the caller
                            // prompt the user first.
                            config.setIsWifiNetworkModified(true);
                            SPWLog.getLogger().e("For BYOD FLow from Android 11 Device, User is expected to manually delelte the wifi network.So Will prompt user to delete the existing network, if any, and retry");
                            config.getCurrentConnectionSetting().setRetryAfterDeletingWiFiConf(true);
                            return false;
                        }
                        else{
                            return true;
                        }
                    }
                }

            }else{
                // Reached only on Android 10+ after an earlier call set the modified flag.
                SPWLog.getLogger().i("WifiNetwork is already modified from Android 11 device");
                return true;
            }


        } catch (Exception e) {
            // The first line logs only the message and the second also logs the stack trace.
            SPWLog.getLogger().e("Exception applying config :" + e.getMessage());
            SPWLog.getLogger().e("Exception applying config :", e);
            return false;
        }

    }

    /*
     * Add the WifiConfig for the Android Version < 10 Devices
     */
    public int AddwifiConfiguration() {
        // The returned value is what addNetwork gives: a new network id, or -1 when the system
        // refuses the configuration.
        int returncode = 0;

        WifiConfiguration wifiConfiguration;
        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();

        // Delete any previous wifi network configuration stored on the device with the same name
        clearStaleWiFiConfiguration(parameter.getWifiMgr());

        //Create the WifiConfig
        wifiConfiguration = createwificonfiguration();

        // The enterprise object is attached before being filled in; the fields set below reach the
        // framework only when addNetwork runs.
        wifiConfiguration.enterpriseConfig = enterpriseConfig;

        // Identity for both PEAP and EAP-TLS
        if ((config.getIdentity() != null)) {
            enterpriseConfig.setIdentity(config.getIdentity());
        }

        /*
         * EAP method is set to PEAP with a masked password;
         * the real password is only set for PEAP
         */
        if (config.getCurrentConnectionSetting().getOuterEAPMethod() != null) {

            // Set the password
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
            // The placeholder password is in place when the configuration is logged on the next
            // statement, so the real password is set only after that log line and only when the
            // method is PEAP.
            enterpriseConfig.setPassword("****");

            SPWLog.getLogger().i(
                    "Adding the following wifi configuration : "
                            + wifiConfiguration.toString());

          // The comparison ignores case, so "peap" and "PEAP" both take the real password; for
          // other non-null methods the EAP method stays PEAP with the placeholder.
          if (config.getCurrentConnectionSetting().getOuterEAPMethod()
                    .equalsIgnoreCase("PEAP"))
                enterpriseConfig.setPassword(config.getPassword());
        }

        // The configuration carries the quoted SSID, EAP key management and any proxy set by
        // createwificonfiguration.
        returncode = parameter.getWifiMgr().addNetwork(wifiConfiguration);

        return returncode;
    }

    /**
     * Builds the same PEAP enterprise settings as AddwifiConfiguration but submits them as a
     * network suggestion; returns the status from addNetworkSuggestions, or -1 when building or
     * adding throws.
     */
    public int AddwifiConfigurationAndroidQ() {

        int returncode = 0;
        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();

        // Runs before the new suggestion is built so an earlier one from this app does not remain
        // registered.
        clearStaleWiFiConfigurationAndroidQ(parameter.getWifiMgr());

        // Identity for both PEAP and EAP-TLS
        if ((config.getIdentity() != null)) {
            enterpriseConfig.setIdentity(config.getIdentity());
        }

        // As on the legacy path, a non-null method means PEAP with the placeholder password,
        // replaced by the real one only when the method is PEAP.
        if (config.getCurrentConnectionSetting().getOuterEAPMethod()
                != null) {

            // Set the password
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
            enterpriseConfig.setPassword("****");

            if (config.getCurrentConnectionSetting().getOuterEAPMethod()
                    .equalsIgnoreCase("PEAP"))
                enterpriseConfig.setPassword(config.getPassword());
        }

        // Creation of the WifiNetworkSuggestion for PEAP auth
        List<WifiNetworkSuggestion> suggestions;

        try{

            // If the builder throws inside this helper, the list comes back empty and is still
            // passed on to addNetworkSuggestions.
            suggestions = createwificonfigurationAndroidQ(enterpriseConfig);

            //Add the suggestion configuration
            returncode = parameter.getWifiMgr().addNetworkSuggestions(suggestions);

            SPWLog.getLogger().i("Return code after Adding wifi configuration For Andorid 10 Device: "+returncode);
        }
        catch (Exception e)
        {
            SPWLog.getLogger().i("Exception in Adding wifi configuration For Andorid 10 Device: "+e.toString());
            e.printStackTrace();
            // -1 lies outside the suggestion status codes, so callers can tell a thrown exception
            // from a status the system returned.
            returncode = -1;
        }

        return returncode;
    }

    /*
     * Modify the WifiConfig for the Android Version < 10 Devices
     */
    public int ModifywifiConfigurationWithCerts(int networkId) {

        // The result is a new network id from addNetwork, or -1 on failure, which setConfig then
        // reports through the retryUnlock flag.
        int returncode = 0;

        WifiConfiguration wifiConfiguration;
        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();

        //Create the WifiConfig
        wifiConfiguration = createwificonfiguration();

        // A fresh configuration is built rather than the added one being edited; only the network
        // id below ties it to the earlier entry.
        wifiConfiguration.enterpriseConfig = enterpriseConfig;
        // Carries the id from the earlier addNetwork call; setConfig then saves and enables
        // whatever id addNetwork returns here.
        wifiConfiguration.networkId = networkId;

        if ((config.getIdentity() != null)) {
            enterpriseConfig.setIdentity(config.getIdentity());
        }

        // Only "TLS" (any case) gets EAP settings here; any other method leaves the enterprise
        // config with just the identity.
        if (config.getCurrentConnectionSetting().getOuterEAPMethod() != null
                && config.getCurrentConnectionSetting().getOuterEAPMethod()
                .equalsIgnoreCase("TLS")) {

            String certTemplateId = config
                    .getCurrentConnectionSetting()
                    .getCertTemplateId();

            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
            // Both getCertInfo calls must find the same template id; the private key and
            // certificate form the client key entry.
            enterpriseConfig.setClientKeyEntry(
                    config.getCertInfo(certTemplateId).getPrivateKey(),
                    config.getCertInfo(certTemplateId).getCert());
            enterpriseConfig.setCaCertificate(config.getCaCert());

            SPWLog.getLogger().i(
                    "Updating the EAP type to EAP-TLS");
        }

        // The returned id, not the one passed in, is what setConfig enables afterwards.
        returncode = parameter.getWifiMgr().addNetwork(wifiConfiguration);

        return returncode;
    }

    /*
     * Removes and re-adds the WifiNetworkSuggestion for the given enterprise config.
     */
    public void ReConnectWifi(WifiEnterpriseConfig enterpriseConfig){

        SPWLog.getLogger().i("Reconnecting the wifi after user instruction display");
        // Builds a fresh suggestion list from the given enterprise config, with the same SSID and
        // flags as the first submission.
        List<WifiNetworkSuggestion> listWifiNetSuggestion = createwificonfigurationAndroidQ(enterpriseConfig);

        // Removing the matching suggestion first makes the following add register it anew rather
        // than report it as a duplicate; the remove result is not checked.
        parameter.getWifiMgr().removeNetworkSuggestions(listWifiNetSuggestion);
        // Only the status of the add is logged; it is not returned to the caller.
        int returnCode = parameter.getWifiMgr().addNetworkSuggestions(listWifiNetSuggestion);

        SPWLog.getLogger().i("ReturnCode after WifiNetworkSuggestion Modified for Android 11 Device:"+returnCode);

    }

    /*
     * Modify the WifiConfig for the Android Version >= 10 Devices
     */
    public int ModifywifiConfigurationWithCertsForAndroidQ(int networkId) {
        // Built from the enterprise config filled in below; the same list is removed and then
        // added again.
        List<WifiNetworkSuggestion> listWifiNetSuggestion;
        // Gets the identity and, for TLS, the client key, CA certificate and domain suffix
        // constraint before it is wrapped in a suggestion.
        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
        // Shows the user instruction when the suggestion is rejected by the user
        WifiManager.SuggestionUserApprovalStatusListener listener = new WifiManager.SuggestionUserApprovalStatusListener() {
            // Runs on the main executor registered below each time the user's approval of this
            // app's suggestions changes.
            @Override
            public void onUserApprovalStatusChange(int status) {
                SPWLog.getLogger().i("NetworkSuggestion Listener called");
                // Only a rejection leads to the on-screen instruction; approval and other status
                // values are ignored.
                if (status == WifiManager.STATUS_SUGGESTION_APPROVAL_REJECTED_BY_USER) {
                    parameter
                            .getMainActivity().displayUserInstruction();
                }
            }
        };
        // Ends as the status of addNetworkSuggestions, or -1 when any step in the try block
        // throws, including the listener or receiver registration.
        int returnCode = 0;
        try{

            // Identity for both PEAP and EAP-TLS
            if ((config.getIdentity() != null)) {
                // Same identity handling as the legacy path, for PEAP and EAP-TLS alike.
                enterpriseConfig.setIdentity(config.getIdentity());
            }

            // Only a "TLS" method (any case) gets certificates and the domain suffix match; other
            // methods go to the suggestion with just the identity.
            if (config.getCurrentConnectionSetting().getOuterEAPMethod() != null
                    && config.getCurrentConnectionSetting().getOuterEAPMethod()
                    .equalsIgnoreCase("TLS")) {

                String certTemplateId = config
                        .getCurrentConnectionSetting()
                        .getCertTemplateId();

                // Same client key and CA certificate setup as ModifywifiConfigurationWithCerts.
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
                enterpriseConfig.setClientKeyEntry(
                        config.getCertInfo(certTemplateId).getPrivateKey(),
                        config.getCertInfo(certTemplateId).getCert());
                enterpriseConfig.setCaCertificate(config.getCaCert());

                // Only above Android 10 is a domain suffix match set; on Android 10 itself the
                // suggestion carries the CA certificate without one.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

                    /*
                     * Set the domain suffix match constraint of the enterprise config,
                     * from the ISE domain name, the DNS names in the CA certificate's
                     * subject alternative names and the ISE server's domain.
                     */

                    SPWLog.getLogger().i("Printing Auth Server DomainName for Android 11 check:"+config.getISEDomainName());
                    // Holds the last DNS name read and is then reused as the loop variable when
                    // the set is joined.
                    String certDomainName = "";
                    // Acts as the fallback: when no SAN DNS name and no server name are found,
                    // this value stays as the suffix constraint.
                    enterpriseConfig.setDomainSuffixMatch(config.getISEDomainName());

                    // Collect the domain suffixes of the DNS subject alternative names
                    Set<String> arrDomainNames = new HashSet<String>();

                    try {
                        // Returns null when the certificate has no SAN extension, which leaves the
                        // set empty; a parse failure is caught and logged below.
                        Collection<List<?>> listSubjName = config.getCaCert().getSubjectAlternativeNames();
                        if(listSubjName!=null)
                        {
                            SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = " +1);
                            for (List listSub : listSubjName) {

                                SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = " +2);

                                if(listSub!=null)
                                {
                                    SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = " +3);

                                    // Each SAN entry is a list whose first element is the Integer
                                    // type tag and whose second is the name value.
                                    Integer nameType = (Integer) listSub.get(0);
                                    if(nameType!=null)
                                    {
                                        SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = " +4);

                                        // For example an entry [2, "radius.corp.example.com"]
                                        // passes this check, while an IP address entry with a
                                        // different tag is skipped.
                                        if (nameType == ALT_DNS_NAME) {
                                            //save the DNS Names as Constraint
                                            SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = " +5);
                                            // For a DNS entry the second element is a String, so
                                            // the cast holds.
                                            certDomainName = (String) listSub.get(1);
                                            SPWLog.getLogger().i("Printing SubjectAlternateName from CACert = " +certDomainName);
                                            // Drops the first label: "radius.corp.example.com"
                                            // becomes "corp.example.com"; a name with no dot gives
                                            // index -1 plus 1, that is 0, so the whole name is
                                            // kept.
                                            String ext = certDomainName.substring(certDomainName.indexOf(".")+1, certDomainName.length());
                                            arrDomainNames.add(ext);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (CertificateParsingException parseException){
                        SPWLog.getLogger().i("Exception from Parsing Cert"+parseException.toString());
                        parseException.printStackTrace();
                    }

                    // The server host name is another source of suffix, stripped in the same way
                    // as the SAN names.
                    String iseServer = parameter.getISEServer();
                    SPWLog.getLogger().i("Printing iseServer  = " + iseServer);

                    if (iseServer != null){
                        // "server1.example.com" yields "example.com"; when it matches a suffix
                        // already taken from a SAN name, the HashSet keeps one copy.
                        String ext = iseServer.substring(iseServer.indexOf(".")+1, iseServer.length());
                        SPWLog.getLogger().i("Printing DNS Domain from Ise Server  = " + ext);
                        arrDomainNames.add(ext);
                    }
                    // A single suffix replaces the fallback value directly; an empty set leaves
                    // the fallback in place.
                    if (arrDomainNames.size()==1){
                        for (Iterator<String> i = arrDomainNames.iterator(); i.hasNext();) {
                            certDomainName = i.next();
                            enterpriseConfig.setDomainSuffixMatch(certDomainName);
                            SPWLog.getLogger().i("Printing DNS Domain Name = " + certDomainName);
                        }
                    }
                    else if (arrDomainNames.size()>1){
                        // Several suffixes are joined with ";" into one constraint string, for
                        // example "corp.example.com;example.com"; the order follows the HashSet
                        // and is not fixed.
                        StringBuilder domain = new StringBuilder();
                        int cnt = 0;
                        for (Iterator<String> i = arrDomainNames.iterator(); i.hasNext();) {
                            certDomainName = i.next();
                            domain.append(certDomainName);
                            SPWLog.getLogger().i("Printing DNS Domain Name = " + certDomainName);
                            // The separator goes after every element except the last, so the
                            // joined string has no trailing ";".
                            if (cnt != arrDomainNames.size()-1){
                                domain.append(";");
                            }
                            cnt++;
                        }
                        SPWLog.getLogger().i("Printing Multiple DNS Server semi collan separated = " + domain.toString());
                        enterpriseConfig.setDomainSuffixMatch(domain.toString());
                    }
                }
                SPWLog.getLogger().i("Updating the EAP type to EAP-TLS");
            }

            // Delete any previous wifi network suggestions
            clearStaleWiFiConfigurationAndroidQ(parameter.getWifiMgr());

            // The list holds a single suggestion, or none if building it threw inside the helper.
            listWifiNetSuggestion = createwificonfigurationAndroidQ(enterpriseConfig);

            // The remove runs right before the add, so even a suggestion that survived the earlier
            // removal does not block the new add as a duplicate.
            parameter.getWifiMgr().removeNetworkSuggestions(listWifiNetSuggestion);
            returnCode = parameter.getWifiMgr().addNetworkSuggestions(listWifiNetSuggestion);

            SPWLog.getLogger().i("ReturnCode after WifiNetworkSuggestion Modified for Android 11 Device:"+returnCode);

            // Register for Status Listener for WifiNetworkSuggestion
            SPWLog.getLogger().i("Registering SuggestionUserApprovalStatusListener");

            // The application context is used for the executor and the receiver, so both stay tied
            // to the application rather than to one activity.
            Context cntxt = parameter.getMainActivity().getApplicationContext();

            // The listener is registered after the add; a new listener is added on each call of
            // this method.
            parameter.getWifiMgr().addSuggestionUserApprovalStatusListener(cntxt.getMainExecutor(), listener);

            // The system sends this action only to apps whose suggestion needs app interaction,
            // which createwificonfigurationAndroidQ requests.
            final IntentFilter intentFilter = new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);

            // The receiver logs only when the action differs from the filtered one; for the
            // filtered action it does nothing.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Because registration uses the filter above, the action normally matches and
                    // the method returns without effect.
                    if (!intent.getAction().equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
                        SPWLog.getLogger().i("BroadcastReceiver Wifi Network Suggestion Post connection reached");
                        return;
                    }
                }
            };

            cntxt.registerReceiver(receiver, intentFilter);

        } catch (Exception e) {
            // Any failure in building the config, in removing and adding suggestions, or in
            // registering the listener or receiver ends here.
            SPWLog.getLogger().i("Exception in Modifying wifi configuration for Android 11 Devices: "+e.toString());
            e.printStackTrace();
            // Reported as a failure, so the caller retries after unlocking the cert store
            returnCode = -1;
        }

        // Either the status of the last addNetworkSuggestions call or -1; setConfig treats only a
        // negative value as a cert failure.
        return returnCode;
    }

    /**
     * Builds one suggestion for the current SSID, marked hidden, needing app interaction and given
     * priority 1000. An exception is logged and an empty list is returned rather than thrown.
     */
    public List<WifiNetworkSuggestion> createwificonfigurationAndroidQ(WifiEnterpriseConfig enterpriseConfig) {
        SPWLog.getLogger().i("Create WifiConfiguration for Android 11 Devices");
        // Returned even when building fails, so callers always get a list, possibly empty.
        List<WifiNetworkSuggestion> singleAP = new ArrayList<>();

        try{
            // Creation of the WifiNetworkSuggestion
            final String network_ssid = config.getCurrentConnectionSetting().getSSID();


            // setCredentialSharedWithUser is only available above Android 10, so Android 10 itself
            // takes the builder chain without it.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

                // Sharing the credential lets the user see and manage the network in system
                // settings.
                singleAP.add(new WifiNetworkSuggestion.Builder()
                        .setSsid(network_ssid)
                        .setIsAppInteractionRequired(true)
                        .setIsHiddenSsid(true)
                        .setPriority(1000)
                        .setCredentialSharedWithUser(true)
                        .setWpa2EnterpriseConfig(enterpriseConfig)
                        .build());
            }
            else
            {
                // Same settings as above minus credential sharing.
                singleAP.add(new WifiNetworkSuggestion.Builder()
                        .setSsid(network_ssid)
                        .setIsAppInteractionRequired(true)
                        .setIsHiddenSsid(true)
                        .setPriority(1000)
                        .setWpa2EnterpriseConfig(enterpriseConfig)
                        .build());
            }

        }
        catch (Exception e){
            // A builder failure such as an invalid SSID or an incomplete enterprise config ends
            // here and leaves the list empty.
            SPWLog.getLogger().i("Exception in createwificonfiguration For Android 11 Devices: "+e.toString());
            e.printStackTrace();
        }

        // Holds zero or one suggestion.
        return singleAP;
    }

    /**
     * Builds the legacy WifiConfiguration shell shared by the add and modify paths: quoted hidden
     * SSID, 802.1X and WPA-EAP key management, WPA and RSN protocols, and any proxy. Callers
     * attach the enterprise config afterwards.
     */
    public WifiConfiguration createwificonfiguration() {

        // For SSID "Corp", the field set just below becomes "\"Corp\"", the quoted form that
        // WifiManager expects for a text SSID.
        WifiConfiguration wifiConfiguration = new WifiConfiguration();

        /*
         * In case of SSID, must be surrounded by quotes
         * If the SSID is not enclosed within quotes, it is converted to HEX so surround with quotes
         */
        wifiConfiguration.SSID = "\"".concat(config.getCurrentConnectionSetting().getSSID()).concat("\"");
        // Marks the configuration as enabled when it is added.
        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;

        /* Hidden network is set to True */
        wifiConfiguration.hiddenSSID = true;

        // Priority 1 is set on each configuration this class builds.
        wifiConfiguration.priority = 1;
        // Each BitSet is cleared before being set so only the flags listed below remain.
        wifiConfiguration.allowedKeyManagement.clear();

        // Both IEEE8021X and WPA_EAP are allowed so either enterprise key management can match the
        // access point.
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

        wifiConfiguration.allowedAuthAlgorithms.clear();

        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();

        // All four group ciphers are allowed, so the access point's choice among them is accepted.
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);


        // A failure while reading the proxy fields is logged and the configuration is still
        // returned without a proxy.
        try {
            //Set legacy proxy configuration
            if (config.getCurrentConnectionSetting().getProxyAutoConfig() != null
                    || config.getCurrentConnectionSetting().getProxyAddress() != null ) {
                // Called only when a PAC URL or a proxy address exists; when the PAC URL is set it
                // wins and host and port are ignored.
                setWifiProxySettings(wifiConfiguration, config.getCurrentConnectionSetting().getProxyAutoConfig(),
                        config.getCurrentConnectionSetting().getProxyAddress(), config.getCurrentConnectionSetting().getProxyPort());
            }

        } catch (Exception e) {
            // setWifiProxySettings catches its own reflection failures, so this catch sees only
            // failures raised outside it.
            SPWLog.getLogger().e("Unable to set legacy proxy configuration : "+e.toString());
        }

        return wifiConfiguration;
    }

    /**
     * Removes at most one saved network whose quoted SSID matches the current one, ignoring case,
     * before a fresh add.
     */
    private void clearStaleWiFiConfiguration(WifiManager manager) {

        // Quoted to match the form stored in WifiConfiguration.SSID, as built by
        // createwificonfiguration.
        String ssid = "\"".concat(config.getCurrentConnectionSetting().getSSID()).concat("\"");

        // Lists only the networks this caller is allowed to see.
        List<WifiConfiguration> existingConfigs = manager
                .getConfiguredNetworks();

        // An empty list equals Collections.EMPTY_LIST, so the loop is skipped when nothing is
        // saved.
        if (!existingConfigs.equals((Collections.EMPTY_LIST))) {

            for (WifiConfiguration existingConfig : existingConfigs) {
                // equalsIgnoreCase on the quoted string, so "\"corp\"" also matches a saved
                // "\"Corp\"".
                if (ssid.equalsIgnoreCase(existingConfig.SSID)) {
                    /*
                     * remove the first existing configuration for this ssid
                     */
                    Boolean bRet = manager
                            .removeNetwork(existingConfig.networkId);
                    SPWLog.getLogger().i(
                            "Removing previous wifi network configuration for SSID = "
                                    + ssid + " Status: " + bRet.toString());
                    // Stops after the first match; a second saved entry with the same SSID stays
                    // in place.
                    break;
                }
            }
        }
    }

    /**
     * Passes an empty list to removeNetworkSuggestions, which WifiManager treats as removing every
     * suggestion this app has added, not just the one for this SSID.
     */
    private void clearStaleWiFiConfigurationAndroidQ(WifiManager manager) {
        // Used only in the log text below; the removal itself does not filter by SSID.
        String ssid = "\"".concat(config.getCurrentConnectionSetting().getSSID()).concat("\"");

        List<WifiNetworkSuggestion> suggestions = new ArrayList<>();

        int nRet = manager.removeNetworkSuggestions(suggestions);
        // Any other status is only logged; the caller goes on to add the new suggestion either
        // way.
        if(nRet == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {

            SPWLog.getLogger().i(
                    "Removing previous wifi network configuration for SSID "
                            + ssid + " is success for Android 11 Devices");
        }
        else {

            SPWLog.getLogger().i(
                    "Removing previous wifi network configuration for SSID "
                            + ssid + " is fail for Android 11 Devices:"+nRet );

        }
    }

    /**
     * Reads a public field, inherited ones included, by name; a missing name throws
     * NoSuchFieldException.
     */
    public static Object getField(Object object, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class<?> classz = object.getClass();
        Field field = classz.getField(name);
        Object o = field.get(object);
        return o;
    }

    /**
     * Reads a field declared on the object's own class, private ones included, after making it
     * accessible; fields from superclasses are not found.
     */
    public static Object getDeclaredField(Object object, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class<?> classz = object.getClass();
        Field field = classz.getDeclaredField(name);
        // Needed because the framework fields read this way are private.
        field.setAccessible(true);
        Object o = field.get(object);
        return o;
    }

    /**
     * Sets a public enum field from the constant's name; a name that is not a constant of the
     * field's enum type makes Enum.valueOf throw IllegalArgumentException.
     */
    public static void setEnumField(Object object, String value, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {
        Class<?> classz = object.getClass();
        Field field = classz.getField(name);
        // The enum class comes from the field's declared type, so "STATIC" resolves to that type's
        // STATIC constant.
        field.set(object, Enum.valueOf((Class<Enum>) field.getType(), value));
    }

    /**
     * Writes the public proxySettings enum field of the target by name; the target is a
     * WifiConfiguration on the legacy path and an IpConfiguration on the newer one.
     */
    public static void setProxySettings(String assign, Object target)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException {
        setEnumField(target, assign, "proxySettings");
    }

    /**
     * Sets a static host and port proxy through the hidden linkProperties field and
     * ProxyProperties class; any reflection failure is logged and the configuration is left as is.
     */
    void setWifiProxySettingsForLegacy(WifiConfiguration conf, String host, int port) {
        if (conf == null) {
            return;
        }

        try {
            // Returns quietly when the field exists but holds null; a missing field throws and
            // goes to the catch.
            Object linkProperties = getField(conf, "linkProperties");
            if (linkProperties == null) {
                return;
            }

            // Loads the hidden framework class by name; where it is absent, ClassNotFoundException
            // sends control to the catch.
            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Class[] setHttpProxyParams = new Class[1];
            setHttpProxyParams[0] = proxyPropertiesClass;
            Class lpClass = Class.forName("android.net.LinkProperties");
            // Looks up setHttpProxy taking a ProxyProperties argument and opens it for invocation.
            Method setHttpProxy = lpClass.getDeclaredMethod("setHttpProxy", setHttpProxyParams);
            setHttpProxy.setAccessible(true);

            // The three-argument constructor takes host, port and exclusion list; the empty string
            // means no excluded hosts.
            Constructor proxyPropertiesCtor = proxyPropertiesClass.getConstructor(new Class[]{String.class, int.class, String.class});

            Object proxyProperties = proxyPropertiesCtor.newInstance(host, port, "");
            setHttpProxy.invoke(linkProperties, proxyProperties);

            // The proxy mode is switched only after the proxy object is attached, so a failure
            // above leaves the mode unchanged.
            setProxySettings("STATIC", conf);
        }
        catch(Exception e) {
            SPWLog.getLogger().i("GOT the following exception while setting proxy: "+e.toString());
        }
    }

    /**
     * Sets a PAC or static proxy on a WifiConfiguration through the hidden setHttpProxy method and
     * the IpConfiguration it holds; reflection failures are logged, not thrown.
     */
    void setWifiProxySettings(WifiConfiguration conf, String pacUrl,String host, int port) {
        if (conf == null) {
            return;
        }

        try {
            // Classes are loaded by name because setHttpProxy and the constructors used below are
            // not public API.
            Class wifiConfigClass = Class
                    .forName("android.net.wifi.WifiConfiguration");
            // Fails early when IpConfiguration is not available
            Class
                    .forName("android.net.IpConfiguration");
            // ProxyInfo supplies both constructors used below, one for a PAC URL and one for host
            // and port.
            Class proxyInfoClass = Class.forName("android.net.ProxyInfo");
            // Only the method declared on WifiConfiguration itself is looked up, and made
            // accessible below.
            Method setHttpProxy = wifiConfigClass.getDeclaredMethod("setHttpProxy", proxyInfoClass);
            setHttpProxy.setAccessible(true);

            // The private mIpConfiguration field is where the proxy mode must be written; a null
            // value ends the method before any change.
            Object ipConfiguration = getDeclaredField(conf, "mIpConfiguration");
            if (ipConfiguration == null) {
                return;
            }

            Constructor proxyInfoCtor;
            Object proxyInfoInst;
            // Defaults to STATIC and switches to PAC only when a PAC URL is given.
            String proxyMode = "STATIC";
            if (pacUrl != null) {
                proxyInfoCtor = proxyInfoClass.getConstructor(new Class[]{String.class});
                proxyInfoInst = proxyInfoCtor.newInstance(pacUrl);
                proxyMode = "PAC";
            } else {
                // Static proxy: for example host "proxy.local" and port 8080 with an empty
                // exclusion list.
                proxyInfoCtor = proxyInfoClass.getConstructor(new Class[]{String.class, Integer.TYPE, String.class});
                proxyInfoInst = proxyInfoCtor.newInstance(host, port, "");
            }

            // Attaches the proxy to the configuration before the mode is set on its
            // IpConfiguration.
            setHttpProxy.invoke(conf, proxyInfoInst);

            // The mode names must match constants of the proxySettings enum type, or setEnumField
            // throws and the catch logs it.
            setProxySettings(proxyMode, ipConfiguration);
        }
        catch(Exception e) {
            // A failure after setHttpProxy has run leaves the proxy object attached while the mode
            // is unchanged.
            SPWLog.getLogger().i("GOT the following exception while setting proxy: "+e.toString());
        }
    }
}
