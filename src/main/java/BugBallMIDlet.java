/*
 * Builds the main menu and the launcher on the first start, and shows the current screen again on
 * later starts; quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class BugBallMIDlet extends MIDlet {

    private MainMenu menu;

    public BugBallMIDlet() {
    }

    public void startApp() {
        Display display = Display.getDisplay(this);

        Displayable current = display.getCurrent();

        // startApp runs again after a pause, so only the first call, with nothing on the display
        // yet, builds the menus.
        if (current == null) {
            menu = new MainMenu(this);
            new GameLauncher(display, menu);
        } else {
            display.setCurrent(current);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    
    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
