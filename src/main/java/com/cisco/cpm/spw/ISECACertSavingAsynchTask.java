/*
 * Background task that picks the self-signed root from the CA certificates held in the shared
 * Wi-Fi config and stores it back on that config. It then removes any existing identity-named
 * certificate file. doInBackground keeps the parameter array so that onPostExecute can reach the
 * handler and activity on the UI thread. The outcome goes out as a Message whose what code and
 * ENUMSTATE entry both name CERTS_IMPORTED or EXCEPTION.
 */
package com.cisco.cpm.spw;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.spongycastle.jce.provider.X509CertificateObject;
import org.spongycastle.openssl.PEMReader;

public class ISECACertSavingAsynchTask extends AsyncTask<AsynchTaskParameter, Void, Boolean> {
    static final String CACERT_FILENAME = "iseca.crt";
    /**
     * Set by doInBackground; onPostExecute and writeCert read params[0], so both need
     * doInBackground to have run first.
     */
    AsynchTaskParameter[] params = null;
    SPWProfileObject profileObject = new SPWProfileObject();
    boolean credentialPasswordRequired = false;

    @Override
    protected Boolean doInBackground(AsynchTaskParameter... params) {
        this.params = params;
        try {
            // Each entry is a certificate body without PEM armour; the loop below adds the header
            // and footer before parsing.
            ArrayList<String> caCertStrs = params[0].wifiConfigObject.getIntermediateCerts();
            if (caCertStrs == null) {
                SPWLog.getLogger().e("ERROR: No CA certs downloaded from ISE server");
                return false;
            }
            X509CertificateObject caCert = null;
            boolean done = false;
            int i = 0;
            // Scans in list order and stops at the first self-signed entry, so the earliest one
            // wins. For example, the list [intermediate, root] stops at i = 1 with caCert holding
            // the root.
            while (true) {
                if (i >= caCertStrs.size()) {
                    break;
                }
                StringBuffer certStr = new StringBuffer();
                certStr.append("-----BEGIN CERTIFICATE-----\n").append(caCertStrs.get(i));
                certStr.append("\n-----END CERTIFICATE-----");
                certStr.append("\n");
                SPWLog.getLogger().i("Received CA cert = " + certStr.toString());
                PEMReader reader = new PEMReader(new StringReader(certStr.toString()));
                // If an entry does not parse as a certificate, the cast or the calls that follow
                // throw, and the catch below returns false.
                caCert = (X509CertificateObject) reader.readObject();
                SPWLog.getLogger().i("Subject name = " + caCert.getSubjectDN().toString());
                SPWLog.getLogger().i("Issuer name = " + caCert.getIssuerDN().toString());
                caCert.getSubjectAlternativeNames();
                // A self-signed certificate is taken as the root CA
                if (caCert.getSubjectDN().toString().equalsIgnoreCase(caCert.getIssuerDN().toString())) {
                    done = true;
                    SPWLog.getLogger().i("Writing CA cert = " + certStr.toString());
                    break;
                }
                i++;
            }
            // Reached with done still false when the list is empty or holds no self-signed entry.
            if (!done) {
                SPWLog.getLogger().e("ERROR: No Root CA downloaded from ISE server");
                return false;
            }
            // caCert is the matched root here, because the loop breaks right after assigning it.
            params[0].getSPWWifiConfig().setCaCert(caCert);
            // For example, identity "user1" gives user1.crt in the certs directory. Any existing
            // file with that name is deleted, so no earlier certificate is left under it.
            String cacertFilename = params[0].getSPWWifiConfig().getIdentity() + ".crt";
            File cacert = new File(params[0].getSPWWifiConfig().getCertsDir(), cacertFilename);
            if (cacert.exists()) {
                cacert.delete();
            }
            return true;
        } catch (Exception exp) {
            SPWLog.getLogger().e("ISECACertUploaderAsynchTask", exp);
            SPWLog.getLogger().e(exp.getMessage());
            return false;
        }
    }

    /**
     * Writes the certificate's DER encoding to iseca.crt in the certs directory, replacing any
     * existing content of that file.
     */
    private void writeCert(X509Certificate cert) throws IOException, CertificateEncodingException {
        File caCertFile = new File(this.params[0].getSPWWifiConfig().getCertsDir(), CACERT_FILENAME);
        SPWLog.getLogger().i("Writing CA cert = " + cert.toString());
        FileOutputStream outputStream = new FileOutputStream(caCertFile);
        outputStream.write(cert.getEncoded());
        outputStream.close();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The message comes from the shared handler. dispatchMessage below runs the handler
        // synchronously on this thread instead of queueing the message.
        Message msg = this.params[0].handler.obtainMessage();
        Bundle bundle = new Bundle();
        if (success) {
            // The success bundle carries USERINPUTKEY set to YES. The failure bundle instead
            // carries ERRORCODE_KEY with the localized ca_cert_failed text.
            bundle.putString("USERINPUTKEY", "YES");
            bundle.putString("ENUMSTATE", SPWConstants.STATEENUM.CERTS_IMPORTED.toString());
            // what holds the state's ordinal, so reordering STATEENUM changes the codes that
            // receivers compare against.
            msg.what = SPWConstants.STATEENUM.CERTS_IMPORTED.ordinal();
        } else {
            bundle.putString("ENUMSTATE", SPWConstants.STATEENUM.EXCEPTION.toString());
            bundle.putString("ERRORCODE_KEY", this.params[0].getMainActivity().getString(R.string.ca_cert_failed));
            msg.what = SPWConstants.STATEENUM.EXCEPTION.ordinal();
        }
        msg.setData(bundle);
        this.params[0].handler.dispatchMessage(msg);
    }
}
