/*
 * Lists the stored levels and lets the player open one or its options. Names and level data live
 * in two record stores paired by record id, so record i of "levelNames" names the level held in
 * record i of "levels". showLevels rebuilds the list from the stores on each visit. Choosing a
 * level reads its data and hands it to the difficulty menu, which starts play once a difficulty is
 * picked.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LevelListMenu extends List implements CommandListener {
      /**
       * Hub that gives access to the display, the main menu, the options menu and the difficulty
       * menu.
       */
      private MainMenu owner;

      public static final Command backCommand = new Command("Back", Command.BACK, 0);
      public static final Command optionsCommand = new Command("Options", Command.SCREEN, 0);

    
        public LevelListMenu(MainMenu owner) {

            super("Levels", List.IMPLICIT);

            /* Initialize the menu and use the select command as the
             * default, remember the owner for later.
             */
            this.owner = owner;

              addCommand(backCommand);
              addCommand(optionsCommand);

              setCommandListener(this);
    }

        public void showLevels() {

            int count = size();

            // Deleting index 0 count times empties the list, so names from an earlier visit are
            // not listed twice.
            for (int i = 0; i < count; i++) {
                delete(0);
            }
            loadLevelNames();

            (owner.display).setCurrent(this);

        }

        public void commandAction(Command command, Displayable displayable) {

            // Stays empty when nothing is selected, which keeps Options and Select from acting on
            // an empty list.
            String selection = "";
            if( getSelectedIndex() >= 0 )
              selection = getString(getSelectedIndex());

            String label = command.getLabel();

            if (label.equals("Back")) {
                owner.showMainMenu();
            } else if (label.equals("Options") && !selection.equals(""))
                owner.optionsMenu.showLevel(selection);

              // Select hands the chosen name to loadLevel, which finds the level again by matching
              // that name.
              if(command == List.SELECT_COMMAND && !selection.equals(""))
              {
                  loadLevel(selection);

            }

      }

        /**
         * Both stores are created if missing, so a first visit shows an empty list and raises no
         * error. Record ids 1 to getNumRecords are read in turn from both stores.
         */
        private void loadLevelNames() {

            String name;
            RecordStore namerecs = null;
            RecordStore levrecs = null;

            try {

                  namerecs = RecordStore.openRecordStore("levelNames", true);
                  levrecs = RecordStore.openRecordStore("levels", true);

                int count = namerecs.getNumRecords();

                    if (count > 0) {
                        for (int i = 1; i < count + 1; ++i) {

                            String data = "";
                          byte[] nameData;
                      byte [] levelData;

                            nameData = new byte[namerecs.getRecordSize(i)];
                            namerecs.getRecord(i, nameData, 0);
                            name = new String(nameData);
                            // Names equal to "@" are skipped, and their level record is never
                            // read.
                            if (name.equals("@"))
                                continue;

                            levelData = new byte[levrecs.getRecordSize(i)];
                              levrecs.getRecord(i, levelData, 0);
                              data = new String(levelData);

                            // Levels whose data contain the letter r are left out of the list.
                            int j = data.indexOf("r");

                            if (j<0)
                                append(name, null);

                        }
                    }

            } catch (RecordStoreException ex) {
                  // On a store error the list keeps the names appended before it.
                  System.out.println("Record Error: getLevelNames" + ex.getMessage());
            } finally {
                // closeStore ignores null, so these calls also work when either open failed.
                MainMenu.closeStore(namerecs);
                MainMenu.closeStore(levrecs);
            }
      }

        /**
         * Opens both stores without creating them, so a missing store raises RecordStoreException
         * and nothing is shown. The loop does not stop at a match, so each record with that name
         * calls showForLevel, and the data of the last one stays.
         */
        private void loadLevel(String label) {

            String name;
            RecordStore namerecs = null;
            RecordStore levrecs = null;

            try {

                  namerecs = RecordStore.openRecordStore("levelNames", false);
                  levrecs = RecordStore.openRecordStore("levels", false);

                int count = namerecs.getNumRecords();

                    for (int i = 1; i < count + 1; ++i) {

                          String data = "";
                        byte[] nameData;
                        byte [] levelData;

                          nameData = new byte[namerecs.getRecordSize(i)];
                          namerecs.getRecord(i, nameData, 0);
                          name = new String(nameData);

                        if (name.equals(label)) {
                              levelData = new byte[levrecs.getRecordSize(i)];
                              levrecs.getRecord(i, levelData, 0);
                              data = new String(levelData);

                          // Sets the difficulty menu's level data, so its next start calls
                          // startWithMessage instead of the default levels.
                          owner.difficultyMenu.showForLevel(data);

                        } else
                            continue;
                    }

            } catch (RecordStoreException ex) {
                  System.out.println("Record Error: loadLevel" + ex.getMessage());
            } finally {
                MainMenu.closeStore(namerecs);
                MainMenu.closeStore(levrecs);
            }
      }
}
