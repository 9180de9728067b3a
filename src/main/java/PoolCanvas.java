import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

class PoolCanvas extends FullCanvas implements Runnable {
    /**
     * Owning MIDlet, used to open resource streams and to quit once screen becomes 7.
     */
    public static Pool2 midlet;
    /**
     * Set at the end of the constructor; paint draws nothing while it is false.
     */
    private static boolean ready;
    public static Thread thread;
    /**
     * Indexed by the low byte of a key code and holding the keyState bits for that key; unlisted
     * codes give 0, so they press nothing.
     */
    private static byte[] keyMap;
    /**
     * Bit set for the single key last pressed: 1, 2, 4 and 8 from keys 4, 6, 2 and 8, 16 from key
     * 5, 0x80 from star, and 32 or 64 from two of the codes mapped at 249..255. Handlers test
     * masks such as 0x50 (16 or 64) to confirm and 0x20 to open a menu, and clear it after acting
     * so that one press acts once.
     */
    public static int keyState;
    private static Font font;
    /**
     * Scratch bytes shared by readShorts and readInts to assemble one value at a time.
     */
    private static byte[] readBuf;
    public static HudRenderer hud;
    /**
     * Raised by hideNotify, showNotify and by run when the canvas is not shown; updateFrame
     * consumes it by opening the pause menu, except while a shot is being fired in phase 10.
     */
    public static boolean pausePending;
    public static boolean hidden;
    private static Image[] splashImages;
    /**
     * Start time of the current splash image, truncated to int.
     */
    public static int splashStart;
    /**
     * Which of the three splash images is showing; reaching 3 ends the splash.
     */
    private static int splashIndex;
    /**
     * Counts down once per frame from 4 on screens 1 and 3; from zero downward its negation is the
     * loading stage run that frame, and at -12 the screen switches to returnScreen.
     */
    public static int transitionFrames;
    /**
     * 0 splash, 1 unloading match assets and reloading HUD sprites, 2 drawn by hud.drawHudFrame, 3
     * loading a match, 4 play; run quits the MIDlet when it reads 7.
     */
    public static int screen;
    /**
     * Screen entered once the loading on screen 1 or 3 reaches stage 12.
     */
    public static int returnScreen;
    public static Random random;
    public static SoundPlayer sound;
    /**
     * queueAmr indices follow this order: 0 is queued when a shot is fired, 1 when a frame with a
     * pot is drawn, 2 on menu confirmation, 3 when a challenge level is cleared.
     */
    private static String[] sfxNames = {
            "hitcue", "pocket", "select", "cheer"};
    private static String[] musicNames = {
            "music"};
    private boolean soundRestartPending = false;
    private static Graphics3D graphics3D = Graphics3D.getInstance();
    /**
     * Table scene loaded from /ny.m3g by initScene; balls are drawn separately as sprites by
     * drawBalls.
     */
    private static World world;
    private static Background background;
    private static Mesh tableMesh;
    /**
     * The four variant meshes are found by user IDs 7, 8, 10 and 9, and renderScene enables only
     * the one matching tableVariant 0, 1, 2 and 3 in that order.
     */
    private static Mesh meshVariant0;
    private static Mesh meshVariant1;
    private static Mesh meshVariant2;
    private static Mesh meshVariant3;
    private static Appearance tableAppearance;
    private static Material tableMaterial;
    private static Transform tableTransform;
    private static PolygonMode polygonMode;
    private static Camera camera;
    private static Transform cameraTransform;
    /**
     * Camera matrix flipped 180 degrees about x and then inverted; updateCamera copies it into
     * viewMatrix.
     */
    private static Transform inverseCamera;
    private static Light light;
    private static Transform lightTransform;
    /**
     * Scratch matrices reused by updateCamera; all matrices here are row-major with the
     * translation in elements 3, 7 and 11.
     */
    private static float[] tmpMatrix = new float[16];
    private static float[] matrixBuf = new float[16];
    /**
     * World-to-view matrix read by projectPoint, refreshed each time renderScene runs.
     */
    private static float[] viewMatrix = new float[16];
    /**
     * Pixels per unit at unit depth, 104 / tan(26 degrees), which is about 213; set in initScene.
     */
    private static float projScale;
    /**
     * 512 entries per full turn in 16.16, peaking at 65536 on entry 128; entry (a + 128) & 0x1FF
     * serves as the cosine of a. Built by buildSinTable in loading stage 3.
     */
    private static int[] sinTable;
    /**
     * Eight octant rows of 128 entries followed by diagonal entries from 1024, holding 9-bit
     * angles in sinTable steps; built in loading stage 6 and read by fastAtan2.
     */
    private static short[] atanTable;
  /**
   * gameMode 0 makes player 1 the computer; gameMode 1 shows turn banners; gameMode 3 scores
   * without switching players.
   */
  public static int gameMode;
  /**
   * 1 selects the challenge levels read from /chal.bin; any other value sets up a two-player rack.
   */
  public static int playerCount;
  /**
   * 0 and 1 use the 15-ball triangle with two groups, 2 uses the nine-ball diamond with
   * nextBallNumber as target; setupLevel forces 0 for challenge levels.
   */
  public static int matchType;
  /**
   * Current step of the play state machine; updateState handles most phases, drawPhaseScreen
   * itself advances 13, 14, 15, 18, 19 and 31, and 12 is the shot in motion, which updateFrame
   * handles.
   */
  public static int phase;
  /**
   * Frame countdown for the current phase; what it times depends on phase.
   */
  private static int phaseTimer;
  /**
   * Charged from 0 toward 240 in phase 6, then divided by 4 on firing, so a human shot starts at
   * up to about 60 units per frame.
   */
  private static int shotPower;
  /**
   * Amount added to shotPower on the next frame; it grows by 1 up to 16, so the charge speeds up
   * the longer it runs.
   */
  private static int chargeStep;
  /**
   * Phase to return to when the pause menu's resume item is chosen.
   */
  private static int resumePhase;
  /**
   * Player of the previous turn; when it differs from currentPlayer in gameMode 1 a turn banner
   * shows for 25 frames.
   */
  private static int lastPlayer;
  public static int currentPlayer;
  private static int menuCursor;
  /**
   * Rack position of slot 5 in matchType 2, where placeEightBall puts that ball back.
   */
  private static int eightBallSpotX;
  private static int eightBallSpotY;
  public static boolean[] unlocked = new boolean[3];
  public static int levelIndex;
  /**
   * Frames to wait after a level is cleared before the cheer sound and phase 24.
   */
  private static int winDelay;
  /**
   * Shots taken in the current challenge level, counting the one in play; drawHud prints it
   * against levelPar.
   */
  private static int shotCount;
  /**
   * Potting shots in the current visit; when play passes it becomes the player's best run in stats
   * if larger.
   */
  private static int shotsThisTurn;
  /**
   * Two entries per statistic, indexed base + player: 0 shots fired, 2 shots that potted, 4
   * potting percentage, 6 balls potted, 8 fouls, 10 best run.
   */
  public static int[] stats;
  /**
   * Group number owned by each player, -1 until a group is claimed.
   */
  private static int[] ballOwner = { 0,
                                     0 };
  /**
   * Spin dot offsets chosen in phase 4 and kept inside a circle of radius 8; each Accum copy holds
   * the same value, since spin is Accum divided by 1.
   */
  private static int spinY;
  private static int spinYAccum;
  private static int spinX;
  private static int spinXAccum;
  /**
   * 128 or -128 while swerve is chosen, 0 otherwise; its sign follows the last left or right key.
   */
  private static int swerveSpin;
  /**
   * 64 while jump is chosen, 0 otherwise; firing then gives the cue ball upward speed.
   */
  private static int jumpSpin;
  /**
   * Frames the spin dot has been held against the top or bottom of its circle.
   */
  private static int edgeHoldFrames;
  public static int backgroundColor;
  /**
   * Six characters for the challenge HUD: shot count in 0 and 1, a slash in 2, par digits in 3 and
   * 4.
   */
  private static char[] levelText;
  /**
   * Aim in sinTable steps; the shot travels along -aimAngle, and in camera modes 1 to 4 it is also
   * the camera yaw.
   */
  private static int aimAngle;
  /**
   * Picks the table mesh, background colour, shadow palette and /tc<n>.bin data; valid values are
   * 0 to 3.
   */
  public static int tableVariant;
  /**
   * Set by any exception in a loading stage; the loader then unloads and starts again from stage
   * 0.
   */
  private static int loadError;
  /**
   * 0 builds the pause menu, 1 the menu after a lost or ended game, 2 the menu after a win.
   */
  private static int menuMode;
  /**
   * Whole-unit x and y of each ball at the last recorded frame, the base for the next frame's
   * deltas.
   */
  private static int[] lastPositions = new int[32];
  /**
   * Shot recording for replays: a keyframe of whole-unit positions, then one delta short per ball
   * per frame, the cue ball's height after its entry, the camera mode, and an end marker. -32640
   * marks a ball off the table and -32639 is the end marker, which prepareMenu and replayFrame
   * read as 32897 once masked to 16 bits.
   */
  private static short[] recording;
  /**
   * While recording, the next write position; while replaying, the read position of the next
   * frame.
   */
  private static int recordLength;
  /**
   * Frames to hold the first replay frame before the replay advances.
   */
  private static int recordDelay;
  /**
   * Passed to hud.loadSprite during screen 1; reset to 2 once used.
   */
  private static int nextTransition = 2;
  /**
   * Value for ballOwner[0] in each challenge level, -1 for none.
   */
  private static int[] levelDefaultOwner = {0,
                                            255,
                                            0,
                                            255,
                                            0,
                                            255,
                                            0,
                                            -1,
                                            0,
                                            255,
                                            0,
                                            0,
                                            255,
                                            1,
                                            1,
                                            0,
                                            0,
                                            0,
                                            0,
                                            1,
                                            1};
  /**
   * Shot limit for each challenge level; reaching it without clearing the table fails the level
   * unless unlocked[1] is set.
   */
  private static int[] levelPar = {4,
                                   3,
                                   4,
                                   3,
                                   5,
                                   3,
                                   10,
                                   12,
                                   12,
                                   3,
                                   6,
                                   12,
                                   5,
                                   6,
                                   4,
                                   5,
                                   10,
                                   8,
                                   10,
                                   15,
                                   12};
  /**
   * Lowest shot count for each level, starting at par and lowered when a level is cleared in fewer
   * shots.
   */
  public static int[] levelBest = {4,
                                   3,
                                   4,
                                   3,
                                   5,
                                   3,
                                   10,
                                   12,
                                   12,
                                   3,
                                   6,
                                   12,
                                   5,
                                   6,
                                   4,
                                   5,
                                   10,
                                   8,
                                   10,
                                   15,
                                   12};
  /**
   * Asks drawPlayfield to re-render the 3D table into the offscreen image on the next frame.
   */
  public static boolean redraw;
  /**
   * Current camera in the units of cameraPresets: pitch and yaw in sinTable steps, target in whole
   * units, distance scaled by 16384.
   */
  private static int camPitch;
  private static int camYaw;
  private static int camDistance;
  /**
   * Row of cameraPresets in use: 0 top view, 1 to 4 follow the cue ball, 5 and 6 show a hint, 7
   * and 8 follow a shot by table half, 9 to 14 look at a pocket.
   */
  private static int cameraMode;
  /**
   * View chosen by the player, 0 to 2, restored at the start of each turn and after a hint.
   */
  private static int savedCameraMode;
  /**
   * Preset last loaded into the camera fields; -1 forces updateCameraState to reload.
   */
  private static int lastCameraMode;
  /**
   * Frames to keep the current shot camera before updateCameraState may pick another.
   */
  private static int cameraCooldown;
  private static int camTargetX;
  private static int camTargetY;
  /**
   * keyHoldFrames counts frames a rotate key is held; keyHoldSpeed grows on the first frame and on
   * each frame after the third, up to 16, and sets the rotation step.
   */
  private static int keyHoldSpeed;
  private static int keyHoldFrames;
  /**
   * Heads of 64 singly linked ball lists chained through ballState[b][26]; -1 means empty, and
   * drawBalls resets each list it draws so the array is ready for the next frame.
   */
  private static int[] depthBuckets;
  /**
   * Last non-zero turn result; it picks the message shown and whether the next turn starts with
   * cue ball placement.
   */
  private static int foulType;
  /**
   * True until a pot or a hard enough contact; while set in a two-player game the computer plays
   * evaluateBreakShot.
   */
  private static boolean breakPending;
  /**
   * ballState index of the first ball the cue ball touched this shot, -1 if none.
   */
  private static int firstHitBall;
  /**
   * Field 17 value the player must hit first: a group, a ball number in matchType 2, or 255; below
   * 0 means any ball except 255.
   */
  private static int targetGroup;
  /**
   * 1 when the next matchType 2 shot was declared a push-out; cleared after each shot.
   */
  private static int pushOut;
  /**
   * Set after some fouls; the next turn result ignores results 2 and 3, and a potless turn does
   * not pass play while it is set.
   */
  private static int foulNotice;
  private static int foulNoticeTimer;
  /**
   * True for the opening shot; it changes the break and cushion rules in processTurnEnd and
   * simulatePhysics.
   */
  private static boolean firstShot;
  /**
   * Limits cue ball placement to y at or below -100; cleared after the first shot in matchType 1
   * and 2.
   */
  private static boolean placeBehindLine;
  /**
   * Lowest-numbered ball left in matchType 2, 255 once balls 1 to 8 are gone.
   */
  private static int nextBallNumber;
  /**
   * Count of entries in pocketedBalls this shot; each entry is the field 17 value of a potted
   * ball.
   */
  private static int pocketedCount;
  private static int[] pocketedBalls;
  /**
   * [ball][field], 16.16 where positional: 0-2 position x, y, z; 3-5 velocity per frame; 6-8
   * displacement in the current substep; 9-10 shot direction of the cue ball; 11-13 position at
   * substep start; 14-15 stored spin; 16 swerve; 17 ball value, 254 for the cue ball and 255 for
   * the game-ending ball; 18-20 screen x, y and sprite size; 21 on table; 22 moving; 23 depth key;
   * 24 touched a cushion; 25 sprite index; 26 next ball in its depth list.
   */
  private static int[][] ballState;
  /**
   * Slot of frameBuffer shown this frame.
   */
  private static int frameIndex;
  /**
   * Slot last written by simulatePhysics; -1 right after firing makes the next call run up to 21
   * frames at once.
   */
  private static int recordIndex;
  /**
   * Ring of 24 frames, each holding whole-unit x, y and z of 16 balls in 48 shorts and a pot-sound
   * flag at 48; an x of -32768 marks a ball off the table.
   */
  private static short[][] frameBuffer;
  private static int[] scratchA;
  /**
   * Up to four cushion points, as x,y pairs in 16.16, from the latest findBankPoints call.
   */
  private static int[] candidatePoints;
  private static int[] padBuffer = { 0,
                                     0,
                                     0,
                                     0,
                                     0,
                                     0,
                                     0,
                                     0,
                                     0,
                                     0,
                                     0,
                                     0 };
  private static int[] scratchBuffer = { 0,
                                         0,
                                         0,
                                         0,
                                         0,
                                         0,
                                         0,
                                         0 };
  /**
   * Result of the latest shot search. Lower bestScore is better; bestPocket is -1 when no pocket
   * is involved; bestDistance and bestPocketDist are squared whole units and set the computer's
   * shot power.
   */
  private static int bestScore;
  private static int bestDistance;
  private static int bestPocketDist;
  private static int bestAngle;
  private static int bestBall;
  private static int bestPocket;
  private static int bestTargetX;
  private static int bestTargetY;
  /**
   * Random 0 or 1 per rack, choosing rack slot 4 or 6 as the break target in matchType 0 and 1.
   */
  private static int breakSide;
  /**
   * Illegal breaks the computer has answered in matchType 1; its low two bits pick the response in
   * phase 14.
   */
  private static int illegalBreakCount;
  public static int[] levelParams;
  /**
   * 1 while any ball is still moving; simulatePhysics stops early when a frame ends with it at 0.
   */
  private static int physicsActive;
  private static int[] tableData;
  private static Image offscreenImage;
  private static Graphics offscreenGraphics;
  /**
   * Sixteen ball images: 0 to 8 from the solid sheet with nine palettes, 9 to 15 from the striped
   * sheet with seven.
   */
  private static Image[] ballSprites;
  /**
   * Four bytes per sprite size, indexed by (32 - size) * 4: clip width, clip height, and the sheet
   * offsets in x and y.
   */
  private static byte[] ballData;
  private static Image shadowSprite;
  private static byte[] shadowData;
  private static byte[] iconData;
  private static byte[] spinData;
  private static byte[] hudData;
  private static Image gameBarSprite;
  private static Image gameMenuSprite;
  private static Image spinButtonSprite;
  private static Image powerButtonSprite;
  private static Image cueballSprite;
  public static Image mysSprite;
  private static Image iconsSprite;
  private static Image cueSprite;
  private static Image rackSprite;
  private static Image spinjumpSprite;
  private static Image ripSprite;
  private static Image hudSprite;
  private static Image[] wallSprites;
  private static Image cameraSprite;
  private static int[] chalData;
  private static int[] menuItems = new int[6];
  private static int menuItemCount;
  /**
   * Background colour for each tableVariant, also used to fill the aim circles.
   */
  private static int[] tableColors = {41088,
                                      3174560,
                                      9466016,
                                      12582912};
  /**
   * Per matchType, the field 17 value of each rack slot, with slot 0 the cue ball; in the
   * matchType 2 row, slots 2 to 4 and 6 to 9 are overwritten with a new shuffle by each
   * setupLevel.
   */
  private static int[][] rackNumbers = { { 254,
                                           0,
                                           1,
                                           1,
                                           0,
                                           255,
                                           0,
                                           1,
                                           0,
                                           1,
                                           1,
                                           0,
                                           1,
                                           0,
                                           1,
                                           0 },
                                         { 254,
                                           0,
                                           1,
                                           1,
                                           0,
                                           255,
                                           0,
                                           1,
                                           1,
                                           0,
                                           0,
                                           0,
                                           1,
                                           0,
                                           1,
                                           1 },
                                         { 254,
                                           1,
                                           6,
                                           7,
                                           4,
                                           255,
                                           3,
                                           2,
                                           8,
                                           5 } };
  /**
   * Per matchType, the sprite index of each rack slot.
   */
  private static int[][] rackTypes = { { 0,
                                         3,
                                         1,
                                         1,
                                         3,
                                         8,
                                         3,
                                         1,
                                         3,
                                         1,
                                         1,
                                         3,
                                         1,
                                         3,
                                         1,
                                         3 },
                                       { 0,
                                         15,
                                         3,
                                         2,
                                         10,
                                         8,
                                         12,
                                         6,
                                         1,
                                         11,
                                         13,
                                         9,
                                         5,
                                         14,
                                         7,
                                         4 },
                                       { 0,
                                         1,
                                         6,
                                         7,
                                         4,
                                         9,
                                         3,
                                         2,
                                         8,
                                         5 } };
  private static int[] colorPalette = {16777215,
                                       16768273,
                                       3386077,
                                       16711680,
                                       16738047,
                                       16742144,
                                       65331,
                                       6684706,
                                       0,
                                       16768273,
                                       3386077,
                                       16711680,
                                       6684842,
                                       16742144,
                                       43554,
                                       5570577};
  private static int[] rackFlags = {0,
                                    0,
                                    1,
                                    1,
                                    0,
                                    3,
                                    0,
                                    1,
                                    0,
                                    1,
                                    1,
                                    0,
                                    1,
                                    0,
                                    1,
                                    0};
  /**
   * Rows of pitch, yaw, target x, target y and distance; renderScene turns pitch and yaw from
   * sinTable steps into degrees and shifts distance right by 14, so 1966080 gives 120 units.
   */
  private static int[][] cameraPresets = { { 0,
                                             0,
                                             0,
                                             0,
                                             7208960 },
                                           { -92,
                                             0,
                                             0,
                                             0,
                                             1966080 },
                                           { -100,
                                             0,
                                             0,
                                             0,
                                             1966080 },
                                           { -92,
                                             0,
                                             0,
                                             0,
                                             1966080 },
                                           { -100,
                                             0,
                                             0,
                                             0,
                                             1966080 },
                                           { -72,
                                             10,
                                             0,
                                             -100,
                                             4915200 },
                                           { -72,
                                             246,
                                             0,
                                             100,
                                             4915200 },
                                           { -60,
                                             10,
                                             0,
                                             -100,
                                             4915200 },
                                           { -60,
                                             246,
                                             0,
                                             100,
                                             4915200 },
                                           { -92,
                                             328,
                                             -80,
                                             180,
                                             1966080 },
                                           { -92,
                                             392,
                                             -80,
                                             0,
                                             1966080 },
                                           { -92,
                                             456,
                                             -80,
                                             -180,
                                             1966080 },
                                           { -92,
                                             184,
                                             80,
                                             180,
                                             1966080 },
                                           { -92,
                                             120,
                                             80,
                                             0,
                                             1966080 },
                                           { -92,
                                             56,
                                             80,
                                             -180,
                                             1966080 } };
  /**
   * Each row configures the computer player and is copied into levelParams. Index 2 is accuracy
   * for near shots, 3 for far shots, 4 is power jitter, 5 enables cushion searches, 6 enables bank
   * pots, 7 is score noise range and 8 is think delay. Rows 0 and 1 also size the grid searched
   * when the computer places the cue ball behind the line.
   */
  public static int[][] levelSettings = { { 8,
                                            4,
                                            50,
                                            50,
                                            -5,
                                            0,
                                            0,
                                            10000,
                                            25 },
                                          { 8,
                                            4,
                                            70,
                                            70,
                                            1,
                                            0,
                                            0,
                                            6000,
                                            5 },
                                          { 10,
                                            4,
                                            98,
                                            90,
                                            0,
                                            1,
                                            0,
                                            500,
                                            12 },
                                          { 8,
                                            4,
                                            50,
                                            40,
                                            -5,
                                            0,
                                            0,
                                            10000,
                                            25 },
                                          { 8,
                                            4,
                                            65,
                                            60,
                                            -2,
                                            0,
                                            0,
                                            8000,
                                            50 },
                                          { 10,
                                            4,
                                            96,
                                            92,
                                            0,
                                            1,
                                            1,
                                            200,
                                            25 },
                                          { 8,
                                            4,
                                            55,
                                            55,
                                            -2,
                                            0,
                                            0,
                                            8000,
                                            50 },
                                          { 8,
                                            4,
                                            70,
                                            65,
                                            -2,
                                            1,
                                            0,
                                            4000,
                                            37 },
                                          { 10,
                                            4,
                                            100,
                                            100,
                                            0,
                                            1,
                                            1,
                                            100,
                                            12 },
                                          { 10,
                                            3,
                                            100,
                                            100,
                                            0,
                                            1,
                                            1,
                                            100,
                                            12 } };
  /**
   * Search settings for the hint shown to a human in gameMode 0; with accuracy 100 the roll in
   * chooseShot never exceeds it, so the hint angle is never perturbed.
   */
  private static int[] aiSettings = { 10,
                                      3,
                                      100,
                                      100,
                                      0,
                                      1,
                                      1,
                                      100,
                                      12 };
  private static int[][] shotPlan = {
                                     { 2,
                                       8,
                                       28,
                                       16,
                                       1,
                                       12,
                                       30,
                                       12,
                                       0,
                                       13,
                                       32,
                                       6,
                                       -1 },
                                     { 2,
                                       8,
                                       27,
                                       15,
                                       1,
                                       9,
                                       29,
                                       13,
                                       0,
                                       13,
                                       31,
                                       5,
                                       -1 },
                                     { 2,
                                       7,
                                       26,
                                       16,
                                       1,
                                       9,
                                       28,
                                       12,
                                       0,
                                       12,
                                       30,
                                       6,
                                       -1 },
                                     { 2,
                                       7,
                                       25,
                                       15,
                                       1,
                                       8,
                                       27,
                                       13,
                                       0,
                                       12,
                                       29,
                                       5,
                                       -1 },
                                     { 2,
                                       7,
                                       24,
                                       14,
                                       1,
                                       8,
                                       26,
                                       12,
                                       0,
                                       12,
                                       28,
                                       4,
                                       -1 },
                                     { 2,
                                       7,
                                       23,
                                       13,
                                       1,
                                       8,
                                       25,
                                       11,
                                       0,
                                       11,
                                       27,
                                       5,
                                       -1 },
                                     { 2,
                                       7,
                                       22,
                                       12,
                                       1,
                                       8,
                                       24,
                                       10,
                                       0,
                                       10,
                                       26,
                                       6,
                                       -1 },
                                     { 1,
                                       7,
                                       23,
                                       11,
                                       0,
                                       10,
                                       25,
                                       5,
                                       -1 },
                                     { 1,
                                       7,
                                       22,
                                       10,
                                       0,
                                       9,
                                       24,
                                       6,
                                       -1 },
                                     { 1,
                                       6,
                                       21,
                                       11,
                                       0,
                                       9,
                                       23,
                                       5,
                                       -1 },
                                     { 1,
                                       6,
                                       20,
                                       10,
                                       0,
                                       9,
                                       22,
                                       5,
                                       -1 },
                                     { 1,
                                       6,
                                       19,
                                       9,
                                       0,
                                       8,
                                       21,
                                       5,
                                       -1 },
                                     { 1,
                                       6,
                                       18,
                                       8,
                                       0,
                                       8,
                                       20,
                                       4,
                                       -1 },
                                     { 1,
                                       5,
                                       17,
                                       9,
                                       0,
                                       7,
                                       19,
                                       5,
                                       -1 },
                                     { 1,
                                       5,
                                       16,
                                       8,
                                       0,
                                       7,
                                       18,
                                       4,
                                       -1 },
                                     { 1,
                                       5,
                                       15,
                                       7,
                                       0,
                                       6,
                                       17,
                                       5,
                                       -1 },
                                     { 1,
                                       4,
                                       14,
                                       8,
                                       0,
                                       5,
                                       16,
                                       6,
                                       -1 },
                                     { 1,
                                       4,
                                       13,
                                       7,
                                       0,
                                       5,
                                       15,
                                       5,
                                       -1 },
                                     { 1,
                                       4,
                                       12,
                                       6,
                                       0,
                                       5,
                                       14,
                                       4,
                                       -1 },
                                     { 1,
                                       4,
                                       11,
                                       5,
                                       0,
                                       5,
                                       13,
                                       3,
                                       -1 },
                                     { 1,
                                       3,
                                       10,
                                       1,
                                       0,
                                       4,
                                       12,
                                       4,
                                       -1 },
                                     { 1,
                                       3,
                                       9,
                                       5,
                                       0,
                                       4,
                                       11,
                                       3,
                                       -1 },
                                     { 1,
                                       3,
                                       8,
                                       4,
                                       0,
                                       4,
                                       10,
                                       2,
                                       -1 },
                                     { 0,
                                       3,
                                       9,
                                       3,
                                       -1 },
                                     { 1,
                                       2,
                                       6,
                                       1,
                                       0,
                                       3,
                                       8,
                                       2,
                                       -1 },
                                     { 0,
                                       2,
                                       7,
                                       3,
                                       -1 },
                                     { 0,
                                       2,
                                       6,
                                       2,
                                       -1 },
                                     { 0,
                                       1,
                                       5,
                                       3,
                                       -1 },
                                     { 0,
                                       1,
                                       4,
                                       2,
                                       -1 },
                                     { 0,
                                       1,
                                       3,
                                       1,
                                       -1 },
                                     { 0,
                                       0,
                                       1,
                                       2,
                                       -1 },
                                     { -1 } };
  public static byte[][] keySequences = { { 1,
                                           1,
                                           4,
                                           8,
                                           4,
                                           8,
                                           -1 },
                                         { 2,
                                           2,
                                           4,
                                           8,
                                           4,
                                           8,
                                           -1 },
                                         { 8,
                                           8,
                                           1,
                                           2,
                                           1,
                                           2,
                                           -1 } };
  public static byte[] sequenceProgress = { 0,
                                            0,
                                            0};
  /**
   * The 2 bit asks drawBalls to draw the traced aim path; tracePath sets it and drawBalls clears
   * it after drawing.
   */
  private static int renderFlags;
  /**
   * Path vertices from tracePath as 16.16 x,y pairs; lineCount holds how many vertices there are.
   */
  private static int[] lineSegments = new int[32];
  private static int lineCount;
  private static int[] cushionOrder = { 1,
                                        2,
                                        3,
                                        0,
                                        1,
                                        2,
                                        2,
                                        3,
                                        0,
                                        3,
                                        2,
                                        0};

