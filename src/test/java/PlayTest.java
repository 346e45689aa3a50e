/*
 * Plays through GameScreen as a user would, holding keys with Phone.hold while the game loop runs.
 * It checks lives, score, level changes, pickups, the end screens, pausing and continuing. Many
 * tests skip ahead by writing a saved game with Phone.saveGame and choosing "continue", which the
 * main menu then lists first. Saved games are kept in the "continue" record store, and high scores
 * in "highscore".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2 to 7: playing the built-in levels, lives, pickups, the end screens, pause and continue. */
public class PlayTest {

    /** A ball runs along y 55 into the bug, which waits at (50,55). */
    static final String DEATH = "v128128f050055a100000b000055001000";

    private MainMenu menu;
    private GameScreen game;

    @Before
    public void start() throws Exception {
        menu = Phone.start();
        game = menu.gameCanvas;
    }

    private BallGame board() {
        return GameScreen.getBoard(game);
    }

    private void newGame(String difficulty) throws Exception {
        Phone.select(menu, "New Game");
        Phone.select((List) Phone.waitFor("Difficulty"), difficulty);
        Phone.waitFor(game);
    }

    private void continueGame() throws Exception {
        Phone.select(menu, "continue");
        Phone.waitFor(game);
    }

    /** The end screen is complete once its Back command is added, after the high score is checked. */
    private void waitForEndScreen() throws Exception {
        // Pause, New Game and Back are the full command set only once the end screen is finished.
        // Checking gameOver alone would race the high score check.
        Phone.waitUntil(() -> Phone.commands(game).equals("Pause New Game Back"));
    }

    /** Level 1: crosses the ball's lane while the ball runs away from the bug, then goes up to the goal. */
    private void reachGoalOfLevelOne() throws Exception {
        // Moves the bug up to y 70, then waits for the ball to pass x 90 heading right, so the
        // final climb crosses the ball's lane behind it.
        Phone.hold(game, Canvas.UP, () -> board().pointer.getY() <= 70);
        Phone.waitUntil(() -> board().balls[0].getX() > 90 && board().ballDx[0] > 0);
        Phone.hold(game, Canvas.UP, () -> game.level == 2);
    }

    @Test
    public void newGameMovesTheBugAndScoresAtTheGoal() throws Exception {
        // Hard is difficulty 3.
        newGame("Hard");
        assertEquals(1, game.level);
        assertEquals(3, game.difficulty);
        // The bug starts level 1 at x 53.
        assertEquals(53, board().pointer.getX());
        Phone.hold(game, Canvas.LEFT, () -> board().pointer.getX() < 53);
        reachGoalOfLevelOne();
        // One goal on Hard is worth 30 points, and no life is lost on the way.
        assertEquals(30, game.score);
        assertEquals(3, game.lives);
        assertTrue(game.playing);
    }

    @Test
    public void aHitCostsALifeAndRestartsTheLevel() throws Exception {
        newGame("Easy");
        // On Easy, moving the bug up to y 60 puts it in the ball's path.
        Phone.hold(game, Canvas.UP, () -> board().pointer.getY() <= 60);
        // The hit restarts level 1 with one life fewer and the bug back at its start y 105.
        Phone.waitUntil(() -> game.lives == 2 && board().pointer != null && board().pointer.getY() == 105);
        assertEquals(1, game.level);
        assertTrue(game.playing);
    }

    @Test
    public void lastLifeEndsTheGameAndNewGameStartsAgain() throws Exception {
        // DEATH with 0 lives and a score of 40, so the first hit ends the game.
        Phone.saveGame(menu, DEATH, 3, 40, 0, "hard");
        continueGame();
        Phone.waitUntil(() -> game.gameOver);
        waitForEndScreen();
        // With no earlier high score, 40 is stored and flagged as new.
        assertEquals("40", Phone.record("highscore", 1));
        assertTrue(game.newHighScore);
        assertEquals("Pause New Game Back", Phone.commands(game));

        // New Game on the end screen restarts level 1 on the same canvas, with score 0, 3 lives
        // and the end-screen commands gone.
        Phone.send(game, "New Game");
        Phone.waitUntil(() -> game.playing && game.level == 1);
        Phone.settle();
        assertSame(game, Phone.current());
        assertTrue(game.playing);
        assertEquals(0, game.score);
        assertEquals(3, game.lives);
        assertFalse(game.newHighScore);
        assertEquals("Pause", Phone.commands(game));
    }

    @Test
    public void backOnGameOverReturnsToMenuWithoutSave() throws Exception {
        // A stored 90 beats the final 40, so it stays and no new high score is flagged.
        Phone.setRecord("highscore", 1, "90");
        Phone.saveGame(menu, DEATH, 3, 40, 0, "hard");
        continueGame();
        Phone.waitUntil(() -> game.gameOver);
        waitForEndScreen();
        assertEquals("90", Phone.record("highscore", 1));
        assertFalse(game.newHighScore);

        Phone.send(game, "Back");
        Phone.waitFor("Main Menu");
        Phone.settle();
        assertSame(menu, Phone.current());
        // With no saved game, the menu leads with "New Game" again, and the saved board record is
        // emptied.
        assertEquals("New Game", menu.getString(0));
        assertEquals("", Phone.record("continue", 1));
    }

