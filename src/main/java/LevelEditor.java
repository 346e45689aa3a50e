/*
 * Runs a canvas-based level editor. A cursor in level coordinates moves over a tiled grid, driven
 * by key presses and a 50 ms polling thread, while cursorScreenX/Y track the same point relative
 * to the scrolled view. The fire key either takes a new object from the toolbar icons at the top,
 * or picks up, moves, resizes or sets the direction of an object already placed, and updateDrag
 * makes the held object follow the cursor inside the level bounds. Items, strikers and nodes live
 * in fixed pools of maxBalls hidden sprites each, and blocks live in parallel arrays three times
 * that size. setScreenSize or loadLevel starts each session after the one-time setup in the
 * constructor. Saving turns everything into a lettered string and writes it, with a name, into two
 * record stores that share record ids; resetEditor then clears all state for the next session.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// level editor: place the bug, goal, items, blocks, strikers and nodes on a scrollable grid and save the level to the record store
public class LevelEditor extends Canvas implements Runnable, CommandListener {
	/**
	 * Supplies the display used to show this canvas, alerts and the name form, and showMainMenu
	 * for leaving the editor.
	 */
	private MainMenu owner;
	/**
	 * Shared images, sizes, commands and the parse/pad helpers; the create* methods write measured
	 * sprite sizes (stopWidth, arrowWidth, obsWidth) back into it.
	 */
	private GameResources resources;

	// background grid that the view scrolls over
	private TileMap grid;
	/**
	 * Holds the grid and every sprite; setView with viewX/viewY picks the window that paint draws.
	 */
	private SpriteGroup view;

	/**
	 * Read by run on each pass; clearing it ends the thread after its current sleep.
	 */
	public boolean running;

	/**
	 * Created afresh by showNameForm each time a new level is saved; commandAction reads the typed
	 * name from it.
	 */
	public TextField nameField;
	public Form nameForm;
	public String pendingName = "";
	/**
	 * Name of the level opened by loadLevel; saveLevel uses it instead of the typed name when
	 * isLoaded is set.
	 */
	public String loadedName = "";
	/**
	 * Together with isLoaded, lets saveLevel rewrite a record whose stored name equals levelName.
	 */
	public boolean overwrite = false;
	/**
	 * True only for a session begun by loadLevel; trySave then saves directly without asking for a
	 * name.
	 */
	public boolean isLoaded = false;

	/**
	 * The serialized level: the string parsed by loadLevel, then replaced by serializeLevel when
	 * saving.
	 */
	public String levelData = "";
	/**
	 * Name under which saveLevel stores the level; checkNameThenSave may append asterisks to it.
	 */
	public String levelName = "";

	// toolbar buttons, entities, and actors
	public int
	bugIconX,
	goalIconX,
	itemIconX,
	blockIconX,
	strikerIconX,
	nodeIconX,
	iconSpacing,
	iconY,
	handleOffset,
	handleDiag,
	selectedItem,
	linkedItem,
	selectedBlock,
	resizeBlock,
	selectedStriker,
	selectedNode;
	/**
	 * itemSprites, strikerSprites and nodeSprites are pools of maxBalls sprites each.
	 * handleSprites are the eight direction arrows, clockwise from up, shown around an item while
	 * its direction is chosen. attachedSprites holds, per item index, the single arrow that shows
	 * the chosen direction, or null.
	 */
	public Sprite
	bugSprite,
	goalSprite,
	itemSprites[],
	handleSprites[],
	strikerSprites[],
	nodeSprites[],
	attachedSprites[];
	/**
	 * Per item slot: 0 to 7 clockwise from up (0 up, 2 right, 4 down, 6 left), or -1 for none.
	 */
	public int itemDirections[];
	/**
	 * Which kind of object follows the cursor: 1 bug, 2 goal, 3 item, 4 block, 5 striker, 6 node,
	 * -1 nothing.
	 */
	public int dragMode;

	/**
	 * Parallel arrays of maxBalls * 3 block slots in level coordinates; a width of -1 marks a free
	 * slot.
	 */
	public int
	blockX[],
	blockY[],
	blockWidth[],
	blockHeight[];

	/**
	 * Recomputed by drawButtons on every paint, so a value set elsewhere only lasts until the next
	 * repaint.
	 */
	public boolean
	allItemsPlaced = false,
	allBlocksPlaced = false,
	allStrikersPlaced = false,
	allNodesPlaced = false;

	// the selection cursor in level coordinates and in screen coordinates
	public int
	cursorX,
	cursorY,
	cursorScreenX,
	cursorScreenY;
	/**
	 * Set by keyPressed and cleared by keyReleased; run repeats the move while one is held.
	 */
	public boolean
	upHeld = false,
	downHeld = false,
	leftHeld = false,
	rightHeld = false;

	// the dimensions of the level--need to limit the viewable window when these are smaller than the screen
	public int
	screenWidth,
	screenHeight;

	// the position of the view on the grid
	public int
	viewX,
	viewY;

	/**
	 * Does the one-time setup through initialize; each editing session is then started by
	 * setScreenSize or loadLevel.
	 */
	public LevelEditor(MainMenu owner) throws IOException {
		super();
		view = new SpriteGroup();
		this.owner = owner;
		addCommand(resources.saveCommand);
		addCommand(resources.cancelCommand);
		resources = owner.resources;
		initialize();
	}

	// set the level dimensions from a size name and start editing
	public void setScreenSize(String value) {
		// Shows the canvas first; an unknown size name leaves screenWidth and screenHeight as they
		// were.
		owner.display.setCurrent(this);
		if (value.equals("small")) {
			screenWidth = 128;
			screenHeight = 128;
		} else if (value.equals("medium")) {
			screenWidth = 200;
			screenHeight = 200;
		} else if (value.equals("large")) {
			screenWidth = 300;
			screenHeight = 300;
		} else if (value.equals("gigantic")) {
			screenWidth = 500;
			screenHeight = 500;
		}
		setCommandListener(this);
		// The cursor and view must be reset before the grid is built, because the grid's size
		// comes from the new dimensions; the loop thread starts last, once everything it moves
		// exists.
		resetViewport();
		buildGrid();
		startGameLoop();
	}

	// parse given name, dimensions, and data string, place sprites on screen
	public void loadLevel(String name, String data, int width, int height) {
		// The viewport and grid are rebuilt before parsing, so the parsed sprites are placed on a
		// level of the right size. isLoaded makes a later save go straight to saveLevel under
		// loadedName.
		owner.display.setCurrent(this);
		this.screenWidth = width;
		this.screenHeight = height;
		resetViewport();
		buildGrid();
		this.loadedName = name;
		this.levelData = data;
		parseLevel(this.levelData);
		isLoaded = true;
		setCommandListener(this);
		startGameLoop();
	}

	// all other initialization that should only be run once
	private void initialize() {
		// The layout must be computed before any sprite exists. createHandleSprites must run after
		// createItemSprites, since both arrays it sizes use maxBalls and the item arrow arrays are
		// indexed by item slot.
		computeLayout();
		createItemSprites();
		createHandleSprites();
		initBlocks();
		createStrikerSprites();
		createNodeSprites();
		createBugSprite();
		createGoalSprite();
	}

	// move viewport to top-left corner and center the selection cursor in the visible part of the level
	private void resetViewport() {
		// With the view at the origin, screen and level coordinates match, so the cursor's screen
		// position can be copied straight from its level position. Example: a 128-wide level on a
		// wider screen puts cursorX at 64; a 300-wide level instead uses half the screen width.
		viewX = 0;
		viewY = 0;
		view.setView(viewX, viewY, resources.buttonX, resources.screenHeight);
		if (screenWidth < resources.screenWidth) {
			cursorX = screenWidth / 2;
		} else {
			// constrain the cursor so it doesn't slide off the screen
			cursorX = resources.screenWidth / 2;
		}
		if (screenHeight < resources.screenHeight) {
			cursorY = screenHeight / 2;
		} else {
			cursorY = resources.screenHeight / 2;
		}
		cursorScreenX = cursorX;
		cursorScreenY = cursorY;
	}

	// create a layer of grid tiles covering the level, with one extra column and row
	private void buildGrid() {
		// The extra column and row cover the part of the level that a whole number of cells leaves
		// uncovered. For example, with 16-pixel cells a 200-pixel level gets 200 / 16 + 1 = 13
		// columns.
		int tileCols = screenWidth / resources.cellWidth + 1;
		int tileRows = screenHeight / resources.cellHeight + 1;
		grid = new TileMap(tileCols, tileRows, resources.backImage, resources.cellWidth, resources.cellHeight);
		for (int x = 0; x < tileCols; x++) {
			for (int y = 0; y < tileRows; y++) {
				grid.setTile(x, y, 1);
			}
		}
		grid.setPosition(0, 0);
		// A new grid is added each session; resetEditor removes it again, otherwise old grids
		// would stay in the view.
		view.add(grid);
	}



	private void computeLayout() {
		// Compute screen positions for buttons
		iconSpacing = 4;
		iconY = 2;
		bugIconX = 2;
		goalIconX = 2 + resources.flyerWidth + iconSpacing;
		itemIconX = goalIconX + resources.flyerWidth + iconSpacing;
		blockIconX = itemIconX + resources.flyerWidth + iconSpacing;
		strikerIconX = blockIconX + resources.flyerWidth + iconSpacing;
		nodeIconX = strikerIconX + resources.flyerWidth + iconSpacing;
	}

	// sprites start hidden above the screen
	private void createBugSprite() {
		// bug
		bugSprite = new Sprite(resources.flyerMap);
		// A negative y keeps the sprite above the level until it is picked or loaded.
		bugSprite.setPosition(0, -20);
		bugSprite.setVisible(false);
		view.insert(bugSprite, 0);
	}

	private void createHandleSprites() {
		// direction handles shown around a selected item
		handleOffset = 12;
		handleDiag = handleOffset / 2 + 1;
		handleSprites = new Sprite[8];
		handleSprites[0] = new Sprite(resources.arrowUpImage);
		handleSprites[1] = new Sprite(resources.arrowUpRightImage);
		handleSprites[2] = new Sprite(resources.arrowRightImage);
		handleSprites[3] = new Sprite(resources.arrowDownRightImage);
		handleSprites[4] = new Sprite(resources.arrowDownImage);
		handleSprites[5] = new Sprite(resources.arrowDownLeftImage);
		handleSprites[6] = new Sprite(resources.arrowLeftImage);
		handleSprites[7] = new Sprite(resources.arrowUpLeftImage);
		for (int i = 0; i < 8; i++) {
			handleSprites[i].setVisible(false);
			handleSprites[i].setPosition(0, -20);
			view.insert(handleSprites[i], 0);
		}
		// One slot per item, filled by attachHandleSprite and left null until a direction is set.
		attachedSprites = new Sprite[resources.maxBalls];
	}

	private void createGoalSprite() {
		// goal
		goalSprite = new Sprite(resources.finish);
		goalSprite.setPosition(0, -20);
		goalSprite.setVisible(false);
		view.insert(goalSprite, 0);
	}

	private void createItemSprites() {
		// items
		resources.stopWidth = resources.ball.getWidth();
		resources.stopHeight = resources.stopWidth;
		itemSprites = new Sprite[resources.maxBalls];
		itemDirections = new int[resources.maxBalls];
		// -1 means no item is held and no item is waiting for its direction.
		selectedItem = -1;
		linkedItem = -1;
		for (int i = 0; i < resources.maxBalls; i++) {
			itemSprites[i] = new Sprite(resources.ball);
			itemSprites[i].setVisible(false);
			itemSprites[i].setPosition(0, -20);
			// No direction at first, so serializeLevel writes the item as standing still until a
			// handle is chosen.
			itemDirections[i] = -1;
			view.insert(itemSprites[i], 0);
		}
	}

	private void createStrikerSprites() {
		// strikers
		resources.arrowWidth = resources.stop.getWidth();
		resources.arrowHeight = resources.stop.getWidth();
		strikerSprites = new Sprite[resources.maxBalls];
		for (int i = 0; i < resources.maxBalls; i++) {
			strikerSprites[i] = new Sprite(resources.stop);
			strikerSprites[i].setVisible(false);
			strikerSprites[i].setPosition(0, -20);
			view.insert(strikerSprites[i], 0);
		}
		selectedStriker = -1;
	}

	private void createNodeSprites() {
		// obstacle-nodes
		resources.obsWidth = resources.nowall.getWidth();
		resources.obsHeight = resources.nowall.getWidth();
		nodeSprites = new Sprite[resources.maxBalls];
		for (int i = 0; i < resources.maxBalls; i++) {
			nodeSprites[i] = new Sprite(resources.nowall);
			nodeSprites[i].setVisible(false);
			nodeSprites[i].setPosition(0, -20);
			view.insert(nodeSprites[i], 0);
		}
		selectedNode = -1;
	}

	private void initBlocks() {
		// blocks
		blockX = new int[resources.maxBalls * 3];
		blockY = new int[resources.maxBalls * 3];
		blockWidth = new int[resources.maxBalls * 3];
		blockHeight = new int[resources.maxBalls * 3];
		selectedBlock = -1;
		resizeBlock = -1;
		for (int i = 0; i < resources.maxBalls * 3; i++) {
			blockX[i] = -1;
			blockY[i] = -1;
			blockWidth[i] = -1;
			blockHeight[i] = -1;
		}
	}

	// rebuild the sprites and blocks from a saved level string
	private void parseLevel(String level) {
		// The saved y values are relative to the 12-pixel toolbar (serializeLevel subtracts 12),
		// so 12 is added back to place sprites in canvas coordinates.
		int[] coords = resources.parseCoords(level, "a");
		goalSprite.setPosition(coords[0], coords[1] + 12);
		goalSprite.setVisible(true);

		coords = resources.parseCoords(level, "f");
		bugSprite.setPosition(coords[0], coords[1] + 12);
		bugSprite.setVisible(true);

		int pos = 0;
		// Each pass finds the next "b" at or after pos, parses four numbers from there, and moves
		// pos four characters past that marker so the next search starts beyond it. The loop ends
		// when no marker remains.
		while (level.indexOf("b", pos) >= 0) {
			coords = resources.parseCoordsRange(level, "b", level.indexOf("b", pos), 4);
			placeItem(coords[0], coords[1] + 12, coords[2], coords[3]);
			pos = level.indexOf("b", pos) + 4;
		}

		pos = 0;
		while (level.indexOf("o", pos) >= 0) {
			// Prints the position of each block marker found while parsing.
			System.out.println("index = " + level.indexOf("o", pos));
			coords = resources.parseCoordsRange(level, "o", level.indexOf("o", pos), 4);
			addBlock(coords[0], coords[1] + 12, coords[2], coords[3]);
			pos = level.indexOf("o", pos) + 4;
		}

		pos = 0;
		while (level.indexOf("s", pos) >= 0) {
			// Strikers carry only a position, so just two numbers are parsed.
			coords = resources.parseCoordsRange(level, "s", level.indexOf("s", pos), 2);
			addStriker(coords[0], coords[1] + 12);
			pos = level.indexOf("s", pos) + 4;
		}

		pos = 0;
		while (level.indexOf("n", pos) >= 0) {
			// Nodes, like strikers, carry only a position.
			coords = resources.parseCoordsRange(level, "n", level.indexOf("n", pos), 2);
			addNode(coords[0], coords[1] + 12);
			pos = level.indexOf("n", pos) + 4;
		}
	}

	// place a loaded item in the first free slot and set its direction
	private void placeItem(int x, int y, int dir1, int dir2) {
		int k;
		// find empty item slot
		for (k = 0; k < resources.maxBalls; k++) {
			if (itemSprites[k].getY() < 0) {
				break;
			}
		}
		if (k >= resources.maxBalls) {
			return;
		}
		itemSprites[k].setVisible(true);
		itemSprites[k].setPosition(x, y);
		// compute direction from parsed ints--user-placed items would already be set
		if (dir1 == 0 && dir2 == -1) {
			itemDirections[k] = 0;
		} else if (dir1 == 1 && dir2 == -1) {
			itemDirections[k] = 1;
		} else if (dir1 == 1 && dir2 == 0) {
			itemDirections[k] = 2;
		} else if (dir1 == 1 && dir2 == 1) {
			itemDirections[k] = 3;
		} else if (dir1 == 0 && dir2 == 1) {
			itemDirections[k] = 4;
		} else if (dir1 == -1 && dir2 == 1) {
			itemDirections[k] = 5;
		} else if (dir1 == -1 && dir2 == 0) {
			itemDirections[k] = 6;
		} else if (dir1 == -1 && dir2 == -1) {
			itemDirections[k] = 7;
		}
		attachHandleSprite(itemDirections[k], k);
	}

	// add a loaded block in the first free slot
	private void addBlock(int x, int y, int w, int h) {
		int j;
		// find empty slot
		for (j = 0; j < resources.maxBalls * 3; j++) {
			if (blockWidth[j] < 0) {
				break;
			}
		}
		if (j >= resources.maxBalls * 3) {
			return;
		}
		// create block at given coordinates
		blockX[j] = x;
		blockY[j] = y;
		blockWidth[j] = w;
		blockHeight[j] = h;
	}

	private void addStriker(int x, int y) {
		// Fills the first striker slot parked at negative y; with none free, the striker is
		// dropped.
		for (int i = 0; i < resources.maxBalls; i++) {
			if (strikerSprites[i].getY() < 0) {
				strikerSprites[i].setPosition(x, y);
				strikerSprites[i].setVisible(true);
				break;
			}
		}
	}

	private void addNode(int x, int y) {
		// Fills the first node slot parked at negative y; with none free, the node is dropped.
		for (int i = 0; i < resources.maxBalls; i++) {
			if (nodeSprites[i].getY() < 0) {
				nodeSprites[i].setPosition(x, y);
				nodeSprites[i].setVisible(true);
				break;
			}
		}
	}

	public void startGameLoop() {
		// Each call starts another thread running run; stopGameLoop only clears the flag.
		running = true;
		new Thread(this).start();
	}

	public void stopGameLoop() {
		running = false;
	}

	// refresh the bugs, items, toolbar, cursor, whatever is on page
	public void paint(Graphics g) {
		// Later draws cover earlier ones: white background, then the view, the blocks, the toolbar
		// bar, the icons on it, and the cursor on top.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, resources.screenWidth, resources.screenHeight);
		view.paint(g, resources.offsetX, resources.offsetY);
		drawBlocks(g);
		drawTopBar(g);
		drawButtons(g);
		drawCursor(g);
	}

	// handle repeatedly moving the cursor
	public void run() {
		// Only one direction moves per 50 ms pass, checked in the order up, down, left, right. At
		// 2 pixels per move a held key scrolls about 40 pixels a second.
		while (running) {
			if (upHeld) {
				moveCursor(3);
			} else if (downHeld) {
				moveCursor(4);
			} else if (leftHeld) {
				moveCursor(1);
			} else if (rightHeld) {
				moveCursor(2);
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	private void drawTopBar(Graphics g) {
		int color;
		// draw top bar
		color = 0x6699ff;
		g.setColor(color);
		// The bar is 12 pixels tall; the same 12 is the toolbar margin used by clamping, hit tests
		// and the saved y values.
		g.fillRect(resources.offsetX, resources.offsetY, resources.screenWidth, 12);
	}

	// don't draw button icon when the sprite is already set on screen
	private void drawButtons(Graphics g) {
		// skip a button once all of its sprites are placed
		allItemsPlaced = allSpritesPlaced(itemSprites, resources.maxBalls, false);
		allStrikersPlaced = allSpritesPlaced(strikerSprites, resources.maxBalls, false);
		allNodesPlaced = allSpritesPlaced(nodeSprites, resources.maxBalls, false);
		allBlocksPlaced = allSpritesPlaced(null, resources.maxBalls * 3, true);

		// draw button icons (Sprites not on screen yet)
		if (bugSprite.isVisible() == false) {
			g.drawImage(resources.flyerIcon, resources.offsetX + bugIconX, resources.offsetY + iconY, 0);
		}
		if (goalSprite.isVisible() == false) {
			g.drawImage(resources.finishIcon, resources.offsetX + goalIconX, resources.offsetY + iconY, 0);
		}
		if (allItemsPlaced == false) {
			g.drawImage(resources.ballIcon, resources.offsetX + itemIconX, resources.offsetY + iconY, 0);
		}
		if (allBlocksPlaced == false) {
			g.drawImage(resources.obsIcon, resources.offsetX + blockIconX, resources.offsetY + iconY, 0);
		}
		if (allStrikersPlaced == false) {
			g.drawImage(resources.stopIcon, resources.offsetX + strikerIconX, resources.offsetY + iconY, 0);
		}
		if (allNodesPlaced == false) {
			g.drawImage(resources.nowallIcon, resources.offsetX + nodeIconX, resources.offsetY + iconY, 0);
		}
	}

	// see if the max sprites are on screen
	private boolean allSpritesPlaced(Sprite sprite[], int max, boolean checkBlocks) {
		int k;
		boolean allOnScreen = false;
		// Block mode: returns false as soon as one slot has a negative width, so it returns true
		// only when all max slots are in use.
		if (checkBlocks == true) {
			for (k = 0; k < max; k++) {
				if (blockWidth[k] < 0) {
					break;
				}
			}
			if (k < max) {
				return false;
			}
			return true;
		} else {
			// Sprite mode: true only if every sprite in the first max slots is visible.
			allOnScreen = true;
			for (k = 0; k < max; k++) {
				if (sprite[k].isVisible() == false) {
					allOnScreen = false;
				}
			}
			if (allOnScreen == true) {
				return true;
			} else {
				return false;
			}
		}
	}

	private void drawCursor(Graphics g) {
		// draw cursor Xx lines
		int cursorBarThickness = 2;
		int cursorBarLength = 8;
		int x = cursorScreenX;
		int y = cursorScreenY;

		g.setColor(0xFFFF00);
		g.fillRect(resources.offsetX + x - cursorBarThickness / 2, resources.offsetY + y - cursorBarLength / 2, cursorBarThickness, cursorBarLength);
		g.fillRect(resources.offsetX + x - cursorBarLength / 2, resources.offsetY + y - cursorBarThickness / 2, cursorBarLength, cursorBarThickness);

	}

	// draw the blocks relative to the view, clipped at the top
	private void drawBlocks(Graphics g) {
		// blocks
		int x;
		int y;
		int w;
		int h;
		for (int i = 0; i < resources.maxBalls * 3; i++) {
			// Despite their names, w and h hold the block's offset from the view, that is its
			// screen position. A block starting above viewY is drawn from the top edge with its
			// height reduced by the part hidden above.
			x = blockX[i];
			y = blockY[i];
			w = blockX[i] - viewX;
			h = blockY[i] - viewY;
			int actualW = blockWidth[i];
			int actualH = blockHeight[i];
			if (h < 0) {
				h = 0;
			}
			if (y < viewY) {
				actualH = actualH + y - viewY;
			}
			// Free slots have width -1, so only real blocks are drawn.
			if (actualW > 1) {
				g.setColor(0xffffff);
				g.fillRect(resources.offsetX + w, resources.offsetY + h, actualW, actualH);
			}
		}
	}

	public void keyPressed(int keyCode) {
		// Arrow keys move once at once and set the held flag so run keeps repeating the move.
		// GAME_A saves, GAME_B cancels, and both GAME_C and GAME_D drop the held object.
		switch (getGameAction(keyCode)) {
		case LEFT:
			moveCursor(1);
			leftHeld = true;
			break;
		case RIGHT:
			moveCursor(2);
			rightHeld = true;
			break;
		case UP:
			moveCursor(3);
			upHeld = true;
			break;
		case DOWN:
			moveCursor(4);
			downHeld = true;
			break;
		case Canvas.FIRE:
			handleSelect();
			break;
		case Canvas.GAME_A:
			trySave();
			break;
		case Canvas.GAME_B:
			cancelEdit();
			break;
		case Canvas.GAME_C:
			dropSelected();
			break;
		case Canvas.GAME_D:
			dropSelected();
			break;
		}

		repaint();
	}
	
	// before saving check for needed items
	public void trySave() {
		// A level must have both a bug and a goal; the warning shows for 4 seconds. The loop stops
		// only when saving goes ahead.
		if (bugSprite.isVisible() == false) {
			Alert alert = new Alert(null, "You need a bug!", null, AlertType.WARNING);
			alert.setTimeout(4000);
			owner.display.setCurrent(alert);
		} else if (goalSprite.isVisible() == false) {
			Alert alert = new Alert(null, "You need a goal!", null, AlertType.WARNING);
			alert.setTimeout(4000);
			owner.display.setCurrent(alert);
		} else {
			stopGameLoop();
			// A new level needs a name first; a loaded level is saved under its loaded name.
			if (isLoaded == false) {
				showNameForm();
			} else {
				saveLevel();
			}
		}
	}
	
	// exit editor, go directly to main menu
	public void cancelEdit() {
		// The loop is stopped before the reset so the thread does not keep moving the cursor while
		// state is cleared.
		stopGameLoop();
		resetEditor();
		owner.showMainMenu();
	}
	
	//reset level attributes
	public void resetEditor() {
		// Returns every field to its state right after initialize, so the next setScreenSize or
		// loadLevel starts from an empty level.
		pendingName = "";
		loadedName = "";
		overwrite = false;
		isLoaded = false;
		levelData = "";
		levelName = "";
		
		view.remove(grid);
		grid = null;
		bugSprite.setVisible(false);
		goalSprite.setVisible(false);
		// Released sprites are parked above the level, so the y < 0 searches of the next load find
		// their slots free.
		for (int i = 0; i < resources.maxBalls; i++) {
			releaseSprite(itemSprites[i]);
			itemDirections[i] = -1;
			if (attachedSprites[i] != null) {
				attachedSprites[i].setVisible(false);
			}
		}
		for (int i = 0; i < resources.maxBalls; i++) {
			releaseSprite(strikerSprites[i]);
		}
		for (int i = 0; i < resources.maxBalls; i++) {
			releaseSprite(nodeSprites[i]);
		}
		for (int i = 0; i < 8; i++) {
			handleSprites[i].setVisible(false);
		}
		for (int i = 0; i < resources.maxBalls * 3; i++){
			blockX[i] = -1;
			blockY[i] = -1;
			blockWidth[i] = -1;
			blockHeight[i] = -1;
		}
		selectedItem = -1;
		linkedItem = -1;
		selectedBlock = -1;
		resizeBlock = -1;
		selectedStriker = -1;
		selectedNode = -1;
		dragMode = -1;

		allItemsPlaced = false;
		allBlocksPlaced = false;
		allStrikersPlaced = false;
		allNodesPlaced = false;
		centerCursor();
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
	}
	
	private void dropSelected() {
		// Each case removes the object named by dragMode. The bug and goal are only removed when
		// their x is above 0.
		if (dragMode == 1) { // bug
			if (bugSprite.getX() > 0) {
				releaseSprite(bugSprite);
			}
		} else if (dragMode == 2) { // goal
			if (goalSprite.getX() > 0) {
				releaseSprite(goalSprite);
			}
		} else if (dragMode == 3) { // item
			// An item waiting for its direction (linkedItem set) is not removed, but it is still
			// deselected.
			if (selectedItem >= 0 && linkedItem < 0) {
				releaseSprite(itemSprites[selectedItem]);
			}
			selectedItem = -1;
		} else if (dragMode == 4) { // block
			// The block slot is freed by setting all four fields to -1, the same marker initBlocks
			// uses.
			if (selectedBlock >= 0) {
				blockX[selectedBlock] = -1;
				blockY[selectedBlock] = -1;
				blockWidth[selectedBlock] = -1;
				blockHeight[selectedBlock] = -1;
				selectedBlock = -1;
				resizeBlock = -1;
				dragMode = -1;
			}
		} else if (dragMode == 5) { // striker
			if (selectedStriker >= 0) {
				releaseSprite(strikerSprites[selectedStriker]);
			}
			selectedStriker = -1;
		} else if (dragMode == 6) { // node
			if (selectedNode >= 0) {
				releaseSprite(nodeSprites[selectedNode]);
			}
			selectedNode = -1;
		}
		repaint();
	}
	
	// hide sprite off the top-left of the screen
	public void releaseSprite(Sprite st) {
		// Parking at negative y frees the slot for placeItem, addStriker and addNode, which look
		// for y < 0. Clearing dragMode stops updateDrag from pulling the sprite back.
		st.setPosition(-40, -40);
		st.setVisible(false);
		dragMode = -1;
	}

	public void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
		case LEFT:
			leftHeld = false;
			break;
		case RIGHT:
			rightHeld = false;
			break;
		case UP:
			upHeld = false;
			break;
		case DOWN:
			downHeld = false;
			break;
		}
		repaint();
	}

	// move the cursor two pixels, scrolling the view by half a screen when the cursor leaves it
	private void moveCursor(int direction) {
		// Moves stop at the level edges 0 and screenWidth/screenHeight. When the screen position
		// goes 2 pixels past a screen edge, the view jumps half a screen and the cursor lands near
		// the middle. Example: on a 128-pixel-wide screen, leaving the left edge sets
		// cursorScreenX to 60 and moves viewX back 64.
		int shift = 2;

		if (direction == 1) {
			if (cursorX > 0) {
				cursorX = cursorX - shift;
				cursorScreenX = cursorScreenX - shift;
			}
			if (cursorScreenX < -2) {
				cursorScreenX = resources.screenWidth / 2 - 4;
				viewX = viewX - resources.screenWidth / 2;
			}
		} else if (direction == 2) {
			if (cursorX < screenWidth) {
				cursorX = cursorX + shift;
				cursorScreenX = cursorScreenX + shift;
			}
			if (cursorScreenX > resources.screenWidth) {
				cursorScreenX = resources.screenWidth / 2 + 2;
				viewX = viewX + resources.screenWidth / 2;
			}
		} else if (direction == 3) {
			if (cursorY > 0) {
				cursorY = cursorY - shift;
				cursorScreenY = cursorScreenY - shift;
			}
			if (cursorScreenY < -2) {
				cursorScreenY = resources.screenHeight / 2 - 4;
				viewY = viewY - resources.screenHeight / 2;
			}
		} else if (direction == 4) {
			if (cursorY < screenHeight) {
				cursorY = cursorY + shift;
				cursorScreenY = cursorScreenY + shift;
			}
			if (cursorScreenY > resources.screenHeight) {
				cursorScreenY = resources.screenHeight / 2 + 2;
				viewY = viewY + resources.screenHeight / 2;
			}
		}
		// The view is refreshed after every step, and updateDrag then moves whatever is held so it
		// stays under the cursor.
		view.setView(viewX, viewY, resources.buttonX, resources.screenHeight);
		updateDrag();
		repaint();
	}
	
	// check the toolbar buttons first, then the bug, goal, items, direction handles, blocks, strikers and nodes under the cursor
	private void handleSelect() {
		// buttons
		if (hitsScreenCursor(bugIconX, iconY, resources.flyerWidth, resources.flyerHeight)) {
			pickBug();
		} else if (hitsScreenCursor(goalIconX, iconY, resources.flyerWidth, resources.flyerHeight)) {
			pickGoal();
		} else if (hitsScreenCursor(itemIconX, iconY, resources.flyerWidth, resources.flyerHeight)) {
			pickItem();
		} else if (hitsScreenCursor(blockIconX, iconY, resources.flyerWidth, resources.flyerHeight)) {
			createBlock();
		} else if (hitsScreenCursor(strikerIconX, iconY, resources.flyerWidth, resources.flyerHeight)) {
			pickStriker();
		} else if (hitsScreenCursor(nodeIconX, iconY, resources.flyerWidth, resources.flyerHeight)) {
			pickNode();

			// entities and actors
		} else if (overlapsCursor(bugSprite.getX(), bugSprite.getY(), resources.finishWidth, resources.finishHeight) && cursorScreenY > 12) {
			toggleBugDrag();
		} else if (overlapsCursor(goalSprite.getX(), goalSprite.getY(), resources.mapWidth, resources.mapHeight) && cursorScreenY > 12) {
			toggleGoalDrag();
		} else {
			// The first item under the cursor wins; overlapping items behind it cannot be reached
			// until it moves.
			for (int k = 0; k < resources.maxBalls; k++) {
				if (overlapsCursor(itemSprites[k].getX(), itemSprites[k].getY(), resources.stopWidth, resources.stopHeight) && cursorScreenY > 12) {
					selectItem(k);
					return;
				}
			}

			// Handles are only live while an item waits for its direction; a hit stores that
			// direction and closes the handles.
			if (linkedItem >= 0) {
				for (int k = 0; k < 8; k++) {
					if (overlapsCursor(handleSprites[k].getX(), handleSprites[k].getY(), resources.pauseWidth, resources.pauseHeight) && cursorScreenY > 12) {
						itemDirections[linkedItem] = k;
						finishHandlePlacement(k);
						return;
					}
				}
			}

			// blocks
			for (int i = 0; i < resources.maxBalls * 3; i++) {
				if (blockWidth[i] > 1) {
					if (overlapsCursor(blockX[i], blockY[i], blockWidth[i], blockHeight[i]) && cursorScreenY > 12) {
						selectBlock(i);
						return;
					}
				}
			}

			// strikers
			for (int i = 0; i < resources.maxBalls; i++) {
				if (strikerSprites[i].isVisible()) {
					if (overlapsCursor(strikerSprites[i].getX(), strikerSprites[i].getY(), resources.arrowWidth, resources.arrowHeight) && cursorScreenY > 12) {
						selectStriker(i);
						return;
					}
				}
			}

			// nodes
			for (int i = 0; i < resources.maxBalls; i++) {
				if (nodeSprites[i].isVisible()) {
					if (overlapsCursor(nodeSprites[i].getX(), nodeSprites[i].getY(), resources.obsWidth, resources.obsHeight) && cursorScreenY > 12) {
						selectNode(i);
						return;
					}
				}
			}

			// nothing was picked up, so finish a resize that is under way
			if (resizeBlock >= 0) {
				resizeBlock = -1;
				selectedBlock = -1;
			}
		}
	}
	
	private boolean hitsScreenCursor(int sx, int sy, int sw, int sh) {
		// Strict bounds in screen coordinates, so a cursor exactly on an icon's edge misses it.
		if (cursorScreenX > sx && cursorScreenX < sx + sw && cursorScreenY > sy && cursorScreenY < sy + sh) {
			return true;
		}
		return false;
	}

	private boolean overlapsCursor(int cx, int cy, int cw, int ch) {
		// Inclusive bounds in level coordinates, so the edges of the object count as a hit.
		if (cursorX >= cx && cursorX <= cx + cw && cursorY >= cy && cursorY <= cy + ch) {
			return true;
		}
		return false;
	}

	private void centerSprite(Sprite sp) {
		// A level smaller than the screen in both directions is centered on the whole level;
		// otherwise the sprite is centered in the visible area (buttonX wide) at the current view
		// position.
		if (screenWidth < resources.screenWidth && screenHeight < resources.screenHeight) {
			sp.setPosition(viewX + (screenWidth - sp.getWidth()) / 2, viewY + (screenHeight - sp.getHeight()) / 2);
		} else {
			// center within the visible view of a level larger than the screen
			sp.setPosition(viewX + (resources.buttonX - sp.getWidth()) / 2, viewY + (resources.screenHeight - sp.getHeight()) / 2);
		}
	}
	
	public void pickBug() {
		// The cursor is centered too, so the new sprite, centered by centerSprite, sits under the
		// cursor that updateDrag then follows.
		centerCursor();
		centerSprite(bugSprite);
		bugSprite.setVisible(true);
		dragMode = 1;
	}

	// toggle dragging the bug and move the cursor onto it
	public void toggleBugDrag() {
		// A hidden bug cannot be picked up. Either way the cursor jumps to the bug's center, so a
		// later updateDrag does not jump the bug to the old cursor.
		if (bugSprite.isVisible()) {
			if (dragMode == 1) {
				dragMode = -1;
			} else {
				dragMode = 1;
			}
			cursorX = bugSprite.getX() + resources.finishWidth / 2;
			cursorY = bugSprite.getY() + resources.finishHeight / 2;
			updateScreenCursor();
		}
	}

	public void pickGoal() {
		centerCursor();
		centerSprite(goalSprite);
		goalSprite.setVisible(true);
		dragMode = 2;
	}

	public void toggleGoalDrag() {
		// Same as toggleBugDrag, but the goal is measured with mapWidth/mapHeight.
		if (goalSprite.isVisible()) {
			if (dragMode == 2) {
				dragMode = -1;
			} else {
				dragMode = 2;
			}
			cursorX = goalSprite.getX() + resources.mapWidth / 2;
			cursorY = goalSprite.getY() + resources.mapHeight / 2;
			updateScreenCursor();
		}
	}
	
	public void pickItem(){
		centerCursor();
		// Takes the first hidden slot; when the last slot (index maxBalls - 1) is taken the icon
		// flag is set at once. With all slots in use nothing happens.
		for (int i = 0; i < resources.maxBalls; i++) {
			if (itemSprites[i].isVisible() == false) {
				itemSprites[i].setVisible(true);
				centerSprite(itemSprites[i]);
				selectedItem = i;
				dragMode = 3;
				if (i > resources.maxBalls - 2) {
					allItemsPlaced = true;
				}
				break;
			}
		}
	}

	// create a 10x10 block at the center of the view and select it for moving
	public void createBlock() {
		centerCursor();
		int k;
		// find empty block slot
		for (k = 0; k < resources.maxBalls * 3; k++) {
			if (blockWidth[k] < 0) {
				break;
			}
		}
		if (k >= resources.maxBalls * 3) {
			return;
		}
		blockWidth[k] = 10;
		blockHeight[k] = 10;
		// Small levels center the block on the whole level, larger ones on the view. Example: a
		// 128-by-128 level on a bigger screen gets blockX = blockY = (128 - 10) / 2 = 59.
		if (screenWidth < resources.screenWidth && screenHeight < resources.screenHeight) {
			blockX[k] = (screenWidth - blockWidth[k]) / 2;
			blockY[k] = (screenHeight - blockHeight[k]) / 2;
		} else {
			blockX[k] = viewX + (resources.buttonX - blockWidth[k]) / 2;
			blockY[k] = viewY + (resources.screenHeight - blockHeight[k]) / 2;
		}
		selectedBlock = k;
		dragMode = 4;
		// True only when the block used the last slot, index maxBalls * 3 - 1.
		if (k > resources.maxBalls * 3 - 2) {
			allBlocksPlaced = true;
		}
	}
	
	public void pickStriker() {
		centerCursor();
		int k;
		// Takes the first hidden striker slot; with all slots in use nothing happens.
		for (k = 0; k < resources.maxBalls; k++) {
			if (strikerSprites[k].isVisible() == false) {
				strikerSprites[k].setVisible(true);
				centerSprite(strikerSprites[k]);
				selectedStriker = k;
				dragMode = 5;
				break;
			}
		}
	}
	
	public void pickNode() {
		centerCursor();
		int k;
		// Takes the first hidden node slot and sets the icon flag when the last one is taken.
		for (k = 0; k < resources.maxBalls; k++) {
			if (nodeSprites[k].isVisible() == false) {
				nodeSprites[k].setVisible(true);
				centerSprite(nodeSprites[k]);
				dragMode = 6;
				selectedNode = k;
				if (k > resources.maxBalls - 2) {
					allNodesPlaced = true;
				}
				break;
			}
		}
	}

	// show the arrow for the item's direction next to the item
	private void attachHandleSprite(int direction, int itemIndex) {
		// Each arrow is centered on a point handleOffset (straight) or handleDiag on both axes
		// (diagonal) away from the item's center, matching where selectItem places the eight
		// handles. A new Sprite is made and inserted each time; selectItem removes the old one
		// before the item moves.
		int handleCenterX = resources.pauseWidth / 2;
		int handleCenterY = resources.pauseHeight / 2;
		int itemCenterX = itemSprites[itemIndex].getX() + resources.stopWidth / 2;
		int itemCenterY = itemSprites[itemIndex].getY() + resources.stopHeight / 2;
		switch (direction) {
		case 0: // UP
			attachedSprites[itemIndex] = new Sprite(resources.arrowUpImage);
			attachedSprites[itemIndex].setPosition(itemCenterX - handleCenterX, itemCenterY - handleOffset - handleCenterY);
			break;
		case 1: // UP_RIGHT
			attachedSprites[itemIndex] = new Sprite(resources.arrowUpRightImage);
			attachedSprites[itemIndex].setPosition(itemCenterX + handleDiag - handleCenterX, itemCenterY - handleDiag - handleCenterY);
			break;
		case 2: // RIGHT
			attachedSprites[itemIndex] = new Sprite(resources.arrowRightImage);
			attachedSprites[itemIndex].setPosition(itemCenterX + handleOffset - handleCenterX, itemCenterY - handleCenterY);
			break;
		case 3: // DOWN_RIGHT
			attachedSprites[itemIndex] = new Sprite(resources.arrowDownRightImage);
			attachedSprites[itemIndex].setPosition(itemCenterX + handleDiag - handleCenterX, itemCenterY + handleDiag - handleCenterY);
			break;
		case 4: // DOWN
			attachedSprites[itemIndex] = new Sprite(resources.arrowDownImage);
			attachedSprites[itemIndex].setPosition(itemCenterX - handleCenterX, itemCenterY + handleOffset - handleCenterY);
			break;
		case 5: // DOWN_LEFT
			attachedSprites[itemIndex] = new Sprite(resources.arrowDownLeftImage);
			attachedSprites[itemIndex].setPosition(itemCenterX - handleDiag - handleCenterX, itemCenterY + handleDiag - handleCenterY);
			break;
		case 6: // LEFT
			attachedSprites[itemIndex] = new Sprite(resources.arrowLeftImage);
			attachedSprites[itemIndex].setPosition(itemCenterX - handleOffset - handleCenterX, itemCenterY - handleCenterY);
			break;
		case 7: // UP_LEFT
			attachedSprites[itemIndex] = new Sprite(resources.arrowUpLeftImage);
			attachedSprites[itemIndex].setPosition(itemCenterX - handleDiag - handleCenterX, itemCenterY - handleDiag - handleCenterY);
			break;
		default: // no direction: a ball that stands still has no arrow
			return;
		}
		attachedSprites[itemIndex].setVisible(true);
		view.insert(attachedSprites[itemIndex], 0);
	}

	// center the cursor in the visible part of the level
	private void centerCursor() {
		// Mirrors centerSprite's two cases so the cursor and a freshly centered object coincide;
		// for larger levels the screen position is the middle of the view and the level position
		// adds viewX/viewY.
		if (screenWidth < resources.screenWidth && screenHeight < resources.screenHeight) {
			// level smaller than the screen: center on the level
			cursorScreenX = screenWidth / 2;
			cursorScreenY = screenHeight / 2;
			cursorX = screenWidth / 2;
			cursorY = screenHeight / 2;
		} else {
			// center on the view, offset by the view position in the level
			cursorScreenX = resources.buttonX / 2;
			cursorScreenY = resources.screenHeight / 2;
			cursorX = viewX + resources.buttonX / 2;
			cursorY = viewY + resources.screenHeight / 2;
		}

	}

	private void updateScreenCursor() {
		// Rebuilds the screen position after cursorX/Y jump to an object, assuming the view does
		// not move.
		cursorScreenX = cursorX - viewX;
		cursorScreenY = cursorY - viewY;
	}

	private void updateDrag() {
		// The held object is centered on the cursor, then pushed back inside the level below the
		// toolbar.
		if (dragMode == 1) {
			bugSprite.setPosition(cursorX - resources.finishWidth / 2, cursorY - resources.finishHeight / 2);
			clampToScreen(1, bugSprite.getX(), bugSprite.getY(), resources.finishWidth, resources.finishHeight);
		} else if (dragMode == 2) {
			goalSprite.setPosition(cursorX - resources.mapWidth / 2, cursorY - resources.mapHeight / 2);
			clampToScreen(2, goalSprite.getX(), goalSprite.getY(), resources.mapWidth, resources.mapHeight);
		} else if (dragMode == 3) {
			if (selectedItem >= 0 && linkedItem < 0) {
				itemSprites[selectedItem].setPosition(cursorX - resources.stopWidth / 2, cursorY - resources.stopHeight / 2);
				clampToScreen(3, itemSprites[selectedItem].getX(), itemSprites[selectedItem].getY(), resources.stopWidth, resources.stopHeight);
			}
		} else if (dragMode == 4) {
			// A selected block is moved while no resize is under way; during a resize its top-left
			// corner stays put and the cursor sets the bottom-right corner.
			if (selectedBlock >= 0 && resizeBlock < 0) {
				blockX[selectedBlock] = cursorX - blockWidth[selectedBlock] / 2;
				blockY[selectedBlock] = cursorY - blockHeight[selectedBlock] / 2;
				clampToScreen(4, blockX[selectedBlock], blockY[selectedBlock], blockWidth[selectedBlock], blockHeight[selectedBlock]);
			} else if (resizeBlock >= 0) {
				blockWidth[resizeBlock] = cursorX - blockX[resizeBlock];
				blockHeight[resizeBlock] = cursorY - blockY[resizeBlock];
				// Any size below 4 becomes 3. Example: cursorX two pixels right of blockX gives
				// width 2, which becomes 3, and a cursor left of the block gives a negative width,
				// which also becomes 3.
				if (blockWidth[resizeBlock] < 4) {
					blockWidth[resizeBlock] = 3; // don't allow inverse or nonexistent dimensions
				}
				if (blockHeight[resizeBlock] < 4) {
					blockHeight[resizeBlock] = 3;
				}
			}
		} else if (dragMode == 5) {
			if (selectedStriker >= 0) {
				strikerSprites[selectedStriker].setPosition(cursorX - resources.arrowWidth / 2, cursorY - resources.arrowHeight / 2);
				clampToScreen(5, strikerSprites[selectedStriker].getX(), strikerSprites[selectedStriker].getY(), resources.arrowWidth, resources.arrowHeight);
			}
		} else if (dragMode == 6) {
			if (selectedNode >= 0) {
				nodeSprites[selectedNode].setPosition(cursorX - resources.obsWidth / 2, cursorY - resources.obsHeight / 2);
				clampToScreen(6, nodeSprites[selectedNode].getX(), nodeSprites[selectedNode].getY(), resources.obsWidth, resources.obsHeight);
			}
		}
	}

	public void selectItem(int k) {
		// The first select picks up an item and centers the cursor on it. A second select while
		// holding one freezes it and opens the direction handles around the clicked item. While
		// handles are open, further selects here do nothing.
		if (selectedItem < 0 && linkedItem < 0) {
			selectedItem = k;
			cursorX = itemSprites[selectedItem].getX() + resources.stopWidth / 2;
			cursorY = itemSprites[selectedItem].getY() + resources.stopHeight / 2;
			updateScreenCursor();

			// drop the old direction arrow while the item is moved
			if (attachedSprites[selectedItem] != null) {
				view.remove(attachedSprites[selectedItem]);
				attachedSprites[selectedItem] = null;
			}
			dragMode = 3;
		} else if (selectedItem >= 0 && linkedItem < 0) {
			// second select: show the direction handles around the item
			linkedItem = k;
			int handleCenterX = resources.pauseWidth / 2;
			int handleCenterY = resources.pauseHeight / 2;
			int itemCenterX = itemSprites[linkedItem].getX() + resources.stopWidth / 2;
			int itemCenterY = itemSprites[linkedItem].getY() + resources.stopHeight / 2;
			// Handles 0 to 7 run clockwise from up, so the index of the handle clicked in
			// handleSelect is stored directly as the item's direction.
			for (int k2 = 0; k2 < 8; k2++) {
				handleSprites[k2].setVisible(true);
			}
			handleSprites[0].setPosition(itemCenterX - handleCenterX, itemCenterY - handleOffset - handleCenterY);
			handleSprites[1].setPosition(itemCenterX + handleDiag - handleCenterX, itemCenterY - handleDiag - handleCenterY);
			handleSprites[2].setPosition(itemCenterX + handleOffset - handleCenterX, itemCenterY - handleCenterY);
			handleSprites[3].setPosition(itemCenterX + handleDiag - handleCenterX, itemCenterY + handleDiag - handleCenterY);
			handleSprites[4].setPosition(itemCenterX - handleCenterX, itemCenterY + handleOffset - handleCenterY);
			handleSprites[5].setPosition(itemCenterX - handleDiag - handleCenterX, itemCenterY + handleDiag - handleCenterY);
			handleSprites[6].setPosition(itemCenterX - handleOffset - handleCenterX, itemCenterY - handleCenterY);
			handleSprites[7].setPosition(itemCenterX - handleDiag - handleCenterX, itemCenterY - handleDiag - handleCenterY);
		}
	}

	public void finishHandlePlacement(int handleKey) {
		// Parks all handles back above the level, attaches the chosen arrow, then clears the
		// selection so the item is no longer held.
		for (int h = 0; h < 8; h++) {
			handleSprites[h].setPosition(0, -20);
			handleSprites[h].setVisible(false);
		}
		attachHandleSprite(handleKey, linkedItem);
		selectedItem = -1;
		linkedItem = -1;
		dragMode = -1;
	}

	// first select moves a block, second select resizes it, third releases it
	public void selectBlock(int i) {
		// Each fire press on a block moves to the next stage: hold and move, then resize from the
		// bottom-right corner, then release. handleSelect also ends a resize when fire hits
		// nothing.
		if (selectedBlock < 0 && resizeBlock < 0) {
			selectedBlock = i;
			cursorX = blockX[selectedBlock] + blockWidth[selectedBlock] / 2;
			cursorY = blockY[selectedBlock] + blockHeight[selectedBlock] / 2;
			if (cursorX > viewX + resources.buttonX || cursorX < viewX) { // scroll the view to the cursor if it left the view
				// Integer division snaps the view to a multiple of the view size. Example: with
				// buttonX 100 and cursorX 250, viewX becomes 200.
				viewX = cursorX / resources.buttonX * resources.buttonX;
			}
			if (cursorY > viewY + resources.screenHeight || cursorY < viewY) {
				viewY = cursorY / resources.screenHeight * resources.screenHeight;
			}
			updateScreenCursor();
			dragMode = 4;
		} else if (selectedBlock >= 0 && resizeBlock < 0) {
			resizeBlock = i;
			// The cursor jumps to the bottom-right corner, where updateDrag's resize measures
			// from.
			cursorX = blockX[resizeBlock] + blockWidth[resizeBlock];
			cursorY = blockY[resizeBlock] + blockHeight[resizeBlock];
			if (cursorX > viewX + resources.buttonX || cursorX < viewX) { // scroll the view to the cursor if it left the view
				viewX = cursorX / resources.buttonX * resources.buttonX;
			}
			if (cursorY > viewY + resources.screenHeight || cursorY < viewY) {
				viewY = cursorY / resources.screenHeight * resources.screenHeight;
			}
			updateScreenCursor();
		} else if (selectedBlock >= 0 && resizeBlock >= 0) {
			selectedBlock = -1;
			resizeBlock = -1;
			dragMode = -1;
		}
		view.setView(viewX, viewY, resources.buttonX, resources.screenHeight);
	}

	public void selectStriker(int i) {
		// Toggles holding; releasing only clears the index, and dragMode 5 stays set with nothing
		// to move.
		if (selectedStriker < 0) {
			selectedStriker = i;
			dragMode = 5;
		} else {
			selectedStriker = -1;
		}
	}

	public void selectNode(int i) {
		// Toggles holding the same way as selectStriker.
		if (selectedNode < 0) {
			selectedNode = i;
			dragMode = 6;
		} else {
			selectedNode = -1;
		}
	}

	private void clampToScreen(int mode, int cx, int cy, int cw, int ch) {
		// keep the dragged object inside the level and below the toolbar
		switch (mode) {
		case 1:
			if (cx < 0) {
				bugSprite.setPosition(0, cy);
			}
			if (cx + cw > screenWidth) {
				bugSprite.setPosition(screenWidth - cw, cy);
			}
			if (cy < 12) {
				bugSprite.setPosition(cx, 12);
			}
			if (cy + ch > screenHeight) {
				bugSprite.setPosition(cx, screenHeight - ch);
			}
			break;
		case 2:
			if (cx < 0) {
				goalSprite.setPosition(0, cy);
			}
			if (cx + cw > screenWidth) {
				goalSprite.setPosition(screenWidth - cw, cy);
			}
			if (cy < 12) {
				goalSprite.setPosition(cx, 12);
			}
			if (cy + ch > screenHeight) {
				goalSprite.setPosition(cx, screenHeight - ch);
			}
			break;
		case 3:
			if (cx < 0) {
				itemSprites[selectedItem].setPosition(0, cy);
			}
			if (cx + cw > screenWidth) {
				itemSprites[selectedItem].setPosition(screenWidth - cw, cy);
			}
			if (cy < 12) {
				itemSprites[selectedItem].setPosition(cx, 12);
			}
			if (cy + ch > screenHeight) {
				itemSprites[selectedItem].setPosition(cx, screenHeight - ch);
			}
			break;
		case 4:
			if (cx < 0) {
				blockX[selectedBlock] = 0;
			}
			if (cx + cw > screenWidth) {
				blockX[selectedBlock] = screenWidth - cw;
			}
			if (cy < 12) {
				blockY[selectedBlock] = 12;
			}
			if (cy + ch > screenHeight) {
				blockY[selectedBlock] = screenHeight - ch;
			}
			break;
		case 5:
			if (cx < 0) {
				strikerSprites[selectedStriker].setPosition(0, cy);
			}
			if (cx + cw > screenWidth) {
				strikerSprites[selectedStriker].setPosition(screenWidth - cw, cy);
			}
			if (cy < 12) {
				strikerSprites[selectedStriker].setPosition(cx, 12);
			}
			if (cy + ch > screenHeight) {
				strikerSprites[selectedStriker].setPosition(cx, screenHeight - ch);
			}
			break;
		case 6:
			if (cx < 0) {
				nodeSprites[selectedNode].setPosition(0, cy);
			}
			if (cx + cw > screenWidth) {
				nodeSprites[selectedNode].setPosition(screenWidth - cw, cy);
			}
			if (cy < 12) {
				nodeSprites[selectedNode].setPosition(cx, 12);
			}
			if (cy + ch > screenHeight) {
				nodeSprites[selectedNode].setPosition(cx, screenHeight - ch);
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		// The name form shares this listener, so submitCommand arrives here too; a blank name,
		// after trimming, is ignored and the form stays up.
		if (c == resources.cancelCommand) {
			cancelEdit();
		} else if (c == resources.saveCommand) {
			trySave();
		} else if (c == resources.submitCommand) {
			levelName = nameField.getString();
			levelName = levelName.trim();
			if (levelName.equals("") == false) {
				checkNameThenSave();
			}
		}
	}
	
	private void showNameForm() {
		// Names are limited to 20 characters of any kind.
		nameField = new TextField("Level Name:", "", 20, TextField.ANY);
		nameForm = new Form("Level Name");
		nameForm.addCommand(resources.submitCommand);
		nameForm.append(nameField);
		nameForm.setCommandListener(this);
		owner.display.setCurrent(nameForm);
	}

	private void checkNameThenSave() {
		RecordStore levelNames = null;
		try {
			// The store is created if missing. Record ids start at 1, hence the loop bound
			// recordCount + 1.
			levelNames = RecordStore.openRecordStore("levelNames", true);
			int recordCount = levelNames.getNumRecords();
			if (recordCount > 0) {
				// append an asterisk to level name if there is an existing level with that name
				for (int i = 1; i < recordCount + 1; i++) {
					byte[] testBytes = new byte[levelNames.getRecordSize(i)];
					levelNames.getRecord(i, testBytes, 0);
					String testStr = new String(testBytes);
					if (testStr.equals(levelName)) {
						// After a match the search starts over with the longer name, so one name
						// can gain several asterisks. With stored names "x" and "x*", in either
						// order, the name "x" becomes "x*" and then "x**".
						levelName = levelName + '*';
						i = 0;
					}
				}
				saveLevel();
			} else {
				saveLevel();
			}
		} catch (RecordStoreException ex) {
			System.out.println("Record Error: saveGame" + ex.getMessage());
		} finally {
			// The store is closed whether the check succeeded or threw.
			MainMenu.closeStore(levelNames);
		}
	}

	private void saveLevel() {
		RecordStore levelNames = null;
		RecordStore levels = null;
		try {
			// levelNames and levels are kept in step: record i of one holds the name, record i of
			// the other the data, so every change writes both at the same id.
			levelNames = RecordStore.openRecordStore("levelNames", true);
			levels = RecordStore.openRecordStore("levels", true);
			int recordCount = levelNames.getNumRecords();
			boolean saved = false;

			// serialize the current level
			this.levelData = serializeLevel();

			if (recordCount > 0) {
				// if there are already records compare name to existing levelNames records
				for (int i = 1; i < recordCount + 1; i++) { // note the +1-starting index value of 1
					byte[] nameBuf = new byte[levelNames.getRecordSize(i)]; // resize each time
					levelNames.getRecord(i, nameBuf, 0);
					String currentName = new String(nameBuf);
					// A loaded level always saves under its original name, replacing whatever was
					// typed.
					if (isLoaded) {
						levelName = loadedName;
					}
					// Rewrites the matching record pair in place. Otherwise, for a new level, the
					// first record whose name is "@" is reused. The first case to apply ends the
					// search.
					if (currentName.equals(levelName) && (overwrite || isLoaded)) {
						byte[] name2 = levelName.getBytes();
						levelNames.setRecord(i, name2, 0, name2.length);
						this.levelData = serializeLevel();
						byte[] rec2 = this.levelData.getBytes();
						levels.setRecord(i, rec2, 0, rec2.length);
						saved = true;
						break;
					} else if (!isLoaded && !overwrite && currentName.equals("@")) {
						byte[] name2 = levelName.getBytes();
						levelNames.setRecord(i, name2, 0, name2.length);
						byte[] rec2 = this.levelData.getBytes();
						levels.setRecord(i, rec2, 0, rec2.length);
						saved = true;
						break;
					}
				}
			}

			// Appending to both stores keeps their ids equal, provided both held the same number
			// of records before.
			if (!saved) {
				// no matching or free record was found, so create a new entry
				byte[] nameBuf = levelName.getBytes();
				levelNames.addRecord(nameBuf, 0, nameBuf.length);
				byte[] rec2 = this.levelData.getBytes();
				levels.addRecord(rec2, 0, rec2.length);
			}
		} catch (RecordStoreException ex) {
			System.out.println("Record Error: saveData" + ex.getMessage());
		} finally {
			MainMenu.closeStore(levelNames);
			MainMenu.closeStore(levels);
		}
		// Whether or not the write succeeded, the editor is cleared and the main menu shown.
		resetEditor();
		owner.showMainMenu();
	}

	private String serializeLevel() {
		StringBuffer codeStr = new StringBuffer(1);
		String add;

		// The dimensions are appended without padding, unlike every other number in the string.
		codeStr.append("v").append(screenWidth).append(screenHeight); // level dimensions

		// bug and goal positions
		codeStr.append("f").append(resources.padNumber(bugSprite.getX())).append(resources.padNumber(bugSprite.getY() - 12));
		codeStr.append("a").append(resources.padNumber(goalSprite.getX())).append(resources.padNumber(goalSprite.getY() - 12));

		// items
		for (int k1 = 0; k1 < resources.maxBalls; k1++) {
			if (itemSprites[k1].isVisible()) {
				codeStr.append("b").append(resources.padNumber(itemSprites[k1].getX())).append(resources.padNumber(itemSprites[k1].getY() - 12));
				add = "000000";
				// Directions 0 to 7 run clockwise from up and are written as x and y steps. Case 1
				// writes "001" then "-01", that is dx 1 and dy -1, and placeItem maps (1, -1) back
				// to 1. An item never given a direction is written as a ball that stands still.
				switch (itemDirections[k1]) {
				case 0: // direction as padded x and y steps
					add = "000-01";
					break;
				case 1:
					add = "001-01";
					break;
				case 2:
					add = "001000";
					break;
				case 3:
					add = "001001";
					break;
				case 4:
					add = "000001";
					break;
				case 5:
					add = "-01001";
					break;
				case 6:
					add = "-01000";
					break;
				case 7:
					add = "-01-01";
					break;
				}
				codeStr.append(add);
			}
		}

		// blocks
		for (int k2 = 0; k2 < resources.maxBalls * 3; k2++) {
			// Only slots with a positive width are written, so free slots (width -1) are skipped.
			if (blockWidth[k2] > 0) {
				codeStr.append("o").append(resources.padNumber(blockX[k2])).append(resources.padNumber(blockY[k2] - 12));
				codeStr.append(resources.padNumber(blockWidth[k2])).append(resources.padNumber(blockHeight[k2]));
			}
		}

		// strikers
		for (int k3 = 0; k3 < resources.maxBalls; k3++) {
			// Only visible strikers are written; parked ones are free slots.
			if (strikerSprites[k3].isVisible()) {
				codeStr.append("s").append(resources.padNumber(strikerSprites[k3].getX())).append(resources.padNumber(strikerSprites[k3].getY() - 12));
			}
		}

		// nodes
		for (int k4 = 0; k4 < resources.maxBalls; k4++) {
			// Only visible nodes are written, the same way as strikers.
			if (nodeSprites[k4].isVisible()) {
				codeStr.append("n").append(resources.padNumber(nodeSprites[k4].getX())).append(resources.padNumber(nodeSprites[k4].getY() - 12));
			}
		}

		return codeStr.toString();
	}
}
