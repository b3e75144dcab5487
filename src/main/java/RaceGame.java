/*
 * Runs the menu side of a racing game and drives its main loop. run() repeatedly calls update(),
 * handleInput() and a blocking repaint, padding each frame to about 55 ms. Almost all state is
 * static and shared, and screenId picks which paint, update and input branch handles a frame; race
 * screens pass their work to the Track held in raceScene. A screen change is never immediate:
 * changeScreen queues the target, and updateTransition sweeps white strips over the display and
 * swaps screenId on the halfway frame, where it also loads or frees resources and saves settings.
 * Text panels need layoutText to fill the shared line table before paintText draws from it, and
 * the class also carries fixed-point helpers for colour blending, percentages, rotation and vector
 * geometry.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame {

    /**
     * Wall-clock time in milliseconds when the exit screen was confirmed, or -1 when no countdown
     * is running; run() ends the loop once 3000 ms have passed since this value.
     */
    private static long menuTimer = -1;
    public static boolean dialogOpen = false;
    public static boolean musicEnabled = true;
    public static short pageSpeed = 200;
    private static String appVersion = "";
    public static boolean paused = false;
    public boolean running = false;
    /**
     * Counts painted frames only while a race screen is shown and not paused.
     */
    public static int playTicks = 1;
    /**
     * Counts every painted frame except while the loading screen is up or a save is running.
     * Transitions, blinking, bobbing arrows, the preview spin and marquee timing are all measured
     * against it, so freezing it also freezes them.
     */
    public static int frameCounter = 1;
    /**
     * Target length of one loop pass in milliseconds; run() sleeps for whatever the repaint left
     * over.
     */
    public static long frameIntervalMs = 55;
    private static long frameStartMs;
    private static long frameEndMs;
    private static long frameTimeMs;
    public static int loadedCount = 0;
    public static int careerMode = 0;
    /**
     * Point lists for the 15 tracks, indexed by track number; updateTrackPreview reads each point
     * as [x, y]. map_x and map_y must always be sized to the entry of the active track.
     */
    public static short[][][] trackPaths = new short[15][][];
    /**
     * Four values per track; updateTrackPreview averages indices 0 and 2 for the camera x and
     * indices 1 and 3 for the camera y.
     */
    public static short[][] trackBounds = new short[15][4];
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Career sequence of track numbers, indexed by currentLevel, with each of the 15 tracks
     * exactly once. checkTrackLocked compares a track's position here with the stored unlock
     * level, so level 4 plays track 3, and track 9 (position 3) needs an unlock level of at least
     * 3.
     */
    public static final short[] trackOrder = {0, 12, 6, 9, 3, 13, 1, 7,
        4, 10, 2, 8, 14, 11, 5};
    public static int currentLevel = 0;
    public static int selectedTrack = 0;
    /**
     * Track the preview is showing. After a left or right press it lags selectedTrack until the
     * preview's midpoint swap, and every change to it must come with map_x and map_y reallocated
     * to its path length.
     */
    public static int activeTrack = 0;
    /**
     * Frames after the last left or right press on track select before a race may start; the
     * preview's shrink-and-grow animation spans this same window.
     */
    public static int readyDelay = 20;
    /**
     * Divisor applied to track points around the camera in the preview: 1 draws full size and
     * larger values pull the outline toward the centre.
     */
    public static int zoomScale = 1;
    /**
     * Filled by the constructor with consecutive characters from 'A'; name entry maps an item code
     * c to letters[c - 300].
     */
    public static char[] letters = new char[28];
    /**
     * Item codes for the delete and finish entries of the name-entry carousel. They equal 300 + 26
     * and 300 + 27, so the last two letters slots are always drawn as the words "del" and "end"
     * and never as characters.
     */
    private static int deleteKey = 326;
    private static int endKey = 327;
    public static int lastInputTick = 0;
    public Track raceScene;
    /**
     * Id of the screen being painted and handled. Race screens are 100, the main menu is 50 and
     * the sub-screens are below 50; ids above 50 send update and input to the race code.
     */
    public static int screenId = 50;
    /**
     * Screen queued by changeScreen, applied on the transition's halfway frame and set to -1 when
     * the transition ends.
     */
    private static int pendingScreen = 50;
    private static int previousScreen = 50;
    /**
     * Frame on which the current transition began; elapsed frames are measured from here.
     */
    private static int transitionStart = -100;
    /**
     * Total frames of a transition; the screen switch happens at half of it, frame 17.
     */
    private static int transitionTicks = 34;
    /**
     * A value of -1 tells updateKartSelect to restart its reveal timer on the next frame.
     */
    private static int animStart = -100;
    /**
     * Frames between revealing one kart cell and the next.
     */
    private static int frameStepTicks = 3;
    public static boolean transitioning = false;
    private static boolean pendingCentered = false;
    private static boolean centerText = false;
    /**
     * False during the first half of a transition and true after the halfway switch; the fade
     * colours in paintMenuBar and the content visibility in paint() branch on it.
     */
    private static boolean fadingIn = false;
    /**
     * Copy of changeScreen's fadeOut argument; it decides whether content shows in the first or
     * second half of the sweep.
     */
    private static boolean fadingOut = false;
    private static int textColor = 0xB6DEEE;
    private static int highlightColor = 0x00578E;
    private static String titleText = "";
    private static String pendingTitle = "";
    /**
     * Fifteen records of five ints for the ending screen: x, y in 1/256 pixel, colour phase 0..10,
     * fall speed in 1/256 pixel per frame, and a phase direction of +1 or -1.
     */
    private static int[] particles = new int[75];
    public static Image splashImage;
    public static Image logoImage;
    private Sprite groundTile;
    private static Sprite arrowSprite;
    private static Sprite selectorSprite;
    private static Sprite thumbSprite;
    private static Sprite sliderSprite;
    public static Sprite scoreSprite;
    private static Sprite titleSprite;
    private static Sprite rankSprite;
    public static Sprite softKeySprite;
    /**
     * Menu captions indexed by item code. initLabels refills them from the current language
     * strings, and setMenuItems measures them.
     */
    public static String[] labels = new String[17];
    /**
     * Item codes shown in the carousel, in left-to-right order.
     */
    private static int[] menuItems;
    public static boolean useTextLabels = false;
    public static int selectedItem = 0;
    /**
     * Menu bar rectangle {x, y, width, height}. Its y is moved to mid-screen while paused and
     * during name entry, and reset to 0 afterwards.
     */
    public static int[] bounds;
    /**
     * Width of each carousel item, rounded down to an even number so that half-widths are exact.
     */
    private static int[] widths;
    private static int itemSpacing = 20;
    /**
     * Length of one full carousel strip: the sum of all item widths plus one itemSpacing per item.
     * Wrapping shifts scroll by exactly this amount.
     */
    private static int width;
    /**
     * Current horizontal carousel offset, eased toward targetScroll every frame.
     */
    private static int scroll = 0;
    private static int targetScroll = 0;
    private boolean canOpenSlots = true;
    /**
     * Twelve transition strips of {x, y, width, height}; only x changes during a sweep.
     */
    private int[][] slots = new int[12][4];
    /**
     * Number of kart cells revealed so far; the preview and title wait until it reaches 6.
     */
    private int unlockedSlots = 0;
    /**
     * Six kart cells; only indices 2 and 3, the animated width and height, are used.
     */
    private int[][] copyOfSlots = new int[6][4];
    /**
     * Target cell size for the reveal animation: 28 by 28.
     */
    private int[] slotSize = {0, 0, 28, 28};
    /**
     * Selected kart cell, 0..5, where 5 is the random choice.
     */
    private static byte selected = 0;
    /**
     * Row order on the option-style screens; each paint method switches on these values.
     */
    private int[] labelIndices;
    public static short language = 0;
    public static String[] langCodes = {"en", "fr", "de", "it", "es", "cz"};
    /**
     * Target size of the animated highlight box on option-style screens.
     */
    private int[] rankLabelSize = {40, 40};
    /**
     * Current size of the highlight box. It is reset to 0 on entry and grows toward rankLabelSize.
     */
    private int[] rankSize = {0, 0};
    private int scrollYVel = 0;
    /**
     * Y of the highlight box. On the shop it is a row offset that starts at 0; on the other boxed
     * screens it starts at the top of the content area.
     */
    private int scrollY = 0;
    private int targetScrollY = 0;
    /**
     * Vertical gap between label/value groups, worked out in the constructor.
     */
    private int boxStep = 0;
    /**
     * Row selected on the shop, difficulty, continue and options screens.
     */
    private int selectedControl = 0;
    private int[] maxBarSize = new int[2];
    private int[] barSize = new int[2];
    private int[] cornerOffset = new int[2];
    /**
     * Player values taken when the shop opens. Selling never goes below them, and the bars and
     * arrows use them to mark this visit's purchases.
     */
    private int boostsOnEntry = 0;
    private int speedLevelOnEntry = 0;
    private int gripLevelOnEntry = 0;
    public static int boostCost = 100;
    public static int gripCost = 1000;
    public static int speedCost = 2000;
    /**
     * Holds the three costs as they were when the class was initialised; a later change to
     * boostCost, gripCost or speedCost does not reach this array.
     */
    private static int[] costSteps = {boostCost, gripCost, speedCost};
    /**
     * True when the selected shop row can be bought now; updateShopState recomputes it.
     */
    private static boolean canBuy = true;
    /**
     * False once studs fall below the cheapest item (boosts), which makes the final shop row
     * blink.
     */
    private static boolean canBuyMore = true;
    /**
     * Soft-key icon frame numbers passed to paintSoftKey.
     */
    public static short softKeyLeft = 0;
    public static short softKeyCenter = 1;
    public static short softKeyBack = 2;
    /**
     * Area that text scrolling and scroll arrows refer to; layoutText points it at the area it
     * laid out.
     */
    private static int[] clipBounds;
    private static int[] textBounds = new int[4];
    private static int[] popupBounds = new int[4];
    /**
     * Pixel height of the laid-out content, compared against clipBounds[3] to limit scrolling.
     */
    private static int totalLines = 0;
    /**
     * Pixel scroll offset of the text or score list, kept between 0 and totalLines minus the
     * visible height.
     */
    private static int tabOffset = 0;
    /**
     * Bob pattern for arrows and selectors. With frameCounter >> 1 as the index, each value is
     * held for two frames and the cycle lasts 16 frames.
     */
    private static byte[] offsetValues = {0, 0, 1, 1, 2, 1, 1, 0};
    /**
     * Start offsets of laid-out text segments, with one extra entry at the end holding the text
     * length.
     */
    private static int[] lineIndices = new int[800];
    private static int lineCount;
    /**
     * All three entries get the same stud sprite; paintInlineImage only uses entry 0.
     */
    private static Sprite[] spinners = new Sprite[3];
    /**
     * Scratch result of rotate for the preview loop.
     */
    private static int[] pos0 = new int[2];
    /**
     * Name typed on the name-entry screen, at most 8 characters.
     */
    private static String charsEntered = "";
    private static boolean showName = false;
    private boolean showUnlock = false;
    /**
     * Set by checkTrackLocked; it blocks starting the race and swaps in the locked icon and
     * message.
     */
    private static boolean trackLocked = false;
    private static int saveStep = 0;
    /**
     * Number of saveStep increments in saveGame, used as the saving bar's maximum.
     */
    private static int progressMax = 4;
    private static boolean saving = false;
    /**
     * Margin in pixels used around the content, popup and box layouts.
     */
    private static int offset = 10;
    /**
     * Soft-key position codes understood by paintSoftKey and paintSoftKeyText.
     */
    public static int KEY_LEFT = 0;
    public static int KEY_CENTER = 1;
    public static int KEY_RIGHT = 2;
    /**
     * Widest a soft-key caption may be before it scrolls: half the screen less 5.
     */
    private static int prefW = LEGORacers.screenWidth / 2 - 5;
    /**
     * Marquee offsets for up to ten scrolling strings per frame, taken in drawing order via
     * scrollIndex.
     */
    private static int[] scrollOffsets = new int[10];
    private static int scrollIndex = 0;
    /**
     * Rotated preview outline points. They are rebuilt each frame on track select and must have
     * the active track's point count.
     */
    private static int[] map_x = new int[10];
    private static int[] map_y = new int[10];
    /**
     * False in career mode, where the track is fixed by the level, so left and right are ignored
     * on track select.
     */
    private static boolean canSelectTrack = true;
    public static String platformUrl = "";
    public static boolean hasExitButton = false;
    public static boolean hasMenuButton = false;

    /**
     * Builds every menu resource once: letters, sprites from the menu tile set, the Track, the
     * layout rectangles, the transition strips, the highlight-box sizes and the ending particles.
     * It then reads the app properties and installs the main menu. bounds must be set before
     * textBounds and the strips, because both are worked out from it.
     */
    public RaceGame() {
        // 65 is 'A', so indices 0..25 hold A to Z; the two extra slots are only reached through
        // the delete and end codes, which are drawn as words.
        for (int gridY = 0; gridY < RaceGame.letters.length; gridY++) {
            RaceGame.letters[gridY] = (char) (65 + gridY);
        }
        Calc.init();
        loadMenuImages();
        // The sprite lookups that follow read from the tile set loaded here.
        Calc.loadTileSet(Calc.menuFileIndex);
        this.groundTile = Calc.getTileSet(Calc.borderSpriteId);
        RaceGame.arrowSprite = Calc.getTileSet(Calc.arrowSpriteId);
        RaceGame.selectorSprite = Calc.getTileSet(Calc.cornerSpriteId);
        RaceGame.thumbSprite = Calc.getTileSet(Calc.portraitSpriteId);
        RaceGame.sliderSprite = Calc.getTileSet(Calc.kartSpriteId);
        RaceGame.scoreSprite = Calc.getTileSet(Calc.trackIconSpriteId);
        RaceGame.rankSprite = Calc.getTileSet(Calc.rankSpriteId);
        initLabels();
        this.raceScene = new Track(true);
        // These read Track.studSprite after the Track has been constructed on the line above.
        RaceGame.spinners[0] = Track.studSprite;
        RaceGame.spinners[1] = Track.studSprite;
        RaceGame.spinners[2] = Track.studSprite;
        RaceGame.bounds = new int[]{0, 0,
            LEGORacers.screenWidth,
            LEGORacers.titleFont.getHeight()
            + 4};
        // Content area under the bar: inset by offset on both sides, starting one pixel below the
        // bar plus the margin, and stopping above the 13-pixel soft-key strip with 2 pixels spare.
        // With a 320-pixel screen, a 19-pixel bar and offset 10, it is {10, 30, width - 20, 320 -
        // 19 - 20 - 13 - 2 = 266}.
        RaceGame.textBounds = new int[]{0 + RaceGame.offset, RaceGame.bounds[1]
            + RaceGame.bounds[3]
            + RaceGame.offset + 1, RaceGame.bounds[2]
            - 2 * RaceGame.offset, LEGORacers.screenHeight
            - RaceGame.bounds[3] - 2 * RaceGame.offset - 13
            - 2};
        // Dialog text area: a band a quarter of the screen high, centred vertically. On a
        // 320-pixel screen, percentOf gives 81920 / 100 = 819, times 25 is 20475, shifted down to
        // 79, so the band starts at 160 - 39 = 121.
        RaceGame.popupBounds = new int[]{0 + RaceGame.offset, (LEGORacers.screenHeight >> 1)
            - (percentOf(LEGORacers.screenHeight, 25) >> 1), LEGORacers.screenWidth
            - 2 * RaceGame.offset, percentOf(LEGORacers.screenHeight, 25)};
        // Base strip height is the space below the bar split twelve ways. If integer division
        // leaves the stack short of the bottom edge, 5 is added: with 301 pixels it is 25, and 25
        // * 12 + 19 = 319 < 320, so it becomes 30.
        int lineHeight = (LEGORacers.screenHeight
                - RaceGame.bounds[3]) / this.slots.length;
        int nextY;
        if ((nextY = lineHeight * this.slots.length + RaceGame.bounds[3])
                < LEGORacers.screenHeight) {
            lineHeight += 5;
        }
        int col = 0;
        // Each strip starts fully left of the screen by a random extra distance, sits directly
        // under the previous strip, spans the screen width plus 30, and gets a random height from
        // lineHeight / 2 up to lineHeight / 2 + 2 * lineHeight - 1. The random start distances
        // make the strips arrive at different times.
        for (int pos = 0; pos < this.slots.length; pos++) {
            this.slots[pos][0] = -LEGORacers.screenWidth
                    - Math.abs(LEGORacers.random.nextInt() % LEGORacers.screenWidth) - 30;
            this.slots[pos][1] = col;
            this.slots[pos][2] = LEGORacers.screenWidth + 30;
            this.slots[pos][3] = (lineHeight >> 1)
                    + Math.abs(LEGORacers.random.nextInt()) % (lineHeight * 2);
            col += this.slots[pos][3];
        }
        // Target highlight size: the content width less both margins, by two menu-font lines plus
        // margins, which frames one label/value pair.
        this.rankLabelSize[0] = RaceGame.textBounds[2] - RaceGame.offset * 2;
        this.rankLabelSize[1] = LEGORacers.menuFont.getHeight() * 2
                + RaceGame.offset * 2;
        this.labelIndices = new int[]{0, 1, 2};
        // Gap that spreads the three label/value groups down the content area: the height left
        // after the margins and three two-line groups, split over the two gaps. With a height of
        // 266, a margin of 10 and a 15-pixel font, that is (266 - 20 - 90) / 2 = 78.
        this.boxStep = (RaceGame.textBounds[3] - 2 * RaceGame.offset
                - this.labelIndices.length
                * (LEGORacers.menuFont.getHeight() * 2))
                / (this.labelIndices.length - 1);
        this.scrollY = RaceGame.textBounds[1];
        this.targetScrollY = RaceGame.textBounds[1];
        // The upgrade bar is 40 percent of the content width, rounded down to a multiple of 5 so
        // five equal segments fit, plus 6 for the border and one-pixel gaps. With a width of 220,
        // percentOf gives 87, rounding gives 85, segments are 17 wide and the frame is 91; the
        // fifth segment ends at 1 + 4 * 18 + 17 = 90.
        this.maxBarSize[0] = percentOf(RaceGame.textBounds[2],
                40) / 5 * 5;
        this.maxBarSize[1] = 8;
        this.barSize[0] = this.maxBarSize[0] / 5;
        this.barSize[1] = 6;
        this.maxBarSize[0] += 6;
        // Size of the shop row highlight: the content width plus one margin, by one font line plus
        // a margin.
        this.cornerOffset[0] = RaceGame.textBounds[2] + RaceGame.offset;
        this.cornerOffset[1] = LEGORacers.menuFont.getHeight() + RaceGame.offset;
        // Each particle gets a random column, a random height inside the content area (in 1/256
        // pixel units), a colour phase of 1..9, a speed of 300..499 (about 1.2 to 1.95 pixels a
        // frame) and a random phase direction.
        for (int pIdx = 0; pIdx < RaceGame.particles.length; pIdx += 5) {
            RaceGame.particles[pIdx] = Math.abs(
                    LEGORacers.random.nextInt() % LEGORacers.screenWidth);
            RaceGame.particles[pIdx + 1] = Math.abs(
                    LEGORacers.random.nextInt() % RaceGame.textBounds[3]
                    << 8);
            RaceGame.particles[pIdx + 2] = 1 + Math.abs(
                    LEGORacers.random.nextInt() % 9);
            RaceGame.particles[pIdx + 3] = 300 + Math.abs(
                    LEGORacers.random.nextInt() % 200);
            RaceGame.particles[pIdx + 4] = 1;
            if (LEGORacers.random.nextInt() < 0) {
                RaceGame.particles[pIdx + 4] = -1;
            }
        }
        // MIDlet-Version is the standard MIDP application property; the about screen appends it to
        // its text.
        RaceGame.appVersion =
                Calc.midlet.getAppProperty("MIDlet-Version");
        // The buy flags are read only when a buy URL exists for the current language, and the menu
        // label only when the menu flag ended up set, so setupMainMenu below sees the final
        // values.
        if (hasPlatformUrl()) {
            readAppProperties();
        }
        if (hasMenuButton) {
            loadMenuLabel();
        }
        setupMainMenu(false);
    }

    /**
     * Maps label slots (the menu item codes) to language string indices. setMenuItems runs it
     * again, so captions follow a language change; slots 7 and 15 are not assigned here.
     */
    private static void initLabels() {
        RaceGame.labels[0] = Calc.languageStrings[1];
        RaceGame.labels[1] = Calc.languageStrings[9];
        RaceGame.labels[2] = Calc.languageStrings[11];
        RaceGame.labels[3] = Calc.languageStrings[5];
        RaceGame.labels[4] = Calc.languageStrings[18];
        RaceGame.labels[5] = Calc.languageStrings[19];
        RaceGame.labels[6] = Calc.languageStrings[3];
        RaceGame.labels[8] = Calc.languageStrings[14];
        RaceGame.labels[9] = Calc.languageStrings[15];
        RaceGame.labels[10] = Calc.languageStrings[16];
        RaceGame.labels[11] = Calc.languageStrings[2];
        RaceGame.labels[12] = Calc.languageStrings[17];
        RaceGame.labels[13] = Calc.languageStrings[8];
        RaceGame.labels[14] = Calc.languageStrings[27];
        RaceGame.labels[16] = Calc.languageStrings[4];
    }

    /**
     * Installs the main menu carousel. Item 16 is included only when the menu flag is set and a
     * URL exists for the current language. loaded is passed on as setMenuItems' recompute flag,
     * which keeps the selected index after a language change.
     */
    public static void setupMainMenu(boolean loaded) {
        if (hasMenuButton && hasPlatformUrl()) {
            setMenuItems(new int[]{0, 11, 2, 13, 1, 3, 16,
                6}, false, loaded);
            return;
        }
        setMenuItems(new int[]{0, 11, 2, 13, 1, 3, 6},
                false, loaded);
    }

    /**
     * Centres the splash 30 pixels above the middle of the content area and puts the logo so its
     * bottom sits 50 pixels above that same line, then draws the menu bar on top.
     */
    private void paintTitle(Graphics graphics) {
        paintBackground(graphics);
        graphics.drawImage(RaceGame.splashImage,
                (LEGORacers.screenWidth >> 1) - (RaceGame.splashImage.getWidth() >> 1),
                RaceGame.textBounds[1] + (RaceGame.textBounds[3]
                >> 1) - 30, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(RaceGame.logoImage,
                (LEGORacers.screenWidth >> 1) - (RaceGame.logoImage.getWidth() >> 1),
                RaceGame.textBounds[1] + (RaceGame.textBounds[3] >> 1)
                - RaceGame.logoImage.getHeight() - 50, Graphics.TOP
                | Graphics.LEFT);
        paintMenuBar(graphics);
    }

    /**
     * Saves career state in four steps and repaints after each one so the saving bar advances.
     * progressMax (4) must equal the number of saveStep increments here.
     */
    private static void saveGame() {
        // While saving is set, paint() draws the progress screen and frameCounter stops, so these
        // repaints don't move any transition or animation timer.
        saving = true;
        saveStep = 0;
        // Repainting between the stores, which run on this thread, shows the bar at 0, 1, 2, 3 and
        // then 4 of progressMax.
        LEGORacers.canvas.repaintNow();
        Settings.setInt("sgac", Track.player.score);
        Settings.save("sgac");
        saveStep++;
        LEGORacers.canvas.repaintNow();
        Settings.setInt("sgc", Track.player.studs);
        Settings.save("sgc");
        saveStep++;
        LEGORacers.canvas.repaintNow();
        // A value of 1 under "sg" marks a saved career; elsewhere the code writes -1 to mean there
        // is no save.
        Settings.setInt("sg", 1);
        Settings.save("sg");
        saveStep++;
        LEGORacers.canvas.repaintNow();
        // Record layout: five player bytes, five bytes for each computer kart, then the
        // level. loadGame reads in exactly this order, so any change must be made to both. Each
        // value is cast to a byte and must fit in -128..127.
        byte[] data = new byte[21];
        // 21 bytes hold the player's five values, five each for three computer karts and the level
        // byte, so at most three karts may be flagged as computer here.
        int idx = 0;
        data[idx++] = (byte) Track.player.model;
        data[idx++] = (byte) Track.player.speedLevel;
        data[idx++] = (byte) Track.player.gripLevel;
        data[idx++] = (byte) Track.player.boosts;
        data[idx++] = (byte) Track.player.position;
        for (int kIdx = 0; kIdx < Track.karts.length; kIdx++) {
            Kart kart = Track.karts[kIdx];
            if (kart.computer) {
                data[idx++] = (byte) kart.model;
                data[idx++] = (byte) kart.speedLevel;
                data[idx++] = (byte) kart.gripLevel;
                data[idx++] = (byte) kart.boosts;
                data[idx++] = (byte) kart.position;
            }
        }
        data[idx] = (byte) RaceGame.currentLevel;
        Settings.setBytes("sgv", data);
        Settings.save("sgv");
        saveStep++;
        LEGORacers.canvas.repaintNow();
        saving = false;
    }

    /**
     * Reads the layout written by saveGame. It assumes the same number of computer karts as at
     * save time. A shorter stored array throws.
     */
    private static void loadGame() {
        Track.player.score = Settings.getInt("sgac");
        Track.player.studs = Settings.getInt("sgc");
        byte[] data = Settings.getBytes("sgv");
        int idx = 0;
        // Values come back as signed bytes, so anything saved above 127 reads back as a negative
        // number.
        Track.player.model = data[idx++];
        Track.player.speedLevel = data[idx++];
        Track.player.gripLevel = data[idx++];
        Track.player.boosts = data[idx++];
        Track.player.position = data[idx++];
        for (int kIdx = 0; kIdx < Track.karts.length; kIdx++) {
            Kart kart = Track.karts[kIdx];
            if (kart.computer) {
                kart.model = data[idx++];
                kart.speedLevel = data[idx++];
                kart.gripLevel = data[idx++];
                kart.boosts = data[idx++];
                kart.position = data[idx++];
            }
        }
        RaceGame.currentLevel = data[idx];
    }

    /**
     * Draws the white bar, then either one centred title (centerText) or the scrolling carousel of
     * menuItems. by centres the menu font vertically in the bar.
     */
    private void paintMenuBar(Graphics graphics) {
        int by = RaceGame.bounds[1]
                + (RaceGame.bounds[3] >> 1) - (LEGORacers.menuFont.getHeight() >> 1);
        graphics.setColor(0xffffff);
        graphics.fillRect(RaceGame.bounds[0], RaceGame.bounds[1],
                RaceGame.bounds[2], RaceGame.bounds[3]);
        graphics.setFont(LEGORacers.menuFont);
        int drawX = LEGORacers.screenWidth >> 1;
        // Title mode uses blue text. In the first half of a transition it fades from blue to
        // white, and in the second half from white back to blue, so the old title disappears
        // before the switch and the new one appears after it. While a dialog is open the title
        // uses textColor instead.
        if (RaceGame.centerText) {
            graphics.setColor(0x1A77B5);
            if (RaceGame.transitioning && RaceGame.fadingIn) {
                graphics.setColor(
                        blendColor(0xffffff, 0x1A77B5,
                                percentage(RaceGame.transitionTicks >> 1,
                                        RaceGame.frameCounter
                                        - RaceGame.transitionStart
                                        - (RaceGame.transitionTicks >> 1))));
            }
            if (RaceGame.transitioning && !RaceGame.fadingIn) {
                graphics.setColor(
                        blendColor(0x1A77B5, 0xffffff,
                                percentage(RaceGame.transitionTicks >> 1,
                                        RaceGame.frameCounter
                                        - RaceGame.transitionStart)));
            }
            if (RaceGame.dialogOpen) {
                graphics.setColor(RaceGame.textColor);
            }
            graphics.setFont(LEGORacers.menuFont);
            drawCenteredString(graphics, RaceGame.titleText, by, LEGORacers.screenWidth);
            return;
        }
        // Carousel mode lays items out left to right from mid-screen by their even widths plus
        // itemSpacing, shifted left by scroll; item 0 is centred when scroll equals half its
        // width.
        for (int iPos = 0; iPos < RaceGame.menuItems.length; iPos++) {
            graphics.setColor(RaceGame.textColor);
            // The selected item is blue. It fades in from white in the second half of a transition
            // only when the previous screen id was above 5. The second test reduces to the first
            // half with pendingCentered set, where it fades out to white.
            if (iPos == RaceGame.selectedItem) {
                graphics.setColor(0x1A77B5);
                if (RaceGame.transitioning) {
                    if (!RaceGame.fadingOut && RaceGame.fadingIn
                            && RaceGame.previousScreen > 5) {
                        graphics.setColor(
                                blendColor(0xffffff, 0x1A77B5,
                                        percentage(RaceGame.transitionTicks >> 1,
                                                RaceGame.frameCounter
                                                - RaceGame.transitionStart
                                                - (RaceGame.transitionTicks >> 1))));
                    }
                    if ((RaceGame.fadingOut && !RaceGame.fadingIn
                            || !RaceGame.fadingOut && !RaceGame.fadingIn)
                            && RaceGame.pendingCentered) {
                        graphics.setColor(
                                blendColor(0x1A77B5, 0xffffff,
                                        percentage(RaceGame.transitionTicks >> 1,
                                                RaceGame.frameCounter
                                                - RaceGame.transitionStart)));
                    }
                }
            } else {
                // Other items use textColor on the main menu, the pause menu and name entry, and
                // white elsewhere. During a transition with fadingOut they fade to white in the
                // first half and stay white in the second; without it they keep their colour in
                // the first half and fade in from white in the second.
                graphics.setColor(RaceGame.textColor);
                if (RaceGame.screenId != 50 && !RaceGame.paused
                        && RaceGame.screenId != 38) {
                    graphics.setColor(0xffffff);
                }
                if (RaceGame.transitioning) {
                    if (RaceGame.fadingOut && !RaceGame.fadingIn) {
                        graphics.setColor(
                                blendColor(RaceGame.textColor, 0xffffff,
                                        percentage(RaceGame.transitionTicks >> 1,
                                                RaceGame.frameCounter
                                                - RaceGame.transitionStart)));
                    }
                    if (RaceGame.fadingOut && RaceGame.fadingIn) {
                        graphics.setColor(0xffffff);
                    }
                    if (!RaceGame.fadingOut && RaceGame.fadingIn) {
                        graphics.setColor(
                                blendColor(0xffffff, RaceGame.textColor,
                                        percentage(RaceGame.transitionTicks >> 1,
                                                RaceGame.frameCounter
                                                - RaceGame.transitionStart
                                                - (RaceGame.transitionTicks >> 1))));
                    }
                }
            }
            // Each label is drawn three times, one strip width apart, so the carousel wraps. When
            // the selection wraps, input shifts scroll by width and the matching copy sits where
            // the old one was.
            if (!RaceGame.useTextLabels) {
                graphics.drawString(RaceGame.labels[RaceGame.menuItems[iPos]],
                        drawX
                        - RaceGame.scroll, by, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(RaceGame.labels[RaceGame.menuItems[iPos]],
                        drawX - RaceGame.width - RaceGame.scroll, by, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(RaceGame.labels[RaceGame.menuItems[iPos]],
                        drawX + RaceGame.width - RaceGame.scroll, by, Graphics.TOP | Graphics.LEFT);
            } else {
                // In text-label mode, copies more than 100 pixels off either screen edge are
                // skipped. Codes 326 and 327 are drawn as words, and all other codes as
                // letters[code - 300].
                for (int layerIdx = 0; layerIdx < 3; layerIdx++) {
                    int offsetIndex = 0;
                    switch (layerIdx) {
                        case 1:
                            offsetIndex = -RaceGame.width;
                            break;
                        case 2:
                            offsetIndex = RaceGame.width;
                            break;
                        default:
                            break;
                    }
                    if (drawX - RaceGame.scroll + offsetIndex > -100
                            && drawX - RaceGame.scroll + offsetIndex < LEGORacers.screenWidth + 100) {
                        if (RaceGame.menuItems[iPos] == RaceGame.deleteKey) {
                            graphics.drawString("del", drawX
                                    - RaceGame.scroll + offsetIndex, by, Graphics.TOP | Graphics.LEFT);
                        } else if (RaceGame.menuItems[iPos] == RaceGame.endKey) {
                            graphics.drawString("end", drawX
                                    - RaceGame.scroll + offsetIndex, by, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawString("" +
                                    RaceGame.letters[RaceGame.menuItems[iPos]
                                    - 300], drawX - RaceGame.scroll + offsetIndex, by, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            // The next item starts after this one's even width plus the fixed spacing, the same
            // distance input uses to move targetScroll.
            drawX += RaceGame.widths[iPos] + RaceGame.itemSpacing;
        }
    }

    /**
     * Draws the help string from the line table that layoutText built on the transition's halfway
     * frame. paintText must get the same string that was laid out, because lineIndices are offsets
     * into it.
     */
    private void paintHelp(Graphics graphics) {
        paintBackground(graphics);
        paintText(Calc.languageStrings[10], graphics, RaceGame.textBounds, 0xffffff);
        paintSoftKey(graphics, RaceGame.softKeyLeft, RaceGame.KEY_RIGHT);
    }

    /**
     * White dot with one ring whose diameter steps down from 18 to 1 and restarts every 18 frames;
     * at frameCounter 40 the remainder is 4, so the ring is 14 wide.
     */
    private static void paintPulse(Graphics graphics, int px, int py) {
        graphics.setColor(0xffffff);
        graphics.fillArc(px - 3, py - 3, 6, 6, 0, 360);
        for (int rIdx = 0; rIdx < 1; rIdx++) {
            int rad = 18 - (RaceGame.frameCounter
                    - rIdx * 10) % 18;
            graphics.drawArc(px - rad / 2, py - rad / 2, rad, rad, 0, 360);
        }
    }

    /**
     * Blends c1 (percent 0) toward c2 (percent 100) channel by channel in 8-bit fixed point.
     * Halfway from white to 0x1A77B5, the red step is (26 - 255) * 256 / 100 = -586, times 50 is
     * -29300, and (65280 - 29300) >> 8 gives 140. A percent outside 0..100 extrapolates, which is
     * why each channel is clamped to 0..255.
     */
    private static int blendColor(int c1, int c2, int percent) {
        int r1 = colorComponent(c1, 0);
        int g1 = colorComponent(c1, 1);
        int b1 = colorComponent(c1, 2);
        int r2 = colorComponent(c2, 0);
        int g2 = colorComponent(c2, 1);
        int b2 = colorComponent(c2, 2);
        int dr = (r2 - r1 << 8) / 100 * percent;
        int dg = (g2 - g1 << 8) / 100 * percent;
        int db = (b2 - b1 << 8) / 100 * percent;
        int rNew = (r1 << 8) + dr >> 8;
        int gNew = (g1 << 8) + dg >> 8;
        int bNew = (b1 << 8) + db >> 8;
        if (rNew > 255) {
            rNew = 255;
        }
        if (gNew > 255) {
            gNew = 255;
        }
        if (bNew > 255) {
            bNew = 255;
        }
        if (rNew < 0) {
            rNew = 0;
        }
        if (gNew < 0) {
            gNew = 0;
        }
        if (bNew < 0) {
            bNew = 0;
        }
        return (rNew << 16) + (gNew << 8) + bNew;
    }

    private void paintEnding(Graphics graphics) {
        // yOffset is a third of the way down the content area, for the trophy; base is two thirds
        // down, for the two text lines.
        int yOffset = RaceGame.textBounds[1]
                + RaceGame.textBounds[3] / 3;
        int base = RaceGame.textBounds[1]
                + (RaceGame.textBounds[3]
                - RaceGame.textBounds[3] / 3);
        paintBackground(graphics);
        // Each record is drawn three times with different x shifts (0, 150, 137), y shifts (0, 80,
        // 187), sway speeds through the sine table (2, 4, 5) and sway divisors (24, 18, 16). Each
        // layer fades between the background blue and its own colour by phase times 10 percent,
        // giving 45 dots from 15 records.
        for (int pIdx = 0; pIdx < RaceGame.particles.length; pIdx += 5) {
            graphics.setColor(blendColor(0x29A9DB, 0xF18ED4, RaceGame.particles[pIdx
                    + 2] * 10));
            int py = RaceGame.textBounds[1]
                    + (RaceGame.particles[pIdx + 1]
                    >> 8) % RaceGame.textBounds[3];
            graphics.fillRect(RaceGame.particles[pIdx] % LEGORacers.screenWidth
                    + Calc.sineTable[(py + RaceGame.particles[pIdx + 3]) * 2
                    % Calc.sineTable.length]
                    / 24, py, 2, 2);
            graphics.setColor(blendColor(0x29A9DB, 0xB6E81D, RaceGame.particles[pIdx
                    + 2] * 10));
            int py2 = RaceGame.textBounds[1]
                    + ((RaceGame.particles[pIdx + 1]
                    >> 8) + 80) % RaceGame.textBounds[3];
            graphics.fillRect((RaceGame.particles[pIdx] + 150)
                    % LEGORacers.screenWidth
                    + Calc.sineTable[(py2 + RaceGame.particles[pIdx + 3]) * 4
                    % Calc.sineTable.length]
                    / 18, py2, 2, 2);
            graphics.setColor(blendColor(0x29A9DB, 0xFFF330,
                    RaceGame.particles[pIdx + 2] * 10));
            int py3 = RaceGame.textBounds[1] + ((RaceGame.particles[pIdx + 1]
                    >> 8) + 187) % RaceGame.textBounds[3];
            graphics.fillRect((RaceGame.particles[pIdx] + 137)
                    % LEGORacers.screenWidth
                    + Calc.sineTable[(py3 + RaceGame.particles[pIdx + 3]) * 5 % Calc.sineTable.length]
                    / 16, py3, 2, 2);
        }
        // Frame 0 is drawn first, with a highlight box twice its height behind it. The frame for
        // the player's model plus one is then drawn directly below it, so the one box backs both
        // frames.
        RaceGame.titleSprite.frame = 0;
        RaceGame.titleSprite.setPosition((LEGORacers.screenWidth
                >> 1) - (RaceGame.titleSprite.width >> 1), yOffset
                - RaceGame.titleSprite.height);
        graphics.setColor(RaceGame.highlightColor);
        graphics.fillRect(RaceGame.titleSprite.x + 1,
                RaceGame.titleSprite.y + 1, RaceGame.titleSprite.width - 2,
                RaceGame.titleSprite.height * 2 - 2);
        RaceGame.titleSprite.paint(graphics);
        RaceGame.titleSprite.frame = Track.player.model
                + 1;
        RaceGame.titleSprite.setPosition((LEGORacers.screenWidth
                >> 1) - (RaceGame.titleSprite.width >> 1), yOffset);
        RaceGame.titleSprite.paint(graphics);
        graphics.setColor(0xffffff);
        graphics.setFont(LEGORacers.menuFont);
        drawCenteredString(graphics, Calc.languageStrings[23], base - (LEGORacers.menuFont.getHeight() >> 1),
                RaceGame.textBounds[2]);
        drawCenteredString(graphics, Calc.languageStrings[25], base - (LEGORacers.menuFont.getHeight() >> 1)
                + LEGORacers.menuFont.getHeight(), RaceGame.textBounds[2]);
        paintSoftKey(graphics, RaceGame.softKeyBack, RaceGame.KEY_LEFT);
    }

    /**
     * Moves each particle down by its speed and wraps it inside the content height (in 1/256
     * units). The colour phase bounces between 0 and 10: the direction flips when the phase is at
     * either end before the step, so 9 with +1 gives 10, and the flip makes the next value 9.
     */
    private static void updateParticles() {
        for (int eIdx = 0; eIdx < RaceGame.particles.length; eIdx += 5) {
            RaceGame.particles[eIdx + 1] += RaceGame.particles[eIdx + 3];
            RaceGame.particles[eIdx + 1] %= RaceGame.textBounds[3] << 8;
            if (RaceGame.particles[eIdx + 2] == 0
                    || RaceGame.particles[eIdx + 2] == 10) {
                RaceGame.particles[eIdx + 4] *= -1;
            }
            RaceGame.particles[eIdx + 2] += RaceGame.particles[eIdx + 4];
        }
    }

    /**
     * Rows are two menu-font heights apart and shift up by tabOffset. The clip is set again for
     * every row because the marquee and sprite calls can change it. Ranks are right-aligned inside
     * the width of "10. " so one- and two-digit ranks line up, and names and scores each get half
     * of the remaining width less 10.
     */
    private void paintHighScores(Graphics graphics) {
        paintBackground(graphics);
        graphics.setColor(0xffffff);
        int rankLabelW = LEGORacers.menuFont.stringWidth("10. ");
        int textSplit = RaceGame.textBounds[2]
                - rankLabelW - 10 >> 1;
        for (int idx = 0; idx < HighScores.scores.length; idx++) {
            graphics.setClip(RaceGame.textBounds[0],
                    RaceGame.textBounds[1], RaceGame.textBounds[2],
                    RaceGame.textBounds[3]);
            graphics.setFont(LEGORacers.menuFont);
            int rowYScore = RaceGame.textBounds[1] + (idx << 1) * LEGORacers.menuFont.getHeight()
                    - RaceGame.tabOffset;
            graphics.drawString((idx + 1) + ". ",
                    RaceGame.textBounds[0] + rankLabelW - LEGORacers.menuFont.stringWidth((idx + 1) + ". "), rowYScore,
                    Graphics.TOP | Graphics.LEFT);
            RaceGame.rankSprite.frame = HighScores.kartIcons[idx];
            RaceGame.rankSprite.setPosition(RaceGame.textBounds[0] + rankLabelW,
                    rowYScore + (LEGORacers.menuFont.getHeight()
                    >> 1) - (RaceGame.rankSprite.height >> 1));
            RaceGame.rankSprite.paint(graphics);
            drawClippedString(graphics, HighScores.names[idx],
                    RaceGame.textBounds[0] + rankLabelW
                    + RaceGame.rankSprite.width + 3, rowYScore, textSplit);
            graphics.setFont(LEGORacers.smallFont);
            drawClippedString(graphics, "" + HighScores.scores[idx],
                    RaceGame.textBounds[0] + RaceGame.textBounds[2]
                    - LEGORacers.smallFont.stringWidth("" + HighScores.scores[idx]), rowYScore,
                    textSplit);
        }
        graphics.setClip(0, 0, LEGORacers.screenWidth, LEGORacers.screenHeight);
        // The arrows read clipBounds, which the entry code points at the content area before
        // switching to this screen.
        paintScrollArrows(graphics, RaceGame.clipBounds[0] + RaceGame.clipBounds[2] - RaceGame.arrowSprite.width - 5,
                RaceGame.clipBounds[1] + RaceGame.clipBounds[3]);
        paintSoftKey(graphics, RaceGame.softKeyLeft, RaceGame.KEY_RIGHT);
    }

    /**
     * Fills loadProgress out of loadedCount; the transition code sets both before the blocking
     * loads run.
     */
    private static void paintLoading(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, LEGORacers.screenWidth, LEGORacers.screenHeight);
        graphics.setColor(0x1A77B5);
        paintProgressBar(graphics, LEGORacers.screenWidth / 2 - (LEGORacers.screenWidth - 70) / 2,
                LEGORacers.screenHeight - 30, LEGORacers.screenWidth - 70, 8, LEGORacers.loadProgress,
                RaceGame.loadedCount, 0xDDDDDD, 0x202020);
        graphics.setColor(0x1A77B5);
        drawCenteredString(graphics, Calc.languageStrings[34], 100, 100);
    }

    /**
     * Same layout as the loading screen, filled saveStep out of progressMax.
     */
    private static void paintSaving(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, LEGORacers.screenWidth, LEGORacers.screenHeight);
        graphics.setColor(0x1A77B5);
        paintProgressBar(graphics, LEGORacers.screenWidth / 2 - (LEGORacers.screenWidth - 70) / 2,
                LEGORacers.screenHeight - 30, LEGORacers.screenWidth - 70, 8, RaceGame.saveStep,
                RaceGame.progressMax, 0xDDDDDD, 0x202020);
        graphics.setColor(0x1A77B5);
        drawCenteredString(graphics, Calc.languageStrings[35], 100, 100);
    }

    private void paintGameOver(Graphics graphics) {
        paintBackground(graphics);
        paintText(Calc.languageStrings[40], graphics, RaceGame.textBounds, 0xffffff);
        paintSoftKey(graphics, RaceGame.softKeyBack, RaceGame.KEY_LEFT);
    }

    /**
     * The highlight box is centred on scrollY and grows from its centre as rankSize approaches
     * rankLabelSize. Input moves it by boxStep plus two font heights per row, which equals the lH
     * advance per entry below; if the two ever differ, the box drifts off its entry.
     */
    private void paintContinueMenu(Graphics graphics) {
        paintBackground(graphics);
        int lH = LEGORacers.menuFont.getHeight() >> 1;
        graphics.setColor(0x1A77B5);
        graphics.fillRoundRect((LEGORacers.screenWidth
                >> 1) - (this.rankSize[0] >> 1), this.scrollY + (this.rankLabelSize[1] >> 1)
                - (this.rankSize[1] >> 1), this.rankSize[0],
                this.rankSize[1], 8, 8);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect((LEGORacers.screenWidth
                >> 1) - (this.rankSize[0] >> 1), this.scrollY + (this.rankLabelSize[1] >> 1)
                - (this.rankSize[1] >> 1), this.rankSize[0],
                this.rankSize[1], 8, 8);
        for (int part = 0; part < this.labelIndices.length; part++) {
            String track;
            switch (this.labelIndices[part]) {
                case 0:
                    graphics.setFont(LEGORacers.menuFont);
                    track = Calc.languageStrings[36];
                    drawCenteredString(graphics, track, RaceGame.textBounds[1] + lH + RaceGame.offset,
                            this.rankLabelSize[0] - 6);
                    lH += LEGORacers.menuFont.getHeight();
                    graphics.setFont(LEGORacers.smallFont);
                    lH += LEGORacers.menuFont.getHeight() + this.boxStep;
                    break;
                case 1:
                    graphics.setFont(LEGORacers.menuFont);
                    track = Calc.languageStrings[37];
                    drawCenteredString(graphics, track, RaceGame.textBounds[1] + lH + RaceGame.offset,
                            this.rankLabelSize[0] - 6);
                    lH += LEGORacers.menuFont.getHeight();
                    graphics.setFont(LEGORacers.smallFont);
                    lH += LEGORacers.menuFont.getHeight() + this.boxStep;
                    break;
                default:
                    break;
            }
        }
        // While the new-game confirmation is open, it replaces the soft keys.
        if (RaceGame.dialogOpen) {
            paintDialog(graphics, Calc.languageStrings[97], true, true);
            return;
        }
        paintSoftKey(graphics, RaceGame.softKeyBack, RaceGame.KEY_LEFT);
        paintSoftKey(graphics, RaceGame.softKeyLeft, RaceGame.KEY_RIGHT);
    }

    /**
     * Same box and step layout as the continue menu, but with three entries. On confirm,
     * Kart.difficulty becomes the row index times five: 0, 5 or 10.
     */
    private void paintDifficultyMenu(Graphics graphics) {
        paintBackground(graphics);
        int lH = LEGORacers.menuFont.getHeight() >> 1;
        graphics.setColor(0x1A77B5);
        graphics.fillRoundRect((LEGORacers.screenWidth
                >> 1) - (this.rankSize[0] >> 1), this.scrollY + (this.rankLabelSize[1] >> 1)
                - (this.rankSize[1] >> 1), this.rankSize[0],
                this.rankSize[1], 8, 8);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect((LEGORacers.screenWidth
                >> 1) - (this.rankSize[0] >> 1), this.scrollY + (this.rankLabelSize[1] >> 1)
                - (this.rankSize[1] >> 1), this.rankSize[0],
                this.rankSize[1], 8, 8);
        for (int part = 0; part < this.labelIndices.length; part++) {
            String difficultyName;
            switch (this.labelIndices[part]) {
                case 0:
                    graphics.setFont(LEGORacers.menuFont);
                    difficultyName = Calc.languageStrings[68];
                    drawCenteredString(graphics, difficultyName, RaceGame.textBounds[1] + lH
                            + RaceGame.offset, this.rankLabelSize[0] - 6);
                    lH += LEGORacers.menuFont.getHeight();
                    graphics.setFont(LEGORacers.smallFont);
                    lH += LEGORacers.menuFont.getHeight() + this.boxStep;
                    break;
                case 1:
                    graphics.setFont(LEGORacers.menuFont);
                    difficultyName = Calc.languageStrings[69];
                    drawCenteredString(graphics, difficultyName, RaceGame.textBounds[1] + lH
                            + RaceGame.offset, this.rankLabelSize[0] - 6);
                    lH += LEGORacers.menuFont.getHeight();
                    graphics.setFont(LEGORacers.smallFont);
                    lH += LEGORacers.menuFont.getHeight() + this.boxStep;
                    break;
                case 2:
                    graphics.setFont(LEGORacers.menuFont);
                    difficultyName = Calc.languageStrings[70];
                    drawCenteredString(graphics, difficultyName, RaceGame.textBounds[1] + lH
                            + RaceGame.offset, this.rankLabelSize[0] - 6);
                    lH += LEGORacers.menuFont.getHeight();
                    graphics.setFont(LEGORacers.smallFont);
                    lH += LEGORacers.menuFont.getHeight() + this.boxStep;
                    break;
                default:
                    break;
            }
        }
        paintSoftKey(graphics, RaceGame.softKeyBack, RaceGame.KEY_LEFT);
        paintSoftKey(graphics, RaceGame.softKeyLeft, RaceGame.KEY_RIGHT);
    }

    private void paintAbout(Graphics graphics) {
        paintBackground(graphics);
        paintText(Calc.languageStrings[6] + RaceGame.appVersion, graphics, RaceGame.textBounds, 0xffffff);
        paintSoftKey(graphics, RaceGame.softKeyLeft, RaceGame.KEY_RIGHT);
        graphics.setColor(0xffffff);
    }

    /**
     * Rows pair with karts whose position equals the row number plus one. Reaching row 4 (iPos 3) stops
     * the drawing. The player's row is highlighted and blinks every four frames.
     */
    private void paintResults(Graphics graphics) {
        String rt;
        paintBackground(graphics);
        // Each row is a third of the content height; tY is the middle of the first row, and row i
        // is offset by i * bY.
        int bY = RaceGame.textBounds[3] / 3;
        int tY = RaceGame.textBounds[1]
                + (bY >> 1);
        paintSoftKey(graphics, RaceGame.softKeyBack, RaceGame.KEY_LEFT);
        for (int iPos = 0; iPos < 4; iPos++) {
            for (int i = 0; i < Track.karts.length; i++) {
                // Every kart's jump offset is cleared before drawing so drawAt paints it without
                // one.
                Track.karts[i].jumpOffset = 0;
                if (iPos + 1 == Track.karts[i].position) {
                    if (iPos >= 3) {
                        return;
                    }
                    if (Track.player == Track.karts[i]) {
                        graphics.setColor(RaceGame.highlightColor);
                        graphics.fillRoundRect(RaceGame.textBounds[0], RaceGame.textBounds[1] + iPos
                                * bY, RaceGame.textBounds[2], bY, 6, 6);
                        graphics.setColor(0xffffff);
                        graphics.drawRoundRect(RaceGame.textBounds[0], RaceGame.textBounds[1] + iPos
                                * bY, RaceGame.textBounds[2], bY, 6, 6);
                        graphics.setFont(LEGORacers.menuFont);
                        // The player's text shows on frames where frameCounter % 8 is 0..3, so it
                        // blinks on for half the time.
                        if (RaceGame.frameCounter % 8 <= 3) {
                            graphics.setColor(0xffffff);
                            // Career rows show the coin total with a stud icon, a place bonus of
                            // (3 - row) * 400 (1200 for first, 800 for second, 400 for third) and
                            // the player's prize on the second line.
                            if (RaceGame.careerMode == 1) {
                                rt = Calc.languageStrings[65] + ": "
                                        + Track.player.coins + "x";
                                graphics.drawString(Calc.languageStrings[66] + ": ",
                                        RaceGame.textBounds[0]
                                        + Kart.bodySprites[Track.karts[i].model].width - 20, tY
                                        + iPos * bY - LEGORacers.menuFont.getHeight(), Graphics.TOP
                                        | Graphics.LEFT);
                                graphics.drawString(rt, RaceGame.textBounds[0]
                                        + Kart.bodySprites[Track.karts[i].model].width - 20, tY
                                        + iPos * bY, Graphics.TOP | Graphics.LEFT);
                                Track.studSprite.frame = 1;
                                Track.studSprite.setPosition(RaceGame.textBounds[0]
                                        + Kart.bodySprites[Track.karts[i].model].width - 20
                                        + graphics.getFont().stringWidth(rt), tY + iPos
                                        * bY + (graphics.getFont().getHeight() >> 1)
                                        - (Track.studSprite.height >> 1));
                                Track.studSprite.paint(graphics);
                                rt = "" + (3 - iPos) * 400;
                                String prizeText = "" + Track.player.prize;
                                graphics.setFont(LEGORacers.smallFont);
                                graphics.drawString(rt, RaceGame.textBounds[0]
                                        + RaceGame.textBounds[2]
                                        - LEGORacers.smallFont.stringWidth(rt) - RaceGame.offset, tY
                                        + iPos * bY - LEGORacers.menuFont.getHeight(), Graphics.TOP
                                        | Graphics.LEFT);
                                graphics.drawString(prizeText, RaceGame.textBounds[0]
                                        + RaceGame.textBounds[2]
                                        - LEGORacers.smallFont.stringWidth(prizeText) - RaceGame.offset,
                                        tY + iPos * bY, Graphics.TOP
                                        | Graphics.LEFT);
                            } else {
                                // Outside career, the player's row shows string 61 plus position
                                // minus one, the same strings the other rows use for places 1 to
                                // 3.
                                graphics.drawString(
                                        Calc.languageStrings[Track.player.position - 1 + 61], RaceGame.textBounds[0]
                                        + Kart.bodySprites[Track.karts[i].model].width - 20, tY
                                        + iPos * bY - (LEGORacers.menuFont.getHeight()
                                        >> 1), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        rt = "";
                        switch (iPos) {
                            case 0:
                                rt = Calc.languageStrings[61];
                                break;
                            case 1:
                                rt = Calc.languageStrings[62];
                                break;
                            case 2:
                                rt = Calc.languageStrings[63];
                                break;
                            default:
                                break;
                        }
                        graphics.setColor(0xffffff);
                        graphics.setFont(LEGORacers.menuFont);
                        graphics.drawString(rt, RaceGame.textBounds[0]
                                + Kart.bodySprites[Track.karts[i].model].width - 20, tY
                                + iPos * bY - (LEGORacers.menuFont.getHeight()
                                >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    Track.karts[i].bumpy = false;
                    // Other karts are drawn on fixed frame 12, while the player's kart cycles
                    // through 32 frames.
                    Track.karts[i].frame = 12;
                    if (Track.player == Track.karts[i]) {
                        Track.karts[i].frame = RaceGame.frameCounter % 32;
                    }
                    Track.karts[i].drawAt(
                            graphics, RaceGame.textBounds[0] + 20, tY + iPos
                            * bY, 0);
                }
            }
        }
    }

    /**
     * The up arrow shows whenever the list is scrolled at all, and the down arrow while tabOffset
     * plus the visible height is still short of totalLines. Both bob by offsetValues, moving in
     * opposite directions.
     */
    private static void paintScrollArrows(Graphics graphics, int x, int y) {
        if (RaceGame.tabOffset > 0) {
            RaceGame.arrowSprite.transform = 5;
            RaceGame.arrowSprite.setPosition(x, y
                    - RaceGame.offsetValues[(RaceGame.frameCounter
                    >> 1) % RaceGame.offsetValues.length]);
            RaceGame.arrowSprite.paint(graphics);
        }
        if (RaceGame.tabOffset + RaceGame.clipBounds[3] < RaceGame.totalLines) {
            RaceGame.arrowSprite.transform = 6;
            RaceGame.arrowSprite.setPosition(x + RaceGame.arrowSprite.width + 2, y
                    + RaceGame.offsetValues[(RaceGame.frameCounter
                    >> 1) % RaceGame.offsetValues.length]);
            RaceGame.arrowSprite.paint(graphics);
        }
    }

    /**
     * A track is locked when its position in trackOrder is beyond the stored unlock level "ul".
     * With ul 2, track 9 (position 3) is locked and track 6 (position 2) is not; showName cancels
     * the lock.
     */
    private static void checkTrackLocked() {
        RaceGame.trackLocked = false;
        for (int tIdx = 0; tIdx < RaceGame.trackOrder.length; tIdx++) {
            if (RaceGame.trackOrder[tIdx] == RaceGame.activeTrack
                    && tIdx > Settings.getInt("ul") && !RaceGame.showName) {
                RaceGame.trackLocked = true;
            }
        }
    }

    /**
     * Shows the first splash image centred on white, with two fixed text lines above and below it.
     * Soft-key captions appear only when the exit flag is set, which is also the only case where
     * keys do anything here; otherwise run() ends the loop 3 seconds after menuTimer was set.
     */
    private static void paintExitScreen(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, LEGORacers.screenWidth, LEGORacers.screenHeight);
        graphics.drawImage(Splash.images[0],
                (LEGORacers.screenWidth >> 1) - (Splash.images[0].getWidth() >> 1),
                (LEGORacers.screenHeight >> 1) - (Splash.images[0].getHeight() >> 1),
                Graphics.TOP | Graphics.LEFT);
        graphics.setFont(LEGORacers.smallFont);
        String p1 = "(c)2006 Sample Games";
        String p2 = "www.samplegames.example";
        graphics.setColor(0x1A77B5);
        graphics.drawString(p1,
                (LEGORacers.screenWidth >> 1) - (graphics.getFont().stringWidth(p1) >> 1), 15,
                Graphics.TOP | Graphics.LEFT);
        graphics.drawString(p2,
                (LEGORacers.screenWidth >> 1) - (graphics.getFont().stringWidth(p2) >> 1),
                LEGORacers.screenHeight - RaceGame.softKeySprite.height
                - 15 - graphics.getFont().getHeight(), Graphics.TOP
                | Graphics.LEFT);
        if (hasExitButton) {
            paintSoftKeyText(graphics, Calc.languageStrings[4], RaceGame.KEY_LEFT, 0x1A77B5);
            paintSoftKeyText(graphics, Calc.languageStrings[3], RaceGame.KEY_RIGHT, 0x1A77B5);
        }
    }

    private void paintTrackSelect(Graphics graphics) {
        paintBackground(graphics);
        // One icon frame covers each group of three tracks, and the last frame stands for locked.
        // The icon shifts right by zoomScale * 8 - 10 while the preview zooms.
        RaceGame.scoreSprite.frame = RaceGame.activeTrack / 3;
        if (RaceGame.trackLocked) {
            RaceGame.scoreSprite.frame = RaceGame.scoreSprite.frameCount - 1;
        }
        RaceGame.scoreSprite.setPosition(RaceGame.textBounds[0] + RaceGame.textBounds[2]
                - RaceGame.scoreSprite.width + RaceGame.zoomScale * 8
                - 10, RaceGame.textBounds[1] + 4);
        if (!RaceGame.trackLocked) {
            paintTrackMap(graphics, 0, RaceGame.textBounds[1] + 40);
        }
        // The locked message waits until the preview's shrink-and-grow has finished, so it doesn't
        // flash while scrolling through tracks.
        if (RaceGame.trackLocked && RaceGame.frameCounter
                - RaceGame.lastInputTick >= RaceGame.readyDelay) {
            graphics.setColor(0xffffff);
            graphics.setFont(LEGORacers.menuFont);
            drawCenteredString(graphics, Calc.languageStrings[20], RaceGame.textBounds[1] + 40, RaceGame.textBounds[2]);
        }
        graphics.setColor(RaceGame.highlightColor);
        fillRoundBox(graphics, RaceGame.scoreSprite.x - 5,
                RaceGame.scoreSprite.y - 2, RaceGame.scoreSprite.width + 50,
                RaceGame.scoreSprite.height + 4);
        RaceGame.scoreSprite.paint(graphics);
        graphics.setColor(0xffffff);
        drawRoundBox(graphics, RaceGame.scoreSprite.x - 5,
                RaceGame.scoreSprite.y - 2, RaceGame.scoreSprite.width + 50,
                RaceGame.scoreSprite.height + 4);
        if (RaceGame.careerMode == 1) {
            graphics.setColor(0xffffff);
            drawClippedString(graphics, Calc.languageStrings[48] + " " + (RaceGame.currentLevel + 1)
                    + "/" + RaceGame.trackOrder.length, RaceGame.textBounds[0],
                    RaceGame.scoreSprite.y + (RaceGame.scoreSprite.height
                    >> 1) - (LEGORacers.menuFont.getHeight() >> 1),
                    RaceGame.textBounds[0] + RaceGame.textBounds[2]
                    - RaceGame.scoreSprite.width + RaceGame.zoomScale
                    * 8 - 18 - RaceGame.offset - RaceGame.textBounds[0]);
        }
        String trackName = "";
        // Every group resolves to string 81 + selectedTrack: track 3 gives 84 + 0, and track 14
        // gives 93 + 2 = 95.
        switch (RaceGame.selectedTrack) {
            case 0:
            case 1:
            case 2:
                trackName = trackName + Calc.languageStrings[81
                        + (RaceGame.selectedTrack - 0)];
                break;
            case 3:
            case 4:
            case 5:
                trackName = trackName + Calc.languageStrings[84
                        + (RaceGame.selectedTrack - 3)];
                break;
            case 6:
            case 7:
            case 8:
                trackName = trackName + Calc.languageStrings[87
                        + (RaceGame.selectedTrack - 6)];
                break;
            case 9:
            case 10:
            case 11:
                trackName = trackName + Calc.languageStrings[90
                        + (RaceGame.selectedTrack - 9)];
                break;
            case 12:
            case 13:
            case 14:
                trackName = trackName + Calc.languageStrings[93
                        + (RaceGame.selectedTrack - 12)];
                break;
            default:
                break;
        }
        int nlY = RaceGame.textBounds[1]
                + RaceGame.textBounds[3] - 30;
        int boxHeight = LEGORacers.menuFont.getHeight() + (RaceGame.offset << 1);
        graphics.setColor(RaceGame.highlightColor);
        fillRoundBox(graphics, RaceGame.offset >> 1, nlY - (boxHeight >> 1),
                LEGORacers.screenWidth - RaceGame.offset, boxHeight);
        graphics.setColor(0xffffff);
        drawRoundBox(graphics, RaceGame.offset >> 1, nlY - (boxHeight >> 1),
                LEGORacers.screenWidth - RaceGame.offset, boxHeight);
        graphics.setColor(0xffffff);
        drawCenteredString(graphics, trackName, nlY - (LEGORacers.menuFont.getHeight() >> 1),
                LEGORacers.screenWidth - RaceGame.offset - 4 * RaceGame.arrowSprite.width);
        // Arrows are drawn only outside career, where left and right can change the track.
        if (RaceGame.careerMode == 0) {
            RaceGame.arrowSprite.transform = 0;
            RaceGame.arrowSprite.setPosition(RaceGame.textBounds[0] + (RaceGame.offset >> 1)
                    - RaceGame.offsetValues[(RaceGame.frameCounter >> 1)
                    % RaceGame.offsetValues.length], nlY - (RaceGame.arrowSprite.height >> 1));
            RaceGame.arrowSprite.paint(graphics);
            RaceGame.arrowSprite.transform = 3;
            RaceGame.arrowSprite.setPosition(RaceGame.textBounds[0]
                    + RaceGame.textBounds[2] - (RaceGame.offset >> 1)
                    - RaceGame.arrowSprite.width
                    + RaceGame.offsetValues[(RaceGame.frameCounter >> 1)
                    % RaceGame.offsetValues.length], nlY - (RaceGame.arrowSprite.height >> 1));
            RaceGame.arrowSprite.paint(graphics);
        }
        // The unlock notice has no select icon; confirm just closes it.
        if (RaceGame.dialogOpen) {
            if (this.showUnlock) {
                paintDialog(graphics, Calc.languageStrings[80], true, false);
            } else {
                paintDialog(graphics, Calc.languageStrings[79], true, true);
            }
        } else {
            paintSoftKey(graphics, RaceGame.softKeyBack, RaceGame.KEY_LEFT);
            // In career past the first level, the right soft key shows the center icon instead of
            // the left one.
            if (RaceGame.careerMode == 0 || RaceGame.careerMode == 1
                    && RaceGame.currentLevel == 0) {
                paintSoftKey(graphics, RaceGame.softKeyLeft, RaceGame.KEY_RIGHT);
            } else {
                paintSoftKey(graphics, RaceGame.softKeyCenter, RaceGame.KEY_RIGHT);
            }
        }
    }

    /**
     * Layout from the top: studs with a spinning stud on the left and the selected row's price
     * under it (red when it can't be bought), the score on the right, the kart in the middle, then
     * four rows for boosts, grip, speed and finish. scrollY starts at 0 and changes by one row
     * step per selection, so the highlight sits at boxTop + n * step for row n.
     */
    private void paintShop(Graphics graphics) {
        paintBackground(graphics);
        String scoreText = "" + Track.player.score;
        graphics.setColor(0xffffff);
        graphics.drawString(scoreText,
                RaceGame.textBounds[0] + RaceGame.textBounds[2]
                - graphics.getFont().stringWidth(scoreText), RaceGame.textBounds[1],
                Graphics.TOP | Graphics.LEFT);
        graphics.setFont(LEGORacers.smallFont);
        graphics.drawString(Calc.languageStrings[64],
                RaceGame.textBounds[0] + RaceGame.textBounds[2]
                - graphics.getFont().stringWidth(Calc.languageStrings[64]),
                RaceGame.textBounds[1]
                + graphics.getFont().getHeight(), Graphics.TOP
                | Graphics.LEFT);
        String studsText = "" + Track.player.studs;
        graphics.setColor(0xffffff);
        graphics.setFont(LEGORacers.menuFont);
        graphics.drawString(studsText, RaceGame.textBounds[0], RaceGame.textBounds[1],
                Graphics.TOP | Graphics.LEFT);
        Track.studSprite.frame = 1 + (RaceGame.frameCounter
                >> 1) % 3;
        Track.studSprite.setPosition(RaceGame.textBounds[0]
                + graphics.getFont().stringWidth(studsText), RaceGame.textBounds[1]
                + (graphics.getFont().getHeight() >> 1) - 7);
        Track.studSprite.paint(graphics);
        if (!RaceGame.canBuy) {
            graphics.setColor(0xff0000);
        }
        graphics.setFont(LEGORacers.smallFont);
        String str = "";
        if (this.selectedControl < 3) {
            str = "" + RaceGame.costSteps[this.selectedControl];
            graphics.drawString(str, RaceGame.textBounds[0], RaceGame.textBounds[1]
                    + graphics.getFont().getHeight(), Graphics.TOP
                    | Graphics.LEFT);
        }
        // The four rows take four font lines plus three half-line gaps, counted up from the bottom
        // of the content area.
        int boxTop = RaceGame.textBounds[1]
                + RaceGame.textBounds[3]
                - (4 * LEGORacers.menuFont.getHeight() + 3 * (LEGORacers.menuFont.getHeight() >> 1));
        int barMax = percentOf(RaceGame.textBounds[2], 40);
        int primaryButtonOffset = (RaceGame.sliderSprite.height >> 1)
                + 5;
        int centreY = boxTop - RaceGame.sliderSprite.height
                - primaryButtonOffset;
        // The kart and its frame-5 companion are clipped to the content area.
        graphics.setClip(RaceGame.textBounds[0], RaceGame.textBounds[1], RaceGame.textBounds[2],
                RaceGame.textBounds[3]);
        RaceGame.sliderSprite.frame = 5;
        RaceGame.sliderSprite.setPosition((LEGORacers.screenWidth
                >> 1) - (RaceGame.sliderSprite.width >> 1) + 7, RaceGame.textBounds[1]
                + centreY - (RaceGame.sliderSprite.height
                >> 1) + RaceGame.sliderSprite.height - 26);
        RaceGame.sliderSprite.paint(graphics);
        RaceGame.sliderSprite.frame = Track.player.model;
        RaceGame.sliderSprite.setPosition((LEGORacers.screenWidth
                >> 1) - (RaceGame.sliderSprite.width >> 1), RaceGame.textBounds[1]
                + centreY - (RaceGame.sliderSprite.height
                >> 1));
        RaceGame.sliderSprite.paint(graphics);
        graphics.setClip(0, 0, LEGORacers.screenWidth, LEGORacers.screenHeight);
        // This stud icon sits just left of the kart and is where the boost leader line ends.
        Track.studSprite.frame = 8;
        Track.studSprite.setPosition(RaceGame.sliderSprite.x - Track.studSprite.width,
                RaceGame.sliderSprite.y + (RaceGame.sliderSprite.height
                >> 1));
        Track.studSprite.paint(graphics);
        graphics.setColor(0x1A77B5);
        graphics.fillRoundRect(RaceGame.textBounds[0] - (RaceGame.offset
                >> 1), boxTop + (LEGORacers.menuFont.getHeight()
                >> 1) - (this.cornerOffset[1]
                >> 1) + this.scrollY, this.cornerOffset[0],
                this.cornerOffset[1], 4, 4);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(RaceGame.textBounds[0] - (RaceGame.offset
                >> 1), boxTop + (LEGORacers.menuFont.getHeight()
                >> 1) - (this.cornerOffset[1]
                >> 1) + this.scrollY, this.cornerOffset[0],
                this.cornerOffset[1], 4, 4);
        int step = LEGORacers.menuFont.getHeight() + (LEGORacers.menuFont.getHeight()
                >> 1);
        graphics.setFont(LEGORacers.menuFont);
        graphics.setColor(0xffffff);
        drawClippedString(graphics, Calc.languageStrings[56], RaceGame.textBounds[0], boxTop, barMax);
        drawClippedString(graphics, Calc.languageStrings[57], RaceGame.textBounds[0], boxTop + step,
                barMax);
        drawClippedString(graphics, Calc.languageStrings[58], RaceGame.textBounds[0], boxTop
                + 2 * step, barMax);
        // The finish row is always shown while a boost is still affordable; otherwise it blinks,
        // visible 3 frames in 6.
        if (RaceGame.canBuyMore
                || RaceGame.frameCounter % 6 > 2) {
            drawCenteredString(graphics, Calc.languageStrings[39], boxTop + 3 * step, barMax);
        }
        graphics.setFont(LEGORacers.smallFont);
        graphics.setColor(0xffff00);
        // The boost count turns white once boosts were bought in this visit, matching the white
        // segments of the upgrade bars.
        if (Track.player.boosts > this.boostsOnEntry) {
            graphics.setColor(0xffffff);
        }
        graphics.drawString(
                "" + Track.player.boosts,
                RaceGame.textBounds[0] + RaceGame.textBounds[2] - (RaceGame.textBounds[2]
                        >> 2) - (LEGORacers.smallFont.stringWidth("" + Track.player.boosts) >> 1),
                boxTop, Graphics.TOP | Graphics.LEFT);
        paintUpgradeBar(graphics, Track.player.gripLevel, boxTop + step + (LEGORacers.menuFont.getHeight()
                >> 1) - (this.maxBarSize[1]
                >> 1), 1);
        paintUpgradeBar(graphics, Track.player.speedLevel, boxTop + 2 * step
                + (LEGORacers.menuFont.getHeight()
                >> 1) - (this.maxBarSize[1]
                >> 1), 2);
        graphics.setColor(0xffffff);
        // it is the x of the leader lines, the centre of the price string; sub2 is just under the
        // price.
        int it = 0;
        if (this.selectedControl < 3) {
            it = RaceGame.textBounds[0]
                    + (graphics.getFont().stringWidth(str) >> 1);
        }
        int sub2 = RaceGame.textBounds[1] + graphics.getFont().getHeight() * 2;
        String boostsText = "" + Track.player.boosts;
        // Leader lines run from under the price down and across to the part of the kart being
        // bought, ending in a pulse. Boosts end at the stud icon, grip at anchor points 0 and 1 of
        // the kart's data.pointPairs, and speed at point 2. Each is drawn only while the row is
        // affordable.
        switch (this.selectedControl) {
            case 0:
                if (this.boostsOnEntry < Track.player.boosts) {
                    RaceGame.arrowSprite.transform = 0;
                    RaceGame.arrowSprite.setPosition(
                            RaceGame.textBounds[0] + RaceGame.textBounds[2] - (RaceGame.textBounds[2] >> 2)
                            - (LEGORacers.smallFont.stringWidth(boostsText) >> 1) - RaceGame.arrowSprite.width
                            - RaceGame.offsetValues[(RaceGame.frameCounter >> 1)
                            % RaceGame.offsetValues.length], boxTop + (graphics.getFont().getHeight()
                            >> 1) - (RaceGame.arrowSprite.height >> 1));
                    RaceGame.arrowSprite.paint(graphics);
                }
                if (RaceGame.canBuy) {
                    graphics.drawLine(it, sub2, it, Track.studSprite.y + (Track.studSprite.height
                            >> 1));
                    graphics.drawLine(it, Track.studSprite.y + (Track.studSprite.height
                            >> 1), Track.studSprite.x + (Track.studSprite.width
                            >> 1), Track.studSprite.y + (Track.studSprite.height
                            >> 1));
                    paintPulse(graphics, Track.studSprite.x + (Track.studSprite.width
                            >> 1), Track.studSprite.y + (Track.studSprite.height
                            >> 1));
                    RaceGame.arrowSprite.setPosition(
                            RaceGame.textBounds[0] + RaceGame.textBounds[2] - (RaceGame.textBounds[2] >> 2)
                            + (LEGORacers.smallFont.stringWidth(boostsText) >> 1)
                            + RaceGame.offsetValues[(RaceGame.frameCounter >> 1)
                            % RaceGame.offsetValues.length], boxTop + (graphics.getFont().getHeight()
                            >> 1) - (RaceGame.arrowSprite.height >> 1));
                    RaceGame.arrowSprite.transform = 3;
                    RaceGame.arrowSprite.paint(graphics);
                }
                break;
            case 1:
                if (RaceGame.canBuy) {
                    graphics.drawLine(it, sub2, it, RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[0][1]);
                    graphics.drawLine(it, RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[0][1],
                            RaceGame.sliderSprite.x + RaceGame.sliderSprite.data.pointPairs[0][0],
                            RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[0][1]);
                    paintPulse(graphics, RaceGame.sliderSprite.x + RaceGame.sliderSprite.data.pointPairs[0][0],
                            RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[0][1]);
                    graphics.drawLine(it, sub2, it, RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[0][1]);
                    graphics.drawLine(it, RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[1][1],
                            RaceGame.sliderSprite.x + RaceGame.sliderSprite.data.pointPairs[1][0],
                            RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[1][1]);
                    paintPulse(graphics, RaceGame.sliderSprite.x + RaceGame.sliderSprite.data.pointPairs[1][0],
                            RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[1][1]);
                }
                break;
            case 2:
                if (RaceGame.canBuy) {
                    graphics.drawLine(it, sub2, it, RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[2][1]);
                    graphics.drawLine(it, RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[2][1],
                            RaceGame.sliderSprite.x + RaceGame.sliderSprite.data.pointPairs[2][0],
                            RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[2][1]);
                    paintPulse(graphics, RaceGame.sliderSprite.x + RaceGame.sliderSprite.data.pointPairs[2][0],
                            RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[2][1]);
                }
                break;
            default:
                break;
        }
        // On the grip and speed rows, a left arrow means something bought this visit can be sold
        // back, and a right arrow means another level is affordable; they sit either side of the
        // bar.
        if (this.selectedControl > 0
                && this.selectedControl < 3) {
            if (this.selectedControl == 2
                    && this.speedLevelOnEntry < Track.player.speedLevel
                    || this.selectedControl == 1
                    && this.gripLevelOnEntry < Track.player.gripLevel) {
                RaceGame.arrowSprite.transform = 0;
                RaceGame.arrowSprite.setPosition(
                        RaceGame.textBounds[0] + RaceGame.textBounds[2] - (RaceGame.textBounds[2] >> 2)
                        - (this.maxBarSize[0] >> 1) - RaceGame.arrowSprite.width
                        - RaceGame.offsetValues[(RaceGame.frameCounter >> 1)
                        % RaceGame.offsetValues.length], boxTop
                        + this.selectedControl * step + (LEGORacers.menuFont.getHeight()
                        >> 1) - (RaceGame.arrowSprite.height >> 1));
                RaceGame.arrowSprite.paint(graphics);
            }
            if (RaceGame.canBuy) {
                RaceGame.arrowSprite.setPosition(
                        RaceGame.textBounds[0] + RaceGame.textBounds[2] - (RaceGame.textBounds[2] >> 2)
                        + (this.maxBarSize[0] >> 1)
                        + RaceGame.offsetValues[(RaceGame.frameCounter >> 1)
                        % RaceGame.offsetValues.length], boxTop
                        + this.selectedControl * step + (LEGORacers.menuFont.getHeight()
                        >> 1) - (RaceGame.arrowSprite.height >> 1));
                RaceGame.arrowSprite.transform = 3;
                RaceGame.arrowSprite.paint(graphics);
            }
        }
        // When the row can't be bought, frame 5 of the track icon sprite is shown over the speed
        // anchor point.
        if (!RaceGame.canBuy && this.selectedControl < 3) {
            RaceGame.scoreSprite.frame = 5;
            RaceGame.scoreSprite.setPosition(
                    (LEGORacers.screenWidth >> 1) - (RaceGame.scoreSprite.width
                    >> 1), RaceGame.sliderSprite.y + RaceGame.sliderSprite.data.pointPairs[2][1]
                    - (RaceGame.scoreSprite.height >> 1));
            RaceGame.scoreSprite.paint(graphics);
        }
        if (!RaceGame.dialogOpen) {
            // Back is only offered from the finish row; confirming there opens the dialog drawn in
            // the else branch.
            if (this.selectedControl == 3) {
                paintSoftKey(graphics, RaceGame.softKeyBack, RaceGame.KEY_LEFT);
            }
        } else {
            paintDialog(graphics, Calc.languageStrings[77], true, true);
        }
    }

    /**
     * Draws the bar frame centred three quarters of the way across the content width, then one
     * segment per level: yellow for levels owned on entry and white for levels bought this visit.
     * With grip at 4 and 2 on entry, segments 0 and 1 are yellow and 2 and 3 white.
     */
    private void paintUpgradeBar(Graphics graphics, int amt, int y, int bType) {
        int startX = RaceGame.textBounds[0] + RaceGame.textBounds[2]
                - (RaceGame.textBounds[2] >> 2)
                - (this.maxBarSize[0] >> 1);
        graphics.setColor(RaceGame.highlightColor);
        fillRoundBox(graphics, startX, y, this.maxBarSize[0], this.maxBarSize[1]);
        for (int bIdx = 0; bIdx < amt; bIdx++) {
            graphics.setColor(0xffff00);
            if (bType == 1 && bIdx >= this.gripLevelOnEntry || bType
                    == 2 && bIdx >= this.speedLevelOnEntry) {
                graphics.setColor(0xffffff);
            }
            fillRoundBox(graphics, startX + 1 + bIdx * (this.barSize[0]
                    + 1), y + 1, this.barSize[0],
                    this.barSize[1]);
        }
    }

    private void paintKartSelect(Graphics graphics) {
        paintBackground(graphics);
        RaceGame.sliderSprite.frame = 5;
        RaceGame.sliderSprite.setPosition((LEGORacers.screenWidth
                >> 1) - (RaceGame.sliderSprite.width >> 1) + 7, RaceGame.textBounds[1] - 5
                + RaceGame.sliderSprite.height);
        // The kart preview and title wait until all six cells have been revealed. Cell 5 is the
        // random choice, so its preview cycles through the five models one per frame.
        if (this.unlockedSlots >= 6) {
            RaceGame.sliderSprite.paint(graphics);
        }
        RaceGame.sliderSprite.setPosition((LEGORacers.screenWidth
                >> 1) - (RaceGame.sliderSprite.width >> 1), RaceGame.textBounds[1] - 5 + 26);
        if (RaceGame.selected < 5) {
            RaceGame.sliderSprite.frame = RaceGame.selected;
        } else {
            RaceGame.sliderSprite.frame = RaceGame.frameCounter % 5;
        }
        if (this.unlockedSlots >= 6) {
            RaceGame.sliderSprite.paint(graphics);
        }
        // The two-row grid sits 106 pixels above the bottom of the content area and is centred
        // around mid-screen.
        int slY = RaceGame.textBounds[1]
                + RaceGame.textBounds[3] - 56 - 10
                - 40;
        int slX = LEGORacers.screenWidth / 2 - 52;
        String title = Calc.languageStrings[54] + " ";
        switch (RaceGame.selected) {
            case 0:
                title = title + Calc.languageStrings[50];
                break;
            case 1:
                title = title + Calc.languageStrings[53];
                break;
            case 2:
                title = title + Calc.languageStrings[51];
                break;
            case 3:
                title = title + Calc.languageStrings[49];
                break;
            case 4:
                title = title + Calc.languageStrings[52];
                break;
            case 5:
                title = Calc.languageStrings[55];
                break;
            default:
                break;
        }
        if (this.unlockedSlots >= 6) {
            graphics.setColor(0xffffff);
            drawCenteredString(graphics, title, slY - 2
                    * LEGORacers.menuFont.getHeight() + 6, RaceGame.textBounds[2]);
        }
        // Cells form three columns and two rows on a 38-pixel pitch. Each cell's current size is
        // centred in its 28-pixel slot, so it grows from the middle.
        for (int pos = 0; pos < this.copyOfSlots.length; pos++) {
            int x = slX + 38 * (pos % 3) + (28
                    - this.copyOfSlots[pos][2] >> 1);
            int y = slY + pos / 3 * 38 + (28
                    - this.copyOfSlots[pos][3] >> 1);
            // Unlike the arrows, this bob advances every frame, so the selector pulses twice as
            // fast.
            byte bobOffset = RaceGame.offsetValues[RaceGame.frameCounter
                    % RaceGame.offsetValues.length];
            // Four corner pieces with different transforms frame the selected cell, each pushed
            // outward by the bob value.
            if (pos == RaceGame.selected && this.unlockedSlots >= 6) {
                RaceGame.selectorSprite.transform = 0;
                RaceGame.selectorSprite.setPosition(
                        x - 3 - bobOffset, y - 3 - bobOffset);
                RaceGame.selectorSprite.paint(graphics);
                RaceGame.selectorSprite.transform = 5;
                RaceGame.selectorSprite.setPosition(
                        x - RaceGame.selectorSprite.width + 4 + bobOffset + 28, y - 3 - bobOffset);
                RaceGame.selectorSprite.paint(graphics);
                RaceGame.selectorSprite.transform = 3;
                RaceGame.selectorSprite.setPosition(
                        x - RaceGame.selectorSprite.width + 3 + bobOffset + 28, y + 3 + bobOffset + 28
                        - RaceGame.selectorSprite.height);
                RaceGame.selectorSprite.paint(graphics);
                RaceGame.selectorSprite.transform = 6;
                RaceGame.selectorSprite.setPosition(x - 3 - bobOffset, y + 3 + bobOffset + 28
                        - RaceGame.selectorSprite.height);
                RaceGame.selectorSprite.paint(graphics);
            }
            // Cells still at size 0 are skipped. The portrait is clipped 2 pixels inside the box
            // and the clip is reset after it.
            if (this.copyOfSlots[pos][2] > 0) {
                graphics.setColor(0x1A77B5);
                fillRoundBox(graphics, x, y, this.copyOfSlots[pos][2],
                        this.copyOfSlots[pos][2]);
                if (pos == RaceGame.selected) {
                    graphics.setColor(0, 0, 0);
                } else {
                    graphics.setColor(0xffffff);
                }
                drawRoundBox(graphics, x, y, this.copyOfSlots[pos][2],
                        this.copyOfSlots[pos][2]);
                graphics.setClip(x + 2, y + 2,
                        this.copyOfSlots[pos][2] - 4, this.copyOfSlots[pos][2] - 4);
                RaceGame.thumbSprite.setPosition(slX
                        + 38 * (pos % 3), slY + pos / 3 * 38);
                RaceGame.thumbSprite.frame = pos;
                RaceGame.thumbSprite.paint(graphics);
                graphics.setClip(0, 0, LEGORacers.screenWidth, LEGORacers.screenHeight);
            }
        }
        paintSoftKey(graphics, RaceGame.softKeyBack, RaceGame.KEY_LEFT);
        paintSoftKey(graphics, RaceGame.softKeyLeft, RaceGame.KEY_RIGHT);
    }

    /**
     * Uses the menu bar twice per frame. Here it is moved to the middle of the content area and
     * drawn as the letter carousel; then bounds[1] and centerText are restored so paint() draws
     * the centred title at the top. Restoring centerText to true relies on name entry always being
     * entered with a centred title.
     */
    private void paintNameEntry(Graphics graphics) {
        paintBackground(graphics);
        graphics.setFont(LEGORacers.menuFont);
        graphics.setColor(0xffffff);
        drawCenteredString(graphics, Calc.languageStrings[64] + ": " + Track.player.score,
                RaceGame.textBounds[1] + (RaceGame.textBounds[3]
                >> 3) - (LEGORacers.menuFont.getHeight()
                >> 1), RaceGame.textBounds[2]);
        drawCenteredString(graphics, Calc.languageStrings[26], RaceGame.textBounds[1]
                + (RaceGame.textBounds[3] >> 2)
                - (LEGORacers.menuFont.getHeight() >> 1), RaceGame.textBounds[2]);
        drawCenteredString(graphics, RaceGame.charsEntered, RaceGame.textBounds[1] + RaceGame.textBounds[3]
                - (RaceGame.textBounds[3] >> 2) - (LEGORacers.menuFont.getHeight()
                >> 1), RaceGame.textBounds[2]);
        RaceGame.bounds[1] = RaceGame.textBounds[1] + (RaceGame.textBounds[3]
                >> 1) - (RaceGame.bounds[3] >> 1);
        RaceGame.centerText = false;
        paintMenuBar(graphics);
        RaceGame.bounds[1] = 0;
        RaceGame.centerText = true;
        paintSoftKey(graphics, RaceGame.softKeyBack, RaceGame.KEY_LEFT);
    }

    /**
     * Three label/value pairs: sound and vibration show string 46 when the stored setting is 1 and
     * string 47 otherwise, and language is hidden while a race is loaded. Language numbers 0..5
     * map to strings 71, 72, 75, 73, 74 and 76.
     */
    private void paintOptions(Graphics graphics) {
        paintBackground(graphics);
        String valMusic;
        int lH = 0;
        graphics.setColor(0x1A77B5);
        graphics.fillRoundRect((LEGORacers.screenWidth
                >> 1) - (this.rankSize[0] >> 1), this.scrollY + (this.rankLabelSize[1] >> 1)
                - (this.rankSize[1] >> 1), this.rankSize[0],
                this.rankSize[1], 8, 8);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect((LEGORacers.screenWidth
                >> 1) - (this.rankSize[0] >> 1), this.scrollY + (this.rankLabelSize[1] >> 1)
                - (this.rankSize[1] >> 1), this.rankSize[0],
                this.rankSize[1], 8, 8);
        String langName = Calc.languageStrings[71];
        switch (RaceGame.language) {
            case 1:
                langName = Calc.languageStrings[72];
                break;
            case 2:
                langName = Calc.languageStrings[75];
                break;
            case 3:
                langName = Calc.languageStrings[73];
                break;
            case 4:
                langName = Calc.languageStrings[74];
                break;
            case 5:
                langName = Calc.languageStrings[76];
                break;
            default:
                break;
        }
        // Half the width of the language name. It widens the arrow spacing on the language row,
        // where valMusic still holds the off string.
        int extraLine = 0;
        for (int part = 0; part < this.labelIndices.length; part++) {
            valMusic = Calc.languageStrings[47];
            switch (this.labelIndices[part]) {
                case 0:
                    graphics.setFont(LEGORacers.menuFont);
                    drawCenteredString(graphics, Calc.languageStrings[43], RaceGame.textBounds[1] + lH
                            + RaceGame.offset, this.rankLabelSize[0]);
                    lH += LEGORacers.menuFont.getHeight();
                    graphics.setFont(LEGORacers.smallFont);
                    if (Settings.getInt("sound") == 1) {
                        valMusic = Calc.languageStrings[46];
                    }
                    drawCenteredString(graphics, valMusic, RaceGame.textBounds[1] + lH + RaceGame.offset,
                            this.rankLabelSize[0]);
                    lH += LEGORacers.menuFont.getHeight()
                            + this.boxStep;
                    break;
                case 1:
                    graphics.setFont(LEGORacers.menuFont);
                    drawCenteredString(graphics, Calc.languageStrings[44], RaceGame.textBounds[1] + lH
                            + RaceGame.offset, this.rankLabelSize[0]);
                    lH += LEGORacers.menuFont.getHeight();
                    graphics.setFont(LEGORacers.smallFont);
                    if (Settings.getInt("vibra") == 1) {
                        valMusic = Calc.languageStrings[46];
                    }
                    drawCenteredString(graphics, valMusic, RaceGame.textBounds[1] + lH + RaceGame.offset,
                            this.rankLabelSize[0]);
                    lH += LEGORacers.menuFont.getHeight()
                            + this.boxStep;
                    break;
                case 2:
                    if (!Track.raceLoaded) {
                        graphics.setFont(LEGORacers.menuFont);
                        drawCenteredString(graphics, Calc.languageStrings[45], RaceGame.textBounds[1] + lH
                                + RaceGame.offset, this.rankLabelSize[0]);
                        lH += LEGORacers.menuFont.getHeight();
                        graphics.setFont(LEGORacers.smallFont);
                        drawCenteredString(graphics, langName, RaceGame.textBounds[1] + lH + RaceGame.offset,
                                this.rankLabelSize[0]);
                        lH += LEGORacers.menuFont.getHeight()
                                + this.boxStep;
                        extraLine = graphics.getFont().stringWidth(langName) >> 1;
                    }
                    break;
                default:
                    break;
            }
            // Arrows are drawn only beside the selected row and only once the highlight box is
            // within 5 pixels of its target, so they don't jump ahead of the moving box.
            if (part == this.selectedControl
                    && Math.abs(this.targetScrollY - this.scrollY) < 5) {
                int ary = RaceGame.textBounds[1] + lH
                        + RaceGame.offset - (LEGORacers.menuFont.getHeight()
                        >> 1) - (RaceGame.arrowSprite.height
                        >> 1) - this.boxStep;
                RaceGame.arrowSprite.transform = 0;
                RaceGame.arrowSprite.setPosition((LEGORacers.screenWidth
                        >> 1) - (graphics.getFont().stringWidth(valMusic)
                        >> 1) - RaceGame.offset - RaceGame.arrowSprite.width
                        - RaceGame.offsetValues[(RaceGame.frameCounter >> 1)
                        % RaceGame.offsetValues.length] - extraLine, ary);
                RaceGame.arrowSprite.paint(graphics);
                RaceGame.arrowSprite.transform = 3;
                RaceGame.arrowSprite.setPosition((LEGORacers.screenWidth
                        >> 1) + (graphics.getFont().stringWidth(valMusic)
                        >> 1) + RaceGame.offset
                        + RaceGame.offsetValues[(RaceGame.frameCounter >> 1)
                        % RaceGame.offsetValues.length] + extraLine, ary);
                RaceGame.arrowSprite.paint(graphics);
            }
        }
        paintSoftKey(graphics, RaceGame.softKeyLeft, RaceGame.KEY_RIGHT);
    }

    /**
     * Points are divided by 5 around the camera and squashed vertically for a tilted look. The
     * white outline divides y by 4, and a shadow drawn first divides it by 3 and sits 2 pixels
     * lower. The last segment closes the loop back to point 0, which gets a red dot.
     */
    private static void paintTrackMap(Graphics graphics, int left, int top) {
        int originY = top;
        int camX = RaceGame.cameraX / 5;
        int halfWidth = LEGORacers.screenWidth >> 1;
        int camY = RaceGame.cameraY / 5;
        int halfHeight = LEGORacers.screenHeight >> 1;
        int mapY = halfHeight - camY + 90;
        int mapX = halfWidth - camX;
        graphics.setColor(0x277DB3);
        // shadow outline
        for (int vIdx = 0; vIdx < RaceGame.map_x.length - 1; vIdx++) {
            graphics.drawLine(RaceGame.map_x[vIdx] / 5 + mapX,
                    RaceGame.map_y[vIdx] / 5 / 3 + (mapY >> 2) + originY + 2,
                    RaceGame.map_x[vIdx + 1] / 5 + mapX,
                    RaceGame.map_y[vIdx + 1] / 5 / 3 + (mapY >> 2) + originY + 2);
        }
        graphics.drawLine(RaceGame.map_x[RaceGame.map_x.length - 1] / 5 + mapX,
                RaceGame.map_y[RaceGame.map_y.length - 1] / 5 / 3 + (mapY >> 2) + originY + 2,
                RaceGame.map_x[0] / 5 + mapX,
                RaceGame.map_y[0] / 5 / 3 + (mapY >> 2) + originY + 2);
        graphics.setColor(0xffffff);
        for (int vIdx = 0; vIdx < RaceGame.map_x.length - 1; vIdx++) {
            graphics.drawLine(RaceGame.map_x[vIdx] / 5 + mapX,
                    (RaceGame.map_y[vIdx] / 5 >> 2) + (mapY >> 2) + originY,
                    RaceGame.map_x[vIdx + 1] / 5 + mapX,
                    (RaceGame.map_y[vIdx + 1] / 5 >> 2) + (mapY >> 2) + originY);
        }
        graphics.drawLine(RaceGame.map_x[RaceGame.map_x.length - 1] / 5 + mapX,
                (RaceGame.map_y[RaceGame.map_y.length - 1] / 5 >> 2) + (mapY >> 2) + originY,
                RaceGame.map_x[0] / 5 + mapX,
                (RaceGame.map_y[0] / 5 >> 2) + (mapY >> 2) + originY);
        graphics.setColor(0xff0000);
        graphics.fillArc(RaceGame.map_x[0] / 5 + mapX - 3,
                (RaceGame.map_y[0] / 5 >> 2) + (mapY >> 2) - 3 + originY, 6, 6, 0, 360);
    }

    /**
     * Strips start under the menu bar so the bar stays visible, except when entering a race or
     * leaving one for the main menu or results; then they cover from the top.
     */
    private void paintTransition(Graphics graphics) {
        int cl;
        if (RaceGame.pendingScreen != 100
                && (RaceGame.pendingScreen != 50 || RaceGame.screenId != 100)
                && (RaceGame.pendingScreen != 33 || RaceGame.screenId != 100)) {
            cl = RaceGame.bounds[1]
                    + RaceGame.bounds[3];
        } else {
            cl = 0;
        }
        for (int rIdx = 0; rIdx < this.slots.length; rIdx++) {
            graphics.setColor(0xffffff);
            graphics.fillRect(this.slots[rIdx][0], this.slots[rIdx][1]
                    + cl, this.slots[rIdx][2], this.slots[rIdx][3]);
        }
    }

    /**
     * Starts a transition. The screen id, title and centring are only queued here; the switch
     * happens at the transition's midpoint in updateTransition. fadeOut sets fadingOut, which the
     * menu bar uses to choose its fade colours.
     */
    public final void changeScreen(int nSceneID,
            boolean fadeOut, boolean centered, String stTxtRaw) {
        // Only the target is recorded here; screenId, titleText and centerText stay on the old
        // screen until the halfway frame.
        RaceGame.pendingCentered = centered;
        RaceGame.pendingTitle = stTxtRaw;
        // The text height is cleared when going to the main menu, or when leaving a race screen
        // for anything other than help, so stale scroll arrows disappear.
        if (nSceneID == 50
                || RaceGame.screenId >= 100 && nSceneID != 1) {
            RaceGame.totalLines = 0;
        }
        RaceGame.transitionStart = RaceGame.frameCounter;
        RaceGame.pendingScreen = nSceneID;
        RaceGame.transitioning = true;
        RaceGame.fadingOut = fadeOut;
    }

    public final void paint(Graphics graphics) {
        // frameCounter is frozen while loading or saving, so transitions and animations pause
        // during those blocking steps.
        if (RaceGame.screenId != 35 && !RaceGame.saving) {
            if (!RaceGame.paused && RaceGame.screenId >= 100) {
                RaceGame.playTicks++;
            }
            RaceGame.frameCounter++;
        }
        if (RaceGame.screenId >= 100) {
            // The results screen is raised from the race code only once both race-over and
            // results-ready are set.
            if (this.raceScene.raceOver && Track.resultsReady) {
                this.raceScene.showResults();
            }
            this.raceScene.paint(graphics);
            if (RaceGame.paused) {
                paintPauseMenu(graphics);
                if (RaceGame.dialogOpen) {
                    if (RaceGame.careerMode == 1 && RaceGame.currentLevel > 0) {
                        paintDialog(graphics, Calc.languageStrings[96], true, true);
                    } else {
                        paintDialog(graphics, Calc.languageStrings[98], true, true);
                    }
                }
            }
            if (RaceGame.transitioning) {
                paintTransition(graphics);
            }
        } else if (RaceGame.screenId <= 50) {
            if (!RaceGame.transitioning) {
                graphics.setClip(0, 0, LEGORacers.screenWidth, LEGORacers.screenHeight);
            }
            // The first three terms together reduce to screenId == 50 in any transition state. The
            // title screen is also the backdrop for the exit and buy dialogs, 41 and 43.
            if (RaceGame.screenId == 50 && !RaceGame.transitioning || RaceGame.transitioning && RaceGame.fadingIn
                    && RaceGame.screenId == 50 || RaceGame.transitioning
                    && !RaceGame.fadingIn && RaceGame.screenId == 50 || RaceGame.screenId == 41
                    || RaceGame.screenId == 43) {
                paintTitle(graphics);
                if (!RaceGame.transitioning && !RaceGame.dialogOpen) {
                    paintSoftKey(graphics, RaceGame.softKeyBack, RaceGame.KEY_LEFT);
                }
            }
            // Content is drawn outside transitions and, during one, depending on the phase. With
            // fadingOut it shows in the second half, and in the first half only while the old
            // screen uses a centred title; without fadingOut it shows in the first half, and in
            // the second only for results.
            if (!RaceGame.transitioning || RaceGame.fadingIn && RaceGame.fadingOut
                    || !RaceGame.fadingIn && !RaceGame.fadingOut
                    || !RaceGame.fadingIn && RaceGame.fadingOut
                    && RaceGame.centerText || RaceGame.fadingIn
                    && RaceGame.screenId == 33) {
                if (RaceGame.screenId == 1) {
                    paintHelp(graphics);
                } else if (RaceGame.screenId == 3) {
                    paintAbout(graphics);
                } else if (RaceGame.screenId == 30) {
                    paintTrackSelect(graphics);
                } else if (RaceGame.screenId == 4) {
                    paintOptions(graphics);
                } else if (RaceGame.screenId == 32) {
                    paintShop(graphics);
                } else if (RaceGame.screenId == 31) {
                    paintKartSelect(graphics);
                } else if (RaceGame.screenId == 34) {
                    paintDifficultyMenu(graphics);
                } else if (RaceGame.screenId == 40) {
                    paintContinueMenu(graphics);
                } else if (RaceGame.screenId == 36) {
                    paintGameOver(graphics);
                } else if (RaceGame.screenId == 5) {
                    paintHighScores(graphics);
                } else if (RaceGame.screenId == 38) {
                    paintNameEntry(graphics);
                } else if (RaceGame.screenId == 33) {
                    paintResults(graphics);
                } else if (RaceGame.screenId == 39) {
                    paintEnding(graphics);
                } else if (RaceGame.screenId == 42) {
                    paintExitScreen(graphics);
                }
                // The exit screen has no menu bar.
                if (RaceGame.screenId != 42) {
                    paintMenuBar(graphics);
                }
            }
            if (RaceGame.transitioning) {
                paintTransition(graphics);
            }
        }
        // Overlays are drawn after the screen so they sit on top: the loading and saving bars and
        // the exit and buy dialogs.
        if (RaceGame.screenId == 35) {
            paintLoading(graphics);
        }
        if (RaceGame.saving) {
            paintSaving(graphics);
        }
        if (RaceGame.screenId == 41 && RaceGame.dialogOpen) {
            paintDialog(graphics, Calc.languageStrings[78], true, true);
        }
        if (RaceGame.screenId == 43 && RaceGame.dialogOpen) {
            paintDialog(graphics, Calc.languageStrings[22], true, true);
        }
    }

    /**
     * Fixed-step loop. scrollIndex is reset so each frame's marquee strings reuse slots 0, 1, 2
     * and so on in drawing order. Then come the state update, input, a blocking repaint and a
     * sleep that pads the frame to frameIntervalMs with a 5 ms floor: a 20 ms repaint sleeps 35
     * ms, and a 52 ms one sleeps 5.
     */
    public final void run() {
        this.running = true;
        while (this.running) {
            RaceGame.scrollIndex = 0;
            update();
            handleInput();
            try {
                RaceGame.frameStartMs = System.currentTimeMillis();
                LEGORacers.canvas.repaintNow();
                RaceGame.frameEndMs = System.currentTimeMillis();
                RaceGame.frameTimeMs = RaceGame.frameEndMs - RaceGame.frameStartMs;
                if (RaceGame.frameIntervalMs - RaceGame.frameTimeMs > 5) {
                    Thread.sleep(RaceGame.frameIntervalMs - RaceGame.frameTimeMs);
                } else {
                    Thread.sleep(5);
                }
                // The exit countdown is checked after every frame; exit() clears running, so the
                // loop ends at its next test.
                if (RaceGame.menuTimer != -1 && System.currentTimeMillis()
                            - RaceGame.menuTimer >= 3000) {
                    exit();
                }
            } catch (Exception e) {
                // Any exception in the timed part is reported, and the loop carries on with the
                // next frame.
                LEGORacers.showError(e.getMessage());
            }
        }
    }

    /**
     * Race logic runs only for screens above 50 that are not paused; everything else, including
     * the pause menu, goes through updateMenus. updateTransition runs afterwards either way, so a
     * transition moves one step per frame.
     */
    private void update() {
        if (RaceGame.screenId > 50 && !RaceGame.paused) {
            this.raceScene.update();
        } else {
            updateMenus();
        }
        if (RaceGame.transitioning) {
            updateTransition();
        }
    }

    private void updateMenus() {
        // Vibrator.play(0) is called again every 20 frames while not paused.
        if (RaceGame.frameCounter % 20 == 0 && !RaceGame.paused) {
            Vibrator.play(0);
        }
        if (RaceGame.screenId == 50 || RaceGame.paused || RaceGame.screenId == 38) {
            updateMenuScroll();
        }
        if (RaceGame.screenId == 30) {
            updateTrackPreview();
        }
        if (RaceGame.screenId == 4 || RaceGame.screenId == 32
                || RaceGame.screenId == 34 || RaceGame.screenId == 40) {
            updateBoxScroll();
        }
        if (RaceGame.screenId == 31 && !RaceGame.transitioning) {
            updateKartSelect();
        }
        if (RaceGame.screenId == 39) {
            updateParticles();
        }
    }

    /**
     * Eases scroll a quarter of the gap each frame, snaps once within 2, and adds an extra half
     * step within 4. From a gap of 100 the gap goes 75, 57, 43 and so on.
     */
    private static void updateMenuScroll() {
        if (RaceGame.targetScroll != RaceGame.scroll) {
            RaceGame.scroll += RaceGame.targetScroll - RaceGame.scroll >> 2;
            if (Math.abs(RaceGame.targetScroll - RaceGame.scroll) < 2) {
                RaceGame.scroll = RaceGame.targetScroll;
            }
            if (Math.abs(RaceGame.targetScroll - RaceGame.scroll) < 4) {
                RaceGame.scroll += RaceGame.targetScroll - RaceGame.scroll >> 1;
            }
        }
    }

    private void updateBoxScroll() {
        if (this.targetScrollY != this.scrollY) {
            // Eases scrollY a quarter of the remaining gap per frame. The shift rounds a positive
            // gap of 1 to 3 down to 0, so a fallback step follows, and scrollYVel keeps the gap
            // left after this frame.
            int yDev = this.targetScrollY - this.scrollY >> 2;
            this.scrollY += yDev;
            if (yDev == 0) {
                this.scrollY += this.scrollYVel / this.scrollYVel;
            }
            this.scrollYVel = this.targetScrollY - this.scrollY;
        }
        // The highlight box grows only outside transitions, so it opens after the sweep. Toward a
        // target of 200 from 0 it goes 50, 87, 115.
        if (!RaceGame.transitioning) {
            this.rankSize[0]
                    += this.rankLabelSize[0] - this.rankSize[0] >> 2;
            this.rankSize[1]
                    += this.rankLabelSize[1] - this.rankSize[1] >> 2;
        }
    }

    // White strips sweep across, the screen switches at the midpoint, then they sweep away.
    private void updateTransition() {
        // Elapsed frames since transitionStart drive three phases: strips slide in until frame 17,
        // the screen switches on frame 17, and strips slide out until frame 34.
        if (!RaceGame.transitioning) {
            return;
        }
        // Past the last frame, the strips are parked off-screen left at new random distances and
        // every transition flag is cleared.
        if (RaceGame.frameCounter - RaceGame.transitionStart > RaceGame.transitionTicks) {
            for (int arrIdx = 0; arrIdx < this.slots.length; arrIdx++) {
                this.slots[arrIdx][0] = -LEGORacers.screenWidth - Math.abs(
                        LEGORacers.random.nextInt() % LEGORacers.screenWidth)
                        - 30;
            }
            this.canOpenSlots = true;
            RaceGame.transitioning = false;
            RaceGame.fadingIn = false;
            RaceGame.pendingScreen = -1;
            return;
        }
        if (RaceGame.frameCounter - RaceGame.transitionStart <= RaceGame.transitionTicks) {
            // Kart select is reset on every frame of the sweep. Its reveal runs only when no
            // transition is active, so the grid starts empty once the screen is showing.
            if (RaceGame.pendingScreen == 31) {
                resetKartSelect();
            }
            // Strips move right by a quarter of their distance from 0 plus a bit, clamped at 0:
            // -300 becomes -224, -167, -124 and so on.
            if (this.canOpenSlots) {
                for (int arrIdx = 0; arrIdx < this.slots.length; arrIdx++) {
                    this.slots[arrIdx][0] += (6
                            + Math.abs(0 - this.slots[arrIdx][0])) >> 2;
                    if (this.slots[arrIdx][0]
                            > 0) {
                        this.slots[arrIdx][0] = 0;
                    }
                }
            }
            // Halfway frame: the queued screen, title and centring take effect, and the per-target
            // loading or saving below runs while the screen is covered.
            if (RaceGame.frameCounter - RaceGame.transitionStart
                    == RaceGame.transitionTicks >> 1) {
                // paused is cleared when leaving a race screen, so pause() passes its check again
                // when the race is re-entered.
                if (RaceGame.screenId >= 100) {
                    RaceGame.paused = false;
                }
                RaceGame.previousScreen = RaceGame.screenId;
                RaceGame.screenId = RaceGame.pendingScreen;
                RaceGame.fadingIn = true;
                RaceGame.centerText = RaceGame.pendingCentered;
                RaceGame.titleText = RaceGame.pendingTitle;
                this.canOpenSlots = false;
                if (RaceGame.pendingScreen == 100) {
                    Vibrator.stop();
                    freeMenuImages();
                    if (!Track.raceLoaded) {
                        LEGORacers.loadProgress = 0;
                        RaceGame.loadedCount = 0;
                        // spritesLoaded marks every model a kart uses. loadedCount becomes the
                        // race resource count if any used model has no body sprite yet, giving the
                        // loading bar its maximum. randSprite ends as the highest model no kart
                        // uses, or -1 if all are used, and is passed to Kart.loadSprites.
                        boolean[] spritesLoaded = new boolean[Kart.bodySprites.length];
                        for (int rIdx = 0; rIdx < Track.karts.length; rIdx++) {
                            if (Kart.bodySprites[Track.karts[rIdx].model]
                                    == null) {
                                RaceGame.loadedCount = Calc.raceResources
                                        .length;
                            }
                            spritesLoaded[Track.karts[rIdx].model] = true;
                        }
                        int randSprite = -1;
                        for (int rIdx = 0; rIdx < spritesLoaded.length; rIdx++) {
                            if (!spritesLoaded[rIdx]) {
                                randSprite = rIdx;
                            }
                        }
                        // screenId is switched to the loading id only around the repaint and the
                        // blocking loads, so the bar is painted and frameCounter stays frozen; the
                        // queued id is restored afterwards.
                        int tmpScene = RaceGame.screenId;
                        RaceGame.screenId = 35;
                        LEGORacers.canvas.repaintNow();
                        this.raceScene.loadTrack(
                                RaceGame.selectedTrack);
                        Kart.loadSprites(randSprite);
                        Track.raceLoaded = true;
                        RaceGame.screenId = tmpScene;
                    } else {
                        // A loaded race means the player came back from help or options during a
                        // pause, so instead of reloading, the bar is centred and the pause menu is
                        // rebuilt.
                        RaceGame.bounds[1] = (LEGORacers.screenHeight
                                >> 1) - (RaceGame.bounds[3] >> 1);
                        pause();
                    }
                }
                if (RaceGame.pendingScreen == 50) {
                    loadMenuImages();
                }
                // Help and about text are laid out here, once per visit, into the shared line
                // table that paintText reads.
                if (RaceGame.pendingScreen == 1) {
                    layoutText(Calc.languageStrings[10], LEGORacers.menuFont, RaceGame.textBounds);
                }
                if (RaceGame.pendingScreen == 3) {
                    layoutText(Calc.languageStrings[6] + RaceGame.appVersion, LEGORacers.menuFont, RaceGame.textBounds);
                }
                // Reaching the ending clears the save, drops the track tiles, and loads the trophy
                // tile set that paintEnding draws from.
                if (RaceGame.pendingScreen == 39) {
                    Settings.setInt("sg", -1);
                    Settings.save("sg");
                    Track.tileData = null;
                    Track.tileImages = null;
                    System.gc();
                    LEGORacers.loadProgress = 0;
                    RaceGame.loadedCount = Calc.endResources.length;
                    int tmpScene = RaceGame.screenId;
                    RaceGame.screenId = 35;
                    Calc.loadTileSet(Calc.trophyFileIndex);
                    RaceGame.titleSprite = Calc.getTileSet(Calc.trophySpriteId);
                    RaceGame.screenId = tmpScene;
                }
                if (RaceGame.pendingScreen == 36) {
                    Settings.setInt("sg", -1);
                    Settings.saveAll();
                }
                // Snapshot for the shop: these values are the refund floor and the yellow/white
                // split in the bars.
                if (RaceGame.pendingScreen == 32) {
                    this.boostsOnEntry = Track.player.boosts;
                    this.speedLevelOnEntry = Track.player.speedLevel;
                    this.gripLevelOnEntry = Track.player.gripLevel;
                }
                if (RaceGame.pendingScreen == 38) {
                    RaceGame.titleSprite = null;
                    System.gc();
                }
                if (RaceGame.pendingScreen == 100
                        && RaceGame.careerMode == 1 && RaceGame.currentLevel == 0) {
                    Settings.setInt("sg", -1);
                    Settings.saveAll();
                }
                // Name entry gets a carousel of 28 codes, 300..327; the last two are the delete
                // and end codes.
                if (RaceGame.pendingScreen == 38) {
                    int[] mItems = new int[RaceGame.letters.length];
                    for (int gridY = 0; gridY < RaceGame.letters.length; gridY++) {
                        mItems[gridY] = 300 + gridY;
                    }
                    setMenuItems(mItems, true, false);
                }
                // Arriving at career track select with the player in the top three records
                // progress. A level beyond the stored "ul" is stored and announced with the unlock
                // dialog, and the career is saved; otherwise, past level 0, the save flag is
                // cleared.
                if (RaceGame.pendingScreen == 30 && RaceGame.careerMode == 1) {
                    if (Track.player.position < 4) {
                        this.showUnlock = false;
                        if (RaceGame.currentLevel > Settings.getInt("ul")) {
                            this.showUnlock = true;
                            Settings.setInt("ul", RaceGame.currentLevel);
                            Settings.save("ul");
                            showDialog(Calc.languageStrings[80]);
                        }
                        saveGame();
                    } else if (RaceGame.currentLevel > 0) {
                        Settings.setInt("sg", -1);
                        Settings.save("sg");
                    }
                }
                if (RaceGame.pendingScreen == 50 && RaceGame.previousScreen == 38) {
                    setupMainMenu(false);
                }
                if (RaceGame.pendingScreen < 50) {
                    Vibrator.play(0);
                }
                // Leaving options by any route saves the three settings.
                if (RaceGame.pendingScreen <= 50 && RaceGame.previousScreen == 4) {
                    Settings.save("vibra");
                    Settings.save("sound");
                    Settings.save("lang");
                }
                // All strips are clamped to 0 on the switch frame so the outgoing slide starts
                // from one line.
                for (int rIdx = 0; rIdx < this.slots.length; rIdx++) {
                    if (this.slots[rIdx][0] > 0) {
                        this.slots[rIdx][0] = 0;
                    }
                }
            }
            // Outgoing slide: a strip sitting exactly at 0 is nudged by 2 to 7 pixels, then each
            // strip moves right by a quarter of its distance plus a bit, speeding up as it goes.
            if (RaceGame.frameCounter - RaceGame.transitionStart >= RaceGame.transitionTicks
                    >> 1) {
                for (int rIdx = 0; rIdx < this.slots.length; rIdx++) {
                    if (this.slots[rIdx][0] == 0) {
                        this.slots[rIdx][0] = 2 + Math.abs(LEGORacers.random.nextInt() % 6);
                    }
                    this.slots[rIdx][0] += (6 + Math.abs(0 - this.slots[rIdx][0])) >> 2;
                }
            }
        }
    }

    /**
     * Loads the language file named from langCodes by the stored "lang" index, for example
     * "lan_fr.txt" for 1. The buy flags and menu label are read again afterwards, so the property
     * label written into string 4 is applied last.
     */
    public static void reloadLanguage() {
        Calc.loadLanguage("lan_" + langCodes[Settings.getInt("lang")] + ".txt");
        if (hasPlatformUrl()) {
            readAppProperties();
        }
        if (hasMenuButton) {
            loadMenuLabel();
        }
    }

    /**
     * Drops the title images before a race starts so their memory can be reclaimed.
     */
    private static void freeMenuImages() {
        RaceGame.splashImage = null;
        RaceGame.logoImage = null;
        System.gc();
    }

    /**
     * Frees the race track data first, then creates the title images only if they are missing. A
     * failed load is ignored and leaves them null.
     */
    private static void loadMenuImages() {
        Track.tileData = null;
        Track.tileImages = null;
        Track.skyImage = null;
        Track.mapData = null;
        System.gc();
        if (RaceGame.splashImage == null) {
            try {
                RaceGame.splashImage = Image.createImage("/res/splash.png");
                RaceGame.logoImage = Image.createImage("/res/logo.png");
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Only acts on an unpaused race screen. It centres the bar vertically and shows the pause
     * items: 4, 2, 1 and 5.
     */
    public static void pause() {
        if (RaceGame.screenId >= 100 && !RaceGame.paused) {
            RaceGame.bounds[1] = (LEGORacers.screenHeight
                    >> 1) - (RaceGame.bounds[3]
                    >> 1);
            setMenuItems(new int[]{4, 2, 1, 5}, false, false);
            RaceGame.paused = true;
        }
    }

    /**
     * Grows each revealed cell halfway toward 28 per frame, 0, 14, 21, 24, 26, 27, settling at 27.
     * Every frameStepTicks frames one more cell is revealed, and revealing stops once
     * unlockedSlots reaches 6.
     */
    private void updateKartSelect() {
        if (RaceGame.animStart == -1) {
            RaceGame.animStart = RaceGame.frameCounter;
        }
        int animTimer = RaceGame.frameCounter - RaceGame.animStart;
        for (int sIdx = 0; sIdx <= this.unlockedSlots
                && sIdx <= 5; sIdx++) {
            this.copyOfSlots[sIdx][2] += this.slotSize[2] - this.copyOfSlots[sIdx][2] >> 1;
            this.copyOfSlots[sIdx][3] += this.slotSize[3] - this.copyOfSlots[sIdx][3] >> 1;
        }
        if (this.unlockedSlots > 5) {
            return;
        }
        // The exact equality means the timer must be read on every frame; animStart is moved up on
        // each reveal so the next one comes 3 frames later.
        if (animTimer == RaceGame.frameStepTicks) {
            this.unlockedSlots++;
            RaceGame.animStart = RaceGame.frameCounter;
        }
    }

    /**
     * Zoom follows the frames since the last track change. With readyDelay 20, frames 0..9 give
     * zoom 1, 2, 4 up to 18; frame 10 gives 20, the smallest outline, and the map arrays are
     * rebuilt for the new track; frames 11..19 shrink back to 2; and frame 20 onward uses 1.
     */
    private static void updateTrackPreview() {
        int delta = RaceGame.frameCounter - RaceGame.lastInputTick;
        RaceGame.zoomScale = 1;
        if (delta <= RaceGame.readyDelay) {
            if (delta < RaceGame.readyDelay >> 1) {
                RaceGame.zoomScale = 1;
                RaceGame.zoomScale = delta * 2;
                if (RaceGame.zoomScale <= 0) {
                    RaceGame.zoomScale = 1;
                }
            } else {
                RaceGame.zoomScale = (RaceGame.readyDelay - delta) * 2;
                if (RaceGame.zoomScale <= 0) {
                    RaceGame.zoomScale = 1;
                }
            }
            if (delta == RaceGame.readyDelay >> 1) {
                RaceGame.map_x = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                RaceGame.map_y = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                RaceGame.activeTrack = RaceGame.selectedTrack;
                checkTrackLocked();
            }
        } else {
            RaceGame.zoomScale = 1;
        }
        // The camera sits at the centre of the track's bounds, and every point is divided by the
        // zoom around it.
        RaceGame.cameraX = RaceGame.trackBounds[RaceGame.activeTrack][2]
                + RaceGame.trackBounds[RaceGame.activeTrack][0] >> 1;
        RaceGame.cameraY = RaceGame.trackBounds[RaceGame.activeTrack][3]
                + RaceGame.trackBounds[RaceGame.activeTrack][1] >> 1;
        for (int pIdx = 0; pIdx < RaceGame.map_x.length; pIdx++) {
            // The outline spins about the camera at frameCounter * 2 mod 360, two steps per frame.
            RaceGame.pos0 = rotate(RaceGame.cameraX,
                    RaceGame.cameraY,
                    (RaceGame.trackPaths[RaceGame.activeTrack][pIdx][0] - RaceGame.cameraX) / RaceGame.zoomScale,
                    (RaceGame.trackPaths[RaceGame.activeTrack][pIdx][1] - RaceGame.cameraY) / RaceGame.zoomScale,
                    RaceGame.frameCounter * 2 % 360);
            RaceGame.map_x[pIdx] = RaceGame.pos0[0];
            RaceGame.map_y[pIdx] = RaceGame.pos0[1];
        }
    }

    /**
     * Keys.clear runs after every dispatch, so each press is handled in one frame only.
     */
    private void handleInput() {
        if (RaceGame.screenId > 50 && !RaceGame.paused) {
            handleRaceInput();
        } else {
            handleMenuInput();
        }
        Keys.clear();
    }

    private void handleMenuInput() {
        // Text scrolling still works during transitions; every other key is ignored until the
        // sweep ends.
        handleTextScroll();
        if (RaceGame.transitioning) {
            return;
        }
        // prevItem holds the old selection so the carousel can move by half of each width.
        int prevItem = RaceGame.selectedItem;
        // Sub-screens are handled by screenId here. The main menu, pause menu and name entry all
        // use the carousel and fall through to the else branch below.
        if (RaceGame.screenId != 50 && !RaceGame.paused
                && RaceGame.screenId != 38) {
            if (RaceGame.screenId == 41) {
                if (RaceGame.dialogOpen) {
                    // Back leaves the exit dialog straight to the main menu, without a transition.
                    if (Keys.pressed[2]) {
                        RaceGame.screenId = 50;
                        RaceGame.dialogOpen = false;
                        return;
                    }
                    // Confirm swaps in a second splash image (a failed load is ignored), starts
                    // the 3-second exit timer and shows the exit screen directly.
                    if (Keys.pressed[1]) {
                        try {
                            Splash.images[0] = Image.createImage(
                                    "/res/splash1.png");
                        } catch (Exception _ex) {
                        }
                        RaceGame.dialogOpen = false;
                        RaceGame.menuTimer = System.currentTimeMillis();
                        RaceGame.screenId = 42;
                        return;
                    }
                }
            } else if (RaceGame.screenId == 43) {
                if (RaceGame.dialogOpen) {
                    if (Keys.pressed[2]) {
                        RaceGame.screenId = 50;
                        RaceGame.dialogOpen = false;
                        return;
                    }
                    if (Keys.pressed[1]) {
                        // Confirming the buy dialog opens the buy URL and ends the loop.
                        buyAndExit();
                        return;
                    }
                }
            } else if (RaceGame.screenId == 42) {
                if (Keys.pressed[2]) {
                    if (hasExitButton) {
                        Vibrator.shutdown();
                        this.running = false;
                    }
                    return;
                }
                if (Keys.pressed[1]) {
                    if (hasExitButton) {
                        buyAndExit();
                    }
                    return;
                }
            } else if (RaceGame.screenId == 1) {
                // Help opened from the pause menu returns to the race.
                if (Keys.pressed[2]) {
                    if (Track.raceLoaded) {
                        changeScreen(100, false, false, null);
                        return;
                    }
                    changeScreen(50, false, false, null);
                    return;
                }
            } else if (RaceGame.screenId == 36) {
                // From game over and from the ending, confirm goes to name entry if the score
                // qualifies, with the name cleared first; otherwise it goes to the main menu.
                if (Keys.pressed[1]) {
                    if (HighScores.qualifies(Track.player.score)) {
                        RaceGame.charsEntered = "";
                        changeScreen(38, true, true, Calc.languageStrings[24]);
                        return;
                    }
                    changeScreen(50, false, false, null);
                    return;
                }
            } else if (RaceGame.screenId == 3) {
                if (Keys.pressed[2]) {
                    changeScreen(50, false, false, null);
                    return;
                }
            } else if (RaceGame.screenId == 5) {
                if (Keys.pressed[2]) {
                    changeScreen(50, false, false, null);
                    return;
                }
            } else if (RaceGame.screenId == 39) {
                if (Keys.pressed[1]) {
                    if (HighScores.qualifies(Track.player.score)) {
                        RaceGame.charsEntered = "";
                        changeScreen(38, true, true, Calc.languageStrings[24]);
                        return;
                    }
                    changeScreen(50, false, false, null);
                    return;
                }
            } else if (RaceGame.screenId == 33) {
                if (Keys.pressed[1]) {
                    // A career finish in the top three moves on: to the ending after the last
                    // level, otherwise to the shop. A career finish below third goes to game over
                    // with its text laid out first; outside career, confirm goes to the main menu.
                    if (RaceGame.careerMode == 1 && Track.player.position < 4) {
                        if (RaceGame.currentLevel >= RaceGame.trackOrder.length - 1) {
                            changeScreen(39, true, true, Calc.languageStrings[23]);
                            return;
                        }
                        // Shop rows restart at the top, and updateShopState fills canBuy for row 0
                        // before the shop is drawn.
                        this.scrollY = 0;
                        this.targetScrollY = 0;
                        this.selectedControl = 0;
                        changeScreen(32, true, true, RaceGame.labels[9]);
                        updateShopState();
                        return;
                    }
                    if (RaceGame.careerMode == 1) {
                        layoutText(Calc.languageStrings[40], LEGORacers.menuFont, RaceGame.textBounds);
                        changeScreen(36, true, true, Calc.languageStrings[7]);
                        return;
                    }
                    changeScreen(50, false, false, null);
                    return;
                }
            } else if (RaceGame.screenId == 32) {
                // Up and down move through four rows. Wrapping jumps scrollY straight to the new
                // target, three row steps away, so the highlight doesn't slide across the whole
                // list.
                if ((Keys.pressed[6] || Keys.pressed[5]) && !RaceGame.dialogOpen) {
                    int step = LEGORacers.menuFont.getHeight() + (LEGORacers.menuFont.getHeight()
                            >> 1);
                    if (Keys.pressed[6]) {
                        if (this.selectedControl < 3) {
                            this.selectedControl++;
                            this.targetScrollY += step;
                        } else {
                            this.selectedControl = 0;
                            this.targetScrollY -= 3 * step;
                            this.scrollY = this.targetScrollY;
                        }
                    }
                    if (Keys.pressed[5]) {
                        if (this.selectedControl > 0) {
                            this.selectedControl--;
                            this.targetScrollY -= step;
                        } else {
                            this.selectedControl = 3;
                            this.targetScrollY += 3 * step;
                            this.scrollY = this.targetScrollY;
                        }
                    }
                    updateShopState();
                }
                // Left and right sell and buy on the selected row. Selling stops at the amount
                // held on entry, so only this visit's purchases are refunded, at full price;
                // boosts cap at 99, and grip and speed at level 5.
                if ((Keys.pressed[3] || Keys.pressed[4]) && !RaceGame.dialogOpen) {
                    if (this.selectedControl == 0) {
                        if (Keys.pressed[4]
                                && Track.player.boosts < 99
                                && Track.player.studs >= RaceGame.boostCost) {
                            Track.player.boosts++;
                            Track.player.studs -= RaceGame.boostCost;
                        }
                        if (Keys.pressed[3]
                                && Track.player.boosts > this.boostsOnEntry) {
                            Track.player.boosts--;
                            Track.player.studs += RaceGame.boostCost;
                        }
                    }
                    if (this.selectedControl == 1) {
                        if (Keys.pressed[4]
                                && Track.player.studs >= RaceGame.gripCost
                                && Track.player.gripLevel < 5) {
                            Track.player.gripLevel++;
                            Track.player.studs -= RaceGame.gripCost;
                        }
                        if (Keys.pressed[3]
                                && Track.player.gripLevel > this.gripLevelOnEntry) {
                            Track.player.gripLevel--;
                            Track.player.studs += RaceGame.gripCost;
                        }
                    }
                    if (this.selectedControl == 2) {
                        if (Keys.pressed[4]
                                && Track.player.studs >= RaceGame.speedCost
                                && Track.player.speedLevel < 5) {
                            Track.player.speedLevel++;
                            Track.player.studs -= RaceGame.speedCost;
                        }
                        if (Keys.pressed[3]
                                && Track.player.speedLevel > this.speedLevelOnEntry) {
                            Track.player.speedLevel--;
                            Track.player.studs += RaceGame.speedCost;
                        }
                    }
                    updateShopState();
                }
                // The first confirm on the finish row opens a dialog, and the second commits. In
                // career the level moves on modulo 15, so level 3 becomes 4 and the track becomes
                // trackOrder[4] = 3, with the map arrays resized to match.
                if (Keys.pressed[1] && this.selectedControl == 3) {
                    if (RaceGame.dialogOpen) {
                        RaceGame.canSelectTrack = false;
                        Track.prepareNextRace();
                        changeScreen(30, true, true, Calc.languageStrings[12]);
                        if (RaceGame.careerMode == 1) {
                            RaceGame.currentLevel++;
                            RaceGame.currentLevel %= RaceGame.trackOrder.length;
                            RaceGame.selectedTrack = RaceGame.trackOrder[RaceGame.currentLevel];
                            RaceGame.activeTrack = RaceGame.selectedTrack;
                            RaceGame.map_x = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                            RaceGame.map_y = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                        }
                        if (RaceGame.dialogOpen) {
                            RaceGame.dialogOpen = false;
                        }
                    } else {
                        showDialog(Calc.languageStrings[77]);
                    }
                }
                // Back only closes the dialog; without a dialog the shop has no way back.
                if (Keys.pressed[2] && RaceGame.dialogOpen) {
                    RaceGame.dialogOpen = false;
                    return;
                }
            } else if (RaceGame.screenId == 34) {
                if (Keys.pressed[2]) {
                    changeScreen(50, false, false, null);
                }
                if (Keys.pressed[1]) {
                    Kart.difficulty = this.selectedControl * 5;
                    changeScreen(31, true, true, RaceGame.labels[8]);
                }
                // Rows are boxStep plus two font heights apart, the same step the paint code uses.
                // Wrapping from the last row jumps back two steps at once.
                if (Keys.pressed[6]) {
                    if (this.selectedControl < 2) {
                        this.selectedControl++;
                        this.targetScrollY += this.boxStep
                                + 2 * LEGORacers.menuFont.getHeight();
                    } else {
                        this.selectedControl = 0;
                        this.targetScrollY -= 2 * (this.boxStep
                                + 2 * LEGORacers.menuFont.getHeight());
                        this.scrollY = this.targetScrollY;
                    }
                }
                if (Keys.pressed[5]) {
                    if (this.selectedControl > 0) {
                        this.selectedControl--;
                        this.targetScrollY -= this.boxStep + 2
                                * LEGORacers.menuFont.getHeight();
                        return;
                    }
                    this.selectedControl = 2;
                    this.targetScrollY += 2 * (this.boxStep
                            + 2 * LEGORacers.menuFont.getHeight());
                    this.scrollY = this.targetScrollY;
                    return;
                }
            } else if (RaceGame.screenId == 40) {
                if (Keys.pressed[2]) {
                    if (RaceGame.dialogOpen) {
                        RaceGame.dialogOpen = false;
                    } else {
                        changeScreen(50, false, false, null);
                    }
                }
                // Confirm always switches to career mode and fixes the track. Row 1 starts over
                // from track 0 after a confirmation; row 0 restores the saved career and goes to
                // the track for its level.
                if (Keys.pressed[1]) {
                    RaceGame.canSelectTrack = false;
                    RaceGame.careerMode = 1;
                    if (this.selectedControl == 1) {
                        if (!RaceGame.dialogOpen) {
                            showDialog(Calc.languageStrings[97]);
                        } else {
                            RaceGame.dialogOpen = false;
                            RaceGame.selectedTrack = 0;
                            RaceGame.activeTrack = RaceGame.selectedTrack;
                            RaceGame.map_x = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                            RaceGame.map_y = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                            checkTrackLocked();
                            changeScreen(31, true, true, RaceGame.labels[8]);
                        }
                    } else if (this.selectedControl == 0) {
                        loadGame();
                        RaceGame.selectedTrack = RaceGame.trackOrder[RaceGame.currentLevel];
                        RaceGame.activeTrack = RaceGame.selectedTrack;
                        RaceGame.map_x = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                        RaceGame.map_y = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                        checkTrackLocked();
                        changeScreen(30, true, true, Calc.languageStrings[12]);
                    }
                }
                if (Keys.pressed[6] && !RaceGame.dialogOpen) {
                    if (this.selectedControl < 1) {
                        this.selectedControl++;
                        this.targetScrollY += this.boxStep
                                + 2 * LEGORacers.menuFont.getHeight();
                    } else {
                        this.selectedControl = 0;
                        this.targetScrollY -= this.boxStep + 2
                                * LEGORacers.menuFont.getHeight();
                        this.scrollY = this.targetScrollY;
                    }
                }
                if (Keys.pressed[5] && !RaceGame.dialogOpen) {
                    if (this.selectedControl > 0) {
                        this.selectedControl--;
                        this.targetScrollY -= this.boxStep + 2
                                * LEGORacers.menuFont.getHeight();
                        return;
                    }
                    this.selectedControl = 1;
                    this.targetScrollY += this.boxStep + 2
                            * LEGORacers.menuFont.getHeight();
                    this.scrollY = this.targetScrollY;
                    return;
                }
            } else if (RaceGame.screenId == 4) {
                // Language is the third row only when no race is loaded, so the last selectable
                // row is 2 or 1.
                int maxItems = 2;
                if (Track.raceLoaded) {
                    maxItems = 1;
                }
                if (Keys.pressed[2]) {
                    Settings.save("sound");
                    Settings.save("vibra");
                    Settings.save("lang");
                    if (Track.raceLoaded) {
                        changeScreen(100, false, false, null);
                    } else {
                        changeScreen(50, false, false, null);
                    }
                }
                if (Keys.pressed[6]) {
                    if (this.selectedControl < maxItems) {
                        this.selectedControl++;
                        this.targetScrollY += this.boxStep + 2
                                * LEGORacers.menuFont.getHeight();
                    } else {
                        this.selectedControl = 0;
                        this.targetScrollY -= maxItems * (this.boxStep
                                + 2 * LEGORacers.menuFont.getHeight());
                        this.scrollY = this.targetScrollY;
                    }
                }
                if (Keys.pressed[5]) {
                    if (this.selectedControl > 0) {
                        this.selectedControl--;
                        this.targetScrollY -= this.boxStep + 2
                                * LEGORacers.menuFont.getHeight();
                    } else {
                        this.selectedControl = maxItems;
                        this.targetScrollY += maxItems * (this.boxStep
                                + 2 * LEGORacers.menuFont.getHeight());
                        this.scrollY = this.targetScrollY;
                    }
                }
                if (Keys.pressed[4] || Keys.pressed[3]) {
                    if (this.labelIndices[this.selectedControl] == 0) {
                        // Turning sound on calls Vibrator.play(0), and turning it off calls
                        // Vibrator.stop.
                        if (Settings.getInt("sound") == 0) {
                            Settings.setInt("sound", 1);
                            Vibrator.play(0);
                        } else {
                            Settings.setInt("sound", 0);
                            Vibrator.stop();
                        }
                    }
                    if (this.labelIndices[this.selectedControl] == 1) {
                        if (Settings.getInt("vibra") == 0) {
                            Settings.setInt("vibra", 1);
                        } else {
                            Settings.setInt("vibra", 0);
                        }
                        // Both vibration toggles call Calc.vibrate(200).
                        Calc.vibrate(200);
                    }
                    if (this.labelIndices[this.selectedControl] == 2) {
                        if (Keys.pressed[4]) {
                            // The language wraps 0..5 in both directions and is stored before the
                            // strings are reloaded.
                            RaceGame.language++;
                            RaceGame.language %= 6;
                            Settings.setInt("lang", RaceGame.language);
                            reloadLanguage();
                        }
                        if (Keys.pressed[3]) {
                            RaceGame.language--;
                            if (RaceGame.language < 0) {
                                RaceGame.language = 5;
                            }
                            Settings.setInt("lang", RaceGame.language);
                            reloadLanguage();
                        }
                        // The main menu is rebuilt in the new language with recompute set, which
                        // keeps the carousel on the same index.
                        setupMainMenu(true);
                        return;
                    }
                }
            } else if (RaceGame.screenId == 30) {
                // Each left or right press restarts the preview timer, so the shrink, swap and
                // grow replay and starting the race waits again.
                if (RaceGame.canSelectTrack && Keys.pressed[4]) {
                    RaceGame.selectedTrack++;
                    if (RaceGame.selectedTrack >= 15) {
                        RaceGame.selectedTrack = 0;
                    }
                    RaceGame.lastInputTick = RaceGame.frameCounter;
                }
                if (RaceGame.canSelectTrack && Keys.pressed[3]) {
                    RaceGame.selectedTrack--;
                    if (RaceGame.selectedTrack < 0) {
                        RaceGame.selectedTrack = 14;
                    }
                    RaceGame.lastInputTick = RaceGame.frameCounter;
                }
                if (Keys.pressed[2] && !this.showUnlock) {
                    // In career past level 0, back asks for confirmation first; back again closes
                    // it, and confirm with it open goes to the main menu. In career level 0 and in
                    // free play, back returns to kart select. Back is ignored while the unlock
                    // notice is open.
                    if (RaceGame.careerMode == 1
                            && RaceGame.currentLevel > 0 && !RaceGame.dialogOpen) {
                        showDialog(Calc.languageStrings[79]);
                    } else if (RaceGame.dialogOpen) {
                        RaceGame.dialogOpen = false;
                    } else {
                        if (RaceGame.careerMode == 1
                                && RaceGame.currentLevel > 0) {
                            changeScreen(50, false, false, null);
                        } else if (RaceGame.careerMode == 1
                                && RaceGame.currentLevel == 0) {
                            changeScreen(31, true, true, RaceGame.labels[8]);
                        }
                        if (RaceGame.careerMode == 0) {
                            changeScreen(31, true, true, RaceGame.labels[8]);
                        }
                    }
                }
                if (Keys.pressed[1]) {
                    // A race starts only with no dialog open, the track unlocked and the preview
                    // settled.
                    if (!RaceGame.dialogOpen && !RaceGame.trackLocked && RaceGame.frameCounter - RaceGame.lastInputTick
                            >= RaceGame.readyDelay) {
                        changeScreen(100, true, false, null);
                    }
                    if (RaceGame.dialogOpen) {
                        if (this.showUnlock) {
                            RaceGame.dialogOpen = false;
                            this.showUnlock = false;
                            return;
                        }
                        RaceGame.dialogOpen = false;
                        changeScreen(50, false, false, null);
                        return;
                    }
                }
            } else if (RaceGame.screenId == 31) {
                if (Keys.pressed[2]) {
                    // Career goes back to the main menu when there is no save ("sg" is -1) and to
                    // the continue menu when there is one; free play goes back to difficulty.
                    if (RaceGame.careerMode == 1) {
                        if (Settings.getInt("sg") == -1) {
                            changeScreen(50, false, false, null);
                        } else {
                            changeScreen(40, true, true, Calc.languageStrings[38]);
                        }
                    }
                    if (RaceGame.careerMode == 0) {
                        changeScreen(34, true, true, RaceGame.labels[12]);
                    }
                }
                if (Keys.pressed[1]) {
                    // The random cell takes the model from frameCounter % 5 at the moment of the
                    // press.
                    if (RaceGame.selected < 5) {
                        Track.player.model = RaceGame.selected;
                    } else {
                        Track.player.model = RaceGame.frameCounter % 5;
                    }
                    RaceGame.map_x = new int[RaceGame.trackPaths[RaceGame.activeTrack].length];
                    RaceGame.map_y = new int[RaceGame.trackPaths[RaceGame.activeTrack].length];
                    if (RaceGame.careerMode == 1) {
                        RaceGame.canSelectTrack = false;
                    } else {
                        RaceGame.canSelectTrack = true;
                    }
                    // Computer karts draw distinct random models, different from the player's, by
                    // retrying until a free one comes up. This needs no more than five karts in
                    // total. The player starts at position 4, and the other karts take 1, 2, 3 in
                    // array order.
                    boolean[] spritesLoaded = new boolean[5];
                    for (int rIdx = 0; rIdx < spritesLoaded.length;
                            rIdx++) {
                        spritesLoaded[rIdx] = false;
                    }
                    spritesLoaded[Track.player.model] = true;
                    Track.player.position = 4;
                    Track.player.finished = false;
                    int lap = 1;
                    for (int rIdx = 0; rIdx < Track.karts.length; rIdx++) {
                        if (Track.karts[rIdx] != Track.player) {
                            int randSprite = Math.abs(LEGORacers.random.nextInt() % 5);
                            while (spritesLoaded[randSprite]) {
                                randSprite = Math.abs(LEGORacers.random.nextInt()
                                        % 5);
                            }
                            Track.karts[rIdx].model = randSprite;
                            Track.karts[rIdx].position = lap;
                            Track.karts[rIdx].finished = false;
                            lap++;
                            spritesLoaded[randSprite] = true;
                        }
                    }
                    // Body sprites for models nobody uses are dropped before the race loads.
                    for (int rIdx = 0; rIdx < spritesLoaded.length;
                            rIdx++) {
                        if (!spritesLoaded[rIdx]) {
                            Kart.bodySprites[rIdx] = null;
                        }
                    }
                    System.gc();
                    if (RaceGame.careerMode == 1) {
                        changeScreen(30, true, true, Calc.languageStrings[12]);
                    } else {
                        changeScreen(30, true, true, Calc.languageStrings[13]);
                    }
                }
                // Left and right step through the six cells with wrap. Up and down add or subtract
                // three, which switches rows in the same column: cell 4 becomes 1 and cell 1
                // becomes 4.
                if (Keys.pressed[4]) {
                    RaceGame.selected++;
                    RaceGame.selected %= this.copyOfSlots.length;
                }
                if (Keys.pressed[3]) {
                    RaceGame.selected--;
                    if (RaceGame.selected < 0) {
                        RaceGame.selected = (byte) (this.copyOfSlots.length
                                - 1);
                    }
                }
                if (Keys.pressed[6]) {
                    RaceGame.selected
                            += this.copyOfSlots.length >> 1;
                    RaceGame.selected %= this.copyOfSlots.length;
                }
                if (Keys.pressed[5]) {
                    RaceGame.selected
                            -= this.copyOfSlots.length >> 1;
                    if (RaceGame.selected < 0) {
                        RaceGame.selected += (byte) this.copyOfSlots.length;
                    }
                }
            }
        } else {
            // The carousel moves left by the spacing plus half of each width: from a 40-wide item
            // to a 60-wide one with spacing 20, that is 70. Wrapping to the last item first shifts
            // scroll by one strip so the slide runs into the neighbouring copy.
            if (Keys.pressed[3]) {
                RaceGame.selectedItem--;
                if (RaceGame.selectedItem < 0) {
                    RaceGame.selectedItem = RaceGame.menuItems.length
                            - 1;
                    RaceGame.targetScroll += RaceGame.width;
                    RaceGame.scroll += RaceGame.width;
                }
                RaceGame.targetScroll -= RaceGame.itemSpacing + (RaceGame.widths[RaceGame.selectedItem]
                        >> 1) + (RaceGame.widths[prevItem] >> 1);
                return;
            }
            // Moving right mirrors moving left: wrapping past the last item shifts by one strip
            // the other way, and the move is measured the same way.
            if (Keys.pressed[4]) {
                RaceGame.selectedItem++;
                if (RaceGame.selectedItem > RaceGame.menuItems.length
                        - 1) {
                    RaceGame.targetScroll -= RaceGame.width;
                    RaceGame.scroll -= RaceGame.width;
                    RaceGame.selectedItem %= RaceGame.menuItems.length;
                }
                RaceGame.targetScroll += RaceGame.itemSpacing + (RaceGame.widths[RaceGame.selectedItem]
                        >> 1) + (RaceGame.widths[prevItem] >> 1);
                return;
            }
            // With the quit confirmation open over the pause menu, confirm ends the race. It
            // records career progress beyond the stored unlock level, rebuilds the main menu and
            // puts the bar back at the top; back just closes the dialog.
            if (RaceGame.screenId == 100 && RaceGame.paused
                    && RaceGame.dialogOpen) {
                if (Keys.pressed[1]) {
                    RaceGame.dialogOpen = false;
                    Track.raceLoaded = false;
                    if (RaceGame.careerMode == 1
                            && Settings.getInt("ul") < RaceGame.currentLevel) {
                        Settings.setInt("ul", RaceGame.currentLevel);
                        Settings.save("ul");
                    }
                    setupMainMenu(false);
                    RaceGame.bounds[1] = 0;
                    changeScreen(50, false, false, null);
                    return;
                }
                if (Keys.pressed[2]) {
                    RaceGame.dialogOpen = false;
                    return;
                }
            } else if (Keys.pressed[1]) {
                // Codes are label indices. The main menu and pause menu share this switch; the
                // pause menu offers 4 (resume), 2, 1 and 5 (quit).
                if (RaceGame.paused || RaceGame.screenId == 50) {
                    switch (RaceGame.menuItems[RaceGame.selectedItem]) {
                        // A new career resets the race and starts at level 0 with difficulty 5.
                        // With no save it goes straight to kart select on track 0; with a save it
                        // shows the continue menu with its box reset.
                        case 0:
                            Track.reset();
                            RaceGame.careerMode = 1;
                            RaceGame.currentLevel = 0;
                            Kart.difficulty = 5;
                            if (Settings.getInt("sg") == -1) {
                                RaceGame.selectedTrack = 0;
                                RaceGame.activeTrack = RaceGame.selectedTrack;
                                RaceGame.map_x = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                                RaceGame.map_y = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                                checkTrackLocked();
                                changeScreen(31, true, true, RaceGame.labels[8]);
                                break;
                            }
                            this.scrollY = 0;
                            this.targetScrollY = 0;
                            this.selectedControl = 0;
                            this.scrollY = RaceGame.textBounds[1];
                            this.targetScrollY = RaceGame.textBounds[1];
                            this.rankSize[0] = 0;
                            this.rankSize[1] = 0;
                            changeScreen(40, true, true, Calc.languageStrings[38]);
                            break;
                        case 1:
                            // From the pause menu the bar was centred; help shows it at the top.
                            if (Track.raceLoaded) {
                                RaceGame.bounds[1] = 0;
                            }
                            RaceGame.tabOffset = 0;
                            changeScreen(1, true, false, null);
                            break;
                        case 2:
                            if (Track.raceLoaded) {
                                RaceGame.bounds[1] = 0;
                            }
                            this.scrollY = RaceGame.textBounds[1];
                            this.targetScrollY = RaceGame.textBounds[1];
                            this.selectedControl = 0;
                            this.rankSize[0] = 0;
                            this.rankSize[1] = 0;
                            // Kart reveal state is reset here as well, though options doesn't use
                            // it.
                            RaceGame.animStart = -100;
                            this.unlockedSlots = 0;
                            RaceGame.animStart = -1;
                            changeScreen(4, true, false, null);
                            break;
                        case 3:
                            RaceGame.tabOffset = 0;
                            changeScreen(3, true, false, null);
                            break;
                        // Resume just clears paused; the race update picks up on the next frame.
                        case 4:
                            RaceGame.paused = false;
                            break;
                        case 5:
                            // The first press only opens the confirmation, using a different
                            // string in career past level 0; the quit itself runs in the confirmed
                            // branch above.
                            if (!RaceGame.dialogOpen) {
                                if (RaceGame.careerMode == 1
                                        && RaceGame.currentLevel > 0) {
                                    showDialog(Calc.languageStrings[96]);
                                    break;
                                }
                                showDialog(Calc.languageStrings[98]);
                                break;
                            }
                            Track.raceLoaded = false;
                            if (RaceGame.careerMode == 1
                                    && Settings.getInt("ul") < RaceGame.currentLevel) {
                                Settings.setInt("ul", RaceGame.currentLevel);
                                Settings.save("ul");
                            }
                            setupMainMenu(false);
                            RaceGame.bounds[1] = 0;
                            changeScreen(50, false, false, null);
                            break;
                        case 6:
                            // Exit sets the screen directly, with no transition, and opens its
                            // dialog.
                            RaceGame.screenId = 41;
                            showDialog(Calc.languageStrings[78]);
                            break;
                        case 9:
                            this.scrollY = 0;
                            this.targetScrollY = 0;
                            this.selectedControl = 0;
                            changeScreen(32, true, false, null);
                            break;
                        case 10:
                            changeScreen(33, true, false, null);
                            break;
                        case 11:
                            // A single race resets the track, clears career mode, starts on track
                            // 0 and goes to the difficulty menu.
                            Track.reset();
                            this.scrollY = 0;
                            this.targetScrollY = 0;
                            this.selectedControl = 0;
                            this.scrollY = RaceGame.textBounds[1];
                            this.targetScrollY = RaceGame.textBounds[1];
                            this.rankSize[0] = 0;
                            this.rankSize[1] = 0;
                            RaceGame.careerMode = 0;
                            RaceGame.selectedTrack = 0;
                            RaceGame.activeTrack = RaceGame.selectedTrack;
                            RaceGame.map_x = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                            RaceGame.map_y = new int[RaceGame.trackPaths[RaceGame.selectedTrack].length];
                            changeScreen(34, true, true, RaceGame.labels[12]);
                            break;
                        case 13:
                            // Ten rows of two font heights make the scroll height, matching
                            // paintHighScores, and clipBounds points at the content area for
                            // scrolling and arrows.
                            RaceGame.clipBounds = RaceGame.textBounds;
                            RaceGame.totalLines = (LEGORacers.menuFont.getHeight() << 1) * 10;
                            RaceGame.tabOffset = 0;
                            changeScreen(5, true, false, null);
                            break;
                        case 15:
                            changeScreen(39, true, false, Calc.languageStrings[23]);
                            break;
                        case 16:
                            // The buy dialog likewise sets the screen directly; paint() overlays
                            // it on the title backdrop.
                            showDialog(Calc.languageStrings[22]);
                            RaceGame.screenId = 43;
                            break;
                        default:
                            break;
                    }
                }
                if (RaceGame.screenId == 38) {
                    // On name entry, delete removes the last character and end stores the score
                    // with the kart model and returns to the menu; letters are appended up to 8
                    // characters.
                    if (RaceGame.menuItems[RaceGame.selectedItem] == RaceGame.deleteKey) {
                        if (RaceGame.charsEntered.length() > 0) {
                            RaceGame.charsEntered = RaceGame.charsEntered.substring(0, RaceGame.charsEntered.length() - 1);
                            return;
                        }
                    } else {
                        if (RaceGame.menuItems[RaceGame.selectedItem] == RaceGame.endKey) {
                            HighScores.addScore(RaceGame.charsEntered, Track.player.score, Track.player.model);
                            LEGORacers.scoreStore.saveScores();
                            changeScreen(50, false, false, null);
                            return;
                        }
                        if (RaceGame.charsEntered.length() < 8) {
                            RaceGame.charsEntered = RaceGame.charsEntered
                                    + RaceGame.letters[RaceGame.menuItems[RaceGame.selectedItem] - 300];
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Up and down, pressed or held, scroll 6 pixels per frame, clamped between 0 and the text
     * height less the visible height. Down needs a scroll area taller than its view.
     */
    private static void handleTextScroll() {
        if ((Keys.pressed[6] || Keys.held[6]) && RaceGame.clipBounds != null
                && RaceGame.totalLines > RaceGame.clipBounds[3]) {
            RaceGame.tabOffset += 6;
            if (RaceGame.tabOffset > RaceGame.totalLines - RaceGame.clipBounds[3]) {
                RaceGame.tabOffset = RaceGame.totalLines - RaceGame.clipBounds[3];
            }
        }
        if (Keys.pressed[5] || Keys.held[5]) {
            RaceGame.tabOffset -= 6;
            if (RaceGame.tabOffset < 0) {
                RaceGame.tabOffset = 0;
            }
        }
    }

    /**
     * Stops the vibrator and clears running, so run() returns after the current pass.
     */
    private void exit() {
        Vibrator.shutdown();
        this.running = false;
    }

    /**
     * canBuy reflects only the selected row: under 99 boosts for boosts, and under level 5 for
     * grip and speed, each also needing enough studs. canBuyMore is false once even a boost is
     * unaffordable.
     */
    private void updateShopState() {
        RaceGame.canBuyMore = true;
        RaceGame.canBuy = false;
        if (this.selectedControl == 0
                && Track.player.boosts < 99
                && Track.player.studs >= RaceGame.boostCost) {
            RaceGame.canBuy = true;
        }
        if (this.selectedControl == 1
                && Track.player.studs >= RaceGame.gripCost && Track.player.gripLevel
                < 5) {
            RaceGame.canBuy = true;
        }
        if (this.selectedControl == 2
                && Track.player.studs >= RaceGame.speedCost && Track.player.speedLevel < 5) {
            RaceGame.canBuy = true;
        }
        if (Track.player.studs < RaceGame.boostCost) {
            RaceGame.canBuyMore = false;
        }
    }

    /**
     * Empties all six cells. animStart -1 makes updateKartSelect start a fresh timer on its first
     * frame.
     */
    private void resetKartSelect() {
        RaceGame.animStart = -100;
        this.unlockedSlots = 0;
        for (int sIdx = 0; sIdx < this.copyOfSlots.length; sIdx++) {
            this.copyOfSlots[sIdx][2] = 0;
            this.copyOfSlots[sIdx][3] = 0;
        }
        RaceGame.animStart = -1;
    }

    private void handleRaceInput() {
        this.raceScene.handleInput();
    }

    /**
     * Turns the point (px, py), taken relative to (cx, cy), by ang using table entries at ang and
     * ang + 90, then adds the centre back; the products are shifted right by 16 to drop the
     * fixed-point scale. ang must not be negative, because % keeps the sign.
     */
    public static int[] rotate(int cx, int cy, int px, int py, int ang) {
        int[] tmpV = new int[2];
        int sin = Calc.sineTable[ang % 360] << 8;
        int cos = Calc.sineTable[(ang + 90) % 360] << 8;
        tmpV[0] = (px * cos - py * sin >> 16) + cx;
        tmpV[1] = (py * cos + px * sin >> 16) + cy;
        return tmpV;
    }

    /**
     * The pause bar is hidden while a transition leaves the race for the main menu, results or
     * game over.
     */
    private void paintPauseMenu(Graphics graphics) {
        if (!RaceGame.transitioning || RaceGame.pendingScreen != 50
                && RaceGame.pendingScreen != 33 && RaceGame.pendingScreen != 36) {
            paintMenuBar(graphics);
        }
    }

    /**
     * A white band reaches from one margin above the popup area to 13 pixels below its lower
     * margin. It holds the laid-out text in blue, with the back icon at the left and the select
     * icon at the right of its bottom edge.
     */
    private static void paintDialog(Graphics graphics, String stTxtRaw, boolean cancel, boolean select) {
        graphics.setColor(0xffffff);
        graphics.fillRect(RaceGame.popupBounds[0] - RaceGame.offset, RaceGame.popupBounds[1]
                - RaceGame.offset, LEGORacers.screenWidth,
                RaceGame.popupBounds[3] + 2 * RaceGame.offset + 13);
        paintText(stTxtRaw, graphics, RaceGame.popupBounds, 0x1A77B5);
        if (cancel) {
            RaceGame.softKeySprite.frame = RaceGame.softKeyBack;
            RaceGame.softKeySprite.setPosition(2, RaceGame.popupBounds[1] + RaceGame.popupBounds[3] + 2 * RaceGame.offset
                    - 6 - (RaceGame.softKeySprite.height
                    >> 1));
            RaceGame.softKeySprite.paint(graphics);
        }
        if (select) {
            RaceGame.softKeySprite.frame = RaceGame.softKeyCenter;
            RaceGame.softKeySprite.setPosition(LEGORacers.screenWidth
                    - RaceGame.softKeySprite.width - 2, RaceGame.popupBounds[1] + RaceGame.popupBounds[3] + 2
                    * RaceGame.offset - 6 - (RaceGame.softKeySprite.height
                    >> 1));
            RaceGame.softKeySprite.paint(graphics);
        }
    }

    /**
     * Lays the text out into popupBounds before opening. This also points clipBounds at the popup
     * and resets tabOffset, so it replaces any scroll state of the screen underneath.
     */
    private static void showDialog(String stTxtRaw) {
        layoutText(stTxtRaw, LEGORacers.menuFont, RaceGame.popupBounds);
        RaceGame.dialogOpen = true;
    }

    /**
     * Sky fill, a white 13-pixel soft-key strip at the bottom, light lines under the bar and above
     * the strip, and a row of ground tiles repeated across the width under the bar and above the
     * strip.
     */
    private void paintBackground(Graphics graphics) {
        graphics.setColor(0x29A9DB);
        graphics.fillRect(0, 0, LEGORacers.screenWidth, LEGORacers.screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, LEGORacers.screenHeight - 13, LEGORacers.screenWidth, 13);
        graphics.setColor(0xABDDF5);
        graphics.drawLine(0, RaceGame.bounds[3], LEGORacers.screenWidth, RaceGame.bounds[3]);
        graphics.drawLine(0, LEGORacers.screenHeight - 13 - 1, LEGORacers.screenWidth, LEGORacers.screenHeight - 13 - 1);
        for (int ov = 0; ov < LEGORacers.screenWidth; ov += this.groundTile.width) {
            this.groundTile.transform = 0;
            this.groundTile.setPosition(ov, RaceGame.bounds[3] + 1);
            this.groundTile.paint(graphics);
            this.groundTile.transform = 3;
            this.groundTile.setPosition(ov, LEGORacers.screenHeight - 13 - 1
                    - this.groundTile.height);
            this.groundTile.paint(graphics);
        }
    }

    /**
     * Draws a caption at the left, centre or right of the bottom edge. Its width is limited to
     * prefW, and a longer caption scrolls.
     */
    private static void paintSoftKeyText(Graphics graphics, String tStr, int side, int col) {
        graphics.setColor(col);
        graphics.setFont(LEGORacers.menuFont);
        int wC = graphics.getFont().stringWidth(tStr);
        int hC = graphics.getFont().getHeight();
        if (side == RaceGame.KEY_LEFT) {
            drawClippedString(graphics, tStr, 2, LEGORacers.screenHeight - hC
                    + 1, Math.min(wC, RaceGame.prefW));
        }
        if (side == RaceGame.KEY_CENTER) {
            drawClippedString(graphics, tStr, LEGORacers.screenWidth
                    / 2 - Math.min(wC, RaceGame.prefW) / 2,
                    LEGORacers.screenHeight - hC + 1,
                    Math.min(wC, RaceGame.prefW));
        }
        if (side == RaceGame.KEY_RIGHT) {
            drawClippedString(graphics, tStr, LEGORacers.screenWidth - 2
                    - Math.min(wC, RaceGame.prefW),
                    LEGORacers.screenHeight - hC + 1,
                    Math.min(wC, RaceGame.prefW));
        }
    }

    /**
     * The icon's vertical centre sits 6 pixels above the screen bottom, inside the 13-pixel strip;
     * a side code other than the three known ones keeps the sprite's previous position.
     */
    public static void paintSoftKey(Graphics graphics, int iconFrame, int side) {
        RaceGame.softKeySprite.frame = iconFrame;
        if (side == RaceGame.KEY_LEFT) {
            RaceGame.softKeySprite.setPosition(2, LEGORacers.screenHeight
                    - 6 - (RaceGame.softKeySprite.height
                    >> 1));
        }
        if (side == RaceGame.KEY_CENTER) {
            RaceGame.softKeySprite.setPosition((LEGORacers.screenWidth
                    >> 1) - (RaceGame.softKeySprite.width
                    >> 1), LEGORacers.screenHeight - 6
                    - (RaceGame.softKeySprite.height >> 1));
        }
        if (side == RaceGame.KEY_RIGHT) {
            RaceGame.softKeySprite.setPosition(LEGORacers.screenWidth
                    - RaceGame.softKeySprite.width - 2, LEGORacers.screenHeight - 6
                    - (RaceGame.softKeySprite.height >> 1));
        }
        RaceGame.softKeySprite.paint(graphics);
    }

    /**
     * Walks the segments recorded by layoutText, clipped to area, skipping any whose top is more
     * than 30 pixels outside it. yOff adds each inline image's height beyond one text line,
     * matching how layoutText grew totalLines.
     */
    private static void paintText(String text, Graphics graphics, int[] area, int color) {
        int yOff = 0;
        graphics.setClip(area[0], area[1], area[2], area[3]);
        graphics.setFont(LEGORacers.menuFont);
        graphics.setColor(color);
        for (int sIdx = 0; sIdx < RaceGame.lineCount - 1;
                sIdx++) {
            // A segment starting with the newline itself skips that character: it draws from start
            // + 1, one character shorter.
            if (text.charAt(RaceGame.lineIndices[sIdx]) == '\n') {
                int drawY = area[1] + sIdx * LEGORacers.menuFont.getHeight()
                        - RaceGame.tabOffset + yOff;
                if (drawY > area[1] - 30
                        && drawY < area[1] + area[3]
                        + 30) {
                    graphics.drawSubstring(text, RaceGame.lineIndices[sIdx] + 1,
                            RaceGame.lineIndices[sIdx + 1] - RaceGame.lineIndices[sIdx]
                            - 1, area[0], area[1]
                            + sIdx * LEGORacers.menuFont.getHeight() - RaceGame.tabOffset
                            + yOff, Graphics.TOP | Graphics.LEFT);
                }
            } else if (text.charAt(RaceGame.lineIndices[sIdx]) == '<') {
                // A tag segment draws its sprite at this line's y, and later lines move down by
                // the sprite height less one font height.
                yOff += paintInlineImage(graphics, text.substring(RaceGame.lineIndices[sIdx],
                        RaceGame.lineIndices[sIdx + 1]), area[1]
                        + sIdx * LEGORacers.menuFont.getHeight() - RaceGame.tabOffset + yOff,
                        RaceGame.spinners, area[0], area[0] + area[2])
                        - LEGORacers.menuFont.getHeight();
            } else {
                int drawY = area[1] + sIdx * LEGORacers.menuFont.getHeight()
                        - RaceGame.tabOffset + yOff;
                if (drawY > area[1] - 30
                        && drawY < area[1] + area[3]
                        + 30) {
                    graphics.drawSubstring(text, RaceGame.lineIndices[sIdx], RaceGame.lineIndices[sIdx + 1]
                            - RaceGame.lineIndices[sIdx], area[0], area[1]
                            + sIdx * LEGORacers.menuFont.getHeight() - RaceGame.tabOffset
                            + yOff, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.setClip(0, 0, LEGORacers.screenWidth, LEGORacers.screenHeight);
        // The scroll arrows go at the bottom right of clipBounds, the area most recently laid out.
        paintScrollArrows(graphics, RaceGame.clipBounds[0]
                + RaceGame.clipBounds[2] - RaceGame.arrowSprite.width
                - 5, RaceGame.clipBounds[1] + RaceGame.clipBounds[3]);
    }

    // Text wider than the box scrolls as a marquee inside the clip area.
    public static void drawClippedString(Graphics graphics, String text, int xx,
            int yy, int ww) {
        // Text that fits in ww is drawn plainly. Wider text is clipped to the box, cut down to the
        // clip already set, and drawn twice as "text " one period apart: with a 120-pixel string
        // and a 4-pixel space the period is 124. The offset moves one pixel a frame through
        // 0..123, so the loop looks seamless.
        int cX = graphics.getClipX();
        int cY = graphics.getClipY();
        int cW = graphics.getClipWidth();
        int cH = graphics.getClipHeight();
        int clipLeft = xx;
        int clipTop = 0;
        int clipW = ww;
        int clipH = LEGORacers.screenHeight;
        if (cX > xx) {
            clipLeft = cX;
            clipW = xx + ww - cX;
        }
        if (cY > yy) {
            clipTop = cY;
            clipH = yy + LEGORacers.screenHeight - cY;
        }
        if (cY < yy) {
            clipTop = yy;
            clipH = cY + cH - yy;
        }
        int tW;
        if ((tW = graphics.getFont().stringWidth(text)) < ww + 1) {
            graphics.drawString(text, xx, yy, Graphics.TOP
                    | Graphics.LEFT);
            return;
        }
        int offScreenShift = tW + graphics.getFont().stringWidth(" ");
        graphics.setClip(clipLeft, clipTop, clipW, clipH);
        String padded = text + " ";
        // Each scrolling string takes the next marquee slot, so the order of these calls within a
        // frame must stay stable for each string to keep its offset.
        graphics.drawString(padded, -currentScrollOffset() + xx, yy, Graphics.TOP
                | Graphics.LEFT);
        graphics.drawString(padded, -currentScrollOffset() + offScreenShift + xx,
                yy, Graphics.TOP | Graphics.LEFT);
        advanceScroll(offScreenShift);
        // The caller's clip is put back after the marquee.
        graphics.setClip(cX, cY, cW, cH);
    }

    /**
     * The width is capped at ww and the text is centred on the screen, not within any area; a
     * wider string becomes a centred marquee.
     */
    public static void drawCenteredString(Graphics graphics, String text, int yy, int ww) {
        int tW = graphics.getFont().stringWidth(text);
        drawClippedString(graphics, text, LEGORacers.screenWidth / 2
                - Math.min(tW, ww) / 2, yy, Math.min(tW, ww));
    }

    private static int currentScrollOffset() {
        return RaceGame.scrollOffsets[RaceGame.scrollIndex];
    }

    /**
     * Advances this string's offset modulo its period and moves on to the next slot for the next
     * scrolling string.
     */
    private static void advanceScroll(int wrapWidth) {
        RaceGame.scrollOffsets[RaceGame.scrollIndex]++;
        RaceGame.scrollOffsets[RaceGame.scrollIndex] %= wrapWidth;
        RaceGame.scrollIndex++;
    }

    /**
     * The fill is vv out of vvMax, scaled to ww in 16.16 fixed point: 2 of 4 over 170 pixels gives
     * 262144 / 170 = 1542 per step, and 131072 / 1542 = 85. vv is clamped to vvMax, and zero draws
     * only the frame.
     */
    public static void paintProgressBar(Graphics graphics,
            int xx, int yy, int ww, int hh, int vv, int vvMax,
            int cA, int cB) {
        if (vv > vvMax) {
            vv = vvMax;
        }
        int ww2 = 0;
        if (vv != 0) {
            ww2 = (vv << 16) / ((vvMax << 16) / ww);
        }
        graphics.setColor(cA);
        graphics.fillRect(xx - 1, yy, ww + 2, hh);
        if (vv > 0) {
            graphics.setColor(cB);
            graphics.fillRect(xx, yy + 1, ww2, hh - 2);
        }
    }

    /**
     * proc percent of base in 8-bit fixed point, truncating twice: 25 percent of 240 is 61440 /
     * 100 = 614, times 25 is 15350, shifted down to 59.
     */
    public static int percentOf(int base, int proc) {
        int xx = base << 8;
        xx /= 100;
        xx *= proc;
        return xx >> 8;
    }

    /**
     * part as a percentage of total in 8-bit fixed point; total must be at least 1 for the divisor
     * to be nonzero. With total 17 and part 8, 4352 / 100 = 43 and 2048 / 43 = 47. A part beyond
     * total gives more than 100.
     */
    private static int percentage(int total, int part) {
        int scaled = part << 8;
        int unit = total << 8;
        unit /= 100;
        scaled /= unit;
        return scaled;
    }

    /**
     * Replaces the carousel items and measures them. Widths are rounded down to even numbers so
     * half-widths are exact. scroll starts at half the first width, which centres item 0. With
     * recompute, targetScroll is stepped forward to the old index and scroll snaps to it, so the
     * new list must be at least that long.
     */
    private static void setMenuItems(int[] items, boolean usesText, boolean recompute) {
        int keepIndex = 0;
        if (recompute) {
            keepIndex = RaceGame.selectedItem;
        }
        initLabels();
        RaceGame.selectedItem = 0;
        RaceGame.width = 0;
        RaceGame.menuItems = items;
        RaceGame.useTextLabels = usesText;
        RaceGame.widths = new int[RaceGame.menuItems.length];
        for (int mIdx = 0; mIdx < RaceGame.menuItems.length; mIdx++) {
            if (usesText) {
                if (RaceGame.menuItems[mIdx] == RaceGame.deleteKey) {
                    RaceGame.widths[mIdx] = LEGORacers.menuFont.stringWidth("del") >> 1 << 1;
                } else if (RaceGame.menuItems[mIdx] == RaceGame.endKey) {
                    RaceGame.widths[mIdx] = LEGORacers.menuFont.stringWidth("end") >> 1 << 1;
                } else {
                    RaceGame.widths[mIdx] = LEGORacers.menuFont.stringWidth(""
                            + RaceGame.letters[RaceGame.menuItems[mIdx] - 300]) >> 1 << 1;
                }
            } else {
                RaceGame.widths[mIdx] = LEGORacers.menuFont.stringWidth(RaceGame.labels[RaceGame.menuItems[mIdx]]) >> 1 << 1;
            }
            RaceGame.width += RaceGame.widths[mIdx];
            RaceGame.width += RaceGame.itemSpacing;
        }
        RaceGame.scroll = RaceGame.widths[0] >> 1;
        RaceGame.targetScroll = RaceGame.scroll;
        for (int rIdx = 0; rIdx < keepIndex; rIdx++) {
            int oldItem = RaceGame.selectedItem;
            RaceGame.selectedItem++;
            RaceGame.targetScroll += RaceGame.itemSpacing + (RaceGame.widths[RaceGame.selectedItem]
                    >> 1) + (RaceGame.widths[oldItem] >> 1);
        }
        RaceGame.scroll = RaceGame.targetScroll;
    }

    // Splits text into lines in lineIndices; <IMG="n" A="L|C|R"> tags become inline sprites.
    private static void layoutText(String text, Font font, int[] area) {
        // Resets the scroll and points clipBounds at the area being laid out, then refills
        // lineIndices from the start. lKnownBreak tracks the first character of the latest word
        // for wrapping.
        RaceGame.tabOffset = 0;
        RaceGame.clipBounds = area;
        RaceGame.totalLines = 0;
        RaceGame.lineCount = 1;
        for (int z = 0; z < RaceGame.lineIndices.length; z++) {
            RaceGame.lineIndices[z] = -1;
        }
        RaceGame.lineIndices[0] = 0;
        int lKnownBreak = 0;
        boolean imgSub = false;
        for (int charIndex = 0; charIndex < text.length(); charIndex++) {
            if (charIndex != 0 && text.charAt(charIndex) != '\n'
                    && text.charAt(charIndex) != ' ' && text.charAt(charIndex - 1) == ' ') {
                lKnownBreak = charIndex;
            }
            // A newline starts a segment at the newline character itself; paintText skips that
            // character when drawing.
            if (text.charAt(charIndex) == '\n') {
                RaceGame.lineIndices[RaceGame.lineCount] = charIndex;
                RaceGame.lineCount++;
            }
            if (text.charAt(charIndex) != '<'
                    && text.charAt(charIndex) != '>') {
                // Once the running line is within 10 pixels of the area width, outside a tag, the
                // line breaks at the start of the latest word and scanning resumes from there.
                if (font.stringWidth(text.substring(RaceGame.lineIndices[RaceGame.lineCount - 1], charIndex))
                        >= area[2] - 10 && !imgSub) {
                    RaceGame.lineIndices[RaceGame.lineCount] = lKnownBreak;
                    charIndex = lKnownBreak;
                    RaceGame.lineCount++;
                }
            } else {
                // A tag becomes its own segment from '<' to '>'. Its image index is parsed,
                // totalLines grows by the sprite height less one font height, and the next segment
                // starts after '>'. imgSub stops wrapping inside the tag.
                if (text.charAt(charIndex) == '>') {
                    parseImageIndex(text.substring(RaceGame.lineIndices[RaceGame.lineCount - 1], charIndex + 1));
                    RaceGame.totalLines += RaceGame.spinners[0].height;
                    RaceGame.totalLines -= font.getHeight();
                    imgSub = false;
                    RaceGame.lineIndices[RaceGame.lineCount] = charIndex + 1;
                } else {
                    imgSub = true;
                    RaceGame.lineIndices[RaceGame.lineCount] = charIndex;
                }
                RaceGame.lineCount++;
            }
        }
        // A final entry holding the text length closes the last segment. totalLines counts
        // lineCount, sentinel included, times the font height, plus the image adjustments.
        RaceGame.lineIndices[RaceGame.lineCount] = text.length();
        RaceGame.lineCount++;
        RaceGame.totalLines += RaceGame.lineCount * font.getHeight();
    }

    /**
     * Signed perpendicular distance of (x0, y0) from the line through (x1, y1) toward (px, py):
     * the lineSide cross product divided by Calc.integerSqrt of the direction's squared length. A
     * zero-length direction is replaced by (16, 16) so the division has a nonzero divisor.
     */
    public static int lineDistance(int x0, int y0, int x1, int y1, int px, int py) {
        long dy = py - y1;
        long dx = px - x1;
        if (dy == 0 && dx == 0) {
            dy = 16;
            dx = 16;
        }
        return (int) ((dy * (x0 - x1) - dx * (y0 - y1)) / Calc.integerSqrt(dx * dx + dy * dy));
    }

    /**
     * Cross product whose sign tells which side of the line through (x1, y1) toward (px, py) the
     * point (x0, y0) lies on. For the line from (0, 0) toward (10, 0), the point (3, 4) gives 0 *
     * 3 - 10 * 4 = -40, and (3, -4) gives 40.
     */
    public static int lineSide(int x0, int y0, int x1, int y1, int px, int py) {
        long dy = py - y1;
        long dx = px - x1;
        if (dy == 0 && dx == 0) {
            dy = 16;
            dx = 16;
        }
        return (int) (dy * (x0 - x1) - dx * (y0 - y1));
    }

    /**
     * Two bubble sorts in place: first by y, then by jumpHeight. Bubble sort keeps the order of
     * equal keys, so the result is ordered by jumpHeight with ties left in y order.
     */
    public static void sortKarts(Kart[] karts) {
        Kart tmp;
        boolean bChanged;
        do {
            bChanged = false;
            for (int k = 0; k < karts.length - 1; k++) {
                if (karts[k].y > karts[k + 1].y) {
                    tmp = karts[k];
                    karts[k] = karts[k + 1];
                    karts[k + 1] = tmp;
                    bChanged = true;
                }
            }
        } while (bChanged);
        do {
            bChanged = false;
            for (int k = 0; k < karts.length - 1; k++) {
                if (karts[k].jumpHeight > karts[k + 1].jumpHeight) {
                    tmp = karts[k];
                    karts[k] = karts[k + 1];
                    karts[k + 1] = tmp;
                    bChanged = true;
                }
            }
        } while (bChanged);
    }

    /**
     * Distance is Calc.integerSqrt of the squared differences; the sum is formed in int before
     * widening, so coordinates must keep it within int range.
     */
    public static long distance(int x0, int y0, int x1, int y1) {
        return Calc.integerSqrt((long) ((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)));
    }

    /**
     * Reads one character after A=" for alignment: C centres, R right-aligns, and anything else
     * left-aligns. The IMG number picks a frame of icons[0], and indices 0, 2 and 3 animate
     * through three frames every two ticks. Returns the sprite height so paintText can shift later
     * lines.
     */
    private static int paintInlineImage(Graphics graphics, String tStr, int y, Sprite[] icons, int x0, int x1) {
        int imgIndex = tStr.indexOf("A=\"");
        String sAlign = tStr.substring(imgIndex + 3, imgIndex + 3 + 1);
        int myImg = parseImageIndex(tStr);
        int myX = x0;
        if (sAlign.equals("C")) {
            myX = x0 + (x1 - x0) / 2 - icons[0].width / 2;
        } else if (sAlign.equals("R")) {
            myX = x1 - icons[0].width;
        }
        icons[0].setPosition(myX, y);
        switch (myImg) {
            case 0:
                icons[0].frame = 1 + (RaceGame.frameCounter
                        >> 1) % 3;
                break;
            case 1:
                icons[0].frame = 8;
                break;
            case 2:
                icons[0].frame = 9 + (RaceGame.frameCounter
                        >> 1) % 3;
                break;
            case 3:
                icons[0].frame = 4 + (RaceGame.frameCounter
                        >> 1) % 3;
                break;
            case 4:
                icons[0].frame = 0;
                break;
            case 5:
                icons[0].frame = 7;
                break;
            case 6:
                icons[0].frame = 12;
                break;
            case 7:
                icons[0].frame = 13;
                break;
            default:
                break;
        }
        icons[0].paint(graphics);
        return icons[0].height;
    }

    /**
     * Reads the characters between IMG=" and the next quote and parses them, so <IMG="3" A="C">
     * gives 3.
     */
    private static int parseImageIndex(String iStr) {
        int start = iStr.indexOf("IMG=\"");
        String iNum = "";
        for (int z = 0; iStr.charAt(start + 5 + z)
                != '\"'; z++) {
            iNum += iStr.charAt(start + 5 + z);
        }
        return Integer.parseInt(iNum);
    }

    /**
     * Scales (x, y) by 256, takes Kart.length of that and shifts it back down by 8, then divides
     * each scaled component by it. A length of 0 becomes 1 so the divisions can't fail, and
     * element 2 returns the length used.
     */
    public static int[] normalize(int x, int y) {
        int[] nRet = new int[3];
        int temp = x << 8;
        int temp2 = y << 8;
        long len = Kart.length(temp, temp2) >> 8;
        if (len == 0) {
            len = 1;
        }
        nRet[0] = (int) (temp / len);
        nRet[1] = (int) (temp2 / len);
        nRet[2] = (int) len;
        return nRet;
    }

    /**
     * Same as normalize, but the components come out scaled by a further 256 before the division.
     */
    public static int[] normalizeScaled(int x, int y) {
        int[] nRet = new int[3];
        int temp = x << 8;
        int temp2 = y << 8;
        long len = Kart.length(temp, temp2) >> 8;
        if (len == 0) {
            len = 1;
        }
        nRet[0] = (int) ((temp << 8) / len);
        nRet[1] = (int) ((temp2 << 8) / len);
        nRet[2] = (int) len;
        return nRet;
    }

    /**
     * Channel 0 is red (bits 16..23), 1 is green and 2 is blue; any other channel gives -1.
     */
    private static int colorComponent(int color, int channel) {
        int res = -1;
        switch (channel) {
            case 0:
                res = (color & 0xFF0000) >> 16;
                break;
            case 1:
                res = (color & 0xFF00) >> 8;
                break;
            case 2:
                res = color & 0xFF;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Two overlapping rectangles form a cross-shaped fill that leaves the corners open, and
     * drawRoundBox then outlines it. For a 10 by 6 box the rectangles are 6 by 4 at (2, 1) and 8
     * by 2 at (1, 2).
     */
    private static void fillRoundBox(Graphics graphics, int x1, int y1, int w1, int h1) {
        w1--;
        h1--;
        graphics.fillRect(x1 + 2, y1 + 1, w1 - 3, h1 - 1);
        graphics.fillRect(x1 + 1, y1 + 2, w1 - 1, h1 - 3);
        w1++;
        h1++;
        drawRoundBox(graphics, x1, y1, w1, h1);
    }

    /**
     * Width and height are reduced by one to address the last pixel. For a 10 by 6 box at the
     * origin: top and bottom edges span x 2..7, the sides span y 2..3 at x 0 and 9, and single
     * pixels at (1, 1), (8, 1), (1, 4) and (8, 4) round the corners.
     */
    private static void drawRoundBox(Graphics graphics, int x1, int y1, int w1, int h1) {
        w1--;
        h1--;
        graphics.drawLine(x1 + 2, y1, x1 + 2 + w1 - 4, y1);
        graphics.drawLine(x1 + 2, y1 + h1, x1 + 2 + w1 - 4, y1 + h1);
        graphics.drawLine(x1, y1 + 2, x1, y1 + 2 + h1 - 4);
        graphics.drawLine(x1 + w1, y1 + 2, x1 + w1, y1 + 2 + h1 - 4);
        graphics.drawLine(x1 + 1, y1 + 1, x1 + 1, y1 + 1);
        graphics.drawLine(x1 + 1 + w1 - 2, y1 + 1, x1 + 1 + w1 - 2, y1 + 1);
        graphics.drawLine(x1 + 1, y1 + 1 + h1 - 2, x1 + 1, y1 + 1 + h1 - 2);
        graphics.drawLine(x1 + 1 + w1 - 2, y1 + 1 + h1 - 2, x1 + 1 + w1 - 2, y1 + 1 + h1 - 2);
    }

    /**
     * Picks the buy URL property for the current language and asks the platform to open it.
     * getAppProperty gives null for a missing key; any exception is printed, and buyAndExit still
     * exits afterwards.
     */
    private static void openBuyUrl() {
        try {
            switch (RaceGame.language) {
                case 0:
                    platformUrl = Calc.midlet.getAppProperty("HO-URL-en-GB");
                    break;
                case 1:
                    platformUrl = Calc.midlet.getAppProperty("HO-URL-fr-FR");
                    break;
                case 2:
                    platformUrl = Calc.midlet.getAppProperty("HO-URL-de-DE");
                    break;
                case 3:
                    platformUrl = Calc.midlet.getAppProperty("HO-URL-it-IT");
                    break;
                case 4:
                    platformUrl = Calc.midlet.getAppProperty("HO-URL-es-ES");
                    break;
                case 5:
                    platformUrl = Calc.midlet.getAppProperty("HO-URL-cs-CZ");
                    break;
                default:
                    break;
            }
            Calc.midlet.platformRequest(platformUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets each flag when the lower-cased setup property contains "menu" or "exit". If the
     * property is missing, its null value makes toLowerCase throw, and the catch clears both
     * flags.
     */
    private static void readAppProperties() {
        try {
            String setup = Calc.midlet.getAppProperty("HO-BuySetup").toLowerCase();
            hasMenuButton = false;
            hasExitButton = false;
            for (int i = 0; i < setup.length() - 1; i++) {
                if (setup.startsWith("menu", i)) {
                    hasMenuButton = true;
                }
                if (setup.startsWith("exit", i)) {
                    hasExitButton = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasMenuButton = false;
            hasExitButton = false;
        }
    }

    /**
     * Replaces language string 4, the exit soft-key caption and the caption of menu item 16, with
     * the label property for the current language, but only when that property exists.
     */
    private static void loadMenuLabel() {
        String menuLabel = "";
        try {
            switch (RaceGame.language) {
                case 0:
                    menuLabel = Calc.midlet.getAppProperty("HO-Label-en-GB");
                    break;
                case 1:
                    menuLabel = Calc.midlet.getAppProperty("HO-Label-fr-FR");
                    break;
                case 2:
                    menuLabel = Calc.midlet.getAppProperty("HO-Label-de-DE");
                    break;
                case 3:
                    menuLabel = Calc.midlet.getAppProperty("HO-Label-it-IT");
                    break;
                case 4:
                    menuLabel = Calc.midlet.getAppProperty("HO-Label-es-ES");
                    break;
                case 5:
                    menuLabel = Calc.midlet.getAppProperty("HO-Label-cs-CZ");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        if (menuLabel != null) {
            Calc.languageStrings[4] = menuLabel;
        }
    }

    /**
     * True when a buy URL property exists for the current language. Both the main menu's item 16
     * and the reading of the buy flags depend on it.
     */
    private static boolean hasPlatformUrl() {
        try {
            String url = null;
            switch (RaceGame.language) {
                case 0:
                    url = Calc.midlet.getAppProperty(
                            "HO-URL-en-GB");
                    break;
                case 1:
                    url = Calc.midlet.getAppProperty(
                            "HO-URL-fr-FR");
                    break;
                case 2:
                    url = Calc.midlet.getAppProperty(
                            "HO-URL-de-DE");
                    break;
                case 3:
                    url = Calc.midlet.getAppProperty(
                            "HO-URL-it-IT");
                    break;
                case 4:
                    url = Calc.midlet.getAppProperty(
                            "HO-URL-es-ES");
                    break;
                case 5:
                    url = Calc.midlet.getAppProperty(
                            "HO-URL-cs-CZ");
                    break;
                default:
                    break;
            }
            if (url == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the buy URL first, then ends the loop, so the platform request is issued before the
     * game stops.
     */
    private void buyAndExit() {
        RaceGame.openBuyUrl();
        exit();
    }

}
