/*
 * Asks for the size of a new level and passes the choice to the level editor as a lowercase word;
 * Back returns to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SizeMenu extends List implements CommandListener {

        public MainMenu owner;
        public static final Command backCommand = new Command("Back", Command.BACK, 0);
        public static final Command exitCommand = new Command("Exit", Command.EXIT, 0);

        public SizeMenu(MainMenu owner) {

            super("Choose Size", List.IMPLICIT);

            this.owner = owner;

            append("Small", null);
            append("Medium", null);
            append("Large", null);
            append("Gigantic", null);

            addCommand(backCommand);
            setCommandListener(this);

        }

        /**
         * Only switches the display, so the list keeps the selection from its last visit.
         */
        public void show() {
            owner.display.setCurrent(this);
        }

        public void commandAction(Command command, Displayable displayable) {

            String selection = getString(getSelectedIndex());
            if (selection == null)
                selection = "";

            // Back is matched by label and select by identity, in two separate checks, so each
            // command runs only its own branch.
            if (command.getLabel().equals("Back"))
                owner.showMainMenu();

            if (command == List.SELECT_COMMAND) {
                // Example: choosing Gigantic calls setScreenSize("gigantic"); a selection matching
                // none of the four labels calls nothing.
                if (selection.equals("Small"))
                    owner.editor.setScreenSize("small");
                if (selection.equals("Medium"))
                    owner.editor.setScreenSize("medium");
                if (selection.equals("Large"))
                    owner.editor.setScreenSize("large");
                if (selection.equals("Gigantic"))
                    owner.editor.setScreenSize("gigantic");

            }

        }
}
