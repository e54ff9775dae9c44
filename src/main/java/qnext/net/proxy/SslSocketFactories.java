package qnext.net.proxy;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import qnext.client.net.TrustAllManager;

public final class SslSocketFactories {
    /** SSLSocketFactory type that accepts every certificate */
    public static final int TRUST_ALL = 1;
    
    /** Client certificate SSLSocketFactory type */
    public static final int CLIENT_CERT = 2;
    
    private static final HashMap factoryCache = new HashMap(2);
    
    /** Creates an SSLSocketFactory that supports client cert auth */
    private static SSLSocketFactory createClientCertFactory() {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            char[] passphrase = "<keystore-password>".toCharArray();
            try (FileInputStream in = new FileInputStream("user.keys")) {
                ks.load(in, passphrase);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(ks);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, passphrase);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /** Creates an SSLSocketFactory that accepts every certificate */
    private static SSLSocketFactory createTrustAllFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(
                null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns the SSLSocketFactory of the requested kind
     */
    public static SSLSocketFactory getSocketFactory(boolean trustAllCertificates) {
        return getCachedFactory(trustAllCertificates ? TRUST_ALL : CLIENT_CERT);
    }

    /** 
     * Returns a cached SSLSocketFactory of the given type 
     */
    static SSLSocketFactory getCachedFactory(int type) {
        synchronized(factoryCache) {
            if (false == factoryCache.containsKey(type)) {
                SSLSocketFactory factory;
                if (type == CLIENT_CERT) {
                    factory = createClientCertFactory();
                } else if(type == TRUST_ALL) {
                    factory = createTrustAllFactory();
                } else {
                    throw new IllegalArgumentException("Invalid factory type: " + type);
                }
                if (factory != null)
                    factoryCache.put(type, factory);
            }
            return (SSLSocketFactory)factoryCache.get(type);
        }
    }
}
