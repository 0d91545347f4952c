package com.cisco.cpm.util;

import android.os.Build;
import android.os.Environment;

import com.cisco.cpm.exception.SPWSCEPRequestPendingException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.util.encoders.Base64;

/**
 * EnrollmentUtility permits easy SCEP or EST functionality.  It is used to generate certificate signing requests as well as decode
 * the certificate response from the enrollment server.
 *
 */
public class EnrollmentUtility {

    private static boolean s_bESTLoggerInitialized;
    private String subject;
    private String certParametersString = null;
    private KeyPair keyPair;
    private String challengePwd;
    private String transactionID;
    private boolean mValidateServerCert = true;
    private String urlStr = null;
    private String macAddr = null;
    private String GUID = null;
    private int mInitialRetryCnt = 3;
    private int mInitialRetryTime = 4; // times 1000 for millisecond
    private int mPendingRetryCnt = 5;
    private int mPendingRetryTime = 4; // times 1000 for millsecond

    private String userName = null;
    private String password = null;
    private String serverName = null;
    private int serverPort = 0;
    private String curve = null;
    private String ESTSvrCAChain = null;
    private boolean bUseESTClient = false;

    private SimpleDateFormat formater = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    PKCS10CertificationRequest pkCS10request = null;

    private static final String EC_SIGN = "SHA256withECDSA";
    private static final String RSA_SIGN = "SHA256withRSA";
    
    private native void setUpLogfile(String logPath);
    private native int enrollCert(String EST_Svr_CA_Chain, String hostname, int port, String username, String password, byte[] csr, byte[] pemBuf);

	/**
     * For use when enrolling through the native EST client.
     *
     * @param subject the subject name of the certificate, also used as the EST user name.
     * @param password the password for the EST server.
     * @param certParametersString This is the element value of certificate parameters sent as an array.
     * @param challengePwd the challenge password supplied by the server.
     * @param keyPair the KeyPair containing the public and private key used in the certificate
     * @param macAddr the mac address of the current device
     * @param GUID the GUID of the current device
     * @param serverName the EST server
     * @param serverPort the port the EST server resides on.
     * @param curve the elliptic curve name.
     * @param caChain the CA certificate chain
     */
	public EnrollmentUtility(String subject, String password, String certParametersString, String challengePwd, 
			KeyPair keyPair, String macAddr, String GUID, String serverName, int serverPort, String curve, String caChain) {

		this.subject = subject;
		this.userName = subject;
		this.password = password;
		this.certParametersString = certParametersString;
		this.keyPair = keyPair;
		this.challengePwd = challengePwd;
		this.macAddr = macAddr;
		this.GUID = GUID;
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.curve = curve;
		this.bUseESTClient = true;
    	// Store the CA cert chain of the EST server
		this.ESTSvrCAChain = caChain;
        System.loadLibrary("estwrap");
        initESTLogger();
    }

    private void initESTLogger() {
    	
    	try {
	        if (s_bESTLoggerInitialized == false) {
	            new Thread() {
	
	                public void run() {
	
	                    // Log file goes to the Downloads directory if present,
	                    // otherwise to the root of external storage.
	                    File sdcard = Environment.getExternalStorageDirectory();
	                    File folder = new File(sdcard, Environment.DIRECTORY_DOWNLOADS);
	                    File file = null;
	                    if(folder.exists()) {
	                        file = new File(folder, "estlog.txt");
	                    } else {
	                        file = new File(sdcard, "estlog.txt");
	                    }
	                    if (!file.exists()) {
	                        try {
	                            file.createNewFile();
	                        } catch (IOException e) {
	                            SPWLog.getLogger().e("Exception creating file: " + e.toString() + " Exception: " + e);
	                        }
	                    }
	                    SPWLog.getLogger().i("Calling native logger init with : " + file.getAbsolutePath());
	                    setUpLogfile(file.getAbsolutePath());
	                }
	
	            }.start();
	            s_bESTLoggerInitialized = true;
	        }
    	} catch (Exception e) {
            SPWLog.getLogger().e("EnrollmentUtility: Got exception while initializing logger for stderr " + e.toString() + " Exception: " + e);
        }

    }
    
