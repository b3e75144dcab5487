import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound player, switched by the "sound" setting. Sound 0 is the looping menu music; the
 * others are effects that restart on each call. A sound that fails to load or play stays silent.
 */
public final class Vibrator
{
	private static Player[] players = new Player[9];

	public static void play(int sound)
	{
		if (Settings.getInt("sound") == 0)
			return;

		try
		{
			// Each sound's player is built on first use and reused afterwards.
			if (players[sound] == null)
			{
				players[sound] = Manager.createPlayer(Calc.openResource("sound" + sound + ".wav"), "audio/x-wav");
				players[sound].realize();
				if (sound == 0)
					players[sound].setLoopCount(-1);
			}

			// Music already playing keeps going; an effect already playing restarts from the
			// beginning.
			if (players[sound].getState() == Player.STARTED)
			{
				if (sound == 0)
					return;
				players[sound].stop();
			}
			players[sound].setMediaTime(0);
			players[sound].start();
		}
		catch (Exception e)
		{
		}
	}

	public static void stop()
	{
		for (int i = 0; i < players.length; i++)
		{
			try
			{
				if (players[i] != null)
					players[i].stop();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static void shutdown()
	{
		stop();
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null)
				players[i].close();
			// Slots are emptied so a later play builds new players.
			players[i] = null;
		}
	}
}
