package qnext.client.user;

/**
 * An invitation with an id and a time stamp.
 */
public class Invitation {
	/**
	 * The id is fixed at construction; only the time stamp can change.
	 */
	private String id;
	private long time;

	public Invitation(String id, long time) {
		this.id = id;
		this.time = time;
	}
	public String getId() {
		return id;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
}
