/*
 * Builds a TLS socket factory from optional parts. Certificate streams become trust anchors in an
 * in-memory key store, and a BKS stream with its password supplies the client key material. A part
 * left out is passed to SSLContext.init as null, so the platform default is used for it. Any
 * failure, such as an unreadable certificate, a wrong password or no BKS provider, is rethrown as
 * IllegalStateException wrapping the cause.
 */
package com.calsalio.clife.open.http.ssl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpsUtils {

    /**
     * A TLS socket factory that trusts the given X.509 certificates, or the platform's default
     * trust when none are given, with client keys from the BKS key store when one is given.
     */
    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            TrustManager[] trustManagers = null;
            if (certificates != null && certificates.length > 0) {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null) creates an empty store that accepts entries; without it,
                // setCertificateEntry throws KeyStoreException.
                trustStore.load(null);
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < certificates.length; i++) {
                    // The aliases certificate0, certificate1 and so on keep entries distinct. Each
                    // stream is read into one certificate and is not closed here.
                    trustStore.setCertificateEntry("certificate" + i, certificateFactory.generateCertificate(certificates[i]));
                }
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            }

            KeyManager[] keyManagers = null;
            // Client keys need both the stream and the password; if either is null, none are set.
            // The same password unlocks the store and its keys.
            if (bksFile != null && password != null) {
                KeyStore keyStore = KeyStore.getInstance("BKS");
                keyStore.load(bksFile, password.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, password.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider choose its default source.
            sslContext.init(keyManagers, trustManagers, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
