package qnext.client.net;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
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
		/** SSL encryption without certificate validation */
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
			char[] keyStorePassword = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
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
			
			SSLContext sslContext = SSLContext.getInstance("SSLv3");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @return a SocketFactory with <i>relaxed</i> certificate validation
	 */
	private static SSLSocketFactory createRelaxedFactory()
	{
		try {
			SSLContext sslContext = SSLContext.getInstance("SSLv3");
			sslContext.init(null, 
					new TrustManager[] { new TrustAllManager() },
					new SecureRandom());
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @param relaxed true if the connection is to be SSL, but accept everything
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
