/*
 * Unit tests of SPWProfileSAXHandler.getSPWProfileObject, which parses profile XML strings into
 * SPWWifiConfig. They cover where a certificate template id comes from, how the EST URL and proxy
 * port are read and defaulted, when a password is needed, and that wired settings are skipped.
 * parse() wraps a fragment in a Profile root element.
 */
package com.cisco.cpm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cisco.cpm.spw.SPWWifiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile rules the download and enrollment steps rest on. */
@RunWith(RobolectricTestRunner.class)
public class SPWProfileSAXHandlerTest {

	private static SPWWifiConfig parse(String body) {
		return new SPWProfileSAXHandler().getSPWProfileObject("<Profile>" + body + "</Profile>");
	}

	@Test
	public void certInfoBeforeATemplateIsDeferredUntilChallengePwd() {
		SPWProfileSAXHandler handler = new SPWProfileSAXHandler();
		// No certTemplateId comes before the certificate fields, so they wait until ChallengePwd,
		// whose last colon-separated field T-7 becomes the template id. The CertInfo filed under
		// T-7 reports T7 as its own id, and the unparsable keySize "big" gives 1024.
		SPWWifiConfig config = handler.getSPWProfileObject("<Profile><ConnectionSetting><SSID>A</SSID><EAPType>TLS</EAPType><Subject>O=X</Subject>"
				+ "<keySize>big</keySize><keyType>EC</keyType><curveType>P256</curveType><ChallengePwd>abc:def:T-7</ChallengePwd></ConnectionSetting></Profile>");
		assertTrue(config.hasTLS());
		assertEquals("T-7", config.getCurrentConnectionSetting().getCertTemplateId());
		SPWWifiConfig.CertInfo info = config.getCertInfo("T-7");
		assertEquals("T7", info.getCertTemplateId());
		assertEquals(1024, info.getKeySize());
		assertEquals(SPWWifiConfig.CertInfo.KeyType.EC, info.getKeyType());
		assertEquals(SPWWifiConfig.CertInfo.CurveType.P256, info.getCurveType());
		assertEquals("O=X", info.getSubject());
		assertEquals("abc:def:T-7", info.getChPwd());
		// The same handler's next profile takes nothing from the first.
		config = handler.getSPWProfileObject("<Profile><ConnectionSetting><SSID>B</SSID><certTemplateId>U:9</certTemplateId></ConnectionSetting></Profile>");
		// Reusing the same handler, the second profile's template has no challenge password, so no
		// field is carried over from the first parse.
		assertEquals("U:9", config.getCurrentConnectionSetting().getCertTemplateId());
		assertNull(config.getCertInfo("U:9").getChPwd());
	}

	@Test
	public void estUrlGivesHostAndPortWith8084ForPortZero() {
		// Port 0 gives 8084. An https URL selects the native EST client and needs a password, an
		// http URL does not select it, and a non-numeric port makes the whole parse return null.
		SPWWifiConfig config = parse("<ESTURL>https://est.example.com:0/.well-known/est</ESTURL>");
		assertEquals("est.example.com", config.getESTSvrHost());
		assertEquals(8084, config.getESTSvrPort());
		assertTrue(config.useESTNativeClient());
		assertTrue(config.needPassword());
		assertFalse(parse("<ESTURL>http://est.example.com:9000/</ESTURL>").useESTNativeClient());
		assertNull(parse("<ESTURL>https://est.example.com:x/</ESTURL>"));
	}

	@Test
	public void peapNeedsPasswordAndProxyPortFallsBackTo8080() {
		// EAPType is trimmed, so " PEAP " counts as PEAP, which needs a password and is not TLS. A
		// non-numeric proxyPort falls back to 8080.
		SPWWifiConfig config = parse("<ConnectionSetting><EAPType> PEAP </EAPType><proxyHost>p</proxyHost>"
				+ "<proxyPort>none</proxyPort></ConnectionSetting>");
		assertTrue(config.needPassword());
		assertFalse(config.hasTLS());
		assertEquals(8080, config.getCurrentConnectionSetting().getProxyPort());
	}

	@Test
	public void wiredSettingsAreSkipped() {
		// connectionType is matched ignoring case, so both Wired and WIRED are skipped. That
		// leaves A as the only setting, and moving to the next one returns false.
		SPWWifiConfig config = parse("<ConnectionSetting><connectionType>Wired</connectionType><SSID>W</SSID></ConnectionSetting>"
				+ "<ConnectionSetting><connectionType>wireless</connectionType><SSID>A</SSID></ConnectionSetting>"
				+ "<ConnectionSetting><connectionType>WIRED</connectionType><SSID>W2</SSID></ConnectionSetting>");
		assertTrue(config.startConnectionSettingIteration());
		assertEquals("A", config.getCurrentConnectionSetting().getSSID());
		assertFalse(config.moveToNextConnectionSetting());
	}
}
