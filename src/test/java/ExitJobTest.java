/*
 * Opens the Exit item of the main menu, checks that Back cancels its confirmation, then confirms
 * and checks the MIDlet stops running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Exit ends the game, so it runs in a JVM of its own.
 */
public class ExitJobTest extends GameDriver
{
	@Test
	public void exitAsksThenShowsTheExitScreenAndEndsTheMidlet() throws Exception
	{
		start("");
		openMenuItem(6);
		assertEquals(41, RaceGame.screenId);
		assertTrue(RaceGame.dialogOpen);
		press(BACK);
		assertEquals(50, RaceGame.screenId);
		assertFalse(RaceGame.dialogOpen);

		openMenuItem(6);
		press(SELECT);
		assertEquals(42, RaceGame.screenId);
		long shown = System.currentTimeMillis();
		waitFor("the MIDlet to end", new Condition()
		{
			public boolean holds()
			{
				return !LEGORacers.game.running;
			}
		});
		long waited = System.currentTimeMillis() - shown;
		// The exit screen must stay up roughly three seconds before the game stops; the upper
		// bound leaves room for emulator scheduling.
		assertTrue("ended after " + waited + " ms", waited >= 2900 && waited < 6000);
	}
}
