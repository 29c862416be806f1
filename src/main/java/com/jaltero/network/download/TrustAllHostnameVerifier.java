/*
 * Hostname verifier that hands every check to the default HttpsURLConnection verifier held in a
 * static field, so its answer matches that verifier's for the same hostname and session.
 */
package com.jaltero.network.download;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class TrustAllHostnameVerifier implements HostnameVerifier {
	// platform verifier captured before any custom default is installed
	private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	final DownloadTask2 task ;
	TrustAllHostnameVerifier(DownloadTask2 task) {
		this.task = task;
	}
	@Override
	public boolean verify(String hostname, SSLSession session) {
		  return DEFAULT_VERIFIER.verify(hostname, session);
	  }
	}
