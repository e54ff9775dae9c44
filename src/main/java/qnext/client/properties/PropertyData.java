/*
 * Builds the display properties of one account UID: contact fields copied from an EmailContact,
 * plus status, zone lists and the names of connected and proxy peer threads, all looked up through
 * the client's server. setFoundItem fills every field and remembers the contact. refresh
 * recomputes only the server-derived parts and leaves the contact fields as they were last set.
 * getCacheData serializes the remembered contact with BitStream, or returns null if none was ever
 * applied.
 */
package qnext.client.properties;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BitStream;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import qnext.contact.EmailContact;
import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;

public class PropertyData {

  private                            PropertyClient   client          = null;

  /**
   * 0 makes toString report the data as empty.
   */
  protected int          acctUID        = 0;
  protected String       username       = "";
  protected String       uid            = "";
  protected String       firstname      = "";
  protected String       middlename     = "";
  protected String       lastname       = "";
  protected String       email          = "";
  protected String       gender         = "";
  protected String       dob            = "";
  protected String       status         = "";
  protected String       address        = "";
  protected String       city           = "";
  protected String       state          = "";
  protected String       country        = "";
  protected String       zip            = "";
  protected String       home           = "";
  protected String       business       = "";
  protected String       cell           = "";
  protected String       fax            = "";
  protected ArrayList    shareFrom      = new ArrayList();
  protected ArrayList    shareWith      = new ArrayList();
  protected Object[]     connects       = new Object[0];
  protected Object[]     proxy          = new Object[0];

  private   EmailContact foundItem      = null;

  protected PropertyData(PropertyClient client, int acctUID) {
    this.client = client;
    this.acctUID = acctUID;
  }

  @Override
  public String toString() {
    if(acctUID==0) {
      return("Property Data - Empty");
    }
    return("Property Data UID - " + acctUID);
  }
  
  private void applyItem(EmailContact item) {
    Skin skin = client.getServer().skin;
    if (item != null) {
      foundItem = item;
      username = item.getUsername();
      // uid is the string form of acctUID and is set only when an item is applied; otherwise it
      // stays "".
      uid = Integer.toString(acctUID);
      firstname = item.getFirstName();
      middlename = item.getMiddleName();
      lastname = item.getLastName();
      email = item.getEmail();
      // The gender codes "1" and "2" map to localized skin strings; any other value leaves the
      // field blank.
      gender = (item.getGender().equals("1") ? skin.findStringTableEntry("node.status.male") : 
                                               (item.getGender().equals("2") ? skin.findStringTableEntry("node.status.female") : ""));
      dob = "";
      // Reads a year at characters 0–3, a month at 5–6 and a day at 8–9, ignoring the separators.
      // If parsing fails, the parts not yet parsed stay 0 and are then clamped.
      if (item.getDob().length() > 0) {
        int y = 0,
            mm = 0,
            d = 0;
        try {
          y = Integer.parseInt(item.getDob().substring(0, 4));
          mm = Integer.parseInt(item.getDob().substring(5, 7));
          d = Integer.parseInt(item.getDob().substring(8, 10));
        }
        catch(Exception e1) {
        }
        // Clamping example: "1985-13-00" gives y 1985, mm 13→12 and d 0→1, which is December 1,
        // 1985. The day is only capped at 31, and the lenient calendar rolls something like
        // February 31 into March.
        y = Math.min(Math.max(1900, y), Calendar.getInstance().get(Calendar.YEAR));
        mm = Math.min(Math.max(1, mm), 12);
        d = Math.min(Math.max(1, d), 31);
        Calendar cal = Calendar.getInstance();
        cal.setLenient(true);
        cal.set(y, mm - 1, d);
        // Formatted in the default locale's long date style.
        dob = DateFormat.getDateInstance(DateFormat.LONG).format(cal.getTime());
      }
      address = item.getAddress();
      city = item.getCity();
      state = item.getState();
      country = item.getCountry();
      zip = item.getZip();
      home = item.getHome();
      business = item.getBusiness();
      cell = item.getCell();
      fax = item.getFax();
    }
    // Banned takes precedence over friend or visitor, and the status stays "none" when no node
    // exists for the UID.
    status = skin.findStringTableEntry("node.status.none");
    if (client.getServer().getAccountManager().getUserManager().getBanList().find(acctUID) != null) {
      status = skin.findStringTableEntry("node.status.banned");
    }
    else {
      PeerNode pn = client.getServer().getAccountManager().getUserManager().getNodes().findNode(acctUID);
      if (pn != null) {
        if (pn.isKnownPeer()) {
          status = skin.findStringTableEntry("node.status.friend");
        }
        else {
          status = skin.findStringTableEntry("node.status.visitor");
        }
      }
    }
    // A null lookup keeps the previous list instead of clearing it.
    ArrayList tmp = client.getServer().getAccountManager().getUserManager().getNodes().getZoneList(acctUID);
    if (tmp != null) {
      shareFrom = tmp;
    }
    tmp = client.getServer().getAccountManager().getUserManager().collectZones(acctUID);
    if (tmp != null) {
      shareWith = tmp;
    }
    connects = client.getServer().getAccountManager().getUserManager().getNodes().getChildrenByUid(acctUID);
    if (connects == null) {
      connects = new Object[0];
    }
    for (int lp = 0; lp < connects.length; lp++) {
      // The returned PeerThread array is overwritten in place with thread names, so after this it
      // holds Strings.
      connects[lp] = ((PeerThread) connects[lp]).getName();
    }
    proxy = client.getServer().getPeerAccess().getStatus().findThreadsByUid(acctUID);
    if (proxy == null) {
      proxy = new Object[0];
    }
    for (int lp = 0; lp < proxy.length; lp++) {
      proxy[lp] = ((PeerThread) proxy[lp]).getName();
    }
  }

  protected void refresh() {
    // Passing null skips the contact fields and recomputes only status, zones, connects and proxy.
    applyItem(null);
  }
  
  protected void setFoundItem(EmailContact item) {
    applyItem(item); 
  }
  
  protected byte[] getCacheData() {
    if(foundItem!=null) {
      return(BitStream.objectToBytes(foundItem));
    }
    return(null);
  }
}
