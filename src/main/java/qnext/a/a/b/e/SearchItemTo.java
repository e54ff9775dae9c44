package qnext.a.a.b.e;

import qnext.xml.redirect.core.ProtocolElement;

/**
 * One user search condition: field name, value, operator (AND/OR) and exact-match flag.
 */
public class SearchItemTo implements ProtocolElement {
    private String name;
    private String value;
    private String operator;
    private Boolean exactMatch;

    public SearchItemTo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Boolean getExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(Boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    @Override
    public String toString() {
        return "SearchItemTo{" +
            "name=" + name +
            ", value=" + value +
            ", operator=" + operator +
            ", exactMatch=" + exactMatch +
            '}';
    }
}
