import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race scene. The map is 32-pixel cells; each cell of tileMap packs four bytes: ground (0),
 * layer 1 (134 water), layer 2 (72 and up a wall, 64 a ramp, 0x56 the start marker) and the
 * surface (oil, mud, push strips, boost pads, pickups, 184 a magnet).
 */
public final class Track
{
	public static int laps = 3;
	public static Kart player;
	public static Kart[] karts;
	private static Kart[] racers;
	private static Kart[] drawOrder;
	public static Sprite studSprite;
	public static Sprite shieldSprite;
	public static Sprite flashSprite;
	public static Sprite positionSprite;
	private static Sprite[] sprites;
	public static short[][] waypoints;
	public static short[][] leftLane;
	public static short[][] rightLane;
	public static short[][] checkpoints;
	public static short[][] magnets;
	public static int[] startTile = new int[2];
	public static int[] markerPosition = new int[2];
	public static int[][] layer4Entries;
	public static int[] tileMap;
	public static int tileWidth = 32;
	public static int tileHeight = 32;
	public static int mapColumns;
	public static int mapRows;
	public static Sprite[] tileData;
	public static Image[] tileImages;
	public static Image skyImage;
	public static DataInputStream mapData;
	public static Hitbox view;
	public static int cameraX;
	public static int cameraY;
	public static int level;
	public static boolean raceOver = false;
	public static boolean raceLoaded = false;
	public static boolean resultsReady = false;
	private static int finishTick;
	private static int finishCount;
	private static int[][] shots = new int[16][];
	private static int[][] effects = new int[48][];

	public Track(boolean loadSprites)
	{
		if (loadSprites)
		{
			Calc.loadTileSet(Calc.ingameFileIndex);
			sprites = Calc.tileSets;
			studSprite = sprites[Calc.studSpriteId];
			shieldSprite = sprites[Calc.shieldSpriteId];
			flashSprite = sprites[Calc.flashSpriteId];
			positionSprite = sprites[Calc.positionSpriteId];
		}

		view = new Hitbox(LEGORacers.screenWidth, LEGORacers.screenHeight);
		racers = new Kart[4];
		karts = new Kart[4];
		drawOrder = new Kart[4];
		for (int i = 0; i < racers.length; i++)
		{
			// racers keeps this slot order, which shot owners index; karts is resorted by place
			// and drawOrder for drawing.
			racers[i] = new Kart(i < 3, i + 1, i);
			racers[i].owner = i;
			karts[i] = racers[i];
			drawOrder[i] = racers[i];
		}
		player = racers[3];
	}

	/**
	 * A new career or quick race: every kart back to its start values, upgrades included.
	 */
	public static void reset()
	{
		for (int i = 0; i < racers.length; i++)
			racers[i].reset(racers[i].position, racers[i].model, true);
	}

	/**
	 * The next career race: upgrades, score and studs stay; the grid keeps the last places.
	 */
	public static void prepareNextRace()
	{
		for (int i = 0; i < racers.length; i++)
			racers[i].reset(racers[i].position, racers[i].model, false);
	}

