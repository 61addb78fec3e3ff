/*
 * Runs the playable levels of a scrolling fighting game. initialize advances stage and round and
 * loads that level's assets, startLevel saves progress and resets state, update advances one tick
 * and render draws it. Waves come from a per-level text file as trigger positions, each with
 * groups of a position pattern, a type pattern and a spawn limit. update unpacks a wave when the
 * map reaches its trigger and feeds enemies into three slots; each slot owns a sprite pair in
 * spriteList and possibly an overlay in effectList. Round 4 is a car race and two rounds are
 * chases, all run by the car branch of update. At the map end render runs an outro with an iris
 * wipe, a car upgrade and a results table, and after stage 3 the credits scroll instead.
 */
package unnamed;

import app.App;
import javax.mobile.ui.Bitmap;
import javax.mobile.ui.Graphics;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One instance serves every level. Asset fields persist between initialize calls, so sheets
 * already loaded are reused, while the sprite managers, wave tables and counters are rebuilt for
 * each level.
 */
public final class LevelScreen extends BaseScreen
{

    /**
     * Menu screen that takes control on pause, on game over and after the credits. It is static
     * and set by the constructor, so the LevelScreen built last decides it.
     */
    private static MenuScreen owner;
    /**
     * Depth limits for the player and the car, set by startLevel to groundY-48 and groundY.
     * moveDepth and moveCar undo any step whose baseY reaches either one, so the walkable band is
     * the rows strictly between them.
     */
    private short topBound;
    private short bottomBound;
    /**
     * Peak altitude of the player's jump in 1/8192 px units. startLevel sets it to the combined
     * height of player frames 1 and 2 shifted left by 12, which is half that height in pixels:
     * frames 30 and 34 high give 262144, a 32 px jump. Death arcs use twice it and the exit hop a
     * quarter.
     */
    private int jumpPower;
    /**
     * Peak of the current knockback or hop arc, in the same units as jumpPower. Knock-out sets
     * jumpPower<<1, the exit hop jumpPower>>2 and the idle wander 131072 (16 px); state 5 halves
     * it at each bounce.
     */
    private int knockPower;
    /**
     * Static so that render and drawTargetPanel keep using the current map; initialize replaces it
     * with the map file for stage and round.
     */
    private static LevelView levelView;
    /**
     * stage runs 1..3 and round 1..4. Round is 0 only before the first initialize, which
     * pre-increments it, so the first level played is stage 1 round 1.
     */
    public static int stage = 1;
    public static int round = 0;
    /**
     * spriteList slot layout on foot: 0 and 1 are the player's two parts, 2..7 the enemy pairs
     * (2+2*slot and 3+2*slot), 8..11 projectiles, items from 12, 18 the held weapon and 20 the
     * ball. In the car race slots 0..11 are car parts and items start at 13.
     */
    private SpriteManager spriteList;
    /**
     * Scenery (sea animations, background figures) and effects (explosions, smoke, enemy overlays
     * indexed by enemy slot) are kept out of spriteList, so scrollObjects and the race loop can
     * move them as a group.
     */
    private SpriteManager sceneryList;
    private SpriteManager effectList;
    /**
     * Sprite sheets matched to the FrameSet arrays below by index; each FrameSet is loaded against
     * the sheet of the same index. enemySheets and enemyAnims are indexed by typeIndex of the
     * enemy type code. They are filled lazily per stage and kept across levels.
     */
    private IndexMapper[] weaponSheets;
    private IndexMapper[] enemySheets;
    private IndexMapper[] castSheets;
    private IndexMapper[] carSheets;
    private IndexMapper playerSheet;
    private IndexMapper explosionSheet;
    private IndexMapper smokeSheet;
    private IndexMapper pointerSheet;
    private IndexMapper itemSheet;
    private FrameSet[] weaponAnims;
    private FrameSet[] enemyAnims;
    private FrameSet[] castAnims;
    private FrameSet[] carAnims;
    private FrameSet playerAnims;
    private FrameSet explosionAnims;
    private FrameSet smokeAnims;
    private FrameSet pointerAnims;
    private FrameSet itemAnims;
    /**
     * On foot it has two entries. [0] is spriteList slot 1, and [1] is slot 0, whose group 120
     * marks the player pair for movePair and moveDepth. In a car it has 13 entries: [0..2] are
     * always set, and [3..11] only for unlocked parts.
     */
    private Sprite[] playerSprites;
    /**
     * Two entries per enemy slot s. [2s] is spriteList slot 2+2s, the lead sprite: its ownerIndex
     * is s and every hit test reads it. [2s+1] is slot 3+2s.
     */
    private Sprite[] enemySprites;
    /**
     * Entry 0 follows the player while a weapon is held; entries 1 and 2 are thrown weapons,
     * tracked by thrownState.
     */
    private Sprite[] weaponSprites;
    private Sprite[] projectiles;
    private Sprite ballSprite;
    /**
     * Only entry 0, the float image, is loaded. Float hit ranges and the carried float drawing
     * read its size.
     */
    private Bitmap[] floatImages;
    private Bitmap shadowImage;
    private Bitmap hudImage;
    private Bitmap hudBottomImage;
    private Bitmap goImage;
    private Bitmap timeImage;
    private Bitmap ballImage;
    private Bitmap finalImage;
    /**
     * Set while a wave is being fed in, and also once the map end is reached. While it is false,
     * walking right scrolls the map.
     */
    private boolean waveActive;
    private boolean gameOver;
    /**
     * First spriteList slot for item pickups: 12 on foot and 13 in the race, where car parts take
     * the lower slots.
     */
    private int itemSlotBase;
    /**
     * Milliseconds left to chain the next attack. nextAttack sets 800, and update resets comboStep
     * once it drains.
     */
    private int comboTimer;
    private int gameOverTimer;
    /**
     * Kind of the last attack chosen by nextAttack. Kinds 0 and 1 strike at once for 10 and 30,
     * kind 2 strikes for 50 when its animation ends, and kind 3 throws the held weapon.
     */
    private byte attackKind;
    private byte comboStep;
    /**
     * Player state machine run by updatePlayer: 0 free, 1 attacking, 2 ending a finisher, 3
     * jumping, 4 staggered by a hit, 5 knocked out and flying, 6 off screen (a life is lost), 7
     * caught in a float, 8 dropping in, 9 exit hop, 10 idle wander, 11 heavy knockback.
     */
    private byte playerState;
    /**
     * Rage meter, 0..8192. Each kill or explosion adds 409, so 21 kills fill it (20 give 8180).
     * When it is full, fire enters rage for 7500 ms, after which updatePlayer empties it.
     */
    private int rageCharge;
    private int rageTimer;
    private boolean rageMode;
    /**
     * Player health, with 8192 as full; the HUD bar draws 124*health>>13 px, so 4096 gives 62.
     * Like lives and score it is static, so it survives screen swaps, and startLevel saves it.
     */
    public static int health = 8192;
    public static int lives = 10;
    /**
     * Damage used by strikeEnemies, set before each call to 10, 30 or 50. It is static, so every
     * instance shares it.
     */
    private static short attackDamage = 2048;
    /**
     * 0 for no weapon, else weapon kind 1 or 2. The weapon animations of kind k start at (k-1)*3:
     * +0 stand, +1 walk, +2 swing. The thrown frame is 6+(k-1).
     */
    private byte heldWeapon = 0;
    private int weaponSlot;
    /**
     * Per thrown weapon, indexed 1..2. State is 0 none, 1 flying, 2 lying on the ground ready to
     * pick up, 3 falling. Hits counts the uses left, and the direction is the player's facing at
     * the throw.
     */
    private byte[] thrownState;
    private byte[] thrownHits;
    private byte[] thrownDir;
    private boolean outroActive;
    private boolean resultsShown;
    public static int score;
    private String[] endStats;
    /**
     * Milliseconds of invulnerability, 10000 from pickup 3. While it is positive the player
     * blinks, and checkEnemyHit and hitObstacle ignore hits.
     */
    private int invulnerableTimer;
    private int timeBonus;
    /**
     * Per enemy slot: 0 empty, -1 removed, 1 waiting in position, 2 approaching, 3 hit stun, 4
     * death arc, 5 attacking or special move, 6 leaving the screen, 7 blinking before exploding, 8
     * standing next to the player.
     */
    private byte[] enemyState;
    /**
     * Health left per slot, starting from maxHealthTable; drawTargetPanel shows it as a bar.
     */
    private int[] enemyHealth;
    /**
     * goTimer is how long the GO sign shows after a wave or a drop-in (3000 ms). goBlink cycles
     * between -200 and 200 and shows the sign while it is 0 or above, so the sign is visible for
     * half of every 400 ms.
     */
    private int goTimer;
    private int goBlink;
    /**
     * Chase rounds (stage 2 round 3, stage 3 round 2) and the race (round 4) both run through the
     * car branch of update.
     */
    private boolean carChase;
    private boolean bonusStage;
    /**
     * Race clock shown in the bonus stage. raceTenths rises once per update tick after the start
     * and carries into raceSeconds at 10, so it counts ticks, not elapsed time.
     */
    private short raceSeconds;
    private short raceTenths;
    /**
     * Scroll speed in px per tick and its cap. The cap is 4 plus one per unlocked car part,
     * counted in spawnCar; in chase rounds startLevel leaves it at 4.
     */
    private int carSpeed;
    private int carMaxSpeed;
    /**
     * Tick counter for acceleration. The race starts it at -32, so speed and clock wait 32 ticks.
     * The ball drop reuses it as its fall speed.
     */
    private int accelCounter;
    /**
     * Stage 2 round 1 only. Between waves, an ambusher of type 18 arrives after 2500 ms with no
     * enemy alive, and ambushActive makes update run it in slot 0.
     */
    private int ambushTimer;
    private boolean ambushActive;
    /**
     * Set by initialize after the last level; update and render then only scroll the credits.
     */
    private boolean finalCredits;
    private String[] creditLines;
    /**
     * Index into the intro texts: (stage-1)*4+round, so stage 2 round 3 gives 7. It is -1 during
     * the credits, for which drawIntro shows no text.
     */
    private byte sceneId;
    /**
     * Music handle from GameClock.createPlayer. It is made once and reused, and stopped when the
     * screen goes inactive while sound is on.
     */
    private Object musicPlayer;
    private IndexMapper seaSheet;
    private FrameSet seaAnims;
    /**
     * Side the current sea piece came from (0 left, 1 right), and the milliseconds counted toward
     * the next one.
     */
    private byte seaSide;
    private int seaTimer;
    /**
     * cheatStep is the index of the next expected key of the sequence in update, -1 while waiting
     * for the first. cheatTimer allows 1000 ms per key; when it runs out the sequence starts over.
     */
    private int cheatTimer;
    private int cheatStep;
    /**
     * Set when the player opens the menu from a level. initialize, startLevel and unload return
     * early while it is set.
     */
    public static boolean paused;
    /**
     * Draw group for each car part index 0..11, matched to playerSprites by spawnCar.
     */
    private static byte[] carGroups = {100, 99, 98, 101, 102, 121, 122, 123, 124, 125, 126, 127};
    /**
     * One flag per car part. Indices 3..11 each add a part and one step of top speed in spawnCar.
     * startLevel saves them from offset 11 of the save record.
     */
    public static byte[] unlocks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * False until the first outro upgrade. Until then the car sheet loads with /coche.pal, and
     * afterwards without that palette file.
     */
    private boolean carUpgraded = false;
    /**
     * Last mode passed to setPlayerAnim; -1 makes the next call reapply a mode even if it is the
     * same.
     */
    private int playerAnim;
    /**
     * Which slot-0 animation handleMovement last set during rage: 0 standing, 1 walking.
     */
    private int rageAnim;
    /**
     * 1 faces right and 0 left. flipFlags holds the flip value of the last setAnim call: 0 for
     * right, 1 for left.
     */
    private int facing = 1;
    private int flipFlags;
    /**
     * Set once levelView reports the map end; it stops new waves and starts the exit hop.
     */
    private boolean stageEnding;
    private boolean irisActive;
    /**
     * Race exhaust: a smoke puff every 400 ms, cycling effect slots 5..8.
     */
    private int smokeTimer;
    private byte smokeFrame;
    /**
     * carExited means the car has driven out and the outro has begun; raceStarted means the race
     * countdown has ended.
     */
    private boolean carExited;
    private boolean raceStarted;
    /**
     * Spawn position codes, one per enemy of a group. Codes 0..2 enter at x -16 and face right;
     * codes 3..5 enter at getWidth()+16 and face left. Within each triple the baseY is groundY-44,
     * groundY-24 and groundY.
     */
    private static final byte[] seqA0 = {1};
    private static final byte[] seqA1 = {4};
    private static final byte[] seqA2 = {0, 2};
    private static final byte[] seqA3 = {0, 1};
    private static final byte[] seqA4 = {1, 2};
    private static final byte[] seqA5 = {3, 5};
    private static final byte[] seqA6 = {3, 4};
    private static final byte[] seqA7 = {4, 5};
    private static final byte[] seqA8 = {0, 1, 2};
    private static final byte[] seqA9 = {3, 4, 5};
    private static final byte[] seqA10 = {0, 2, 4};
    private static final byte[] seqA11 = {3, 5, 1};
    private static final byte[] seqA12 = {1, 4};
    private static final byte[] seqA13 = {0, 5};
    private static final byte[] seqA14 = {2, 3};
    private static final byte[] seqA15 = {0, 3};
    private static final byte[] seqA16 = {2, 5};
    /**
     * Indexed by the first number of each wave group.
     */
    private static final byte[][] positionPatterns = {
        seqA0, seqA1, seqA2, seqA3, seqA4, seqA5, seqA6, seqA7, seqA8, seqA9, seqA10, seqA11, seqA12, seqA13, seqA14, seqA15,
        seqA16
    };
    /**
     * Enemy type codes, used in spawn order; typeIndex maps codes 2..22 to 0..10. update reads
     * both the position pattern and the type pattern at spawnedInGroup, so a type pattern needs at
     * least as many codes as the position pattern of its group.
     */
    private static final byte[] seqB0 = {2};
    private static final byte[] seqB1 = {2, 2};
    private static final byte[] seqB2 = {2, 2, 2};
    private static final byte[] seqB3 = {2, 4};
    private static final byte[] seqB4 = {4, 4};
    private static final byte[] seqB5 = {4, 4, 4};
    private static final byte[] seqB6 = {2, 10};
    private static final byte[] seqB7 = {10, 2, 2};
    private static final byte[] seqB8 = {10, 4, 4};
    private static final byte[] seqB9 = {6};
    private static final byte[] seqB10 = {6, 6};
    private static final byte[] seqB11 = {6, 6, 6};
    private static final byte[] seqB12 = {2, 4, 6};
    private static final byte[] seqB13 = {2, 6, 2};
    private static final byte[] seqB14 = {4, 6, 4};
    private static final byte[] seqB15 = {6, 10, 6};
    private static final byte[] seqB16 = {8};
    private static final byte[] seqB17 = {8, 8};
    private static final byte[] seqB18 = {8, 2};
    private static final byte[] seqB19 = {8, 2, 2};
    private static final byte[] seqB20 = {8, 4, 4};
    private static final byte[] seqB21 = {10, 8};
    private static final byte[] seqB22 = {10, 8, 4};
    private static final byte[] seqB23 = {8, 20};
    private static final byte[] seqB24 = {8, 6, 20};
    private static final byte[] seqB25 = {14};
    private static final byte[] seqB26 = {8, 14, 20};
    private static final byte[] seqB27 = {6, 14, 6};
    private static final byte[] seqB28 = {8, 20, 8};
    private static final byte[] seqB29 = {20, 8, 20};
    private static final byte[] seqB30 = {20, 20};
    private static final byte[] seqB31 = {14, 20};
    private static final byte[] seqB32 = {6, 14};
    private static final byte[] seqB33 = {20, 14, 20};
    private static final byte[] seqB34 = {8, 8};
    private static final byte[] seqB35 = {8, 8, 14};
    private static final byte[] seqB36 = {20, 20, 20};
    private static final byte[] seqB37 = {8, 8, 8};
    private static final byte[] seqB38 = {16, 16};
    private static final byte[] seqB39 = {16, 16, 16};
    private static final byte[] seqB40 = {16, 20, 16};
    private static final byte[] seqB41 = {20, 16, 20};
    private static final byte[] seqB42 = {20, 12, 20};
    private static final byte[] seqB43 = {16, 12, 20};
    private static final byte[] seqB44 = {20, 12, 16};
    private static final byte[] seqB45 = {12, 20};
    private static final byte[] seqB46 = {22};
    private static final byte[] seqB47 = {12};
    private static final byte[] seqB48 = {6, 12, 6};
    private static final byte[] seqB49 = {6, 16, 6};
    private static final byte[] seqB50 = {20, 6, 20};
    private static final byte[] seqB51 = {10};
    /**
     * Indexed by the second number of each wave group.
     */
    private static final byte[][] typePatterns = {
        seqB0, seqB1, seqB2, seqB3, seqB4, seqB5, seqB6, seqB7, seqB8, seqB9, seqB10, seqB11, seqB12, seqB13, seqB14, seqB15,
        seqB16, seqB17, seqB18, seqB19, seqB20, seqB21, seqB22, seqB23, seqB24, seqB25, seqB26, seqB27, seqB28, seqB29, seqB30, seqB31,
        seqB32, seqB33, seqB34, seqB35, seqB36, seqB37, seqB38, seqB39, seqB40, seqB41, seqB42, seqB43, seqB44, seqB45, seqB46, seqB47,
        seqB48, seqB49, seqB50, seqB51
    };
    /**
     * Progress through the current wave: the group being fed, enemies spawned from it, enemies
     * alive now and enemies defeated. A group ends when defeatedInGroup equals groupSize.
     */
    private byte groupIndex;
    private byte spawnedInGroup;
    private byte aliveEnemies;
    private byte defeatedInGroup;
    /**
     * Tables for the current wave, one entry per group. update builds them from waveData when the
     * map position reaches a trigger.
     */
    private byte[][] groupTypes;
    private byte[][] groupPositions;
    private byte[] groupMaxAlive;
    /**
     * Map positions that start each wave, read in order by waveIndex, plus one trailing entry that
     * stays 0.
     */
    private short[] waveTriggers;
    private int groupSize;
    private byte waveIndex;
    /**
     * Per wave, three bytes per group: position pattern, type pattern, and the most enemies alive
     * at once.
     */
    private byte[][] waveData;
    /**
     * State kept between readInt calls: the digit buffer, and the byte that ended the previous
     * number, so no byte is lost between two numbers. The initial -1 is not a digit, so the first
     * call reads on.
     */
    private static StringBuffer numberBuffer = new StringBuffer();
    private static byte lastByte = -1;
    /**
     * Stops further spawns after a boss spawns, until no enemy is alive.
     */
    private boolean spawnHeld;
    /**
     * Set when a boss spawns: type 22 always, and types 10 and 12 in round 3 at map position 65.
     * It makes types 10 and 12 vulnerable and changes how throwers and chargers finish.
     */
    private boolean bossWave;
    private byte[] enemyType;
    /**
     * -1 for a free slot, else the slot's own index. spawnEnemy takes the first free one and
     * removeEnemy frees it.
     */
    private byte[] slotUsed;
    /**
     * Per slot: 0 plain chase, 1 slow until the player turns away, 2 fast, 3 thrower, 4 charger, 5
     * chase lead, 6 walks up and explodes, 7 boss that calls helpers.
     */
    private byte[] enemyBehavior;
    private byte spawnSlot;
    /**
     * Blink counter and timer for state 7; see updateEnemy.
     */
    private byte[] blinkCount;
    private int[] blinkTimer;
    /**
     * Starting health, indexed by typeIndex; type 22 maps to index 10 and starts with 1000.
     */
    private static int[] maxHealthTable = {
        100, 125, 150, 100, 500, 1000, 100, 100, 100, 200,
        1000
    };
    /**
     * Points for a kill, indexed by typeIndex. Index 6 (type 14) is -1000, so that kill lowers the
     * score.
     */
    private static int[] scoreTable = {
        100, 150, 300, 200, 1000, 5000, -1000, 200, 100, 500,
        2500
    };
    /**
     * Scratch step and facing for the enemy being updated.
     */
    private int moveX;
    private int moveY;
    private int moveFacing;
    /**
     * Arc peak for each dying enemy. damageEnemy sets it to jumpPower<<1, and it is halved at each
     * bounce while above 131072 (16 px).
     */
    private int[] deathPower;
    /**
     * Per slot: the wait before attacking in state 1, the run-up time of a charger, or the attack
     * cooldown of the chase lead.
     */
    private int[] enemyTimer;
    /**
     * Ball stage: 0 waiting, 1 tracking the player overhead, 2 dropping, 3 rising. ballTimer
     * counts up to 0 from negative waits in ms.
     */
    private byte ballState;
    private int ballTimer;
    /**
     * Swings done in the current melee attack, or the animation frame of a throw.
     */
    private byte[] attackCount;
    /**
     * Whether the hit test of the current swing has run on its frame 1, so each swing is tested
     * once.
     */
    private boolean[] hitChecked = new boolean[3];
    /**
     * Per throwKind, x,y offset pairs of the projectile from the thrower for animation frames
     * 0..2; throwDir mirrors the x values.
     */
    private static final short[][] throwOffsets;
    private byte throwDir = 1;
    /**
     * True while a thrown projectile is still in a thrower's hand; only one throw is tracked at a
     * time.
     */
    private boolean throwing;
    private byte throwKind;
    private byte projectileSlot;
    /**
     * Scratch values written by chaseX, pushApart and the hit tests.
     */
    private int distX;
    private int distXAbs;
    private int moveSpeed;
    private int reach;
    private int edgeMargin;
    /**
     * -1 lets enemies face the player. Any other value is forced on approaching enemies; the chase
     * sets 1.
     */
    private byte forcedFacing = -1;
    /**
     * Per projectile: 0 free, 1 float arcing, 2 flying straight, 3 float carried by the player, 4
     * held in the thrower's hand.
     */
    private byte[] projectileState;
    private byte[] projectileDir;
    /**
     * Last mode from setEnemyAnim per slot; -1 forces the next call to reapply.
     */
    private int[] enemyAnim;
    /**
     * 1 once setPushAnim has set the push animation; setEnemyAnim clears it.
     */
    private byte[] partAnimSet;
    private int[] enemyFacing;
    /**
     * shakeCount counts key presses that free the player from the float in state 7; shakeTimer
     * clears that count every 2000 ms.
     */
    private int shakeCount;
    private int shakeTimer;
    /**
     * Depth direction of the idle wander: 0 up, 1 down.
     */
    private byte wanderDir;
    /**
     * Weapon kind restored when a thrown weapon is picked up again.
     */
    private byte thrownWeapon;
    /**
     * Scratch index of the first sprite of the pair being moved.
     */
    private int pairIndex;
    /**
     * hudDirty makes drawHud redraw bars and numbers. panelDirty and panelRedraw do the same for
     * the target panel, and panelRedraw also repaints its background.
     */
    private boolean hudDirty;
    /**
     * Alternates between 0 and 1 each frame to flash the full rage bar.
     */
    private int rageBlink;
    private static int[] healthColors;
    private static int[] rageColors;
    private static int[] rageFlashColors;
    private int hudHeight;
    private boolean panelDirty;
    /**
     * Slot of the enemy shown in the target panel (the last one hit or hitting), and its
     * typeIndex. shownType is the type whose portrait is in panelImage, or -1 for none.
     */
    private int targetEnemy;
    private int targetType;
    /**
     * Indexed by typeIndex; portraitOffsets holds an x,y pair per type for placing the portrait
     * inside the panel.
     */
    private static String[] enemyNames;
    private static int[] portraitOffsets;
    /**
     * 76x18 off-screen image holding the target panel, drawn near the top of the play area.
     */
    private Bitmap panelImage;
    private Graphics panelGraphics;
    private static boolean panelRedraw;
    private int shownType;
    /**
     * sceneSlot is the next sceneryList slot for spawnAt; itemSlot is the item slot last chosen by
     * spawnPickup.
     */
    private byte sceneSlot;
    private byte itemSlot;
    /**
     * Up to 6 pickups or obstacles; spriteList slot itemSlotBase+i shows entry i.
     */
    private Sprite[] items;
    /**
     * Iris wipe: the current ring radius, the step (the radius starts at step*36) and the colour
     * index.
     */
    private int irisRadius;
    private byte irisStep;
    private byte irisColor;
    /**
     * Milliseconds since the outro car appeared; the upgrade happens at 1500.
     */
    private int outroTimer;
    /**
     * Horizontal drift given to every sprite as the car drives off; it rises by 1 each frame.
     */
    private short carDrift;
    private boolean carLeaving;
    /**
     * Set once the results table is being drawn.
     */
    private boolean resultsActive;
    private static int[] irisColors;
    /**
     * Set when the player dismisses the results; the next update sets this screen again.
     */
    private boolean introPending;
    /**
     * Milliseconds shown in the results table (one line per 1000 ms), or the credits scroll
     * offset, which counts down from getHeight().
     */
    private int textTimer;
    private static String[] introTexts;
    /**
     * Credits state is static: the lines, their centring offsets, the size, the last drawn scroll
     * and two images that are swapped after each redraw.
     */
    private static short creditCount;
    private static short[] creditOffsets;
    private static String[] creditTexts;
    private static int creditWidth;
    private static int creditHeight;
    private static int creditLastScroll;
    private static Bitmap creditImageA;
    private static Graphics creditGraphicsA;
    private static Bitmap creditImageB;
    private static Graphics creditGraphicsB;

