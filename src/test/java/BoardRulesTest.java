/*
 * Checks that GameScreen parses a level string into BallGame's state and that encodeState writes
 * the same string back. It then calls BallGame.update by hand, outside the game loop, to watch
 * balls bounce. Each test loads a new level into the one board of the started phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The level string and ball rules that play and the saved game rest on. */
public class BoardRulesTest {

    private GameScreen game;
    private BallGame board;

    @Before
    public void start() throws Exception {
        game = Phone.start().gameCanvas;
        board = GameScreen.getBoard(game);
        // Difficulty 2 doubles each ball's stored direction when a level is parsed, and "medium"
        // is the name encodeState is given below.
        game.difficulty = 2;
        game.difficultyName = "medium";
    }

    private void updateUntil(Phone.Condition condition) throws Exception {
        // Runs at most 40 steps, then asserts the condition, so a bounce that never happens fails
        // here.
        for (int i = 0; i < 40 && !condition.holds(); i++) {
            board.update();
        }
        assertTrue(condition.holds());
    }

    @Test
    public void levelStringIsParsedAndEncodedBack() {
        String level = "v200140f010020a150030x100100b050060001-01b120080-01000o030040050010s070090n090110";
        game.parseLevel(level);
        assertEquals(200, game.levelWidth);
        assertEquals(128, game.levelHeight);
        // "b050060001-01" stores direction (1,-1), which is read as (2,-2) at difficulty 2.
        assertEquals(2, board.ballDx[0]);
        assertEquals(-2, board.ballDy[0]);
        assertEquals(-2, board.ballDx[1]);
        // Encoding with "medium" halves the speeds back and gives the exact input, and the next
        // line shows that encoding leaves the board's speed as it was.
        assertEquals(level, board.encodeState("medium"));
        assertEquals(2, board.ballDx[0]);
    }

    @Test
    public void ballsBounceOffWallsBlocksAndEachOther() throws Exception {
        game.parseLevel("v128128f100010a100100b004090-01000");
        updateUntil(() -> board.ballDx[0] > 0);
        // The ball starts at x 4 moving left, so it must turn at the left wall no more than 2 px
        // past it.
        assertTrue(board.balls[0].getX() >= -2);

        game.parseLevel("v128128f100010a100100b060040000001o050056030010");
        updateUntil(() -> board.ballDy[0] < 0);
        // The block's top edge is y 56, and an 8 px ball may overlap it by at most 3 px when it
        // turns.
        assertTrue(board.balls[0].getY() + 8 <= 56 + 3);

        game.parseLevel("v128128f100010a100100b010050001000b030050-01000");
        updateUntil(() -> board.ballDx[0] < 0 && board.ballDx[1] > 0);
        assertTrue(board.balls[0].getX() < board.balls[1].getX());
    }
}