  public PoolCanvas(Pool2 mMain) {
    midlet = mMain;
    // One fixed font is used for the challenge shot counter in drawHud.
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    random = new Random();
    stats = new int[12];
    levelParams = new int[9];
    keyMap = new byte[256];
    readBuf = new byte[4];
    // Replay buffer of 2800 shorts; simulatePhysics stops appending once it nears the end.
    recording = new short[2800];
    sound = new SoundPlayer(midlet);
    sound.loadResourceNames(sfxNames, 4, musicNames, 0);
    hud = new HudRenderer(this);

    // Every entry starts at 0, so a key not listed below sets no bit.
    for (int i = 0; i < 256; i++) {
      keyMap[i] = 0;
    }
    keyMap[KEY_NUM2] = 4;
    keyMap[KEY_NUM8] = 8;
    keyMap[KEY_NUM4] = 1;
    keyMap[KEY_NUM6] = 2;
    keyMap[KEY_NUM5] = 16;
    // -128 in a byte reads back as 0x80 after keyPressed masks it with 0xFF.
    keyMap[KEY_STAR] = -128;
    // Key codes are masked to their low byte, so negative device codes land near the top of the
    // table; for example -3 becomes 253, which maps to bit 1 like key 4.
    keyMap[253] = 1;
    keyMap[252] = 2;
    keyMap[255] = 4;
    keyMap[254] = 8;
    keyMap[251] = 16;
    keyMap[250] = 64;
    keyMap[249] = 32;
    // The 3D scene is built before the splash images load; initScene only logs its errors, leaving
    // any unset 3D fields null.
    initScene();
    System.gc();
    // Failures loading splash images are swallowed here.
    try {
      splashImages = new Image[3];
      splashImages[2] = Image.createImage("/title.png");
      splashImages[0] = Image.createImage("/iplay.png");
      splashImages[1] = Image.createImage("/ddl.png");
    } catch (Exception e) {
    }
    setScreen(0);
    // Set last so that paint ignores repaints that arrive while construction is still running.
    ready = true;
  }

