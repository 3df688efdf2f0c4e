/*
 * Creates TLS sockets for the Apache HTTP client from an SSLContext that uses PinningTrustManager.
 * Both socket-creating overrides go through that context, so every connection made by this factory
 * is checked by the pinning manager.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory{

	/**
	 * The field initializer runs after the super call but before the rest of the constructor, so
	 * the context already exists when init is called.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");


	public TlsSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException
			{
		super(truststore);

		TrustManager tm = new PinningTrustManager();

		// Null key managers send no client certificate, and null randomness uses the default
		// source. The pinning manager is the context's only trust manager.
		sslContext.init(null, new TrustManager[] { tm }, null);
			}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// Layers TLS over an existing socket, for example one created through a proxy.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

}
