package qnext.client.izones;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * Keeps the host dialogs of the game offers this client has sent, under the hash the offer
 * carries, so that the peer's reply finds the dialog that waits for it.
 */
public final class GameHostRegistry {
    private static final SecureRandom hashRandom=new SecureRandom();

    // hash -> GameHostDialog
    private Hashtable dialogs=new Hashtable();

    /** Registers the dialog under a new hash, unique among the registered ones, and returns it */
    public synchronized String register(GameHostDialog dialog) {
        String hash;
        do {
            hash=Long.toHexString(hashRandom.nextLong() & Long.MAX_VALUE);
        } while(dialogs.containsKey(hash));

        dialogs.put(hash, dialog);
        return hash;
    }

    public synchronized void unregister(String hash) {
        if(hash!=null)
            dialogs.remove(hash);
    }

    /** Returns the dialog registered under the hash, or null */
    public synchronized GameHostDialog find(String hash) {
        return hash==null ? null : (GameHostDialog)dialogs.get(hash);
    }
}
