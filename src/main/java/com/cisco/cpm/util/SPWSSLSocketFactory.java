/*
 * Builds a TLS socket factory whose trust manager checks nothing, so a handshake through it
 * completes with whatever certificate chain the server sends. The constructor creates one
 * SSLContext and keeps its socket factory. Every override passes its arguments unchanged to that
 * factory, so cipher suites and socket creation stay the provider's defaults and only the trust
 * decision differs.
 */
package com.cisco.cpm.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory for servers the user chose to trust: its TLS context accepts whatever chain the
 * server presents.
 */
public class SPWSSLSocketFactory extends SSLSocketFactory {
	/**
	 * Set once in the constructor; all overrides forward to it, so the factory holds no other
	 * state.
	 */
	private final SSLSocketFactory factory;

	public SPWSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		// Both check methods return without throwing, which is how an X509TrustManager accepts a
		// chain. The empty issuer list names no accepted client-certificate issuers.
		TrustManager acceptServerChain = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered. A null SecureRandom lets the
		// provider use its default source.
		context.init(null, new TrustManager[] { acceptServerChain }, null);
		factory = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	/**
	 * Layers TLS over an already connected socket, such as one opened through a proxy. When
	 * autoClose is true, closing the TLS socket also closes s.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
