package qnext.a.a.b.e;

import java.util.List;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.xml.redirect.core.util.LogFormat;

/**
 * The query of a resource search: randomize flag, first result, maximum results, target field
 * and the list of conditions.
 */
public class EntryTarget implements ProtocolElement {
    private Boolean rnd;
    private Integer stf;
    private Integer mr;
    private String tf;
    private List<ResourceQueryCriteriaTo> criteria;

    public EntryTarget() {
    }

    public Boolean getRnd() {
        return rnd;
    }

    public void setRnd(Boolean rnd) {
        this.rnd = rnd;
    }

    public Integer getStf() {
        return stf;
    }

    public void setStf(Integer stf) {
        this.stf = stf;
    }

    public Integer getMr() {
        return mr;
    }

    public void setMr(Integer mr) {
        this.mr = mr;
    }

    public String getTf() {
        return tf;
    }

    public void setTf(String tf) {
        this.tf = tf;
    }

    public List<ResourceQueryCriteriaTo> getCriteria() {
        return criteria;
    }

    public void setCriteria(List<ResourceQueryCriteriaTo> criteria) {
        this.criteria = criteria;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntryTarget that = (EntryTarget) o;

        if (rnd != null ? !rnd.equals(that.rnd) : that.rnd != null) return false;
        if (stf != null ? !stf.equals(that.stf) : that.stf != null) return false;
        if (mr != null ? !mr.equals(that.mr) : that.mr != null) return false;
        if (tf != null ? !tf.equals(that.tf) : that.tf != null) return false;
        if (criteria != null ? !criteria.equals(that.criteria) : that.criteria != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (rnd != null ? rnd.hashCode() : 0);
        result = 31 * result + (stf != null ? stf.hashCode() : 0);
        result = 31 * result + (mr != null ? mr.hashCode() : 0);
        result = 31 * result + (tf != null ? tf.hashCode() : 0);
        result = 31 * result + (criteria != null ? criteria.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EntryTarget{" +
            "rnd=" + rnd +
            ", stf=" + stf +
            ", mr=" + mr +
            ", tf=" + tf +
            ", criteria=" + LogFormat.sizeOf(criteria) +
            '}';
    }
}
