import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Chooses the difficulty and starts either the default level set or one stored level.
 */
public class DifficultyMenu extends List implements CommandListener {
    public String difficulty;
    private String levelData;
    public MainMenu owner;

    public static final Command backCommand = new Command("Back", Command.BACK, 0);
    public static final Command exitCommand = new Command("Exit", Command.EXIT, 0);

    /**
     * Constructs a DifficultyMenu.
     * 
     * @param owner main menu that owns this menu
     */
    public DifficultyMenu(MainMenu owner) {
        /* Initialize the menu and use the select command as the
         * default, remember the owner for later.
         */
        super("Difficulty", List.IMPLICIT);

        this.owner = owner;

        this.levelData = "";
        this.difficulty = "";

        /* Add the menu items.
         */
        append("Easy", null);
        append("Medium", null);
        append("Hard", null);

        /* Add the back command.
         */
        addCommand(backCommand);

        /* Use this object as the command handler.
         */
        setCommandListener(this);
    }

    /**
     * Shows the common level menu and resets the levelData.
     */
    public void showMenu() {
        // An empty level name means the next game starts the default levels.
        this.levelData = "";
        owner.display.setCurrent(this);
    }

    /**
     * Shows the level menu for a particular level.
     * 
     * @param levelData the stored level's data to play
     */
    public void showForLevel(String levelData) {
        // The level is remembered for the next select; it stays set until showMenu clears it.
        owner.display.setCurrent(this);
        this.levelData = levelData;

    }

    /**
     * Called by the display to notify the difficulty screen
     * of a command event.
     *
     * @param command command selected by the user
     * @param displayable that generated the command
     */
    public void commandAction(Command command, Displayable displayable) {
        String selection = getString(getSelectedIndex());
        if (selection == null)
            selection = "";

        // Matched by label, so any command labelled "Back" returns to the main menu.
        if (command.getLabel().equals("Back"))
            owner.showMainMenu();

        /* The default command does not have a constant for
         * comparison; so compare the object identity to select.
         */
        if (command == List.SELECT_COMMAND) {
            // The difficulty is stored in lower case before the game starts; GameScreen gets these
            // words.
            if (selection.equals("Easy")) {
                this.difficulty = "easy";
                startGame();
            }
            if (selection.equals("Medium")) {
                this.difficulty = "medium";
                startGame();
            }
            if (selection.equals("Hard")) {
                this.difficulty = "hard";
                startGame();
            }

        }
    }

    /**
     * Starts a new game.
     */
    private void startGame() {

        // Empty levelData chooses the default levels; otherwise that stored level is played.
        if (levelData.equals(""))
            owner.gameCanvas.startLevel(difficulty);
        else
            owner.gameCanvas.startWithMessage(difficulty, levelData);
    }

}
