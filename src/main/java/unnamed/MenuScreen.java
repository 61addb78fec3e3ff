/*
 * Runs the menu side of the game as a numbered state machine: update advances logic each frame and
 * render draws the result. The states are splash (0), logo bounce (1), colour fade (2),
 * growing-disc intro (3), title flashes (4), menu bar slide-in (5), main menu (6), game hand-off
 * (7), help and credits pages (8, 9), high-score table (10) and name entry (11). enterState
 * prepares a state and leaveState releases what the old one held. update switches directly for the
 * changes it decides itself. Menu actions instead write the static nextState, which render carries
 * out after drawing the discs and a LevelScreen intro frame. Sound option, saved game and high
 * scores are read and written as byte tables through GameClock.
 */
package unnamed;

import app.App;
import javax.mobile.ui.Bitmap;
import javax.mobile.ui.Graphics;
import javax.storage.RecordStore;

/**
 * Menu/Game state coordinator.  Owns the full screen state machine (menu → play → help/credits →
 * high scores) and executes all menu interactions.
 */
public final class MenuScreen extends BaseScreen {

    /**
     * The gameplay screen. It is non-null while a game is running or paused behind the menu, and
     * that decides whether Continue is offered and how states 7 and 10 behave.
     */
    private LevelScreen view;
    /**
     * Static, so it survives this screen being recreated. -1 means no state yet, which initialize
     * uses to decide whether to enter the splash.
     */
    private static byte state = -1;
    /**
     * Requested state. When it differs from state, the next render performs the transition;
     * enterState sets both to the same value.
     */
    public static byte nextState = -1;
    private StringBuffer letterBand = new StringBuffer();
    /**
     * Fade colour components in 13-bit fixed point. Render shifts each right by 13, so 2088960
     * becomes 255 and 835584 becomes 102.
     */
    private int redTint;
    private int greenTint;
    private int blueTint;
    /**
     * Blend weight for the fade, from 0 up to 8192, raised by 409 per frame, so the fade lasts
     * about 21 frames.
     */
    private int fadeStep;
    /**
     * Three x/y wobble offsets recomputed by updateScrollOffsets. drawTiles picks one pair per
     * disc by its radius.
     */
    private int[] offsetX;
    private int[] offsetY;
    /**
     * Vertical shift of the disc pattern and the entered name. drawTiles lowers it by one per call
     * in grow mode until the bar fits below the discs.
     */
    private int yShift;
    /**
     * Starting radius for the next drawTiles pass. It counts down by 18 while discs are drawn and
     * is reset from frameIndex at the end of each pass.
     */
    private int radius;
    /**
     * Counts intro disc frames up to frameCount. Until they match, drawTiles reports the intro as
     * unfinished.
     */
    private byte frameIndex;
    private byte variant;
    private byte frameCount;
    private byte colorPhase;
    private int elapsed;
    private int phase;
    private boolean done;
    private byte blinkCount;
    private StringBuffer enteredName = new StringBuffer();
    /**
     * Which of the three name slots is being edited. The slot's character position in enteredName
     * is nameIndex * 2.
     */
    private byte nameIndex;
    /**
     * Table index the new score will take, or -1 when it beats no entry.
     */
    private byte highRank;
    private String[] highNames;
    private int[] highScores;
    private Bitmap antennaImage;
    private int maxRadius;
    private Bitmap titleImage;
    private Bitmap backdropImage;
    private Bitmap barImage;
    private Graphics barGraphics;
    private boolean blink;
    private boolean ready;
    /**
     * Top of the menu bar. It starts at the screen height and climbs during state 5.
     */
    private short barY;
    private Bitmap panelImage;
    private Bitmap spriteImage;
    /**
     * Heights and speeds for the two logo sprites in state 1. They start at different heights, so
     * they land at different times.
     */
    private int leftSpriteY;
    private int leftSpriteVel;
    private int rightSpriteY;
    private int rightSpriteVel;
    private byte selected;
    /**
     * x positions for the '<' arrow (two '<' widths left of the bar text) and the '>' arrow (one
     * '<' width past its end), both set by setBarText.
     */
    private short textX;
    private short arrowRightX;
    /**
     * Arrow wobble that swings between -4 and 0 under bounceDir. Negative values move both arrows
     * toward the text.
     */
    private short arrowOffset;
    private byte bounceDir;
    /**
     * Set to 2 when the selection moves and decremented in the same update. The matching arrow is
     * therefore drawn pushed out 6 pixels for one rendered frame.
     */
    private byte leftPulse;
    private byte rightPulse;
    /**
     * Ticks left before the logo bounce ends, counted only while both sprites rest.
     */
    private int countdown;
    private boolean dirty;
    private boolean textDone;
    private boolean introDone;
    private boolean hasSave;
    /**
     * pageNo counts pages shown so far. firstLine and lastLine bound the lines drawn for the
     * current page.
     */
    private byte pageCount;
    private byte pageNo;
    private byte firstLine;
    private short lastLine;
    public static String[] menuLabels;
    private String[] textLines;
    /**
     * Character code shown in the name picker, kept within 65 to 90.
     */
    private byte letter;
    private int splashTimer;
    private static Object bgMusic;   // menu MIDI player

