/*
 * Runs the whole game on one full-screen canvas. A background thread ticks a state machine held in
 * gameState: each tick calls update() and then repaints, and paint() draws whatever that state
 * shows. The states include the sound prompt (0), title menu (1), level loading (2), story scroll
 * (3), play (4), in-game menu (5), game over (7), ending text (8), logo (9), save dialog (10), a
 * black end screen (11), a timed mini-game (14) and two picture scenes (15, 16). Key and pointer
 * input is turned into key codes and routed by state, mostly to the player or a menu. Loading a
 * level is spread over many ticks: loadProgress rises by 5 each tick, and at fixed values loadStep
 * loads the hero, map, props and enemies. The camera, shake, damage numbers and drops are shared
 * fields that update() writes and the draw methods read.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Set to true by loadStep step 1 for every level, and cleared there for level 33.
    */
   public boolean levelActive = true;
   /**
    * Set by hideNotify. While it is true, run skips update() and paint shows only the resume
    * prompt. Key 53 or -5 clears it again.
    */
   public boolean paused = false;
   /**
    * Counts update ticks while talking is true; showMessage resets it to 0.
    */
   public int dialogTicks = 0;
   /**
    * Created on the first showMessage call and reused afterwards; drawDialog draws it when the
    * face is not animating.
    */
   public TextLayout messageBox;
   public boolean talking = false;
   public int hintScroll = 0;
   public int dialogId = -1;
   public int dialogY = 60;
   /**
    * Computed once at construction from the static fields. With the defaults this is 120 - 40 + 0
    * = 80, so changing offsetX later does not move the dialog text.
    */
   public int dialogX = centerX - 40 + offsetX;
   public boolean animating = false;
   /**
    * drawDialog flips this between 0 and 1 on each frame it draws while animating is true.
    */
   public int faceFrame = 0;
   public int animRow = 0;
   /**
    * Height in pixels of the black bars that drawLetterbox paints at the top and bottom when
    * showLetterbox is set.
    */
   public int letterboxHeight;
   public boolean showLetterbox = false;
   /**
    * Leading edge of the exit wipe. drawFadeOut moves it 30 px right per frame and finishes once
    * it passes 360.
    */
   public int fadeOutX;
   /**
    * Leading edge of the reveal wipe. It starts at the right edge, moves 30 px left per frame, and
    * setState puts it back at screenWidth.
    */
   public int revealWipeX = screenWidth;
   /**
    * Leading edge of the intro wipe. It starts at 0, moves 30 px right per frame, and setState
    * puts it back to 0.
    */
   public int introWipeX = 0;
   public String[] hints;
   public TextLayout hintText;
   /**
    * Holds the code of the last key pressed, after QWERTY and touch remapping. Any key release
    * sets it back to 0.
    */
   public int lastKey;
   /**
    * The four camera bounds apply only while cameraLocked is set. followCamera then clamps the
    * camera into them instead of following.
    */
   public int cameraMinX;
   public int cameraMaxX;
   public int cameraMinY;
   public int cameraMaxY;
   /**
    * Ring of damage-number slots with 9 ints each: [0] source (1 enemy, 2 player, 0 free), [1]
    * actor index, [2] value, [3] style, [4]/[5] screen x/y (0 until first drawn), [6] age in
    * frames and [8] leftward drift per frame.
    */
   public static int[][] damageNumbers;
   /**
    * Next slot that spawnDamageNumber writes in damageNumbers.
    */
   public static int damageIndex;
   /**
    * Four digit strips, each ten digits wide. Callers divide a strip's width by 10 to get one
    * digit's width.
    */
   public static Image[] numberImages;
   public Image lightImage;
   public Image levelUpImage;
   /**
    * Alpha for drawDeathFade. It rises by 20 per frame, and the death screen opens once it reaches
    * 248.
    */
   private short fadeAlpha;
   /**
    * shakeX/shakeY hold the shake amplitude and flip sign each tick. shakeOffsetX/shakeOffsetY are
    * what the draw code adds to screen positions.
    */
   public int shakeX;
   public int shakeY;
   public int shakeOffsetX;
   public int shakeOffsetY;
   public boolean shaking;
   /**
    * Ticks of shaking left. A negative count never reaches 0 in updateShake, so the shake goes on
    * until startShake is called again.
    */
   public int shakeCount;
   /**
    * spawnTick drives the 60-tick spawn cycle of the title and story lights. spawnIndex is the
    * next ring slot in lightSprites.
    */
   private int spawnTick = 0;
   private int spawnIndex = 0;
   /**
    * Candidate x positions for new light sprites, in three groups. Each spawn picks one position
    * at random from one group.
    */
   public int[] lightXLeft = new int[]{15, 18, 25, 35, 60};
   public int[] lightXMiddle = new int[]{80, 97, 109, 125, 148};
   public int[] lightXRight = new int[]{166, 182, 201, 219, 225};
   /**
    * Vertical slide offsets of the top and bottom HUD bars. updateHudSlide moves them toward 0
    * when hudShown is true and toward ±50 when it is false.
    */
   public int hudTopOffset = 0;
   public int hudBottomOffset = 0;
   public boolean hudShown = true;
   /**
    * Loaded from /other/000.png to /other/009.png. Image 0 is the logo background, 1 to 8 feed the
    * three logo reels, and 9 is drawn on the sound prompt.
    */
   public Image[] logoImages = new Image[10];
   /**
    * Counts logo ticks. At 50, about 4 s at 80 ms per tick, the game moves on to the title menu.
    */
   public int logoTicks = 0;
   public MainMidlet midlet;
   /**
    * Setting this ends the run loop for good. Clearing running instead skips only one loop pass.
    */
   public static boolean stopped = false;
   public static boolean musicEnabled = false;
   public Image[] touchImages;
   /**
    * The logical game area is 240×320, and centerX/centerY are half of those values. The touch
    * layout draws this area shifted right by offsetX inside a 640×360 canvas.
    */
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static int centerX = 120;
   public static int centerY = 160;
   /**
    * When true, keyPressed maps letter key codes onto keypad codes before handling them.
    */
   public boolean qwertyKeys = false;
   /**
    * Selects the 640×360 layout, which has on-screen buttons in the side margins. pointerPressed
    * and pointerReleased use it to pick which set of hit boxes to test.
    */
   public boolean touchLayout = false;
   public static int offsetX = 0;
   public Actor followTarget;
   /**
    * World position of the view's top-left corner. Screen x is world x minus cameraX, plus the
    * shake and area offsets.
    */
   public static int cameraX = 0;
   public static int cameraY = 0;
   /**
    * followCamera keeps the target at screen x centerX - followOffsetX and screen y screenHeight -
    * followOffsetY. With 48 and 64 that is (72, 256).
    */
   public int followOffsetY = 0;
   public int followOffsetX = 0;
   /**
    * Largest distance the camera moves in one tick when the target is farther than that from its
    * follow point.
    */
   public static int cameraStepX = 15;
   public static int cameraStepY = 15;
   /**
    * Target tick length in ms, about 12.5 ticks per second. The timings in other comments count
    * these ticks.
    */
   public long frameDelay = 80L;
   /**
    * Counts from 0 to 1000 and then wraps to 0. setState also resets it, which restarts every
    * spawn cadence based on tick % n.
    */
   public int tick = 0;
   public int gameState = 0;
   public int holdCounter = 0;
   public Font font;
   public Image[] uiImages;
   public byte uiImageCount = 9;
   public Image stuffImage;
   public MenuScreen mainMenu;
   public MenuScreen gameMenu;
   /**
    * Drives loading. It goes up 5 per tick, runs loadStep at 40, 60, 80, 100, 120 and 140, and
    * ends at screenWidth. paint also uses it as the loading bar width and the running hero's x.
    */
   public int loadProgress;
   /**
    * Holds 0 between loads. update raises it to 1 at the start of loading unless it was already 2,
    * and loadStep's heavy branches run only for 1 or 2, with 2 also restoring the save.
    */
   public int loadMode;
   /**
    * While true, update's play state returns at once, and drawScene runs the exit wipe or the
    * death fade in its place.
    */
   public boolean fadingOut;
   public SoundPlayer sound;
   public PlayerSprite player;
   /**
    * Holds a slot per sprite kind. For example, 0 comes from /hero, 1 from the map pack, 4 from
    * /rock, 5, 6 and 19 from the enemy packs, 8 from /phiz and 12 from /point. releaseGame clears
    * all of them.
    */
   public Animation[] animations;
   /**
    * Holds the props (EnemyUnit) first, then the enemies (Enemy), as added by loadStep step 3.
    * Indices into this list are also kept in heldIndex and damageNumbers.
    */
   public Vector actors;
   public int propCount;
   public byte initialSceneId = 11;
   public TileMap tileMap;
   public Image[] mapEdges;
   public static byte jumpStartSpeed = 34;
   /**
    * Starts at jumpStartSpeed, which is 34.
    */
   public static byte jumpSpeed = jumpStartSpeed;
   /**
    * Frame index that cycles through row 0 of animations[4] once per play tick.
    */
   public byte rockFrame = 0;
   public boolean levelStarted = false;
   /**
    * Row of animations[12] shown as an on-screen cue, or -1 when no cue is shown.
    */
   public byte bubbleAnim = -1;
   public byte bubbleTimer = 0;
   public byte pointerFrame = 0;
   public TextLayout storyText;
   /**
    * Reused by several states: scroll offset of the story and ending text, the in-game menu's
    * result delay, and the end screen counter.
    */
   public short scroll = 1;
   /**
    * Takes -1 while waiting to start, 0 to 2 for the three story pages, and 3 once the story is
    * over.
    */
   public byte storyPage = -1;
   public ScriptedEvent events;
   public int level = 0;
   public RecordStoreWrapper store;
   /**
    * Countdown used by the spotlight stretch and the mini-game. updateTimer lowers it every 12
    * ticks, about once a second.
    */
   public int timer;
   /**
    * Index into actors of the object the player is held against, or -1 for none. The play update
    * clears it and the cue once player.attackHits no longer holds for that actor.
    */
   public int heldIndex = -1;
   public boolean cameraLocked = false;
   public boolean inputLocked = false;
   public int lockTicks = 0;
   public static byte endingFirst = 0;
   public static byte endingSecond = 1;
   public int endTicks = 0;
   /**
    * Selects which scroll limit the end screen (state 11) waits for: 133 for endingFirst, 161 for
    * endingSecond. -1 means none is set.
    */
   public byte endStyle = -1;
   public Image soundAskImage;
   public Image splashImage;
   public static boolean running = true;
   /**
    * A drop takes one random entry from row 0, which gives an item id 0 to 9. The id selects both
    * the cell in stuffImage and the entry in materialNames.
    */
   public int[][] dropTable = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
   /**
    * Each element is an int[4]: {item id, world x, world y, blink counter 0..100}.
    */
   public Vector drops = new Vector();
   /**
    * update reads entry 0 as the percent chance that a defeated enemy leaves a drop.
    */
   public int[] dropChances = new int[]{30, 30, 30, 30, 30, 30, 30, 30, 30, 30};
   /**
    * Indexed by the same item ids as dropTable. The pickup notice shows materialNames[pickupItem].
    */
   public String[] materialNames = new String[]{"\u8840\u6307\u7532", "\u7834\u635f\u5e03\u6599", "\u5c38 \u9b03", "\u5c38 \u7259", "\u9547\u9b42\u77f3", "\u7d2b\u51b0\u6676", "\u542b\u8840\u77f3", "\u7834\u65e7\u94c3\u94db", "\u91d1 \u7ebf", "\u9cde \u7247"};
   public String[] shopItemNames = new String[]{"\u6478\u91d1\u7b26", "\u6478\u91d1\u7532", "\u6478\u91d1\u62a4\u624b", "\u6444\u9b42\u94c3", "\u96f7\u7ba1"};
   /**
    * Rows 0 to 3 hold four strings each, and row 4 holds only one.
    */
   public String[][] comboNames = new String[][]{{"\u65e0", "\u9547\u9b42\u77f3+\u9cde\u7247", "\u542b\u8840\u77f3+\u9547\u9b42\u77f3", "\u65e0"}, {"\u7834\u635f\u5e03\u6599+\u91d1\u7ebf", "\u5c38\u9b03+\u542b\u8840\u77f3", "\u542b\u8840\u77f3+\u7d2b\u51b0\u6676", "\u65e0"}, {"\u7834\u635f\u5e03\u6599+\u8840\u6307\u7532", "\u5c38\u7259+\u91d1\u7ebf", "\u8840\u6307\u7532+\u91d1\u7ebf", "\u65e0"}, {"\u7834\u65e7\u94c3\u94db+\u9547\u9b42\u77f3", "\u9547\u9b42\u77f3+\u542b\u8840\u77f3", "\u9547\u9b42\u77f3+\u7d2b\u51b0\u6676", "\u65e0"}, {"\u5c38\u9b03+\u8840\u6307\u7532"}};
   /**
    * Ring of 40 slots used only on the title and story screens. It is null at other times, and
    * each draw and update path checks it before use.
    */
   public LightSprite[] lightSprites = null;
   public boolean showBadges = false;
   /**
    * 0, 1 or 2. It chooses the right badge cell in drawScene, and the mini-game is drawn only
    * while it is 1.
    */
   public int badgeState = 0;
   public Animation miniGameAnim;
   public int miniGamePose = 0;
   public int miniGameFrame = 0;
   /**
    * Mini-game phase: 0 idle, 1 waiting for the key while miniGameFrame cycles, 2 the thrown
    * object moves, 3 a short pause before the result.
    */
   public int miniGamePhase = 0;
   /**
    * Row of miniGameAnim for the moving object. During phase 1 it is 1, and a key press sets it to
    * a value from 3 to 9.
    */
   public int throwAnim = 1;
   public int throwX = centerX;
   public int throwY = centerY;
   /**
    * Per-tick (dx, dy) for throwAnim rows 3 to 9, read as throwSteps[throwAnim - 3]. Row 6 maps to
    * {0, 5}, a straight move down.
    */
   public int[][] throwSteps = new int[][]{{-6, 5}, {-4, 5}, {-2, 5}, {0, 5}, {2, 5}, {4, 5}, {6, 5}};
   /**
    * Frame counter for the mini-game and the picture scenes. paint advances it in states 15 and
    * 16, so those scenes last a number of drawn frames.
    */
   public int sceneTicks = 0;
   public boolean spotlight = false;
   public Image spotlightImage;
   public Image sceneImage;
   /**
    * One-shot flags. On the next play tick, update switches to picture state 15 or 16 and clears
    * the flag.
    */
   public boolean talismanScene = false;
   public boolean tombScene = false;
   public boolean overlayVisible = false;
   public Image overlayImage;
   public boolean pickupNotice = false;
   public int pickupItem = -1;
   /**
    * X of the pickup notice text. It advances 10 px per drawn frame, and the notice ends once it
    * passes the right edge.
    */
   public int pickupX = 0;

   public GameCanvas(MainMidlet midlet) {
      String[] attributeNames = {"\u653b\u51fb", "\u9632\u5fa1", "\u9632\u5fa1", "\u9632\u5fa1"};
      // init loads the startup images and sets state 0 before the loop thread starts ticking.
      this.setFullScreenMode(true);
      this.init(midlet);
      (new Thread(this)).start();
      Animation.setScreenBounds(0, 0, screenWidth, screenHeight);
   }

   private void init(MainMidlet midlet) {
      new ResourceLoader();
      // Opens the save store named GCD2, which the save dialog writes and loadStep reads back.
      this.store = new RecordStoreWrapper("GCD2");
      this.soundAskImage = GameUtils.loadImage("/other/soundAsk.png");
      this.splashImage = GameUtils.loadImage("/F5.png");

      // Loads all ten logo images at once, because both the sound prompt and the logo state read
      // from this array.
      for (int i = 0; i < this.logoImages.length; ++i) {
         this.logoImages[i] = GameUtils.loadImage("/other/00" + i + ".png");
      }

      this.mainMenu = new MenuScreen(null, midlet, (byte) 1);
      this.sound = new SoundPlayer();
      this.sound.load("/mid/9.mid", 1);
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.midlet = midlet;
      // The game starts on the sound prompt, state 0.
      this.setState((byte) 0);
   }

   // Loads one part of a level; called step by step while the loading screen advances.
   private void loadStep(int step) {
      // Step 1 loads the hero and the shared UI, restores the save when loadMode is 2, and fires
      // the level's start event.
      if (step == 1) {
         if (this.loadMode == 2 || this.loadMode == 1) {
            this.holdCounter = 0;
            this.spotlight = false;
            ResourceLoader loader = new ResourceLoader();
            loader.open("/hero");
            // Takes animation 0 and animation 7 of the hero pack into slots 0 and 9. Slot 9
            // supplies the level-up effect in drawHud.
            this.animations[0] = new Animation(loader, 0);
            this.animations[9] = new Animation(loader, 7);
            // The player is created only once and then reused, so stats carry from one level to
            // the next until releaseGame drops it.
            if (this.player == null) {
               this.player = new PlayerSprite(this);
               this.player.setSprite(0);
            }

            this.followTarget = this.player;
            this.followOffsetY = 64;
            this.followOffsetX = 48;
            this.stuffImage = GameUtils.loadImage("/stuff.png");
            if (this.loadMode == 2) {
               // Indices 1–10 must mirror the order of the saveIntRecord arguments in keyPressed state
               // 10 (player level, hp, maxHp, strength, defense, crit chance, exp, nextExp, secondary,
               // primary). Reordering one side without the other swaps stats on load.
               int[] stats = this.store.loadInts();
               this.player.level = stats[1];
               this.player.health = stats[2];
               this.player.maxHealth = stats[3];
               this.player.basePower = stats[4];
               this.player.defense = stats[5];
               this.player.critChance = stats[6];
               this.player.exp = stats[7];
               this.player.nextExp = stats[8];
               this.player.shotsLeft = stats[9];
               this.player.healCharges = stats[10];
               // Restores which scripted events were already triggered, so events that already ran
               // do not fire again after a load.
               this.store.loadBooleans(this.events.triggered);
               this.store.loadIntArrays(this.player.ballCounters, this.player.blockedTypes, this.player.damageTable);
               // A non-zero first ball counter means the ball was held when saved, so it is loaded
               // again.
               if (this.player.ballCounters[0] > 0) {
                  this.player.loadBall();
               }
            }

            this.levelUpImage = GameUtils.loadImage("/UP.png");
            // These packs are loaded only while their slot is empty. They stay loaded across
            // levels until releaseGame clears the array.
            if (this.animations[8] == null) {
               loader.open("/phiz");
               this.animations[8] = new Animation(loader, 0);
               loader.close();
            }

            if (this.animations[12] == null) {
               loader.open("/point");
               this.animations[12] = new Animation(loader, 0);
               loader.close();
            }

            this.uiImages = new Image[this.uiImageCount];

            for (int i = 0; i < this.uiImages.length; ++i) {
               this.uiImages[i] = GameUtils.loadImage("/UI/ui" + i + ".png");
            }

            this.gameMenu = new MenuScreen(null, this.midlet, (byte) 2);
         }

         this.levelActive = true;
         // Levels 0, 1, 2, 10, 14, 34 and 35 fire a fixed start event. Level 33 fires none and
         // clears levelActive instead.
         if (this.level == 0) {
            this.events.trigger(11);
         } else if (this.level == 1) {
            this.events.trigger(23);
         } else if (this.level == 2) {
            this.events.trigger(24);
         } else if (this.level == 10) {
            this.events.trigger(26);
         } else if (this.level == 14) {
            this.events.trigger(30);
         } else if (this.level == 33) {
            this.levelActive = false;
         } else if (this.level == 34) {
            this.events.trigger(31);
         } else if (this.level == 35) {
            this.events.trigger(32);
         }

         if (this.actors != null) {
            for (int i = 0; i < this.actors.size(); ++i) {
               this.actors.elementAt(i);
            }
         }

         // A fresh list replaces the old level's props and enemies. Any stored actor index such as
         // heldIndex is meaningless from here on.
         this.actors = null;
         this.actors = new Vector();
         // A player who left the last level with 0 health starts this one at full health.
         if (this.player.health == 0) {
            this.player.health = this.player.maxHealth;
         }

         // Levels 14, 15 and 23 start the player in animation 8, and every other level starts in
         // animation 0.
         if (this.level != 14 && this.level != 15 && this.level != 23) {
            this.player.setAnimation(0);
         } else {
            this.player.setAnimation(8);
         }

         this.player.setVelocity(0, 0);
         cameraX = 0;
         cameraY = 0;
         // All 20 damage-number slots start free, since a zero source marks a slot unused.
         damageNumbers = new int[20][9];
         // The digit strips are static and loaded only on the first level load.
         if (numberImages == null) {
            numberImages = new Image[4];

            for (int i = 0; i < numberImages.length; ++i) {
               numberImages[i] = GameUtils.loadImage("/Number" + i + ".png");
            }

            return;
         }
      } else {
         // Step 2 loads the shared rock and rms packs, the map pack for the level's range and the
         // tile map.
         if (step == 2) {
            if (this.loadMode == 2 || this.loadMode == 1) {
               ResourceLoader loader = new ResourceLoader();
               loader.open("/rms");
               this.animations[10] = new Animation(loader, 0);
               loader.close();
               loader.open("/rock");
               this.animations[4] = new Animation(loader, 0);
               loader.close();
               // Levels below 10 use /map1, 10 to 33 use /map2 and 34 to 49 use /map3. For
               // example, level 12 opens /map2. Every range loads the same map1 edge images.
               if (this.level < 10) {
                  loader.open("/map1");
                  if (this.mapEdges == null) {
                     this.mapEdges = new Image[2];
                     this.mapEdges[0] = GameUtils.loadImage("/map1_up.png");
                     this.mapEdges[1] = GameUtils.loadImage("/map1_down.png");
                  }
               } else if (this.level < 34) {
                  loader.open("/map2");
                  if (this.mapEdges == null) {
                     this.mapEdges = new Image[2];
                     this.mapEdges[0] = GameUtils.loadImage("/map1_up.png");
                     this.mapEdges[1] = GameUtils.loadImage("/map1_down.png");
                  }
               } else if (this.level < 50) {
                  loader.open("/map3");
                  if (this.mapEdges == null) {
                     this.mapEdges = new Image[2];
                     this.mapEdges[0] = GameUtils.loadImage("/map1_up.png");
                     this.mapEdges[1] = GameUtils.loadImage("/map1_down.png");
                  }
               }

               this.animations[1] = new Animation(loader, 0);
               loader.close();
               // The TileMap is created once. Each level only changes its variant and reloads its
               // tiles.
               if (this.tileMap == null) {
                  this.tileMap = new TileMap(1);
                  this.tileMap.game = this;
               }
            }

            this.tileMap.setVariant(this.level);
            this.tileMap.loadLevel();
            // Jumps ahead so that the next tick's +5 lands exactly on 80 and runs step 3. A value
            // that is not a multiple of 5 would miss every later equality test in update.
            this.loadProgress = 75;
            return;
         }

         // Step 3 loads the level-specific packs and builds the props and enemies from the level
         // data tables.
         if (step == 3) {
            ResourceLoader loader = new ResourceLoader();
            // Level 0 gets the box pack and ball.png as the scene image. From level 3 the eagle
            // pack is loaded, from 6 the rock platform and sifu.png, from 7 the rings, and from 30
            // the fire and scorpion packs.
            if (this.level == 0) {
               loader.open("/box");
               this.animations[11] = new Animation(loader, 0);
               loader.close();
               this.sceneImage = GameUtils.loadImage("/ball.png");
            } else if (this.animations[14] == null && this.level >= 3) {
               loader.open("/eagle");
               this.animations[14] = new Animation(loader, 0);
               loader.close();
            }

            if (this.animations[15] == null && this.level >= 6) {
               loader.open("/rockplatform");
               this.animations[15] = new Animation(loader, 0);
               loader.close();
               this.sceneImage = GameUtils.loadImage("/sifu.png");
            }

            if (this.animations[16] == null && this.level >= 7) {
               loader.open("/rings");
               this.animations[16] = new Animation(loader, 0);
               loader.close();
            }

            if (this.animations[17] == null && this.level >= 30) {
               loader.open("/fire");
               this.animations[17] = new Animation(loader, 0);
               loader.close();
               loader.open("/scorpion");
               this.animations[18] = new Animation(loader, 0);
               loader.close();
            }

            this.propCount = 0;
            // Each prop row holds [0] sprite, [1] kind, [2] x, [3] y, [4] facing, [5] animation,
            // [6] mode, and for kinds 6 and 13 [7] direction and [8] speed.
            if (loader.open("/propData")) {
               short[][] data;
               if ((data = loader.readLevelData(this.level)) != null) {
                  for (int i = 0; i < data.length; ++i) {
                     EnemyUnit prop;
                     (prop = new EnemyUnit(this)).setSprite(data[i][0]);
                     prop.x = data[i][2];
                     prop.y = data[i][3];
                     prop.flag = (byte) data[i][1];
                     prop.setFacing(data[i][4]);
                     prop.animId = data[i][5];
                     prop.mode = (byte) data[i][6];
                     // Kind-6 props move on a fixed axis: row [7] picks up (1), down (2), left (3)
                     // or right (4), and row [8] is the speed. Screen y grows downward, so "up" is
                     // a negative speedY.
                     // A kind-13 spring reads the same rows as its throw.
                     if (prop.flag == 6 || prop.flag == 13) {
                        prop.direction = (byte) data[i][7];
                        if (prop.direction == 1) {
                           prop.stepY = (byte) (-data[i][8]);
                        } else if (prop.direction == 2) {
                           prop.stepY = (byte) data[i][8];
                        } else if (prop.direction == 3) {
                           prop.stepX = (byte) (-data[i][8]);
                        } else if (prop.direction == 4) {
                           prop.stepX = (byte) data[i][8];
                        }
                     }

                     this.actors.addElement(prop);
                  }
               }

               // The list is empty before this loop, so its size is the prop count, and props
               // occupy indices 0 to propCount - 1.
               this.propCount = this.actors.size();
            }

            // The enemy sprite slots are emptied, so the loop below loads only the packs that this
            // level's enemies use.
            if (this.animations[5] != null) {
               this.animations[5] = null;
            }

            if (this.animations[6] != null) {
               this.animations[6] = null;
            }

            if (this.animations[7] != null) {
               this.animations[7] = null;
            }

            if (this.animations[19] != null) {
               this.animations[19] = null;
            }

            // Each enemy row holds [0] sprite (5, 6 or 19 pick a pack), [1] x, [2] y, [3] facing,
            // [4] health, [5] start health and [6] attack power.
            if (loader.open("/enemyData")) {
               short[][] data = loader.readLevelData(this.level);
               loader.close();
               if (data != null) {
                  for (int i = 0; i < data.length; ++i) {
                     Enemy enemy = new Enemy(this);
                     if (data[i][0] == 5 && this.animations[5] == null) {
                        loader.open("/enemy1");
                        this.animations[5] = new Animation(loader, 0);
                        loader.close();
                     } else if (data[i][0] == 6 && this.animations[6] == null) {
                        loader.open("/enemy2");
                        this.animations[6] = new Animation(loader, 0);
                        loader.close();
                     } else if (data[i][0] == 19 && this.animations[19] == null) {
                        loader.open("/boss");
                        this.animations[19] = new Animation(loader, 0);
                        loader.close();
                     }

                     // The boss sprite 19 is reset with 50, where other enemies get 20.
                     if (data[i][0] == 19) {
                        enemy.reset(data[i][0], 50);
                     } else {
                        enemy.reset(data[i][0], 20);
                     }

                     enemy.x = data[i][1];
                     enemy.y = data[i][2];
                     enemy.setFacing(data[i][3]);
                     // The same value sets both health and maxHealth, so enemies start at full
                     // health.
                     enemy.health = enemy.maxHealth = data[i][4];
                     enemy.startHealth = data[i][5];
                     enemy.attackPower = data[i][6];
                     this.actors.addElement(enemy);
                  }
               }

               loader.close();
            }

            // Set so that the next tick's +5 lands on 100 and runs step 4.
            this.loadProgress = 95;
            return;
         }

         // Step 4 removes the drops left over from the previous level.
         if (step == 4) {
            this.drops.removeAllElements();
            return;
         }

         if (step == 5) {
            // Step 5 starts the camera moving toward the player. At most 15 px is covered per
            // call, so the rest follows over later ticks.
            this.followCamera(this.player);
            return;
         }

         if (step == 6) {
            // Step 6 marks the load finished. update then counts loadProgress on to screenWidth
            // before play starts.
            this.loadMode = 0;
         }
      }
   }

   public final void paint(Graphics g) {
      if (this.paused) {
         // Each press is followed at once by its release, so keys 4, 6 and 8 (KEY_NUM4, KEY_NUM6,
         // KEY_NUM8) end in the released state while paused.
         // There is no player before a game starts (sound prompt, logo, title and story).
         if (this.player != null) {
            this.player.onKeyPressed(52);
            this.player.onKeyReleased(52);
            this.player.onKeyPressed(54);
            this.player.onKeyReleased(54);
            this.player.onKeyPressed(56);
            this.player.onKeyReleased(56);
         }
         // Draws the resume prompt on black. Anchor 17 is HCENTER | TOP, so the text hangs centred
         // below centerY.
         g.setColor(0);
         g.setClip(0 + offsetX, 0, screenWidth, screenHeight);
         g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         g.drawString("\u6309\u786e\u5b9a\u952e\u8fd4\u56de\u6e38\u620f", centerX + offsetX, centerY, 17);
         return;
      }

      // Paints the 640×360 backdrop, blue border lines at the edges of the game area, and the
      // touch buttons. The button centres match the hit boxes in pointerPressed.
      if (this.touchLayout) {
         g.setColor(0);
         g.fillRect(0, 0, 640, 360);
         g.setColor(255);
         g.drawLine(offsetX - 1, 0, offsetX - 1, screenHeight);
         g.drawLine(offsetX + screenWidth, 0, offsetX + screenWidth, screenHeight);
         g.drawImage(this.touchImages[0], 80 - this.touchImages[0].getWidth() / 2, 140 - this.touchImages[0].getHeight() / 2, 0);
         // Images 1, 2 and 6 to 10 are shown only during play. Other states show image 5 in their
         // place.
         if (this.gameState == 4) {
            g.drawImage(this.touchImages[1], 560 - this.touchImages[1].getWidth() / 2, 60, 0);
            g.drawImage(this.touchImages[2], 560 - this.touchImages[2].getWidth() / 2, 170, 0);
            g.drawImage(this.touchImages[6], 40 - this.touchImages[6].getWidth() / 2, 10, 0);
            g.drawImage(this.touchImages[7], 120 - this.touchImages[7].getWidth() / 2, 10, 0);
            g.drawImage(this.touchImages[8], 460 - this.touchImages[8].getWidth() / 2, 60, 0);
            g.drawImage(this.touchImages[9], 460 - this.touchImages[9].getWidth() / 2, 120, 0);
            g.drawImage(this.touchImages[10], 460 - this.touchImages[10].getWidth() / 2, 180, 0);
         } else {
            g.drawImage(this.touchImages[5], 560 - this.touchImages[5].getWidth() / 2, 60, 0);
         }

         g.drawImage(this.touchImages[3], 80 - this.touchImages[3].getWidth() / 2, 340 - this.touchImages[3].getHeight(), 0);
         g.drawImage(this.touchImages[4], 560 - this.touchImages[4].getWidth() / 2, 340 - this.touchImages[4].getHeight(), 0);
      }

      g.setFont(this.font);
      switch (this.gameState) {
      // Sound prompt: the ask image is anchored bottom-centre (33), the splash image top-centre
      // (17) and logo image 9 just below the centre.
      case 0:
         g.setColor(0);
         g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
         g.drawImage(this.soundAskImage, centerX + offsetX, screenHeight, 33);
         g.drawImage(this.splashImage, centerX + offsetX, 0, 17);
         g.drawImage(this.logoImages[9], centerX + offsetX, centerY + 10, 17);
         return;
      case 1:
         this.mainMenu.draw(g);
         this.drawLightSprites(g);
         return;
      // Loading screen. The hero runs along with x = loadProgress and frame loadProgress % 6, and
      // the bar is clipped to loadProgress pixels wide, so it is full at 240.
      case 2:
         g.setColor(0);
         g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
         this.animations[0].draw(this.loadProgress, screenHeight - 50, 1, this.loadProgress % 6, 0, g);
         g.setColor(16777215);
         g.fillRect(0, screenHeight - 40, screenWidth, 4);
         g.drawString("\u52a0\u8f7d\u4e2d ...  ", screenWidth / 2 - 30, screenHeight - 60, 0);
         g.setClip(0, screenHeight - 40, this.loadProgress, 4);
         g.setColor(255);
         g.fillRect(0, screenHeight - 39, this.loadProgress, 2);
         g.setClip(0 + offsetX, 0, screenWidth, screenHeight);
         // The hint is scrolled up by 60 px for each step of hintScroll.
         this.hintText.drawLines(g, centerX, 60 - this.hintScroll * 60, 20, 60, screenHeight - 120, 1);
         return;
      case 3:
         g.setColor(0);
         g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         // Each story page scrolls up from y 280 - scroll. When drawLines returns false, the next
         // page's text is set and its scroll restarts at 1. update handles page 3.
         if (this.storyPage != -1) {
            if (this.storyPage == 0) {
               if (!this.storyText.drawLines(g, 10, 280 - this.scroll, 20, 40, screenHeight - 80, 0)) {
                  this.storyPage = 1;
                  this.scroll = 1;
                  this.storyText.setText("\u4e00\u4e2a\u88ab\u9057\u5fd8\u7684\u6c34\u6676\u9675\u5893\uff0c/               \u662f\u8c01\u4e0b\u4e86\u4e0d\u706d\u7684\u8bc5\u5492\u3002/\u662f\u60c5\uff0c\u8fd8\u662f\u4ec7\u3002\u662f\u6028\uff0c\u8fd8\u662f\u6068\u3002/              \u5c06\u5b83\u63a8\u5411\u7edd\u671b\u7684\u8def\u53e3\u3002", screenWidth - 20, 0);
                  this.storyText.setColors(17151, 17151);
               }
            } else if (this.storyPage == 1) {
               if (!this.storyText.drawLines(g, 10, 280 - this.scroll, 20, 40, screenHeight - 80, 0)) {
                  this.storyPage = 2;
                  this.scroll = 1;
                  this.storyText.setText("\u4e00\u5f20\u795e\u79d8\u7684\u7f8a\u76ae\u5377\u8f74\uff0c/              \u5374\u8bb0\u8f7d\u7740\u600e\u6837\u7684\u6545\u4e8b\u4f20\u5947\u3002", screenWidth - 20, 0);
                  this.storyText.setColors(17151, 17151);
               }
            } else if (this.storyPage == 2 && !this.storyText.drawLines(g, 10, 280 - this.scroll, 20, 40, screenHeight - 80, 0)) {
               this.storyPage = 3;
               this.scroll = 1;
            }
         }

         this.drawLightSprites(g);
         g.setColor(16777215);
         // Marks the right soft key, code -7, which keyPressed uses to skip the current story
         // page.
         g.drawString("\u8df3\u8fc7", screenWidth - 50 + offsetX, screenHeight - 24, 0);
         return;
      case 4:
         // While the intro wipe is still moving, the scene is not drawn, so the wipe darkens
         // whatever is already on the canvas.
         if (this.drawIntroWipe(g)) {
            return;
         }

         this.drawScene(g);
         // The pickup notice is drawn on a 22 px black band at y 60 until pickupX passes the
         // screen width.
         if (this.pickupNotice) {
            g.setColor(0);
            g.fillRect(0, 60, screenWidth, 22);
            g.setColor(16777215);
            g.drawString("\u83b7\u5f97\uff1a" + this.materialNames[this.pickupItem], this.pickupX, 61, 0);
            if (this.pickupX > screenWidth) {
               this.pickupNotice = false;
               this.pickupItem = -1;
               this.pickupX = 0;
            } else {
               this.pickupX += 10;
            }
         }

         if (this.overlayVisible) {
            g.drawImage(this.overlayImage, centerX, centerY - 50, 3);
         }

         // The view stays open only from x-40 to x+40 and from y-80 to y around the player's
         // screen position (x, y), and the spotlight image is anchored bottom-centre there.
         if (this.spotlight) {
            // Darken everything except a window around the player.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, this.player.y - cameraY - 80);
            g.fillRect(0, this.player.y - cameraY, screenWidth, screenHeight - (this.player.y - cameraY));
            g.fillRect(0, this.player.y - cameraY - 80, this.player.x - cameraX - 40, this.player.y - cameraY);
            g.fillRect(this.player.x - cameraX + 40, this.player.y - cameraY - 80, screenWidth - (this.player.x - cameraX), this.player.y - cameraY);
            g.drawImage(this.spotlightImage, this.player.x - cameraX, this.player.y - cameraY, 33);
         }

         if (this.bubbleAnim >= 0) {
            int pointerY = centerY;
            // bubbleTimer −1 means no timeout: the cue stays at screen centre until cleared. Any
            // other value draws it 50 px higher and counts it down to removal.
            if (this.bubbleTimer >= 0) {
               pointerY = centerY - 50;
            }

            // pointerFrame cycles through every frame of the cue's row, one frame per drawn frame.
            this.animations[12].draw(centerX, pointerY, this.bubbleAnim, this.pointerFrame, 0, g);
            ++this.pointerFrame;
            if (this.pointerFrame >= this.animations[12].frames[this.bubbleAnim].length) {
               this.pointerFrame = 0;
            }

            if (this.bubbleTimer != -1) {
               --this.bubbleTimer;
               if (this.bubbleTimer <= 0) {
                  this.bubbleAnim = -1;
                  this.bubbleTimer = 0;
                  this.pointerFrame = 0;
               }
            }
         }

         // The return value is not used here. Once the wipe edge has passed the left side, the
         // rectangles land outside the view.
         this.drawRevealWipe(g);
         return;
      case 5:
         // The in-game menu is drawn over a frozen scene, since update does not advance play in
         // state 5.
         this.drawScene(g);
         this.gameMenu.draw(g);
         return;
      case 7:
         g.setColor(0);
         g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         // Anchor 33 is HCENTER | BOTTOM, and anchor 40 puts the second line's bottom-right corner
         // on the screen's corner.
         g.drawString("GAME OVER", centerX, centerY, 33);
         g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", screenWidth, screenHeight, 40);
         return;
      case 8:
         g.setColor(0);
         g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         // The title is drawn twice, 1 px apart, so it looks bold.
         g.drawString("\u7ec8 \u4e86", centerX, centerY / 2, 17);
         g.drawString("\u7ec8 \u4e86", centerX - 1, centerY / 2, 17);
         // When the ending text has scrolled out, the game returns to the title. The steps are the
         // same as pressing -7 on the game over screen: new menu, light sprites, releaseGame, then
         // the title music.
         if (!this.storyText.drawLines(g, centerX + offsetX, 260 - this.scroll, 20, screenHeight / 2, screenHeight / 2 - 60, 1)) {
            this.storyText = null;
            this.mainMenu = new MenuScreen(null, this.midlet, (byte) 1);
            this.lightImage = GameUtils.loadImage("/light.png");
            this.lightSprites = new LightSprite[40];
            this.setState((byte) 1);
            this.sound.stop();
            this.releaseGame();
            this.sound.load("/mid/0.mid", -1);
            if (musicEnabled) {
               this.sound.play();
            }

            this.scroll = 0;
         }
         break;
      case 9:
         this.drawIntroLogo(g);
         return;
      case 10:
         this.drawScene(g);
         this.drawSaveDialog(g);
         return;
      case 11:
         g.setColor(0);
         g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
         return;
      case 14:
         // After the wipe, event 19 is triggered again on every frame drawn in this state.
         if (this.drawIntroWipe(g)) {
            return;
         }

         this.events.trigger(19);
         g.setColor(0);
         g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
         if (this.badgeState == 1) {
            // The timer is drawn with digit strip 1 at the top centre. drawNumber's x is the left
            // edge of the last digit.
            this.drawNumber(g, numberImages[1], centerX, 30, this.timer, numberImages[1].getWidth() / 10, numberImages[1].getHeight());
            g.setColor(16777215);
            g.drawRect(20, 60, 200, 200);
            this.miniGameAnim.draw(centerX, screenHeight - 70, this.miniGamePose, this.sceneTicks % 3, 0, g);
            if (this.miniGamePhase == 1) {
               this.miniGameAnim.draw(this.throwX, this.throwY, this.throwAnim, this.miniGameFrame, 0, g);
            } else if (this.miniGamePhase == 2) {
               this.miniGameAnim.draw(this.throwX, this.throwY, this.throwAnim, this.miniGameFrame, 0, g);
            }
         }

         if (this.talking) {
            this.drawDialog(g);
         }

         this.drawRevealWipe(g);
         return;
      case 15:
         if (this.drawIntroWipe(g)) {
            return;
         }

         g.setColor(0);
         g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
         g.drawImage(this.sceneImage, centerX, centerY - 40, 3);
         // The caption appears only after 15 drawn frames. update returns to play once sceneTicks
         // passes 50.
         if (this.sceneTicks++ > 15) {
            g.setColor(16777215);
            g.drawString("\u54c7\u54c8\u54c8\u54c8\uff0c\u6478\u91d1\u7b26!\u6211\u4eec\u6478\u91d1", centerX, screenHeight - 50, 33);
            g.drawString("\u6d3e\uff0c\u6478\u91d1\u6821\u5c09\u7684\u8d34\u8eab\u9547\u90aa\u53d1\u5b9d!", centerX, screenHeight - 30, 33);
         }

         this.drawRevealWipe(g);
         return;
      case 16:
         if (this.drawIntroWipe(g)) {
            return;
         }

         g.setColor(0);
         g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
         g.drawImage(this.sceneImage, centerX, centerY - 60, 3);
         if (this.sceneTicks++ > 15) {
            g.setColor(16777215);
            g.drawString("\u7528\u6d3b\u4eba\u796d\u5960\u4ea1\u7075\uff0c\u628a\u6d3b\u4eba", centerX, screenHeight - 70, 33);
            g.drawString("\u9576\u5d4c\u5728\u77f3\u5934\u91cc\u3002\u4fdd\u7559\u751f\u524d", centerX, screenHeight - 50, 33);
            g.drawString("\u6a21\u6837\uff0c\u4e3a\u6b7b\u8005\u6c38\u5b88\u9675\u5893\u3002", centerX, screenHeight - 30, 33);
         }

         this.drawRevealWipe(g);
         return;
      default:
         break;
      }
   }

   private void update() {
      switch (this.gameState) {
      case 0:
         return;
      case 1:
         // On the title, the light sprites fall, once the logo or ending has created them.
         if (this.lightSprites != null) {
            this.updateFallingLights();
            return;
         }
         break;
      case 2:
         this.loadProgress += 5;
         // At 40 the level index moves: +1 for exit direction 0 and -1 for 1. The first load after
         // releaseGame keeps the level as it is and only sets levelStarted.
         if (this.loadProgress == 40) {
            if (this.levelStarted) {
               if (this.tileMap.exitDirection == 0) {
                  ++this.level;
               } else if (this.tileMap.exitDirection == 1) {
                  --this.level;
               }
            } else {
               this.levelStarted = true;
            }

            if (this.loadMode == 0) {
               this.loadMode = 1;
            }

            this.loadStep(1);
            return;
         }

         if (this.loadProgress == 60) {
            this.loadStep(2);
            return;
         }

         if (this.loadProgress == 80) {
            this.loadStep(3);
            return;
         }

         if (this.loadProgress == 100) {
            this.loadStep(4);
            return;
         }

         if (this.loadProgress == 120) {
            this.loadStep(5);
            return;
         }

         if (this.loadProgress == 140) {
            this.loadStep(6);
            return;
         }

         // Loading takes 42 ticks from 0. Steps 2 and 3 jump ahead, and the last stretch from 140
         // to 240 is 20 ticks.
         if (this.loadProgress >= screenWidth) {
            // After leaving a level backwards, the player enters the previous level 80 px from its
            // right end. With a map width of 1600 that is x 1520, and the camera is centred on the
            // player.
            if (this.tileMap.exitDirection == 1) {
               this.player.x = this.tileMap.width - 80;
               this.player.setFacing(0);
               this.centerCamera(this.player);
            }

            if (musicEnabled) {
               this.sound.play();
            }

            this.setState((byte) 4);
            this.loadProgress = 0;
            return;
         }
         break;
      case 3:
         // In the story, the light sprites rise.
         if (this.lightSprites != null) {
            this.updateRisingLights();
         }

         this.scroll += 2;
         // The first page starts once scroll passes 10. Starting from 1 at 2 per tick, that takes
         // 5 ticks.
         if (this.storyPage == -1) {
            if (this.scroll > 10) {
               this.storyPage = 0;
               this.scroll = 1;
               return;
            }
            break;
         }

         // After the last page, a hint is shown, state 2 begins loading, the game track is loaded
         // without playing, and the light sprites are freed.
         if (this.storyPage >= 3) {
            this.showRandomHint();
            this.storyPage = -1;
            this.scroll = 1;
            this.sound.stop();
            this.sound.load("/mid/1.mid", -1);
            this.storyText = null;
            if (this.lightSprites != null) {
               for (int i = 0; i < this.lightSprites.length; ++i) {
                  if (this.lightSprites[i] != null) {
                     this.lightSprites[i].release();
                     this.lightSprites[i] = null;
                  }
               }

               this.lightSprites = null;
               return;
            }
         }
         break;
      case 4:
         // While a wipe or death fade runs, nothing in play moves. drawScene finishes the
         // transition.
         if (this.fadingOut) {
            return;
         }

         // The picture scene takes over for this tick. The play update resumes when update returns
         // to state 4.
         if (this.talismanScene) {
            this.setState((byte) 15);
            this.talismanScene = false;
            return;
         }

         if (this.tombScene) {
            this.setState((byte) 16);
            this.tombScene = false;
         }

         // The HUD slides and the dialog timer keep counting, even during scripted events.
         this.updateHudSlide();
         if (this.talking) {
            ++this.dialogTicks;
         }

         if (this.events.running) {
            // While a scripted event runs, only animations advance.
            this.events.update();

            for (int i = 0; i < this.actors.size(); ++i) {
               if (this.actors.elementAt(i) instanceof EnemyUnit) {
                  ((EnemyUnit) this.actors.elementAt(i)).advanceAnimation();
                  ((EnemyUnit) this.actors.elementAt(i)).snapToTile();
                  ((EnemyUnit) this.actors.elementAt(i)).move();
                  if (((EnemyUnit) this.actors.elementAt(i)).mode == 99) {
                     this.actors.removeElementAt(i);
                     --i;
                  }
               }
            }

            this.player.move();

            for (int i = 0; i < this.actors.size(); ++i) {
               ((Actor) this.actors.elementAt(i)).move();
               if (this.actors.elementAt(i) instanceof Enemy) {
                  ((Enemy) this.actors.elementAt(i)).moveAndCollide();
                  if (((Enemy) this.actors.elementAt(i)).animDone && ((Enemy) this.actors.elementAt(i)).animId == 3) {
                     ((Enemy) this.actors.elementAt(i)).setAnimation(2);
                  } else if (((Enemy) this.actors.elementAt(i)).animDone && ((Enemy) this.actors.elementAt(i)).animId == 7) {
                     this.actors.removeElementAt(i);
                     --i;
                  }
               }
            }

            if (this.animations[4] != null) {
               ++this.rockFrame;
               if (this.rockFrame >= this.animations[4].frames[0].length) {
                  this.rockFrame = 0;
               }
            }

            // The camera still follows during events, and followTarget may be any actor, not only
            // the player.
            this.followCamera(this.followTarget);
            if (this.shaking) {
               this.updateShake();
            }

            return;
         }

         // In the spotlight stretch, every 40 ticks while more than 5 timer seconds remain, one of
         // three hazards spawns at random with a matching cue that lasts 5 frames.
         if (this.spotlight) {
            if (this.timer > 5 && this.tick % 40 == 30) {
               int choice;
               if ((choice = Math.abs(GameUtils.nextRandomInt(3))) == 0) {
                  Actor spawned;
                  (spawned = new EnemyUnit(this)).setSprite(13);
                  spawned.x = cameraX + screenWidth;
                  spawned.y = this.player.y - 40;
                  spawned.flag = 3;
                  spawned.setFacing(1);
                  spawned.animId = 0;
                  this.actors.addElement(spawned);
                  this.bubbleAnim = 2;
                  this.bubbleTimer = 5;
               } else if (choice == 1) {
                  Actor spawned;
                  (spawned = new EnemyUnit(this)).setSprite(4);
                  spawned.x = this.player.x + 20;
                  spawned.y = 30;
                  spawned.flag = 0;
                  spawned.setFacing(0);
                  spawned.animId = 0;
                  this.actors.addElement(spawned);
                  this.bubbleAnim = 4;
                  this.bubbleTimer = 5;
               } else if (choice == 2) {
                  Actor spawned;
                  (spawned = new EnemyUnit(this)).setSprite(4);
                  spawned.x = this.player.x - 20;
                  spawned.y = 30;
                  spawned.flag = 0;
                  spawned.setFacing(0);
                  spawned.animId = 0;
                  this.actors.addElement(spawned);
                  this.bubbleAnim = 6;
                  this.bubbleTimer = 5;
               }
            }

            // When the timer runs out, updateTimer ends the spotlight with the exit fade.
            this.updateTimer();
         }

         // The lock is held for 15 ticks. Then the camera lock, the input lock and player.spinning
         // are all released.
         if (this.cameraLocked) {
            if (this.lockTicks == 15) {
               this.player.spinning = false;
               this.cameraLocked = false;
               this.inputLocked = false;
               this.lockTicks = 0;
            }

            if (this.cameraLocked) {
               ++this.lockTicks;
            }
         }

         // In levels 1, 5, 6 and 9, a rock falls above the player every 35 ticks while the player
         // is higher than the map's last 100 px. Levels 14, 19, 25 and 30 send sprite 14 in from
         // the right every 30 ticks. Odd levels 35 to 45 send sprite 18 in every 40 ticks.
         if (this.level != 1 && this.level != 5 && this.level != 6 && this.level != 9 || this.player.y >= this.tileMap.height - 100) {
            if (this.level != 14 && this.level != 19 && this.level != 25 && this.level != 30) {
               if ((this.level == 35 || this.level == 37 || this.level == 39 || this.level == 41 || this.level == 43 || this.level == 45) && this.tick % 40 == 10) {
                  Actor spawned;
                  (spawned = new EnemyUnit(this)).setSprite(18);
                  spawned.x = cameraX + screenWidth;
                  spawned.y = 239;
                  spawned.flag = 8;
                  spawned.setFacing(0);
                  spawned.animId = 1;
                  this.actors.addElement(spawned);
               }
            } else if (this.tick % 30 == 10) {
               Actor spawned;
               (spawned = new EnemyUnit(this)).setSprite(14);
               spawned.x = cameraX + screenWidth;
               spawned.y = centerY - 60;
               spawned.flag = 4;
               spawned.setFacing(1);
               spawned.animId = 0;
               this.actors.addElement(spawned);
            }
         } else if (this.tick % 35 == 30) {
            EnemyUnit rock;
            (rock = new EnemyUnit(this)).setSprite(4);
            rock.x = this.player.x;
            rock.y = cameraY + 60;
            rock.frameCount = 10;
            rock.flag = 0;
            rock.setFacing(0);
            rock.animId = 0;
            this.actors.addElement(rock);
         }

         // The order is tile damage, then the player's own move, then the physics step, so the
         // physics sees the position after the move.
         this.player.applyTileDamage();
         this.player.move();
         this.player.updatePhysics();
         if (this.heldIndex != -1 && !this.player.attackHits((Actor) this.actors.elementAt(this.heldIndex))) {
            this.heldIndex = -1;
            this.bubbleAnim = -1;
            this.bubbleTimer = 0;
         }

         if (this.actors != null) {
            for (int i = 0; i < this.actors.size(); ++i) {
               ((Actor) this.actors.elementAt(i)).updateBoxes();
               // Every actor whose type is outside {4, 10, 11, 13–18} is cast to Enemy and every
               // actor inside that set is cast to EnemyUnit. A new actor type must land on the matching
               // side of this test, or the cast throws.
               if (((Actor) this.actors.elementAt(i)).spriteId != 4 && ((Actor) this.actors.elementAt(i)).spriteId != 10
                     && ((Actor) this.actors.elementAt(i)).spriteId != 11 && ((Actor) this.actors.elementAt(i)).spriteId != 13
                     && ((Actor) this.actors.elementAt(i)).spriteId != 14 && ((Actor) this.actors.elementAt(i)).spriteId != 15
                     && ((Actor) this.actors.elementAt(i)).spriteId != 16 && ((Actor) this.actors.elementAt(i)).spriteId != 17
                     && ((Actor) this.actors.elementAt(i)).spriteId != 18) {
                  // Collision is tested only for actors within 200 px of the view on each side.
                  if (((Actor) this.actors.elementAt(i)).x - cameraX > -200 && ((Actor) this.actors.elementAt(i)).x - cameraX < screenWidth + 200
                        && ((Actor) this.actors.elementAt(i)).y - cameraY > -200
                        && ((Actor) this.actors.elementAt(i)).y - cameraY < screenHeight + 200) {
                     this.player.handleCollision(i);
                  }

                  Enemy enemy;
                  // Only active enemies run moveAndCollide. Every enemy moves and updates its
                  // state.
                  if ((enemy = (Enemy) this.actors.elementAt(i)).active) {
                     enemy.moveAndCollide();
                  }

                  enemy.move();
                  enemy.updateState();
                  // An enemy of sprite 5 or 6 that has finished death animation 7 or 8 is removed
                  // here. It has a 30% chance to leave a random drop and, while the player is
                  // below level 10, gives experience.
                  if ((enemy.spriteId == 5 || enemy.spriteId == 6) && (enemy.animId == 7 || enemy.animId == 8) && enemy.animDone) {
                     Random random;
                     if (Math.abs((random = new Random()).nextInt() % 100) < this.dropChances[0]) {
                        int[] drop;
                        (drop = new int[4])[0] = this.dropTable[0][Math.abs(random.nextInt() % 10)];
                        drop[1] = enemy.x;
                        drop[2] = enemy.y;
                        drop[3] = 0;
                        this.drops.addElement(drop);
                     }

                     if (this.player.level < 10) {
                        this.player.exp += enemy.expReward;
                        // Only one level is gained per kill. For example, with nextExp 100 and exp
                        // 130, the player goes up one level, nextExp becomes 200, maxHealth rises
                        // by 10 and health is refilled.
                        if (this.player.exp >= this.player.nextExp) {
                           this.player.levelUp = true;
                           this.player.nextExp *= 2;
                           ++this.player.level;
                           this.player.maxHealth += 10;
                           this.player.health = this.player.maxHealth;
                        }
                     }

                     // Stepping i back keeps the loop from skipping the actor that slides into
                     // this index.
                     this.actors.removeElementAt(i);
                     --i;
                  }
               } else {
                  EnemyUnit prop;
                  // A kind-0 prop runs behave/animate/move only after its current action finishes.
                  // Kinds 3, 4, 5, 6 and 8 only animate and move. Of all other kinds only a solid
                  // block (action 24) runs its behaviour, which lets the player go on leaving it.
                  if ((prop = (EnemyUnit) this.actors.elementAt(i)).flag == 0 && prop.animDone) {
                     prop.snapToTile();
                     prop.move();
                     prop.advanceAnimation();
                  } else if (prop.flag != 3 && prop.flag != 4 && prop.flag != 5 && prop.flag != 8 && prop.flag != 6) {
                     if (prop.animId == 24) {
                        prop.advanceAnimation();
                     }

                     // A kind-25 prop is removed once its animation 14 ends, and propCount is
                     // lowered to match.
                     if (prop.flag == 25 && prop.animId == 14 && prop.animDone) {
                        prop = null;
                        this.actors.removeElementAt(i);
                        --i;
                        --this.propCount;
                     }
                  } else {
                     prop.move();
                     prop.advanceAnimation();
                  }

                  // A null prop means it was just removed, so the collision checks below would
                  // read the wrong actor.
                  if (prop == null) {
                     continue;
                  }

                  if (prop.mode == 99) {
                     this.actors.removeElementAt(i);
                     --i;
                  } else if (((Actor) this.actors.elementAt(i)).x - cameraX > -200 && ((Actor) this.actors.elementAt(i)).x - cameraX < screenWidth + 200
                        && ((Actor) this.actors.elementAt(i)).y - cameraY > -200
                        && ((Actor) this.actors.elementAt(i)).y - cameraY < screenHeight + 200) {
                     this.player.handleCollision(i);
                  }
               }
            }
         }

         // Each drop's blink counter runs from 1 to 100 and wraps to 0. drawScene skips a drop
         // when the counter is a multiple of 5.
         for (int i = 0; i < this.drops.size(); ++i) {
            int[] drop = (int[]) this.drops.elementAt(i);
            ++drop[3];
            if (drop[3] > 100) {
               drop[3] = 0;
            }
         }

         // The tile under the player may fire a scripted event. See checkTileTrigger.
         this.checkTileTrigger();
         ++this.rockFrame;
         if (this.rockFrame >= this.animations[4].frames[0].length) {
            this.rockFrame = 0;
         }

         if (this.shaking) {
            this.updateShake();
         }

         this.followCamera(this.followTarget);
         return;
      case 5:
         // After the menu reports a result, its keys are ignored for 21 ticks. Then resultCode is
         // cleared and the menu accepts input again.
         if (this.gameMenu.resultCode != 0) {
            ++this.scroll;
            if (this.scroll > 20) {
               this.scroll = 0;
               this.gameMenu.resultCode = 0;
               return;
            }
         }
         break;
      case 7:
         return;
      case 8:
         ++this.scroll;
         break;
      case 9:
         // The logo reels run for 50 ticks. Then the title music, the light sprites and the menu
         // start.
         ++this.logoTicks;
         if (this.logoTicks >= 50) {
            this.sound.load("/mid/0.mid", -1);
            if (musicEnabled) {
               this.sound.play();
            }

            this.lightImage = GameUtils.loadImage("/light.png");
            this.lightSprites = new LightSprite[40];
            this.setState((byte) 1);
            return;
         }
         break;
      case 10:
         return;
      case 11:
         // The end screen scrolls until the limit for endStyle, then counts 11 more ticks before
         // the game over screen opens with the game menu in state 8.
         ++this.scroll;
         if (this.endStyle == endingFirst) {
            if (this.scroll > 133) {
               this.scroll = 133;
               ++this.endTicks;
            }
         } else if (this.endStyle == endingSecond && this.scroll > 161) {
            this.scroll = 161;
            ++this.endTicks;
         }

         if (this.endTicks > 10) {
            this.fadingOut = false;
            this.endStyle = -1;
            this.scroll = 1;
            this.setState((byte) 7);
            this.gameMenu.state = 8;
            this.endStyle = -1;
            this.endTicks = 0;
            return;
         }
         break;
      case 14:
         if (this.events.running) {
            this.events.update();
         }

         // In phase 1 the timer runs and the mini-game frame cycles. keyPressed reads that frame
         // to choose the throw.
         if (this.miniGamePhase == 1) {
            this.updateTimer();
            ++this.miniGameFrame;
            if (this.miniGameFrame >= this.miniGameAnim.frames[this.throwAnim].length) {
               this.miniGameFrame = 0;
               return;
            }
            break;
         }

         // In phase 2 the object moves by its throwSteps row each tick for 12 ticks when
         // sceneTicks starts at 0. Row 6 then sets the success pose.
         if (this.miniGamePhase == 2) {
            this.throwX += this.throwSteps[this.throwAnim - 3][0];
            this.throwY += this.throwSteps[this.throwAnim - 3][1];
            if (this.sceneTicks++ > 10) {
               this.sceneTicks = 0;
               this.miniGamePhase = 3;
               if (this.throwAnim == 6) {
                  this.miniGamePose = 2;
                  return;
               }
            }
            break;
         }

         // After about 10 more ticks, pose 2 returns to play with event 21 and every other outcome
         // with event 20. The mini-game fields are reset for the next attempt.
         if (this.miniGamePhase == 3 && this.sceneTicks++ > 9) {
            if (this.miniGamePose == 2) {
               this.miniGamePhase = 0;
               this.setState((byte) 4);
               this.events.trigger(21);
               this.miniGamePose = 0;
               this.throwAnim = 1;
               this.throwX = centerX;
               this.throwY = centerY;
               this.miniGameFrame = 0;
            } else {
               this.miniGamePhase = 0;
               this.setState((byte) 4);
               this.events.trigger(20);
               this.miniGamePose = 0;
               this.throwAnim = 1;
               this.throwX = centerX;
               this.throwY = centerY;
               this.miniGameFrame = 0;
            }

            this.sceneTicks = 0;
            this.miniGamePhase = 0;
            return;
         }
         break;
      // Leaving the talisman scene gives the player the ball: counter 0 is set to 1 and loadBall
      // is called.
      case 15:
         if (this.sceneTicks > 50) {
            this.setState((byte) 4);
            this.player.ballCounters[0] = 1;
            this.player.loadBall();
            this.player.setFacing(1);
            this.player.setAnimation(0);
            this.sceneTicks = 0;
            return;
         }
         break;
      case 16:
         // Leaving the tomb scene returns to play and fires event 28.
         if (this.sceneTicks > 50) {
            this.setState((byte) 4);
            this.sceneTicks = 0;
            this.events.trigger(28);
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Wraps text to width through TextLayout and restarts dialogTicks for the new message.
    */
   public final void showMessage(String text, int width, int flags) {
      this.dialogTicks = 0;
      if (this.messageBox == null) {
         this.messageBox = new TextLayout(this.font);
      }

      this.messageBox.setText(text, width, flags);
   }

   private void drawDialog(Graphics g) {
      g.setClip(0 + offsetX, 0, screenWidth, screenHeight);
      g.setColor(15920090);
      // With the defaults the dialog box is 115×65 at (80, 55), and the face from animations[8] is
      // drawn over it at (120, 100).
      g.fillRect(centerX - 40, 55, 115, 65);
      this.animations[8].draw(centerX, 100, 0, 0, 0, g);
      // While the face animates, the text is hidden and faceFrame alternates between 0 and 1 on
      // each frame.
      if (this.animating) {
         this.animations[8].draw(centerX, 100, this.animRow, this.faceFrame, 0, g);
         ++this.faceFrame;
         if (this.faceFrame > 1) {
            this.faceFrame = 0;
            return;
         }
      } else {
         g.setColor(0);
         if (this.messageBox != null) {
            this.messageBox.drawLines(g, this.dialogX, this.dialogY, 20, this.dialogY, 60, 0);
         }
      }
   }

   private void drawLetterbox(Graphics g) {
      g.setColor(0);
      g.setClip(0 + offsetX, 0, screenWidth, screenHeight);
      g.fillRect(0 + offsetX, 0, screenWidth, this.letterboxHeight);
      g.fillRect(0 + offsetX, screenHeight - this.letterboxHeight, screenWidth, this.letterboxHeight);
   }

   private void drawDeathFade(Graphics g) {
      int width = screenWidth;
      int height = screenHeight;
      // The buffer starts as all zeros, so every pixel is black, and the loop puts the current
      // fadeAlpha into the alpha byte of each pixel.
      int[] pixels = new int[width * height];

      for (int i = 0; i < pixels.length; ++i) {
         int red = pixels[i] >> 16 & 0xff;
         int green = pixels[i] >> 8 & 0xff;
         int blue = pixels[i] & 0xff;
         pixels[i] = this.fadeAlpha << 24 | red << 16 | green << 8 | blue;
      }

      // Alpha is drawn at 0, 20, …, 240, which is 13 frames. The step after 240 reaches 260, so
      // the game over screen opens and fadingOut is cleared.
      this.fadeAlpha = (short) (this.fadeAlpha + 20);
      if (this.fadeAlpha >= 248) {
         this.fadeAlpha = 0;
         this.setState((byte) 7);
         this.fadingOut = false;
      }

      g.setClip(0, 0, width, height);
      g.drawRGB(pixels, 0, width, 0, 0, width, height, true);
   }

   private void drawFadeOut(Graphics g) {
      g.setColor(0);
      // Nine thin black strips over the 105 px behind the edge, plus one 295 px block from
      // edge-400 to edge-105, give a ragged black edge. The same pattern is used by all three
      // wipes.
      g.fillRect(this.fadeOutX - 2 + offsetX, 0, 2, screenHeight);
      g.fillRect(this.fadeOutX - 8 + offsetX, 0, 4, screenHeight);
      g.fillRect(this.fadeOutX - 15 + offsetX, 0, 5, screenHeight);
      g.fillRect(this.fadeOutX - 40 + offsetX, 0, 15, screenHeight);
      g.fillRect(this.fadeOutX - 50 + offsetX, 0, 5, screenHeight);
      g.fillRect(this.fadeOutX - 55 + offsetX, 0, 2, screenHeight);
      g.fillRect(this.fadeOutX - 65 + offsetX, 0, 4, screenHeight);
      g.fillRect(this.fadeOutX - 85 + offsetX, 0, 15, screenHeight);
      g.fillRect(this.fadeOutX - 105 + offsetX, 0, 16, screenHeight);
      g.fillRect(this.fadeOutX - 400 + offsetX, 0, 295, screenHeight);
      this.fadeOutX += 30;
      // The wipe takes 13 frames, at edges 0 to 360. Then level 45 opens the ending text, and any
      // other level shows a hint and loads the next level.
      if (this.fadeOutX > 360) {
         this.fadeOutX = 0;
         this.sound.release();
         this.loadMode = 0;
         if (this.level == 45) {
            this.setState((byte) 8);
            this.storyText = new TextLayout(this.font);
            this.storyText.setText("\u7075 \u5893 \u7b80 \u4ecb// \u51b0\u9b44\u6c34\u6676\u5bab\uff0c\u4f4d\u4e8e\u6211\u56fd\u9752\u85cf\u5361\u62c9\u7c73\u5c14\u96ea\u5c71\u4e0b \u3002\u662f600\u5e74\u524d\u795e\u79d8\u738b\u56fd\uff0c\u683c\u5c14\u5a1c\u5973\u738b\u7684\u57cb\u8eab\u4e4b\u5730\u3002\u662f\u552f\u4e00\u4e00\u4e2a\u4eab\u6709\u201c\u6c34\u6676\u5bab\u201d\u4e4b\u79f0\u7684\u7075 \u5893\u3002\u201c\u51b0\u9b44\u6c34\u6676\u5bab\u201d\u91c7\u7528\u5343\u5e74\u5bd2\u51b0\u642d\u780c\u800c\u6210\u3002\u5927\u5893\u5360\u5730\u9762\u79ef\u7ea6860\u5e73\u65b9\u7c73\uff0c\u89c4\u6a21\u5b8f\u5927\uff0c\u7ed3\u6784\u590d\u6742\u3002\u5893\u4e2d\u673a\u5173\u6697\u5668\u4e0d\u8ba1\u5176\u6570\u3002\u201c\u51b0\u9b44\u6c34\u6676\u5bab\u201d\u662f\u591a\u5c11\u76d7\u5893\u8005\u7684\u68a6\u60f3\uff0c\u53c8\u6709\u591a\u5c11\u76d7\u5893\u8005\u6709\u53bb\u65e0\u56de\u3002\u5893\u4e2d\u8fd8\u6709\u591a\u5c11\u673a\u5173\u548c\u9677\u9631\uff0c\u683c\u5c14\u90a3\u5973\u738b\u7684\u6b7b\u56e0\u7a76\u7adf\u5982\u4f55\u3002\u6b8b\u7f3a\u5315\u9996\u7684\u80cc\u540e\u9690\u85cf\u7740\u4ec0\u4e48\u3002\u8bf7 \u60a8 \u7ee7 \u7eed \u5173 \u6ce8 \u3002", screenWidth - 20, 0);
            this.storyText.setColors(17151, 17151);
         } else {
            this.showRandomHint();
         }

         this.fadingOut = false;
         this.endTicks = 0;
      }
   }

   private boolean drawRevealWipe(Graphics g) {
      g.setColor(0);
      g.fillRect(this.revealWipeX - 2 + offsetX, 0, 2, screenHeight);
      g.fillRect(this.revealWipeX - 8 + offsetX, 0, 4, screenHeight);
      g.fillRect(this.revealWipeX - 15 + offsetX, 0, 5, screenHeight);
      g.fillRect(this.revealWipeX - 40 + offsetX, 0, 15, screenHeight);
      g.fillRect(this.revealWipeX - 50 + offsetX, 0, 5, screenHeight);
      g.fillRect(this.revealWipeX - 55 + offsetX, 0, 2, screenHeight);
      g.fillRect(this.revealWipeX - 65 + offsetX, 0, 4, screenHeight);
      g.fillRect(this.revealWipeX - 85 + offsetX, 0, 15, screenHeight);
      g.fillRect(this.revealWipeX - 105 + offsetX, 0, 16, screenHeight);
      g.fillRect(this.revealWipeX - 400 + offsetX, 0, 295, screenHeight);
      this.revealWipeX -= 30;
      // Returns true for the first eight frames with width 240, at edges 240 down to 30. The ninth
      // frame, at edge 0, returns false.
      if (this.revealWipeX < 0) {
         return false;
      }
      return true;
   }

   private boolean drawIntroWipe(Graphics g) {
      g.setColor(0);
      g.fillRect(this.introWipeX - 2 + offsetX, 0, 2, screenHeight);
      g.fillRect(this.introWipeX - 8 + offsetX, 0, 4, screenHeight);
      g.fillRect(this.introWipeX - 15 + offsetX, 0, 5, screenHeight);
      g.fillRect(this.introWipeX - 40 + offsetX, 0, 15, screenHeight);
      g.fillRect(this.introWipeX - 50 + offsetX, 0, 5, screenHeight);
      g.fillRect(this.introWipeX - 55 + offsetX, 0, 2, screenHeight);
      g.fillRect(this.introWipeX - 65 + offsetX, 0, 4, screenHeight);
      g.fillRect(this.introWipeX - 85 + offsetX, 0, 15, screenHeight);
      g.fillRect(this.introWipeX - 105 + offsetX, 0, 16, screenHeight);
      g.fillRect(this.introWipeX - 400 + offsetX, 0, 295, screenHeight);
      this.introWipeX += 30;
      // Returns true while the edge is at most screenWidth. With 240 that is the first eight
      // frames, and on the ninth the scene is drawn in the same frame.
      if (this.introWipeX > screenWidth) {
         return false;
      }
      return true;
   }

   /**
    * The bar is width × health / maxHealth pixels long, so maxHealth must be non-zero. For
    * example, width 30 and health 15 of 40 give 11 px.
    */
   private static void drawHealthBar(Graphics g, Actor actor, int x, int y, int width) {
      g.setColor(16777215);
      g.drawRect(x - 1, y - 1, width * actor.health / actor.maxHealth + 2, 5);
      g.setColor(11272963);
      g.drawLine(x, y, x + width * actor.health / actor.maxHealth, y);
      g.setColor(15335424);
      g.drawLine(x, y + 1, x + width * actor.health / actor.maxHealth, y + 1);
      g.setColor(11272963);
      g.drawLine(x, y + 2, x + width * actor.health / actor.maxHealth, y + 2);
      g.drawLine(x, y + 3, x + width * actor.health / actor.maxHealth, y + 3);
   }

   private void checkTileTrigger() {
      byte tile;
      // Tiles are 16 px, so a player at (100, 250) reads row 15, column 6. Tile values above 10
      // are used directly as event ids.
      if ((tile = this.tileMap.tiles[this.player.y / 16][this.player.x / 16]) > 10) {
         this.events.trigger(tile);
      }
   }

   public final void pointerPressed(int x, int y) {
      System.out.println(x + ":" + y);
      // In the touch layout, every hit box is tested and a later match overrides an earlier one. A
      // touch outside all boxes sends key 0.
      if (this.touchLayout) {
         super.pointerPressed(x, y);
         int key = 0;
         if (x > 35 && x < 125 && y > 290 && y < 340) {
            key = -6;
         }

         if (x > 515 && x < 605 && y > 290 && y < 340) {
            key = -7;
         }

         if (x > 520 && x < 600 && y > 170 && y < 230) {
            key = 42;
         }

         if (x > 520 && x < 600 && y > 60 && y < 120) {
            key = 53;
         }

         if (x > 55 && x < 105 && y > 71 && y < 115) {
            key = -1;
         }

         if (x > 55 && x < 105 && y > 115 && y < 209) {
            key = -2;
         }

         if (x > 11 && x < 55 && y > 115 && y < 165) {
            key = -3;
         }

         if (x > 105 && x < 149 && y > 115 && y < 165) {
            key = -4;
         }

         if (x > 430 && x < 500 && y > 180 && y < 230) {
            key = 48;
         }

         if (x > 10 && x < 80 && y > 10 && y < 60) {
            key = 49;
         }

         if (x > 85 && x < 155 && y > 10 && y < 60) {
            key = 51;
         }

         if (x > 430 && x < 500 && y > 60 && y < 110) {
            key = 55;
         }

         if (x > 430 && x < 500 && y > 120 && y < 170) {
            key = 57;
         }

         this.keyPressed(key);
         return;
      }

      // In the normal layout, the first matching box wins. Codes 48 to 57 and 42 are the Canvas
      // keypad codes KEY_NUM0 to KEY_NUM9 and KEY_STAR.
      int key = 0;
      if (x < 50 && x > 0 && y > 290 && y < 320) {
         key = -6;
      } else if (x < 240 && x > 185 && y > 290 && y < 320) {
         key = -7;
      } else if (x < 50 && x > 30 && y > 240 && y < 260) {
         key = -1;
      } else if (x < 50 && x > 30 && y > 260 && y < 280) {
         key = -2;
      } else if (x < 30 && x > 10 && y > 250 && y < 270) {
         key = -3;
      } else if (x < 70 && x > 50 && y > 250 && y < 270) {
         key = -4;
      } else if (x < 30 && x > 10 && y > 230 && y < 250) {
         key = 49;
      } else if (x < 70 && x > 50 && y > 230 && y < 250) {
         key = 51;
      } else if (x < 220 && x > 200 && y > 250 && y < 270) {
         key = 53;
      } else if (x < 120 && x > 95 && y > 290 && y < 315) {
         key = 57;
      } else if (x < 170 && x > 145 && y > 290 && y < 315) {
         key = 42;
      } else if (x < 145 && x > 120 && y > 290 && y < 315) {
         key = 48;
      } else if (x < 95 && x > 70 && y > 290 && y < 315) {
         key = 55;
      }

      this.keyPressed(key);
   }

   public final void pointerReleased(int x, int y) {
      if (this.touchLayout) {
         super.pointerReleased(x, y);
         int key = 0;
         if (x > 35 && x < 125 && y > 290 && y < 340) {
            key = -6;
         }

         if (x > 515 && x < 605 && y > 290 && y < 340) {
            key = -7;
         }

         if (x > 520 && x < 600 && y > 170 && y < 230) {
            key = 42;
         }

         if (x > 520 && x < 600 && y > 60 && y < 120) {
            key = 53;
         }

         // In the touch layout, releasing an arrow sends 50, 56, 52 or 54 (KEY_NUM2, 8, 4, 6), not
         // the negative codes that the press sent.
         if (x > 55 && x < 105 && y > 71 && y < 115) {
            key = 50;
         }

         if (x > 55 && x < 105 && y > 115 && y < 209) {
            key = 56;
         }

         if (x > 11 && x < 55 && y > 115 && y < 165) {
            key = 52;
         }

         if (x > 105 && x < 149 && y > 115 && y < 165) {
            key = 54;
         }

         if (x > 430 && x < 500 && y > 180 && y < 230) {
            key = 48;
         }

         if (x > 10 && x < 80 && y > 10 && y < 60) {
            key = 49;
         }

         if (x > 85 && x < 155 && y > 10 && y < 60) {
            key = 51;
         }

         if (x > 430 && x < 500 && y > 60 && y < 110) {
            key = 55;
         }

         if (x > 430 && x < 500 && y > 120 && y < 170) {
            key = 57;
         }

         this.keyReleased(key);
         return;
      }

      int key = 0;
      if (x < 50 && x > 0 && y > 290 && y < 320) {
         key = -6;
      } else if (x < 240 && x > 185 && y > 290 && y < 320) {
         key = -7;
      } else if (x < 50 && x > 30 && y > 240 && y < 260) {
         key = -1;
      } else if (x < 50 && x > 30 && y > 260 && y < 280) {
         key = -2;
      } else if (x < 30 && x > 10 && y > 250 && y < 270) {
         key = -3;
      } else if (x < 70 && x > 50 && y > 250 && y < 270) {
         key = -4;
      } else if (x < 30 && x > 10 && y > 230 && y < 250) {
         key = 49;
      } else if (x < 70 && x > 50 && y > 230 && y < 250) {
         key = 51;
      } else if (x < 220 && x > 200 && y > 250 && y < 270) {
         key = 53;
      } else if (x < 120 && x > 95 && y > 290 && y < 315) {
         key = 57;
      } else if (x < 170 && x > 145 && y > 290 && y < 315) {
         key = 42;
      } else if (x < 145 && x > 120 && y > 290 && y < 315) {
         key = 48;
      } else if (x < 95 && x > 70 && y > 290 && y < 315) {
         key = 55;
      }

      this.keyReleased(key);
   }

   public final void keyPressed(int key) {
      if (this.qwertyKeys) {
         // Map letter keys of a QWERTY keyboard onto the keypad codes.
         switch (key) {
         case 98:
            key = -2;
            break;
         case 102:
            key = -3;
            break;
         case 103:
            key = -5;
            break;
         case 104:
            key = -4;
            break;
         case 106:
            key = 35;
            break;
         case 109:
            key = 48;
            break;
         case 110:
            key = 57;
            break;
         case 114:
            key = 49;
            break;
         case 116:
            key = -1;
            break;
         case 117:
            key = 42;
            break;
         case 118:
            key = 55;
            break;
         case 121:
            key = 51;
            break;
         default:
            break;
         }
      }

      // In the touch layout, code -84 is treated as 53.
      if (this.touchLayout) {
         switch (key) {
         case -84:
            key = 53;
            break;
         default:
            break;
         }
      }

      this.lastKey = key;
      // Resuming reloads the track that belongs to the current state. Music plays again only if it
      // is enabled and the state is neither the sound prompt nor loading.
      if (this.paused && (key == 53 || key == -5)) {
         this.paused = false;
         if (this.gameState == 9) {
            this.sound.load("/mid/9.mid", 1);
         } else if (this.gameState != 1 && this.gameState != 3) {
            this.sound.load("/mid/1.mid", -1);
         } else {
            this.sound.load("/mid/0.mid", -1);
         }

         if (musicEnabled && this.gameState != 0 && this.gameState != 2) {
            this.sound.play();
         }

         return;
      }

      switch (this.gameState) {
      case 0:
         // -6 turns music on and -7 leaves it off. Both go to the logo and free the prompt images.
         if (key == -6) {
            this.setState((byte) 9);
            musicEnabled = true;
            this.sound.play();
            this.soundAskImage = null;
            this.splashImage = null;
            return;
         }

         if (key == -7) {
            this.setState((byte) 9);
            this.soundAskImage = null;
            this.splashImage = null;
            return;
         }
         break;
      case 1:
         this.mainMenu.handleKey(key);
         return;
      case 3:
         // -7 skips to the next story page. It sets the same text that paint would set when the
         // page scrolls out.
         if (key == -7) {
            if (this.storyPage == 0) {
               this.storyText.setText("\u4e00\u4e2a\u88ab\u9057\u5fd8\u7684\u6c34\u6676\u9675\u5893\uff0c/               \u662f\u8c01\u4e0b\u4e86\u4e0d\u706d\u7684\u8bc5\u5492\u3002/\u662f\u60c5\uff0c\u8fd8\u662f\u4ec7\u3002\u662f\u6028\uff0c\u8fd8\u662f\u6068\u3002/              \u5c06\u5b83\u63a8\u5411\u7edd\u671b\u7684\u8def\u53e3\u3002", screenWidth - 20, 0);
               this.storyText.setColors(17151, 17151);
            } else if (this.storyPage == 1) {
               this.storyText.setText("\u4e00\u5f20\u795e\u79d8\u7684\u7f8a\u76ae\u5377\u8f74\uff0c/              \u5374\u8bb0\u8f7d\u7740\u600e\u6837\u7684\u6545\u4e8b\u4f20\u5947\u3002", screenWidth - 20, 0);
               this.storyText.setColors(17151, 17151);
            }

            this.scroll = 1;
            ++this.storyPage;
            return;
         }
         break;
      case 4:
         // During play, keys reach the player only when neither the input lock nor a scripted
         // event is active.
         if (this.inputLocked) {
            return;
         }

         if (this.events.running) {
            return;
         }

         this.player.onKeyPressed(key);
         return;
      case 5:
         if (this.gameMenu.resultCode == 0) {
            this.gameMenu.handleKey(key);
            return;
         }
         break;
      case 7:
         if (key == -7) {
            this.mainMenu = new MenuScreen(null, this.midlet, (byte) 1);
            this.lightImage = GameUtils.loadImage("/light.png");
            this.lightSprites = new LightSprite[40];
            this.setState((byte) 1);
            this.sound.stop();
            this.releaseGame();
            this.sound.load("/mid/0.mid", -1);
            if (musicEnabled) {
               this.sound.play();
            }
         }
         break;
      case 10:
         if (key == -6) {
            // Level 0 never saves. Any earlier record is deleted before the new one is written.
            if (this.level != 0) {
               if (!this.store.isEmpty()) {
                  this.store.delete();
               }

               this.player.health = this.player.maxHealth;
               // Argument order must match the loadInts indices read in loadStep step 1. The
               // player is healed first, so a save always stores full hp.
               this.store.saveIntRecord(this.level, this.player.level, this.player.health, this.player.maxHealth, this.player.basePower, this.player.defense, this.player.critChance, this.player.exp, this.player.nextExp, this.player.shotsLeft, this.player.healCharges, 0, 0);
               this.store.saveBooleans(this.events.triggered);
               this.store.saveIntArrays(this.player.ballCounters, this.player.blockedTypes, this.player.damageTable);
            }

            // gameState is set directly, not through setState, so tick and the wipes keep their
            // values when play resumes.
            this.gameState = 4;
            return;
         }

         if (key == -7) {
            this.gameState = 4;
            return;
         }
         break;
      case 14:
         if (key != 53 && key != -5 || this.miniGamePhase != 1) {
            break;
         }

         // Frames 0 to 13 map to rows 3 + frame/2, and frames 14 and up count back down from 8.
         // Frames 6, 7, 18 and 19 give row 6, the straight throw that counts as a success.
         if (this.miniGameFrame < 14) {
            this.throwAnim = 3 + this.miniGameFrame / 2;
         } else {
            this.throwAnim = 8 - (this.miniGameFrame - 14) / 2;
         }

         this.miniGamePhase = 2;
         return;
      case 15:
         return;
      case 16:
         return;
      default:
         break;
      }
   }

   public final void keyReleased(int key) {
      // Any release clears lastKey, so lastKey holds a code only while a key is down.
      this.lastKey = 0;
      switch (this.gameState) {
      case 0:
         return;
      case 1:
         return;
      case 3:
         return;
      case 4:
         if (this.inputLocked) {
            return;
         }

         // Releases during an event clear holdCounter instead of reaching the player.
         if (this.events.running) {
            this.holdCounter = 0;
            return;
         }

         this.player.onKeyReleased(key);
         break;
      default:
         break;
      }
   }

   public final void setState(byte state) {
      // The wipes restart on every state change except when leaving the in-game menu, so closing
      // the menu does not replay them.
      if (this.gameState != 5) {
         this.revealWipeX = screenWidth;
         this.introWipeX = 0;
      }

      this.gameState = state;
      this.tick = 0;
   }

   /**
    * Canvas calls this when the screen is hidden. The music stops, and the game stays paused until
    * key 53 or -5 is pressed.
    */
   public final void hideNotify() {
      if (musicEnabled) {
         this.sound.stop();
      }

      this.paused = true;
   }

   /**
    * Drops all level data so the next new game starts from level 0 with a fresh player, map and
    * events. levelStarted false makes the next load keep that level.
    */
   public final void releaseGame() {
      this.level = 0;
      this.levelStarted = false;

      for (int i = 0; i < this.animations.length; ++i) {
         this.animations[i] = null;
      }

      this.animations = null;
      this.mapEdges = null;
      this.player = null;
      this.actors = null;
      if (this.tileMap != null) {
         this.tileMap.releaseTiles();
         this.tileMap = null;
      }

      this.followTarget = null;
      this.events = null;
      this.gameMenu.clearCanvas();
      this.gameMenu = null;
   }

   public final void run() {
      while (!stopped) {
         // Clearing running skips one pass and sets it back to true, so exactly one tick is lost.
         if (running) {
            long startTime = System.currentTimeMillis();
            ++this.tick;
            if (this.tick > 1000) {
               this.tick = 0;
            }

            if (!this.paused) {
               this.update();
            }

            // The time measured covers only update. The repaint afterwards adds to the 80 ms wait,
            // so a tick lasts the longer of update and 80 ms, plus the paint time.
            long elapsed = System.currentTimeMillis() - startTime;

            try {
               if (elapsed < this.frameDelay) {
                  Thread.sleep(this.frameDelay - elapsed);
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            // serviceRepaints blocks until paint has finished, so update and paint never overlap
            // across ticks.
            this.repaint(0 + offsetX, 0, screenWidth, screenHeight);
            this.serviceRepaints();
            continue;
         }

         running = true;
      }
   }

   /**
    * Places the camera at once, clamped to the map. The target ends up centred horizontally and 48
    * px above the bottom edge. For example, y 600 gives cameraY 328.
    */
   public final void centerCamera(Actor target) {
      if (target.x <= centerX) {
         cameraX = 0;
      } else if (target.x > this.tileMap.width - centerX) {
         cameraX = this.tileMap.width - screenWidth;
      } else {
         cameraX = target.x - centerX;
      }

      if (target.y <= 0) {
         cameraY = 0;
         return;
      }

      if (target.y > this.tileMap.height - 48) {
         cameraY = this.tileMap.height - screenHeight;
         return;
      }

      cameraY = target.y - (screenHeight - 48);
   }

   private void followCamera(Actor target) {
      if (this.cameraLocked) {
         if (cameraX > this.cameraMaxX) {
            cameraX = this.cameraMaxX;
         } else if (cameraX < this.cameraMinX) {
            cameraX = this.cameraMinX;
         }

         if (cameraY > this.cameraMaxY) {
            cameraY = this.cameraMaxY;
         } else if (cameraY < this.cameraMinY) {
            cameraY = this.cameraMinY;
         }
      } else {
         // Moves 15 px toward the follow point when the distance is 15 px or more, and otherwise
         // snaps to it. For example, with camera 0 and target 300, the aim is 228, so this tick
         // the camera moves to 15.
         if (cameraX + centerX - this.followOffsetX - target.x >= cameraStepX) {
            cameraX -= cameraStepX;
         } else if (cameraX + centerX - this.followOffsetX - target.x < -cameraStepX) {
            cameraX += cameraStepX;
         } else {
            cameraX = target.x - (centerX - this.followOffsetX);
         }

         if (cameraX > this.tileMap.width - screenWidth) {
            cameraX = this.tileMap.width - screenWidth;
         } else if (cameraX < 0) {
            cameraX = 0;
         }

         if (cameraY + screenHeight - this.followOffsetY - target.y >= cameraStepY) {
            cameraY -= cameraStepY;
         } else if (cameraY + screenHeight - this.followOffsetY - target.y < -cameraStepY) {
            cameraY += cameraStepY;
         } else {
            cameraY = target.y - (screenHeight - this.followOffsetY);
         }

         if (cameraY > this.tileMap.height - screenHeight) {
            cameraY = this.tileMap.height - screenHeight;
         } else if (cameraY < 0) {
            cameraY = 0;
         }
      }

      // If the target's screen x still falls outside 0 to screenWidth, the camera jumps back to
      // the world origin.
      if (target.x - cameraX > screenWidth || target.x - cameraX < 0) {
         cameraX = 0;
         cameraY = 0;
      }
   }

   /**
    * Fills the next ring slot and leaves its position at 0, so drawDamageNumbers places it near
    * the actor on the first draw. The index wraps at length - 1, so slots 0 to 18 are written.
    */
   public static void spawnDamageNumber(int source, int actorIndex, int value, int style) {
      Random random = new Random();
      damageNumbers[damageIndex][0] = source;
      damageNumbers[damageIndex][1] = actorIndex;
      damageNumbers[damageIndex][2] = value;
      damageNumbers[damageIndex][3] = style;
      damageNumbers[damageIndex][4] = 0;
      damageNumbers[damageIndex][5] = 0;
      damageNumbers[damageIndex][7] = 1;
      // nextInt() % 5 can be negative, so the drift comes out between -1 and 7 px per frame.
      damageNumbers[damageIndex][8] = random.nextInt() % 5 + 3;
      ++damageIndex;
      if (damageIndex >= damageNumbers.length - 1) {
         damageIndex = 0;
      }

      // Enemy damage adds a second number, with the value shifted by -4 to 4.
      if (source == 1) {
         damageNumbers[damageIndex][0] = source;
         damageNumbers[damageIndex][1] = actorIndex;
         damageNumbers[damageIndex][2] = value + random.nextInt() % 5;
         damageNumbers[damageIndex][3] = style;
         damageNumbers[damageIndex][4] = 0;
         damageNumbers[damageIndex][5] = 0;
         damageNumbers[damageIndex][7] = 1;
         damageNumbers[damageIndex][8] = random.nextInt() % 5 + 3;
         ++damageIndex;
         if (damageIndex >= damageNumbers.length - 1) {
            damageIndex = 0;
         }
      }
   }

   private void drawDamageNumbers(Graphics g) {
      int px = 0;
      int py = 0;

      for (int i = 0; i < damageNumbers.length; ++i) {
         if (damageNumbers[i][0] == 1) {
            // On first draw, the number is placed 80 px above the enemy's feet with a random
            // offset of -8 to 10 px. For source 1, the actor index must still point at an Enemy.
            if (damageNumbers[i][4] == 0) {
               Random random = new Random();
               damageNumbers[i][4] = random.nextInt() % 10 + 1;
               damageNumbers[i][5] = random.nextInt() % 10 + 1;
               damageNumbers[i][4] = ((Enemy) this.actors.elementAt(damageNumbers[i][1])).x - cameraX + this.shakeOffsetX + damageNumbers[i][4] + offsetX;
               damageNumbers[i][5] = ((Enemy) this.actors.elementAt(damageNumbers[i][1])).y - cameraY + this.shakeOffsetY - 80 + damageNumbers[i][5];
            }

            int x = damageNumbers[i][4];
            int y = damageNumbers[i][5];
            g.setColor(16711680);
            // Style 2 uses strips 1 and 3 and other styles use 0 and 2. The alternate strip shows
            // on the third frame only, as a flash.
            if (damageNumbers[i][3] == 2) {
               if (damageNumbers[i][6] == 2) {
                  this.drawNumber(g, numberImages[3], x, y, damageNumbers[i][2], numberImages[3].getWidth() / 10, numberImages[3].getHeight());
               } else {
                  this.drawNumber(g, numberImages[1], x, y, damageNumbers[i][2], numberImages[1].getWidth() / 10, numberImages[1].getHeight());
               }
            } else if (damageNumbers[i][6] == 2) {
               this.drawNumber(g, numberImages[2], x, y, damageNumbers[i][2], numberImages[2].getWidth() / 10, numberImages[2].getHeight());
            } else {
               this.drawNumber(g, numberImages[0], x, y, damageNumbers[i][2], numberImages[0].getWidth() / 10, numberImages[0].getHeight());
            }

            // Each frame the number moves left by its drift and up by 8 px. After 7 drawn frames
            // the slot is freed.
            damageNumbers[i][4] -= damageNumbers[i][8];
            damageNumbers[i][5] -= 8;
            if (++damageNumbers[i][6] > 6) {
               damageNumbers[i][0] = 0;
               damageNumbers[i][6] = 0;
            }
         } else if (damageNumbers[i][0] == 2) {
            if (damageNumbers[i][4] == 0) {
               Random random = new Random();
               damageNumbers[i][4] = random.nextInt() % 10 + 1;
               damageNumbers[i][5] = random.nextInt() % 10 + 1;
               damageNumbers[i][4] = this.player.x - cameraX + damageNumbers[i][4];
               damageNumbers[i][5] = this.player.y - cameraY - 80 + damageNumbers[i][5];
            }

            int x = damageNumbers[i][4];
            int y = damageNumbers[i][5];
            g.setColor(16711680);
            if (damageNumbers[i][3] == 2) {
               if (damageNumbers[i][6] == 2) {
                  this.drawNumber(g, numberImages[3], x, y, damageNumbers[i][2], numberImages[3].getWidth() / 10, numberImages[3].getHeight());
               } else {
                  this.drawNumber(g, numberImages[1], x, y, damageNumbers[i][2], numberImages[1].getWidth() / 10, numberImages[1].getHeight());
               }
            } else if (damageNumbers[i][6] == 2) {
               this.drawNumber(g, numberImages[2], x, y, damageNumbers[i][2], numberImages[2].getWidth() / 10, numberImages[2].getHeight());
            } else {
               this.drawNumber(g, numberImages[0], x, y, damageNumbers[i][2], numberImages[0].getWidth() / 10, numberImages[0].getHeight());
            }

            damageNumbers[i][4] -= damageNumbers[i][8];
            damageNumbers[i][5] -= 8;
            if (++damageNumbers[i][6] > 6) {
               damageNumbers[i][0] = 0;
               damageNumbers[i][6] = 0;
            }
         }
      }
   }

   private void drawSaveDialog(Graphics g) {
      g.drawImage(this.uiImages[5], centerX, centerY, 3);
      // Shows the left half of ui8 at centerX - 65 and its right half at centerX + 45. The right
      // half is reached by shifting the image left by half its width under the clip.
      g.setClip(centerX - 65, centerY + 6, this.uiImages[8].getWidth() / 2, this.uiImages[8].getHeight());
      g.drawImage(this.uiImages[8], centerX - 65, centerY + 6, 20);
      g.setClip(centerX + 45, centerY + 6, this.uiImages[8].getWidth() / 2, this.uiImages[8].getHeight());
      g.drawImage(this.uiImages[8], centerX + 45 - this.uiImages[8].getWidth() / 2, centerY + 6, 20);
   }

   /**
    * Draw order sets the layering: tiles, actors with health bars, drops, player, damage numbers,
    * map edges, HUD, letterbox, badges, dialog and then the fade.
    */
   private void drawScene(Graphics g) {
      g.setColor(0);
      g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
      this.tileMap.draw(g);

      for (int i = 0; i < this.actors.size(); ++i) {
         Actor actor;
         (actor = (Actor) this.actors.elementAt(i)).draw(g);
         // Only enemies of sprite 5, 6 or 19 that are still alive get a 30 px health bar, drawn 80
         // px above their feet.
         if ((actor.spriteId == 5 || actor.spriteId == 6 || actor.spriteId == 19) && actor.health > 0) {
            drawHealthBar(g, actor, actor.x - cameraX + this.shakeOffsetX - 15, actor.y - cameraY + this.shakeOffsetY - 80, 30);
         }
      }

      // Item drops blink: skipped every fifth tick.
      for (int i = 0; i < this.drops.size(); ++i) {
         int[] drop = (int[]) this.drops.elementAt(i);
         int itemWidth = this.stuffImage.getWidth() / 10;
         if (drop[3] % 5 != 0) {
            // The clip shows one cell of the ten-cell stuff strip, and shifting the image left by
            // item id × cell width puts that item's cell under the clip.
            g.setClip(drop[1] - itemWidth / 2 - cameraX + this.shakeOffsetX, drop[2] - this.stuffImage.getHeight() - cameraY + this.shakeOffsetY, itemWidth, this.stuffImage.getHeight());
            g.drawImage(this.stuffImage, drop[1] - itemWidth / 2 - cameraX + this.shakeOffsetX - drop[0] * itemWidth, drop[2] - this.stuffImage.getHeight() - cameraY + this.shakeOffsetY, 20);
         }
      }

      // While fading, the player is hidden unless in animation 15.
      if (!this.fadingOut || this.player.animId == 15) {
         this.player.draw(g);
      }

      this.drawDamageNumbers(g);
      this.drawMapEdges(g);
      this.drawHud(g);
      g.setColor(16711680);
      if (this.showLetterbox) {
         this.drawLetterbox(g);
      }

      if (this.showBadges) {
         // Each badge cell is 48×17 in ui7. The right badge shows row 1 or row 2 of the image for
         // badgeState 1 or 2.
         g.setClip(centerX - this.uiImages[7].getWidth(), centerY - 80, 48, 17);
         g.drawImage(this.uiImages[7], centerX - this.uiImages[7].getWidth(), centerY - 80, 20);
         if (this.badgeState == 1) {
            g.setClip(centerX, centerY - 80, 48, 17);
            g.drawImage(this.uiImages[7], centerX, centerY - 80 - 17, 20);
         } else if (this.badgeState == 2) {
            g.setClip(centerX, centerY - 80, 48, 17);
            g.drawImage(this.uiImages[7], centerX, centerY - 80 - 34, 20);
         }
      }

      if (this.talking) {
         this.drawDialog(g);
      }

      if (this.fadingOut) {
         g.setClip(0 + offsetX, 0, screenWidth, screenHeight);
         // With an ending style set, a negative endTicks delays the fade by one frame per draw
         // until it reaches 0.
         if (this.endStyle != -1 && this.endTicks < 0) {
            ++this.endTicks;
            return;
         }

         // A living player leaves through the exit wipe, and a dead one through the death fade.
         if (this.player.health > 0) {
            this.drawFadeOut(g);
            return;
         }

         this.drawDeathFade(g);
      }
   }

   private void drawMapEdges(Graphics g) {
      // The top edge strip sits at world y 48 and the bottom one is bottom-anchored 32 px above
      // the map's end. Each is drawn only while the camera is near it.
      if (cameraY < this.mapEdges[0].getWidth() + 48) {
         drawTiledRow(g, this.mapEdges[0], 48 - cameraY, 1, 20);
      }

      if (cameraY + screenHeight > this.tileMap.height - 32 - this.mapEdges[1].getWidth()) {
         drawTiledRow(g, this.mapEdges[1], this.tileMap.height - cameraY - 32, 1, 36);
      }
   }

   private static void drawTiledRow(Graphics g, Image image, int y, int parallax, int anchor) {
      // The first tile starts between -width and 0. For example, cameraX 250 and width 100 give
      // -50, and tiles are drawn at -50, 50 and 150 until x reaches the screen width.
      int startX = -(cameraX / parallax % image.getWidth());

      for (int i = 0; startX + i * image.getWidth() < screenWidth; ++i) {
         g.drawImage(image, startX + i * image.getWidth(), y, anchor);
      }
   }

   private void drawHud(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, 48);
      g.drawImage(this.uiImages[0], 5, 5 + this.hudTopOffset, 20);
      // ui1 holds two icons stacked. The clips show its top half at y 5 and its bottom half at y
      // 29, and the counts beside them are healCharges and shotsLeft.
      g.setClip(screenWidth - 48 - this.uiImages[1].getWidth(), 5 + this.hudTopOffset, this.uiImages[1].getWidth(), this.uiImages[1].getHeight() / 2);
      g.drawImage(this.uiImages[1], screenWidth - 48 - this.uiImages[1].getWidth(), 5 + this.hudTopOffset, 20);
      g.setClip(screenWidth - 48 - this.uiImages[1].getWidth(), 29 + this.hudTopOffset, this.uiImages[1].getWidth(), this.uiImages[1].getHeight() / 2);
      g.drawImage(this.uiImages[1], screenWidth - 48 - this.uiImages[1].getWidth(), 29 - this.uiImages[1].getHeight() / 2 + this.hudTopOffset, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(14464342);
      g.drawString("x" + this.player.healCharges, screenWidth - 48 + 2, 22 + this.hudTopOffset, 36);
      g.drawString("x" + this.player.shotsLeft, screenWidth - 48 + 2, 46 + this.hudTopOffset, 36);
      // A level-up shows animation row 6 from slot 9 for frames 0 to 3, then the UP image up to
      // frame 9, and is cleared at frame 10.
      if (this.player.levelUp) {
         if (this.player.levelUpFrame < 4) {
            this.animations[9].draw(centerX - 20, 30, 6, this.player.levelUpFrame, 0, g);
         } else {
            if (this.player.levelUpFrame >= 10) {
               this.player.levelUp = false;
               this.player.levelUpFrame = 0;
               return;
            }

            g.drawImage(this.levelUpImage, centerX - 20, 10, 17);
         }

         ++this.player.levelUpFrame;
      }

      g.setColor(11272963);
      // The health bar is 69 × health / maxHealth pixels long, drawn as five 1 px lines in dark
      // red, red, light red (0xFF6060), red and dark red. For example, 50 of 100 gives 34 px.
      g.drawLine(45, 36 + this.hudTopOffset, 45 + 69 * this.player.health / this.player.maxHealth, 36 + this.hudTopOffset);
      g.setColor(15335424);
      g.drawLine(45, 37 + this.hudTopOffset, 45 + 69 * this.player.health / this.player.maxHealth, 37 + this.hudTopOffset);
      g.setColor(16736352);
      g.drawLine(45, 38 + this.hudTopOffset, 45 + 69 * this.player.health / this.player.maxHealth, 38 + this.hudTopOffset);
      g.setColor(15335424);
      g.drawLine(45, 39 + this.hudTopOffset, 45 + 69 * this.player.health / this.player.maxHealth, 39 + this.hudTopOffset);
      g.setColor(11272963);
      g.drawLine(45, 40 + this.hudTopOffset, 45 + 69 * this.player.health / this.player.maxHealth, 40 + this.hudTopOffset);
      g.setColor(0);
      g.fillRect(0, screenHeight - 32 + this.hudBottomOffset, screenWidth, 32);
      g.drawImage(this.uiImages[3], centerX, screenHeight - 5 + this.hudBottomOffset, 33);
      // The same ui2 image fills both bottom corners: anchor 36 (BOTTOM | LEFT) shows its left
      // part and anchor 40 (BOTTOM | RIGHT) its right part.
      g.setClip(2, screenHeight - 29 + this.hudBottomOffset, 27, 27);
      g.drawImage(this.uiImages[2], 2, screenHeight - 2 + this.hudBottomOffset, 36);
      g.setClip(screenWidth - 29, screenHeight - 29 + this.hudBottomOffset, 27, 27);
      g.drawImage(this.uiImages[2], screenWidth - 2, screenHeight - 2 + this.hudBottomOffset, 40);
      // The two gauges are clipped to height × fireCooldown / 50 and height × specialCooldown /
      // 30. For example, fireCooldown 25 shows the top half of the left gauge.
      g.setClip(centerX - 23, screenHeight - 19 + this.hudBottomOffset, this.uiImages[4].getWidth() / 2, this.uiImages[4].getHeight() * this.player.fireCooldown / 50);
      g.drawImage(this.uiImages[4], centerX - 23, screenHeight - 19 + this.hudBottomOffset, 20);
      g.setClip(centerX + 2, screenHeight - 19 + this.hudBottomOffset, this.uiImages[4].getWidth() / 2, this.uiImages[4].getHeight() * this.player.specialCooldown / 30);
      g.drawImage(this.uiImages[4], centerX + 2 - this.uiImages[4].getWidth() / 2, screenHeight - 19 + this.hudBottomOffset, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
      // Clips to the destination rectangle and shifts the image so that source point (srcX, srcY)
      // lands at (x, y). Then the clip goes back to the full game area.
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, anchor);
      g.setClip(0 + offsetX, 0, screenWidth, screenHeight);
   }

   // Draws the digits of value right to left from a strip of ten digit images.
   public final void drawNumber(Graphics g, Image digits, int x, int y, int value, int digitWidth, int digitHeight) {
      // Value 305 draws 5 at x, 0 at x - w and 3 at x - 2w. The do-while draws a single 0 for a
      // value of 0.
      do {
         byte digit = (byte) (value % 10);
         drawClipped(g, digits, x + offsetX, y, digitWidth * digit, 0, digitWidth, digitHeight, 20);
         x -= digitWidth;
      } while ((value /= 10) != 0);
   }

   /**
    * count is the number of shaken ticks, and a negative count shakes until the next call.
    */
   public final void startShake(int dx, int dy, int count) {
      this.shaking = true;
      this.shakeX = dx;
      this.shakeY = dy;
      this.shakeCount = count;
   }

   private void updateShake() {
      // With amplitude 4 and count 3, the offsets are -4, 4 and -4. The fourth call finds a count
      // of 0 and clears the shake.
      if (this.shakeCount != 0) {
         this.shakeX *= -1;
         this.shakeY *= -1;
         this.shakeOffsetX = this.shakeX;
         this.shakeOffsetY = this.shakeY;
         if (this.shakeCount > 0) {
            --this.shakeCount;
            return;
         }
      } else if (this.shakeCount == 0) {
         this.shaking = false;
         this.shakeX = 0;
         this.shakeY = 0;
         this.shakeOffsetX = 0;
         this.shakeOffsetY = 0;
      }
   }

   private void updateTimer() {
      // Counts down once every 12 ticks. Since setState resets tick to 0, the first second after a
      // state change is a full 12 ticks.
      if (this.tick % 12 == 0) {
         --this.timer;
      }

      if (this.timer <= 0) {
         // When time runs out, the spotlight stretch ends with the exit fade. In the mini-game it
         // counts as a failure and returns to play with event 20.
         if (this.spotlight) {
            this.spotlight = false;
            this.fadingOut = true;
            return;
         }

         this.miniGamePhase = 0;
         this.setState((byte) 4);
         this.events.trigger(20);
         this.miniGamePose = 0;
         this.throwAnim = 1;
         this.throwX = centerX;
         this.throwY = centerY;
         this.miniGameFrame = 0;
         this.sceneTicks = 0;
         this.miniGamePhase = 0;
      }
   }

   public final void showRandomHint() {
      ResourceLoader loader;
      (loader = new ResourceLoader()).open("/CHSH");
      this.hints = new String[3];

      for (int i = 0; i < this.hints.length; ++i) {
         this.hints[i] = loader.readString(i);
      }

      loader.close();
      Random random = new Random();
      this.hintText = new TextLayout(this.font);
      this.hintText.setText(this.hints[Math.abs(random.nextInt() % 3)], screenWidth - 40, 0);
      this.hintText.setColors(16777215, 16777215);
      // The loading screen draws the hero from slot 0, so it is loaded here if missing.
      if (this.animations[0] == null) {
         ResourceLoader heroLoader;
         (heroLoader = new ResourceLoader()).open("/hero");
         this.animations[0] = new Animation(heroLoader, 0);
         heroLoader.close();
      }

      // Starts loading. update then runs loadStep as loadProgress rises.
      this.setState((byte) 2);
   }

   private void drawLightSprites(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      if (this.lightSprites != null) {
         for (int i = 0; i < this.lightSprites.length; ++i) {
            if (this.lightSprites[i] != null && this.lightSprites[i].state == 1) {
               this.lightSprites[i].draw(g);
            }
         }

         return;
      }
   }

   private void updateFallingLights() {
      // Within each 60-tick cycle, a light spawns at tick 0 from the middle group, 20 from the
      // left and 40 from the right, but only if the next ring slot is free. Lights whose state has
      // reached 0 are freed.
      if (this.spawnTick % 60 == 0 && this.lightSprites[this.spawnIndex] == null) {
         this.lightSprites[this.spawnIndex] = new LightSprite(1, GameUtils.nextRandomInt(2), this.lightXMiddle[GameUtils.nextRandomInt(this.lightXMiddle.length)], 0, -2, 300, this.lightImage);
         ++this.spawnIndex;
         if (this.spawnIndex >= this.lightSprites.length) {
            this.spawnIndex = 0;
         }
      }

      if (this.spawnTick % 60 == 20 && this.lightSprites[this.spawnIndex] == null) {
         this.lightSprites[this.spawnIndex] = new LightSprite(1, GameUtils.nextRandomInt(2), this.lightXLeft[GameUtils.nextRandomInt(this.lightXLeft.length)], 0, -2, 300, this.lightImage);
         ++this.spawnIndex;
         if (this.spawnIndex >= this.lightSprites.length) {
            this.spawnIndex = 0;
         }
      }

      if (this.spawnTick % 60 == 40 && this.lightSprites[this.spawnIndex] == null) {
         this.lightSprites[this.spawnIndex] = new LightSprite(1, GameUtils.nextRandomInt(2), this.lightXRight[GameUtils.nextRandomInt(this.lightXRight.length)], 0, -2, 300, this.lightImage);
         ++this.spawnIndex;
         if (this.spawnIndex >= this.lightSprites.length) {
            this.spawnIndex = 0;
         }
      }

      for (int i = 0; i < this.lightSprites.length; ++i) {
         if (this.lightSprites[i] != null) {
            if (this.lightSprites[i].state == 1) {
               this.lightSprites[i].update();
            } else if (this.lightSprites[i].state == 0) {
               this.lightSprites[i] = null;
            }
         }
      }

      ++this.spawnTick;
   }

   private void updateRisingLights() {
      if (this.spawnTick % 60 == 0 && this.lightSprites[this.spawnIndex] == null) {
         // Same cycle as updateFallingLights, but the lights start 50 px above the bottom with
         // different motion arguments.
         this.lightSprites[this.spawnIndex] = new LightSprite(1, GameUtils.nextRandomInt(2), this.lightXMiddle[GameUtils.nextRandomInt(this.lightXMiddle.length)], screenHeight - 50, 2, 20, this.lightImage);
         ++this.spawnIndex;
         if (this.spawnIndex >= this.lightSprites.length) {
            this.spawnIndex = 0;
         }
      }

      if (this.spawnTick % 60 == 20 && this.lightSprites[this.spawnIndex] == null) {
         this.lightSprites[this.spawnIndex] = new LightSprite(1, GameUtils.nextRandomInt(2), this.lightXLeft[GameUtils.nextRandomInt(this.lightXLeft.length)], screenHeight - 50, 2, 20, this.lightImage);
         ++this.spawnIndex;
         if (this.spawnIndex >= this.lightSprites.length) {
            this.spawnIndex = 0;
         }
      }

      if (this.spawnTick % 60 == 40 && this.lightSprites[this.spawnIndex] == null) {
         this.lightSprites[this.spawnIndex] = new LightSprite(1, GameUtils.nextRandomInt(2), this.lightXRight[GameUtils.nextRandomInt(this.lightXRight.length)], screenHeight - 50, 2, 20, this.lightImage);
         ++this.spawnIndex;
         if (this.spawnIndex >= this.lightSprites.length) {
            this.spawnIndex = 0;
         }
      }

      for (int i = 0; i < this.lightSprites.length; ++i) {
         if (this.lightSprites[i] != null) {
            if (this.lightSprites[i].state == 1) {
               this.lightSprites[i].update();
            } else if (this.lightSprites[i].state == 0) {
               this.lightSprites[i] = null;
            }
         }
      }

      ++this.spawnTick;
   }

   private void updateHudSlide() {
      // The HUD moves 2 px per tick, so hiding from 0 to -50 or showing from -50 to 0 takes 25
      // ticks. The bottom offset moves the opposite way.
      if (this.hudShown) {
         if (this.hudTopOffset < 0) {
            this.hudTopOffset += 2;
            this.hudBottomOffset -= 2;
            return;
         }
      } else if (this.hudTopOffset > -50) {
         this.hudTopOffset -= 2;
         this.hudBottomOffset += 2;
      }
   }

   private void drawIntroLogo(Graphics g) {
      g.setColor(0);
      g.fillRect(0 + offsetX, 0, screenWidth, screenHeight);
      g.clipRect(0 + offsetX, 0, screenWidth + 1, screenHeight + 1);
      g.drawImage(this.logoImages[0], (screenWidth >> 1) + offsetX, screenHeight >> 1, 3);
      int left = 6;
      int middle = 1;
      int right = 2;
      // The three slots act like reels. From tick 10 the left one cycles through images 3 to 5,
      // and the middle and right follow one step ahead. At tick 20 they show 5, 3 and 4. They stop
      // on 6 (middle, after 32), 7 (left, after 40) and 8 (right, after 45).
      if (this.logoTicks > 10) {
         left = this.logoTicks % 3 + 3;
      }

      if (this.logoTicks > 13) {
         if (left == 5) {
            middle = 3;
         } else {
            middle = left + 1;
         }
      }

      if (this.logoTicks > 15) {
         if (middle == 5) {
            right = 3;
         } else {
            right = middle + 1;
         }
      }

      if (this.logoTicks > 32) {
         middle = 6;
      }

      if (this.logoTicks > 40) {
         left = 7;
      }

      if (this.logoTicks > 45) {
         right = 8;
      }

      g.drawImage(this.logoImages[left], (screenWidth >> 1) - 53 + offsetX, (screenHeight >> 1) + 0, 3);
      g.drawImage(this.logoImages[middle], (screenWidth >> 1) - 1 + offsetX, (screenHeight >> 1) + 0, 3);
      g.drawImage(this.logoImages[right], (screenWidth >> 1) + 51 + offsetX, (screenHeight >> 1) + 0, 3);
   }
}
