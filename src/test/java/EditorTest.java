/*
 * Drives the level editor with the keys a user would press, through Phone, and checks what it
 * writes to the "levelNames" and "levels" record stores. It also checks how stored levels are
 * listed, played, edited and deleted. The static helpers are shared with EditorRulesTest and rely
 * on the editor's toolbar at y 6. There, x 6, 18, 30, 42, 54 and 66 pick the bug, goal, ball,
 * block, striker and node. Display.setCurrent is queued, so each helper waits for the screen that
 * the previous command opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Jobs 9 to 11: the level editor, the Load Level list and the level options. */
public class EditorTest {

    /** Bug at (50,50) under the goal; a ball runs along y 55 into it. */
    static final String HILL = "v128128f050050a045000b000055001000";

    private MainMenu menu;
    private LevelEditor editor;

    @Before
    public void start() throws Exception {
        menu = Phone.start();
        editor = menu.editor;
    }

    /**
     * Writes the name and the data under the same id. Phone.setRecord adds a new record instead
     * when the id is not yet below the store's next id, so callers store ids in order, starting
     * from the next free one.
     */
    static void storeLevel(int id, String name, String data) throws Exception {
        Phone.setRecord("levelNames", id, name);
        Phone.setRecord("levels", id, data);
    }

    /**
     * For a level not yet stored, Save opens the "Level Name" form instead of saving.
     */
    static Form nameForm(LevelEditor editor) throws Exception {
        Phone.send(editor, "Save");
        return (Form) Phone.waitFor("Level Name");
    }

    static void submit(Form form, String name) throws Exception {
        ((TextField) form.get(0)).setString(name);
        Phone.send(form, "Submit");
    }

    static void saveAs(LevelEditor editor, String name) throws Exception {
        submit(nameForm(editor), name);
        Phone.waitFor("Main Menu");
    }

    static List levelList(MainMenu menu) throws Exception {
        Phone.select(menu, "Load Level");
        // Waits for the list object itself rather than matching a title.
        Phone.waitUntil(() -> Phone.current() == menu.levelMenu);
        return menu.levelMenu;
    }

    static void openNewLevel(MainMenu menu) throws Exception {
        Phone.select(menu, "Make Level");
        // The Small size gives the 128 by 128 level that shows as v128128 in the saved strings.
        Phone.select((List) Phone.waitFor("Choose Size"), "Small");
        Phone.waitFor(menu.editor);
    }

    /** Places the bug at (15,95) and the goal at (85,21) with the keys. */
    static void placeBugAndGoal(LevelEditor editor) {
        // The cursor at (20,100) places the bug at (15,95), which the level stores as f015083.
        Phone.selectAt(editor, 6, 6);
        Phone.cursorTo(editor, 20, 100);
        Phone.press(editor, Canvas.FIRE);
        Phone.selectAt(editor, 18, 6);
        Phone.cursorTo(editor, 100, 30);
        Phone.press(editor, Canvas.FIRE);
    }

    private GameScreen play(String difficulty) throws Exception {
        // Like New Game, playing a stored level asks for a difficulty first.
        Phone.select((List) Phone.waitFor("Difficulty"), difficulty);
        return Phone.waitFor(menu.gameCanvas);
    }

    /** The options menu's worker thread must end when the menu is left. */
    private static boolean optionsWorkerRuns() {
        // Scans every live thread and reports any whose innermost frame belongs to LevelMenu.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            if (stack.length > 0 && stack[0].getClassName().equals("LevelMenu")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void makeLevelBuildsALevelWithTheKeysAndStoresIt() throws Exception {
        openNewLevel(menu);
        placeBugAndGoal(editor);
        Phone.selectAt(editor, 30, 6);       // ball
        Phone.cursorTo(editor, 40, 60);
        Phone.press(editor, Canvas.FIRE);    // shows the direction handles
        // The handle picked next, at (52,60), is the right-hand one and gives the ball direction
        // 001000.
        assertTrue(editor.handleSprites[2].isVisible());
        Phone.selectAt(editor, 52, 60);      // the right handle
        Phone.selectAt(editor, 42, 6);       // block: move, resize, release
        Phone.cursorTo(editor, 80, 90);
        Phone.press(editor, Canvas.FIRE);
        Phone.cursorTo(editor, 95, 101);     // the corner moves by 2 from (85,95)
        Phone.press(editor, Canvas.FIRE);
        Phone.selectAt(editor, 54, 6);       // striker
        Phone.cursorTo(editor, 20, 40);
        Phone.press(editor, Canvas.FIRE);
        Phone.selectAt(editor, 66, 6);       // node
        Phone.cursorTo(editor, 110, 110);
        Phone.press(editor, Canvas.FIRE);
        Phone.selectAt(editor, 54, 6);       // a second striker, deleted while held
        // GAME_C removes the striker still being held, so only the first striker is saved.
        Phone.press(editor, Canvas.GAME_C);

        saveAs(editor, "Garden");
        assertEquals("Garden", Phone.record("levelNames", 1));
        // The deleted second striker leaves no entry, and the ball keeps the right-hand direction
        // 001000.
        assertEquals("v128128f015083a085009b036044001000o075073020016s015023n105093", Phone.record("levels", 1));
        assertEquals("Garden", levelList(menu).getString(0));
    }

