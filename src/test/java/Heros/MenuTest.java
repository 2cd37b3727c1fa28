/*
 * JUnit tests that drive the MIDlet started by Play.midlet. Menu choices are made by selecting an
 * index and sending SELECT_COMMAND, and keys go to the canvas while its own thread runs turns.
 * Every check therefore waits on the display or sleeps. All tests share one MIDlet and canvas, so
 * the running game and the sound flag carry over from one test to the next.
 */
package Heros;

import static Heros.Play.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The MIDlet as MicroEmulator starts it: its main menu and the game canvas behind it, with keys
 * pressed on the canvas while its game thread runs.
 */
public class MenuTest
{
	static List menu() throws Exception
	{
		return (List) Play.get(Play.midlet(), "menu");
	}

	static GameCanvas canvas() throws Exception
	{
		return (GameCanvas) Play.get(Play.midlet(), "canvas");
	}

	static void choose(int item) throws Exception
	{
		menu().setSelectedIndex(item, true);
		Play.midlet().commandAction(List.SELECT_COMMAND, menu());
	}

	/**
	 * Polls up to 40 times 50 ms, about two seconds, because the screen changes on other threads.
	 */
	static boolean shows(Displayable d) throws Exception
	{
		for (int i = 0; i < 40 && Play.display().getCurrent() != d; i++)
		{
			Thread.sleep(50);
		}
		return Play.display().getCurrent() == d;
	}

	/**
	 * The sleeps give the game thread, which pauses 30 ms between turns, time to take the press
	 * before the release and to act on it afterwards.
	 */
	static void key(int code) throws Exception
	{
		canvas().keyPressed(code);
		Thread.sleep(60);
		canvas().keyReleased(code);
		Thread.sleep(200);
	}

	@Test
	public void startShowsTheMainMenu() throws Exception
	{
		Play.midlet();
		assertTrue(shows(menu()));
		assertEquals(4, menu().size());
		assertEquals("\u65b0\u6e38\u620f", menu().getString(HerosMIDlet.NEW_GAME));
		assertEquals("\u9000\u51fa", menu().getString(HerosMIDlet.EXIT));
	}

	@Test
	public void newGameShowsTheIntroOverTheMap() throws Exception
	{
		choose(HerosMIDlet.NEW_GAME);
		assertTrue(shows(canvas()));
		Battle battle = canvas().battle;
		assertEquals("\u6c34\u6d52\u82f1\u96c4", Play.get(battle, "dialogTitle"));
		assertTrue(((Integer) Play.get(battle, "lineCount")).intValue() > 0);
		assertEquals(600, ((Integer) Play.get(battle, "gold")).intValue());
		assertTrue(((String) Play.get(battle, "statusText")).startsWith(Battle.heroNames[0]));
		key(FIRE);
		key(LSOFT);
		assertTrue(shows(menu()));
	}

	@Test
	public void leftSoftKeyGoesBackAndContinueResumes() throws Exception
	{
		choose(HerosMIDlet.NEW_GAME);
		assertTrue(shows(canvas()));
		// The first left soft press leaves the canvas showing. GameCanvas only goes back to the
		// menu when Battle is not busy.
		key(LSOFT);
		assertTrue(shows(canvas()));
		key(RIGHT);
		key(LSOFT);
		assertTrue(shows(menu()));
		// playing is still true, so CONTINUE resumes the game in memory with the cursor still at x
		// 11.
		choose(HerosMIDlet.CONTINUE);
		assertTrue(shows(canvas()));
		assertEquals(11, ((Integer) Play.get(canvas().battle, "cursorX")).intValue());
		key(LSOFT);
		assertTrue(shows(menu()));
	}

	@Test
	public void continueLoadsTheSavedGame() throws Exception
	{
		try
		{
			RecordStore.deleteRecordStore(GameCanvas.SAVE_NAME);
		}
		catch (Exception ex)
		{
		}
		// playing is cleared so CONTINUE has to read the record store, which was just deleted, and
		// so shows the alert.
		canvas().playing = false;
		choose(HerosMIDlet.CONTINUE);
		for (int i = 0; i < 40 && !(Play.display().getCurrent() instanceof Alert); i++)
		{
			Thread.sleep(50);
		}
		assertTrue("" + Play.display().getCurrent(), Play.display().getCurrent() instanceof Alert);
		// A separate Play game ends a turn, which writes the save that this canvas then loads.
		new Play().press(FIRE, RSOFT, RIGHT, FIRE, FIRE, 53, FIRE);
		RecordStore rs = RecordStore.openRecordStore(GameCanvas.SAVE_NAME, false);
		byte[] saved = rs.getRecord(1);
		rs.closeRecordStore();
		choose(HerosMIDlet.CONTINUE);
		assertTrue(shows(canvas()));
		// The loaded Battle writes back exactly the bytes that were saved.
		assertArrayEquals(saved, Play.state(canvas().battle));
		assertEquals(11, ((Army[]) Play.get(canvas().battle, "armies"))[0].tileX);
		key(LSOFT);
		assertTrue(shows(menu()));
		// saved with the cursor at (0, 0): the view stays where a new Battle starts
		Arrays.fill(saved, 24, 32, (byte) 0);
		rs = RecordStore.openRecordStore(GameCanvas.SAVE_NAME, false);
		rs.setRecord(1, saved, 0, saved.length);
		rs.closeRecordStore();
		GameCanvas fresh = new GameCanvas(Play.midlet());
		assertTrue(fresh.load());
		assertEquals(8, ((Integer) Play.get(fresh.battle, "lastCol")).intValue());
	}

	@Test
	public void soundFollowsTheMenu() throws Exception
	{
		Play p = new Play();
		// sounds[1] is fetched first so its player state can be read after each playSound.
		Object sound = ((Object[]) Play.get(p.battle, "sounds"))[1];
		Thread.sleep(300);
		choose(HerosMIDlet.SOUND);
		assertFalse(GameCanvas.soundOn);
		assertEquals("\u58f0\u97f3:\u5173", menu().getString(HerosMIDlet.SOUND));
		p.battle.playSound(1);
		// With sound off, the player stays in state 1; with sound on, the same call leaves it in
		// state 0.
		assertEquals(1, ((com.nokia.mid.sound.Sound) sound).getState());
		choose(HerosMIDlet.SOUND);
		assertTrue(GameCanvas.soundOn);
		p.battle.playSound(1);
		assertEquals(0, ((com.nokia.mid.sound.Sound) sound).getState());
	}
}