    @Test
    public void pickupsFreezeBallsLetTheBugThroughBlocksAndGiveALife() throws Exception {
        // rocket, mine, a block and an exit in a row to the right of the bug
        Phone.saveGame(menu, "v128128f010050a100000x080050b000100001000o060040010030s024050n040050", 1, 0, 3, "hard");
        continueGame();
        // Each hold keeps the bug moving right until the next pickup takes effect: speed 0 from
        // the rocket, snapDisabled from the mine, then a fourth life.
        Phone.hold(game, Canvas.RIGHT, () -> board().ballDx[0] == 0);
        Phone.hold(game, Canvas.RIGHT, () -> board().snapDisabled);
        Phone.hold(game, Canvas.RIGHT, () -> game.lives == 4);
        assertEquals(0, board().ballDx[0]);
        // Once the pickup timers run out, the ball moves again at its stored speed 1 times
        // difficulty 3.
        Phone.waitUntil(() -> board().ballDx[0] != 0 && !board().snapDisabled);
        assertEquals(3, Math.abs(board().ballDx[0]));
    }

    @Test
    public void passingLevelSixteenCompletesTheGame() throws Exception {
        // A level-16 board with the bug just below the goal, so one climb finishes the game.
        Phone.saveGame(menu, "v128320f005288a001275", 16, 100, 2, "hard");
        continueGame();
        Phone.hold(game, Canvas.UP, () -> game.finished);
        waitForEndScreen();
        // 100 plus 30 for the goal on Hard.
        assertEquals(130, game.score);
        assertEquals("130", Phone.record("highscore", 1));
        assertTrue(game.newHighScore);
        assertEquals("Pause New Game Back", Phone.commands(game));

        Phone.send(game, "Back");
        Phone.waitFor("Main Menu");
        Phone.settle();
        assertSame(menu, Phone.current());
        assertEquals("New Game", menu.getString(0));
    }

    @Test
    public void pauseSavesTheGameAndResumeBringsItBack() throws Exception {
        newGame("Medium");
        Phone.hold(game, Canvas.LEFT, () -> board().pointer.getX() < 53);
        Phone.settle();
        // Read after settle, so the bug has stopped and this x matches the saved one.
        int x = board().pointer.getX();
        Phone.send(game, "Pause");
        List paused = (List) Phone.waitFor("Paused");
        assertEquals("1", Phone.record("continue", 2));
        assertEquals("0", Phone.record("continue", 3));
        assertEquals("3", Phone.record("continue", 4));
        assertEquals("medium", Phone.record("continue", 5));
        // The saved bug x is padded to three digits, so this prefix expects x to have two digits.
        assertTrue(Phone.record("continue", 1).startsWith("v128128f0" + x + "105a045000"));

        Phone.select(paused, "Resume");
        Phone.waitFor(game);
        Phone.settle();
        assertSame(game, Phone.current());
        assertTrue(game.playing);
        // Resume puts the bug back where it was and keeps difficulty 2.
        assertEquals(x, board().pointer.getX());
        assertEquals(2, game.difficulty);

        Phone.send(game, "Pause");
        Phone.select((List) Phone.waitFor("Paused"), "Exit");
        Phone.waitFor("Main Menu");
        // Exiting from the pause menu keeps the saved game, so the menu now leads with "continue".
        assertEquals("continue", menu.getString(0));
    }

    @Test
    public void hidingTheCanvasPausesTheGame() throws Exception {
        newGame("Easy");
        // Another screen replacing the canvas, such as an incoming call, must pause the game, save
        // it and stop its loop.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("Call"));
        Phone.waitFor("Paused");
        assertEquals("easy", Phone.record("continue", 5));
        assertFalse(game.running);
    }

    @Test
    public void continueResumesTheSavedLevelScoreAndLives() throws Exception {
        newGame("Hard");
        reachGoalOfLevelOne();
        Phone.send(game, "Pause");
        Phone.select((List) Phone.waitFor("Paused"), "Exit");
        Phone.waitFor("Main Menu");

        // The saved game comes back at level 2 with the score and lives earned on level 1, on
        // Hard.
        continueGame();
        Phone.settle();
        assertTrue(game.playing);
        assertEquals(2, game.level);
        assertEquals(30, game.score);
        assertEquals(3, game.lives);
        assertEquals(3, game.difficulty);
    }

    @Test
    public void continuingAStoredLevelFromAnEarlierRunReplaysItAfterADeath() throws Exception {
        // Level -1 marks a stored level, and its board string is DEATH.
        Phone.saveGame(menu, DEATH, -1, 0, 3, "easy");
        continueGame();
        Phone.waitUntil(() -> game.lives == 2);
        // After the hit the same stored board is replayed, with the bug back at (50,55) on a
        // 128-wide level.
        Phone.waitUntil(() -> board().pointer != null && board().pointer.getY() == 55);
        assertEquals(128, game.levelWidth);
        assertEquals(50, board().pointer.getX());
        assertTrue(game.playing);
    }
}