	public void loadTrack(int trackId)
	{
		// Three tracks share a tile theme: tracks 0 to 2 use the first set, 3 to 5 the next.
		int tiles = Calc.pirateTilesIndex + trackId / 3;
		// Filled only while zero, so the count from the first track loaded stays.
		if (RaceGame.loadedCount == 0)
			RaceGame.loadedCount = Calc.tileIdsPerSet[tiles].length;
		Calc.loadTileSet(tiles);
		tileData = Calc.tileSets;

		// The theme's sheets hold ten tiles between them: floor, rough, road, wall, water, ramp,
		// push strip, boost pad, oil and mud.
		tileImages = new Image[10];
		int count = 0;
		// Frames are taken in sheet order until ten are filled; with fewer frames the last slots
		// stay null.
		for (int s = 0; s < tileData.length; s++)
			for (int f = 0; f < tileData[s].frameCount && count < tileImages.length; f++)
				tileImages[count++] = tileData[s].data.images[f];
		// The wall image also fills the cells outside the map.
		skyImage = tileImages[3];

		mapData = Calc.openResource("track" + trackId + ".map");
		// Everything below reads layer4Entries, tileMap, mapColumns, mapRows and markerPosition,
		// which must be set by now.
		Calc.loadLevels(mapData);
		Calc.closeResource(mapData);

		// Each route entry holds the left and the right lane point; the waypoint lies between.
		int n = layer4Entries.length;
		waypoints = new short[n][2];
		leftLane = new short[n][2];
		rightLane = new short[n][2];
		checkpoints = new short[n][3];
		for (int i = 0; i < n; i++)
		{
			int[] e = layer4Entries[i];
			leftLane[i][0] = (short) e[0];
			leftLane[i][1] = (short) e[1];
			rightLane[i][0] = (short) e[2];
			rightLane[i][1] = (short) e[3];
			// Lane points (100,40) and (220,40) give the waypoint (160,40).
			waypoints[i][0] = (short) ((e[0] + e[2]) >> 1);
			waypoints[i][1] = (short) ((e[1] + e[3]) >> 1);
			checkpoints[i][0] = waypoints[i][0];
			checkpoints[i][1] = waypoints[i][1];
			// The radius is half the lane gap plus 56, so a kart counts anywhere across the road:
			// a 120-pixel gap gives 116.
			checkpoints[i][2] = (short) (Kart.length(e[0] - e[2], e[1] - e[3]) / 2 + 56);
		}

		// Two passes: the first counts magnets to size the array, the second fills it.
		int magnetCount = 0;
		for (int i = 0; i < tileMap.length; i++)
			if (tileMap[i] >>> 24 == 184)
				magnetCount++;
		magnets = new short[magnetCount][2];
		magnetCount = 0;
		for (int i = 0; i < tileMap.length; i++)
		{
			if (tileMap[i] >>> 24 == 184)
			{
				// Cell centre in pixels: column 3 gives 3 * 32 + 16 = 112.
				magnets[magnetCount][0] = (short) ((i % mapColumns << 5) + 16);
				magnets[magnetCount][1] = (short) ((i / mapColumns << 5) + 16);
				magnetCount++;
			}
		}

		startTile[0] = markerPosition[0];
		startTile[1] = markerPosition[1];
		level = 0;
		// The track's index in the career order; a track not in it gets 0.
		for (int i = 0; i < RaceGame.trackOrder.length; i++)
			if (RaceGame.trackOrder[i] == trackId)
				level = i;

		// The keeping reset; karts lose upgrades only through reset().
		prepareNextRace();
		// Sorted once so every kart has a valid position before the first update.
		sortPlaces();
		for (int i = 0; i < shots.length; i++)
			shots[i] = null;
		for (int i = 0; i < effects.length; i++)
			effects[i] = null;
		raceOver = false;
		resultsReady = false;
		finishCount = 0;
	}

	public static int tileAt(int x, int y)
	{
		// Outside the map reads as layer 2 value 255, which counts as a wall, so karts and shots
		// stop at the edge.
		if (x < 0 || y < 0 || x >> 5 >= mapColumns || y >> 5 >= mapRows)
			return 0xff << 16;
		return tileMap[(y >> 5) * mapColumns + (x >> 5)];
	}

	public static void clearTile(int column, int row)
	{
		// Clears only the surface byte; ground and layers 1 and 2 stay.
		tileMap[row * mapColumns + column] &= 0xffffff;
	}

	public static void setLayer1Tile(int tile, int column, int row)
	{
		// The byte is ORed in, so the layer must be 0 beforehand or the bits mix.
		tileMap[row * mapColumns + column] |= (tile & 0xff) << 8;
	}

	public static void setLayer2Tile(int tile, int column, int row)
	{
		// The start marker is not stored: 0x56 is 86, which would read as a wall.
		if (tile != 0x56)
			tileMap[row * mapColumns + column] |= (tile & 0xff) << 16;
	}

