/*
 * Checks the main menu's entries and the screens it opens: the high score form, the sound setting
 * kept in the "sound" record store, the Help and About forms, and Exit. Each step goes through
 * Phone, so every screen is awaited before its commands are sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 8, 12, 13 and 14: the main menu and the screens it opens. */
public class MenuTest {

    private MainMenu menu;

    @Before
    public void start() throws Exception {
        menu = Phone.start();
    }

    @Test
    public void startShowsMainMenu() {
        String[] items = {"New Game", "High Score", "Make Level", "Load Level", "Settings", "Help", "About", "Exit"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getString(i));
        }
    }

    @Test
    public void highScoreShowsTheStoredScore() throws Exception {
        Phone.select(menu, "High Score");
        Form form = (Form) Phone.waitFor("High Score");
        // With no stored high score, the form reads 0.
        assertEquals("High Score: 0", ((StringItem) form.get(0)).getText());
        Phone.send(form, "Back");
        Phone.waitFor("Main Menu");

        // The record is written directly, so reopening the screen shows whether the form reads the
        // store each time it opens.
        Phone.setRecord("highscore", 1, "70");
        Phone.select(menu, "High Score");
        // Reopening reuses the same form and replaces its text rather than adding a second item.
        assertEquals(1, form.size());
        assertEquals("High Score: 70", ((StringItem) form.get(0)).getText());
    }

    @Test
    public void soundSettingIsStored() throws Exception {
        assertTrue(menu.soundOn);
        Phone.select(menu, "Settings");
        List sound = (List) Phone.waitFor("Sound");
        Phone.select(sound, "Off");
        Phone.waitFor("Main Menu");
        assertFalse(menu.soundOn);
        // The choice is kept as the text "Off" or "On" in record 1.
        assertEquals("Off", Phone.record("sound", 1));

        Phone.select(menu, "Settings");
        Phone.select((List) Phone.waitFor("Sound"), "On");
        Phone.waitFor("Main Menu");
        assertTrue(menu.soundOn);
        assertEquals("On", Phone.record("sound", 1));
    }

    @Test
    public void helpAndAboutReturnToMenu() throws Exception {
        Phone.select(menu, "Help");
        Form help = (Form) Phone.waitFor("Instructions");
        Phone.send(help, "Back");
        Phone.waitFor("Main Menu");
        Phone.select(menu, "About");
        Form about = (Form) Phone.waitFor("About");
        Phone.send(about, "Back");
        Phone.waitFor("Main Menu");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.select(menu, "Exit");
        // Exit ends the MIDlet asynchronously, so the test polls for up to 2.5 s until the
        // emulator no longer runs it.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof BugBallMIDlet; i++) {
            Thread.sleep(25);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BugBallMIDlet);
    }
}
