/*
 * Maps a GetProxiesResponse to a DATA element whose USRS child lists UserTo entries, each parsed
 * and written by a UserHandler. The validated-user message uses the same tag table and item
 * handler.
 */
package qnext.xml.message;

import java.util.Collection;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.protocol.response.GetProxiesResponse;
import qnext.a.a.b.e.UserTo;

/**
 * Assembly for proxy users. <br>
 * 
 * Converts the users list to and from an XML document.
 */
final class UsersRequest extends TransferableHandler {

   private static final String[][] columnNames = {
         {"DATA", "DATA"},
         {"USERS", "USRS"}
   };

   private static final int dataIndex = 0;
   private static final int usersIndex = 1;

   /**
    * The no-argument form starts from an empty GetProxiesResponse as the parse target.
    */
   public UsersRequest(int codecVersion) {
      this(new GetProxiesResponse(), codecVersion);
   }

   public UsersRequest(GetProxiesResponse values, int codecVersion) {
      super(columnNames, codecVersion, dataIndex, usersIndex, values);
   }

   @Override
   protected TransferableBase createItemHandler() {
      return new UserHandler(getVersion());
   }

	protected TransferableBase createUserHandler(UserTo e) {
      return new UserHandler(e, getVersion());
   }

	/**
	 * The parsed collection is set directly as the proxy users, with no conversion.
	 */
	@Override
	@SuppressWarnings({"unchecked"})
	protected void storeItems(Collection items) {
      ((GetProxiesResponse) get()).setProxyUsers(items);
   }

	@Override
	protected Collection getItems() {
      return ((GetProxiesResponse) get()).getProxyUsers();
   }

	@Override
	protected TransferableBase createItemHandler(ProtocolElement toBeWritten) {
	   // Items that are not UserTo fail here with a ClassCastException.
	   return createUserHandler((UserTo)toBeWritten);
	}

}