	public static void setLayer3Tile(int tile, int column, int row, boolean set)
	{
		if (set)
			tileMap[row * mapColumns + column] |= (tile & 0xff) << 24;
	}

	private static boolean isWall(int x, int y)
	{
		return (tileAt(x, y) >> 16 & 0xff) >= 72;
	}

	public void update()
	{
		player.applyDrag();

		for (int i = 0; i < racers.length; i++)
		{
			Kart kart = racers[i];
			kart.update();

			// Karts in the air pass over walls.
			if (kart.jump == 0 && isWall(kart.x, kart.y))
			{
				// If the wall is still hit at the old y, the x move is blamed and x bounces; the y
				// check then runs on the position after that bounce.
				if (isWall(kart.x, kart.prevY))
					kart.bounceX(kart.prevFixedX - kart.fixedX);
				if (isWall(kart.x, kart.y))
					kart.bounceY(kart.prevFixedY - kart.fixedY);
			}

			int tile = tileAt(kart.x, kart.y);
			if ((tile >> 16 & 0xff) == 64)
				kart.startJump(6000);

			for (int m = 0; m < magnets.length; m++)
				if (Kart.length(magnets[m][0] - kart.x, magnets[m][1] - kart.y) < 96)
					kart.addAttractor(m);

			// Walls in the two rows below the kart are drawn again over it.
			for (int c = -1; c <= 1; c++)
			{
				int below = tileAt(kart.x + (c << 5), kart.y + 32) >> 16 & 0xff;
				if (below >= 72)
					kart.addTrailA(below, (kart.x >> 5) + c << 5, (kart.y >> 5) + 1 << 5);
				below = tileAt(kart.x + (c << 5), kart.y + 64) >> 16 & 0xff;
				if (below >= 72)
					kart.addTrailB(below, (kart.x >> 5) + c << 5, (kart.y >> 5) + 2 << 5);
			}

			passCheckpoint(kart);
		}

		updateShots();
		for (int i = 0; i < effects.length; i++)
			if (effects[i] != null && RaceGame.playTicks - effects[i][5] > (effects[i][0] == 0 ? 60 : 12))
				effects[i] = null;
		// Resorted after every kart has moved, so places reflect the whole tick.
		sortPlaces();

		// The results open 40 ticks after the player finishes, only while the race is marked
		// loaded, and only once.
		if (raceOver && raceLoaded && !resultsReady && RaceGame.playTicks - finishTick > 40)
			resultsReady = true;
	}

	/**
	 * A kart passes its next checkpoint within the checkpoint's radius; passing checkpoint 0
	 * completes a lap, and the last lap finishes the race for that kart.
	 */
	static void passCheckpoint(Kart kart)
	{
		if (kart.finished)
			return;
		// Only the next checkpoint counts, so one skipped checkpoint stops all further progress
		// until it is reached.
		int next = (kart.checkpoint + 1) % checkpoints.length;
		if (Kart.length(kart.x - checkpoints[next][0], kart.y - checkpoints[next][1]) >= checkpoints[next][2])
			return;

		kart.checkpoint = next;
		kart.checkpointsPassed++;
		if (next != 0)
			return;
		kart.lap++;
		if (kart.lap < laps)
			return;
		kart.finished = true;
		// Finish order starts at 1; 0 means still racing, which ahead relies on.
		kart.finishOrder = ++finishCount;
		// Only the player's finish ends the race; the others may still be driving.
		if (kart == player)
		{
			raceOver = true;
			finishTick = RaceGame.playTicks;
		}
	}

	/**
	 * Orders karts by place: finishers by finishing order, then by checkpoints passed, then by the
	 * distance left to the next checkpoint.
	 */
	static void sortPlaces()
	{
		// Compares every pair and swaps the better kart forward: six comparisons for four karts.
		for (int i = 0; i < karts.length; i++)
		{
			for (int j = i + 1; j < karts.length; j++)
			{
				if (ahead(karts[j], karts[i]))
				{
					Kart k = karts[i];
					karts[i] = karts[j];
					karts[j] = k;
				}
			}
		}
		for (int i = 0; i < karts.length; i++)
			karts[i].position = i + 1;
	}

