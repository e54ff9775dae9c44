/*
 * Turns lists of drawing codes into outlines measured against a given width and height. A region
 * holds islands, each island holds an ordered list of codes (move, line, arc, circle), and each
 * code holds one or two points parsed from text. Calculating an island first resets the region's
 * shared cursor. Each code then writes x,y pairs into the region's shared buffer and moves the
 * cursor, so relative points, arcs and circles build on the point before them. The result is
 * either one int array per island or one Area that joins all islands by exclusive-or.
 */
package com.zalrelix.skin;

import java.awt.Polygon;
import java.awt.geom.Area;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public final class SkinRegion
{
	public static final int				CODE_MOVETO		= 0;
	public static final int				CODE_LINETO		= 1;
	public static final int				CODE_ARCTO		= 2;
	public static final int				CODE_CIRCLETO	= 3;	

	private static final int			MAX_ARC_SEGMENTS 	= 72;
	private static final double	ARC_SEGMENT_SCALE	= 2.5;
	
	private static final String[] CODE_NAMES		= new String [] { "MOVE", "LINE", "ARC", "CIRCLE" };

	/**
	 * Scratch space shared by every island of this region and reused on each calculation, which is
	 * why the calculating methods are synchronized; one island's output is limited to 1024 x,y
	 * pairs.
	 */
	private int[]						buffer 		= new int [2048]; // up to 1024 points
	private ArrayList					islands			= new ArrayList ();

	/**
	 * Cursor holding the last emitted point; relative coordinates add to it, and arcs and circles
	 * start from it.
	 */
	private int						currentX	= 0;
	private int						currentY	= 0;

	public void output ()
	{
		System.out.println ("Region contains " + islands.size () + " island(s)");
		for (int c = 0; c < islands.size (); c ++)
		{
			((RegionIsland) islands.get (c)).output ();
		}
		System.out.println ("End of region");
	}	

	/**
	 * True when no island holds a code, including when there are no islands at all.
	 */
	public synchronized boolean isEmpty ()
	{
		for (int c = 0; c < islands.size (); c ++)
		{
			if (((RegionIsland) islands.get (c)).codes.size () > 0) return false;
		}
		return true;
	}

	public synchronized void addIsland (RegionIsland island)
	{
		islands.add (island);
	}

	public RegionIsland createIsland ()
	{
		return new RegionIsland ();
	}

	public synchronized int [][] calculate (int width, int height)
	{
		try
		{
			// One flattened x,y array per island, in the order the islands were added; any
			// exception while calculating yields an empty array instead of partial results.
			int [][] result = new int [islands.size ()][];
			for (int c = 0; c < result.length; c ++)
			{
				result [c] = ((RegionIsland) islands.get (c)).calculate (width, height);
			}
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			return new int [0][0];
		}
	}

	public synchronized Area calculateArea (int width, int height)
	{
		Area area = new Area ();
		for (int c = 0; c < islands.size (); c ++)
		{
			// Exclusive-or leaves out any area covered by an even number of islands, so an island
			// drawn inside another one cuts a hole.
			area.exclusiveOr (new Area (((RegionIsland) islands.get (c)).calculatePolygon (width, height)));
		}
		return area;
	}
	
	public class RegionIsland
	{
		private ArrayList	codes				= new ArrayList ();

		public void output ()
		{
			System.out.println ("\tIsland  contains " + codes.size () + " region code(s)");
			for (int c = 0; c < codes.size (); c ++)
			{
				((RegionCode) codes.get (c)).output ();
			}
			System.out.println ("\tEnd of island");
		}	

		public synchronized void addPoint (RegionCode regionCode)
		{
			codes.add (regionCode);
		}
		
		public RegionCode createPoint (int codeNumber)
		{
			return new RegionCode (codeNumber);
		}
		
		public synchronized int calculateBuffer (int width, int height)
		{
			int index = 0;
			// The cursor restarts at 0,0 so that each island's relative points do not depend on
			// the island calculated before it.
			currentX = 0;
			currentY = 0;
			for (int c = 0; c < codes.size (); c ++)
			{
				index = ((RegionCode) codes.get (c)).emit (buffer, index, width, height);
			}
			// Number of ints written, which is twice the number of points emitted.
			return index;
		}

		public synchronized int [] calculate (int width, int height)
		{
			int count = calculateBuffer (width, height);
			int [] result = new int [count];
			// Copied out because the shared buffer is overwritten by the next calculation.
			System.arraycopy (buffer, 0, result, 0, count);
			return result;
		}

		public synchronized Polygon calculatePolygon (int width, int height)
		{
			int count = calculateBuffer (width, height);
			Polygon polygon = new Polygon ();
			for (int c = 0; c < count; c += 2)
			{
				polygon.addPoint (buffer [c], buffer [c + 1]);
			}
			return polygon;
		}
	}	

	public class RegionCode
	{
		private int					type		= 0;
		private RegionPoint []		points	= null;

		public RegionCode (int type)
		{
			this.type = type;
			// An arc takes two points (through and end); move, line and circle take one; an
			// unknown type gets none and emits nothing.
			points = new RegionPoint [pointCount ()];
			for (int c = 0; c < points.length; c ++)
			{
				points [c] = new RegionPoint ();
			}
		}

		public void output ()
		{
			System.out.println ("\t\tRegion code " + CODE_NAMES [type] + " contains " + points.length + " region point(s)");
			for (int c = 0; c < points.length; c ++)
			{
				points [c].output ();
			}
		}
		
		private int pointCount ()
		{
			switch (type)
			{
				case CODE_LINETO: case CODE_MOVETO: case CODE_CIRCLETO:
					return 1;
				case CODE_ARCTO:
					return 2;
			}
			return 0;
		}
		
		/**
		 * The data array holds centre x, centre y, radius, start angle and end angle; it emits the
		 * given number of points including both ends, so 13 segments over a sweep of PI step by
		 * PI/12.
		 */
		private int emitArc (int [] destination, int index, double [] data, int segments)
		{
			double arcStep = (data [4] - data [3]) / (segments - 1);
			for (int arcIndex = 0; arcIndex < segments; arcIndex ++)
			{
				final double arcAngle = data [3] + arcStep * arcIndex;
				destination [index ++] = (int) (data [0] + Math.cos (arcAngle) * data [2]);
				destination [index ++] = (int) (data [1] + Math.sin (arcAngle) * data [2]);
			}
			return index;
		}

		private int emit (int [] destination, int index, int width, int height)
		{
			switch (type)
			{
				case CODE_MOVETO: case CODE_LINETO:
				{
					index = points [0].emit (destination, index, width, height);
					break;
				}
				case CODE_ARCTO:
				{
					// The start point is copied before the two points are emitted, because
					// emitting them moves the cursor; once the arc is done, the cursor rests on
					// the second point.
					final double contextX	= currentX;
					final double contextY	= currentY;
					final int [] p = new int [4];
					this.points [0].emit (p, 0, width, height);
					this.points [1].emit (p, 2, width, height);
					double [] data = SkinMath.calculate3PointArc (contextX, contextY, p [0], p [1], p [2], p [3]);
					if (data == null)
					{
						// When no arc comes back, the two points are written as plain line points.
						for (int arcIndex = 0; arcIndex < 4; arcIndex ++)
						{
							destination [index ++] = p [arcIndex];
						}
					}
					else
					{
						// Segments = (radius / 2.5 + 7) * |sweep| / 2PI, kept within 2 to 72. Radius 50
						// over a sweep of PI gives (20 + 7) * 0.5 = 13. The sweep is negative
						// for an arc that turns the other way.
						int arcSegments = (int) ((data [2] / ARC_SEGMENT_SCALE + 7) * Math.abs (data [4] - data [3]) / (2 * Math.PI));
						arcSegments = Math.max (Math.min (arcSegments, MAX_ARC_SEGMENTS), 2);
						index = emitArc (destination, index, data, arcSegments);
					}
					break;
				}
				case CODE_CIRCLETO:
				{
					// The cursor point is the centre and the given point sets the radius; radius
					// 50 gives (20 + 7) = 27 points, the first and last both at angle 0 and 2PI,
					// and the cursor is left on the given point.
					final double contextX	= currentX;
					final double contextY	= currentY;
					final int [] p		= new int [2];
					this.points [0].emit (p, 0, width, height);
					double [] data = new double [5];
					data [0] = contextX;
					data [1] = contextY;
					data [2] = Math.sqrt ((p [0] - contextX) * (p [0] - contextX) + (p [1] - contextY) * (p [1] - contextY));
					data [3] = 0;
					data [4] = 2 * Math.PI;
					int arcSegments = (int) (data [2] / ARC_SEGMENT_SCALE + 7);
					// There is no lower clamp here because the radius is never negative, so the
					// count is at least 7.
					arcSegments = Math.min (arcSegments, MAX_ARC_SEGMENTS);
					index = emitArc (destination, index, data, arcSegments);
					break;
				}
			}
			return index;
		}

		public void setX (int pointIndex, String coord) throws SAXException
		{
		  // Guards the index against the point count fixed by the code type.
		  if ((pointIndex < 0) || (pointIndex >= points.length)) throw new SAXException ("Index for point in region code out of range: " + pointIndex);
			points [pointIndex].setX (coord);
		}

		public void setY (int pointIndex, String coord) throws SAXException
		{
		  if ((pointIndex < 0) || (pointIndex >= points.length)) throw new SAXException ("Index for point in region code out of range: " + pointIndex);
			points [pointIndex].setY (coord);
		}
	}

	public class RegionPoint
	{
		private double	x				= 0;
		private double	y				= 0;
		private boolean	xInt			= false;
		private boolean	yInt			= false;
		private boolean	xRel			= false;
		private boolean	yRel			= false;

		public void output ()
		{
			System.out.print ("\t\t\t");
			if (xInt) System.out.print ((int) x);
			else System.out.print (x);
			System.out.print (",");
			if (yInt) System.out.println ((int) y);
			else System.out.println (y);
		}

		private int resolveCoordinate (double value, boolean intFlag, boolean relFlag, int dimension, int contextPos)
		{
			// For example, with width 200 and cursor 40: "-10" gives 190, "0.5" gives 100, "@5"
			// gives 45 and "@0.1" gives 60; relative negative values are not wrapped, and
			// fractional results are truncated toward zero.
			int position = contextPos;
			// integer values are pixels, negative absolute ones count back from the far edge
			if (intFlag)
			{
				int result = 0;
				if (relFlag) result = position + ((int) value);
				else
				{
					result = (int) value;
					if (result < 0) result = dimension + result;
				}
				return result;
			}
			else
			{
				// fractional values are a proportion of the dimension
				int result = 0;
				if (relFlag) result = position + ((int) (value * dimension));
				else result = (int) (value * dimension);
				return result;
			}
		}
	
		private int emit (int [] destination, int index, int width, int height)
		{
			// The chained assignment both writes the resolved value and moves the cursor, which
			// the next point relies on.
			currentX = destination [index ++] = resolveCoordinate (x, xInt, xRel, width, currentX);
			currentY = destination [index ++] = resolveCoordinate (y, yInt, yRel, height, currentY);
			return index;
		}

		public void setX (String coord) throws SAXException
		{
			try
			{
				// A value without a dot counts as pixels and one with a dot as a proportion; the
				// "@" marker is noted before it is stripped, and any parse failure, including a
				// null string, becomes a SAXException.
				xInt = coord.indexOf (".") < 0;
				xRel = coord.startsWith ("@");
				if (xRel) coord = coord.substring (1);
				x = Double.parseDouble (coord);
			}
			catch (Exception e)
			{
				throw new SAXException ("Format error for Region point: " + coord);
			}
		}
	
		public void setY (String coord) throws SAXException
		{
			try
			{
				yInt = coord.indexOf (".") < 0;
				yRel = coord.startsWith ("@");
				if (yRel) coord = coord.substring (1);
				y = Double.parseDouble (coord);
			}
			catch (Exception e)
			{
				throw new SAXException ("Format error for Region point: " + coord);
			}
		}
	}

}
