package Heros;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void startShowsTheMainMenu() throws Exception
	{
		Play.midlet();
		List menu = (List) Play.display().getCurrent();
		assertEquals(4, menu.size());
	}

	@Test
	public void newGameShowsTheIntro() throws Exception
	{
		Play p = new Play();
		assertEquals(10, p.field("cursorX"));
		p.press(Play.FIRE, Play.RIGHT);
		assertEquals(11, p.field("cursorX"));
	}
}