	private static boolean ahead(Kart a, Kart b)
	{
		if (a.finishOrder != 0 || b.finishOrder != 0)
			return a.finishOrder != 0 && (b.finishOrder == 0 || a.finishOrder < b.finishOrder);
		if (a.checkpointsPassed != b.checkpointsPassed)
			return a.checkpointsPassed > b.checkpointsPassed;
		// Before any checkpoint the previous place stands, so the grid order holds at the start.
		if (a.checkpointsPassed == 0)
			return a.position < b.position;
		// An equal passed count is taken to mean the same next checkpoint, so the nearer kart
		// leads.
		short[] next = checkpoints[(a.checkpoint + 1) % checkpoints.length];
		return Kart.length(a.x - next[0], a.y - next[1]) < Kart.length(b.x - next[0], b.y - next[1]);
	}

	public void handleInput()
	{
		// Back pauses and skips the rest of this tick's input.
		if (Keys.pressed[2])
		{
			RaceGame.pause();
			return;
		}
		if (Keys.held[3])
			player.steer(-1);
		if (Keys.held[4])
			player.steer(1);
		if (Keys.pressed[1])
			player.fireItem();
		if (Keys.pressed[5])
			player.useBoost();
	}

	/**
	 * The kart ahead of this one in the race, when it is within 300 pixels and within 60 degrees
	 * of its heading (the heading vector is 100 long).
	 */
	public static Kart findTarget(Kart kart)
	{
		// The leader has no one ahead.
		if (kart.position < 2)
			return null;
		// karts is in place order, so place p sits at index p - 1 and the kart ahead at p - 2.
		Kart ahead = karts[kart.position - 2];
		int dx = ahead.x - kart.x;
		int dy = ahead.y - kart.y;
		int distance = Kart.length(dx, dy);
		// The dot product with a heading 100 long is distance * 100 * cos; at least distance * 50
		// means cos >= 0.5, within 60 degrees.
		if (ahead.crashed || distance > 300 || dx * kart.direction[0] + dy * kart.direction[1] < distance * 50)
			return null;
		return ahead;
	}

	/**
	 * A shot: [0] x and [1] y in 1/256 pixels, [2] vx and [3] vy in pixels a tick, [4] its type,
	 * [5] its owner, [6] the tick it was fired, [7] the tick it hit, -1 before.
	 */
	public static void fireWeapon(short type, int x, int y, int vx, int vy, int owner, boolean visible, int angle)
	{
		// Shifting by 8 turns pixels into 1/256 units: x 100 is stored as 25600.
		int[] shot = new int[] { x << 8, y << 8, vx, vy, type, owner, RaceGame.playTicks, -1 };
		// A bomb (1) rolls ahead with the velocity given and stops; the flash (2) strikes the kart
		// ahead at once.
		if (type == 2)
		{
			Kart target = racers[owner].target;
			if (target != null)
				hit(target, shot);
			// The flash never takes a slot; with no target it is lost.
			return;
		}
		// With all 16 slots taken the shot is dropped.
		for (int i = 0; i < shots.length; i++)
		{
			if (shots[i] == null)
			{
				shots[i] = shot;
				return;
			}
		}
	}

	private static void hit(Kart kart, int[] shot)
	{
		shot[7] = RaceGame.playTicks;
		kart.hitBy = shot;
		// A bomb deals 60, every other shot 100.
		kart.applyDamage(shot[4] == 1 ? 60 : 100);
		// hitBy stays set only when this hit crashed the kart.
		if (!kart.crashed)
			kart.hitBy = null;
		spawnEffect((short) 12, kart.x, kart.y, 0, 0, true, false);
	}

