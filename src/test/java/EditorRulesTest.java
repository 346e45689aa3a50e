/*
 * Checks that the game and the editor read an editor level string the same way, and that saving a
 * loaded level keeps it intact. It also covers the rules for level names and for the 40 stored
 * slots. Levels are written straight into the "levelNames" and "levels" record stores with
 * EditorTest.storeLevel and read back with Phone.record. The editor is reached through the Options
 * menu of the Load Level list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The editor's level string, level names and the stored-level slots that jobs 9 to 11 rest on. */
public class EditorRulesTest {

    private MainMenu menu;
    private LevelEditor editor;

    @Before
    public void start() throws Exception {
        menu = Phone.start();
        editor = menu.editor;
    }

    /**
     * Returns only once an alert with exactly this text shows, so an alert with other text keeps
     * the wait going until it times out.
     */
    private Alert waitForAlert(String text) throws Exception {
        Phone.waitUntil(() -> Phone.current() instanceof Alert && text.equals(((Alert) Phone.current()).getString()));
        return (Alert) Phone.current();
    }

    @Test
    public void editorLevelStringIsReadBackByTheEditorAndTheGame() throws Exception {
        // Holds eight balls, one for each direction, and the editor must number them 0 to 7 in
        // this order, turning clockwise from straight up.
        String balls = "b020040000-01b040040001-01b060040001000b080040001001"
                + "b100040000001b120040-01001b140040-01000b160040-01-01";
        String level = "v300300f010020a200250" + balls + "o030100040020s050150n070150";
        EditorTest.storeLevel(1, "Maze", level);

        GameScreen game = menu.gameCanvas;
        game.difficulty = 1;
        game.parseLevel(level);
        BallGame board = GameScreen.getBoard(game);
        assertEquals(300, game.levelWidth);
        assertEquals(288, game.levelHeight);
        assertEquals(20, board.pointer.getY());
        assertEquals(40, board.balls[0].getY());
        // At difficulty 1 the second ball's stored direction (1,-1) is used unscaled.
        assertEquals(1, board.ballDx[1]);
        assertEquals(-1, board.ballDy[1]);

        editStoredLevel();
        // The editor draws each item 12 below its level y: the bug stored at y 20 shows at 32, and
        // the first ball stored at y 40 shows at 52.
        assertEquals(32, editor.bugSprite.getY());
        assertEquals(52, editor.itemSprites[0].getY());
        for (int k = 0; k < 8; k++) {
            assertEquals(k, editor.itemDirections[k]);
        }

        // The block stored at (30,100) is drawn from y 112, so the cursor at (40,116) lies on it.
        // GAME_D deletes the held block, and the saved text equals the input with only its "o"
        // entry gone.
        Phone.selectAt(editor, 40, 116);     // the block, deleted while held
        Phone.press(editor, Canvas.GAME_D);
        assertEquals("v300300f010020a200250" + balls + "s050150n070150", saveLoaded());
    }

    private void editStoredLevel() throws Exception {
        // Options acts on the list's selected entry, which here is the first and only one.
        Phone.send(EditorTest.levelList(menu), "Options");
        Phone.waitUntil(() -> Phone.current() == menu.optionsMenu);
        Phone.select(menu.optionsMenu, "Edit Level");
        Phone.waitFor(editor);
    }

    /** Saves the level the editor loaded over its record and returns the stored text. */
    private String saveLoaded() throws Exception {
        // For a loaded level, Save writes back over the same record without a name form and
        // returns to the main menu.
        Phone.send(editor, "Save");
        Phone.waitFor("Main Menu");
        return Phone.record("levels", 1);
    }

    @Test
    public void aLevelEditedTwiceKeepsAllItsStrikers() throws Exception {
        String level = "v128128f010010a050050";
        // Builds fifteen strikers at x 100 to 128 in steps of 2, all at y 100.
        for (int i = 0; i < 15; i++) {
            level += "s" + (100 + 2 * i) + "100";
        }
        EditorTest.storeLevel(1, "Rocks", level);
        editStoredLevel();
        // Cancelling and loading the level again must neither drop nor double the strikers placed
        // by the first load.
        Phone.send(editor, "Cancel");
        Phone.waitFor("Main Menu");
        editStoredLevel();
        assertEquals(level, saveLoaded());
    }

    @Test
    public void aBallLeftWithoutDirectionIsSavedStillAndEditedAgain() throws Exception {
        EditorTest.openNewLevel(menu);
        EditorTest.placeBugAndGoal(editor);
        // FIRE after this move shows the direction handles, but none is picked, so the ball is
        // saved with direction 000000.
        Phone.selectAt(editor, 30, 6);       // ball, no handle chosen
        Phone.cursorTo(editor, 40, 60);
        Phone.press(editor, Canvas.FIRE);
        EditorTest.saveAs(editor, "Pond");
        String level = "v128128f015083a085009b036044000000";
        assertEquals(level, Phone.record("levels", 1));

        editStoredLevel();
        assertEquals(level, saveLoaded());
    }

    @Test
    public void saveWithoutBugOrGoalWarns() throws Exception {
        EditorTest.openNewLevel(menu);
        Phone.send(editor, "Save");
        // The bug is checked first, and once one is placed the next Save reports the missing goal
        // instead.
        waitForAlert("You need a bug!");
        // Picks the bug icon, and the FIRE below drops the bug where the cursor already is.
        Phone.selectAt(editor, 6, 6);
        Phone.press(editor, Canvas.FIRE);
        Phone.send(editor, "Save");
        waitForAlert("You need a goal!");
    }

    @Test
    public void blankNameIsIgnoredAndATakenNameGetsAStar() throws Exception {
        EditorTest.storeLevel(1, "Garden", "v128128f010010a050050");
        EditorTest.openNewLevel(menu);
        EditorTest.placeBugAndGoal(editor);
        Form form = EditorTest.nameForm(editor);
        // A name made only of spaces must leave the form on screen, and settle gives a wrong
        // screen change time to show.
        EditorTest.submit(form, "   ");
        Phone.settle();
        assertSame(form, Phone.current());
        EditorTest.submit(form, "Garden");
        Phone.waitFor("Main Menu");
        // The taken name gets a trailing star, and the level goes into the next slot, 2.
        assertEquals("Garden*", Phone.record("levelNames", 2));
        assertEquals("v128128f015083a085009", Phone.record("levels", 2));
    }

    @Test
    public void deletedSlotIsReusedAndNotCounted() throws Exception {
        for (int id = 1; id <= 40; id++) {
            // Slot 7 holds "@" as both name and data, which marks a deleted level, so the list
            // shows only 39 of the 40.
            EditorTest.storeLevel(id, id == 7 ? "@" : "Level" + id, id == 7 ? "@" : "v128128f010010a050050");
        }
        assertEquals(39, EditorTest.levelList(menu).size());
        Phone.send(menu.levelMenu, "Back");
        Phone.waitFor("Main Menu");

        EditorTest.openNewLevel(menu);
        EditorTest.placeBugAndGoal(editor);
        // The new level fills the deleted slot 7, so the store still counts 40 records rather than
        // adding a 41st.
        EditorTest.saveAs(editor, "Seven");
        assertEquals("Seven", Phone.record("levelNames", 7));
        assertEquals("v128128f015083a085009", Phone.record("levels", 7));
        RecordStore names = RecordStore.openRecordStore("levelNames", false);
        assertEquals(40, names.getNumRecords());
        names.closeRecordStore();

        Phone.select(menu, "Make Level");
        // With all 40 slots in use, Make Level refuses and shows an alert.
        waitForAlert("Maximum number of levels has been reached");
    }
}
