import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Sprite draws frames cut from a grid image.  It supports
 * frame sequences, flipped and rotated frame layouts (with a
 * 90 degree resolution) and rectangular collision bounds.
 */
public class Sprite extends Layer 
{
    /** 
     * Image associated with the sprite.
     */
    private Image image;
    /**
     * Horizontal reference offset within the untransformed frame.
     */
    private int offsetX;
    /**
     * Vertical reference offset within the untransformed frame.
     */
    private int offsetY;

    /**
     * Current frame.
     */
    private int frame;
    /**
     * Sequence of frames.
     */
    private int[] frameSequence;

    /**
     * Flip and rotate operation to perform on
     * the image.
     */
    private int transform;
    /**
     * Frame's X collision area offset, before
     * transform.
     */
    private int boundsX;
    /**
     * Frame's Y collision area offset, before
     * transform.
     */
    private int boundsY;
    /**
     * Frame's collision area width.
     */
    private int boundsWidth;
    /** 
     * Frame's collision area height.
     */
    private int boundsHeight;
    /**
     * X offset of the collision area, after
     * transform.
     */
    private int collisionX;
    /**
     * Y offset of the collision area, after
     * transform.
     */
    private int collisionY;
    /**
     * Width of the collision area, after
     * transform.
     */
    private int collisionWidth;
    /**
     * Height of the collision area, after
     * transform.
     */
    private int collisionHeight;

    /**
     * Base height of frame.
     */
    private int frameHeight;
    /**
     * Base width of frame. 
     */
    private int frameWidth;

    /**
     * Number of frames in sprite.
     */
    private int frameCount;
    /**
     * True if sprite has one frame, 
     * false otherwise.
     */
    private boolean singleFrame;

    /** 
     * Column of the current frame in basic form
     */
    private int column;
    /**
     * Row of the current frame in basic form.
     */
    private int row;
    /**
     * Horizontal reference offset, after transform.
     */
	private int targetX;
    /**
     * Vertical reference offset, after transform.
     */
	private int targetY;
    /**
     * Number of frame columns in the image.
     */
	private int columns;

    /**
     * Creates a Sprite from the specified image.
     *
     * @param image 
     */
    public Sprite(Image image) 
    {
		/*
         * Call common setImage method.
         */
		setImage(image, image.getWidth(), image.getHeight());
	}

    /**
     * Creates a Sprite from the specified image, using the 
     * specified dimensions as the base frame size.
     *
     * @param image 
     */
    public Sprite(Image image, int frameWidth, int frameHeight)  
    {
		/*
         * Call common setImage method.
         */
		setImage(image, frameWidth, frameHeight);
	}

    /**
     * Returns the number of frames in the sprite.
     * The number of frames represents the frame
     * animation sequence, not frames in a basic
     * image.
     *
     * @return number of sprite frames
     * @see #setFrames
     */
	public int frameCount() {
        /* The frame count depends on the frame
         * sequence(if any).
         */
        if( frameSequence==null )
        {
            /* The animation size equals the number
             * of frames.
             */
            return frameCount;
        }
        else
        {
            /* An animation sequence has been defined.  The animation
             * size is the size of the animation frame sequence.
             */
            return frameSequence.length;
        }
	}

    /**
     * Advances to the next frame of animation.  If the current
     * frame is the last frame in a frame sequence, the next frame 
     * is the first frame in the sequence.  If the current frame is 
     * the last frame of an animation with no frame sequence, the 
     * next frame is the first frame.
     *
     * @see #setFrames
     */
	public void nextFrame() {

        /* Update the frame number, check for an end of
         * animation.
         */
        frame++;
        // frameCount() counts sequence entries when a sequence is set, so the wrap follows the
        // sequence length rather than the grid size.
        if( frame>=frameCount() )
        {
            /* The next frame is the first frame in the
             * animation, start at the top again.
             */
			frame = 0;
		}
		
        /* Update the row and column.
         */
		updateFrame();
		
	}

    /**
     * Updates the row and column of the current frame, must be
     * called after a frame update.  Applies the transform to the
     * basic row and column.
     */
    private void updateFrame()
    {
        /* Update the state of the
         * sprite based on the current 
         * frame of the animation.  
         */
        int newframe = frame;
        // With a sequence, frame is an index into it and the grid cell comes from the stored
        // value.
        if( frameSequence!=null )
        {
            /* Get the actual frame number from the
             * frame sequence.
             */
			newframe = frameSequence[frame];			
        }

        /* Convert to raster coordinates.
         */
        int newColumn = newframe%columns;
		// Frames are numbered row by row: with 4 columns, frame 6 is column 2, row 1.
		int newRow = newframe/columns;		
		// Number of full grid rows, used to mirror the row index vertically.
		int fullRow = frameCount/columns;				

        /* Set new row/column.
         */
        column = newColumn;
        row = newRow;
          
        /* Update the row/column position to 
         * handle flip and rotation.
         */
        switch( transform )
        {
            // Transform bits: 1 mirrors rows, 2 mirrors columns, 4 swaps the axes, matching the
            // bit tests in updateTransform.
            case  0: column=newColumn; row=newRow; break;
            case  1: column=newColumn; row=(fullRow-1)-newRow;  break;
            case  2: column=(columns-1)-newColumn; row=(newRow); break;
            case  3: column=(columns-1)-newColumn; row=(fullRow-1)-newRow; break;
            case  4: column=newColumn; row=newRow; break;
            case  5: column=(fullRow-1)-newRow; row=newColumn; break;
            case  6: column=newRow; row=(columns-1)-newColumn; break;
            case  7: row=(fullRow-1)-newRow; row=(columns-1)-newColumn; break;
        }
    }

