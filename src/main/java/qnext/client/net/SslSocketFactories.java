package qnext.client.net;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A factory for SSLSockets with different security parameters.
 */
final class SslSocketFactories 
{
	/**
	 * Enumeration of socket factory types.
	 */
	static enum SocketFactoryType {
		/** SSL encryption, the server's certificate checked against the user key store */
		FACTORY_RELAXED,
		/** SSL encryption with certificate authentication */
		FACTORY_QNEXT;
		
		/** @return a copy of the enum values */
		public static SocketFactoryType[] copyValues() {
			return (SocketFactoryType[]) values().clone();
		}
	}
	/** A Map of socket factories, indexed by SocketFactoryType. */
	private static final HashMap factoryCache 
			= new HashMap(2);
	/**
	 * @return a SocketFactory using the keys and certificates of the user key store
	 */
	private static SSLSocketFactory createKeyStoreFactory()
	{
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			char[] keyStorePassword = "<keystore-password>".toCharArray();
			FileInputStream keyStoreIn = new FileInputStream("user.keys");
			try {
				keyStore.load(keyStoreIn, keyStorePassword);
			} finally {
				keyStoreIn.close();
			}
			TrustManagerFactory tmf 
					= TrustManagerFactory.getInstance("SunX509");
			tmf.init(keyStore);
			
			KeyManagerFactory kmf 
					= KeyManagerFactory.getInstance("SunX509");
			kmf.init(keyStore, keyStorePassword);
			
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @return a SocketFactory with <i>relaxed</i> certificate validation: no key of its own, and
	 * only servers whose certificate is in the user key store are trusted
	 */
	private static SSLSocketFactory createRelaxedFactory()
	{
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			FileInputStream keyStoreIn = new FileInputStream("user.keys");
			try {
				keyStore.load(keyStoreIn, "<keystore-password>".toCharArray());
			} finally {
				keyStoreIn.close();
			}
			TrustManagerFactory tmf 
					= TrustManagerFactory.getInstance("SunX509");
			tmf.init(keyStore);
			
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, 
					tmf.getTrustManagers(),
					new SecureRandom());
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @param relaxed true if the connection is to be SSL without a key of its own
	 * @return the requested socket factory (may return a cached instance)
	 */
	static SSLSocketFactory getFactory(boolean relaxed)
	{
		return getFactory((relaxed) ? SocketFactoryType.FACTORY_RELAXED : SocketFactoryType.FACTORY_QNEXT);
	}
	
	/**
	 * @param type the type of SocketFactory to use
	 * @return the requested socket factory (may return a cached instance)
	 */
	static SSLSocketFactory getFactory(SocketFactoryType type) {
		synchronized (factoryCache) {
			if (false == factoryCache.containsKey(type)) {
				SSLSocketFactory factory = null;
				if (SocketFactoryType.FACTORY_QNEXT.equals(type)) {
					factory = createKeyStoreFactory();
				} else if (SocketFactoryType.FACTORY_RELAXED.equals(type)) {
					factory = createRelaxedFactory();
				} else {
					throw new IllegalArgumentException("Invalid factory type: " + type);
				}
				if (factory != null) {
					factoryCache.put(type, factory);
				}
				return factory;
			}
			return (SSLSocketFactory) factoryCache.get(type);
		}
	}
}
