package Heros;

import java.lang.reflect.Field;
import java.util.ArrayDeque;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator runs the MIDlet headless, and a game on the shipped data is played
 * by feeding keys the way the phone does, one tap whenever Battle has taken the last one.
 */
class Play
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
	static HerosMIDlet midlet;
	final ArrayDeque<Integer> keys = new ArrayDeque<Integer>();
	final GameCanvas game;
	final Battle battle;
	boolean over;
	private int idle;

	static synchronized HerosMIDlet midlet() throws Exception
	{
		if (midlet == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "Heros.HerosMIDlet"});
			for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++)
			{
				Thread.sleep(50);
			}
			midlet = (HerosMIDlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	static Display display() throws Exception
	{
		return Display.getDisplay(midlet());
	}

	Play() throws Exception
	{
		midlet();
		final Image screen = Image.createImage(176, 220);
		game = new GameCanvas(midlet)
		{
			void redraw()
			{
				paint(screen.getGraphics());
			}

			void pause(int ms)
			{
				feed();
			}
		};
		battle = game.battle;
		battle.startGame();
	}

	static Object get(Object target, String name) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	int field(String name) throws Exception
	{
		return ((Integer) get(battle, name)).intValue();
	}

	void feed()
	{
		try
		{
			if (field("key") != 0)
			{
				return;
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
		if (keys.isEmpty())
		{
			if (++idle > 400)
			{
				throw new IllegalStateException("the game waits for a key that the test does not press");
			}
			return;
		}
		idle = 0;
		battle.setState(keys.poll().intValue());
		battle.markStateChanged();
	}

	/**
	 * Presses the keys in order and runs the game until all are taken.
	 */
	Play press(int... codes) throws Exception
	{
		for (int code : codes)
		{
			keys.add(Integer.valueOf(code));
		}
		while (!over && (!keys.isEmpty() || field("key") != 0))
		{
			feed();
			over = battle.runTurn(game);
		}
		return this;
	}

	String status() throws Exception
	{
		return (String) get(battle, "statusText");
	}

	int[][] map() throws Exception
	{
		return (int[][]) get(battle, "map");
	}

	Army army(int id) throws Exception
	{
		return ((Army[]) get(battle, "armies"))[id - 1];
	}

	City city(int index) throws Exception
	{
		return ((City[]) get(battle, "cities"))[index];
	}
}
