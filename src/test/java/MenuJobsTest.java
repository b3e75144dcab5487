/*
 * Runs its tests in name order against one game started once, so each test picks up the state the
 * one before leaves, above all the main menu (screen 50), the settings and the loaded language.
 * They cover loading, the menu strip, options and their saving, the help, about and high score
 * screens, the quick race selection screens, the career entry, and then Settings, HighScores and
 * language files called directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs, played from the start through the canvas in one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameDriver
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		// start returns at once when LEGORacers.game is already set, so the game starts only once
		// per JVM.
		start("");
	}

	@Test(timeout = 60000)
	public void a_startLoadsEverySheetAndShowsTheMainMenu() throws Exception
	{
		assertEquals(LEGORacers.loadTotal, LEGORacers.loadProgress);
		assertTrue(LEGORacers.loadTotal > 30);
		assertArrayEquals(new int[] { 0, 11, 2, 13, 1, 3, 6 }, (int[]) get(RaceGame.class, "menuItems"));
		assertEquals("Career", RaceGame.labels[0]);
		assertEquals("Exit", RaceGame.labels[6]);
		assertTrue(RaceGame.softKeySprite != null && Track.studSprite != null);

		SpriteSheet whole = new SpriteSheet(Calc.class.getResourceAsStream("/res/menu.dat"));
		// This stream hands SpriteSheet at most 7 bytes per bulk read, so the equal frame counts
		// and widths show the parser copes with short reads.
		SpriteSheet pieces = new SpriteSheet(new FilterInputStream(Calc.class.getResourceAsStream("/res/menu.dat"))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 7));
			}
		});
		assertEquals(whole.frameCount, pieces.frameCount);
		for (int i = 0; i < whole.frameCount; i++)
			assertEquals(whole.images[i].getWidth(), pieces.images[i].getWidth());
	}

	@Test
	public void b_mainMenuStripWrapsAtBothEnds() throws Exception
	{
		// The main menu holds seven items, so LEFT from index 0 wraps to 6 and RIGHT from 6 wraps
		// back to 0.
		assertEquals(0, RaceGame.selectedItem);
		press(LEFT);
		assertEquals(6, RaceGame.selectedItem);
		press(RIGHT);
		assertEquals(0, RaceGame.selectedItem);
		press(RIGHT, 3);
		assertEquals(3, RaceGame.selectedItem);
		press(LEFT, 3);
		assertEquals(0, RaceGame.selectedItem);
		// Twenty frames give the animated strip time to reach its target scroll.
		frames(20);
		assertEquals(get(RaceGame.class, "targetScroll"), get(RaceGame.class, "scroll"));
	}

	@Test
	public void c_optionsToggleAndSwitchLanguageThenSave() throws Exception
	{
		openMenuItem(2);
		assertEquals(4, RaceGame.screenId);
		press(RIGHT);
		assertEquals(0, Settings.getInt("sound"));
		press(DOWN);
		press(LEFT);
		assertEquals(0, Settings.getInt("vibra"));
		press(DOWN);
		// Starting from English, six RIGHT presses on the language row cycle through six
		// languages, each with a different string 43, and the sixth comes back to English "Sound".
		String[] seen = new String[6];
		for (int i = 0; i < 6; i++)
		{
			press(RIGHT);
			seen[i] = Calc.languageStrings[43];
		}
		assertEquals(0, RaceGame.language);
		assertEquals("Sound", seen[5]);
		for (int i = 0; i < 5; i++)
			for (int j = i + 1; j < 6; j++)
				assertFalse(seen[i] + " twice", seen[i].equals(seen[j]));
		// Three more presses select language 3, which also renames the main menu labels.
		press(RIGHT, 3);
		assertEquals("Opzioni", RaceGame.labels[2]);
		press(BACK);
		assertEquals(50, RaceGame.screenId);

		// Leaving options has already written these values, as read straight from the record
		// store.
		assertEquals(0, storedInt("sound"));
		assertEquals(0, storedInt("vibra"));
		assertEquals(3, storedInt("lang"));

		// DOWN 2 reaches the language row and LEFT 3 steps it from 3 back to 0; UP 2 and LEFT turn
		// sound back to 1, then DOWN and LEFT toggle vibration again, so later tests run in
		// English.
		openMenuItem(2);
		press(DOWN, 2);
		press(LEFT, 3);
		press(UP, 2);
		press(LEFT);
		press(DOWN);
		press(LEFT);
		press(BACK);
		assertEquals(0, RaceGame.language);
		assertEquals(1, storedInt("sound"));
	}

	/** Reads a value as the next start would: from the record store itself. */
	static int storedInt(String name) throws Exception
	{
		// Passing false opens the existing "settings" store without creating it.
		RecordStore store = RecordStore.openRecordStore("settings", false);
		try
		{
			// Record IDs run from 1 up to one below getNextRecordID(); each record holds a UTF
			// name followed by an int.
			for (int id = 1; id < store.getNextRecordID(); id++)
			{
				java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(id)));
				if (in.readUTF().equals(name))
					return in.readInt();
			}
		}
		finally
		{
			store.closeRecordStore();
		}
		throw new AssertionError(name + " not stored");
	}

	@Test
	public void d_helpScrollsItsTextWithImages() throws Exception
	{
		openMenuItem(1);
		assertEquals(1, RaceGame.screenId);
		int totalLines = ((Integer) get(RaceGame.class, "totalLines")).intValue();
		// The text is taller than the visible bounds, so it must scroll.
		assertTrue(totalLines > ((int[]) get(RaceGame.class, "textBounds"))[3]);
		assertTrue(Calc.languageStrings[10].indexOf("<IMG=\"7\"") >= 0);
		// Three DOWN presses reach offset 18, and four UP presses stop at 0 rather than going
		// below it.
		press(DOWN, 3);
		assertEquals(18, ((Integer) get(RaceGame.class, "tabOffset")).intValue());
		press(UP, 4);
		assertEquals(0, ((Integer) get(RaceGame.class, "tabOffset")).intValue());
		press(BACK);
		assertEquals(50, RaceGame.screenId);
	}

	@Test
	public void e_aboutShowsTheJarVersion() throws Exception
	{
		openMenuItem(3);
		assertEquals(3, RaceGame.screenId);
		assertEquals("1.0.0", get(RaceGame.class, "appVersion"));
		assertTrue(Calc.languageStrings[6].endsWith("Version "));
		press(BACK);
		assertEquals(50, RaceGame.screenId);
	}

	@Test
	public void f_highScoresListTenEntriesAndScroll() throws Exception
	{
		openMenuItem(13);
		assertEquals(5, RaceGame.screenId);
		frames(2);
		press(DOWN);
		assertEquals(6, ((Integer) get(RaceGame.class, "tabOffset")).intValue());
		press(UP);
		assertEquals(0, ((Integer) get(RaceGame.class, "tabOffset")).intValue());
		press(BACK);
		assertEquals(50, RaceGame.screenId);
	}

	@Test
	public void g_quickRaceGoesThroughDifficultyKartAndTrackSelect() throws Exception
	{
		openMenuItem(11);
		assertEquals(34, RaceGame.screenId);
		press(DOWN, 2);
		press(SELECT);
		// The third difficulty row, reached by DOWN 2, sets Kart.difficulty to 10.
		assertEquals(10, Kart.difficulty);
		assertEquals(31, RaceGame.screenId);
		frames(30);
		press(RIGHT, 2);
		press(SELECT);
		assertEquals(30, RaceGame.screenId);
		assertEquals(2, Track.player.model);
		assertEquals(4, Track.player.position);
		press(LEFT);
		// LEFT from track 0 wraps to the last track, 14.
		assertEquals(14, RaceGame.selectedTrack);
		frames(25);
		press(BACK);
		press(SELECT);
		frames(2);
		assertEquals(RaceGame.trackPaths[14].length, ((int[]) get(RaceGame.class, "map_x")).length);
		// RIGHT 2 from track 14 wraps past 0 to 1, which is locked while "ul" is 0, so SELECT
		// leaves the track screen showing.
		press(RIGHT, 2);
		assertEquals(1, RaceGame.selectedTrack);
		frames(25);
		assertTrue(((Boolean) get(RaceGame.class, "trackLocked")).booleanValue());
		press(SELECT);
		assertEquals(30, RaceGame.screenId);
		press(LEFT);
		frames(25);
		assertFalse(((Boolean) get(RaceGame.class, "trackLocked")).booleanValue());
		assertEquals(RaceGame.trackPaths[0].length, ((int[]) get(RaceGame.class, "map_x")).length);
		press(BACK);
		press(BACK);
		press(BACK);
		assertEquals(50, RaceGame.screenId);
	}

	@Test
	public void h_careerOffersContinueOnlyWithASavedGame() throws Exception
	{
		openMenuItem(0);
		assertEquals(31, RaceGame.screenId);
		press(BACK);
		assertEquals(50, RaceGame.screenId);

		// With "sg" set and a saved game present, Career opens screen 40 instead of going straight
		// to screen 31; DOWN and SELECT pick the entry that asks for confirmation before going to
		// screen 31.
		Settings.setInt("sg", 1);
		Settings.setBytes("sgv", new byte[21]);
		openMenuItem(0);
		assertEquals(40, RaceGame.screenId);
		press(DOWN);
		press(SELECT);
		assertTrue(RaceGame.dialogOpen);
		press(SELECT);
		assertEquals(31, RaceGame.screenId);
		press(BACK);
		assertEquals(40, RaceGame.screenId);
		press(BACK);
		assertEquals(50, RaceGame.screenId);
		// Clearing "sg" again lets the next test expect no saved career.
		Settings.setInt("sg", -1);
	}

	@Test
	public void i_settingsStartWithNoSavedCareerAndPersistEachName() throws Exception
	{
		assertEquals(-1, Settings.getInt("sg"));
		assertEquals(0, Settings.getInt("ul"));
		Settings.setInt("ul", 7);
		Settings.setBytes("sgv", new byte[] { 1, 2, 3 });
		// saveAll writes every name, and save writes just one, which storedInt then reads back
		// with its new value.
		Settings.saveAll();
		assertEquals(7, storedInt("ul"));
		Settings.setInt("ul", 0);
		Settings.save("ul");
		assertEquals(0, storedInt("ul"));
		assertEquals(3, Settings.getBytes("sgv")[2]);
	}

	@Test
	public void j_highScoresQualifyAddSaveAndLoad() throws Exception
	{
		assertTrue(HighScores.qualifies(10));
		assertFalse(HighScores.qualifies(9));
		// 75 lands at index 3 and pushes the old 70 down to index 4, leaving 20 in the last of the
		// ten slots; a second score of 20 then takes that last slot.
		HighScores.addScore("ZED", 75, 3);
		assertEquals("ZED", HighScores.names[3]);
		assertEquals("70", HighScores.scores[4]);
		assertEquals(3, HighScores.kartIcons[3]);
		assertEquals("20", HighScores.scores[9]);
		HighScores.addScore("TIE", 20, 1);
		assertEquals("TIE", HighScores.names[9]);
		assertTrue(LEGORacers.scoreStore.saveScores());

		// Blanking entry 3 in memory and constructing HighScores again reloads it, proving
		// saveScores wrote it.
		HighScores.names[3] = "";
		HighScores.scores[3] = "0";
		HighScores.kartIcons[3] = 0;
		new HighScores();
		assertEquals("ZED", HighScores.names[3]);
		assertEquals("75", HighScores.scores[3]);
		assertEquals(3, HighScores.kartIcons[3]);
	}

	@Test
	public void k_languageFileLoadsAllNinetyNineStrings() throws Exception
	{
		Calc.loadLanguage("lan_cz.txt");
		assertEquals("\u010ce\u0161tina", Calc.languageStrings[76]);
		assertEquals("English", Calc.languageStrings[71]);
		assertTrue(Calc.languageStrings[98].length() > 0);
		assertTrue(Calc.languageStrings[6].indexOf('\n') > 0);
		// Reloading English keeps the strings later tests compare against.
		Calc.loadLanguage("lan_en.txt");
		assertEquals("Quit the race?", Calc.languageStrings[98]);
	}
}
