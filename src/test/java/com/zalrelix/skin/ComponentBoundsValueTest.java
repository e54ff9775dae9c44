package com.zalrelix.skin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.junit.Test;

/**
 * Bound expressions and region arcs; no display needed.
 */
public class ComponentBoundsValueTest
{
	private static int evaluate(ComponentBoundsValue value, String expression)
	{
		value.parse(expression);
		return value.evaluate(null, null, null, false);
	}

	@Test
	public void arithmeticFollowsPrecedenceAndMarksUnknownNamesUnresolved()
	{
		ComponentBoundsValue value = new ComponentBoundsValue();
		assertEquals(10, evaluate(value, "min(10,4)*2+(3-1)"));
		assertTrue(value.isResolved());
		assertEquals(-6, evaluate(value, "-2*3"));

		// A parent that does not exist yet counts as 0 and leaves the value to be resolved again
		assertEquals(-8, evaluate(value, "parent.width-8"));
		assertFalse(value.isResolved());

		// A malformed expression is reported, not thrown
		assertEquals(0, evaluate(value, "4+"));
		assertFalse(value.isResolved());

		value.setValue("");
		assertFalse(value.needsResolving());
	}

	@Test
	public void parentBorderIsWhatTheParentsBorderTakes()
	{
		JPanel parent = new JPanel();
		parent.setBorder(new EmptyBorder(1, 2, 3, 4));
		JPanel child = new JPanel();
		parent.add(child);
		InstanceQuery query = (InstanceQuery)Proxy.newProxyInstance(InstanceQuery.class.getClassLoader(),
			new Class[] { InstanceQuery.class }, (proxy, method, args) -> child);
		ComponentBoundsValue value = new ComponentBoundsValue();
		value.parse("100-parent.border.width+parent.border.height");
		assertEquals(100 - 6 + 4, value.evaluate(query, null, null, false));
		assertTrue(value.isResolved());
	}

	@Test
	public void arcThroughThreePointsKeepsItsDirection()
	{
		// From (10,0) through (0,10) to (-10,0): centre 0,0, radius 10, a half turn of increasing angle
		double[] down = SkinMath.calculate3PointArc(10, 0, 0, 10, -10, 0);
		assertArrayEquals(new double[] { 0, 0, 10, 0, Math.PI }, down, 1e-9);

		// Through (0,-10) instead the arc turns the other way
		double[] up = SkinMath.calculate3PointArc(10, 0, 0, -10, -10, 0);
		assertEquals(-Math.PI, up[4] - up[3], 1e-9);

		assertNull(SkinMath.calculate3PointArc(0, 0, 5, 5, 10, 10));
	}
}
