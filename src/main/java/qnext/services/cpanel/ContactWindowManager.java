package qnext.services.cpanel;

import com.zalrelix.skin.Skin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import qnext.client.server.QnextServer;

/**
 * Tracks contact windows and the subscribers that initialize them.
 */
public final class ContactWindowManager
{
  /**
   * Registration order is kept; subscribers initialize new windows in that order.
   */
  private final ArrayList subscribers;
  /**
   * Keys are the int window ids, boxed to Integer.
   */
  private final Hashtable windows;
  private QnextServer client;


  ////////////////////////////////////////////////////////////////
  //
  // Constructor
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Constructor.
   */
  public ContactWindowManager(QnextServer client)
  {
    this.subscribers = new ArrayList();
    this.windows = new Hashtable();
    this.client = client;
  }


  ////////////////////////////////////////////////////////////////
  //
  // Subscriptions
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Registers a class to be notified when a new contact panel window
   * is created.
   */
  public void registerContactPanel(ContactSubscriber s)
  {
    // A subscriber already in the list is not added again, so it never initializes a window twice.
    synchronized(subscribers)
    {
      if (!subscribers.contains(s))
        subscribers.add(s);
    }
  }

  /**
   * Returns an array of the registered contact subscribers.
   */
  public ContactSubscriber[] getContactSubscriberList()
  {
    ContactSubscriber[] dest;

    // The copy is taken under the lock so callers can iterate it, and call into subscribers,
    // without holding the lock.
    synchronized(subscribers)
    {
      dest = new ContactSubscriber[subscribers.size()];
      subscribers.toArray(dest);
    }
    return(dest);
  }


  ////////////////////////////////////////////////////////////////
  //
  // Contact Windows
  //
  ////////////////////////////////////////////////////////////////


  /**
   * Returns an array of the active contact window objects.
   */
  public ContactWindow[] getContactWindowList()
  {
    ContactWindow[] dest;

    synchronized(windows)
    {
      int i;
      ContactWindow w;
      Enumeration en;

      // The size is read under the same lock as the enumeration, so the array is filled exactly.
      dest = new ContactWindow[windows.size()];
      for (en=windows.elements(),i=0; en.hasMoreElements();)
      {
        w = (ContactWindow) en.nextElement();
        dest[i++] = w;
      }
    }
    return(dest);
  }


  /**
   * Removes the contact window with the specified id.
   */
  protected void removeWindow(int id)
  {
    synchronized(windows)
    {
      windows.remove(id);
    }
  }

  /**
   * Returns the window associated with the specified id. If the
   * window does not yet exist, it is created.
   */
  public ContactWindow getContactWindow(int id)
  {
    Skin.validateThread();

    ContactWindow cpw;

    synchronized(windows)
    {
      // Subscribers initialize the window before it is stored, so getExistingContactWindow and
      // getContactWindowList never return an uninitialized window. If a subscriber throws, nothing
      // is stored and the next call builds a new window.
      cpw = (ContactWindow) windows.get(id);
      if (cpw == null)
      {
        cpw = new ContactWindow(client, id);

        // Notify subscribers of the existence of the new window
        ContactSubscriber[] list = getContactSubscriberList();
        for (int z=0; z<list.length; z++)
          list[z].initializeContactWindow(cpw);
        windows.put(id, cpw);
      }
    }
    return(cpw);
  }

  /**
   * Returns the contact window with the specified id if it already
   * exists, otherwise returns null;
   */
  public ContactWindow getExistingContactWindow(int id)
  {
    ContactWindow w;

    synchronized(windows)
    {
      w = (ContactWindow) windows.get(id);
    }
    return(w);
  }


  /**
   * Returns a contact window's contact panel.
   */
  public ContactPane findContactPane(ContactSubscriber s, int id)
  {
    ContactPane cp;

    cp = null;
    {
      ContactWindow cpw;
      ContactPane[] panes;

      // No window is ever created here. The result is null when there is no window for the id or
      // it has no panes for this subscriber.
      cpw = getExistingContactWindow(id);
      if (cpw != null)
      {
        panes = cpw.getTabContactPanes(s);
        if (panes.length > 0)
          cp = panes[0];
      }
    }
    return(cp);
  }

}