    /**
     * Sizes the animation bookkeeping for the three enemy slots and marks the HUD and panel for a
     * first draw. No target enemy is set yet.
     */
    public LevelScreen(MenuScreen menuScreen)
    {
        enemyAnim = new int[3];
        partAnimSet = new byte[3];
        enemyFacing = new int[3];
        hudDirty = true;
        hudHeight = 0;
        panelDirty = true;
        targetEnemy = -1;
        targetType = -1;
        shownType = -1;
        textTimer = 0;
        owner = menuScreen;
    }

    /**
     * Called as the screen gains or loses focus. On gain the HUD and panel redraw; on loss the
     * music stops when sound is on. The clock is suspended while the screen is inactive.
     */
    public final void setActive(boolean active)
    {
        if(active)
        {
            hudDirty = true;
            panelDirty = true;
        }
        else if(App.soundOn)
        {
            if(musicPlayer != null)
                GameClock.stopPlayer(musicPlayer);
            App.musicPlaying = false;
        }
        GameClock.instance.suspended = !active;
    }

    /**
     * Advances stage and round and loads what the next level needs, or sets up the credits after
     * the last level. The call always takes at least 5 seconds.
     */
    public final void initialize()
    {
        // The music player is made before the paused check, so a level resumed from the menu still
        // has one.
        if(musicPlayer == null)
            musicPlayer = GameClock.instance.createPlayer("/ingame.mid", "audio/midi");
        if(paused)
            return;
        long startMillis = System.currentTimeMillis();
        // After round 4 comes round 1 of the next stage. Past stage 3 the game wraps to stage 1
        // round 0 and shows the credits with a 10000 point bonus: stage 3 round 4 becomes round 5,
        // then round 1 of stage 4, then the credits.
        if(++round > 4)
        {
            round = 1;
            stage++;
        }
        if(stage > 3)
        {
            stage = 1;
            round = 0;
            finalCredits = true;
            score += 10000;
        }
        if(!finalCredits)
            sceneId = (byte)((stage - 1 << 2) + round);
        else
            sceneId = -1;
        if(finalCredits)
        {
            // A failed load leaves finalImage null, and render then skips drawing it.
            try
            {
                finalImage = Bitmap.load("/neng_final.png");
            }
            catch(Exception e1) { }
            String[] finalLines;
            (finalLines = App.loadText("/final.txt", App.font, getWidth(), null))[6] = new StringBuffer().append(score).toString();
            String[] creditList = App.loadText("/credits.txt", App.font, getWidth(), null);
            // Final text lines come first, then the credit lines, as one list for setCredits.
            creditLines = new String[finalLines.length + creditList.length];
            for(int idx = 0; idx < creditLines.length; idx++)
            {
                creditLines[idx] = new String();
                if(idx < finalLines.length)
                    creditLines[idx] = finalLines[idx];
                else
                    creditLines[idx] = creditList[idx - finalLines.length];
            }

            System.gc();
            setCredits(creditLines, getWidth(), getHeight());
            // Keys are cleared so a press from the last level does not carry into the credits.
            GameClock.instance.keys = 0;
            // The credits start at textTimer = getHeight() and count down one per tick; see update.
            textTimer = getHeight();
            return;
        }
        // Round 4 of each stage is the car race.
        bonusStage = false;
        if(round == 4)
            bonusStage = true;
        // A new sprite manager is made for each level, and SpriteManager.level points it back at
        // this screen.
        spriteList = new SpriteManager(21);
        SpriteManager.level = this;
        try
        {
            if(!bonusStage)
            {
                itemSlotBase = 12;
                itemSlot = (byte)itemSlotBase;
                // Player and weapon assets are loaded once. Both weapon kinds read the same file,
                // each with its own sheet and FrameSet.
                if(playerSheet == null)
                {
                    playerSheet = new IndexMapper().load("/neng.s");
                    weaponSheets = new IndexMapper[2];
                    weaponSheets[0] = new IndexMapper().load("/neng_weapons.s");
                    weaponSheets[1] = new IndexMapper().load("/neng_weapons.s");
                    weaponAnims = new FrameSet[2];
                    weaponAnims[0] = new FrameSet().load("/neng_weapons.a", weaponSheets[0]);
                    weaponAnims[1] = new FrameSet().load("/neng_weapons.a", weaponSheets[1]);
                    playerAnims = new FrameSet().load("/neng.a", playerSheet);
                }
                if(enemySheets == null)
                {
                    enemySheets = new IndexMapper[12];
                    enemyAnims = new FrameSet[12];
                }
                // Enemy sheets load only for the stages and rounds that use them, and are kept
                // afterwards. Palette files give colour variants of the same sheet.
                if(enemySheets[0] == null && stage == 1)
                {
                    enemySheets[0] = new IndexMapper().load("/hans.s");
                    enemyAnims[0] = new FrameSet().load("/hans.a", enemySheets[0]);
                }
                if(enemySheets[1] == null && stage == 1)
                {
                    enemySheets[1] = new IndexMapper().load("/hans.s", "/hans_b.pal", -1, -1);
                    enemyAnims[1] = new FrameSet().load("/hans.a", enemySheets[1]);
                }
                if(enemySheets[2] == null && stage == 1 && (round == 1 || round == 2 || round == 3) || stage == 2 && round == 1 || stage == 3 && round == 3)
                {
                    enemySheets[2] = new IndexMapper().load("/hans.s", "/hans_c.pal", -1, -1);
                    enemyAnims[2] = new FrameSet().load("/hans.a", enemySheets[2]);
                }
                if(enemySheets[4] == null && stage == 1)
                {
                    enemySheets[4] = new IndexMapper().load("/hasselhoff.s");
                    enemyAnims[4] = new FrameSet().load("/hasselhoff.a", enemySheets[4]);
                    // The float image comes with index 4 in stage 1; updateProjectiles,
                    // drawOverlay and drawCarried read floatImages[0].
                    floatImages = new Bitmap[4];
                    floatImages[0] = Bitmap.load("/flotador.png");
                }
                if(enemySheets[3] == null && (stage == 1 && round == 3 || stage == 2 && round <= 2))
                {
                    enemySheets[3] = new IndexMapper().load("/crocodile.s");
                    enemyAnims[3] = new FrameSet().load("/crocodile.a", enemySheets[3]);
                }
                if(enemySheets[9] == null && (stage == 2 && round < 3 || stage == 3 && (round == 1 || round == 3)))
                {
                    enemySheets[9] = new IndexMapper().load("/crocodile.s", "/coco_b.pal", -1, -1);
                    enemyAnims[9] = new FrameSet().load("/crocodile.a", enemySheets[9]);
                }
                if(enemySheets[10] == null && stage == 3 && (round == 1 || round == 3))
                {
                    enemySheets[10] = new IndexMapper().load("/crocodile.s", "/coco_c.pal", -1, -1);
                    enemyAnims[10] = new FrameSet().load("/crocodile.a", enemySheets[10]);
                }
                if(enemySheets[6] == null && stage == 2)
                {
                    enemySheets[6] = new IndexMapper().load("/police.s");
                    enemyAnims[6] = new FrameSet().load("/police.a", enemySheets[6]);
                }
                if(enemySheets[5] == null && stage == 3)
                {
                    enemySheets[5] = new IndexMapper().load("/gorila.s");
                    enemyAnims[5] = new FrameSet().load("/gorila.a", enemySheets[5]);
                }
                if(enemySheets[7] == null && stage == 3 && (round == 1 || round == 3))
                {
                    enemySheets[7] = new IndexMapper().load("/oso.s");
                    enemyAnims[7] = new FrameSet().load("/oso.a", enemySheets[7]);
                }
                if(enemySheets[8] == null && stage == 2 && round == 1)
                {
                    enemySheets[8] = new IndexMapper().load("/pizzaman.s");
                    enemyAnims[8] = new FrameSet().load("/pizzaman.a", enemySheets[8]);
                }
                // Stage 2 round 2 has the falling ball; its image and state reset here.
                if(stage == 2 && round == 2)
                {
                    ballImage = Bitmap.load("/bola.png");
                    ballState = 0;
                    ballTimer = 0;
                }
                // Background figures used by spawnAt kinds 0..3, and the pointer sprites drawn
                // with them.
                if(castSheets == null || castSheets[0] == null)
                {
                    castSheets = new IndexMapper[4];
                    castAnims = new FrameSet[4];
                    castSheets[0] = new IndexMapper().load("/buenafuente_b.s", "/buenafuente_b_3.pal", 1, 5);
                    castSheets[1] = new IndexMapper().load("/buenafuente_b.s");
                    castSheets[2] = new IndexMapper().load("/buenafuente_b.s", "/buenafuente_b_2.pal", 1, 5);
                    castSheets[3] = new IndexMapper().load("/angie.s");
                    castAnims[0] = new FrameSet().load("/buenafuente_b.a", castSheets[0]);
                    castAnims[1] = new FrameSet().load("/buenafuente_b.a", castSheets[1]);
                    castAnims[2] = new FrameSet().load("/buenafuente_b.a", castSheets[2]);
                    castAnims[3] = new FrameSet().load("/angie.a", castSheets[3]);
                    pointerSheet = new IndexMapper().load("/buenafuente_p.s");
                    pointerAnims = new FrameSet().load("/buenafuente_p.a", pointerSheet);
                }
                if(stage == 1 && seaSheet == null)
                {
                    seaSheet = new IndexMapper().load("/sea_anims.s");
                    seaAnims = new FrameSet().load("/sea_anims.a", seaSheet);
                }
            } else
            {
                // The race needs only figure 3 and the car. The car sheets reload on every race,
                // choosing the sheet by carUpgraded.
                if(castSheets == null)
                {
                    castSheets = new IndexMapper[4];
                    castAnims = new FrameSet[4];
                    castSheets[3] = new IndexMapper().load("/angie.s");
                    castAnims[3] = new FrameSet().load("/angie.a", castSheets[3]);
                }
                itemSlotBase = 13;
                itemSlot = (byte)itemSlotBase;
                carSheets = new IndexMapper[2];
                if(!carUpgraded)
                    carSheets[0] = new IndexMapper().load("/coche.s", "/coche.pal", 1, 1);
                else
                    carSheets[0] = new IndexMapper().load("/coche.s");
                carSheets[1] = new IndexMapper().load("/coche_p.s");
                carAnims = new FrameSet[2];
                carAnims[0] = new FrameSet().load("/coche.a", carSheets[0]);
                carAnims[1] = new FrameSet().load("/coche_p.a", carSheets[1]);
                if(smokeSheet == null)
                {
                    smokeSheet = new IndexMapper().load("/humo.s");
                    smokeAnims = new FrameSet().load("/humo.a", smokeSheet);
                }
                if(timeImage == null)
                    timeImage = Bitmap.load("/time.png");
            }
            // Explosion and item sheets are shared by every kind of level.
            if(explosionSheet == null)
            {
                explosionSheet = new IndexMapper().load("/explosion.s");
                explosionAnims = new FrameSet().load("/explosion.a", explosionSheet);
            }
            if(itemSheet == null)
            {
                itemSheet = new IndexMapper().load("/atr.s");
                itemAnims = new FrameSet().load("/atr.a", itemSheet);
            }
            // New scenery and effect managers per level, so nothing from the previous level keeps
            // drawing.
            sceneryList = new SpriteManager(10);
            effectList = new SpriteManager(10);
            if(goImage == null)
            {
                goImage = Bitmap.load("/go.png");
                shadowImage = Bitmap.load("/sombra_t.png");
                hudImage = Bitmap.load("/marcador.png");
            }
            if(hudBottomImage == null)
                hudBottomImage = Bitmap.load("/marcador_2.png");
            if(panelImage == null)
                panelImage = Bitmap.create(76, 18);
            // Wave and map files are named from stage and round, e.g. /2_3.txt and /2_3.m3 for
            // stage 2 round 3.
            loadWaves(new StringBuffer("/").append(stage).append("_").append(round).append(".txt").toString());
            levelView = new LevelView(new StringBuffer("/").append(stage).append("_").append(round).append(".m3").toString(), 16, 0, this);
            if(endStats == null)
                endStats = App.loadText("/endstats.txt", App.font, getWidth(), null);
        }
        catch(Exception e1) { }
        long elapsed;
        // Loading is padded to 5000 ms: if it took 1200 ms, the thread sleeps 3800.
        if((elapsed = System.currentTimeMillis() - startMillis) < 5000L)
            try
            {
                Thread.sleep(5000L - elapsed);
            }
            catch(InterruptedException e1) { }
    }

    /**
     * Releases data when the screen is left: the music stops and the credit buffers are dropped.
     * While paused the enemy tables stay so the level can resume; otherwise they are nulled and
     * startLevel rebuilds them.
     */
    public final void unload()
    {
        if(App.musicPlaying)
        {
            if(musicPlayer != null)
                GameClock.stopPlayer(musicPlayer);
            App.musicPlaying = false;
        }
        if(finalImage != null || creditTexts != null)
        {
            finalImage = null;
            if(creditCount != 0)
            {
                for(int idx = 0; idx < creditCount; idx++)
                    creditTexts[idx] = null;

                creditTexts = null;
                creditImageB = null;
                creditImageA = null;
                creditGraphicsB = null;
                creditGraphicsA = null;
                creditCount = 0;
            }
        }
        if(paused)
            return;
        enemyType = null;
        enemyHealth = null;
        deathPower = null;
        slotUsed = null;
        enemyTimer = null;
        attackCount = null;
        enemyBehavior = null;
        waveData = null;
        groupPositions = null;
        groupTypes = null;
        groupMaxAlive = null;
        System.gc();
    }

    /**
     * Resets the per-level state, saves progress and places the player or the car. Paused and
     * credits runs return at once, and the result is always true.
     */
    public final boolean startLevel()
    {
        if(paused)
            return true;
        if(finalCredits)
            return true;
        if(levelView != null)
            levelView.reset(true);
        // Save record, one row: stage at 0, round at 1, health from offset 2, score from offset 6,
        // lives at 10 and the unlock flags from 11.
        byte[][] saveBlock;
        (saveBlock = new byte[1][11 + unlocks.length])[0][0] = (byte)stage;
        saveBlock[0][1] = (byte)round;
        GameClock.putInt(health, saveBlock[0], 2);
        GameClock.putInt(score, saveBlock[0], 6);
        saveBlock[0][10] = (byte)lives;
        System.arraycopy(unlocks, 0, saveBlock[0], 11, unlocks.length);
        GameClock.saveTable("neng_save", saveBlock);
        topBound = (short)(levelView.groundY - 48);
        bottomBound = levelView.groundY;
        textTimer = 0;
        accelCounter = 0;
        outroActive = false;
        resultsShown = false;
        waveActive = false;
        stageEnding = false;
        carChase = false;
        hudDirty = true;
        panelDirty = true;
        heldWeapon = 0;
        bossWave = false;
        panelRedraw = true;
        gameOver = false;
        carExited = false;
        gameOverTimer = 2000;
        // Time bonus in ms, drained by update until the map end, e.g. 40000 at stage 2. Half of what
        // is left is paid at the results.
        timeBonus = 20000 + stage * 10000;
        raceSeconds = 0;
        raceTenths = 0;
        forcedFacing = -1;
        groupIndex = 0;
        spawnedInGroup = 0;
        aliveEnemies = 0;
        defeatedInGroup = 0;
        groupSize = 0;
        waveIndex = 0;
        // Per-slot enemy arrays are made once, and again only after unload nulls them; all three
        // slots start free.
        if(enemyType == null)
        {
            enemyType = new byte[3];
            enemyHealth = new int[3];
            deathPower = new int[3];
            slotUsed = new byte[3];
            enemyTimer = new int[3];
            attackCount = new byte[3];
            enemyBehavior = new byte[3];
            blinkCount = new byte[3];
            blinkTimer = new int[3];
            for(int idx = 0; idx < 3; idx++)
                slotUsed[idx] = -1;

        }
        // The race waits 32 ticks before the car moves. The car starts half its width plus 8 from
        // the left edge at depth groundY-groundY/6, which is 100 for groundY 120.
        if(bonusStage)
        {
            accelCounter = -32;
            carSpeed = 0;
            int spawnY = levelView.groundY - levelView.groundY / 6;
            spawnCar(carSheets[0].frames[0].width / 2 + 8, 0, spawnY, false);
            return true;
        }
        getWidth();
        // Player start depth groundY-groundY/5, e.g. 96 for groundY 120.
        int spawnY = levelView.groundY - levelView.groundY / 5;
        if(spriteList == null)
            spriteList = new SpriteManager(21);
        weaponSlot = 18;
        playerSprites = new Sprite[2];
        // Group 120 on playerSprites[1] is what movePair and moveDepth test to tell the player
        // from an enemy pair.
        playerSprites[0] = spriteList.sprites[1];
        playerSprites[1] = spriteList.sprites[0];
        playerSprites[1].group = 120;
        playerSprites[0].group = 121;
        setDepth(playerSprites, 0, spawnY);
        weaponSprites = new Sprite[3];
        enemySprites = new Sprite[6];
        // respawnPlayer puts the player above the screen, and state 8 then drops it in.
        respawnPlayer();
        playerState = 8;
        jumpPower = playerSheet.frames[1].height + playerSheet.frames[2].height << 12;
        // Thrown weapons and projectiles start with every slot free (state 0).
        enemyState = new byte[3];
        projectiles = new Sprite[4];
        thrownState = new byte[3];
        thrownDir = new byte[3];
        thrownHits = new byte[3];
        projectileState = new byte[4];
        projectileDir = new byte[4];
        // Chase rounds have one lead enemy with behaviour 5, entering at position 1 (left side,
        // middle depth): type 14 on stage 2 and type 12 on stage 3.
        if(stage == 2 && round == 3 || stage == 3 && round == 2)
        {
            carMaxSpeed = 4;
            carSpeed = 0;
            carChase = true;
            carMaxSpeed = 4;
            carSheets = new IndexMapper[2];
            carSheets[0] = new IndexMapper();
            carSheets[1] = new IndexMapper();
            if(stage == 2)
                spawnEnemy((byte)14, 1, (byte)5);
            if(stage == 3)
                spawnEnemy((byte)12, 1, (byte)5);
        }
        // The ball starts at x -100, off screen, at the player's start depth, and waits there in
        // ballState 0.
        if(stage == 2 && round == 2)
        {
            (ballSprite = new Sprite()).tag = -4;
            // Frame 23 matches the ball branch of drawOverlay.
            spriteList.attach(ballSprite, 20, (byte)23);
            ballSprite.posX = -100;
            ballSprite.posY = 0;
            ballSprite.baseY = levelView.groundY - levelView.groundY / 5;
            ballSprite.group = 126;
        }
        return true;
    }