  /**
   * Starts the loop only when none is running; showNotify calls this on every show, and repeated
   * calls still leave one thread.
   */
  public synchronized void startThread() {
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   * Clearing the field ends run after its current pass; the thread is not interrupted or joined.
   */
  public synchronized void stopThread() {
    thread = null;
  }

  /**
   * Reads exactly size bytes, looping because a single read may return fewer; at end of stream it
   * stops with the rest left zero. Any exception, including the one raised when the resource is
   * missing and the stream is null, makes it return null.
   */
  public static byte[] readBytes(String name, int size) {
    byte[] data;
    try {
      InputStream in = midlet.getClass().getResourceAsStream(name);
      data = new byte[size];
      int offset = 0;
      int remaining = size;
      int read;
      while ((remaining > 0) && (read = in.read(data, offset, remaining)) >= 0) {
        offset += read;
        remaining -= read;
      }
      in.close();
    } catch (Exception e) {
      data = null;
    }
    return data;
  }

  /**
   * size is in bytes, so the result holds size / 2 values; each pair is little-endian, so bytes
   * 0x34 then 0x12 give 0x1234.
   */
  public static short[] readShorts(String name, int size) {
    short[] data;
    try {
      InputStream in = midlet.getClass().getResourceAsStream(name);
      data = new short[size >> 1];
      int index = 0;
      while (index < size >> 1) {
        int offset = 0;
        int remaining = 2;
        // Retries until both bytes of the value have arrived or the stream ends.
        while (true) {
          int read = in.read(readBuf, offset, remaining);
          if (read > 0) {
            remaining -= read;
            offset += read;
          }
          if ((remaining <= 0) || (read == -1)) {
            break;
          }
        }
        data[index] = (short)((readBuf[0] & 0xFF) | (readBuf[1] & 0xFF) << 8);
        index++;
      }
      in.close();
    } catch (Exception e) {
      data = null;
    }
    return data;
  }

  /**
   * Same scheme as readShorts with four little-endian bytes per value and size / 4 results.
   */
  private static int[] readInts(String name, int size) {
    int[] data;
    try {
      InputStream in = midlet.getClass().getResourceAsStream(name);
      data = new int[size >> 2];
      int index = 0;
      while (index < size >> 2) {
        int offset = 0;
        int remaining = 4;
        while (true) {
          int read = in.read(readBuf, offset, remaining);
          if (read > 0) {
            remaining -= read;
            offset += read;
          }
          if ((remaining <= 0) || (read == -1)) {
            break;
          }
        }
        // Bytes 0x01, 0x00, 0x00, 0x80 give 0x80000001, a negative int.
        data[index] = ((readBuf[0] & 0xFF) | (readBuf[1] & 0xFF) << 8 | (readBuf[2] & 0xFF) << 16 | (readBuf[3] & 0xFF) << 24);
        index++;
      }
      in.close();
    } catch (Exception e) {
      data = null;
    }
    return data;
  }

  /**
   * Expands 128 little-endian 16-bit samples from /sintab.bin into a 512-entry table. The first
   * half walks the samples forward for entries 0 to 127, puts 65536 at 128 and walks back for 129
   * to 255; the second half repeats this negated.
   */
  private static void buildSinTable() {
    sinTable = new int[512];
    byte[] raw = readBytes("/sintab.bin", 256);
    int index = 0;
    for (int half = 0; half < 2; half++) {
      int stride = 2;
      int phase = 0;
      // rawOffset advances by stride; for entries 0 to 127 it reads offsets 0, 2, ... 254.
      for (int rawOffset = 0; phase < 256; rawOffset += stride) {
        int value;
        // At phase 128 the peak is inserted and the direction reverses, so entry 128 + k reads the
        // same bytes as 128 - k; for example entry 129 reads offset 254 like entry 127.
        if (phase == 128) {
          value = 65536;
          stride = -stride;
        } else {
          value = (raw[(rawOffset + 0)] & 0xFF | (raw[(rawOffset + 1)] & 0xFF) << 8);
        }
        // The second pass negates every value, so entry 256 + k equals -entry k.
        sinTable[index] = (half == 1 ? -value : value);
        index++;
        phase++;
      }
    }
    // The raw bytes are only needed here, so they are dropped before collecting.
    raw = null;
    System.gc();
  }

  /**
   * Being hidden forces a full redraw and sets pausePending. updateFrame then opens the pause
   * menu on the next frame.
   */
  public void hideNotify() {
    redraw = true;
    pausePending = true;
    hidden = true;
  }

  /**
   * Becoming visible also opens the pause menu, through pausePending, and makes the HUD redraw for
   * its next 10 frames.
   */
  public void showNotify() {
    startThread();
    keyState = 0;
    redraw = true;
    pausePending = true;
    if (hud != null) {
      hud.redrawFrames = 10;
    }
    // soundRestartPending makes run restart sound once before it resumes its normal playNext calls.
    soundRestartPending = true;

    hidden = false;
  }

  public void keyRepeated(int keyCode) {
  }

  /**
   * Any release clears every bit, since only one key is tracked at a time.
   */
  public void keyReleased(int keyCode) {
    keyState = 0;
  }

  public void keyPressed(int keyCode) {
    // Each press replaces the whole bit set rather than adding to it.
    keyState = (keyMap[(keyCode & 0xFF)] & 0xFF);
  }

  /**
   * Main loop at about 15 frames a second, the phone speed that the game's frame counts are made
   * for: each pass sleeps 1/15 s before it repaints.
   */
  public void run() {
    while (thread != null) {
      try {
        Thread.sleep(66L);
      } catch (Exception e) {
      }
      // While a restart is pending, run asks for it on every pass and only resumes playNext once
      // sound.toneAvailable is true.
      if (soundRestartPending) {
        // Music is restarted only on screens 1 and 2, and only with sound on and a MIDI player
        // present.
        if ((screen == 2) || (screen == 1)) {
          if ((sound.isSoundEnabled()) && (sound.hasMidi())) {
            sound.restart();
          }
        }
        if (sound.toneAvailable) {
          soundRestartPending = false;
        }
      } else {
        sound.playNext();
      }
      // repaint plus serviceRepaints makes paint, and with it the game update for screen 4, finish
      // before the next sleep.
      repaint();
      serviceRepaints();
      // Losing visibility without hideNotify still drops the held key and queues the pause menu.
      if (!isShown()) {
        keyState = 0;
        pausePending = true;
      }
      // Screen 7 is checked after the frame is painted, so whatever set it gets one last repaint
      // before quitting.
      if (screen == 7) {
        midlet.quit();
      }
    }
  }

  /**
   * Paint is where each screen's logic runs; nothing happens until the constructor sets ready.
   */
  public void paint(Graphics g) {
    if (ready) {
      switch (screen) {
      case 0:
        drawSplash(g);
        break;
      case 1:
        drawMenuTransition(g);
        break;
      case 2:
        hud.drawHudFrame(g, keyState);
        // The HUD screen consumes the key state each frame, so a press acts on at most one frame.
        keyState = 0;
        break;
      case 3:
        drawMatchLoading(g);
        break;
      case 4:
        // State is advanced before drawing, so each frame shows the result of its own update.
        updateFrame();
        renderFrame(g);
      }
    }
  }

  /**
   * Switching screens drops any held key. Screens 1 and 3 get 4 frames of countdown before loading
   * stage 0 runs, and screen 0 restarts the splash timer.
   */
  public static void setScreen(int screen) {
        keyState = 0;
        PoolCanvas.screen=screen;
        switch (screen) {
        	case 0:
        		splashStart = (int)System.currentTimeMillis();
        		splashIndex = 0;
        		break;
        	case 1:
        	case 3:
        		transitionFrames = 4;
        		break;
        }
}

  /**
   * Clears the whole screen in the table colour and lets the HUD draw loading progress;
   * -transitionFrames is the stage number once loading has begun.
   */
  private static void drawBackground(Graphics g) {
    g.setColor(tableColors[tableVariant]);
    g.setClip(0, 0, 208, 208);
    g.fillRect(0, 0, 208, 208);
    if (hud != null) {
      hud.drawLoadingFrame(g, -transitionFrames);
    }
  }

  /**
   * Loads one match stage per frame: the countdown reaches 0 after four frames, stage 0 runs on
   * that frame and stages 1 to 12 on the next twelve. On the frame stage 12 runs, the match starts
   * and the screen changes. An error unloads everything and sets the countdown to 5, so all stages
   * run again.
   */
  private static void drawMatchLoading(Graphics g) {
    drawBackground(g);
    transitionFrames -= 1;
    if (transitionFrames == 0) {
      // The HUD is reset once, when the countdown first reaches 0, before stage 0.
      hud.resetHud();
      loadError = 0;
    }
    if (transitionFrames <= 0) {
        loadAssets(-transitionFrames, true);
        if (loadError != 0) {
          unloadAssets(true);
          transitionFrames = 5;
        } else if (-transitionFrames == 12) {
          startNewMatch();
          setScreen(returnScreen);
        }
    }
  }

  /**
   * Mirror of drawMatchLoading for leaving a match: on reaching 0 it frees the match assets, then
   * loads one HUD sprite stage per frame for nextTransition until stage 12 switches to
   * returnScreen.
   */
  private static void drawMenuTransition(Graphics g) {
    drawBackground(g);
    transitionFrames -= 1;
    if (transitionFrames == 0) {
      try {
        unloadAssets(true);
      } catch (Exception e) {
      }
      loadError = 0;
    }
    if (transitionFrames <= 0) {
      hud.loadSprite(-transitionFrames, nextTransition);
      // A failed stage resets the HUD and counts down 5 frames before retrying from stage 0.
      if (loadError != 0) {
        hud.resetHud();
        transitionFrames = 5;
      } else if (-transitionFrames == 12) {
        nextTransition = 2;
        setScreen(returnScreen);
      }
    }
  }

  /**
   * Shows the three splash images for 2500 ms each on white, then frees them, loads HUD sprite
   * stages 0 to 8 in that one frame and moves to screen 2.
   */
  private static void drawSplash(Graphics g) {
    g.setGrayScale(255);
    g.fillRect(0, 0, 208, 208);
    if (splashIndex < 3) {
      g.drawImage(splashImages[splashIndex], 104, 104, Graphics.VCENTER | Graphics.HCENTER);
      }
    // The times are truncated to int, but subtracting two truncated values still gives the right
    // elapsed milliseconds while the gap is under about 24 days.
    if ((int)System.currentTimeMillis() - splashStart > 2500) {
      splashStart = (int)System.currentTimeMillis();
      splashIndex += 1;
      if (splashIndex >= 3) {
        if (splashImages != null) {
          for (int i = 0; i < 3; i++) {
            splashImages[i] = null;
          }
          splashImages = null;
          System.gc();
        }
        for (int i = 0; i < 9; i++) {
          hud.loadSprite(i, 2);
        }
        setScreen(2);
      }
    }
  }

  // Fills 128 table entries, stepping the value by 'base' wherever the bit mask in input[16..] is set.
  private static void buildAtanRow(short[] input, int fill, int offset, int base) {
    // Every row reads the same mask words input[16] onward, restarting at word 16, so all eight
    // rows step at the same entries and differ only in start value and step size; base may be
    // negative. The & 0x1ff keeps each stored angle inside one turn of 512.
    int accum = fill;
    int word = 16;
    int bitPos = 15;
    for (int i = 0; i < 128; i++) {
      atanTable[(i + offset)] = ((short)(accum & 0x1ff));
      // Bits are read from bit 15 down to bit 0 of each word, 128 bits across eight words.
      if ((input[word] & 1 << bitPos) != 0) {
        accum += base;
      }
      bitPos--;
      if (bitPos < 0) {
        bitPos = 15;
        word++;
      }
    }
  }

  /**
   * Returns the angle of the vector as 0 to 511 from one table lookup. The signs of x and y and
   * whether |x| > |y| pick one of eight 128-entry octant rows (bits 0x200, 0x100, 0x80), and the
   * smaller magnitude over the larger, scaled by 128, picks the entry. Callers pass (-dx, dy) for
   * a direction (dx, dy).
   */
  private static int fastAtan2(int x, int y) {
    int offset = 0;
    if (x < 0) {
      offset |= 0x200;
      x = -x;
    }
    if (y < 0) {
      offset |= 0x100;
      y = -y;
    }
    int result;
    // Equal magnitudes have their own entries from 1024, one per quadrant; offset >> 7 is 0, 2, 4
    // or 6 here because 0x80 is only added in the other branch.
    if (x == y) {
      result = atanTable[(1024 + (offset >> 7))];
    } else {
      if (y < x) {
        offset |= 0x80;
        int temp = x;
        x = y;
        y = temp;
      }
      // Only reached with x and y both 0, which reads entry 0 of the quadrant's row.
      if (y == 0) {
        result = atanTable[offset];
      } else {
        // x < y here, so the index stays within the row; for example x = 3, y = 4 reads entry 96.
        result = atanTable[((x << 7) / y + offset)];
      }
    }
    return result;
  }

  /**
   * Newton iteration from value itself, stopping once a guess no longer falls. Example for 100:
   * 50, 26, 14, 10, then 10 again, so it returns 10. Zero and negatives give 0; the guess > 0 test
   * ends the loop if the sum goes negative.
   */
  private static int isqrt(int value) {
    if (value <= 0) {
      return 0;
    }
    int guess = value;
    int prev;
    do {
      prev = guess;
      guess = prev + value / prev >> 1;
    } while ((guess < prev) && (guess > 0));
    return guess;
  }

  /**
   * One PNG byte buffer serves several colourings: the table begins with the target offset and the
   * length of one palette chunk (both little-endian), followed by the chunks; chunk colorIndex is
   * copied over the buffer at that offset and decoded. Each image is decoded before the next call
   * overwrites the same bytes.
   */
  private static Image extractImage(byte[] outBuffer, byte[] table, int size, int colorIndex) {
    int offset = (table[0] & 0xFF | (table[1] & 0xFF) << 8 | (table[2] & 0xFF) << 16 | (table[3] & 0xFF) << 24);
    
    int length = (table[4] & 0xFF | (table[5] & 0xFF) << 8 | (table[6] & 0xFF) << 16 | (table[7] & 0xFF) << 24);
    System.arraycopy(table, 8 + length * colorIndex, outBuffer, offset, length);
    return Image.createImage(outBuffer, 0, size);
  }

  /**
   * Loads the table world and builds the camera, background and light; any failure is only
   * printed, leaving later fields unset.
   */
  private static void initScene() {
    try {
      world = (World)Loader.load("/ny.m3g")[0];
      polygonMode = new PolygonMode();
      polygonMode.setPerspectiveCorrectionEnable(true);
      // The shared PolygonMode is applied to the table mesh by bindTableMeshes.
      polygonMode.setWinding(PolygonMode.WINDING_CCW);
      graphics3D.setViewport(0, 0, 208, 208);
      camera = new Camera();
      // 53-degree field of view, square aspect to match the 208 by 208 viewport, near plane 1, far
      // plane 1000.
      camera.setPerspective(53.0F, 1.0F, 1.0F, 1000.0F);
      cameraTransform = new Transform();
      inverseCamera = new Transform();
      // The camera joins the world so world.setActiveCamera can use it in renderScene.
      world.addChild(camera);
      background = new Background();
      background.setColor(11206570);
      light = findLightById(world, 5);
      light.setColor(16777215);
      // An omni light, so the spot angle below has no effect.
      light.setMode(Light.OMNI);
      light.setSpotAngle(0.0F);
      light.setIntensity(3.25F);
      lightTransform = new Transform();
      lightTransform.postTranslate(0.0F, 0.0F, 100.0F);
      bindTableMeshes(world);
      // 0.017477222 is used as the degrees-to-radians factor throughout, close to pi/180; 26 is
      // about half the 53-degree view.
      projScale = (104.0F / (float)Math.tan(26.0F * 0.017477222F));
    } catch (Exception e) {
      System.out.println("initialiseJsr: ex:" + e.getMessage());
    }
  }

  /**
   * Renders the table for the given camera: switches on only the mesh for tableVariant, rebuilds
   * the camera and view matrices, then clears and renders the world into the target. The view
   * matrix it leaves behind is what projectPoint uses for the sprites drawn afterwards, so a
   * frame's balls follow the camera of the latest render.
   */
  private static void renderScene(DirectGraphics dg, int pitch, int yaw, int targetX, int targetY, int distance) {
    boolean visible = false;
    boolean show1 = false;
    boolean show2 = false;
    boolean show3 = false;
    switch (tableVariant) {
    case 0:
      show1 = true;
      break;
    case 1:
      show2 = true;
      break;
    case 2:
      show3 = true;
      break;
    case 3:
      visible = true;
    }
    System.out.println("" + tableVariant);
    if (meshVariant0 != null) {
      meshVariant0.setRenderingEnable(show1);
    }
    if (meshVariant1 != null) {
      meshVariant1.setRenderingEnable(show2);
    }
    if (meshVariant2 != null) {
      meshVariant2.setRenderingEnable(show3);
    }
    if (meshVariant3 != null) {
      meshVariant3.setRenderingEnable(visible);
    }
    // Converts sinTable steps to degrees and the distance back to units: pitch -92 becomes 92 *
    // 360 / 512 = 64 degrees, and 1966080 >> 14 is 120.
    updateCamera(-pitch * 360 / 512, yaw * 360 / 512, targetX, targetY, distance >> 14);
    // The true flag means depth buffering is on.
    graphics3D.bindTarget(dg, true, Graphics3D.DITHER | Graphics3D.TRUE_COLOR);
    // bindTarget must come before clear and render, and releaseTarget must follow, before the
    // Graphics is used for 2D drawing again.
    graphics3D.clear(background);
    camera.setTransform(cameraTransform);
    world.setActiveCamera(camera);
    graphics3D.render(world);
    graphics3D.releaseTarget();
  }

  /**
   * Gives the table mesh a white diffuse and specular material with shininess 100 and the shared
   * PolygonMode, and finds the four variant meshes by user ID.
   */
  private static void bindTableMeshes(World scene) {
    tableMaterial = new Material();
    tableMaterial.setColor(Material.DIFFUSE, -1);
    tableMaterial.setColor(Material.SPECULAR, -1);
    tableMaterial.setShininess(100.0F);
    tableTransform = new Transform();
    tableTransform.setIdentity();
    tableMesh = findMeshById(scene, 2);
    tableAppearance = tableMesh.getAppearance(0);
    tableAppearance.setMaterial(tableMaterial);
    tableAppearance.setPolygonMode(polygonMode);
    tableMesh.setAppearance(0, tableAppearance);
    meshVariant0 = findMeshById(scene, 7);
    meshVariant1 = findMeshById(scene, 8);
    meshVariant3 = findMeshById(scene, 9);
    meshVariant2 = findMeshById(scene, 10);
  }

/**
 * Searches only the world's direct children for the first node with the given user ID.
 */
private static Mesh findMeshById(World world, int id) {
  int count = world.getChildCount();
  for (int i = 0; i < count; i++) {
    if (world.getChild(i).getUserID() == id) {
System.out.println("found mesh "+id);
      return (Mesh)world.getChild(i);
      
    }
  }
  return (Mesh)world.getChild(count);

}

  private static Light findLightById(World scene, int id) {
    int count = scene.getChildCount();
    for (int i = 0; i < count; i++) {
      if (scene.getChild(i).getUserID() == id) {
        return (Light)scene.getChild(i);
      }
    }
    return (Light)scene.getChild(count);
  }

  /**
   * Builds the camera as a chain of row-major transforms: move to the target on the table plane,
   * turn by yaw about z, tilt by pitch about x, then back away along the new z by distance. The
   * same chain flipped 180 degrees about x and inverted becomes viewMatrix.
   */
  private static void updateCamera(int pitch, int yaw, int targetX, int targetY, int distance) {
    float x = targetX;
    float y = targetY;
    float z = 0.0F;
    
    setIdentity(tmpMatrix);
    translateMatrix(x, y, z, tmpMatrix, tmpMatrix);
    rotateAroundAxis(yaw, 0.0F, 0.0F, 1.0F, tmpMatrix, tmpMatrix);
    rotateAroundAxis(pitch, 1.0F, 0.0F, 0.0F, tmpMatrix, tmpMatrix);
    translateMatrix(0.0F, 0.0F, distance, tmpMatrix, tmpMatrix);
    cameraTransform.set(tmpMatrix);
    setIdentity(matrixBuf);
    translateMatrix(x, y, z, matrixBuf, matrixBuf);
    rotateAroundAxis(yaw, 0.0F, 0.0F, 1.0F, matrixBuf, matrixBuf);
    rotateAroundAxis(pitch, 1.0F, 0.0F, 0.0F, matrixBuf, matrixBuf);
    translateMatrix(0.0F, 0.0F, distance, matrixBuf, matrixBuf);
    // The flip negates y and z, so points in front of the camera get positive depth for
    // projectPoint to divide by and screen y grows downward.
    rotateAroundAxis(180.0F, 1.0F, 0.0F, 0.0F, matrixBuf, matrixBuf);
    inverseCamera.set(matrixBuf);
    inverseCamera.invert();
    inverseCamera.get(viewMatrix);
  }

  /**
   * Builds the axis-angle rotation for a unit axis, angle in degrees, and post-multiplies it onto
   * src; with axis (0, 0, 1) and 90 degrees it turns (1, 0, 0) into (0, 1, 0) for column vectors.
   */
  private static void rotateAroundAxis(float angle, float ax, float ay, float az, float[] src, float[] dst) {
    float[] rot = new float[16];
    float oneMinusCos = 1.0F - (float)Math.cos(angle * 0.017477222F);
    float sin = (float)Math.sin(angle * 0.017477222F);
    float cos = (float)Math.cos(angle * 0.017477222F);
    rot[0] = (ax * ax * oneMinusCos + cos);
    rot[1] = (ax * ay * oneMinusCos - az * sin);
    rot[2] = (ax * az * oneMinusCos + ay * sin);
    rot[3] = 0.0F;
    rot[4] = (ay * ax * oneMinusCos + az * sin);
    rot[5] = (ay * ay * oneMinusCos + cos);
    rot[6] = (ay * az * oneMinusCos - ax * sin);
    rot[7] = 0.0F;
    rot[8] = (ax * az * oneMinusCos - ay * sin);
    rot[9] = (ay * az * oneMinusCos + ax * sin);
    rot[10] = (az * az * oneMinusCos + cos);
    rot[11] = 0.0F;
    rot[12] = 0.0F;
    rot[13] = 0.0F;
    rot[14] = 0.0F;
    rot[15] = 1.0F;
    multiplyMatrix(src, rot, dst);
  }

  /**
   * Post-multiplies a translation whose offsets sit in elements 3, 7 and 11 of the row-major
   * matrix.
   */
  private static void translateMatrix(float x, float y, float z, float[] src, float[] dst) {
    float[] trans = new float[16];
    trans[0] = 1.0F;
    trans[1] = 0.0F;
    trans[2] = 0.0F;
    trans[3] = x;
    trans[4] = 0.0F;
    trans[5] = 1.0F;
    trans[6] = 0.0F;
    trans[7] = y;
    trans[8] = 0.0F;
    trans[9] = 0.0F;
    trans[10] = 1.0F;
    trans[11] = z;
    trans[12] = 0.0F;
    trans[13] = 0.0F;
    trans[14] = 0.0F;
    trans[15] = 1.0F;
    multiplyMatrix(src, trans, dst);
  }

  /**
   * Computes a times b, row-major; the product goes to a temporary first, so out may be the same
   * array as a or b.
   */
  private static void multiplyMatrix(float[] a, float[] b, float[] out) {
    float[] result = new float[16];
    result[0] = (a[0] * b[0] + a[1] * b[4] + a[2] * b[8] + a[3] * b[12]);
    result[1] = (a[0] * b[1] + a[1] * b[5] + a[2] * b[9] + a[3] * b[13]);
    result[2] = (a[0] * b[2] + a[1] * b[6] + a[2] * b[10] + a[3] * b[14]);
    result[3] = (a[0] * b[3] + a[1] * b[7] + a[2] * b[11] + a[3] * b[15]);
    result[4] = (a[4] * b[0] + a[5] * b[4] + a[6] * b[8] + a[7] * b[12]);
    result[5] = (a[4] * b[1] + a[5] * b[5] + a[6] * b[9] + a[7] * b[13]);
    result[6] = (a[4] * b[2] + a[5] * b[6] + a[6] * b[10] + a[7] * b[14]);
    result[7] = (a[4] * b[3] + a[5] * b[7] + a[6] * b[11] + a[7] * b[15]);
    result[8] = (a[8] * b[0] + a[9] * b[4] + a[10] * b[8] + a[11] * b[12]);
    result[9] = (a[8] * b[1] + a[9] * b[5] + a[10] * b[9] + a[11] * b[13]);
    result[10] = (a[8] * b[2] + a[9] * b[6] + a[10] * b[10] + a[11] * b[14]);
    result[11] = (a[8] * b[3] + a[9] * b[7] + a[10] * b[11] + a[11] * b[15]);
    result[12] = (a[12] * b[0] + a[13] * b[4] + a[14] * b[8] + a[15] * b[12]);
    result[13] = (a[12] * b[1] + a[13] * b[5] + a[14] * b[9] + a[15] * b[13]);
    result[14] = (a[12] * b[2] + a[13] * b[6] + a[14] * b[10] + a[15] * b[14]);
    result[15] = (a[12] * b[3] + a[13] * b[7] + a[14] * b[11] + a[15] * b[15]);
    for (int i = 0; i < 16; i++) {

      out[i] = result[i];
    }
  }

  /**
   * rowVector false computes m times v as a column vector, true computes v times m; the temporary
   * lets out alias v.
   */
  private static void transformVector(float[] v, float[] m, float[] out, boolean rowVector) {
    float[] result = new float[4];
    if (rowVector) {
      result[0] = (v[0] * m[0] + v[1] * m[4] + v[2] * m[8] + v[3] * m[12]);
      result[1] = (v[0] * m[1] + v[1] * m[5] + v[2] * m[9] + v[3] * m[13]);
      result[2] = (v[0] * m[2] + v[1] * m[6] + v[2] * m[10] + v[3] * m[14]);
      result[3] = (v[0] * m[3] + v[1] * m[7] + v[2] * m[11] + v[3] * m[15]);
    } else {
      result[0] = (v[0] * m[0] + v[1] * m[1] + v[2] * m[2] + v[3] * m[3]);
      result[1] = (v[0] * m[4] + v[1] * m[5] + v[2] * m[6] + v[3] * m[7]);
      result[2] = (v[0] * m[8] + v[1] * m[9] + v[2] * m[10] + v[3] * m[11]);
      result[3] = (v[0] * m[12] + v[1] * m[13] + v[2] * m[14] + v[3] * m[15]);
    }
    out[0] = result[0];
    out[1] = result[1];
    out[2] = result[2];
    out[3] = result[3];
  }

  private static void setIdentity(float[] m) {
    m[0] = 1.0F;
    m[1] = 0.0F;
    m[2] = 0.0F;
    m[3] = 0.0F;
    m[4] = 0.0F;
    m[5] = 1.0F;
    m[6] = 0.0F;
    m[7] = 0.0F;
    m[8] = 0.0F;
    m[9] = 0.0F;
    m[10] = 1.0F;
    m[11] = 0.0F;
    m[12] = 0.0F;
    m[13] = 0.0F;
    m[14] = 0.0F;
    m[15] = 1.0F;
  }

  /**
   * Projects two table points given in 16.16 and draws the line between them and/or a circle at
   * the end point. The circle is filled with the table colour before being outlined, so it hides
   * what is under it.
   */
  private static void drawAimLine(Graphics g, int x1, int y1, int x2, int y2, int color, boolean drawLine, boolean drawCircle) {
    int[] start = new int[3];
    int[] end = new int[3];
    projectPoint(x1 >> 16, y1 >> 16, 0, start);
    projectPoint(x2 >> 16, y2 >> 16, 0, end);
    g.setColor(color);
    if (drawLine) {
      g.drawLine(start[0], start[1], end[0], end[1]);
    }
    if (drawCircle) {
      // Circle size is 2496 / (2 * depth), clamped to 2..32 pixels; at depth 120 that gives 10.
      int size = 2496 / (start[2] << 1);
      if (size > 32) {
        size = 32;
      }
      if (size < 2) {
        size = 2;
      }
      g.setColor(tableColors[tableVariant]);
      g.fillArc(end[0] - (size >> 1), end[1] - (size >> 1), size, size, 0, 360);
      g.setColor(color);
      g.drawArc(end[0] - (size >> 1), end[1] - (size >> 1), size, size, 0, 360);
    }
  }

  /**
   * Maps a whole-unit world point through viewMatrix and a perspective divide to screen pixels
   * around the centre (104, 104), returning the depth in out[2].
   */
  private static void projectPoint(int x, int y, int z, int[] out) {
    float[] result = new float[4];
    float[] point = { x,
                      y,
                      z,
                      1.0F };
    transformVector(point, viewMatrix, point, false);
    result[0] = point[0];
    result[1] = point[1];
    result[2] = point[2];
    result[3] = point[3];
    // Depth is clamped to at least 32, which also stops points behind the camera from flipping
    // across the screen.
    if (result[2] < 32.0F) {
      result[2] = 32.0F;
    }
    // For example x = 10 at depth 213 lands 10 pixels right of centre, at 114.
    out[0] = ((int)(result[0] * projScale / result[2] + 104.0F));
    out[1] = ((int)(result[1] * projScale / result[2] + 104.0F));
    out[2] = ((int)result[2]);
  }


  /**
   * Draws the balls of the shown frame. Each ball is projected, sized by depth, given a shadow in
   * the 3D views, and inserted into a depth bucket; then the optional aim lines are drawn, and
   * finally the buckets are drawn from the highest down so nearer balls paint over farther ones.
   */
  private static void drawBalls(Graphics g) {
    int[] projected = new int[3];
    int maxBucket = 0;
    int minBucket = 64;
    // A pot found during simulation flags its frame, and the sound plays when that frame is shown,
    // which can be many frames after the simulation step.
    if (frameBuffer[frameIndex][48] != 0) {
      frameBuffer[frameIndex][48] = 0;
      sound.queueAmr(1, false);
    }
    int tx = camTargetX;
    int ty = camTargetY;
    for (int b = 0; b < 16; b++) {
      // 32768 is the off-table marker of -32768 read as unsigned.
      if ((frameBuffer[frameIndex][(0 + b * 3)] & 0xFFFF) != 32768) {
        projectPoint(frameBuffer[frameIndex][(0 + b * 3)], frameBuffer[frameIndex][(1 + b * 3)], 0, projected);
        int px = projected[0];
        int py = projected[1];
        int w = projected[2] << 14;
        // w > 32 << 14 skips balls whose depth projectPoint clamped to 32, which are at or behind
        // the near limit.
        if (w > 524288) {
          // Sprite size is 2496 / depth clamped to 2..32; a ball at depth 120 gets 20 pixels.
          int s = 2496 / (w >> 14);
          if (s > 32) {
            s = 32;
          }
          if (s < 2) {
            s = 2;
          }
          // Raises the sprite by an amount that grows with camera pitch so the ball sits on the
          // cloth rather than being centred on its contact point.
          int lift = (-sinTable[(camPitch & 0x1FF)] * s >> 17) + (s >> 1);
          int dx = px - (s >> 1);
          int dy = py - lift;
          ballState[b][18] = dx;
          ballState[b][19] = dy;
          ballState[b][20] = s;
          ballState[b][23] = w;
          // Shadows are skipped in the top view and for sprites 8 pixels or smaller; the shadow
          // sheet uses the same four-byte size records as ballData.
          if ((s > 8) && (cameraMode != 0)) {
            int sizeIdx = 32 - s << 2;
            int shadowY = dy + (s - (shadowData[(1 + sizeIdx)] & 0xFF) + 2);
            g.setClip(dx, shadowY, shadowData[(0 + sizeIdx)] & 0xFF, shadowData[(1 + sizeIdx)] & 0xFF);
            g.drawImage(shadowSprite, dx - (shadowData[(2 + sizeIdx)] & 0xFF), shadowY - (shadowData[(3 + sizeIdx)] & 0xFF), Graphics.TOP | Graphics.LEFT);
          }

          int bucket;
          if (cameraMode == 0) {
            // In the top view the bucket is the ball index, so overlapping balls are ordered by
            // index rather than depth, and the sprite is one pixel larger.
            ballState[b][20] += 1;
            bucket = b;
          } else {
            // Each bucket spans 8 depth units. depthBuckets has 64 buckets, so depth must stay
            // below 512.
            bucket = w >> 19;
          }
          // insert into the depth bucket list, farthest first
          int cur = -1;
          // Walks past list entries with a larger depth key, so each bucket stays sorted farthest
          // first and equal depths keep insertion order.
          for (int m = depthBuckets[bucket]; m >= 0 && ballState[m][23] > w; m = ballState[m][26]) {
            cur = m;
          }
          if (cur < 0) {
            ballState[b][26] = depthBuckets[bucket];
            depthBuckets[bucket] = b;
          } else {
            ballState[b][26] = ballState[cur][26];
            ballState[cur][26] = b;
          }
          if (bucket > maxBucket) {
            maxBucket = bucket;
          }
          if (bucket < minBucket) {
            minBucket = bucket;
          }
        }
      }
    }
    // The traced path is drawn only on the frame after tracePath asks for it; clearing the bit
    // means a stale path is not drawn again.
    if ((renderFlags & 0x2) != 0) {
      g.setClip(0, 0, 208, 208);
      g.setColor(16777215);
      for (int i = 0; i < lineCount - 1; i++) {
        drawAimLine(g, lineSegments[(0 + i * 2)], lineSegments[(1 + i * 2)], lineSegments[(2 + i * 2)], lineSegments[(3 + i * 2)], 16777215, true, false);
      }
      renderFlags &= ~2;
    }
    // In the hint phase the path vertices get circles and the chosen object ball gets a red line
    // to its target pocket.
    if ((phase == 33) && (bestPocket >= 0)) {
      g.setClip(0, 0, 208, 208);
      g.setColor(16777215);
      for (int i = 0; i < lineCount - 1; i++) {
        drawAimLine(g, lineSegments[(0 + i * 2)], lineSegments[(1 + i * 2)], lineSegments[(2 + i * 2)], lineSegments[(3 + i * 2)], 16777215, false, true);
      }
      g.setColor(16711680);
      drawAimLine(g, ballState[bestBall][0], ballState[bestBall][1], bestTargetX, bestTargetY, 16711680, true, true);
    }
    // Walking from maxBucket down draws larger depth keys first; each list is emptied as it is
    // drawn.
    for (int i = maxBucket; i >= minBucket; i--) {
      if (depthBuckets[i] >= 0) {
        int cur = depthBuckets[i];
        depthBuckets[i] = -1;
        do {
          int ballX = ballState[cur][18];
          int ballY = ballState[cur][19];
          int ballSize = ballState[cur][20];
          int sprite = ballState[cur][25];
          g.setClip(ballX, ballY, ballSize, ballSize);
          int sizeIdx = 32 - ballSize << 2;
          // The sprite is shifted by the sheet offset for its size and clipped to one ball, so a
          // single sheet image holds every size.
          g.drawImage(ballSprites[sprite], ballX - (ballData[(2 + sizeIdx)] & 0xFF), ballY - (ballData[(3 + sizeIdx)] & 0xFF), Graphics.TOP | Graphics.LEFT);
          cur = ballState[cur][26];
        } while (cur >= 0);
      }
    }
  }

  /**
   * Draws a wedge of 1-pixel columns, each 2 pixels shorter and shifted by dx, used as the
   * placement marker beside the cue ball.
   */
  private static void drawSlantedBarV(Graphics g, int x, int y, int length, int dx) {
    for (; length > 0; length -= 2) {
      g.fillRect(x, y, 1, length);
      x += dx;
      y++;
    }
  }

  /**
   * Horizontal counterpart of drawSlantedBarV, with rows shifted by dy.
   */
  private static void drawSlantedBarH(Graphics g, int x, int y, int length, int dy) {
    for (; length > 0; length -= 2) {
      g.fillRect(x, y, length, 1);
      y += dy;
      x++;
    }
  }

  private static void resetStats() {
    for (int i = 0; i < 12; i++) {
      stats[i] = 0;
    }
  }

  /**
   * Builds the starting table for the current mode and resets per-rack state. Challenge levels
   * read ball records from chalData; two-player games lay out a triangle or a shuffled diamond
   * behind the cue ball at (0, -100). The rack is copied into frameBuffer so it can be drawn
   * before any shot.
   */
  private static void setupLevel() {
    int[] rackOrder = {0, 0, 0, 0, 0, 0, 0};
    for (int ball = 0; ball < 16; ball++) {
      for (int field = 0; field < 27; field++) {
        ballState[ball][field] = 0;
      }
    }
    if (playerCount == 1) {
      // chalData[levelIndex] points at the level's record: a ball count, then x + 100, y + 200 and
      // a type for each ball.
      int pos = chalData[levelIndex];
      int count = chalData[pos];
      pos++;
      for (int k = 0; k < count; k++) {
        ballState[k][0] = (chalData[(pos + 0)] - 100 << 16);
        ballState[k][1] = (chalData[(pos + 1)] - 200 << 16);
        // Types 2 and 3 become field values 254 and 255; types 0 and 1 stay as group numbers.
        if (chalData[(pos + 2)] >= 2) {
          ballState[k][17] = (254 + (chalData[(pos + 2)] - 2));
        } else {
          ballState[k][17] = chalData[(pos + 2)];
        }
        // Sprite per type: 0 gets sprite 3, 1 sprite 1, 2 sprite 0, 3 sprite 8.
        if (chalData[(pos + 2)] == 0) {
          ballState[k][25] = 3;
        }
        if (chalData[(pos + 2)] == 1) {
          ballState[k][25] = 1;
        }
        if (chalData[(pos + 2)] == 2) {
          ballState[k][25] = 0;
        }
        if (chalData[(pos + 2)] == 3) {
          ballState[k][25] = 8;
        }
        ballState[k][21] = 1;
        pos += 3;
      }
      ballOwner[0] = levelDefaultOwner[levelIndex];
      ballOwner[1] = -1;
      levelText[0] = ' ';
      levelText[1] = ' ';
      levelText[2] = '/';
      // Writes par as two characters, or one and a space; par 12 makes the text "  /12" before
      // drawHud adds the shot count.
      if (levelPar[levelIndex] >= 10) {
        levelText[3] = ((char)(levelPar[levelIndex] / 10 + 48));
        levelText[4] = ((char)(levelPar[levelIndex] % 10 + 48));
      } else {
        levelText[3] = ((char)(levelPar[levelIndex] % 10 + 48));
        levelText[4] = ' ';
      }
      placeBehindLine = true;
      matchType = 0;
    } else {
      for (int ball = 0; ball < 16; ball++) {
        ballState[ball][21] = 1;
      }
      ballState[0][0] = 0;
      // -6553600 is -100 << 16.
      ballState[0][1] = -6553600;
      ballState[0][17] = 254;
      ballState[0][25] = 0;
      int next = 1;
      if (matchType == 2) {
        // Draws seven distinct numbers from 2 to 8 for the shuffled diamond slots, retrying on
        // repeats; slot 1 keeps 1 and slot 5 keeps the game ball.
        for (int slot = 0; slot < 7; slot++) {
          boolean duplicate = true;
          int value = 0;
          while (duplicate) {
            value = (random.nextInt() & 0xFF) % 7 + 2;
            duplicate = false;
            for (int earlier = 0; earlier < slot; earlier++) {
              if (value == rackOrder[earlier]) {
                duplicate = true;
              }
            }
          }
          rackOrder[slot] = value;
        }
        for (int i = 0; i < 3; i++) {
          rackNumbers[matchType][(2 + i)] = (rackOrder[i]);
          rackTypes[matchType][(2 + i)] = (rackOrder[i]);
        }
        for (int i = 0; i < 4; i++) {
          rackNumbers[matchType][(6 + i)] = (rackOrder[(3 + i)]);
          rackTypes[matchType][(6 + i)] = (rackOrder[(3 + i)]);
        }
        // Diamond rows hold 1, 2, 3, 2 and 1 balls, nine in all, so slots 10 to 15 are taken off
        // the table below.
        for (int row = 0; row < 5; row++) {
          int count;
          if (row < 3) {
            count = row + 1;
          } else {
            count = 5 - row;
          }
          for (int column = 0; column < count; column++) {
            // Rows are 13 units apart and centred by count*6. Example: row 2 with 3 balls gives x =
            // -18, -5, 8.
            ballState[next][0] = (100 + column * 13 - count * 6 - 100 << 16);
            ballState[next][1] = (300 + row * 13 - 200 << 16);
            ballState[next][17] = (rackNumbers[matchType][next]);
            ballState[next][25] = (rackTypes[matchType][next]);
            next++;
          }
        }
        for (int ball = next; ball < 16; ball++) {
          ballState[ball][21] = 0;
        }
        // Remembers where slot 5 was racked so placeEightBall can put it back there.
        eightBallSpotX = (ballState[5][0]);
        eightBallSpotY = (ballState[5][1]);
      } else {
        // Triangle of 15: row r holds r + 1 balls at x = 13 * column - 6 * r and y = 100 + 13 * r,
        // so row 4 spans x = -24 to 28 at y = 152.
        for (int row = 0; row < 5; row++) {
          for (int column = 0; column < row + 1; column++) {
            ballState[next][0] = (100 + column * 13 - row * 6 - 100 << 16);
            ballState[next][1] = (300 + row * 13 - 200 << 16);
            ballState[next][17] = (rackNumbers[matchType][next]);
            ballState[next][25] = (rackTypes[matchType][next]);
            next++;
          }
        }
      }
      placeBehindLine = true;
      ballOwner[0] = -1;
      ballOwner[1] = -1;
    }
    // Adding 32768 before the shift rounds to the nearest whole unit; off-table balls get the
    // -32768 marker.
    for (int ball = 0; ball < 16; ball++) {
      if (ballState[ball][21] == 1) {
        frameBuffer[recordIndex][(0 + ball * 3)] = ((short)(ballState[ball][0] + 32768 >> 16));
        frameBuffer[recordIndex][(1 + ball * 3)] = ((short)(ballState[ball][1] + 32768 >> 16));
        frameBuffer[recordIndex][(2 + ball * 3)] = ((short)(ballState[ball][2] + 32768 >> 16));
      } else {
        frameBuffer[recordIndex][(0 + ball * 3)] = -32768;
      }
    }
    foulType = 0;
    foulNotice = 0;
    foulNoticeTimer = 0;
    breakPending = true;
    firstShot = true;
    pushOut = 0;
    shotsThisTurn = 0;
    nextBallNumber = 1;
    spinY = 0;
    spinX = 0;
    spinYAccum = 0;
    spinXAccum = 0;
    swerveSpin = 0;
    jumpSpin = 0;
    menuMode = 0;
    // Bit 9 of a random int picks the computer's break target for this rack.
    breakSide = random.nextInt() >> 9 & 1;
    lastCameraMode = -1;
    cameraMode = 1;
    savedCameraMode = 1;
    aimAngle = 0;
    // A lone end marker means no shot has been recorded, which hides the replay item in
    // prepareMenu.
    recording[0] = -32639;
    shotCount = 1;
    pausePending = false;
  }

  /**
   * Traces the aim from the cue ball for length units, reflecting off the cushion lines at x =
   * +-94 and y = +-194, and stores the vertices for drawBalls. Steps come from sinTable, so each
   * unit of length moves one unit along the aim.
   */
  private static void tracePath(int angle, int length) {
    lineCount = 0;
    int x = ballState[0][0];
    int y = ballState[0][1];
    int stepX = sinTable[(-angle & 0x1FF)];
    int stepY = sinTable[(-angle + 128 & 0x1FF)];
    int remaining = length;
    lineSegments[0] = x;
    lineSegments[1] = y;
    int pos = 2;
    // Each pass bounces off at most one cushion; a pass without a bounce adds the end point and
    // ends the loop.
    while (remaining > 0) {
      int endX = x + stepX * remaining;
      int endY = y + stepY * remaining;
      boolean bounced = false;
      int wall = 6160384;
      if ((endX > wall) && (stepX != 0) && (!bounced)) {
        // steps is the whole-unit distance to the cushion along the aim, kept positive whichever
        // way the ball travels.
        int steps = (x - wall) / stepX;
        if (steps < 0) {
          steps = -steps;
        }
        int hitY = y + stepY * steps;
        // A bounce counts only if the crossing is within y = +-200; otherwise the next check may
        // catch it on the other cushion.
        if ((hitY > -13107200) && (hitY < 13107200)) {
          x += stepX * steps;
          y += stepY * steps;
          stepX = -stepX;
          remaining -= steps;
          lineSegments[(0 + pos)] = x;
          lineSegments[(1 + pos)] = y;
          pos += 2;
          bounced = true;
        }
      }
      wall = -6160384;
      if ((endX < wall) && (stepX != 0) && (!bounced)) {
        int steps = (wall - x) / stepX;
        if (steps < 0) {
          steps = -steps;
        }
        int hitY = y + stepY * steps;
        if ((hitY > -13107200) && (hitY < 13107200)) {
          x += stepX * steps;
          y += stepY * steps;
          stepX = -stepX;
          remaining -= steps;
          lineSegments[(0 + pos)] = x;
          lineSegments[(1 + pos)] = y;
          pos += 2;
          bounced = true;
        }
      }
      wall = 12713984;
      if ((endY > wall) && (stepY != 0) && (!bounced)) {
        int steps = (y - wall) / stepY;
        if (steps < 0) {
          steps = -steps;
        }
        int hitX = x + stepX * steps;
        // End cushions accept crossings within x = +-100.
        if ((hitX > -6553600) && (hitX < 6553600)) {
          x += stepX * steps;
          y += stepY * steps;
          stepY = -stepY;
          remaining -= steps;
          lineSegments[(0 + pos)] = x;
          lineSegments[(1 + pos)] = y;
          pos += 2;
          bounced = true;
        }
      }
      wall = -12713984;
      if ((endY < wall) && (stepY != 0) && (!bounced)) {
        int steps = (wall - y) / stepY;
        if (steps < 0) {
          steps = -steps;
        }
        int hitX = x + stepX * steps;
        if ((hitX > -6553600) && (hitX < 6553600)) {
          x += stepX * steps;
          y += stepY * steps;
          stepY = -stepY;
          remaining -= steps;
          lineSegments[(0 + pos)] = x;
          lineSegments[(1 + pos)] = y;
          pos += 2;
          bounced = true;
        }
      }
      if (!bounced) {
        lineSegments[(0 + pos)] = endX;
        lineSegments[(1 + pos)] = endY;
        pos += 2;
        remaining = 0;
      }
    }
    // Vertices are x,y pairs, so the count is half the words written.
    lineCount = (pos >> 1);
    renderFlags |= 2;

  }

  // Finds cushion points from which the cue ball can bank into (targetX, targetY); stores them in candidatePoints.
  private static int findBankPoints(int targetX, int targetY) {
    int count = 0;

    int wall = 6160384;
    int targetDist = wall - targetX;
    int along = targetY;
    int cueDist = wall - ballState[0][0];
    int cueAlong = ballState[0][1];
    if (cueDist >> 2 != 0) {
      int ratio = (targetDist << 6) / (cueDist >> 2) + 256;
      if (ratio != 0) {
        int hit = (16777216 / ratio >> 8) * (along - cueAlong >> 8) + cueAlong;
        // Side-cushion hits within 12 units of y = 0 are rejected, keeping clear of the middle
        // pockets.
        if ((hit > -12713984) && (hit < 12713984) && ((hit < -786432) || (hit > 786432))) {
          candidatePoints[(count << 1) + 0] = wall;
          candidatePoints[(count << 1) + 1] = hit;
          count++;
        }
      }
    }
    wall = -6160384;
    targetDist = targetX - wall;
    along = targetY;
    cueDist = ballState[0][0] - wall;
    cueAlong = ballState[0][1];
    if (cueDist >> 2 != 0) {
      int ratio = (targetDist << 6) / (cueDist >> 2) + 256;
      if (ratio != 0) {
        int hit = (16777216 / ratio >> 8) * (along - cueAlong >> 8) + cueAlong;
        if ((hit > -12713984) && (hit < 12713984) && ((hit < -786432) || (hit > 786432))) {
          candidatePoints[(count << 1) + 0] = wall;
          candidatePoints[(count << 1) + 1] = hit;
          count++;
        }
      }
    }
    wall = 12713984;
    targetDist = wall - targetY;
    along = targetX;
    cueDist = wall - ballState[0][1];
    cueAlong = ballState[0][0];
    if (cueDist >> 2 != 0) {
      int ratio = (targetDist << 6) / (cueDist >> 2) + 256;
      if (ratio != 0) {
        int hit = (16777216 / ratio >> 8) * (along - cueAlong >> 8) + cueAlong;
        // End-cushion hits only need to land between the side cushions.
        if ((hit > -6160384) && (hit < 6160384)) {
          candidatePoints[(count << 1) + 0] = hit;
          candidatePoints[(count << 1) + 1] = wall;
          count++;
        }
      }
    }
    wall = -12713984;
    targetDist = targetY - wall;
    along = targetX;
    cueDist = ballState[0][1] - wall;
    cueAlong = ballState[0][0];
    if (cueDist >> 2 != 0) {
      int ratio = (targetDist << 6) / (cueDist >> 2) + 256;
      if (ratio != 0) {
        int hit = (16777216 / ratio >> 8) * (along - cueAlong >> 8) + cueAlong;
        if ((hit > -6160384) && (hit < 6160384)) {
          candidatePoints[(count << 1) + 0] = hit;
          candidatePoints[(count << 1) + 1] = wall;
          count++;
        }
      }
    }
    return count;
  }

  // Returns 1 when another ball lies on the path from (fromX, fromY) to (toX, toY).
  private static int checkPathBlocked(int ignoreBall, int fromX, int fromY, int toX, int toY, boolean skipIgnored) {
    int blocked = 0;
    int dx = toX - fromX >> 8;
    int dy = toY - fromY >> 8;
    int angle = fastAtan2(-dx, dy) & 0x1FF;
    int sin = sinTable[(angle & 0x1FF)] >> 8;
    int cos = sinTable[(angle + 128 & 0x1FF)] >> 8;
    // Works in 1/256-unit coordinates rotated onto the path: ahead is the distance along it and
    // side the offset across it, both in whole units. A ball blocks when it lies ahead, within the
    // path length plus 12, and less than 12 units to either side, 12 being the centre spacing of
    // touching balls.
    int reach = (-dx * sin + dy * cos >> 16) + 12;
    for (int ball = 1; ball < 16; ball++) {
      // With skipIgnored false, ignoreBall counts as an obstacle too; the cue ball, index 0, is
      // never tested.
      if ((ballState[ball][21] != 0) && ((!skipIgnored) || (ball != ignoreBall))) {
        int bx = ballState[ball][0] - fromX >> 8;
        int by = ballState[ball][1] - fromY >> 8;
        int side = bx * cos + by * sin >> 16;
        int ahead = -bx * sin + by * cos >> 16;
        if ((ahead > 0) && (ahead < reach) && (side > -12) && (side < 12)) {
          return 1;
        }
      }
    }
    return blocked;
  }

  /**
   * Scores potting ball into one pocket and keeps it in the best* fields if its score is lower. It
   * first needs a clear line from the ball to the pocket, then tries a direct cut from the cue
   * ball and, when settings[6] allows, a one-cushion bank to the contact point.
   */
  private static void evaluateShot(int[] settings, int ball, int pocketX, int pocketY, int pocket) {
    int dot = 0;
    int angle = 0;
    int cueDistance = 0;
    int pocketDistance = 0;
    int cushionPenalty = 0;
    int found = 0;
    int cueDx = ballState[ball][0] - ballState[0][0];
    int cueDy = ballState[ball][1] - ballState[0][1];
    int pocketDx = pocketX - ballState[ball][0];
    int pocketDy = pocketY - ballState[ball][1];
    int blocked = checkPathBlocked(ball, ballState[ball][0], ballState[ball][1], pocketX, pocketY, true);
    if (blocked == 0) {
      // pocketDistance is squared whole units, later used to size the computer's shot.
      pocketDistance = (pocketDx >> 16) * (pocketDx >> 16) + (pocketDy >> 16) * (pocketDy >> 16);
      dot = (cueDx >> 10) * (pocketDx >> 10) + (cueDy >> 10) * (pocketDy >> 10);
      int pocketLength = isqrt((pocketDx >> 10) * (pocketDx >> 10) + (pocketDy >> 10) * (pocketDy >> 10));
      // dirX and dirY form the unit direction from ball to pocket in 16.16, since both sides of
      // the division carry the same factor of 64.
      int dirX = (pocketDx << 6) / pocketLength;
      int dirY = (pocketDy << 6) / pocketLength;
      // The contact point sits 12 units behind the ball on the pocket line, where the cue ball's
      // centre must be as it strikes.
      int aimX = ballState[ball][0] - (dirX * 48 >> 2);
      int aimY = ballState[ball][1] - (dirY * 48 >> 2);
      // dot > 0 means the pocket lies less than 90 degrees off the cue-to-ball direction, so a
      // direct cut is possible.
      if (dot > 0) {
        blocked = checkPathBlocked(ball, ballState[0][0], ballState[0][1], aimX, aimY, true);
        if (blocked == 0) {
          cueDistance = (cueDx >> 16) * (cueDx >> 16) + (cueDy >> 16) * (cueDy >> 16);
          int cueLength = isqrt((cueDx >> 10) * (cueDx >> 10) + (cueDy >> 10) * (cueDy >> 10));
          // Recomputed as the cosine between the two directions scaled by 65536: a straight shot
          // gives about 65536 and a 60-degree cut about 32768.
          dot = ((cueDx << 6) / cueLength >> 8) * (dirX >> 8) + ((cueDy << 6) / cueLength >> 8) * (dirY >> 8);
          angle = fastAtan2(-(aimX - ballState[0][0] >> 8), aimY - ballState[0][1] >> 8);
          found = 1;
        }
      }
      // The bank is tried only if the direct cut failed; the loop keeps the first cushion point
      // that works.
      if (((dot <= 0) || (blocked == 1)) && (settings[6] != 0)) {
        int hits = findBankPoints(aimX, aimY);
        dot = 0;
        for (int cn = 0; cn < hits; cn++) {
          dot = 0;
          // The first leg treats the object ball as an obstacle as well, since the cue ball must
          // not strike it before the cushion.
          int bankBlocked = checkPathBlocked(ball, ballState[0][0], ballState[0][1], candidatePoints[(0 + cn * 2)], candidatePoints[(1 + cn * 2)], false);
          if (bankBlocked == 0) {
            int dx = aimX - candidatePoints[(0 + cn * 2)];
            int dy = aimY - candidatePoints[(1 + cn * 2)];
            int len = isqrt((dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10));
            dot = ((dx << 6) / len >> 8) * (dirX >> 8) + ((dy << 6) / len >> 8) * (dirY >> 8);
            if (dot > 0) {
              bankBlocked = checkPathBlocked(ball, candidatePoints[(0 + cn * 2)], candidatePoints[(1 + cn * 2)], aimX, aimY, true);
            }
          }
          if ((dot > 0) && (bankBlocked == 0)) {
            int dx = candidatePoints[(0 + cn * 2)] - ballState[0][0];
            int dy = candidatePoints[(1 + cn * 2)] - ballState[0][1];
            angle = fastAtan2(-(dx >> 8), dy >> 8) & 0x1FF;
            int firstLeg = isqrt((dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16));
            int ballDx = ballState[ball][0] - candidatePoints[(0 + cn * 2)];
            int ballDy = ballState[ball][1] - candidatePoints[(1 + cn * 2)];
            int total = firstLeg + isqrt((ballDx >> 16) * (ballDx >> 16) + (ballDy >> 16) * (ballDy >> 16));
            // For a bank, the squared total of both legs stands in for the distance so shot power
            // covers the whole path.
            cueDistance = total * total;
            cushionPenalty = 1;
            found = 1;
            break;
          }
        }
      }
    }
    int score;
    if (found == 0) {
      score = Integer.MAX_VALUE;
    } else {
      // Score is 65536 minus the cut cosine, plus 48000 for a bank, plus noise in -settings[7]/2
      // .. settings[7]/2; a straight pot without noise scores near 0. A shot that was not found
      // scores Integer.MAX_VALUE and cannot replace anything.
      score = 65536 - dot + cushionPenalty * 48000 + ((random.nextInt() & 0xFFFF) % settings[7] - settings[7] / 2);
    }
    if (score < bestScore) {
      bestScore = score;
      bestAngle = angle;
      bestBall = ball;
      bestPocket = pocket;
      bestTargetX = pocketX;
      bestTargetY = pocketY;
      bestDistance = cueDistance;
      bestPocketDist = pocketDistance;
    }
  }

  // Aims straight at the ball, or beside it when another ball is in the way.
  private static void evaluatePlainHit(int ball) {
    // Used when no pot was found: aims at the centre of the ball, and if another ball is in the
    // way, 10 units to the side away from the blocker, keeping the result only if that line is
    // clear.
    int offset = 0;
    int blocked = 0;
    int dx = ballState[ball][0] - ballState[0][0] >> 8;
    int dy = ballState[ball][1] - ballState[0][1] >> 8;
    int distance = (dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8);
    int angle = fastAtan2(-dx, dy) & 0x1FF;
    int sin = sinTable[(angle & 0x1FF)] >> 8;
    int cos = sinTable[(angle + 128 & 0x1FF)] >> 8;
    int reach = -dx * sin + dy * cos >> 16;
    for (int other = 1; other < 16; other++) {
      if ((ballState[other][21] != 0) && (other != ball)) {
        int ox = ballState[other][0] - ballState[0][0] >> 8;
        int oy = ballState[other][1] - ballState[0][1] >> 8;
        int side = ox * cos + oy * sin >> 16;
        int ahead = -ox * sin + oy * cos >> 16;
        if ((ahead > 0) && (ahead < reach) && (side > -12) && (side < 12)) {
          // A blocker on the positive side moves the aim to the negative side and the other way
          // round.
          if (side > 0) {
            offset = -10;
          } else {
            offset = 10;
          }
          blocked = 1;
          break;
        }
      }
    }
    if (blocked == 1) {
      blocked = 0;
      // cos and sin hold 8-bit fractions here, so shifting left by 8 restores 16.16 before the
      // 10-unit side offset is added.
      int ax = ballState[ball][0] + offset * (cos << 8) - ballState[0][0] >> 8;
      int ay = ballState[ball][1] + offset * (sin << 8) - ballState[0][1] >> 8;
      distance = (ax >> 8) * (ax >> 8) + (ay >> 8) * (ay >> 8);
      angle = fastAtan2(-ax, ay) & 0x1FF;
      int aSin = sinTable[(angle & 0x1FF)] >> 8;
      int aCos = sinTable[(angle + 128 & 0x1FF)] >> 8;
      int aReach = -ax * aSin + ay * aCos >> 16;
      for (int other = 1; other < 16; other++) {
        if ((ballState[other][21] != 0) && (other != ball)) {
          int ox = ballState[other][0] - ballState[0][0] >> 8;
          int oy = ballState[other][1] - ballState[0][1] >> 8;
          int side = ox * aCos + oy * aSin >> 16;
          int ahead = -ox * aSin + oy * aCos >> 16;
          if ((ahead > 0) && (ahead < aReach) && (side > -12) && (side < 12)) {
            blocked = 1;
            break;
          }
        }
      }
    }
    // The result is stored without comparing scores, so when several balls qualify the last clear
    // one in index order is kept.
    if (blocked == 0) {
      bestScore = 65536;
      bestAngle = angle;
      bestBall = ball;
      bestPocket = -1;
      bestDistance = distance;
      bestPocketDist = 0;
    }
  }

  /**
   * Tries one-cushion shots that only hit the ball: for each cushion point, both the leg to the
   * cushion and the leg from it to the ball must be clear of other balls. The first clear point is
   * stored, unconditionally, with the total path length squared as distance.
   */
  private static void evaluateCushionShot(int ball) {
    int angle = 0;
    int distance = 0;
    int blocked = 1;
    // With no cushion points, blocked stays 1 and nothing is stored.
    int hits = findBankPoints(ballState[ball][0], ballState[ball][1]);
    for (int hit = 0; hit < hits; hit++) {
      blocked = 0;
      int dx = candidatePoints[(0 + hit * 2)] - ballState[0][0] >> 8;
      int dy = candidatePoints[(1 + hit * 2)] - ballState[0][1] >> 8;
      int a1 = fastAtan2(-dx, dy) & 0x1FF;
      int sin1 = sinTable[(a1 & 0x1FF)] >> 8;
      int cos1 = sinTable[(a1 + 128 & 0x1FF)] >> 8;
      int reach1 = -dx * sin1 + dy * cos1 >> 16;
      for (int other = 1; other < 16; other++) {
        if ((ballState[other][21] != 0) && (other != ball)) {
          int ox = ballState[other][0] - ballState[0][0] >> 8;
          int oy = ballState[other][1] - ballState[0][1] >> 8;
          int side = ox * cos1 + oy * sin1 >> 16;
          int ahead = -ox * sin1 + oy * cos1 >> 16;
          if ((ahead > 0) && (ahead < reach1) && (side > -12) && (side < 12)) {
            blocked = 1;
            break;
          }
        }
      }
      if (blocked == 0) {
        int bx = ballState[ball][0] - candidatePoints[(0 + hit * 2)] >> 8;
        int by = ballState[ball][1] - candidatePoints[(1 + hit * 2)] >> 8;
        int a2 = fastAtan2(-bx, by) & 0x1FF;
        int sin2 = sinTable[(a2 & 0x1FF)] >> 8;
        int cos2 = sinTable[(a2 + 128 & 0x1FF)] >> 8;
        int reach2 = -bx * sin2 + by * cos2 >> 16;
        for (int other = 1; other < 16; other++) {
          if ((ballState[other][21] != 0) && (other != ball)) {
            int ox = ballState[other][0] - candidatePoints[(0 + hit * 2)] >> 8;
            int oy = ballState[other][1] - candidatePoints[(1 + hit * 2)] >> 8;
            int side = ox * cos2 + oy * sin2 >> 16;
            int ahead = -ox * sin2 + oy * cos2 >> 16;
            if ((ahead > 0) && (ahead < reach2) && (side > -12) && (side < 12)) {
              blocked = 1;
              break;
            }
          }
        }
      }
      if (blocked == 0) {
        int cx = candidatePoints[(0 + hit * 2)] - ballState[0][0];
        int cy = candidatePoints[(1 + hit * 2)] - ballState[0][1];
        angle = fastAtan2(-(cx >> 8), cy >> 8) & 0x1FF;
        int firstLeg = isqrt((cx >> 16) * (cx >> 16) + (cy >> 16) * (cy >> 16));
        int bx = ballState[ball][0] - candidatePoints[(0 + hit * 2)];
        int by = ballState[ball][1] - candidatePoints[(1 + hit * 2)];
        int total = firstLeg + isqrt((bx >> 16) * (bx >> 16) + (by >> 16) * (by >> 16));
        distance = total * total;
        break;
      }
    }
    if (blocked == 0) {
      bestScore = 65536;
      bestAngle = angle;
      bestBall = ball;
      bestPocket = -1;
      bestDistance = distance;
      bestPocketDist = 0;
    }
  }

  /**
   * Break shot, while breakPending holds. It aims at ball 1 in nine-ball, otherwise at ball 4 or 6
   * depending on breakSide.
   */
  private static void evaluateBreakShot() {
    int ball;

    if ((matchType != 0) && (matchType != 1)) {
      ball = 1;
    } else if (breakSide != 0) {
      ball = 4;
    } else {
      ball = 6;
    }
    int dx = ballState[ball][0] - ballState[0][0];
    int dy = ballState[ball][1] - ballState[0][1];
    int distance = (dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16);
    int score;
    // Score prefers cue positions farther to the outside of the target ball. For slot 4 the score
    // is -dx when the cue is left of or level with it, so a cue 30 units to its left scores -30 <<
    // 16; otherwise 0. Other targets use the mirrored rule.
    if (ball == 4) {
      if (ballState[0][0] <= ballState[ball][0]) {
        score = -dx;
      } else {
        score = 0;
      }
    } else if (ballState[0][0] >= ballState[ball][0]) {
      score = dx;
    } else {
      score = 0;
    }
    int angle = fastAtan2(-(dx >> 8), dy >> 8) & 0x1FF;
    if (score < bestScore) {
      bestScore = score;
      bestAngle = angle;
      bestBall = ball;
      bestPocket = -1;
      bestDistance = distance;
      bestPocketDist = 0;
    }
  }

  /**
   * Searches the shot for the current turn into the best* fields and returns the chosen ball
   * index, or -1. A two-player break uses evaluateBreakShot; otherwise it tries pots into all six
   * pockets for each legal ball, then plain hits, then cushion hits if settings[5] is set, and
   * finally may perturb the angle by the settings' accuracy.
   */
  private static int chooseShot(int[] settings) {
    bestScore = Integer.MAX_VALUE;
    bestBall = -1;
    if ((playerCount != 1) && breakPending) {
      evaluateBreakShot();
    } else {    	
      int group = targetGroup;
      for (int i2 = 1; i2 < 16; i2++) {
        // A ball is legal when it is on the table and either any ball but 255 is allowed (group <
        // 0) or its value equals the target group.
        if ((ballState[i2][21] != 0) && (((group < 0) && (ballState[i2][17] != 255)) || (ballState[i2][17] == group))) {
          // Pockets sit at x = +-100 and y = -200, 0 and 200; the last argument numbers them 0 to
          // 5.
          evaluateShot(settings, i2, -6553600, -13107200, 0);
          evaluateShot(settings, i2, -6553600, 0, 1);
          evaluateShot(settings, i2, -6553600, 13107200, 2);
          evaluateShot(settings, i2, 6553600, -13107200, 3);
          evaluateShot(settings, i2, 6553600, 0, 4);
          evaluateShot(settings, i2, 6553600, 13107200, 5);
        }
      }
      // Plain hits are tried only when no pot was found at all.
      if (bestBall < 0) {
        for (int i2 = 1; i2 < 16; i2++) {
          if ((ballState[i2][21] != 0) && (((group < 0) && (ballState[i2][17] != 255)) || (ballState[i2][17] == group))) {
            evaluatePlainHit(i2);
          }
        }
        }
      if (settings[5] != 0 && bestBall < 0) {
        for (int i2 = 1; i2 < 16; i2++) {
          if ((ballState[i2][21] != 0) && (((group < 0) && (ballState[i2][17] != 255)) || (ballState[i2][17] == group))) {
            evaluateCushionShot(i2);
          }
        }
      }
      int accuracy;
      // 40000 squared units is a cue path of 200 units, the point where the far accuracy applies.
      if (bestDistance > 40000) {
        accuracy = settings[3];
      } else {
        accuracy = settings[2];
      }
      // A roll from 0 to 99 above the accuracy turns the aim by 4 steps of 512 to a random side,
      // about 2.8 degrees; with accuracy 70, about 29 shots in 100 are turned.
      int roll = (random.nextInt() & 0xFFFF) % 100;
      if (roll > accuracy) {
        int error;
        if (roll > accuracy - 10) {
          error = 4;
        } else {
          error = 8;
        }
        if ((random.nextInt() & 0x1) != 0) {
          bestAngle = (bestAngle - error & 0x1FF);
        } else {
          bestAngle = (bestAngle + error & 0x1FF);
        }
      }
      // With nothing found the score is reset and bestDistance set to 200, a fixed value for the
      // power formula.
      if (bestBall < 0) {
        bestScore = 65536;
        bestBall = -1;
        bestPocket = -1;
        bestDistance = 200;
        bestPocketDist = 0;
      }
    }
    return bestBall;
  }

  /**
   * Chooses where the computer places the cue ball. On a break it picks x = +-42 on y = -100 at
   * random; otherwise it tries a grid of free spots, runs chooseShot from each and keeps the spot
   * with the lowest score. The best* fields left behind belong to the last spot tried, so callers
   * rerun chooseShot from the chosen spot.
   */
  private static void chooseCueBallSpot() {
    int bestX;
    int bestY;
    if (breakPending) {
      bestX = (random.nextInt() & 0x1) * 42 * 2 - 42 << 16;
      bestY = -6553600;
    } else {
      int lowest = Integer.MAX_VALUE;
      int columns;
      int rows;
      int baseX;
      int baseY;
      if (placeBehindLine) {
        columns = levelParams[0] + 1;
        rows = levelParams[1];
        baseX = 0;
        bestX = 0;
        // Behind the line the grid centres on the cue's current y, nudged by a raw 1 to 24 in
        // 16.16.
        bestY = baseY = ballState[0][1] + (12 + 12 * (random.nextInt() & 0xF) >> 3);
      } else {
        columns = 4;
        rows = 12;
        baseX = 0;
        bestX = 0;
        baseY = 0;
        bestY = 0;
      }
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col < columns; col++) {
          int x;
          int y;
          if (placeBehindLine) {
            // Columns span x = -76 to 76; with levelParams[0] = 8 they fall every 19 units. Rows
            // are 12 units apart, centred on baseY.
            x = baseX + (152 * col / levelParams[0] - 100 + 24 << 16);
            y = baseY + (12 * row - 12 * (levelParams[1] >> 1) << 16);
          } else {
            // Free placement uses 4 columns at x = -88, -44, 0, 44 and 12 rows from y = -188
            // roughly every 31 units.
            x = baseX + (176 * col / columns - 100 + 12 << 16);
            y = baseY + (376 * row / rows - 200 + 12 << 16);
          }
          if (checkSpotBlocked(0, x, y) == 0) {
            ballState[0][0] = x;
            ballState[0][1] = y;
            // The cue ball is moved to each candidate so chooseShot measures from there; the
            // winner is written back at the end.
            chooseShot(levelParams);
            if (bestScore < lowest) {
              lowest = bestScore;
              bestX = x;
              bestY = y;
            }
          }
        }
      }
    }
    ballState[0][0] = bestX;
    ballState[0][1] = bestY;
  }

  /**
   * Clamps a requested cue position to the allowed area and moves the ball only if the spot is
   * free. In matchType 0 it must lie within 42 units of (0, -100). With placeBehindLine it must stay
   * behind y = -100.
   */
  private static boolean placeCueBall(int x, int y) {
    if (y < -12713984) {
      y = -12713984;
    }
    if (placeBehindLine) {
      if (y > -6553600) {
        y = -6553600;
      }
    } else if (y > 12713984) {
      y = 12713984;
    }
    // In matchType 0 a request outside the circle is pulled onto its edge: (60, -100) is 60 units
    // out, so it becomes (42, -100).
    if (matchType == 0) {
      int dx = x >> 16;
      int dy = (y >> 16) - -100;
      int distanceSquared = dx * dx + dy * dy;
      if (distanceSquared > 1764) {
        int distance = isqrt(distanceSquared);
        // Integer division truncates, so the pulled point may land up to a unit inside the circle.
        x = (dx * 42 / distance << 16);
        y = (dy * 42 / distance << 16) - 6553600;
      }
    } else {
      if (x < -6160384) {
        x = -6160384;
      }
      if (x > 6160384) {
        x = 6160384;
      }
    }
    if (checkSpotBlocked(0, x, y) == 0) {
      ballState[0][0] = x;
      ballState[0][1] = y;
      return true;
    }
    return false;
  }

  /**
   * Returns 1 for the pocket corners (beyond x = +-88 and y = +-188), 2 when another ball's centre
   * is under 12 units away, else 0. The corner test comes first, so 2 is only reported outside
   * those corners.
   */
  private static int checkSpotBlocked(int ball, int x, int y) {
    int result = 0;
    if ((y < -12320768) && ((x < -5767168) || (x > 5767168))) {
      result = 1;
    } else if ((y > 12320768) && ((x < -5767168) || (x > 5767168))) {
      result = 1;
    } else {
      for (int other = 0; other < 16; other++) {
        if ((other != ball) && (ballState[other][21] != 0)) {
          int dx = x - ballState[other][0] >> 10;
          int dy = y - ballState[other][1] >> 10;
          // Coordinates are in 1/64 units, so 589824 is 12 squared times 4096.
          if (dx * dx + dy * dy < 589824) {
            result = 2;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Puts the cue ball on the first free spot of the line y = -100, trying x = 0, 1, -1, 2, -2 and
   * so on up to +-93, then moving 12 units lower and starting again. The final position is written
   * into the shown frame so it is drawn at once.
   */
  private static void resetCueBall() {
    int x = 0;
    int y = -6553600;
    int step = 2;
    while (checkSpotBlocked(0, x, y) != 0) {
      if ((step & 0x1) != 0) {
        x = -(step >> 1 << 16);
      } else {
        x = (step >> 1 << 16);
      }
      if (++step == 188) {
        y -= 786432;
        step = 0;
      }
      // placeCueBall may move the ball while searching, but the spot found by the loop is assigned
      // afterwards regardless.
      placeCueBall(x, y);
    }
    ballState[0][0] = x;
    ballState[0][1] = y;
    ballState[0][2] = 0;
    ballState[0][21] = 1;
    frameBuffer[frameIndex][0] = ((short)(ballState[0][0] + 32768 >> 16));
    frameBuffer[frameIndex][1] = ((short)(ballState[0][1] + 32768 >> 16));
    frameBuffer[frameIndex][2] = ((short)(ballState[0][2] + 32768 >> 16));
    frameBuffer[frameIndex][48] = 0;
  }

  /**
   * Respots slot 5 at its rack position, trying 1, 1, 2, 2 ... units below and above in turn until
   * no ball overlaps, clamped to y = +-194. Only overlap (result 2) keeps the search going.
   */
  private static void placeEightBall() {
    int x = eightBallSpotX;
    int y = eightBallSpotY;
    int step = 0;
    while (checkSpotBlocked(5, x, y) == 2) {
      step++;
      if ((step & 0x1) == 0) {
        y = eightBallSpotY - (step >> 1 << 16);
      } else {
        y = eightBallSpotY + (step >> 1 << 16);
      }
      if (y < -12713984) {
        y = -12713984;
      }
      if (y > 12713984) {
        y = 12713984;
      }
    }
    // Clearing fields 0 to 16 stops the ball and drops any stored motion, while its value, screen
    // data and list link survive.
    for (int i4 = 0; i4 < 17; i4++) {
      ballState[5][i4] = 0;
    }
    ballState[5][0] = x;
    ballState[5][1] = y;
    ballState[5][21] = 1;
    frameBuffer[frameIndex][15] = ((short)(ballState[5][0] + 32768 >> 16));
    frameBuffer[frameIndex][16] = ((short)(ballState[5][1] + 32768 >> 16));
    frameBuffer[frameIndex][17] = ((short)(ballState[5][2] + 32768 >> 16));
    frameBuffer[frameIndex][48] = 0;
  }

  /**
   * Judges the finished shot. 1 means the cue ball hit nothing; 2 a wrong first ball or, outside
   * matchType 0, no pot and no cushion; 3 potting a ball of the other group; 4 the cue ball
   * potted; 5 the game ball potted early or with a foul; 6 the game ball potted legally. Later
   * checks override earlier ones, and 0 means a clean shot.
   */
  private static int evaluateTurnResult() {
    int result = 0;
    int gameBallPotted = 0;
    if (firstHitBall < 0) {
      result = 1;
    } else if ((matchType != 0) && (matchType != 1)) {
      // In matchType 2 the first ball touched must be the lowest number, which is the target.
      if (ballState[firstHitBall][17] != targetGroup) {
        result = 2;
      }
    } else if ((ballOwner[0] >= 0) && (ballState[firstHitBall][17] != targetGroup)) {
      result = 2;
    } else if ((ballOwner[0] < 0) && (ballState[firstHitBall][17] == 255) && (targetGroup != 255)) {
      result = 2;
    }
    if (matchType != 0) {
      if ((result == 0) && (pocketedCount == 0)) {
        int cushionCount = 0;
        for (int ball = 0; ball < 16; ball++) {
          if (ballState[ball][24] != 0) {
            cushionCount++;
          }
        }
        if (cushionCount == 0) {
          result = 2;
        }
      }
      // A declared push-out cancels the results found so far.
      if (pushOut == 1) {
        result = 0;
      }
    }
    for (int i = 0; i < pocketedCount; i++) {
      // Potting the other group only counts once groups are claimed, and never in matchType 2.
      if ((result < 4) && (matchType != 2) && (ballOwner[0] >= 0) && (pocketedBalls[i] < 2) && (pocketedBalls[i] != targetGroup)) {
        result = 3;
      }
      if (pocketedBalls[i] == 254) {
        result = 4;
      }
      if (pocketedBalls[i] == 255) {
        gameBallPotted = 1;
      }
    }
    // The first result after foulNotice is set ignores results 2 and 3; the timer then marks that
    // grace as used.
    if (foulNotice != 0) {
      if ((foulNoticeTimer == 0) && ((result == 2) || (result == 3))) {
        result = 0;
      }
      foulNoticeTimer += 1;
    }
    if (gameBallPotted != 0) {
      // A legal game-ball pot needs a clean shot and either the game ball as target or matchType 2
      // without a push-out.
      if ((result == 0) && ((targetGroup == 255) || ((matchType == 2) && (pushOut == 0)))) {
         result = 6;
      } else {
         result = 5;
      }
    }
    return result;
  }

  /**
   * Decides what happens after the balls stop, in three branches: gameMode 3 counts pots and only
   * reacts to the cue or game ball; challenge levels pass, fail or continue; two-player games
   * check the break, score the visit, call evaluateTurnResult, hand out groups and move to the
   * phase for any foul, game end, choice menu or next turn.
   */
  private static void processTurnEnd() {
    if (gameMode == 3) {
      int scored = 0;
      for (int i = 0; i < pocketedCount; i++) {
        if (((ballOwner[0] >= 0) && (pocketedBalls[i] == targetGroup)) || ((ballOwner[0] < 0) && (pocketedBalls[i] < 254))) {
          scored++;
        }
      }
      // Pots only count while no push-out is in force, except in matchType 0.
      if ((scored != 0) && ((matchType == 0) || ((matchType != 0) && (pushOut == 0)))) {
        shotsThisTurn += 1;
        stats[(2 + currentPlayer)] += 1;
        stats[(6 + currentPlayer)] += scored;
      }
      // Advances past every potted low number; with 1 and 2 gone and 3 on the table,
      // nextBallNumber ends at 3.
      if ((matchType == 2) && (nextBallNumber < 255)) {
        int done;
        do {
          done = 1;
          for (int i = 1; i < 16; i++) {
            if ((ballState[i][17] == nextBallNumber) && (ballState[i][21] == 0)) {
              nextBallNumber += 1;
              done = 0;
            }
          }
        } while ((nextBallNumber < 9) && (done == 0));
        if (nextBallNumber >= 9) {
          nextBallNumber = 255;
        }
      }
      int foul = 0;
      for (int i = 0; i < pocketedCount; i++) {
        if ((foul < 5) && (pocketedBalls[i] == 254)) {
          foul = 4;
        }
        if (pocketedBalls[i] == 255) {
          foul = 5;
        }
      }
      if ((matchType == 2) || (matchType == 1)) {
        if (placeBehindLine) {
          placeBehindLine = false;
        }
        // In matchType 1 and 2, potting the game ball when it is already the target wins (6)
        // rather than ending the game as a foul (5).
        if ((foul == 5) && (targetGroup == 255)) {
          foul = 6;
        }
      }
      if (foul != 0) {
        foulType = foul;
        foulNotice = 0;
        foulNoticeTimer = 0;
        phaseTimer = 50;
        if ((matchType == 2) || (matchType == 1)) {
          firstShot = false;
          pushOut = 0;
        }
        // A potted cue ball here skips the foul message and goes straight to placement.
        if (foul == 4) {
          resetCueBall();
          cameraMode = 0;
          phase = 11;
          phaseTimer = 25;
        } else {
          if ((matchType == 2) && (foul == 5)) {
            phase = 13;
          } else {
            phase = 15;
          }
          phaseTimer = 50;
        }
      } else {
        phase = 0;
      }
    } else if (playerCount == 1) {
      int result = evaluateTurnResult();
      // In challenge levels potting the game ball is allowed, so 6 counts as a clean shot.
      if (result == 6) {
        result = 0;
      }
      if (result != 0) {
        menuMode = 1;
        phaseTimer = 50;
        phase = 22;
      } else {
        int remaining = 0;
        for (int i = 1; i < 16; i++) {
          // Counts balls still needed: everything except the cue ball that belongs to the player's
          // group, or any ball when no group is set, always including the game ball.
          if ((ballState[i][21] != 0) && (ballState[i][17] != 254) && ((ballOwner[currentPlayer] < 0) || (ballState[i][17] == ballOwner[currentPlayer]) || (ballState[i][17] == 255))) {
            remaining++;
          }
        }
        if (remaining == 0) {
          if (shotCount < levelBest[levelIndex]) {
            levelBest[levelIndex] = shotCount;
          }
          winDelay = 30;
          menuMode = 2;
          phase = 23;
        } else if ((shotCount >= levelPar[levelIndex]) && (!unlocked[1])) {
          menuMode = 1;
          phaseTimer = 50;
          phase = 22;
        } else {
          phase = 0;
          shotCount += 1;
        }
      }
    } else {
      int illegalBreak = 0;
      // In matchType 2 the break must strike slot 1 first.
      if ((matchType == 2) && (firstShot) && (firstHitBall != 1)) {
        illegalBreak = 1;
      }
      if (illegalBreak == 0) {
        int scored = 0;
        for (int i = 0; i < pocketedCount; i++) {
          if ((matchType != 0) && (matchType != 1)) {
            if (pocketedBalls[i] < 254) {
              scored++;
            }
          } else if (((ballOwner[0] >= 0) && (pocketedBalls[i] == targetGroup)) || ((ballOwner[0] < 0) && (pocketedBalls[i] < 254))) {
            scored++;
          }
        }
        if (scored != 0) {
          if ((matchType == 0) || (pushOut == 0)) {
            shotsThisTurn += 1;
            stats[(2 + currentPlayer)] += 1;
            stats[(6 + currentPlayer)] += scored;
          }
        } else if (firstShot) {
          int cushionCount = 0;
          for (int i = 1; i < 16; i++) {
            if (ballState[i][24] != 0) {
              cushionCount++;
            }
          }
          if (cushionCount < 4) {
            illegalBreak = 1;
          }
        }
      }
      int result;
      if (illegalBreak != 0) {
        result = 7;
      } else {
        result = evaluateTurnResult();
        if (matchType == 0) {
          firstShot = false;
        }
      }
      if ((matchType == 2) && (nextBallNumber < 255)) {
        int done;
        do {
          done = 1;
          for (int i = 1; i < 16; i++) {
            if ((ballState[i][17] == nextBallNumber) && (ballState[i][21] == 0)) {
              nextBallNumber += 1;
              done = 0;
            }
          }
        } while ((nextBallNumber < 9) && (done == 0));
        if (nextBallNumber >= 9) {
          nextBallNumber = 255;
        }
      }
      if ((matchType != 0) && (result != 4) && (placeBehindLine)) {
        placeBehindLine = false;
      }
      if (result != 0) {
        stats[(8 + currentPlayer)] += 1;
        foulType = result;
        foulNotice = 0;
        foulNoticeTimer = 0;
        phaseTimer = 50;
        if (result == 6) {
          phase = 15;
        } else if (result == 7) {
          phase = 14;
        } else {
          phase = 13;
        }
        if (matchType != 0) {
          firstShot = false;
          pushOut = 0;
        }
      } else {
        phase = 0;
        // Play passes after a potless turn or a push-out, unless foulNotice is set; then the
        // notice is cleared and the same player shoots again.
        if (((matchType != 0) && (pushOut == 1)) || (pocketedCount == 0)) {
          if (foulNotice == 0) {
            if (shotsThisTurn > stats[(10 + currentPlayer)]) {
              stats[(10 + currentPlayer)] = shotsThisTurn;
            }
            shotsThisTurn = 0;
            currentPlayer ^= 1;
          }
          foulNotice = 0;
          foulNoticeTimer = 0;
        } else if (((matchType == 0) && (ballOwner[0] < 0)) || ((matchType == 1) && (ballOwner[0] < 0) && (!firstShot))) {
          int groupsPotted = 0;
          for (int i = 0; i < pocketedCount; i++) {
            if (pocketedBalls[i] == 0) {
              groupsPotted |= 1;
            }
            if (pocketedBalls[i] == 1) {
              groupsPotted |= 2;
            }
          }
          // Groups are claimed on the first pot: groupsPotted bit 0 means group 0 was potted, bit 1
          // means group 1. When both were potted, the computer picks at random and a human gets the
          // choice menu.
          if ((groupsPotted == 1) || (groupsPotted == 2)) {
            ballOwner[currentPlayer] = (groupsPotted - 1);
            ballOwner[(currentPlayer ^ 0x1)] = (groupsPotted - 1 ^ 0x1);
          } else if (groupsPotted == 3) {
            if ((gameMode == 0) && (currentPlayer == 1)) {
              int group = random.nextInt() >> 7 & 0x1;
              for (int i = 0; i < pocketedCount; i++) {
                if (pocketedBalls[i] < 2) {
                  // When both groups fell, stats first counted every one of them; this keeps only
                  // the balls of the group drawn at random. One ball of each gives 2 - 2 + 1 = 1.
                  stats[(6 + currentPlayer)] -= 1;
                }
                if (pocketedBalls[i] == group) {
                  stats[(6 + currentPlayer)] += 1;
                }
              }
              ballOwner[currentPlayer] = group;
              ballOwner[(currentPlayer ^ 0x1)] = (group ^ 0x1);
              phase = 0;
            } else {
              menuCursor = 0;
              phase = 27;
              cameraMode = 0;
            }
          }
        }
        if (matchType == 2) {
          if (firstShot) {
            // After a matchType 2 break the player to shoot may choose a push-out in phase 29; the
            // computer never does.
            if ((gameMode != 0) || (currentPlayer != 1)) {
              menuCursor = 0;
              phase = 29;
              cameraMode = 0;
            }
          } else if (pushOut == 1) {
            // After a push-out the computer takes the table only if it finds a shot, otherwise it
            // passes back through phase 31.
            if ((gameMode == 0) && (currentPlayer == 1)) {
              targetGroup = nextBallNumber;
              chooseShot(levelParams);
              if (bestBall < 0) {
                phaseTimer = 50;
                lastPlayer = currentPlayer;
                currentPlayer ^= 1;
                menuCursor = 0;
                phase = 31;
              }
            } else {
              menuCursor = 0;
              phase = 30;
              cameraMode = 0;
            }
          }
        }
        if (matchType != 0) {
          firstShot = false;
          pushOut = 0;
        }
      }
    }
  }

  /**
   * Advances the shot in whole frames of four substeps with swept collision handling, writing each
   * frame into frameBuffer and the recording. Right after firing (recordIndex -1) it runs up to 21
   * frames in one call, otherwise one, and it stops early once nothing moves.
   */
  private static void simulatePhysics() {
    // The first call after a shot writes a keyframe of absolute whole-unit positions; the end
    // marker after it is not counted in recordLength, so the next frame overwrites it.
    if (recordLength == 0) {
      int pos = 0;
      for (int ball = 0; ball < 16; ball++) {
        int[] ballStatus = ballState[ball];
        lastPositions[(ball << 1) + 0] = (ballStatus[0] >> 16);
        lastPositions[(ball << 1) + 1] = (ballStatus[1] >> 16);
        if (ballStatus[21] != 0) {
          recording[(0 + pos)] = ((short)(ballStatus[0] >> 16));
        } else {
          recording[(0 + pos)] = -32640;
        }
        recording[(1 + pos)] = ((short)(ballStatus[1] >> 16));
        pos += 2;
        if (ball == 0) {
          recording[pos] = ((short)(ballStatus[2] >> 16));
          pos++;
        }
      }
      recording[pos] = ((short)cameraMode);
      pos++;
      recordLength = pos;
      recording[(recordLength + 0)] = -32639;
    }
    int frames;
    // Running 21 frames up front leaves the physics about 20 slots ahead of frameIndex in the
    // 24-slot ring, so the display trails the simulation by that much.
    if (recordIndex < 0) {
      frames = 20;
    } else {
      frames = 0;
    }
    for (; frames >= 0; frames--) {
      recordIndex += 1;
      if (recordIndex == 24) {
        recordIndex = 0;
      }
      frameBuffer[recordIndex][48] = 0;
      for (int step = 3; step >= 0; step--) {
        int timeLeft = 65536;
        if (timeLeft > 256) {
          for (int ball = 0; ball < 16; ball++) {
            int[] ballStatus = ballState[ball];
            if (ballStatus[21] != 0) {
              // Each substep moves a ball by a quarter of its per-frame velocity: (v >> 8) * 256
              // >> 2 is v / 4.
              ballStatus[6] = ((ballStatus[3] >> 8) * (timeLeft >> 8) >> 2);
              ballStatus[7] = ((ballStatus[4] >> 8) * (timeLeft >> 8) >> 2);
              ballStatus[8] = ((ballStatus[5] >> 8) * (timeLeft >> 8) >> 2);
              // Start positions are saved for every ball on the table, moving or not, so the
              // rewind below can work out how far each one travelled.
              ballStatus[11] = ballStatus[0];
              ballStatus[12] = ballStatus[1];
              ballStatus[13] = ballStatus[2];
              if (ballStatus[22] != 0) {
                ballStatus[0] += ballStatus[6];
                ballStatus[1] += ballStatus[7];
                ballStatus[2] += ballStatus[8];
                // A cue ball falling through the cloth is put back on it with its vertical speed
                // dropped.
                if (ballStatus[2] < 0) {
                  ballStatus[2] = 0;
                  ballStatus[5] = 0;
                  ballStatus[8] = (ballStatus[2] - ballStatus[13]);
                }
                // Nearing a pocket region switches the camera ahead of time: corner views beyond y
                // = +-164 and middle views within y = +-27 past x = +-82. Since physics runs about
                // 20 frames ahead, the camera is already there when the pot is shown.
                if ((ballStatus[0] < -4194304) || (ballStatus[0] > 4194304)) {
                  int side;
                  if (ballStatus[0] > 0) {
                    side = 12;
                  } else {
                    side = 9;
                  }
                  if (ballStatus[1] < -10747904) {
                    cameraMode = (side + 2);
                    cameraCooldown = 34;
                  } else if (ballStatus[1] > 10747904) {
                    cameraMode = (side + 0);
                    cameraCooldown = 34;
                  } else if (((ballStatus[0] < -5373952) || (ballStatus[0] > 5373952)) && (ballStatus[1] > -1769472) && (ballStatus[1] < 1769472)) {
                    cameraMode = (side + 1);
                    cameraCooldown = 34;
                  }
                }
                // A ball below 12 units of height past x = +-88 drops into a corner pocket beyond
                // y = +-188, or into a middle pocket past x = +-94 within y = +-9. It is taken off
                // the table and its value appended to pocketedBalls.
                if ((ballStatus[2] < 786432) && ((ballStatus[0] < -5767168) || (ballStatus[0] > 5767168))) {
                  int side;
                  if (ballStatus[0] > 5767168) {
                    side = 12;
                  } else {
                    side = 9;
                  }
                  if (ballStatus[1] < -12320768) {
                    frameBuffer[recordIndex][48] = 1;
                    pocketedBalls[pocketedCount] = ballStatus[17];
                    pocketedCount++;
                    ballStatus[21] = 0;
                    cameraMode = (side + 2);
                    cameraCooldown = 34;
                    // Any pot clears breakPending.
                    breakPending = false;
                  } else if (ballStatus[1] > 12320768) {
                    frameBuffer[recordIndex][48] = 1;
                    pocketedBalls[pocketedCount] = ballStatus[17];
                    pocketedCount++;
                    ballStatus[21] = 0;
                    cameraMode = (side + 0);
                    cameraCooldown = 34;
                    breakPending = false;
                  } else if (((ballStatus[0] < -6160384) || (ballStatus[0] > 6160384)) && (ballStatus[1] > -589824) && (ballStatus[1] < 589824)) {
                    frameBuffer[recordIndex][48] = 1;
                    pocketedBalls[pocketedCount] = (ballStatus[17]);
                    pocketedCount++;
                    ballStatus[21] = 0;
                    cameraMode = (side + 1);
                    cameraCooldown = 34;
                    breakPending = false;
                  }
                }
              }
            }
          }
          int hitType = -1;
          int hitBall = 0;
          int hitOther = 0;
          int found;
          // find the earliest cushion or ball contact, rewind all balls to it, repeat until none is left
          do {
            found = 0;
            int bestTime = -1;
            int bestType = -1;
            int bestFirst = 0;
            int bestSecond = 0;
            for (int ball = 0; ball < 16; ball++) {
              int[] ballStatus = ballState[ball];
              if (ballStatus[21] != 0) {
                if (ballStatus[22] != 0) {
                  if (ballStatus[0] < -6160384) {
                    int steps;
                    // Counts 1/2048 fractions of this substep's displacement needed to bring the
                    // ball back inside the cushion line; time scales that count so 65536 is a
                    // whole substep. A larger time means an earlier contact, so the largest is
                    // kept.
                    for (steps = (ballStatus[0] - -6160384 << 11) / ballStatus[6]; ballStatus[0] - (ballStatus[6] * steps >> 11) < -6160384; steps++) {
                    }
                    int time = steps << 5;
                    if (time > 65536) {
                      time = 65536;
                    }
                    if (time > bestTime) {
                      bestTime = time;
                      bestFirst = ball;
                      bestType = 0;
                    }
                  }
                  if (ballStatus[0] > 6160384) {
                    int steps;
                    for (steps = (ballStatus[0] - 6160384 << 11) / ballStatus[6]; ballStatus[0] - (ballStatus[6] * steps >> 11) > 6160384; steps++) {
                    }
                    int time = steps << 5;
                    if (time > 65536) {
                      time = 65536;
                    }
                    if (time > bestTime) {
                      bestTime = time;
                      bestFirst = ball;
                      bestType = 1;
                    }
                  }
                  if (ballStatus[1] < -12713984) {
                    int steps;
                    for (steps = (ballStatus[1] - -12713984 << 11) / ballStatus[7]; ballStatus[1] - (ballStatus[7] * steps >> 11) < -12713984; steps++) {
                    }
                    int time = steps << 5;
                    if (time > 65536) {
                      time = 65536;
                    }
                    if (time > bestTime) {
                      bestTime = time;
                      bestFirst = ball;
                      bestType = 2;
                    }
                  }
                  if (ballStatus[1] > 12713984) {
                    int steps;
                    for (steps = (ballStatus[1] - 12713984 << 11) / ballStatus[7]; ballStatus[1] - (ballStatus[7] * steps >> 11) > 12713984; steps++) {
                    }
                    int time = steps << 5;
                    if (time > 65536) {
                      time = 65536;
                    }
                    if (time > bestTime) {
                      bestTime = time;
                      bestFirst = ball;
                      bestType = 3;
                    }
                  }
                }
                // Pairs are tested once, with at least one of the two moving; the y prefilter
                // skips balls more than 12 units apart in y.
                for (int other = ball + 1; other < 16; other++) {
                  if ((ballStatus[22] + ballState[other][22] != 0) && (ballState[other][21] != 0)) {
                    int dy = ballStatus[1] - ballState[other][1] >> 10;
                    if ((dy < 768) && (dy > -768)) {
                      // Only pairs with the cue ball include height, since only it can leave the
                      // cloth.
                      if (ball == 0) {
                        int dx = ballStatus[0] - ballState[other][0] >> 10;
                        int dz = ballStatus[2] - ballState[other][2] >> 10;
                        if (dx * dx + dy * dy + dz * dz < 589824) {
                          // Ball 0 is always the lower index, so the cue ball's first contact is
                          // always recorded here; the later branch never sets firstHitBall.
                          if ((ball == 0) && (firstHitBall < 0)) {
                            firstHitBall = other;
                          }
                          // Binary search over the rewind fraction mid, 0 to 2048, for the instant
                          // the centres were exactly 12 units apart: still overlapping means
                          // rewind more, so lo moves up. hi ends as the smallest rewind found to
                          // separate them.
                          int lo = 0;
                          int prev = 0;
                          int hi = 2048;
                          int mid = 2048;
                          while (mid != prev) {
                            prev = mid;
                            mid = lo + (hi - lo >> 1);
                            int ex = ballStatus[0] - (ballStatus[6] * mid >> 11) - (ballState[other][0] - (ballState[other][6] * mid >> 11)) >> 10;
                            int ey = ballStatus[1] - (ballStatus[7] * mid >> 11) - (ballState[other][1] - (ballState[other][7] * mid >> 11)) >> 10;
                            int ez = ballStatus[2] - (ballStatus[8] * mid >> 11) - (ballState[other][2] - (ballState[other][8] * mid >> 11)) >> 10;
                            if (ex * ex + ey * ey + ez * ez < 589824) {
                              lo = mid;
                            } else {
                              hi = mid;
                            }
                          }
                          int time = hi << 5;
                          if (time > bestTime) {
                            bestTime = time;
                            bestFirst = ball;
                            bestType = 4;
                            bestSecond = other;
                          }
                        }
                      } else {
                        int dx = ballStatus[0] - ballState[other][0] >> 10;
                        if (dx * dx + dy * dy < 589824) {
                          if ((ball == 0) && (firstHitBall < 0)) {
                            firstHitBall = ballState[other][17];
                          }
                          int lo = 0;
                          int prev = 0;
                          int hi = 2048;
                          int mid = 2048;
                          while (mid != prev) {
                            prev = mid;
                            mid = lo + (hi - lo >> 1);
                            int ex = ballStatus[0] - (ballStatus[6] * mid >> 11) - (ballState[other][0] - (ballState[other][6] * mid >> 11)) >> 10;
                            int ey = ballStatus[1] - (ballStatus[7] * mid >> 11) - (ballState[other][1] - (ballState[other][7] * mid >> 11)) >> 10;
                            if (ex * ex + ey * ey < 589824) {
                              lo = mid;
                            } else {
                              hi = mid;
                            }
                          }
                          int time = hi << 5;
                          if (time > bestTime) {
                            bestTime = time;
                            bestFirst = ball;
                            bestType = 4;
                            bestSecond = other;
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            if (bestType != -1) {
              for (int ball = 0; ball < 16; ball++) {
                int[] ballStatus = ballState[ball];
                if (ballStatus[21] != 0) {
                  // Every ball on the table is moved back by the same fraction, so the table sits
                  // at the instant of that contact; fields 6 to 8 become what each ball had moved
                  // by then, and the search repeats in case an earlier contact shows up.
                  ballStatus[0] -= (ballStatus[6] * (bestTime >> 5) >> 11);
                  ballStatus[1] -= (ballStatus[7] * (bestTime >> 5) >> 11);
                  ballStatus[2] -= (ballStatus[8] * (bestTime >> 5) >> 11);
                  ballStatus[6] = (ballStatus[0] - ballStatus[11]);
                  ballStatus[7] = (ballStatus[1] - ballStatus[12]);
                  ballStatus[8] = (ballStatus[2] - ballStatus[13]);
                }
              }
              hitBall = bestFirst;
              hitType = bestType;
              hitOther = bestSecond;
              found = 1;
            }
          } while (found == 1);
          // Only the contact from the last search pass, the earliest one, is resolved, and the
          // remainder of the substep is not replayed; the next substep continues from the contact
          // with the new velocities.
          if (hitType != -1) {
            // A ball more than 12 units up when it reaches a cushion leaves the table and is
            // treated as potted instead of bouncing.
            if ((hitType >= 0) && (hitType < 4) && (ballState[hitBall][2] > 786432)) {
              frameBuffer[recordIndex][48] = 1;
              pocketedBalls[pocketedCount] = ballState[hitBall][17];
              pocketedCount += 1;
              ballState[hitBall][21] = 0;
              breakPending = false;
              hitType = -1;
            }
            switch (hitType) {
            case 0: 
              // The cushion mark counts on the opening shot, and on later shots only after the cue
              // ball has touched a ball.
              if ((firstShot) || ((!firstShot) && (firstHitBall >= 0))) {
                ballState[hitBall][24] = 1;
              }
              // Reverses the speed across the cushion and scales both components by 54/64: 64000
              // across becomes -54000.
              ballState[hitBall][3] = (-ballState[hitBall][3]);
              ballState[hitBall][3] = (ballState[hitBall][3] * 54 >> 6);
              ballState[hitBall][4] = (ballState[hitBall][4] * 54 >> 6);
              break;
            case 1: 
              if ((firstShot) || ((!firstShot) && (firstHitBall >= 0))) {
                ballState[hitBall][24] = 1;
              }
              ballState[hitBall][3] = (-ballState[hitBall][3]);
              ballState[hitBall][3] = (ballState[hitBall][3] * 54 >> 6);
              ballState[hitBall][4] = (ballState[hitBall][4] * 54 >> 6);
              break;
            case 2: 
              if ((firstShot) || ((!firstShot) && (firstHitBall >= 0))) {
                ballState[hitBall][24] = 1;
              }
              ballState[hitBall][4] = (-ballState[hitBall][4]);
              ballState[hitBall][3] = (ballState[hitBall][3] * 54 >> 6);
              ballState[hitBall][4] = (ballState[hitBall][4] * 54 >> 6);
              break;
            case 3: 
              if ((firstShot) || ((!firstShot) && (firstHitBall >= 0))) {
                ballState[hitBall][24] = 1;
              }
              ballState[hitBall][4] = (-ballState[hitBall][4]);
              ballState[hitBall][3] = (ballState[hitBall][3] * 54 >> 6);
              ballState[hitBall][4] = (ballState[hitBall][4] * 54 >> 6);
              break;
            case 4: {
              // Centres are about 12 units apart at contact, so dividing the offset by 12 gives
              // roughly a unit normal in 16.16.
              int normalX = (ballState[hitBall][0] - ballState[hitOther][0]) / 12;
              int normalY = (ballState[hitBall][1] - ballState[hitOther][1]) / 12;
              int normalZ = (ballState[hitBall][2] - ballState[hitOther][2]) / 12;
              int relativeX = ballState[hitBall][3] - ballState[hitOther][3];
              int relativeY = ballState[hitBall][4] - ballState[hitOther][4];
              int relativeZ = ballState[hitBall][5] - ballState[hitOther][5];
              // A hard enough cue contact during a break clears breakPending.
              if (breakPending && ((relativeX >> 8) * (relativeX >> 8) + (relativeY >> 8) * (relativeY >> 8) + (relativeZ >> 8) * (relativeZ >> 8) >> 16) >= 128) {
                breakPending = false;
              }
              // impulse is the relative velocity along the normal; it is moved in full from one
              // ball to the other in x and y, the exchange for equal masses. The vertical part is
              // left alone, and both balls are marked moving.
              int impulse = (normalX >> 4) * (relativeX >> 4) + (normalY >> 4) * (relativeY >> 4) + (normalZ >> 4) * (relativeZ >> 4) >> 8;
              ballState[hitOther][3] += (normalX >> 4) * (impulse >> 4) >> 8;
              ballState[hitOther][4] += (normalY >> 4) * (impulse >> 4) >> 8;
              ballState[hitBall][3] -= (normalX >> 4) * (impulse >> 4) >> 8;
              ballState[hitBall][4] -= (normalY >> 4) * (impulse >> 4) >> 8;
              ballState[hitBall][22] = 1;
              ballState[hitOther][22] = 1;
              break;
            }
            default:
              break;
            }
          
            // After the cue ball's first contact, the stored spin is added once along the shot
            // direction (field 14) and across it (field 15), scaled by 1/64, and then cleared.
            if ((hitBall == 0) && ((ballState[hitBall][14] != 0) || (ballState[hitBall][15] != 0))) {
              ballState[hitBall][3] += (ballState[hitBall][9] * ballState[hitBall][14] + ballState[hitBall][10] * ballState[hitBall][15] >> 6);
              ballState[hitBall][4] += (ballState[hitBall][10] * ballState[hitBall][14] - ballState[hitBall][9] * ballState[hitBall][15] >> 6);
              ballState[hitBall][14] = 0;
              ballState[hitBall][15] = 0;
            }
          }
        }
      }
      
      int recordOn = 1;
      // Appending stops when fewer than about 17 entries remain; frames beyond that are still
      // simulated and shown, just not recorded.
      if (recordLength + 15 + 2 >= 2800) {
        recordOn = 0;
      }
      physicsActive = 0;
      for (int ball = 0; ball < 16; ball++) {
        int[] ballStatus = ballState[ball];
        int dx;
        int dy;
        if (recordOn != 0) {
          if (ballStatus[21] != 0) {
            dx = (ballStatus[0] >> 16) - lastPositions[(0 + ball * 2)];
            dy = (ballStatus[1] >> 16) - lastPositions[(1 + ball * 2)];
            // Deltas are whole-unit steps packed as signed bytes, dy high and dx low, so replay
            // matches only while a ball moves less than 128 units per frame.
            recording[(recordLength + 0)] = ((short)((dy & 0xFF) << 8 | (dx & 0xFF) << 0));
          } else {
            recording[(recordLength + 0)] = -32640;
          }
          recordLength++;
          if (ball == 0) {
            recording[(recordLength + 0)] = ((short)(ballStatus[2] >> 16));
            recordLength++;
          }
        }
        lastPositions[(0 + ball * 2)] = (ballStatus[0] >> 16);
        lastPositions[(1 + ball * 2)] = (ballStatus[1] >> 16);
        if (ballStatus[21] != 0) {
          frameBuffer[recordIndex][(0 + ball * 3)] = ((short)(ballStatus[0] + 32768 >> 16));
          frameBuffer[recordIndex][(1 + ball * 3)] = ((short)(ballStatus[1] + 32768 >> 16));
          frameBuffer[recordIndex][(2 + ball * 3)] = ((short)(ballStatus[2] + 32768 >> 16));
          if (ballStatus[22] != 0) {
            if (ball == 0) {
              // Swerve spin bends the cue ball's path each frame and decays by 125/128.
              dx = ballStatus[3] * ballStatus[16] >> 12;
              dy = ballStatus[4] * ballStatus[16] >> 12;
              ballStatus[3] = (ballStatus[3] - dx + dy);
              ballStatus[4] = (ballStatus[4] - dy - dx);
              ballStatus[16] = (ballStatus[16] * 125 >> 7);
            }
            // Rolling friction keeps 125/128 of the speed each frame, about 2.3 percent lost.
            ballStatus[3] = (ballStatus[3] * 125 >> 7);
            ballStatus[4] = (ballStatus[4] * 125 >> 7);
            // Any ball above the cloth falls by 4.5 units per frame squared.
            if (ballStatus[2] != 0) {
              ballStatus[5] -= 294912;
            }
            dx = ballStatus[3];
            dy = ballStatus[4];
            if (dx < 0)
            {
              dx = -dx;
            }
            if (dy < 0)
            {
              dy = -dy;
            }
            // A ball on the cloth slower than 1 unit per frame on both axes is stopped; any faster
            // ball keeps the shot running.
            if ((dx < 65536) && (dy < 65536) && (ballStatus[2] == 0)) {
              ballStatus[3] = 0;
              ballStatus[4] = 0;
              ballStatus[22] = 0;
            } else {
              physicsActive = 1;
            }
          }
        } else {
          frameBuffer[recordIndex][(0 + ball * 3)] = -32768;
        }
      }
      if (recordOn != 0) {
        // The camera mode is recorded each frame, then an end marker that the next frame
        // overwrites.
        recording[(recordLength + 0)] = ((short)cameraMode);
        recordLength++;
        recording[(recordLength + 0)] = -32639;
      }
      // Unused stored spin fades by 2 per frame toward zero, so spin weakens the longer the first
      // contact takes.
      if (ballState[0][14] > 0) {
        ballState[0][14] -= 2;
        if (ballState[0][14] < 0) {
          ballState[0][14] = 0;
        }
      } else if (ballState[0][14] < 0) {
        ballState[0][14] += 2;
        if (ballState[0][14] > 0) {
          ballState[0][14] = 0;
        }
      }
      if (ballState[0][15] > 0) {
        ballState[0][15] -= 2;
        if (ballState[0][15] < 0) {
          ballState[0][15] = 0;
        }
      } else if (ballState[0][15] < 0) {
        ballState[0][15] += 2;
        if (ballState[0][15] > 0) {
          ballState[0][15] = 0;
        }
      }
      if (physicsActive == 0) {
        break;
      }
    }
  }

  /**
   * During a shot, once any pocket camera's cooldown runs out, it follows the shown cue ball with
   * view 7 or 8 depending on which half it is in, holding for 10 frames. Loading a new preset
   * marks the table for redrawing, and views 1 to 4 then track the cue ball with the aim as yaw.
   */
  private static void updateCameraState() {
    if ((phase == 12) || (phase == 32) || (phase == 33)) {
      if (phase == 12) {
        if (cameraCooldown > 0) {
          cameraCooldown -= 1;
        } else if (physicsActive == 1) {
          // Uses the shown frame, not the simulated one, so the camera matches what is on screen.
          if (frameBuffer[frameIndex][1] < 0) {
            cameraMode = 7;
            cameraCooldown = 10;
          } else {
            cameraMode = 8;
            cameraCooldown = 10;
          }
        }
      }
    }
    if (cameraMode != lastCameraMode) {
      camPitch = cameraPresets[cameraMode][0];
      camYaw = cameraPresets[cameraMode][1];
      camTargetX = cameraPresets[cameraMode][2];
      camTargetY = cameraPresets[cameraMode][3];
      camDistance = cameraPresets[cameraMode][4];
      camYaw &= 0x1FF;
      redraw = true;
      lastCameraMode = cameraMode;
    }
    if ((cameraMode >= 1) && (cameraMode <= 4)) {
      camTargetX = ballState[0][0] >> 16;
      camTargetY = ballState[0][1] >> 16;
      camYaw = aimAngle;
    }
  }

  /**
   * While aiming in a 3D view the table is rendered straight to the screen each frame, since the
   * camera turns with the aim, and redraw is set so the cached image is refreshed afterwards.
   * Otherwise the cached image is redrawn only when redraw is set.
   */
  private static void drawPlayfield(Graphics g) {
    if ((cameraMode != 0) && (phase == 3)) {
      renderScene(DirectUtils.getDirectGraphics(g), camPitch, camYaw, camTargetX, camTargetY, camDistance);
      DirectUtils.getDirectGraphics(g);


      redraw = true;
    } else {
      if (redraw) {
        redraw = false;
        renderScene(DirectUtils.getDirectGraphics(offscreenGraphics), camPitch, camYaw, camTargetX, camTargetY, camDistance);
      }
      g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * In the top view draws a 130-pixel aim line from the edge of the cue ball's sprite, thickened
   * to about 2 pixels; in 3D views draws a fixed cue shape up the centre of the screen.
   */
  private static void drawAimGuide(Graphics gg, int angle) {
    gg.setClip(0, 0, 208, 208);
    DirectUtils.getDirectGraphics(gg);
    if (cameraMode == 0) {
      int ballSize = ballState[0][20];
      int centerX = ballState[0][18] + (ballSize >> 1);
      int centerY = ballState[0][19] + (ballSize >> 1);

      int startX = centerX + (sinTable[angle] * ballSize >> 16);

      int startY = centerY + (sinTable[(angle + 128 & 0x1FF)] * ballSize >> 16);

      int endX = startX + (sinTable[angle] * 130 >> 16);

      int endY = startY + (sinTable[(angle + 128 & 0x1FF)] * 130 >> 16);

      gg.setColor(10057506);
      gg.drawLine(startX, startY, endX, endY);
      gg.drawLine(startX + 1, startY, endX + 1, endY);
      gg.drawLine(startX, startY + 1, endX + 1, endY + 1);
    } else {
      gg.setColor(11501136);
      gg.fillRect(104, 105, 3, 104);
      gg.fillRect(104, 146, 4, 63);
      gg.fillRect(104, 174, 5, 35);
      gg.setColor(10053188);
      gg.fillRect(103, 105, 1, 104);
      gg.fillRect(102, 146, 1, 63);
      gg.fillRect(101, 174, 2, 35);
      gg.setColor(12303257);
      gg.fillRect(103, 105, 4, 6);
    }
  }

  /**
   * Builds menuItems for phase 16. Codes: 0 resume or leave, 1 options in phase 25, 2 new match, 3
   * level list, 4 replay, 5 quit prompt, 6 retry level, 7 leave like 0. The replay item is offered
   * only when a shot has been recorded.
   */
  private static void prepareMenu() {
    menuCursor = 0;
    if (menuMode != 0) {
      if (gameMode == 0) {
        menuItems[0] = 0;
      } else {
        menuItems[0] = 7;
      }
      if (playerCount == 1) {
        int i3 = 1;
        // Retry is offered only after a lost challenge level.
        if (menuMode == 1) {
          menuItems[i3] = 6;
          i3++;
        }
        menuItems[i3] = 4;
        menuItemCount = (i3 + 1);
      } else {
        menuItems[1] = 4;
        menuItems[2] = 1;
        menuItemCount = 3;
      }
    } else {
      menuItems[0] = 0;
      if (playerCount == 1) {
        menuItems[1] = 2;
        menuItems[2] = 3;
        int i4 = 3;
        if ((recording[0] & 0xFFFF) != 32897) {
          menuItems[i4] = 4;
          i4++;
        }
        menuItems[i4] = 5;
        menuItemCount = (i4 + 1);
      } else {
        menuItems[1] = 1;
        int i4 = 2;
        if ((recording[0] & 0xFFFF) != 32897) {
          menuItems[i4] = 4;
          i4++;
        }
        if (gameMode == 1) {
          menuItems[i4] = 2;
          i4++;
        }
        menuItems[i4] = 5;
        menuItemCount = (i4 + 1);
      }
    }
  }

  private static void updateState() {
    // One frame of the phase state machine; key bits are cleared wherever a press is taken.
    switch (phase) {
    case 0:
      keyState = 0;
      cameraMode = savedCameraMode;
      // Turn start: in gameMode 1 a change of player waits 25 frames while the banner shows.
      if ((gameMode == 1) && (currentPlayer != lastPlayer)) {
        phaseTimer = 25;
      } else {
        phaseTimer = 0;
      }
      phase = 1;
      break;
    case 1:
      cameraMode = savedCameraMode;
      phaseTimer--;
      if (phaseTimer < 0) {
        // A foul with the cue ball in hand goes to placement first: only foul 4 in matchType 0,
        // results 1 to 4 in the others.
        if (matchType == 0) {
          if (foulType == 4) {
            phase = 11;
            phaseTimer = 25;
            break;
          }
          phase = 2;
          break;
        }
        if ((foulType > 0) && (foulType < 5)) {
          phase = 11;
          phaseTimer = 25;
          break;
        }
        phase = 2;
      }
      break;
    case 2:
      cameraMode = savedCameraMode;
      foulType = 0;
      shotPower = 0;
      if (stats[0] > 0) {
        // Potting percentage per player, for example 3 potting shots in 4 gives 75.
        stats[4] = stats[2] * 100 / stats[0];
      } else {
        stats[4] = 0;
      }
      if (stats[1] > 0) {
        stats[5] = stats[3] * 100 / stats[1];
      } else {
        stats[5] = 0;
      }
      if ((matchType != 0) && (matchType != 1)) {
        targetGroup = nextBallNumber;
      } else {
        int remaining = 0;
        targetGroup = ballOwner[currentPlayer];
        for (int i = 1; i < 16; i++) {
          if ((ballState[i][21] != 0) && (((targetGroup < 0) && (ballState[i][17] != 255)) || (ballState[i][17] == targetGroup))) {
            remaining++;
          }
        }
        // With the player's group cleared, the game ball becomes the target.
        if (remaining == 0) {
          targetGroup = 255;
        }
      }
      lastPlayer = currentPlayer;
      if ((gameMode == 0) && (currentPlayer == 1)) {
        // The computer waits levelParams[8] frames before choosing its shot.
        phaseTimer = levelParams[8];
        phase = 7;
        lastCameraMode = -1;
        break;
      }
      // Starts the aim at the table centre, using the same (-dx, dy) convention as the rest of the
      // code.
      aimAngle = fastAtan2(ballState[0][0] >> 8, -(ballState[0][1] >> 8)) & 0x1FF;
      if (gameMode == 0) {
        if ((hud.hudFlags & 4) == 0) {
          // In gameMode 0, unless hud flag 4 is set, a hint is searched with aiSettings; if one
          // exists its path is traced and shown in phase 33 first.
          if (chooseShot(aiSettings) >= 0) {
            tracePath(bestAngle, isqrt(bestDistance) - 6);
            if (ballState[0][1] < 0) {
              cameraMode = 5;
            } else {
              cameraMode = 6;
            }
            phase = 33;
            break;
          }
          phase = 3;
          break;
        }
      }
      phase = 3;
      break;
    case 3:
      cameraMode = savedCameraMode;
      if ((keyState & 2) != 0) {
        keyHoldFrames++;
        // Rotation acts on the first held frame and each frame after the third, and the step grows
        // with the hold: after 10 frames keyHoldSpeed is 8, so a 3D view turns 6 steps per frame
        // against 4 in the top view.
        if ((keyHoldFrames > 3) || (keyHoldFrames == 1)) {
          keyHoldSpeed++;
          if (keyHoldSpeed > 16) {
            keyHoldSpeed = 16;
          }
          if (cameraMode == 0) {
            aimAngle += (keyHoldSpeed / 8 + 1) * 2;
          } else {
            aimAngle += (keyHoldSpeed / 4 + 1) * 2;
          }
          aimAngle &= 0x1FF;
        }
      } else if ((keyState & 1) != 0) {
        keyHoldFrames++;
        if ((keyHoldFrames > 3) || (keyHoldFrames == 1)) {
          keyHoldSpeed++;
          if (keyHoldSpeed > 16) {
            keyHoldSpeed = 16;
          }
          if (cameraMode == 0) {
            aimAngle -= (keyHoldSpeed / 8 + 1) * 2;
          } else {
            aimAngle -= (keyHoldSpeed / 4 + 1) * 2;
          }
          aimAngle &= 0x1FF;
        }
      } else {
        keyHoldSpeed = 0;
        keyHoldFrames = 0;
      }
      // Bits 4 and 8 step between views 0 and 2 and remember the choice.
      if ((keyState & 4) != 0) {
        cameraMode--;
        if (cameraMode < 0) {
          cameraMode = 0;
        }
        savedCameraMode = cameraMode;
        keyState = 0;
      }
      if ((keyState & 8) != 0) {
        cameraMode++;
        if (cameraMode > 2) {
          cameraMode = 2;
        }
        savedCameraMode = cameraMode;
        keyState = 0;
      }
      if ((keyState & 0x50) != 0) {
        edgeHoldFrames = 0;
        phase = 4;
        keyState = 0;
      }
      if ((keyState & 0x20) != 0) {
        resumePhase = phase;
        prepareMenu();
        phase = 16;
        keyState = 0;
      }
      break;
    case 4:
      // While swerve is set, left and right choose its sign and bit 8 cancels it; while jump is
      // set, bit 4 cancels it.
      if (swerveSpin != 0) {
        if (((keyState & 1) != 0) && (swerveSpin < 0)) {
          swerveSpin = -swerveSpin;
        }
        if (((keyState & 2) != 0) && (swerveSpin > 0)) {
          swerveSpin = -swerveSpin;
        }
        if ((keyState & 8) != 0) {
          swerveSpin = 0;
          edgeHoldFrames = 0;
        }
      } else if (jumpSpin != 0) {
        if ((keyState & 4) != 0) {
          jumpSpin = 0;
          edgeHoldFrames = 0;
        }
      } else {
        int atLimit = 0;
        if ((keyState & 1) != 0) {
          spinXAccum--;
          spinX = spinXAccum / 1;
          // The dot stays inside radius 8: with spinY = 6 the sideways limit is isqrt(28) = 5.
          int limit = -isqrt(64 - spinY * spinY);
          if (spinX < limit) {
            spinX = limit;
            spinXAccum = limit * 1;
          }
        }
        if ((keyState & 2) != 0) {
          spinXAccum++;
          spinX = spinXAccum / 1;
          int limit = isqrt(64 - spinY * spinY);
          if (spinX > limit) {
            spinX = limit;
            spinXAccum = limit * 1;
          }
        }
        if ((keyState & 4) != 0) {
          spinYAccum++;
          spinY = spinYAccum / 1;
          int limit = isqrt(64 - spinX * spinX);
          if (spinY > limit) {
            spinY = limit;
            spinYAccum = limit * 1;
            atLimit = 1;
          }
        }
        if ((keyState & 8) != 0) {
          spinYAccum--;
          spinY = spinYAccum / 1;
          int limit = -isqrt(64 - spinX * spinX);
          if (spinY < limit) {
            spinY = limit;
            spinYAccum = limit * 1;
            atLimit = 1;
          }
        }
        // Holding up or down past the edge for more than 4 frames switches to swerve spin (128) or
        // jump spin (64).
        if (atLimit != 0) {
          edgeHoldFrames++;
          if (edgeHoldFrames > 4) {
            if ((keyState & 4) != 0) {
              swerveSpin = 128;
            } else {
              jumpSpin = 64;
            }
          }
        } else {
          edgeHoldFrames = 0;
        }
      }
      if ((keyState & 0x50) != 0) {
        phase = 5;
        keyState = 0;
      }
      if ((keyState & 0x20) != 0) {
        phase = 3;
        keyState = 0;
      }
      break;
    case 5:
      if ((keyState & 0x50) != 0) {
        phase = 6;
        chargeStep = 0;
        shotPower = 0;
        keyState = 0;
      }
      if ((keyState & 0x20) != 0) {
        edgeHoldFrames = 0;
        phase = 4;
        keyState = 0;
      }
      break;
    case 6:
      if ((keyState & 0x50) != 0) {
        // Confirming fires with a quarter of the charge, at least 2.
        shotPower /= 4;
        if (shotPower < 2) {
          shotPower = 2;
        }
        phase = 10;
        keyState = 0;
        break;
      }
      shotPower += chargeStep;
      chargeStep++;
      if (chargeStep > 16) {
        chargeStep = 16;
      }
      // Held without a second press, the charge fires itself: after 24 frames it reaches 248 and
      // fires at 62.
      if (shotPower >= 240) {
        shotPower /= 4;
        phase = 10;
      }
      break;
    case 7:
      if ((keyState & 0x20) != 0) {
        resumePhase = phase;
        prepareMenu();
        phase = 16;
        break;
      }
      phaseTimer--;
      if (phaseTimer == 0) {
        // After the think delay the shot is chosen, the aim is shown for 25 frames, then fired.
        chooseShot(levelParams);
        aimAngle = bestAngle;
        phaseTimer = 25;
        phase = 8;
        lastCameraMode = -1;
      }
      break;
    case 8:
      if ((keyState & 0x20) != 0) {
        resumePhase = phase;
        prepareMenu();
        phase = 16;
        break;
      }
      phaseTimer--;
      if (phaseTimer == 0) {
        phase = 10;
      }
      break;
    case 10: {
      if ((gameMode == 0) && (currentPlayer == 1)) {
        if (breakPending) {
          shotPower = 60;
        } else {
          if (bestBall < 0) {
            shotPower = 60;
          } else {
            // Computer power is 4 + cue distance / 16 + a pot-distance term that grows as the
            // score falls; cue path 100, pocket 50 and score 0 give 4 + 6 + 6 = 16, clamped to 60.
            int extra = isqrt(bestPocketDist) * (256 + (256 - (bestScore >> 8))) >> 8;
            shotPower = 4 + (isqrt(bestDistance) >> 4) + (extra >> 4);
          }
          if ((levelParams[4] != 0) && (shotPower > 8)) {
            if (levelParams[4] < 0) {
              // levelParams[4] adds random error to powers above 8: negative values can only
              // weaken the shot, positive only strengthen it.
              shotPower -= (random.nextInt() & 0x3F) % -levelParams[4];
            } else {
              shotPower += (random.nextInt() & 0x3F) % levelParams[4];
            }
          }
        }
        if (shotPower >= 60) {
          shotPower = 60;
        }
        spinY = 0;
        spinX = 0;
        spinYAccum = 0;
        spinXAccum = 0;
        swerveSpin = 0;
        jumpSpin = 0;
      }
      // Swerve and jump replace the dot spin.
      if ((swerveSpin != 0) || (jumpSpin != 0)) {
        spinY = 0;
        spinX = 0;
        spinYAccum = 0;
        spinXAccum = 0;
      }
      sound.queueAmr(0, false);
      stats[0 + currentPlayer]++;
      if (swerveSpin != 0) {
        // Swerve shots use half power.
        shotPower = shotPower * 30 / 60;
      }
      int direction = -aimAngle & 0x1FF;
      // Stored spin is power * spin * 64 / 35, applied by simulatePhysics at the cue ball's first
      // contact.
      ballState[0][14] = shotPower * spinY * 64 / 35;
      ballState[0][15] = shotPower * spinX * 64 / 35;
      ballState[0][16] = swerveSpin;
      // The shot direction is kept in fields 9 and 10 because simulatePhysics applies the stored
      // spin along and across it.
      ballState[0][9] = sinTable[direction & 0x1FF];
      ballState[0][10] = sinTable[direction + 128 & 0x1FF];
      ballState[0][3] = ballState[0][9] * shotPower;
      ballState[0][4] = ballState[0][10] * shotPower;
      if (jumpSpin != 0) {
        // Jump spin sends the cue ball up, about power/3 units per frame.
        ballState[0][5] = shotPower / 3 << 16;
      }
      ballState[0][22] = 1;
      // Cushion marks are per shot, so they are cleared before the balls move.
      for (int i = 0; i < 16; i++) {
        ballState[i][24] = 0;
      }
      spinY = 0;
      spinX = 0;
      spinYAccum = 0;
      spinXAccum = 0;
      swerveSpin = 0;
      jumpSpin = 0;
      // Resets recording and the frame ring: recordIndex -1 makes the first physics call simulate
      // up to 21 frames, and updateFrame runs it in this same frame because the phase 12 check
      // follows updateState.
      recordLength = 0;
      physicsActive = 1;
      cameraCooldown = 0;
      cameraMode = 7;
      phase = 12;
      frameIndex = 0;
      recordIndex = -1;
      pocketedCount = 0;
      firstHitBall = -1;
      break;
    }
    case 11:
      if ((gameMode == 0) && (currentPlayer == 1)) {
        // The computer picks a spot and then goes back to phase 2, where its shot is chosen from
        // that spot.
        chooseCueBallSpot();
        placeCueBall(ballState[0][0], ballState[0][1]);
        phase = 2;
      } else {
        cameraMode = 0;
        int x = ballState[0][0];
        int y = ballState[0][1];
        if ((keyState & 1) != 0) {
          // Placement moves 4 units per frame, and only onto spots checkSpotBlocked reports free.
          x -= 262144;
        }
        if ((keyState & 2) != 0) {
          x += 262144;
        }
        if ((keyState & 8) != 0) {
          y -= 262144;
        }
        if ((keyState & 4) != 0) {
          y += 262144;
        }
        if (checkSpotBlocked(0, x, y) == 0) {
          placeCueBall(x, y);
        }
        if ((keyState & 0x50) != 0) {
          phase = 2;
          keyState = 0;
        }
      }
      // Writes the cue ball into the shown frame so its sprite follows the placement.
      frameBuffer[frameIndex][0] = ((short)(ballState[0][0] + 32768 >> 16));
      frameBuffer[frameIndex][1] = ((short)(ballState[0][1] + 32768 >> 16));
      frameBuffer[frameIndex][2] = ((short)(ballState[0][2] + 32768 >> 16));
      frameBuffer[frameIndex][48] = 0;
      break;
    case 16:
      if ((keyState & 0x50) != 0) {
        sound.queueAmr(2, false);
        keyState = 0;
        switch (menuItems[menuCursor]) {
        case 0:
        case 7:
          // Items 0 and 7 leave the match from the end-of-game menus; in gameMode 0 a win is
          // recorded first. From the pause menu they resume.
          if (menuMode != 0) {
            if (gameMode == 0) {
              if (menuMode == 2) {
                hud.recordWin();
                nextTransition = 11;
              } else {
                nextTransition = 5;
              }
            } else {
              nextTransition = 2;
            }
            returnScreen = 2;
            setScreen(1);
            return;
          }
          phase = resumePhase;
          break;
        case 1:
          menuCursor = 0;
          phase = 25;
          break;
        case 2:
          startNewMatch();
          break;
        case 3:
          phase = 19;
          break;
        // Replay starts from the beginning of the recording after a 10-frame hold; frameIndex
        // moves on a slot so replay frames do not overwrite the frame that was showing.
        case 4:
          recordLength = 0;
          recordDelay = 10;
          cameraMode = 7;
          frameIndex++;
          if (frameIndex == 24) {
            frameIndex = 0;
          }
          phase = 32;
          break;
        case 5:
          phase = 17;
          break;
        case 6:
          // Retrying restarts the level and returns to the level preview.
          resetStats();
          setupLevel();
          phase = 18;
          break;
        default:
          break;
        }
      }
      if (((keyState & 4) != 0) && (menuCursor > 0)) {
        menuCursor--;
        keyState = 0;
      }
      if (((keyState & 8) != 0) && (menuCursor < menuItemCount - 1)) {
        menuCursor++;
        keyState = 0;
      }
      break;
    case 17:
      if ((keyState & 0x50) != 0) {
        sound.queueAmr(2, false);
        keyState = 0;
        if ((gameMode == 0) && unlocked[2]) {
          hud.recordWin();
          nextTransition = 11;
        } else if (gameMode == 0) {
          nextTransition = 5;
        }
        returnScreen = 2;
        setScreen(1);
        return;
      }
      if ((keyState & 0x20) != 0) {
        sound.queueAmr(2, false);
        keyState = 0;
        prepareMenu();
        phase = 16;
      }
      break;
    case 20:
      if ((keyState & 0x50) != 0) {
        sound.queueAmr(2, false);
        keyState = 0;
        phase = 0;
      }
      break;
    case 21:
      if ((keyState & 0x50) != 0) {
        sound.queueAmr(2, false);
        keyState = 0;
        prepareMenu();
        phase = 16;
      }
      break;
    case 22:
      phaseTimer--;
      if (phaseTimer == 0) {
        prepareMenu();
        phase = 16;
      }
      break;
    case 23:
      winDelay--;
      if (winDelay < 0) {
        sound.queueAmr(3, false);
        phase = 24;
      }
      break;
    case 24:
      if ((keyState & 0x50) != 0) {
        keyState = 0;
        prepareMenu();
        phase = 16;
      }
      break;
    case 25:
      if (((keyState & 4) != 0) && (menuCursor > 0)) {
        // The options cursor moves in steps of 2, from 0 to 6.
        menuCursor -= 2;
        keyState = 0;
      }
      if (((keyState & 8) != 0) && (menuCursor < 6)) {
        menuCursor += 2;
        keyState = 0;
      }
      if ((keyState & 0x50) != 0) {
        keyState = 0;
        prepareMenu();
        phase = 16;
      }
      break;
    case 26:
      if ((keyState & 0x50) != 0) {
        keyState = 0;
        phaseTimer = 25;
        phase = 11;
      }
      break;
    case 27:
      if (((keyState & 4) != 0) && (menuCursor > 0)) {
        menuCursor--;
        keyState = 0;
      }
      if (((keyState & 8) != 0) && (menuCursor < 1)) {
        menuCursor++;
        keyState = 0;
      }
      if ((keyState & 0x50) != 0) {
        // Same correction as in processTurnEnd: only balls of the chosen group stay in stats.
        for (int i = 0; i < pocketedCount; i++) {
          if (pocketedBalls[i] < 2) {
            stats[6 + currentPlayer]--;
          }
          if (pocketedBalls[i] == menuCursor) {
            stats[6 + currentPlayer]++;
          }
        }
        ballOwner[currentPlayer] = menuCursor;
        ballOwner[currentPlayer ^ 1] = menuCursor ^ 1;
        keyState = 0;
        phase = 0;
      }
      break;
    case 28:
      if (((keyState & 4) != 0) && (menuCursor > 0)) {
        menuCursor--;
        keyState = 0;
      }
      if (((keyState & 8) != 0) && (menuCursor < 2)) {
        menuCursor++;
        keyState = 0;
      }
      if ((keyState & 0x50) != 0) {
        // After an illegal break: 0 plays the table as it is, 1 re-racks with placement for the
        // same player, 2 re-racks and hands the break over.
        if (menuCursor == 0) {
        }
        if (menuCursor == 1) {
          setupLevel();
          foulType = 4;
        }
        if (menuCursor == 2) {
          setupLevel();
          foulType = 4;
          lastPlayer = currentPlayer;
          currentPlayer ^= 1;
        }
        // A potted cue ball forces a restart from behind the line with placement.
        if (ballState[0][21] == 0) {
          firstShot = true;
          placeBehindLine = true;
          resetCueBall();
          foulType = 4;
        }
        keyState = 0;
        phase = 0;
      }
      break;
    case 29:
      if (((keyState & 4) != 0) && (menuCursor > 0)) {
        menuCursor--;
        keyState = 0;
      }
      if (((keyState & 8) != 0) && (menuCursor < 1)) {
        menuCursor++;
        keyState = 0;
      }
      if ((keyState & 0x50) != 0) {
        if (menuCursor == 0) {
          pushOut = 1;
        }
        keyState = 0;
        phase = 0;
      }
      break;
    case 30:
      if (((keyState & 4) != 0) && (menuCursor > 0)) {
        menuCursor--;
        keyState = 0;
      }
      if (((keyState & 8) != 0) && (menuCursor < 1)) {
        menuCursor++;
        keyState = 0;
      }
      if ((keyState & 0x50) != 0) {
        // Cursor 0 passes the table back after a push-out; 1 takes it.
        if (menuCursor == 0) {
          lastPlayer = currentPlayer;
          currentPlayer ^= 1;
        }
        keyState = 0;
        phase = 0;
      }
      break;
    case 32:
      if ((keyState & 0x50) != 0) {
        // Replay cycles through camera presets 7 to 14.
        cameraMode++;
        if (cameraMode > 14) {
          cameraMode = 7;
        }
        keyState = 0;
      }
      if ((keyState & 0x20) != 0) {
        // Leaving the replay steps frameIndex back one slot, undoing the step taken when it
        // started.
        frameIndex--;
        if (frameIndex < 0) {
          frameIndex = 23;
        }
        prepareMenu();
        phase = 16;
        cameraMode = savedCameraMode;
      }
      break;
    case 33:
      if ((keyState & 0x50) != 0) {
        cameraMode = savedCameraMode;
        phase = 3;
        keyState = 0;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws the player panels from HUD sprite records 0 and 1, each player's group icon, the
   * challenge shot counter when there is one player, the turn marker from record 2 under the
   * player to shoot, and the next-ball strip in two-player matchType 2. Sprite records are four
   * bytes: clip width, clip height, sheet x, sheet y.
   */
  private static void drawHud(Graphics g, int y) {
    if (gameMode != 3) {
      int panelX = 1;
      int panelRecord = 0 << 2;
      g.setClip(panelX, y, hudData[(panelRecord + 0)] & 0xFF, hudData[(panelRecord + 1)] & 0xFF);
      g.drawImage(hudSprite, panelX - (hudData[(panelRecord + 2)] & 0xFF), y - (hudData[(panelRecord + 3)] & 0xFF), Graphics.TOP | Graphics.LEFT);
      if ((playerCount == 1) || (matchType != 2)) {
        int group = ballOwner[0];
        // While a foul notice is fresh, icon 2 replaces the group icon of the player who has it.
        if ((foulNotice != 0) && (foulNoticeTimer == 0) && (currentPlayer == 0)) {
          group = 2;
        }
        if ((group >= 0) && (group < 3)) {
          int x = 1 + (hudData[0] & 0xFF) + 2;
          int iconRecord = group << 2;
          g.setClip(x, y, iconData[(iconRecord + 0)] & 0xFF, iconData[(iconRecord + 1)] & 0xFF);
          g.drawImage(iconsSprite, x - (iconData[(iconRecord + 2)] & 0xFF), y - (iconData[(iconRecord + 3)] & 0xFF), Graphics.TOP | Graphics.LEFT);

        }
      }
      if (playerCount != 1) {
        int record = 1 << 2;
        int x = 208 - (1 + (hudData[(record + 0)] & 0xFF));
        g.setClip(x, y, hudData[(record + 0)] & 0xFF, hudData[(record + 1)] & 0xFF);
        g.drawImage(hudSprite, x - (hudData[(record + 2)] & 0xFF), y - (hudData[(record + 3)] & 0xFF), Graphics.TOP | Graphics.LEFT);
        if (matchType != 2) {
          int group = ballOwner[1];
          if ((foulNotice != 0) && (foulNoticeTimer == 0) && (currentPlayer == 1)) {
            group = 2;
          }
          if ((group >= 0) && (group < 3)) {
            int iconRecord = group << 2;
            x = 208 - (1 + (hudData[4] & 0xFF) + (iconData[(iconRecord + 0)] & 0xFF) + 2);
            g.setClip(x, y, iconData[(iconRecord + 0)] & 0xFF, iconData[(iconRecord + 1)] & 0xFF);
            g.drawImage(iconsSprite, x - (iconData[(iconRecord + 2)] & 0xFF), y - (iconData[(iconRecord + 3)] & 0xFF), Graphics.TOP | Graphics.LEFT);
          }
        }
      } else {
        int x = 206;
        g.setGrayScale(255);
        g.setFont(font);
        g.setClip(0, 0, 208, 208);
        if (shotCount >= 10) {
          levelText[0] = ((char)(shotCount / 10 + 48));
        } else {
          levelText[0] = ' ';
        }
        levelText[1] = ((char)(shotCount % 10 + 48));
        g.drawChars(levelText, 0, 5, x, y, Graphics.TOP | Graphics.RIGHT);
      }
      int record = 2 << 2;
      int x;
      if (currentPlayer == 0) {
        x = 1;
      } else {
        x = 208 - (1 + (hudData[(record + 0)] & 0xFF));
      }
      g.setClip(x, y + (hudData[1] & 0xFF), hudData[(record + 0)] & 0xFF, hudData[(record + 1)] & 0xFF);
      g.drawImage(hudSprite, x - (hudData[(record + 2)] & 0xFF), y + (hudData[1] & 0xFF) - (hudData[(record + 3)] & 0xFF), Graphics.TOP | Graphics.LEFT);
    }
    // The strip shows three balls of the rack sprite with the next one highlighted. With
    // nextBallNumber 8, the highlight sits at x = 98 and balls 7, 8 and 9 fill the window.
    if ((playerCount != 1) && (matchType == 2)) {
      int ballSize = 9;
      int x = (208 - ballSize * 3) / 2;
      g.setClip(x - 1, 0, ballSize * 3 + 1, 208);
      g.setGrayScale(255);
      if (nextBallNumber > 7) {
        g.fillRect(x - 1 + (nextBallNumber - 7) * ballSize, y - 1, ballSize + 1, ballSize + 1);
        x += (nextBallNumber - 7) * ballSize;
      } else {
        g.fillRect(x - 1, y - 1, ballSize + 1, ballSize + 1);
      }
    
      g.drawImage(rackSprite, x - (nextBallNumber - 1) * ballSize, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws the overlay for the current phase. Phases 13, 14, 15 and 31 count their timers here and
   * change state when they expire, and 18 and 19 run prepareLevel here, so these steps advance
   * only as frames are painted.
   */
  private static void drawPhaseScreen(Graphics g) {
    switch (phase) {
    case 1: 
      if ((gameMode == 1) && (currentPlayer != lastPlayer)) {
        g.setClip(0, 0, 208, 208);
        hud.drawMessage(g, 3 + currentPlayer, 104, 52);
      }
      break;
    case 3: 
      g.setClip(0, 0, 208, 208);
      g.drawImage(gameBarSprite, 2, 207, Graphics.LEFT | Graphics.BOTTOM);
      g.drawImage(gameMenuSprite, 206, 207, Graphics.RIGHT | Graphics.BOTTOM);
      break;
    case 4: {
      // Phases 4 to 6 share a side panel with the cue ball graphic and the cue; phase 6 pulls the
      // cue back by a quarter of the charge.
      int panelWidth = 34;
      int panelColor = 0;
      int red = panelColor >> 16 & 0xFF;
      int green = panelColor >> 8 & 0xFF;
      int blue = panelColor >> 0 & 0xFF;
      g.setColor(panelColor);
      g.setClip(208 - panelWidth - 4, 0, panelWidth + 4, 208);
      g.fillRect(208 - panelWidth, 0, panelWidth, 208);
      for (int row = 6; row >= 0; row--) {
        g.drawImage(ripSprite, 208 - panelWidth, row * 32, Graphics.TOP | Graphics.RIGHT);
      }
      int x = 179;
      int y = 60;
      
      g.drawImage(spinButtonSprite, 208 - (panelWidth >> 1) - 4, y + 24 + 30, Graphics.RIGHT | Graphics.VCENTER);
      g.drawImage(cueballSprite, x, y, Graphics.TOP | Graphics.LEFT);
      int size = 24;
      g.setClip(0, 0, 208, 208 - (hud.textHeights[0] + 1));
      g.setColor(16711680);
      g.fillRect(x + (size >> 1) - 8, y + size + 2 + 60, 16, 1);
      g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
      g.fillRect(x + (size >> 1) - 2 + 2, y + size + 2 + 4, 4, 128);
      g.drawImage(cueSprite, x + (size >> 1) - 2, y + size + 2, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 208, 208);
      hud.drawHudOverlay(g);
      hud.drawPrompt(g);
      if ((swerveSpin == 0) && (jumpSpin == 0))
      {	
    	// The dot follows the spin offsets; spinY up moves it up the screen.
    	int dotX = x + ((size >> 1) - 1 + spinX);
      	int dotY = y + ((size >> 1) - spinY);
      	g.setColor(0);
      	g.fillRect(dotX - 1, dotY - 1, 3, 3);

      } else {
        int iconY = y - (spinData[1] & 0xFF);
        int iconOffset = 0;
        if (jumpSpin != 0) {
          iconOffset = 8;
          x = x + (size >> 1) - ((spinData[1] & 0xFF) >> 1);
        } else if (swerveSpin < 0) {
          iconOffset = 4;
          x = x + size - (spinData[1] & 0xFF);
        }
       	g.setClip(x, iconY, spinData[0] & 0xFF, spinData[1] & 0xFF);
      	g.drawImage(spinjumpSprite, x - (spinData[(2 + iconOffset)] & 0xFF), iconY - (spinData[(3 + iconOffset)] & 0xFF), Graphics.TOP | Graphics.LEFT);
      }
      break;
    }
    case 5: {
      int panelWidth = 34;
      int panelColor = 0;
      int red = panelColor >> 16 & 0xFF;
      int green = panelColor >> 8 & 0xFF;
      int blue = panelColor >> 0 & 0xFF;
      g.setColor(panelColor);
      g.setClip(208 - panelWidth - 4, 0, panelWidth + 4, 208);
      g.fillRect(208 - panelWidth, 0, panelWidth, 208);
      for (int row = 6; row >= 0; row--) {
        g.drawImage(ripSprite, 208 - panelWidth, row * 32, Graphics.TOP | Graphics.RIGHT);
      }
      int x = 179;
      int y = 60;
      g.drawImage(powerButtonSprite, 208 - (panelWidth >> 1) - 4, y + 24 + 30, Graphics.RIGHT | Graphics.VCENTER);
      g.setColor(red >> 1, green >> 1, red >> 1);
      g.drawLine(208 - panelWidth, 0, 208 - panelWidth, 208);
      g.drawLine(207, 0, 207, 208);
      int size = 24;
      g.drawImage(cueballSprite, x, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 208, 208 - (hud.textHeights[0] + 1));
      g.setColor(16711680);
      g.fillRect(x + (size >> 1) - 8, y + size + 2 + 60, 16, 1);
      g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
      g.fillRect(x + (size >> 1) - 2 + 2, y + size + 2 + 4, 4, 128);
      g.drawImage(cueSprite, x + (size >> 1) - 2, y + size + 2, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 208, 208);
      hud.drawHudOverlay(g);
      hud.drawPrompt(g);
      break;
    }
    case 6: {
      int panelWidth = 34;
      int panelColor = 0;
      int red = panelColor >> 16 & 0xFF;
      int green = panelColor >> 8 & 0xFF;
      int blue = panelColor >> 0 & 0xFF;
      g.setColor(panelColor);
      g.setClip(208 - panelWidth - 4, 0, panelWidth + 4, 208);
      g.fillRect(208 - panelWidth, 0, panelWidth, 208);
      for (int row = 6; row >= 0; row--) {
        g.drawImage(ripSprite, 208 - panelWidth, row * 32, Graphics.TOP | Graphics.RIGHT);
      }
      int x = 179;
      int y = 60;
      g.drawImage(powerButtonSprite, 208 - (panelWidth >> 1) - 4, y + 24 + 30, Graphics.RIGHT | Graphics.VCENTER);
      g.setColor(red >> 1, green >> 1, red >> 1);
      g.drawLine(208 - panelWidth, 0, 208 - panelWidth, 208);
      g.drawLine(207, 0, 207, 208);
      int size = 24;
      g.drawImage(cueballSprite, x, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 208, 208);
      g.setColor(16711680);
      g.fillRect(x + (size >> 1) - 8, y + size + 2 + 60, 16, 1);
      g.setColor(red * 3 >> 2, green * 3 >> 2, blue * 3 >> 2);
      g.fillRect(x + (size >> 1) - 2 + 2, y + size + 2 + shotPower / 4 + 4, 4, 128);
      g.drawImage(cueSprite, x + (size >> 1) - 2, y + size + 2 + shotPower / 4, Graphics.TOP | Graphics.LEFT);
      hud.drawHudOverlay(g);
      break;
    }
    case 7: 
    case 8: 
      g.setClip(0, 0, 208, 208);
      g.drawImage(gameMenuSprite, 206, 207, Graphics.RIGHT | Graphics.BOTTOM);
      break;
    case 11: 
      g.setClip(0, 0, 208, 208);
      g.drawImage(gameBarSprite, 2, 207, Graphics.LEFT | Graphics.BOTTOM);
      if (!((gameMode == 0) && (currentPlayer == 1)) && (cameraMode == 0)) {
          int ballX = ballState[0][18];
          int ballY = ballState[0][19];
          int ballSize = ballState[0][20];

            g.setGrayScale(255);

    		drawSlantedBarV(g, ballX - 3, ballY, ballSize, -1);
         	drawSlantedBarV(g, ballX + ballSize + 2, ballY, ballSize, 1);
         	drawSlantedBarH(g, ballX, ballY - 3, ballSize, -1);
         	drawSlantedBarH(g, ballX, ballY + ballSize + 2, ballSize, 1);
      }
      break;
    case 13: 
      g.setClip(0, 0, 208, 208);
      hud.drawMessage(g, 0, 104, 52);
      // After 50 frames the foul message ends: in two-player games play passes, then the foul
      // decides between a notice, cue ball placement, respotting the game ball, or the game-over
      // phase.
      phaseTimer -= 1;
      if (phaseTimer == 0) {
        if ((gameMode != 3) && (playerCount != 1)) {
          if (shotsThisTurn > stats[(10 + currentPlayer)]) {
            stats[(10 + currentPlayer)] = shotsThisTurn;
          }
          shotsThisTurn = 0;
          currentPlayer ^= 1;
        }
        // Results below 5 in matchType 0: 1 to 3 give the opponent a notice; 4 also resets the cue
        // ball.
        if (foulType < 5) {
          if (matchType == 0) {
            if ((foulType == 1) || (foulType == 2) || (foulType == 3)) {
              foulNotice = 1;
              foulNoticeTimer = 0;
              phase = 0;
            } else if (foulType == 4) {
              if ((gameMode != 3) && (playerCount != 1)) {
                foulNotice = 1;
                foulNoticeTimer = 0;
              }
              resetCueBall();
              phase = 0;
            }
          } else {
            resetCueBall();
            phase = 0;
          }
        } else if (foulType == 5) {
          if (matchType == 2) {
            placeEightBall();
            if (ballState[0][21] == 0) {
              resetCueBall();
              foulType = 4;
            }
            phase = 0;
          } else {
            phaseTimer = 50;
            phase = 15;
          }
        }
      }
      break;
    case 14: 
      g.setClip(0, 0, 208, 208);
      hud.drawMessage(g, 7, 104, 52);
      phaseTimer -= 1;
      if (phaseTimer == 0) {
        shotsThisTurn = 0;
        currentPlayer ^= 1;
        if (matchType == 0) {
          setupLevel();
          foulNotice = 1;
          foulNoticeTimer = 0;
          foulType = 4;
          phase = 0;
        } else if (matchType == 2) {
          if (ballState[5][21] == 0) {
            placeEightBall();
          }
          resetCueBall();
          foulType = 4;
          phase = 0;
        } else {
          // The computer's answer cycles with illegalBreakCount: on 1 mod 4 it re-racks and breaks
          // itself, on 2 or 3 it re-racks and hands the break back, on a multiple of 4 it plays
          // the table as it lies.
          if ((gameMode == 0) && (currentPlayer == 1)) {
            illegalBreakCount += 1;
            if ((illegalBreakCount & 0x3) != 0) {
              setupLevel();
              if ((illegalBreakCount & 0x3) != 1) {
                lastPlayer = currentPlayer;
                currentPlayer ^= 1;
              }
              foulType = 4;
            }
            phase = 0;
          } else {
            menuCursor = 0;
            phase = 28;
            cameraMode = 0;
          }
        }
      }
      break;
    case 15: 
      g.setClip(0, 0, 208, 208);
      if (gameMode != 3) {
        int k2;
        // gameMode 0 uses messages 48 and 49 and other modes 1 and 2, chosen by the current
        // player.
        if (gameMode == 0) {
          k2 = 48 + currentPlayer;
        } else {
          k2 = 1 + currentPlayer;
        }
        hud.drawMessage(g, k2, 104, 52);
      }
      phaseTimer -= 1;
      if (phaseTimer == 0) {
        // In gameMode 0 the end menu counts as a win when the current player is player 0, which
        // also makes leaving record it.
        if ((gameMode == 0) && (currentPlayer == 0)) {
          menuMode = 2;
        } else {
          menuMode = 1;
        }
        prepareMenu();
        phase = 16;
      }
      break;
    case 16: 
      g.setClip(0, 0, 208, 208);
      hud.drawMenuItems(g, playerCount, menuCursor, menuItems, menuItemCount);
      break;
    case 17: 
      g.setClip(0, 0, 208, 208);
      hud.drawMessage(g, 6, 104, 52);
      hud.drawScores(g);
      break;
    case 18: 
      hud.prepareLevel(levelIndex, 200);
      menuCursor = 0;
      phase = 20;
      break;
    case 19: 
      hud.prepareLevel(levelIndex, 200);
      menuCursor = 0;
      phase = 21;
      break;
    case 20: 
    case 21: 
      g.setClip(0, 0, 208, 208);
      hud.drawLevelList(g, levelIndex, menuCursor, 4, 16, 200, phase == 20);
      break;
    case 22: 
      g.setClip(0, 0, 208, 208);      
      hud.drawMessage(g, 41, 104, 52);
      break;
    case 24: 
      g.setClip(0, 0, 208, 208);
      hud.drawLevelPreview(g, levelIndex, 4, 16, 200);
      break;
    case 25: 
      g.setClip(0, 0, 208, 208);
      hud.drawSetting(g, menuCursor, 4, 200);
      break;
    case 26: 
      g.setClip(0, 0, 208, 208);
      hud.drawMessage(g, 3 + currentPlayer, 104, 52);
      hud.drawMessage(g, 5, 104, 52 + hud.textHeights[1] + 4);
      hud.drawHudOverlay(g);
      break;
    case 27: 
      g.setClip(0, 0, 208, 208);
      if (matchType == 0) {
      	hud.drawOptionList(g, 8, 23, 2, menuCursor);
      } else {
        hud.drawOptionList(g, 8, 9, 2, menuCursor);
      }
      break;
    case 28: 
      g.setClip(0, 0, 208, 208);
      hud.drawOptionList(g, 11 + currentPlayer, 13, 3, menuCursor);
      break;
    case 29: 
      g.setClip(0, 0, 208, 208);
      hud.drawOptionList(g, 16 + currentPlayer, 18, 2, menuCursor);
      break;
    case 30: 
      g.setClip(0, 0, 208, 208);
      hud.drawOptionList(g, 20, 18, 2, menuCursor);
      break;
    case 31: 
      g.setClip(0, 0, 208, 208);
      hud.drawMessage(g, 21, 104, 52);
      phaseTimer -= 1;
      if (phaseTimer == 0) {
        phase = 0;
      }
      break;
    case 32: 
      g.setClip(0, 0, 208, 208);
      g.drawImage(cameraSprite, 2, 207, Graphics.LEFT | Graphics.BOTTOM);
      g.drawImage(gameMenuSprite, 206, 207, Graphics.RIGHT | Graphics.BOTTOM);
      break;
    case 33: 
      g.setClip(0, 0, 208, 208);
      hud.drawMessage(g, 22, 104, 0);
      hud.drawHudOverlay(g);
    }
  }

  /**
   * Loads one stage of match assets; drawMatchLoading calls stages 0 to 12 in order, one per
   * frame, and stages above 8 do nothing. Any exception sets loadError, which makes the caller
   * unload and start over.
   */
  private static void loadAssets(int stage, boolean render) {
    midlet.getAppProperty("UNITYFORCELANGUAGE");
    System.gc();
    try {
      switch (stage) {
      case 0: {
        ballSprites = new Image[16];
        byte[] imageBytes = readBytes("/solid.png", 1809);
        byte[] paletteBytes = readBytes("/solidpal.bin", 233);
        // The solid sheet yields nine palette variants, the striped sheet seven, filling indices 0
        // to 8 and 9 to 15.
        for (int mk = 0; mk < 9; mk++) {
          ballSprites[mk] = extractImage(imageBytes, paletteBytes, 1809, mk);
        }
        imageBytes = null;
        paletteBytes = null;
        System.gc();
        imageBytes = readBytes("/stripe.png", 1894);
        paletteBytes = readBytes("/stripepal.bin", 183);
        for (int mk = 0; mk < 7; mk++) {
          ballSprites[(9 + mk)] = extractImage(imageBytes, paletteBytes, 1894, mk);
        }
        imageBytes = null;
        paletteBytes = null;
        System.gc();
        ballData = readBytes("/balls.bin", 128);
        break;
      }
      case 1: 
        offscreenImage = Image.createImage(208, 208);
        offscreenGraphics = offscreenImage.getGraphics();
        break;
      case 2: 
        wallSprites = new Image[4];
        wallSprites[0] = Image.createImage("/wall_side.png");
        wallSprites[1] = Image.createImage("/wall_corner.png");
        wallSprites[2] = Image.createImage("/wall_brick.png");
        wallSprites[3] = Image.createImage("/wall_window.png");
        // The table data block starting at tableData[3] is replaced by the file for the current
        // tableVariant.
        tableData = readInts("/pooltable.bin", 4392);
        tableData[(tableData[3] + 0)] = -6291456;
        tableData[(tableData[3] + 1)] = -6291456;
        System.arraycopy(readInts(new StringBuffer().append("/tc").append(tableVariant).append(".bin").toString(), 696), 0, tableData, tableData[3], tableData[(tableData[0] + 1)]);
        break;
      case 3: 
        // The sine table is built here and freed by unloadAssets, so it exists only while match
        // assets are loaded.
        buildSinTable();
        chalData = readInts("/chal.bin", 2748);
        cueSprite = Image.createImage("/cue.png");
        gameMenuSprite = Image.createImage("/gm.png");
        gameBarSprite = Image.createImage("/gs.png");
        loadLocalizedAssets(hud.languageIndex, false);
        break;
      case 4: 
        spinjumpSprite = Image.createImage("/spinjump.png");
        spinData = readBytes("/spinjump.bin", 12);
        ripSprite = Image.createImage("/rip.png");
        loadLocalizedAssets(hud.languageIndex, true);
        mysSprite = Image.createImage("/mys.png");
        rackSprite = Image.createImage("/9balls.png");
        cameraSprite = Image.createImage("/cam.png");
        break;
      case 5: 
        // Two-player games outside matchType 0 use the second icon sheet.
        if ((matchType != 0) && (playerCount != 1)) {
          iconsSprite = Image.createImage("/icons2.png");
        } else {
          iconsSprite = Image.createImage("/icons.png");
        }
        iconData = readBytes("/icons.bin", 12);
        cueballSprite = Image.createImage("/cueball.png");
        break;
      case 6: {
        byte[] shadPals = readBytes("/shadpals.bin", 48);
        byte[] shadowBytes = readBytes("/shadow.png", 288);
        // The shadow uses the palette of the current tableVariant.
        shadowSprite = extractImage(shadowBytes, shadPals, 288, tableVariant);
        shadPals = null;
        shadowBytes = null;

        shadowData = readBytes("/shadow.bin", 100);
        atanTable = new short[1032];
        short[] atanData = readShorts("/atan.bin", 64);
        // Entries 24 to 31 of atan.bin become the diagonal entries from 1024; entries 0 to 15 are
        // eight (start, step) pairs, one per octant row.
        System.arraycopy(atanData, 24, atanTable, 1024, 8);
        for (int mk = 0; mk < 16; mk += 2) {
          buildAtanRow(atanData, atanData[mk], mk * 64, atanData[(mk + 1)]);
        }
        atanData = null;
        backgroundColor = tableColors[tableVariant];
        break;
      }
      case 7: 
      case 8: {
        int ml = tableData[(tableData[0] + 0)];
        // scratchA and candidatePoints are sized from the table data, which stage 2 must have
        // loaded.
        scratchA = new int[ml * 3];
        candidatePoints = new int[ml * 3];
        levelText = new char[6];
        depthBuckets = new int[64];
        frameBuffer = new short[24][51];
        ballState = new int[16][27];
        pocketedBalls = new int[16];
        System.gc();
        break;
      }
      }
    } catch (Exception ex) {
      loadError = 1;
    }
  }

  /**
   * Loads the language-specific sprites for languages 0 to 4; any other language or a load error
   * leaves them unloaded. hudAssets false loads the spin and power buttons, true loads the HUD
   * sheet and its 12-byte record table, three four-byte records.
   */
  public static void loadLocalizedAssets(int language, boolean hudAssets) {
    int hudDataSize = 0;
    String suffix = "_en";
    switch (language) {
    case 0:
      suffix = "_en";
      hudDataSize = 12;
      break;
    case 1:
      suffix = "_fr";
      hudDataSize = 12;
      break;
    case 2:
      suffix = "_de";
      hudDataSize = 12;
      break;
    case 3:
      suffix = "_it";
      hudDataSize = 12;
      break;
    case 4:
      suffix = "_es";
      hudDataSize = 12;
      break;
    default:
      break;
    }
    if (hudDataSize != 0) {
      try {
        if (!hudAssets) {
          spinButtonSprite = Image.createImage("/spin" + suffix + ".png");
          powerButtonSprite = Image.createImage("/power" + suffix + ".png");
        } else {
          hudSprite = Image.createImage("/hud" + suffix + ".png");
          hudData = readBytes("/hud" + suffix + ".bin", hudDataSize);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Drops every match asset so the garbage collector can reclaim it before HUD sprites are loaded.
   */
  private static void unloadAssets(boolean flag) {
    if (ballSprites != null) {
      for (int mk = 0; mk < 16; mk++) {
        ballSprites[mk] = null;
      }
    }
    ballSprites = null;
    ballData = null;
    offscreenGraphics = null;
    offscreenImage = null;
    if (wallSprites != null) {
      wallSprites[0] = null;
      wallSprites[1] = null;
      wallSprites[2] = null;
      wallSprites[3] = null;
    }
    wallSprites = null;
    tableData = null;
    sinTable = null;
    chalData = null;
    cueSprite = null;
    gameMenuSprite = null;
    gameBarSprite = null;
    spinButtonSprite = null;
    powerButtonSprite = null;
    spinjumpSprite = null;
    spinData = null;
    ripSprite = null;
    hudSprite = null;
    hudData = null;
    mysSprite = null;
    rackSprite = null;
    cameraSprite = null;
    iconsSprite = null;
    iconData = null;
    cueballSprite = null;
    shadowSprite = null;
    shadowData = null;
    atanTable = null;
    scratchA = null;
    candidatePoints = null;
    levelText = null;
    depthBuckets = null;
    frameBuffer = null;
    ballState = null;
    pocketedBalls = null;
    System.gc();
  }

  /**
   * Starts a match on freshly loaded assets: clears stats, racks, empties the depth lists
   * drawBalls relies on, and chooses the first player. One player goes to the level preview, two
   * players to a random starting player announced in phase 26.
   */
  private static void startNewMatch() {
    frameIndex = 0;
    recordIndex = 0;
    resetStats();
    setupLevel();
    for (int i = 0; i < 64; i++) {
      depthBuckets[i] = -1;
    }
    currentPlayer = 0;
    if (playerCount == 1) {
      phase = 18;
    } else {
      currentPlayer = (random.nextInt() >> 5 & 0x1);
      phase = 26;
    }
    lastPlayer = currentPlayer;
    phaseTimer = 25;
    System.gc();
  }

  /**
   * Shows the next recorded frame. The keyframe at position 0 holds absolute positions; later
   * frames add sign-extended byte deltas, for example 0xFE03 moves x by 3 and y by -2. The cue
   * ball's height is stored absolute each frame.
   */
  private static void replayFrame() {
    int i = recordLength;
    int j;
    if (i == 0) {
      j = 0;
      // Restarting at the keyframe forces the camera preset to reload.
      lastCameraMode = -1;
    } else {
      j = 1;
    }
    for (int k = 0; k < 16; k++) {
      if ((recording[(i + 0)] & 0xFFFF) == 32896) {
        frameBuffer[frameIndex][(0 + k * 3)] = -32768;
      } else if (j == 0) {
        frameBuffer[frameIndex][(0 + k * 3)] = recording[(i + 0)];
        frameBuffer[frameIndex][(1 + k * 3)] = recording[(i + 1)];
      } else {
        frameBuffer[frameIndex][(0 + k * 3)] += (recording[(i + 0)] & 0xFF) << 24 >> 24;
        frameBuffer[frameIndex][(1 + k * 3)] += (recording[(i + 0)] & 0xFF00) << 16 >> 24;
      }
      if (j == 0) {
        i += 2;
      } else {
        i++;
      }
      if (k == 0) {
        frameBuffer[frameIndex][(2 + k * 3)] = recording[i];
        i++;
      } else {
        frameBuffer[frameIndex][(2 + k * 3)] = 0;
      }
    }
    frameBuffer[frameIndex][48] = 0;
    // Skips the recorded camera entry; in replay the view is chosen with the confirm key.
    i++;
    // The hold keeps recordLength at the keyframe, so the first frame is shown 10 more times
    // before the replay moves on.
    if (recordDelay > 0) {
      recordDelay -= 1;
    } else {
      recordLength = i;
    }
    // At the end marker the replay loops back to the keyframe with a new hold.
    if ((recording[(i + 0)] & 0xFFFF) == 32897) {
      recordLength = 0;
      recordDelay = 10;
    }
  }

  /**
   * Runs one frame of play. A pending pause opens the menu unless a shot is being fired,
   * cancelling a charge in progress. Other phases then run updateState with per-phase extras, and
   * the shot phase runs physics and advances the shown frame until it meets the last simulated
   * one, which ends the turn. The camera is updated last.
   */
  private static void updateFrame() {
    if (pausePending) {
      keyState = 0;
      if (phase != 10) {
        pausePending = false;
        if (phase == 6) {
          chargeStep = 0;
          shotPower = 0;
          phase = 5;
        }
        // Menus and option screens already showing are left as they are.
        if ((phase != 16) && (phase != 25) && (phase != 19) && (phase != 21) && (phase != 17)) {
          if (phase == 32) {
            frameIndex -= 1;
            if (frameIndex < 0) {
              frameIndex = 23;
            }
          } else {
            resumePhase = phase;
          }
          prepareMenu();
          phase = 16;
        }
      }
    }
    if (phase != 12) {
      updateState();
      if (phase == 33) {
        renderFlags |= 2;
      } else if (phase == 32) {
        replayFrame();
      } else if (phase == 3) {
        if ((keyState & 0x80) != 0) {
          hud.hudFlags ^= 2;
          keyState = 0;
        }
        // The star key toggles hud flag 2, which hides the traced aim line.
        if ((hud.hudFlags & 2) == 0) {
          tracePath(aimAngle, 600);
        }
      }
    }
    if (phase == 12) {
      if (physicsActive != 0) {
        simulatePhysics();
      }
      frameIndex += 1;
      if (frameIndex == 24) {
        frameIndex = 0;
      }
      // The turn ends only after physics has stopped producing frames and the shown frame has
      // caught up with the last one written.
      if (frameIndex == recordIndex) {
        processTurnEnd();
      }
    }
    updateCameraState();
  }

  /**
   * Draw order: table, ball sprites, aim guide in the aiming and computer phases, HUD, and the
   * phase overlay last so messages and menus cover everything.
   */
  private static void renderFrame(Graphics g) {
    g.setClip(0, 0, 208, 208);
    drawPlayfield(g);
    drawBalls(g);
    if ((phase == 3) || (phase == 7) || (phase == 8) || (phase == 4) || (phase == 5) || (phase == 6)) {
      drawAimGuide(g, aimAngle);
    }
    drawHud(g, 1);
    drawPhaseScreen(g);
  }
}
