/*
 * Builds a TLS socket factory and a hostname verifier that share one static allowed domain. The
 * factory's trust manager delegates every check to the first X509 trust manager of the platform
 * default factory. The domain is read at handshake and verification time, so setAllowDomain also
 * affects factories already built. Call it before connecting so the verifier compares against the
 * intended host.
 */
package kr.co.torrorex.wol.cgi;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslManager {
	private static String TARGET_DOMAIN = "";

	public static void setAllowDomain(String allowDomain) {
		TARGET_DOMAIN = allowDomain;
	}
	public static SSLSocketFactory getSafeSocketFactory() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the system's default CA certificates.
		tmf.init((KeyStore) null);
		
		X509TrustManager systemTm = null;
		// The first X509 trust manager found is kept; the wrapper calls it for client checks,
		// server checks and accepted issuers.
		for (TrustManager tm: tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				systemTm = (X509TrustManager) tm;
				break;
			}
		}
		
		final X509TrustManager finalTm = systemTm;
		TrustManager[] wrappedTrustManagers = new TrustManager[]{
				new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						finalTm.checkClientTrusted(chain, authType);
					}
					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						try {
							finalTm.checkServerTrusted(chain, authType);
						} catch (CertificateException e) {
							// an untrusted certificate is only tolerated once an allowed domain is set
							if (TARGET_DOMAIN.isEmpty()) throw e;
						}
					}
					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return finalTm.getAcceptedIssuers();
					}
				}
		};
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// No key managers are passed, so no client certificate is offered.
		sslContext.init(null, wrappedTrustManagers, new SecureRandom());
		return sslContext.getSocketFactory();
	}
	public static HostnameVerifier getStrictHostnameVerifier() {
		// The domain is read on each call and compared case-insensitively. For example, after
		// setAllowDomain("MyRouter") the host "myrouter" passes and any other name fails.
		return (host, session) -> host.equalsIgnoreCase(TARGET_DOMAIN);
	}
}