    /**
     * Rebuilds the car in spriteList at x spawnX and depth spawnBaseY: parts 0..2 always, then
     * each unlocked part 3..11. With reload set, the old car sheets are released and loaded again,
     * choosing the sheet by carUpgraded. The second argument is not read.
     */
    private void spawnCar(int spawnX, int unused, int spawnBaseY, boolean reload)
    {
        // Top speed restarts at 4 and gains 1 per unlocked part, so two unlocked parts give 6.
        carMaxSpeed = 4;
        spriteList.clear();
        if(carSheets == null || reload)
        {
            if(reload && carSheets != null)
            {
                carSheets[0].release();
                carSheets[1].release();
                if(carAnims != null)
                {
                    carAnims[0].release();
                    carAnims[1].release();
                }
                carSheets = null;
                carAnims = null;
                System.gc();
            }
            carSheets = new IndexMapper[2];
            try
            {
                if(!carUpgraded)
                    carSheets[0] = new IndexMapper().load("/coche.s", "/coche.pal", 1, 1);
                else
                    carSheets[0] = new IndexMapper().load("/coche.s");
                carSheets[1] = new IndexMapper().load("/coche_p.s");
                carAnims = new FrameSet[2];
                carAnims[0] = new FrameSet().load("/coche.a", carSheets[0]);
                carAnims[1] = new FrameSet().load("/coche_p.a", carSheets[1]);
            }
            catch(Exception e1) { }
        }
        // The player references become 13 car part entries; the clear above removed the on-foot
        // sprites.
        playerSprites = null;
        System.gc();
        playerSprites = new Sprite[13];
        // Parts are spawned into slots 2, 1 and 0, then read back by slot index.
        spriteList.spawn(carAnims[1], 2, 1, spawnX, 0, 0, 0, 2);
        spriteList.spawn(carAnims[1], 1, 0, spawnX, 0, 0, 0, 2);
        spriteList.spawn(carAnims[0], 0, 0, spawnX, 0, 0, 0, 2);
        for(int idx = 0; idx < 3; idx++)
        {
            playerSprites[idx] = spriteList.sprites[idx];
            playerSprites[idx].group = carGroups[idx];
            playerSprites[idx].baseY = spawnBaseY;
        }

        for(int idx = 3; idx <= 11; idx++)
            if(unlocks[idx] != 0)
            {
                spriteList.spawn(carAnims[1], idx, idx, spawnX, 0, 0, 0, 2);
                playerSprites[idx] = spriteList.sprites[idx];
                playerSprites[idx].group = carGroups[idx];
                playerSprites[idx].baseY = spawnBaseY;
                carMaxSpeed++;
            }

    }

    /**
     * Starts player animation mode anim facing newFacing, and returns at once when both are
     * unchanged, so callers may call it every tick. Modes: 0 stand, 1 walk, 2 and 3 strikes, 4
     * finisher, 5 its follow-through, 6 jump or fall, 7 jump kick, 8 hurt, 9 shaking in the float,
     * 10 weapon throw. Modes 2, 3, 4 and 10 set playerState 1, and mode 8 sets 4.
     */
    private void setPlayerAnim(int anim, int newFacing)
    {
        if(playerAnim == anim && facing == newFacing)
            return;
        flipFlags = newFacing == 1 ? 0 : 1;
        switch(anim)
        {
        // In rage, spriteList slot 0 is left to handleMovement.
        case 0:
            spriteList.setAnim(1, playerAnims, 0, flipFlags, 1);
            if(!rageMode)
                spriteList.setAnim(0, playerAnims, 1, flipFlags, 1);
            if(heldWeapon != 0)
            {
                spriteList.sprites[weaponSlot].hidden = 0;
                spriteList.setAnim(weaponSlot, weaponAnims[heldWeapon - 1], 0 + (heldWeapon - 1) * 3, flipFlags, 1);
            }
            break;

        case 1:
            // During rage only a change of facing restarts slot 0, so the animation handleMovement
            // set keeps running.
            if(!rageMode)
            {
                spriteList.setAnim(1, playerAnims, 2, flipFlags, 2);
                spriteList.setAnim(0, playerAnims, 3, flipFlags, 2);
            } else
            if(newFacing != facing)
                spriteList.setAnim(0, playerAnims, 3, flipFlags, 2);
            if(heldWeapon != 0)
            {
                spriteList.setAnim(weaponSlot, weaponAnims[heldWeapon - 1], 1 + (heldWeapon - 1) * 3, flipFlags, 2);
                spriteList.sprites[weaponSlot].hidden = 0;
            }
            break;

        case 2:
            spriteList.setAnim(1, playerAnims, 4, flipFlags | 0x20, 1);
            playerState = 1;
            break;

        case 3:
            spriteList.setAnim(1, playerAnims, 5, flipFlags | 0x20, 1);
            playerState = 1;
            break;

        case 4:
            spriteList.setAnim(1, playerAnims, 9, flipFlags | 0x20, 2);
            spriteList.setAnim(0, playerAnims, 8, flipFlags | 0x20, 2);
            playerState = 1;
            break;

        case 5:
            spriteList.setAnim(1, playerAnims, 11, flipFlags | 0x20, 2);
            spriteList.setAnim(0, playerAnims, 10, flipFlags | 0x20, 2);
            break;

        // The held weapon hides during jump, hurt and float animations, and shows again for stand,
        // walk and throw.
        case 6:
            spriteList.setAnim(0, playerAnims, 7, flipFlags, 1);
            spriteList.setAnim(1, playerAnims, 6, flipFlags, 1);
            if(heldWeapon != 0)
                spriteList.sprites[weaponSlot].hidden = 1;
            break;

        case 7:
            spriteList.setAnim(0, playerAnims, 12, flipFlags | 0x20, 3);
            spriteList.setAnim(1, playerAnims, 6, flipFlags | 0x20, 3);
            break;

        case 8:
            spriteList.setAnim(0, playerAnims, 14, flipFlags | 0x20, 1);
            spriteList.setAnim(1, playerAnims, 13, flipFlags | 0x20, 1);
            playerState = 4;
            if(heldWeapon != 0)
                spriteList.sprites[weaponSlot].hidden = 1;
            break;

        case 9:
            spriteList.setAnim(0, playerAnims, 1, flipFlags | 0x20, 3);
            spriteList.setAnim(1, playerAnims, 15, flipFlags | 0x20, 3);
            if(heldWeapon != 0)
                spriteList.sprites[weaponSlot].hidden = 1;
            break;

        case 10:
            spriteList.setAnim(1, playerAnims, 16, flipFlags | 0x20, 2);
            spriteList.setAnim(0, playerAnims, 1, flipFlags, 2);
            playerState = 1;
            if(heldWeapon != 0)
            {
                spriteList.sprites[weaponSlot].hidden = 0;
                spriteList.setAnim(weaponSlot, weaponAnims[heldWeapon - 1], 2 + (heldWeapon - 1) * 3, flipFlags | 0x20, 2);
            }
            break;

        default:
            break;
        }
        // Recorded so the early return above works on the next call.
        playerAnim = anim;
        facing = newFacing;
    }

    /**
     * One game tick. It syncs the music with the sound setting, then runs the credits, or the
     * on-foot level (waves, ball, input, thrown weapons), or the car branch for races and chases.
     */
    public final void update()
    {
        if(App.soundOn && !App.musicPlaying)
        {
            if(musicPlayer == null)
                musicPlayer = GameClock.instance.createPlayer("/ingame.mid", "audio/midi");
            GameClock.startPlayer(musicPlayer, 1);
            App.musicPlaying = true;
        }
        if(!App.soundOn && App.musicPlaying)
        {
            if(musicPlayer != null)
                GameClock.stopPlayer(musicPlayer);
            App.musicPlaying = false;
        }
        if(finalCredits)
        {
            // The credits end once textTimer drops below 4 minus the text height: 40 lines of 10
            // px end after it passes -396. The menu is then sent to state 11.
            if(textTimer-- < -creditLines.length * App.font.lineHeight + 4)
            {
                GameClock.instance.keys = 0;
                MenuScreen.nextState = 11;
                finalCredits = false;
                sceneId = -1;
                GameClock.instance.setScreen(owner);
            }
            return;
        }
        // The time bonus drains in real milliseconds until the map end.
        if(!levelView.finished)
        {
            if(timeBonus > 0)
                timeBonus = (int)(timeBonus - GameClock.delta);
            else
                timeBonus = 0;
        }
        // Pausing hands the screen to the menu. The paused flag makes initialize, startLevel and
        // unload skip their work, so the level resumes unchanged.
        if(App.pausePressed())
        {
            paused = true;
            hudDirty = true;
            panelDirty = true;
            panelRedraw = true;
            GameClock.instance.setScreen(owner);
            return;
        }
        paused = false;
        // After the results were dismissed, the screen is set again to this one.
        if(introPending)
        {
            introPending = false;
            GameClock.instance.setScreen(this);
            if(finalCredits)
                return;
        }
        // Sea pieces drift across in stage 1 rounds 1 and 2, one at a time, in scenery slot 0.
        if(stage == 1 && round < 3)
        {
            if((seaTimer = (int)(seaTimer + GameClock.delta)) > 2000)
            {
                if(sceneryList.sprites[0].state == 0)
                {
                    // Side 0 enters at -64 and drifts right; side 1 enters at getWidth()+64 and
                    // drifts left. Each piece is freed once it passes the far side.
                    seaSide = (byte)App.random(2);
                    int seaKind;
                    // Kind 1 swims at y 24, and kinds 2 and 3 at y 32+16*kind, which is 64 or 80.
                    if((seaKind = 1 + App.random(3)) == 1)
                        sceneryList.spawn(seaAnims, 0, seaKind, -64 + (getWidth() + 64) * seaSide, 24, seaSide == 0 ? 1 : 0, 0, 2);
                    else
                        sceneryList.spawn(seaAnims, 0, seaKind, -64 + (getWidth() + 64) * seaSide, 32 + (seaKind << 4), seaSide == 1 ? 1 : 0, 0, 2);
                }
                // The next piece waits 2000 ms more than App.random(2000): a draw of 700 sets
                // -700, so 2700 ms pass before the next check succeeds.
                seaTimer = -App.random(2000);
            }
            Sprite seaSprite;
            if((seaSprite = sceneryList.sprites[0]).state != 0)
            {
                if(seaSide == 0)
                {
                    seaSprite.posX++;
                    if(seaSprite.posX > getWidth() + 64)
                        seaSprite.state = 0;
                } else
                {
                    seaSprite.posX--;
                    if(seaSprite.posX < -64)
                        seaSprite.state = 0;
                }
            }
        }
        if(!bonusStage && !carChase)
        {
            // At the map end the player starts the exit hop (state 9) at a quarter of jumpPower,
            // and stageEnding stops new waves.
            if(levelView.finished)
            {
                stageEnding = true;
                waveActive = true;
                if(playerState != 9)
                {
                    playerSprites[0].velocity = -1;
                    knockPower = jumpPower >> 2;
                    playerState = 9;
                }
            }
            // When the map reaches the next trigger, that wave's groups are unpacked into the
            // group tables. The trailing 0 entry of waveTriggers keeps waveIndex inside the array
            // after the last wave.
            if(levelView.position == waveTriggers[waveIndex] && !stageEnding)
            {
                byte wave = waveIndex++;
                groupPositions = new byte[waveData[wave].length / 3][];
                groupTypes = new byte[waveData[wave].length / 3][];
                groupMaxAlive = new byte[waveData[wave].length / 3];
                for(int idx = 0; idx < groupPositions.length; idx++)
                {
                    byte positionPattern = waveData[wave][idx * 3];
                    groupPositions[idx] = positionPatterns[positionPattern];
                    byte typePattern = waveData[wave][idx * 3 + 1];
                    groupTypes[idx] = typePatterns[typePattern];
                    groupMaxAlive[idx] = waveData[wave][idx * 3 + 2];
                }

                panelRedraw = true;
                aliveEnemies = 0;
                spawnedInGroup = 0;
                defeatedInGroup = 0;
                groupSize = 0;
                spawnSlot = 0;
                goTimer = 3000;
                targetEnemy = -1;
                waveActive = true;
            }
            // Feeds the current group: at most one spawn per tick, while fewer than its count have
            // come and fewer than its limit are alive.
            if(waveActive && !stageEnding && !ambushActive)
            {
                groupSize = groupPositions[groupIndex].length;
                if(spawnedInGroup < groupSize && aliveEnemies < groupMaxAlive[groupIndex] && !spawnHeld)
                {
                    byte type = groupTypes[groupIndex][spawnedInGroup];
                    byte position = groupPositions[groupIndex][spawnedInGroup];
                    byte behavior;
                    // Behaviour chosen by type. Types 10 and 12 are bosses in round 3 at map
                    // position 65, and type 22 always is.
                    switch(type)
                    {
                    case 2:
                        behavior = 1;
                        break;

                    case 4:
                        behavior = 0;
                        break;

                    case 6:
                        behavior = 0;
                        break;

                    case 8:
                        if(stage == 2 && round == 2)
                        {
                            behavior = 0;
                            break;
                        }
                        behavior = 2;
                        break;

                    case 10:
                        if(round == 3 && levelView.position == 65)
                        {
                            bossWave = true;
                            behavior = 0;
                            break;
                        }
                        behavior = 3;
                        break;

                    case 12:
                        if(round == 3 && levelView.position == 65)
                            bossWave = true;
                        behavior = 3;
                        break;

                    case 14:
                        behavior = 3;
                        break;

                    case 16:
                        behavior = 6;
                        break;

                    case 18:
                        behavior = 4;
                        break;

                    case 20:
                        behavior = 0;
                        break;

                    case 22:
                        bossWave = true;
                        behavior = 7;
                        break;

                    default:
                        behavior = 0;
                        break;
                    }
                    spawnEnemy(type, position, behavior);
                    // A boss stops further spawns until no enemy is alive.
                    if(bossWave)
                        spawnHeld = true;
                }
                // With a boss, the group ends only once nobody is alive, however many were
                // defeated.
                if(bossWave && aliveEnemies == 0)
                {
                    defeatedInGroup = (byte)groupSize;
                    spawnHeld = false;
                }
                // Group done: move to the next one. After the last group the wave ends, the
                // leftover enemy sprites are cleared and the effects removed.
                if(defeatedInGroup == groupSize && !spawnHeld)
                {
                    spawnedInGroup = 0;
                    defeatedInGroup = 0;
                    groupIndex++;
                    if(groupIndex == groupPositions.length)
                    {
                        spawnHeld = false;
                        spawnedInGroup = 0;
                        defeatedInGroup = 0;
                        groupIndex = 0;
                        waveActive = false;
                        panelDirty = true;
                        panelRedraw = true;
                        // updatePlayer starts the idle wander when idleTime is 2000 or more, which
                        // 5000 already is.
                        GameClock.instance.idleTime = 5000;
                        for(int idx = 0; idx < 6; idx++)
                            if(enemySprites[idx] != null)
                                enemySprites[idx].state = 0;

                        effectList.clear();
                    }
                }
                // A round 3 boss left alone calls two type 6 helpers, from the left and the right
                // at middle depth. The spawns raise aliveEnemies, so this fires once each time the
                // boss is alone.
                if(round == 3 && bossWave && aliveEnemies == 1 && enemyState[0] > 0)
                {
                    spawnEnemy((byte)6, 1, (byte)1);
                    spawnEnemy((byte)6, 4, (byte)1);
                }
                // Slots below spawnedInGroup are run; after game over they only stand.
                for(int idx = 0; idx < spawnedInGroup; idx++)
                    if(!gameOver)
                        updateEnemy(idx);
                    else
                        setEnemyAnim(idx, enemyType[idx], 0, enemyFacing[idx]);

            }
            if(!waveActive)
            {
                // Between waves the view follows the player. Past getWidth()>>1 the player steps back
                // 3 px and the map scrolls 3, except while knocked out (state 5 or 6).
                if(playerSprites[0].posX > getWidth() >> 1 && playerState != 5 && playerState != 6)
                {
                    playerSprites[0].posX -= 3;
                    playerSprites[1].posX -= 3;
                    levelView.scroll(3);
                }
            }
            if(stage == 2 && round == 1)
            {
                // The ambush timer counts only between waves, with at least 10 map steps left,
                // while the player is not dropping in and no enemy is alive.
                if(!waveActive && !stageEnding && levelView.position < levelView.length - 10)
                {
                    if(playerState != 8 && aliveEnemies == 0)
                        ambushTimer = (int)(ambushTimer + GameClock.delta);
                    else
                        ambushTimer = 0;
                    if(ambushTimer >= 2500 && aliveEnemies == 0 && goTimer <= 0)
                    {
                        // The timer restarts at -App.random(1000), which also picks the side:
                        // below -500 the ambusher comes from the right (position 4), otherwise
                        // from the left (position 1).
                        ambushTimer = -App.random(1000);
                        ambushActive = true;
                        spawnEnemy((byte)18, ambushTimer < -500 ? 4 : 1, (byte)4);
                    }
                }
                if(ambushActive)
                    updateEnemy(0);
            }
            if(stage == 2 && round == 2 && !stageEnding)
            {
                switch(ballState)
                {
                case 0:
                    ballTimer = (int)(ballTimer + GameClock.delta);
                    // Wait over: the ball hangs half a ground height up at the player's depth, and
                    // the next wait, -(500 + App.random(500)) ms, is set before it drops.
                    if(ballTimer >= 0)
                    {
                        ballSprite.baseY = playerSprites[0].baseY;
                        ballSprite.posY = (-levelView.groundY >> 1) - ballImage.getHeight();
                        ballTimer = -(500 + App.random(500));
                        ballState = 1;
                    }
                    break;

                case 1:
                    {
                        boolean moved = false;
                        // The ball tracks the player at 2 px per tick until it is within 8 across
                        // and 4 in depth, then it drops.
                        if(playerSprites[0].posX - ballSprite.posX < -8 || playerSprites[0].posX - ballSprite.posX > 8)
                        {
                            ballSprite.posX += playerSprites[0].posX - ballSprite.posX < 0 ? -2 : 2;
                            moved = true;
                        }
                        if(playerSprites[0].baseY - ballSprite.baseY < -4 || playerSprites[0].baseY - ballSprite.baseY > 4)
                        {
                            ballSprite.baseY += playerSprites[0].baseY - ballSprite.baseY < 0 ? -2 : 2;
                            moved = true;
                        }
                        if(!moved)
                            ballState = 2;
                        break;
                    }

                case 2:
                    if((ballTimer = (int)(ballTimer + GameClock.delta)) >= 0)
                    {
                        // The ball falls faster each tick: accelCounter rises by 2, giving steps
                        // of 2, 4, 6 px and so on until posY reaches 0.
                        if(ballSprite.posY < 0)
                        {
                            ballSprite.posY += accelCounter += 2;
                            break;
                        }
                        // Landing: the view shakes, and everyone within 26 px across and 16 in
                        // depth is hit, the player for 8192 (the whole bar) and enemies for 200.
                        levelView.shake = App.rng.nextInt() % 4;
                        blastArea(ballSprite, 26, 16, 8192, 200);
                        ballSprite.posY = 0;
                        accelCounter = 0;
                        ballTimer = -500;
                        ballState = 3;
                    }
                    break;

                // After landing the ball shakes the view for 500 ms and rises 3 px per tick. Then
                // it waits off one side, chosen at random, for -(1000 + App.random(3000)) ms.
                case 3:
                    if((ballTimer = (int)(ballTimer + GameClock.delta)) < 0)
                    {
                        levelView.shake = App.rng.nextInt() % 2;
                        break;
                    }
                    levelView.shake = 0;
                    if(ballSprite.posY > (-levelView.groundY >> 1) - ballImage.getHeight())
                    {
                        ballSprite.posY -= 3;
                        break;
                    }
                    ballTimer = -(1000 + App.random(3000));
                    ballSprite.posX = -ballImage.getWidth();
                    if(App.random(100) < 50)
                        ballSprite.posX = getWidth() + ballImage.getWidth();
                    ballState = 0;
                    break;

                default:
                    break;
                }
            }
            // A combo breaks after 800 ms without an attack.
            comboTimer -= (int)GameClock.delta;
            if(comboTimer <= 0)
                comboStep = 0;
            updateSprites();
            updateProjectiles();
            if((cheatTimer = (int)(cheatTimer - GameClock.delta)) <= 0)
                cheatStep = -1;
            // The block is labelled so the map-end cheat can skip the rest of the input handling
            // for this tick.
            input:
            {
                if(GameClock.instance.keys != 0)
                {
                    // a fixed key sequence unlocks the skip-stage and extra-lives cheats
                    switch(cheatStep)
                    {
                    case -1:
                        if(GameClock.instance.isKeyDown(8))
                        {
                            cheatTimer = 1000;
                            cheatStep++;
                        }
                        break;

                    case 0:
                        if(GameClock.instance.isKeyDown(9))
                        {
                            cheatTimer = 1000;
                            cheatStep++;
                        }
                        break;

                    case 1:
                        if(GameClock.instance.isKeyDown(8))
                        {
                            cheatTimer = 1000;
                            cheatStep++;
                        }
                        break;

                    case 2:
                        if(GameClock.instance.isKeyDown(9))
                        {
                            cheatTimer = 1000;
                            cheatStep++;
                        }
                        break;

                    case 3:
                        if(GameClock.instance.isKeyDown(GameClock.KEY_STAR))
                        {
                            cheatTimer = 1000;
                            cheatStep++;
                        }
                        break;

                    case 4:
                        if(GameClock.instance.isKeyDown(GameClock.KEY_POUND))
                        {
                            cheatTimer = 1000;
                            cheatStep++;
                        }
                        break;

                    case 5:
                        if(GameClock.instance.isKeyDown(GameClock.KEY_STAR))
                        {
                            cheatTimer = 1000;
                            cheatStep++;
                        }
                        break;

                    case 6:
                        if(GameClock.instance.isKeyDown(GameClock.KEY_POUND))
                        {
                            cheatTimer = 1000;
                            cheatStep++;
                        }
                        break;

                    // Last step: jump ends the map at once, and fire sets lives to 5.
                    case 7:
                        if(App.jumpPressed())
                        {
                            GameClock.instance.keys = 0;
                            levelView.finished = true;
                            cheatStep = -1;
                            break input;
                        }
                        if(App.firePressed())
                        {
                            lives = 5;
                            cheatStep = -1;
                            hudDirty = true;
                        }
                        break;

                    default:
                        break;
                    }
                }
                // In rage only movement is read here; updatePlayer starts an attack every tick.
                if(rageMode)
                {
                    handleMovement();
                } else
                {
                    switch(playerState)
                    {
                    // Fire attacks, or enters rage when the meter is full; jump starts a jump.
                    // Keys are cleared so one press gives one action.
                    case 0:
                        if(App.firePressed() && !rageMode)
                        {
                            if(rageCharge < 8192)
                            {
                                GameClock.instance.keys = 0;
                                setPlayerAnim(nextAttack(comboStep++), facing);
                                break;
                            }
                            rageMode = true;
                            break;
                        }
                        if(App.jumpPressed() && !rageMode)
                        {
                            playerSprites[0].velocity = -1;
                            GameClock.instance.keys = 0;
                            setPlayerAnim(6, facing);
                            playerState = 3;
                            break;
                        }
                        handleMovement();
                        // With no key held the player goes back to standing.
                        if(GameClock.instance.keys == 0)
                            setPlayerAnim(0, facing);
                        break;

                    // Fire during a jump turns it into a jump kick, which updatePlayer tests for
                    // hits.
                    case 3:
                        if(App.firePressed())
                            setPlayerAnim(7, facing);
                        break;

                    default:
                        break;
                    }
                }
            }
            // The held weapon follows the player one depth step further; with no weapon held it is
            // parked at baseY -100.
            if(heldWeapon != 0)
            {
                weaponSprites[0].posX = playerSprites[0].posX;
                weaponSprites[0].posY = playerSprites[0].posY;
                weaponSprites[0].baseY = playerSprites[0].baseY + 1;
            } else
            if(weaponSprites[0] != null)
                weaponSprites[0].baseY = -100;
            // Thrown weapons fly 6 px per tick in the throw direction. The first enemy within 6 in
            // depth and a frame-1 width across takes 150, and the weapon drops. Past the right
            // edge plus 32 it drops too. A fallen weapon lies until picked up, or vanishes once
            // its hits are used.
            for(int idx = 1; idx < 3; idx++)
            {
                switch(thrownState[idx])
                {
                case 0:
                    if(weaponSprites[idx] != null)
                        weaponSprites[idx].state = 0;
                    break;

                case 1:
                    {
                        weaponSprites[idx].posX += thrownDir[idx] == 1 ? 6 : -6;
                        if(weaponSprites[idx].posX <= -20)
                            thrownState[idx] = 0;
                        for(int enemy = 0; enemy < 3; enemy++)
                        {
                            if(enemyState[enemy] != 0)
                            {
                                int dX = weaponSprites[idx].posX - enemySprites[enemy << 1].posX;
                                int dY = weaponSprites[idx].baseY - enemySprites[enemy << 1].baseY;
                                if(dX < 0)
                                    dX = -dX;
                                if(dY < 0)
                                    dY = -dY;
                                if(dY < 6 && dX < weaponSprites[idx].sheet.frames[1].width)
                                {
                                    thrownState[idx] = 3;
                                    thrownHits[idx]--;
                                    System.out.println(thrownHits[idx]);
                                    damageEnemy(enemySprites[enemy << 1].ownerIndex, 150);
                                    break;
                                }
                            }
                        }

                        if(weaponSprites[idx].posX >= getWidth() + 32)
                            thrownState[idx] = 3;
                        break;
                    }

                case 2:
                    {
                        int dX = weaponSprites[idx].posX - playerSprites[1].posX;
                        int dY = weaponSprites[idx].baseY - playerSprites[1].baseY;
                        if(dX < 0)
                            dX = -dX;
                        if(dY < 0)
                            dY = -dY;
                        // Picking a weapon back up restores the kind that was thrown
                        // (thrownWeapon).
                        if(dY < 6 && dX < weaponSprites[idx].sheet.frames[1].width)
                        {
                            heldWeapon = thrownWeapon;
                            thrownState[idx] = 0;
                            weaponSprites[idx].state = 0;
                            spriteList.spawn(weaponAnims[heldWeapon - 1], weaponSlot, 0 + (heldWeapon - 1) * 3, 0, 0, facing == 1 ? 0 : 1, 0, 2);
                            weaponSprites[0] = spriteList.sprites[weaponSlot];
                            weaponSprites[0].group = (byte)(playerSprites[1].group + 1);
                        }
                        break;
                    }

                // Falling: the velocity rises by 1 px per tick until posY is back at 0.
                case 3:
                    weaponSprites[idx].posY += weaponSprites[idx].velocity;
                    weaponSprites[idx].velocity++;
                    if(weaponSprites[idx].posY >= 0)
                    {
                        weaponSprites[idx].velocity = 0;
                        weaponSprites[idx].posY = 0;
                        thrownState[idx] = 2;
                        if(thrownHits[idx] <= 0)
                            thrownState[idx] = 0;
                    }
                    break;

                default:
                    break;
                }
            }

            return;
        }
        // Car branch for the race and chases, skipped once the car has driven out or the outro
        // runs.
        if(!carExited && !outroActive)
        {
            // In a chase the player runs on foot, enemies are forced to face right, and only the
            // lead in slot 0 is updated.
            if(carChase)
            {
                if(playerState == 0)
                    setPlayerAnim(1, facing);
                forcedFacing = 1;
                updateEnemy(0);
            }
            // Once the race has started, the car never stops fully.
            if(raceStarted && carSpeed <= 0)
                carSpeed = 1;
            // After the map end the car drives on by carSpeed each tick.
            if(levelView.finished)
                moveCar(carSpeed, 0);
            else
                carExited = false;
            leave:
            {
                // The stage is left when the bonus car is a full car width past getWidth(), or when
                // the chase lead (enemySprites[0]) is 16 px past it. The outro then starts with a
                // freshly loaded car.
                offScreen:
                {
                    if(!carChase)
                    {
                        if(playerSprites[0].posX >= getWidth() + carSheets[0].frames[0].width)
                            break offScreen;
                    }
                    if(!carChase)
                        break leave;
                    if(enemySprites[0].posX < getWidth() + 16)
                        break leave;
                }
                carExited = true;
                outroActive = true;
                irisActive = true;
                raceStarted = false;
                spawnCar(getWidth() >> 1, 0, (getHeight() >> 1) + 16, true);
            }
            // The map scrolls by the car speed every tick, so the car holds its place while the
            // world moves past.
            levelView.scroll(carSpeed);
            if(App.upPressed())
                moveCar(0, -3);
            if(App.downPressed())
                moveCar(0, 3);
            if(App.jumpPressed() && !bonusStage)
            {
                playerSprites[0].velocity = -1;
                GameClock.instance.keys = 0;
                setPlayerAnim(6, facing);
                playerState = 3;
            }
            // The clock runs and the race counts as started once the countdown reaches 0.
            if(accelCounter >= 0)
            {
                raceStarted = true;
                raceTenths++;
            }
            if(raceTenths == 10)
            {
                raceTenths = 0;
                raceSeconds++;
            }
            // The counter advances below in the same tick as the reset to 1, so the check sees 2
            // and 3, and speed rises one step every second tick up to carMaxSpeed.
            if(carSpeed < carMaxSpeed && accelCounter >= 3)
            {
                carSpeed++;
                accelCounter = 1;
            }
            // In a chase acceleration counts only while the player is on the ground; in the race
            // it always counts.
            if(playerSprites[0].posY == 0 && carChase || bonusStage)
                accelCounter++;
            // An item within 8 in depth and about a car length ahead counts as a hit, one per
            // tick. In the race it explodes. In a chase the player is hurt and the item explodes
            // unless hitObstacle handles it; while staggered or knocked back, neither happens.
            // Every hit costs 1000 points (not below 0) and drops the speed to 1.
            for(int idx = 0; idx < 6 && items != null; idx++)
            {
                int dY;
                if(items[idx] != null && items[idx].state != 0 && (dY = playerSprites[0].baseY - items[idx].baseY) <= 8 && dY >= -8)
                {
                    int dX = playerSprites[0].posX - items[idx].posX;
                    if(bonusStage)
                        dX += playerSprites[0].sheet.frames[0].width - 16;
                    if(carChase)
                        dX += playerSprites[0].sheet.frames[4].width;
                    if(bonusStage && dX >= 0 && dX <= playerSprites[0].sheet.frames[0].width + 16 || carChase && dX >= 0 && dX <= playerSprites[0].sheet.frames[4].width)
                    {
                        if(carChase)
                        {
                            if(playerState != 11 && playerState != 4)
                            {
                                damagePlayer(0, false);
                                if(!hitObstacle(idx))
                                    explodeItem(idx);
                            }
                        } else
                        {
                            explodeItem(idx);
                        }
                        if((score -= 1000) < 0)
                            score = 0;
                        carSpeed = 1;
                        accelCounter = 1;
                        break;
                    }
                }
            }

            // Effects still playing (state 2) slide back at the car speed.
            for(int idx = 0; idx < effectList.count; idx++)
                if(effectList.sprites[idx].state == 2)
                    effectList.sprites[idx].posX -= carSpeed;

        }
        // Sprites step in both car modes; a chase also moves projectiles and skips the race smoke.
        updateSprites();
        if(carChase)
        {
            updateProjectiles();
            return;
        }
        // Smoke puffs every 400 ms behind the car at its depth.
        if((smokeTimer = (int)(smokeTimer + GameClock.delta)) >= 400)
        {
            smokeTimer = 0;
            effectList.spawn(smokeAnims, 5 + smokeFrame++, 0, playerSprites[0].posX - (carSheets[0].frames[0].width >> 1), playerSprites[0].baseY, 0, 0, 2);
            if(smokeFrame > 3)
                smokeFrame = 0;
        }
    }

