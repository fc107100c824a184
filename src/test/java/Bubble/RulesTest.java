/*
 * Checks the game rules that the jobs depend on. Each test builds a board through Phone, drives
 * frames by hand and compares score, grid colours and flags. Covered are chain pops, falling
 * bubbles, row drops, game over, puzzle colour dealing, level speed, the idle timer, saved
 * settings and the text reader.
 */
package Bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

    @Test
    public void aChainOfThreePopsForTenEachAChainOfTwoDoesNot() {
        MainPRG game = Phone.game();
        // The colour-1 shot lands at column 4 of row 1 under the pair and forms a chain of three,
        // worth 3 × 10 = 30. The cell then holds 11 until 25 updateBubbles frames clear it to 0.
        Phone.board(game, "0000110000");
        Phone.fire(game, 1);
        assertEquals(30, game.score);
        assertEquals(11, game.grid[4][1].color);
        for (int i = 0; i < 25; i++) {
            game.updateBubbles();
        }
        assertEquals(0, game.grid[4][1].color);

        game.score = 0;
        // This time the shot touches only one colour-1 bubble, so the chain has two, nothing pops
        // and the score stays 0.
        Phone.board(game, "0000121000");
        Phone.fire(game, 1);
        assertEquals(0, game.score);
        assertEquals(1, game.grid[4][1].color);
        assertEquals(1, game.grid[4][0].color);
    }

    /**
     * Each board pops three bubbles and cuts two off, which fall; one more hangs from the top row
     * only through its diagonal neighbour, which canReach must find on either parity.
     */
    @Test
    public void bubblesCutOffFromTheTopFallForTwentyEachOnBothRowParities() {
        MainPRG game = Phone.game();
        String[][] boards = {
            {"0030110000", "0302000000", "0002000000"},
            {"3000110000", "0300002000", "0000002000"},
        };
        // The two bubbles expected to fall for each parity, given as column and row pairs.
        int[][] falling = {{3, 1, 3, 2}, {6, 1, 6, 2}};
        for (int parity = 0; parity < 2; parity++) {
            Phone.board(game, boards[parity]);
            // The second board is read with the rows flipped, so the diagonal neighbour of row 1
            // lies on the other side.
            game.rowsFlipped = parity == 1;
            game.score = 0;
            Phone.fire(game, 1);
            // Three popped at 10 each plus two cut off at 20 each gives 30 + 40 = 70.
            assertEquals(70, game.score);
            int[] fall = falling[parity];
            assertTrue(game.grid[fall[0]][fall[1]].falling);
            assertTrue(game.grid[fall[2]][fall[3]].falling);
            assertFalse(game.grid[1][1].falling);
            for (int i = 0; i < 30; i++) {
                game.updateBubbles();
            }
            assertEquals(0, game.grid[fall[0]][fall[1]].color);
            assertEquals(3, game.grid[1][1].color);
        }
    }

    @Test
    public void theEighthShotShakesThenDropsARowAndFlipsTheParity() {
        MainPRG game = Phone.game();
        game.loadLevel(1);
        // With seven shots counted, a single frame starts the shake. The eighth shot then drops
        // the rows, resets the count to 0 and flips the row parity.
        game.shotCount = 7;
        game.updateBubbles();
        assertTrue(game.shakeIndex != 0);
        int top = game.grid[0][0].color;
        Phone.fire(game, 8);
        assertEquals(0, game.shotCount);
        assertTrue(game.rowsFlipped);
        assertEquals(top, game.grid[0][1].color);
        for (int col = 0; col < game.columns; col++) {
            // The new top row holds 9 in every column, and the old top row is now row 1.
            assertEquals(9, game.grid[col][0].color);
        }
        assertFalse(game.gameOver);
    }

    @Test
    public void aStandingBubbleOnTheLastRowEndsTheGameAFallingOneDoesNot() {
        MainPRG game = Phone.game();
        Phone.board(game, "0000000000");
        game.grid[0][game.lastRow].color = 2;
        // A bubble on the last row that is marked falling does not end the game.
        game.grid[0][game.lastRow].falling = true;
        game.checkGameOver();
        assertFalse(game.gameOver);

        // Eight filled rows, pushed down by the drop on the eighth shot, put standing bubbles on
        // the last row.
        String[] rows = new String[8];
        for (int row = 0; row < rows.length; row++) {
            rows[row] = row % 2 == 0 ? "1212121212" : "3434343434";
        }
        Phone.board(game, rows);
        game.shotCount = 7;
        Phone.fire(game, 8);
        assertTrue(game.gameOver);
    }

    @Test
    public void puzzleDealsOnlyColoursStandingOnTheBoardAndAnEmptyOneIsCleared() {
        MainPRG game = Phone.game();
        Phone.board(game, "3500000000");
        // Colour 5 is marked falling, so across thirty deals only colour 3, the one still
        // standing, is dealt.
        game.grid[1][0].falling = true;
        for (int i = 0; i < 30; i++) {
            game.resetShooter();
            assertEquals(3, game.nextBubble.color);
        }
        // A board of 9s leaves no colour to deal, and resetShooter then marks the level complete.
        Phone.board(game, "9999999999");
        game.resetShooter();
        assertTrue(game.levelComplete);
    }

    @Test
    public void levelsFiftyOneToAHundredReplayTheFilesFasterThenTheGameEnds() throws Exception {
        MainPRG game = Phone.game();
        // Level 51 reuses the board of level1.lv, read row by row with CR LF line ends, but with a
        // drop interval of 6 instead of the 8 used at level 50. Loading level 101 returns to the
        // title menu.
        game.level = 51;
        game.loadLevel(51);
        assertEquals(6, game.dropInterval);
        String[] first = new String(Phone.resource("/lev/level1.lv")).split("\r\n");
        for (int row = 0; row < first.length; row++) {
            for (int col = 0; col < game.columns; col++) {
                assertEquals(first[row].charAt(col) - '0', game.grid[col][row].color);
            }
        }
        game.loadLevel(50);
        assertEquals(8, game.dropInterval);
        game.state = "game";
        game.screen.keyPressed(53);
        game.loadLevel(101);
        assertEquals("menu", game.state);
    }

    @Test
    public void arcadeLevelRisesEveryTwoThousandPointsAndDropsComeFasterFromTwelveThousand() {
        MainPRG game = Phone.game();
        // The level rises by one for every 2000 points: 1999 gives 1, 2000 gives 2 and 12000 gives
        // 7. The drop interval stays at 8 up to level 6 and then falls by one per level, so level
        // 7 gives 7 and level 10 gives 4.
        int[] scores = {1999, 2000, 11999, 12000, 18000};
        int[] levels = {1, 2, 6, 7, 10};
        int[] drops = {8, 8, 8, 7, 4};
        for (int i = 0; i < scores.length; i++) {
            game.score = scores[i];
            game.updateLevelFromScore();
            assertEquals(levels[i], game.level);
            assertEquals(drops[i], game.dropInterval);
        }
    }

    @Test
    public void idleCountdownFiresTheShotByItself() {
        MainPRG game = Phone.game();
        game.loadLevel(1);
        game.shooter.angle = 60;
        // For 399 frames no shot leaves. On frame 400 the bubble is fired at the angle the shooter
        // held, which becomes shotAngle.
        for (int frame = 1; frame < 400; frame++) {
            game.updateCueTimer();
            assertFalse(game.flyingBubble.moving);
        }
        game.updateCueTimer();
        assertTrue(game.flyingBubble.moving);
        assertEquals(60, game.shooter.shotAngle);
    }

    @Test
    public void soundSettingIsOnByDefaultAndSurvivesSaveAndLoad() {
        MainPRG game = Phone.game();
        // With the store deleted, loadSettings turns sound on. Both values then survive a save
        // followed by a load that starts from the opposite value.
        game.screen.deleteStore("Settings");
        game.screen.soundOn = false;
        game.loadSettings();
        assertTrue(game.screen.soundOn);
        for (int i = 0; i < 2; i++) {
            boolean on = i == 1;
            game.screen.soundOn = on;
            game.saveSettings();
            game.screen.soundOn = !on;
            game.loadSettings();
            assertEquals(on, game.screen.soundOn);
        }
    }

    @Test
    public void readersTakeCrLfLinesAndLatin1Letters() {
        GameScreen screen = Phone.screen();
        String[] lines = new String[100];
        assertEquals("Italiano", screen.wrapText("/lang/lang_2.txt", 0, 1, lines, 0, 176));
        assertEquals("2", screen.wrapText("/lang/lang_2.txt", 0, 2, lines, 0, 176));
        assertEquals("S\u00ec", screen.wrapText("/lang/lang_2.txt", 18, -1, lines, 0, 176));
        // Reading all of lang_1.txt wraps it into 24 lines, and the last of them is "Back".
        screen.wrapText("/lang/lang_1.txt", -1, -1, lines, 0, 176);
        assertEquals(24, screen.lineCount);
        assertEquals("Back", lines[23]);
    }
}
