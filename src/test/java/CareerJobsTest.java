/*
 * Plays one career through the canvas in four tests that run in name order and share the game
 * started once by startGame, so each test begins on the screen and with the saved values the
 * previous one left. Races run with a shortened frame interval while drive plays them, then the
 * test waits for results screen 33. Checks read private fields through get and compare cached
 * Settings with stored records through MenuJobsTest.storedInt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career from the first race through the shop, saving and continuing, game over, name entry
 * and the ending, played through the canvas with one-lap races.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerJobsTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		start("");
		// Track.laps is static, so one lap holds for every race in all four tests.
		Track.laps = 1;
	}

	static void raceToResults() throws Exception
	{
		press(SELECT);
		waitForScreen(100);
		// A 3 ms frame interval hurries the race while drive runs; 15 is put back before the
		// results are awaited.
		RaceGame.frameIntervalMs = 3;
		drive();
		RaceGame.frameIntervalMs = 15;
		waitForScreen(33);
	}

	@Test
	public void a_podiumLeadsToTheShopAndTheNextTrackWithTheUpgrades() throws Exception
	{
		openMenuItem(0);
		assertEquals(31, RaceGame.screenId);
		frames(25);
		press(SELECT);
		assertEquals(30, RaceGame.screenId);
		assertEquals(RaceGame.trackOrder[0], RaceGame.selectedTrack);
		raceToResults();
		Kart player = Track.player;
		assertTrue(player.position < 4);
		// E.g. second place with 50 studs picked up pays (4 - 2) * 400 + 50 = 850, which studs and
		// score must both equal.
		int paid = (4 - player.position) * 400 + player.coins;
		assertEquals(paid, player.studs);
		assertEquals(paid, player.score);

		player.studs = 1500;
		int boosts = player.boosts;
		press(SELECT);
		assertEquals(32, RaceGame.screenId);
		press(RIGHT, 2);
		assertEquals(boosts + 2, player.boosts);
		assertEquals(1300, player.studs);
		// From 1500, two boosts leave 1300, so 100 each; three LEFT presses refund both and go no
		// lower.
		press(LEFT, 3);
		assertEquals(boosts, player.boosts);
		assertEquals(1500, player.studs);
		press(DOWN);
		// Two presses raise grip by just one level for 1000 studs; the 500 left buy neither more
		// grip nor any speed.
		press(RIGHT, 2);
		assertEquals(1, player.gripLevel);
		assertEquals(500, player.studs);
		press(DOWN);
		press(RIGHT);
		assertEquals(0, player.speedLevel);
		assertFalse(((Boolean) get(RaceGame.class, "canBuy")).booleanValue());

		player.studs = 100000;
		player.boosts = 98;
		player.speedLevel = 4;
		press(RIGHT, 2);
		assertEquals(5, player.speedLevel);
		press(UP, 2);
		press(RIGHT, 2);
		assertEquals(99, player.boosts);
		player.studs = 0;
		player.boosts = 1;
		player.speedLevel = 0;

		press(UP);
		assertEquals(3, ((Integer) get(LEGORacers.game, "selectedControl")).intValue());
		press(SELECT);
		assertTrue(RaceGame.dialogOpen);
		press(SELECT);
		assertEquals(30, RaceGame.screenId);
		assertEquals(1, RaceGame.currentLevel);
		assertEquals(RaceGame.trackOrder[1], RaceGame.selectedTrack);
		assertTrue(RaceGame.dialogOpen);
		press(SELECT);
		assertFalse(RaceGame.dialogOpen);
		// Confirming the next track's dialog saves the unlock value, the level in sg and the
		// career score in sgac.
		assertEquals(1, Settings.getInt("ul"));
		assertEquals(1, MenuJobsTest.storedInt("sg"));
		assertEquals(player.score, MenuJobsTest.storedInt("sgac"));

		press(SELECT);
		assertEquals(100, RaceGame.screenId);
		assertEquals(Kart.baseGrip - 2, player.grip);
		press(BACK);
		press(LEFT);
		press(SELECT);
		assertTrue(RaceGame.dialogOpen);
		press(SELECT);
		assertEquals(50, RaceGame.screenId);
	}

	@Test
	public void b_continueRestoresTheSavedCareerAndUnlocksQuickRaceTracks() throws Exception
	{
		Kart player = Track.player;
		int score = player.score;
		int model = player.model;
		byte[] saved = Settings.getBytes("sgv");
		// The saved career's last byte is the level to resume, 1 after the first race.
		assertEquals(1, saved[saved.length - 1]);

		// The live career is altered first so the checks below prove Continue reloads it from the
		// saved bytes.
		Track.reset();
		RaceGame.currentLevel = 0;
		player.model = (model + 1) % 5;
		openMenuItem(0);
		assertEquals(40, RaceGame.screenId);
		press(SELECT);
		assertEquals(30, RaceGame.screenId);
		assertEquals(1, RaceGame.currentLevel);
		assertEquals(model, player.model);
		assertEquals(1, player.gripLevel);
		assertEquals(1, player.boosts);
		assertEquals(score, player.score);
		assertEquals(saved[4], player.position);
		press(BACK);
		press(SELECT);
		assertEquals(50, RaceGame.screenId);

		openMenuItem(11);
		press(SELECT);
		frames(25);
		press(SELECT);
		press(LEFT, 3);
		assertEquals(12, RaceGame.selectedTrack);
		frames(25);
		// Three LEFT presses reach track 12, open at this point; six more reach a locked one.
		assertFalse(((Boolean) get(RaceGame.class, "trackLocked")).booleanValue());
		press(LEFT, 6);
		frames(25);
		assertTrue(((Boolean) get(RaceGame.class, "trackLocked")).booleanValue());
		press(BACK);
		press(BACK);
		press(BACK);
	}

	@Test
	public void c_quitDuringTheLastRaceUnlocksItThenWinningItShowsTheEnding() throws Exception
	{
		byte[] saved = Settings.getBytes("sgv");
		saved[saved.length - 1] = 14;
		Settings.setInt("ul", 14);
		openMenuItem(0);
		press(SELECT);
		assertEquals(14, RaceGame.currentLevel);
		press(SELECT);
		assertEquals(100, RaceGame.screenId);
		Settings.setInt("ul", 3);
		press(BACK);
		press(LEFT);
		press(SELECT);
		press(SELECT);
		assertEquals(50, RaceGame.screenId);
		// Quitting level 14's race raises the lowered unlock value back to 14, in the cache and in
		// the store.
		assertEquals(14, Settings.getInt("ul"));
		assertEquals(14, MenuJobsTest.storedInt("ul"));

		openMenuItem(0);
		press(SELECT);
		raceToResults();
		assertTrue(Track.player.position < 4);
		press(SELECT);
		assertEquals(39, RaceGame.screenId);
		assertEquals(-1, Settings.getInt("sg"));
		assertNotNull(get(RaceGame.class, "titleSprite"));
		int[] snow = (int[]) get(RaceGame.class, "particles");
		int y = snow[1];
		frames(3);
		assertTrue(y != snow[1]);
		press(SELECT);
		if (RaceGame.screenId == 38)
			typeName("");
	}

	/** Enters a name on the letter strip: select adds the centred letter, "del" and "end". */
	static void typeName(String name) throws Exception
	{
		int[] items = (int[]) get(RaceGame.class, "menuItems");
		for (int i = 0; i < name.length(); i++)
		{
			// letters is indexed by menu item minus 300; RIGHT turns the strip until the centred
			// letter matches.
			while (RaceGame.letters[items[RaceGame.selectedItem] - 300] != name.charAt(i))
				press(RIGHT);
			press(SELECT);
		}
		// Item 327 is end; 326 deletes the last letter.
		while (items[RaceGame.selectedItem] != 327)
			press(LEFT);
		press(SELECT);
	}

	@Test
	public void d_fourthPlaceEndsTheCareerAndTheNameGoesIntoTheTable() throws Exception
	{
		Settings.setInt("sg", -1);
		openMenuItem(0);
		frames(25);
		press(SELECT);
		press(SELECT);
		waitForScreen(100);
		// The career starts fresh with sg -1; setting 1 during the race lets the checks below show
		// that game over writes -1 back.
		Settings.setInt("sg", 1);
		RaceGame.frameIntervalMs = 3;
		// With the three computer karts already home, the player can only finish fourth.
		waitFor("the computer karts to finish", new Condition()
		{
			public boolean holds() throws Exception
			{
				Kart[] racers = (Kart[]) get(Track.class, "racers");
				return racers[0].finished && racers[1].finished && racers[2].finished;
			}
		});
		Track.player.score = 5000;
		drive();
		waitForScreen(33);
		assertEquals(4, Track.player.position);
		press(SELECT);
		assertEquals(36, RaceGame.screenId);
		assertEquals(-1, Settings.getInt("sg"));
		assertEquals(-1, MenuJobsTest.storedInt("sg"));

		press(SELECT);
		assertEquals(38, RaceGame.screenId);
		int[] items = (int[]) get(RaceGame.class, "menuItems");
		press(SELECT);
		press(SELECT);
		assertEquals("AA", get(RaceGame.class, "charsEntered"));
		while (items[RaceGame.selectedItem] != 326)
			press(LEFT);
		press(SELECT);
		assertEquals("A", get(RaceGame.class, "charsEntered"));
		press(RIGHT, 3);
		// Nine selects add only seven B's after the A, so a name holds at most eight characters.
		for (int i = 0; i < 9; i++)
			press(SELECT);
		assertEquals("ABBBBBBB", get(RaceGame.class, "charsEntered"));
		typeName("");
		assertEquals(50, RaceGame.screenId);
		assertEquals("ABBBBBBB", HighScores.names[0]);
		assertEquals("5000", HighScores.scores[0]);
		assertEquals(Track.player.model, HighScores.kartIcons[0]);

		// Blanking the cached name and building a new HighScores shows the entry is read back from
		// storage.
		HighScores.names[0] = "";
		new HighScores();
		assertEquals("ABBBBBBB", HighScores.names[0]);
	}
}
