/*
 * Wraps a Hashtable from boxed int IDs to Endpoint handlers; an absent ID returns null and a null
 * handler is rejected, as Hashtable does.
 */
package qnext.client.user;

import java.util.Hashtable;

/*
 * Holds endpoint handlers keyed by an integer ID.
 */
public final class KeyedHandlerRegistry {
	private Hashtable handlers;
	
	public KeyedHandlerRegistry() {
		super();
		
		this.handlers = new Hashtable();
	}

	protected Endpoint getHandler(int id) {
		return (Endpoint) handlers.get(id);
	}
	
	protected void putHandler(int id, Endpoint handler) {
		handlers.put(id, handler);
	}
	
	protected void removeHandler(int id) {
		handlers.remove(new Integer(id));
	}
}
