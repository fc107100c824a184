/*
 * Drives the game through JUnit, one test per job in the order JOBS.md lists them, each starting
 * from a fresh game that Phone builds. Most tests press keys on the GameScreen and then call the
 * matching handle…Input method on the test thread, so each frame runs one step at a time. Tests
 * that need the game's own blocking loops (startApp, the language ring, the text dialogs, the
 * registration check) run them on another thread. Those tests then use Phone.hit and Phone.waitFor
 * to feed keys and wait until the loop has read each one.
 */
package Bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test for each job of ../shared/JOBS.md, in its order. */
public class JobsTest {

    @Test
    public void startShowsTheSplashThenTheLanguageRing() throws Exception {
        // The start time is taken before startApp, so the check below shows that at least 2000 ms
        // pass before the ring's images[2] is loaded.
        final MainPRG game = Phone.midlet();
        long start = System.currentTimeMillis();
        game.startApp();
        Phone.waitFor(() -> game.display.getCurrent() == game.screen);
        Phone.waitFor(() -> game.screen.images[2] != null);
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // Slot 20 stays empty at this point, and exactly two languages are offered.
        assertNull(game.screen.images[20]);
        assertEquals(2, game.screen.languageCount);
        // The -21 key is the left soft key on the ring; a non-null grid shows the game has moved
        // past loading. The quit flag then lets the loop end the MIDlet.
        Phone.hit(game.screen, -21);
        Phone.waitFor(() -> game.grid != null);
        game.quit = true;
        Phone.waitFor(() -> Phone.ended(game));
    }

    @Test
    public void theLanguageRingCyclesAndLoadsTheChosenTexts() throws Exception {
        final GameScreen screen = Phone.screen();
        final int[] chosen = new int[1];
        // selectLanguage blocks until a key confirms, so it runs on its own thread and reports
        // through a one-element array.
        Thread ring = Phone.run(() -> chosen[0] = screen.selectLanguage());
        Phone.waitFor(() -> screen.images[2] != null);
        // One press of -5 moves the ring from the first language to the second, and key 53
        // confirms it. Menu entries 1 and 11 then read from that language's texts.
        Phone.hit(screen, -5);
        Phone.waitFor(() -> screen.langIndex == 2);
        Phone.hit(screen, 53);
        ring.join();
        assertEquals(2, chosen[0]);
        assertEquals("Gioca", screen.menuItems[1]);
        assertEquals("S\u00ec", screen.menuItems[11]);
    }

    @Test
    public void loadingDrawsItsProgressBarAndLoadsImagesAndSounds() {
        MainPRG game = Phone.game();
        for (int i = 1; i <= 19; i++) {
            // Image slots 1 to 19 and 30 to 35 must be filled after loading, while slot 50 stays
            // empty.
            assertNotNull(game.screen.images[i]);
        }
        for (int i = 30; i <= 35; i++) {
            assertNotNull(game.screen.images[i]);
        }
        assertNull(game.screen.images[50]);
        for (int i = 1; i <= 5; i++) {
            assertNotNull(game.sounds[i]);
        }
        // Row 86 of the 128-wide back buffer must hold 116 pure red pixels once loading has drawn
        // its bar.
        assertEquals(116, Phone.count(Phone.pixels(game.screen.backBuffer, 0, 86, 128, 1), 0xFF0000));
    }

