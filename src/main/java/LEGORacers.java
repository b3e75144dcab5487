import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the canvas with a loading bar while the sprites load and RaceGame is
 * built, then runs RaceGame's loop in its own thread and ends the MIDlet when the loop returns.
 */
public class LEGORacers extends MIDlet implements Runnable
{
	public static int screenWidth;
	public static int screenHeight;
	public static Random random = new Random();
	public static Font menuFont;
	public static Font titleFont;
	public static Font smallFont;
	public static RaceCanvas canvas;
	public static RaceCanvas progressCanvas;
	public static Splash loadingScreen;
	public static int loadProgress = 0;
	public static int loadTotal = 0;
	public static HighScores scoreStore;
	public static RaceGame game;
	private boolean started = false;

	protected void startApp()
	{
		// startApp runs again on every resume, so the loading thread must start only once.
		if (started)
			return;
		started = true;

		Calc.midlet = this;
		canvas = new RaceCanvas();
		canvas.setFullScreenMode(true);
		progressCanvas = canvas;
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	public void run()
	{
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Every sheet loaded below: soft keys, menu, in-race sprites, four kart bodies and wheels.
		loadTotal = Calc.tileIdsPerSet[Calc.buttonsFileIndex].length + Calc.tileIdsPerSet[Calc.menuFileIndex].length
			+ Calc.tileIdsPerSet[Calc.ingameFileIndex].length + 4 + Calc.tileIdsPerSet[Calc.wheelsFileIndex].length;
		// While loadingScreen is set, the canvas paints the splash and the progress bar instead of
		// the game.
		loadingScreen = new Splash();
		canvas.repaintNow();

		scoreStore = new HighScores();
		Calc.loadTileSet(Calc.buttonsFileIndex);
		RaceGame.softKeySprite = Calc.getTileSet(Calc.softKeySpriteId);
		game = new RaceGame();
		// Cleared only after game is assigned, so the canvas switches from the progress bar
		// straight to a fully built game.
		loadingScreen = null;

		// Blocks until the game loop ends; only then does the MIDlet exit.
		game.run();
		notifyDestroyed();
	}

	public static void showError(String message)
	{
		System.out.println("ERROR: " + message);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// Stops and closes every sound player still open.
		Vibrator.shutdown();
	}
}
