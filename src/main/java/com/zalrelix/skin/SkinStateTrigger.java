package com.zalrelix.skin;

/**
 * A state condition such as "Connection=open" and the action run when it is met. Triggers read
 * from a frame file have no query; realized triggers are bound to the component they act for.
 */
public class SkinStateTrigger
{
	private InstanceQuery query = null;
	private String condition;
	private String action;

	public SkinStateTrigger(String trigger, String response)
	{
		this.condition = trigger;
		this.action = response;
	}

	public SkinStateTrigger(InstanceQuery query, String trigger, String response)
	{
		this(trigger, response);
		this.query = query;
	}

	public InstanceQuery getQuery()
	{
		return query;
	}

	public String getCondition()
	{
		return condition;
	}

	public String getTrigger()
	{
		return condition;
	}

	public String getAction()
	{
		return action;
	}

	public String getResponse()
	{
		return action;
	}
}
