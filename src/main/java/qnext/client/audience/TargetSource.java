package qnext.client.audience;

import java.util.Comparator;

/**
 * Interface to list invite targets.
 *  
 */
public interface TargetSource {
	/**
	 * Returns the rows to show, with any header row first. An empty array means the section shows
	 * nothing.
	 */
	public Object[] listTargets(boolean byStatus, Comparator c);
}
