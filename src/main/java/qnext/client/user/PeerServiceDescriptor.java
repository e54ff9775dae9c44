/*
 * Holds a zone service's description as plain fields; nothing is checked or derived, so each
 * getter returns what its setter last stored, or the field's default until then.
 */
package qnext.client.user;

import java.awt.Rectangle;

/**
 * The description of a zone service handed to the service's client plug-in: its place on the
 * zone grid, its size and its data. Filled by ServiceNode.toDescriptor.
 */
public class PeerServiceDescriptor {
	/**
	 * Null until setAnchor; the same Rectangle object is stored and returned, so changing it
	 * elsewhere also changes this descriptor.
	 */
	private Rectangle anchor = null;
	/**
	 * Text fields start empty rather than null, though any setter may still store null.
	 */
	private String clientName = "";
	private String clientVersion = "";
	private String jarVersion = "";
	private String data = "";
	private String serverData = "";
	/**
	 * Size and position default to 0, and no setter rejects negative values or keeps them in step
	 * with the anchor.
	 */
	private int width = 0;
	private int height = 0;
	private int top = 0;
	private int left = 0;
	/**
	 * The service's id within its zone.
	 */
	private int localID = 0;
	private String name = "";

	public Rectangle getAnchor() {
		return anchor;
	}
	public void setAnchor(Rectangle anchor) {
		this.anchor = anchor;
	}
	public String getClientName() {
		return clientName;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	public String getClientVersion() {
		return clientVersion;
	}
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	public String getJarVersion() {
		return jarVersion;
	}
	public void setJarVersion(String jarVersion) {
		this.jarVersion = jarVersion;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getServerData() {
		return serverData;
	}
	public void setServerData(String serverData) {
		this.serverData = serverData;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getLeft() {
		return left;
	}
	public void setLeft(int left) {
		this.left = left;
	}
	public int getLocalID() {
		return localID;
	}
	public void setLocalID(int localID) {
		this.localID = localID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
