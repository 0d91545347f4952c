/*
 * Shared mutable state handed from the activity to its background tasks. The constructor fixes the
 * activity, handler and WifiManager, and setters fill in the session ID, MAC address, GUID, server
 * host and port, profile XML and Wi-Fi config as the flow moves on. Boolean flags record user
 * acknowledgements, and mAlertType tells which prompt is pending. Fields are package-private, so
 * tasks in this package also read them directly, as ISECACertSavingAsynchTask does with handler
 * and wifiConfigObject. No synchronization is done, so callers must order their reads after the
 * writes they depend on.
 */
package com.cisco.cpm.spw;

import android.net.wifi.WifiManager;
import android.os.Handler;

public class AsynchTaskParameter {
    String GUID = null;
    AndroidActivity activity = null;
    Handler handler = null;
    String iseServer = null;
    String isePort = null;
    /**
     * One-way flag: acknowledgeISEHost sets it true, and nothing in this class sets it back to
     * false.
     */
    boolean iseHostAcknowledged = false;
    String macAddress = null;
    SPWProfileObject profileObject = null;
    String profileXmlStr = null;
    String sessionID = null;
    /**
     * One-way flag: displayUserInstruction sets it true, and nothing in this class resets it.
     */
    boolean userInstructionDisplayed = false;
    WifiManager mgr = null;
    SPWWifiConfig wifiConfigObject = null;
    /**
     * Starts as hostname verification. waitOnSSLCertificateAck, waitOnISEHostnameAck and
     * displayedUserInstructionAck each overwrite it, so getAlertType sees only the most recent of
     * those calls.
     */
    eUserAlertType mAlertType = eUserAlertType.ISE_HOSTNAME_VERIFICATION;
    /**
     * Starts true. Only allowUntrustedServerCert clears it, and no method here turns it back on.
     */
    boolean validateServerCert = true;
    /**
     * Plain value holder written through setSaveNetworkConflictFlag; it can be toggled either way
     * at any time.
     */
    boolean saveNetworkConflictFlag = false;

    /**
     * Kinds of user prompt a task can be waiting on; the current one is held in mAlertType.
     */
    enum eUserAlertType {
        ISE_HOSTNAME_VERIFICATION,
        UNTRUSTED_SSL_CERT,
        USER_INSTRUCTION_DISPLAY
    }

    /**
     * Only these three references are set here. Every other field keeps its default until its
     * setter runs, so the string getters return null before then.
     */
    public AsynchTaskParameter(AndroidActivity activityObj, Handler handlerObj, WifiManager wifiManager) {
        this.handler = handlerObj;
        this.activity = activityObj;
        this.mgr = wifiManager;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public AndroidActivity getMainActivity() {
        return this.activity;
    }

    public WifiManager getWifiMgr() {
        return this.mgr;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public String getGUID() {
        return this.GUID;
    }

    public String getSessionId() {
        return this.sessionID;
    }

    public String getISEServer() {
        return this.iseServer;
    }

    public String getISEPort() {
        return this.isePort;
    }

    public String getProfileXmlStr() {
        return this.profileXmlStr;
    }

    public SPWWifiConfig getSPWWifiConfig() {
        return this.wifiConfigObject;
    }

    public void setSPWWifiConfig(SPWWifiConfig wifiConfig) {
        this.wifiConfigObject = wifiConfig;
    }

    public void setSessionId(String mSessionID) {
        this.sessionID = mSessionID;
    }

    public void setMacAddress(String mMacAddress) {
        this.macAddress = mMacAddress;
    }

    public void setGUID(String mGUID) {
        this.GUID = mGUID;
    }

    public void setISEServer(String mISEServer) {
        this.iseServer = mISEServer;
    }

    public void setISEPort(String mISEPort) {
        this.isePort = mISEPort;
    }

    public void setProfileXmlStr(String mProfileXmlStr) {
        this.profileXmlStr = mProfileXmlStr;
    }

    public void allowUntrustedServerCert() {
        this.validateServerCert = false;
    }

    public boolean validateServerCert() {
        return this.validateServerCert;
    }

    public void waitOnSSLCertificateAck() {
        this.mAlertType = eUserAlertType.UNTRUSTED_SSL_CERT;
    }

    public void waitOnISEHostnameAck() {
        this.mAlertType = eUserAlertType.ISE_HOSTNAME_VERIFICATION;
    }

    public void displayedUserInstructionAck() {
        this.mAlertType = eUserAlertType.USER_INSTRUCTION_DISPLAY;
    }

    public eUserAlertType getAlertType() {
        return this.mAlertType;
    }

    public boolean isISEHostAcknowledged() {
        return this.iseHostAcknowledged;
    }

    public void acknowledgeISEHost() {
        this.iseHostAcknowledged = true;
    }

    public boolean isUserInstructionDisplayed() {
        return this.userInstructionDisplayed;
    }

    public void displayUserInstruction() {
        this.userInstructionDisplayed = true;
    }

    public boolean getSaveNetworkConflictFlag() {
        return this.saveNetworkConflictFlag;
    }

    public void setSaveNetworkConflictFlag(boolean val) {
        this.saveNetworkConflictFlag = val;
    }
}
