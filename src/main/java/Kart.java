/*
 * Models one kart in a top-down race: its position in both 8-bit fixed point and whole pixels,
 * speed, heading, race progress, pickups, health and respawn timers, and how it draws itself. Each
 * tick, update() clamps speed, runs the computer driver for computer karts, refreshes the heading
 * vectors from the angle, moves the kart by blending this tick's drive velocity with last tick's
 * velocity by grip, and then reacts to the tile under it (water, surfaces, pickups). While a
 * crash, drown or fall timer is set, update() instead waits for fixed tick offsets to teleport the
 * kart to its respawn point, turn it toward the next waypoint and clear the crash state. Static
 * tables hold 40 heading vectors at 9-degree steps and the sprites, and every kart shares them.
 * Most timers hold the RaceGame.playTicks value at which an event began and -1 when idle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Kart {
	private boolean onPlainGround = false;
	/**
	 * Checkpoint indices; update sets nearTrack when the kart's checkpoint is within 2 of any of
	 * them, and nearTrack then suppresses skids and, at distance 1 or less, pickups.
	 */
	public static byte[] hiddenCheckpoints = new byte[]{16};
	public int model = 1;
	public int jumpDirection = -1;
	/**
	 * Shared by all karts and recomputed in reset from that kart's speedLevel, so the value from
	 * the last reset applies to everyone.
	 */
	public static int boostMaxSpeed = 2560;
	public static int baseBoostSpeed = 2560;
	/**
	 * Speed units are 1/256 pixel, like fixedX; reset raises the base by speedLevel*256/3, e.g.
	 * speedLevel 3 gives 2048 + 256 = 2304.
	 */
	public int maxSpeed = 2048;
	public int speed = 0;
	public int x;
	public int y;
	public int jumpHeight;
	/**
	 * fixedX and fixedY are x and y shifted left by 8; movement is applied to these, and x and y
	 * are derived from them.
	 */
	public int fixedX;
	public int fixedY;
	/**
	 * Jump value in 1/256 units; moveKart halves it on the way down, then grows it back to
	 * jumpPeak (see moveKart).
	 */
	public int jump;
	public int prevX;
	public int prevY;
	public int prevFixedX;
	public int prevFixedY;
	/**
	 * Rear wheel ground points in pixels; the previous and current pairs are the ends of each
	 * skid-mark segment.
	 */
	public int[] leftMark = new int[2];
	public int[] rightMark = new int[2];
	public int[] prevLeftMark = new int[2];
	public int[] prevRightMark = new int[2];
	/**
	 * Degrees in 0..359, changed only in 9-degree steps by steer, so angle/9 indexes the 40-entry
	 * heading tables.
	 */
	public int angle;
	private boolean steered = false;
	public boolean computer = false;
	public int aiSpeedBias = 0;
	public static int difficulty = 0;
	public Hitbox hitbox = new Hitbox(20, 20);
	public static int startSpacing = 10;
	public static int frontOffset = 25;
	/**
	 * Percent of last tick's velocity that moveKart keeps; 98 while skidding keeps almost all of
	 * it, so the kart slides instead of following its heading.
	 */
	private static int skidGrip = 98;
	public static int baseGrip = 87;
	/**
	 * reset lowers this by 2 per gripLevel, e.g. gripLevel 2 gives 83.
	 */
	public int grip = baseGrip;
	public int currentGrip = grip;
	public int lastVelX;
	public int lastVelY;
	public int velX;
	public int velY;
	public static Sprite[] bodySprites = new Sprite[5];
	public static Sprite frontLeftWheel;
	public static Sprite frontRightWheel;
	public static Sprite rearLeftWheel;
	public static Sprite rearRightWheel;
	public static Image shadow;
	public int frame = 0;
	/**
	 * Three unrotated (x, y) vectors: a look-ahead of 20 percent of the screen width, a direction
	 * of length 100, and a front offset of 25 + 10 + 10 = 45.
	 */
	public static int[] headingLengths = new int[]{RaceGame.percentOf(LEGORacers.screenWidth, 20), 0, 100, 0, frontOffset + startSpacing + 10, 0};
	public int[] lookVector = new int[2];
	public int[] direction = new int[2];
	public int[] frontVector = new int[2];
	/**
	 * Entry i holds the vector rotated by 9*i degrees, filled once in the static block.
	 */
	public static short[] lookX = new short[40];
	public static short[] lookY = new short[40];
	public static short[] directionX = new short[40];
	public static short[] directionY = new short[40];
	public static short[] frontX = new short[40];
	public static short[] frontY = new short[40];
	/**
	 * Scratch vectors that moveKart uses to compare the drive direction with the actual velocity.
	 */
	public int[] oldVelocity = new int[2];
	public int[] newVelocity = new int[2];
	public int lap = 0;
	public int checkpoint = 0;
	public int checkpointsPassed = 0;
	public int finishOrder = 0;
	public int waypoint = 0;
	public String label = "";
	/**
	 * Lane values -1, 0 and 1 select Track.leftLane, Track.waypoints or Track.rightLane as the
	 * computer's path.
	 */
	public static int laneLeft = -1;
	public static int laneMiddle = 0;
	public static int laneRight = 1;
	public int lane = laneMiddle;
	public int laneChangeTime = 0;
	public int lastSteer = laneMiddle;
	public boolean finished = false;
	public int position = 1;
	public int owner = 0;
	public int skidTime = -1;
	public int skidDirection = -1;
	public int sinkStart = -1;
	public int sinkEnd = -1;
	public int sinkDepth = 0;
	public int drownStart = -1;
	public boolean drowned = false;
	public boolean inWater = false;
	public boolean drowning = false;
	/**
	 * Rows of {tileX, tileY, tile}. A tile of -1 ends the list; the add methods never fill the
	 * last row, so a terminator always remains for the draw and clear loops.
	 */
	public int[][] trailA = new int[10][3];
	public int[][] trailB = new int[10][3];
	public int[][] trailC = new int[10][3];
	public int trailCountA = 0;
	public int trailCountB = 0;
	public int trailCountC = 0;
	public boolean wobble = false;
	public int respawnX = -1;
	public int respawnY = -1;
	public int crashTime = -1;
	public int drownTime = -1;
	public int fallTime = -1;
	public int respawnTime = -1;
	public boolean crashed = false;
	/**
	 * drawAll reads element 7 as a tick and element 4 as a kind.
	 */
	public int[] hitBy;
	public int boostTime = -1;
	public int shieldTime = -1;
	public boolean shielded = false;
	/**
	 * Four screen-space (x, y) pairs for the shield sparks, recomputed on each drawAll.
	 */
	private int[] shieldSparks = new int[8];
	public boolean attracted = false;
	/**
	 * Magnet indices gathered by addAttractor; update sets the count to -1 after each tick, and
	 * addAttractor treats -1 as 0.
	 */
	public int[] attractors = new int[10];
	public int attractorCount = 0;
	public int boosts = 0;
	public int speedLevel = 0;
	public int gripLevel = 0;
	public int item = -1;
	public int flashTime = -100;
	public int coins = 0;
	public int prize = 0;
	public int score = 0;
	public int studs = 0;
	public int jumpPeak = 0;
	public int jumpOffset = 0;
	public boolean nearTrack;
	public int checkpointDistance;
	/**
	 * applyDamage doubles its amount before subtracting, so 200 health takes 100 points of raw
	 * damage.
	 */
	private static int maxHealth = 200;
	public int health = maxHealth;
	public Kart target = null;
	private int stuckTicks = 0;
	/**
	 * Tile point the computer drives to after avoidObstacle finds a way out.
	 */
	private short[] detourPoint = new short[2];
	private boolean detouring = false;
	public boolean bumpy = false;
	private boolean slowed = false;
	/**
	 * Random wheel lifts of 0 to 2 pixels, cycled in drawAt on bumpy ground.
	 */
	public static int[] bumpOffsets = new int[40];
	public static int bumpIndex = 0;
	public short[] targetPoint;
	public boolean frozen = false;

	static {
		for (int index = 0; index < bumpOffsets.length; ++index) {
			// nextInt() % 3 lies in -2..2, and abs folds it to 0..2.
			bumpOffsets[index] = Math.abs(LEGORacers.random.nextInt() % 3);
		}

		// Loads body sprites 0 to 3; sprite 4 is loaded later by another loadSprites call.
		loadSprites(4);
		Calc.loadTileSet(Calc.wheelsFileIndex);
		frontLeftWheel = Calc.getTileSet(Calc.frontLeftWheelSprite);
		frontRightWheel = Calc.getTileSet(Calc.frontRightWheelSprite);
		rearLeftWheel = Calc.getTileSet(Calc.rearLeftWheelSprite);
		rearRightWheel = Calc.getTileSet(Calc.rearRightWheelSprite);

		// Any exception leaves shadow null.
		try {
			shadow = Image.createImage("/res/shadow.png");
		} catch (Exception exception) {
		}

		// precompute the heading vectors for every 9 degree step
		int heading = 0;

		// 40 steps of 9 degrees cover the full 360.
		for (int index = 0; index < lookX.length; ++index) {
			int[] point = RaceGame.rotate(0, 0, headingLengths[0], headingLengths[1], heading);
			lookX[index] = (short) point[0];
			lookY[index] = (short) point[1];
			int[] point1 = RaceGame.rotate(0, 0, headingLengths[2], headingLengths[3], heading);
			directionX[index] = (short) point1[0];
			directionY[index] = (short) point1[1];
			int[] point2 = RaceGame.rotate(0, 0, headingLengths[4], headingLengths[5], heading);
			frontX[index] = (short) point2[0];
			frontY[index] = (short) point2[1];
			heading += 9;
		}
	}

	/**
	 * Loads each body sprite that is still null except the one at index skip; each getTileSet call
	 * follows its own loadTileSet. A skip outside 0..4 loads all five.
	 */
	public static void loadSprites(int skip) {
		if (bodySprites[0] == null && skip != 0) {
			Calc.loadTileSet(Calc.pirateKartIndex);
			bodySprites[0] = Calc.getTileSet(Calc.kartSprite0);
		}

		if (bodySprites[1] == null && skip != 1) {
			Calc.loadTileSet(Calc.arcticKartIndex);
			bodySprites[1] = Calc.getTileSet(Calc.kartSprite1);
		}

		if (bodySprites[2] == null && skip != 2) {
			Calc.loadTileSet(Calc.constructionKartIndex);
			bodySprites[2] = Calc.getTileSet(Calc.kartSprite2);
		}

		if (bodySprites[3] == null && skip != 3) {
			Calc.loadTileSet(Calc.dinoKartIndex);
			bodySprites[3] = Calc.getTileSet(Calc.kartSprite3);
		}

		if (bodySprites[4] == null && skip != 4) {
			Calc.loadTileSet(Calc.spaceKartIndex);
			bodySprites[4] = Calc.getTileSet(Calc.kartSprite4);
		}

	}

	/**
	 * Appends a magnet for this tick; the count wraps modulo 10, so a tenth call in one tick
	 * returns the count to 0.
	 */
	public final void addAttractor(int magnet) {
		this.attracted = true;
		if (this.attractorCount == -1) {
			this.attractorCount = 0;
		}

		this.attractors[this.attractorCount] = magnet;
		++this.attractorCount;
		this.attractorCount %= this.attractors.length;
	}

	/**
	 * Trail A draws tiles of 72 or more, or 15; trail B only tiles of 72 or more; trail C every
	 * tile. Each loop stops at the first -1 terminator.
	 */
	private void drawTrails(Graphics graphics) {
		int index = 0;

		while(this.trailA[index][2] != -1) {
			if (this.trailA[index][2] >= 72 || this.trailA[index][2] == 15) {
				Track.drawTile(this.trailA[index][2], graphics, this.trailA[index][0], this.trailA[index][1], true);
			}

			++index;
		}

		index = 0;

		while(this.trailB[index][2] != -1) {
			if (this.trailB[index][2] >= 72) {
				Track.drawTile(this.trailB[index][2], graphics, this.trailB[index][0], this.trailB[index][1], true);
			}

			++index;
		}

		index = 0;

		while(this.trailC[index][2] != -1) {
			Track.drawTile(this.trailC[index][2], graphics, this.trailC[index][0], this.trailC[index][1], true);
			++index;
		}

	}

	/**
	 * Places the kart on the starting grid and clears race state; full also clears upgrades and
	 * scores, and a model of -1 keeps the current model.
	 */
	public final void reset(int position, int model, boolean full) {
		if (full) {
			this.speedLevel = 0;
			this.gripLevel = 0;
			this.boosts = 0;
			this.coins = 0;
			this.prize = 0;
			this.studs = 0;
			this.score = 0;
		}

		if (model == -1) {
			model = this.model;
		}

		// Computer karts later recompute maxSpeed with speedLevel*128 in accelerate and brake;
		// this formula uses speedLevel*256/3.
		this.maxSpeed = 2048 + (this.speedLevel << 8) / 3;
		boostMaxSpeed = baseBoostSpeed + (this.speedLevel << 8) / 3;
		this.grip = baseGrip - 2 * this.gripLevel;
		this.currentGrip = this.grip;
		this.model = model;
		this.position = position;
		// Grid slots go two per row: position 1 gives row 0, column 0; position 2 gives row 0,
		// column 1; position 3 gives row 1, column 0. Rows are 50 pixels apart along x, and
		// columns 32 pixels apart along y.
		int row = (position - 1) / 2;
		int column = (position + 1) % 2;
		this.jumpHeight = 0;
		// Tiles are 32 pixels, hence the shift by 5.
		this.x = (Track.startTile[0] << 5) + startSpacing * 3 + row * 50;
		this.y = (Track.startTile[1] << 5) + column * 32;
		this.jump = 0;
		this.fixedX = this.x << 8;
		this.fixedY = this.y << 8;
		this.prevX = 0;
		this.prevY = 0;
		this.respawnX = -1;
		this.respawnY = -1;

		for (int index = 0; index < this.trailA.length; ++index) {
			this.trailA[index][2] = -1;
			this.trailB[index][2] = -1;
			this.trailC[index][2] = -1;
		}

		this.finished = false;
		this.checkpointsPassed = 0;
		this.finishOrder = 0;
		this.waypoint = 0;
		this.health = maxHealth;
		this.angle = 270;
		this.item = -1;
		this.coins = 0;
		this.prize = 0;
		this.boostTime = -1;
		this.shieldTime = -1;
		this.shielded = false;
		this.skidTime = -1;
		this.sinkStart = -1;
		this.sinkEnd = -1;
		this.fallTime = -1;
		this.drownStart = -1;
		this.flashTime = -200;
		this.sinkDepth = 0;
		// Overrides the 270 set above; karts start at 180.
		this.angle = 180;
		this.hitbox.width = 20;
		this.hitbox.height = 20;
		this.nearTrack = false;
		this.wobble = false;
		this.attracted = false;
		this.aiSpeedBias = 0;
		this.jumpOffset = 0;
		this.jumpPeak = 0;
		this.jumpDirection = -1;
		this.detouring = false;
		this.inWater = false;
		this.drowning = false;
		this.drowned = false;
		this.drownTime = -1;
		this.crashTime = -1;
		this.respawnTime = -1;
		this.crashed = false;
		this.hitBy = null;
		this.waypoint = 0;
		this.checkpoint = 0;
		this.lap = 0;
		// Picks a starting lane from -1, 0 or 1.
		this.lane = Math.abs(LEGORacers.random.nextInt()) % 3 + laneLeft;
		this.laneChangeTime = RaceGame.playTicks;
		this.speed = 0;
		this.lastVelX = 0;
		this.lastVelY = 0;
		this.velX = 0;
		this.velY = 0;
		// Gives frame 16 for angle 180 (see updateFrame).
		this.frame = ((this.angle + 5) % 360 << 16) / 1125 * 100 >> 16;
		// Refreshes the direction vectors so the first move uses the new angle.
		this.loadHeading();
	}

	public Kart(boolean computer, int position, int model) {
		this.computer = computer;
		this.reset(position, model, false);
	}

	/**
	 * Raises aiSpeedBias, and for computer karts this lowers maxSpeed by 40 per step; updateAi
	 * calls it when this kart is ahead of the player. On the same lap as the player the bias stops
	 * at 11, giving 2048 + speedLevel*128 - 440.
	 */
	private void accelerate() {
		if (this.aiSpeedBias < 11 - Math.min(15, this.lap - Track.player.lap)) {
			++this.aiSpeedBias;
		}

		if (this.computer) {
			this.maxSpeed = 2048 + (this.speedLevel << 8 >> 1) - 40 * this.aiSpeedBias;
		}

	}

	/**
	 * Lowers aiSpeedBias, which raises a computer kart's maxSpeed; updateAi calls it when this
	 * kart is behind the player. The floor drops by difficulty and by up to 2 more when the player
	 * leads by laps, e.g. difficulty 1 on the same lap stops at -3, which adds 120.
	 */
	private void brake() {
		if (this.aiSpeedBias > -2 - difficulty - Math.min(2, Track.player.lap - this.lap)) {
			--this.aiSpeedBias;
		}

		if (this.computer) {
			this.maxSpeed = 2048 + (this.speedLevel << 8 >> 1) - 40 * this.aiSpeedBias;
		}

	}

	/**
	 * The shield lasts 150 ticks from shieldTime.
	 */
	private void updateShield() {
		if (RaceGame.playTicks - this.shieldTime >= 150) {
			this.shieldTime = -1;
			this.shielded = false;
		}

	}

	/**
	 * True for 50 ticks after respawning, during which applyDamage and the blink in drawAll take
	 * effect; a respawnTime of -1 also counts while playTicks is below 49.
	 */
	public final boolean justRespawned() {
		if (RaceGame.playTicks - this.respawnTime < 50) {
			return true;
		}
		return false;
	}

	public final void update() {
		this.updateShield();
		// Normal driving runs when no crash, drown or fall timer is set; it also runs when the
		// race is over or paused, so karts keep being processed then.
		if (this.crashTime == -1 && this.drownTime == -1 && this.fallTime == -1 || Track.raceOver || RaceGame.paused) {
			for (int index = 0; index < hiddenCheckpoints.length; ++index) {
				this.nearTrack = Math.abs(hiddenCheckpoints[index] - this.checkpoint) < 3;
				if (this.nearTrack) {
					// Setting index past the array length ends the search at the first near
					// checkpoint.
					index = 500;
				}
			}

			if (this.nearTrack) {
				// Distance in checkpoint steps to the nearest hidden checkpoint, used below to
				// block pickups.
				this.checkpointDistance = Integer.MAX_VALUE;
				for (int index = 0; index < hiddenCheckpoints.length; ++index) {
					this.checkpointDistance = Math.min(this.checkpointDistance, Math.abs(hiddenCheckpoints[index] - this.checkpoint));
				}
			}

			// Empties the trail lists each tick so only entries added since this point get drawn;
			// each clearing loop stops at the first -1.
			if (this.trailA[0][2] != -1 || this.trailB[0][2] != -1 || this.trailC[0][2] != -1) {
				this.trailCountA = 0;
				this.trailCountB = 0;
				this.trailCountC = 0;

				for (int index = 0; this.trailA[index][2] != -1; ++index) {
					this.trailA[index][2] = -1;
				}

				for (int index = 0; this.trailB[index][2] != -1; ++index) {
					this.trailB[index][2] = -1;
				}

				for (int index = 0; this.trailC[index][2] != -1; ++index) {
					this.trailC[index][2] = -1;
				}
			}

			// Clamps speed before moving; boosting karts use the shared boostMaxSpeed cap instead
			// of their own.
			if (this.boostTime == -1) {
				if (this.speed > this.maxSpeed) {
					this.speed = this.maxSpeed;
				}
			} else if (this.speed > boostMaxSpeed) {
				this.speed = boostMaxSpeed;
			}

			// Chooses a target every tick; updateAi and drawAll rely on it.
			this.target = Track.findTarget(this);
			if (this.computer && !this.finished && !Track.raceOver && !RaceGame.paused) {
				this.updateAi();
			}

			// Must follow updateAi, whose steering changes angle, and precede moveKart, which
			// reads direction.
			this.loadHeading();
			this.moveKart();
			// Decays speed by 1/16 per tick, e.g. 2048 becomes 1920; below 256 the kart stops, and
			// applyDrag later raises speed back to at least 256.
			this.speed -= this.speed >> 4;
			if (this.speed < 256 || this.crashed || this.drowning || this.frozen) {
				this.speed = 0;
				if (this.crashed || this.drowning) {
					this.lastVelX = 0;
					this.lastVelY = 0;
				}
			}

			this.updateFrame();
			// the tile value packs ground (low byte), layer (second byte) and surface (top byte)
			int ground = Track.tileAt(this.x, this.y) & 0xff;
			int surface = Track.tileAt(this.x, this.y) >>> 24;
			int layer = (Track.tileAt(this.x, this.y) & 0xffff) >> 8;
			// Any ground value other than 0 or 34 to 39 counts as bumpy and shakes the wheels in
			// drawAt.
			if (ground != 0 && ground != 34 && ground != 35 && ground != 36 && ground != 37 && ground != 38 && ground != 39) {
				this.bumpy = true;
			} else {
				this.bumpy = false;
			}

			// onPlainGround is true only with layer 0 and gates skid marks in the next moveKart.
			if (layer <= 0) {
				this.onPlainGround = true;
			} else {
				this.onPlainGround = false;
			}

			switch(layer) {
				// On layer 134 while on the ground: on levels 1 and 2 the kart sinks and drives at
				// half speed; on higher levels it drowns, stops and loses its shield. drownStart
				// and drowned are set once, and drowned makes applyDamage respawn one checkpoint
				// further back.
				case 134:
					if (this.jump == 0) {
						if (Track.level <= 2) {
							if (RaceGame.playTicks % 3 == 0) {
								Track.spawnEffect((short) 11, this.x, this.y, this.velX, this.velY, !this.nearTrack, false);
							}

							if (this.sinkStart == -1) {
								this.sinkStart = RaceGame.playTicks;
							}

							this.inWater = true;
							this.speed >>= 1;
							break;
						}

						if (RaceGame.playTicks % 3 == 0 && Track.level <= 5) {
							Track.spawnEffect((short) 11, this.x, this.y, this.velX, this.velY, !this.nearTrack, false);
						}

						this.drowning = true;
						this.speed = 0;
						this.shieldTime = -1;
						if (this.drownStart == -1) {
							this.drownStart = RaceGame.playTicks;
							this.drowned = true;
						}
					}
					break;
				default:
					break;
			}

			// Pickups are ignored within one checkpoint step of a hidden checkpoint.
			boolean pickupBlocked = this.nearTrack && this.checkpointDistance <= 1;
			switch(surface) {
				case 2:
					// Surface 2 starts or restarts a 60-tick skid with smoke.
					this.skid(true);
					break;
				case 3:
					// Shows the effect only above 2 pixels per tick, i.e. speed of 768 or more.
					if (this.speed >> 8 > 2) {
						Track.spawnEffect((short) 9, this.x, this.y, this.velX, this.velY, !this.nearTrack, false);
					}

					this.speed >>= 1;
					break;
				case 7:
					if (Track.level > 5) {
						// Surfaces 7 to 10 push the carried-over velocity toward positive y, and
						// moveKart blends it in by grip on the next tick.
						this.lastVelY += 384;
					} else {
						this.lastVelY += 256;
					}
					break;
				case 8:
					if (Track.level > 5) {
						this.lastVelY += 384;
					} else {
						this.lastVelY += 256;
					}
					break;
				case 9:
					if (Track.level > 5) {
						this.lastVelY += 384;
					} else {
						this.lastVelY += 256;
					}
					break;
				case 10:
					if (Track.level > 5) {
						this.lastVelY += 384;
					} else {
						this.lastVelY += 256;
					}
					break;
				case 12:
				case 16:
				case 17:
				case 18:
					// Boost surfaces restart boostTime on every tick the kart stays on them.
					this.rumble(8);
					this.boostTime = RaceGame.playTicks;
					break;
				case 22:
					if (pickupBlocked) {
						break;
					}

					this.rumble(1);
					++this.coins;
					// Clearing the tile at tile coordinates (x/32, y/32) makes each pickup
					// collectable once.
					Track.clearTile(this.x >> 5, this.y >> 5);
					break;
				case 23:
					if (pickupBlocked) {
						break;
					}

					this.rumble(1);
					this.shieldTime = RaceGame.playTicks;
					this.shielded = true;
					Track.clearTile(this.x >> 5, this.y >> 5);
					break;
				case 24:
					if (pickupBlocked) {
						break;
					}

					this.rumble(1);
					// Each body model gets its own item: model 0 gets 3, 1 gets 4, 2 gets 5, 3
					// gets 6 and 4 gets 7.
					if (this.model == 0) {
						this.item = 3;
					}

					if (this.model == 4) {
						this.item = 7;
					}

					if (this.model == 1) {
						this.item = 4;
					}

					if (this.model == 3) {
						this.item = 6;
					}

					if (this.model == 2) {
						this.item = 5;
					}

					Track.clearTile(this.x >> 5, this.y >> 5);
					break;
				case 25:
					if (pickupBlocked) {
						break;
					}

					this.rumble(1);
					this.item = 0;
					Track.clearTile(this.x >> 5, this.y >> 5);
					break;
				case 26:
					if (pickupBlocked) {
						break;
					}

					this.rumble(1);
					this.item = 2;
					Track.clearTile(this.x >> 5, this.y >> 5);
					break;
				case 27:
					if (pickupBlocked) {
						break;
					}

					this.rumble(1);
					this.item = 1;
					Track.clearTile(this.x >> 5, this.y >> 5);
					break;
				case 28:
					if (pickupBlocked) {
						break;
					}

					this.rumble(1);
					this.health = maxHealth;
					Track.clearTile(this.x >> 5, this.y >> 5);
					break;
				case 29:
					if (pickupBlocked) {
						break;
					}

					this.rumble(1);
					++this.boosts;
					Track.clearTile(this.x >> 5, this.y >> 5);
					break;
				default:
					break;
			}

			// A skid ends 60 ticks after its last start, restoring normal grip.
			if (this.skidTime != -1 && RaceGame.playTicks - this.skidTime >= 60) {
				this.currentGrip = this.grip;
				this.skidTime = -1;
			}

			// While a skid lasts, the kart turns 9 degrees every tick in skidDirection.
			if (RaceGame.playTicks - this.skidTime < 60) {
				this.steer(this.skidDirection);
			}

			this.wobble = false;
			// inWater is set only during this tick's layer check, so if it is false a sink just
			// ended; sinkEnd lets drawAll raise the kart out gradually.
			if (!this.inWater && this.sinkStart != -1) {
				this.sinkEnd = RaceGame.playTicks;
				this.sinkStart = -1;
			}

			this.inWater = false;
			// Discards this tick's magnets; addAttractor then starts from slot 0.
			this.attractorCount = -1;
			if (this.boostTime != -1) {
				// applyDrag adds extra acceleration during the 30-tick boost.
				this.applyDrag();
				Track.spawnEffect((short) 5, this.x, this.y, -1, -1, !this.nearTrack, false);
				if (RaceGame.playTicks - this.boostTime >= 30) {
					this.boostTime = -1;
				}
			}

			// Only drowning drives sinkDepth to 35 (drawAll caps shallow sinking at 8), so the
			// large damage crashes the kart.
			if (this.sinkDepth >= 35) {
				this.applyDamage(100000);
			}

			return;
		}

		// Respawn step: 20 ticks after a crash, on the drown tick, or 15 ticks after a fall, the
		// kart moves to respawnX/respawnY, which are already in fixed point.
		if (RaceGame.playTicks - this.crashTime == 20 || RaceGame.playTicks - this.drownTime == 0 || RaceGame.playTicks - this.fallTime == 15) {
			this.fixedX = this.respawnX;
			this.fixedY = this.respawnY;
			this.x = this.fixedX >> 8;
			this.y = this.fixedY >> 8;
			this.jump = 0;
			this.jumpHeight = 0;
			this.jumpPeak = 0;
			this.jumpOffset = 0;
			this.jumpDirection = -1;
			// Uses the next checkpoint index to pick the waypoint the kart is turned toward.
			int next = (this.checkpoint + 1) % Track.checkpoints.length;
			// side is the signed distance, in fixed point, of the waypoint from the heading line.
			// pastPoint is true when a step of a quarter of the direction vector (25 pixels) does
			// not bring the kart closer, i.e. the waypoint is behind or level.
			int side = RaceGame.lineDistance(Track.waypoints[next][0] << 8, Track.waypoints[next][1] << 8, this.x << 8, this.y << 8, this.x + this.direction[0] << 8, this.y + this.direction[1] << 8);
			int distance = length(this.x - Track.waypoints[next][0], this.y - Track.waypoints[next][1]);
			int aheadX = this.x + (this.direction[0] >> 2) - Track.waypoints[next][0];
			int aheadY = this.y + (this.direction[1] >> 2) - Track.waypoints[next][1];
			boolean pastPoint = aheadX * aheadX + aheadY * aheadY >= distance * distance;

			// turn on the spot until the kart faces the next waypoint
			while(Math.abs(side) >> 8 > distance >> 3 || pastPoint) {
				// Each pass turns 9 degrees and recomputes; the loop exits once the sideways
				// offset is at most distance/8 (20 pixels for a waypoint 160 away) and stepping
				// ahead brings the kart closer.
				if (side <= 0 && !pastPoint) {
					if (side < 0) {
						this.steer(1);
					}
				} else {
					this.steer(-1);
				}

				this.loadHeading();
				side = RaceGame.lineDistance(Track.waypoints[next][0] << 8, Track.waypoints[next][1] << 8, this.x << 8, this.y << 8, this.x + this.direction[0] << 8, this.y + this.direction[1] << 8);
				aheadX = this.x + (this.direction[0] >> 2) - Track.waypoints[next][0];
				aheadY = this.y + (this.direction[1] >> 2) - Track.waypoints[next][1];
				pastPoint = aheadX * aheadX + aheadY * aheadY >= distance * distance;
			}

			this.updateFrame();
			this.currentGrip = this.grip;
			this.skidTime = -1;
		}

		// Recovery step: 40 ticks after a crash, 15 after drowning or 30 after a fall, all crash
		// state clears and respawnTime starts the 50-tick blink and protection.
		if (RaceGame.playTicks - this.crashTime == 40 || RaceGame.playTicks - this.drownTime == 15 || RaceGame.playTicks - this.fallTime == 30) {
			if (this.drownTime != -1) {
				for (int index = 0; index < 15; ++index) {
					Track.spawnEffect((short) 8, this.x, this.y, -1, -1, !this.nearTrack, true);
				}
			}

			this.drowning = false;
			this.drownStart = -1;
			this.sinkDepth = 0;
			this.health = maxHealth;
			this.velX = 0;
			this.velY = 0;
			this.lastVelX = 0;
			this.lastVelY = 0;
			this.speed = 0;
			this.crashTime = -1;
			this.drownTime = -1;
			this.fallTime = -1;
			this.respawnTime = RaceGame.playTicks;
			this.crashed = false;
			this.hitBy = null;
		}

		if (this.drownTime != -1) {
			this.loadHeading();
		}

	}

	/**
	 * frame = (angle+5)/11.25 computed in 16.16 fixed point, giving 32 frames; angle 180 gives
	 * 185/11.25 = 16.4, so 16, and angle 351 gives 31.6, so 31.
	 */
	private void updateFrame() {
		this.frame = ((this.angle + 5) % 360 << 16) / 1125 * 100 >> 16;
	}

	/**
	 * Vibration is only for the human kart.
	 */
	private void rumble(int sound) {
		if (!this.computer) {
			Vibrator.play(sound);
		}

	}

	/**
	 * Ignored near hidden checkpoints. Each call restarts the 60-tick skid, sets grip to 98 and
	 * picks the spin direction from tick parity: even ticks -1, odd ticks 1. The human kart
	 * vibrates only when a skid starts.
	 */
	public final void skid(boolean withSmoke) {
		if (!this.nearTrack) {
			if (this.skidTime == -1 && !this.computer) {
				Vibrator.play(6);
			}

			this.currentGrip = skidGrip;
			this.skidTime = RaceGame.playTicks;
			int parity = RaceGame.playTicks % 2;
			if (parity == 0) {
				this.skidDirection = -1;
			}

			if (parity == 1) {
				this.skidDirection = 1;
			}

			if (withSmoke) {
				Track.spawnEffect((short) 3, this.x, this.y, this.velX, this.velY, !this.nearTrack, false);
				Track.spawnEffect((short) 3, this.x, this.y, this.velX, this.velY, !this.nearTrack, false);
			}

		}
	}

	/**
	 * After the computer kart gets stuck, scans tiles in a 3 by 3 block shifted against its
	 * heading (a positive direction x scans offsets -2..0, a negative one 0..2, zero -1..1), and
	 * the same for y. It takes the first tile whose bits 16 to 23 are below 72 as a detour point.
	 */
	private void avoidObstacle() {
		boolean found = false;
		int fromX = -1;
		int toX = 2;
		int fromY = -1;
		int toY = 2;
		if (this.direction[0] > 0) {
			fromX = -2;
			toX = 1;
		} else if (this.direction[0] < 0) {
			fromX = 0;
			toX = 3;
		}

		if (this.direction[1] > 0) {
			fromY = -2;
			toY = 1;
		} else if (this.direction[1] < 0) {
			fromY = 0;
			toY = 3;
		}

		for (int offsetX = fromX; offsetX < toX && !found; ++offsetX) {
			for (int offsetY = fromY; offsetY < toY && !found; ++offsetY) {
				if ((Track.tileAt(this.x + (offsetX << 5), this.y + (offsetY << 5)) & 0xffffff) >> 16 < 72) {
					found = true;
					this.detouring = true;
					this.detourPoint[0] = (short) (this.x + (offsetX << 5));
					this.detourPoint[1] = (short) (this.y + (offsetY << 5));
					this.stuckTicks = 0;
					// Within 60 pixels of the current waypoint, steps back one waypoint so the
					// kart re-approaches it after the detour.
					if (length(this.x - Track.waypoints[this.waypoint][0], this.y - Track.waypoints[this.waypoint][1]) < 60) {
						this.waypoint = (Track.waypoints.length + this.waypoint - 1) % Track.waypoints.length;
					}
				}
			}
		}

	}

	/**
	 * Computer driver: adjusts speed bias every 6 ticks, detects being stuck, fires items, picks a
	 * lane and steers 9 degrees per tick toward the lane's current waypoint or the detour point,
	 * then accelerates through applyDrag.
	 */
	private void updateAi() {
		if (RaceGame.playTicks % 6 == 0) {
			// A larger position number means further back, so karts behind the player brake, which
			// raises maxSpeed, and karts ahead accelerate, which lowers it.
			if (this.position > Track.player.position) {
				this.brake();
			}

			if (this.position < Track.player.position) {
				this.accelerate();
			}
		}

		this.steered = false;
		// prevFixed holds the position before the last move (or the last setPosition), so moving
		// under 250 fixed units, about one pixel, per axis counts as stuck.
		if (Math.abs(this.prevFixedX - this.fixedX) < 250 && Math.abs(this.prevFixedY - this.fixedY) < 250) {
			++this.stuckTicks;
		} else {
			this.stuckTicks = 0;
		}

		// Waits 30 stuck ticks and skips karts sinking or less than 20 ticks out of water.
		if (this.stuckTicks > 30 && this.sinkStart == -1 && RaceGame.playTicks - this.sinkEnd > 20) {
			this.avoidObstacle();
		}

		boolean chasing = false;
		// roll is 0..99, so lucky holds about 25 percent of the time.
		int roll = Math.abs(LEGORacers.random.nextInt() % 100);
		boolean lucky = roll < 25;
		if (this.target != null && !this.detouring) {
			chasing = true;
			// Items 0 and 1 fire whenever a target exists; item 2 fires only on a lucky roll.
			if (this.item != -1 && (this.item == 1 || this.item == 0 || this.item == 2 && lucky)) {
				this.fireItem();
			}
		}

		// Also fires items above 2 when the kart at index position in Track.karts is targeting
		// this kart, on a lucky roll.
		if (this.item > 2 && this.position < Track.karts.length && Track.karts[this.position].target != null && Track.karts[this.position].target == this && lucky) {
			this.fireItem();
		}

		if (this.detouring) {
			this.wobble = false;
		}

		// Without a target, the kart drifts back to the middle lane 35 ticks after the last lane
		// change.
		if (!chasing && RaceGame.playTicks - this.laneChangeTime > 35) {
			this.lane = laneMiddle;
		}

		if (!this.steered && this.wobble) {
			// Wobble turns left for the first 50 ticks of each 100-tick cycle and right for the
			// rest.
			if (RaceGame.playTicks % 100 < 50) {
				this.steer(-1);
			} else {
				this.steer(1);
			}

			this.steered = true;
		}

		if (chasing && !this.steered) {
			// side is now in pixels; the lane logic acts only while the target lies within twice
			// its distance of the heading line.
			int side = RaceGame.lineDistance(this.target.fixedX, this.target.fixedY, this.x << 8, this.y << 8, this.x + this.direction[0] << 8, this.y + this.direction[1] << 8) >> 8;
			int distance = length(this.x - this.target.x, this.y - this.target.y);
			if (Math.abs(side) < distance << 1) {
				this.laneChangeTime = RaceGame.playTicks;
				// From the middle lane, moves to the side the target is on. From a side lane,
				// returns to the middle once the target crosses over, or else turns toward it.
				if (this.lane == laneMiddle) {
					if (side > 0) {
						this.lane = laneRight;
					} else if (side <= 0) {
						this.lane = laneLeft;
					}
				} else if (this.lane == laneLeft) {
					if (side > 0) {
						this.lane = laneMiddle;
					} else {
						this.steer(-1);
						this.steered = true;
					}
				} else if (this.lane == laneRight) {
					if (side < 0) {
						this.lane = laneMiddle;
					} else {
						this.steer(1);
						this.steered = true;
					}
				}
			}
		}

		// All three paths are indexed by the same waypoint counter, which wraps by the length of
		// Track.waypoints.
		short[][] path = Track.waypoints;
		if (this.lane == laneLeft) {
			path = Track.leftLane;
		} else if (this.lane == laneRight) {
			path = Track.rightLane;
		}

		this.targetPoint = path[this.waypoint];
		if (this.detouring) {
			this.targetPoint = this.detourPoint;
		}

		int targetSide = RaceGame.lineDistance(this.targetPoint[0] << 8, this.targetPoint[1] << 8, this.x << 8, this.y << 8, this.x + this.direction[0] << 8, this.y + this.direction[1] << 8);
		int targetDistance = length(this.x - this.targetPoint[0], this.y - this.targetPoint[1]);
		int aheadX = this.x + (this.direction[0] >> 2) - this.targetPoint[0];
		int aheadY = this.y + (this.direction[1] >> 2) - this.targetPoint[1];
		boolean pastPoint = aheadX * aheadX + aheadY * aheadY >= targetDistance * targetDistance;
		// No turn when the point is within distance/8 of the heading line and ahead, when the kart
		// already turned this tick, or for 5 ticks after a lane change. A kart behind the player
		// then boosts on a roll of 99, i.e. 1 percent.
		if (Math.abs(targetSide) >> 8 <= targetDistance >> 3 && !pastPoint || this.steered || RaceGame.playTicks - this.laneChangeTime <= 5) {
			this.lastSteer = 0;
			if (this.position > Track.player.position && this.boostTime == -1 && roll > 98) {
				this.useBoost();
			}
		} else {
			// A positive side turns the kart by -9 degrees and a negative side by +9.
			if (targetSide > 0) {
				this.steer(-1);
			} else if (targetSide < 0) {
				this.steer(1);
			}

			this.steered = true;
		}

		this.applyDrag();
		if (!this.detouring) {
			// Advances to the next waypoint within 55 pixels; a detour ends within 10 pixels of
			// its point.
			if (targetDistance < 55) {
				++this.waypoint;
				this.waypoint %= Track.waypoints.length;
				return;
			}
		} else if (targetDistance < 10) {
			this.detouring = false;
		}

	}

	/**
	 * Moves the kart one tick. Drive velocity is speed scaled by the direction vector and is
	 * blended with last tick's velocity using currentGrip and 100 - currentGrip as percentOf
	 * weights, so high grip keeps more of the old motion. Magnets, jumps and skid marks are then
	 * applied.
	 */
	private void moveKart() {
		this.velX = RaceGame.percentOf(this.speed, this.direction[0]);
		this.velY = RaceGame.percentOf(this.speed, this.direction[1]);
		int driveX = this.velX;
		int driveY = this.velY;
		this.prevX = this.x;
		this.prevY = this.y;
		this.prevFixedX = this.fixedX;
		this.prevFixedY = this.fixedY;
		this.velX = RaceGame.percentOf(this.velX, 100 - this.currentGrip) + RaceGame.percentOf(this.lastVelX, this.currentGrip);
		this.velY = RaceGame.percentOf(this.velY, 100 - this.currentGrip) + RaceGame.percentOf(this.lastVelY, this.currentGrip);
		if (this.attracted) {
			for (int index = 0; index < this.attractorCount; ++index) {
				// The third element of the normalized pull, divided by 16 and floored at 10,
				// divides the pull added to the velocity, so a larger third value gives a weaker
				// pull.
				int[] pull = RaceGame.normalize(Track.magnets[this.attractors[index]][0] - this.x, Track.magnets[this.attractors[index]][1] - this.y);
				int strength = pull[2] >> 4;
				if (strength < 10) {
					strength = 10;
				}

				this.velX += (pull[0] << 3) / strength;
				this.velY += (pull[1] << 3) / strength;
			}
		}

		if (this.jump > 0) {
			// Falls by halving while above 200, then flips to rising from 220 and grows by half
			// until it reaches jumpPeak. For a peak of 4000: 4000, 2000, 1000, 500, 250, 125, then
			// 220, 330, 495 and so on until 5631 ends the jump at 0.
			if (this.jump > 200 && this.jumpDirection == -1) {
				this.jump -= this.jump / 2;
			} else if (this.jump > 200 && this.jumpDirection == 1) {
				this.jump += this.jump / 2;
				if (this.jump >= this.jumpPeak) {
					this.jump = 0;
				}
			} else if (this.jump <= 200) {
				this.jumpDirection *= -1;
				this.jump = 220;
			}

			this.jumpOffset = 0;
			if (this.jump != 0) {
				// Raises the sprite by half the pixel gap below the peak, e.g. jump 220 with peak
				// 4000 gives (3780>>8)/2 = 7.
				this.jumpOffset = (this.jumpPeak - this.jump >> 8) / 2;
			}

			if (this.jumpHeight < 2000) {
				this.jumpHeight = this.jump >> 8;
			}
		}

		this.fixedX += this.velX;
		this.fixedY += this.velY;
		this.x = this.fixedX >> 8;
		this.y = this.fixedY >> 8;
		// Every other tick, records the bottom centre of each rear wheel's frame rectangle,
		// treating the rectangle as x, y, width, height, as the new end of the skid-mark segment.
		if (RaceGame.playTicks % 2 == 0) {
			short[] rect = rearLeftWheel.data.getFrameRect(this.frame + 1);
			int markX = this.x - (rearLeftWheel.width >> 1) + rect[0] + (rect[2] >> 1);
			int markY = this.y - (rearLeftWheel.height >> 1) + rect[1] + rect[3];
			this.prevLeftMark[0] = this.leftMark[0];
			this.prevLeftMark[1] = this.leftMark[1];
			this.leftMark[0] = markX;
			this.leftMark[1] = markY;
			short[] rect1 = rearRightWheel.data.getFrameRect(this.frame + 1);
			int markX1 = this.x - (rearRightWheel.width >> 1) + rect1[0] + (rect1[2] >> 1);
			int markY1 = this.y - (rearRightWheel.height >> 1) + rect1[1] + rect1[3];
			this.prevRightMark[0] = this.rightMark[0];
			this.prevRightMark[1] = this.rightMark[1];
			this.rightMark[0] = markX1;
			this.rightMark[1] = markY1;
		}

		this.oldVelocity[0] = driveX;
		this.oldVelocity[1] = driveY;
		this.newVelocity[0] = this.velX;
		this.newVelocity[1] = this.velY;
		// alignment is the cosine between drive and actual velocity scaled by 256; below 204 in
		// magnitude (about 0.8), the paths differ by more than about 37 degrees.
		int alignment = 0;
		if ((this.velX != 0 || this.velY != 0) && (driveX != 0 || driveY != 0)) {
			int product = dot(this.oldVelocity, this.newVelocity);
			int lengths = length(this.oldVelocity[0], this.oldVelocity[1]) * length(this.newVelocity[0], this.newVelocity[1]) >> 8;
			if (lengths != 0) {
				alignment = product / lengths;
			}
		}

		// leave skid marks when the drift direction differs strongly from the heading
		if (Math.abs(alignment) < 204 && this.jump < 400 && this.speed > 1000 && this.sinkStart == -1 && this.onPlainGround) {
			// Needs little jump height, a speed above 1000, no sinking and plain ground.
			if (RaceGame.playTicks % 2 == 0) {
				Track.spawnEffect((short) 0, this.prevLeftMark[0], this.prevLeftMark[1], this.leftMark[0], this.leftMark[1], !this.nearTrack, false);
				Track.spawnEffect((short) 0, this.prevRightMark[0], this.prevRightMark[1], this.rightMark[0], this.rightMark[1], !this.nearTrack, false);
			}

			int smokeX = this.rightMark[0];
			int smokeY = this.rightMark[1];
			// Smoke comes from the left wheel after a left turn and from the right wheel
			// otherwise.
			if (this.lastSteer == -1) {
				smokeX = this.leftMark[0];
				smokeY = this.leftMark[1];
			}

			Track.spawnEffect((short) 1, smokeX, smokeY, this.velX, this.velY, !this.nearTrack, true);
		}

		// Kept for the grip blend on the next tick and altered by surfaces and bounces in between.
		this.lastVelX = this.velX;
		this.lastVelY = this.velY;
		// Keeps the hitbox centred on the pixel position.
		this.hitbox.x = this.x - this.hitbox.width / 2;
		this.hitbox.y = this.y - this.hitbox.height / 2;
	}

	/**
	 * Starts a jump only at speed 1024 or more and only from the ground; height is both the start
	 * value and the peak.
	 */
	public final void startJump(int height) {
		if (this.speed < 1024) {
			return;
		}
		if (this.jump != 0) {
			return;
		}
		this.jumpDirection = -1;
		this.jump = height;
		this.jumpPeak = height;
	}

	/**
	 * Pushes the fixed x position by offset, deals |velX|/256 raw damage (doubled in applyDamage,
	 * e.g. velX 1280 gives 10 health), reverses x velocity for the next blend and stops the kart.
	 */
	public final void bounceX(int offset) {
		if (this.speed > 512) {
			Track.spawnEffect((short) 1, this.x, this.y, this.velX, this.velY, !this.nearTrack, true);
			Track.spawnEffect((short) 1, this.x, this.y, this.velX, this.velY, !this.nearTrack, true);
			Track.spawnEffect((short) 1, this.x, this.y, this.velX, this.velY, !this.nearTrack, true);
			Track.spawnEffect((short) 1, this.x, this.y, this.velX, this.velY, !this.nearTrack, true);
		}

		this.fixedX += offset;
		this.applyDamage(Math.abs(this.velX >> 8));
		if (!this.computer) {
			Calc.vibrate(200);
			Vibrator.play(4);
		}

		this.velX *= -1;
		this.lastVelX = this.velX;
		this.x = this.fixedX >> 8;
		this.speed = 0;
	}

	/**
	 * Same as bounceX along the y axis.
	 */
	public final void bounceY(int offset) {
		if (this.speed > 512) {
			Track.spawnEffect((short) 1, this.x, this.y, this.velX, this.velY, !this.nearTrack, true);
			Track.spawnEffect((short) 1, this.x, this.y, this.velX, this.velY, !this.nearTrack, true);
			Track.spawnEffect((short) 1, this.x, this.y, this.velX, this.velY, !this.nearTrack, true);
			Track.spawnEffect((short) 1, this.x, this.y, this.velX, this.velY, !this.nearTrack, true);
		}

		this.fixedY += offset;
		this.applyDamage(Math.abs(this.velY >> 8));
		if (!this.computer) {
			Vibrator.play(4);
			Calc.vibrate(200);
		}

		this.velY *= -1;
		this.lastVelY = this.velY;
		this.y = this.fixedY >> 8;
		this.speed = 0;
	}

	private void loadHeading() {
		int index = this.angle / 9;
		// The look-ahead vector keeps its old value while the kart is crashed with no crash, drown
		// or fall timer running.
		if (!this.crashed || this.drownTime != -1 || this.fallTime != -1 || this.crashTime != -1) {
			this.lookVector[0] = lookX[index];
			this.lookVector[1] = lookY[index];
		}

		this.direction[0] = directionX[index];
		this.direction[1] = directionY[index];
		this.frontVector[0] = frontX[index];
		this.frontVector[1] = frontY[index];
	}

	/**
	 * Draws the shadow, then the wheels and body for the current frame at the given screen point;
	 * lift clips the drawing while the kart sinks.
	 */
	public final void drawAt(Graphics graphics, int drawX, int drawY, int lift) {
		graphics.drawImage(shadow, drawX - (bodySprites[this.model].width >> 1) + 14, drawY - (bodySprites[this.model].height >> 1) + this.jumpOffset - lift + 24, 0);
		if (lift != 0) {
			graphics.setClip(this.x - 20 - Track.cameraX, this.y - 15 - Track.cameraY - lift - this.jumpOffset - 40, 40, 70);
		}

		bodySprites[this.model].transform = 0;
		int bodyFrame = this.frame;
		// Body sprites hold 17 frames and cover the 32 headings with transform 2: frames 9 to 16
		// map to 7 down to 0 with transform 2, 17 to 24 map to 9 to 16, and 25 to 31 map to 15
		// down to 9 with transform 2.
		if (this.frame >= 9 && this.frame < 17) {
			bodyFrame = 8 - this.frame % 8;
			if (this.frame == 16) {
				bodyFrame = 0;
			}

			bodySprites[this.model].transform = 2;
		}

		if (this.frame >= 17 && this.frame < 25) {
			bodyFrame = this.frame - 8;
		}

		if (this.frame >= 25) {
			bodyFrame = 16 - this.frame % 8;
			bodySprites[this.model].transform = 2;
		}

		bodySprites[this.model].frame = bodyFrame;
		frontLeftWheel.frame = this.frame;
		frontRightWheel.frame = this.frame;
		rearLeftWheel.frame = this.frame;
		rearRightWheel.frame = this.frame;
		bodySprites[this.model].setPosition(drawX - (bodySprites[this.model].width >> 1), drawY - (bodySprites[this.model].height >> 1));
		frontLeftWheel.setPosition(bodySprites[this.model].x, bodySprites[this.model].y);
		frontRightWheel.setPosition(bodySprites[this.model].x, bodySprites[this.model].y);
		rearLeftWheel.setPosition(bodySprites[this.model].x, bodySprites[this.model].y);
		rearRightWheel.setPosition(bodySprites[this.model].x, bodySprites[this.model].y);
		if (this.bumpy && this.speed > 700) {
			// Shifts all wheels up by the same 0 to 2 pixels, advancing through the table every 2
			// ticks.
			bumpIndex = (RaceGame.playTicks >> 1) % bumpOffsets.length;
			frontLeftWheel.y -= bumpOffsets[bumpIndex];
			frontRightWheel.y -= bumpOffsets[bumpIndex];
			rearLeftWheel.y -= bumpOffsets[bumpIndex];
			rearRightWheel.y -= bumpOffsets[bumpIndex];
		}

		// wheels facing away from the viewer are drawn before the body
		if (this.frame < 8 || this.frame >= 24) {
			frontLeftWheel.paint(graphics);
			rearLeftWheel.paint(graphics);
		}

		if (this.frame > 8 && this.frame < 24) {
			frontRightWheel.paint(graphics);
			rearRightWheel.paint(graphics);
		}

		bodySprites[this.model].paint(graphics);
		if (this.frame >= 8 && this.frame < 24) {
			frontLeftWheel.paint(graphics);
			rearLeftWheel.paint(graphics);
		}

		if (this.frame <= 8 || this.frame >= 24) {
			frontRightWheel.paint(graphics);
			rearRightWheel.paint(graphics);
		}

	}

	/**
	 * Draws the kart in screen space with its shield sparks, flash, crash cross, position badge,
	 * health bar and trails. It also updates sinkDepth, which update reads to trigger drowning
	 * damage.
	 */
	public final void drawAll(Graphics graphics) {
		for (int index = 0; index < 4; ++index) {
			// Four sparks 10 table steps (90 degrees) apart circle the kart, advancing 9 degrees a
			// tick, on an ellipse 20 pixels wide and 10 pixels high.
			this.shieldSparks[index * 2] = this.x - Track.cameraX + directionX[(index * 10 + RaceGame.playTicks) % directionX.length] / 5 - (Track.shieldSprite.width >> 1);
			this.shieldSparks[index * 2 + 1] = this.y - Track.cameraY + (directionY[(index * 10 + RaceGame.playTicks) % directionY.length] / 5 >> 1) - this.jumpOffset - (Track.shieldSprite.height >> 1);
		}

		// Draws a cross over a crashed kart once the hit is more than 30 ticks old, unless
		// hitBy[4] is 6.
		if (this.crashed && this.hitBy != null && RaceGame.playTicks - this.hitBy[7] > 30 && this.hitBy[4] != 6) {
			Track.drawLine(graphics, this.x - 10 - Track.cameraX, this.y - 10 - Track.cameraY, this.x + 10 - Track.cameraX, this.y + 10 - Track.cameraY, 6, true);
			Track.drawLine(graphics, this.x + 10 - Track.cameraX, this.y - 10 - Track.cameraY, this.x - 10 - Track.cameraX, this.y + 10 - Track.cameraY, 6, true);
		}

		// Draws nothing during a crash or drowning, or more than 25 ticks into a fall.
		if (this.crashTime == -1 && this.drownTime == -1 && (RaceGame.playTicks - this.fallTime <= 25 || this.fallTime == -1)) {
			int sink;
			if (this.sinkStart != -1) {
				// Shallow water sinks 1 pixel per tick up to 8, and after leaving the kart rises 1
				// pixel per tick. Drowning sinks 2 per tick up to 35.
				sink = Math.min(RaceGame.playTicks - this.sinkStart, 8);
				this.sinkDepth = sink;
			} else {
				sink = Math.max(this.sinkDepth - (RaceGame.playTicks - this.sinkEnd), 0);
			}

			if (this.drownStart != -1) {
				sink = Math.min((RaceGame.playTicks - this.drownStart) * 2, 35);
				this.sinkDepth = sink;
			}

			if (this.crashed && this.hitBy != null) {
				sink = RaceGame.playTicks - this.hitBy[7];
				if (this.hitBy[4] == 6) {
					sink = RaceGame.playTicks - this.hitBy[7] << 2;
				}
			}

			if (sink != 0 && RaceGame.playTicks - this.fallTime > 1 && this.fallTime != -1) {
				graphics.setClip(this.x - 20 - Track.cameraX, this.y - 15 - Track.cameraY - sink - this.jumpOffset - 40, 40, 70);
			}

			if (this.shielded) {
				Track.shieldSprite.frame = (RaceGame.playTicks >> 1) % Track.shieldSprite.frameCount;

				for (int index = 0; index < 8; index += 2) {
					// Sparks above the kart's centre are drawn before the body and the rest after
					// it, so they pass behind and in front.
					if (this.shieldSparks[index + 1] < this.y - Track.cameraY - 5) {
						Track.shieldSprite.setPosition(this.shieldSparks[index], this.shieldSparks[index + 1]);
						Track.shieldSprite.paint(graphics);
					}
				}
			}

			if (RaceGame.playTicks - this.flashTime < 40) {
				Track.flashSprite.frame = (RaceGame.playTicks >> 1) % Track.flashSprite.frameCount;
				Track.flashSprite.setPosition(this.x - (Track.flashSprite.width >> 1) - Track.cameraX, this.y - (Track.flashSprite.height >> 1) - Track.cameraY);
				Track.flashSprite.paint(graphics);
			}

			// blink for a while after respawning
			if (RaceGame.playTicks - this.respawnTime > 50 || RaceGame.playTicks % 2 == 0) {
				this.drawAt(graphics, this.x - Track.cameraX, this.y - Track.cameraY - this.jumpOffset + sink, sink);
			}

			bodySprites[this.model].setPosition(this.x - Track.cameraX - (bodySprites[this.model].width >> 1), this.y - Track.cameraY - this.jumpOffset + sink - (bodySprites[this.model].height >> 1));
			if (this.shielded) {
				for (int index = 0; index < 8; index += 2) {
					if (this.shieldSparks[index + 1] >= this.y - Track.cameraY - 5) {
						Track.shieldSprite.setPosition(this.shieldSparks[index], this.shieldSparks[index + 1]);
						Track.shieldSprite.paint(graphics);
					}
				}
			}

			// Two badge frames per position, the odd one for the human kart; third place for the
			// human kart is frame 5.
			int badge = (this.position - 1) * 2;
			if (!this.computer) {
				++badge;
			}

			Track.positionSprite.frame = badge;
			Track.positionSprite.setPosition(this.x - (Track.positionSprite.width >> 1) - Track.cameraX, bodySprites[this.model].y - Track.positionSprite.height + 6);
			Track.positionSprite.paint(graphics);
			RaceGame.paintProgressBar(graphics, bodySprites[this.model].x + bodySprites[this.model].width / 2 - 8, bodySprites[this.model].y + 10, 17, 4, this.health, maxHealth, 0, 16777215);
			// Restores the full-screen clip set for sinking or falling.
			graphics.setClip(0, 0, LEGORacers.screenWidth, LEGORacers.screenHeight);
			if (this.hitbox.intersects(Track.view)) {
				this.drawTrails(graphics);
			}

			return;
		}
	}

	/**
	 * Accelerates rather than slows: it raises speed to at least 256 and adds a quarter per
	 * qualifying call, e.g. 1600 becomes 2000. Detouring or turning computer karts gain only on
	 * every third tick and slowed karts on every second tick, and the result is clamped to the
	 * normal or boost cap.
	 */
	public final void applyDrag() {
		if (RaceGame.paused || Track.raceOver || this.drowning || this.crashed || this.frozen) {
			return;
		}
		if (this.finished) {
			return;
		}
		if (this.speed < 256) {
			this.speed = 256;
		}

		if (!this.detouring && !this.slowed || this.detouring && this.computer && RaceGame.playTicks % 3 == 0 || this.computer && this.steered && RaceGame.playTicks % 3 == 0 || this.slowed && RaceGame.playTicks % 2 == 0) {
			this.speed += this.speed >> 2;
			if (this.slowed && this.speed > this.maxSpeed >> 1) {
				this.speed -= this.speed >> 2;
			}
		}

		if (this.boostTime == -1) {
			if (this.speed > this.maxSpeed) {
				this.speed = this.maxSpeed;
			}
		} else if (this.speed > boostMaxSpeed) {
			this.speed = boostMaxSpeed;
		}

	}

	/**
	 * Turns 9 degrees and wraps, e.g. 0 minus 9 gives 351; it is ignored while high in a jump or
	 * after finishing.
	 */
	public final void steer(int turn) {
		if (RaceGame.paused || Track.raceOver) {
			return;
		}
		if (this.jump > 200 || this.finished) {
			return;
		}
		this.lastSteer = turn;
		if (turn == -1) {
			this.angle -= 9;
			this.angle = (this.angle + 360) % 360;
		}

		if (turn == 1) {
			this.angle += 9;
			this.angle %= 360;
		}

	}

	/**
	 * Fires the held item forward and clears it; while any crash, drown or fall timer runs,
	 * nothing fires and the item is kept.
	 */
	public final void fireItem() {
		if (this.crashTime != -1 || this.drownTime != -1 || this.fallTime != -1) {
			return;
		}
		// Shot speed in pixels is maxSpeed/256 + 4 scaled by the direction vector, e.g. 12 along
		// the heading at maxSpeed 2048.
		int shotX = RaceGame.percentOf((this.maxSpeed >> 8) + 4, this.direction[0]);
		int shotY = RaceGame.percentOf((this.maxSpeed >> 8) + 4, this.direction[1]);
		int shotAngle = (360 + this.angle + 90) % 360;
		switch(this.item) {
			case 0:
				Track.fireWeapon((short) 0, this.x, this.y, shotX, shotY, this.owner, !this.nearTrack, shotAngle);
				break;
			case 1:
				// Item 1 also carries the kart's own pixel velocity plus half the shot speed.
				Track.fireWeapon((short) 1, this.x, this.y, (this.velX >> 8) + (shotX >> 1), (this.velY >> 8) + (shotY >> 1), this.owner, !this.nearTrack, 0);
				break;
			case 2:
				this.flashTime = RaceGame.playTicks;
				Track.fireWeapon((short) 2, this.x, this.y, shotX, shotY, this.owner, !this.nearTrack, 0);
				break;
			case 3:
				Track.fireWeapon((short) 3, this.x, this.y, shotX, shotY, this.owner, !this.nearTrack, 0);
				break;
			case 4:
				Track.fireWeapon((short) 4, this.x, this.y, shotX, shotY, this.owner, !this.nearTrack, 0);
				break;
			case 5:
				Track.fireWeapon((short) 5, this.x, this.y, shotX, shotY, this.owner, !this.nearTrack, 0);
				break;
			case 6:
				Track.fireWeapon((short) 6, this.x, this.y, shotX, shotY, this.owner, !this.nearTrack, 0);
				break;
			case 7:
				Track.fireWeapon((short) 7, this.x, this.y, shotX, shotY, this.owner, !this.nearTrack, 0);
				break;
			default:
				break;
		}

		this.item = -1;
	}

	private static int dot(int[] first, int[] second) {
		return first[0] * second[0] + first[1] * second[1];
	}

	/**
	 * dx*dx + dy*dy must fit in an int, so each delta must stay below about 32000.
	 */
	public static int length(int dx, int dy) {
		return (int) Calc.integerSqrt(dx * dx + dy * dy);
	}

	/**
	 * Accepts at most 9 entries so the last row keeps its -1 terminator.
	 */
	public final void addTrailA(int tile, int tileX, int tileY) {
		if (this.trailCountA < this.trailA.length - 1) {
			this.trailA[this.trailCountA][2] = tile;
			this.trailA[this.trailCountA][0] = tileX;
			this.trailA[this.trailCountA][1] = tileY;
			++this.trailCountA;
		}

	}

	public final void addTrailB(int tile, int tileX, int tileY) {
		if (this.trailCountB < this.trailB.length - 1) {
			this.trailB[this.trailCountB][2] = tile;
			this.trailB[this.trailCountB][0] = tileX;
			this.trailB[this.trailCountB][1] = tileY;
			++this.trailCountB;
		}

	}

	public final void addTrailC(int tile, int tileX, int tileY) {
		if (this.trailCountC < this.trailC.length - 1) {
			this.trailC[this.trailCountC][2] = tile;
			this.trailC[this.trailCountC][0] = tileX;
			this.trailC[this.trailCountC][1] = tileY;
			++this.trailCountC;
		}

	}

	/**
	 * Doubles the amount and ignores damage while shielded, finished, recently respawned, crashed,
	 * drowned, falling, paused or after the race. At zero health the kart crashes and gets a
	 * respawn point at the waypoint of the previous checkpoint, or one earlier if it drowned,
	 * wrapping to the last checkpoint.
	 */
	public final void applyDamage(int amount) {
		int damage = amount * 2;
		if (this.crashTime != -1 || this.drownTime != -1 || this.fallTime != -1 || this.shielded || this.finished || this.justRespawned() || Track.raceOver || RaceGame.paused) {
			return;
		}
		this.health -= damage;
		if (this.health <= 0) {
			this.detouring = false;
			if (!this.drowning) {
				if (!this.computer) {
					Vibrator.play(5);
				}

				for (int index = 0; index < 4; ++index) {
					Track.spawnEffect((short) 4, this.prevX, this.prevY, 1, this.owner, !this.nearTrack, false);
					Track.spawnEffect((short) 12, this.prevX, this.prevY, 1, this.owner, !this.nearTrack, false);
				}
			}

			this.crashTime = RaceGame.playTicks;
			this.jump = 0;
			this.crashed = true;
			int previous = this.checkpoint - 1;
			if (this.drowned) {
				this.drowned = false;
				--previous;
			}

			if (previous < 0) {
				previous = Track.checkpoints.length - 1;
			}

			// Adds up to 999 fixed units, under 4 pixels, of random offset on each axis.
			this.respawnX = (Track.waypoints[previous][0] << 8) + LEGORacers.random.nextInt() % 1000;
			this.respawnY = (Track.waypoints[previous][1] << 8) + LEGORacers.random.nextInt() % 1000;
			int following = (previous + 1 + Track.waypoints.length) % Track.waypoints.length;
			this.targetPoint = Track.waypoints[following];
		}

	}

	/**
	 * Records the old fixed position, as moveKart does, so updateAi's stuck test sees this move.
	 */
	public final void setPosition(int newFixedX, int newFixedY) {
		this.prevFixedX = this.fixedX;
		this.prevFixedY = this.fixedY;
		this.fixedX = newFixedX;
		this.fixedY = newFixedY;
		this.x = this.fixedX >> 8;
		this.y = this.fixedY >> 8;
	}

	/**
	 * Starts a 30-tick boost only with a boost in stock and no boost running.
	 */
	public final void useBoost() {
		if (Track.raceOver || RaceGame.paused) {
			return;
		}
		if (this.boosts <= 0 || this.boostTime != -1) {
			return;
		}
		if (!this.computer) {
			Vibrator.play(8);
		}

		this.boostTime = RaceGame.playTicks;
		--this.boosts;
	}

}
