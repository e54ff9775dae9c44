/*
 * Accumulates, per key, a call count, a total duration and a total size under a named collector,
 * and renders them as tab-separated text. Callers feed measurements through record or recordSince,
 * which create one Entry per key on first use in a shared HashMap. snapshot copies every Entry,
 * optionally sorted by key, so a report is built from values that later record calls do not
 * change. appendTo and dump write the collector name on one line, then one line per entry.
 */
package qnext.logging;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StatsCollector {

    private static final char FIELD_SEPARATOR = '\t';
    private static final char LINE_SEPARATOR = '\n';

    private final String name;
    /**
     * Maps each key to its Entry; a null key never gets stored, because the Entry constructor
     * throws before the put.
     */
    private final Map entries;

    public StatsCollector(final String name) {
        this.entries = new HashMap();
        this.name = name;
    }

    /**
     * Duration is elapsed wall-clock milliseconds, e.g. start 1000 with the clock at 1250 records
     * 250.
     */
    public void recordSince(Comparable key, long start, int size) {
        record(key, System.currentTimeMillis() - start, size);
    }

    /**
     * The first call for a key creates its Entry, so every stored entry has count of at least one.
     */
    public void record(Comparable key, long duration, int size) {
        Entry entry = (Entry) entries.get(key);
        if (null == entry) {
            entry = new Entry(key);
            entries.put(key, entry);
        }
        entry.add(duration, size);
    }

    public String toString() {
        return name;
    }

    /**
     * Multiplies only each entry's count, not its totals, so averages shrink accordingly; a
     * timeDiff of zero or less leaves everything unchanged.
     */
    public void scaleCounts(int timeDiff) {
        if (timeDiff > 0) {
            Iterator it = entries.values().iterator();
            while (it.hasNext()) {
                Entry entry = (Entry) it.next();
                entry.scale(timeDiff);
            }
        }
    }

    public Entry[] snapshot(final boolean sort) {
        // Copies the values first so the clones below are made from a fixed array matching the
        // map's current size.
        Entry[] entries = (Entry[]) this.entries.values().toArray(new Entry[this.entries.size()]);
        Entry[] result = new Entry[entries.length];
        for (int i = 0; i < result.length; i++) {
            try {
                result[i] = entries[i].clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (sort) {
            // Ordering comes from Entry.compareTo, i.e. the keys' own compareTo, so all keys must
            // be comparable with one another.
            Arrays.sort(result);
        }
        return result;
    }

    public void appendTo(StringBuilder buf) {
        buf.append(name).append(LINE_SEPARATOR);
        Entry[] entries = snapshot(true);
        for (int i = 0; i < entries.length; i++) {
            entries[i].appendTo(buf, FIELD_SEPARATOR);
            buf.append(LINE_SEPARATOR);
        }
    }

    public String dump() {
        StringBuilder buf = new StringBuilder();
        appendTo(buf);
        return buf.toString();
    }

    public class Entry implements Comparable {

        private final Comparable key;
        private int count;
        private long totalTime;
        private long totalWeight;

        Entry(final Comparable key) {
            this.count = 0;
            this.totalTime = 0;
            this.totalWeight = 0;
            if (null == key) {
                throw new NullPointerException("stats uid");
            }
            this.key = key;
        }

        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            final Entry entry = (Entry) obj;
            if (!key.equals(entry.key)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            return key.hashCode();
        }

        public Entry clone() throws CloneNotSupportedException {
            Entry entry = new Entry(getKey());
            entry.count = count;
            entry.totalTime = totalTime;
            entry.totalWeight = totalWeight;
            return entry;
        }

        private void add(long time, int size) {
            count += 1;
            totalTime += time;
            totalWeight += size;
        }

        public Comparable getKey() {
            return key;
        }

        public int getCount() {
            return count;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public long getTotalWeight() {
            return totalWeight;
        }

        public double averageTime() {
            // Entries from record have count one or more, so this divides by a nonzero count; e.g.
            // totalTime 500 over count 4 gives 125.0.
            return (double) totalTime / count;
        }

        public double averageWeight() {
            return (double) totalWeight / count;
        }

        public void appendTo(StringBuilder buf, char sep) {
            buf.append(getKey()).append(sep);
            buf.append(getCount()).append(sep);
            buf.append(getTotalTime()).append(sep);
            buf.append(getTotalWeight()).append(sep);
            // Truncates toward zero to two decimals, e.g. 12.3456 becomes 1234 then 12.34; every
            // field, the last included, is followed by sep, so each line ends with a separator.
            buf.append(((int) (averageTime() * 100.0)) / 100.0).append(sep);
            buf.append(((int) (averageWeight() * 100.0)) / 100.0).append(sep);
        }

        public int compareByKey(final Entry uid) {
            return key.compareTo(uid.getKey());
        }

        public String toString() {
            return "@" + System.identityHashCode(this)
                + " uid=" + getKey()
                + " count=" + getCount();
        }

        /**
         * With timeDiff 2, a count of 3 becomes 6.
         */
        private void scale(final int timeDiff) {
            this.count *= timeDiff;
        }

        public int compareTo(Object obj) {
            return compareByKey((Entry) obj);
        }

    }

}
