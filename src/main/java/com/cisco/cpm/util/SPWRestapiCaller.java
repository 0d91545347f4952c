/*
 * Thread that fetches a profile XML over HTTPS from a fixed URL when started. run calls
 * makeISEHttpsCall, which calls readXMLFromISE and discards both its result and any exception, so
 * nothing is returned or logged.
 */
package com.cisco.cpm.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SPWRestapiCaller extends Thread {
	
	
	@Override
	public void run() {
		makeISEHttpsCall();	
		
	}
	public void makeISEHttpsCall() {
		String urlToISEDemo ="https://172.21.75.73:8905/auth/profile.xml";
		try {
			 readXMLFromISE(urlToISEDemo);
		} catch (Exception ex) {
		}
	}
	
	private String readXMLFromISE(String url) throws Exception {			
		    HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
		    // MyVerified passes every check to the default verifier, so host names are checked as
		    // they would be with no custom verifier set.
		    urlConnection.setHostnameVerifier(new MyVerified());
		    urlConnection.setDoOutput(true);		  
		    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		    String inputLine;
		    StringBuffer response = new StringBuffer();

		    // Lines of the response are joined without separators.
		    while ((inputLine = in.readLine()) != null) {
		      response.append(inputLine);
		    }	    
		    return response.toString();		  
	}
	
	public class MyVerified implements HostnameVerifier{

	    @Override
	    public boolean verify(String hostname, SSLSession session) {
	        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	    }
	}
	
}
