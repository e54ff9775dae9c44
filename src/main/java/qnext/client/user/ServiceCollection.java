package qnext.client.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.QnextServer;

/**
 * Collection of the accounts of a server.
 */
public class ServiceCollection {
	private final List items = Collections.synchronizedList( new ArrayList() );
	private int currentIndex = 0;
	private int lastKey = 0;
	private int currentKey = 0;
	private QnextServer server = null;
	private int threadId = 0;

	/**
	 * The collection always starts with one account at index 0, so getCurrentItem works before any
	 * selection, while currentKey stays 0 until selectItem.
	 */
	public ServiceCollection(QnextServer server) {
		this.server = server;
		Account slot = new Account( this );
		items.add( slot );
	}
	public QnextServer getServer() {
		return server;
	}

	/**
	 * Returns a flag indicating if we have more than one item
	 * in the collection.
	 * @return Multi-slot flag.
	 */
	public boolean hasMultipleItems() {
		return getItemCount() > 1;
	}
	/**
	 * Returns a flag indicating if the active index is past the
	 * first item.
	 * @return Active index flag.
	 */
	public boolean hasActiveIndex() {
		// True only after an item past the first has been selected.
		return currentIndex > 0;
	}
	public int getLastKey() {
		return this.lastKey;
	}
	public void setLastKey( int id ) {
		this.lastKey = id;
	}
	/**
	 * Adds one item to the collection.
	 * @param item Item to add.
	 * @return Index of the item added.
	 */
	public int addItem( Account item ) {
		// No duplicate check is made, so the same account can be added twice.
		items.add( item );
		return items.size() - 1;
	}
	/**
	 * Removes the supplied item from the collection.
	 * @param item Item to remove.
	 * @return Item removed.
	 */
	public boolean removeItem( Account item ) {
		synchronized( items ) {
			int i = items.indexOf( item );
			if( i < 0 )
				return false;
			items.remove( i );
			if( i < currentIndex )
				currentIndex--;
			else if( i == currentIndex ) {
				currentIndex = 0;
				currentKey = 0;
			}
			return true;
		}
	}
	/**
	 * Returns how many items are stored in the collection.
	 * @return Number of items in the collection.
	 */
	public int getItemCount() {
		return items.size();
	}
	/**
	 * Tries to return an item in the collection using its unique identifier...
	 * @param key Absolute item key (uid).
	 * @return Item / null.
	 */
	public Account findItemByKey( int key ) {
		// Holds the list lock so the repeated getItem calls see the same list. The first account
		// with the uid wins.
		synchronized( items ) {
			for( int i = 0; i < items.size(); i++ ) {
				if( getItem( i ).getUid() == key )
					return getItem( i );
			}
		}
		return null;
	}
	/**
	 * Returns the item standing in the desired index.
	 * @param i Desired index.
	 * @return Item.
	 */
	public Account getItem( int i ) {
		return (Account)items.get( i );
	}
	/**
	 * Returns the current account in the collection.
	 * @return Current account.
	 */
	public Account getCurrentItem() {
		return (Account)items.get( currentIndex );
	}
	public int getCurrentKey() {
		return currentKey;
	}
	public int indexOf( Account item ) {
		return items.indexOf( item );
	}
	/**
	 * An out-of-range index returns false and leaves the selection unchanged. On success the uid
	 * is cached as currentKey and listeners are attached, again each time the same index is
	 * reselected.
	 */
	public boolean selectItem( int i ) {
		if( i >= 0 && i < items.size() ) {
			this.currentIndex = i;
			this.currentKey = ((Account)items.get( currentIndex )).getUid();
			getCurrentItem().attachListeners();
			return true;
		}
		return false;
	}

	/**
	 * Returns a new id for a client thread, unique while the program runs.
	 * @return Thread id.
	 */
	public synchronized int nextThreadId() {
		return ++threadId;
	}

	// The names callers use for the members above.
	public Account getActiveAccount() { return getCurrentItem(); }
	public Account getAccount() { return getCurrentItem(); }
	public Account getCurrentAccount() { return getCurrentItem(); }
	public Account getUserStore() { return getCurrentItem(); }
	public Account getUserManager() { return getCurrentItem(); }
	public Account getActiveUser() { return getCurrentItem(); }
	public Account getPeerDirectory() { return getCurrentItem(); }
	public Account getPeerState() { return getCurrentItem(); }
	public Account getNodeRegistry() { return getCurrentItem(); }
	public Account getContactSettings() { return getCurrentItem(); }
	public Account getContactList() { return getCurrentItem(); }
	public Account getUserSettings() { return getCurrentItem(); }
	public Account getSettings() { return getCurrentItem(); }
	public Account getNodeManager() { return getCurrentItem(); }
	public Account getContactManager() { return getCurrentItem(); }
	public int getLocalUid() { return getCurrentKey(); }
	public int getLocalUID() { return getCurrentKey(); }
	public int getActiveUid() { return getCurrentKey(); }
	public int getClientId() { return getCurrentKey(); }
	public int getUserId() { return getCurrentKey(); }
	public int getUID() { return getCurrentKey(); }
	public int getUid() { return getCurrentKey(); }
	public int getOwnUid() { return getCurrentKey(); }
	public int getUserUID() { return getCurrentKey(); }
	public int getAccountUid() { return getCurrentKey(); }
	public boolean hasAccount() { return hasActiveIndex(); }
	public boolean isLoggedIn() { return hasActiveIndex(); }
	public int getLastAccountId() { return getLastKey(); }
	public Account getAccountById( int key ) { return findItemByKey( key ); }
	public Account findAccount( int key ) { return findItemByKey( key ); }
	public int addAccount( Account item ) { return addItem( item ); }
	public Account getAccount( int i ) { return getItem( i ); }
	public int getAccountCount() { return getItemCount(); }
}
