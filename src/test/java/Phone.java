import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode and drives its screens as a user does.
 */
public class Phone {

    public static GameMidlet start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "BugBallMIDlet"});
        return (GameMidlet) waitFor("Main Menu");
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits until the screen with this title is shown; Display.setCurrent is queued. */
    public static Displayable waitFor(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no screen titled " + title + ", showing " + current());
    }

    /** Waits until the game canvas is shown. */
    public static <T extends Canvas> T waitFor(T canvas) throws InterruptedException {
        for (int i = 0; i < 200 && current() != canvas; i++) {
            Thread.sleep(25);
        }
        if (current() != canvas) {
            throw new AssertionError("canvas not shown, showing " + current());
        }
        return canvas;
    }

    /** Selects the item with this label in the list and sends the list's select command. */
    public static void select(List list, CommandListener listener, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                listener.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no item " + label + " in " + list.getTitle());
    }

    public static void select(List list, String label) {
        select(list, (CommandListener) list, label);
    }

    public static void press(LevelEditor editor, int gameAction) {
        editor.keyPressed(editor.getKeyCode(gameAction));
        editor.keyReleased(editor.getKeyCode(gameAction));
    }

    /** Holds the key on the game canvas until the condition holds; the game loop reads it. */
    public static void hold(BaseCanvas game, int gameAction, Condition until) throws InterruptedException {
        game.keyPressed(game.getKeyCode(gameAction));
        try {
            for (int i = 0; i < 800 && !until.holds(); i++) {
                Thread.sleep(10);
            }
        } finally {
            game.keyReleased(game.getKeyCode(gameAction));
        }
        if (!until.holds()) {
            throw new AssertionError("key held, condition never met");
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static String record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new String(rs.getRecord(id) == null ? new byte[0] : rs.getRecord(id));
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void setRecord(String store, int id, String value) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[] data = value.getBytes();
        rs.setRecord(id, data, 0, data.length);
        rs.closeRecordStore();
    }
}