    /**
     * Loads the menu label table if needed and enters state 0 (splash) when no state is set yet.
     */
    public final void initialize() {
        // The label table is static and loaded once. Indexes 0 to 6 are the menu items; the
        // fourth- and third-from-last entries are the sound on/off labels, and the last is the
        // top-rank heading.
        if (menuLabels == null) {
            menuLabels = App.loadText("/mainmenu.txt", App.font, getWidth(), null);
        }
        // The splash is entered only when state is -1, so re-initialising keeps whatever state is
        // current.
        if (state == -1) {
            enterState((byte) 0);
        }
    }

    /** Releases bitmaps and MIDI music when this screen is unloaded. */
    public final void unload() {
        // Clearing musicPlaying lets update start the music again when this screen runs with sound
        // on.
        if (App.musicPlaying) {
            if (bgMusic != null) GameClock.stopPlayer(bgMusic);
            App.musicPlaying = false;
        }
        titleImage = null;
        backdropImage = null;
        barImage = null;
        System.gc();
    }

    public final boolean isOpaque() {
        return true;
    }

    /**
     * @param active false suspends the frame loop (no update or render), true resumes it
     */
    public final void setActive(boolean active) {
        GameClock.instance.suspended = !active;
    }

    /**
     * Prepares state s, then records it in both state and nextState, so no earlier request is left
     * pending. State 11 may redirect itself to 10 before that.
     */
    private void enterState(byte s) {
        switch (s) {
            case 0:
                try {
                    byte[][] data;
                    // The sound option is a one-byte table: 0 turns sound off, 1 turns it on, and
                    // any other value keeps the current setting. A failed read turns sound on.
                    if ((data = GameClock.loadTable("neng_sound_opt"))[0][0] == 0) {
                        App.soundOn = false;
                    }
                    if (data[0][0] == 1) {
                        App.soundOn = true;
                    }
                } catch (Exception ex) {
                    App.soundOn = true;
                }

                // Load failures are ignored and leave the field unchanged. The title and backdrop
                // are loaded only when missing, so existing bitmaps are reused.
                try {
                    if (titleImage == null) {
                        titleImage = Bitmap.load("/title_scr.png");
                    }
                    if (backdropImage == null) {
                        backdropImage = Bitmap.load("/neng_scr.png");
                    }
                    antennaImage = Bitmap.load("/antena.png");
                    bgMusic = GameClock.instance.createPlayer("/menu.mid", "audio/midi");
                } catch (Exception ex) {
                }

                // The bar bitmap is one font line tall; setBarText paints into row 0 of it.
                barImage = Bitmap.create(getWidth(), App.font.lineHeight);
                loadSprites();
                break;

            case 3:
                offsetX = new int[3];
                offsetY = new int[3];
                // Number of intro disc frames is one per 36 pixels of width, e.g. 176 pixels gives
                // 4.
                frameCount = (byte) (getWidth() / 36);
                done = false;
                break;

            case 4:
                // Resets the flash sequence. ready stays false until drawTiles in grow mode has
                // moved the discs far enough.
                introDone = true;
                ready = false;
                blinkCount = 0;
                elapsed = 0;
                break;

            case 5:
                selected = 0;
                try {
                    byte[][] save;
                    // The save table's first byte is the stage. Zero means no saved game, and a
                    // failed read is treated the same way.
                    if ((save = GameClock.loadTable("neng_save"))[0][0] == 0) {
                        hasSave = false;
                    }
                    if (save[0][0] != 0) {
                        hasSave = true;
                    }
                } catch (Exception ex) {
                    hasSave = false;
                }
                // Preselects Continue (item 1) when there is a save or a game paused behind the
                // menu.
                if (hasSave || view != null) {
                    selected = 1;
                }
                // Starting at the screen height puts the bar below the visible area before it
                // slides up.
                barY = (short) getHeight();
                setBarText(menuLabels[selected], 0);
                break;

            case 6:
                setBarText(menuLabels[selected], 0);
                break;

            case 7:
                // A live view is kept, so entering state 7 again returns to the paused game
                // instead of creating a fresh LevelScreen.
                if (view == null) {
                    view = new LevelScreen(this);
                }
                break;

            case 8: // Help screen
                textLines = App.loadText("/help.txt", App.font, getWidth(), null);
                dirty = true;
                textDone = false;
                firstLine = 0;
                lastLine = 0;
                pageNo = 1;
                // Lines per page are the screen height less two lines, divided by line height.
                // Example: height 208 and line height 16 give 11 lines per page, so 30 lines give
                // pageCount 2, shown as a total of 3.
                pageCount = (byte) (textLines.length / ((getHeight() - (App.font.lineHeight << 1)) / App.font.lineHeight));
                if (pageCount == 0) {
                    pageCount = 1;
                }
                break;

            case 9: // Credits screen
                textLines = App.loadText("/credits.txt", App.font, getWidth(), null);
                dirty = true;
                textDone = false;
                firstLine = 0;
                lastLine = 0;
                pageNo = 1;
                // Same paging as help; only the text file and, in render, the centred layout
                // differ.
                pageCount = (byte) (textLines.length / ((getHeight() - (App.font.lineHeight << 1)) / App.font.lineHeight));
                if (pageCount == 0) {
                    pageCount = 1;
                }
                break;

            case 10: // High score display
                // dirty makes render draw the table once. It is not redrawn until something sets
                // dirty again.
                loadHighScores();
                dirty = true;
                break;

            case 11: // Name entry
                // With view cleared, menu navigation skips Continue unless a save exists.
                view = null;
                System.gc();
                // findRankIndex has already loaded the table. So when the score does not qualify,
                // the state switches to 10 without running case 10's setup and still shows the
                // loaded table.
                if ((highRank = findRankIndex(LevelScreen.score)) == -1) {
                    s = 10;
                    dirty = true;
                    break;
                }
                // The picker starts at code 65. The name shows three '-' placeholders at character
                // positions 0, 2 and 4.
                letter = 65;
                updateLetterBand();
                enteredName = new StringBuffer("- - -");
                nameIndex = 0;
                dirty = true;
                break;
        }

        state = s;
        nextState = s;
    }