	private static void updateShots()
	{
		for (int i = 0; i < shots.length; i++)
		{
			int[] shot = shots[i];
			if (shot == null)
				continue;
			// Velocity is whole pixels, so it is shifted into 1/256 units before adding.
			shot[0] += shot[2] << 8;
			shot[1] += shot[3] << 8;
			// Bombs lie where they stop for a while; other shots fly for 40 ticks or into a wall.
			int age = RaceGame.playTicks - shot[6];
			if (age > (shot[4] == 1 ? 300 : 40) || isWall(shot[0] >> 8, shot[1] >> 8))
			{
				shots[i] = null;
				continue;
			}
			// A bomb rolls for 8 ticks, then lies still.
			if (shot[4] == 1 && age > 8)
			{
				shot[2] = 0;
				shot[3] = 0;
			}
			for (int k = 0; k < racers.length; k++)
			{
				Kart kart = racers[k];
				// A shot never hits its owner, except the owner's own bomb after 20 ticks; karts
				// whose crashTime is not -1, or that are in the air, are passed over.
				if ((k != shot[5] || shot[4] == 1 && age > 20) && kart.crashTime == -1 && kart.jump == 0
					&& Kart.length(kart.x - (shot[0] >> 8), kart.y - (shot[1] >> 8)) < 16)
				{
					hit(kart, shot);
					// A shot hits at most one kart.
					shots[i] = null;
					break;
				}
			}
		}
	}

