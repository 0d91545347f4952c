/*
 * Holds the settings for one provisioning run as a serializable bean. These include SCEP retry and
 * timeout values, EST server details, the user identity and password, a list of per-network
 * ConnectionSettings, and a map of per-template CertInfo key and certificate data. It also keeps
 * two cursors: one walks the network list and skips wired entries, and the other walks the
 * certificate map. Each start method must run before its matching moveToNext method. Each create
 * method adds an entry and makes it the current one.
 */
package com.cisco.cpm.spw;

import java.io.File;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields are mutable and no method is synchronized; setters store what they are given without
 * checks, so null or empty values are kept as passed.
 */
public class SPWWifiConfig implements Serializable {

	private static final long serialVersionUID = 2647490956366923370L;
	/**
	 * SCEP retry counts and timeouts are kept as unparsed strings and stay null until set.
	 */
	private String mSCEPInitialRetryCnt = null;
	private String mSCEPInitialTimeout =  null;
	private String mSCEPPendingRetryCnt = null;
	private String mSCEPPendingTimeout = null;
	// need to remove any special characters
	private String identityWihoutSpecialChars="";

	public  X509Certificate getCaCert() {
		return caCert;
	}

	public  void setCaCert(X509Certificate caCert) {
		this.caCert = caCert;
	}

	public String getSCEPInitialRetryCnt() {
		return mSCEPInitialRetryCnt;
	}

	public void setSCEPInitialRetryCnt(String mSCEPInitialRetryCnt) {
		this.mSCEPInitialRetryCnt = mSCEPInitialRetryCnt;
	}

	public String getSCEPInitialTimeout() {
		return mSCEPInitialTimeout;
	}

	public void setSCEPInitialTimeout(String mSCEPInitialTimeout) {
		this.mSCEPInitialTimeout = mSCEPInitialTimeout;
	}

	public String getSCEPPendingRetryCnt() {
		return mSCEPPendingRetryCnt;
	}

	public void setSCEPPendingRetryCnt(String mSCEPPendingRetryCnt) {
		this.mSCEPPendingRetryCnt = mSCEPPendingRetryCnt;
	}

	public String getSCEPPendingTimeout() {
		return mSCEPPendingTimeout;
	}

	public void setSCEPPendingTimeout(String mSCEPPendingTimeout) {
		this.mSCEPPendingTimeout = mSCEPPendingTimeout;
	}

	public File getCertsDir() {
		return certsDir;
	}

	public  void setCertsDir(File certsDir) {
		this.certsDir = certsDir;
	}

	/**
	 * Returns the stored list itself, not a copy, so caller changes show up here; the setter
	 * likewise keeps the caller's list.
	 */
	public  ArrayList<String> getIntermediateCerts() {
		return caCerts;
	}

	public  void setIntermediateCerts(ArrayList<String> caCerts) {
		this.caCerts = caCerts;
	}

	private  ArrayList<String> caCerts = new  ArrayList<String>();  
	private  File certsDir=null;

	private  X509Certificate caCert=null;
	private boolean retryUnlock = false;

	/**
	 * Public, so a direct write bypasses setIdentity and leaves identityWihoutSpecialChars holding
	 * the old stripped value.
	 */
	public String identity = "";
	private String pkiURL = "";
	private String password = "";
	private boolean bRequirePwd = false;

	private boolean bHasTLS = false;
	private String estSvrChain = "";
	private String estSvrHostName = "";
	private String domainName ="";
	private int estSvrPort =0;
	private boolean bUseESTNativeClient = false;

	public boolean useESTNativeClient() {
		return bUseESTNativeClient;
	}

	public void setUseESTNativeClient(boolean bUseESTNativeClient) {
		this.bUseESTNativeClient = bUseESTNativeClient;
	}

	private boolean bUseSCEPEnrollment = false;

	public boolean useSCEPEnrollment() {
		return bUseSCEPEnrollment;
	}

	public void setUseSCEPEnrollment(boolean bUseSCEPEnrollment) {
		this.bUseSCEPEnrollment = bUseSCEPEnrollment;
	}

	private boolean isWifiNetworkModified = false;
	
