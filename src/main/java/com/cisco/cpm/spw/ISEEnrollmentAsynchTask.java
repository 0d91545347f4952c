/*
 * Runs certificate enrollment off the UI thread and reports the outcome to the state machine.
 * doInBackground first generates a key pair that matches the current CertInfo, either EC on a
 * named curve or RSA of the configured size. It then builds an EnrollmentUtility for EST or SCEP,
 * and on success stores the returned certificate and both keys back into that CertInfo.
 * onPostExecute maps the result enum to a state message on the first parameter's handler. It
 * depends on doInBackground having set the params and activity fields.
 */
package com.cisco.cpm.spw;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.cisco.cpm.spw.SPWWifiConfig.CertInfo;
import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.cisco.cpm.util.EnrollmentUtility;
import com.cisco.cpm.util.FileUtils;
import com.cisco.cpm.util.SPWConstants.RETURNVALUES;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLHandshakeException;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECNamedCurveSpec;
import org.spongycastle.jce.spec.ECParameterSpec;

public class ISEEnrollmentAsynchTask extends AsyncTask<AsynchTaskParameter, Void, RETURNVALUES>
{
    /**
     * Set in doInBackground; onPostExecute and writeToExternalStorage read only params[0], so they
     * rely on doInBackground having run first.
     */
    AsynchTaskParameter[] params = null;
    SPWProfileObject profileObject = new SPWProfileObject();
    boolean credentialPasswordRequired = false;
    /**
     * Taken from the first parameter in doInBackground and used only to look up the localized
     * failure text in onPostExecute.
     */
    AndroidActivity activity = null;

    private static final String RSA = "RSA";
    private static final String EC = "EC";
    /**
     * Provider name passed to KeyPairGenerator.getInstance for both key types; if no provider is
     * registered under it, genKeyPair throws NoSuchProviderException, which doInBackground turns
     * into FAILED.
     */
    private static final String PROVIDER = "SC";

    @Override
    protected RETURNVALUES doInBackground(AsynchTaskParameter... params)
    {
        X509Certificate cert;
        this.params = params;
        activity = params[0].getMainActivity();
        try
        {
            SPWWifiConfig spwWifiObject = params[0].getSPWWifiConfig();
            SPWLog.getLogger().i("Making SCEP call");
            // The key pair is generated before the protocol is chosen, so whichever branch runs
            // sends this same public key, and this pair is what gets stored next to the issued
            // certificate.
            KeyPair keypair = genKeyPair(spwWifiObject.getCurrentCertInfo());
            String macAdressString = params[0].getMacAddress();
            EnrollmentUtility eu;
            // When the cert info carries no challenge password, the session value is used as the
            // challenge instead.
            String challengeStr = spwWifiObject.getCurrentCertInfo().getChPwd();
            if (challengeStr == null){
                challengeStr = spwWifiObject.getSession();
            }
            // EST is chosen only when SCEP is off and the EST native client flag is on; every
            // other combination, including both flags set, falls through to SCEP.
            if(!spwWifiObject.useSCEPEnrollment() && spwWifiObject.useESTNativeClient()){
                SPWLog.getLogger().i("Making EST call");
                eu = new EnrollmentUtility(spwWifiObject.getIdentity(), spwWifiObject.getPassword(),
                        spwWifiObject.getCurrentCertInfo().getSubject(), challengeStr, keypair,
                        macAdressString, spwWifiObject.getGUID(),
                        spwWifiObject.getESTSvrHost(),spwWifiObject.getESTSvrPort(),
                        spwWifiObject.getCurrentCertInfo().getCurveType().getCurveName(), spwWifiObject.getESTSvrCertChain());
            }
            else {
                SPWLog.getLogger().i("Making SCEP call");
                // The SCEP constructor takes the PKI URL, separate retry counts and timeouts for
                // the initial and pending phases, and the parameter's server-certificate
                // validation flag.
                eu = new EnrollmentUtility(spwWifiObject.getIdentity(),
                        spwWifiObject.getCurrentCertInfo().getSubject(), challengeStr,
                        spwWifiObject.getPKIUrl(), keypair, macAdressString,
                        spwWifiObject.getGUID(), spwWifiObject.getSCEPInitialRetryCnt(),
                        spwWifiObject.getSCEPInitialTimeout(), spwWifiObject.getSCEPPendingRetryCnt(),
                        spwWifiObject.getSCEPPendingTimeout(), params[0].validateServerCert());
            }
            // A null certificate is treated as a failure without an exception, so FAILED can come
            // from either path.
            cert = eu.getCertificate();
            if (cert == null)
            {
                SPWLog.getLogger().e(
                        "Unable to download certificate " + spwWifiObject.getIdentity());
                return RETURNVALUES.FAILED;
            }else{
                // The certificate and both halves of the key pair are written to the CertInfo only
                // on success, so a failed run leaves it unchanged.
                spwWifiObject.getCurrentCertInfo().setCert(cert);
                spwWifiObject.getCurrentCertInfo().setPrivateKey(keypair.getPrivate());
                spwWifiObject.getCurrentCertInfo().setPublicKey(keypair.getPublic());
            }

        }
        catch (SSLHandshakeException ssle)
        {
            SPWLog.getLogger().e("ISEEnrollmentAsynchTask", ssle);
            SPWLog.getLogger().e(ssle.getMessage());
            // A handshake failure whose message names CertPathValidatorException becomes
            // CERT_EXCEPTION, which onPostExecute turns into a permission prompt; any other
            // handshake failure is FAILED.
            if(ssle.getMessage().contains("CertPathValidatorException")){
                return RETURNVALUES.CERT_EXCEPTION;
            }else{
                return RETURNVALUES.FAILED;
            }
        }catch (Exception e)
        {
            SPWLog.getLogger().e("ISEEnrollmentAsynchTask", e);
            SPWLog.getLogger().e(e.getMessage());
            return RETURNVALUES.FAILED;
        }
        return RETURNVALUES.PASSED;
    }