	/**
	 * Effect types, living 12 ticks: 0 skid mark (a line between the two points given, 60 ticks),
	 * 1 smoke, 3 oil smoke, 4 debris, 5 boost flame, 8 splash, 9 mud, 11 water, 12 explosion.
	 * Scattered effects get a random drift. Update frees expired slots every tick.
	 */
	public static void spawnEffect(short type, int x, int y, int vx, int vy, boolean visible, boolean scatter)
	{
		if (!visible)
			return;
		int[] effect = new int[] { type, x, y, vx, vy, RaceGame.playTicks };
		if (type != 0)
		{
			// nextInt can be negative, so % 3 gives -2 to 2 and the drift goes either way;
			// unscattered effects rise one pixel a tick.
			effect[3] = scatter ? LEGORacers.random.nextInt() % 3 : 0;
			effect[4] = scatter ? LEGORacers.random.nextInt() % 3 : -1;
			if (type == 4 || type == 12)
			{
				// Debris and explosions are jittered by up to 11 pixels either way.
				effect[1] += LEGORacers.random.nextInt() % 12;
				effect[2] += LEGORacers.random.nextInt() % 12;
			}
		}
		// With all 48 slots taken the effect is dropped.
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i] == null)
			{
				effects[i] = effect;
				return;
			}
		}
	}

	private static Sprite effectSprite(int type)
	{
		switch (type)
		{
			case 1:
				return sprites[Calc.smokeSpriteId];
			case 3:
				return sprites[Calc.oilSmokeSpriteId];
			case 4:
				return sprites[Calc.debrisSpriteId];
			case 5:
				return sprites[Calc.boostFlameSpriteId];
			case 8:
				return sprites[Calc.splashSpriteId];
			case 9:
				return sprites[Calc.mudSpriteId];
			case 11:
				return sprites[Calc.waterSpriteId];
			default:
				return sprites[Calc.explosionSpriteId];
		}
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int width, boolean dark)
	{
		g.setColor(dark ? 0x202020 : 0xffffff);
		// Width 2 gives offsets -1 and 0, width 3 gives -1 to 1; each offset draws both a sideways
		// and an upward copy so the line is thick at any slope.
		for (int i = -width / 2; i < width - width / 2; i++)
		{
			g.drawLine(x1 + i, y1, x2 + i, y2);
			g.drawLine(x1, y1 + i, x2, y2 + i);
		}
	}

	/**
	 * Draws a layer tile (wall, ramp, water, surface) at map coordinates when relative is set,
	 * else at screen coordinates.
	 */
	public static void drawTile(int tile, Graphics g, int x, int y, boolean relative)
	{
		int image = -1;
		// Order matters: water 134 and magnet 184 are above 72 but are not walls.
		if (tile >= 72 && tile != 134 && tile != 184)
			image = 3;
		else if (tile == 134)
			image = 4;
		else if (tile == 64)
			image = 5;
		else if (tile >= 7 && tile <= 10)
			image = 6;
		else if (tile == 12 || tile >= 15 && tile <= 18)
			image = 7;
		else if (tile == 2)
			image = 8;
		else if (tile == 3)
			image = 9;
		// Values with no image, such as pickups, draw nothing here.
		if (image == -1 || tileImages == null)
			return;
		if (relative)
		{
			x -= cameraX;
			y -= cameraY;
		}
		g.drawImage(tileImages[image], x, y, 0);
	}

	public void paint(Graphics g)
	{
		int width = LEGORacers.screenWidth;
		int height = LEGORacers.screenHeight;
		// The screen centres on the player shifted by lookVector.
		cameraX = player.x + player.lookVector[0] - (width >> 1);
		cameraY = player.y + player.lookVector[1] - (height >> 1);
		view.x = cameraX;
		view.y = cameraY;
		g.setClip(0, 0, width, height);

		// Runs to the cell holding the far screen edge, so part-shown cells are drawn; the
		// arithmetic shift floors, so a camera at -10 starts at cell -1.
		for (int row = cameraY >> 5; row <= cameraY + height >> 5; row++)
		{
			for (int column = cameraX >> 5; column <= cameraX + width >> 5; column++)
			{
				int x = (column << 5) - cameraX;
				int y = (row << 5) - cameraY;
				int tile = tileAt(column << 5, row << 5);
				if (column < 0 || row < 0 || column >= mapColumns || row >= mapRows)
				{
					g.drawImage(skyImage, x, y, 0);
					continue;
				}
				int ground = tile & 0xff;
				// Ground 0 is the floor image, 34 to 39 the road, any other value rough.
				g.drawImage(tileImages[ground == 0 ? 0 : ground >= 34 && ground <= 39 ? 2 : 1], x, y, 0);
				// Layer 1, then the surface, then layer 2, so walls cover whatever lies under
				// them.
				drawTile(tile >> 8 & 0xff, g, x, y, false);
				drawTile(tile >>> 24, g, x, y, false);
				drawTile(tile >> 16 & 0xff, g, x, y, false);
				int pickup = pickupFrame(tile >>> 24);
				if (pickup != -1)
				{
					studSprite.frame = pickup;
					studSprite.setPosition(x + 16 - (studSprite.width >> 1), y + 16 - (studSprite.height >> 1));
					studSprite.paint(g);
				}
				if (tile >>> 24 == 184)
				{
					// Two frames, switching every 4 ticks.
					sprites[Calc.magnetSpriteId].frame = (RaceGame.playTicks >> 2) % 2;
					sprites[Calc.magnetSpriteId].setPosition(x + 6, y + 6);
					sprites[Calc.magnetSpriteId].paint(g);
				}
			}
		}

		Sprite line = sprites[Calc.finishLineSpriteId];
		line.transform = 5;
		// Strips drawn along 96 pixels centred on waypoint 0.
		for (int i = -48; i < 48; i += line.width)
		{
			line.setPosition(waypoints[0][0] - (line.height >> 1) - cameraX, waypoints[0][1] + i - cameraY);
			line.paint(g);
		}

		for (int i = 0; i < effects.length; i++)
		{
			int[] e = effects[i];
			if (e == null)
				continue;
			int age = RaceGame.playTicks - e[5];
			if (e[0] == 0)
			{
				drawLine(g, e[1] - cameraX, e[2] - cameraY, e[3] - cameraX, e[4] - cameraY, 2, true);
				continue;
			}
			Sprite s = effectSprite(e[0]);
			// Frames are spread over 13 ticks, so a 12-tick effect never passes its last frame.
			s.frame = Math.min(age * s.frameCount / 13, s.frameCount - 1);
			// Moves by its drift times its age.
			s.setPosition(e[1] + e[3] * age - cameraX - (s.width >> 1), e[2] + e[4] * age - cameraY - (s.height >> 1));
			s.paint(g);
		}

		Sprite shotSprite = sprites[Calc.shotSpriteId];
		for (int i = 0; i < shots.length; i++)
		{
			if (shots[i] == null)
				continue;
			shotSprite.frame = shots[i][4];
			shotSprite.setPosition((shots[i][0] >> 8) - cameraX - (shotSprite.width >> 1), (shots[i][1] >> 8) - cameraY - (shotSprite.height >> 1));
			shotSprite.paint(g);
		}

		RaceGame.sortKarts(drawOrder);
		for (int i = 0; i < drawOrder.length; i++)
			drawOrder[i].drawAll(g);

		// Drawn last so the HUD covers the scene.
		paintHud(g, width, height);
	}

	private static int pickupFrame(int surface)
	{
		switch (surface)
		{
			case 22:
				// Animated pickups cycle three frames, each shown for 2 ticks.
				return 1 + (RaceGame.playTicks >> 1) % 3;
			case 23:
				return 4 + (RaceGame.playTicks >> 1) % 3;
			case 24:
				return 7;
			case 25:
			case 26:
			case 27:
				return 9 + (RaceGame.playTicks >> 1) % 3;
			case 28:
				return 0;
			case 29:
				return 8;
			default:
				return -1;
		}
	}

	private static void paintHud(Graphics g, int width, int height)
	{
		String[] texts = Calc.languageStrings;
		g.setFont(LEGORacers.menuFont);
		g.setColor(0xffffff);
		sprites[Calc.lapIconSpriteId].setPosition(2, 2);
		sprites[Calc.lapIconSpriteId].paint(g);
		// Once the last lap is done the lap shown stays at laps.
		g.drawString(texts[41] + " " + Math.min(player.lap + 1, laps) + "/" + laps, 20, 2, Graphics.TOP | Graphics.LEFT);
		// Two frames per place, odd ones used: place 1 is frame 1, place 4 frame 7.
		positionSprite.frame = (player.position - 1) * 2 + 1;
		positionSprite.setPosition(width - positionSprite.width - 2, 2);
		positionSprite.paint(g);
		g.drawString(texts[42] + " " + player.position, width - positionSprite.width - 4, 2, Graphics.TOP | Graphics.RIGHT);

		if (player.item != -1)
		{
			sprites[Calc.itemSpriteId].frame = player.item;
			sprites[Calc.itemSpriteId].setPosition(2, height - 34);
			sprites[Calc.itemSpriteId].paint(g);
		}
		studSprite.frame = 8;
		studSprite.setPosition(width - 40, height - 34);
		studSprite.paint(g);
		g.setColor(0xffffff);
		g.drawString("x" + player.boosts, width - 24, height - 34, Graphics.TOP | Graphics.LEFT);

		if (raceOver)
			RaceGame.drawCenteredString(g, texts[30], (height >> 1) - 40, width);

		if (!RaceGame.paused)
			RaceGame.paintSoftKey(g, RaceGame.softKeyLeft, RaceGame.KEY_RIGHT);
	}

	/**
	 * Ends the race: each kart keeps its place; in a career the player is paid 1200, 800 or 400
	 * for the first three places plus the studs picked up, into both the score and the studs to
	 * spend. Then the results screen opens.
	 */
	public void showResults()
	{
		// Cleared so update cannot mark the results ready again.
		raceLoaded = false;
		resultsReady = false;
		sortPlaces();
		if (RaceGame.careerMode == 1)
		{
			// Fourth place gets only the studs picked up.
			player.prize = (4 - player.position) * 400 + player.coins;
			player.score += player.prize;
			player.studs += player.prize;
		}
		LEGORacers.game.changeScreen(33, true, true, RaceGame.labels[10]);
	}
}
