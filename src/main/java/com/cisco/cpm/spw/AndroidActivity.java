/*
 * Runs a Wi-Fi provisioning flow from one screen: it gets storage and location permissions, builds
 * the UI, and on Start confirms the supplicant has associated before creating the
 * SPWActivityHandler and AsynchTaskParameter that later calls share. An
 * ISEStateMachineInitiatorAsynchTask is started with a STATEENUM value and that parameter, and
 * public methods here are called during the flow to show progress, install keys and certificates
 * through system installer screens, and prompt the user. When the user returns from an installer,
 * onActivityResult maps the request code back to a state; returning from the unlock or Wi-Fi
 * settings screens is handled in onResume. Either path starts a new task to resume the flow.
 * startConfiguration must run before the methods that dereference parameter, and onDestroy removes
 * certificate files written for the flow.
 */
package com.cisco.cpm.spw;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.security.KeyChain;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.cpm.spw.SPWWifiConfig.CertInfo.KeyType;
import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.cisco.cpm.util.PRNGFixes;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * The Main activity. Used to control the button click.
 * 
 */

public class AndroidActivity extends Activity {
	/**
	 * Returned by getActivityHandler. It is created in initializeActivity and created again in
	 * startConfiguration, where it is bound to the new parameter.
	 */
	SPWActivityHandler spwHandler = null;
	/**
	 * Shared state for the state-machine tasks. It stays null until startConfiguration runs, so
	 * quitConfiguration (when connected), the PROFILE_APPLIED step, the key and certificate
	 * installers and the dialogs all depend on that call; onActivityResult and onResume check it
	 * for null.
	 */
	AsynchTaskParameter parameter = null;
	/**
	 * Label of a previously highlighted step; updateFlowSteps sets its typeface back to normal
	 * before applying a new step.
	 */
	TextView selectedView = null;
	SPWLog logger = SPWLog.getLogger();
	/**
	 * Held here after initializeActivity takes it out of the layout, so the START step can add it
	 * back in place of the start and quit buttons.
	 */
	Button cancelButton = null;
	/**
	 * When this flag or isResumeAfterDelWiFi is true, onResume restarts the flow at CERTS_IMPORTED
	 * and clears both flags.
	 */
	public boolean isResumeUnlock = false;
	/**
	 * Set to true by updateMsgText on a connected message; quitConfiguration opens the redirect
	 * URL only while it is true.
	 */
	public boolean isConnected = false;
	public boolean isResumeAfterDelWiFi = false;
	/**
	 * Must be set through setToastMessage before the timer starts, because onTick and onFinish
	 * call show() on it without a null check.
	 */
	private Toast toastMesg;
	public AlertDialog mAlertDialog = null;
	/**
	 * Runs for 5 s with 1 s ticks, so the toast is shown about once per second. Because onFinish
	 * restarts the timer, the loop continues until onResume (after Wi-Fi deletion) or onDestroy
	 * cancels it.
	 */
	final CountDownTimer timer = new CountDownTimer(5000, 1000) {
		public void onTick(long millisUntilFinished) {
			toastMesg.show();
		}

		public void onFinish() {
			toastMesg.show();
			// Restarting here makes the repetition endless; only cancel() stops it.
			timer.start();
		}
	};
    // The request code must be 0 or greater.
    private static final int PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID = 200;
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 300;