    /**
     * For use when communicating with a SCEP server.
     *
     * @param subject the subject name of the certificate.
     * @param certParametersString This is the element value of certificate parameters sent as an array.
     * @param challengePwd the challenge password supplied by the server.
     * @param scepUrl the url for the scep server.
     * @param keyPair the KeyPair containing the public and private key used in the certificate
     * @param macAddr the mac address of the current device
     * @param GUID the GUID of the current device
     * @param initialRetryCnt The number to be advocated to request cert initally
     * @param initialRetryTime The time to be advised on retry
     * @param pendingRetryCnt The number to be adviced for pending case
     * @param pendingRetryTime The time to be adviced for pending case
     * @param validateServerCert bool if need to validate server certs
     * 
     */
    public EnrollmentUtility(String subject,
                             String certParametersString,
                             String challengePwd,
                             String scepUrl,
                             KeyPair keyPair,
                             String macAddr,
                             String GUID,
                             String initialRetryCnt,
                             String initialRetryTime,
                             String pendingRetryCnt,
                             String pendingRetryTime, boolean validateServerCert) {

        this.subject = subject;
        this.certParametersString = certParametersString;
        this.urlStr = scepUrl;
        this.keyPair = keyPair;
        this.challengePwd = challengePwd;
        this.macAddr = macAddr;
        this.GUID = GUID;
        this.mValidateServerCert = validateServerCert;
        this.bUseESTClient = false;

        try {
            this.mInitialRetryCnt  = Integer.parseInt(initialRetryCnt);
        } catch(NumberFormatException e) {
            //Use default value
        }

        try {
            this.mInitialRetryTime = Integer.parseInt(initialRetryTime);
        } catch(NumberFormatException e) {
            //Use default value
        }

        try {
            this.mPendingRetryCnt = Integer.parseInt(pendingRetryCnt);
        } catch(NumberFormatException e) {
            //Use default value
        }

        try {
            this.mPendingRetryTime = Integer.parseInt(pendingRetryTime);
        } catch(NumberFormatException e) {
            //Use default value
        }
    }

    /**
     * Retrieves the certificate from the enrollment server
     *
     * @return the certificate from the enrollment server
     * @throws Exception if there is an error performing the certificate request.
     */
    public X509Certificate getCertificate() throws Exception {
    	if (bUseESTClient) {
    		return getCertificateOverESTClient();
    	} else {
    		return getCertificateOverHttp();
    	}
    }

    /**
     * Retrieves the certificate from the EST server through the native EST client.
     *
     * @return X509Certificate the cert that was retrieved
     * @throws Exception if there is an error performing the certificate request.
     */
    public X509Certificate getCertificateOverESTClient() throws Exception {
    	SPWLog.getLogger().i("Going to call EST server with args: cn = " + this.userName + ", un= " + this.userName + 
    							", sn= " + this.serverName + ", sp =" + this.serverPort + ", cur= " + this.curve +
    							", ca_certs length = " + this.ESTSvrCAChain.length());
    	
    	pkCS10request = generatePKCS10Request(keyPair, subject, challengePwd, certParametersString);
    	byte[] pemBuf = new byte[16384];
		enrollCert(this.ESTSvrCAChain, serverName, serverPort, this.userName, this.password, pkCS10request.getEncoded(), pemBuf);
		SPWLog.getLogger().i("EnrollCert Native returned pem len = " + pemBuf.length);
        
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream bais = new ByteArrayInputStream(pemBuf);
        X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
        
        SPWLog.getLogger().i("Generated cert from EST server = " + cert.toString());
        return cert;
    
    }

    
    /**
     * retreieves the certificate from the SCEP server.
     *
     * @return X509Certificate the cert that was retrieved
     * @throws Exception if there is an error performing the certificate request.
     */
    public X509Certificate getCertificateOverHttp() throws Exception {
        transactionID = getTransactionId();
        pkCS10request = generatePKCS10Request(keyPair, subject, challengePwd,certParametersString);
        try {
            return makeInitalCertRequestCall(pkCS10request.getEncoded());
        } catch (SPWSCEPRequestPendingException e) {
            SPWLog.getLogger().i("Cert request pending - Making pending  cert call");
            try {
                return makePendingCertRequestCall();
            }
            catch(javax.net.ssl.SSLHandshakeException e1) {
                if(e1.getMessage().contains("CertPathValidatorException"))
                    throw e1;
                
                SPWLog.getLogger().e("Exception in pending cert call", e1);
                return null;
            }
            catch(Exception e1) {
                SPWLog.getLogger().e("Exception in pending cert call", e1);
                return null;
            }
        }
        catch(javax.net.ssl.SSLHandshakeException e) {
            if(e.getMessage().contains("CertPathValidatorException"))
                throw e;            
            SPWLog.getLogger().e("Exception in pending cert call", e);
            return null;
        }
        catch(Exception e) {
            SPWLog.getLogger().e("Cert call", e);
            return null;
        }
    }


