/*
 * Carries an oem value and a raw Collection of search items, and logs only a count of the items
 * through LogFormat.count instead of their contents.
 */
package qnext.a.a.b.request;

import java.util.Collection;

import qnext.xml.redirect.core.Request;
import qnext.xml.redirect.core.util.LogFormat;

public class SearchUsersRequest implements Request {
  private Integer oem;
  private Collection searchItems;

  /**
   * Both fields start null, to be filled through the setters.
   */
  public SearchUsersRequest(){
    this(null, null);
  }

  public SearchUsersRequest(Integer oem, Collection searchItems) {
    this.oem = oem;
    this.searchItems = searchItems;
  }

  public Integer getOem() {
    return oem;
  }

  public void setOem(Integer oem) {
    this.oem = oem;
  }

  public Collection getSearchItems() {
    return searchItems;
  }

  public void setSearchItems(Collection searchItems) {
    this.searchItems = searchItems;
  }

  @Override
  public String toString() {
    // The label reads searchItems count, so log lines show how many items were sent without
    // listing them.
    return "SearchUsersRequest{" +
        "oem=" + oem +
        ", searchItems count=" + LogFormat.count(searchItems) +
        '}';
  }
}
