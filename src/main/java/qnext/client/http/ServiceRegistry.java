/*
 * Maps string keys to HTTP services in a hashtable and creates random unused keys on request. All
 * public methods synchronize on the registry. register calls generateKey while holding the lock,
 * and generateKey's getService call re-enters that lock.
 */
package qnext.client.http;

import com.zalrelix.utility.BitStream;

import java.security.SecureRandom;
import java.util.Hashtable;

import qnext.client.implement.HTTPService;

public final class ServiceRegistry {
    Hashtable keyTable = new Hashtable();
    private static final SecureRandom keyRandom = new SecureRandom();

    /**
     * Masking with Long.MAX_VALUE clears the sign bit. The draw repeats until the hex key is not
     * already registered.
     */
    private String generateKey() {
        String key;
        do {
            long keyId = keyRandom.nextLong() & Long.MAX_VALUE;
            key = BitStream.encodeHexString(BitStream.longToBytes(keyId));
        } while (getService(key) != null);
        return(key);
    }

    public synchronized HTTPService getService(String key) {
        return((HTTPService) keyTable.get(key));
    }

    /**
     * A null key gets a generated one. An existing key is replaced, and the key used is returned.
     */
    public synchronized String register(String key, HTTPService service) {
        if (key == null) {
            key = generateKey();
        }
        System.out.println("Adding hash " + key + " to " + service);
        keyTable.put(key, service);
        return(key);
    }

    /**
     * A null key is ignored.
     */
    public synchronized void unregister(String hash) {
        if (hash != null) {
	    keyTable.remove(hash);
	}
    }
}
