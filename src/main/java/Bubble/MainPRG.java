/*
 * Runs a bubble-shooter game as a MIDlet: a worker thread started by startApp calls gameLoop,
 * which sets up the screen, settings, images and board, then each frame clears, draws and reads
 * keys according to the state string, then flushes and waits. The board is a grid of Settings
 * cells whose color value is also the image ID drawn for it. A fired bubble moves in 1/128-pixel
 * units until landShot snaps it into a cell. From there a flood fill through flagNeighbors and
 * markIfMatch collects same-coloured bubbles, three or more pop, and canReach finds what must
 * fall. Every dropInterval shots shiftRowsDown pushes the board down. A settled bubble in the
 * bottom row ends the game.
 */
package Bubble;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    /**
     * Sets the starting values for the first frame: a 4-pixel board margin, 10 points per popped
     * bubble, 20 per fallen bubble, and a drop every 8 shots. messageTimer starts at 200, which is
     * past showBanner's 100-frame animation, so no banner plays until loadLevel resets it to 0.
     * columns and lastRow stay 0 until initBoard measures the bubble image.
     */
    public MainPRG() {
    	gridLeft = 4;
    	gridTop = 4;
    	bonusPoints = 20;
    	pointsPerBubble = 10;
    	columns = 0;
    	lastRow = 0;
    	quit = false; 		// Set to TRUE to end the game loop
    	chainLength = 0;
    	turnsPending = 0;
    	gamePaused = false;
    	ticks = 0;
    	disappearCount = 0;
    	level = 1;
    	shotCount = 0;
    	dropInterval = 8;
    	menuScroll = 0;
    	score = 0;
    	cueTimer = 0;
    	rowsFlipped = false; // TRUE when the row offsets are flipped after a drop
    	aiming =  false;	// TRUE to draw the aiming dots
    	gameOver = false; // TRUE if level loss!!
    	levelComplete = false;
    	inGameMenu = false;
    	needCalcScore = false; 		// TRUE if have score to draw
    	idleTime = 0;
    	soundLabel =  "";
    	gameMode =  "normal";
    	state =  "menu";
    	menuIndice =  1; // Pointer in the generic menu
    	shakeIndex = 0; // Shake bubbles before going down
    	offsetXIntro = 0;
    	dropCount = 0;
    	messageTimer = 200;
    	counter = 0;
    	popping = false;
    	dropping = false;
    	txtBuffer =  new StringBuffer(16);
    }
    // Constants
    static final int AIM_RANGE = 200;

    // Image resources IDs
    static final int SHOOTER_ID = 50;		// Loading screen image
    
    static final int IMG_GUN = 33;	// Gun image
    static final int IMG_GAME = 31;		// "Game" part of the game over title
    static final int IMG_TITLE = 30;	// Title front end
    
    static final int IMG_GAME_OVER = 32;		// "Over" part of the game over title
    
    /**
     * Colour values double as image IDs, because updateBubbles passes a cell's color straight to
     * drawImageMode. Values 1 to 8 are bubbles and 9 is a block. A bubble marked for popping holds
     * its colour plus 10, so it draws one of the destroy images loaded at slots 11 to 18.
     */
    static final int BALL_1 = 1;		// Bubble image colors
    static final int BALL_2 = 2;		
    static final int BALL_3 = 3;
    static final int BALL_4 = 4;
    static final int BALL_5 = 5;
    static final int BALL_6 = 6;
    static final int BLOCK = 9;		// Block image
    
    static final int BUBBLE_BASE = 10;			// Shooter base
    
    /**
     * Grey bubble image. drawGameOver writes this value into board cells, and updateBubbles leaves
     * it out of the popping test even though it is above 9.
     */
    static final int NO_COLOR = 19;

    /**
     * Slot for the game background, loaded when a game starts and released when play returns to
     * the menu. showSplash also clears slot 20.
     */
    static final int BACKGROUND = 20;	// Game background
    static final int BACK_BLOCK = 34;			// Side block image
    
    /**
     * Multiplying dirX by this reverses the flying bubble's horizontal direction when it touches a
     * side wall.
     */
    static final int CLOCKWISE = -1;
    // Public variables
    public Display display;
    public GameScreen screen;
    /**
     * Shared counters. ticks counts pop-animation frames up to 20, and disappearCount grows by 4
     * per frame up to 100 while bubbles fall. menuIndice is the 1-based selected entry in
     * whichever menu is active. menuScroll is the slide offset of the menu carousel. shotCount
     * counts landings since the last row drop and is compared with dropInterval. chainLength is
     * the number of entries used in chain. messageTimer and cueTimer drive the banner and the
     * auto-fire countdown.
     */
    public int ticks, idleTime, disappearCount, 
    	dropCount, menuIndice, offsetXIntro, 
    	score, dropInterval, level, menuScroll, lastBubbleType,
    	bonusPoints, pointsPerBubble, counter,
    	columns, lastRow, turnsPending, shakeIndex, chainLength, messageTimer, cueTimer, shotCount, gridLeft, gridTop;
    
    /**
     * Off-screen 16-pixel strip that holds the score and level text. drawHud rebuilds it only when
     * needCalcScore is set and otherwise just copies it to the screen.
     */
    public Image hud;
    
    public boolean quit, aiming, levelComplete, gameOver, gamePaused, needCalcScore;
    /**
     * Queue of [col, row] pairs collected while a landed bubble's same-colour group is found.
     * chainLength is its fill count.
     */
    public int[][] chain;
    /**
     * Level digits in file order. loadLevel consumes them row by row and, within a row, column by
     * column.
     */
    public int[] levelData;
    /**
     * Cell coordinates that clearPending turns into falling bubbles. turnsPending is the number of
     * entries in use.
     */
    public int[][] pendingRemoval;
    public boolean inGameMenu;
    /**
     * When true, the half-bubble shift moves from odd rows to even rows. Every offset calculation
     * flips on it, and landShot toggles it after each row drop.
     */
    public boolean rowsFlipped;
    public String soundLabel;
    boolean popping;
    boolean dropping;
    /**
     * Players are stored at indices 1 to 5 by loadMidi. A slot whose load failed stays null, and
     * playSound's catch absorbs the resulting exception.
     */
    Player[] sounds = new Player[6]; // List of all discrete audio chunks
    StringBuffer txtBuffer;
    /**
     * Indexed as grid[col][row], with columns by lastRow + 1 cells. The cells are created by
     * loadLevel, not by initBoard.
     */
    Settings[][] grid;
    Metrics shooter;
    /**
     * The shot in flight. Its x and y are in 1/128-pixel units and are shifted right by 7 to get
     * pixels.
     */
    Settings flyingBubble;
    /**
     * Compared with == against string literals throughout, so it must only ever be assigned
     * literals. Interning then makes those identity tests match.
     */
    public String state;
    public String gameMode;
    /**
     * Preview bubble. resetShooter moves its colour into flyingBubble and picks a new one.
     */
    Settings nextBubble;

    /**
     * Must run after loadAssets, because computeGridSize reads the width of bubble image 1.
     * Example: on a 128×131 screen with 12-pixel bubbles, columns is (128 - 8) / 12 = 10 and
     * lastRow is (131 - 8) / 12 - 1 = 9. chain then gets 11 × 10 = 110 slots.
     */
    public void initBoard() {
        flyingBubble =  new Settings();
        nextBubble =  new Settings();
        shooter =  new Metrics();

        // Angles are in degrees: 90 points straight up, and handleGameInput keeps the aim between
        // 20 and 160.
        shooter.angle = 90;	// Set starting angle of cannon
        shooter.shotAngle = 90;	// Angle used for the next shot
        shooter.barrelLength = 26;
        // Barrel pivot at the bottom centre of the screen, in whole pixels.
        shooter.x1 =  screen.screenWidth / 2;
        shooter.y1 =  screen.screenHeight - 1;
        computeGridSize();		// Setup board structure
        hud =  Image.createImage(screen.screenWidth, 16);
        // chain is a queue of chain cells and must hold every cell on the board, so it is sized
        // from the grid with room to spare.
        chain =  new int[(columns + 1) * (lastRow + 1)][2];
        // One slot per column.
        pendingRemoval =  new int[columns][2];
        levelData =  new int[columns * (lastRow + 1)];
        System.out.println((columns + 1) * (lastRow + 1));
        grid =  new Settings[columns][lastRow + 1];
    }

    /**
     * Runs on the thread started by startApp. The setup calls must come before the loop, in this
     * order. When quit becomes true the loop ends, the sound setting is saved and the MIDlet
     * destroys itself.
     */
    public void gameLoop() {

        // setup basic settings

        screen.initScreen(128, 131);
        screen.resetTimer();
        screen.initTrig();
        screen.setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        showSplash();
        screen.selectLanguage();
        // Loads the sound flag before loadAssets, because refreshSoundLabel inside loadAssets
        // reads screen.soundOn to build the menu text.
        loadSettings();
        screen.initRegistration("028");
        // With this false, the branches guarded by registrationNeeded are not taken: the level-3
        // stop in loadLevel, the sixth main-menu entry and the header notice.
        screen.registrationNeeded = false;
        // Images must be loaded before initBoard, because computeGridSize measures image 1.
        loadAssets();

        initBoard();
        // The main loop of the game
        while( !quit ) {
            screen.clearScreen();
            // Gameplay dispatch. Normal play, the in-game menu, the puzzle level-complete banner
            // and the game-over screen each draw a different set of layers.
            if (state == "game") {
                if (gameOver == false) {
                    if (levelComplete == false) {
                        if (inGameMenu == false) {
                            // landShot runs first so the shot has moved and landed before the
                            // board is drawn.
                            landShot();
                            drawBorders();
                            drawHud();
                            updateBubbles();
                            drawShooter();
                            drawSprites();

                            if (gameMode == "puzzle") {
	                            // In puzzle mode the banner shows the level label and number.
	                            // Aiming, firing and the auto-fire countdown only run once
	                            // showBanner reports the banner finished.
	                            if (showBanner((new StringBuffer()).append(screen.menuItems[13]).append(" ").append(Integer.toString(this.level)).toString())) {
	                                handleGameInput();
	                                updateCueTimer();
	                            }
	                        } else {
	                            if (showBanner(screen.menuItems[8])) {
	                                handleGameInput();
	                                updateCueTimer();
	                            }
	                        }
                        } else {
                            // landShot is not called while the in-game menu is open, so a shot in
                            // flight is frozen in place.
                            drawBorders();
                            drawHud();
                            drawShooter();
                            updateBubbles();
                            drawSprites();
                            drawMenu();
                            handleOverlayInput();
                        }
                    } else if (levelComplete == true) {
                        // Only puzzle mode reaches a level-complete screen. After its banner
                        // finishes, nextLevel loads the next file.
                        if (gameMode == "puzzle") {
                            drawBorders();
                            drawHud();
                            drawShooter();
                            updateBubbles();
                            if (showBanner(screen.menuItems[15])) {
                                nextLevel();
                            }
                        }
                    }
                } else { //this.gameOver == true
                    // The board keeps animating under the game-over titles, and drawGameOver greys
                    // it row by row.
                    drawBorders();
                    drawHud();
                    drawShooter();
                    updateBubbles();
                    drawGameOver();
                    handleEndInput();
                }
            } else if (state == "pause") {
                drawBorders();
                drawShooter();
                updateBubbles();
                drawPauseScreen();
                handlePauseInput();
            } else if (state == "menu") {
                if (inGameMenu == false) {
                    drawMainMenu();
                    handleMainMenuInput();
                    drawTitleLetters();
                } else { //inGameMenu==true
                	drawTitleLetters();
  					drawMenu();
                    handleMenuInput();
                }

                drawHeader();
            } else if (state == "menumode") {
                drawMenuMode();
                drawTitleLetters();
                drawHeader();
                handleModeMenuInput();
            }
            // Each frame sleeps 40 via frameDelay, giving about 25 frames a second.
            screen.flushFrame(); /* This repaints the screen */
            screen.frameDelay(40);
        } // while

        // Fades to white before saving settings and exiting.
        screen.drawTransitionSimple(1, 255, 255, 255);
        saveSettings();
        destroyApp(false);
    }

    /**
     * Index 1 first tries a short generated tone. If that throws a MediaException, control falls
     * through and the loaded player at index 1 is started instead. Any failure to start a player,
     * including an empty slot, is caught and only logged.
     */
    public void playSound(int i) {
         if( i == 1 ) {
            try {
                Manager.playTone(75, 120, 100);
                return;
            } catch(MediaException m){}
        }
        try {
            sounds[i].start();
        } catch (Exception c) {
           System.out.println("sound play wrong");
        }
    }

    /**
     * Works from the bottom row upward, so each row is overwritten only after it has been copied
     * into the row below. Only the flags and colour move: each cell keeps its own x and y, and
     * rowsFlipped, toggled by landShot afterwards, changes which rows draw shifted.
     */
    public void shiftRowsDown() {
        //first move everything down apart from the last row
        for (int row = lastRow; row >= 0; row--) { //process from last row to 1st
            for (int col = 0; col <  columns; col++) { //process all cols from L to R
                if (row > 0) {
                    grid[col][row].color = grid[col][row - 1].color;
                    grid[col][row].attached = grid[col][row - 1].attached;
                    grid[col][row].falling = grid[col][row - 1].falling;
                    grid[col][row].visited = grid[col][row - 1].visited;
                } else { //set top row to random bubbles
                    // New top-row colours depend on level. Level 1 passes 3 to randomInt, level 6
                    // passes 8, and from level 7 on the value stays at 8. Adding 1 keeps the
                    // result off 0, which means empty. Puzzle mode pushes in a row of blocks
                    // instead.
                    if (gameMode == "normal") {
                        if (level <= 6) {
                        	grid[col][row].color = screen.randomInt(level + 2) + 1;
                        } else {
                        	grid[col][row].color = screen.randomInt(8) + 1;
                        }
                    } else {
                    	grid[col][row].color = BLOCK;
                    }
                    grid[col][row].attached = true;
                    grid[col][row].falling = false;
                    // Row 0 gets moving cleared, but copied rows do not copy moving.
                    grid[col][row].moving = false;
                    grid[col][row].visited = false;
                }
            }
        }

        // Checked here because the row just pushed into the bottom may hold settled bubbles.
        checkGameOver();
    }

    /**
     * Must run after dropFloatingBubbles so the falling flags are set. Example: a chain of 4 pops
     * for 40 points, and 3 coloured bubbles cut loose add 3 × 20 = 60, for 100 in all. Blocks (9)
     * and grey cells earn nothing.
     */
    public void updateScore() {
        score +=  (chainLength * pointsPerBubble); //10 points per bubble
        for (int rows = 0; rows <= lastRow; rows++) {
            for (int col = 0; col <  columns; col++) {
                if (grid[col][rows].falling == true && grid[col][rows].color > 0 && grid[col][rows].color <  9) {
                    score +=  bonusPoints;
                }
            }
        }
    }

    /**
     * Fits whole bubbles inside the margins on both axes. lastRow is an index, so the row count is
     * one more than this value.
     */
    public void computeGridSize() {
        short bubbleWidth = screen.imageWidth(1);
        short bubbleHeight = screen.imageHeight(1);

        columns =  (screen.screenWidth - (gridLeft * 2)) / bubbleWidth;
        lastRow =  (screen.screenHeight - (gridTop * 2)) / bubbleHeight - 1;
        System.out.println(columns);
        System.out.println(lastRow);
    }

    /**
     * Loads a level file and rebuilds every cell from it. When level is 0 the game runs in normal
     * mode and level is set to 1. Any other value makes it a puzzle level. The grid, levelData and
     * flyingBubble must already exist, which initBoard ensures. The early exits send play back to
     * the title menu.
     */
    public void loadLevel(int levelCnt) {
        int readCount;
        int i;
        int row1;
        int col1;
        String str;
        System.out.println(( new StringBuffer()).append("Caricamento livello ").append(levelCnt).toString());
        str = "";
        readCount = 0;
        i = 0;
        // Registration gate. While registrationNeeded is set, level 3 and above are refused and
        // play returns to the title screen.
        if( screen.registrationNeeded &&  levelCnt>=3 ) {
                if (screen.soundOn) {
                    playSound(5);
                }
                screen.showMessage(screen.menuItems[20]);
                state = "menu";
                screen.images[BACKGROUND] = null;
                System.gc();
                screen.loadImage(IMG_TITLE,"/res/title");
                counter = 0;
                score = 0;
                screen.drawTransitionSimple(1, 255, 255, 255);
                screen.drawTransitionSimple(1, 0, 0, 0);
                return;
        }

        // Levels 51 to 100 replay files 1 to 50 with a faster drop. Example: level 57 loads
        // level7.lv and sets dropInterval to 6. Level 50 and below use an interval of 8.
        if( (levelCnt > 50) && (levelCnt <= 100) ) {
            levelCnt -= 50;	// Beyond 50 levels we start over
            dropInterval = 6;
        } else {
            if( levelCnt <= 50 ) {
                dropInterval = 8;
            }
        }
        // Past level 100 there is nothing left to load. A message is shown for ten seconds and
        // play returns to the menu.
        if( levelCnt > 100 ) {
            if( screen.soundOn ) {
                playSound(2);
            }
            screen.showMessage(screen.menuItems[21]);
            try {
                Thread.sleep(10000L);
            } catch (Exception e) {
            }
            state = "menu";
            screen.images[BACKGROUND] = null;
            System.gc();
            screen.loadImage(IMG_TITLE,"/res/title");
            counter = 0;
            score = 0;
            screen.drawTransitionSimple(1, 255, 255, 255);
            screen.drawTransitionSimple(1, 0, 0, 0);
            return;
        }
        rowsFlipped =  false;
        levelComplete =  false;

        // Cleared first so a short file leaves the remaining cells at 0, which means empty.
        for (int p = 0; p < ( columns * (lastRow + 1)); p++) {
            levelData[p] = 0;
        }

        screen.openLangFile("/lev/level" + levelCnt + ".lv");
        // Each character of each line is one cell value. Integer.parseInt throws
        // NumberFormatException on any non-digit, and more digits than columns × (lastRow + 1)
        // overrun levelData.
        while( screen.endOfFile==false ) {
            str =  screen.readLine();
            for (int c = 0; c < str.length(); c++) {
                char digit;
                digit =  str.charAt(c);
                levelData[readCount] =  Integer.parseInt(String.valueOf(digit));
                readCount++;

            }
        }
        screen.resetInput();
        for (row1 = 0; row1 <= lastRow; row1++) {
            int offset;
            if (row1 % 2 != 0) {
                offset =  (screen.imageWidth(1) / 2);
            } else {
                offset =  0;
            }

                if (rowsFlipped == true) {
                    if (offset > 0) {
                        offset =  0;
                    } else {
                        offset =  (screen.imageWidth(1) / 2);
                    }
                }

            // Cells are rebuilt from scratch each load, so every flag starts from a known value.
            for (col1 = 0; col1 <  columns; col1++) {
                grid[col1][row1] = new Settings();
                // Cell centres are stored in pixels, without the
                // row shift, which is added when the cell is drawn.
                grid[col1][row1].x = gridLeft + (col1 * screen.imageWidth(1)) + (screen.imageWidth(1)/2);
                grid[col1][row1].y =  gridTop + row1 * screen.imageHeight(1) + (screen.imageHeight(1)/2);

                // i walks levelData in the same order it was filled, so file digit n goes to row n
                // / columns, column n % columns.
                int cellValue = levelData[i];
                i++;


                if (cellValue != 0) {
                    grid[col1][row1].color = cellValue;
                } else {
                    grid[col1][row1].color = 0;
                }
                grid[col1][row1].moving = false;
                grid[col1][row1].falling = false;
                grid[col1][row1].attached = true;
                grid[col1][row1].visited = false;
            }
        }

        // gameMode must be set before resetShooter runs, because resetShooter picks colours
        // according to the mode.
        if (level == 0) {
            level = 1;
            gameMode = "normal";
        } else {
            gameMode = "puzzle";
        }

        // Called twice on purpose. The first call moves the old preview colour into the shot and
        // draws a new preview from the new board. The second moves that fresh preview into the
        // shot and draws another, so neither colour is left over from the previous level.
        // levelComplete was cleared above, so both calls do the work rather than just restarting
        // the banner.
        resetShooter();
        resetShooter();
        shotCount = 0;
        shooter.angle = 90;	// Set starting angle of cannon
        shooter.shotAngle = 90;	// Angle used for the next shot
        // messageTimer 0 starts the level banner, and needCalcScore forces the HUD strip to be
        // redrawn.
        messageTimer = 0;
        cueTimer = 0;
        needCalcScore = true;

    }//loadLevel

    /**
     * Loads every image into its numbered slot and every sound into sounds[1..5], moving the
     * progress bar after each step. The sound menu label is captured from menuItems[2] before
     * refreshSoundLabel overwrites that entry.
     */
    public void loadAssets() {

        screen.pauseLabel = screen.menuItems[17];
        soundLabel = screen.menuItems[2];
        refreshSoundLabel();

        screen.loadImage(SHOOTER_ID,"/res/bubble_gun");
        showProgress(1);
        screen.loadImage(BALL_1,"/res/bub1");
        showProgress(2);
        screen.loadImage(BALL_2,"/res/bub2");
        showProgress(3);
        screen.loadImage(BALL_3,"/res/bub3");
        showProgress(4);
        screen.loadImage(BALL_4,"/res/bub4");
        showProgress(5);
        screen.loadImage(BALL_5,"/res/bub5");
        showProgress(6);
        screen.loadImage(BALL_6,"/res/bub6");
        showProgress(7);
        screen.loadImage(7,"/res/bub7");
        showProgress(8);
        screen.loadImage(8,"/res/bub8");
        showProgress(9);
        screen.loadImage(BLOCK,"/res/block");
        showProgress(10);
        screen.loadImage(BUBBLE_BASE,"/res/base");
        showProgress(11);
        screen.loadImage(11,"/res/destroy1");
        showProgress(12);
        screen.loadImage(12,"/res/destroy2");
        showProgress(13);
        screen.loadImage(13,"/res/destroy3");
        showProgress(14);
        screen.loadImage(14,"/res/destroy4");
        showProgress(15);
        screen.loadImage(15,"/res/destroy5");
        showProgress(16);
        screen.loadImage(16,"/res/destroy6");
        showProgress(17);
        screen.loadImage(17,"/res/destroy7");
        showProgress(18);
        screen.loadImage(18,"/res/destroy8");
        showProgress(19);
        screen.loadImage(NO_COLOR,"/res/bub9");
        showProgress(20);
        screen.loadImage(IMG_TITLE,"/res/title");
        showProgress(21);
        screen.loadImage(IMG_GAME,"/res/game");
        showProgress(22);
        screen.loadImage(IMG_GAME_OVER,"/res/over");
        showProgress(23);
        // The loading-screen image is released here to save memory once the title and game-over
        // images are loaded.
        screen.images[SHOOTER_ID] = null; // free loading screen image
        System.gc();
        screen.loadImage(IMG_GUN,"/res/gun");
        showProgress(24);
        screen.loadImage(BACK_BLOCK,"/res/backblock1");
        showProgress(25);
        screen.loadImage(35,"/res/backblock2");
        showProgress(26);
        loadMidi("/audio/ball.mid", 1);
        loadMidi("/audio/finish.mid", 2);
        showProgress(27);
        loadMidi("/audio/gameover.mid", 3);
        loadMidi("/audio/time.mid", 4);
        showProgress(28);
        loadMidi("/audio/pause.mid", 5);
        showProgress(29);

    }

    /**
     * Record 1 of the "Settings" store holds "0" for sound off. Any other text, and an empty
     * store, turns sound on.
     */
    public void loadSettings() {
        String st = "";
        screen.openStore("Settings");
        if( screen.numRecords(screen.recordStore)==0 ) {
            st = "1";

        } else {
            st = screen.getRecordString(1);
        }
        System.out.println(new StringBuffer().append("Caricato: ").append(st).toString());
        if( st.compareTo("0")==0 )
            screen.soundOn = false;
        else
            screen.soundOn = true;
        screen.closeStore("Settings");
    }



    /**
     * Auto-fire countdown, counted in frames. At the loop's roughly 25 frames a second, 400 frames
     * is about 16 seconds. The test for 400 is checked first. Then "1", "2" and "3" are shown for
     * 24 frames from frames 351, 301 and 251, with a beep on the first frame of each. If a shot is
     * already in flight at 400, the counter keeps climbing and nothing is drawn until landShot
     * resets it on landing.
     */
    public void updateCueTimer() {
        cueTimer++;
        if (cueTimer >= 400 && flyingBubble.moving == false) {
            cueTimer = 0;
            shooter.shotAngle = shooter.angle;
            flyingBubble.moving = true;
        } else if (cueTimer > 350 && cueTimer < 375) {
            drawCounter("1");
            if (screen.soundOn && cueTimer == 351) {
                playSound(4);
            }
        } else if (cueTimer > 300 && cueTimer < 325) {
            drawCounter("2");
            if (screen.soundOn && cueTimer == 301) {
                playSound(4);
            }
        } else if (cueTimer > 250 && cueTimer < 275) {
            drawCounter("3");
            if (screen.soundOn && cueTimer == 251) {
                playSound(4);
            }
        }
    }

    /**
     * Runs every gameplay frame. It advances the shot, finds the cell under it, and on contact
     * with the top or an occupied cell places the bubble. It then finds and pops its group, drops
     * loose bubbles, scores, advances the row-drop counter, checks for game over and reloads the
     * shooter.
     */
    public void landShot() {
        int row;
        int col;
        int isIt;
        int offset;

        isIt = 0;
        if (flyingBubble.moving == true) {
            flyingBubble.prevX = flyingBubble.x;
            flyingBubble.prevY = flyingBubble.y;
            // The step is a trig lookup times speed, added in 1/128-pixel units. dirX is flipped
            // by drawSprites at the walls. dirY is never changed here, so vertical motion keeps
            // its sign.
            flyingBubble.x +=  flyingBubble.dirX * (screen.sinLookup(shooter.shotAngle + 90) * flyingBubble.speed);
            flyingBubble.y +=  flyingBubble.dirY * (screen.cosine(shooter.shotAngle + 90) * flyingBubble.speed);
        }

        //Calculate what row we are in using y.
        row = ((flyingBubble.y >> 7) - (screen.imageHeight(1)/2) - gridTop) / screen.imageWidth(1);
        //Work out if this row is shifted or not
        if (row % 2 != 0) {
            offset =  (screen.imageWidth(1) / 2);
        } else {
            offset =  0;
        }
            if (rowsFlipped == true) {
                if (offset > 0) {
                    offset =  0;
                } else {
                    offset =  (screen.imageWidth(1) / 2);
                }
            }
        //Calculate what column we in x + offset.
        col = ((flyingBubble.x >> 7) - gridLeft - offset) / screen.imageWidth(1);
        //Keep the cell within the board.
        if (col > columns - 1) {
            col =  columns - 1;
        }
        if (col < 0) {
            col =  0;
        }
        if (row > lastRow) {
            row =  lastRow;
        }
        if (row < 0) {
            row =  0;
        }

        //Check for collisions with the top.
        if ((flyingBubble.y >> 7) - screen.imageHeight(1)/2 <= gridTop + (screen.imageHeight(1)/2)
                ) {
            isIt =  1;
        }

        //Check for collision with another bubble.
        if (grid[col][row].color > 0 && grid[col][row].color <  10) {
            //work out what row we should of hit, using the previous x and y
            row = ((flyingBubble.prevY >> 7) - gridTop - (screen.imageHeight(1)/2)) / screen.imageWidth(1);
            if (row % 2 != 0) {
                offset =  (screen.imageWidth(1) / 2);
            } else {
                offset =  0;
            }
                if (rowsFlipped == true) {
                    if (offset > 0) {
                        offset =  0;
                    } else {
                        offset =  (screen.imageWidth(1) / 2);
                    }
                }

            col = ((flyingBubble.prevX >> 7) - gridLeft - offset) / screen.imageWidth(1);
            //Make sure we are within the boundaries of our board.
            if (col > columns - 1) {
                col =  columns - 1;
            }
            //Make sure we are within the boundaries of our board.
            if (col < 0) {
                col =  0;
            }

            if (row > lastRow) {
                row =  lastRow;
            }

            if (row < 0) {
                row =  0;
            }

            isIt =  1;
        }

        if (isIt != 0) {
            flyingBubble.moving = false;
            cueTimer = 0;
            shotCount++;

            // The landed bubble is the first entry in chain. Adding 10 both marks it for the pop
            // animation and stops markIfMatch from matching it again, because markIfMatch compares
            // against the unmarked lastBubbleType.
            grid[col][row].color = flyingBubble.color;
            lastBubbleType =  flyingBubble.color;
            chainLength =  0;
            chain[chainLength][0] =  col;
            chain[chainLength][1] =  row;
            grid[col][row].color +=  10;
            chainLength++;
            //Collect the linked bubbles of the same colour.
            flagNeighbors(col, row);
            // chainLength grows while this loop runs, so it works as a breadth-first queue over
            // chain until no new matching neighbour is found.
            for (int k = 1; k < chainLength; k++)
            {
            	flagNeighbors(chain[k][0], chain[k][1]);
            }

            // Example: chainLength 2 means the shot joined only one same-coloured bubble, so both
            // marks are removed and nothing pops.
            if (chainLength <= 2) { //fewer than three linked bubbles: undo the marks
                for (int k = 0; k < chainLength; k++) {
                    grid[chain[k][0]][chain[k][1]].color -=  10;
                }
            } else { //popping time
                if( screen.soundOn ) {
                    playSound(1);
                }
                if( gameMode == "normal" ) {
                    updateLevelFromScore(); // increase level and drop speed depending on score
                }
                dropFloatingBubbles();
                updateScore();
                needCalcScore = true;
                
                // Popped cells already hold values above 10, which checkLevelCleared does not
                // count, so a board can be detected as cleared on the same shot that clears it.
                if (gameMode == "puzzle" && levelComplete == false) {
                    levelComplete = checkLevelCleared();
                }
            }

            // Example: with dropInterval 8, the eighth landing pushes the board down one row and
            // swaps which rows are shifted.
            if (shotCount >= dropInterval) {
                shotCount = 0;
                shiftRowsDown();
                if (rowsFlipped == true) {
                    rowsFlipped = false;
                } else {
                    rowsFlipped = true;
                }
            }
            checkGameOver();


            //Shoot again
            if (gameOver == false && levelComplete == false) {
                resetShooter();
            }
            return;
        }
    } //Landshot

    /**
     * Visits up to six hexagonal neighbours of a cell: two in the same row, and two each in the
     * rows above and below. Each match is appended to chain and marked. The diagonal column
     * depends on the neighbour row's shift: an unshifted neighbour row pairs with col and col + 1,
     * a shifted one with col - 1 and col. The row below is only checked while row < lastRow - 1.
     */
    public void flagNeighbors(int col, int row) {
        int offset;
        //Check row above.
        if (row > 0) {
            int above = row - 1;
            markIfMatch(col, above, lastBubbleType);

            if (above % 2 != 0) {
                offset =  (screen.imageWidth(1) / 2);
            } else {
                offset =  0;
            }
                if (rowsFlipped == true) {
                    if (offset > 0) {
                        offset =  0;
                    } else {
                        offset =  (screen.imageWidth(1) / 2);
                    }
                }

            if (offset == 0) {
                if (col < columns - 1) {
                    markIfMatch(col + 1, above, lastBubbleType);
                }
            } else if (col > 0) {
                markIfMatch(col - 1, above, lastBubbleType);
            }
        }

        //Check this row.
        //Look to the left.
        if (col > 0) {
            markIfMatch(col - 1, row, lastBubbleType);
        }

        //    Look to the right.
        if (col < columns - 1) {
            markIfMatch(col + 1, row, lastBubbleType);
        }

        //Check row below.
        if (row < lastRow - 1) {
            int below = row + 1;
            markIfMatch(col, below, lastBubbleType);

            if (below % 2 != 0) {
                offset =  (screen.imageWidth(1) / 2);
            } else {
                offset =  0;
            }
                if (rowsFlipped == true) {
                    if (offset > 0) {
                        offset =  0;
                    } else {
                        offset =  (screen.imageWidth(1) / 2);
                    }
                }

            if (offset == 0) {
                if (col < columns - 1) {
                    markIfMatch(col + 1, below, lastBubbleType);
                }
            } else if (col > 0) {
                markIfMatch(col - 1, below, lastBubbleType);
            }
        }
    }//flagneighbors

    /**
     * Only colours 1 to 8 count as remaining. Blocks, marked and grey cells are ignored. The loops
     * stop at the first bubble found. In puzzle mode a cleared board restarts the banner timer.
     */
    public boolean checkLevelCleared() {
        boolean cleared;
        cleared =  true;
        for (int row = 0; row <= lastRow && cleared; row++) {
            for (int col = 0; col <  columns && cleared; col++) {
                if (grid[col][row].color > 0 && grid[col][row].color <  9) {
                    cleared =  false;
                }
            }
        }
        if (cleared == true && gameMode == "puzzle") {
            messageTimer = 0;
            System.out.println("## FINITO ##");
        }
        return cleared;
    } //checkLevelCleared

    /**
     * Any settled (non-falling) bubble or block in the bottom row ends the game. Sound 3 plays
     * once for each such column found.
     */
    public void checkGameOver() {
        int row;

        row = lastRow;

        for (int col = 0; col <  columns; col++) {
            if (grid[col][row].color > 0 && grid[col][row].color <  10 && !grid[col][row].falling) {
                gameOver = true;
                if( screen.soundOn ) {
                    playSound(3);
                }
                shotCount = 0;
            }
        }
    } //checkGameOver

    /**
     * Levels rise in 2000-point bands, and from level 7 the drop interval shrinks by one per band.
     * Example: 14500 points gives level 8 with a drop every 6 shots. Below 2000 and from 20000 up,
     * nothing changes.
     */
    public void updateLevelFromScore() {
        if (score >= 2000 && score <  4000) {
            level = 2;
        }
        if (score >= 4000 && score <  6000) {
            level = 3;
        }
        if (score >= 6000 && score <  8000) {
            level = 4;
        }
        if (score >= 8000 && score <  10000) {
            level = 5;
        }
        if (score >= 10000 && score <  12000) {
            level = 6;
        }
        if (score >= 12000 && score <  14000) {
            level = 7;
            dropInterval = 7;
        }
        if (score >= 14000 && score <  16000) {
            level = 8;
            dropInterval = 6;
        }
        if (score >= 16000 && score <  18000) {
            level = 9;
            dropInterval = 5;
        }
        if (score >= 18000 && score <  20000) {
            level = 10;
            dropInterval = 4;
        }
    }

    /**
     * Only an exact colour match is added. The added 10 makes the same cell fail this test on
     * later visits, so no cell enters chain twice.
     */
    public void markIfMatch(int col, int row, int bubbleColor) {
        if (grid[col][row].color == bubbleColor) {
            grid[col][row].color +=  10;
            chain[chainLength][0] =  col;
            chain[chainLength][1] =  row;

            chainLength++;
        }
    }

    /**
     * Marks every inner-row bubble that can still reach the top through a path of bubbles;
     * markSettled then flags the rest as falling.
     */
    public void dropFloatingBubbles() {
        boolean reached;
        reached =  false;
        clearFlags();
        // Covers rows 1 to lastRow - 1 only: row 0 is always attached, and the bottom row is never
        // marked falling. Cells are checked from the bottom right upward.
        for (int row = lastRow - 1; row >= 1; row--) {
            for (int col = columns - 1; col >= 0; col--) {
                // Visited flags are reset before each cell's search, so every depth-first walk
                // starts fresh.
                clearVisitedFlags();
                // attached is cleared by clearFlags and set here on success, so cells checked
                // later in the loop can stop early on a neighbour already shown to be attached.
                reached =  canReach(grid[col][row], col, row);
                grid[col][row].attached = reached;
            }
        }
        markSettled();
    }

    /**
     * Quit-confirm box opened from the main menu. Its two entries wrap around. Entry 1 ends the
     * game loop. Entry 2, or the back key, closes the box and leaves the carousel on its last
     * entry (5, or 6 when registration is needed).
     */
    public void handleMenuInput() {
        if( screen.isKeyDown(-1) || screen.isKeyDown(1) || screen.isKeyDown(-10) || screen.isKeyDown(-59) ) {
            screen.clearKeyStates();
            menuIndice--;
            if (menuIndice < 1) {
                menuIndice = 2;
            }
        } else if( screen.isKeyDown(-6) || screen.isKeyDown(6) || screen.isKeyDown(-11) || screen.isKeyDown(-60) ) {
            screen.clearKeyStates();
            menuIndice++;
            if (menuIndice > 2) {
                menuIndice = 1;
            }
        } else if (screen.isKeyDown(-21) || screen.isKeyDown(21) || screen.isKeyDown(-20) || screen.isKeyDown(20)) {
            screen.clearKeyStates();
            if( menuIndice==1 ) {
                quit = true;
                inGameMenu = false;
            } else if (menuIndice == 2) {
                inGameMenu = false;
                if( screen.registrationNeeded )
                    menuIndice = 6;
                else
                    menuIndice = 5;

            }
        } else if( screen.isKeyDown(22) || screen.isKeyDown(-22) ) {
            screen.clearKeyStates();
            inGameMenu =  false;
            if( screen.registrationNeeded )
                menuIndice = 6;
            else
                menuIndice = 5;
        }
    }

    /**
     * Read once per frame during play. The first branch whose key is down wins. Angles change in
     * steps of 2 within 20 to 160. Keys 51 and 49 are cleared after one step, so they turn once
     * per press. The other turning keys are not cleared, so holding them turns every frame. A shot
     * only starts when none is in flight, and every fire key resets idleTime.
     */
    public void handleGameInput() {
    	 if( screen.isKeyDown(51) ) {
             screen.clearKey( 51 );
             if (shooter.angle > 20) {
                 shooter.angle -=  2;
             }
         } else if( screen.isKeyDown(50) ) {
             screen.clearKey( 50 );
         } else if( screen.isKeyDown(49) ) {
            screen.clearKey( 49 );
            if (shooter.angle < 160) {
                shooter.angle +=  2;
            }
        } else if( screen.isKeyDown(-5) || screen.isKeyDown(5) || screen.isKeyDown(-4) || screen.isKeyDown( 54 ) || screen.isKeyDown(-12) || screen.isKeyDown(-62)) {
            if (shooter.angle > 20) {
                shooter.angle -=  2;
            }
        } else if( screen.isKeyDown(-2) || screen.isKeyDown(2) || screen.isKeyDown(-3) || screen.isKeyDown( 52 ) || screen.isKeyDown(-13) || screen.isKeyDown(-61) ) {
            if (shooter.angle < 160) {
                shooter.angle +=  2;
            }
        } else if( screen.isKeyDown(-1) || screen.isKeyDown(1) || screen.isKeyDown(-59) ) {
            screen.clearKey( 20 ); screen.clearKey( -20 );
            screen.clearKey( 23 );
            screen.clearKey( 1 ); screen.clearKey( -1 );
            screen.clearKey( -10 ); screen.clearKey( -59 );
           // A new shot starts only when no bubble is in flight; the aim angle is fixed into
           // shotAngle when the shot starts.
           if (flyingBubble.moving == false) {
              flyingBubble.moving = true;
              shooter.shotAngle = shooter.angle;
            }
            idleTime = 0;
        } else if (screen.isKeyDown( 53 ) ) {

            screen.clearKey( 53 );

            if( flyingBubble.moving == false ) {
                flyingBubble.moving = true;
                shooter.shotAngle = shooter.angle;
            }
            idleTime = 0;
        } else if (screen.isKeyDown(-20) || screen.isKeyDown(20) || screen.isKeyDown(23) || screen.isKeyDown(-26)) {
            screen.clearKey( 32 );
            screen.clearKey( -26 );
            screen.clearKey( 13 );

            if( flyingBubble.moving == false ) {
                flyingBubble.moving = true;
                shooter.shotAngle = shooter.angle;
            }
            idleTime = 0;
        } else if (screen.isKeyDown( 35 ) ) {
            // Opens the in-game quit menu on its first entry. landShot is paused while it is
            // shown.
            screen.clearKeyStates();
            if( screen.soundOn ) {
                playSound(5);
            }
            inGameMenu = true;
            menuIndice = 1;
        } else if (screen.isKeyDown( 48 ) ) {
            // Toggles the dotted aim line drawn by traceAim.
            screen.clearKeyStates();
            if (aiming == true) {
                aiming = false;
            } else {
                aiming = true;
            }
        } else if( screen.isKeyDown( 42 ) ) {
            screen.clearKeyStates();
            if( screen.soundOn ) {
                playSound(5);
            }
            state = "pause";
        }
    }//handlegameinput


    /**
     * In-game menu shown over the running board. Entry 1 abandons the game and goes to the title
     * menu through resetGame(false). Entry 2, or the -22 key, closes the menu and resumes play.
     * menuIndice is reset to 1 after each choice.
     */
    public void handleOverlayInput() {
        if( screen.isKeyDown(-1) || screen.isKeyDown(1) || screen.isKeyDown(50) || screen.isKeyDown(-10) || screen.isKeyDown(-59) ) {
            screen.clearKeyStates();
            menuIndice--;
            if (menuIndice < 1) {
                menuIndice = 2;
            }
        } else if( screen.isKeyDown(-6) || screen.isKeyDown(6) || screen.isKeyDown(56) || screen.isKeyDown(-11) || screen.isKeyDown(-60) ) {
            screen.clearKeyStates();
            menuIndice++;
            if (menuIndice > 2) {
                menuIndice = 1;
            }
        } else if( screen.isKeyDown(-21) ) {
            screen.clearKeyStates();
            if( menuIndice==1 ) {
                resetGame(false);
            } else if (menuIndice == 2) {
                inGameMenu = false;
            }
            menuIndice=1;
        } else if( screen.isKeyDown(-22) ) {
            screen.clearKeyStates();
            inGameMenu =  false;
            menuIndice = 1;
        } else if( screen.isKeyDown(23) || screen.isKeyDown(-20) || screen.isKeyDown(20) || screen.isKeyDown( 53 ) || screen.isKeyDown( 13 ) || screen.isKeyDown( 32 ) ) {
            screen.clearKeyStates();
            if( menuIndice==1 ) {
                resetGame(false);
            } else if (menuIndice == 2) {
                inGameMenu = false;
            }
            menuIndice=1;
        }
    }

    /**
     * Game-over screen input. Left and right keys are swallowed. Entry 1 replays in the same mode
     * through resetGame(true), and entry 2 returns to the title menu. -22 is swallowed so it
     * cannot leak into the next screen.
     */
    public void handleEndInput() {
        if( screen.isKeyDown(-5) || screen.isKeyDown(5) || screen.isKeyDown(54) || screen.isKeyDown(-12) || screen.isKeyDown(-62) ) {
            screen.clearKeyStates();
        } else if( screen.isKeyDown(-2) || screen.isKeyDown(2) || screen.isKeyDown(52) || screen.isKeyDown(-13) || screen.isKeyDown(-61) ) {
            screen.clearKeyStates();
        } else if( screen.isKeyDown(-1) || screen.isKeyDown(1) || screen.isKeyDown(50) || screen.isKeyDown(-10) || screen.isKeyDown(-59) ) {
            screen.clearKeyStates();
            menuIndice--;
            if (menuIndice < 1) {
                menuIndice = 2;
            }
        } else if( screen.isKeyDown(-6) || screen.isKeyDown(6) || screen.isKeyDown(56) || screen.isKeyDown(-11) || screen.isKeyDown(-60) ) {
            screen.clearKeyStates();
            menuIndice++;
            if (menuIndice > 2) {
                menuIndice = 1;
            }
        } else if( screen.isKeyDown(-21) ) {
            screen.clearKeyStates();
            if( menuIndice==1 ) {
                resetGame(true);
            } else if( menuIndice==2 ) {
                resetGame(false);
            }
            menuIndice=1;
        } else if( screen.isKeyDown(-22) ) {
            screen.clearKeyStates();
        } else if( screen.isKeyDown(23) || screen.isKeyDown(-20) || screen.isKeyDown(20) || screen.isKeyDown( 53 ) || screen.isKeyDown( 13 ) || screen.isKeyDown( 32 ) ) {
            screen.clearKeyStates();
            if( menuIndice==1 ) {
                resetGame(true);
            } else if( menuIndice==2 ) {
                resetGame(false);
            }
            menuIndice=1;
        }
    }

    /**
     * Carousel of 5 entries, or 6 when registration is needed, wrapping at both ends. menuScroll
     * is set to ±17 so drawMainMenu slides the new entry in from that side. Without registration,
     * entry 5 is the quit entry: it opens the confirm box instead of the registration check.
     */
    public void handleMainMenuInput() {
        if( screen.isKeyDown(-5) || screen.isKeyDown(54) || screen.isKeyDown(-12) || screen.isKeyDown(-62) ) {
            screen.clearKeyStates();
        } else if( screen.isKeyDown(-2) || screen.isKeyDown(52) || screen.isKeyDown(-13) || screen.isKeyDown(-61) ) {
            screen.clearKeyStates();
        } else if( screen.isKeyDown(-1) || screen.isKeyDown(1) || screen.isKeyDown( 50 ) || screen.isKeyDown(-10) || screen.isKeyDown(-59) ) {
            screen.clearKeyStates();
            menuIndice--;
            menuScroll = -17;
            if( screen.registrationNeeded ) {
                if( menuIndice<1 ) {
                    menuIndice = 6;
                }
            } else if( menuIndice<1 ) {
                menuIndice = 5;
            }
        } else if( screen.isKeyDown(-6) || screen.isKeyDown(6) || screen.isKeyDown( 56 ) || screen.isKeyDown(-11) || screen.isKeyDown(-60) ) {
            screen.clearKeyStates();
            menuIndice++;
            menuScroll = 17;
            if( screen.registrationNeeded ) {
                if( menuIndice>6 ) {
                    menuIndice = 1;
                }
            } else if( menuIndice>5 ) {
                menuIndice = 1;
            }
        } else if (screen.isKeyDown(-21) || screen.isKeyDown(21) || screen.isKeyDown(23) || screen.isKeyDown(-20) || screen.isKeyDown(20) || screen.isKeyDown( 53 ) || screen.isKeyDown( 13 ) || screen.isKeyDown( 32 )) {
            screen.clearKeyStates();
            if (menuIndice == 1) {
                state = "menumode";
                menuIndice = 1;
            } else if (menuIndice == 2) {
                if( screen.soundOn ) {
                    screen.soundOn = false;
                } else {
                    screen.soundOn = true;
                }
                refreshSoundLabel();
            } else if (menuIndice == 3) {
                screen.runDialog(new StringBuffer().append("/lang/help_").append(screen.langIndex).append(".txt").toString(),1);
            } else if( menuIndice==4 ) {
                screen.runDialog(new StringBuffer().append("/lang/about_").append(screen.langIndex).append(".txt").toString(),0);
            } else if( menuIndice==5 ) {
                if( screen.registrationNeeded ) {
                    screen.checkRegistration();
                } else {
                    inGameMenu =  true;
                    menuIndice = 1;
                }
            } else if (menuIndice == 6) {
                inGameMenu = true;
                menuIndice = 1;
            }
        }
        // Key 35 is cleared so it cannot carry over into the game, where it opens the in-game
        // menu.
        if( screen.isKeyDown( 35 ) ) {
            screen.clearKeyStates();
        }
    }

    /**
     * Three entries: 1 starts at level 1, which loadLevel treats as puzzle mode; 2 starts at level
     * 0, which loadLevel turns into normal mode; 3 goes back. The title image is released before
     * the background loads to limit memory use. score is cleared after loadLevel because the early
     * exits inside loadLevel also reset it.
     */
    public void handleModeMenuInput() {
        if( screen.isKeyDown(-1) || screen.isKeyDown(1) || screen.isKeyDown( 50 ) || screen.isKeyDown(-10) || screen.isKeyDown(-59) ) {
            screen.clearKeyStates();
            menuIndice--;
            menuScroll = -17;
            if ( menuIndice < 1) {
                menuIndice = 3;
            }
        } else if( screen.isKeyDown(-6) || screen.isKeyDown(6) || screen.isKeyDown( 56 ) || screen.isKeyDown(-11) || screen.isKeyDown(-60) ) {
            screen.clearKeyStates();
            menuIndice++;
            menuScroll = 17;
            if( menuIndice>3 ) {
                menuIndice = 1;
            }
        } else if (screen.isKeyDown(-22)) {
            screen.clearKeyStates();
            state = "menu";
            menuIndice = 1;
        } else if( screen.isKeyDown(-21) || screen.isKeyDown(21) || screen.isKeyDown(23) || screen.isKeyDown(-20) || screen.isKeyDown(20) || screen.isKeyDown( 53 ) || screen.isKeyDown( 13 ) || screen.isKeyDown( 32 )) {
            screen.clearKeyStates();
            // Start Options Game Mode
            if (menuIndice == 1) {
                state  = "game";
                screen.images[IMG_TITLE] = null;
                System.gc();
                screen.loadImage(BACKGROUND,"/res/background");
                level = 1;
                loadLevel(level);
                score = 0;
            } else if (menuIndice == 2) { //Start Game Mode

                if (screen.registrationNeeded == true) {
                    if (screen.soundOn) {
                        playSound(5);
                    }
                    screen.showMessage(screen.menuItems[20]);
                    state = "menumode";
                    return;
                }

                state = "game";
                screen.images[IMG_TITLE] = null;
                System.gc();
                screen.loadImage(BACKGROUND,"/res/background");
                level = 0;
                loadLevel(level);
                score = 0;

            } else if (menuIndice == 3) {
                state = "menu";
            }
            menuIndice = 1;
        }
    }

    /**
     * Only two keys work while paused: -21 resumes play and -22 toggles sound, updating the pause
     * soft-key label.
     */
    public void handlePauseInput() {
        if (screen.isKeyDown(-21) ) {
            screen.clearKey(-21);
            state = "game";
        } else if( screen.isKeyDown(-22) ) {
            screen.clearKey(-22);
            if( screen.soundOn ) {
                screen.soundOn = false;
            } else {
                screen.soundOn = true;
            }
            refreshSoundLabel();
        }
    }

    /**
     * Ends the MIDlet straight away, whatever the flag.
     */
    public void destroyApp(boolean flag) {
        notifyDestroyed();
    }

     /**
      * Any inner-row cell that dropFloatingBubbles could not link to the top starts falling. Empty
      * cells are flagged as well; they draw nothing and are reset when the fall finishes.
      */
     public void markSettled() {
        for (int row = 1; row < lastRow; row++) {
            for (int col = 0; col <  columns; col++) {
                if (grid[col][row].attached == false) {
                    grid[col][row].falling = true;
                }
            }
        }
    }

    /**
     * Turns every queued cell into a falling bubble and empties the queue.
     */
    public void clearPending() {
        for (int del = 0; del < turnsPending; del++) {
            grid[pendingRemoval[del][0]][pendingRemoval[del][1]].falling = true;
        }
        turnsPending =  0;
    }

    /**
     * The barrel tip is computed in 1/128-pixel units and shifted back to pixels. The >> applies
     * after the +, so the whole sum is shifted. Three one-pixel lines side by side give a thicker
     * barrel. For the aim line, the far point is pushed 1000 scaled units out, and >> 7 << 7
     * rounds it down to a whole pixel before traceAim steps toward it.
     */
    public void drawShooter() {
        int handLen = 1000;

        shooter.tipX = ((shooter.x1<<7) + (screen.cosine(shooter.angle) * shooter.barrelLength )>>7);
        shooter.tipY = ((shooter.y1<<7) - (screen.sinLookup(shooter.angle) * shooter.barrelLength )>>7);

        screen.graphics.setColor(255,255,0);
        screen.drawImageMode(BUBBLE_BASE, screen.screenWidth/2, screen.screenHeight - screen.imageHeight(BUBBLE_BASE)/2 -2 , 1);
        screen.drawPrimitive( 0, shooter.x1, shooter.y1, shooter.tipX, shooter.tipY);
        screen.drawPrimitive( 0, shooter.x1+1, shooter.y1, shooter.tipX, shooter.tipY);
        screen.drawPrimitive( 0, shooter.x1-1, shooter.y1, shooter.tipX, shooter.tipY);

        // draw the aiming dots
        if (aiming == true) {
            traceAim(((shooter.x1<<7) + (screen.cosine(shooter.angle) * handLen)>>7<<7),
            		((shooter.y1<<7) - (screen.sinLookup(shooter.angle) * handLen)>>7<<7)
            		,shooter.x1 << 7, shooter.y1 << 7, AIM_RANGE);
        }

    }

    
    /**
     * Confirm box with two entries. The selected one is drawn red, the other grey.
     */
    public void drawMenu() {
        int yy = screen.screenHeight/2-20;

        screen.graphics.setColor( 255, 255, 255);
        screen.drawRoundPrimitive( 4, screen.screenWidth/2 - 30, yy, 60, 50, 20,20);
        screen.graphics.setColor( 150, 150, 150);
        screen.drawRoundPrimitive( 3, screen.screenWidth/2 - 30, yy, 60, 50, 20,20);
        screen.graphics.setColor( 0, 50, 255);
        screen.drawText( 1, screen.screenWidth/2, yy+ 4, (new StringBuffer()).append(screen.menuItems[6]).append(" ?").toString() , 0);
        // print elements of boxed menu
        if( menuIndice==1)
            screen.graphics.setColor(255,0,0);
        else
            screen.graphics.setColor(160,169,170);
        screen.drawText(1, screen.screenWidth/2,yy+20, screen.menuItems[11], 0);
        if( menuIndice==2)
            screen.graphics.setColor(255,0,0);
        else
            screen.graphics.setColor(160,169,170);
        screen.drawText(1, screen.screenWidth/2,yy+36, screen.menuItems[12], 0);

        // print soft-keys
        screen.drawSoftKey(true, screen.rgb(255,255,255), screen.rgb(190,190,190), screen.rgb(0,0,255), screen.menuItems[22]);
        screen.drawSoftKey( false, screen.rgb(255,255,255), screen.rgb(190,190,190), screen.rgb(0,0,255), screen.menuItems[23]);
    }

    

    /**
     * The background is placed inside the board margin. The side-block images are drawn at the
     * left edge and at the right edge.
     */
    public void drawBorders()
    {
        screen.drawImageMode(BACKGROUND, gridLeft, gridTop, 0);

        screen.drawImageMode( BACK_BLOCK, 0, 0, 0);
        screen.drawImageMode( 35, 0, screen.imageHeight(BACK_BLOCK), 0);

        screen.drawImageMode( 35, screen.screenWidth - screen.imageWidth(35), screen.imageHeight(BACK_BLOCK), 0);
        
    }
    
    
    
    
    /**
     * Shown only while registration is needed: the notice text centred in a white rounded box
     * sized to the text.
     */
    public void drawHeader() {

        if ( screen.registrationNeeded == true)
        {
            screen.graphics.setColor( 255, 255, 255);
            screen.drawRoundPrimitive( 4, screen.screenWidth/2-screen.stringWidth(screen.menuItems[20])/2-4, 1, screen.stringWidth(screen.menuItems[20])+8, 14, 8,8);
            screen.graphics.setColor(255, 0, 0);
            screen.drawText( 1, screen.screenWidth/2, 2, screen.menuItems[20], 0);
        }

    }
    
    /**
     * Each call greys one more row from the bottom up: dropCount goes from 0 to lastRow and then
     * stays there. Empty cells and blocks keep their value. offsetXIntro grows by 5 per frame: the
     * first title slides in from the left and stops at the centre, and the second then slides in
     * from the right. Once offsetXIntro passes the screen width plus half of each title's width,
     * the choice box appears. Example: on a 128-pixel screen with 40-pixel titles, that is after
     * 168 / 5, about 34 frames.
     */
    public void drawGameOver(){
        int i0 = 5;
        int offY = screen.imageHeight(IMG_GAME)/2;

        if (dropCount <= lastRow) {
            for (int col = 0; col <  columns; col++) {
                if (grid[col][lastRow - dropCount].color != 0 && grid[col][lastRow - dropCount].color != BLOCK) {
                    grid[col][lastRow - dropCount].color = NO_COLOR;
                }
            }
        }
        if (dropCount < lastRow) {
            dropCount++;
        }
        if (offsetXIntro <= screen.screenWidth + screen.imageWidth(IMG_GAME)/2 + screen.imageWidth(IMG_GAME_OVER)/2 )
        {
            offsetXIntro+=i0;
        }
        else
        {

            screen.graphics.setColor( 255, 255, 255);
                screen.drawRoundPrimitive( 4, screen.screenWidth/2-34, offY+screen.imageHeight(IMG_GAME)+screen.imageHeight(IMG_GAME_OVER)-12, 64, 54, 20,20);
                screen.graphics.setColor( 150, 150, 150);
                screen.drawRoundPrimitive( 3, screen.screenWidth/2-34, offY+screen.imageHeight(IMG_GAME)+screen.imageHeight(IMG_GAME_OVER)-12, 64, 54, 20,20);
            screen.graphics.setColor( 0, 50, 255);
            screen.drawText( 1, screen.screenWidth/2, offY + screen.imageHeight(IMG_GAME) + screen.imageHeight(IMG_GAME_OVER) - 4, screen.menuItems[10], 0);

            if( menuIndice==1)
                screen.graphics.setColor(255,0,0);
            else
                screen.graphics.setColor(160,169,170);
            screen.drawText(1, screen.screenWidth/2,offY + screen.imageHeight(IMG_GAME) + screen.imageHeight(IMG_GAME_OVER)+12, screen.menuItems[11], 0);
            if( menuIndice==2)
                screen.graphics.setColor(255,0,0);
            else
                screen.graphics.setColor(160,169,170);
            screen.drawText(1, screen.screenWidth/2, offY + screen.imageHeight(IMG_GAME) + screen.imageHeight(IMG_GAME_OVER)+28, screen.menuItems[12], 0);
            screen.drawSoftKey(true, screen.rgb(255,255,255), screen.rgb(190,190,190), screen.rgb(0,0,255), screen.menuItems[22]);
        }
        if (offsetXIntro <= screen.screenWidth / 2 + (screen.imageWidth(IMG_GAME) / 2)) {
        	screen.drawImageMode(IMG_GAME, offsetXIntro -  screen.imageWidth(IMG_GAME)/2 , offY , 1);
        } else {
            screen.drawImageMode(IMG_GAME,  screen.screenWidth/2 ,offY ,1);
        }

        if (offsetXIntro > screen.screenWidth / 2 + (screen.imageWidth(IMG_GAME) / 2)) {
            screen.drawImageMode(IMG_GAME_OVER,  screen.screenWidth + (screen.imageWidth(IMG_GAME_OVER) / 2) - (offsetXIntro - (screen.screenWidth / 2 + (screen.imageWidth(IMG_GAME_OVER) / 2))), offY + screen.imageHeight(IMG_GAME_OVER), 1);
        }
    }

    /**
     * The preview bubble is drawn left of the shooter. A shot reaching either wall has dirX
     * reversed. A shot below the bottom edge is dropped and the shooter reloaded, unless the game
     * is over.
     */
    public void drawSprites() {
        screen.drawImageMode(nextBubble.color, screen.screenWidth/2 - 25, screen.screenHeight-((screen.imageWidth(1)/2)-4), 1);
        screen.drawImageMode(flyingBubble.color, flyingBubble.x>>7, flyingBubble.y>>7, 1);
        if (flyingBubble.x>>7 <= (screen.imageWidth(1)/2 + gridLeft)) {
            flyingBubble.dirX *=  CLOCKWISE;
        }

        if (flyingBubble.x>>7 >= screen.screenWidth - (screen.imageWidth(1)/2  +  gridLeft)) {
            flyingBubble.dirX *=  CLOCKWISE;
        }
        if (flyingBubble.y>>7 >=  screen.screenHeight + screen.imageHeight(1) && gameOver == false) { //KILL THE BUBBLE AND SHOOT ANOTHER
            resetShooter();
        }
    }

    /**
     * The bar grows 4 pixels per step. Example: step 29 draws a 116-pixel bar.
     */
    public void showProgress(int n) {
        int stepn = n*4;

		screen.clearScreen();
		screen.drawImageMode( SHOOTER_ID, screen.canvasWidth >> 1, screen.canvasHeight >> 1, 1);
		
        screen.graphics.setColor(255, 0, 0);       
        // loading progress bar
        screen.drawPrimitive(2,6, screen.screenHeight/2+20, stepn, 6);

        screen.graphics.setColor(255,255,255);
        screen.drawText( 1, screen.screenWidth/2, screen.screenHeight/2, screen.menuItems[16], 0);

        screen.flushFrame();
    }


    /**
     * Animates and draws every cell. Any marked cell (above 9 but not grey) sets popping, and
     * ticks then counts frames until 20, when those cells are emptied. Falling cells set dropping
     * and are drawn disappearCount pixels lower. After 25 frames that offset reaches 100, and the
     * cells are cleared. Blocks ignore the row shift.
     */
    public void updateBubbles() {

        if( popping == true )
            ticks++;
        if (dropping == true) {
            disappearCount +=  4;
        }

        updateShake();
        
        for (int rows = 0; rows <= lastRow; rows++) {
            for (int col = 0; col <  columns; col++) {
                int offset;
                if (rows % 2 != 0) {
                    offset =  (screen.imageWidth(1) / 2);
                } else {
                    offset =  0;
                }
                    if (rowsFlipped == true) {
                        if (offset > 0) {
                            offset =  0;
                        } else {
                            offset =  (screen.imageWidth(1) / 2);
                        }
                    }
                int realX = 0;
                // Blocks keep their unshifted position, so a block row stays flush with the walls.
                if (grid[col][rows].color != BLOCK) {
                    realX = grid[col][rows].x + offset;
                } else {
                    realX = grid[col][rows].x;
                }
                int realY = grid[col][rows].y;
                int position = grid[col][rows].color ;
                if( position > 9 && position != NO_COLOR) {
                    popping = true;
                    if( ticks >= 20 ) {
                        grid[col][rows].color = 0;
                        popping = false;
                    }
                }
                if (grid[col][rows].falling == true) {
                    dropping =  true;
                    if ((disappearCount >= 100)) {
                        grid[col][rows].falling = false;
                        grid[col][rows].color = 0;
                    }
                }

                position = grid[col][rows].color;
                if( grid[col][rows].falling == true && grid[col][rows].color <=10) {
                    if( position > 0 )  {
                        screen.drawImageMode(position, realX + shakeIndex, realY + disappearCount, 1);
                    }
                } else {
                    if (grid[col][rows].color == BLOCK) {
                        screen.drawImageMode(position, realX + shakeIndex, realY, 1);
                        // An extra copy of the block, half a bubble to the right, fills the gap at
                        // the right end of the row.
                        if (col >= columns - 1) {
                            screen.drawImageMode(position, realX + shakeIndex+ screen.imageWidth(BLOCK)/2, realY, 1);
                        }
                    } else {
                        if( position > 0 )
                            screen.drawImageMode(position, realX + shakeIndex, realY, 1);
                    }
                }
            }
        }
        // Puzzle completion is checked again once the fall finishes, because falling bubbles still
        // count as remaining while they are on the board.
        if (disappearCount >= 100) {
            disappearCount = 0;
            dropping = false;
            if(gameMode=="puzzle" && levelComplete==false) {
                levelComplete = checkLevelCleared();
            }
        }
        if( ticks >= 20 ) {
            ticks = 0;
            popping = false;
        }
    }
    
     /**
      * Draws the carousel: the selected entry in the middle, with the previous and next entries 14
      * pixels above and below. menuScroll moves 1 step toward 0 each frame. While it is non-zero,
      * the middle text is dimmed by 12 per step: at 17 the value is 255 - 204 = 51. Without
      * registration, item 5 is skipped in the display, so entry 5 shows item 6. Example: from
      * entry 4 the next line shows item 6.
      */
     public void drawMainMenu() {
        if( menuScroll> 0 )
            menuScroll--;
        if( menuScroll<0 )
            menuScroll++;

        int uy = screen.screenHeight - 27;
               
        if( menuScroll==0 ) {
            screen.graphics.setColor(255,255,255);
        } else {
            screen.graphics.setColor(255-screen.abs(menuScroll)*12, 255-screen.abs(menuScroll)*12, 255-screen.abs(menuScroll)*12); // fade scrolling words into white
        }
		
		if (screen.registrationNeeded  == true)
		{
			screen.drawText( 2, screen.screenWidth/2, uy+menuScroll, screen.menuItems[menuIndice], 0);
		}
		else if (menuIndice == 5 )
		{
		
			screen.drawText( 2, screen.screenWidth/2, uy+menuScroll, screen.menuItems[menuIndice+1], 0);
		}
		else
		{
          screen.drawText( 2, screen.screenWidth/2, uy+menuScroll, screen.menuItems[menuIndice], 0);
		}
		screen.graphics.setColor( 50, 50, 50);
		if( screen.registrationNeeded == true )
		{
			if (menuIndice < 6)
			{
				screen.drawText( 2, screen.screenWidth/2, uy+menuScroll+14, screen.menuItems[menuIndice+1], 0);
			}
			else
			{
				screen.drawText( 2, screen.screenWidth/2, uy+menuScroll+14, screen.menuItems[1], 0);
			}
			
			if (menuIndice > 1)
			{
				screen.drawText( 2, screen.screenWidth/2, uy+menuScroll-14, screen.menuItems[menuIndice-1], 0);
			}
			else
			{
				screen.drawText( 2, screen.screenWidth/2, uy+menuScroll-14, screen.menuItems[6], 0);
			}
		}
		else
		{
			if (menuIndice < 5)
			{
				if ((menuIndice + 1) == 5)
				{
					screen.drawText( 2, screen.screenWidth/2, uy+menuScroll+14, screen.menuItems[menuIndice+2], 0);
				}
				else
				{
					screen.drawText( 2, screen.screenWidth/2, uy+menuScroll+14, screen.menuItems[menuIndice+1], 0);
				}
			}
			else
			{
				screen.drawText( 2, screen.screenWidth/2, uy+menuScroll+14, screen.menuItems[1], 0);
			}
			
			if (menuIndice > 1)
			{
				if ((menuIndice - 1) == 5)
				{
					screen.drawText( 2, screen.screenWidth/2, uy+menuScroll-14, screen.menuItems[menuIndice-2], 0);
				}
				else
				{
					screen.drawText( 2, screen.screenWidth/2, uy+menuScroll-14, screen.menuItems[menuIndice-1], 0);
				}
			}
			else
			{
				screen.drawText( 2, screen.screenWidth/2, uy+menuScroll-14, screen.menuItems[6], 0);
			}			
		}	
        
        // print soft keys
        screen.drawSoftKey(true, screen.rgb(255,255,255), screen.rgb(190,190,190), screen.rgb(0,0,255), screen.menuItems[22]);
        
    }

     /**
      * Same carousel for the three mode entries, which use menuItems[7] to [9]. Example: at entry
      * 3 the next line wraps to item 7, and at entry 1 the previous line wraps to item 9.
      */
     public void drawMenuMode() {
        if( menuScroll> 0 )
            menuScroll--;
        if( menuScroll<0 )
            menuScroll++;

        int uy = screen.screenHeight - 27;
        if( menuScroll==0 ) {
            screen.graphics.setColor(255,255,255);
        } else {
            screen.graphics.setColor(255-screen.abs(menuScroll)*12, 255-screen.abs(menuScroll)*12, 255-screen.abs(menuScroll)*12); // fade scrolling words into white
        }
                
               
        // draw the selected entry with its neighbours above and below
        screen.drawText( 2, screen.screenWidth/2, uy+menuScroll, screen.menuItems[menuIndice+6], 0);
        screen.graphics.setColor( 50, 50, 50);
        if( menuIndice < 3 ) {
            screen.drawText( 2, screen.screenWidth/2, uy+menuScroll+14, screen.menuItems[menuIndice+6+1], 0);
        } else {
                screen.drawText( 2, screen.screenWidth/2, uy+menuScroll+14, screen.menuItems[menuIndice+6-2], 0);
        }
        if( menuIndice>1 ) {
                screen.drawText( 2, screen.screenWidth/2, uy+menuScroll-14, screen.menuItems[menuIndice+6-1], 0);
        } else {
                screen.drawText( 2, screen.screenWidth/2, uy+menuScroll-14, screen.menuItems[menuIndice+6+2], 0);
        }
        screen.drawSoftKey(true, screen.rgb(255,255,255), screen.rgb(190,190,190), screen.rgb(0,0,255), screen.menuItems[22]);
        screen.drawSoftKey(false, screen.rgb(255,255,255), screen.rgb(190,190,190), screen.rgb(0,0,255), screen.menuItems[9]);
    }
    

    

    /**
     * Animates over messageTimer frames. During frames 1 to 20 the box grows by 6 pixels per
     * frame; at frame 10 it is 60 pixels wide. From 21 to 80 the box holds with the text. From 81
     * to 99 it shrinks. The result is false while animating and true from 100 on, which gates the
     * caller's input. The level-complete text plays a sound when fully open.
     */
    public boolean showBanner(String text) {
        int yy = screen.screenHeight/2 - 6;
        boolean ret;

        if (messageTimer < 100) {
            messageTimer++;
            if (messageTimer <= 20) {

                screen.graphics.setColor( 255, 255, 255);
                screen.drawRoundPrimitive( 4, screen.screenWidth/2 - ((messageTimer)*3), yy, (messageTimer)*6, 24, 20,20);
                screen.graphics.setColor( 150, 150, 150);
                screen.drawRoundPrimitive( 3, screen.screenWidth/2 - ((messageTimer)*3), yy, (messageTimer)*6,24, 20,20);

                if ((text.compareTo(screen.menuItems[15]) == 0) && (messageTimer == 20) && (screen.soundOn)) {
                    playSound(2);
                }
            } else if (messageTimer <= 80) {
                screen.graphics.setColor( 255, 255, 255);
                screen.drawRoundPrimitive( 4, screen.screenWidth/2 - 60, yy,  120, 24, 20,20);
                
                screen.graphics.setColor( 150, 150, 150);
                screen.drawRoundPrimitive( 3, screen.screenWidth/2 - 60, yy,  120, 24, 20,20);

                screen.graphics.setColor( 255, 30, 0);
                screen.drawText( 1, screen.screenWidth/2, screen.screenHeight/2, text, 0);
            } else if (messageTimer < 100) {
                screen.graphics.setColor( 255, 255, 255);
                screen.drawRoundPrimitive( 4, screen.screenWidth/2 - ((100 - messageTimer)*3), yy, (100 - messageTimer)*6, 24, 20,20);
                screen.graphics.setColor( 150, 150, 150);
                screen.drawRoundPrimitive( 3, screen.screenWidth/2 - ((100 - messageTimer)*3), yy, (100 - messageTimer)*6, 24, 20,20);

            }
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Static overlay: the pause label in a small box, with the sound soft key on the right.
     */
    public void drawPauseScreen() {

        int uy = 0;

        // soft keys
        screen.drawSoftKey(true, screen.rgb(255,255,255), screen.rgb(190,190,190), screen.rgb(0,0,255), screen.menuItems[22]);
        screen.drawSoftKey(false, screen.rgb(255,255,255), screen.rgb(190,190,190), screen.rgb(0,0,255), screen.menuItems[2]);
     
        int ww = 60, hh = 20;
        screen.graphics.setColor( 255, 255, 255);
        screen.drawRoundPrimitive( 4, screen.screenWidth/2 - ww/2, screen.canvasHeight/2 - hh + 4, ww, hh, 25,25);
        screen.graphics.setColor( 150, 150, 150);
        screen.drawRoundPrimitive( 3, screen.screenWidth/2 - ww/2, screen.canvasHeight/2 - hh + 4, ww, hh, 20,20);
        uy = screen.canvasHeight/2 - hh + 10;
        screen.graphics.setColor(255, 0, 0);       
        screen.drawText( 1, screen.screenWidth/2, uy, screen.menuItems[17], 0);

    }
    
    /**
     * The strip is rebuilt only when needCalcScore is set: score right-aligned, and the first
     * three characters of menuItems[13] plus the level on the left. substring(0, 3) throws if that
     * item is shorter than three characters.
     */
    public void drawHud() {
        if (needCalcScore == true) {
            needCalcScore = false;
            Graphics hudGraphics = hud.getGraphics();
            hudGraphics.setFont( Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            hudGraphics.setColor(0);
            hudGraphics.fillRect(0,0,hud.getWidth(),hud.getHeight());
            // draw the game score
            hudGraphics.setColor(255, 255, 0);
            hudGraphics.drawString(Integer.toString(score),  screen.screenWidth-1, 0, Graphics.TOP|Graphics.RIGHT);
            hudGraphics.drawString(( new StringBuffer()).append(screen.menuItems[13].substring(0,3)).append(":").append(level).toString(),  1, 0, Graphics.TOP|Graphics.LEFT);
            hudGraphics=null;
            System.gc();
        }
        screen.drawImage(hud, 0, screen.screenHeight - 15, 0);

    }
    
    /**
     * counter counts up to 111 and then stops. Each bubble letter appears 10 frames after the
     * previous one. From frame 70, the gun image slides right by 3 pixels per frame. Example: at
     * counter 110 its x is 120 - (its width + 12).
     */
    public void drawTitleLetters() {
        int letterOffsetX = 4, letterOffsetY = 1, top = 22;
        if( counter <=110 )
           counter++;
        screen.drawImageMode(IMG_TITLE, screen.screenWidth/2, screen.imageHeight(IMG_TITLE)/2, 1);

        // letters appear one after another
        screen.graphics.setColor(0, 0, 0);
        if( counter>10 ) {
            screen.drawImageMode(BALL_1, 12, top, 0);
            screen.drawText(1, 12+letterOffsetX, top+letterOffsetY, "B", 1);
        }
        if( counter>20 ) {
            screen.drawImageMode(BALL_2, 31, top+14, 0);
            screen.drawText(1, 31+letterOffsetX, top+14+letterOffsetY, "U", 1);
        }
        if( counter>30 ) {
            screen.drawImageMode(BALL_3, 50, top, 0);
            screen.drawText(1, 50+letterOffsetX, top+letterOffsetY, "B", 1);
        }
        if( counter>40 ) {
            screen.drawImageMode(BALL_4, 68, top+14, 0);
            screen.drawText(1, 68+letterOffsetX, top+14+letterOffsetY, "B", 1);
        }
        if( counter>50 ) {
            screen.drawImageMode(BALL_5, 86, top, 0);
            screen.drawText(1, 86+letterOffsetX, top+letterOffsetY, "L", 1);
        }
        if( counter>60 ) {
            screen.drawImageMode(BALL_6, 104, top+14, 0);
            screen.drawText(1, 104+letterOffsetX, top+14+letterOffsetY, "E", 1);
        }

        if( counter>=70 ) {
            screen.drawImageMode(IMG_GUN, ((counter*3)-210) -  (screen.imageWidth(IMG_GUN)+12), top+34, 0);
        }
    }
    
    /**
     * Walks from (mX, mY) toward (tX, tY) in traceCount + 1 equal steps, in 1/128-pixel units,
     * drawing one dot per step. It stops on reaching the top margin or an occupied cell. The step
     * is diffX / traceCount with integer division, so any remainder is lost. Example: a diffX of
     * 25600 over 200 steps moves 128 units, one pixel, per step.
     */
    public void traceAim(int tX, int tY, int mX, int mY, int traceCount) {
        int diffX = tX - mX;
        int diffY = tY - mY;
        int dir = 1;
        int x = mX;
        int y = mY;

        for (int i = 0; i <= traceCount; i++) {
            int rows = 0;
            int col = 0;
            int offset;

            //Calculate what row we are in using y.
            rows = ((y >> 7) - (screen.imageHeight(1) / 2) - gridTop) / screen.imageWidth(1);

            if (rows % 2 != 0) {
                offset = (screen.imageWidth(1) / 2);
            } else {
                offset = 0;
            }
                if (rowsFlipped == true) {
                    if (offset > 0) {
                        offset = 0;
                    } else {
                        offset = (screen.imageWidth(1) / 2);
                    }
                }
            //Calculate what column we in x + offset.
            col = ((x >> 7) - gridLeft - offset) / screen.imageWidth(1);
            //Keep the cell within the board.
            if (col > columns - 1) {
                col = columns - 1;
            }
            if (col < 0) {
                col = 0;
            }
            if (rows > lastRow) {
                rows = lastRow;
            }
            if (rows < 0) {
                rows = 0;
            }

            //Check for collisions with the top.
            if ((y >> 7) - screen.imageHeight(1) / 2 <= gridTop + (screen.imageHeight(1) / 2)
                    ) {
                // Pushing i past the limit ends the loop after this step's drawing.
                i = traceCount + 1;
            }

            //Check for collision with another bubble.
            if (grid[col][rows].color == 0) {
	            screen.graphics.drawLine( x >> 7 , y >> 7, x >> 7 , y >> 7);
	            
	            //Bounce off the side.
                if (x <= screen.imageWidth(1) / 2 + gridLeft << 7) {
                    dir *= -1;
                }
                if (x >= screen.screenWidth - (screen.imageWidth(1) / 2) - gridLeft << 7) {
                    dir *= -1;
                }
                //Calculate new bullet position 
                x = x + (dir * (diffX / traceCount));
                y = y + (diffY / traceCount);
            } else {
                i = traceCount + 1;
            }
        }
    }
    
    /**
     * Depth-first search for a path of bubbles to the top. An empty cell fails. A cell already
     * known to be attached succeeds, as does any cell in row 0. Otherwise the cell is marked
     * visited and its neighbours are tried in order: up, up-diagonal, left, right, down,
     * down-diagonal. The first success returns at once. Neighbours with colour above 10, the cells
     * being popped, are not followed, so bubbles held up only by a popping group fall. Blocks (9)
     * still carry the link.
     */
    public boolean canReach(Settings cell, int col, int row) {
        boolean res = false;
        int offset;
        if (grid[col][row].color == 0) {
            res = false;
        } else if (grid[col][row].attached == true) {
            res = true;
        } else if (row == 0 && grid[col][row].color != 0) //Bubble on the top row stays attached
        {
            res = true;
        } else {
            // Marked before any recursion so the walk cannot loop back through this cell. The flag
            // stays set until clearVisitedFlags runs for the next cell.
            cell.visited = true; //Mark the current bubble as visited.
            if (row > 0) {
                if (grid[col][row - 1].visited == false) {
                    if (grid[col][row - 1].color <= 10 && grid[col][row - 1].color != 0) {
                        res = canReach(grid[col][row - 1], col, row - 1);
                        if (res == true) {
                            return res;
                        }
                    }
                }

                if (row % 2 != 0) {
                    offset = (screen.imageWidth(1) / 2);
                } else {
                    offset = 0;
                }
                // This test uses rowsFlipped == false while every other offset calculation uses
                // rowsFlipped == true, so the diagonal neighbour chosen here is taken from the
                // opposite shift.
                if (rowsFlipped == false) {
                    if (offset > 0) {
                        offset = 0;
                    } else {
                        offset = (screen.imageWidth(1) / 2);
                    }
                }
                if (offset == 0) {
                    if (col < columns - 1) {
                        if (grid[col + 1][row - 1].visited == false) {
                            if (grid[col + 1][row - 1].color <= 10 && grid[col + 1][row - 1].color != 0) {
                                res = canReach(grid[col + 1][row - 1], col + 1, row - 1);
                                if (res == true) {
                                    return res;
                                }
                            }
                        }
                    }
                } else if (col > 0) {
                    if (grid[col - 1][row - 1].visited == false) {
                        if (grid[col - 1][row - 1].color <= 10 && grid[col - 1][row - 1].color != 0) {
                            res = canReach(grid[col - 1][row - 1], col - 1, row - 1);
                            if (res == true) {
                                return res;
                            }
                        }
                    }
                }
            }

            // Same-row neighbours. Only the row index of the vertical steps is bounds-checked
            // above; these checks keep the column inside the board.
            if (col > 0) {
                if (grid[col - 1][row].visited == false) {
                    if (grid[col - 1][row].color <= 10 && grid[col - 1][row].color != 0) {
                        res = canReach(grid[col - 1][row], col - 1, row);
                        if (res == true) {
                            return res;
                        }
                    }
                }
            }

            if (col < columns - 1) {
                if (grid[col + 1][row].visited == false) {
                    if (grid[col + 1][row].color <= 10 && grid[col + 1][row].color != 0) {
                        res = canReach(grid[col + 1][row], col + 1, row);
                        if (res == true) {
                            return res;
                        }
                    }
                }
            }

            // The row below is searched only while row < lastRow - 1, so the bottom row is never
            // entered from above.
            if (row < lastRow - 1) {
                if (grid[col][row + 1].visited == false) {
                    if (grid[col][row + 1].color <= 10 && grid[col][row + 1].color != 0) {
                        res = canReach(grid[col][row + 1], col, row + 1);
                        if (res == true) {
                            return res;
                        }
                    }
                }

                if (row % 2 != 0) {
                    offset = (screen.imageWidth(1) / 2);
                } else {
                    offset = 0;
                }
                if (rowsFlipped == false) {
                    if (offset > 0) {
                        offset = 0;
                    } else {
                        offset = (screen.imageWidth(1) / 2);
                    }
                }
                if (offset == 0) {
                    if (col < columns - 1) {
                        if (grid[col + 1][row + 1].visited == false) {
                            if (grid[col + 1][row + 1].color <= 10 && grid[col + 1][row + 1].color != 0) {
                                res = canReach(grid[col + 1][row + 1], col + 1, row + 1);
                                if (res == true) {
                                    return res;
                                }
                            }
                        }
                    }
                } else if (col > 0) {
                    if (grid[col - 1][row + 1].visited == false) {
                        if (grid[col - 1][row + 1].color <= 10 && grid[col - 1][row + 1].color != 0) {
                            res = canReach(grid[col - 1][row + 1], col - 1, row + 1);
                            if (res == true) {
                                return res;
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Ends the MIDlet directly.
     */
    public void exitGame() {
        notifyDestroyed();
    }

    /**
     * Gathers the distinct colours 1 to 8 among settled bubbles, at most 8, so colors always has
     * room. It then returns one at random. Unused slots hold 0, which never equals a real colour,
     * so the duplicate test cannot match them. With no colours left, the level is marked complete,
     * the banner restarts and 0 is returned; resetShooter maps that to colour 1.
     */
    public int pickRandomColor() {
        int typeCount = 0;
        int[] colors = new int[8];
        int duplicate = 0;
        int pick = 0;

        //check each ball on the board
        for (int row = 0; row <= lastRow; row++) {
            for (int col = 0; col <  columns; col++) {
                if (grid[col][row].color > 0 && grid[col][row].color <  9 && !grid[col][row].falling) {
                    //Check if this colour is already in the array.
                    for (int i = 0; i < 8 && duplicate == 0; i++) {
                        if (grid[col][row].color == colors[i]) {
                            duplicate = 1;
                        }
                    }
                    //Add type to array.
                    if (duplicate == 0) {
                        colors[typeCount] = grid[col][row].color;
                        typeCount++;
                    } else {
                        duplicate = 0;
                    }
                }
            }
        }
        if (typeCount > 0) {
            //select a random bubble from colors
            pick =  screen.randomInt(typeCount);
            return colors[pick];
        } else {
            levelComplete = true;
            messageTimer = 0;
            return 0;
        }
    }

    /**
     * The MIDI resource is turned into a prefetched player at the given index. On any failure the
     * slot keeps its previous value, and the error is only printed.
     */
    public void loadMidi(String name, int number) {
        InputStream stream = null ;
        try {
            stream = this.getClass().getResourceAsStream(name);
            sounds[number] =  Manager.createPlayer(stream, "audio/midi");
            sounds[number].prefetch();
            stream = null;
        } catch (Exception c) {
            System.out.println("................sound");
            c.printStackTrace();
        }
    }

    /**
     * Same as loadMidi but for a WAV resource.
     */
    public void loadWav(String name, int number) {
        InputStream stream = null ;
        try {
            stream = this.getClass().getResourceAsStream(name);
            sounds[number] =  Manager.createPlayer(stream, "audio/x-wav");
            sounds[number].prefetch();
            stream = null;
        } catch (Exception c) {
            System.out.println("................sound");
            c.printStackTrace();
        }
    }

    /**
     * Puts the shot back at the bottom centre in 1/128-pixel units, heading up at speed 7, and
     * shifts the preview colour into it. Normal mode draws the next colour with the same level
     * rule as shiftRowsDown. Puzzle mode picks only colours still on the board. When the level is
     * complete, only the banner is restarted.
     */
    public void resetShooter() {
        if (levelComplete == false) {

            flyingBubble.x = (screen.screenWidth / 2)<<7;
            flyingBubble.y = screen.screenHeight<<7;
            flyingBubble.dirX = 1;
            flyingBubble.dirY = 1;
            flyingBubble.moving = false;
            flyingBubble.falling = false;
            flyingBubble.attached = true;
            flyingBubble.visited = false;
            flyingBubble.speed = 7;
            if (gameMode == "normal") {
           	  	flyingBubble.color = nextBubble.color;
                if (level <= 6) {
                	 nextBubble.color =  screen.randomInt(level + 2) + 1;
                } else {
                	 nextBubble.color =  screen.randomInt(8) + 1;
                }

            } else if (gameMode == "puzzle") {
                flyingBubble.color = nextBubble.color;
                nextBubble.color = pickRandomColor();
                if (nextBubble.color <= 0) {
                    nextBubble.color = 1;
                }
            }
        } else {
            messageTimer = 0;
        }
    }

    /**
     * Fades out before loading the next level number. loadLevel's own checks handle levels past 50
     * and past 100.
     */
    public void nextLevel() {
            screen.drawTransitionSimple(1, 255, 255, 255);
            screen.drawTransitionSimple(1, 0, 0, 0);
            level++;
            loadLevel(level);
    }

    /**
     * Pausing is not supported: when the platform pauses the MIDlet, the MIDlet ends itself.
     */
    public void pauseApp() {
        notifyDestroyed();
    }

    public static void doNothing() {
    } // Dummy function

    /**
     * Only inner rows are reset. Row 0 is never searched and the bottom row is never marked,
     * matching the row range in dropFloatingBubbles.
     */
    public void clearFlags() {
        // Clear the attached flags of the inner rows.
        for (int row = 1; row < lastRow; row++) {
            for (int col = 0; col <  columns; col++) {
                grid[col][row].attached = false;
            }
        }
    }

    public void clearVisitedFlags() {
        // Clear the visited flags of the inner rows.
        for (int row = 1; row < lastRow; row++) {
            for (int col = 0; col <  columns; col++) {
                grid[col][row].visited = false;
            }
        }
    }

    

    /**
     * With restart true, the same mode is replayed: normal mode reloads via level 0, and puzzle
     * mode reloads the current level. Otherwise play returns to the title menu, swapping the
     * background image for the title and restarting the title animation. Either way the game-over
     * animation counters are rewound, so drawGameOver starts fresh next time.
     */
    public void resetGame(boolean restart) {
        if (restart == true) {
            if (gameMode == "normal") {
                score =  0;
                level =  0;
                loadLevel(level);
            } else if (gameMode == "puzzle") {
                score = 0;
                loadLevel(level);
            }
            offsetXIntro = 0;
            dropCount = 0;
            gameOver =  false;
            screen.drawTransitionSimple(1, 255, 255, 255);
            screen.drawTransitionSimple(1, 0, 0, 0);
        } else {
            state = "menu";

            screen.images[BACKGROUND] = null;
            System.gc();
            screen.loadImage(IMG_TITLE,"/res/title");

            offsetXIntro = 0;
            counter = 0;
            dropCount = 0;
            score =  0;
            gameOver =  false;
            inGameMenu = false;
            screen.drawTransitionSimple(1, 255, 255, 255);
            screen.drawTransitionSimple(1, 0, 0, 0);

        }
    }

    /**
     * Thread entry point. The whole game runs here, outside the platform's own callback thread.
     */
    public void run() {
        gameLoop();
    }

    /**
     * Writes "1" or "0" into record 1, creating it when the store is empty. loadSettings reads the
     * same record back.
     */
    public void saveSettings() {
        screen.openStore("Settings");
        if( screen.soundOn ) {
            if( screen.numRecords(screen.recordStore)==0 )
                screen.saveRecord("1");
            else
                screen.setRecord("1", 1 );
        } else {
            if( screen.numRecords(screen.recordStore)==0 )
                screen.saveRecord("0");
            else
                screen.setRecord("0", 1 );
        }
        screen.closeStore("Settings");
    }

    /**
     * Draws one countdown digit from updateCueTimer in a small box at the screen centre.
     */
    public void drawCounter(String txt) {
        screen.graphics.setColor( 255, 255, 255);     
        screen.drawRoundPrimitive( 4, screen.screenWidth/2 - 20, screen.screenHeight/2, 40, 18, 20,20);
        screen.graphics.setColor( 150, 150, 150);     
        screen.drawRoundPrimitive( 3, screen.screenWidth/2 - 20, screen.screenHeight/2, 40, 18, 20,20);
        screen.graphics.setColor(255, 0, 0);       
        screen.drawText( 1, screen.screenWidth/2, screen.screenHeight/2+4, txt, 0);
    }

    /**
     * The logo transition runs and holds for two seconds. Image slot 20 is then cleared before the
     * game's own images are loaded.
     */
    public void showSplash() {
        screen.drawTransition(2, 20, 0, 100, "/res/logo");
        try{ 
            Thread.sleep(2000L);
        } catch(Exception e) { }


        screen.images[20] = null;
        System.gc();
    }

    /**
     * Creates the canvas, shows it, and starts the game thread. All further work happens in run.
     */
    public void startApp() {
        display = Display.getDisplay(this);
        screen = new GameScreen();
        try {
            display.setCurrent( screen );
        } catch(Exception e) {}
        new Thread(this).start();
    }

    /**
     * Rebuilds menu entry 2 from the saved base label plus the on or off word (items 18 and 19).
     * soundLabel must be captured before the first call, which loadAssets does.
     */
    public void refreshSoundLabel() {
        if( screen.soundOn )
            screen.menuItems[2] = new StringBuffer().append(soundLabel).append( " ").append(screen.menuItems[18]).toString();
        else
            screen.menuItems[2] = new StringBuffer().append(soundLabel).append( " ").append(screen.menuItems[19]).toString();			
    }

    /**
     * On the last shot before a row drop, the board's x offset alternates between +1 and -1 each
     * frame. updateBubbles adds it to every cell, which makes the board shake. At any other time
     * it is 0.
     */
    public void updateShake() {
        if (shotCount == dropInterval - 1) {
            if (shakeIndex <= 0) {
                shakeIndex = 1;
            } else {
                shakeIndex = -1;
            }
        } else {
            shakeIndex = 0;
        }
    }

}
