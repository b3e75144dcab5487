import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shop link item exists only when the JAD asks for it; confirming it opens the page and ends
 * the game, so this runs in a JVM of its own.
 */
public class BuyLinkJobTest extends GameDriver
{
	@Test
	public void buyLinkItemOpensTheShopPageAndEnds() throws Exception
	{
		// These two properties make item 16 appear in the menu and give the page it opens.
		start("HO-BuySetup: menu\nHO-URL-en-GB: http://localhost/shop\n");
		assertArrayEquals(new int[] { 0, 11, 2, 13, 1, 3, 16, 6 }, (int[]) get(RaceGame.class, "menuItems"));
		openMenuItem(16);
		assertEquals(43, RaceGame.screenId);
		assertTrue(RaceGame.dialogOpen);
		// Back closes the dialog and returns to the main menu, screen 50.
		press(BACK);
		assertEquals(50, RaceGame.screenId);

		openMenuItem(16);
		press(SELECT);
		assertEquals("http://localhost/shop", RaceGame.platformUrl);
		assertFalse(LEGORacers.game.running);
	}
}