    /** Given a public and private key, a user supplied subject name and a
     * challenge password, generate a PKCS10 certificate signing request
     *
     * @param keyPair the public and private key pair used in the certificate
     * @param subject the subject name for the certificate.
     * @param challengePwd the challenge password to send to the SCEP server.
     * @param certParametersString the extra subject fields, e.g. OU=abc,O=xyz
     * @return the certificate signing request.
     */
    private PKCS10CertificationRequest generatePKCS10Request(KeyPair keyPair,
                                                             String subject,
                                                             String challengePwd,
                                                             String certParametersString)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {

        /** Add requested extentions */

        /* Add Extension Request Id to set list */
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);

        /* Create the X509Extension Oids Vector and the X509Extensions Vector */
        Vector oids = new Vector();
        Vector ext = new Vector();

        //If GUID is available. Then, use both GUID and Mac Address
        if(GUID != null && !GUID.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            List<GeneralName> sanList  = new ArrayList<GeneralName>();
            GeneralName macAddrEntry = new GeneralName(GeneralName.rfc822Name, macAddr);
            sanList.add(macAddrEntry);
            GeneralName guidEntry = new GeneralName(GeneralName.uniformResourceIdentifier, GUID);
            sanList.add(guidEntry);
            GeneralNames sans = new GeneralNames(sanList.toArray(new GeneralName[]{}));
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream        dOut = new DEROutputStream(bOut);
            try {
                dOut.writeObject(sans);
            }
            catch (IOException e) {
                throw new IllegalArgumentException("error encoding value: " + e);

            }
            /* Add the subject alternative name extension */
            oids.add(X509Extensions.SubjectAlternativeName);
            ext.add(new X509Extension(false, new DEROctetString(bOut.toByteArray())));
        }
        else
        {
            /* Add physical address to Mac Address Extension Vector */
            GeneralName macEntry = new GeneralName(GeneralName.rfc822Name, macAddr);
            GeneralNames sans = new GeneralNames(macEntry);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream        dOut = new DEROutputStream(bOut);
            try {
                dOut.writeObject(sans);
            }
            catch (IOException e) {
                throw new IllegalArgumentException("error encoding value: " + e);

            }
            /* Add the subject alternative name extension */
            oids.add(X509Extensions.SubjectAlternativeName);
            ext.add(new X509Extension(false, new DEROctetString(bOut.toByteArray())));
        }

        X509Extensions exts = new X509Extensions(oids, ext);
        /* Add the X509Extensions to set list */
        v.add(new DERSet(exts));