    /**
     * The explosion sits 16 px above the item's depth line, and the item disappears.
     */
    private void explodeItem(int idx)
    {
        effectList.spawn(explosionAnims, 4, 0, items[idx].posX, items[idx].baseY - 16, 0, 0, 3);
        items[idx].state = 0;
    }

    /**
     * Explodes enemy idx: an explosion effect, then a blast 32 px each way that hits the player
     * for 2048 and enemies for 25. Rage gains 409, then the slot is freed.
     */
    private void explodeEnemy(int idx)
    {
        effectList.spawn(explosionAnims, 4, 0, enemySprites[idx << 1].posX, enemySprites[idx << 1].baseY - (explosionSheet.frames[1].height >> 1), 0, 0, 3);
        blastArea(enemySprites[idx << 1], 32, 32, 2048, 25);
        hudDirty = true;
        rageCharge += 409;
        if(rageCharge >= 8192)
            rageCharge = 8192;
        enemyState[idx] = -1;
        removeEnemy(idx);
    }

    /**
     * Damages everyone within rangeX across and rangeY in depth of center. It checks spriteList
     * slots 0, 2, 4 and 6: slot 0 is the player, spared while dropping in (state 8); the others
     * are enemy lead sprites, damaged through their ownerIndex. A ball at x 80 hits a player at x
     * 100 standing 10 away in depth.
     */
    private void blastArea(Sprite center, int rangeX, int rangeY, int playerDamage, int enemyDamage)
    {
        for(int idx = 0; idx < 8; idx += 2)
            if(spriteList.sprites[idx].state != 0)
            {
                int dX;
                if((dX = spriteList.sprites[idx].posX - center.posX) < 0)
                    dX = -dX;
                int dY;
                if((dY = spriteList.sprites[idx].baseY - center.baseY) < 0)
                    dY = -dY;
                if(dX <= rangeX && dY <= rangeY)
                    if(idx > 0)
                        damageEnemy(spriteList.sprites[idx].ownerIndex, enemyDamage);
                    else
                    if(playerState != 8)
                        damagePlayer(playerDamage, false);
            }

    }

    /**
     * Moves the car parts by dxStep across and dyStep in depth, undoing a depth step that leaves
     * the band. Nothing moves while the chase player is knocked out or dropping in, or in the race
     * before the start.
     */
    private void moveCar(int dxStep, int dyStep)
    {
        if(carChase && (playerState == 5 || playerState == 8))
            return;
        if(bonusStage && !raceStarted)
            return;
        // In a chase the loop stops at part 2, so only parts 0 and 1 move.
        for(int idx = 0; idx <= 11 && (!carChase || idx != 2); idx++)
            if(playerSprites[idx] != null)
            {
                playerSprites[idx].posX += dxStep;
                playerSprites[idx].baseY += dyStep;
            }

        // Only part 0's depth is tested against the band.
        if(playerSprites[0].baseY <= topBound || playerSprites[0].baseY >= bottomBound)
        {
            for(int idx = 0; idx <= 11; idx++)
            {
                if(carChase && idx == 2)
                    return;
                if(playerSprites[idx] != null)
                    playerSprites[idx].baseY -= dyStep;
            }

        }
    }

    /**
     * Reads a wave file: the number of waves, then per wave its trigger position, its group count
     * and three numbers per group (position pattern, type pattern, most alive). Any non-digits
     * separate numbers, so '2 10 1 8 2 3 40 2 0 5 1 9 0 2' gives a wave at 10 with one group and a
     * wave at 40 with two. An IOException leaves the tables as far as they were read.
     */
    private void loadWaves(String path)
    {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        try
        {
            // One extra trigger slot stays 0 after the last wave.
            waveTriggers = new short[readInt(stream) + 1];
            waveData = new byte[waveTriggers.length - 1][];
            for(int idx = 0; idx < waveTriggers.length - 1; idx++)
            {
                waveTriggers[idx] = (byte)readInt(stream);
                waveData[idx] = new byte[readInt(stream) * 3];
                for(int idx2 = 0; idx2 < waveData[idx].length / 3; idx2++)
                {
                    waveData[idx][idx2 * 3] = (byte)readInt(stream);
                    waveData[idx][idx2 * 3 + 1] = (byte)readInt(stream);
                    waveData[idx][idx2 * 3 + 2] = (byte)readInt(stream);
                }

            }

            stream.close();
            System.gc();
        }
        catch(IOException e1) { }
    }

    /**
     * Reads the next unsigned decimal number: it skips to the first digit, collects digits, and
     * keeps the first non-digit in lastByte. A minus sign is skipped like any separator, so '-5'
     * reads as 5. Reading past the end throws EOFException from readByte.
     */
    public static int readInt(DataInputStream stream)
        throws IOException
    {
        numberBuffer.delete(0, numberBuffer.length());
        for(; lastByte < 48 || lastByte > 57; lastByte = stream.readByte());
        for(; lastByte >= 48 && lastByte <= 57; lastByte = stream.readByte())
            numberBuffer.append((char)lastByte);

        return Integer.parseInt(numberBuffer.toString());
    }

    /**
     * Places a new enemy of type with behaviour in the first free slot, at entry position code
     * position. The lead sprite gets animation 1 and its partner 0, or 7 and 6 for type 18. Types
     * 6 and 18, and type 12 as a thrower, also get an overlay in the effect slot equal to the
     * enemy slot.
     */
    private void spawnEnemy(byte type, int position, byte behavior)
    {
        // spawnedInGroup stops at 3, the number of slots.
        if(spawnedInGroup < 3)
            spawnedInGroup++;
        aliveEnemies++;
        byte slot;
        for(slot = 0; slotUsed[slot] != -1 && slot < slotUsed.length; slot++);
        spawnSlot = slot;
        enemyType[spawnSlot] = type;
        enemyBehavior[spawnSlot] = behavior;
        int spawnBaseY = 0;
        int spawnX;
        if(position < 3)
        {
            spawnX = -16;
            enemyFacing[spawnSlot] = 1;
        } else
        {
            spawnX = getWidth() + 16;
            enemyFacing[spawnSlot] = 0;
        }
        switch(position)
        {
        case 0:
        case 3:
            spawnBaseY = levelView.groundY - 44;
            break;

        case 1:
        case 4:
            spawnBaseY = levelView.groundY - 24;
            break;

        case 2:
        case 5:
            spawnBaseY = levelView.groundY;
            break;

        default:
            break;
        }
        // The pair's spriteList slots are 2+2*slot and the one after it.
        int part = 2 + 2 * spawnSlot;
        if(type != 18)
        {
            spriteList.spawn(enemyAnims[typeIndex(type)], part, 1, spawnX, 0, 0, 0, 2);
            spriteList.spawn(enemyAnims[typeIndex(type)], part + 1, 0, spawnX, 0, 0, 0, 2);
        } else
        {
            spriteList.spawn(enemyAnims[typeIndex(type)], part, 7, spawnX, 0, 0, 0, 2);
            spriteList.spawn(enemyAnims[typeIndex(type)], part + 1, 6, spawnX, 0, 0, 0, 2);
        }
        if(type == 6)
            effectList.spawn(enemyAnims[typeIndex(type)], spawnSlot, 6, spawnX, 0, 0, 0, 2);
        if(type == 18)
            effectList.spawn(enemyAnims[typeIndex(type)], spawnSlot, 0, spawnX, 0, 0, 0, 2);
        if(type == 12 && behavior == 3)
        {
            effectList.spawn(enemyAnims[typeIndex(type)], spawnSlot, 7, spawnX, 0, 0, 0, 2);
            effectList.sprites[spawnSlot].ownerIndex = spawnSlot;
        }
        enemySprites[spawnSlot << 1] = spriteList.sprites[2 + (spawnSlot << 1)];
        enemySprites[(spawnSlot << 1) + 1] = spriteList.sprites[3 + (spawnSlot << 1)];
        // Within the pair, the lead gets group 2s+1 and its partner 2s.
        enemySprites[spawnSlot << 1].group = (byte)((spawnSlot << 1) + 1);
        enemySprites[(spawnSlot << 1) + 1].group = (byte)(spawnSlot << 1);
        enemySprites[spawnSlot << 1].ownerIndex = spawnSlot;
        enemyHealth[spawnSlot] = maxHealthTable[typeIndex(type)];
        // A charger (behaviour 4) enters at the player's depth and starts its charge (state 5);
        // every other behaviour starts approaching (state 2).
        if(behavior != 4)
            setDepth(enemySprites, spawnSlot, spawnBaseY);
        else
            setDepth(enemySprites, spawnSlot, playerSprites[0].baseY);
        slotUsed[spawnSlot] = spawnSlot;
        enemyState[spawnSlot] = behavior != 4 ? (byte)2 : (byte)5;
        hitChecked[spawnSlot] = false;
        blinkCount[spawnSlot] = 0;
        blinkTimer[spawnSlot] = 0;
        if(type == 6)
            enemySprites[spawnSlot << 1].tag = -2;
        if(type == 18)
            enemySprites[spawnSlot << 1].tag = -3;
        if(type == 12 && behavior == 3)
            enemySprites[spawnSlot << 1].tag = -5;
    }

    /**
     * Maps even type codes 2..22 to table index 0..10 (code/2-1), so 14 gives 6; any other code
     * gives 0.
     */
    private static int typeIndex(int type)
    {
        switch(type)
        {
        case 2:
            return 0;

        case 4:
            return 1;

        case 6:
            return 2;

        case 8:
            return 3;

        case 10:
            return 4;

        case 12:
            return 5;

        case 14:
            return 6;

        case 16:
            return 7;

        case 18:
            return 8;

        case 20:
            return 9;

        case 22:
            return 10;

        default:
            return 0;
        }
    }