    /**
     * Rebuilds the horizontally scrolling letter-picker band displayed on the high-score entry screen.
     * Shows the current {@link #letter} in the centre, surrounded by preceding and following letters
     * to provide directional context.
     */
    private void updateLetterBand() {
        // Letters per side is half the number of 'W' widths that fit. Example: width 176 and an
        // 11-pixel 'W' give 16, so 8 letters sit on each side.
        int visible = getWidth() / App.font.stringWidth("W");
        letterBand.delete(0, letterBand.length());
        letterBand.append(" < ").append((char) letter).append(" > ");

        // Following letters wrap from 90 back to 65.
        char ch = (char) (letter + 1);
        for (int i = 0; i < visible >> 1; i++) {
            if (ch > 90) {
                ch = 65;
            }
            letterBand.append(ch);
            ch++;
        }

        char prevCh = (char) (letter - 1);
        for (int i = 0; i < visible >> 1; i++) {
            if (prevCh < 65) {
                prevCh = 90;
            }
            // Each earlier letter goes in at the front, so the band reads in ascending order and
            // letter - 1 ends next to " < ". At letter 65, the first one inserted is 90.
            letterBand.insert(0, prevCh);
            prevCh--;
        }
        setBarText(letterBand.toString(), 0);
    }

    /**
     * Executes the action for a confirmed main-menu selection.
     *
     * @param item 0=Play, 1=Continue, 2=Best Scores, 3=Sound toggle, 4=Help, 5=Credits, 6=Exit
     */
    private void selectMenuItem(int item) {
        // Clearing the key mask keeps the confirming press from being acted on again.
        GameClock.instance.keys = 0;
        switch (item) {
            case 0: // New game
                // A game paused behind the menu is discarded before the new one starts.
                if (view != null) {
                    LevelScreen.paused = false;
                    view.unload();
                    view = null;
                    System.gc();
                }
                // New-game values go into LevelScreen's static fields before state 7 creates the
                // view.
                LevelScreen.stage = 1;
                LevelScreen.round = 0;
                LevelScreen.lives = 5;
                LevelScreen.score = 0;
                LevelScreen.health = 8192;
                for (int i = 0; i < LevelScreen.unlocks.length; i++) {
                    LevelScreen.unlocks[i] = 0;
                }
                nextState = 7;
                break;

            case 1: // Continue saved game
                // With a live view the save is not read, and Continue just returns to the paused
                // game through state 7.
                if (view == null && hasSave) {
                    byte[][] save;
                    // Save row layout: byte 0 stage, byte 1 round + 1, bytes 2-5 health, bytes
                    // 6-9 score, byte 10 lives, then unlocks from byte 11.
                    LevelScreen.stage = (save = GameClock.loadTable("neng_save"))[0][0];
                    LevelScreen.round = save[0][1] - 1;
                    LevelScreen.health = GameClock.readInt(save[0], 2);
                    LevelScreen.score = GameClock.readInt(save[0], 6);
                    LevelScreen.lives = save[0][10];
                    // Unlocks are copied from byte 11 for as many entries as LevelScreen.unlocks
                    // holds.
                    System.arraycopy(save[0], 11, LevelScreen.unlocks, 0, LevelScreen.unlocks.length);
                    System.gc();
                }
                nextState = 7;
                break;

            case 2: // Best scores
                nextState = 10;
                break;

            case 3: // Sound toggle
                App.soundOn = !App.soundOn;

                // Stored as a one-byte table in the format that state 0 reads back.
                byte[][] soundData = new byte[1][1];
                soundData[0][0] = (byte) (App.soundOn ? 1 : 0);
                GameClock.saveTable("neng_sound_opt", soundData);

                // The bar label is the item text followed by the fourth-from-last label when sound
                // is on, or the third-from-last when it is off.
                StringBuffer sb = new StringBuffer().append(menuLabels[selected]).append(" ");
                sb.append(App.soundOn ? menuLabels[menuLabels.length - 4] : menuLabels[menuLabels.length - 3]);
                setBarText(sb.toString(), 0);
                break;

            case 4: // Help
                nextState = 8;
                break;

            case 5: // Credits
                nextState = 9;
                break;

            case 6: // Exit
                GameClock.instance.exit();
                break;
        }
    }