        /** Add challenge password attribute */
        ASN1EncodableVector challengePwdAttribute = new ASN1EncodableVector();
        challengePwdAttribute.add(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
        ASN1EncodableVector pwdValues = new ASN1EncodableVector();
        pwdValues.add(new DERPrintableString(challengePwd));
        challengePwdAttribute.add(new DERSet(pwdValues));

        /** Set list of attributes */
        ASN1EncodableVector set = new ASN1EncodableVector();
        set.add(new DERSequence(v));
        set.add(new DERSequence(challengePwdAttribute));
        DERSet attributeSet =  new DERSet(set);

        Vector oidAttributes = new Vector();
        oidAttributes.add(X509Name.CN);

        Vector<String> stringValues = new Vector();
        stringValues.add(subject);

        // Pass parameters specified in the profile to the certificate
        if(certParametersString == null || certParametersString.length() == 0)
        {
            SPWLog.getLogger().i("SPW profile haven't recieved the certificate paramaters");
        }
        else
        {
            SPWLog.getLogger().i("SPW profile is having certificate parameters");

            String[] fields = certParametersString.split(",");

            //This to be compatible with the property format OU=abc,O=xyz,L=new york
            String[] array = new String[fields.length];

            for (int i=0; i < fields.length; i++)
            {
                if(fields[i].startsWith("OU="))
                {
                    array[i]="OU";
                    oidAttributes.add(X509Name.OU);
                    fields[i] = fields[i].substring(3,fields[i].length());
                    stringValues.add(fields[i]);
                }
                else if(fields[i].startsWith("O="))
                {
                    array[i]="O";
                    oidAttributes.add(X509Name.O);
                    fields[i] = fields[i].substring(2,fields[i].length());
                    stringValues.add(fields[i]);
                }
                else if(fields[i].startsWith("L="))
                {
                    array[i]="L";
                    oidAttributes.add(X509Name.L);
                    fields[i] = fields[i].substring(2,fields[i].length());
                    stringValues.add(fields[i]);
                }
                else if(fields[i].startsWith("ST="))
                {
                    array[i]="ST";
                    oidAttributes.add(X509Name.ST);
                    fields[i] = fields[i].substring(3,fields[i].length());
                    stringValues.add(fields[i]);
                }
                else if(fields[i].startsWith("C="))
                {
                    array[i]="C";
                    oidAttributes.add(X509Name.C);
                    fields[i] = fields[i].substring(2,fields[i].length());
                    stringValues.add(fields[i]);
                }
            }
        }

        X509Name name = new X509Name(oidAttributes, stringValues);

        /* Create the PKCS10CertificationRequest */
        if (keyPair.getPublic() instanceof RSAPublicKey) {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                    RSA_SIGN, name, keyPair.getPublic(), attributeSet,
                    keyPair.getPrivate());
            return request;
        } else if (keyPair.getPublic() instanceof ECPublicKey) {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                    EC_SIGN, name, keyPair.getPublic(), attributeSet,
                    keyPair.getPrivate());
            return request;
        } else {
            throw new InvalidKeyException("Key pair must be either an RSA or an EC based key pair.");
        }
    }

    /**
     * Request the initial certificate to be signed based on the signing request
     *
     * Retries up to mInitialRetryCnt times while the server does not answer with HTTP 200.
     *
     *
     * @param request the signing request to send.
     * @return the certificate based on the signing request sent
     * @throws SPWSCEPRequestPendingException if the server still needs to process the request
     * @throws Exception if the server declines the request (removes all of the retry cnts and there is no cert)
     */
    private X509Certificate makeInitalCertRequestCall(byte[] request) throws Exception, SPWSCEPRequestPendingException {
        HttpURLConnection con = null;
        X509Certificate cert = null;
        int cnt = 0;

        while (cert == null && cnt < mInitialRetryCnt) {
            URL url = new URL(urlStr);
            if (urlStr.startsWith("https")) {
                con = (HttpsURLConnection) url.openConnection();
                if(mValidateServerCert == false) {
                    ((HttpsURLConnection)con).setSSLSocketFactory(new SPWSSLSocketFactory());
                }
                con.setInstanceFollowRedirects(false);
            } else {
                con = (HttpURLConnection) url.openConnection();
                con.setInstanceFollowRedirects(false);
            }

            con.setDoOutput(true);
            con.setRequestProperty("Content-Length", "" + request.length);
            con.setRequestProperty("Content-Type", "application/x-pki-message");
            con.setRequestProperty("Operation", "CertReq");
            con.setRequestProperty("Trans-Id", transactionID);
            con.setRequestProperty("Sender-Nonce", UUID.randomUUID().toString());

            OutputStream post = con.getOutputStream();
            post.write(request);

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String resultStatus = con.getHeaderField("Trans-Status");
                if ("Issued".equalsIgnoreCase(resultStatus)) {
                    InputStream kpi = con.getInputStream();
                    CertificateFactory cf = CertificateFactory.getInstance("X.509", "SC");
                    cert = (X509Certificate) cf.generateCertificate(kpi);
                    SPWLog.getLogger().i("Generated cert from SCEP server = " + cert.toString());
                } else if ("Pending".equals(resultStatus)) {
                    /** Cert is pending, so the SCEP server performed basic validation of the request */
                    throw new SPWSCEPRequestPendingException();
                } else {
                    SPWLog.getLogger().e("Invalid status from SCEP server = " + resultStatus);
                    throw new Exception("Certifcate request failed");
                }
            } else {
                /** Will retry */
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                con.getErrorStream()));
                String inputLine;
                StringBuffer errorBuffer = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    errorBuffer.append(inputLine);
                }
                SPWLog.getLogger().i("Unable to make initial SCEP request:" + errorBuffer);
                synchronized (this) {
                    wait(mInitialRetryTime * 1000);
                }
            }
            cnt++;
        }
        if (cert == null) {
            SPWLog.getLogger().e("Unable to make initial SCEP request after " + mInitialRetryCnt + "counts. Bailing out");
            throw new Exception("Certificate request failed");
        }
        return cert;
    }


    /**
     * Query the SCEP server to retreive a processed certificate.  Will perform retry before returning with a cert.
     *
     * Will retry mPendingRetryCnt number of times.
     *
     * @return the certificate that the SCEP server signed.
     * @throws Exception if the cert was not signed by the server or the number of retries have been met and no cert is returned.
     */
    private X509Certificate makePendingCertRequestCall() throws Exception, SPWSCEPRequestPendingException {
        HttpURLConnection con = null;
        X509Certificate cert = null;
        int cnt = 0;

        int subjectLength = pkCS10request.getCertificationRequestInfo().getSubject().getEncoded().length;

        while (cert == null && cnt < mPendingRetryCnt) {
            cnt++;
            synchronized (this) {
                wait(mPendingRetryTime * 1000);
            }
            URL url = new URL(urlStr);

            if (urlStr.startsWith("https")) {
                con = (HttpsURLConnection) url.openConnection();
                if(mValidateServerCert == false) {
                    ((HttpsURLConnection)con).setSSLSocketFactory(new SPWSSLSocketFactory());
                }
            } else {
                con = (HttpURLConnection) url.openConnection();
            }

            con.setInstanceFollowRedirects(false);
            con.setDoOutput(true);

            con.setRequestProperty("Content-Type", "application/x-pki-message");
            con.setRequestProperty("Content-Length", "" + subjectLength);
            con.setRequestProperty("Operation", "CertQuery");
            con.setRequestProperty("Trans-Id", transactionID);
            con.setRequestProperty("Sender-Nonce", UUID.randomUUID().toString());

            OutputStream post = con.getOutputStream();
            post.write(pkCS10request.getCertificationRequestInfo().getSubject().getEncoded());
            

            String resultStatus = con.getHeaderField("Trans-Status");
            if ("Issued".equalsIgnoreCase(resultStatus)) {
                InputStream kpi = con.getInputStream();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                cert = (X509Certificate) cf.generateCertificate(kpi);
                SPWLog.getLogger().i("Generated cert from SCEP server = " + cert.toString());
            } else if ("Pending".equals(resultStatus)) {
                /** Already accepted the request and may/may not have done basic validation, regardless we will retry */
            } else {
                SPWLog.getLogger().e("Invalid status from SCEP server = " + resultStatus);
                throw new Exception("Certificate request failed");
            }
        }

        if (cert == null) {
            SPWLog.getLogger().e("Cert is null after retry " + mPendingRetryCnt + " counts and " + mPendingRetryTime + "retry time. Bailing out");
            throw new Exception("Certificate request failed");
            
        }

        return cert;
    }
    
    /**
     * Retrieves the SHA-1 hash of the public key, hex-encodes it and then Base64-encodes the result.
     *
     * @return the encoded SHA-1 hash of the public key.
     */
    private String getTransactionId() {
        MessageDigest md;
        // create SHA-1 object
        try {
            md = java.security.MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }


        byte[] result = toHex(md.digest(keyPair.getPublic().getEncoded()));
        return new String(Base64.encode(result));
    }


    static final byte[] HEX_CHAR_TABLE = {
            (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'        
    };    

    public static byte[] toHex(byte[] raw) {
        byte[] hex = new byte[2 * raw.length];
        int index = 0;        
        for (byte b : raw) {        
            int v = b & 0xFF;        
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];        
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];        
        }        
        return hex;    
    }     
}
