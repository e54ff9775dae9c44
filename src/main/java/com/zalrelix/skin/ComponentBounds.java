/*
 * Holds a component's x, y, width and height as four ComponentBoundsValue objects set from
 * strings, and turns them into a Rectangle against an InstanceQuery and a SkinFrame. resolve
 * builds a new rectangle with no prior bounds. resolveInto updates an existing rectangle and
 * touches only values that still need resolving. Two flags about zero width and height are stored
 * and copied along with the values.
 */
package com.zalrelix.skin;

import java.awt.Rectangle;

public final class ComponentBounds {
    private ComponentBoundsValue    xValue = new ComponentBoundsValue();
    private ComponentBoundsValue    yValue = new ComponentBoundsValue();
    private ComponentBoundsValue    widthValue = new ComponentBoundsValue();
    private ComponentBoundsValue    heightValue = new ComponentBoundsValue();
    private boolean                 adjustZeroWidth = true;
    private boolean                 adjustZeroHeight = true;

    /**
     * Joins the four stored strings with commas, for example '0,10,100,20'.
     */
    public String toString() {
        return (getX() + "," + getY() + "," + getWidth() + "," + getHeight());
    }

    protected ComponentBoundsValue xValue() {
        return xValue;
    }

    protected ComponentBoundsValue yValue() {
        return yValue;
    }

    protected ComponentBoundsValue widthValue() {
        return widthValue;
    }

    protected ComponentBoundsValue heightValue(){
        return heightValue;
    }

    public boolean getAdjustZeroWidth() {
        return (adjustZeroWidth);
    }

    public void setAdjustZeroWidth(
            boolean adjust) {
        adjustZeroWidth = adjust;
    }

    public boolean getAdjustZeroHeight() {
        return (adjustZeroHeight);
    }

    public void setAdjustZeroHeight(
            boolean adjust) {
        adjustZeroHeight = adjust;
    }

    public String getX() {
        return xValue.getValue();
    }

    public void setX(
            String  x) {
        xValue.setValue(x);
    }

    public String getY() {
        return yValue.getValue();
    }

    public void setY(
            String  y) {
        yValue.setValue(y);
    }

    public String getWidth() {
        return widthValue.getValue();
    }

    public void setWidth(
            String  width) {
        widthValue.setValue(width);
    }

    public String getHeight() {
        return heightValue.getValue();
    }

    public void setHeight(
            String  height) {
        heightValue.setValue(height);
    }

    /**
     * Copies through the setters, so this instance keeps its own value objects rather than sharing
     * those of the source.
     */
    public void copy(
            ComponentBounds        bounds) {
        setX(bounds.getX());
        setY(bounds.getY());
        setWidth(bounds.getWidth());
        setHeight(bounds.getHeight());
        setAdjustZeroWidth(bounds.getAdjustZeroWidth());
        setAdjustZeroHeight(bounds.getAdjustZeroHeight());
    }

    /**
     * True only when all four values report resolved; resolveInto checks this after its pass.
     */
    protected boolean allResolved() {
        return (    xValue.isResolved()
                &&  yValue.isResolved()
                &&  widthValue.isResolved()
                &&  heightValue.isResolved());
    }

    /**
     * Each value resolves independently, with no reference rectangle and the flag false, into a
     * new rectangle that starts at zero.
     */
    protected Rectangle resolve(
            InstanceQuery       query,
            SkinFrame           frame) {
        Rectangle   bounds = new Rectangle(0,0,0,0);

        bounds.x = xValue.resolve(query, frame, null, false);
        bounds.y = yValue.resolve(query, frame, null, false);
        bounds.width = widthValue.resolve(query, frame, null, false);
        bounds.height = heightValue.resolve(query, frame, null, false);

        return bounds;
    }

    protected void resolveInto (
            InstanceQuery       query,
            SkinFrame           frame,
            Rectangle           bounds) {
        // Order matters: x, then y, then width and height. The same rectangle is passed each time,
        // so a later value sees the ones already updated.
        if (xValue.needsResolving()) {
            bounds.x = xValue.resolve(query, frame, bounds, true);
        }
        
        if (yValue.needsResolving()) {
            bounds.y = yValue.resolve(query, frame, bounds, true);
        }

        if (widthValue.needsResolving()) {
            int     width = bounds.width;

            bounds.width = widthValue.resolve(query, frame, bounds, true);
            // A zero width from resolution keeps the width the rectangle had before; for example,
            // 120 stays 120 instead of becoming 0.
            if (bounds.width == 0) {
                bounds.width = width;
            }
        }
        if (this.heightValue.needsResolving()) {
            int     height = bounds.height;

            bounds.height = heightValue.resolve(query, frame, bounds, true);
            if (bounds.height == 0) {
                bounds.height = height;
            }
        }
        // Values still unresolved are only reported on standard error with the frame component's
        // tag; the rectangle keeps whatever was set.
        if (!allResolved()) {
            System.err.println("Unresolved bounds: " + query.getFrameComponent().getTag());
        }
    }
}
