package unnamed;

import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The HttpClient under ApacheHttpStack: plain http, and https through TlsSocketFactory (so every
 * server certificate goes through PinningTrustManager). Connections are pooled, because Volley
 * runs several requests at once.
 */
public class HttpClientProvider extends DefaultHttpClient {
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            registry.register(new Scheme("https", new TlsSocketFactory(trustStore), 443));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new PoolingClientConnectionManager(registry);
    }
}
