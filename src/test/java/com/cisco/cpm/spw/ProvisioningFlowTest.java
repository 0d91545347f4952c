package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.cpm.spw.android.wifisuppliant.R;

import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;
import standin.ProvisioningServer;

/** The app from Start to the end, against the server stand-in, with the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningFlowTest {
	static final long LIMIT = 60000;
	ProvisioningServer server;
	DeviceStandIn phone;

	DeviceStandIn start(String profile, int pending) throws Exception {
		server = new ProvisioningServer("127.0.0.1", Paths.get("stubs/profiles", profile), "secret", pending);
		server.start(80, 0, 0);
		phone = new DeviceStandIn().open();
		phone.pressStart();
		return phone;
	}

	@After
	public void stop() {
		server.stop();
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
	}

	@Test
	public void connectedNetworkIsReportedProvisioned() throws Exception {
		start("eap-tls-scep.xml", 0);
		phone.until(() -> server.events.contains("Provisioned notification for session "
				+ phone.activity.parameter.getSessionId()), LIMIT);
	}

	@Test
	public void estEnrollsThroughTheNativeClient() throws Exception {
		start("eap-tls-est.xml", 0);
		phone.until(() -> said("INTENT android.credentials.INSTALL"), LIMIT);
		X509Certificate cert = phone.activity.parameter.getSPWWifiConfig().getCurrentCertInfo().getCert();
		assertEquals("Stand-in Issuing CA", cert.getIssuerX500Principal().getName().substring(3));
		assertTrue(server.events.stream().anyMatch(e -> e.startsWith("issued certificate serial " + cert.getSerialNumber().toString(16))));
	}

	@Test
	public void estWithWrongPasswordFailsEnrollment() throws Exception {
		start("eap-tls-est.xml", 0).password = "wrong";
		phone.until(() -> said("SCREEN " + phone.activity.getString(R.string.cert_gen_failed)), LIMIT);
		assertTrue(server.events.contains("EST enrollment refused: wrong user name or password"));
	}
}
