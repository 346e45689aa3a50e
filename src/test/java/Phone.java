import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode and drives its screens as a user does:
 * list selections, the commands a screen shows, and keys.
 */
public class Phone {

    public static MainMenu start() throws Exception {
        // The MIDlet's classes must come from the tests' own class loader, or the cast to MainMenu
        // and the field reads in tests fail.
        Headless.main(new String[] {"--appclassloader", "system", "BugBallMIDlet"});
        return (MainMenu) waitFor("Main Menu");
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits until the screen with this title is shown; Display.setCurrent is queued. */
    public static Displayable waitFor(String title) throws InterruptedException {
        // 400 tries × 25 ms gives up after about 10 s.
        for (int i = 0; i < 400; i++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no screen titled " + title + ", showing " + current());
    }

    public static <T extends Canvas> T waitFor(T canvas) throws Exception {
        waitUntil(() -> current() == canvas);
        return canvas;
    }

    public static void waitUntil(Condition condition) throws Exception {
        // 1000 × 10 ms gives about 10 s. The condition is checked once more after the loop, so a
        // change in the last step still counts.
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            Thread.sleep(10);
        }
        if (!condition.holds()) {
            throw new AssertionError("condition not met; showing " + current());
        }
    }

    /** Stays on the current screen for a while, so that a wrong screen change would show. */
    public static void settle() throws InterruptedException {
        // 300 ms, long enough for a queued screen change to show.
        Thread.sleep(300);
    }

    /** The labels of the commands the screen shows. */
    public static String commands(Displayable d) throws Exception {
        StringBuffer labels = new StringBuffer();
        // getCommands is not public, so it is read through call.
        for (Object c : (Vector<?>) call(d, "getCommands")) {
            labels.append(((Command) c).getLabel()).append(' ');
        }
        return labels.toString().trim();
    }

    /** Sends the command with this label, as the soft key does; it must be on the screen. */
    public static void send(Displayable d, String label) throws Exception {
        for (Object c : (Vector<?>) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle() + ": " + commands(d));
    }

    /** Selects the item with this label in the list and sends the list's select command. */
    public static void select(List list, String label) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no item " + label + " in " + list.getTitle());
    }

    /**
     * Each call is a full press and release. The editor moves or acts once per press.
     */
    public static void press(LevelEditor editor, int gameAction) {
        editor.keyPressed(editor.getKeyCode(gameAction));
        editor.keyReleased(editor.getKeyCode(gameAction));
    }

    /** Moves the editor's cursor with the arrow keys to this point on the screen (2 px steps). */
    public static void cursorTo(LevelEditor editor, int x, int y) {
        // It stops within 1 px, since each step is 2 px. X is settled before y. The 400-press cap
        // bounds a cursor that cannot move.
        for (int i = 0; i < 400 && (Math.abs(editor.cursorScreenX - x) > 1 || Math.abs(editor.cursorScreenY - y) > 1); i++) {
            if (Math.abs(editor.cursorScreenX - x) > 1) {
                press(editor, editor.cursorScreenX < x ? Canvas.RIGHT : Canvas.LEFT);
            } else {
                press(editor, editor.cursorScreenY < y ? Canvas.DOWN : Canvas.UP);
            }
        }
        if (Math.abs(editor.cursorScreenX - x) > 1 || Math.abs(editor.cursorScreenY - y) > 1) {
            throw new AssertionError("cursor stuck at " + editor.cursorScreenX + "," + editor.cursorScreenY);
        }
    }

    /** Selects at this point: a toolbar icon or what lies under the cursor. */
    public static void selectAt(LevelEditor editor, int x, int y) {
        cursorTo(editor, x, y);
        press(editor, Canvas.FIRE);
    }

    /** Holds the key on the game canvas until the condition holds; the game loop reads it. */
    public static void hold(BaseCanvas game, int gameAction, Condition until) throws Exception {
        // The release is in finally so that a failed wait does not leave the key held for later
        // tests.
        game.keyPressed(game.getKeyCode(gameAction));
        try {
            waitUntil(until);
        } finally {
            game.keyReleased(game.getKeyCode(gameAction));
        }
    }

    public static String record(String store, int id) throws Exception {
        // The store must already exist; openRecordStore with false does not create it.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            byte[] data = rs.getRecord(id);
            // An empty record reads as "", as after the "continue" store is cleared.
            return data == null ? "" : new String(data);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void setRecord(String store, int id, String value) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[] data = value.getBytes();
        // The next record id is one past the highest used, so any smaller id is taken as existing
        // and replaced. A larger id is added at the next id, not at id.
        if (rs.getNextRecordID() > id) {
            rs.setRecord(id, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Writes a saved game in the "continue" store's layout (1 board, 2 level, 3 score, 4 lives,
     * 5 difficulty) and returns to the main menu, which then offers "continue".
     */
    public static void saveGame(MainMenu menu, String board, int level, int score, int lives, String difficulty)
            throws Exception {
        setRecord("continue", 1, board);
        setRecord("continue", 2, String.valueOf(level));
        setRecord("continue", 3, String.valueOf(score));
        setRecord("continue", 4, String.valueOf(lives));
        setRecord("continue", 5, difficulty);
        // The round trip through Help shows the main menu again, so it picks up the saved game.
        select(menu, "Help");
        send(waitFor("Instructions"), "Back");
        waitFor("Main Menu");
    }

    private static Object call(Displayable d, String name) throws Exception {
        // getDeclaredMethod finds only methods declared by Displayable itself. setAccessible
        // allows the non-public ones.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /**
     * holds may throw, so conditions can call helpers like commands.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }
}
