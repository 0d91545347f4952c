/*
 * Gets the Wi-Fi profile for a session, from a local database when one is stored for that session
 * id, otherwise from the server found during discovery. On a cache miss, doRestAPICall builds an
 * HTTPS request to /auth/provisioning/evaluate with device and app details. readXMLFromISE returns
 * the whole response body as a string, which is stored on the task parameters and parsed by
 * SPWProfileSAXHandler into an SPWWifiConfig. The config is set on the parameters for later steps.
 * onPostExecute maps the RETURNVALUES result to a PROFILE_DOWNLOADED, EXCEPTION or
 * ASK_CERT_PERMISSION message for the handler.
 */
package com.cisco.cpm.spw;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWConstants.RETURNVALUES;
import com.cisco.cpm.util.SPWDatabaseHandler;
import com.cisco.cpm.util.SPWLog;
import com.cisco.cpm.util.SPWProfileSAXHandler;
import com.cisco.cpm.util.SPWSSLSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ISEDownloadProfileAsynchTask extends AsyncTask<AsynchTaskParameter, Void, RETURNVALUES> {
	AsynchTaskParameter[] params =null;
	AndroidActivity activity = null;
	/**
	 * Holds the last downloaded body; here it is only logged.
	 */
	String xmlStr = "";
	SPWWifiConfig configObject = null;
	/**
	 * Set only on a peer-verification failure; onPostExecute appends it in brackets to the error
	 * text, or a portal-login hint when it is null.
	 */
	String message = null;
	
	@Override
	protected RETURNVALUES doInBackground(AsynchTaskParameter... params) {
		this.params = params;
		activity = params[0].getMainActivity();
		try {
			SPWDatabaseHandler db = new SPWDatabaseHandler(activity);
			SPWWifiConfig configObj = null;
			// Without a session id there is no cache key, so the profile is always downloaded.
			if (params[0].getSessionId() != null) {
				configObj = db.getObject(params[0].getSessionId());
			}

			if (configObj == null) {
				doRestAPICall();
				SPWProfileSAXHandler saxHandler = new SPWProfileSAXHandler();
				// Parses the XML that doRestAPICall just stored on the parameters, not a value
				// returned by it.
				configObj = saxHandler.getSPWProfileObject(params[0].getProfileXmlStr());
				
				if(configObj ==null) {
					SPWLog.getLogger().e("Null config object from parser");
					return RETURNVALUES.FAILED;
				}
			}

			// Hand the config object back through the task parameters
			params[0].setSPWWifiConfig(configObj);
		} catch (SSLHandshakeException e) {
			SPWLog.getLogger().e("DownloadprofileAsynchTask", e);
			String exceptionMsg = e.getMessage();
			SPWLog.getLogger().e(exceptionMsg);
			// Only a handshake failure naming CertPathValidatorException becomes CERT_EXCEPTION,
			// which onPostExecute turns into a request for certificate permission. Other handshake
			// failures count as FAILED.
			if (exceptionMsg.contains("CertPathValidatorException"))
				return RETURNVALUES.CERT_EXCEPTION;
			else
				return RETURNVALUES.FAILED;
		} catch (SSLPeerUnverifiedException e) {
			SPWLog.getLogger().e("DownloadprofileAsynchTask", e);
			SPWLog.getLogger().e(e.getMessage());
			message="SSL peer verification failed";
			return RETURNVALUES.FAILED;
		} catch (Exception e) {
			SPWLog.getLogger().e("DownloadprofileAsynchTask", e);
			SPWLog.getLogger().e(e.getMessage());
			return RETURNVALUES.FAILED;
		}
		return RETURNVALUES.PASSED;
	}

	@Override
	protected void onPostExecute(RETURNVALUES result) {
		Message msg = params[0].handler.obtainMessage();
		Bundle b = new Bundle();
		SPWLog.getLogger().i("ISEDownloadProfileAsynchTask.onPostExecute :"+result);
		switch(result){
		
			case PASSED: {
				b.putString("ENUMSTATE",SPWConstants.STATEENUM.PROFILE_DOWNLOADED.toString());
				msg.what = SPWConstants.STATEENUM.PROFILE_DOWNLOADED.ordinal();
				break;
			}
			case FAILED: {
				b.putString("ENUMSTATE",SPWConstants.STATEENUM.EXCEPTION.toString());
				if(message != null){
					b.putString("ERRORCODE_KEY", activity.getString(R.string.unable_to_download) +"("+message+")");
				}
				else{
					b.putString("ERRORCODE_KEY", activity.getString(R.string.unable_to_download) +"("+ activity.getString(R.string.login_to_portal)+")");
				}
				msg.what = SPWConstants.STATEENUM.EXCEPTION.ordinal();
				break;
			}
			case CERT_EXCEPTION: {
			
				b.putString("ENUMSTATE",SPWConstants.STATEENUM.ASK_CERT_PERMISSION.toString());
				msg.what = SPWConstants.STATEENUM.ASK_CERT_PERMISSION.ordinal();
				break;
			}
			default:
				break;
			
		}
		
		msg.setData(b);
		params[0].handler.dispatchMessage(msg);
	}
	
	/**
	 * Declares the checked SSL, key and I/O exceptions so that doInBackground can tell certificate
	 * failures apart.
	 */
	private void doRestAPICall() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableKeyException, CertificateException, IOException {
		SPWLog.getLogger().i("Downloading config from"+params[0].getISEServer());
		String iseServer = params[0].getISEServer();
		String isePort = params[0].getISEPort();
	    Activity activity = params[0].getMainActivity();
		String pkg;
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			pkg = packageInfo.versionName
					+ " ("
					+ packageInfo.versionCode
					+ ")";
		} catch (PackageManager.NameNotFoundException e) {
			// If we cannot find the versionCode/versionName, use an empty string instead
			pkg = "";
			SPWLog.getLogger().i("Unable to find the package/version name");
		}
		String session = "";
		if (params[0].getSessionId() != null)
			session = URLEncoder.encode(params[0].getSessionId());
		String urlString = "https://" + iseServer + ":" + isePort + "/auth/provisioning/evaluate?"
				+ "osversion=" + URLEncoder.encode(Build.VERSION.RELEASE)
				+ "&typeHint=" + "SPWConfig"
				+ "&referrer=" + "Android"
				+ "&mac_address=" + URLEncoder.encode(params[0].getMacAddress())
				+ "&spw_version=" + URLEncoder.encode(pkg)
				+ "&session=" + session
				+ "&os=" + URLEncoder.encode("Android")
				+ "&brand=" + URLEncoder.encode(Build.BRAND)
				+ "&model=" + URLEncoder.encode(Build.MODEL);
		
		// When validation is off, the connection uses SPWSSLSocketFactory; otherwise the platform
		// default socket factory checks the server certificate.
		boolean validateServerCert = params[0].validateServerCert();
		String temp = readXMLFromISE(urlString, validateServerCert);	
		params[0].setProfileXmlStr(temp);
		xmlStr = temp;

		SPWLog.getLogger().i("Downloaded xml = " + xmlStr);
	}
	
	private String readXMLFromISE(String loginURL, boolean validateServerCert)
			throws IOException, KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableKeyException, CertificateException {
		URL connectURL;
		DataInputStream dis;
		byte[] fileData;
		String message = "";
		connectURL = new URL(loginURL);
		HttpsURLConnection conn = (HttpsURLConnection) connectURL
				.openConnection();
		if (!validateServerCert)
			conn.setSSLSocketFactory(new SPWSSLSocketFactory());
		conn.setDoOutput(true);
		// Unlike discovery, redirects here are followed by the connection itself.
		conn.setInstanceFollowRedirects(true);

		// Get Data as inputStream
		dis = new DataInputStream(conn.getInputStream());
		// Reads 8096-byte chunks until read returns -1. The bytes are turned into text with the
		// platform default charset.
		byte chunk[] = new byte[8096];
		int byteCount = 0;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		while ((byteCount = dis.read(chunk)) != -1) {
			bao.write(chunk, 0, byteCount);
		}
		fileData = bao.toByteArray();
		message = new String(fileData);
		return message;
	}	
}
