/*
 * Stand-in for Nokia's UI API (not served anywhere): only what the game calls. Images are drawn
 * flipped or turned counter-clockwise by 90, 180 or 270 degrees through MIDP 2.0's drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;

	private Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int transform;
		switch (manipulation)
		{
			case FLIP_HORIZONTAL:
				transform = Sprite.TRANS_MIRROR;
				break;
			case 90:
				transform = Sprite.TRANS_ROT270;
				break;
			case 180:
				transform = Sprite.TRANS_ROT180;
				break;
			case 270:
				transform = Sprite.TRANS_ROT90;
				break;
			// Combined flags draw untransformed here; Nokia's DirectGraphics applies both.
			default:
				transform = Sprite.TRANS_NONE;
				break;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
