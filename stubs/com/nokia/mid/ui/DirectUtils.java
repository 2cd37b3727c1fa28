/*
 * Stand-in for Nokia's UI API (not served anywhere): only what the game calls. The phone's
 * DirectGraphics is handed out for a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
