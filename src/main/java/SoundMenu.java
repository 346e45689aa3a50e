/*
 * Lets the user turn sound on or off: choosing an item writes "On" or "Off" to record 1 of the
 * "sound" store, sets the owner's soundOn flag and returns to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SoundMenu extends List implements CommandListener {
    public static final Command backCommand = new Command("Back", Command.BACK, 0);
    public static final Command exitCommand = new Command("Exit", Command.EXIT, 0);

    public MainMenu owner;

    public SoundMenu(MainMenu owner) {
        super("Sound", List.IMPLICIT);
        this.owner = owner;
        append("On", null);
        append("Off", null);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void showMenu() {
        owner.display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        String label = getString(getSelectedIndex());
        if(label == null) label = "";
        
        // Matched by label, so this reacts to this class's own backCommand.
        if (c.getLabel().equals("Back")){
             owner.showMainMenu();
        }

        if(c == List.SELECT_COMMAND) {
            if(label.equals("On")) {
                saveSound(label);
                owner.soundOn = true;
                owner.showMainMenu();
            }
            if(label.equals("Off")) {
                saveSound(label);
                owner.soundOn = false;
                owner.showMainMenu();
            }
        }
    }



    /** Open record and set sound preference<br>
      */
    private void saveSound(String value) {

         RecordStore rms1 = null;
         try {
             // The preference lives in record 1, which setRecord overwrites. The store is opened
             // without creation, so it and record 1 must already exist; otherwise the
             // RecordStoreException is only logged and commandAction still updates soundOn for
             // this session.
             int recID = 1;
             rms1 = RecordStore.openRecordStore("sound", false);

             byte[] nr = value.getBytes();
             rms1.setRecord(recID, nr, 0, nr.length);
         } catch (RecordStoreException ex) {
             System.out.println("Record Error setSound: " + ex.getMessage());
         } finally {
             MainMenu.closeStore(rms1);
         }
    }

}
