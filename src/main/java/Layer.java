/*
 * Base type for anything drawn at a position with a size and a visibility flag; subclasses supply
 * paint, and SpriteGroup reads the position, size and isVisible through the final getters to
 * decide what to draw.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Layer {
	
    public int x, y;
    public int width, height;
    public boolean visible = true;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public abstract void paint(Graphics g);
	
}
