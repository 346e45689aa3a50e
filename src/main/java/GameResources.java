import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Shared screen constants, commands and images, all loaded once when the object is built.
 */
public class GameResources {

    public MainMenu owner;

    public int screenWidth  = 128;
    public int screenHeight = 140;
    public int offsetX = 0;          //used for position of commands or editor bars
    public int offsetY = 0;
    /**
     * These are computed from the defaults at construction time, so later changes to screenWidth
     * or screenHeight do not update them.
     */
    public int buttonX = screenWidth;         //used to aid placement of switch buttons
    public int buttonY = screenHeight - 12;



    // generic commands
    public static final Command saveCommand   = new Command("Save",      Command.SCREEN, 0);
    public static final Command cancelCommand = new Command("Cancel",    Command.BACK  , 0);
    public static final Command backCommand   = new Command("Back",      Command.BACK  , 0);
    public static final Command exitCommand   = new Command("Exit",      Command.EXIT,   0);
    public static final Command submitCommand = new Command("Submit",    Command.SCREEN, 0);
    public static final Command pauseCommand  = new Command("Pause",     Command.SCREEN, 0);
    public static final Command newGameCommand= new Command("New Game",  Command.SCREEN, 0);

	
	
    public static int levelCount = 16; // built-in levels
    public Image backImage;
    public int cellWidth  = 20;
    public int cellHeight = 20;


    //Images for high scores display
    public Image numZeroImage;
    public Image numOneImage;
    public Image numTwoImage;
    public Image numThreeImage;
    public Image numFourImage;
    public Image numFiveImage;
    public Image numSixImage;
    public Image numSevenImage;
    public Image numEightImage;
    public Image numNineImage;

    //Images used in game
    public int ballWidth = 5;
    public int ballHeight = 9;
    
    public Image pauseButtonImage;
    public Image backButtonImage;
    public Image newButtonImage;
    public Image cancelButtonImage;   
    public Image saveButtonImage; 
    public int nowallWidth = 10;

    //Icons used in editor
    public Image flyerIcon;
    public Image finishIcon;
    public Image ballIcon;
    public Image stopIcon;
    public Image nowallIcon;
    public Image obsIcon;
    
    
    public int flyerWidth  = 8;
    public int flyerHeight = 8;
    public Image flyerMap;
    public int finishWidth  = 11;
    public int finishHeight = 11;
    public Image flyer;
    public Image finish;
    public int mapWidth  = 30;
    public int mapHeight = 18;
    public Image ball;
    public int stopWidth  = 10;
    public int stopHeight = 10;
    public Image stop;
    public int obsWidth  = 7;
    public int obsHeight = 10;
    public Image nowall;
    public int arrowWidth  = 8;
    public int arrowHeight = 8;
    
    //wind direction icons used in editor
    public Image arrowUpImage;
    public Image arrowUpRightImage;
    public Image arrowRightImage;
    public Image arrowDownRightImage;
    public Image arrowDownImage;
    public Image arrowDownLeftImage;
    public Image arrowLeftImage;
    public Image arrowUpLeftImage;  
    public int pauseWidth  = 7;
    public int pauseHeight = 7;
    public Image selectedFlyerImage;
    
    public int backWidth  = 8;
    public int backHeight = 8;

    //limits on the objects in a level
    public int maxBalls      = 15;
    public int maxObstacles  = 30;
    public int maxRockets    = 15;
    public int maxMines      = 15;
    public int toolbarHeight = 12;



    public GameResources(MainMenu owner) {
        this.owner = owner;
        loadImages();
    }



