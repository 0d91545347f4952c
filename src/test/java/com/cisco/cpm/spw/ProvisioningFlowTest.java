package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWSSLSocketFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.DeviceStandIn;
import standin.ProvisioningServer;

/** The app from Start to the end, against the server stand-in, with the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningFlowTest {
	/**
	 * Wait limit in milliseconds for each step. The two-minute connection test passes its own
	 * longer limit.
	 */
	static final long LIMIT = 60000;
	ProvisioningServer server;
	DeviceStandIn phone;

	DeviceStandIn start(String profile, int pending) throws Exception {
		return start(Paths.get("stubs/profiles", profile), pending);
	}

	DeviceStandIn start(Path profile, int pending) throws Exception {
		server = new ProvisioningServer("127.0.0.1", profile, "secret", pending);
		server.start(80, 0, 0);
		phone = new DeviceStandIn().open();
		phone.pressStart();
		return phone;
	}

	/** The SCEP profile with one text replaced. */
	DeviceStandIn startScepWith(String text, String replacement) throws Exception {
		// The temporary copy leaves the shared profile file untouched. replace changes every
		// occurrence of text, not just the first.
		Path file = Files.createTempFile("profile", ".xml");
		Files.write(file, new String(Files.readAllBytes(Paths.get("stubs/profiles/eap-tls-scep.xml")), StandardCharsets.UTF_8)
				.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
		return start(file, 0);
	}

	@After
	public void stop() {
		// server stays null in tests that never call start, such as the discovery-without-server
		// and recreation tests.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Null until the profile has been parsed, which is why the certificate-error test polls it
	 * before reading.
	 */
	SPWWifiConfig config() {
		return phone.activity.parameter.getSPWWifiConfig();
	}

	String text(int id) {
		return ((TextView) phone.activity.findViewById(id)).getText().toString();
	}

	boolean said(String line) {
		return phone.lines.contains(line);
	}

	@Test
	public void appliedProfileWaitsForTheWifiSettingsRoundTrip() throws Exception {
		start("eap-tls-scep.xml", 0);
		phone.until(() -> said("INTENT android.settings.WIFI_SETTINGS"), LIMIT);
		assertTrue(said("TOAST 'Corp-Secure' - " + phone.activity.getString(R.string.need_to_delete_wifi_android9)));
		phone.until(() -> said("phone joins Corp-Secure"), LIMIT);
		assertTrue(said("user returns to the app"));
		// The suggestion's enterprise config must hold exactly the client certificate and CA that
		// the parsed config holds.
		WifiEnterpriseConfig applied = phone.wm.getNetworkSuggestions().get(0).getEnterpriseConfig();
		assertEquals(config().getCurrentCertInfo().getCert(), applied.getClientCertificate());
		assertEquals(config().getCaCert(), applied.getCaCertificate());
	}

	@Test
	public void connectedNetworkIsReportedProvisioned() throws Exception {
		start("eap-tls-scep.xml", 0);
		phone.pressExit = false;
		phone.until(() -> server.events.contains("Provisioned notification for session "
				+ phone.activity.parameter.getSessionId()), LIMIT);
		assertEquals("Connected to Corp-Secure successfully.", text(R.id.msgTextView));
		assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.done).getVisibility());
		assertEquals(phone.activity.getString(R.string.end_msg), text(R.id.extraInfoTextView));
	}

	@Test
	public void estEnrollsThroughTheNativeClient() throws Exception {
		start("eap-tls-est.xml", 0);
		phone.until(() -> said("INTENT android.credentials.INSTALL"), LIMIT);
		X509Certificate cert = phone.activity.parameter.getSPWWifiConfig().getCurrentCertInfo().getCert();
		// substring(3) drops the leading "CN=" of the issuer name.
		assertEquals("Stand-in Issuing CA", cert.getIssuerX500Principal().getName().substring(3));
		// The server's event gives the serial in hex, so the certificate's serial is printed in
		// base 16 to match.
		assertTrue(server.events.stream().anyMatch(e -> e.startsWith("issued certificate serial " + cert.getSerialNumber().toString(16))));
	}

	@Test
	public void estWithWrongPasswordFailsEnrollment() throws Exception {
		// start returns the phone, so the wrong password is in place before the password dialog
		// appears.
		start("eap-tls-est.xml", 0).password = "wrong";
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.cert_gen_failed)), LIMIT);
		assertTrue(server.events.contains("EST enrollment refused: wrong user name or password"));
	}

	@Test
	public void discoveryFindsServerPortAndSession() throws Exception {
		start("eap-tls-scep.xml", 0);
		phone.until(() -> phone.activity.parameter.getSessionId() != null, LIMIT);
		assertEquals("127.0.0.1", phone.activity.parameter.getISEServer());
		// The server's first event records the session it created for the discovery request.
		assertTrue(server.events.get(0).endsWith("new session " + phone.activity.parameter.getSessionId()));
		assertEquals("02-00-5E-10-00-01", phone.activity.parameter.getMacAddress());
	}

	@Test
	public void discoveryWithoutServerShowsUnableToDiscover() throws Exception {
		// No server is started, so the gateway request finds nothing to follow.
		phone = new DeviceStandIn().open();
		phone.pressStart();
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.unable_to_discover)), LIMIT);
	}

	@Test
	public void downloadedProfileIsParsedForTheSession() throws Exception {
		start("eap-tls-scep.xml", 0);
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.install_certs)), LIMIT);
		assertEquals("employee1", config().getIdentity());
		assertEquals(phone.activity.parameter.getSessionId(), config().getSession());
		assertEquals("02-00-5E-10-00-01", config().getMAC());
		assertTrue(config().useSCEPEnrollment());
	}

	@Test
	public void unreadableProfileShowsUnableToDownload() throws Exception {
		// Removing the closing tag leaves malformed XML, so parsing fails and the download step
		// reports it.
		startScepWith("</SPWProfile>", "");
		phone.until(() -> text(R.id.msgTextView).startsWith(phone.activity.getString(R.string.unable_to_download)), LIMIT);
	}

	@Test
	public void abortOnUntrustedServerIsDenied() throws Exception {
		start("eap-tls-scep.xml", 0).connectToUntrusted = false;
		phone.until(() -> said("SCREEN User denied permissions"), LIMIT);
		assertTrue(server.events.size() == 1);
	}

	@Test
	public void connectAfterAnEnrollmentCertificateErrorEnrollsOnce() throws Exception {
		// The profile comes from a server the phone trusts; enrollment then meets the untrusted one.
		HttpsURLConnection.setDefaultSSLSocketFactory(new SPWSSLSocketFactory());
		try {
			start("eap-tls-scep.xml", 0);
			phone.until(() -> phone.activity.parameter.getSessionId() != null, LIMIT);
			for (long end = System.currentTimeMillis() + LIMIT; config() == null && System.currentTimeMillis() < end;) {
				Thread.sleep(50);
			}
		} finally {
			// The "Default" context gives back the platform's standard trust.
			HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("Default").getSocketFactory());
		}
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.apply_profile)), LIMIT);
		assertTrue(phone.lines.stream().anyMatch(l -> l.startsWith("DIALOG " + phone.activity.getString(R.string.cert_not_trusted_alert))));
		// Exactly one certificate is issued, so retrying after the trust dialog must not enroll a
		// second time.
		assertEquals(1, server.events.stream().filter(e -> e.startsWith("issued certificate")).count());
	}

	@Test
	public void cancelledPasswordStopsWithExitButton() throws Exception {
		start("peap.xml", 0).password = null;
		phone.until(() -> phone.activity.cancelButton.getText().toString().equals(phone.activity.getString(R.string.exit)), LIMIT);
		assertEquals(phone.activity.getString(R.string.usr_cancelled_op), text(R.id.msgTextView));
		// After the cancel the config's password is the empty string, not null.
		assertEquals("", config().getPassword());
	}

	@Test
	public void scepCertificateCarriesProfileSubjectAndSan() throws Exception {
		start("eap-tls-scep.xml", 0);
		phone.until(() -> said("INTENT android.credentials.INSTALL"), LIMIT);
		X509Certificate cert = config().getCurrentCertInfo().getCert();
		// The subject is built from the profile. The SAN list holds general-name type 1
		// (rfc822Name) with the MAC and type 6 (URI) with a UUID URN.
		assertEquals("C=US,ST=CA,L=San Jose,O=Example Corp,OU=Engineering,CN=employee1", cert.getSubjectX500Principal().getName());
		assertEquals("[[1, 02-00-5E-10-00-01], [6, urn:uuid:7d1c2a8e-5b3f-4e0a-9a61-2f5c8d0b9e11]]",
				cert.getSubjectAlternativeNames().toString());
		// The key pair kept in CertInfo must match the public key in the issued certificate.
		assertEquals(cert.getPublicKey(), config().getCurrentCertInfo().getPublicKey());
	}

	@Test
	public void scepPendingIsPolledUntilIssued() throws Exception {
		// With one pending answer the flow still reaches the installer. The assertions rely on the
		// server's event order for this flow.
		start("eap-tls-scep.xml", 1);
		phone.until(() -> said("INTENT android.credentials.INSTALL"), LIMIT);
		assertTrue(server.events.get(2).startsWith("issued certificate"));
		assertTrue(server.events.get(3).endsWith("pending"));
	}

	@Test
	public void refusedScepRequestIsRetriedThenFails() throws Exception {
		// The wrong challenge password makes the server refuse. Two refusals in its log show one
		// retry before cert_gen_failed.
		startScepWith("${CHALLENGE_PWD}", "not-the-challenge");
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.cert_gen_failed)), LIMIT);
		assertEquals(2, server.events.stream().filter(e -> e.contains("wrong challenge")).count());
	}

	@Test
	public void eachCertificateTemplateIsEnrolledAndSaved() throws Exception {
		// Adds a second wireless TLS setting with its own template, so enrollment and the
		// installer intent each run twice before the apply step.
		startScepWith("</ConnectionSetting>", "</ConnectionSetting><ConnectionSetting><connectionType>wireless</connectionType>"
				+ "<SSID>Corp-Second</SSID><EAPType>TLS</EAPType><certTemplateId>Second_Template:3</certTemplateId>"
				+ "<keyType>RSA</keyType><keySize>1024</keySize><ChallengePwd>${CHALLENGE_PWD}</ChallengePwd></ConnectionSetting>");
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.apply_profile)), LIMIT);
		assertEquals(2, phone.lines.stream().filter(l -> l.equals("INTENT android.credentials.INSTALL")).count());
		assertEquals(2, server.events.stream().filter(e -> e.startsWith("issued certificate")).count());
	}

	@Test
	public void cancelledInstallerStillCountsAsTheUserCertificateStep() throws Exception {
		// Even a cancelled installer result moves the flow on to applying the profile.
		start("eap-tls-scep.xml", 0).installerResult = Activity.RESULT_CANCELED;
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.apply_profile)), LIMIT);
	}

	@Test
	public void selfSignedCertificateBecomesTheCa() throws Exception {
		start("eap-tls-scep.xml", 0);
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.apply_profile)), LIMIT);
		assertEquals("CN=Stand-in Root CA", config().getCaCert().getSubjectX500Principal().getName());
		// Subject equal to issuer shows that the self-signed root was taken as the CA.
		assertEquals(config().getCaCert().getSubjectX500Principal(), config().getCaCert().getIssuerX500Principal());
	}

	@Test
	public void profileWithoutRootCaShowsCaCertFailed() throws Exception {
		// Emptying the CA placeholder leaves the profile with no root CA.
		startScepWith("${CA_CERTS}", "");
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.ca_cert_failed)), LIMIT);
	}

	@Test
	public void noConnectionInTwoMinutesShowsUnableToConnect() throws Exception {
		// With joinNetwork false the phone never connects, and the app's two-minute wait ends in
		// the failure text. That is why the limit here is 180 s.
		start("peap.xml", 0).joinNetwork = false;
		phone.until(() -> said("SCREEN Unable to join the network Corp-PEAP"), 180000);
	}

	@Test
	public void unknownSsidWithoutScanResultsShowsUnableToDetect() throws Exception {
		start("peap.xml", 0).joinNetwork = false;
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.connecting_network)), LIMIT);
		// A fresh WifiInfo has no SSID, so the connected broadcast names no known network.
		shadowOf(phone.wm).setConnectionInfo(ShadowWifiInfo.newInstance());
		DeviceStandIn.broadcastConnected(phone.app);
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.unable_to_detect)), LIMIT);
	}

	@Test
	public void exitOpensTheRedirectUrlAndFinishes() throws Exception {
		start("eap-tls-scep.xml", 0);
		phone.until(() -> phone.activity.isFinishing(), LIMIT);
		assertTrue(said("INTENT android.intent.action.VIEW http://intranet.example.com/welcome"));
	}

	@Test
	public void rejectedSuggestionShowsInstructionsThenAppliesAgain() throws Exception {
		// Clears WifiManager's static map of approval listeners, read through reflection, so that
		// after start its last entry is the one the app registered.
		Field map = WifiManager.class.getDeclaredField("sSuggestionUserApprovalStatusListenerMap");
		map.setAccessible(true);
		SparseArray<?> listeners = (SparseArray<?>) map.get(null);
		listeners.clear();
		start("eap-tls-scep.xml", 0).joinNetwork = false;
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.connecting_network)), LIMIT);
		// Calls the listener proxy directly with a rejection, as the system does when the user
		// refuses the suggestion.
		Object proxy = listeners.valueAt(listeners.size() - 1);
		proxy.getClass().getMethod("onUserApprovalStatusChange", int.class)
				.invoke(proxy, WifiManager.STATUS_SUGGESTION_APPROVAL_REJECTED_BY_USER);
		// The rejection shows the instruction dialog and opens Wi-Fi settings a second time. The
		// dialog text names both the current network and the one to select.
		phone.until(() -> phone.lines.stream().filter(l -> l.equals("INTENT android.settings.WIFI_SETTINGS")).count() == 2, LIMIT);
		assertTrue(phone.lines.stream().anyMatch(l -> l.startsWith("DIALOG " + phone.activity.getString(R.string.user_instruction_title))
				&& l.contains("\"Guest-Net\"") && l.contains("3. Select Corp-Secure")));
		phone.until(() -> shadowOf(phone.app).getRegisteredReceivers().size() >= 3, LIMIT);
	}

	@Test
	public void resultAfterRecreationShowsLowMemory() throws Exception {
		phone = new DeviceStandIn().open();
		// A user-certificate result arriving with no flow in progress, as after the activity is
		// recreated, shows the low-memory message. The request code is the state's ordinal.
		phone.activity.onActivityResult(STATEENUM.USER_CERT_DOWLOADED.ordinal(), Activity.RESULT_OK, null);
		phone.until(() -> text(R.id.msgTextView).equals(phone.activity.getString(R.string.low_mem)), LIMIT);
	}

	@Test
	public void destroyDeletesTheCertificateFiles() throws Exception {
		start("eap-tls-scep.xml", 0);
		phone.until(() -> said("INTENT android.credentials.INSTALL"), LIMIT);
		File dir = Files.createTempDirectory("certs").toFile();
		// Points the config at a temporary folder holding two certificate files. Driving the
		// activity to onDestroy must delete both.
		config().setCertsDir(dir);
		new File(dir, "employee1.crt").createNewFile();
		new File(dir, "iseca.crt").createNewFile();
		phone.controller.pause().stop().destroy();
		assertEquals(0, dir.list().length);
	}
}
