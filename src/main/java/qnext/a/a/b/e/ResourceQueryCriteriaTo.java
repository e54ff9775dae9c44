package qnext.a.a.b.e;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * One condition of a resource search: field, value, operator and join codes.
 */
public class ResourceQueryCriteriaTo implements ProtocolElement {
    private String field;
    private String value;
    private Integer operator;
    private Integer join;

    public ResourceQueryCriteriaTo() {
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

    public Integer getOperator() {
        return operator;
    }

    public void setOperator(Integer operator) {
        this.operator = operator;
    }

    public Integer getJoin() {
        return join;
    }

    public void setJoin(Integer join) {
        this.join = join;
    }

    @Override
    public String toString() {
        return "ResourceQueryCriteriaTo{" +
            "field=" + field +
            ", value=" + value +
            ", operator=" + operator +
            ", join=" + join +
            '}';
    }
}