    /**
     * Returns the index of the first entry whose score is strictly below value, or -1, so ties do
     * not rank. With the seeded table of 10000 down to 1000, a score of 5500 gives 5 and a score
     * of 1000 gives -1.
     */
    private byte findRankIndex(int value) {
        loadHighScores();
        byte rank = -1;
        for (int i = 0; i < 10; i++) {
            if (value > highScores[i]) {
                rank = (byte) i;
                break;
            }
        }
        return rank;
    }

    /**
     * Fills highNames and highScores from the ten-row table. Each row holds three name bytes
     * followed by a score read from byte 3.
     */
    private void loadHighScores() {
        boolean found = true;
        try {
            RecordStore rs;
            // An empty record store is seeded below. If opening the store throws, found stays true
            // and loadTable is used instead.
            if ((rs = RecordStore.open("neng_highscore", true)).getRecordCount() == 0) {
                found = false;
            }
            rs.close();
        } catch (Exception ign) {
        }

        byte[][] raw;
        if (!found) {
            raw = new byte[10][7];
            int scoreVal = 10000;
            // Seed scores run from 10000 down to 1000 in steps of 1000.
            for (int i = 0; i < 10; i++) {
                raw[i][0] = 78;
                raw[i][1] = 78;
                raw[i][2] = 71;
                GameClock.putInt(scoreVal, raw[i], 3);
                scoreVal -= 1000;
            }
            GameClock.saveTable("neng_highscore", raw);
        } else {
            raw = GameClock.loadTable("neng_highscore");
        }

        highNames = new String[10];
        highScores = new int[10];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.delete(0, sb.length());
            sb.append((char) raw[i][0]);
            sb.append((char) raw[i][1]);
            sb.append((char) raw[i][2]);
            highNames[i] = sb.toString();
            highScores[i] = GameClock.readInt(raw[i], 3);
        }
    }

    /**
     * Shifts the entries from rank downward by one, so the last one drops out, places the new
     * entry, then rewrites the whole table in the row format loadHighScores reads.
     */
    private void insertHighScore(int rank, StringBuffer nameSB, int scoreVal) {
        // Removing index 1 and then index 2 strips the spaces: "A B C" becomes "AB C" and then
        // "ABC".
        nameSB.deleteCharAt(1);
        nameSB.deleteCharAt(2);
        for (int i = 9; i > rank; i--) {
            highNames[i] = highNames[i - 1];
            highScores[i] = highScores[i - 1];
        }
        highNames[rank] = nameSB.toString();
        highScores[rank] = scoreVal;

        byte[][] rows = new byte[10][7];
        for (int i = 0; i < 10; i++) {
            rows[i][0] = (byte) highNames[i].charAt(0);
            rows[i][1] = (byte) highNames[i].charAt(1);
            rows[i][2] = (byte) highNames[i].charAt(2);
            GameClock.putInt(highScores[i], rows[i], 3);
        }
        GameClock.saveTable("neng_highscore", rows);
    }

    /**
     * The three pairs use phase, phase + 8192 and phase + 16384. Each value is App.cosine or
     * App.sine times 9, shifted right 14 bits. phase advances 819 per call, in every state that
     * animates the discs.
     */
    private void updateScrollOffsets() {
        offsetX[0] = App.cosine(phase) * 9 >> 14;
        offsetY[0] = App.sine(phase) * 9 >> 14;
        offsetX[1] = App.cosine(phase + 8192) * 9 >> 14;
        offsetY[1] = App.sine(phase + 8192) * 9 >> 14;
        offsetX[2] = App.cosine(phase + 16384) * 9 >> 14;
        offsetY[2] = App.sine(phase + 16384) * 9 >> 14;
        phase += 819;
    }

    /**
     * Releases what a state used as it is left.
     */
    private void leaveState(byte s) {
        switch (s) {
            case 0: // Splash
                antennaImage = null;
                System.gc();
                break;

            case 1: // Intro transition
                spriteImage = null;
                panelImage = null;
                // Sets the fade start to the same values state 2 blends from, so the first fade
                // frame matches.
                redTint = 2088960;
                greenTint = 835584;
                blueTint = 0;
                break;

            case 9: // Credits
            case 8: // Help
                textLines = null;
                System.gc();
                break;
        }
    }

    /**
     * Per-frame logic update: menu navigation, state transitions, scroll offset animation, and MIDI music
     * start/stop management.
     */
    public final void update() {
        // Music starts only after the logo bounce (state above 1) and only with sound on. The
        // player is created here if it is still null.
        if (App.soundOn && !App.musicPlaying && state > 1) {
            if (bgMusic == null) {
                bgMusic = GameClock.instance.createPlayer("/menu.mid", "audio/midi");
            }
            GameClock.startPlayer(bgMusic, 1);
            App.musicPlaying = true;
        }

        // Switching sound off from the menu stops the music on the next update.
        if (!App.soundOn && App.musicPlaying) {
            if (bgMusic != null) {
                GameClock.stopPlayer(bgMusic);
            }
            App.musicPlaying = false;
        }

        // next starts as the current state. A case changes it to request a transition, which is
        // applied at the end of update.
        byte next = state;
        switch (state) {
            case 0: // Splash screen
                // The splash lasts until the accumulated GameClock.delta reaches 3000.
                splashTimer = (int) (splashTimer + GameClock.delta);
                if (splashTimer >= 3000) {
                    next = 1;
                }
                break;

            case 1: // Logo bounce
                // Speed grows by 1 per frame up to 9. Past 13 a sprite is clamped and bounces back
                // at three quarters speed, truncated: speed 9 becomes -6, and speed 1 becomes 0,
                // which lets it rest at 13.
                if (++leftSpriteVel > 9) {
                    leftSpriteVel = 9;
                }
                if ((leftSpriteY += leftSpriteVel) > 13) {
                    leftSpriteY = 13;
                    leftSpriteVel = -leftSpriteVel * 3 / 4;
                }

                if (++rightSpriteVel > 9) {
                    rightSpriteVel = 9;
                }
                if ((rightSpriteY += rightSpriteVel) > 13) {
                    rightSpriteY = 13;
                    rightSpriteVel = -rightSpriteVel * 3 / 4;
                }

                // countdown runs only while both sprites rest at 13 with zero speed; any key skips
                // ahead.
                if (leftSpriteY == 13 && leftSpriteVel == 0 && rightSpriteY == 13 && rightSpriteVel == 0) {
                    countdown--;
                }
                if (countdown == 0 || GameClock.instance.keys != 0) {
                    next = 2;
                }
                break;

            case 2: // Colour transition intro
                // Each channel blends from its start value toward its target by fadeStep. Render
                // shifts the targets down to 27, 53 and 119.
                redTint = App.interpolate(2088960, 221184, fadeStep);
                greenTint = App.interpolate(835584, 434176, fadeStep);
                blueTint = App.interpolate(0, 974848, fadeStep);
                if (fadeStep < 8192) {
                    fadeStep += 409;
                } else {
                    fadeStep = 8192;
                    next = 3;
                }
                break;

            case 3: // Tile intro animation
                // Render sets done from drawTiles, so the intro ends one update after the last
                // disc frame is drawn.
                updateScrollOffsets();
                if (done) {
                    next = 4;
                }
                break;

            case 4: // Title blink
                // Once per second blink is raised for one frame, until two flashes have happened;
                // the next update clears it and counts the flash. Render shows the title after the
                // first flash and the backdrop after the second.
                elapsed = (int) (elapsed + GameClock.delta);
                if (blink) {
                    blink = false;
                    blinkCount++;
                }
                if (elapsed >= 1000 && blinkCount < 2) {
                    blink = true;
                    elapsed = 0;
                }
                if (GameClock.instance.keys != 0) {
                    introDone = true;
                }
                updateScrollOffsets();
                // Leaving needs both flashes and ready, which drawTiles in grow mode sets once the
                // discs have moved up far enough for the bar.
                if (ready && blinkCount >= 2 && introDone) {
                    GameClock.instance.keys = 0;
                    next = 5;
                }
                break;

            case 5: // Bar slide-in
                updateScrollOffsets();
                // The bar climbs 2 pixels per frame until its top is three bar heights above the
                // bottom.
                if (barY > getHeight() - barImage.getHeight() * 3) {
                    barY = (short) (barY - 2);
                } else {
                    next = 6;
                }
                break;

            case 6: // Main menu
                updateScrollOffsets();
                boolean moved = false;
                // Selection wraps across 0 to 6. Continue (1) is skipped in either direction when
                // there is no paused game and no save, so from 2, up lands on 0.
                if (App.upPressed()) {
                    selected = (byte) (selected - 1);
                    if (view == null && !hasSave && selected == 1) {
                        selected = (byte) (selected - 1);
                    }
                    if (selected < 0) {
                        selected = 6;
                    }
                    moved = true;
                    leftPulse = 2;
                    rightPulse = 0;
                }
                if (App.downPressed()) {
                    selected = (byte) (selected + 1);
                    if (view == null && !hasSave && selected == 1) {
                        selected = (byte) (selected + 1);
                    }
                    if (selected >= 7) {
                        selected = 0;
                    }
                    moved = true;
                    rightPulse = 2;
                    leftPulse = 0;
                }

                if (moved) {
                    GameClock.instance.keys = 0;
                    // Item 3 shows its label with the current sound state attached.
                    if (selected != 3) {
                        setBarText(menuLabels[selected], 0);
                    } else {
                        StringBuffer sb = new StringBuffer().append(menuLabels[selected]).append(" ");
                        sb.append(App.soundOn ? menuLabels[menuLabels.length - 4] : menuLabels[menuLabels.length - 3]);
                        setBarText(sb.toString(), 0);
                    }
                }

                if (leftPulse > 0) {
                    leftPulse--;
                }
                if (rightPulse > 0) {
                    rightPulse--;
                }
                // The two ifs run in sequence, so the offset swings between -4 and 0. Reaching 1
                // flips the direction and is brought back to 0 in the same frame.
                if (bounceDir == 1) {
                    arrowOffset++;
                    if (arrowOffset > 0) {
                        bounceDir = 0;
                    }
                }
                if (bounceDir == 0) {
                    arrowOffset--;
                    if (arrowOffset < -3) {
                        bounceDir = 1;
                    }
                }

                // Items 0, 1, 2, 4 and 5 only set nextState, and render performs that transition.
                // Item 3 toggles sound in place and item 6 exits.
                if (App.firePressed()) {
                    selectMenuItem(selected);
                }
                break;

            case 7: // Resume gameplay
                // Hands control to the gameplay screen. state stays 7, so when this screen renders
                // again it sees nextState 6 and re-enters the menu with Continue selected.
                nextState = 6;
                selected = 1;
                setBarText(menuLabels[selected], 0);
                GameClock.instance.setScreen(view);
                break;

            case 8: // Help scroll
            case 9: // Credits scroll
                // A key before the end advances pageNo and marks the page dirty. Once the last
                // page has been shown, a key returns to the menu.
                if (!textDone && GameClock.instance.keys != 0) {
                    pageNo++;
                    GameClock.instance.keys = 0;
                    dirty = true;
                }
                if (textDone && GameClock.instance.keys != 0) {
                    GameClock.instance.keys = 0;
                    next = 6;
                } else {
                    if (dirty) {
                        lastLine = (short) (lastLine + (getHeight() - (App.font.lineHeight << 1)) / App.font.lineHeight);
                        if (lastLine >= textLines.length) {
                            lastLine = (short) textLines.length;
                            textDone = true;
                        }
                    }
                }
                break;

            case 10: // High score display
                if (GameClock.instance.keys != 0) {
                    // With a paused game the title bitmap is dropped, so the menu draws without
                    // it; otherwise the selection returns to item 0.
                    if (view != null) {
                        titleImage = null;
                    } else {
                        selected = 0;
                    }
                    GameClock.instance.keys = 0;
                    next = 6;
                }
                break;

            case 11: // Name entry
                updateScrollOffsets();
                // Up and down step the picker through 65 to 90 with wraparound and rebuild the
                // band.
                if (App.upPressed()) {
                    letter = (byte) (letter - 1);
                    if (letter < 65) {
                        letter = 90;
                    }
                    GameClock.instance.keys = 0;
                    updateLetterBand();
                }
                if (App.downPressed()) {
                    letter = (byte) (letter + 1);
                    if (letter > 90) {
                        letter = 65;
                    }
                    GameClock.instance.keys = 0;
                    updateLetterBand();
                }
                if (App.firePressed()) {
                    GameClock.instance.keys = 0;
                    // Fire moves to the next slot. After the third confirmation the score is
                    // inserted at highRank and the table is shown.
                    nameIndex++;
                    if (nameIndex > 2) {
                        nameIndex = 2;
                        insertHighScore(highRank, enteredName, LevelScreen.score);
                        view = null;
                        System.gc();
                        next = 10;
                        break;
                    }
                }
                // Writes the picker letter into the active slot every frame, so a newly reached
                // slot starts with the previous slot's letter.
                enteredName.setCharAt(nameIndex << 1, (char) letter);
                break;
        }

        // This applies only transitions chosen in the switch above. Transitions requested through
        // the static nextState (menu selections, state 7) leave next unchanged, and render carries
        // them out after drawing a loading frame.
        if (next != state) {
            leaveState(state);
            enterState(next);
        }
    }

    /**
     * Draws discs centred on the screen, each radius 18 smaller than the last, in two alternating
     * colours. Radii up to 18 use offset pair 0, up to 54 pair 1, and larger ones pair 2. Only
     * discs narrower than screen width + 18 are drawn, and maxRadius keeps the largest. Returns
     * false, adding one 36-unit step per call, until frameIndex reaches frameCount.
     */
    private boolean drawTiles(Graphics g, boolean grow) {
        g.setColor(0x1B3577);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Discs go from the largest radius down, so smaller ones are painted over larger ones.
        while (radius >= 18) {
            if (radius <= 18) {
                variant = 0;
            } else if (radius <= 54) {
                variant = 1;
            } else {
                variant = 2;
            }

            g.setColor(colorPhase == 0 ? 0x1B3577 : 0x4982C2);

            int screenW = getWidth();
            if (radius << 1 < screenW + 18) {
                if (radius > maxRadius) {
                    maxRadius = radius;
                }
                g.fillArc((screenW - (radius << 1) >> 1) + offsetX[variant],
                        (getHeight() - (radius << 1) >> 1) + offsetY[variant] + yShift,
                        radius << 1, radius << 1, 0, 360);
            }

            radius -= 18;
            colorPhase++;
            if (colorPhase > 1) {
                colorPhase = 0;
            }
        }

        // Each unfinished call sets the next call's start radius from the index before
        // incrementing. With frameCount 4 the calls start at 0, 0, 36, 72 and 108, and the fifth
        // returns true; later calls start at 144.
        if (frameIndex < frameCount) {
            radius = frameIndex++ * 36;
            colorPhase = 0;
            return false;
        }

        radius = frameIndex * 36;
        if (grow) {
            // Grow mode compares the gap below the largest disc with three bar heights plus 9.
            // While the gap is smaller, the pattern moves up one pixel per call; otherwise ready
            // is set.
            int tileTop = (getHeight() - (maxRadius << 1) >> 1) + yShift;
            if (getHeight() - (tileTop + (maxRadius << 1)) < barImage.getHeight() * 3 + 9) {
                yShift--;
            } else {
                ready = true;
            }
        }
        return true;
    }

    public final void render(Graphics g) {
        // Applies a transition requested through the static nextState. It draws the tiles and a
        // LevelScreen intro frame, then leaves the old state and enters the new one. When entering
        // state 7 without a live view, the intro index is (stage - 1) * 4 + round, e.g. stage
        // 2 and round 1 give 5; otherwise it is -1.
        if (nextState != state) {
            drawTiles(g, false);
            if (nextState == 7 && view == null) {
                LevelScreen.drawIntro(g, (LevelScreen.stage - 1 << 2) + LevelScreen.round);
            } else {
                LevelScreen.drawIntro(g, -1);
            }
            leaveState(state);
            enterState(nextState);
            return;
        }

        switch (state) {
            case 0: // Splash
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawBitmap(antennaImage, getWidth() >> 1, getHeight() >> 1, 3);
                break;

            case 1: // Logo bounce
                int screenW = getWidth();
                int screenH = getHeight();
                // The panel is centred. The sprites sit 103 and 137 pixels from its left edge and
                // fall to rest 13 below its top.
                int px = screenW - panelImage.getWidth() >> 1;
                int py = screenH - panelImage.getHeight() >> 1;
                g.setColor(0xFF6600);
                g.fillRect(0, 0, screenW, screenH);
                g.drawBitmap(panelImage, px, py, 0);
                g.drawBitmap(spriteImage, px + 103, py + leftSpriteY, 0);
                g.drawBitmap(spriteImage, px + 137, py + rightSpriteY, 0);
                break;

            case 2: // Colour fade
                // Shifting by 13 turns the fixed-point channels into 0 to 255 values.
                g.setColor(redTint >> 13, greenTint >> 13, blueTint >> 13);
                g.fillRect(0, 0, getWidth(), getHeight());
                break;

            case 3: // Tile intro
                // The pass result becomes done, which update reads to leave state 3.
                done = drawTiles(g, false);
                break;

            case 4: // Title blink
                // The discs only start moving up once the first flash has happened.
                if (blinkCount <= 0 || !introDone) {
                    drawTiles(g, false);
                } else {
                    drawTiles(g, true);
                }
                if (blinkCount > 0) {
                    g.drawBitmap(titleImage, getWidth() - titleImage.getWidth() >> 1, 16, 0);
                }
                if (blinkCount >= 2) {
                    g.drawBitmap(backdropImage, 1, 32, 0);
                }
                if (blink) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
                break;

            case 5: // Bar slide-in
            case 6: // Main menu
                drawTiles(g, false);
                if (titleImage != null) {
                    g.drawBitmap(titleImage, getWidth() - titleImage.getWidth() >> 1, 16, 0);
                    // The backdrop is drawn only on screens taller than 132 pixels.
                    if (getHeight() > 132) {
                        g.drawBitmap(backdropImage, 1, 32, 0);
                    }
                }
                // unload clears barImage, so it is rebuilt with the current label when the menu is
                // drawn again.
                if (barImage == null) {
                    barImage = Bitmap.create(getWidth(), App.font.lineHeight);
                    setBarText(menuLabels[selected], 0);
                }
                g.drawBitmap(barImage, 0, barY + App.font.lineHeight, 0);
                if (state == 6) {
                    // The arrows sit beside the bar text, shifted by the wobble offset, or pushed
                    // 6 pixels out while a pulse is active.
                    App.font.drawChar(g, '<', leftPulse == 0 ? textX - arrowOffset : textX - 6, barY + App.font.lineHeight - 1, 0);
                    App.font.drawChar(g, '>', rightPulse == 0 ? arrowRightX + arrowOffset : arrowRightX + 6, barY + App.font.lineHeight - 1, 0);
                }
                break;

            case 8: // Help
            case 9: // Credits
                // Nothing is redrawn between pages, so a page stays on screen until update marks
                // the next one dirty. State 8 draws lines left-aligned at x 2, and state 9 centres
                // them.
                if (dirty) {
                    drawTiles(g, false);
                    int lineY = 0;
                    for (int i = firstLine; i < lastLine; i++) {
                        if (state == 8) {
                            App.font.drawString(g, textLines[i], 2, lineY, 0);
                        } else {
                            App.font.drawString(g, textLines[i], getWidth() >> 1, lineY, 1);
                        }
                        lineY += App.font.lineHeight;
                    }
                    // The indicator shows pageNo over pageCount + 1, right-aligned using the width
                    // of a three-character sample.
                    App.font.drawString(g, pageNo + "/" + (pageCount + 1),
                            getWidth() - App.font.stringWidth("1/3") - 2,
                            getHeight() - App.font.lineHeight - 2, 0);
                    firstLine = (byte) lastLine;
                    dirty = false;
                }
                break;

            case 10: // High scores
                if (dirty) {
                    drawTiles(g, false);
                    // Reloaded when missing, for example after it was dropped on leaving this
                    // state with a paused game.
                    if (titleImage == null) {
                        try {
                            titleImage = Bitmap.load("/title_scr.png");
                            backdropImage = Bitmap.load("/neng_scr.png");
                        } catch (Exception ex) {
                        }
                    }
                    g.drawBitmap(titleImage, getWidth() - titleImage.getWidth() >> 1, 16, 0);
                    // 99 matches no row, so all ten are drawn.
                    drawHighScores(g, 99);
                    dirty = false;
                }
                break;

            case 11: // Name entry
                drawTiles(g, false);
                // Only a new best score (rank 0) shows the last menu label above the name.
                if (highRank == 0) {
                    App.font.drawString(g, menuLabels[menuLabels.length - 1],
                            getWidth() >> 1, 2 + App.font.lineHeight, 1);
                }
                // The name is centred and wobbles with offset pair 0 and yShift; the letter band
                // is drawn below it at the bar position.
                App.font.drawString(g, enteredName.toString(),
                        (getWidth() - App.font.stringWidth(enteredName.toString()) >> 1) + offsetX[0],
                        (getHeight() - App.font.lineHeight >> 1) + offsetY[0] + yShift, 0);
                g.drawBitmap(barImage, 0, barY + App.font.lineHeight, 0);
                break;
        }
    }

    /**
     * The row whose index equals skippedRow is skipped but still takes a line; 99 draws all ten.
     */
    private void drawHighScores(Graphics g, int skippedRow) {
        StringBuffer rowSB = new StringBuffer();
        StringBuffer scoreSB = new StringBuffer();
        // Rows start below the title bitmap, one font line apart and centred. Each shows the name,
        // a fixed separator and the score.
        int lineY = 32 + titleImage.getHeight();
        for (int i = 0; i < 10; i++) {
            if (i != skippedRow) {
                scoreSB.delete(0, scoreSB.length());
                scoreSB.append(highScores[i]);
                rowSB.delete(0, rowSB.length());
                rowSB.append(highNames[i]);
                rowSB.append(" * * * * ");
                while (rowSB.length() + scoreSB.length() < 12) {
                    scoreSB.insert(0, 0);
                }
                rowSB.append(scoreSB);
                App.font.drawString(g, rowSB.toString(), getWidth() >> 1, lineY, 1);
            }
            lineY += App.font.lineHeight;
        }
    }

    /**
     * Clears one line-tall row of the bar bitmap to the background colour and centres the text in
     * it. It also records textX and arrowRightX, so the arrows drawn in render follow each label
     * change.
     */
    private void setBarText(String text, int row) {
        if (barImage == null) {
            barImage = Bitmap.create(getWidth(), App.font.lineHeight);
        }
        barGraphics = barImage.getGraphics();
        barGraphics.setColor(0x1B3577);
        barGraphics.fillRect(0, row * App.font.lineHeight, barImage.getWidth(), App.font.lineHeight);
        textX = (short) (barImage.getWidth() - App.font.stringWidth(text) >> 1);
        App.font.drawString(barGraphics, text, textX, row * App.font.lineHeight, 0);
        arrowRightX = (short) (textX + App.font.stringWidth(text) + App.font.getBaseWidth('<'));
        textX = (short) (textX - (App.font.getBaseWidth('<') << 1));
    }

    /**
     * Prepares the logo bounce. It clears pending keys so a held key does not skip it, and places
     * both sprites above the panel at different heights. countdown is set to 2 * (1000 /
     * tickMillis), e.g. tickMillis 50 gives 40.
     */
    private void loadSprites() {
        GameClock.instance.keys = 0;
        try {
            panelImage = Bitmap.load("/m.png");
            spriteImage = Bitmap.load("/p.png");
        } catch (Exception ex) {
        }
        leftSpriteY = -100;
        leftSpriteVel = 0;
        rightSpriteY = -150;
        rightSpriteVel = 0;
        countdown = (int) (2L * (1000L / GameClock.instance.tickMillis));
    }
}
