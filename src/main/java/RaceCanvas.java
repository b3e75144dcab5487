import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Paints the loading screen while the game starts, then RaceGame; turns key presses into Keys.
 */
public final class RaceCanvas extends Canvas
{
	public void repaintNow()
	{
		repaint();
		// serviceRepaints waits for paint to finish, so the progress bar updates while this thread
		// keeps loading.
		serviceRepaints();
	}

	public void showProgress()
	{
		repaintNow();
	}

	protected void paint(Graphics g)
	{
		if (LEGORacers.loadingScreen != null)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (Splash.images[0] != null)
				g.drawImage(Splash.images[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			RaceGame.paintProgressBar(g, 35, getHeight() - 30, getWidth() - 70, 8, LEGORacers.loadProgress, LEGORacers.loadTotal, 0xDDDDDD, 0x202020);
		}
		else if (LEGORacers.game != null)
			LEGORacers.game.paint(g);
	}

	private int gameKey(int keyCode)
	{
		// The soft keys have no game action: the left one confirms, the right one is back.
		if (keyCode == -6)
			return 1;
		if (keyCode == -7)
			return 2;

		// getGameAction throws for a code that is no key; that key, like one with no action, maps
		// to 0.
		try
		{
			switch (getGameAction(keyCode))
			{
				case FIRE:
					return 1;
				case LEFT:
					return 3;
				case RIGHT:
					return 4;
				case UP:
					return 5;
				case DOWN:
					return 6;
			}
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	protected void keyPressed(int keyCode)
	{
		int key = gameKey(keyCode);
		// 0 means no game key, and the press is ignored.
		if (key != 0)
		{
			Keys.pressed[key] = true;
			Keys.held[key] = true;
		}
	}

	protected void keyReleased(int keyCode)
	{
		// An unmapped key clears slot 0, which no game key uses.
		Keys.held[gameKey(keyCode)] = false;
	}
}
