package qnext.client.server;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A value of the account's persistent store under its tag. Proxy cookies, kept for plug-ins,
 * expire when they have not been used for 30 days; the client's own never expire.
 */
public final class InstanceDataCookie implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 30 days, as the account caches.
     */
    private static final long EXPIRY_MS = 2592000000L;

    public String tag;
    public Object data;
    private boolean proxy;
    private long accessed;

    public InstanceDataCookie(String tag, Object data, boolean proxy) {
        this.tag = tag;
        this.data = data;
        this.proxy = proxy;
        setAccessed();
    }

    public void setAccessed() {
        accessed = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return proxy && System.currentTimeMillis() - accessed > EXPIRY_MS;
    }

    /**
     * Serializes this cookie with the given object in place of its data, or with the data itself
     * when the object is null. Returns null when it cannot be serialized.
     */
    public InstanceSerialData createSerialData(Object proxyObject) {
        InstanceDataCookie copy = new InstanceDataCookie(tag, proxyObject != null ? proxyObject : data, proxy);

        copy.accessed = accessed;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(bytes);

            output.writeObject(copy);
            output.close();

            return new InstanceSerialData(bytes.toByteArray());
        } catch (Exception ex) {
            return null;
        }
    }
}
