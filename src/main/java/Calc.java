/*
 * Static helpers for a MIDP kart racer: integer square roots, throttled vibration, loading sprite
 * sheets by file index, parsing track layers into Track and RaceGame, and reading UTF-16 language
 * text. The file indices pick both a file name in resourceFileNames and an id list in
 * tileIdsPerSet, and loadTileSet fills tileSets, which holds only the set loaded last. Layer
 * parsing needs Track's sizes from readHeader first, and currentGridIndex carries loadGrids from
 * one outline to the next. init must load the language before the outlines.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;

public final class Calc
{
	/**
	 * Frame number of the last vibration; since it starts at 0, nothing vibrates before frame 9.
	 */
	private static int lastVibrateTime = 0;

	/**
	 * Digit-by-digit integer root, one result bit per pass. The top trial bit is 2^30, so the
	 * floor root holds only for 0 to 2^32-1; a negative value returns 0 because no trial fits. For
	 * 16 the only fit is at bit 16, and two more halvings give 4.
	 */
	public static long integerSqrt(long value)
	{
		long math_sqrt = 0;
		long left = value;
		// Stepping by two bits keeps bit at an even power of four, matching one result bit per
		// pass.
		for (long bit = 1073741824L; bit != 0; bit >>= 2) {
			long trial = math_sqrt + bit;
			// math_sqrt holds the partial root shifted left by the bit position, so halving it
			// moves to the next position before the fitted bit is added.
			math_sqrt >>= 1;
			if (trial <= left) {
				left -= trial;
				math_sqrt += bit;
			}
		}

		return math_sqrt;
	}

	/**
	 * vibrate passes this to Display.getDisplay. Until it is set, every call fails inside the try
	 * and nothing vibrates.
	 */
	public static LEGORacers midlet = null;

	/**
	 * Newton steps run a fixed number of times with no early stop when the estimate settles.
	 */
	private static int sqrtIterations = 16;
	private static int sqrtPrecisionShift = 32;

	/**
	 * Newton iteration: each pass averages the estimate with the quotient, starting from half the
	 * value.
	 */
	public static long fixedSqrt(long value)
	{
		long sqrt = value >> 1;
		for (int iteration = 0; iteration < sqrtIterations; iteration++)
		{
			// Guards the division below; any value under 2 starts at 0 and returns 0 before
			// dividing.
			if (sqrt == 0)
				return 0;
			sqrt = (sqrt + ((value << (sqrtPrecisionShift << 1)) / sqrt)) >> 1;
		}

		return sqrt;
	}

	/**
	 * Asks the device to vibrate for ms milliseconds, at most once per nine frames, and does
	 * nothing when the vibra setting is 0.
	 */
	public static void vibrate(int ms)
	{
		if (Settings.getInt("vibra") == 0)
			return;

		try
		{
			// The time is stored only after a vibrate call that did not throw, so a failed call
			// does not start a new wait.
			if (RaceGame.frameCounter - lastVibrateTime > 8)
			{
				Display.getDisplay(midlet).vibrate(ms);
				lastVibrateTime = RaceGame.frameCounter;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * File indices 0 to 14: each one indexes both resourceFileNames and tileIdsPerSet, so all
	 * three orders must match.
	 */
	public static byte menuFileIndex = 0;
	public static byte pirateTilesIndex = 1;
	public static byte arcticTilesIndex = 2;
	public static byte constructionTilesIndex = 3;
	public static byte dinoTilesIndex = 4;
	public static byte spaceTilesIndex = 5;
	public static byte ingameFileIndex = 6;
	public static byte pirateKartIndex = 7;
	public static byte arcticKartIndex = 8;
	public static byte constructionKartIndex = 9;
	public static byte dinoKartIndex = 10;
	public static byte spaceKartIndex = 11;
	public static byte wheelsFileIndex = 12;
	public static byte trophyFileIndex = 13;
	public static byte buttonsFileIndex = 14;

	/**
	 * Each id is the slot its sheet takes in tileSets after loadTileSet. Ids in one set must be
	 * distinct and below the set's length, or a slot stays null or the store throws.
	 */
	public static byte pirateTileSpriteId0 = 0;
	public static byte pirateTileSpriteId1 = 1;
	public static byte pirateTileSpriteId2 = 2;

	public static byte arcticTileSpriteId0 = 0;
	public static byte arcticTileSpriteId1 = 1;
	public static byte arcticTileSpriteId2 = 2;

	public static byte constructionTileSpriteId0 = 0;
	public static byte constructionTileSpriteId1 = 1;

	public static byte dinoTileSpriteId0 = 0;
	public static byte dinoTileSpriteId1 = 1;
	public static byte dinoTileSpriteId2 = 2;
	public static byte dinoTileSpriteId3 = 3;

	public static byte spaceTileSpriteId0 = 0;
	public static byte spaceTileSpriteId1 = 1;

	public static byte studSpriteId = 0;
	public static byte shieldSpriteId = 1;
	public static byte flashSpriteId = 2;
	public static byte positionSpriteId = 3;
	public static byte smokeSpriteId = 4;
	public static byte oilSmokeSpriteId = 5;
	public static byte debrisSpriteId = 6;
	public static byte boostFlameSpriteId = 7;
	public static byte splashSpriteId = 8;
	public static byte mudSpriteId = 9;
	public static byte waterSpriteId = 10;
	public static byte explosionSpriteId = 11;
	public static byte shotSpriteId = 12;
	public static byte itemSpriteId = 13;
	public static byte magnetSpriteId = 14;
	public static byte finishLineSpriteId = 15;
	public static byte lapIconSpriteId = 16;

	public static byte borderSpriteId = 0;
	public static byte arrowSpriteId = 1;
	public static byte cornerSpriteId = 2;
	public static byte portraitSpriteId = 3;
	public static byte kartSpriteId = 4;
	public static byte trackIconSpriteId = 5;
	public static byte rankSpriteId = 6;

	/**
	 * Every kart file holds a single sheet, so each kart set uses slot 0.
	 */
	public static byte kartSprite0 = 0;
	public static byte kartSprite1 = 0;
	public static byte kartSprite2 = 0;
	public static byte kartSprite3 = 0;
	public static byte kartSprite4 = 0;

	public static byte frontLeftWheelSprite = 0;
	public static byte frontRightWheelSprite = 1;
	public static byte rearLeftWheelSprite = 2;
	public static byte rearRightWheelSprite = 3;

	public static byte trophySpriteId = 0;

	public static byte softKeySpriteId = 0;

	/**
	 * These arrays copy the byte values once, during class init. Changing an id field later does
	 * not change the arrays. The fields above must stay declared before these lines, because
	 * static init runs in textual order.
	 */
	public static int[] menuTileIds = new int[] { borderSpriteId, arrowSpriteId, cornerSpriteId, portraitSpriteId, kartSpriteId, trackIconSpriteId, rankSpriteId };
	public static int[] buttonsTileIds = new int[] { softKeySpriteId };
	public static int[] ingameTileIds = new int[] { studSpriteId, shieldSpriteId, flashSpriteId, positionSpriteId,
		smokeSpriteId, oilSmokeSpriteId, debrisSpriteId, boostFlameSpriteId,
		splashSpriteId, mudSpriteId, waterSpriteId, explosionSpriteId,
		shotSpriteId, itemSpriteId, magnetSpriteId, finishLineSpriteId, lapIconSpriteId };
	public static int[] pirateTileIds = new int[] { pirateTileSpriteId0, pirateTileSpriteId1, pirateTileSpriteId2 };
	public static int[] dinoTileIds = new int[] { dinoTileSpriteId0, dinoTileSpriteId1, dinoTileSpriteId2, dinoTileSpriteId3 };
	public static int[] constructionTileIds = new int[] { constructionTileSpriteId0, constructionTileSpriteId1 };
	public static int[] spaceTileIds = new int[] { spaceTileSpriteId0, spaceTileSpriteId1 };
	public static int[] arcticTileIds = new int[] { arcticTileSpriteId0, arcticTileSpriteId1, arcticTileSpriteId2 };
	public static int[] kart0TileIds = new int[] { kartSprite0 };
	public static int[] kart2TileIds = new int[] { kartSprite2 };
	public static int[] kart4TileIds = new int[] { kartSprite4 };
	public static int[] kart3TileIds = new int[] { kartSprite3 };
	public static int[] kart1TileIds = new int[] { kartSprite1 };
	public static int[] wheelTileIds = new int[] { frontLeftWheelSprite, frontRightWheelSprite, rearLeftWheelSprite, rearRightWheelSprite };
	public static int[] trophyTileIds = new int[] { trophySpriteId };

	/**
	 * Row n belongs to file index n: kart rows 7 to 11 follow the pirate, arctic, construction,
	 * dino and space kart indices.
	 */
	public static int[][] tileIdsPerSet = { menuTileIds, pirateTileIds, arcticTileIds, constructionTileIds, dinoTileIds, spaceTileIds, ingameTileIds,
		kart0TileIds, kart1TileIds, kart2TileIds, kart3TileIds, kart4TileIds, wheelTileIds, trophyTileIds, buttonsTileIds };

	/**
	 * As long as the sheets loaded behind a loading bar: the trophy file's row for the ending, and
	 * for a race the most theme sheets a track loads (the dino set) plus one kart body.
	 */
	public static int[] endResources = trophyTileIds;
	public static int[] raceResources = new int[5];

	/**
	 * Loads the texts of the stored language and the 15 track outlines for the track preview.
	 */
	public static void init()
	{
		// The stored setting indexes langCodes, so it must be a valid index there.
		RaceGame.language = (short) Settings.getInt("lang");
		loadLanguage("lan_" + RaceGame.langCodes[RaceGame.language] + ".txt");
		loadGrids();
	}

	public static Sprite[] tileSets;

	/**
	 * Returns a sprite from the set loaded last; each loadTileSet call replaces the whole array.
	 */
	public static Sprite getTileSet(int index)
	{
		return tileSets[index];
	}

	/**
	 * One name per file index, 0 to 14, filled by the static block below.
	 */
	private static String[] resourceFileNames = new String[0xf];

	static
	{
		resourceFileNames[arcticTilesIndex] = "arcticTiles.dat";
		resourceFileNames[pirateTilesIndex] = "pirateTiles.dat";
		resourceFileNames[dinoTilesIndex] = "dinoTiles.dat";
		resourceFileNames[constructionTilesIndex] = "constrTiles.dat";
		resourceFileNames[spaceTilesIndex] = "spaceTiles.dat";

		resourceFileNames[spaceKartIndex] = "space.s2";
		resourceFileNames[dinoKartIndex] = "dino.s2";
		resourceFileNames[constructionKartIndex] = "construction.s2";
		resourceFileNames[arcticKartIndex] = "arctic.s2";
		resourceFileNames[pirateKartIndex] = "pirate.s2";

		resourceFileNames[menuFileIndex] = "menu.dat";
		resourceFileNames[wheelsFileIndex] = "wheels.dat";
		resourceFileNames[ingameFileIndex] = "ingame.dat";
		resourceFileNames[trophyFileIndex] = "trophy.dat";
		resourceFileNames[buttonsFileIndex] = "buttons.dat";
	}

	/**
	 * Reads one sheet per id of the chosen set from that set's file, in id-list order, and
	 * advances the loading bar after each sheet.
	 */
	public static void loadTileSet(int index)
	{
		// The array is replaced before reading, so sprites from the previous set are dropped even
		// if this load fails.
		tileSets = new Sprite[tileIdsPerSet[index].length];
		DataInputStream is = openResource(resourceFileNames[index]);

		for (int i = 0; i < tileSets.length; i++)
		{
			try
			{
				// All sheets come from the same stream, so a sheet that fails halfway leaves the
				// stream wherever the read stopped for the next one.
				SpriteSheet ss = new SpriteSheet(is);
				Sprite sprite = new Sprite(ss);

				tileSets[tileIdsPerSet[index][i]] = sprite;
				// A loading screen only advances the bar; screen 35 also sleeps 5 ms per sheet.
				if (LEGORacers.loadingScreen != null)
				{
					LEGORacers.loadProgress++;
					LEGORacers.progressCanvas.showProgress();
				}
				else if (RaceGame.screenId == 35)
				{
					LEGORacers.loadProgress++;
					LEGORacers.progressCanvas.showProgress();

					try
					{
						Thread.sleep(5);
					}
					catch (Exception e) {}
				}
			}
			catch (Exception e)
			{
				// The slot of a failed sheet stays null and the loop goes on to the next one.
				System.out.println("ERROR during loading: " + e.getMessage());
			}
		}
		closeResource(is);

		System.gc();
	}

	public static DataInputStream openResource(String filename)
	{
		try
		{
			// The path is absolute, so lookup starts at the jar root of the loader that holds this
			// class. A missing file is not reported here; the failure shows up on the first read.
			InputStream cs = Calc.class.getResourceAsStream("/res/" + filename);
			return new DataInputStream(cs);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Any exception is ignored, so a null stream passes quietly.
	 */
	public static void closeResource(DataInputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (Exception e) {}
	}

	/**
	 * The header sets Track's size and returns a layer count; the last layer is not read. For a
	 * count of 5, layers 0 to 3 load.
	 */
	public static void loadLevels(DataInputStream input_stream)
	{
		int num_layers = readHeader(input_stream);

		for (int layer = 0; layer < num_layers-1; layer++)
			loadLayer(layer, input_stream);
	}

	/**
	 * Which outline loadGrids fills next; only loadGrids changes it, one step per outline.
	 */
	private static short currentGridIndex = 0;

	/**
	 * grids.dat has no header: it holds 15 layer-5 records in a row, one path per track index.
	 */
	public static void loadGrids()
	{
		DataInputStream input_stream = openResource("grids.dat");

		for (int i = 0; i < 15; i++)
		{
			loadLayer(5, input_stream);
			currentGridIndex++;
		}
		closeResource(input_stream);
	}

	/**
	 * A first short of 1 selects run-length tiles; any other value selects a point list. The
	 * second short counts cells or entries.
	 */
	private static void loadLayer(int layer, DataInputStream input_stream)
	{
		short first_short = readShortSafe(input_stream);
		boolean compression_enabled = first_short == 1;

		short map_width = readShortSafe(input_stream);

		if (compression_enabled)
			loadCompressedMapTiles(map_width, layer, input_stream);
		else
			loadUncompressedMapTiles(map_width, layer, compression_enabled, input_stream);
	}

	/**
	 * map_width is the total number of cells the runs cover, not a row width. Runs fill the map in
	 * row-major order.
	 */
	private static void loadCompressedMapTiles(int map_width, int layer, DataInputStream input_stream)
	{
		// Run-length encoded: each entry is a run length followed by the tile for that run
		int i = 0;
		while (i < map_width)
		{
			short num;
			short selected_tile_index;

			num = readShortSafe(input_stream);
			selected_tile_index = readShortSafe(input_stream);

			// A tile of -1 leaves the run's cells untouched but still advances i, so it skips
			// cells. A failed read also gives -1.
			if (selected_tile_index != -1)
			{
				for (int n = 0; n < num; n++)
				{
					// The linear index is split by column count; with 40 columns, index 85 gives
					// row 2, column 5.
					int srcrow = (i + n) / Track.mapColumns;
					int srccolumn = (i + n) % Track.mapColumns;

					// Tile codes are offset by '!' (33), so code 34 stores 1. tileMap must already
					// be sized by readHeader.
					if (layer == 0)
						Track.tileMap[srcrow * Track.mapColumns + srccolumn] = selected_tile_index - '!';
					else if (layer == 3 || layer == 2 || layer == 1)
					{
						if (layer == 2)
						{
							Track.setLayer2Tile(selected_tile_index, srccolumn, srcrow);

							// Tile 0x56 in layer 2 also records its column and row in
							// markerPosition.
							if (selected_tile_index == 0x56)
							{
								Track.markerPosition[0] = srccolumn;
								Track.markerPosition[1] = srcrow;
							}
						}

						if (layer == 1)
						{
							// Tile 0 in layer 1 is not passed on.
							if (selected_tile_index != 0)
								Track.setLayer1Tile(selected_tile_index, srccolumn, srcrow);
						}

						// Whatever the tile value, layer-3 tiles go on with the last argument
						// true.
						if (layer == 3)
						{
							if (selected_tile_index == 0xc || selected_tile_index == 0x10 || selected_tile_index == 0x12 || selected_tile_index == 0x11 || selected_tile_index == 0xf)
							{
								Track.setLayer3Tile(selected_tile_index, srccolumn, srcrow, true);
							}
							else if (selected_tile_index == 0xb8)
							{
								Track.setLayer3Tile(selected_tile_index, srccolumn, srcrow, true);
							}
							else
								Track.setLayer3Tile(selected_tile_index, srccolumn, srcrow, true);
						}
					}
				}
			}

			i += num;
		}
	}

	/**
	 * Reads map_width entries of a key and one or two points. Layer 4 stores them by key-64; layer
	 * 5 stores them as point pairs for the current outline.
	 */
	private static void loadUncompressedMapTiles(int map_width, int layer, boolean compression_enabled, DataInputStream input_stream)
	{
		if (layer == 4)
			Track.layer4Entries = new int[map_width][4];

		if (layer == 5)
			RaceGame.trackPaths[currentGridIndex] = new short[map_width * 2][2];

		for (int i = 0; i < map_width; i++)
		{
			int key = 0;
			int y2 = 0;
			int y1 = 0;

			int x1 = 0;
			int x2 = 0;

			key = readShortSafe(input_stream);

			x1 = readShortSafe(input_stream);
			y1 = readShortSafe(input_stream);

			// -128 marks an entry that carries a second point
			boolean has_second_point = false;

			// When the first coordinate is -128, the real x1 was read into y1, and y1, x2 and y2
			// follow.
			if (x1 == -128)
				has_second_point = true;

			if (has_second_point)
			{
				x1 = y1;
				y1 = readShortSafe(input_stream);
			}

			if (has_second_point)
			{
				x2 = readShortSafe(input_stream);
				y2 = readShortSafe(input_stream);

				if (compression_enabled)
				{
					x2 *= Track.tileWidth;
					y2 *= Track.tileHeight;
				}
			}

			if (layer == 4)
			{
				// Keys must run from 64 up to 64 + map_width - 1, or the row index falls outside
				// the array.
				Track.layer4Entries[key-64][0] = x1;
				Track.layer4Entries[key-64][1] = y1;
				Track.layer4Entries[key-64][2] = x2;
				Track.layer4Entries[key-64][3] = y2;
			}

			if (layer == 5)
			{
				// Key k fills points 2(k-91) and 2(k-91)+1, so key 93 writes slots 4 and 5.
				RaceGame.trackPaths[currentGridIndex][(key-91) * 2][0] = (short)(x1);
				RaceGame.trackPaths[currentGridIndex][(key-91) * 2][1] = (short)(y1);
				RaceGame.trackPaths[currentGridIndex][(key-91) * 2 + 1][0] = (short)(x2);
				RaceGame.trackPaths[currentGridIndex][(key-91) * 2 + 1][1] = (short)(y2);

				// trackBounds holds min x, min y, max x, max y, and is only widened here, so it
				// must start at its limits. Entries without a second point still compare their
				// zero x2 and y2.
				if (x1 < RaceGame.trackBounds[currentGridIndex][0])
					RaceGame.trackBounds[currentGridIndex][0] = (short)x1;
				if (x2 < RaceGame.trackBounds[currentGridIndex][0])
					RaceGame.trackBounds[currentGridIndex][0] = (short)x2;
				if (y1 < RaceGame.trackBounds[currentGridIndex][1])
					RaceGame.trackBounds[currentGridIndex][1] = (short)y1;
				if (y2 < RaceGame.trackBounds[currentGridIndex][1])
					RaceGame.trackBounds[currentGridIndex][1] = (short)y2;

				if (x1 > RaceGame.trackBounds[currentGridIndex][2])
					RaceGame.trackBounds[currentGridIndex][2] = (short)x1;
				if (x2 > RaceGame.trackBounds[currentGridIndex][2])
					RaceGame.trackBounds[currentGridIndex][2] = (short)x2;
				if (y1 > RaceGame.trackBounds[currentGridIndex][3])
					RaceGame.trackBounds[currentGridIndex][3] = (short)y1;
				if (y2 > RaceGame.trackBounds[currentGridIndex][3])
					RaceGame.trackBounds[currentGridIndex][3] = (short)y2;
			}
		}
	}

	/**
	 * Skips two shorts, then sets tile size and map size and allocates tileMap, then returns the
	 * layer count.
	 */
	private static int readHeader(DataInputStream input_stream)
	{
		readShortSafe(input_stream);
		readShortSafe(input_stream);

		Track.tileWidth = readShortSafe(input_stream);
		Track.tileHeight = readShortSafe(input_stream);

		Track.mapColumns = readShortSafe(input_stream);
		Track.mapRows = readShortSafe(input_stream);

		// Layer 0 writes into this array, so the header must be read before any layers.
		Track.tileMap = new int[Track.mapRows * Track.mapColumns];

		return readShortSafe(input_stream);
	}

	/**
	 * Reads a big-endian signed short.
	 */
	private static short readShortSafe(DataInputStream input_stream)
	{
		try
		{
			return input_stream.readShort();
		}
		catch (Exception e)
		{
			// Any read failure, including end of stream, returns -1, the same value as a stored
			// -1.
			return -1;
		}
	}

	/**
	 * Fills languageStrings from a UTF-16 little-endian file, one entry per line. Entries past 99
	 * are ignored.
	 */
	public static void loadLanguage(String resource)
	{
		DataInputStream res = openResource(resource);
		try
		{
			// Read big-endian, 0xfffe is the little-endian byte order mark.
			int fileMagic = res.readUnsignedShort();
			if (fileMagic != 0xfffe)
				throw new IOException("Invalid language file");

			String[] sTbl = languageStrings;

			boolean foundEnd = false;
			boolean foundSlash = false;
			StringBuffer cur = new StringBuffer();
			for (int si = 0; si < sTbl.length; si++)
			{
				// After end of file the last partial text is stored, then the next entry stops the
				// load; the entries after it keep their old values.
				if (foundEnd)
					throw new IOException("Language file too short");

				try
				{
					while (true)
					{
						// Low byte first: bytes 0x41 0x00 give 'A'.
						int codeunit = res.readUnsignedByte() + (res.readUnsignedByte() << 8);
						char c = (char) codeunit;

						// After a backslash, only 'n' adds a line break; any other char is
						// dropped. A backslash right before the line feed swallows it, so the text
						// goes on in the same entry.
						if (foundSlash)
						{
							foundSlash = false;
							if (c == 'n')
								cur.append('\n');
						}
						else
						{
							if (c == '\n') // New string
								break;

							// Control chars such as '\r' are dropped, so CRLF line ends work like
							// LF.
							if (c < (char) 0x20)
								continue;
							if (c == '\\')
							{
								foundSlash = true;
								continue;
							}

							cur.append(c);
						}
					}
				}
				catch (EOFException e)
				{
					foundEnd = true;
				}

				sTbl[si] = cur.toString();
				cur.setLength(0);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		closeResource(res);
	}

	/**
	 * Final only fixes the array; each loadLanguage call overwrites its entries in place.
	 */
	public final static String[] languageStrings = new String[99];

	// One period of sine in one-degree steps, scaled to 255
	public static short[] sineTable = new short[]
	{
		0,4,8,13,17,22,26,31,35,39,44,48,53,57,61,65,70,74,78,83,87,91,95,99,
		103,107,111,115,119,123,127,131,135,138,142,146,149,153,156,160,163,
		167,170,173,177,180,183,186,189,192,195,198,200,203,206,208,211,213,
		216,218,220,223,225,227,229,231,232,234,236,238,239,241,242,243,245,
		246,247,248,249,250,251,251,252,253,253,254,254,254,254,254,255,254,
		254,254,254,254,253,253,252,251,251,250,249,248,247,246,245,243,242,
		241,239,238,236,234,232,231,229,227,225,223,220,218,216,213,211,208,
		206,203,200,198,195,192,189,186,183,180,177,173,170,167,163,160,156,
		153,149,146,142,138,135,131,127,123,119,115,111,107,103,99,95,91,87,
		83,78,74,70,65,61,57,53,48,44,39,35,31,26,22,17,13,8,4,0,-4,-8,-13,-17,
		-22,-26,-31,-35,-39,-44,-48,-53,-57,-61,-65,-70,-74,-78,-83,-87,-91,-95,
		-99,-103,-107,-111,-115,-119,-123,-127,-131,-135,-138,-142,-146,-149,
		-153,-156,-160,-163,-167,-170,-173,-177,-180,-183,-186,-189,-192,-195,
		-198,-200,-203,-206,-208,-211,-213,-216,-218,-220,-223,-225,-227,-229,
		-231,-232,-234,-236,-238,-239,-241,-242,-243,-245,-246,-247,-248,-249,
		-250,-251,-251,-252,-253,-253,-254,-254,-254,-254,-254,-255,-254,-254,
		-254,-254,-254,-253,-253,-252,-251,-251,-250,-249,-248,-247,-246,-245,
		-243,-242,-241,-239,-238,-236,-234,-232,-231,-229,-227,-225,-223,-220,
		-218,-216,-213,-211,-208,-206,-203,-200,-198,-195,-192,-189,-186,-183,
		-180,-177,-173,-170,-167,-163,-160,-156,-153,-149,-146,-142,-138,-135,
		-131,-127,-123,-119,-115,-111,-107,-103,-99,-95,-91,-87,-83,-78,-74,-70,
		-65,-61,-57,-53,-48,-44,-39,-35,-31,-26,-22,-17,-13,-8,-4
	};
}
