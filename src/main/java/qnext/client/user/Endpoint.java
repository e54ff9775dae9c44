/*
 * Holds a named port with a title and an enabled flag, plus a reference count that retain and
 * release move up and down by one. copy builds a new endpoint through copyTo, which carries name,
 * port, title and flag but not the count, so a copy starts at zero.
 */
package qnext.client.user;

/**
 * A named port with a title, an enabled flag and a reference count.
 */
public class Endpoint {
	private String name = "";
	private String title = "";
	private boolean enabled = true;
	private int port = 0;
	private int refCount = 0;

	protected Endpoint(String name, int port) {
		this.name = name;
		this.port = port;
	}
	/**
	 * There is no lower bound: releasing more often than retaining drives the count below zero.
	 */
	protected void release() {
		refCount--;
	}
	protected void retain() {
		refCount++;
	}
	protected int getRefCount() {
		return this.refCount;
	}
	protected void copyTo( Endpoint that ) {
		that.name = this.name;
		that.port = this.port;
		that.title = this.title;
		that.enabled = this.enabled;
	}
	protected Endpoint copy() {
		Endpoint p = new Endpoint( this.name, this.port );
		copyTo( p );
		return p;
	}
	protected boolean isEnabled() {
		return this.enabled;
	}
	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	protected String getName() {
		return name;
	}
	protected void setName(String name) {
		this.name = name;
	}
	protected String getTitle() {
		return title;
	}
	protected void setTitle(String title) {
		this.title = title;
	}
	public int getPort() {
		return this.port;
	}
	public void setPort( int port ) {
		this.port = port;
	}
}
