/*
 * Starts the game from its main menu. The first startApp builds the game canvas and an implicit
 * List whose entries follow the order of the index constants; later starts reuse both.
 * commandAction can start a new game, resume the game in memory, load the last save, toggle sound
 * or exit. play hands the display to the canvas, and the canvas calls showMenu to come back.
 */
package Heros;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class HerosMIDlet extends MIDlet implements CommandListener
{
	/**
	 * commandAction switches on the selected index, so the items array must list its entries in
	 * this order; SOUND is also the index that gets relabelled.
	 */
	static final int NEW_GAME = 0, CONTINUE = 1, SOUND = 2, EXIT = 3;
	private GameCanvas canvas;
	private List menu;

	protected void startApp()
	{
		// A later startApp keeps the existing canvas and game in memory rather than building new
		// ones.
		if (canvas == null)
		{
			try
			{
				canvas = new GameCanvas(this);
			}
			catch (Exception ex)
			{
				// startApp as declared here throws no checked exception, so a failed canvas
				// construction is rethrown unchecked.
				throw new RuntimeException(ex.toString());
			}
			String[] items =
			{
				"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", soundLabel(), "\u9000\u51fa"
			};
			menu = new List("\u6c34\u6d52\u82f1\u96c4", List.IMPLICIT, items, null);
			menu.setCommandListener(this);
		}
		showMenu();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	void showMenu()
	{
		Display.getDisplay(this).setCurrent(menu);
	}

	private String soundLabel()
	{
		return GameCanvas.soundOn ? "\u58f0\u97f3:\u5f00" : "\u58f0\u97f3:\u5173";
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c != List.SELECT_COMMAND)
		{
			return;
		}
		switch (menu.getSelectedIndex())
		{
			case NEW_GAME:
				canvas.battle.startGame();
				play();
				break;
			case CONTINUE:
				// A game that is still playing resumes as it is, and the record store is read only
				// otherwise; load returns false when no save exists.
				if (canvas.playing || canvas.load())
				{
					play();
				}
				else
				{
					Alert alert = new Alert("\u7ee7\u7eed\u6e38\u620f", "\u6ca1\u6709\u5b58\u6863\u3002", null, AlertType.INFO);
					// This form of setCurrent shows the alert and then returns to the menu.
					Display.getDisplay(this).setCurrent(alert, menu);
				}
				break;
			case SOUND:
				GameCanvas.soundOn = !GameCanvas.soundOn;
				// The label is rebuilt from the flag just flipped, so the entry always shows the
				// current setting.
				menu.set(SOUND, soundLabel(), null);
				break;
			case EXIT:
				destroyApp(true);
				notifyDestroyed();
				break;
			default:
				break;
		}
	}

	private void play()
	{
		Display.getDisplay(this).setCurrent(canvas);
		// start sets playing, which lets a later CONTINUE resume without loading.
		canvas.start();
	}
}
