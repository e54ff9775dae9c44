package qnext.a.a.b.e;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * Maps the client local id of a registered resource to the id the server gave it.
 */
public class ResourceMapItemTo implements ProtocolElement {
    private Integer localId;
    private Integer globalId;

    public ResourceMapItemTo() {
    }

    public Integer getLocalId() {
        return localId;
    }

    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    public Integer getGlobalId() {
        return globalId;
    }

    public void setGlobalId(Integer globalId) {
        this.globalId = globalId;
    }

    @Override
    public String toString() {
        return "ResourceMapItemTo{" +
            "localId=" + localId +
            ", globalId=" + globalId +
            '}';
    }
}
