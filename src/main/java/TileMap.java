/*
 * Draws a grid of tiles cut from one sheet image made of equal-sized tiles in rows. setTileSheet
 * precomputes the pixel offset of each sheet column and row, and paint uses them to shift the
 * whole sheet so the wanted tile sits under a one-cell clip. Only cells that overlap the caller's
 * clip are visited.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid of byte tile indices, stored as tiles[column][row]. 0 is empty and n is sheet tile n-1; the
 * byte is read unsigned, so indices up to 255 fit.
 */
public class TileMap extends Layer {
    public int tileWidth;
    public int tileHeight;
    private byte[][] tiles;
    private Image tileImage;
    /**
     * columnOffsets[c] is c*tileWidth, the left edge of sheet column c; rowOffsets holds the top
     * edges of sheet rows the same way.
     */
    private int[] columnOffsets;
    private int[] rowOffsets;
    private int tileCount;
    private int sheetColumns;
    private int columns;
    private int rows;

    public TileMap(int columns, int rows, Image im, int tw, int th) {
        tiles = new byte[columns][rows];
        this.columns = columns;
        this.rows = rows;
        // Size in pixels, used by SpriteGroup's culling: 10 columns of 20 px tiles give a width of
        // 200.
        width = columns*tw;
        height = rows*th;
        setTileSheet(im, tw, th);
    }

    public void setTileSheet(Image im, int tw, int th) {
        tileWidth = tw;
        tileHeight = th;

        // Integer division drops partial tiles at the sheet's right and bottom edges: a 50 px wide
        // sheet with 20 px tiles has 2 columns.
        int columns = im.getWidth() / tw;
        int rows = im.getHeight() / th;

        tileImage = im;

        columnOffsets = new int[columns];
        int cp = 0;
        for(int i = 0; i < columns; i++) {
            columnOffsets[i] = cp;
            cp += tw;
        }
        rowOffsets = new int[rows];
        int rp = 0;
        for(int i = 0; i < rows; i++) {
            rowOffsets[i] = rp;
            rp += th;
        }

        // If the new sheet holds fewer tiles than the old one, every cell is cleared so none
        // refers past the sheet; on the first call tileCount is 0, so nothing is cleared.
        if(columns*rows < tileCount) {
            // invalidate
            for(int i = 0; i < tiles.length; i++) {
                for (int j = 0; j < tiles[i].length; j++) {
                    tiles[i][j] = 0;
                }
            }
        }
        tileCount = columns*rows;
        sheetColumns = columns;
    }

    public void setTile(int x, int y, int tileIndex) {
        // Indices from 0 up to tileCount are accepted. The byte cast wraps values above 127 into
        // negative numbers, which paint reads back unsigned.
        if(tileIndex > tileCount || tileIndex < 0) {
            throw new IllegalArgumentException();
        }
        tiles[x][y] = (byte) tileIndex;
    }

    public final void paint(Graphics g) {
        if(!visible) return;
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int sc = 0;
        int ec;
        // sc and ec bound the columns overlapping the clip, ec exclusive; with x=0, clipX=30,
        // clipW=50 and 20 px tiles, sc=1 and ec=5, so cells 1 to 4 cover pixels 20 to 99.
        if(x < clipX) {
            sc = (clipX-x)/tileWidth;
            ec = (clipX-x+clipW)/tileWidth+1;
        } else {
            ec = clipW/tileWidth+1;
        }
        if(ec > columns) {
            ec = columns;
        }

        int sr = 0;
        int er;
        if(y < clipY) {
            sr = (clipY-y)/tileHeight;
            er = (clipY-y+clipH)/tileHeight+1;
        } else {
            er = clipH/tileHeight+1;
        }
        if(er > rows) {
            er = rows;
        }

        int startX = x+sc*tileWidth;
        int startY = y+sr*tileHeight;
        int currX;
        int currY = startY;
        
        currX = startX;
        byte[][] localTiles = tiles;
        for (int i = sc; i < ec; i++) {
            byte[] tileArray = localTiles[i];
            for(int j = sr; j < er; j++) {
                byte tile = tileArray[j];
                if(tile != 0) {
                    // Sheet tiles are counted row by row: with 4 sheet columns, stored value 6
                    // gives idx 5, column 1, row 1.
                    int idx = (tile & 0xFF)-1;
                    // The clip is narrowed to this cell, within the caller's clip, so drawing the
                    // whole shifted sheet shows only the chosen tile.
                    g.setClip(currX, currY, tileWidth, tileHeight);
                    g.clipRect(clipX, clipY, clipW, clipH);
                    int col = idx % sheetColumns;
                    int row = idx / sheetColumns;
                    int rx = currX-columnOffsets[col];
                    int ry = currY-rowOffsets[row];
                    g.drawImage(tileImage, rx, ry,
                                Graphics.TOP|Graphics.LEFT);
                }
                currY += tileHeight;
            }
            currY = startY;
            currX += tileWidth;
        }
        // The loop replaced the clip per cell, so the caller's clip is restored here.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
