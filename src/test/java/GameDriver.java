import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM's class loader, and plays it
 * through the canvas's keys.
 */
class GameDriver
{
	static final int SELECT = Canvas.FIRE;
	static final int LEFT = Canvas.LEFT;
	static final int RIGHT = Canvas.RIGHT;
	static final int UP = Canvas.UP;
	static final int DOWN = Canvas.DOWN;
	static final int BACK = -100;

	/** Starts the game once per JVM with the manifest's properties plus extra JAD lines. */
	static void start(String extraProperties) throws Exception
	{
		if (LEGORacers.game != null)
			return;
		File jad = File.createTempFile("racers", ".jad");
		jad.deleteOnExit();
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/resources/META-INF/MANIFEST.MF")), "UTF-8");
		FileWriter out = new FileWriter(jad);
		out.write(manifest + extraProperties);
		out.close();
		final String[] args = { "--usesystemclassloader", "LEGORacers", "--propertiesjad", jad.getPath() };
		new Thread()
		{
			public void run()
			{
				org.microemu.app.Headless.main(args);
			}
		}.start();
		waitFor("the main menu", new Condition()
		{
			public boolean holds()
			{
				return LEGORacers.game != null && LEGORacers.game.running && RaceGame.screenId == 50;
			}
		});
		RaceGame.frameIntervalMs = 15;
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	static void frames(int count) throws Exception
	{
		final int target = RaceGame.frameCounter + count;
		waitFor(count + " frames", new Condition()
		{
			public boolean holds()
			{
				return RaceGame.frameCounter >= target || !LEGORacers.game.running;
			}
		});
	}

	/** Presses and releases a key at once, then waits for any screen change it starts to finish. */
	static void press(int action) throws Exception
	{
		RaceCanvas canvas = LEGORacers.canvas;
		int code = action == BACK ? -7 : canvas.getKeyCode(action);
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		settle();
	}

	static void press(int action, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
			press(action);
	}

	static void settle() throws Exception
	{
		frames(2);
		waitFor("the transition", new Condition()
		{
			public boolean holds()
			{
				return !RaceGame.transitioning || !LEGORacers.game.running;
			}
		});
		frames(2);
	}

	/** Opens the main menu item with this label index (RaceGame.labels). */
	static void openMenuItem(int label) throws Exception
	{
		for (int i = 0; ((int[]) get(RaceGame.class, "menuItems"))[RaceGame.selectedItem] != label; i++)
		{
			if (RaceGame.screenId != 50 || i > 8)
				throw new AssertionError("item " + label + " not in the main menu");
			press(RIGHT);
		}
		press(SELECT);
	}

	/** Starts a quick race on a track at the first difficulty, with every track unlocked. */
	static void startQuickRace(int track) throws Exception
	{
		Settings.setInt("ul", 14);
		openMenuItem(11);
		press(SELECT);
		frames(25);
		press(SELECT);
		while (RaceGame.selectedTrack != track)
			press(RIGHT);
		frames(25);
		press(SELECT);
		waitForScreen(100);
	}

	/** Waits until a screen shows and its transition has ended. */
	static void waitForScreen(final int screen) throws Exception
	{
		waitFor("screen " + screen, new Condition()
		{
			public boolean holds()
			{
				return RaceGame.screenId == screen && !RaceGame.transitioning;
			}
		});
	}

	/** Holds left or right toward the next checkpoint until the player finishes. */
	static void drive() throws Exception
	{
		RaceCanvas canvas = LEGORacers.canvas;
		int held = 0;
		int checkpointsPassed = -1;
		int since = 0;
		while (!Track.raceOver)
		{
			Kart kart = Track.player;
			if (kart.checkpointsPassed != checkpointsPassed)
			{
				checkpointsPassed = kart.checkpointsPassed;
				since = RaceGame.playTicks;
			}
			if (RaceGame.playTicks - since > 1000)
				throw new AssertionError("stuck at " + kart.x + "," + kart.y + " after checkpoint " + kart.checkpoint + " on track " + RaceGame.selectedTrack);
			short[] next = Track.waypoints[(kart.checkpoint + 1) % Track.waypoints.length];
			int wanted = (int) Math.toDegrees(Math.atan2(next[1] - kart.y, next[0] - kart.x));
			int turn = ((wanted - kart.angle) % 360 + 540) % 360 - 180;
			int key = turn < -6 ? canvas.getKeyCode(LEFT) : turn > 6 ? canvas.getKeyCode(RIGHT) : 0;
			if (key != held)
			{
				if (held != 0)
					canvas.keyReleased(held);
				if (key != 0)
					canvas.keyPressed(key);
				held = key;
			}
			Thread.sleep(2);
		}
		if (held != 0)
			canvas.keyReleased(held);
	}

	static Object get(Class type, String name) throws Exception
	{
		return field(type, name).get(null);
	}

	static Object get(Object owner, String name) throws Exception
	{
		return field(owner.getClass(), name).get(owner);
	}

	private static Field field(Class type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
