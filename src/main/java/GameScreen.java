/*
 * Runs the in-game canvas for a ball-and-pointer game. A start method (startLevel, resumeLevel or
 * startWithMessage) sets the flags, builds the board from a level string through parseLevel, and
 * then calls startThread. The loop in run then ticks about every 10 ms: it reads keys, updates the
 * BallGame board, handles pickups, paints the HUD, map and cleared obstacle areas into the back
 * buffer, and finally checks for a win or a loss. The flags playing, gameOver, finished, retryMode
 * and pausePending are shared between that loop thread and the command callbacks. Pausing and
 * quitting write the board and counters to the "continue" record store, and a finished numbered
 * game is compared against the "highscore" store.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game loop (run) and the command listener (commandAction) both live here. Flags written by
 * commands or by show/hide notifications therefore take effect on the loop thread's next tick.
 */
public class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    private MainMenu app;
    /**
     * Shared resources: sizes, offsets, images and the commands added to this canvas.
     */
    private GameResources layout;

    /**
     * Holds the tile map and board sprites; its visible window is set through setView from scrollX
     * and scrollY.
     */
    private SpriteGroup mapView = new SpriteGroup();
    /**
     * Replaced on every parseLevel call by buildTiles.
     */
    private TileMap tileMap;

    private BallGame board;

    /**
     * playing lets the loop update and draw the board; gameOver and finished select the end
     * screens instead. retryMode marks a message level that is replayed from message and never
     * scored. pausePending asks the loop thread to run pauseGame.
     */
    public boolean running = false,
            playing = false,
            gameOver = false,
            newHighScore = false,
            finished = false,
            retryMode = false,
            fastMode = false,
            pausePending = false;

    /**
     * Level text of a message level, parsed again on each death or on reaching the goal while
     * retryMode is set.
     */
    public String message = "";
    /**
     * Numbered levels count up from 1; a message level uses 0, and a retry save stores -1.
     */
    public int level;
    public int score;
    public int lives;
    /**
     * Set to 1, 2 or 3 by applyDifficulty. It scales ball speeds, the scroll step, the board's
     * baseStep, the level bonus and the pickup delay.
     */
    public int difficulty;
    private Graphics graphics;
    /**
     * String of the last built-in level chosen by loadLevel.
     */
    public String levelData;
    public String difficultyName = ""; // easy, medium or hard

    public int levelWidth; // Limit of play area
    public int levelHeight; // Limit of play area
    public int scrollX; // left = 0. Level overview scroll right +
    public int scrollY; // top = 0. Level overview scroll down +

    public int viewWidth; // Window in level's view
    public int viewHeight; // Window down level's view
    public int halfViewWidth; // Half of the maximum view width
    public int halfViewHeight; // Half of the maximum view height

    /**
     * Running counts passed to each PickupTimerTask; they only grow during the life of this
     * screen.
     */
    public int rocketCount = 0; // Active rocket timers
    public int mineCount = 0; // Active mine timers

    public Thread thread;

    public List pauseMenu;
    /**
     * Which end state pauseGame found: 1 playing, 2 game over, 3 finished. With 0 the Resume
     * choice changes no flags.
     */
    public int resumeState = 0;

    public GameScreen(MainMenu owner) throws IOException {
        // Every drawing call goes to this back buffer, and flushRepaint puts it on screen.
        super(true);
        app = owner;

        layout = app.resources;

        // The scroll margin is half the view size; for example, a buttonX of 128 gives a 64 px
        // margin.
        halfViewWidth = layout.buttonX / 2;
        halfViewHeight = layout.buttonY / 2;

        board = new BallGame(this, mapView, layout);

        graphics = getBackBuffer();
        message = "";

        addCommand(layout.pauseCommand);
        setCommandListener(this);
        // Created but not started here; startThread starts it, or replaces it when it can no
        // longer run.
        thread = new Thread(this);
    }

    /**
     * Begins a numbered game at level 1 with 3 lives and a score of 0. The difficulty is resolved
     * before loadLevel, because parseLevel multiplies ball speeds by it.
     */
    public void startLevel(String name) {

        app.display.setCurrent(this);
        difficultyName = name;
        lives = 3;
        level = 1;
        score = 0;
        gameOver = false;
        finished = false;
        newHighScore = false;

        board.soundOn = app.soundOn;

        // In play only the pause command is offered; New Game and Back return when the game ends.
        addCommand(layout.pauseCommand);
        removeCommand(layout.newGameCommand);
        removeCommand(layout.backCommand);

        applyDifficulty();
        loadLevel(level);
        // Set only once the board is built, so a loop still running from the last game idles
        // meanwhile.
        playing = true;

        startThread();
    }

    /**
     * Restores a saved game from the encoded board string; a negative level means the save came
     * from a message level, so retry mode is switched back on; when no level text is held (a new
     * run of the game), the saved board text is the level that retries replay.
     */
    public void resumeLevel(String bDat, int lev, int scr, int lives, String name) {
        app.display.setCurrent(this);
        difficultyName = name;
        level = lev;
        score = scr;
        this.lives = lives;

        if (level < 0) {
            retryMode = true; // Retry level
            if (message.length() == 0) message = bDat;
        }

        board.soundOn = app.soundOn;
        applyDifficulty();
        playing = true;
        parseLevel(bDat);
        startThread();
    }

    /**
     * Plays a level given as text. Level 0 with retryMode set means the HUD shows no numbers, no
     * score is kept, and the same text is replayed on death and on reaching the goal.
     */
    public void startWithMessage(String name, String msg) {
        app.display.setCurrent(this);
        difficultyName = name;
        message = msg;
        retryMode = true; // Retry level
        lives = 3;
        score = 0;
        level = 0;

        board.soundOn = app.soundOn;
        applyDifficulty();
        playing = true;
        parseLevel(msg);
        startThread();
    }

    /**
     * Runs on the loop thread, so the 1.5 s sleep holds the last frame on screen before the board
     * is reset.
     */
    private void retryOrNextLevel() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException ie) {
        }
        board.reset();
        if (retryMode) { // Message level
            lives = 3;
            // A message level is replayed with a fresh 3 lives rather than advancing.
            parseLevel(message);
        } else {
            level++;
            // Once level goes past the count of numbered levels, the game counts as completed.
            if (level <= layout.levelCount) {
                loadLevel(level);
            } else { // game completed
                // The high score is checked before finished is set, so drawLevelComplete already
                // sees newHighScore.
                checkHighScore();
                finished = true;
                playing = false;
                addCommand(layout.newGameCommand);
                addCommand(layout.backCommand);
            }
        }
    }

    /**
     * Called last in each tick. Both checks run in the same call, so reaching the goal and being
     * hit in one tick are each handled.
     */
    private void checkState() {
        if (board.reachedGoal) { // level completed
            if (!retryMode) {
                // Bonus per cleared level is 10 times the difficulty, for example 30 on hard.
                score += 10 * difficulty;
            }
            retryOrNextLevel();
        }

        if (board.playerHit) { // player killed
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ie) {
            }

            // Lives count spare tries. Starting from 3, hits at 3, 2, 1 each reload the level, and
            // the hit at 0 ends the game, giving 4 attempts in all.
            if (lives > 0) {
                lives--;
                if (retryMode) {
                    parseLevel(message);
                } else {
                    loadLevel(level);
                }
            } else {
                gameOver = true;
                playing = false;
                board.reset();
                // Message levels are unscored, so they never touch the high score store.
                if (!retryMode) {
                    checkHighScore();
                }
                addCommand(layout.newGameCommand);
                addCommand(layout.backCommand);
            }
        }
    }

    /**
     * A name other than the three listed leaves difficulty at its previous value, which is 0
     * before any game.
     */
    private void applyDifficulty() {
        if (difficultyName.equals("easy")) {
            difficulty = 1;
        } else if (difficultyName.equals("medium")) {
            difficulty = 2;
        } else if (difficultyName.equals("hard")) {
            difficulty = 3;
        }
    }

    /**
     * Covers the level area with tile 1. The +1 covers a partial last cell; for example, 128 / 16
     * + 1 gives 9 columns.
     */
    private void buildTiles(int lWidth, int lHeight) {
        int zWidth = (lWidth / layout.cellWidth) + 1;
        int zHeight = (lHeight / layout.cellHeight) + 1;

        // Clears the whole back buffer to white so nothing from the previous level remains outside
        // the new map.
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        // The previous map is taken out of the sprite group first, so maps do not pile up across
        // levels.
        if (tileMap != null) {
            mapView.remove(tileMap);
        }
        tileMap = new TileMap(zWidth, zHeight, layout.backImage, layout.cellWidth, layout.cellHeight);
        for (int v = 0; v < zWidth; v++) {
            for (int i = 0; i < zHeight; i++) {
                tileMap.setTile(v, i, 1);
            }
        }
        tileMap.setPosition(-1, -1);
        mapView.add(tileMap);
    }

    /**
     * A Thread object cannot be started twice, so a finished thread, or one told to stop that may
     * still be leaving its loop, is replaced with a new one, and the old one ends at its next check;
     * starting one that is still looping throws, and that is only logged.
     */
    public void startThread() {
        if (!thread.isAlive() || !running) {
            thread = new Thread(this);
        }
        running = true;
        try {
            thread.start();
        } catch (IllegalThreadStateException ie) {
            System.out.println("thread error: " + ie.getMessage());
        }
    }

    /**
     * Only clears the flag; the loop leaves at its next condition check, and no wait for the
     * thread is made here.
     */
    public void stopThread() {
        running = false;
    }

    public void run() {

        // Checking the current thread makes an old thread exit once startThread has replaced it.
        while (running && thread == Thread.currentThread()) {

            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
            }
            // The pause is run here on the loop thread, not in the event callback. It stops the
            // thread and ends this loop after the current tick.
            if (pausePending) {
                pauseGame();
            }

            if (playing) {
                // The HUD is drawn first and the map below it. drawCleared then paints over the
                // map, and checkState comes last so its sleeps freeze a complete frame.
                drawHud();
                handleKeys();
                board.update();
                checkRocketPickup();
                checkMinePickup();
                addLife();
                // Map is drawn below the 12 px HUD bar
                mapView.paint(graphics, layout.offsetX, layout.offsetY + layout.toolbarHeight);
                drawCleared();
                flushRepaint();
                checkState();
            } else if (gameOver) {
                drawGameOver();
                flushRepaint();
            } else if (finished) {
                drawLevelComplete();
                flushRepaint();
            }
        } // while running
    }

    /**
     * Draws the bar, the score and level digits (not on message levels), and one icon per life
     * counted in from the right edge.
     */
    public void drawHud() {
        // Top window
        graphics.setColor(0x6699FF);
        graphics.fillRect(layout.offsetX, layout.offsetY, layout.screenWidth, layout.toolbarHeight);
        // Bottom line of the bar
        graphics.setColor(0xFFFF00);
        graphics.fillRect(layout.offsetX, layout.offsetY + layout.toolbarHeight - 1, layout.screenWidth, 1);

        if (!retryMode) {
            // Display Score
            String chars = String.valueOf(score);
            int len = chars.length();
            int mScore = 3, mLevel = 10;
            int space = 6;
            // Digits are drawn 6 px apart from x = 3. A score of 120 puts them at 3, 9 and 15,
            // leaving mScore at 21, so the level digits start 10 px later at 31.
            for (int d = 0; d < len; d++) {
                drawDigit(Integer.parseInt(chars.substring(d, d + 1)), mScore, 1);
                mScore += space;
            }
            // Display level
            chars = String.valueOf(level);
            len = chars.length();
            mLevel += mScore;
            for (int d = 0; d < len; d++) {
                drawDigit(Integer.parseInt(chars.substring(d, d + 1)), mLevel, 1);
                mLevel += space;
            }
        }

        // Display lives icons
        int space = layout.flyerIcon.getWidth();
        // Icon o sits at screenWidth - width * o - 2 * o. With a 10 px icon the first is 12 px and
        // the second 24 px from the right edge.
        for (int o = 1, x = 2; o < lives + 1; o++, x += 2) {
            graphics.drawImage(layout.flyerIcon, layout.offsetX + layout.screenWidth - (space * o) - x, layout.offsetY + 2, 0);
        }
    }

    /**
     * Picks the image for one decimal digit; values outside 0 to 9 draw nothing.
     */
    private void drawDigit(int digit, int px, int py) {
        switch (digit) {
            case 0:
                graphics.drawImage(layout.numZeroImage, layout.offsetX + px, layout.offsetY + py, 0);
                break;
            case 1:
                graphics.drawImage(layout.numOneImage, layout.offsetX + px, layout.offsetY + py, 0);
                break;
            case 2:
                graphics.drawImage(layout.numTwoImage, layout.offsetX + px, layout.offsetY + py, 0);
                break;
            case 3:
                graphics.drawImage(layout.numThreeImage, layout.offsetX + px, layout.offsetY + py, 0);
                break;
            case 4:
                graphics.drawImage(layout.numFourImage, layout.offsetX + px, layout.offsetY + py, 0);
                break;
            case 5:
                graphics.drawImage(layout.numFiveImage, layout.offsetX + px, layout.offsetY + py, 0);
                break;
            case 6:
                graphics.drawImage(layout.numSixImage, layout.offsetX + px, layout.offsetY + py, 0);
                break;
            case 7:
                graphics.drawImage(layout.numSevenImage, layout.offsetX + px, layout.offsetY + py, 0);
                break;
            case 8:
                graphics.drawImage(layout.numEightImage, layout.offsetX + px, layout.offsetY + py, 0);
                break;
            case 9:
                graphics.drawImage(layout.numNineImage, layout.offsetX + px, layout.offsetY + py, 0);
                break;
        }
    }

    private void drawGameOver() {

        graphics.setColor(0xFFFFFF);
        // Clears 10 px beyond each side of the screen area before drawing the text.
        graphics.fillRect(layout.offsetX - 10, layout.offsetY - 10, layout.screenWidth + 20, layout.screenHeight + 20);

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        graphics.setColor(0xFF0000);

        String msg = "Game Over";
        // Text is centred horizontally and placed one line height above the vertical middle,
        // leaving room for drawHighScore below it.
        int m = layout.offsetX + ((layout.screenWidth - font.stringWidth(msg)) / 2);
        int height = font.getHeight();
        graphics.drawString(msg, m, layout.offsetY + ((layout.screenHeight - height) / 2) - height,
                0);
        if (!retryMode) {
            drawHighScore();
        }
    }

    /**
     * Lines are stacked from a fixed y of 30, each moved down by its font height plus 5 px, and
     * the score comes last.
     */
    private void drawLevelComplete() {

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(layout.offsetX - 10, layout.offsetY - 10, layout.screenWidth + 20, layout.screenHeight + 20);

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        graphics.setColor(0xFF0000);

        int y = 30;
        String msg = "Game Completed!";
        int m = layout.offsetX + ((layout.screenWidth - font.stringWidth(msg)) / 2);
        int height;
        height = font.getHeight();
        graphics.drawString(msg, m, y, 0);
        y += height + 5;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setColor(0x000000);
        graphics.setFont(font);
        // This local hides the message field, so the message-level text is left untouched.
        String message = "For more levels go to";
        m = layout.offsetX + ((layout.screenWidth - font.stringWidth(message)) / 2);
        graphics.drawString(message, m, y, 0);
        y = y + font.getHeight();
        message = "www.more-levels.example";
        m = layout.offsetX + ((layout.screenWidth - font.stringWidth(message)) / 2);
        graphics.drawString(message, m, y, 0);

        graphics.setColor(0x6699FF);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        height = font.getHeight();
        if (newHighScore) {
            msg = "NEW HIGH SCORE!";
            m = layout.offsetX + ((layout.screenWidth - font.stringWidth(msg)) / 2);
            y += height + 5;
            graphics.drawString(msg, m, y, 0);
            msg = "Score " + score;
            m = layout.offsetX + ((layout.screenWidth - font.stringWidth(msg)) / 2);
            y += height + 5;
            graphics.drawString(msg, m, y, 0);
        } else {
            msg = "Score " + score;
            m = layout.offsetX + ((layout.screenWidth - font.stringWidth(msg)) / 2);
            y += height + 5;
            graphics.drawString(msg, m, y, 0);
        }
    }

    /**
     * Starts at the vertical middle, just below the Game Over line; a new record adds a second
     * line one font height lower.
     */
    private void drawHighScore() {
        graphics.setColor(0x6699FF);

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        String msg;
        int m;
        int height = font.getHeight();
        int y = layout.offsetY + ((layout.screenHeight - height) / 2);

        if (newHighScore) {
            msg = "NEW HIGH SCORE!";
            m = layout.offsetX + ((layout.screenWidth - font.stringWidth(msg)) / 2);
            graphics.drawString(msg, m, y + 5, 0);
            msg = "Score " + score;
            m = layout.offsetX + ((layout.screenWidth - font.stringWidth(msg)) / 2);
            graphics.drawString(msg, m, y + height + 5, 0);
        } else {
            msg = "Score " + score;
            m = layout.offsetX + ((layout.screenWidth - font.stringWidth(msg)) / 2);
            graphics.drawString(msg, m, y + 5, 0);
        }
    }

    /**
     * Paints white over the screen area of each obstacle slot with a positive width. Level
     * coordinates are converted by subtracting the scroll and adding the toolbar height.
     */
    private void drawCleared() {
        for (int o = 0; o < layout.maxObstacles; o++) {
            int ox = board.obstacleX[o];
            int oy = board.obstacleY[o];
            int nx = board.obstacleX[o] - scrollX;
            int ny = board.obstacleY[o] + layout.toolbarHeight - scrollY;
            int w = board.obstacleW[o];
            int h = board.obstacleH[o];
            // Clips the top to the HUD bar. With y 20, height 50, scrollY 30 and a 12 px toolbar,
            // ny is 2 and is raised to 12, while the height becomes 70 - 30 = 40.
            if (ny < layout.toolbarHeight) {
                ny = layout.toolbarHeight;
            }
            if (oy < scrollY) { // restrict to level area
                h = (oy + h) - scrollY;
            }

            if (w > 0) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(layout.offsetX + nx, layout.offsetY + ny, w, h);
            }
        }
    }

    /**
     * Each command only sets flags or calls into the game, and the loop thread acts on them on its
     * next tick.
     */
    public void commandAction(Command c, Displayable d) {
        String label = "";
        // The selected pause menu label is read up front, since only the select command from that
        // list uses it.
        if (pauseMenu != null) {
            label = pauseMenu.getString(pauseMenu.getSelectedIndex());
        }
        if (c == layout.pauseCommand) {
            pausePending = true;
        }

        if (c == layout.newGameCommand) {
            // A message level restarts in place on the running thread, which idles until the board
            // is built again; a numbered game stops the thread and starts again from level 1.
            if (retryMode) { // Message level
                gameOver = false;
                lives = 3;
                removeCommand(layout.backCommand);
                removeCommand(layout.newGameCommand);
                parseLevel(message);
                playing = true;
            } else {
                stopThread();
                startLevel(difficultyName);
            }
        }
        if (c == layout.backCommand) {
            // Saving with false overwrites the continue records with empty values, so a later
            // continue has no game to restore.
            saveContinueLevel(false);
            removeCommand(layout.backCommand);
            removeCommand(layout.newGameCommand);
            resetState();
            app.showMainMenu();
        }
        if (c == List.SELECT_COMMAND) {
            if (label.equals("Resume")) {
                app.continueGame();
                // Puts back the one end state that pauseGame cleared and recorded in resumeState.
                switch (resumeState) {
                    case 1:
                        playing = true;
                        gameOver = false;
                        finished = false;
                        break;
                    case 2:
                        gameOver = true;
                        playing = false;
                        finished = false;
                        break;
                    case 3:
                        finished = true;
                        playing = false;
                        gameOver = false;
                        break;
                }
            }
            if (label.equals("Exit")) {
                app.showMainMenu();
            }
        }
    }

    // Overridden methods ----------------------------------------------------------------
    public void showNotify() {
        pausePending = false;
    }

    /**
     * Called when the canvas is hidden (for example by a call). Only while a level is played and
     * another screen is really shown does the loop then pause and save the game; the game stops
     * playing before it shows a screen itself, and showing the canvas again also hides it here.
     */
    public void hideNotify() {
        if (playing && !isShown()) {
            pausePending = true;
        }
    }

    /**
     * Runs on the loop thread. The board is saved before resetState resets it. If more than one
     * end flag were set, the last match sets resumeState.
     */
    public void pauseGame() {
        stopThread();
        saveContinueLevel(true);
        if (playing) {
            playing = false;
            resumeState = 1; // playing
        }
        if (gameOver) {
            gameOver = false;
            resumeState = 2; // game over
        }
        if (finished) {
            finished = false;
            resumeState = 3; // finished
        }
        pauseMenu = new List("Paused", List.IMPLICIT);
        pauseMenu.append("Resume", null);
        pauseMenu.append("Exit", null);
        pauseMenu.setCommandListener(this);
        app.display.setCurrent(pauseMenu);
        resetState();
    }

    /**
     * Takes one direction per tick, in the priority left, right, up, down. The masks match the
     * GameCanvas LEFT, RIGHT, UP and DOWN pressed bits, and codes 1 to 4 mean the same direction
     * to movePointer and moveScroll.
     */
    public void handleKeys() {

        int keyState = consumePressedKeys();

        if ((keyState & 4) != 0) { // left
            board.movePointer(1);
            moveScroll(1);
        } else if ((keyState & 0x20) != 0) { // right
            board.movePointer(2);
            moveScroll(2);
        } else if ((keyState & 2) != 0) { // up
            board.movePointer(3);
            moveScroll(3);
        } else if ((keyState & 0x40) != 0) { // down
            board.movePointer(4);
            moveScroll(4);
        }
    }

    /**
     * Stops the loop and clears every game flag, leaving the board empty for the next start.
     */
    private void resetState() {
        stopThread();
        gameOver = false;
        finished = false;
        newHighScore = false;
        playing = false;
        retryMode = false;
        pausePending = false; // Pause menu
        board.reset();
    }

    /**
     * Moves the view by difficulty pixels toward the pointer once the pointer is within half a
     * view of the edge it is heading for. For example, with scrollX 0, a width of 128 and the
     * pointer at x 70, the right margin is 58 < 64, so the view scrolls.
     */
    private void moveScroll(int dir) {
        int bx = board.pointer.getX();
        int by = board.pointer.getY();

        switch (dir) {
            case 1: //Left -x
                if (scrollX > 0) {
                    if (bx - scrollX < halfViewWidth) {
                        scrollX -= difficulty;
                        // Scrolling left or up is clamped at 0.
                        if (scrollX < 0) {
                            scrollX = 0;
                        }
                        mapView.setView(scrollX, scrollY, viewWidth, viewHeight);
                    }
                }
                break;
            case 2: //Right +x
                if (scrollX + viewWidth < levelWidth) {
                    if (scrollX + viewWidth - bx < halfViewWidth) {
                        scrollX += difficulty;
                        mapView.setView(scrollX, scrollY, viewWidth, viewHeight);
                    }
                }
                break;
            case 3:  //up -y
                if (scrollY > 0) {
                    if (by - scrollY < halfViewHeight) {
                        scrollY -= difficulty;
                        if (scrollY < 0) {
                            scrollY = 0;
                        }
                        mapView.setView(scrollX, scrollY, viewWidth, viewHeight);
                    }
                }
                break;
            case 4:  //down +y
                if (scrollY + viewHeight < levelHeight) {
                    if (scrollY + viewHeight - by < halfViewHeight) {
                        scrollY += difficulty;
                        mapView.setView(scrollX, scrollY, viewWidth, viewHeight);
                    }
                }
                break;
        }
    }

    /**
     * Milliseconds before a pickup's timer task runs: 4500, 3000 or 2500 for difficulty 1, 2 or 3,
     * and 0 for any other value.
     */
    private int getSpeedDelay() {
        int duration = 0;

        switch (difficulty) {
            case 1:
                duration = 4500;
                break;
            case 2:
                duration = 3000;
                break;
            case 3:
                duration = 2500;
                break;
        }
        return duration;
    }

    /**
     * Each rocket pickup schedules a separate one-shot Timer. The task is given this screen, the
     * timer itself, the running count and true, and the balls are frozen at once.
     */
    private void checkRocketPickup() {
        if (board.pickupRocket()) {
            rocketCount++;
            Timer tm = new Timer();
            tm.schedule(new PickupTimerTask(this, tm, rocketCount, true), getSpeedDelay());
            board.freezeBalls();
        }
    }

    /**
     * Same scheduling as a rocket, with false as the flag; the board's snapping is switched off at
     * once.
     */
    private void checkMinePickup() {
        if (board.pickupMine()) {
            mineCount++;
            Timer tm = new Timer();
            tm.schedule(new PickupTimerTask(this, tm, mineCount, false), getSpeedDelay());
            board.snapDisabled = true;
        }
    }

    /**
     * When the board reports the exit picked up, one extra life is added.
     */
    private void addLife() {
        if (board.pickupExit()) {
            lives++;
        }
    }

    /**
     * Selects a built-in level string by number and parses it; a number outside 1 to 16 leaves
     * levelData as it was before.
     */
    private void loadLevel(int num) {
        // parseLevel reads each string by its tag letters: v, f, a, b and o, plus x, s and n where
        // present. Splitting into concatenated pieces does not change the text.
        switch (num) {
            case 1:
                levelData = "v128128f" + "053105a" + "045000b" + "033053001000";
                break;
            case 2:
                levelData = "v128128f" + "021103a" + "098098b" + "077057001001" + "o" + "059045003075";
                break;
            case 3:
                levelData = "v128128f" + "115012a" + "098046b" + "009040001001b" + "087079001000" + "o" + "037045091003" + "o" + "059047003055";
                break;
            case 4:
                levelData = "v200128f" + "009101a" + "170001b" + "033059-01-01b" + "157041001001" + "o" + "037078036038" + "o" + "107000042066";
                break;
            case 5:
                levelData = "v200200f"
                        + "189001a-01170b"
                        + "059059001001b"
                        + "163043001001b"
                        + "127153-01-01o"
                        + "147023003166"
                        + "o" + "067055082003" + "o" + "031089116003"
                        + "o" + "000127136003";
                break;
            case 6:
                levelData = "v200200f"
                        + "003001a169170b"
                        + "009047001001b"
                        + "069009001001b"
                        + "143159-01001b"
                        + "169151001-01o"
                        + "039043126106";
                break;
            case 7:
                levelData = "v256128f"
                        + "243099a104098b"
                        + "059097001-01b"
                        + "079041-01-01b"
                        + "201023001001b"
                        + "219095001-01o"
                        + "187053073003"
                        + "o" + "135015003104"
                        + "o" + "013065125003"
                        + "o" + "031000003037s"
                        + "140100";
                break;
            case 8:
                levelData = "v200200f"
                        + "003000a000168b047005001001b011087001000b093063000001b161031-01-01b093165001001"
                        + "o" + "025013003055" + "o" + "045037059003" + "o" + "059073003065" + "o" + "099109065003" + "o" + "139023003055" + "o" + "000155185003s"
                        + "107097x187004";
                break;
            case 9:
                levelData = "v128780f"
                        + "001003a099750b085021001001b081157001001b047231001000b021277-01001b063359000001b065397000-01b031501-01000b007503001000"
                        + "b051623001-01b037711001000"
                        + "o" + "025035047045" + "o" + "017127114003" + "o"  + "031169030052" + "o" + "001259115003" + "o" + "033299098040" + "o"  + "000415111003" + "o" + "051449078076" + "o" + "013551119003" + "o"
                        + "001583040088" + "o" + "071583034088s007269" + "s"  + "051601s021483";
                break;
            case 10:
                levelData = "v300300f"
                        + "053005a-01000b139053001001b279035001001b251155001001b183151-01001b067167-01001b043107-01-01"
                        + "o" + "000019286012" + "o" + "029000016024" + "o" + "000127303017" + "o" + "209030017258" + "o" + "091027018264"
                        + "n" + "009042" + "n" + "292110" + "n" + "292280" + "n" + "112280" + "n" + "004152";
                break;
            case 11:
                levelData = "v300300f"
                        + "000003a270270b021227-01-01b123007001001b053099001001b155169001-01b211047001001b197257000001b275235001000"
                        + "o" + "025029083057" + "o" + "135067142090" + "o" + "157000147039" + "o" + "000123116086" + "o" + "051207065069" + "o" + "000266052010" + "o" + "159193113057" + "n" + "010280" + "n" + "040216" + "x" + "012232";
                break;
            case 12:
                levelData = "v300300f"
                        + "011271a269063b025217-01-01b059003001001b087049001000b193123001-01b117183001001b285175001001b263111001000"
                        + "o" + "000233080003" + "o" + "095141003154" + "o" + "111157178003" + "o" + "151189067069" + "o" + "219029003128" + "o" + "135083051037" + "o" + "011027292003" + "o" + "033095031107" + "o" + "095141111003" + "o" + "257159003116";
                break;
            case 13:
                levelData = "v360360f" + "007337a" + "330173b" + "301175000-01" + "b" + "237321001000" + "b"
                        + "009009000000" + "o" + "321000003352" + "o" + "029001263283" + "o" + "029283194068" + "o" + "223310012042" + "o" + "259283033033" + "o" + "249309043043" + "o" + "233335023017" + "n" + "010036" + "n" + "237294";
                break;
            case 14:
                levelData = "v360372f" + "005007a" + "327342b" + "251111000-01" + "b" + "253125000001" + "b" + "221205000-01" + "b" + "221217000001" + "b" + "195291000001" + "b" + "195319000-01" + "o"
                + "001031095003" + "o"
                + "029059098003" + "o"
                + "029061003035" + "o"
                + "059089092003" + "o"
                + "125000003061" + "o"
                + "149031003188" + "o"
                + "029121093003" + "o"
                + "027121003129" + "o"
                + "059149003101" + "o"
                + "089121003097" + "o"
                + "179029003099" + "o"
                + "181029157003" + "o"
                + "211059153003" + "o"
                + "181091156003" + "o"
                + "151151159003" + "o"
                + "121121003126" + "o"
                + "059247248003" + "o"
                + "029271099003" + "o"
                + "059299093003" + "o"
                + "151271157003" + "o"
                + "305247003059" + "o"
                + "027271003067" + "o"
                + "027337300003" + "o"
                + "335087003219" + "o"
                + "305303059003" + "o"
                + "149271003029" + "o"
                + "151181185003x"
                + "342284";
                break;
            case 15:
                levelData = "v400128f" + "000001a" + "367049b" + "055035000001" + "b" + "075079000001" + "b" + "101051000-01" + "b" + "125053000001" + "b" + "149081000001" + "b" + "177047000-01" + "b" + "231057000-01" + "b" + "233083000-01" + "b" + "205061000-01" + "b" + "253037000001" + "b" + "273069000-01" + "b" + "313035000001" + "b" + "291030000001" + "b" + "337011000001" + "b" + "205013000001";
                break;
            case 16:
                levelData = "v128300f"
                + "001275a" + "053000b" + "037261001000" + "b" + "079261-01000" + "b" + "029243-01000" + "b" + "105207001000" + "b" + "101131001000" + "b" + "087159000-01" + "b" + "033099001000" + "b" + "067079-01000" + "b" + "083099001000" + "b" + "063033-01000" + "b" + "059243001000"
                + "o"+ "000259028014" + "o" + "094259034014" + "o" +"000243028014" + "o" + "094243034014" + "o" + "000203096014" + "o" + "013173116014" + "o" + "001125098014" + "o" + "000097020014" + "o" + "107097022014" + "o" + "000077048016" + "o" + "082079046014" + "o" + "000019040042"
                + "o" + "094017034044" + "s"+ "062114" + "s" + "059277" + "s" + "077151";
                break;
        } // end switch
        parseLevel(levelData);
    }

    /**
     * Rebuilds the whole board from level text. The v size sets the play area and view; f sets the
     * pointer start and first scroll; a sets the goal; x is an optional exit; b adds balls; o adds
     * obstacles; s adds rockets; n adds mines.
     */
    public void parseLevel(String levelData) {

        // The board is reset first, so objects from the last level never mix with the new ones.
        board.reset();
        board.baseStep = difficulty;

        // get size of map
        int[] xy = layout.parseCoords(levelData, "v");

        levelWidth = xy[0]; // Limit of scroll on x
        // The toolbar height is taken off the height. With a v height of 128 and a 12 px toolbar,
        // levelHeight is 116, and the view is the smaller of that and buttonY.
        levelHeight = xy[1] - layout.toolbarHeight; // limit scroll on y

        if (levelWidth < layout.buttonX) {
            viewWidth = levelWidth;
        } else {
            viewWidth = layout.buttonX;
        }

        if (levelHeight < layout.buttonY) {
            viewHeight = levelHeight;
        } else {
            viewHeight = layout.buttonY;
        }

        board.areaWidth = xy[0]; // Limit play area
        board.areaHeight = xy[1] - layout.toolbarHeight;
        buildTiles(levelWidth, levelHeight);

        xy = layout.parseCoords(levelData, "f");

        board.launchPointer(xy[0], xy[1]);
        // Centres the view on the start point where possible. A start x of 100 with a 64 px margin
        // gives scrollX 36, and starts closer to the edge than the margin give 0.
        if (xy[0] < halfViewWidth) {
            scrollX = 0;
        } else {
            scrollX = xy[0] - halfViewWidth;
        }
        if (xy[1] < halfViewHeight) {
            scrollY = 0;
        } else {
            scrollY = xy[1] - halfViewHeight;
        }
        mapView.setView(scrollX, scrollY, viewWidth, viewHeight);

        // goal
        xy = layout.parseCoords(levelData, "a");
        board.placeGoal(xy[0], xy[1]);

        // exit
        xy = layout.parseCoords(levelData, "x");
        // A negative x from parseCoords is taken to mean the level has no exit.
        if (xy[0] < 0) { // No exit specified
        } else {
            board.placeExit(xy[0], xy[1]);
        }

        // balls
        int[] bData;
        // Finds each b tag in turn, reads four values from its index, then resumes the search 4
        // characters after that tag; the loop ends when no b remains. Speeds are multiplied by
        // difficulty, so -1 on hard becomes -3.
        for (int v = 0; levelData.indexOf("b", v) >= 0; v = (levelData.indexOf("b", v)) + 4) {
            bData = layout.parseCoordsRange(levelData, "b", levelData.indexOf("b", v), 4);
            board.spawnBall(bData[0], bData[1], bData[2] *difficulty, bData[3] * difficulty);
        }

        // obstacles
        for (int w = 0; levelData.indexOf("o", w) >= 0; w = (levelData.indexOf("o", w)) + 4) {
            bData = layout.parseCoordsRange(levelData, "o", levelData.indexOf("o", w), 4);
            board.addObstacle(bData[0], bData[1], bData[2], bData[3]);
        }

        // rockets
        for (int s = 0; levelData.indexOf("s", s) >= 0; s = (levelData.indexOf("s", s)) + 4) {
            bData = layout.parseCoordsRange(levelData, "s", levelData.indexOf("s", s), 2);
            board.addRocket(bData[0], bData[1]);
        }

        // mines
        for (int t = 0; levelData.indexOf("n", t) >= 0; t = (levelData.indexOf("n", t)) + 4) {
            bData = layout.parseCoordsRange(levelData, "n", levelData.indexOf("n", t), 2);
            board.addMine(bData[0], bData[1]);
        }
    }

    /**
     * Opens the store only if it already exists; a missing store throws, is logged, and no new
     * high score is flagged. Record 1 holds the score as decimal text.
     */
    private void checkHighScore() {
        RecordStore rsHigh = null;
        String data;
        try {
            rsHigh = RecordStore.openRecordStore("highscore", false);
            if (rsHigh.getNumRecords() > 0) {
                int id = 1; // highscore id
                byte[] recData = new byte[rsHigh.getRecordSize(id)];
                rsHigh.getRecord(id, recData, 0);
                data = new String(recData);
                int prevScore = Integer.parseInt(data);
                // Only a strictly higher score replaces the stored one; a tie keeps it.
                if (score > prevScore) {
                    data = Integer.toString(score);
                    byte[] bytes = data.getBytes();
                    rsHigh.setRecord(id, bytes, 0, bytes.length);
                    newHighScore = true;
                }
            }
            rsHigh.closeRecordStore();
        } catch (RecordStoreException rse) {
            System.out.println("Record Error: checkNewHighScore" + rse.getMessage());
        }
    }

    /**
     * The parameter hides the field playing. With true, the encoded board is saved; in retry mode,
     * level and score go out as -1 so resumeLevel turns retry mode back on. With false, an empty
     * board, -1 counters and an empty difficulty are written.
     */
    private void saveContinueLevel(boolean playing) {
        RecordStore rsContinue = null;
        String data = "";
        if (playing) {

            data = board.encodeState(difficultyName);
            if (retryMode) {
                level = -1;
                score = -1;
            }
        } else {
            level = -1;
            score = -1;
            lives = -1; // reset lives
            difficultyName = "";
        }

        try {
            rsContinue = RecordStore.openRecordStore("continue", false);
            // Records 1 to 5 are only overwritten when the store already holds records; setRecord
            // replaces records by id and adds none.
            if (rsContinue.getNumRecords() > 0) {
                int id = 1;
                byte[] bytes = data.getBytes();
                rsContinue.setRecord(id, bytes, 0, bytes.length);

                id = 2; //level
                bytes = Integer.toString(level).getBytes();
                rsContinue.setRecord(id, bytes, 0, bytes.length);

                id = 3; //score
                bytes = Integer.toString(score).getBytes();
                rsContinue.setRecord(id, bytes, 0, bytes.length);

                id = 4; //lives
                bytes = Integer.toString(lives).getBytes();
                rsContinue.setRecord(id, bytes, 0, bytes.length);

                id = 5; //difficulty
                bytes = difficultyName.getBytes();
                rsContinue.setRecord(id, bytes, 0, bytes.length);
            }
            rsContinue.closeRecordStore();
        } catch (RecordStoreException rse) {
            System.out.println("Record Error: saveContinueLevel, " + rse.getMessage());
        }
    }

    // Gives the timer task access to the board
    public static BallGame getBoard(GameScreen screen) {
        return screen.board;
    }
}
