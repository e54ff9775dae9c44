/*
 * Checks CacheManager against a byte limit and an age limit, and across a restart that reloads the
 * index file.
 */
package com.zalrelix.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private int assetFiles(File index) {
        // Counts the files in the cache folder, less the index file itself.
        return index.getParentFile().list().length - 1;
    }

    @Test
    public void keepsToSizeLimitDroppingLeastRecentlyUsed() throws Exception {
        File index = new File(folder.getRoot(), "cache/index.dat");
        CacheManager cache = new CacheManager(index, 100, 60000, false);

        cache.putAsset("a", new byte[40], -1L);
        // The sleeps give each access a distinct time, so the least-recently-used order is
        // unambiguous.
        Thread.sleep(5);
        cache.putAsset("b", new byte[40], -1L);
        Thread.sleep(5);
        cache.getAsset("a");
        Thread.sleep(5);
        // Replacing c's 2 bytes with 40 brings a, b and c to 120 of 100 bytes, so b, untouched
        // since a was read, is dropped; huge alone exceeds the limit and is not kept.
        cache.putAsset("c", new byte[] {1, 2}, -1L);
        cache.putAsset("c", new byte[40], -1L);
        cache.putAsset("huge", new byte[101], -1L);

        assertNull(cache.getAsset("b"));
        assertNull(cache.getAsset("huge"));
        assertArrayEquals(new byte[40], cache.getAsset("c"));
        assertEquals(2, assetFiles(index));

        // the index survives a restart, and a smaller limit then drops the least recently used
        CacheManager reopened = new CacheManager(index, 50, 60000, false);
        // At 50 bytes, a and c (80) no longer fit; a was last read before c was written and read,
        // so a goes.
        assertNull(reopened.getAsset("a"));
        assertArrayEquals(new byte[40], reopened.getAsset("c"));
        assertEquals(1, assetFiles(index));
    }

    @Test
    public void dropsAssetsPastTheAgeLimitOrTheirExpiry() throws Exception {
        File index = new File(folder.getRoot(), "index.dat");
        CacheManager cache = new CacheManager(index, 1000, 50, false);

        // An expiry already past drops the asset at once, while -1 leaves only the 50 ms age
        // limit, which the 100 ms sleep exceeds.
        cache.putAsset("expired", new byte[1], System.currentTimeMillis() - 1);
        cache.putAsset("old", new byte[1], -1L);
        assertNull(cache.getAsset("expired"));
        assertArrayEquals(new byte[1], cache.getAsset("old"));

        Thread.sleep(100);
        assertNull(cache.getAsset("old"));
        assertEquals(0, assetFiles(index));
    }
}