    /**
     * Frees slot idx and updates the group counters; the caller sets enemyState. Removing the
     * ambusher (type 18) also ends the ambush and resets the counters, since it was spawned
     * between waves.
     */
    private void removeEnemy(int idx)
    {
        int slot = 0;
        defeatedInGroup++;
        aliveEnemies--;
        enemyAnim[idx] = -1;
        enemyFacing[idx] = -1;
        enemySprites[idx << 1].state = 0;
        enemySprites[(idx << 1) + 1].state = 0;
        if(enemyType[idx] == 18)
        {
            ambushActive = false;
            spawnSlot = 0;
            aliveEnemies = 0;
            defeatedInGroup = 0;
        }
        enemySprites[idx << 1].state = 0;
        enemySprites[(idx << 1) + 1].state = 0;
        if(enemyType[idx] == 6)
            effectList.sprites[idx].state = 0;
        // Finds the slotUsed entry holding idx, stopping at the last entry.
        while(slotUsed[slot] != idx && slot < slotUsed.length - 1)
            slot++;
        slotUsed[slot] = -1;
    }

    /**
     * Runs one tick of enemy idx's state machine (see enemyState). Afterwards it pushes ground
     * fighters off the player and keeps any overlay on the enemy.
     */
    private void updateEnemy(int idx)
    {
        switch(enemyState[idx])
        {
        // Waiting in position: when the wait runs out the attack starts (state 5). A charger keeps
        // its animation, and a boss alone uses mode 7. If the player has moved away, the enemy
        // approaches again.
        case 1:
            if(chaseX(idx) == 0 && (chaseY(idx) == 0 || enemyBehavior[idx] == 3))
            {
                enemyTimer[idx] -= GameClock.delta;
                if(enemyTimer[idx] <= 0)
                {
                    attackCount[idx] = 0;
                    enemyState[idx] = 5;
                    if(enemyBehavior[idx] != 4)
                    {
                        if(enemyBehavior[idx] == 7)
                        {
                            if(aliveEnemies == 1)
                            {
                                setEnemyAnim(idx, enemyType[idx], 7, enemyFacing[idx]);
                                break;
                            }
                            setEnemyAnim(idx, enemyType[idx], 2, enemyFacing[idx]);
                            break;
                        }
                        setEnemyAnim(idx, enemyType[idx], 2, enemyFacing[idx]);
                    }
                    break;
                }
                setEnemyAnim(idx, enemyType[idx], 0, enemyFacing[idx]);
                break;
            }
            enemyState[idx] = 2;
            break;

        // Approaching: the enemy faces the player unless forcedFacing is set.
        case 2:
            moveX = chaseX(idx);
            moveY = chaseY(idx);
            moveFacing = enemyFacing[idx];
            if(playerSprites[0].posX < enemySprites[idx << 1].posX && forcedFacing == -1)
                moveFacing = 0;
            if(playerSprites[0].posX > enemySprites[idx << 1].posX && forcedFacing == -1)
                moveFacing = 1;
            if(forcedFacing != -1)
                moveFacing = forcedFacing;
            if(enemyBehavior[idx] != 5 && enemyBehavior[idx] != 6)
            {
                // Normal behaviours stop on reaching the player (a thrower once x is right) and
                // wait waitTime plus a random share of it; type 2 waits 300 + App.random(300) ms.
                if(moveX == 0 && moveY == 0 || enemyBehavior[idx] == 3 && moveX == 0)
                {
                    int wait = waitTime(idx);
                    enemyTimer[idx] = wait + App.random(wait);
                    enemyState[idx] = 1;
                    break;
                }
                setEnemyAnim(idx, enemyType[idx], 1, moveFacing);
            } else
            if(enemyBehavior[idx] == 5)
            {
                setEnemyAnim(idx, enemyType[idx], 4, moveFacing);
                if(playerState != 8)
                    enemyTimer[idx] = (int)(enemyTimer[idx] + GameClock.delta);
                else
                    enemyTimer[idx] = -1000;
                if(enemyTimer[idx] > 0 && !levelView.finished && enemySprites[idx << 1].posX >= 16)
                {
                    attackCount[idx] = 0;
                    enemyTimer[idx] = -300 - App.random(500);
                    enemyState[idx] = 5;
                    setEnemyAnim(idx, enemyType[idx], 2, enemyFacing[idx]);
                }
            } else
            {
                // Behaviour 6 walks up, then stands next to the player (state 8).
                setEnemyAnim(idx, enemyType[idx], 1, moveFacing);
                if(moveX == 0 && moveY == 0)
                    enemyState[idx] = 8;
            }
            movePair(enemySprites, idx, moveX, 0, false, false);
            // Throwers snap to the player's depth; the others step toward it.
            if(enemyBehavior[idx] != 3)
            {
                moveDepth(enemySprites, idx, moveY);
                break;
            }
            setDepth(enemySprites, idx, playerSprites[0].baseY);
            break;

        // Hit stun: behaviour 6 goes on to blinking, and the chase lead slides back with the
        // scroll. Otherwise the enemy approaches again once the hit animation ends.
        case 3:
            if(enemyBehavior[idx] == 6)
            {
                enemyState[idx] = 7;
                break;
            }
            if(enemyBehavior[idx] == 5)
                movePair(enemySprites, idx, -carSpeed, 0, false, false);
            if(enemySprites[idx << 1].animState == -1)
                enemyState[idx] = 2;
            break;

        // Death arc: the enemy flies 3 px per tick opposite to its facing and bounces with half
        // the peak while that is above 16 px. It is removed once it is 24 px past either edge.
        case 4:
            {
                int height = updateJump(enemySprites[idx << 1], deathPower[idx]);
                placePair(enemySprites, idx, -999999, -enemySprites[idx << 1].altitude >> 13);
                if(enemyFacing[idx] == 0)
                    movePair(enemySprites, idx, 3, 0, false, false);
                else
                    movePair(enemySprites, idx, -3, 0, false, false);
                if(height == 0)
                {
                    enemySprites[idx << 1].velocity = -1;
                    if(deathPower[idx] > 131072)
                        deathPower[idx] >>= 1;
                }
                if(enemySprites[idx << 1].posX >= -24 && enemySprites[idx << 1].posX <= getWidth() + 24)
                    break;
                removeEnemy(idx);
                enemyState[idx] = -1;
                break;
            }

        case 5:
            updateSpecialAttack(idx);
            break;

        case 6:
            {
                // Leaving: the enemy runs 6 px per tick toward the nearer edge (x 100 on a width
                // of 176 goes right) and is removed 24 px past it.
                if(enemySprites[idx << 1].posX >= getWidth() >> 1)
                {
                    moveX = 6;
                    moveFacing = 1;
                } else
                {
                    moveX = -6;
                    moveFacing = 0;
                }
                setEnemyAnim(idx, enemyType[idx], 1, moveFacing);
                movePair(enemySprites, idx, moveX, 0, false, false);
                if(enemySprites[idx << 1].posX >= -24 && enemySprites[idx << 1].posX <= getWidth() + 24)
                    break;
                removeEnemy(idx);
                enemyState[idx] = -1;
                break;
            }

        case 7:
            {
                // The count rises every 100 ms up to 16, then every tick; at 30 the enemy
                // explodes. Odd counts show anim mode 6, so it blinks slowly and then fast.
                if((blinkTimer[idx] = (int)(blinkTimer[idx] + GameClock.delta)) > 100 && blinkCount[idx] <= 15)
                {
                    blinkCount[idx]++;
                    blinkTimer[idx] = 0;
                }
                if(blinkCount[idx] > 15)
                    blinkCount[idx]++;
                if(blinkCount[idx] >= 30)
                {
                    explodeEnemy(idx);
                    break;
                }
                if((blinkCount[idx] & 1) == 0)
                {
                    setEnemyAnim(idx, enemyType[idx], 0, enemyFacing[idx]);
                    break;
                }
                setEnemyAnim(idx, enemyType[idx], 6, enemyFacing[idx]);
                break;
            }

        case 8:
            {
                moveX = chaseX(idx);
                moveY = chaseY(idx);
                int dX;
                if((dX = playerSprites[0].posX - enemySprites[idx << 1].posX) < 0)
                    dX = -dX;
                int dY;
                if((dY = playerSprites[0].baseY - enemySprites[idx << 1].baseY) < 0)
                    dY = -dY;
                if(dX < 16 && dY < 3)
                    enemyState[idx] = 7;
                if(moveX != 0 || moveY != 0)
                    enemyState[idx] = 2;
                setEnemyAnim(idx, enemyType[idx], 0, enemyFacing[idx]);
                break;
            }

        default:
            break;
        }
        // Behaviours 0..2 may not overlap the player; pushApart shoves them away.
        if(enemyState[idx] != 4 && enemyBehavior[idx] < 3)
            pushApart(idx);
        // Overlays in effectList share the enemy's slot index and follow its lead sprite.
        if(enemyType[idx] == 6 || enemyType[idx] == 18 || enemyType[idx] == 12 && enemyBehavior[idx] == 3)
        {
            effectList.sprites[idx].posX = enemySprites[idx << 1].posX;
            effectList.sprites[idx].posY = enemySprites[idx << 1].posY;
            effectList.sprites[idx].baseY = enemySprites[idx << 1].baseY;
        }
    }

    /**
     * Base wait in ms before enemy idx attacks, by type; unlisted types wait 1.
     */
    private int waitTime(int idx)
    {
        switch(enemyType[idx])
        {
        case 2:
            return 300;

        case 4:
            return 130;

        case 6:
            return 100;

        case 8:
            return 60;

        case 10:
            return 1;

        case 20:
            return 60;

        default:
            return 1;
        }
    }

    /**
     * Tests one swing of enemy index against the player on the swing's animation frame 1. The
     * enemy must face the player and be within 33 px across and 3 in depth. The damage depends on
     * type and behaviour, 8192 being the whole bar. The test is skipped in rage or while
     * invulnerable.
     */
    private void checkEnemyHit(int index)
    {
        if(!rageMode && invulnerableTimer <= 0)
        {
            if(enemySprites[index << 1].animFrame == 1)
            {
                Sprite attacker = enemySprites[index << 1];
                int dir = enemyFacing[index];
                int deltaX;
                boolean inRange;
                // Facing right (1) with the player to the left, or facing left with the player to
                // the right, misses.
                if((deltaX = attacker.posX - playerSprites[1].posX) > 0 && dir == 1)
                {
                    inRange = false;
                } else
                if(deltaX < 0 && dir == 0)
                {
                    inRange = false;
                } else
                {
                    reach = 33;
                    int deltaY;
                    inRange = (deltaX < 0 ? -deltaX : deltaX) <= reach && ((deltaY = attacker.baseY - playerSprites[1].baseY) < 0 ? -deltaY : deltaY) <= 3;
                }
                if(inRange)
                {
                    int damage;
                    switch(enemyType[index])
                    {
                    case 2:
                        damage = 819;
                        break;

                    case 4:
                        damage = 910;
                        break;

                    case 6:
                        damage = 1024;
                        break;

                    case 8:
                        damage = stage == 2 && round == 2 ? 910 : 2048;
                        break;

                    case 10:
                        // Type 10 as a thrower (behaviour 3) falls through to 0 damage.
                        if(enemyBehavior[index] != 3)
                        {
                            damage = 2048;
                            break;
                        }
                        // falls through

                    default:
                        damage = 0;
                        break;

                    // Type 12 deals 8192 when charging, 2048 as a thrower, else 4096.
                    case 12:
                        damage = enemyBehavior[index] == 4 ? 8192 : enemyBehavior[index] == 3 ? 2048 : 4096;
                        break;

                    case 14:
                        damage = 819;
                        break;

                    case 20:
                        damage = 1024;
                        break;

                    case 22:
                        damage = 819;
                        break;
                    }
                    damagePlayer(damage, false);
                    panelDirty = true;
                    targetEnemy = index;
                }
                // The swing is marked as checked on frame 1 whether it hit or not, so each swing
                // is tested once.
                hitChecked[index] = true;
            }
        }
    }

    /**
     * Runs melee swings. Each swing ends with its animation, and the next starts by resetting
     * enemyAnim so setEnemyAnim restarts mode 2. Type 8 swings twice and the others three times;
     * after three, type 12 turns into a charger.
     */
    private void updateAttack(int idx, int type)
    {
        switch(type)
        {
        case 8:
            if(!hitChecked[idx])
                checkEnemyHit(idx);
            if(enemySprites[idx << 1].animState != -1)
                return;
            hitChecked[idx] = false;
            if(++attackCount[idx] >= 2)
            {
                attackCount[idx] = 0;
                enemyState[idx] = 2;
                return;
            }
            enemyAnim[idx] = -1;
            setEnemyAnim(idx, enemyType[idx], 2, enemyFacing[idx]);
            return;

        default:
            if(!hitChecked[idx])
                checkEnemyHit(idx);
            if(enemySprites[idx << 1].animState != -1)
                return;
            hitChecked[idx] = false;
            if(++attackCount[idx] >= 3)
            {
                attackCount[idx] = 0;
                enemyState[idx] = 2;
                if(enemyType[idx] == 12)
                {
                    enemyBehavior[idx] = 4;
                    enemyState[idx] = 5;
                    return;
                }
            } else
            {
                enemyAnim[idx] = -1;
                setEnemyAnim(idx, enemyType[idx], 2, enemyFacing[idx]);
            }
            return;
        }
    }

    /**
     * Attack state 5: melee for behaviours 0..2, throws for 3 and 5, the charge for 4, and for 7 a
     * boss that calls helpers when alone.
     */
    private void updateSpecialAttack(int idx)
    {
        if(enemyBehavior[idx] < 3)
            updateAttack(idx, enemyType[idx]);
        if(enemyBehavior[idx] == 3 || enemyBehavior[idx] == 5)
        {
            // The four projectile sprites are made on first use.
            if(projectiles[0] == null)
            {
                for(int idx2 = 0; idx2 < 4; idx2++)
                    (projectiles[idx2] = new Sprite()).state = 0;

            }
            int projectileFrame = 0;
            switch(enemyType[idx])
            {
            case 10:
                throwKind = 0;
                projectileFrame = 20;
                break;

            case 12:
                throwKind = 1;
                projectileFrame = 21;
                break;

            case 14:
                throwKind = 2;
                projectileFrame = 22;
                break;

            default:
                break;
            }
            // throwDir is -1 when facing right and 1 when facing left. It mirrors the hand
            // offsets, and negated it gives the flight direction.
            throwDir = enemyFacing[idx] == 1 ? (byte)-1 : (byte)1;
            // One throw at a time: the projectile is spawned in the hand (state 4).
            if(!throwing)
            {
                throwing = true;
                projectileSlot = spawnProjectile(enemySprites[idx << 1].posX + throwOffsets[throwKind][attackCount[idx] << 1] * throwDir, enemySprites[idx << 1].posY + throwOffsets[throwKind][(attackCount[idx] << 1) + 1], enemySprites[idx << 1].baseY, projectileFrame);
            }
            // While held, the projectile follows the hand offset of the current frame. On frame 2
            // it is released, arcing for kind 0 or flying straight for kinds 1 and 2, with
            // velocity -49152.
            if(projectileState[projectileSlot] == 4)
            {
                projectiles[projectileSlot].posX = enemySprites[idx << 1].posX + throwOffsets[throwKind][attackCount[idx] << 1] * throwDir;
                projectiles[projectileSlot].posY = enemySprites[idx << 1].posY + throwOffsets[throwKind][(attackCount[idx] << 1) + 1];
                if(attackCount[idx] == 2)
                {
                    projectileState[projectileSlot] = throwKind == 0 ? (byte)1 : (byte)2;
                    projectileDir[projectileSlot] = (byte)-throwDir;
                    projectiles[projectileSlot].velocity = -49152;
                }
            }
            // attackCount follows the animation frame; kind 2 jumps from frame 1 to 2, so it
            // releases one frame early.
            attackCount[idx] = enemySprites[idx << 1].animFrame;
            if(throwKind == 2 && attackCount[idx] == 1)
                attackCount[idx] = 2;
            if(enemySprites[idx << 1].animState != -1)
                return;
            // After the throw animation, kind 0 leaves. Kind 1 becomes a charger in a boss wave,
            // keeps fighting in round 2, and otherwise leaves. Kind 2 keeps fighting in round 3
            // and otherwise leaves.
            throwing = false;
            if(throwKind == 0)
                enemyState[idx] = 6;
            if(throwKind == 1)
                if(bossWave)
                {
                    enemySprites[idx << 1].tag = 0;
                    enemyBehavior[idx] = 4;
                    enemyState[idx] = 5;
                } else
                if(round != 2)
                    enemyState[idx] = 6;
                else
                    enemyState[idx] = 2;
            if(throwKind == 2)
                if(round == 3)
                    enemyState[idx] = 2;
                else
                    enemyState[idx] = 6;
        }
        // Charger: after 1000 ms of run-up (at once for type 18) it runs 6 px per tick. 40 px past
        // an edge it is removed, or in a boss wave turns back to plain chase.
        if(enemyBehavior[idx] == 4)
        {
            enemyTimer[idx] += GameClock.delta;
            setEnemyAnim(idx, enemyType[idx], 4, enemyFacing[idx]);
            if(enemyFacing[idx] == 0 && (enemyTimer[idx] >= 1000 || enemyType[idx] == 18))
            {
                movePair(enemySprites, idx, -6, 0, false, false);
                if(enemySprites[idx << 1].posX < -40)
                    if(!bossWave)
                    {
                        removeEnemy(idx);
                    } else
                    {
                        enemyBehavior[idx] = 0;
                        enemyState[idx] = 2;
                    }
            }
            if(enemyFacing[idx] == 1 && (enemyTimer[idx] >= 1000 || enemyType[idx] == 18))
            {
                movePair(enemySprites, idx, 6, 0, false, false);
                if(enemySprites[idx << 1].posX > getWidth() + 40)
                    if(!bossWave)
                    {
                        removeEnemy(idx);
                    } else
                    {
                        enemyBehavior[idx] = 0;
                        enemyState[idx] = 2;
                    }
            }
            // Contact within the width of frame 3 and 8 in depth takes the whole health bar. It
            // spares a player who is down, staggered by a hit (state 4), or raging.
            if(playerState != 6 && playerState != 5 && playerState != 8)
            {
                reach = enemySheets[typeIndex(enemyType[idx])].frames[3].width;
                int dX;
                if((dX = enemySprites[idx << 1].posX - playerSprites[0].posX) < 0)
                    dX = -dX;
                int dY;
                if((dY = enemySprites[idx << 1].baseY - playerSprites[0].baseY) < 0)
                    dY = -dY;
                if(dX < reach && playerState != 4 && dY < 8 && !rageMode)
                    damagePlayer(8192, false);
            }
        }
        // Boss: when alone it calls two type 16 helpers with behaviour 6 from the right, at the
        // top and bottom depths. Otherwise it swings like a melee enemy once its current animation
        // ends.
        if(enemyBehavior[idx] == 7)
        {
            if(aliveEnemies == 1)
            {
                System.out.println("osoooooo");
                spawnEnemy((byte)16, 3, (byte)6);
                spawnEnemy((byte)16, 5, (byte)6);
                enemyState[idx] = 2;
                return;
            }
            if(enemySprites[idx << 1].animState != -1)
                return;
            updateAttack(idx, 22);
        }
    }

    /**
     * If the player stands within 31 px across and 3 in depth of enemy idx, the enemy plays its
     * push animation and steps 3 px away from the player, 4 while the player walks, with bounds
     * and items checked.
     */
    private void pushApart(int idx)
    {
        if(enemyState[idx] != 4 && enemyState[idx] != 0)
        {
            distX = playerSprites[0].posX - enemySprites[idx << 1].posX;
            distXAbs = distX < 0 ? -distX : distX;
            reach = 31;
            int dY;
            if(distXAbs < reach && ((dY = enemySprites[idx << 1].baseY - playerSprites[1].baseY) < 0 ? -dY : dY) <= 3)
            {
                int push = 3 + (playerAnim == 1 ? 1 : 0);
                setPushAnim(idx, enemyType[idx], enemyFacing[idx]);
                movePair(enemySprites, idx, distX < 0 ? push : -push, 0, false, true);
            }
        }
    }

    /**
     * Returns the x step toward the player for enemy idx: ±moveSpeed, or 0 once within reach (33,
     * or 8 for behaviour 6). The speed depends on behaviour; behaviour 2 at distX -50 with the
     * player facing the other way returns -3. It also leaves moveSpeed set for chaseY.
     */
    private int chaseX(int idx)
    {
        moveSpeed = 1;
        distX = playerSprites[0].posX - enemySprites[idx << 1].posX;
        distXAbs = distX < 0 ? -distX : distX;
        reach = 33;
        switch(enemyBehavior[idx])
        {
        case 1:
            // Behaviour 1 walks at 1. Within 132 px (reach<<2), on screen and with the player
            // facing the same way, it closes at 3.
            if(distXAbs < reach << 2)
            {
                if(enemySprites[idx << 1].posX < getWidth() - 16 && enemySprites[idx << 1].posX > 16)
                {
                    if(facing != enemyFacing[idx])
                    {
                        moveSpeed = 1;
                        break;
                    }
                    if(distXAbs > reach)
                        moveSpeed = 3;
                }
            }
            break;

        case 2:
            moveSpeed = 3;
            if(facing == enemyFacing[idx] && distXAbs > reach)
                moveSpeed = 6;
            break;

        case 3:
            // A thrower stops once it is one eighth of getWidth() in from the side it entered.
            edgeMargin = getWidth() >> 3;
            // Off screen, or not yet past the margin, a thrower keeps speed 1.
            if(enemySprites[idx << 1].posX > 0)
            {
                if(enemySprites[idx << 1].posX < getWidth())
                {
                    inPosition:
                    {
                        if(enemyFacing[idx] == 0)
                        {
                            if(enemySprites[idx << 1].posX < getWidth() - edgeMargin)
                                break inPosition;
                        }
                        if(enemyFacing[idx] != 1 || enemySprites[idx << 1].posX <= edgeMargin)
                            break;
                    }
                    moveSpeed = 0;
                }
            }
            break;

        // The chase lead creeps to x 20 and is held there while the map runs; after the map end it
        // moves at carMaxSpeed.
        case 5:
            if(enemySprites[idx << 1].posX < 20)
            {
                moveSpeed = 1;
            } else
            {
                moveSpeed = 0;
                if(!levelView.finished)
                {
                    enemySprites[idx << 1].posX = 20;
                    enemySprites[(idx << 1) + 1].posX = enemySprites[idx << 1].posX;
                }
            }
            if(levelView.finished)
                moveSpeed = carMaxSpeed;
            break;

        // The boss stands still when alone and left of the right edge minus 16.
        case 7:
            if(enemySprites[idx << 1].posX < getWidth() - 16 && aliveEnemies == 1)
            {
                moveSpeed = 0;
                break;
            }
            moveSpeed = 3;
            break;

        default:
            moveSpeed = 3;
            if(enemyBehavior[idx] == 6)
                reach = 8;
            break;
        }
        if((distX < 0 ? -distX : distX) > reach)
        {
            if(distX < 0)
                return -moveSpeed;
            return moveSpeed;
        }
        return 0;
    }

