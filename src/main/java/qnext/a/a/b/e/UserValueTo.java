package qnext.a.a.b.e;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * One stored value of a user: owner, value id, key and raw data.
 */
public class UserValueTo implements ProtocolElement {
    private Integer masterUserId;
    private Integer userValueId;
    private String dataKey;
    private byte[] dataValue;

    public UserValueTo() {
    }

    public Integer getMasterUserId() {
        return masterUserId;
    }

    public void setMasterUserId(Integer masterUserId) {
        this.masterUserId = masterUserId;
    }

    public Integer getUserValueId() {
        return userValueId;
    }

    public void setUserValueId(Integer userValueId) {
        this.userValueId = userValueId;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public byte[] getDataValue() {
        return dataValue;
    }

    public void setDataValue(byte[] dataValue) {
        this.dataValue = dataValue;
    }

    @Override
    public String toString() {
        return "UserValueTo{" +
            "masterUserId=" + masterUserId +
            ", userValueId=" + userValueId +
            ", dataKey=" + dataKey +
            ", dataValue=" + LogFormat.lengthOf(dataValue) +
            '}';
    }
}
