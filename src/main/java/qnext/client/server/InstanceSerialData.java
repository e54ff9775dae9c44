package qnext.client.server;

import java.io.Serializable;

/**
 * One entry of the account's persistent store file: a cookie serialized on its own, so that an
 * entry that cannot be read back is skipped without losing the others.
 */
public final class InstanceSerialData implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte data[];

    public InstanceSerialData(byte data[]) {
        this.data = data;
    }
}
