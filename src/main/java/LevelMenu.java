/*
 * Shows the actions for one stored level and carries them out. showLevel must be called first: it
 * records the level name, fetches the matching data from the "levelNames" and "levels" record
 * stores, where a name and its data share the same record ID, and starts the worker thread.
 * Choosing an action stops the worker and passes levelData to the difficulty menu or the editor,
 * or blanks the level's records. Back also stops the worker and returns to the main menu.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

 /** Level menu class. Acts on the actions of the level list menu.<br>
  */
 public class LevelMenu extends List implements Runnable, CommandListener {
     public MainMenu      owner;
     public GameResources resources;

     public String levelName;
     public String levelData;
     public String levelBuffer;
     private Thread                worker;
     /**
      * Volatile, so the false written by stopWorker on the UI thread is seen by the worker's loop
      * in run.
      */
     public volatile boolean       running;
     public boolean                sendRequested = false;
     public boolean                pending       = false;
     


     public LevelMenu(MainMenu owner) {
         super("Levels", List.IMPLICIT);
         
         this.owner = owner;
         resources = owner.resources;
         
         addCommand(GameResources.backCommand);
         append("Load Level", null);
         append("Edit Level", null);
         append("Delete Level", null);
         setCommandListener(this);
         
         levelName = "";
         levelData = "";
         levelBuffer  = "";
     }

     /**
      * levelName must be set before loadLevelData, which matches records against it; if no record
      * matches, levelData keeps its previous value, the empty string on a fresh menu.
      */
     public void showLevel(String id) {
         owner.display.setCurrent(this);
         levelName = id;
         loadLevelData();
         startWorker();
     }

     public void commandAction(Command c, Displayable d) {
         String item = getString(getSelectedIndex());
         
         // Back is matched by its label rather than by object, so any command labelled "Back"
         // lands here.
         if (c.getLabel().equals("Back")){
             stopWorker();
             owner.showMainMenu();
         }

         if (c == List.SELECT_COMMAND) {
             if (item.equals("Load Level"))  { playLevel(); }
             if (item.equals("Delete Level")){ deleteLevel(); }
             if (item.equals("Edit Level"))  { editLevel(); }
             if (item.equals("Send Level"))  { sendRequested = true; } 
         }
     }
         

     
     
     public void startWorker() {
         running = true;
         worker = new Thread(this);
         worker.start();
         }

     /**
      * Only clears the flag; the worker thread ends at its next loop check and is not joined.
      */
     public void stopWorker() {
         running = false;
         }
     
     
     public void run() {
         while (running == true) {

         }
     }

     
     /** Plays level selected.<br>
      */
     private void playLevel(){
         stopWorker();
         owner.difficultyMenu.showForLevel(levelData);
     }
     
     
     /** Edits level selected.<br>
      */
     private void editLevel(){
         System.out.println("edit level");
         stopWorker();
         String mapData = levelData;

         int vPos1 = 0;
         char[] mapVal = new char[3];

         // The editor's x and y come from the six digits after the first "v" in the level data,
         // three each; "v012045" gives x=12 and y=45, the same layout GameResources.parseCoords
         // reads.
         vPos1 = mapData.indexOf("v");
         mapData.getChars(vPos1+1, vPos1+4, mapVal, 0);
         int x = Integer.parseInt(String.valueOf(mapVal));
         mapData.getChars(vPos1+4, vPos1+7, mapVal, 0);
         int y = Integer.parseInt(String.valueOf(mapVal));
        
         owner.editor.loadLevel(levelName, levelData,x,y);
   }
     

     /** Delete level selected.<br>
      */
     private void deleteLevel(){
         stopWorker();
         RecordStore rms1 = null;
         RecordStore rms2 = null;

         try {
             rms1 = RecordStore.openRecordStore("levelNames", false);
             rms2 = RecordStore.openRecordStore("levels",     false);

             // Record IDs are walked from 1 to getNumRecords, so a name at ID i pairs with data at
             // ID i; deleting overwrites both with "@" instead of removing them, which keeps the
             // IDs contiguous.
             int recNum = rms1.getNumRecords();
             for (int i = 1; i < recNum+1; i++) {
                 byte[] myRec = new byte[rms1.getRecordSize(i)];
                 rms1.getRecord(i, myRec, 0);
                 String rec = new String(myRec);
                 
                 // Every record whose name matches is blanked, not just the first.
                 if (rec.equals(levelName)){
                     byte[] nullb = "@".getBytes();
                     rms1.setRecord(i, nullb, 0, nullb.length);
                     rms2.setRecord(i, nullb, 0, nullb.length);
                 }
             }

         } catch (RecordStoreException ex) {
             System.out.println("Record Error: deleteLevel");
         } finally {
             // Closing in finally runs even when an open or read throws; rms2 is still null if the
             // second open failed.
             MainMenu.closeStore(rms1);
             MainMenu.closeStore(rms2);
         }
         // The main menu is shown whether or not the deletion succeeded.
         owner.showMainMenu();
     }

     
     private void loadLevelData() {
         RecordStore rms1 = null;
         RecordStore rms2 = null;

         try {
             // Opening with createIfNecessary false throws a RecordStoreException when a store
             // does not exist, which is only logged, leaving levelData unchanged.
             rms1 = RecordStore.openRecordStore("levelNames", false);
             rms2 = RecordStore.openRecordStore("levels",     false);

             int recNum = rms1.getNumRecords();
             for (int i = 1; i < recNum+1; i++) {
                 byte[] myRec = new byte[rms1.getRecordSize(i)];
                 rms1.getRecord(i, myRec, 0);
                 String rec = new String(myRec);
                 
                 // If several records share the name, the last match sets levelData.
                 if (rec.equals(levelName)){
                      myRec = new byte[rms2.getRecordSize(i)];
                      rms2.getRecord(i, myRec, 0);
                      levelData = new String(myRec);
                 }
             }

         } catch (RecordStoreException ex) {
             System.out.println("Record Error: loadLevel");
         } finally {
             MainMenu.closeStore(rms1);
             MainMenu.closeStore(rms2);
         }
     }

    
     public Alert errorAlert = new Alert("SMS", null, null, AlertType.ERROR);
     public Alert infoAlert  = new Alert("SMS", null, null, AlertType.INFO);
     
 }
