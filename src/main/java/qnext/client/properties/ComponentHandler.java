/*
 * Declares callbacks for placing a component as content and asking whether it may close.
 */
package qnext.client.properties;

import java.awt.Component;

public interface ComponentHandler {
	public void setContent(Component content);
	public boolean canClose(Component content);
} // ComponentHandler
