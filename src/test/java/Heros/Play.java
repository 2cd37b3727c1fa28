/*
 * Each Play builds its own GameCanvas on the shared MIDlet. The subclass paints into an off-screen
 * image and feeds a key whenever Battle pauses, so the test thread can call runTurn directly.
 * press queues keys and runs turns until they are all taken. Reflection helpers read and write
 * private fields, and state, save and load round-trip Battle's saved bytes.
 */
package Heros;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator runs the MIDlet headless, and a new game on the shipped data is
 * played by feeding keys the way the phone does, one tap whenever Battle has taken the last one.
 * In a battle every choice is made with battleKey.
 */
class Play
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
	static HerosMIDlet midlet;
	final ArrayDeque<Integer> keys = new ArrayDeque<Integer>();
	final GameCanvas game;
	final Battle battle;
	boolean over;
	int battleKey = FIRE;
	private int idle;

	/**
	 * synchronized so the emulator starts only once. Each wait loop gives up after 100 tries of 50
	 * ms.
	 */
	static synchronized HerosMIDlet midlet() throws Exception
	{
		if (midlet == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "Heros.HerosMIDlet"});
			for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++)
			{
				Thread.sleep(50);
			}
			HerosMIDlet started = (HerosMIDlet) MIDletBridge.getCurrentMIDlet();
			for (int i = 0; i < 100 && Display.getDisplay(started).getCurrent() == null; i++)
			{
				Thread.sleep(50);
			}
			midlet = started;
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
		// 176 by 220 is the size of the off-screen image used for painting.
		final Image screen = Image.createImage(176, 220);
		game = new GameCanvas(midlet)
		{
			// Painting straight into the image keeps drawing on the test thread instead of waiting
			// on repaint.
			void redraw()
			{
				paint(screen.getGraphics());
			}

			// Any pause inside a turn becomes a chance to hand Battle its next key.
			void pause(int ms)
			{
				feed();
			}
		};
		battle = game.battle;
		battle.startGame();
	}

	private static Field declared(Object target, String name) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object target, String name)
	{
		try
		{
			return declared(target, name).get(target);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	static void set(Object target, String name, Object value) throws Exception
	{
		declared(target, name).set(target, value);
	}

	int field(String name)
	{
		return ((Integer) get(battle, name)).intValue();
	}

	private void tap(int key)
	{
		battle.pressKey(key);
		battle.releaseKey();
	}

	void feed()
	{
		// A nonzero key means Battle has not taken the last tap yet.
		if (field("key") != 0)
		{
			return;
		}
		// Mode 3 with no dialog lines is answered with battleKey, without using the queue.
		if (field("mode") == 3 && field("lineCount") == 0)
		{
			tap(battleKey);
		}
		else if (!keys.isEmpty())
		{
			// idle resets whenever a key is given, so only a run of calls with no key to give
			// counts toward the stall limit.
			idle = 0;
			tap(keys.poll().intValue());
		}
		else if (++idle > 400)
		{
			// After 400 calls with nothing to give, the test is taken to be stuck.
			throw new IllegalStateException("the game waits for a key that the test does not press");
		}
	}

	/**
	 * Presses the keys in order and runs the game until all are taken.
	 */
	Play press(int... codes)
	{
		for (int code : codes)
		{
			keys.add(Integer.valueOf(code));
		}
		// The loop keeps running while keys wait, a tap is pending or the mode is 4.
		while (!over && (!keys.isEmpty() || field("key") != 0 || field("mode") == 4))
		{
			feed();
			over = battle.runTurn(game);
		}
		// One more turn runs so the last tap's result is applied before the test checks it.
		over = over || battle.runTurn(game);
		return this;
	}

	String status()
	{
		return (String) get(battle, "statusText");
	}

	int[][] map()
	{
		return (int[][]) get(battle, "map");
	}

	Army army(int id)
	{
		// Army ids start at 1 but are stored from index 0.
		return ((Army[]) get(battle, "armies"))[id - 1];
	}

	City city(int index)
	{
		return ((City[]) get(battle, "cities"))[index];
	}

	static byte[] state(Battle battle) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		battle.writeState(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	byte[] save() throws Exception
	{
		return state(battle);
	}

	void load(byte[] state) throws Exception
	{
		battle.readState(new DataInputStream(new ByteArrayInputStream(state)));
	}
}
