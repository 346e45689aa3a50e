import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws through a full-screen off-screen image and records game-action keys as bit
 * masks.
 */
public abstract class BaseCanvas extends Canvas 
{
    /**
     * Back buffer for all graphics/
     */
    private Image backBuffer;
    
    /**
     * The set of keys currently depressed.  Each bit in the
     * word corresponds to the game action's mask.
     */
    private int pressedKeys;
    /**
     * The release state of any key with the corresponding bit position.
     */
    private int releasedKeys;
    
    /**
     * Clip settings for next frame.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private boolean clipPending;

    // Constructor
    public BaseCanvas(boolean b) 
    {
        /* Create a back buffer image for the canvas.
         */
        backBuffer = Image.createImage(getWidth(), getHeight());
    }

    /**
     * Returns the backbuffer graphics.
     *
     * @return back buffer graphics
     */
    public Graphics getBackBuffer() 
    {
        // A new Graphics is returned on each call, so clip and colour settings are not kept
        // between calls.
        return backBuffer.getGraphics();
    }

    /**
     * Returns the most recent key pressed state and clears
     * key states.
     * 
     * @return key pressed state
     */
    public int consumePressedKeys() 
    {
        /* Get the most recent pressed key set.
         */
        int keys = pressedKeys;
        
        /* Clear keys that are marked as released.
         */
        pressedKeys &= ~releasedKeys;

        /* Clear all released key bits.
         */
        releasedKeys = 0;

        /* Return most recent pressed key set.
         */
        return keys;
    }

    /**
     * Displays the backbuffer on the canvas graphics.
     *
     * @param g graphics context to render the backbuffer on
     */
    public void paint(Graphics g) 
    {
        // A pending clip applies to one paint only and is cleared after use.
        if(clipPending) 
        {
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
            clipPending = false;
        }
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Requests a repaint and waits until it has been serviced.
     */
    public void flushRepaint() 
    {
        repaint();
        // serviceRepaints blocks until paint has run, so the back buffer can be drawn on again
        // safely afterwards.
        serviceRepaints();
    }
    

    /**
     * Determines which game action corresponds to the specified key and
     * sets it's consumable bitset.
     *
     * @param keyCode specified key code
     */
    public void keyPressed(int keyCode) 
    {
        /* Try to get the game action for keyCode.
         */
        int gameAction = getGameAction(keyCode);
        
        /* If game action found, set the key.
         */
        if (gameAction != 0) 
        {
            // One bit per game action, e.g. FIRE gives 1 << FIRE.
            int keymask = (1 << gameAction);
            
            /* Add the key to the bit set.
             */
            pressedKeys |= keymask;
            
            /* Flip off the corresponding release bit.
             */
            releasedKeys &= ~keymask;
        }
    }

    /**
     * Determines which game action corresponds to the specified key code
     * and sets the release bit.
     *
     * @param keyCode specified key code
     */
    public void keyReleased(int keyCode) 
    {
        /* Get the game action for the key.
         */
        int gameAction = getGameAction(keyCode);
        
        /* Flip on if gameAction is valid
         */
        if (gameAction != 0)
            releasedKeys |= (1 << gameAction);
    }
}
