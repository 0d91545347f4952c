package com.cisco.cpm.spw;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.format.Formatter;

import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.cisco.cpm.util.SPWConstants;
import com.cisco.cpm.util.SPWLog;
import com.cisco.cpm.util.SPWSSLSocketFactory;
import com.cisco.cpm.util.SPWUIStatusUpdater;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import javax.net.ssl.HttpsURLConnection;

public class ISEDiscoveryAsynchTask extends AsyncTask<AsynchTaskParameter, Void, Boolean> {
	AndroidActivity activity = null;
	AsynchTaskParameter[] params =null;
	/**
	 * Filled by parseDot1XSession; each stays null when the redirect URL lacks that part, and is
	 * put into the result Bundle as it stands.
	 */
	String iseServer = null;
	String isePort = null;
	String sessionId =null;
	/**
	 * Set from the Wi-Fi connection, but may be replaced by a MAC taken from a non-http redirect
	 * URL in discoverISE.
	 */
	String macAddress = null;
	String gateway = "";
	SPWWifiConfig configObject = null;
	
	@Override
	protected Boolean doInBackground(AsynchTaskParameter... params) {
		this.params = params;
		activity = params[0].getMainActivity();
		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.getConnectionInfo()!=null)
			macAddress = wifiManager.getConnectionInfo().getMacAddress().replaceAll(":", "-").toUpperCase();
		SPWLog.getLogger().i("Starting ISEDiscoveryAsynchTask");
		WifiManager myWifiManager = (WifiManager) params[0]
				.getMainActivity().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo d = myWifiManager.getDhcpInfo();
		SPWLog.getLogger().i("DHCP String" +d.toString() );
		SPWLog.getLogger().i("DHCP ipaddress" +Formatter.formatIpAddress(d.ipAddress) );
		SPWLog.getLogger().i("DHCP gateway" +Formatter.formatIpAddress(d.gateway) );
		gateway = Formatter.formatIpAddress(d.gateway);
		
