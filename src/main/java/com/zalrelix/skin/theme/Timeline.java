/*
 * Holds a timeline's name and its trigger names in the order added, and getTriggerNames returns
 * them as a new array.
 */
package com.zalrelix.skin.theme;

import java.util.ArrayList;

public final class Timeline {

	private String name = "";
	private ArrayList triggerNames = new ArrayList();

	protected Timeline() {}
	
	protected void setName(String name) {
		this.name = name;
	}

	protected String getName() {
		return name;
	}

	protected void addTrigger(String triggerName) {
		triggerNames.add(triggerName);
	}

	protected String[] getTriggerNames() {
		String[] names = new String[triggerNames.size()];
		triggerNames.toArray(names);
		return names;
	}

}
