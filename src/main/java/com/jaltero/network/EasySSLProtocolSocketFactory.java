/*
 * SSL socket factory for Apache Commons HttpClient connections. Each instance builds one
 * SSLContext on first use and reuses it. The context is set up with an EasyX509TrustManager, and
 * all four createSocket overloads draw their sockets from that context's factory. Failures while
 * building the context surface as the unchecked HttpClientError. Instances compare equal by exact
 * class, with a matching constant hash code.
 */
package com.jaltero.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {
	private SSLContext sslContext = null;

	private static SSLContext createSslContext() {
		try {
			SSLContext context = SSLContext.getInstance("SSL");
			// Null key managers and a null random source make SSLContext fall back to its
			// defaults.
			context.init(null, new TrustManager[] { new EasyX509TrustManager(null) }, null);
			return context;
		} catch (Exception e) {
			throw new HttpClientError(e.toString());
		}
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getSslContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// Unlike the other overloads, this one requires params, because it reads the connection
		// timeout from them.
		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null");
		}
		int timeoutMillis = params.getConnectionTimeout();
		SocketFactory socketFactory = getSslContext().getSocketFactory();
		Socket socket;
		// A timeout of 0 means no limit, so the socket is created already connected. Otherwise an
		// unconnected socket is bound to the local address and port, then connected with the
		// timeout; a value of 5000, for example, gives up after 5 seconds with a
		// SocketTimeoutException.
		if (timeoutMillis == 0)
			socket = socketFactory.createSocket(host, port, localAddress, localPort);
		else {
			socket = socketFactory.createSocket();
			InetSocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
			InetSocketAddress remoteaddr = new InetSocketAddress(host, port);
			socket.bind(localaddr);
			socket.connect(remoteaddr, timeoutMillis);
		}
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return getSslContext().getSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers SSL over an already connected socket; with autoClose set, closing the SSL socket
		// also closes the one beneath it.
		return getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	/**
	 * The context is built on the first call and cached for every later socket.
	 */
	public SSLContext getSslContext() {
		if (sslContext == null) {
			sslContext = createSslContext();
		}

		return sslContext;
	}

	@Override
	public boolean equals(Object obj) {
		// Matching by exact class means a subclass instance is never equal to an instance of this
		// class.
		return (obj != null) && obj.getClass().equals(EasySSLProtocolSocketFactory.class);
	}

	@Override
	public int hashCode() {
		return EasySSLProtocolSocketFactory.class.hashCode();
	}
}
