/*
 * Keeps an ordered list of layers and paints them, skipping hidden ones and those outside the
 * visible area. Index 0 is the front: paint walks from the last entry to the first, so earlier
 * entries are drawn over later ones. setView turns on a fixed window in world coordinates; without
 * it, culling uses the current Graphics clip.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteGroup {
    private Layer[] sprites;
    private int spriteCount;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private boolean clipEnabled;

    public SpriteGroup() {
        // Starts with room for 5 layers; add and insert grow the array by 4 when it is full.
        sprites = new Layer[5];
    }

    /**
     * No duplicate check here, so a layer added twice is painted twice.
     */
    public void add(Layer sprite) {
        if(spriteCount == sprites.length) {
            Layer[] grown = new Layer[spriteCount+4];
            System.arraycopy(sprites, 0, grown, 0, spriteCount);
            sprites = grown;
        }
        sprites[spriteCount++] = sprite;
    }

    public void insert(Layer sprite, int index) {
        if(index > spriteCount) {
            throw new IndexOutOfBoundsException();
        }
        // Removing first makes inserting a layer already in the group a move, and the clamp below
        // is needed because that removal can shrink spriteCount below index.
        remove(sprite);
        
        if(index > spriteCount) {
            index = spriteCount;
        }
        
        Layer[] current = sprites;
        if(spriteCount == current.length || index == current.length) {
            Layer[] grown = new Layer[spriteCount+4];
            System.arraycopy(sprites, 0, grown, 0, spriteCount);
            current = grown;
        }
        // Shifts entries from the end down to index up by one slot, so each entry is copied before
        // it is overwritten.
        for(int i = spriteCount; i > index; i--) {
            current[i] = current[i-1];
        }
        current[index] = sprite;
        sprites = current;
        spriteCount++;        
    }

    /**
     * Shifts every entry after the removed one down a slot and nulls the freed last slot; a layer
     * not in the group leaves it unchanged.
     */
    public void remove(Layer sprite) {
        Layer[] current = sprites;
        boolean found = false;
        for(int i = 0; i < spriteCount; i++) {
            Layer element = current[i];
            if(found) {
                current[i] = current[i+1];
            } else if(element == sprite) {
                found = true;
                spriteCount--;
                if(i != spriteCount) {
                    current[i] = current[i+1];
                }
            }
        }
        if(found) {
            current[spriteCount] = null;
        }
    }

    public void paint(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int l, t, r, b;
        // With a view set, culling is done in world coordinates from viewX and viewY. Without one,
        // the current clip, moved back by x and y into world coordinates, is used.
        if(clipEnabled) {
            g.setClip(x, y, viewWidth, viewHeight);
            l = viewX;
            t = viewY;
            r = l+viewWidth;
            b = t+viewHeight;
        } else {
            l = clipX-x;
            t = clipY-y;
            r = l+clipW;
            b = t+clipH;
        }
        // Maps world point viewX,viewY to screen point x,y; with a view at 100,50 painted at 0,12,
        // a sprite at 110,60 is drawn at 10,22. The translation is undone after the loop.
        g.translate(x-viewX, y-viewY);
        for(int i = spriteCount-1; i >= 0; i--) {
            Layer sprite = sprites[i];
            if(sprite.isVisible()) {
                int sx = sprite.getX();
                int sy = sprite.getY();
                int sw = sprite.getWidth();
                int sh = sprite.getHeight();
                // The tests use >= and <=, so a sprite just touching the area's edge is still
                // painted.
                if(sx+sw >= l && sx <= r && sy+sh >= t && sy <= b) {
                    sprite.paint(g);
                }
            }
        }
        g.translate(-(x-viewX), -(y-viewY));
        if(clipEnabled) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public void setView(int x, int y, int width, int height) {
        clipEnabled = true;
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }
}
