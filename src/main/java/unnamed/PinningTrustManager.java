/*
 * Checks a server certificate chain in two stages. First the chain must be non-empty, use an RSA
 * auth type and pass every trust manager from the platform's default X509 factory. Then the
 * SHA-256 hash of the leaf certificate's public key, Base64-encoded, must match one of two values
 * configured in AppConfig. Any failure in either stage ends in an exception, so the connection is
 * refused.
 */
package unnamed;

import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PinningTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        } else if (chain.length <= 0) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        } else if (authType == null || !authType.toUpperCase().contains("RSA")) {
            throw new CertificateException("checkServerTrusted: AuthType is " + authType + " not RSA");
        } else {
            // The chain is okay, so check server trusts
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                tmf.init((KeyStore) null);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                TrustManager[] managers = trustManagers;
                int count = trustManagers.length;

                for (int index = 0; index < count; ++index) {
                    TrustManager manager = managers[index];
                    ((X509TrustManager) manager).checkServerTrusted(chain, authType);
                }
            } catch (Exception e) {
                // Every failure in this stage, including a rejection by the default managers, is
                // rethrown as a CertificateException.
                throw new CertificateException(e);
            }

            // If checkServerTrusted doesn't throw exception, so now public key is check!
            try {
                // Only chain[0], the server's own certificate, is hashed. Its encoded public key
                // is hashed with SHA-256 and then Base64-encoded with no line breaks.
                byte[] serverPublicKey = Base64.encode(MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey
                        ().getEncoded()), Base64.NO_WRAP);
                String pubTest = new String(serverPublicKey);
                // The comparison ignores case, and the leaf key passes if it matches either
                // configured value.
                boolean isTrust = AppConfig.pubKey.equalsIgnoreCase(pubTest)
                        || AppConfig.pubKey2.equalsIgnoreCase(pubTest);
                if (!isTrust) {
                    throw new CertificateException("checkServerTrusted: Invalid public key");
                }
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