    @Test
    public void loadLevelPlaysTheStoredLevelAgainAndAgain() throws Exception {
        storeLevel(1, "Hill", HILL);
        List list = levelList(menu);
        assertEquals(1, list.size());
        Phone.select(list, "Hill");
        GameScreen game = play("Hard");
        BallGame board = GameScreen.getBoard(game);
        // A stored level is played in retry mode.
        assertTrue(game.retryMode);

        // The HILL ball runs into the bug, which costs a life and puts the bug back at its start y
        // 50.
        Phone.waitUntil(() -> game.lives == 2 && board.pointer != null && board.pointer.getY() == 50);
        // Reaching the goal of a stored level brings lives back to 3 with the score still 0, and
        // play goes on.
        Phone.hold(game, Canvas.UP, () -> game.lives == 3);
        assertEquals(0, game.score);
        assertTrue(game.playing);

        Phone.send(game, "Pause");
        List paused = (List) Phone.waitFor("Paused");
        // A stored level is saved as level -1, and resuming keeps that level and retry mode.
        assertEquals("-1", Phone.record("continue", 2));
        Phone.select(paused, "Resume");
        Phone.waitFor(game);
        assertTrue(game.retryMode);
        assertEquals(-1, game.level);
    }

    @Test
    public void levelOptionsLoadEditAndDelete() throws Exception {
        storeLevel(1, "Hill", HILL);
        storeLevel(2, "Lake", "v200200f010010a150150");
        Phone.send(levelList(menu), "Options");
        Phone.waitUntil(() -> Phone.current() == menu.optionsMenu);
        Phone.settle();
        Phone.select(menu.optionsMenu, "Load Level");
        GameScreen game = play("Easy");
        assertTrue(game.retryMode);
        // Leaving the options menu for the game must end its worker thread.
        Phone.waitUntil(() -> !optionsWorkerRuns());
        // Goal x 45 comes from HILL, the first entry, which the options acted on.
        assertEquals(45, GameScreen.getBoard(game).goal.getX());
        Phone.send(game, "Pause");
        Phone.select((List) Phone.waitFor("Paused"), "Exit");
        Phone.waitFor("Main Menu");

        List list = levelList(menu);
        // Selects Lake, the second entry, so the Options that follow act on it.
        list.setSelectedIndex(1, true);
        Phone.send(list, "Options");
        Phone.waitUntil(() -> Phone.current() == menu.optionsMenu);
        Phone.select(menu.optionsMenu, "Edit Level");
        Phone.waitFor(editor);
        assertTrue(editor.bugSprite.isVisible());
        // Lake's bug, stored at level y 10, shows at screen y 22.
        assertEquals(22, editor.bugSprite.getY());
        Phone.selectAt(editor, 54, 6);       // add a striker
        Phone.cursorTo(editor, 40, 40);
        Phone.press(editor, Canvas.FIRE);
        Phone.send(editor, "Save");
        Phone.waitFor("Main Menu");
        assertEquals("Lake", Phone.record("levelNames", 2));
        // Saving an edited level keeps its slot and its name and adds the new striker at the end.
        assertEquals("v200200f010010a150150s035023", Phone.record("levels", 2));

        list = levelList(menu);
        Phone.send(list, "Options");
        Phone.waitUntil(() -> Phone.current() == menu.optionsMenu);
        // Options acts on the first entry, Hill, again.
        Phone.select(menu.optionsMenu, "Delete Level");
        Phone.waitFor("Main Menu");
        // Deleting writes "@" as the name instead of removing the record, and the list then skips
        // that slot.
        assertEquals("@", Phone.record("levelNames", 1));
        list = levelList(menu);
        assertEquals(1, list.size());
        assertEquals("Lake", list.getString(0));
    }
}
