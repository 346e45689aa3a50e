/*
 * Runs the game's main menu and acts as the hub that every other screen reaches through its public
 * fields. The constructor creates the shared resources first, then each sub-screen and the three
 * info forms, reads the saved game and the sound setting from record stores, and only then builds
 * the menu items. commandAction dispatches on the selected item, and showMainMenu adds or removes
 * the "continue" item so that it matches the saved game. The private helpers each open one record
 * store, read or seed it, and close it; "continue" holds five records in a fixed order that
 * checkContinue seeds and continueGame reads.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMenu  extends List  implements CommandListener
{

    /**
     * Used to look up the display and to end the application through quit.
     */
    private final BugBallMIDlet  midlet;

    /**
     * Main display object.
     */
    public Display display;

    /**
     * Commands, images and sizes shared by the screens
     */

    public GameResources  resources;

    /**
     * Sub menus for the MIDLET
     */
        public GameScreen gameCanvas;
        public DifficultyMenu difficultyMenu;
        public LevelListMenu levelMenu;
    /**
     * Set to this at the end of construction.
     */
    public MainMenu self;
    public LevelMenu optionsMenu;

    public LevelEditor editor;
    public SizeMenu sizeMenu;

    public SoundMenu settingsMenu;
    public Form testForm;
    public Form helpForm;
    public Form scoreForm;
    public Form aboutForm;

    /**
     * Set when a form or the difficulty menu is shown; Back on this menu's forms only acts when it
     * names one of the three forms.
     */
    public String currentScreen = null;
    public String continueDifficulty;
    /**
     * True when record 1 of "continue" is non-empty; refreshed each time showMainMenu runs.
     */
    public boolean hasContinue;

    /**
     * Starts true and is then overwritten by the value read from the "sound" store.
     */
    public boolean soundOn = true;

    public MainMenu(BugBallMIDlet midlet) {
        super("Main Menu", List.IMPLICIT);

        this.midlet = midlet;

        // Shared by every other screen through owner.display.
        display = Display.getDisplay(this.midlet);

        setCommandListener(this);

        // Menus must exist before resources.exitCommand is used just below.
        initMenus();

        /* Add the exit command.
         */
        addCommand(resources.exitCommand);

        /* Set up the main menu.
         */
              hasContinue = this.checkContinue();
              soundOn = loadSoundSetting();

              currentScreen = "main";

              self = this;

            // When present, "continue" is item 0, which showMainMenu relies on to find and remove
            // it.
            if (hasContinue)
                  append("continue", null);

              append("New Game", null);

              append("High Score", null);

              append("Make Level", null);
              append("Load Level", null);
              append("Settings", null);
              append("Help", null);
              append("About", null);
              append("Exit", null);
    }

    /**
     * Initializes all the sub menus of the MIDLET.
     */
    private void initMenus() {


        // Created first because the forms built below take resources.backCommand.
        resources = new GameResources(this);

        /* Create the game canvas.
         */
        try {
            // If either constructor throws, the message is printed and gameCanvas or editor stays
            // null while the remaining menus are still built.
            gameCanvas = new GameScreen(this);
            editor = new LevelEditor(this);
        } catch (IOException ex) {
            System.out.println("Unable to create canvas");
        }

        /* Create difficultyMenu.
         */
        difficultyMenu = new DifficultyMenu(this);

        sizeMenu = new SizeMenu(this);

        /* Create the level menu
         */
        levelMenu = new LevelListMenu(this);

        /* Create the level options menu.
         */
            optionsMenu = new LevelMenu(this);

            settingsMenu = new SoundMenu(this);

            initScoreForm();
            initHelpForm();
            initAboutForm();

    }

    private void initScoreForm() {
            scoreForm = new Form("High Score");

        scoreForm.addCommand(resources.backCommand);
        scoreForm.setCommandListener(this);

            // Placeholder at index 0 that the High Score branch replaces on each visit.
            scoreForm.append("");

            /* Create the high score record if it does not exist yet.
             */
            getHighScore();

    }

    private void initHelpForm() {

            helpForm = new Form("Instructions");

            helpForm.append("To play the game, move your bug around the screen using the arrow keys or number keys 2,4,6 and 8.\r" +
                        "\rAvoid the balls, pick up the objects and reach the goal to finish the level.\r" +
                      "\rTo make a new level, move the cursor using the arrow keys or the number keys 2,4,6 and 8. " +
                      "Select an object from the top using the select key or the number 5 key.\r" +
                      "\rMove the object to the desired place and press select to fix the position.\r" +
                      "\rYou can move objects already placed by selecting them again.\r" +
                      "\rTo delete an object, use the '*' or '#' keys.\r" +
                      "\rUsing the options menu you can delete a level, edit a level or send a level to your friend.\r" +
                      "\rGo to www.maze-play.example for more help.");



                                helpForm.addCommand(resources.backCommand);
                                helpForm.setCommandListener(this);
    }

    private void initAboutForm() {

              aboutForm = new Form("About");

            aboutForm.append("Version 1.0\r" +
                      "Copyright 2005 Example Studio Co. All rights reserved.\r" +
                      "Go to www.maze-play.example for more info.");

                  aboutForm.addCommand(resources.backCommand);
                  aboutForm.setCommandListener(this);
    }

        /* The command handler for the main menu.
      * @param command command selected by the user
      * @param displayable that generated the command
      */
    public void commandAction(Command command, Displayable displayable) {
        /* Read the selected menu item.
         */
        String selection = getString(getSelectedIndex());

        /* Dispatch on the command label.
         */
        String label = command.getLabel();
        // The Exit command and the "Exit" list item both end the MIDlet through quit.
        if (label.equals("Exit"))
            midlet.quit();
        else if (label.equals("Back")) {
            // Back returns only when currentScreen names one of the three forms, which the Help,
            // About and High Score branches set as they show them.
            if (currentScreen.equals("instructions") || currentScreen.equals("highScore")
                    || currentScreen.equals("about"))
                showMainMenu();
        }

        else if (command == List.SELECT_COMMAND) {

            // Reads the saved game from the "continue" store and resumes it on the game screen.
            if (selection.equals("continue")) continueGame();


            if (selection.equals("test")) display.setCurrent(testForm);


            if (selection.equals("New Game")) {

                startNewGame();

            } else if (selection.equals("Make Level")) {

                // Counts names other than "@": with 39 levels the size menu opens, with 40 a
                // warning shows for 4000 ms and no level can be made.
                int levCount = getLevelCount();

                if (levCount < 40)
                    sizeMenu.show();
                else {
                    Alert alert = new Alert(null, "Maximum number of levels has been reached", null, AlertType.WARNING);
                    alert.setTimeout(4000);
                    display.setCurrent(alert);
                }

            } else if (selection.equals("Load Level"))
                levelMenu.showLevels();

            else if (selection.equals("Settings")) settingsMenu.showMenu();

            else if (selection.equals("Help")) {
                display.setCurrent(helpForm);
                currentScreen = "instructions";
            } else if (selection.equals("About")) {
                display.setCurrent(aboutForm);
                currentScreen = "about";
            } else if (selection.equals("High Score")) {
                display.setCurrent(scoreForm);
                // Deleting index 0 and appending keeps the form at one item, read fresh from the
                // store on each visit.
                scoreForm.delete(0);
                scoreForm.append("High Score: " + getHighScore());
                currentScreen = "highScore";
            } else if (selection.equals("Exit"))
                midlet.quit();


        }
    }

    /**
     * Re-checks the store so the list matches it whenever this menu is shown again. Example: item
     * 0 is "New Game" and a save now exists, so "continue" is inserted at 0; item 0 is "continue"
     * and the record is now empty, so it is deleted.
     */
    public void showMainMenu() {

            display.setCurrent(this);

              hasContinue = this.checkContinue();

            if (getString(0).equals("continue")) {

                if (!hasContinue) delete(0);

            } else {

                if (hasContinue) insert(0, "continue", null);

            }


    }

    /**
     * showMenu clears any level data left by Load Level, so a new game plays the default levels.
     */
    private void startNewGame() {

        difficultyMenu.showMenu();
        currentScreen = "selectDiff";
    }


    /**
     * Opens the store without creating it, so a missing store or a failed read leaves the defaults
     * of an empty board and -1 values.
     */
    public void continueGame() {

        RecordStore recs = null;

        String board = "";
        int level = -1;
        int score = -1;
        int lives = -1;


        try {

            /* Open the continue record store.
             */
            recs = RecordStore.openRecordStore("continue", false);

            /* Read the saved game state.
             */

                int count = recs.getNumRecords();

                  // Save layout by record id: 1 board, 2 level, 3 score, 4 lives, 5 difficulty.
                  if (count > 0) {
                    // Fixed ids 1 to 5; each buffer is sized with getRecordSize before getRecord
                    // copies into it.
                    int i = 1;
                    byte[] boardData = new byte[recs.getRecordSize(i)];
                    recs.getRecord(i, boardData, 0);
                    board = new String(boardData);

                    i = 2;
                    byte[] levelData = new byte[recs.getRecordSize(i)];
                    recs.getRecord(i, levelData, 0);
                    // Numbers are kept as decimal text, so a record holding the bytes "3" gives
                    // level 3.
                    level = Integer.parseInt(new String(levelData));

                    i = 3;
                    byte[] scoreData = new byte[recs.getRecordSize(i)];
                    recs.getRecord(i, scoreData, 0);
                    score = Integer.parseInt(new String(scoreData));

                    i = 4;
                    byte[] livesData = new byte[recs.getRecordSize(i)];
                    recs.getRecord(i, livesData, 0);
                    lives = Integer.parseInt(new String(livesData));

                    i = 5;
                    byte[] difficultyData = new byte[recs.getRecordSize(i)];
                    recs.getRecord(i, difficultyData, 0);
                      continueDifficulty = new String(difficultyData);

                    recs.closeRecordStore();
            }


        } catch (RecordStoreException ex) {

            System.out.println("Record Error: startContinuedGame: " + ex.getMessage());

        }

        // Called even after a read error, with empty board and -1 values in that case.
        gameCanvas.resumeLevel(board, level, score, lives,continueDifficulty);
    }

    /**
     * Creates the store and seeds record 1 with "0" on first use, so later calls find a record to
     * read; it returns 0 after seeding or on a store error. Example: record 1 holding "1250"
     * returns 1250.
     */
    private int getHighScore() {

            RecordStore recs = null;

              int highScore = 0;
              int i = 1;

            try {

                  recs = RecordStore.openRecordStore("highscore", true);

                  int count = recs.getNumRecords();

                  if (count > 0) {
                      byte[] recData = new byte[recs.getRecordSize(i)];
                      recs.getRecord(i, recData, 0);
                    highScore = Integer.parseInt(new String(recData));
                } else {
                    String score = String.valueOf(0);
                    byte[] recData = score.getBytes();
                    recs.addRecord(recData, 0, recData.length);
                }

                recs.closeRecordStore();

            } catch (RecordStoreException ex) {
                  System.out.println("Record Error: getHighScore" + ex.getMessage());
            }

            return highScore;

      }


    /**
     * Creates the store if it is missing and seeds it with the five default records, so
     * continueGame later finds every id; a new store therefore reports no saved game.
     */
    private boolean checkContinue() {

        RecordStore recs = null;

        boolean hasContinue = false;

        try {

            /* Open the continue record store.
             */
            recs = RecordStore.openRecordStore("continue", true);

            /* A saved game exists if the first record is not empty;
             * a new store is filled with empty records.
             */

                int count = recs.getNumRecords();

                if (count > 0) {

                    int i = 1;
                    byte[] recData = new byte[recs.getRecordSize(i)];
                    recs.getRecord(i, recData, 0);
                    // An empty board record means no saved game.
                    if (!new String(recData).equals(""))
                        hasContinue = true;
                else
                    hasContinue = false;
            } else {

                  // Seed values in id order: empty board, -1 for level, score and lives, and an
                  // empty difficulty.
                  String recString = "";
                byte[] recData = recString.getBytes();
                recs.addRecord(recData, 0, recData.length);

                recString = String.valueOf(-1);
                recData = recString.getBytes();
                recs.addRecord(recData, 0, recData.length);

                recString = String.valueOf(-1);
                recData = recString.getBytes();
                recs.addRecord(recData, 0, recData.length);

                recString = String.valueOf(-1);
                recData = recString.getBytes();
                recs.addRecord(recData, 0, recData.length);

                recString = "";
                recData = recString.getBytes();
                recs.addRecord(recData, 0, recData.length);
            }


            recs.closeRecordStore();

        } catch (RecordStoreException ex) {

            // On an error it returns false, so the menu shows no continue item.
            System.out.println("Record Error: checkContinue" + ex.getMessage());

        }

        return hasContinue;
    }

    /**
     * Creates "levelNames" if missing and counts its names other than "@"; on an error it returns
     * the count reached so far. Example: names "A", "@", "B" give 2.
     */
    private int getLevelCount() {
        String name;
        RecordStore recs = null;
        int levels = 0;

        try {

                  recs = RecordStore.openRecordStore("levelNames", true);

                  int count = recs.getNumRecords();

                if (count > 0) {
                    for (int i = 1; i < count + 1; ++i) {
                          byte[] recData = new byte[recs.getRecordSize(i)];
                        recs.getRecord(i, recData, 0);
                          name = new String(recData);
                        // "@" names are left out here just as the level list skips them.
                        if (!name.equals("@"))
                                levels++;
                    }
                }

        } catch (RecordStoreException ex) {
              System.out.println("Record Error: getNoLevels" + ex.getMessage());
        } finally {
            closeStore(recs);
        }

        return levels;
    }

    /**
     * Seeds "On" into a new store and reports true; after that only the exact text "On" means on,
     * and any other text gives false.
     */
    private boolean loadSoundSetting() {

        RecordStore recs = null;

        boolean sound = false;

        try {

                  recs = RecordStore.openRecordStore("sound", true);

                  int count = recs.getNumRecords();

                if (count > 0) {
                    int i = 1;
                    byte[] recData = new byte[recs.getRecordSize(i)];
                    recs.getRecord(i, recData, 0);
                    if (new String(recData).equals("On")) {
                        sound = true;
                    }
                } else {
                      String recString = "On";
                    byte[] recData = recString.getBytes();
                    recs.addRecord(recData, 0, recData.length);
                    sound = true;
                }

                recs.closeRecordStore();

            } catch (RecordStoreException ex) {
                  // A store error gives false, which the constructor writes into soundOn over its
                  // default of true.
                  System.out.println("Record Error, getNoLevels: " + ex.getMessage());
            }

            return sound;
    }

    /** Closes a record store that was opened (null was not), also after a failed read or write. */
    public static void closeStore(RecordStore recs) {
        // Null means the open failed, so there is nothing to close.
        if (recs != null) {
            try {
                recs.closeRecordStore();
            } catch (RecordStoreException ex) {
                System.out.println("Record Error: close" + ex.getMessage());
            }
        }
    }
}
