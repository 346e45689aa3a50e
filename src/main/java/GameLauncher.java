import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Puts the main menu on the display when the MIDlet first starts.
 */
public class GameLauncher {

    /**
     * Shows the menu as soon as this is constructed and keeps no reference to either argument.
     */
    public GameLauncher(Display display, Displayable menu) {
        display.setCurrent(menu);
    }
}