    /**
     * Returns the depth step toward the player's baseY-1: half the speed chaseX set, at least 1. A
     * difference of 0 or 1 counts as aligned. The shift rounds down, so speed 3 gives -2 upward
     * but 1 downward. There is no depth step during the hit animation, for a lone boss, or beyond
     * 64 px across except for throwers and the chase lead.
     */
    private int chaseY(int idx)
    {
        if(enemyAnim[idx] == 3)
            return 0;
        int dY = playerSprites[0].baseY - 1 - enemySprites[idx << 1].baseY;
        if(enemyBehavior[idx] == 7 && aliveEnemies == 1)
            return 0;
        int dX;
        if((dX = playerSprites[0].posX - enemySprites[idx << 1].posX) < 0)
            dX = -dX;
        if(dX > 64 && enemyBehavior[idx] != 3 && enemyBehavior[idx] != 5)
            return 0;
        // Stage 3 round 2 forces speed 3.
        if(stage == 3 && round == 2)
            moveSpeed = 3;
        if(dY < 0)
        {
            int step;
            if((step = -moveSpeed >> 1) != 0)
                return step;
            return -1;
        }
        if(dY > 1)
        {
            int step;
            if((step = moveSpeed >> 1) != 0)
                return step;
            return 1;
        }
        return 0;
    }

    /**
     * Puts a projectile with frame into the first free slot, or slot 0 if none is free. It goes in
     * spriteList slot 8+slot, two depth steps beyond baseY, and is held in the hand (state 4).
     * Returns the slot.
     */
    private byte spawnProjectile(int posX, int posY, int baseY, int frame)
    {
        byte slot = 0;
        for(byte idx = 0; idx < 4; idx++)
            if(projectileState[idx] == 0)
            {
                slot = idx;
                break;
            }

        spriteList.attach(projectiles[slot], slot + 8, (byte)frame);
        projectiles[slot].posX = posX;
        projectiles[slot].posY = posY;
        projectiles[slot].baseY = baseY + 2;
        projectiles[slot].group = (byte)(slot + 100);
        projectileState[slot] = 4;
        return slot;
    }

    private void hideProjectile(int idx)
    {
        if(projectiles[idx] != null)
            projectiles[idx].state = 0;
    }

    /**
     * Advances the four projectiles. Cases that end in continue keep the projectile; those that
     * break reach the end of the loop, which hides it and frees its slot.
     */
    private void updateProjectiles()
    {
        for(int idx = 0; idx < 4; idx++)
        {
            switch(projectileState[idx])
            {
            // Float arc: 3 px per tick across, and gravity adds 4096 per tick in 1/8192 px; from
            // -49152 the first step is -45056>>13, that is -6 px. While airborne it catches a
            // player it overlaps, who goes to state 7 carrying it. On reaching the ground it is
            // freed.
            case 1:
                {
                    projectiles[idx].posX += 3 * projectileDir[idx];
                    projectiles[idx].posY += (projectiles[idx].velocity += 4096) >> 13;
                    if(projectiles[idx].posY < 0)
                    {
                        if(overlaps(playerSprites[0], projectiles[idx], floatImages[0].getWidth(), floatImages[0].getHeight(), floatImages[0].getHeight() >> 1))
                        {
                            playerState = 7;
                            projectileState[idx] = 3;
                            playerSprites[0].tag = -1;
                        }
                        continue;
                    }
                    break;
                }

            // Straight shot at 6 px per tick. Frame 22 costs 1000 points and a token 1 damage; the
            // others take 4096, half the bar. It is freed 32 px past either edge.
            case 2:
                if(overlaps(playerSprites[0], projectiles[idx], 8, 8, 4))
                {
                    if(projectiles[idx].frame == 22)
                    {
                        if((score -= 1000) < 0)
                            score = 0;
                        damagePlayer(1, false);
                    } else
                    {
                        damagePlayer(4096, false);
                    }
                    hideProjectile(idx);
                    projectileState[idx] = 0;
                    continue;
                }
                projectiles[idx].posX += 3 * projectileDir[idx] << 1;
                if(projectiles[idx].posX >= -32)
                {
                    if(projectiles[idx].posX > getWidth() + 32)
                        break;
                    continue;
                }
                break;

            // A carried float stays on the player; after game over it stays where it is.
            case 3:
                if(!gameOver)
                {
                    projectiles[idx].posX = playerSprites[0].posX + (facing == 0 ? -1 : 1);
                    projectiles[idx].posY = playerSprites[1].posY - playerSprites[1].sheet.frames[3].height + floatImages[0].getHeight();
                    projectiles[idx].baseY = playerSprites[0].baseY - 1;
                }
                continue;

            default:
                continue;
            }
            hideProjectile(idx);
            projectileState[idx] = 0;
        }

    }

    /**
     * True when the sprites are within rangeX across and rangeZ in depth, and the height gap plus
     * rangeY is at most twice the height of first's frame 3. With frame 3 40 high and rangeY 8, a
     * height gap up to 72 passes.
     */
    private static boolean overlaps(Sprite first, Sprite second, int rangeX, int rangeY, int rangeZ)
    {
        int dX;
        if((dX = first.posX - second.posX) < 0)
            dX = -dX;
        if(dX > rangeX)
            return false;
        int dZ;
        if((dZ = first.baseY - second.baseY) < 0)
            dZ = -dZ;
        if(dZ > rangeZ)
            return false;
        int dY;
        if((dY = first.posY - second.posY) < 0)
            dY = -dY;
        if(dY + rangeY > first.sheet.frames[3].height << 1)
            return false;
        return true;
    }

    /**
     * Hits enemy index for amount. Inactive, dying and immune enemies are skipped: types 10 and 12
     * outside boss waves, type 18, and type 14 unless it is the chase lead. Behaviour 6 loses
     * nothing and starts blinking instead. At 0 health the kill scores, adds rage and starts the
     * death arc; a dying thrower or boss also hides projectile 0.
     */
    private void damageEnemy(int index, int amount)
    {
        if(index == -1)
            return;
        if(enemyState[index] != 4 && enemyState[index] > 0)
        {
            if(enemyType[index] == 10 && !bossWave)
                return;
            if(enemyType[index] == 12 && !bossWave)
                return;
            if(enemyType[index] == 18)
                return;
            if(enemyType[index] == 14 && enemyBehavior[index] != 5)
                return;
            panelDirty = true;
            enemyHealth[index] -= amount;
            enemyAnim[index] = -1;
            targetEnemy = index;
            if(enemyBehavior[index] != 6)
            {
                setEnemyAnim(index, enemyType[index], 3, enemyFacing[index]);
                enemyState[index] = 3;
            } else
            {
                enemyHealth[index] += amount;
                enemyState[index] = 7;
            }
            if(enemyHealth[index] <= 0)
            {
                score += scoreTable[typeIndex(enemyType[index])];
                enemySprites[index << 1].velocity = -1;
                enemySprites[index << 1].altitude = 0;
                enemyState[index] = 4;
                rageCharge += 409;
                if(rageCharge >= 8192)
                    rageCharge = 8192;
                hudDirty = true;
                deathPower[index] = jumpPower << 1;
                if(enemyType[index] == 10 || enemyType[index] == 22 || enemyType[index] == 12)
                    hideProjectile(0);
            }
        }
    }

    /**
     * Takes amount off health and plays the hurt animation, even for 0; playerAnim -1 forces the
     * replay. At 0 health the player drops any float and is knocked flying at twice jumpPower
     * (state 5). With heavy set and health left, the player gets a knockback arc (state 11).
     */
    private void damagePlayer(int amount, boolean heavy)
    {
        hudDirty = true;
        health -= amount;
        playerAnim = -1;
        setPlayerAnim(8, facing);
        if(health <= 0)
        {
            health = 0;
            dropCarried();
            playerSprites[0].velocity = -1;
            knockPower = jumpPower << 1;
            playerState = 5;
            return;
        }
        if(heavy && health > 0)
        {
            playerSprites[0].velocity = -1;
            playerState = 11;
        }
    }

    /**
     * Hides a carried float and clears the player's tag, so state 4 no longer sends the player
     * back to state 7.
     */
    private void dropCarried()
    {
        for(int idx = 0; idx < 4; idx++)
            if(projectileState != null && projectileState[idx] == 3)
            {
                hideProjectile(idx);
                playerSprites[0].tag = 0;
            }

    }

    /**
     * Sets the push animation on the pair's second sprite once; setEnemyAnim clears the flag.
     */
    private void setPushAnim(int idx, int type, int dir)
    {
        if(partAnimSet[idx] != 0)
            return;
        flipFlags = dir == 1 ? 0 : 1;
        int anim = typeIndex(type);
        spriteList.setAnim(2 + (idx << 1) + 1, enemyAnims[anim], 3, flipFlags, 2);
        partAnimSet[idx] = 1;
    }

    /**
     * Modes: 0 stand, 1 walk, 2 attack, 3 hit, 4 charge, 5..7 special frames. Does nothing if the
     * mode and facing are unchanged. Types with typeIndex 2, 5 and 8 also animate their
     * effect overlay.
     */
    private void setEnemyAnim(int idx, int type, int mode, int dir)
    {
        if(enemyAnim[idx] == mode && enemyFacing[idx] == dir)
            return;
        // A new mode allows the next push animation.
        partAnimSet[idx] = 0;
        flipFlags = dir == 1 ? 0 : 1;
        int anim = typeIndex(type);
        int part = 2 + (idx << 1);
        switch(mode)
        {
        case 0:
            spriteList.setAnim(part, enemyAnims[anim], 0, flipFlags, 1);
            spriteList.setAnim(part + 1, enemyAnims[anim], 1, flipFlags, 1);
            if(anim == 2)
                effectList.setAnim(idx, enemyAnims[anim], 6, flipFlags, 1);
            if(anim == 5)
                effectList.setAnim(idx, enemyAnims[anim], 7, flipFlags, 1);
            break;

        case 1:
            // Leaving enemies (state 6) pass 1 as the last argument instead of 2.
            spriteList.setAnim(part, enemyAnims[anim], 2, flipFlags, enemyState[idx] != 6 ? 2 : 1);
            spriteList.setAnim(part + 1, enemyAnims[anim], 3, flipFlags, enemyState[idx] != 6 ? 2 : 1);
            if(anim == 2)
                effectList.setAnim(idx, enemyAnims[anim], 7, flipFlags, 2);
            if(anim == 5 && enemyBehavior[idx] == 3 && enemyState[idx] != 6)
                effectList.setAnim(idx, enemyAnims[anim], 8, flipFlags, 2);
            break;

        case 2:
            spriteList.setAnim(part, enemyAnims[anim], 4, flipFlags | 0x20, 2);
            if(anim != 6)
                spriteList.setAnim(part + 1, enemyAnims[anim], 1, flipFlags, 2);
            if(anim == 2)
                effectList.setAnim(idx, enemyAnims[anim], 8, flipFlags | 0x20, 2);
            if(anim == 5)
                effectList.setAnim(idx, enemyAnims[anim], 9, flipFlags | 0x20, 2);
            break;

        case 3:
            spriteList.setAnim(part, enemyAnims[anim], 5, flipFlags | 0x20, 2);
            spriteList.setAnim(part + 1, enemyAnims[anim], 1, flipFlags, 2);
            if(anim == 2)
                effectList.setAnim(idx, enemyAnims[anim], 9, flipFlags | 0x20, 2);
            break;

        case 4:
            if(anim != 5)
                spriteList.setAnim(part, enemyAnims[anim], 7, flipFlags, 1);
            else
                spriteList.setAnim(part, enemyAnims[anim], 2, flipFlags, 1);
            spriteList.setAnim(part + 1, enemyAnims[anim], 6, flipFlags, 1);
            if(anim == 8)
                effectList.setAnim(idx, enemyAnims[anim], 0, flipFlags, 2);
            break;

        case 5:
            spriteList.setAnim(part + 1, enemyAnims[anim], 3, flipFlags, 1);
            break;

        case 6:
            spriteList.setAnim(part, enemyAnims[anim], 4, flipFlags, 1);
            break;

        case 7:
            spriteList.setAnim(part, enemyAnims[anim], 6, flipFlags | 0x20, 1);
            spriteList.setAnim(part + 1, enemyAnims[anim], 1, flipFlags, 1);
            break;

        default:
            break;
        }
        enemyAnim[idx] = mode;
        enemyFacing[idx] = dir;
    }

    /**
     * Picks the animation mode of the next attack and applies any instant damage; step is
     * comboStep before the caller's increment. Steps 0 and 1 give mode 2 (10 damage), step 2 mode
     * 3 (30), and step 3 the finisher mode 4, which resets the combo and gets its 50 damage in
     * updatePlayer. In rage the incremented comboStep alternates: 1 gives mode 3, then 2 wraps to
     * 0 for mode 2. With a weapon every attack is a throw (mode 10).
     */
    private int nextAttack(byte step)
    {
        comboTimer = 800;
        if(heldWeapon != 0)
        {
            attackKind = 3;
            return 10;
        }
        if(rageMode)
        {
            if(comboStep > 1)
                comboStep = 0;
            if(comboStep == 0)
            {
                attackKind = 0;
                attackDamage = 10;
                strikeEnemies();
                return 2;
            }
            attackKind = 1;
            attackDamage = 30;
            strikeEnemies();
            return 3;
        }
        switch(step)
        {
        case 0:
        case 1:
            attackKind = 0;
            attackDamage = 10;
            strikeEnemies();
            return 2;

        case 2:
            attackKind = 1;
            attackDamage = 30;
            strikeEnemies();
            return 3;

        default:
            comboStep = 0;
            attackKind = 2;
            return 4;
        }
    }

    /**
     * Hits every enemy lead sprite (slots 2, 4 and 6) in front of the player within 36 px across
     * and 3 in depth for attackDamage. Returns whether any was hit.
     */
    private boolean strikeEnemies()
    {
        boolean hit = false;
        if(aliveEnemies == 0)
            return false;
        for(int idx = 2; idx < 8; idx += 2)
        {
            int dX;
            // Facing left (0) needs the enemy at or left of the player; facing right needs it at
            // or right of the player.
            if(((dX = spriteList.sprites[idx].posX - playerSprites[1].posX) <= 0 || facing != 0) && (dX >= 0 || facing != 1))
            {
                reach = 36;
                int dY;
                if((dX < 0 ? -dX : dX) <= reach && ((dY = spriteList.sprites[idx].baseY - playerSprites[1].baseY) < 0 ? -dY : dY) <= 3)
                {
                    damageEnemy(spriteList.sprites[idx].ownerIndex, attackDamage);
                    hit = true;
                }
            }
        }

        return hit;
    }

    /**
     * Advances one arc step and returns altitude, 0 once landed. velocity -1 means rising:
     * App.interpolate moves altitude toward power, and within 3 px of it the fall starts. While
     * falling, velocity rises by 1 each tick and altitude drops that many px. velocity 0 means
     * resting at altitude 0.
     */
    private static int updateJump(Sprite sprite, int power)
    {
        if(sprite.velocity == -1)
        {
            sprite.altitude = App.interpolate(sprite.altitude, power, 2048);
            if((power >> 13) - (sprite.altitude >> 13) <= 3)
                sprite.velocity = 1;
        } else
        if(sprite.velocity > 0)
        {
            sprite.velocity++;
            sprite.altitude -= sprite.velocity << 13;
            if(sprite.altitude <= 0)
                sprite.velocity = 0;
        }
        if(sprite.velocity == 0)
            sprite.altitude = 0;
        return sprite.altitude;
    }

    /**
     * Steps all three managers; the player logic runs except in the race.
     */
    private void updateSprites()
    {
        spriteList.update();
        sceneryList.update();
        effectList.update();
        if(!bonusStage)
            updatePlayer();
    }

