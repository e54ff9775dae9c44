package com.zalrelix.skin;

/**
 * Told when a skin operation runs outside the event dispatch thread.
 */
public interface IllegalThreadListener
{
	public void operationTrapped(int operation);
}
