package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.cpm.spw.AndroidActivity;
import com.cisco.cpm.spw.android.wifisuppliant.R;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * STAND-IN for the phone and its user: runs the app's launcher activity under Robolectric and
 * plays only what Android and the user do. Permissions are granted; Wi-Fi is on and associated
 * with the DHCP gateway at standin.host; the user presses Start, answers each dialog (Connect,
 * the password from standin.password, the instruction dialog's button); the system screens the
 * app opens come back with their result, or the activity pauses and resumes; once the profile is
 * applied the phone joins the network the app suggested (printing its EAP method, identity, client
 * certificate and CA), or, when the app suggested none, the user joins by hand the network the
 * app's message names; then it says CONNECTED. At the end the user presses Exit (Cancel after an
 * error). Every text the screen shows, each dialog, toast and intent is printed in order. The
 * tests drive the app through it too. stubs/start runs main().
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandIn {
	private static final long LIMIT_MS = 300000;

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(DeviceStandIn.class).wasSuccessful() ? 0 : 1);
	}

	public Application app;
	public WifiManager wm;
	public ActivityController<AndroidActivity> controller;
	public AndroidActivity activity;
	/** What the user and the phone do; the tests change these. */
	public boolean connectToUntrusted = true;
	public String password = System.getProperty("standin.password", "secret");
	public boolean joinNetwork = true;
	public boolean pressExit = true;
	public int installerResult = Activity.RESULT_OK;
	/** Every line printed, in order. */
	public final List<String> lines = new ArrayList<String>();
	private String seen = "";
	private AlertDialog dialog = null;
	private int toasts = 0;
	private boolean joined = false;

	@Test
	public void run() throws Exception {
		open();
		pressStart();
		until(() -> activity.isFinishing(), LIMIT_MS);
		Thread.sleep(2000);
		say("the app finished");
	}

	/** Grants the permissions, associates Wi-Fi with the gateway and opens the app. */
	public DeviceStandIn open() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		associate(wm, "Guest-Net");
		DhcpInfo dhcp = new DhcpInfo();
		byte[] gw = InetAddress.getByName(System.getProperty("standin.host", "127.0.0.1")).getAddress();
		dhcp.gateway = (gw[0] & 0xff) | (gw[1] & 0xff) << 8 | (gw[2] & 0xff) << 16 | (gw[3] & 0xff) << 24;
		shadowOf(wm).setDhcpInfo(dhcp);
		controller = Robolectric.buildActivity(AndroidActivity.class).setup();
		activity = controller.get();
		return this;
	}

	public void pressStart() {
		say("user presses Start");
		activity.findViewById(R.id.start).performClick();
	}

	/** Plays the phone and the user until the condition holds; fails after limitMs. */
	public void until(BooleanSupplier done, long limitMs) throws Exception {
		long end = System.currentTimeMillis() + limitMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; last lines: " + lines.subList(Math.max(0, lines.size() - 5), lines.size()));
			}
			Thread.sleep(50);
			step();
		}
	}

	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		seen = screen(activity, seen);
		toasts();
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		if (latest != null && latest != dialog && latest.isShowing()) {
			dialog = latest;
			answer(dialog);
		}
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			sayIntent(intent);
			if ("android.credentials.INSTALL".equals(intent.getAction())) {
				say("certificate installer returns " + (installerResult == Activity.RESULT_OK ? "OK" : installerResult));
				shadowOf(activity).receiveResult(intent, installerResult, null);
			} else if ("android.settings.WIFI_SETTINGS".equals(intent.getAction())
					|| "com.android.credentials.UNLOCK".equals(intent.getAction())) {
				controller.pause();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				toasts();
				say("user returns to the app");
				controller.resume();
			}
		}
		if (joinNetwork && !joined && isWaitingForNetwork(app)) {
			joined = true;
			String ssid;
			List<WifiNetworkSuggestion> suggested = wm.getNetworkSuggestions();
			if (!suggested.isEmpty()) {
				// The phone joins the network the app suggested, with what the app put in it.
				WifiNetworkSuggestion network = suggested.get(0);
				WifiEnterpriseConfig eap = network.getEnterpriseConfig();
				ssid = network.getSsid();
				say("phone joins " + ssid);
				say("  with EAP " + (eap == null ? "none" : eapMethod(eap.getEapMethod()) + ", identity " + eap.getIdentity()
						+ ", client certificate " + subject(eap.getClientCertificate()) + ", CA " + subject(eap.getCaCertificate())));
			} else {
				// No suggestion: the user joins by hand the network the app's message names ("... : SSID").
				String waiting = ((TextView) activity.findViewById(R.id.msgTextView)).getText().toString();
				ssid = waiting.substring(waiting.lastIndexOf(" : ") + 3);
				say("user joins " + ssid + " by hand: the app suggested no network");
			}
			associate(wm, ssid);
			broadcastConnected(app);
		}
		Button exit = activity.findViewById(R.id.cancel);
		TextView msg = activity.findViewById(R.id.msgTextView);
		if (pressExit && exit != null && msg.isShown() && msg.getCurrentTextColor() == Color.RED) {
			Thread.sleep(1000);
			say("user presses " + exit.getText());
			exit.performClick();
			return;
		}
		TextView end = activity.findViewById(R.id.extraInfoTextView);
		if (pressExit && exit != null && exit.getText().toString().equals(activity.getString(R.string.exit)) && end.length() > 0) {
			Thread.sleep(1000);
			say("user presses Exit");
			exit.performClick();
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
				sayIntent(intent);
			}
		}
	}

	private void toasts() {
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			say("TOAST " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static boolean isWaitingForNetwork(Application app) {
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				return true;
			}
		}
		return false;
	}

	private static String eapMethod(int method) {
		String[] names = { "PEAP", "TLS", "TTLS", "PWD", "SIM", "AKA", "AKA'" };
		return method >= 0 && method < names.length ? names[method] : String.valueOf(method);
	}

	private static String subject(X509Certificate cert) {
		return cert == null ? "none" : cert.getSubjectX500Principal().getName();
	}

	/** Tells the app, as Android does, that Wi-Fi is now connected. */
	public static void broadcastConnected(Application app) {
		Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		connected.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(connected);
	}

	public static void associate(WifiManager wm, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setMacAddress(System.getProperty("standin.mac", "02:00:5e:10:00:01"));
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(info);
	}

	private void answer(AlertDialog dialog) {
		String title = String.valueOf(shadowOf(dialog).getTitle());
		say("DIALOG " + title + ": " + shadowOf(dialog).getMessage());
		if (shadowOf(dialog).getView() instanceof EditText && password == null) {
			say("user presses Cancel");
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		} else if (shadowOf(dialog).getView() instanceof EditText) {
			say("user types the network password and presses OK");
			((EditText) shadowOf(dialog).getView()).setText(password);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null && !connectToUntrusted) {
			say("user presses " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null
				&& dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE) {
			say("user presses " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		} else {
			say("user presses " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
	}

	private String screen(AndroidActivity activity, String seen) {
		StringBuilder now = new StringBuilder();
		for (int id : new int[] { R.id.progressTextView, R.id.msgTextView, R.id.extraInfoTextView }) {
			TextView v = activity.findViewById(id);
			if (v != null && v.isShown() && v.length() > 0) {
				now.append("SCREEN ").append(v.getText()).append('\n');
			}
		}
		if (!now.toString().equals(seen)) {
			for (String line : now.toString().split("\n")) {
				if (!line.isEmpty() && !seen.contains(line + "\n")) {
					say(line);
				}
			}
		}
		return now.toString();
	}

	private void sayIntent(Intent intent) {
		say("INTENT " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
	}

	private void say(String line) {
		lines.add(line);
		System.out.println("[device] " + line);
	}
}