    /**
     * Handles the rage timeout and invulnerability blinking, then runs the player state machine
     * (see playerState).
     */
    private void updatePlayer()
    {
        if(rageMode && (rageTimer = (int)(rageTimer + GameClock.delta)) >= 7500)
        {
            rageCharge = 0;
            rageMode = false;
            rageTimer = 0;
            hudDirty = true;
        }
        // Blinks by toggling both parts every tick, and shows them again when the time runs out.
        if(invulnerableTimer > 0)
        {
            invulnerableTimer = (int)(invulnerableTimer - GameClock.delta);
            if(playerSprites[0].hidden == 0)
            {
                playerSprites[1].hidden = 1;
                playerSprites[0].hidden = 1;
            } else
            {
                playerSprites[1].hidden = 0;
                playerSprites[0].hidden = 0;
            }
            if(invulnerableTimer <= 0)
            {
                playerSprites[1].hidden = 0;
                playerSprites[0].hidden = 0;
            }
        }
        switch(playerState)
        {
        // A finisher (attackKind 2) strikes for 50 when its animation ends. It also breaks one
        // item of frame 1 or 2 in front within a frame-4 width plus 16, spawning pickup kind
        // App.random(3)+3 there.
        case 1:
            if(playerSprites[1].animState == -1 && attackKind == 2)
            {
                attackDamage = 50;
                strikeEnemies();
                setPlayerAnim(5, facing);
                for(int idx = 0; idx < 6 && items != null; idx++)
                {
                    int dY;
                    int dX;
                    if(items[idx] != null && items[idx].state != 0 && (items[idx].frame == 1 || items[idx].frame == 2)
                            && (dY = playerSprites[0].baseY - items[idx].baseY) <= 8 && dY >= -8
                            && ((dX = playerSprites[0].posX - items[idx].posX) >= 0 || facing != 0) && (dX <= 0 || facing != 1))
                    {
                        if(dX < 0)
                            dX = -dX;
                        if(dX <= playerSprites[0].sheet.frames[4].width + 16)
                        {
                            explodeItem(idx);
                            if(App.random(100) < 100)
                                spawnPickup(App.random(3) + 3, items[idx].posX, items[idx].baseY, 0);
                            break;
                        }
                    }
                }

                playerState = 2;
            }
            // Strikes of kind 0 and 1 end when the animation ends; outside rage any held keys are
            // cleared.
            if(playerSprites[0].animState == -1 && attackKind != 2 && attackKind != 3)
            {
                if(!rageMode)
                    GameClock.instance.keys = 0;
                setPlayerAnim(0, facing);
                playerState = 0;
            }
            // A throw ends with the weapon leaving from the first free thrown slot, 18 px ahead
            // and 44 up, in the player's facing.
            if(attackKind == 3 && playerSprites[0].animFrame > 0 && playerSprites[0].animState == -1)
            {
                int idx = 1;
                while(idx < 3)
                {
                    if(thrownState[idx] != 0)
                    {
                        idx++;
                        continue;
                    }
                    thrownWeapon = heldWeapon;
                    thrownState[idx] = 1;
                    thrownDir[idx] = (byte)facing;
                    spriteList.spawn(weaponAnims[heldWeapon - 1], spriteList.count - 3 + idx, 6 + (heldWeapon - 1), 0, 0, 0, 0, 2);
                    weaponSprites[idx] = spriteList.sprites[spriteList.count - 3 + idx];
                    weaponSprites[idx].posX = playerSprites[0].posX + (facing == 1 ? 18 : -18);
                    weaponSprites[idx].posY = playerSprites[0].posY - 44;
                    weaponSprites[idx].baseY = playerSprites[0].baseY;
                    weaponSprites[idx].group = (byte)(idx + 124);
                    weaponSprites[idx].ownerIndex = (byte)(weaponSlot + idx);
                    break;
                }
                setPlayerAnim(0, facing);
                playerState = 0;
                heldWeapon = 0;
                return;
            }
            break;

        // Finisher follow-through: the player stands again when the animation ends.
        case 2:
            if(playerSprites[1].animState != -1)
                return;
            setPlayerAnim(0, facing);
            playerState = 0;
            return;

        // Jump: the player moves 3 px per tick forward, and between waves the map scrolls. A jump
        // kick hits for 50 from frame 2 on; a hit switches back to mode 6, so one kick hits once.
        case 3:
            if(updateJump(playerSprites[0], jumpPower) == 0)
                playerState = 0;
            placePair(playerSprites, 0, -999999, -playerSprites[0].altitude >> 13);
            if(carChase)
                return;
            if(facing == 1)
                movePair(playerSprites, 0, 3, 0, !waveActive, true);
            else
                movePair(playerSprites, 0, -3, 0, !waveActive, true);
            if(playerAnim == 7 && playerSprites[1].animFrame >= 2)
            {
                attackDamage = 50;
                if(strikeEnemies())
                {
                    setPlayerAnim(6, facing);
                    return;
                }
            }
            break;

        // Staggered: the player is held on the ground. At the animation end it is free again, or
        // back in the float if still carrying one (tag -1).
        case 4:
            placePair(playerSprites, 0, playerSprites[0].posX, 0);
            if(playerSprites[0].animState != -1)
                return;
            setPlayerAnim(0, facing);
            if(playerSprites[0].tag != -1)
            {
                playerState = 0;
                return;
            }
            playerState = 7;
            return;

        // Knocked out: the player flies 4 px per tick backwards, bouncing with half the height,
        // until it is 30 px past an edge.
        case 5:
            {
                setPlayerAnim(8, facing);
                playerState = 5;
                int height = updateJump(playerSprites[0], knockPower);
                placePair(playerSprites, 0, -999999, -playerSprites[0].altitude >> 13);
                if(facing == 0)
                    movePair(playerSprites, 0, 4, 0, false, false);
                else
                    movePair(playerSprites, 0, -4, 0, false, false);
                if(height == 0)
                {
                    playerSprites[0].velocity = -1;
                    knockPower >>= 1;
                }
                if(playerSprites[0].posX >= -30)
                {
                    if(playerSprites[0].posX <= getWidth() + 30)
                        return;
                }
                playerState = 6;
                return;
            }

        // Off screen: a life is lost and the player drops back in at full health, or on the last
        // life game over is set. After game over the menu takes over once 2000 ms pass, or on a
        // key once 1000 ms have passed.
        case 6:
            if(gameOver)
            {
                gameOverTimer = (int)(gameOverTimer - GameClock.delta);
                if(gameOverTimer > 0 && (gameOverTimer > 1000 || GameClock.instance.keys == 0))
                    break;
                GameClock.instance.keys = 0;
                MenuScreen.nextState = 11;
                GameClock.instance.setScreen(owner);
                return;
            }
            if(--lives > 0)
            {
                health = 8192;
                respawnPlayer();
                playerState = 8;
                return;
            }
            gameOver = true;
            return;

        // Caught in a float: each key press flips facing and counts, and four presses within a
        // 2000 ms window free the player.
        case 7:
            placePair(playerSprites, 0, -999999, 0);
            if(GameClock.instance.keys != 0)
            {
                shakeCount++;
                playerAnim = -1;
                facing = facing == 0 ? 1 : 0;
                GameClock.instance.keys = 0;
            }
            if(shakeCount >= 4)
            {
                shakeCount = 0;
                shakeTimer = 0;
                dropCarried();
                playerState = 0;
                return;
            }
            if((shakeTimer -= (int)GameClock.delta) <= 0)
            {
                shakeCount = 0;
                shakeTimer = 2000;
            }
            setPlayerAnim(9, facing);
            return;

        // Dropping in: the player waits while any enemy is in its death arc. It falls at up to 16
        // px per tick onto depth groundY-groundY/6, and the GO sign then shows. Meanwhile active
        // enemies that are not hit, attacking or type 16 are knocked back.
        case 8:
            {
                boolean dying = false;
                for(int idx = 0; idx < 3; idx++)
                    if(enemyState[idx] == 4)
                        dying = true;

                if(dying)
                    return;
                GameClock.instance.idleTime = 0;
                int landingY = levelView.groundY - levelView.groundY / 6;
                setDepth(playerSprites, 0, landingY);
                movePair(playerSprites, 0, 0, playerSprites[0].velocity, false, false);
                if(playerSprites[0].velocity < 16)
                    playerSprites[0].velocity++;
                setPlayerAnim(6, 1);
                if(playerSprites[0].posY >= 0)
                {
                    placePair(playerSprites, 0, -999999, 0);
                    playerState = 0;
                    goTimer = 3000;
                }
                if(enemyState == null)
                    return;
                for(int idx = 0; idx < 3 && !carChase; idx++)
                    if(enemyState[idx] != 0 && enemyState[idx] != 3 && enemyState[idx] != 5 && slotUsed[idx] != -1 && enemyType[idx] != 16)
                    {
                        setEnemyAnim(idx, enemyType[idx], 3, playerSprites[0].posX > enemySprites[idx << 1].posX ? 1 : 0);
                        movePair(enemySprites, idx, enemyFacing[idx] == 0 ? 1 : -1, 0, false, true);
                        enemyState[idx] = 3;
                    }

                return;
            }

        // Hops right at 3 px per tick. Once 30 px past getWidth() the outro starts with the car.
        case 9:
            {
                if(outroActive)
                    return;
                int height = updateJump(playerSprites[0], knockPower);
                setPlayerAnim(6, 1);
                placePair(playerSprites, 0, -999999, -playerSprites[0].altitude >> 13);
                movePair(playerSprites, 0, 3, 0, false, false);
                if(height == 0)
                    playerSprites[0].velocity = -1;
                // spawnCar without reload keeps the current car sheets.
                if(playerSprites[0].posX > getWidth() + 30)
                {
                    outroActive = true;
                    irisActive = true;
                    spawnCar(getWidth() >> 1, 0, (getHeight() >> 1) + 16, false);
                }
                return;
            }

        // Idle wander: small hops at 1 px per tick in a random direction and depth, repeated while
        // idleTime stays at 2000 or more.
        case 10:
            {
                int height = updateJump(playerSprites[0], knockPower);
                setPlayerAnim(6, facing);
                placePair(playerSprites, 0, -999999, -playerSprites[0].altitude >> 13);
                movePair(playerSprites, 0, facing == 1 ? 1 : -1, 0, !waveActive, true);
                moveDepth(playerSprites, 0, wanderDir == 0 ? -1 : 1);
                if(height == 0)
                {
                    facing = App.random(2);
                    wanderDir = (byte)App.random(2);
                    if(GameClock.instance.idleTime >= 2000)
                    {
                        playerSprites[0].velocity = -1;
                        return;
                    }
                    playerState = 0;
                }
                return;
            }

        // Heavy knockback: the hurt animation on a jumpPower arc, drifting 3 px per tick opposite
        // to the facing, except in a chase.
        case 11:
            setPlayerAnim(8, facing);
            if(updateJump(playerSprites[0], jumpPower) == 0)
                playerState = 0;
            else
                playerState = 11;
            placePair(playerSprites, 0, -999999, -playerSprites[0].altitude >> 13);
            if(!carChase)
            {
                if(facing == 0)
                {
                    movePair(playerSprites, 0, 3, 0, !waveActive, true);
                    return;
                }
                movePair(playerSprites, 0, -3, 0, !waveActive, true);
                return;
            }
            break;

        // Free states: the player picks up map items at foot level. Kind 1 or 2 is a weapon,
        // giving thrown slot 1 five hits, and kind 3 gives 10 s of invulnerability. Rage attacks
        // every tick, and 2000 ms of idleTime starts the wander.
        default:
            {
                if(carChase)
                    return;
                int footX = playerSprites[1].drawX + playerSprites[1].posX;
                int footY = playerSprites[1].drawY + playerSprites[1].posY + playerSprites[1].baseY;
                if(heldWeapon == 0 && playerSprites[0].posY == 0)
                {
                    int found;
                    if((found = levelView.itemAt(footX, footY)) != 0 && found <= 2)
                    {
                        heldWeapon = (byte)found;
                        thrownHits[1] = 5;
                        spriteList.spawn(weaponAnims[heldWeapon - 1], weaponSlot, 0 + (heldWeapon - 1) * 3, 0, 0, facing == 1 ? 0 : 1, 0, 2);
                        weaponSprites[0] = spriteList.sprites[weaponSlot];
                        weaponSprites[0].group = (byte)(playerSprites[1].group + 1);
                    }
                    if(found == 3)
                        invulnerableTimer = 10000;
                }
                if(rageMode)
                    setPlayerAnim(nextAttack(comboStep++), facing);
                if(GameClock.instance.idleTime >= 2000 && playerState == 0 && !rageMode)
                {
                    knockPower = 131072;
                    playerState = 10;
                    playerSprites[0].velocity = -1;
                    setPlayerAnim(6, facing);
                }
                break;
            }
        }
    }

    /**
     * Puts the player at getWidth()>>1, -getHeight(). Because posY is negative, state 8 then drops the
     * player down to 0.
     */
    private void respawnPlayer()
    {
        playerAnim = -1;
        placePair(playerSprites, 0, getWidth() >> 1, -getHeight());
        playerSprites[0].altitude = playerSprites[0].posY;
        hudDirty = true;
    }

    /**
     * Reads the direction keys: 3 px per step in depth or across, and walking across scrolls the
     * map between waves. In rage it also switches slot 0 between its walk and stand animations.
     */
    private void handleMovement()
    {
        boolean moved = false;
        if(App.upPressed())
        {
            moveDepth(playerSprites, 0, -3);
            setPlayerAnim(1, facing);
            moved = true;
        }
        if(App.downPressed())
        {
            moveDepth(playerSprites, 0, 3);
            setPlayerAnim(1, facing);
            moved = true;
        }
        if(App.rightPressed())
        {
            setPlayerAnim(1, 1);
            movePair(playerSprites, 0, 3, 0, !waveActive, true);
            moved = true;
        }
        if(App.leftPressed())
        {
            movePair(playerSprites, 0, -3, 0, !waveActive, true);
            setPlayerAnim(1, 0);
            moved = true;
        }
        if(rageMode)
        {
            if(rageAnim != 1 && moved)
            {
                spriteList.setAnim(0, playerAnims, 3, flipFlags, 2);
                rageAnim = 1;
            }
            if(rageAnim != 0 && !moved)
            {
                spriteList.setAnim(0, playerAnims, 1, flipFlags, 2);
                rageAnim = 0;
            }
        }
    }