	/*
	 * hostname of the server
	 */
	private String serverHostName = "";
	/**
	 * Settings for one network; each may refer to a cert template ID
	 */
	public class ConnectionSettings {
		/**
		 * As a non-static inner class, each instance holds a reference to its SPWWifiConfig;
		 * createAndSetCurrentConnSetting builds one and appends it to connSettings.
		 */
		private String ssid = "";
		/**
		 * Kept exactly as given, while CertInfo strips its own copy; certsInfo is keyed by the
		 * unstripped id, so this raw form is what getCertInfo and isNewTemplate match.
		 */
		private String certTemplateId = null;
		private String eapOuterMethod = "";
		private String encryptionType = "";
		private boolean enableServerCertValidation = false;
		private String certificateAttributes ="";
		private String eapInnerMethod = "";
		private String connectionType = "";
		private String mProxyAddress =null;
		/**
		 * The port defaults to 8080 while the address stays null until set.
		 */
		private int mProxyPort = 8080;
		private boolean retryAfterDeletingWiFiConf = false;

		private String proxyAutoConfig; //PAC url

		public String getSSID() {
			return ssid;
		}
		public String getCertTemplateId() {
			return certTemplateId;
		}
		public String getOuterEAPMethod() {
			return eapOuterMethod;
		}
		public String getInnerEAPMethod() {
			return eapInnerMethod;
		}
		public String getEncryptionType(){
			return encryptionType;
		}
		public String getConnectionType() {
			return connectionType;
		}
		public void setCertTemplateId(String certTemplateId) {
			this.certTemplateId = certTemplateId;
		}
		public void setSSID(String ssid) {
			this.ssid = ssid;
		}
		public void setConnectionType(String connType) {
			this.connectionType = connType;
		}
		public void setEncryptionType(String encrType){
			this.encryptionType = encrType;
		}
		public void setEnableServerCertValidation(boolean bEnableServerCertValidation) {
			this.enableServerCertValidation = bEnableServerCertValidation;
		}
		public String getProxyAddress() {
			return mProxyAddress;
		}
		public void setProxyAddress(String mProxyAddress) {
			this.mProxyAddress = mProxyAddress;
		}
		public int getProxyPort() {
			return mProxyPort;
		}
		public void setProxyPort(int mProxyPort) {
			this.mProxyPort = mProxyPort;
		}
		public void setCertificateAttributes(String value) {
			this.certificateAttributes = value;
		}
		public void setOuterEAPMethod(String eapMethod) {
			this.eapOuterMethod = eapMethod;

		}
		public void setInnerEAPMethod(String eapMethod) {
			this.eapInnerMethod = eapMethod;

		}

		public String getProxyAutoConfig() {
			return proxyAutoConfig;
		}
		public void setProxyAutoConfig(String proxyAutoConfig) {
			this.proxyAutoConfig = proxyAutoConfig;
		}
		public boolean getRetryAfterDeletingWiFiConf() {
			return retryAfterDeletingWiFiConf;
		}
		public void setRetryAfterDeletingWiFiConf(boolean retryAfterDeletingWiFiConf) {
			this.retryAfterDeletingWiFiConf = retryAfterDeletingWiFiConf;
		}

	}

	/**
	 * Static, so it needs no enclosing SPWWifiConfig; createAndSetCurrentCertInfo makes one per
	 * template id.
	 */
	public static class CertInfo {
		public enum KeyType {
			RSA, EC
		}

		public enum CurveType {
			/**
			 * Each constant carries the text returned by getCurveName, for example P256 gives
			 * P-256.
			 */
			P192("P-192"), 
			P256("P-256"), 
			P384("P-384"), 
			P521 ("P-521");

			private final String curveName;

			private CurveType(String curveName) {
				this.curveName = curveName;
			}

			public String getCurveName() {
				return curveName;
			}
		}

		private String subject = null;
		private X509Certificate cert = null;
		private PrivateKey pkey = null;
		private PublicKey publicKey = null;
		private String mChPwd;
		/**
		 * Defaults when unset are RSA, 2048 bits and curve P384.
		 */
		private KeyType keyType = KeyType.RSA;
		private int keySize = 2048;
		private CurveType curveType = CurveType.P384;

		private String mCertTemplateId = null;

