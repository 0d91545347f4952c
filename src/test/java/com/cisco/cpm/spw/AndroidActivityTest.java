/*
 * Robolectric tests of the launcher activity's screen. They check what it shows once permissions
 * are held, and that it still builds its buttons when both requested permissions are refused. They
 * also check what Start does while Wi-Fi has no association, that a run writes spw.log, and how
 * updateMsgText sorts message texts. Most tests go through open(), which grants the permissions
 * before setup, so the main layout with the version view exists as soon as setup returns.
 */
package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cisco.cpm.spw.android.wifisuppliant.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the screen as the app opens it, and Start without Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class AndroidActivityTest {

	/**
	 * The grant must happen on the application before buildActivity, because setup() runs create,
	 * start and resume in one call.
	 */
	private AndroidActivity open() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		return Robolectric.buildActivity(AndroidActivity.class).setup().get();
	}

	@Test
	public void opensWithVersionStartAndQuit() {
		AndroidActivity activity = open();
		assertEquals("1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
		assertEquals("Start", ((Button) activity.findViewById(R.id.start)).getText().toString());
		assertEquals("Quit", ((Button) activity.findViewById(R.id.quit)).getText().toString());
		assertNull(activity.findViewById(R.id.cancel));
	}

	@Test
	public void refusedPermissionsStillBuildTheScreen() {
		AndroidActivity activity = Robolectric.buildActivity(AndroidActivity.class).setup().get();
		// With nothing granted, the activity requests permissions and fine location is the second
		// entry of that request. The version view is absent until the result comes back.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
		assertNull(activity.findViewById(R.id.version));
		// Answers the activity's own request code with both permissions denied. Start must still
		// appear, with no Cancel button.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED,
						PackageManager.PERMISSION_DENIED });
		assertNotNull(activity.findViewById(R.id.start));
		assertNull(activity.findViewById(R.id.cancel));
	}

	@Test
	public void startWithoutAssociationOnlyAsksForWifi() {
		AndroidActivity activity = open();
		// open() sets no Wi-Fi association, so Start stops at the request to connect Wi-Fi. No
		// server is discovered, Start stays on screen and the progress bar stays hidden.
		activity.findViewById(R.id.start).performClick();
		TextView msg = activity.findViewById(R.id.msgTextView);
		assertTrue(msg.getText().toString().startsWith("Please make sure Wi-Fi is connected"));
		assertNull(activity.parameter.getISEServer());
		assertNotNull(activity.findViewById(R.id.start));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void everyRunWritesSpwLog() throws Exception {
		open().findViewById(R.id.start).performClick();
		// The log is looked for in the Downloads folder when that exists, otherwise in the storage
		// root. The assertion expects SDK level 35 in it.
		File root = Environment.getExternalStorageDirectory();
		File downloads = new File(root, Environment.DIRECTORY_DOWNLOADS);
		File log = new File(downloads.exists() ? downloads : root, "spw.log");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("SDK Level : 35"));
	}

	@Test
	public void messagesAreMatchedByFailureFirstThenConnected() {
		AndroidActivity activity = open();
		String connected = activity.getString(R.string.connected) + " Net " + activity.getString(R.string.connected_str2);
		// This text holds both the failure phrase and the connected phrases, yet it must count as
		// not connected, so the failure check has to come first. Done stays hidden.
		activity.updateMsgText(activity.getString(R.string.unable_to_connect) + connected);
		assertFalse(activity.isConnected);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.done).getVisibility());
		activity.updateMsgText(activity.getString(R.string.cert_gen_failed));
		assertFalse(activity.isConnected);
		// Connected text with a network name between its two parts sets isConnected, shows Done
		// and puts the end message in the extra info view.
		activity.updateMsgText(connected);
		assertTrue(activity.isConnected);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.done).getVisibility());
		assertEquals(activity.getString(R.string.end_msg), ((TextView) activity.findViewById(R.id.extraInfoTextView)).getText().toString());
	}
}