		// The fallback host is tried only when the gateway probe returns false; false from both
		// makes onPostExecute report EXCEPTION.
		if(discoverISE("http://" +gateway+"/auth/discovery/")) 
			SPWLog.getLogger().i("Discovered using gateway :"+d.gateway);
		else if(discoverISE("http://portal-discovery.example/auth/discovery/"))
			SPWLog.getLogger().i("Discovered using portal-discovery.example");
		else {
				SPWLog.getLogger().e("Unable to discover ISE Server");
				return false;
		}
		
	
		return true;
	}
	private boolean discoverISE(String loginURL) {
		return discoverISE(loginURL, 0);
	}
	
	/**
	 * redirect_count is 0 on the first call and grows by one per retry; retries stop once it
	 * reaches 5, so one starting URL leads to at most six requests.
	 */
	private boolean discoverISE(String loginURL, int redirect_count) {
		boolean returnVal = false;
		URL connectURL;
		String url = "";
		try {
			HttpURLConnection conn=null;
			// The "https" prefix is checked before "http:". Automatic redirects are turned off, so
			// 302/307 answers come back here and their Location header can be parsed.
			if(loginURL.startsWith("https")) {
				connectURL = new URL(loginURL);
				conn = (HttpsURLConnection)connectURL.openConnection(); 
				((HttpsURLConnection)conn).setSSLSocketFactory((new SPWSSLSocketFactory()));
				conn.setInstanceFollowRedirects(false);
			} else if(loginURL.startsWith("http:")) {
				connectURL = new URL(loginURL);
                conn = (HttpURLConnection)connectURL.openConnection(); 
                conn.setInstanceFollowRedirects(false);
			} else {
				// Neither http nor https: we received an invalid redirect URL.
				if (iseServer != null && isePort != null) {
					// scan through the URL looking for the MAC parameter
					String toFind = "mac=";
					int result = loginURL.indexOf(toFind);
					if (result != -1) {
						int start = result + toFind.length();
						int end = loginURL.indexOf('&', start);
						if (end != -1) {
							try {
								macAddress = java.net.URLDecoder.decode(loginURL.substring(start, end), "UTF-8");
								SPWLog.getLogger().i("DiscoverAsynchTask: Received Invalid Redirect URL. Will proceed to fetch profile using MAC: " + macAddress);
								returnVal = true;
								return returnVal;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					SPWLog.getLogger().e("Unable to discover ISE - Invalid Redirect URL received");
					return returnVal;
				}
				// No MAC could be taken from the invalid URL, and there is nothing to connect to.
				return returnVal;
			}
			conn.setConnectTimeout(2000);
			SPWLog.getLogger().i("Discoverng ISE http return code :" + conn.getResponseCode());
			// A 302 or 307 carries the next URL in its Location header, so no body is read.
			if(conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
					conn.getResponseCode() == 307) {
				url = conn.getHeaderField("Location");				
				parseDot1XSession(url);
				returnVal = true;
			}
			else if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(
		                new InputStreamReader(conn.getInputStream()));
		        String inputLine;
		    StringBuffer response = new StringBuffer();
		    while ((inputLine = in.readLine()) != null) {
		        response.append(inputLine);
		    }
				//check if current response is another meta redirect
	    	url = getRedirectUrl(response.toString());
	    	parseDot1XSession(url);	    		    													
	    	returnVal =true;
			} else { 
				SPWLog.getLogger().e("Unable to discover ISE http return :" + conn.getResponseCode());
			} 
			
			String strSession = sessionId;
			// A redirect was handled but gave no session id, so the URL it pointed to is probed
			// again.
			if (returnVal && (strSession == null || strSession.length() == 0)) {
				                BufferedReader in = new BufferedReader(
				                        new InputStreamReader(conn.getInputStream()));
				                String inputLine;
				            StringBuffer response = new StringBuffer();
				            while ((inputLine = in.readLine()) != null) {
				                response.append(inputLine);
				            }
				            SPWLog.getLogger().i("DiscoverAsynchTask: incoming response : " + response.toString());
							if( redirect_count < 5 ) {
				                SPWLog.getLogger().i("DiscoverAsynchTask: Unable to get a valid session id, retrying lookup on the URL: " + url);
								return discoverISE(url, redirect_count + 1);
							}
				            SPWLog.getLogger().e("DiscoverAsynchTask: Unable to get a valid session id.");
				            return false;
			}			
		} catch (Exception e) {
			// Any failure, such as a connect timeout, a bad URL or an I/O error, makes this
			// attempt return false.
			returnVal = false;
			SPWLog.getLogger().e("DiscoverAsynchTask", e);
			SPWLog.getLogger().e(e.getMessage());
		}
		return returnVal;
	}
	
	private String getUrlFromMeta(String str) {
	    String strUrl = null;
	    String strContent = str.toLowerCase();  // Convert all to lower case

	    // build the string to look for
	    String szMeta = "meta";
	    String szEquiv = "http-equiv=";
	    String szContent = "content=";
	    String szUrl1 = "url=";
	    String szUrl2 = "https:";
	    String szUrl3 = "http:";
	    String szQuote1 = "\"";
	    String szQuote2 = "'";

	    // first check for the word meta followed by http-equiv= anywhere in the string
	    int iFind1 = strContent.indexOf(szMeta);
	    if (iFind1 != -1) {
	        // search for http-equiv=
	        int iFind2 = strContent.indexOf(szEquiv, iFind1);
	        if (iFind2 != -1) { // then search for Content=
	            int iFind3 = strContent.indexOf(szContent, iFind2);
	            if (iFind3 != -1) { // then search for url= 
	                int iFind4 = strContent.indexOf(szUrl1, iFind3);
	                if (iFind4 != -1) { // finally search for http:
	                	// "https:" wins even when an "http:" occurs earlier after "url=".
	                	int iFind5 = strContent.indexOf(szUrl2, iFind4);  // check for https: first
	                	if (iFind5 == -1)
	                		iFind5 = strContent.indexOf(szUrl3, iFind4);  // if no https: check for http:
	                    if (iFind5 != -1) { // yes, we have http:
	                        // The URL ends at the first double quote after it; a single quote is
	                        // used only if no double quote follows.
	                        int iFind6 = strContent.indexOf(szQuote1, iFind5); //find trailing " or '
	                        if (iFind6 == -1)
	                            iFind6 = strContent.indexOf(szQuote2, iFind5);
	                        if (iFind6 != -1) {
	                            strUrl = str.substring(iFind5, iFind6); //get URL
	                        }
	                    }
	                }
	            }
	        }
	    }
	    if (strUrl == null)
	        System.out.println("getUrlFromMeta: No URL in Meta tag");
	    return strUrl;
	}
	
	/**
	 * Prefers a meta-tag URL. Otherwise it takes the first https: link (or http: if none), but
	 * only if it starts before "/portal/g?p=". When that pattern is absent its index is -1, so no
	 * link is taken and null is returned.
	 */
	private String getRedirectUrl(String str) {
		String strUrl = null;

		System.out.println("getRedirectUrl(). Http response : " + str);
		strUrl = getUrlFromMeta(str);
		
		if (strUrl == null) {
			String szPortalPattern = "/portal/g?p=";

		    String szUrl2 = "https:";
		    String szUrl3 = "http:";
		    String szQuote1 = "\"";
		    String szQuote2 = "'";
		    
		    int iFindPortalPattern = str.indexOf(szPortalPattern);
		    int iFindUrl;
	    	iFindUrl = str.indexOf(szUrl2);//check for https: first
	    	if (iFindUrl == -1) {
	    		iFindUrl = str.indexOf(szUrl3);//if no https: check for http:
	    	}
	    	
	    	if (iFindUrl != -1 && iFindUrl < iFindPortalPattern) {
	            int iFindClosingQuote = str.indexOf(szQuote1, iFindUrl);
	            if (iFindClosingQuote == -1) {
	                iFindClosingQuote = str.indexOf(szQuote2, iFindUrl);
	            }
	            
	            if (iFindClosingQuote != -1) {
	                strUrl = str.substring(iFindUrl, iFindClosingQuote);
	            }
	    	}
		}
		
		return strUrl;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Message msg = params[0].handler.obtainMessage();
		Bundle b = new Bundle();
		
		if(result) {
			SPWLog.getLogger().i("Discovered ise server = " +iseServer);
			SPWLog.getLogger().i("Discovered client mac = " +macAddress);
			params[0].getMainActivity().runOnUiThread(new SPWUIStatusUpdater(params[0].getMainActivity(), "Discovery done = "+iseServer+":session:"+macAddress));
			// sessionId may be null when discovery succeeded through a MAC taken from a non-http
			// redirect URL.
			b.putString("ISESESSIONKEY", sessionId);
			b.putString("ISESERVERKEY", iseServer);
			b.putString("ISEPORTKEY", isePort);
			b.putString("MACKEY", macAddress);
			b.putString("ENUMSTATE",SPWConstants.STATEENUM.DISCOVERY_DONE.toString());
			msg.what = SPWConstants.STATEENUM.DISCOVERY_DONE.ordinal();
		} else {
			b.putString("ENUMSTATE",SPWConstants.STATEENUM.EXCEPTION.toString());
			b.putString("ERRORCODE_KEY", activity.getString(R.string.unable_to_discover));
			msg.what = SPWConstants.STATEENUM.EXCEPTION.ordinal();
		}
		
		msg.setData(b);
		params[0].handler.dispatchMessage(msg);
	}
	
	private void parseDot1XSession(String url) {
		if (url == null) {
			SPWLog.getLogger().i("parseDot1XSession(): Invalid input URL (null value)");
			return;
		}
		String decodedUrl;
		try {
			// Decoding first turns encoded parameters, such as a URL carried inside a query, into
			// plain text that the index searches can find.
			decodedUrl = java.net.URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			SPWLog.getLogger().e("parseDot1XSession: Unable to decode URL " + url + " Exception: " + e.toString());
			e.printStackTrace();
			return;
		}
		SPWLog.getLogger().i("Parsing URL ="+decodedUrl);
		
		int startindex = decodedUrl.indexOf("https://");
		int endindex = decodedUrl.indexOf(":",startindex+8);
		if(startindex != -1 && endindex!= -1){
			iseServer = decodedUrl.substring(startindex+8, endindex);
			SPWLog.getLogger().i("ISEServer ="+iseServer);
			startindex = endindex;
			endindex = decodedUrl.indexOf("/", startindex+1);
			if(endindex != -1) {
				isePort = decodedUrl.substring(startindex+1, endindex);
				SPWLog.getLogger().i("ISEPort ="+isePort);
			}
			// The session id is searched in the whole decoded URL, not only after the port.
			startindex = decodedUrl.indexOf("sessionId=");
			endindex = decodedUrl.indexOf("&",startindex+10);
			if(startindex != -1 && endindex!= -1) {
				sessionId = decodedUrl.substring(startindex+10, endindex);
				SPWLog.getLogger().i("session ="+sessionId);
			} else	{
				SPWLog.getLogger().i("Unable to detect Session Id from URL");
				return;
			}
		} else {
			SPWLog.getLogger().i("Unable to detect ISE server detail from URL");
			return;
		}
	}
}
