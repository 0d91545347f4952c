/*
 * Parses a provisioning profile XML string into an SPWWifiConfig through SAX callbacks.
 * getSPWProfileObject resets the per-document state and runs the parser with this object as
 * handler. startElement clears the text buffer and opens a new connection setting for each
 * ConnectionSetting, characters collects element text, and endElement copies that text into the
 * config by element name, ignoring case. Certificate values seen before any cert template exists
 * are held in fields and applied when the enclosing ConnectionSetting closes. main parses a local
 * file and prints the resulting fields.
 */
package com.cisco.cpm.util;

import com.cisco.cpm.spw.SPWWifiConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SPWProfileSAXHandler extends DefaultHandler {


	

	/**
	 * Names are compared with equalsIgnoreCase against qName, so tag case does not matter but a
	 * namespace prefix would stop a match.
	 */
	private final String CONNECTION_SETTING = "ConnectionSetting";
	

	private final String CONNECTIONTYPE = "connectionType";
	private final String SECURITYTYPE = "SecurityType";
	private final String CERT_TEMPLATE_ID = "certTemplateId";
	private final String USERID = "UserID";
	private final String SUBJECT = "Subject";
	private final String SSID = "SSID";
	private final String ENABLESERVERCERTVALIDATION = "enableServerCertValidation";
	private final String PKIURL = "PKIURL";
	private final String REDIRECTURL = "RedirectURL";
	private final String SESSIONID = "SessionID";
	private final String CHALLENGE_PWD = "ChallengePwd";
	/**
	 * Any element named Data, wherever it appears, adds its text as one intermediate certificate.
	 */
	private final String CACERTDATA = "Data";
	private final String MAC = "MACAddress";
	private final String IS_SCEP_ENABLED = "isSCEPEnabled";
	private final String GUID = "GUID";
	private final String PROXY_AUTO_CONFIG = "proxyAutoConfigFileURL";
	private final String PROXY_ADDRESS = "proxyHost";
	private final String PROXY_PORT = "proxyPort";
	private final String KEY_TYPE = "keyType";
	private final String KEY_SIZE = "keySize";
	private final String CURVE_TYPE = "curveType";
	private final String EST_URL = "ESTURL";
	private final String EST_CERT_CHAIN = "ESTCertChain";

	/**
	 * Replaced by a new SPWWifiConfig at the start of each parse; all these fields are
	 * per-instance, so one handler serves one parse at a time.
	 */
	private SPWWifiConfig config = null;
	private String challengePwd = null;
	/**
	 * Used in the held path when no keySize element arrives; a keySize element that fails to parse
	 * gives 1024 instead.
	 */
	private int keySize = 2048;
	private String subject = null;
	private SPWWifiConfig.CertInfo.KeyType keyType = null;
	private SPWWifiConfig.CertInfo.CurveType curveType = null;
	/**
	 * Set when Subject, ChallengePwd, keySize, keyType or curveType arrives before a cert template
	 * has created cert info. The held values are applied when ConnectionSetting ends.
	 */
	private boolean bAddCertInfo = false;

	/**
	 * Each startElement replaces this, so a parent's endElement sees the last child's text plus
	 * any text after it, not its own full text.
	 */
	private StringBuffer currentElementValue;

	public static void main(String[] args) {
		// The leading quote and every quote in the file are removed by replaceAll before parsing,
		// so the XML cannot keep ' characters.
		StringBuffer buffer = new StringBuffer("'");

		try {
			// xml file
			FileInputStream fstream = new FileInputStream(
					"/Users/someuser/13wiredwirelessspw.xml");
			// Read XML file
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(in));
			String strLine;

			// Lines are joined without separators, so values split across lines lose their line
			// breaks.
			while ((strLine = br.readLine()) != null) {
				buffer.append(strLine);
			}

			// Close the stream
			in.close();
		} catch (Exception e) {

			System.err.println("Error: " + e.getMessage());
		}
		// sent back string will be removed of ' and then sent for parsing
		System.out.println("XML:" + buffer.toString().replaceAll("'", ""));
		SPWProfileSAXHandler saxHandler = new SPWProfileSAXHandler();
		SPWWifiConfig spwWifiObject = saxHandler.getSPWProfileObject(buffer
				.toString().replaceAll("'", ""));
		// getSPWProfileObject returns null on failure, so these prints need a successful parse.
		System.out.println("keysize:"+spwWifiObject.getCurrentCertInfo().getKeySize());
		System.out.println("chPwd:"+spwWifiObject.getCurrentCertInfo().getChPwd());
		System.out.println("Security:"+spwWifiObject.getCurrentConnectionSetting().getEncryptionType());
		System.out.println("EAP-Type:"+spwWifiObject.getCurrentConnectionSetting().getOuterEAPMethod());
		System.out.println("cert-size:"+spwWifiObject.getIntermediateCerts().size());
		System.out.println("user:"+spwWifiObject.getIdentity());
		System.out.println("session:"+spwWifiObject.getSession());
		System.out.println("ssid:"+spwWifiObject.getCurrentConnectionSetting().getSSID());
		
		StringBuffer caCertStr = new StringBuffer();
		
		// Stored certs hold only the text between PEM markers, so BEGIN and END lines are added
		// around each one here.
		for (int i = 0; i < spwWifiObject.getIntermediateCerts().size(); i++) {
			caCertStr.append("-----BEGIN CERTIFICATE-----" + "\n"
					+ spwWifiObject.getIntermediateCerts().get(i));
			caCertStr.append("\n-----END CERTIFICATE-----" + "\n");
		}
		System.out.println("caCertStr:"+ caCertStr);
		
	}

	/**
	 * Returns null if anything fails, including an exception thrown from a handler method. config
	 * and the held cert values are reset on every call.
	 */
	public SPWWifiConfig getSPWProfileObject(String profileXML) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities in the profile XML
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// Parser does not support these features; keep its defaults
		}
		SAXParser saxParser;
		try {
			config = new SPWWifiConfig();
			challengePwd = null;
			subject = null;
			keySize = 2048;
			keyType = null;
			curveType = null;
			bAddCertInfo = false;
			// A new parser is made per call; parse drives startElement, characters and endElement
			// on this handler synchronously and returns after the document ends.
			saxParser = factory.newSAXParser();
			saxParser
					.parse(new InputSource(
							new StringReader(profileXML)), this);

		} catch (Exception e) {
			e.printStackTrace();
			// fillInStackTrace replaces e's trace with the current one and returns e; a null
			// message skips the Android log line in SPWLog.e.
			SPWLog.getLogger().e(e.getMessage(), e.fillInStackTrace());
			return null;
		}

		return config;
	}

	// Event Handlers
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Each start discards earlier text, so whitespace between elements never reaches a value.
		currentElementValue = new StringBuffer();

		if (qName.equalsIgnoreCase(CONNECTION_SETTING)) {
			// Elements that follow write into the setting created here until the next
			// ConnectionSetting starts.
			config.createAndSetCurrentConnSetting();
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equalsIgnoreCase(CONNECTIONTYPE)) {
			config.getCurrentConnectionSetting().setConnectionType(
					currentElementValue.toString());
		}

		else if (qName.equalsIgnoreCase(SSID)) {
			config.getCurrentConnectionSetting().setSSID(
					currentElementValue.toString());
		}

		else if (qName.equalsIgnoreCase(SECURITYTYPE)) {
			config.getCurrentConnectionSetting().setEncryptionType(
					currentElementValue.toString());
		}

		else if (qName.equalsIgnoreCase(ENABLESERVERCERTVALIDATION)) {
			// Any text but true, in any case, gives false; the value is not trimmed, so
			// surrounding whitespace also gives false.
			config.getCurrentConnectionSetting().setEnableServerCertValidation(
					currentElementValue.toString().equalsIgnoreCase("true"));
		}

		else if (qName.equalsIgnoreCase(USERID)) {
			config.setIdentity(currentElementValue.toString());
		}

		else if (qName.equalsIgnoreCase(SUBJECT)) {
			String subject = currentElementValue.toString();
			// If a cert template already created cert info, Subject goes there; otherwise it is
			// held until ConnectionSetting ends.
			if (config.getCurrentCertInfo() != null) {
				config.getCurrentCertInfo().setSubject(subject);
			} else {
				this.subject = currentElementValue.toString();
				bAddCertInfo = true;
			}
		}

		else if (qName.equalsIgnoreCase(CERT_TEMPLATE_ID)) {
			String certTemplate = currentElementValue.toString();
			config.getCurrentConnectionSetting().setCertTemplateId(certTemplate);
			// When isNewTemplate returns false no cert info is created here, so later values go to
			// whatever cert info is current.
			if (config.isNewTemplate(certTemplate)) {
				config.createAndSetCurrentCertInfo(certTemplate);
			}
		}

		else if (qName.equalsIgnoreCase(IS_SCEP_ENABLED)) {
			// parseBoolean gives true only for true in any case; the text is not trimmed, so
			// padded values give false.
			boolean bUseSCEP = Boolean.parseBoolean(currentElementValue
					.toString());
			SPWLog.getLogger().i("SCEP flag from GUI :" + bUseSCEP);
			config.setUseSCEPEnrollment(bUseSCEP);
		}

		else if (qName.equalsIgnoreCase(PKIURL)) {
			config.setPKIUrl(currentElementValue.toString());
		}

		else if (qName.equalsIgnoreCase(REDIRECTURL)) {
			config.setRedirectURL(currentElementValue.toString());
		}

		else if (qName.equalsIgnoreCase(SESSIONID)) {
			config.setSession(currentElementValue.toString());
		}

		else if (qName.equalsIgnoreCase(MAC)) {
			config.setMAC(currentElementValue.toString());
		}

		else if (qName.equalsIgnoreCase(GUID)) {
			config.setGUID(currentElementValue.toString());
		}

		else if (qName.equalsIgnoreCase(CHALLENGE_PWD)) {
			if (config.getCurrentCertInfo() != null) {
				config.getCurrentCertInfo().setChPwd(
						currentElementValue.toString());
			} else {
				challengePwd = currentElementValue.toString();
				bAddCertInfo = true;
			}
		}

		else if (qName.equalsIgnoreCase(CACERTDATA)) {
			System.out.println("Adding cert data =" + currentElementValue);
			// Every Data element adds one entry in document order; nothing is removed during a
			// parse.
			config.getIntermediateCerts().add(currentElementValue.toString());
		}

		else if (qName.equalsIgnoreCase("EAPType")) {
			String eapType = currentElementValue.toString().trim();

			config.getCurrentConnectionSetting().setOuterEAPMethod(eapType);
			// PEAP sets the password requirement and TLS sets the TLS flag; other types set
			// neither, and no later setting clears a flag once set.
			if (eapType.equalsIgnoreCase("PEAP")) {
				config.setRequirePwd(true);
			} else if (eapType.equalsIgnoreCase("TLS")) {
				config.setHasTLS(true);
			}
		}

		else if (qName.equalsIgnoreCase(KEY_TYPE)) {
			String strKeyType = currentElementValue.toString().trim();
			// valueOf needs the exact constant name, case included; an unknown name throws
			// IllegalArgumentException, which ends the parse and makes getSPWProfileObject return
			// null.
			SPWWifiConfig.CertInfo.KeyType keyType = SPWWifiConfig.CertInfo.KeyType
					.valueOf(strKeyType);
			if (config.getCurrentCertInfo() != null) {
				config.getCurrentCertInfo().setKeyType(keyType);
			} else {
				this.keyType = keyType;
				bAddCertInfo = true;
			}
		}

		else if (qName.equalsIgnoreCase(CURVE_TYPE)) {
			String strCurveType = currentElementValue.toString().trim();
			SPWWifiConfig.CertInfo.CurveType curveType = SPWWifiConfig.CertInfo.CurveType
					.valueOf(strCurveType);
			if (config.getCurrentCertInfo() != null) {
				config.getCurrentCertInfo().setCurveType(curveType);
			} else {
				this.curveType = curveType;
				bAddCertInfo = true;
			}
		}

		else if (qName.equalsIgnoreCase(KEY_SIZE)) {
			String strKeySize = currentElementValue.toString().trim();
			// Unlike the field default of 2048, text that does not parse as an integer gives 1024,
			// so "2k" yields 1024.
			int nKeySize = 1024;
			try {
				nKeySize = Integer.parseInt(strKeySize.trim());
			} catch (NumberFormatException nfe) {
				// Use the default of 1024
			}

			if (config.getCurrentCertInfo() != null) {
				config.getCurrentCertInfo().setKeySize(nKeySize);
			} else {
				keySize = nKeySize;
				bAddCertInfo = true;
			}
		}

		else if (qName.equalsIgnoreCase("CertFailRetryInterval")) {
			String strTimeout = currentElementValue.toString().trim();
			// The four retry values are passed on as trimmed text without validation.
			config.setSCEPInitialTimeout(strTimeout);
		}

		else if (qName.equalsIgnoreCase("CertFailRetryCount")) {
			String strRetryCnt = currentElementValue.toString().trim();
			config.setSCEPInitialRetryCnt(strRetryCnt);
		}

		else if (qName.equalsIgnoreCase("CertPendingRetryInterval")) {
			String strTimeout = currentElementValue.toString().trim();
			config.setSCEPPendingTimeout(strTimeout);
		}

		else if (qName.equalsIgnoreCase("CertPendingRetryCount")) {
			String strRetryCnt = currentElementValue.toString().trim();
			config.setSCEPPendingRetryCnt(strRetryCnt);
		}

		else if (qName.equalsIgnoreCase(PROXY_ADDRESS)) {
			String proxyHost = currentElementValue.toString().trim();
			config.getCurrentConnectionSetting().setProxyAddress(proxyHost);
		}

		else if (qName.equalsIgnoreCase(PROXY_PORT)) {
			String proxyPort= currentElementValue.toString().trim();
			// Text that fails to parse, such as an empty value, gives 8080; a number outside the
			// port range is passed on unchanged.
			int nProxyPort = 8080;
			try {
				nProxyPort = Integer.parseInt(proxyPort.trim());
			} catch (NumberFormatException nfe) {
				// Use the default of 8080
			}

			config.getCurrentConnectionSetting().setProxyPort(nProxyPort);
		}

		else if (qName.equalsIgnoreCase(PROXY_AUTO_CONFIG)) {
			String proxyAutoConfig= currentElementValue.toString().trim();
			config.getCurrentConnectionSetting().setProxyAutoConfig(proxyAutoConfig);
		}

		else if (qName.equalsIgnoreCase(CONNECTION_SETTING)) {
			// Held cert values are applied only if a challenge password was seen. The fields are
			// reset only per document, so they also apply to every later ConnectionSetting.
			if (bAddCertInfo && challengePwd != null) {
				//The template id is the part of the challenge after the last ':'
				String templateId = challengePwd.substring(challengePwd.lastIndexOf(":")+1);

				// For example, a challenge of ab:cd:T1 gives template T1; with no colon,
				// lastIndexOf returns -1 and the whole challenge becomes the template id.
				config.getCurrentConnectionSetting().setCertTemplateId(templateId);
				if (config.isNewTemplate(templateId)) {
					config.createAndSetCurrentCertInfo(templateId);
				}
				// keySize is always applied, so held cert info gets 2048 when no keySize element
				// came; subject, key type and curve type are applied only when set.
				config.getCurrentCertInfo().setKeySize(keySize);
				if (subject != null) {
					config.getCurrentCertInfo().setSubject(subject);
				}
				if (keyType != null) {
					config.getCurrentCertInfo().setKeyType(keyType);
				}
				if (curveType != null) {
					config.getCurrentCertInfo().setCurveType(curveType);
				}
				// The challenge password is stored whole, colon-separated parts included.
				config.getCurrentCertInfo().setChPwd(challengePwd);

				SPWLog.getLogger().i("Cert Params: Subject = " + subject +
						" keySize = " + keySize + "Template Id = " + templateId);
			}
		}

		else if (qName.equalsIgnoreCase(EST_URL)) {
			String strESTUrl = currentElementValue.toString().trim();

			//Sample EST URL:
			//	https://10.197.252.193:8084/.well-known/est
			String strESTSvrHost = null;
			int nESTPort = 0;

			int nSchemeIndex = strESTUrl.indexOf("https://");
			int nPortIndex;
			int nEndIndex;

			if (nSchemeIndex != -1) {
				// The first colon after the scheme ends the host, so a URL without an explicit
				// port goes to the else branch and is only logged.
				nPortIndex = strESTUrl.indexOf(":", nSchemeIndex + "https://".length());
				if (nPortIndex != -1) {
					//Found the port!
					strESTSvrHost = strESTUrl.substring(nSchemeIndex + "https://".length(), nPortIndex);
					SPWLog.getLogger().i("EST Server =" + strESTSvrHost);

					nEndIndex = strESTUrl.indexOf("/", nPortIndex + 1);
					if (nEndIndex != -1) {
						String strPort = strESTUrl.substring(nPortIndex + 1, nEndIndex);
						// A non-numeric port throws NumberFormatException, which ends the parse
						// and makes getSPWProfileObject return null; only zero or negative numbers
						// fall back to 8084.
						nESTPort = Integer.parseInt(strPort);
					} else {
						String strPort = strESTUrl.substring(nPortIndex + 1);
						nESTPort = Integer.parseInt(strPort);
					}

					if (nESTPort <= 0) {
						//If port is not valid, use 8084
						nESTPort = 8084;
					}
					SPWLog.getLogger().i("EST Server port =" + nESTPort);

					config.setESTSvrHost(strESTSvrHost);
					config.setESTSvrPort(nESTPort);
					// Only a parsed URL turns on the native EST client; the failure branches only
					// log and leave the config unchanged.
					config.setUseESTNativeClient(true);
					//Collect EAP username + password
					config.setRequirePwd(true);
				} else {
					SPWLog.getLogger().i("Unable to parse EST server URL : " + strESTUrl);
				}

			} else {
				//Only https EST server URLs are handled
				SPWLog.getLogger().i("Unable to parse EST server URL : " + strESTUrl);
			}
		}

		else if (qName.equalsIgnoreCase(EST_CERT_CHAIN)) {
			config.setESTSvrCertChain(currentElementValue.toString().trim());
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		// SAX may deliver one element's text in several chunks, so chunks are appended rather than
		// assigned.
		String characterValue = new String(ch, start, length);
		currentElementValue.append(characterValue);
	}
}