		public String getSubject() {
			return subject;
		}
		public void setSubject(String subject) {
			this.subject = subject;
		}
		public int getKeySize() {
			return keySize;
		}
		public void setKeySize(int keySize) {
			this.keySize = keySize;
		}
		public X509Certificate getCert() {
			return cert;
		}
		public void setCert(X509Certificate cert) {
			this.cert = cert;
		}
		public PrivateKey getPrivateKey() {
			return pkey;
		}
		public void setPrivateKey(PrivateKey pkey) {
			this.pkey = pkey;
		}
		public PublicKey getPublicKey() {
			return publicKey;
		}
		public void setPublicKey(PublicKey publicKey) {
			this.publicKey = publicKey;
		}
		public String getChPwd() {
			return mChPwd;
		}
		public void setChPwd(String mChPwd) {
			this.mChPwd = mChPwd;
		}
		public String getCertTemplateId() {
			return mCertTemplateId;
		}
		public void setCertTemplateId(String certTemplateId) {
			// Removes every character outside A-Z, a-z and 0-9, so User-Cert_1 becomes UserCert1;
			// a null argument throws NullPointerException.
			mCertTemplateId = certTemplateId.replaceAll("[^A-Za-z0-9]", "");
		}
		public KeyType getKeyType() {
			return keyType;
		}
		public void setKeyType(KeyType keyType) {
			this.keyType = keyType;
		}
		public CurveType getCurveType() {
			return curveType;
		}
		public void setCurveType(CurveType curveType) {
			this.curveType = curveType;
		}
	}

	/**
	 * Keyed by the template id as passed in, not the stripped id inside CertInfo; a HashMap gives
	 * no fixed iteration order.
	 */
	private  HashMap<String, CertInfo> certsInfo = new  HashMap<String, CertInfo>();

	private String sessionId = "";
	private String macAddress = "";
	private String GUID = "";

	private ArrayList<ConnectionSettings>  connSettings = new  ArrayList<ConnectionSettings>();
	/**
	 * connIterator stays null until startConnectionSettingIteration runs.
	 */
	private ConnectionSettings currentConnSetting = null;
	private Iterator<ConnectionSettings> connIterator = null;

	/**
	 * Matches the key set of certsInfo, since both are written only in
	 * createAndSetCurrentCertInfo.
	 */
	private  HashSet<String> uniqueCertTemplates = new  HashSet<String>();

	/**
	 * Raw Iterator over certsInfo entries, null until startCertInfoIteration; each entry value is
	 * cast back to CertInfo.
	 */
	private Iterator certsInfoIter = null;
	private CertInfo currentCertsInfo = null;

	public SPWWifiConfig() {
	}

	public void setPKIUrl(String pkiURL) {
		this.pkiURL = pkiURL;
	}

	public String getPKIUrl() {
		return pkiURL;
	}