    /**
     * Supplies the toast that the timer repeats; call it before tryDelWiFiNetwork starts the
     * timer.
     */
    public void setToastMessage(Toast toastMesg) {
		this.toastMesg = toastMesg;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // On Android O and above, requests whichever of storage and fine location is still
        // missing. Below O, a missing storage permission triggers a request for both. Only when
        // nothing needs requesting is initializeActivity called directly; otherwise it waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
						(PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
				PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
				PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID);
		} else if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID);
		} else {
			logger.init();
			initializeActivity();
		}
		logger.init();
	}
    @Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Runs after the system permission dialog closes. Under code 200, initializeActivity runs
		// whether or not anything was granted, so the screen appears even after a denial.
		// grantResults follows the order of the requested permissions.
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_EXT_STORAGE_ID: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission is granted. This app can store logs
				logger.i("Storage Permission for the App is granted.");
				logger.init();
			}
			initializeActivity();
		}
		case PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				logger.i("Location Permission for the App is granted.");
			}else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				logger.i("Location Permission for the App is granted.");
			}
		}
		}
	}

	/**
	 * Applies the random-number fix before any keys or connections are created later in the flow.
	 * It then creates the handler and inflates the layout. The version name is shown, or an empty
	 * string if the package lookup fails. The cancel button is removed so that only the start and
	 * quit buttons show until START.
	 */
	public void initializeActivity() {
		logger.i("About to apply random number generator fix, if necessary.");
		PRNGFixes.apply();
		logger.i("Done applying random number generator fix.");
		spwHandler = new SPWActivityHandler();
		setContentView(R.layout.main);

		// Display the current version in the UI
		PackageManager manager = getPackageManager();
		PackageInfo info = null;
		String version = "";
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logger.i("Unable to find app version :" + e.getMessage());
		}
		TextView verName = (TextView) findViewById(R.id.version);
		verName.setText(version);
		LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);		
		cancelButton = (Button) findViewById(R.id.cancel);
		// The reference stays in cancelButton so the START step can add the button back.
		buttonPanel.removeView(cancelButton);
	}

	public void quitConfiguration(View v) {
		if (isConnected) {
			// Safe to dereference only because isConnected becomes true in updateMsgText, which
			// runs after startConfiguration has created parameter.
			String redirectURL = parameter.getSPWWifiConfig()
					.getRedirectURL();

			if (redirectURL != null && redirectURL.length() != 0) {
				logger.i("Launching default browser with the following Redirect URL: "
						+ redirectURL);
				if (!redirectURL.startsWith("http://")
						&& !redirectURL.startsWith("https://")) {
					redirectURL = "http://" + redirectURL;
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(redirectURL));
					startActivity(intent);
				} catch (Exception e) {
					logger.i("Unable to launch the browser:" + e.getMessage());
				}
			} else {
				logger.i("Redirect URL length is 0, so not opening the URL.");
			}
		}
		isConnected = false;
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are the STATEENUM ordinals of the steps that launched the installers. A
		// KEY_PAIR_SAVED code always resumes in KEY_PAIR_SAVED. A USER_CERT_DOWLOADED code resumes
		// in USER_CERT_DOWLOADED, and a CA_CERT_DOWNLOADED code resumes in CERTS_IMPORTED,
		// whatever the result code, so the flow continues even when the user cancels an installer.
		logger.i("on Activity result :" + requestCode + " result code :"
				+ resultCode);
		STATEENUM finalState = null;
		String extraInfo = "";

		if (requestCode == STATEENUM.KEY_PAIR_SAVED.ordinal()) {
			finalState = STATEENUM.KEY_PAIR_SAVED;
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (requestCode == STATEENUM.USER_CERT_DOWLOADED.ordinal()) {
				finalState = STATEENUM.USER_CERT_DOWLOADED;
			} else if (requestCode == STATEENUM.CA_CERT_DOWNLOADED.ordinal()) {
				finalState = STATEENUM.CERTS_IMPORTED;
			}
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == STATEENUM.KEY_PAIR_SAVED.ordinal()) {
				finalState = STATEENUM.KEY_PAIR_SAVED;
			}
			if (requestCode == STATEENUM.USER_CERT_DOWLOADED.ordinal()) {
				finalState = STATEENUM.USER_CERT_DOWLOADED;
			} else if (requestCode == STATEENUM.CA_CERT_DOWNLOADED.ordinal()) {
				finalState = STATEENUM.CERTS_IMPORTED;
			}
		} else {
			if (requestCode == STATEENUM.USER_CERT_DOWLOADED.ordinal()) {
				finalState = STATEENUM.USER_CERT_DOWLOADED;
			} else if (requestCode == STATEENUM.CA_CERT_DOWNLOADED.ordinal()) {
				finalState = STATEENUM.CERTS_IMPORTED;
			}
		}
		// Without a parameter the flow cannot resume. The task is started in EXCEPTION with the
		// low-memory text instead.
		if (parameter == null) {
			logger.e("It should never be in this state, parameter is null");
			finalState = STATEENUM.EXCEPTION;
			extraInfo = getString(R.string.low_mem);
			// A fresh parameter lets the handler show the error on this activity.
			parameter = new AsynchTaskParameter(this, spwHandler, (WifiManager) getSystemService(WIFI_SERVICE));
			spwHandler.setAsynchTaskParameter(parameter);
		}
		new ISEStateMachineInitiatorAsynchTask(finalState, extraInfo)
				.execute(parameter);
	}

	// Unsupported models for Android 4.1 and 4.1.1
	private boolean isUnsupportedDevice() {
		// Only model "NEXUS 7" (any case) on release 4.1 or 4.1.1 is rejected. For example, the
		// same model on 4.1.2 passes.
		if (Build.MODEL.equalsIgnoreCase("NEXUS 7")
				&& (Build.VERSION.RELEASE.equalsIgnoreCase("4.1.1") || Build.VERSION.RELEASE
						.equalsIgnoreCase("4.1"))) {
			return true;
		}
		return false;
	}

	/** Called when the activity is about to be destroyed. **/
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the repeating toast so it does not keep showing after the activity is gone.
		timer.cancel();
		if (parameter != null && parameter.getSPWWifiConfig() != null) {
			// Deletes the identity's .crt file and iseca.crt from the config's certificate
			// directory. The delete results are ignored, so files that are already missing cause
			// no error.
			File certsDir = parameter.getSPWWifiConfig().getCertsDir();
			File cert = new File(certsDir, parameter.getSPWWifiConfig()
					.getIdentity() + ".crt");
			cert.delete();
			cert = new File(certsDir, "iseca.crt");
			cert.delete();
			logger.i("Deleted certs from sdcard");
			logger.i("Removing SuggestionUserApprovalStatusListener");
		}
	}

	/** Update the progress display for the given flow step **/
	public void updateFlowSteps(STATEENUM finalState) {
		// Maps each state to a progress value and step label: START shows the bar, then
		// DISCOVERY_DONE sets 20, PROFILE_DOWNLOADED 40, CERTS_IMPORTED 60 and PROFILE_APPLIED 80;
		// updateMsgText later sets 100. States with no case leave stringId at 0, so the label
		// stays as it was.
		if (selectedView != null) {
			selectedView.setTypeface(null, Typeface.NORMAL);
		}
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		TextView progressTextView = (TextView) findViewById(R.id.progressTextView);
		TextView msgTextView = (TextView) findViewById(R.id.msgTextView);
		int stringId = 0;
		switch (finalState) {
		case START:
			LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);
			Button startButton = (Button) findViewById(R.id.start);
			Button quitButton = (Button) findViewById(R.id.quit);
			// Adding a view that already has a parent throws IllegalStateException, so START
			// should reach this point only once per layout inflation.
			buttonPanel.addView(cancelButton);
			quitButton.setText(R.string.cancel);
			buttonPanel.removeView(startButton);
			buttonPanel.removeView(quitButton);
			progressBar.setVisibility(View.VISIBLE);
			msgTextView.setVisibility(View.INVISIBLE);
			stringId = R.string.discovering_ise;
			break;
		case DISCOVERY_DONE:
			progressBar.setProgress(20);
			stringId = R.string.download_profile;
			break;
		case PROFILE_DOWNLOADED:
			progressBar.setProgress(40);
			stringId = R.string.install_certs;
			break;
		case CERTS_IMPORTED:
			progressBar.setProgress(60);
			stringId = R.string.apply_profile;
			break;
		case USER_CANCELLED:
			msgTextView.setText(R.string.usr_cancelled_op);
			cancelButton.setText(R.string.exit);
			SPWLog.getLogger().i(msgTextView.getText().toString());
			break;
		case EXCEPTION:
			msgTextView.setVisibility(View.VISIBLE);
			msgTextView.setText(R.string.sys_int_error);
			msgTextView.setTextColor(Color.RED);
			SPWLog.getLogger().i(msgTextView.getText().toString());
			break;
		case PROFILE_APPLIED:
			// Needs parameter and its current connection setting. The resulting message reads as
			// the connecting text, then " : ", then the profile SSID.
			String msg = getString(R.string.connecting_network_msg)
					+ " : "
					+ parameter.getSPWWifiConfig().getCurrentConnectionSetting()
							.getSSID();
			progressBar.setProgress(80);
			msgTextView.setText(msg);
			stringId = R.string.connecting_network;
			Toast.makeText(parameter.getMainActivity().getApplicationContext(),
					msg, Toast.LENGTH_LONG).show();
		}
		// Zero means this state chose no new label.
		if (stringId != 0) {
			progressTextView.setText(stringId);
		}
	}

	public void updateMsgText(String msg) {
		// Classifies the final message by substring and always sets progress to 100. The failure
		// texts are tested first, so a message containing both a failure text and the connected
		// text is treated as a failure. A message that matches neither only updates the text and
		// the progress.
		final TextView msgTextView = (TextView) findViewById(R.id.msgTextView);
		msgTextView.setText(msg);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		TextView progressTextView = (TextView) findViewById(R.id.progressTextView);
		progressBar.setProgress(100);
		if (msg.contains(getString(R.string.unable_to_connect))
				|| msg.contains(getString(R.string.location_permission_denial))) {
			msgTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			progressTextView.setVisibility(View.INVISIBLE);
			cancelButton.setText(R.string.exit);
			isConnected = false;
		} else if (msg.contains(getString(R.string.connected))) {
			ImageView done = (ImageView) findViewById(R.id.done);
			cancelButton.setText(R.string.exit);
			progressBar.setVisibility(View.INVISIBLE);
			progressTextView.setVisibility(View.INVISIBLE);
			done.setVisibility(View.VISIBLE);
			msgTextView.setVisibility(View.VISIBLE);
			TextView extraInfo = (TextView) findViewById(R.id.extraInfoTextView);
			extraInfo.setText(R.string.end_msg);
			isConnected = true;
		}
	}

	/** This will be called when clicked on start button **/
	public void startConfiguration(View v) {
		// Stops before creating any state when the device check fails, so parameter keeps its
		// previous value.
		TextView msgTextView = (TextView) findViewById(R.id.msgTextView);
		logger.i("verion :" + Build.VERSION.RELEASE + " SDK Level : "
				+ Build.VERSION.SDK_INT);
		// If this check fails, no proceeding
		if (isUnsupportedDevice()) {
			logger.e("Unsupported device");
			msgTextView
					.setText("This device is unsupported, please upgrade to the latest android OS");
			msgTextView.setTextColor(Color.RED);
			return;
		}
		// Installs the Bouncy Castle provider for later crypto calls. Security.addProvider leaves
		// the provider list unchanged when a provider with the same name is already installed, so
		// repeated starts do not stack copies.
		Security.addProvider(new BouncyCastleProvider());
		// Each start builds a new handler and parameter, replacing those from any earlier attempt,
		// and binds them to each other.
		spwHandler = new SPWActivityHandler();
		WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		parameter = new AsynchTaskParameter(this, spwHandler, mWifiManager);
		spwHandler.setAsynchTaskParameter(parameter);
		// This local flag is separate from the isConnected field, which this method does not
		// change.
		boolean isConnected = false;
		// Give the supplicant up to three attempts to complete the association
		for (int attempt = 0; attempt < 3; attempt++) {
			// An attempt that finds association not yet COMPLETED sleeps 500 ms, so the check
			// lasts at most about 1.5 s. With Wi-Fi off, the loop never sleeps and shows the
			// enable prompt on each of its three passes.
			if (mWifiManager.isWifiEnabled()) {
				if (mWifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED) {
					isConnected = true;
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					logger.e("Inturrupted while sleeping to make sure supplicant is connected ", e);
				}
			} else {
				logger.i("It should never come into this stage, Wifi is not enabled ");
				msgTextView
						.setText("Please make sure Wi-Fi is connected to network and try again.");
				Toast.makeText(getApplicationContext(), "Please enable Wi-Fi",
						Toast.LENGTH_SHORT).show();
			}
		}

		if (isConnected) {
			// The start toast below is still shown when creating or executing the task throws,
			// after the error text and toast.
			try {
				// parameter can never be null at this stage
				new ISEStateMachineInitiatorAsynchTask(STATEENUM.START)
						.execute(parameter);
			} catch (Exception e) {
				logger.e("Exception caught in MainActivity", e);
				msgTextView.setText("System error");
				Toast.makeText(getApplicationContext(), R.string.error_retry,
						Toast.LENGTH_SHORT).show();
			}
			Context context = getApplicationContext();
			CharSequence text = getResources().getString(
					R.string.start_provisioning);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		} else {
			msgTextView.setVisibility(View.VISIBLE);
			msgTextView
					.setText("Please make sure Wi-Fi is connected to network and try again.");
		}
	}

	/** Used to save the key pair to the key store **/
	public void saveKeyPairToStore() {
		// Passes the encoded public and private keys to the system installer under the "KEY" and
		// "PKEY" extras. Both key types launch the installer with the USER_CERT_DOWLOADED request
		// code, so onActivityResult resumes the flow in that state.
		Intent intent = new Intent("android.credentials.INSTALL");
		intent.putExtra(
				"KEY",
				parameter.getSPWWifiConfig().getCurrentCertInfo()
						.getPublicKey().getEncoded());
		intent.putExtra(
				"PKEY",
				parameter.getSPWWifiConfig().getCurrentCertInfo()
						.getPrivateKey().getEncoded());
		if (parameter.getSPWWifiConfig().getCurrentCertInfo().getKeyType() == KeyType.EC) {
			startActivityForResult(intent,
					STATEENUM.USER_CERT_DOWLOADED.ordinal());
		} else {
			startActivityForResult(intent,
					STATEENUM.USER_CERT_DOWLOADED.ordinal());
		}
	}

	/** Used to save the user certificate to the key store **/
	public void startImportingUserCert() {
		Intent intent = new Intent("android.credentials.INSTALL");
		// Targets the platform certificate installer directly. The display name is the cleaned
		// identity, an underscore and the template id. For example, identity "user1" with template
		// "T" gives "user1_T".
		intent.setClassName("com.android.certinstaller",
				"com.android.certinstaller.CertInstallerMain");
		try {
			intent.putExtra("CERT",
					parameter.getSPWWifiConfig().getCurrentCertInfo().getCert()
							.getEncoded());
			intent.putExtra(
					"name",
					parameter
							.getSPWWifiConfig()
							.getIdentityWithoutSpecialCharacters()
							.concat("_")
							.concat(parameter.getSPWWifiConfig()
									.getCurrentCertInfo().getCertTemplateId()));
		} catch (CertificateEncodingException e) {
			// On an encoding failure, the installer below is still launched, without the CERT and
			// name extras.
			logger.e("Exception caught in startImportingUserCert", e);
			Toast.makeText(getApplicationContext(), R.string.error_retry,
					Toast.LENGTH_SHORT).show();
		}
		startActivityForResult(intent, STATEENUM.USER_CERT_DOWLOADED.ordinal());
	}

	/** Used to save the user certificate to the key store **/
	public void startImportingUserCertByKeyStore() throws KeyStoreException,
			NoSuchAlgorithmException, IOException, UnrecoverableKeyException,
			CertificateException {
		Intent intent = KeyChain.createInstallIntent();
		try {
			// Packs the user certificate and private key into a PKCS12 keystore that uses the
			// config password. The keystore is written to pkcs12file.p12 in the app's files
			// directory, and its bytes are read back into the PKCS12 extra of the KeyChain install
			// intent.
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			// Loading with null input creates an empty keystore; the keystore must be loaded
			// before setKeyEntry can be used.
			p12.load(null, null);
			X509Certificate cert = parameter.getSPWWifiConfig()
					.getCurrentCertInfo().getCert();
			PrivateKey key = parameter.getSPWWifiConfig().getCurrentCertInfo()
					.getPrivateKey();
			// The chain holds only the user certificate, with no CA certificates above it.
			X509Certificate[] chain = { cert };

			p12.setKeyEntry("privatekey", key, parameter.getSPWWifiConfig()
					.getPassword().toCharArray(), chain);
			File fileDirectory = parameter.getMainActivity()
					.getApplicationContext().getFilesDir();
			File pkcs12file = new File(fileDirectory, "pkcs12file.p12");
			p12.store(new FileOutputStream(pkcs12file), parameter
					.getSPWWifiConfig().getPassword().toCharArray());

			FileInputStream fis = new FileInputStream(pkcs12file);
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			intent.putExtra("PKCS12", buf);
			intent.putExtra(
					"name",
					parameter
							.getSPWWifiConfig()
							.getIdentityWithoutSpecialCharacters()
							.concat("_")
							.concat(parameter.getSPWWifiConfig()
									.getCurrentCertInfo().getCertTemplateId()));
		} catch (KeyStoreException e) {
			logger.e("Exception caught in startImportingUserCertByKeyStore", e);
			Toast.makeText(getApplicationContext(), R.string.error_retry,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			logger.e("Exception caught in startImportingUserCertByKeyStore", e);
		}
		// Launched even after any exception above, in which case the intent may carry no PKCS12
		// data.
		startActivityForResult(intent, STATEENUM.USER_CERT_DOWLOADED.ordinal());
	}

	/** Saves the CA certificate to the key store **/
	public void startImportingCACert() {
		// Installs the CA certificate under the fixed name "iseca". The result returns with the
		// CA_CERT_DOWNLOADED code, which onActivityResult maps to CERTS_IMPORTED.
		Intent intent = new Intent("android.credentials.INSTALL");
		intent.setClassName("com.android.certinstaller",
				"com.android.certinstaller.CertInstallerMain");
		try {
			intent.putExtra("CERT",
					parameter.getSPWWifiConfig().getCaCert().getEncoded());
			intent.putExtra("name", "iseca");
		} catch (CertificateEncodingException e) {
			logger.e("Exception caught in startImportingCACert", e);
			Toast.makeText(getApplicationContext(), R.string.error_retry,
					Toast.LENGTH_SHORT).show();
		}
		startActivityForResult(intent, STATEENUM.CA_CERT_DOWNLOADED.ordinal());
	}

	/**
	 * Returns null until initializeActivity or startConfiguration has created the handler.
	 */
	public Handler getActivityHandler() {
		return spwHandler;
	}

	public void tryKeyStoreUnlcok() {
		try {
			// Opens the system credential-unlock screen. When isResumeUnlock is set, returning
			// from that screen resumes the flow in onResume. A missing unlock activity is only
			// logged.
			Intent intent = new Intent("com.android.credentials.UNLOCK");
			this.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			logger.e("No keystore unlock activity found :" + e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first, but acts only when a flag is set.
		if (isResumeUnlock || isResumeAfterDelWiFi) {
			STATEENUM finalState = STATEENUM.CERTS_IMPORTED;
			String extraInfo = "";
			if (parameter == null) {
				logger.e("It should never be in this state, parameter is null");
				finalState = STATEENUM.EXCEPTION;
				extraInfo = getString(R.string.low_mem);
			}
			if (isResumeAfterDelWiFi) {
				// Stops the repeating toast once the user comes back from the Wi-Fi settings.
				timer.cancel();
			}
			// Clearing both flags before starting the task keeps a later resume from restarting
			// the flow a second time.
			isResumeUnlock = false;
            isResumeAfterDelWiFi = false;
			new ISEStateMachineInitiatorAsynchTask(finalState, extraInfo)
					.execute(parameter);
		}
	}

	public void tryDelWiFiNetwork() {
		try {
			logger.i("Entered into tryDelWifiNetwork");
			// The user deletes the old network in the system Wi-Fi settings; the toast repeats
			// until onResume cancels the timer.
			startActivity(new Intent("android.settings.WIFI_SETTINGS"));
			// Starts only after the settings screen launches; an ActivityNotFoundException skips
			// the timer.
			timer.start();
		} catch (ActivityNotFoundException e) {
			logger.e("No Wifi settings activity found :" + e.getMessage(), e);
		}

	}

	public void askPermissionToTrustSSLCert() {
		logger.i("askPermissionToTrustSSLCert  - request permission from user to use untrusted certificate");
		// The dialog cannot be dismissed by back or outside taps. Only "connect" (the negative
		// button) calls allowUntrustedServerCert; "abort" just closes the dialog. show() does not
		// block, so the parameter is marked waiting and the task starts in WAIT_FOR_USER_INPUT
		// right away, before the user answers.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.cert_not_trusted_alert));
		builder.setMessage(getString(R.string.host_string) +  " " + parameter.iseServer + "\n\n" + getString(R.string.cert_not_trusted_prompt))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(getString(R.string.connect), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						parameter.allowUntrustedServerCert();
					}
				});
		mAlertDialog = builder.create();
		mAlertDialog.show();
		parameter.waitOnSSLCertificateAck();
		new ISEStateMachineInitiatorAsynchTask(STATEENUM.WAIT_FOR_USER_INPUT,
				"Wait for input").execute(parameter);
	}

	/** Verify with the user to check if the download is originiated from valid ISE.
	 **/
	public void askPermissionForDownload() {
		logger.i("askPermissionForDownload - request permission from user to download the profile from the discovered ISE host");
		// Follows the same pattern as the certificate prompt, except that "proceed" calls
		// acknowledgeISEHost and "abort" only closes the dialog. The task moves to
		// WAIT_FOR_USER_INPUT without waiting for a click.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.profile_download_alert));
		builder.setMessage(getString(R.string.profile_download_prompt) +  " " +parameter.iseServer)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						parameter.acknowledgeISEHost();
					}
				})
				.setNegativeButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		mAlertDialog = builder.create();
		mAlertDialog.show();
		parameter.waitOnISEHostnameAck();
		new ISEStateMachineInitiatorAsynchTask(STATEENUM.WAIT_FOR_USER_INPUT,
				"Wait for input").execute(parameter);
	}
	
	/** Display user instruction on the steps to be followed so that Android Confg is not forgotten by OS
	 **/
	public void displayUserInstruction() {
		logger.i("displayUserInstruction - user instruction to follow for Forget Network and Network Suggestion");
		// Builds the instructions from string resources. The "PROFILESSID" placeholder in the
		// third and fourth points is replaced with the profile SSID, and "CONNECTED SSID" in the
		// second point is replaced with the current network's SSID.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.user_instruction_title));
		String profSSID = parameter.getSPWWifiConfig().getCurrentConnectionSetting().getSSID();
		String userInstructionMessageSecondPoint = getString(R.string.user_instruction_message_second_point);
		String userInstructionMessageFourthPointAnd10 = getString(R.string.user_instruction_message_and10_fourth_point);
		userInstructionMessageFourthPointAnd10 = userInstructionMessageFourthPointAnd10.replace("PROFILESSID", profSSID);
		String userInstructionMessageThirdPointAnd11 = getString(R.string.user_instruction_message_third_point_and11);
		userInstructionMessageThirdPointAnd11 = userInstructionMessageThirdPointAnd11.replace("PROFILESSID", profSSID);
		
		String connectedSSID = parameter.getWifiMgr().getConnectionInfo().getSSID();
		// Leaves the placeholder in place when no SSID is known, including WifiManager's "<unknown
		// ssid>" value, so that value never appears in the text.
		if ((connectedSSID != null) && (profSSID != null) && !connectedSSID.equals("<unknown ssid>")) {
			userInstructionMessageSecondPoint = userInstructionMessageSecondPoint.replace("CONNECTED SSID", connectedSSID);
		}
		StringBuilder userInstructionMessage = new StringBuilder();
		userInstructionMessage.append(getString(R.string.user_instruction_header) +
						"\n" +
						getString(R.string.user_instruction_message_first_point) +
						"\n" +
						userInstructionMessageSecondPoint +
						"\n");
		// Q is API level 29. That level gets its own third, fourth and fifth points, later levels
		// get the other variants, and earlier levels show only the header and the first two
		// points.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			userInstructionMessage.append(getString(R.string.user_instruction_message_third_point_and10) +
					"\n"); // Get userInstructionMessageThirdPoint string for Q
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			userInstructionMessage.append(userInstructionMessageThirdPointAnd11 +
					"\n"); // Get userInstructionMessageThirdPoint string for R
		}
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
			userInstructionMessage.append(userInstructionMessageFourthPointAnd10 +
					"\n" +
					getString(R.string.user_instruction_message_fifth_point_and10));
		}else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			userInstructionMessage.append(getString(R.string.user_instruction_message_fourth_point_and11));
		}
		builder.setMessage(userInstructionMessage.toString())
				.setCancelable(false)
				.setPositiveButton(getString(R.string.wifisettings), new DialogInterface.OnClickListener() {
					// Notifies the parameter first and then opens the system Wi-Fi settings so the
					// user can carry out the steps.
					public void onClick(DialogInterface dialog, int id) {
						parameter.displayUserInstruction();
						AndroidActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
					}
				});
		mAlertDialog = builder.create();
		mAlertDialog.show();
		// As with the other prompts, the acknowledgement and the WAIT_FOR_USER_INPUT task run as
		// soon as the dialog is shown.
		parameter.displayedUserInstructionAck();
		new ISEStateMachineInitiatorAsynchTask(STATEENUM.WAIT_FOR_USER_INPUT,
				"Wait for input").execute(parameter);
	}
}
