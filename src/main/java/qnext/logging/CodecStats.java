/*
 * Collects timing and size statistics for each message name and direction (encode or decode) by
 * building a composite Key and passing it to the inherited record method of StatsCollector. Both
 * record methods build a fresh Key on every call. Key defines equals and hashCode over message and
 * type, so repeated calls for the same pair add to one entry. Keys sort by message name, and their
 * text form shows the direction through TYPE_NAMES.
 */
package qnext.logging;

import qnext.xml.message.CodecType;

public final class CodecStats extends StatsCollector {

    /**
     * ENCODE and DECODE also serve as indexes into TYPE_NAMES, so they must keep the values 0 and
     * 1 in that order.
     */
    public static final int ENCODE = 0;
    public static final int DECODE = 1;

    private static final String[] TYPE_NAMES = new String[]{"Encode", "Decode"};


    public CodecStats(String s) {
        super(s);
    }

    public CodecStats(CodecType codecType) {
        this(codecType.toString());
    }

    public void recordDuration(String messageName, int encodeOrDecode, long duration, int size) {
        super.record(new Key(messageName, encodeOrDecode), duration, size);
    }

    /**
     * The duration is measured against System.currentTimeMillis, so start must be a millisecond
     * wall-clock timestamp; for example, start 1000 and now 1250 records 250.
     */
    public void recordSince(String messageName, int encodeOrDecode, long start, int size) {
        long now = System.currentTimeMillis();
        super.record(new Key(messageName, encodeOrDecode), now - start, size);
    }

    private static final class Key implements Comparable {
        private final String message;
        private final int type;

        private Key(final String message, final int type) {
            if (null == message) {
                throw new IllegalArgumentException("Message");
            }
            // Rejecting any other type keeps the lookup TYPE_NAMES[type] in toString within range.
            if (type != ENCODE && type != DECODE) {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            this.message = message;
            this.type = type;
        }

        // Ordered by message; for the same message the higher type comes first.
        public int compareKeys(final Key key) {
            final int cmp = message.compareTo(key.message);
            if (cmp == 0) {
                return type == key.type ? 0 : type > key.type ? -1 : +1;
            } else {
                return cmp;
            }
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            final Key key = (Key) obj;
            if (type != key.type) {
                return false;
            }
            if (!message.equals(key.message)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combining both fields gives the encode and decode keys for one message different
            // hashes.
            return 31 * message.hashCode() + type;
        }

        @Override
        public String toString() {
            return message + "\t" + TYPE_NAMES[type];
        }

        @Override
        public int compareTo(final Object o) {
            return compareKeys((Key) o);
        }
    }

}