    /**
     * Moves the pair at 2*index. Moving right with scroll set at or past getWidth()>>1 scrolls the
     * map by 3 instead of moving.
     */
    private void movePair(Sprite[] pair, int index, int dX, int dY, boolean scroll, boolean collide)
    {
        pairIndex = index << 1;
        pair[0 + pairIndex].posY += dY;
        pair[1 + pairIndex].posY += dY;
        if(dX > 0)
        {
            if(pair[0 + pairIndex].posX >= getWidth() >> 1 && scroll)
            {
                levelView.scroll(3);
            } else
            {
                pair[0 + pairIndex].posX += dX;
                pair[1 + pairIndex].posX += dX;
            }
        } else
        {
            pair[0 + pairIndex].posX += dX;
            pair[1 + pairIndex].posX += dX;
        }
        // With collide set, a move that crosses 0 or getWidth() in its own direction is undone.
        if(collide)
        {
            bounds:
            {
                if(pair[0 + pairIndex].posX > 0 || dX >= 0)
                {
                    if(pair[0 + pairIndex].posX < getWidth() || dX <= 0)
                        break bounds;
                }
                pair[0 + pairIndex].posX -= dX;
                pair[1 + pairIndex].posX -= dX;
                pair[0 + pairIndex].posY -= dY;
                pair[1 + pairIndex].posY -= dY;
            }
            // Items block only the player pair (group 120) or a chase lead. An item within 16
            // across and 3 in depth undoes the x step and nudges the pair one depth step away. The
            // player collects it and may crash into it; a chase lead explodes it and takes a 0
            // damage hit.
            for(int idx = 0; idx < 6; idx++)
            {
                if(pair[1].group != 120 && enemyBehavior[index] != 5)
                    return;
                if(items == null)
                    return;
                if(items[idx] != null && items[idx].state != 0)
                {
                    int itemDX = pair[0 + pairIndex].posX - items[idx].posX;
                    int itemDY;
                    if((itemDY = pair[0 + pairIndex].baseY - items[idx].baseY) <= 3 && itemDY >= -3)
                    {
                        if(itemDX < 0)
                            itemDX = -itemDX;
                        if(itemDX <= 16)
                        {
                            pair[0 + pairIndex].posX -= dX;
                            pair[1 + pairIndex].posX -= dX;
                            if(pair[1].group == 120 && playerState != 5)
                            {
                                collectItem(idx);
                                hitObstacle(idx);
                            }
                            if(enemyBehavior != null && enemyBehavior[index] == 5)
                            {
                                explodeItem(idx);
                                damageEnemy(index, 0);
                            }
                            if(itemDY <= 0)
                            {
                                pair[0 + pairIndex].baseY--;
                                pair[1 + pairIndex].baseY--;
                            } else
                            {
                                pair[0 + pairIndex].baseY++;
                                pair[1 + pairIndex].baseY++;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles the car running into item idx and returns true when the item is left in place.
     * Nothing happens with posY over 16, during heavy knockback or while invulnerable. Frames 6
     * and 7 knock the player back for 1024, and frame 7 becomes the animated pickup 7. Other
     * frames return false, so the caller explodes them.
     */
    private boolean hitObstacle(int idx)
    {
        if(playerSprites[0].posY > 16)
            return true;
        if(playerState == 11)
            return true;
        if(invulnerableTimer > 0)
            return true;
        switch(items[idx].frame)
        {
        case 6:
        case 7:
            playerSprites[0].baseY = items[idx].baseY;
            playerSprites[1].baseY = items[idx].baseY;
            damagePlayer(1024, true);
            if(items[idx].frame == 7)
            {
                items[idx].state = 0;
                spawnPickup(7, items[idx].posX, items[idx].baseY, 1);
            }
            return true;

        default:
            return false;
        }
    }

    /**
     * Applies pickup frame 3 (+1000 points), 4 (an extra life) or 5 (+2048 health, capped at 8192,
     * so 7000 becomes 8192) and removes it; other frames are left as they are.
     */
    private void collectItem(int idx)
    {
        switch(items[idx].frame)
        {
        case 3:
            score += 1000;
            items[idx].state = 0;
            hudDirty = true;
            return;

        case 4:
            lives++;
            items[idx].state = 0;
            hudDirty = true;
            return;

        case 5:
            if((health += 2048) > 8192)
                health = 8192;
            items[idx].state = 0;
            hudDirty = true;
            break;

        default:
            break;
        }
    }

    /**
     * Sets both sprites of pair index; -999999 leaves that axis unchanged.
     */
    private static void placePair(Sprite[] pair, int index, int posX, int posY)
    {
        int first = index << 1;
        if(posX != -999999)
        {
            pair[first + 0].posX = posX;
            pair[first + 1].posX = posX;
        }
        if(posY != -999999)
        {
            pair[first + 0].posY = posY;
            pair[first + 1].posY = posY;
        }
    }

    /**
     * Moves a pair in depth. The player pair is kept inside the band, and items block the move as
     * in movePair.
     */
    private void moveDepth(Sprite[] pair, int index, int dY)
    {
        pairIndex = index << 1;
        pair[0 + pairIndex].baseY += dY;
        pair[1 + pairIndex].baseY += dY;
        if((pair[0 + pairIndex].baseY <= topBound || pair[0 + pairIndex].baseY >= bottomBound) && pair[1].group == 120)
        {
            pair[0 + pairIndex].baseY -= dY;
            pair[1 + pairIndex].baseY -= dY;
        }
        for(int idx = 0; idx < 6; idx++)
        {
            if(pair[1].group != 120 && enemyBehavior[index] != 5)
                return;
            if(items == null)
                return;
            int itemDX;
            if(items[idx] != null && items[idx].state != 0 && (itemDX = pair[0 + pairIndex].posX - items[idx].posX) <= 16 && itemDX >= -16)
            {
                int itemDY;
                if((itemDY = pair[0 + pairIndex].baseY - items[idx].baseY) < 0)
                    itemDY = -itemDY;
                if(itemDY <= 3)
                {
                    pair[0 + pairIndex].baseY -= dY;
                    pair[1 + pairIndex].baseY -= dY;
                    if(pair[1].group == 120 && playerState != 5)
                    {
                        collectItem(idx);
                        hitObstacle(idx);
                    }
                    if(enemyBehavior != null && enemyBehavior[index] == 5)
                    {
                        damageEnemy(index, 0);
                        explodeItem(idx);
                    }
                }
            }
        }

    }

    private static void setDepth(Sprite[] pair, int index, int baseY)
    {
        pair[0 + (index << 1)].baseY = baseY;
        pair[1 + (index << 1)].baseY = baseY;
    }

    /**
     * Draws the effect overlay that shares this sprite's ownerIndex, if it is playing (state 2).
     */
    public final void drawEffect(Graphics graphics, Sprite sprite)
    {
        Sprite effect;
        if((effect = effectList.sprites[sprite.ownerIndex]).state == 2)
            effect.sheet.draw(graphics, effect.drawFrame, effect.drawX + effect.posX, effect.drawY + effect.posY + effect.baseY, effect.drawFlags);
    }

    /**
     * Draws special frames: 20 the float, 21 and 22 projectile frames from sheets 5 and 6, 23 the
     * ball with its shadow and chain, and any other kind as item frame kind-1.
     */
    public final void drawOverlay(Graphics graphics, int kind, int x, int y)
    {
        switch(kind)
        {
        case 20:
            graphics.drawBitmap(floatImages[0], x, y, 3);
            return;

        case 21:
            enemySheets[5].draw(graphics, 17, x, y, 0);
            return;

        case 22:
            enemySheets[6].draw(graphics, 14, x, y, 0);
            return;

        case 23:
            {
                int ballX = ballSprite.posX;
                int ballBaseY = ballSprite.baseY;
                int clipY = graphics.getClipY();
                int clipH = graphics.getClipHeight();
                // The shadow shows once the ball has left its wait, at the ball's depth.
                if(ballState != 0)
                {
                    graphics.restoreClip(0, ballBaseY - 6, getWidth(), 12);
                    graphics.drawBitmap(shadowImage, ballX - (shadowImage.getWidth() >> 1), ballBaseY - 6, 0);
                }
                int ballBottom = ballSprite.drawY + ballSprite.posY + ballSprite.baseY;
                int ballLeft = ballX - (ballImage.getWidth() >> 1);
                int ballTop = ballBottom - ballImage.getHeight();
                int visibleH = ballImage.getHeight();
                // The ball is cut at the ground line and kept below the top HUD.
                if(ballTop + visibleH > levelView.groundY)
                    visibleH += levelView.groundY - (ballTop + visibleH);
                int hudBottom = hudImage.getHeight() - graphics.getTranslateY();
                graphics.restoreClip(ballLeft, ballTop > hudBottom ? ballTop : hudBottom, 42, visibleH);
                graphics.drawBitmap(ballImage, ballLeft, ballTop, 0);
                // the chain above the ball is drawn by repeating the ball image upwards
                int links = ballTop / ballImage.getHeight() + 1;
                int chainX = ballLeft - 21 - 1;
                int chainY = ballTop - ballImage.getHeight();
                graphics.restoreClip(ballLeft + 21, clipY, 100, clipH);
                for(int link = 0; link < links; link++)
                {
                    graphics.drawBitmap(ballImage, chainX, chainY, 0);
                    chainY -= ballImage.getHeight();
                }

                graphics.restoreClip(0, clipY, getWidth(), clipH);
                return;
            }

        default:
            itemSheet.draw(graphics, kind - 1, x, y, 0);
            return;
        }
    }

    /**
     * Draws the first carried float over the player, clipped to its own size, then resets the clip
     * to the screen.
     */
    public final void drawCarried(Graphics graphics)
    {
        for(int idx = 0; idx < 4; idx++)
            if(projectileState[idx] == 3)
            {
                Sprite carried;
                int drawX = (carried = projectiles[idx]).drawX + carried.posX;
                int drawY = carried.drawY + carried.posY + carried.baseY;
                graphics.restoreClip(drawX - (floatImages[0].getWidth() >> 1), drawY - (floatImages[0].getHeight() >> 1) + 4, floatImages[0].getWidth(), floatImages[0].getHeight());
                graphics.drawBitmap(floatImages[0], drawX, drawY, 3);
                graphics.restoreClip(0, 0, getWidth(), getHeight());
                return;
            }

    }

    /**
     * Draws the top HUD. The rage flash runs every frame; the rest redraws only when hudDirty.
     * Bars are 124 px at full (8192), with five rows for health and three for rage.
     */
    private void drawHud(Graphics graphics)
    {
        if(rageCharge >= 8192)
        {
            graphics.setColor(rageFlashColors[rageBlink++]);
            if(rageBlink > 1)
                rageBlink = 0;
            graphics.fillRect(47, 13, 124, 3);
        }
        if(!hudDirty)
            return;
        if(hudHeight == 0)
            hudHeight = hudImage.getHeight();
        graphics.drawBitmap(hudImage, 0, 0, 0);
        int healthWidth = 124 * health >> 13;
        for(int idx = 0; idx < 5; idx++)
        {
            graphics.setColor(healthColors[idx]);
            graphics.fillRect(47, idx + 5, healthWidth, 1);
        }

        int rageWidth = 124 * rageCharge >> 13;
        for(int idx = 0; idx < 3; idx++)
        {
            graphics.setColor(rageColors[idx]);
            graphics.fillRect(47, idx + 13, rageWidth, 1);
        }

        App.font.drawString(graphics, new StringBuffer().append(lives).toString(), 91, 21, 0);
        App.font.drawString(graphics, new StringBuffer().append(score).toString(), 171 - App.font.stringWidth(new StringBuffer().append(score).toString()), 21, 0);
        hudDirty = false;
    }

    /**
     * Keeps the 76x18 target panel for targetEnemy: a portrait on black, a name and a 55 px health
     * bar. Its background is copied from the map back buffer when the shown type changes; bar
     * updates reuse it.
     */
    private void drawTargetPanel(Graphics graphics)
    {
        if(panelDirty)
        {
            if(targetEnemy != -1 && waveActive)
                targetType = typeIndex(enemyType[targetEnemy]);
            if(shownType != targetType)
            {
                panelRedraw = true;
                shownType = targetType;
            }
            if(panelRedraw)
            {
                panelGraphics = panelImage.getGraphics();
                int offset = hudImage.getHeight() - (getHeight() - hudBottomImage.getHeight() - levelView.groundY - graphics.getTranslateY());
                panelGraphics.drawBitmap(LevelView.backBuffer, -1, -3 - offset, 0);
                graphics.drawBitmap(hudBottomImage, 0, getHeight() - hudBottomImage.getHeight() - graphics.getTranslateY(), 0);
                if(shownType == -1)
                {
                    panelRedraw = false;
                    return;
                }
            }
            panelDirty = false;
            if(targetEnemy != -1 && waveActive)
            {
                if(panelRedraw)
                {
                    panelGraphics.setColor(0);
                    panelGraphics.fillRect(0, 0, 18, 18);
                    panelGraphics.drawRect(19, 0, 56, 6);
                    panelGraphics.setColor(4817602);
                    panelGraphics.fillRect(1, 1, 16, 16);
                    panelGraphics.restoreClip(1, 1, 16, 16);
                    enemySheets[typeIndex(enemyType[targetEnemy])].draw(panelGraphics, enemyType[targetEnemy] != 16 ? 3 : 0, 1 + portraitOffsets[targetType << 1], 1 + portraitOffsets[(targetType << 1) + 1], 0);
                    panelGraphics.restoreClip(0, 0, panelImage.getWidth(), panelImage.getHeight());
                    App.font.drawString(panelGraphics, enemyNames[targetType], 19, panelImage.getHeight() - App.font.lineHeight + 1, 0);
                }
                // The bar width is the health ratio from App.fixedDiv, scaled to 55 px.
                int barWidth = App.fixedDiv(enemyHealth[targetEnemy] << 13, maxHealthTable[targetType] << 13) * 55 >> 13;
                panelGraphics.setColor(4817602);
                panelGraphics.fillRect(20, 1, 55, 5);
                for(int idx = 0; idx < 5; idx++)
                {
                    panelGraphics.setColor(healthColors[idx]);
                    panelGraphics.fillRect(20, idx + 1, barWidth, 1);
                }

            }
        }
        panelRedraw = false;
        if(!waveActive)
        {
            targetEnemy = -1;
            shownType = -1;
        }
    }

    /**
     * Places map objects. Kinds 0..2 put a figure (two parts plus two pointer parts) in the slot
     * after the first free one, kind 3 puts a four-part figure from slot 0, and other kinds attach
     * items[0] with that frame.
     */
    public final void spawnAt(byte kind, int x, int y)
    {
        switch(kind)
        {
        case 0:
        case 1:
        case 2:
            for(int idx = 0; idx < sceneryList.count; idx++)
                if(sceneryList.sprites[idx].state == 0)
                {
                    sceneSlot = (byte)(idx + 1);
                    break;
                }

            sceneryList.spawn(castAnims[kind], sceneSlot++, 1, x, y, 0, 0, 2);
            sceneryList.spawn(castAnims[kind], sceneSlot++, 2, x, y, 0, 0, 2);
            sceneryList.spawn(pointerAnims, sceneSlot++, 1 + (kind << 1), x, y, 0, 0, 2);
            sceneryList.spawn(pointerAnims, sceneSlot++, 0, x, y, 0, 0, 2);
            return;

        case 3:
            sceneSlot = 0;
            sceneryList.spawn(castAnims[kind], sceneSlot++, 0, x, y, 0, 0, 2);
            sceneryList.spawn(castAnims[kind], sceneSlot++, 1, x, y, 0, 0, 2);
            sceneryList.spawn(castAnims[kind], sceneSlot++, 2, x, y, 0, 0, 2);
            sceneryList.spawn(castAnims[kind], sceneSlot++, 3, x, y, 0, 0, 2);
            return;

        default:
            sceneryList.attach(items[0], sceneSlot++, kind);
            return;
        }
    }

    /**
     * Shifts scenery, lying thrown weapons and items left by amount as the map scrolls. Weapons
     * past -16 and items fully past the left edge are removed.
     */
    public final void scrollObjects(int amount)
    {
        for(int idx = 0; idx < sceneryList.count; idx++)
            sceneryList.sprites[idx].posX -= amount;

        if(!bonusStage)
        {
            for(int idx = 0; idx < 3; idx++)
                if(thrownState[idx] == 2)
                {
                    weaponSprites[idx].posX -= amount;
                    if(weaponSprites[idx].posX < -16)
                    {
                        weaponSprites[idx].state = 0;
                        thrownState[idx] = 0;
                    }
                }

        }
        for(int idx = 0; idx < 6; idx++)
        {
            if(items == null)
                return;
            if(items[idx] != null && items[idx].state != 0)
            {
                items[idx].posX -= amount;
                if(items[idx].posX < -itemSheet.frames[items[idx].frame - 1].width)
                    items[idx].state = 0;
            }
        }

    }

    /**
     * Adds item kind at posX and depth baseY in a free one of 6 slots; if none is free, the last
     * chosen slot is reused. Mode 0 shows a still frame, mode 1 only the item animation, and mode
     * 2 both.
     */
    public final void spawnPickup(int kind, int posX, int baseY, int mode)
    {
        if(items == null)
            items = new Sprite[6];
        for(int idx = 0; idx < 6; idx++)
            if(spriteList.sprites[idx + itemSlotBase].state == 0)
            {
                itemSlot = (byte)idx;
                break;
            }

        if(items[itemSlot] == null)
            items[itemSlot] = new Sprite();
        items[itemSlot].posX = posX;
        items[itemSlot].baseY = baseY;
        items[itemSlot].group = (byte)(80 + itemSlot);
        if(mode == 0)
        {
            spriteList.attach(items[itemSlot], itemSlotBase + itemSlot, (byte)kind);
            return;
        }
        if(mode == 1)
            spriteList.spawn(itemAnims, itemSlotBase + itemSlot, 0, items[itemSlot].posX, 0, 0, 0, 2);
        if(mode == 2)
        {
            spriteList.attach(items[itemSlot], itemSlotBase + itemSlot, (byte)kind);
            spriteList.spawn(itemAnims, itemSlotBase + itemSlot, 1, items[itemSlot].posX, 0, 0, 0, 2);
        }
    }

    /**
     * Draws one frame: the credits, the outro (iris, car, upgrade, results) or the level (HUD,
     * panel, map, shadows, sprites, effects).
     */
    public final void render(Graphics graphics)
    {
        if(finalCredits)
        {
            graphics.setColor(4817602);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            int scroll = textTimer;
            if(creditCount != 0)
            {
                if(scroll != creditLastScroll)
                {
                    if(creditImageA == null)
                    {
                        creditGraphicsA = (creditImageA = Bitmap.create(creditWidth, creditHeight)).getGraphics();
                        creditGraphicsB = (creditImageB = Bitmap.create(creditWidth, creditHeight)).getGraphics();
                    }
                    // only the rows uncovered by the scroll are redrawn; the rest is copied from the previous frame
                    int rows = Math.min(Math.abs(creditLastScroll - scroll), creditHeight);
                    int bottom;
                    int top;
                    // Scroll going from 100 to 99 gives one row: bottom = -99+H-1, and top equals
                    // it. The first call, with creditLastScroll at Integer.MAX_VALUE, redraws all
                    // creditHeight rows.
                    if(scroll < creditLastScroll)
                    {
                        top = (bottom = -scroll + creditHeight - 1) - rows + 1;
                    } else
                    {
                        bottom = (top = -scroll) + rows - 1;
                    }
                    int firstLine = top / App.font.lineHeight;
                    int lastLine = bottom / App.font.lineHeight;
                    int first = App.clamp(firstLine, 0, creditCount - 1);
                    int last = App.clamp(lastLine, 0, creditCount - 1);
                    // The old image is copied, shifted by the scroll change; then the uncovered
                    // rows are cleared and the lines in them drawn, line n at scroll +
                    // n*lineHeight.
                    creditGraphicsB.drawBitmap(creditImageA, 0, scroll - creditLastScroll, 0);
                    creditLastScroll = scroll;
                    creditGraphicsB.setColor(4817602);
                    creditGraphicsB.fillRect(0, top + scroll, creditWidth, bottom - top + 1);
                    int lineY = scroll + first * App.font.lineHeight;
                    for(; first <= last; first++)
                    {
                        App.font.drawString(creditGraphicsB, creditTexts[first], creditOffsets[first], lineY, 0);
                        lineY += App.font.lineHeight;
                    }

                    // The two images swap, so creditImageA always holds the latest frame.
                    Bitmap swapImage = creditImageA;
                    creditImageA = creditImageB;
                    creditImageB = swapImage;
                    Graphics swapGraphics = creditGraphicsA;
                    creditGraphicsA = creditGraphicsB;
                    creditGraphicsB = swapGraphics;
                }
                graphics.drawBitmap(creditImageA, 0, 0, 0);
            }
            if(finalImage != null)
                graphics.drawBitmap(finalImage, 0, getHeight() - finalImage.getHeight(), 0);
            return;
        }
        if(outroActive)
        {
            if(!introPending)
            {
                Graphics canvas = graphics;
                boolean toBuffer = false;
                // The iris draws rings 18 px apart, alternating two colours, with a radius of
                // irisStep*36. Once irisStep passes getHeight()/36 it draws into the back buffer.
                if(irisStep > getHeight() / 36)
                {
                    canvas = LevelView.backBuffer.getGraphics();
                    toBuffer = true;
                } else
                if(irisActive)
                {
                    toBuffer = false;
                    resultsActive = false;
                }
                // Rings shrink inward in 18 px steps from irisRadius in alternating colours; each
                // frame the starting radius grows by 36.
                while(irisRadius >= 18 && irisActive)
                {
                    canvas.setColor(irisColors[irisColor]);
                    int ovalX = getWidth() - (irisRadius << 1) >> 1;
                    canvas.fillArc(ovalX, getHeight() - (irisRadius << 1) >> 1, irisRadius << 1, irisRadius << 1, 0, 360);
                    irisRadius -= 18;
                    irisColor++;
                    if(irisColor > 1)
                        irisColor = 0;
                }
                // The iris keeps opening until irisStep passes getHeight()/36, then stops.
                if(irisStep - 1 < getHeight() / 36)
                {
                    irisRadius = irisStep++ * 36;
                    irisColor = 0;
                } else
                {
                    irisActive = false;
                }
                if(toBuffer && !resultsActive)
                    graphics.drawBitmap(LevelView.backBuffer, 0, 0, 0);
                if(carChase)
                    carExited = false;
                // With the iris done and the car shown, the car upgrades once after 1500 ms. The
                // first outro changes the car sheet, and later ones unlock the next part 3..11,
                // with part 10 bringing 11 too. Then the car leaves.
                if(!irisActive && !carExited)
                {
                    spriteList.paint(graphics, true);
                    outroTimer = (int)(outroTimer + GameClock.delta);
                    if(!carLeaving && outroTimer >= 1500 && !resultsActive)
                    {
                        boolean upgrade = false;
                        int part = 3;
                        while(part <= 11)
                        {
                            if(!carUpgraded)
                            {
                                upgrade = true;
                                carUpgraded = true;
                                break;
                            }
                            if(unlocks[part] != 0)
                            {
                                part++;
                                continue;
                            }
                            unlocks[part] = 1;
                            if(part == 10)
                                unlocks[part + 1] = 1;
                            break;
                        }
                        spawnCar(getWidth() >> 1, 0, (getHeight() >> 1) + 16, upgrade);
                        carLeaving = true;
                        outroTimer = 0;
                    }
                }
                // A car that already drove out (race or chase) skips the upgrade and goes to the
                // results.
                if(carExited && !carLeaving && !irisActive)
                {
                    carLeaving = true;
                    outroTimer = 1500;
                    resultsActive = true;
                }
                // The car drives off with every sprite drifting carDrift, 1 more each frame; past
                // the right edge plus a car width the results start.
                if(carLeaving && !resultsActive && outroTimer >= 1500)
                {
                    for(int idx = 0; idx < spriteList.count; idx++)
                    {
                        spriteList.sprites[idx].driftX = carDrift;
                        spriteList.sprites[idx].driftY = 0;
                    }

                    carDrift++;
                    if(playerSprites[0].posX >= getWidth() + carSheets[0].frames[0].width)
                        resultsActive = true;
                }
                if(resultsActive)
                {
                    int lineY = getHeight() - endStats.length * App.font.lineHeight >> 1;
                    int valueX = getWidth() - 2;
                    int value = 0;
                    textTimer = (int)(textTimer + GameClock.delta);
                    for(int line = 0; line < endStats.length && textTimer >= line * 1000; line++)
                    {
                        if(line > 0 && endStats[line].length() > 1 && line < endStats.length - 1)
                        {
                            if(line == 2)
                                value = timeBonus / 2;
                            if(line == 3)
                                value = health / 4;
                            if(line == 4)
                                value = timeBonus / 2 + health / 4;
                            if(line == 5)
                                value = score + timeBonus / 2 + health / 4;
                            App.font.drawString(graphics, endStats[line], 2, lineY, 0);
                            App.font.drawString(graphics, new StringBuffer().append(value).toString(), valueX - App.font.stringWidth(new StringBuffer().append(value).toString()), lineY, 0);
                        } else
                        {
                            int centerX = getWidth() - App.font.stringWidth(endStats[line]) >> 1;
                            if(lineY + App.font.lineHeight > LevelView.backBuffer.getHeight())
                                lineY = LevelView.backBuffer.getHeight() - App.font.lineHeight;
                            App.font.drawString(graphics, endStats[line], centerX, lineY, 0);
                        }
                        lineY += App.font.lineHeight + 1;
                        if(line == endStats.length - 1)
                        {
                            resultsShown = true;
                            irisRadius = 0;
                            irisStep = 0;
                            irisColor = 0;
                            outroTimer = 0;
                            carDrift = 0;
                            carLeaving = false;
                        }
                    }

                }
                // A key after the results adds the bonus to score and draws the intro; the next
                // update then sets the screen again.
                if(GameClock.instance.keys != 0 && resultsShown && !introPending)
                {
                    score += timeBonus / 2 + health / 4;
                    graphics.drawBitmap(LevelView.backBuffer, 0, 0, 0);
                    introPending = true;
                    drawIntro(graphics, sceneId);
                    pump();
                }
            }
            return;
        }
        drawHud(graphics);
        if(bonusStage)
        {
            graphics.drawBitmap(timeImage, 101, 21, 0);
            App.font.drawString(graphics, new StringBuffer().append(raceSeconds).append(".").append(raceTenths).toString(), 146, 21, 0);
        }
        drawTargetPanel(graphics);
        // Moves the origin so the ground line lands just above the bottom HUD image, then clips
        // the play area below the top HUD.
        graphics.translate(0, getHeight() - hudBottomImage.getHeight() - levelView.groundY - graphics.getTranslateY());
        int playTop = hudImage.getHeight() - graphics.getTranslateY();
        graphics.restoreClip(0, playTop, getWidth(), levelView.groundY - playTop);
        int clipY = graphics.getClipY();
        int clipH = graphics.getClipHeight();
        levelView.paint(graphics);
        sceneryList.paint(graphics, false);
        if(!bonusStage)
        {
            int shadowY = playerSprites[1].drawY + playerSprites[1].baseY - 19;
            // Shadows are clipped to their lower rows.
            graphics.setClip(playerSprites[1].posX - (shadowImage.getWidth() >> 1), shadowY + 12, shadowImage.getWidth(), 11);
            graphics.drawBitmap(shadowImage, playerSprites[1].posX, shadowY, 17);
            for(int idx = 0; idx < 3; idx++)
                if(enemyState[idx] != 0 && enemySprites[idx << 1].state != 0 && enemyType[idx] != 18)
                {
                    int enemyShadowY = enemySprites[idx << 1].drawY + enemySprites[idx << 1].baseY - 19;
                    int shadowH = 12;
                    if(enemyShadowY + 24 > clipY + clipH)
                        shadowH = 12 + (clipY + clipH - (enemyShadowY + 24));
                    graphics.restoreClip(enemySprites[idx << 1].posX - (shadowImage.getWidth() >> 1), enemyShadowY + 12, shadowImage.getWidth(), shadowH);
                    graphics.drawBitmap(shadowImage, enemySprites[idx << 1].posX, enemyShadowY, 17);
                }

        }
        graphics.restoreClip(0, clipY, getWidth(), clipH);
        spriteList.paint(graphics, true);
        effectList.paintRange(graphics, 3, 99);
        // The GO sign blinks at the top right after each wave.
        if(goTimer > 0 && !waveActive)
        {
            if(goBlink >= 0)
                graphics.drawBitmap(goImage, getWidth() - goImage.getWidth() - 2, clipY + 2, 0);
            goTimer = (int)(goTimer - GameClock.delta);
            goBlink = (int)(goBlink - GameClock.delta);
            if(goBlink < -200)
                goBlink += 400;
        }
        // GAME OVER is centred in the play area.
        if(gameOver)
            App.font.drawString(graphics, "GAME OVER", getWidth() >> 1, clipY + levelView.groundY >> 1, 1);
        if(waveActive && !stageEnding && targetEnemy != -1)
            graphics.drawBitmap(panelImage, 1, clipY + 3, 0);
    }

    /**
     * Draws the second to last menu label at the bottom, then the intro text for scene word-wrapped
     * and centred. Scene -1 shows no text.
     */
    public static void drawIntro(Graphics graphics, int scene)
    {
        System.out.println(scene);
        String[] labels = MenuScreen.menuLabels;
        String label = labels[labels.length - 2];
        int labelX = getWidth() - App.font.stringWidth(label) >> 1;
        App.font.drawString(graphics, label, labelX, getHeight() - App.font.lineHeight - 2, 0);
        // Loaded once with width 0; drawIntro wraps the text itself.
        if(introTexts == null)
            introTexts = App.loadText("/intros.txt", App.font, 0, null);
        if(scene != -1 && scene < introTexts.length)
        {
            StringBuffer buffer = new StringBuffer(introTexts[scene]);
            StringBuffer lineBuf = new StringBuffer();
            StringBuffer wordBuf = new StringBuffer();
            // Text 500 px wide on a 176 px screen reserves 500/176 + 2, that is 4 lines.
            int textW = App.font.stringWidth(introTexts[scene]);
            // Centres (text width / getWidth() + 2) lines vertically.
            int lineY = getHeight() - (textW / getWidth() + 2) * App.font.lineHeight >> 1;
            int pos = 0;
            // word-wraps the text centred on the screen
            do
            {
                wordBuf.delete(0, wordBuf.length());
                // A word keeps its trailing space. If the line would reach getWidth(), the current
                // line is drawn and pos steps back to read the word again, so every word must fit
                // on a line by itself.
                while(buffer.charAt(pos) != ' ' && pos < buffer.length() - 1)
                    wordBuf.append(buffer.charAt(pos++));
                wordBuf.append(buffer.charAt(pos++));
                int candidateW = App.font.stringWidth(new StringBuffer().append(lineBuf.toString()).append(wordBuf.toString()).toString());
                if(candidateW >= getWidth())
                {
                    App.font.drawString(graphics, lineBuf.toString(), getWidth() >> 1, lineY, 1);
                    lineBuf.delete(0, lineBuf.length());
                    pos -= wordBuf.length();
                    lineY += App.font.lineHeight;
                } else
                {
                    lineBuf.append(wordBuf);
                }
            } while(pos < buffer.length() - 1);
            // The rest of the text goes on the last line.
            App.font.drawString(graphics, lineBuf.toString(), getWidth() >> 1, lineY, 1);
        }
    }

    /**
     * Stores the credit lines and centres each one. creditLastScroll at Integer.MAX_VALUE makes
     * the first render redraw the whole image.
     */
    private static void setCredits(String[] lines, int width, int height)
    {
        creditLastScroll = Integer.MAX_VALUE;
        creditWidth = width;
        creditHeight = height;
        creditTexts = lines;
        creditCount = (short)lines.length;
        if(creditOffsets == null || creditOffsets.length < lines.length)
            creditOffsets = new short[creditCount];
        for(int idx = 0; idx < creditCount; idx++)
            creditOffsets[idx] = (short)(width - App.font.stringWidth(creditTexts[idx]) >> 1);

    }

    /**
     * Tables for throws, HUD colours, enemy names and portraits, and the iris; the credits start
     * empty.
     */
    static
    {
        throwOffsets = new short[][] {
            {28, -40, 0, -40, -19, -38}, {1000, 1000, 1000, 1000, -32, -32},
            {1000, 1000, -26, -52, -15, -34}
        };
        healthColors = new int[] {
            12082944, 14063872, 16770560, 15450112, 12808960
        };
        rageColors = new int[] {
            2389548, 1355300, 2389548
        };
        rageFlashColors = new int[] {
            1355300, 11206570
        };
        enemyNames = new String[] {
            "Hans", "Jurgen", "Florian", "Coco", "Jaseljof", "Gorila", "Policia", "Oso", "Pizzero", "Laco",
            "Tommy"
        };
        portraitOffsets = new int[] {
            5, 53, 5, 53, 5, 53, 0, 48, 6, 55,
            -6, 52, 0, 0, 6, 40, 0, 0, 0, 48,
            0, 48
        };
        irisColors = new int[] {
            4817602, 1783159
        };
        creditCount = 0;
        creditOffsets = null;
        creditTexts = null;
        creditImageA = null;
        creditGraphicsA = null;
        creditImageB = null;
        creditGraphicsB = null;
    }
}