    @Override
    protected void onPostExecute(RETURNVALUES result)
    {
        // dispatchMessage calls the handler directly on the UI thread instead of queuing the
        // message, so the state change runs before onPostExecute returns.
        Message msg = params[0].handler.obtainMessage();
        Bundle b = new Bundle();
        if(result == RETURNVALUES.PASSED)
        {
            // PASSED maps to SCEP_DONE for both the EST and SCEP paths; msg.what is the ordinal of
            // the same state stored under ENUMSTATE.
            b.putString("USERINPUTKEY", "YES");
            b.putString("ENUMSTATE", STATEENUM.SCEP_DONE.toString());
            msg.what = STATEENUM.SCEP_DONE.ordinal();
        }
        else if(result == RETURNVALUES.CERT_EXCEPTION){
            b.putString("ENUMSTATE", STATEENUM.ASK_CERT_PERMISSION.toString());
            // PROFILE_DOWNLOADED is recorded as the previous state alongside the certificate
            // permission request.
            b.putString("PREVSTATE", STATEENUM.PROFILE_DOWNLOADED.toString());
            msg.what = STATEENUM.ASK_CERT_PERMISSION.ordinal();
        }
        else
        {
        	b.putString("ENUMSTATE", STATEENUM.EXCEPTION.toString());
        	// Any result other than PASSED or CERT_EXCEPTION ends in EXCEPTION with the localized
        	// cert_gen_failed text under ERRORCODE_KEY.
        	b.putString("ERRORCODE_KEY", activity.getString(R.string.cert_gen_failed));
        	msg.what = STATEENUM.EXCEPTION.ordinal();
        }
        msg.setData(b);
        params[0].handler.dispatchMessage(msg);
    }

    private KeyPair genKeyPair(CertInfo certInfo)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        KeyPair keyPair;
        // Only KeyType.EC takes this branch; every other key type gets an RSA key.
        if(certInfo.getKeyType() == CertInfo.KeyType.EC){
            String curveType = certInfo.getCurveType().getCurveName();
            SPWLog.getLogger().i("Generating EC key with curve type: "+curveType);
            // The curve parameters are looked up by name and then rewrapped as an ECNamedCurveSpec
            // that keeps the curve name, a form the JCA generator's initialize accepts.
            ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(curveType);
            KeyPairGenerator g = KeyPairGenerator.getInstance(EC, PROVIDER);
            ECNamedCurveSpec namedCurveSpec = new ECNamedCurveSpec(curveType, ecSpec.getCurve(), ecSpec.getG(), ecSpec.getN(),
                    ecSpec.getH(), ecSpec.getSeed());
            g.initialize(namedCurveSpec);
            keyPair = g.generateKeyPair();
        }else{
            int keySize = certInfo.getKeySize();
            SPWLog.getLogger().i("Generating RSA key with key size: "+keySize);
            KeyPairGenerator g = KeyPairGenerator.getInstance(RSA, PROVIDER);
            // The configured size is used as is with a fresh SecureRandom, so a size of 2048
            // yields a 2048-bit modulus.
            g.initialize(keySize, new SecureRandom());
            keyPair = g.generateKeyPair();
        }
        return keyPair;
    }

    /**
     * Writes the certificate's DER encoding to a file named after the identity, for example user1
     * gives user1.crt, in the default cert storage directory, then records that directory in the
     * config; any error is logged and rethrown.
     */
    private void writeToExternalStorage(X509Certificate cert) throws Exception {
        String certName = "";
        try {
            certName = params[0].getSPWWifiConfig().getIdentity()+".crt";
            File storagDir = FileUtils.getDefaultCertStorageDir();
            File unsignedFile = new File(storagDir, certName);
            SPWLog.getLogger().i("writing user cert to "+unsignedFile.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(unsignedFile);
            fos.write(cert.getEncoded());
            fos.close();
            // The directory is recorded only after the write and close have both succeeded.
            params[0].getSPWWifiConfig().setCertsDir(storagDir);
        } catch (Exception e) {
            SPWLog.getLogger().e("Error writing cert " + params[0].getSPWWifiConfig().getIdentity(), e);
            throw e;
        }
    }

}
