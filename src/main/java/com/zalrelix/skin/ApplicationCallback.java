package com.zalrelix.skin;

/**
 * Receives the "callback" actions of a skin window. The tokens are the action split at ':', so
 * "callback:ALERT:ok" gives tokens[2] == "ok" and count 3.
 */
public interface ApplicationCallback
{
	public void parseAction(InstanceQuery query, String[] tokens, int count);
}