    /**
     * Paints the Sprite to the specified graphics context
     * using current position and state settings.  The 
     * graphics context will be unchanged after calling 
     * this method.
     *
     * @param g graphics context
     */
    public final void paint(Graphics g) 
    {
		// A one-frame image with no transform is drawn whole, with no clip set.
		if( singleFrame && transform==0 )
        {
            /* Simply render the single frame image.
             */
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		else if( frameCount==1 )
        {
            /* The animation consists of a single frame, simply render the frame.
             */
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        else
        {
            /* The animation consists of more than one frame, use the attributes
             * of the current frame to clip the image.
             */
            int ox = x;
            int oy = y;
            // The caller's clip is saved so it can be restored after the frame is cut out.
            int clip_x = g.getClipX();
            int clip_y = g.getClipY();
            int clip_width = g.getClipWidth();
            int clip_height = g.getClipHeight();
            // Clipping to one frame cell hides the rest of the sheet.
            g.setClip(ox, oy, width, height);

            /* Offset into the image.
             */
            int dx = ox-(column*width);
            int dy = oy-(row*height);
                
            /* Render the actual frame image
             */    	
            g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
            // Restores the caller's clip, so g is unchanged after paint.
            g.setClip(clip_x, clip_y, clip_width, clip_height);
        }
    }

    /**
     * Sets the frame animation sequence.  To animate a sprite, 
     * specify a series of frames to display.  
     * Each frame is identified by a number.  If the base sprite image
     * consists of 4 frames in a 2 by 2 grid then frame 0 is the top 
     * left frame, frame 1 is the top right frame, frame 2 is the lower 
     * left frame and frame 3 is the lower right frame.  To set the frame
     * animation sequence, pass in an array of one or more frame numbers.
     *
     * @param sequence an array of frame numbers or null.
     * @see #nextFrame
     */
	public void setFrames(int[] sequence) 
    {
        /* If the sequence is non-null assume that the array
         * contains at least one value and that all frames are valid.
         */

        /* Remember the value of the first frame.
         */
        int first_frame = 0;
        
        /* Reset the frame sequence.
         */
        frameSequence = null;

		// A null sequence means the animation plays grid frames 0..frameCount-1 in order.
		if(sequence!=null)
		{
			/* Create a defensive copy of the source.
             */
			int[] temp = new int[sequence.length];
			// The caller's array is copied so later changes to it cannot alter the animation.
			System.arraycopy(sequence, 0, temp, 0, sequence.length);

			frameSequence = temp;
            // An empty non-null array throws here; callers must pass at least one frame.
            first_frame = frameSequence[0];
		}			

        /* Ensure that the new frame starts at zero and update
         * the current row and column. 
         */
		frame = 0;
        // Row and column are set straight from the first frame, without applying the transform.
        column = first_frame%columns;
	  	row = first_frame/columns;
	}	

    /**
     * Sets the source image and base frame size for the sprite.
     * The collision area is reset to the whole frame and the
     * position is shifted to keep the reference point in place.
     *
     * @param image source for the sprite
     */
    public void setImage(Image image, int frameWidth, int frameHeight)
    {
        /* Configure the state of the sprite.
         */
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Integer division drops partial frames: a 50 pixel wide image with 16 pixel frames gives
        // 3 columns.
        this.columns = image.getWidth()/frameWidth;
        int rows = image.getHeight()/frameHeight;
        // The old count is kept to decide whether the current frame and sequence still fit the new
        // image.
        int oldCount = this.frameCount;
        this.frameCount = columns*rows;
        
        /* Check for single frame animation.
         */
        singleFrame =  (this.frameCount==1);
        
        /* If the number of frames is being reduced then the animation
         * must be reset.
         */
        if( this.frameCount<oldCount )
        {
            /* Reset the animation state.
             */
            this.frame = 0;
            // Fewer frames may leave the old frame or sequence out of range, so animation starts
            // over.
            this.frameSequence = null;
            this.column = 0;
            this.row = 0;
        }
        else
        {
            /* The new image has the same or a greater
             * number of frames.  Update the raster
             * coordinates, but don't change the frame or
             * the animation sequence.
             */ 
			int first_frame = frameSequence==null ? frame : frameSequence[frame];
            this.column = first_frame%columns;
            this.row = first_frame/columns;
        }
        
        /* Reset the collision area to {0,0,framewidth,frameheight}.
         */
        this.boundsX = 0;
        // The collision area is reset to the whole frame; setBounds must be called again after a
        // new image.
        this.boundsY = 0;
        this.boundsWidth = frameWidth;
        this.boundsHeight = frameHeight;

        /* Update the transform state.
         */
        int oldtx = targetX;
        int oldty = targetY;
        updateTransform();
        int newtx = targetX;
        int newty = targetY;
        x += (oldtx-newtx);
        y += (oldty-newty);                 
    }

    /**
     * Updates the collision bounds of the sprite.  The defaul setting
     * is the same as the width and height of the current frame,
     * {0,0,width,height}.  If collisions are to use only a portion of 
     * the frame, or the frame has been transformed, you can update 
     * the collision area by calling this method.  Note that collision 
     * bounds are relative to the current frame and current transform.
     */
    public void setBounds(int x, int y, int w, int h)
    {
        // Bounds are given in untransformed frame coordinates; updateTransform turns them into the
        // collision fields.
        boundsX = x;
        boundsY = y;
        boundsWidth = w;
        boundsHeight = h;

        /* Update the transform state.
         */
        updateTransform();
    }

    /**
     * Updates the transform state, including width, height,
     * collision bounds and targetX/Y.  Instead of transform
     * matrices, attributes are mirrored or swapped depending
     * on the transform bits.
     */
    private void updateTransform()
    {
        /* Mirror the reference point and collision area
         * horizontally if bit 2 of the transform is set.
         */
        int tx;
        int mirroredX;
        // Bit 2 mirrors horizontally: bounds at x 2, width 4 in a 16 wide frame become x 10.
        if( (transform&2)==0 )
        {
            tx = offsetX;
            mirroredX = boundsX;
        } 
        else
        {
            tx = frameWidth-offsetX;
            mirroredX = frameWidth-(boundsX+boundsWidth);
        }

        /* Mirror the reference point and collision area
         * vertically if bit 1 of the transform is set.
         */
        int ty;
        int mirroredY;
        // Bit 1 mirrors vertically, in the same way as the horizontal case using the frame height.
        if( (transform&1)==0 )
        {
            ty = offsetY;
            mirroredY = boundsY;
        } 
        else
        {
            ty = frameHeight-offsetY;
            mirroredY = frameHeight-(boundsY+boundsHeight);
        }

        /*
         * Update the width, height, reference offsets and collision area.
         * Bit 4 of the transform swaps the axes.
         */
        if( (transform&4)==0 )
        {
            // width and height are the on-screen size, used by paint for the clip rectangle.
            width = frameWidth;
            height = frameHeight;
            targetX = tx;
			targetY = ty;
         	collisionX = mirroredX;
            collisionY = mirroredY;
            collisionWidth = boundsWidth;
            collisionHeight = boundsHeight;
        }
        else
        {
            // Bit 4 swaps the axes, so the displayed width is the frame height and the mirrored
            // offsets trade places.
            width = frameHeight;
            height = frameWidth;
            targetX = ty;
            targetY = tx;
            collisionX = mirroredY;
            collisionY = mirroredX;
            collisionWidth = boundsHeight;
            collisionHeight = boundsWidth;
        }
	}

     /**
     * Returns true if a collison occurs with another sprite.  In the case
     * that either sprite has visible == false, this method will return false.
     */    
    public final boolean collidesWith(Sprite sprite,  boolean method)
    {
		// Hidden sprites never collide, whichever side is hidden.
		if( !visible || !sprite.visible )
			return false;

        /* Get other sprite bounds to compare against.
         */
        int bx = sprite.x+sprite.collisionX;
        int by = sprite.y+sprite.collisionY;
        int bw = sprite.collisionWidth;
        int bh = sprite.collisionHeight;
        
        /* Check for collision.
         */
        if( overlaps( bx, by, bw, bh) )
            return true;
        else
            return false;
    }
    
    /**
     * Returns true if this sprites collision area intersects
     * an area specified by the arguments.
     */
    private boolean overlaps(int x, int y, int width, int height )  
    {
		/* Compute this sprite's collision bounds.
         */
        int lx = this.x+collisionX;
        int hx = lx+collisionWidth;
		int ly = this.y+collisionY;
		// Edges that only touch do not count: a box ending at 10 and one starting at 10 do not
		// overlap.
		if(  ((ly+collisionHeight)<=y) || (ly>=(y+height)) ||  (hx<=x) || (lx>=(x+width)) )
            return false;
            
        /* If we made it this far, the sprite bounds overlap the area
         * specified.
         */     
        return true; 
    }
     
 
}
