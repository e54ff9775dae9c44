package com.zalrelix.skin;

/**
 * Frame component of the scroll pane built around a list, label, table, tree or text edit that
 * names a scroll pane template. It carries the bounds of the wrapped component.
 */
public class FrameScrollPane extends FrameComponent
{
}
