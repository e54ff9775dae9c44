/*
 * A static registry that maps AWT components to ComponentHandlers and is consulted for the
 * component that currently holds permanent keyboard focus. isEnabled asks that component's handler
 * canClose, and trigger calls its setContent. When the focus owner is unregistered, isEnabled
 * returns false and trigger does nothing. Every method catches Throwable, so failures become false
 * or no-ops.
 */
package qnext.client.properties;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.Hashtable;

public final class PropertyRegister {

  private static Hashtable registry = new Hashtable();

  /**
   * Hashtable throws NullPointerException for a null component or handler, which ends up as false.
   * Registering the same component again replaces its handler.
   */
  public static boolean add(Component comp , ComponentHandler handler) {
    try {
      registry.put(comp, handler);
      return(true);
    }
    catch (Throwable e) {
    }
    return(false);
  }

  /**
   * Returns true even for a component that was never registered.
   */
  public static boolean remove(Component comp) {
    try {
      registry.remove(comp);
      return(true);
    }
    catch (Throwable e) {
    }
    return(false);
  }

  public static boolean isEnabled() {
    try {
      // The permanent focus owner stays the same while focus is only temporarily elsewhere, such
      // as in a popup.
      Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
      if(owner==null) {
        return(false);
      }
      ComponentHandler handler = (ComponentHandler) registry.get(owner);
      if(handler==null) {
        return(false);
      }
      return(handler.canClose(owner));
    }
    catch (Throwable e) {
    }
    return(false);
  }

  public static void trigger() {
    try {
      Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
      if(owner==null) {
        return;
      }
      ComponentHandler handler = (ComponentHandler) registry.get(owner);
      if(handler!=null) {
        handler.setContent(owner);
      }
    }
    catch (Throwable e) {
    }
  }
}
