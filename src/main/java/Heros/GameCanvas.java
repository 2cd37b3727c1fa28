package Heros;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Set once by the constructor from the full-screen size and shared by the static drawing
	 * helpers.
	 */
	static int screenWidth, screenHeight;
	static boolean soundOn = true;
	/**
	 * The RecordStore that holds the game saved at the last turn end.
	 */
	static final String SAVE_NAME = "HerosSave";
	Battle battle;
	/**
	 * True while a started or loaded game has not ended.
	 */
	boolean playing;
	private HerosMIDlet midlet;
	private Font font;
	private Thread thread;

	GameCanvas(HerosMIDlet midlet) throws Exception
	{
		this.midlet = midlet;
		// Full screen is set before the size is read, so the width and height cover the whole
		// display.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getDefaultFont();
		battle = new Battle(font, this);
	}

	/**
	 * Starts the game thread, unless it runs already.
	 */
	void start()
	{
		playing = true;
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run()
	{
		// The loop stops once thread no longer points at this thread, for example after the left
		// soft key clears it. A later start then makes a new thread.
		while (thread == Thread.currentThread())
		{
			if (battle.runTurn(this))
			{
				thread = null;
				// playing goes false, so Continue reads the last save instead of resuming a
				// finished game.
				playing = false;
				midlet.showMenu();
				return;
			}
			pause(30);
		}
	}

	void redraw()
	{
		repaint();
		serviceRepaints();
	}

	void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
		}
	}

	/**
	 * Saves the game when the player ends a turn.
	 */
	void onEndTurn()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			battle.writeState(dos);
			dos.close();
			byte[] data = bos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(SAVE_NAME, true);
			// The store keeps one record. The first save adds it, which in a new store gets id 1,
			// and later saves overwrite it.
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Loads the game saved at the last turn end; false when there is none.
	 */
	boolean load()
	{
		try
		{
			// false means the store is not created, so a missing save throws and load returns
			// false.
			RecordStore rs = RecordStore.openRecordStore(SAVE_NAME, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			battle.readState(new DataInputStream(new ByteArrayInputStream(data)));
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	protected void paint(Graphics g)
	{
		g.setFont(font);
		battle.paintScreen(g);
	}

	protected void keyPressed(int keyCode)
	{
		// The left soft key leaves the map for the main menu; the game waits there.
		if (keyCode == -6 && !battle.isBusy())
		{
			thread = null;
			midlet.showMenu();
			return;
		}
		battle.pressKey(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		battle.releaseKey();
	}

	static void drawText(String text, int x, int y, Graphics g, int color, int outline)
	{
		if (outline != 0)
		{
			g.setColor(outline);
			g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills a translucent ARGB panel, then draws a 1 px border unless border is 0.
	 */
	static void fillPanel(Graphics g, int x, int y, int w, int h, int argb, int border)
	{
		if (w > 0 && h > 0)
		{
			// A new array of w * h ints is made on every call.
			int[] rgb = new int[w * h];
			for (int i = 0; i < rgb.length; i++)
			{
				rgb[i] = argb;
			}
			// processAlpha is true, so the alpha byte of argb blends with what is beneath.
			g.drawRGB(rgb, 0, w, x, y, w, h, true);
		}
		if (border != 0)
		{
			g.setColor(border);
			// The width and height less one keep the border inside the filled area.
			g.drawRect(x, y, w - 1, h - 1);
		}
	}
}
