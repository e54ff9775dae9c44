/*
 * Keeps the ZoneLoaders for one ZoneExtension and gives each one a back-reference to this
 * registry, through which it reaches the client and the shared warning lock. Loaders are found by
 * their service's client name and removed explicitly. The list is synchronized, and findZone holds
 * its lock for the whole scan.
 */
package qnext.client.zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.PeerThread;
import qnext.client.user.ServiceNode;

public class ZoneRegistry
    {
    private ZoneExtension client = null;

    public ZoneRegistry(ZoneExtension client)
        {
        this.client = client;
        }

    /**
     * Once set by tryLock(true), nothing in this class clears it; tryLock(false) only tests it.
     */
    private boolean locked = false;
    /* returns false if already locked; takes the lock when lock is true */
    protected boolean tryLock(boolean lock)
        {
        if (locked)
            {
            return (false);
            }

        if (lock)
            {
            locked = true;
            }

        return (true);
        }

    public ZoneExtension getClient()
        {
        return (client);
        }

    private final List zones = Collections.synchronizedList(new ArrayList());

    public int zoneCount()
        {
        return (zones.size());
        }

    /**
     * Returns the first loader whose user name matches exactly, or null if none does.
     */
    public ZoneLoader findZone(String name)
        {
        synchronized (zones)
            {
            ZoneLoader zn;
            for (int i=0; i<zones.size(); ++i)
                {
                zn = (ZoneLoader)zones.get(i);
                if (zn.getUserName().compareTo(name) == 0)
                    {
                    return (zn);
                    }
                }

            return (null);
            }
        }

    public ZoneLoader getZone(int i)
        {
        // Throws IndexOutOfBoundsException if i is outside 0 to zoneCount()-1.
        return ((ZoneLoader)zones.get(i));
        }

    public ZoneLoader createZone(PeerThread peer, ServiceNode user)
        {
        // Only creates and registers the loader; the caller still has to set the main class, add
        // connectors and call startLoading. Names are not checked for duplicates.
        ZoneLoader zone = new ZoneLoader(this, peer, user);
        zones.add(zone);
        return (zone);
        }

    public boolean removeZone(ZoneLoader zone)
        {
        return (zones.remove(zone));
        }
    }