    @Test
    public void titleMenuHasFiveEntriesUnlessRegistrationIsNeeded() {
        MainPRG game = Phone.game();
        assertEquals("menu", game.state);
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++) {
            seen[i] = game.menuIndice;
            // Each -6 press plus one input frame moves the selection down. Six frames from entry 1
            // read 1, 2, 3, 4, 5, then wrap back to 1.
            game.screen.keyPressed(-6);
            game.handleMainMenuInput();
        }
        assertEquals("[1, 2, 3, 4, 5, 1]", java.util.Arrays.toString(seen));
        game.screen.registrationNeeded = true;
        game.menuIndice = 1;
        // With registration needed there is a sixth entry, so -1 from entry 1 wraps up to 6
        // instead of 5.
        game.screen.keyPressed(-1);
        game.handleMainMenuInput();
        assertEquals(6, game.menuIndice);
    }

    @Test
    public void soundIsToggledFromTheMenu() {
        MainPRG game = Phone.game();
        boolean on = game.screen.soundOn;
        game.menuIndice = 2;
        game.screen.keyPressed(-20);
        game.handleMainMenuInput();
        assertEquals(!on, game.screen.soundOn);
        // Entry 2's label is rewritten to describe the state the toggle will switch to next.
        assertEquals(on ? "Sound Off" : "Sound On", game.screen.menuItems[2]);
    }

    @Test
    public void helpAndAboutScrollTheChosenLanguagesText() throws Exception {
        final MainPRG game = Phone.game();
        String[] files = {"/lang/help_2.txt", "/lang/about_1.txt"};
        for (int entry = 3; entry <= 4; entry++) {
            final int size = Phone.resource(files[entry - 3]).length;
            // Entry 3 gives langIndex 2 and reads help_2.txt; entry 4 gives langIndex 1 and reads
            // about_1.txt.
            game.screen.langIndex = 5 - entry;
            // fileSize is cleared so the wait below only ends once this dialog has read the whole
            // file, byte count for byte count.
            game.screen.fileSize = 0;
            game.menuIndice = entry;
            game.screen.keyPressed(-20);
            Thread dialog = Phone.run(() -> game.handleMainMenuInput());
            Phone.waitFor(() -> game.screen.fileSize == size);
            // The dialog blocks until -22 is read; join makes sure it has returned before the next
            // entry is chosen.
            Phone.hit(game.screen, -22);
            dialog.join();
        }
    }

    @Test
    public void exitAsksThenSavesTheSettingsAndEnds() throws Exception {
        final MainPRG game = Phone.started();
        for (int i = 0; i < 4; i++) {
            // Four -6 presses take the selection from entry 1 to entry 5, and -20 chooses it,
            // which opens the exit box.
            Phone.hit(game.screen, -6);
        }
        Phone.hit(game.screen, -20);
        Phone.waitFor(() -> game.inGameMenu);
        // The store is deleted before confirming, so the record read afterwards can only have been
        // written by this exit.
        game.screen.deleteStore("Settings");
        Phone.hit(game.screen, -20);
        Phone.waitFor(() -> Phone.ended(game));
        game.screen.openStore("Settings");
        assertEquals(game.screen.soundOn ? "1" : "0", game.screen.getRecordString(1));
        game.screen.closeStore("Settings");
    }

    @Test
    public void modeMenuStartsPuzzleOrArcadeOrGoesBack() {
        MainPRG game = Phone.game();
        String[] modes = {"puzzle", "normal"};
        for (int entry = 1; entry <= 3; entry++) {
            game.state = "menumode";
            game.menuIndice = 1;
            // Entry n is reached with n-1 presses of -6. Entries 1 and 2 start puzzle and arcade
            // play at level 1 with a score of 0, and entry 3 goes back to the title.
            for (int i = 1; i < entry; i++) {
                game.screen.keyPressed(-6);
                game.handleModeMenuInput();
            }
            game.screen.keyPressed(-20);
            game.handleModeMenuInput();
            if (entry < 3) {
                assertEquals("game", game.state);
                assertEquals(modes[entry - 1], game.gameMode);
                assertEquals(1, game.level);
                assertEquals(0, game.score);
            } else {
                assertEquals("menu", game.state);
            }
        }
    }

    @Test
    public void puzzleAimsFiresAndGoesOnWhenTheBoardIsCleared() {
        MainPRG game = Phone.game();
        Phone.board(game, "0000110000");
        // Key 49 sets the angle to 92. Holding -5 then turns it one step per frame, so two frames
        // take 22 down to 20.
        game.screen.keyPressed(49);
        game.handleGameInput();
        assertEquals(92, game.shooter.angle);
        game.shooter.angle = 22;
        game.screen.keyPressed(-5);
        game.handleGameInput();
        game.handleGameInput();
        assertEquals(20, game.shooter.angle);
        // The key is released before firing so the held -5 does not keep turning the shooter
        // during the shot's frames.
        game.screen.keyReleased(-5);
        game.shooter.angle = 90;
        Phone.fire(game, 1);
        assertEquals(1, game.shotCount);
        // A colour-1 shot beside the two colour-1 bubbles makes a chain of three worth 10 each.
        // That pop clears the board and completes the level.
        assertEquals(30, game.score);
        assertTrue(game.levelComplete);
        // showBanner is called once per frame and returns true when the banner has finished.
        while (!game.showBanner(game.screen.menuItems[15])) {
        }
        game.nextLevel();
        assertEquals(2, game.level);
        assertFalse(game.levelComplete);
        assertEquals("puzzle", game.gameMode);
    }

    @Test
    public void arcadeDealsTheLevelsColoursAndPushesRowsOnTop() {
        MainPRG game = Phone.game();
        // Loading level 0 starts arcade mode, and the level becomes 1.
        game.level = 0;
        game.loadLevel(0);
        assertEquals("normal", game.gameMode);
        assertEquals(1, game.level);
        for (int i = 0; i < 50; i++) {
            // Across fifty deals, every next bubble takes a colour from 1 to 3.
            game.resetShooter();
            assertTrue(game.nextBubble.color >= 1 && game.nextBubble.color <= 3);
        }
        int below = game.grid[0][0].color;
        // shiftRowsDown moves the old top row into row 1 and fills a new row 0 with colours from 1
        // to 3.
        game.shiftRowsDown();
        assertEquals(below, game.grid[0][1].color);
        for (int col = 0; col < game.columns; col++) {
            assertTrue(game.grid[col][0].color >= 1 && game.grid[col][0].color <= 3);
        }
    }

    @Test
    public void gameOverGreysTheBoardThenPlaysAgainOrLeaves() {
        MainPRG game = Phone.game();
        game.loadLevel(1);
        int top = game.grid[0][0].color;
        endGame(game);
        // In the end box, -20 alone plays again: the same puzzle level is reloaded, so the top
        // cell comes back with its old colour. Pressing -6 first and then -20 returns to the title
        // instead.
        game.screen.keyPressed(-20);
        game.handleEndInput();
        assertFalse(game.gameOver);
        assertEquals(top, game.grid[0][0].color);
        assertEquals("puzzle", game.gameMode);
        endGame(game);
        game.screen.keyPressed(-6);
        game.handleEndInput();
        game.screen.keyPressed(-20);
        game.handleEndInput();
        assertFalse(game.gameOver);
        assertEquals("menu", game.state);
    }

    /** A bubble on the last row, then the frames that turn the board grey. */
    private static void endGame(MainPRG game) {
        // A standing bubble in column 3 of the last row is enough for checkGameOver to end the
        // game.
        game.grid[3][game.lastRow].color = 2;
        game.checkGameOver();
        assertTrue(game.gameOver);
        // One drawGameOver frame is run for each row from 0 to lastRow, and after them even the
        // top-left cell holds 19.
        for (int i = 0; i <= game.lastRow; i++) {
            game.drawGameOver();
        }
        assertEquals(19, game.grid[0][0].color);
    }

    @Test
    public void hashOpensTheExitBoxWhichReturnsToTheGameOrTheTitle() {
        MainPRG game = Phone.game();
        game.state = "game";
        game.loadLevel(1);
        // Key 35 opens the exit box. There, -22 closes it and play continues, while -20 leaves for
        // the title menu.
        game.screen.keyPressed(35);
        game.handleGameInput();
        assertTrue(game.inGameMenu);
        game.screen.keyPressed(-22);
        game.handleOverlayInput();
        assertFalse(game.inGameMenu);
        assertEquals("game", game.state);
        game.screen.keyPressed(35);
        game.handleGameInput();
        game.screen.keyPressed(-20);
        game.handleOverlayInput();
        assertEquals("menu", game.state);
    }

    @Test
    public void starPausesWhereTheSoftKeysResumeOrToggleSound() {
        MainPRG game = Phone.game();
        game.state = "game";
        game.loadLevel(1);
        boolean on = game.screen.soundOn;
        // Key 42 pauses the game. On the pause screen, -22 toggles sound without leaving, and -21
        // resumes play.
        game.screen.keyPressed(42);
        game.handleGameInput();
        assertEquals("pause", game.state);
        game.screen.keyPressed(-22);
        game.handlePauseInput();
        assertEquals(!on, game.screen.soundOn);
        game.screen.keyPressed(-21);
        game.handlePauseInput();
        assertEquals("game", game.state);
    }

    @Test
    public void hudShowsTheScoreAndTheLevelUnderTheBoard() {
        MainPRG game = Phone.game();
        game.loadLevel(1);
        // The screen is cleared first, so any pixel that is not black below the board was drawn by
        // drawHud. Rows 116 to 130 are checked for the level on the left and the score at the
        // right edge.
        game.screen.clearScreen();
        game.drawHud();
        assertFalse(game.needCalcScore);
        int[] level = Phone.pixels(game.screen.backBuffer, 0, 116, 40, 15);
        int[] score = Phone.pixels(game.screen.backBuffer, 118, 116, 10, 15);
        assertTrue(Phone.count(level, 0) < level.length);
        assertTrue(Phone.count(score, 0) < score.length);
    }

    @Test
    public void zeroShowsAndHidesTheAimGuide() {
        MainPRG game = Phone.game();
        game.loadLevel(1);
        // Key 48 toggles the guide, so the first press shows it and the second hides it.
        // drawShooter then leaves some non-black pixels in the top 100 rows only while the guide
        // is on.
        for (int shown = 1; shown >= 0; shown--) {
            game.screen.keyPressed(48);
            game.handleGameInput();
            game.screen.clearScreen();
            game.drawShooter();
            int[] above = Phone.pixels(game.screen.backBuffer, 0, 0, 128, 100);
            assertEquals(shown == 1, Phone.count(above, 0) < above.length);
        }
    }

    @Test
    public void registrationIsNotOfferedButEntryFiveStillReachesItsCheck() throws Exception {
        final MainPRG game = Phone.game();
        // Without registration needed, entry 5 opens the exit box instead of the check.
        game.menuIndice = 5;
        game.screen.keyPressed(-20);
        game.handleMainMenuInput();
        assertTrue(game.inGameMenu);
        game.inGameMenu = false;
        game.screen.registrationNeeded = true;
        game.menuIndice = 5;
        game.screen.keyPressed(-20);
        Thread menu = Phone.run(() -> game.handleMainMenuInput());
        // The test waits until the menu thread has read -20 before it starts feeding key 42.
        Phone.waitFor(() -> !game.screen.isKeyDown(-20));
        int prompts = 0;
        while (menu.isAlive()) {
            // Key 42 is pressed again each time the check has read the last press, and each press
            // is counted as one prompt answered.
            if (!game.screen.isKeyDown(42)) {
                game.screen.keyPressed(42);
                prompts++;
            }
            Thread.sleep(5);
        }
        // A press the check never read before the thread ended is taken off the count. Four
        // answered prompts leave registration still needed and the exit box closed.
        if (game.screen.isKeyDown(42)) {
            prompts--;
        }
        assertEquals(4, prompts);
        assertTrue(game.screen.registrationNeeded);
        assertFalse(game.inGameMenu);
    }

    @Test
    public void phoneInterruptShowsPauseUntilAKeyAndPauseAppEnds() throws Exception {
        MainPRG game = Phone.game();
        // After hideNotify, the next flushFrame with any key down clears the paused flag. Key 53
        // is consumed by that frame, and a letter key such as 113 works the same way.
        game.screen.hideNotify();
        game.screen.keyPressed(53);
        game.screen.flushFrame();
        assertFalse(game.screen.pausedFlag);
        assertFalse(game.screen.isKeyDown(53));
        game.screen.hideNotify();
        game.screen.keyPressed(113); // a letter key, as on a handset with a keyboard
        game.screen.flushFrame();
        assertFalse(game.screen.pausedFlag);
        game.pauseApp();
        assertTrue(Phone.ended(game));
    }
}
