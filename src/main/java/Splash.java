import javax.microedition.lcdui.Image;

/**
 * The start screen's picture; RaceGame's exit screen shows it again.
 */
public final class Splash
{
	public static Image[] images = new Image[1];

	public Splash()
	{
		try
		{
			// On failure the image stays null and the canvas skips drawing it.
			images[0] = Image.createImage("/res/splash.png");
		}
		catch (Exception e)
		{
		}
	}
}
