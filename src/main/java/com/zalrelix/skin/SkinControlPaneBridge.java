package com.zalrelix.skin;

/**
 * Link between a control pane frame and the application, handed out by
 * ApplicationBridgeHandler.getControlPaneBridge for a control pane type.
 */
public interface SkinControlPaneBridge {
}
