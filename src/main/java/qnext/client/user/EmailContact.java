/*
 * Models a contact known only by email address as a PeerNode, giving it a uid from a shared
 * downward counter when none is supplied and keying its unique id on the email string.
 */
package qnext.client.user;

public class EmailContact extends PeerNode {

	/**
	 * Each use hands out the current value and then decrements it, so ids run -100000, -100001,
	 * and so on, and all of them stay inside the range isEmailId accepts.
	 */
	private static int nextId = -100000;
	private String email = "";

	public EmailContact(PeerTree context, final String name, int attributes) {
		super(context, name, nextId--, attributes);
	}

	public EmailContact(PeerTree context, final String name, int uid, int attributes) {
		// A uid of 0 means none was given, so the counter supplies one instead.
		super(context, name, (uid == 0 ? nextId-- : uid), attributes);
	}
	
	public boolean isEmailClient() {
		return true;
	}
	
	public String getUniqueID() {
		return "PNE: " + email;
	}
	
	public void setEmail(final String val) {
		email = val;
	}
	
	public String getEmail() {
		return email;
	}
	
	public static boolean isEmailId(final int uid) {
		return uid <= -100000;
	}
	
	public boolean isKnownPeer() {
		return true;
	}
	
	public PeerNode copy() {
		EmailContact copy = new EmailContact(context, getName(), getUID(), getAttributes());
		copy.setEmail(getEmail());
		return copy;
	}
}
