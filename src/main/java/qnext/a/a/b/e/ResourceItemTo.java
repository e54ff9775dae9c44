package qnext.a.a.b.e;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * A resource to register: the client local id and its fields.
 */
public class ResourceItemTo implements ProtocolElement {
    private Integer localId;
    private ResourceFieldTo[] fields;

    public ResourceItemTo() {
    }

    public Integer getLocalId() {
        return localId;
    }

    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    public ResourceFieldTo[] getFields() {
        return fields;
    }

    public void setFields(ResourceFieldTo[] fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "ResourceItemTo{" +
            "localId=" + localId +
            ", fields=" + LogFormat.lengthOf(fields) +
            '}';
    }
}
