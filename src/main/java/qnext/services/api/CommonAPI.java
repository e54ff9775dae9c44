package qnext.services.api;

import com.zalrelix.utility.ContentSearch;

import qnext.client.user.PeerZone;

/**
 * Common API that all client API interfaces can inherit from, thereby having a
 * reduced amount of methods that are client or server-side specific.
 */
public class CommonAPI extends BaseAPI {
  /**
   * The master zone associated with this API interface.
   */
  protected PeerZone parent = null;

  /**
   * Sets the master zone for this API interface.
   * 
   * @param parent The user zone object this API interacts with
   */
  public final void setParent(PeerZone parent) {
    // Must be called before getZoneName, which reads parent and would otherwise hit null.
    this.parent = parent;
  }

  /**
   * Gets the zone name.
   */
  public synchronized String getZoneName() {
    return parent.getName();
  }

  /**
   * Checking the size and the meaning of the result are left to the node; this only forwards.
   */
  public boolean setSendBufferSize(BroadcastNode node, int size) {
    return node.setSendBufferSize(size);
  }

  public boolean setReceiveBufferSize(BroadcastNode node, int size) {
    return node.setReceiveBufferSize(size);
  }

  /**
   * Helper utility to perform a content search.
   */
  public Object[] performContentSearch(String source, String pattern) {
    return ContentSearch.performContentSearch(source, pattern);
  }

  /**
   * Helper utility to perform a content comparison.
   */
  public boolean performContentComparison(String source, String pattern) {
    return ContentSearch.performContentComparison(source, pattern);
  }
} // end CommonAPI
