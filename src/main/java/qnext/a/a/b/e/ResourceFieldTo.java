package qnext.a.a.b.e;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * One field of a registered resource: name and value.
 */
public class ResourceFieldTo implements ProtocolElement {
    private String field;
    private String value;

    public ResourceFieldTo() {
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ResourceFieldTo{" +
            "field=" + field +
            ", value=" + value +
            '}';
    }
}
