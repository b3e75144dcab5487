/*
 * Drives whole quick races with the canvas keys, then places the player on chosen map cells to
 * check pickups, items and surfaces, and uses the pause menu to leave races. The tests run in name
 * order in one game: the race started in c carries on through d and is quit in e, and g to i call
 * Track's rules directly on the last track loaded. Cell coordinates are pixels with 32-pixel
 * cells, and kart positions are set in 8-bit fixed point.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race jobs: quick races driven through the canvas's keys, pickups, surfaces, items and the
 * pause menu, then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		start("");
	}

	@Test
	public void a_quickRaceIsRacedToTheResults() throws Exception
	{
		startQuickRace(0);
		assertTrue(Track.raceLoaded);
		assertEquals(4, Track.player.position);
		assertEquals(17, Track.waypoints.length);
		// A shorter frame interval than the 15 ms start sets makes the driven race finish sooner.
		RaceGame.frameIntervalMs = 5;
		drive();
		assertTrue(Track.player.finished);
		assertEquals(Track.laps, Track.player.lap);
		waitForScreen(33);
		assertFalse(Track.raceLoaded);
		// Every rival must have passed a checkpoint, so the computer karts drove as well.
		for (int i = 0; i < 4; i++)
			if (Track.karts[i] != Track.player)
				assertTrue(Track.karts[i].checkpointsPassed > 0);
		assertEquals(0, Track.player.studs);
		press(SELECT);
		assertEquals(50, RaceGame.screenId);
	}

	@Test
	public void b_everyTrackLoadsAndCanBeFinished() throws Exception
	{
		// One lap per track keeps the loop short; the closing line restores three laps for later
		// tests.
		Track.laps = 1;
		for (int track = 0; track < 15; track++)
		{
			startQuickRace(track);
			// Tracks come in groups of three per sprite frame: tracks 0 to 2 use frame 0 and
			// tracks 12 to 14 use frame 4.
			assertEquals(track / 3, RaceGame.scoreSprite.frame);
			assertTrue(Track.waypoints.length >= 17);
			// The start cell's byte at shift 16 stays below 72, the value test i treats as a wall.
			assertTrue((Track.tileAt(Track.player.x, Track.player.y) >> 16 & 0xff) < 72);
			RaceGame.frameIntervalMs = 3;
			drive();
			waitForScreen(33);
			press(SELECT);
		}
		Track.laps = 3;
	}

	/** Finds a cell of the loaded track whose byte at shift holds value. */
	static int[] findCell(int shift, int value)
	{
		for (int i = 0; i < Track.tileMap.length; i++)
			if ((Track.tileMap[i] >>> shift & 0xff) == value)
				return new int[] { (i % Track.mapColumns << 5) + 16, (i / Track.mapColumns << 5) + 16 };
		throw new AssertionError("no cell with " + value);
	}

	/** Puts the player on the first cell holding a value, and waits for it to drive on. */
	static int[] driveOnto(int shift, int value) throws Exception
	{
		int[] cell = findCell(shift, value);
		// Zero speed keeps the kart on the cell, and shifting by 8 gives setPosition its 8-bit
		// fixed point; three frames let the game loop apply the cell.
		Track.player.speed = 0;
		Track.player.setPosition(cell[0] << 8, cell[1] << 8);
		frames(3);
		return cell;
	}

	@Test
	public void c_pickupsAreTakenAndVanish() throws Exception
	{
		startQuickRace(0);
		Kart player = Track.player;
		int coins = player.coins;
		int[] cell = driveOnto(24, 22);
		assertEquals(coins + 1, player.coins);
		// Taking a coin empties the cell's top byte.
		assertEquals(0, Track.tileAt(cell[0], cell[1]) >>> 24);

		driveOnto(24, 23);
		assertTrue(player.shielded);
		player.health = 50;
		driveOnto(24, 28);
		assertEquals(200, player.health);
		int boosts = player.boosts;
		driveOnto(24, 29);
		assertEquals(boosts + 1, player.boosts);
		driveOnto(24, 25);
		assertEquals(0, player.item);
		driveOnto(24, 24);
		// Top byte 24 grants an item that depends on the kart model: model 0 gets item 3 and model
		// 4 gets item 7.
		assertEquals(new int[] { 3, 4, 5, 6, 7 }[player.model], player.item);
	}

	@Test
	public void d_firedItemHitsTheKartAheadWhichCrashesAndRespawns() throws Exception
	{
		Kart player = Track.player;
		final Kart target = Track.karts[0] == player ? Track.karts[1] : Track.karts[0];
		player.item = 0;
		player.speed = 0;
		target.speed = 0;
		// Places the target a short way ahead along player.direction, scaled into the same fixed
		// point as fixedX.
		target.setPosition(player.fixedX + player.direction[0] * 256 * 2 / 5, player.fixedY + player.direction[1] * 256 * 2 / 5);
		press(SELECT);
		assertEquals(-1, player.item);
		waitFor("the hit", new Condition()
		{
			public boolean holds()
			{
				return target.crashed;
			}
		});
		assertTrue(target.health <= 0);
		assertEquals(0, target.hitBy[4]);
		// Worked out before the respawn, wrapping so that checkpoint 0 with 17 waypoints gives 16;
		// the kart must reappear within 40 pixels of that waypoint.
		int previous = (target.checkpoint - 1 + Track.waypoints.length) % Track.waypoints.length;
		waitFor("the respawn", new Condition()
		{
			public boolean holds()
			{
				return !target.crashed;
			}
		});
		assertEquals(200, target.health);
		assertTrue(Kart.length(target.x - Track.waypoints[previous][0], target.y - Track.waypoints[previous][1]) < 40);

		player.item = 1;
		player.setPosition(Track.waypoints[1][0] << 8, Track.waypoints[1][1] << 8);
		press(SELECT);
		int[] bomb = null;
		for (int[] shot : (int[][]) get(Track.class, "shots"))
			if (shot != null && shot[4] == 1)
				bomb = shot;
		// The new shot, marked 1 in slot 4, must move the way the player faces, meaning a positive
		// dot product of its velocity with player.direction.
		assertTrue(bomb[2] * player.direction[0] + bomb[3] * player.direction[1] > 0);
	}

	@Test
	public void e_pauseResumesOpensOptionsAndHelpAndQuits() throws Exception
	{
		press(BACK);
		assertTrue(RaceGame.paused);
		int ticks = RaceGame.playTicks;
		frames(5);
		// While paused, playTicks stays frozen across five frames.
		assertEquals(ticks, RaceGame.playTicks);
		assertArrayEquals(new int[] { 4, 2, 1, 5 }, (int[]) get(RaceGame.class, "menuItems"));
		press(SELECT);
		assertFalse(RaceGame.paused);

		press(BACK);
		press(RIGHT);
		press(SELECT);
		assertEquals(4, RaceGame.screenId);
		press(DOWN, 2);
		assertEquals(0, ((Integer) get(LEGORacers.game, "selectedControl")).intValue());
		press(BACK);
		assertEquals(100, RaceGame.screenId);
		assertTrue(RaceGame.paused);

		// The presses here and in quitRace assume the pause menu selects its first item each time
		// it opens: RIGHT 2 reaches Help, and LEFT wraps to the last item, which asks before
		// quitting.
		press(RIGHT, 2);
		press(SELECT);
		assertEquals(1, RaceGame.screenId);
		press(BACK);
		assertEquals(100, RaceGame.screenId);

		press(LEFT);
		press(SELECT);
		assertTrue(RaceGame.dialogOpen);
		press(BACK);
		assertFalse(RaceGame.dialogOpen);
		// The first SELECT reopens the quit dialog that Back closed, and the second confirms it.
		press(SELECT);
		press(SELECT);
		assertEquals(50, RaceGame.screenId);
		assertFalse(Track.raceLoaded);
	}

	@Test
	public void f_surfacesSkidSlowSinkDrownAndBoost() throws Exception
	{
		startQuickRace(0);
		Kart player = Track.player;
		assertEquals(0, Track.level);
		// On the level-0 track the water value starts sinking without drowning, while on track 1
		// (level 6) the same value drowns the kart, which respawns off the water.
		driveOnto(8, 134);
		assertTrue(player.sinkStart != -1);
		assertFalse(player.drowning);
		driveOnto(24, 16);
		assertTrue(RaceGame.playTicks - player.boostTime < 10);
		quitRace();

		startQuickRace(1);
		assertEquals(6, Track.level);
		driveOnto(24, 2);
		assertTrue(player.skidTime != -1);
		driveOnto(8, 134);
		assertTrue(player.drowning);
		waitFor("the respawn after drowning", new Condition()
		{
			public boolean holds()
			{
				return !Track.player.drowning && !Track.player.crashed && (Track.tileAt(Track.player.x, Track.player.y) >> 8 & 0xff) != 134;
			}
		});
		quitRace();

		startQuickRace(2);
		// Top byte 3 cuts a speed of 2000 below 1500 within two frames.
		player.speed = 2000;
		int[] cell = findCell(24, 3);
		player.setPosition(cell[0] << 8, cell[1] << 8);
		frames(2);
		assertTrue(player.speed < 1500);
		quitRace();
	}

	static void quitRace() throws Exception
	{
		press(BACK);
		press(LEFT);
		press(SELECT);
		press(SELECT);
		assertEquals(50, RaceGame.screenId);
	}

	@Test
	public void g_checkpointsInOrderCountLapsAndFinishOrder() throws Exception
	{
		Kart kart = new Kart(true, 1, 0);
		kart.checkpoint = 0;
		int n = Track.checkpoints.length;
		kart.x = Track.checkpoints[2][0];
		kart.y = Track.checkpoints[2][1];
		// Reaching checkpoint 2 while the kart is still at 0 is ignored, so checkpoints only count
		// in order.
		Track.passCheckpoint(kart);
		assertEquals(0, kart.checkpoint);
		for (int lap = 1; lap <= Track.laps; lap++)
		{
			for (int c = 1; c <= n; c++)
			{
				kart.x = Track.checkpoints[c % n][0];
				// The y value is the far edge of the span given by the checkpoint's third value,
				// still inside the gate; c % n makes checkpoint 0 close each lap.
				kart.y = Track.checkpoints[c % n][1] + Track.checkpoints[c % n][2] - 1;
				Track.passCheckpoint(kart);
				assertEquals(c % n, kart.checkpoint);
			}
			assertEquals(lap, kart.lap);
		}
		assertTrue(kart.finished);
		assertTrue(kart.finishOrder > 0);
		assertEquals(Track.laps * n, kart.checkpointsPassed);
	}

	@Test
	public void h_placesFollowFinishThenCheckpointsThenDistance() throws Exception
	{
		Kart[] karts = Track.karts;
		for (int i = 0; i < 4; i++)
		{
			karts[i].finishOrder = 0;
			karts[i].checkpoint = 3;
			karts[i].checkpointsPassed = 3;
			// Karts are tied apart from their x, 10 pixels apart from checkpoint 4, so among the
			// tied karts the one nearer the checkpoint must rank ahead.
			karts[i].x = Track.checkpoints[4][0] + 10 * i;
			karts[i].y = Track.checkpoints[4][1];
		}
		Kart first = karts[3];
		Kart second = karts[2];
		first.finishOrder = 1;
		second.checkpointsPassed = 4;
		// A finished kart outranks one with more checkpoints, which in turn outranks karts ranked
		// only by distance.
		Track.sortPlaces();
		assertEquals(first, Track.karts[0]);
		assertEquals(second, Track.karts[1]);
		assertTrue(Track.karts[2].x < Track.karts[3].x);
	}

	@Test
	public void i_tileAtPacksTheFourLayersAndWallsTheOutside() throws Exception
	{
		int[] wall = findCell(16, 72);
		assertEquals(72, Track.tileAt(wall[0], wall[1]) >> 16 & 0xff);
		int[] water = findCell(8, 134);
		// An offset of 15 pixels from the cell centre stays inside the same 32-pixel cell.
		assertEquals(134, Track.tileAt(water[0] - 15, water[1] + 15) >> 8 & 0xff);
		assertEquals(34, Track.tileAt(water[0], water[1]) & 0xff);
		// Points outside the map read as 0xff from bit 16 upward, that is, a wall.
		assertEquals(0xff, Track.tileAt(-1, 5) >> 16);
		assertEquals(0xff, Track.tileAt(5, Track.mapRows << 5) >> 16);
		int[] stud = findCell(24, 22);
		// clearTile takes cell indices, not pixels, and leaves only the base layer's 34.
		Track.clearTile(stud[0] >> 5, stud[1] >> 5);
		assertEquals(34, Track.tileAt(stud[0], stud[1]));
	}
}
