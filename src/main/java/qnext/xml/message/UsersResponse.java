/*
 * Maps a UserValidateResponse to a DATA element whose USRS child lists validated UserTo entries,
 * each handled by a UserHandler. Its tag table and handlers match the proxy-user message; only the
 * target type and the list accessors differ.
 */
package qnext.xml.message;

import java.util.Collection;

import qnext.xml.redirect.core.ProtocolElement;
import qnext.protocol.response.UserValidateResponse;
import qnext.a.a.b.e.UserTo;

/**
 * Assembly for validated users. <br>
 * <p/>
 * Converts the users list to and from an XML document.
 */
final class UsersResponse extends TransferableHandler {

	/**
	 * Same rows as the proxy-user table, so both messages use the same DATA and USRS element
	 * names.
	 */
	private static final String[][] columnNames = {
			{"DATA", "DATA"},
			{"USERS", "USRS"}
	};

	private static final int dataIndex = 0;
	private static final int usersIndex = 1;

	public UsersResponse(int codecVersion) {
		this(new UserValidateResponse(), codecVersion);
	}

	public UsersResponse(UserValidateResponse values, int codecVersion) {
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
	 * The parsed collection replaces the validated users directly, with no conversion to a typed
	 * list.
	 */
	@SuppressWarnings({"unchecked"})
	@Override
	protected void storeItems(Collection items) {
		((UserValidateResponse) get()).setValidatedUsers(items);
	}

	@Override
	protected Collection getItems() {
		return ((UserValidateResponse) get()).getValidatedUsers();
	}

	@Override
	protected TransferableBase createItemHandler(ProtocolElement toBeWritten) {
		return createUserHandler((UserTo) toBeWritten);
	}


}