    /** Attempts to create and load all images, <br>
      * and reports any error in loading them.<br>
      */
    private void loadImages(){
        try { 
            //various background images

            backImage = Image.createImage("/back.png");
            //icons used in game
            backButtonImage   = Image.createImage("/backButton.png");
            pauseButtonImage  = Image.createImage("/pauseButton.png");          
            cancelButtonImage = Image.createImage("/cancelButton.png");
            saveButtonImage   = Image.createImage("/saveButton.png");
            newButtonImage    = Image.createImage("/newButton.png");   

            //level editor icons
            flyerIcon    = Image.createImage("/flyerIcon.png");
            finishIcon   = Image.createImage("/finishIcon.png");
            ballIcon     = Image.createImage("/ballIcon.png");
            stopIcon     = Image.createImage("/stopIcon.png");
            nowallIcon   = Image.createImage("/nowallIcon.png");
            obsIcon      = Image.createImage("/obsIcon.png");
            
            //level editor cursors
            ball   = Image.createImage("/ball.png");
            nowall = Image.createImage("/nowall.png");
            stop   = Image.createImage("/stop.png");
            flyerMap  = Image.createImage("/flyerMap.png");
            finish = Image.createImage("/finish.png");
            flyer  = Image.createImage("/flyer.png");
            
            // Shares the icon object rather than loading a separate image.
            selectedFlyerImage = flyerIcon;

            //wind direction cursors
            arrowUpImage       = Image.createImage("/arrowU.png");
            arrowUpRightImage  = Image.createImage("/arrowRU.png");
            arrowRightImage    = Image.createImage("/arrowR.png");
            arrowDownRightImage= Image.createImage("/arrowRD.png");
            arrowDownImage     = Image.createImage("/arrowD.png");
            arrowDownLeftImage = Image.createImage("/arrowLD.png");
            arrowLeftImage     = Image.createImage("/arrowL.png");
            arrowUpLeftImage   = Image.createImage("/arrowLU.png");


            //high score images
            numZeroImage  = Image.createImage("/numzero.png");
            numOneImage   = Image.createImage("/numone.png");
            numTwoImage   = Image.createImage("/numtwo.png");
            numThreeImage = Image.createImage("/numthree.png");
            numFourImage  = Image.createImage("/numfour.png");
            numFiveImage  = Image.createImage("/numfive.png");
            numSixImage   = Image.createImage("/numsix.png");
            numSevenImage = Image.createImage("/numseven.png");
            numEightImage = Image.createImage("/numeight.png");
            numNineImage  = Image.createImage("/numnine.png");
        
        } catch(IOException e) {
            System.out.println("Can't get image: " + e.getMessage());}
    }


    
    /** Generic function to return the coordinates at a given point in a String.<br>
      * This function works on the assumption that coordinates follow the<br>
      * identifying character and are 3 digits wide.
      * @param s The string being parsed.<br>
      * @param ident The identifier after which the coordinates come.<br>
      * @return The [x,y] array containing the 3 digit coordinates, or [-1,-1] if not found.<br>
      */
    public int[] parseCoords(String s, String ident){
        char[] mapVal = new char[3];
        int[] cood    = new int[2];

        int pos1  = s.indexOf(ident);
        if (pos1 >=0) {
            s.getChars(pos1+1, pos1+4, mapVal, 0);
            cood[0] = Integer.parseInt(String.valueOf(mapVal));
            s.getChars(pos1+4, pos1+7, mapVal, 0);
            cood[1] = Integer.parseInt(String.valueOf(mapVal));
        }else{
            cood[0] = -1;
            cood[1] = -1;}

        return cood;
    }

    
    /** Generic function to return a specified range of coordinates<br>
      * from an element in a string.<br>
      * This function works on the assumption that coordinates follow the<br>
      * identifying character and are 3 digits wide.
      * @param s The string being parsed.<br>
      * @param ident The identifying character after which the values begin.<br>
      * @param pos1 The position from which to search for the identifier.<br>
      * @param condNum The number of values to return (2 or 4 are parsed).<br>
      * @return The array containing the 3 digit values.<br>
      */
     public int[] parseCoordsRange(String s, String ident, int pos1, int condNum) {
         char[] mapVal    = new char[3];
         int[]  rangeCond = new int[condNum];

         int at = s.indexOf(ident,pos1);
         if (at>=0) {
             s.getChars(at+1, at+4, mapVal, 0);
             rangeCond[0] = Integer.parseInt(String.valueOf(mapVal));
             s.getChars(at+4, at+7, mapVal, 0);
             rangeCond[1] = Integer.parseInt(String.valueOf(mapVal));
             if (condNum > 2) {
                 // Moves ahead 3 so that the next read at +4 lands on the following 3-digit field.
                 at = at + 3;
                 s.getChars(at+4, at+7, mapVal, 0);
                 rangeCond[2] = Integer.parseInt(String.valueOf(mapVal));
                 at  = at + 3;
                 s.getChars(at+4, at+7, mapVal, 0);
                 rangeCond[3] = Integer.parseInt(String.valueOf(mapVal));}
         }
         return rangeCond;
     }

     /** Pads zeros before the coordinates.<br>
      * This function is useful so the parser knows where one<br>
      * coordinate pair ends and begins.
      * @param i The number to pad.<br>
      * @return StringBuffer of the padded value.<br>
      */
     public StringBuffer padNumber(int i){
         StringBuffer nBuf = new StringBuffer();
         String strN= "";

         //pad the output
         if(i>=0) { //if no negative to consider
             strN = Integer.toString(i);
             if (strN.length()==2){
                 nBuf.append("0").append(strN);
             } else {
                 if (strN.length()==1){
                     nBuf.append("00").append(strN);
                 } else {
                     nBuf.append(strN);}
             }
         } else { //if negative
             strN = Integer.toString(Math.abs(i));

             if (strN.length()==1){
                 nBuf.append("-0").append(strN);
             } else {
                 if (strN.length()==2){
                     nBuf.append("-").append(strN);
                 } else {
                     // The minus sign is not written on this path, e.g. -123 gives "123".
                     nBuf.append(strN);}
             }
         }
         return nBuf;
     }
    
}
