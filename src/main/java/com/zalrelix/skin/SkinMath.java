package com.zalrelix.skin;

/**
 * Geometry helpers for skin regions.
 */
public final class SkinMath
{
	private SkinMath()
	{
	}

	/**
	 * Circle through a start point, a middle point and an end point. Returns centre x, centre y,
	 * radius, start angle and end angle (radians, y down). The sweep from start to end passes the
	 * middle point, so it is negative when the arc turns the other way. Returns null when the
	 * points lie on one line.
	 */
	public static double[] calculate3PointArc(double x0, double y0, int x1, int y1, int x2, int y2)
	{
		double d = 2 * (x0 * (y1 - y2) + x1 * (y2 - y0) + x2 * (y0 - y1));
		if (Math.abs(d) < 1e-9)
		{
			return null;
		}

		double s0 = x0 * x0 + y0 * y0;
		double s1 = (double) x1 * x1 + (double) y1 * y1;
		double s2 = (double) x2 * x2 + (double) y2 * y2;
		double cx = (s0 * (y1 - y2) + s1 * (y2 - y0) + s2 * (y0 - y1)) / d;
		double cy = (s0 * (x2 - x1) + s1 * (x0 - x2) + s2 * (x1 - x0)) / d;
		double r = Math.sqrt((x0 - cx) * (x0 - cx) + (y0 - cy) * (y0 - cy));

		double a0 = Math.atan2(y0 - cy, x0 - cx);
		double a1 = Math.atan2(y1 - cy, x1 - cx);
		double a2 = Math.atan2(y2 - cy, x2 - cx);

		// Sweep in increasing angle from a0 to a2; if the middle point is not on that side, go the
		// other way round.
		double sweep = normalize(a2 - a0);
		if (normalize(a1 - a0) > sweep)
		{
			sweep -= 2 * Math.PI;
		}

		return new double[] { cx, cy, r, a0, a0 + sweep };
	}

	private static double normalize(double angle)
	{
		while (angle < 0)
		{
			angle += 2 * Math.PI;
		}
		while (angle >= 2 * Math.PI)
		{
			angle -= 2 * Math.PI;
		}
		return angle;
	}
}
