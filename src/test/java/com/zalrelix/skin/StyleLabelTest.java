package com.zalrelix.skin;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Styled label text painted into an image; no display needed.
 */
public class StyleLabelTest
{
	@Test
	public void eachLinkGivesItsOwnUrlWhenTheFirstIsSplitByAStyle()
	{
		StyleLabel label = new StyleLabel();
		label.setText("[a=http://one.example/]one [b]bold[/b][/a] [a=http://two.example/]two[/a]");
		Graphics g = new BufferedImage(400, 40, BufferedImage.TYPE_INT_ARGB).getGraphics();
		label.paintStyledLabel(g, new Rectangle(0, 0, 400, 40), new Point(0, 0), new Insets(0, 0, 0, 0),
			new Font("Dialog", Font.PLAIN, 12), Color.BLACK, 0, false, true, 0, false,
			new Color[] { Color.BLUE, Color.RED, Color.GREEN }, true);
		g.dispose();

		assertEquals("http://one.example/", label.getLinkUrl(1, 1));
		assertEquals("http://two.example/", label.getLinkUrl(2, 1));
	}
}
