package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;

import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

/** The discovery rules, against a gateway on 127.0.0.1:80 whose pages each test writes. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	HttpServer gateway;
	/**
	 * Atomic because the server's handler thread increments it while the test thread reads it.
	 */
	final AtomicInteger requests = new AtomicInteger();
	DeviceStandIn phone;

	/** Serves every request with the status and, for a redirect, Location, else the page. */
	void gateway(int status, String locationOrPage) throws Exception {
		gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		gateway.createContext("/", ex -> {
			requests.incrementAndGet();
			// A 200 carries the text as its page body. Any other status sends an empty body with
			// the text as the Location header.
			byte[] body = status == 200 ? locationOrPage.getBytes(StandardCharsets.UTF_8) : new byte[0];
			if (status != 200) {
				ex.getResponseHeaders().set("Location", locationOrPage);
			}
			// A length of -1 tells HttpServer that no body follows. A page is sent with its exact
			// byte length.
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		gateway.start();
		phone = new DeviceStandIn().open();
		phone.pressStart();
	}

	@After
	public void stop() {
		gateway.stop(0);
	}

	void discovered(String server, String port, String session) throws Exception {
		phone.until(() -> phone.activity.parameter.getISEServer() != null, 30000);
		assertEquals(server, phone.activity.parameter.getISEServer());
		assertEquals(port, phone.activity.parameter.getISEPort());
		assertEquals(session, phone.activity.parameter.getSessionId());
	}

	@Test
	public void temporaryRedirectLocationGivesServerPortAndSession() throws Exception {
		gateway(307, "https://ise.example.com:8443/portal/gateway?sessionId=S%2F1&portal=p");
		// The session id comes back URL-decoded: S%2F1 becomes S/1. Host and port are split out of
		// the Location URL.
		discovered("ise.example.com", "8443", "S/1");
	}

	@Test
	public void metaRefreshPageGivesTheUrl() throws Exception {
		gateway(200, "<html><META HTTP-EQUIV=\"refresh\" CONTENT=\"0; URL=https://ise.example.com:8905/portal/gateway?sessionId=M2&x=1\"></html>");
		discovered("ise.example.com", "8905", "M2");
	}

	@Test
	public void portalLinkGivesTheUrl() throws Exception {
		gateway(200, "<a href=\"https://ise.example.com:8444/portal/g?p=abc&sessionId=P3&y=2\">login</a>");
		discovered("ise.example.com", "8444", "P3");
	}

	@Test
	public void invalidRedirectAfterTheServerGivesTheMac() throws Exception {
		// The first redirect points back at the gateway's /next, which redirects to a non-http
		// URL. The MAC is read from that URL's query, server and port come from the earlier URL's
		// to parameter, and no session id is found.
		gateway(302, "http://127.0.0.1/next?to=https://ise.example.com:8443/portal&");
		gateway.createContext("/next", ex -> {
			requests.incrementAndGet();
			ex.getResponseHeaders().set("Location", "spw:redirect?mac=AA-BB-CC-DD-EE-FF&action=nsp");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		discovered("ise.example.com", "8443", null);
		assertEquals("AA-BB-CC-DD-EE-FF", phone.activity.parameter.getMacAddress());
	}

	@Test
	public void withoutSessionIdFiveFollowUpsThenUnableToDiscover() throws Exception {
		gateway(302, "http://127.0.0.1/again?to=https://ise.example.com:8443/portal&");
		phone.until(() -> phone.lines.contains("SCREEN " + phone.activity.getString(R.string.unable_to_discover)), 30000);
		// Each follow-up lands on the same redirect, so one first request plus five follow-ups
		// gives 6 hits before the app gives up.
		assertEquals(6, requests.get());
	}
}