	private String redirectURL = "";
	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}
	public String getRedirectURL() {
		return redirectURL;
	}

	public void setMAC(String mac) {
		this.macAddress = mac;
	}

	public String getMAC() {
		return macAddress;
	}

	public void setGUID(String guid) {
		this.GUID = guid;
	}

	public String getGUID() {
		return GUID;
	}

	public void setSession(String session) {
		sessionId = session;
	}

	public String getSession() {
		return sessionId;
	}

	public boolean getretryUnlock(){
		return retryUnlock;
	}
	public void setretryUnlock(boolean retry){
		retryUnlock = retry;
	}

	public String getPassword(){
		return password;
	}

	public void setPassword(String pwd) {
		password = pwd;
	}


	public void setRequirePwd(boolean require) {
		bRequirePwd = require;
	}

	public boolean needPassword() {
		return bRequirePwd;
	}

	public void setHasTLS(boolean bTLS) {
		bHasTLS = bTLS;
	}

	public boolean hasTLS() {
		return bHasTLS;
	}


	public void setIsWifiNetworkModified(boolean isWifiNetworkModified) {
		this.isWifiNetworkModified = isWifiNetworkModified;
	}

	public boolean isWifiNetworkModified() {
		return isWifiNetworkModified;
	}

	public void setServerHostName(String serverHostName) {
		this.serverHostName = serverHostName;
	}

	public String getServerHostName() {
		return serverHostName;
	}

	public void setIdentity(String identity) {
		// Example: john.doe@site-1 is stored as is in identity and as johndoesite1 in
		// identityWihoutSpecialChars.
		String pattern = "[^A-Za-z0-9]";
		this.identity = identity;
		try{		 
			Pattern removePattern = Pattern.compile(pattern);
			Matcher matcher = removePattern.matcher(identity);
			// The find check only skips replaceAll when nothing would change; both branches give
			// the same text.
			if(matcher.find()){
				identityWihoutSpecialChars = identity.replaceAll(pattern, "");
			}
			else{
				identityWihoutSpecialChars = identity ;
			}
		}
		catch (Exception pe){
			// If matching throws, as with a null identity, the unstripped value is kept.
			identityWihoutSpecialChars = identity;
		}

	}

	public String getIdentity() {

		return identity;
	}

	public String getIdentityWithoutSpecialCharacters(){


		return identityWihoutSpecialChars;
	}

	public void setESTSvrCertChain(String estSvrCertChain){
		this.estSvrChain = estSvrCertChain;
	}

	public String getESTSvrCertChain(){
		return estSvrChain;
	}

	public void setESTSvrHost(String host){
		this.estSvrHostName = host;
	}

	public String getESTSvrHost(){
		return estSvrHostName;
	}

	public void setISEDomainName(String domain){
		this.domainName = domain;
	}

	public String getISEDomainName(){
		return domainName;
	}

	public void setESTSvrPort(int port){
		this.estSvrPort = port;
	}

	public int getESTSvrPort(){
		return estSvrPort;
	}

	/**
	 * Starts a fresh iterator and stops at the first entry whose type is not wired, ignoring case.
	 * For [wired, WLAN] it returns true with WLAN current. With no non-wired entry it returns
	 * false, and current is left at the last wired entry, or unchanged if the list is empty.
	 */
	public boolean startConnectionSettingIteration() {
		connIterator = connSettings.iterator();
		while (connIterator.hasNext()) {
			currentConnSetting = connIterator.next();
			if(!currentConnSetting.getConnectionType().equalsIgnoreCase("wired")){
				return true;
			}
		}
		return false;
	}

	public ConnectionSettings getCurrentConnectionSetting() {
		return currentConnSetting;
	}

	/**
	 * Continues the iterator made by startConnectionSettingIteration, which must run first or
	 * connIterator is null. Adding a setting during the walk makes the ArrayList iterator throw
	 * ConcurrentModificationException here.
	 */
	public boolean moveToNextConnectionSetting() {
		while (connIterator.hasNext()) {

			currentConnSetting = connIterator.next();
			if(!currentConnSetting.getConnectionType().equalsIgnoreCase("wired")){
				return true;
			}
		}

		return false;
	}

	/**
	 * Appends a new empty setting and makes it current, so the caller can fill it through
	 * getCurrentConnectionSetting; always returns true.
	 */
	public boolean createAndSetCurrentConnSetting() {
		currentConnSetting = new ConnectionSettings();
		connSettings.add(currentConnSetting);
		return true;
	}

	/**
	 * Returns false and leaves the current CertInfo unchanged when the map is empty.
	 */
	public boolean startCertInfoIteration() {

		certsInfoIter = certsInfo.entrySet().iterator();

		if (certsInfoIter.hasNext()) {

			currentCertsInfo = (CertInfo) ((Map.Entry)certsInfoIter.next()).getValue();
			return true;
		}

		return false;
	}

	public CertInfo getCurrentCertInfo() {

		return currentCertsInfo;
	}

	/**
	 * Needs startCertInfoIteration first or certsInfoIter is null; adding a new template id during
	 * the walk can make next throw ConcurrentModificationException.
	 */
	public boolean moveToNextCertInfo() {

		if (certsInfoIter.hasNext()) {

			currentCertsInfo = (CertInfo)((Map.Entry)certsInfoIter.next()).getValue();
			return true;
		}

		return false;
	}

	/**
	 * The raw id goes into uniqueCertTemplates and becomes the map key, while CertInfo keeps a
	 * stripped copy. Repeating an id replaces the earlier CertInfo. A null id throws in
	 * setCertTemplateId before anything is stored.
	 */
	public boolean createAndSetCurrentCertInfo(String certTemplateId) {

		CertInfo certInfo = new CertInfo();

		certInfo.setCertTemplateId(certTemplateId);

		uniqueCertTemplates.add(certTemplateId);

		certsInfo.put(certTemplateId, certInfo);   

		currentCertsInfo = certInfo;

		return true;
	}

	/**
	 * Ids are compared exactly, so User-Cert_1 and UserCert1 count as different templates.
	 */
	public boolean isNewTemplate(String certTemplateId) {

		if (uniqueCertTemplates.contains(certTemplateId) == false) {

			return true;
		}

		return false;
	}

	/**
	 * Returns null for an id that was never created; the set check gives the same answer as a
	 * plain map lookup.
	 */
	public CertInfo getCertInfo(String certTemplateId) {

		if (uniqueCertTemplates.contains(certTemplateId)) {

			return certsInfo.get(certTemplateId);
		}

		return null;
	}

	@Override
	public String toString() {
		// Returns the literal text null instead of any field values, so logging this object shows
		// none of its settings.
		return "null";
	}
}
