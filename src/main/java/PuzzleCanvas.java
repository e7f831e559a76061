/*
 * Runs a tile-based crate-pushing puzzle game on a fixed 128x96 back buffer. A background thread
 * calls updateState about every 50 ms; updateState dispatches on the static state code to loading,
 * intro, menus, level start, gameplay, level exit or a load-error wait. Each of these steps draws
 * into backBuffer, and paint then centres that buffer on the real screen. Key events only set
 * static flags, which the update code reads and clears with clearInput. Levels come from a bundled
 * binary file. Crates and the player live in a flat sprites array of four ints each, and a move is
 * animated over several frames before the new cell positions are committed. Three setting bytes
 * persist in a record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own update thread (run) and its own display; all drawing goes to backGraphics,
 * and paint only copies the finished buffer.
 */
public final class PuzzleCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * playerX/playerY are the player's map cell, offsetX/offsetY the pixel shift during a move
     * animation, moveSteps counts frames of that move, and walkStep indexes walkCycle to pick the
     * walking frame.
     */
    public int     frame, level, stage, imageBase, savedSelection, introImage, scroll,
                   walkStep, spriteCount, stepCounter, animFrame, animPhase, playerX, playerY, playerIndex,
                   drawX, drawY, offsetX, offsetY, spriteOffsetX, spriteOffsetY, moveSteps;
    public Image playerImage;
    public Image backBuffer;
    public boolean released;
    public Image[] tileImages;
    private Graphics backGraphics, tileGraphics;
    public static String[] menuItems, textLines;
    private static int[] menuIds, savedMenuIds, lastMenuIds, mapLengths;
    private static int selection;
    public static boolean paused = false;
    private static int state, timer, subState, savedSubState, menuState;

    /**
     * moving is set by tryMove and cleared once the five-frame move animation commits; landing is
     * true while the eight-frame effect for a crate landing on a target plays.
     */
    public boolean moving = false, landing = false;
    /**
     * walkCycle maps walkStep 0..3 to sheet columns 0,1,2,1 so the walk swings back and forth; one
     * full pass through fadeCycle's six entries ends one phase of the win animation.
     */
    public int[] walkCycle = new int[] { 0, 1, 2, 1  },
                 fadeCycle = new int[] { 0, 1, 2, 3, 2, 1 };
    /**
     * These three values are exactly the three bytes read by loadSettings and written by
     * saveSettings.
     */
    public int highLevel = 0,
               musicOn = 1,
               sfxOn = 1;
    /**
     * Screen size comes from getWidth/getHeight in loadAssets and is used only to centre the
     * buffer in paint; mapWidth/mapHeight are set by loadLevel.
     */
    public static int screenWidth,
                      screenHeight,
                      mapWidth,
                      mapHeight;

    /**
     * Set by keyPressed on the event thread and read by the update thread; they stay true until
     * clearInput resets them.
     */
    public static boolean keyUp, keyDown, keyLeft, keyRight, keyFire;
    /**
     * Each entry is an index into StringLoader.loadedStrings; loadMenu turns the array into menuItems. For
     * menus driven with handleMenuInput(..., true), rows 0 and 1 can never be selected.
     */
    public static final int[] menu_main = {2, 4, 5, 6},
                     menu_quit = {11, 21, 12, 13},
                     menu_music = {27, 21, 12, 13},
                     menu_level_select = {23, 21, 19, 22, 21, 26},
                     menu_in_game = {14, 21, 15, 16, 17};
    public Image[] images;
    /**
     * Four ints per sprite: type (1 crate, 12 player), column, row, and a 1-based id. The id stays
     * fixed while sortSprites reorders entries. 128 ints hold up to 32 sprites.
     */
    public int[]  sprites;
    /**
     * Row-major grid of mapWidth*mapHeight tile codes; 15 marks a target cell and codes above 15
     * are treated as blocked by getTile.
     */
    public byte[] tiles;
    /**
     * moveDX/moveDY hold the direction of the move in progress. pushedSprite is the id of the
     * crate moving with the player, or -1. landingSprite is the id of the crate whose landing effect
     * is playing.
     */
    public int moveDX = 0,
               moveDY = 0,
               pushedSprite = -1,
               landingSprite = -1;
    public static final String[] DIGITS = {"0","1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * Once state is 7 (a load error), only -1 can replace it. For example, if an image fails in
     * loadAssets, the setState(1) that follows is ignored and the error wait remains.
     */
    private static void setState(final int newState) {
        if(state != 7 || newState == -1)
            state = newState;
    }

    private void unloadImage(final int nr) {
        images[nr] = null;
    }

    /**
     * Builds the resource path from GameTables.resourceNames. On failure it switches to state 7,
     * where waitKey waits for fire and then ends the run loop.
     */
    private void loadImage(final int nr) {
        try {
            images[nr] = Image.createImage("/" + GameTables.resourceNames[nr] + ".png");
        } catch(Exception e) {
            setState(7);
            System.out.println( "Load error: " + GameTables.resourceNames[nr] + " (" + nr + ")");
        }
    }

    /**
     * Settings are loaded before the thread starts, so highLevel and musicOn are valid before the
     * menu first reads them.
     */
    public PuzzleCanvas() {
        released = false;
        Display.getDisplay(Main.midlet).setCurrent(this);
        setCommandListener(this);
        sprites = new int[128];
        // One length per map in the level file; the level counter runs 0..35 (runGame treats level
        // 35 as the last).
        mapLengths = new int[36];
        loadSettings();
        (new Thread(this)).start();
    }

    /**
     * Main loop: each frame updates, repaints synchronously, then sleeps for whatever remains of
     * 50 ms. For example, 12 ms of work gives a 38 ms wait, and 60 ms of work only yields. It ends
     * when state becomes -1, or on interrupt, and then destroys the midlet.
     */
    public final void run() {
        
        frame = 0;
        long passedTime;

       
        setState(0);

        try {
            while(state != -1) {
                final long t = System.currentTimeMillis();

                // paused is set by hideNotify, so nothing updates or repaints while the canvas is
                // hidden, though frame keeps counting.
                if(!paused) {
                    updateState();

                    this.repaint();
                    // serviceRepaints blocks until paint has copied the buffer, so the next update
                    // cannot draw into backBuffer while it is being shown.
                    this.serviceRepaints();
                    
                    // After a key release, all flags are cleared at the end of the frame that
                    // consumed the press. keyPressed ignores new presses until this clear runs.
                    if(released) {

                       clearInput();
                       
                    }
                }
                  
                // Measures only the update and paint time of this frame, so the frame rate stays
                // near 20 per second regardless of load.
                if((passedTime = System.currentTimeMillis() - t) < 50) {
                    synchronized(this) {
                       this.wait(50 - passedTime);
                    }
                } else {
                    Thread.yield();
                }
                frame++;
            }
        } catch(InterruptedException e) {
        }
        Main.midlet.destroyApp(true);
    }

    /**
     * States flow 0 load → 1 intro → 2 menu → 3 level start → 4 play → 6 exit back to menu. State
     * 7 is the load-error wait, and -1 stops run.
     */
    private void updateState() {
        switch(state) {
            case 6:
                exitLevel();
                
                return;

            case 1:
                playIntro();
                
                return;

            case 4:
                runGame();
               
                return;

            case 2:
                runMenu();
                
                return;

            case 3:
                startLevel();
                
                return;

            case 0:
                loadAssets();
 
                return;

            case 7:
                waitKey();
                
        }
    }

    /**
     * The back buffer is always 128x96 whatever the screen size. Only the first three images are
     * loaded here because the intro needs them and frees them afterwards.
     */
    private void loadAssets() {
       
       
       
        screenWidth = getWidth();
        screenHeight = getHeight();

        backBuffer = Image.createImage(128, 96);
        backGraphics = backBuffer.getGraphics();
        
        images = new Image[30];
        for(int n = 0; n < 3; n++) {
            loadImage(0 + n);
        }

        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 128, 96);

        introImage = 1;
        timer = 0;
        // If any loadImage above set state 7, this call is ignored and the error wait takes over.
        setState(1);
    }

    private void playIntro() {
        
        if(timer < 15) {
            for(int row = 0; row < timer + 1; row++) {
                int offset;
                if((offset = 3 - timer + row) >= 0) {
                    backGraphics.setClip(0,  row * 8 + offset, 128, 1);
                    backGraphics.drawImage(images[0 + introImage], 0, 0, Graphics.TOP | Graphics.LEFT);
                    backGraphics.setClip(0, row * 8 + 4 + timer - row, 128, 1);
                    backGraphics.drawImage(images[0 + introImage], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        timer++;

       

        // Each intro image stays for 81 ticks, about four seconds at the 50 ms frame pace, before
        // the next one is revealed.
        if(timer > 80) {
            
            introImage++;
            // After the last intro image, the intro images are released and the images the menus
            // need for the rest of the run are loaded.
            if(introImage == 3) {
        
                for(int n = 0; n < 3; n++) {
                    unloadImage(0 + n);
                }

                System.gc();

                level = 0;
                setState(2);
                selection = 0;
                // menuState -1 makes runMenu load the menu background images on its first call.
                menuState = -1;

              
                // These stay loaded for the rest of the run: 11 is the box-frame sheet for
                // drawFrameTile, 7 the font sheet for drawChar, and 8 the arrow/selector sheet for
                // drawMenu.
                loadImage(11);
                loadImage(7);
                loadImage(8);

                try {
                    // A failure here is ignored, so the menus continue with whatever
                    // StringLoader.loadedStrings already holds.
                    StringLoader.loadStrings("/text.utf");
                } catch(Exception e) {
                }
            }

            timer = 0;
        }
    }

    /**
     * Breaks str into lines no wider than maxWidth pixels by measureText, storing them in
     * textLines. lineStart is the first character of the current line and lineEnd the last space
     * known to fit. For example, with "aa bb cc" where only "aa bb" fits, lineEnd reaches 5, and
     * the tail step emits "aa bb" and "cc". At most 150 lines fit in the scratch array.
     */
    private void wrapText(String str, final int maxWidth) {
        int pos = 0, lineCount = 0, lineStart = 0, lineEnd = 0;
        final String[] lines = new String[150];

        for(; pos < str.length(); pos++) {

            if(str.charAt(pos) == ' ') {
                if(measureText(str.substring(lineStart, pos)) <= maxWidth) {

                    lineEnd = pos;
                } else {
                    // No space has fitted yet on this line, so the overlong word is kept whole and
                    // ends the line on its own.
                    if(lineStart == lineEnd) {

                        lineEnd = pos;
                    }

                    lines[lineCount++] = str.substring(lineStart, lineEnd);
                    
                    // The next line starts after the space that ended this one; lineEnd moves to
                    // the current space so it becomes the candidate break.
                    lineStart = lineEnd + 1;

                    lineEnd = pos;
                }
            } else if(str.charAt(pos) == '\n') {
                
                // A newline always ends the line here, whatever its measured width.
                if(measureText(str.substring(lineStart, pos)) <= maxWidth) {

                    lines[lineCount++] = str.substring(lineStart, pos);
                    
                    lineStart = lineEnd = pos + 1;
                } else {

                    lines[lineCount++] = str.substring(lineStart, pos);
                   
                    lineStart = lineEnd = pos + 1;
                }
            }
        }

        // The text after the last break is emitted only when the string does not end in a space or
        // newline. If that remainder is too wide, it is split once at the last fitting space.
        if(str.charAt(pos - 1) != '\n' && str.charAt(pos - 1) != ' ') {
            if(measureText(str.substring(lineStart, pos)) <= maxWidth) {

                lines[lineCount++] = str.substring(lineStart, pos);
            } else {

                lines[lineCount++] = str.substring(lineStart, lineEnd);
                
                lines[lineCount++] = str.substring(lineEnd + 1, pos);
            }
        }

       
        // Copies into an exact-size array so drawMenu can use textLines.length as the row count.
        textLines = new String[lineCount];

        for(int n = 0; n < lineCount; n++) {
            textLines[n] = lines[n];
        }

        System.gc();
    }

    /**
     * Called every frame by the menus. It rebuilds menuItems only when a different array reference
     * is passed, which also means an edit to menuItems (such as the level label) lasts until
     * another menu is loaded. scroll always resets.
     */
    private void loadMenu(final int[] menu) {
        scroll = 0;

        if(lastMenuIds != menu) {
            menuItems = new String[menu.length];
            for(int n = 0; n < menuItems.length; n++) {
                menuItems[n] = StringLoader.loadedStrings[menu[n]];
            }

            lastMenuIds = menu;
        }
    }

    /**
     * Measures the rows, counting 8 px for text and 4 px for "#" spacers, caps the size at 72x64,
     * and draws a centred box around them. For example, a widest row of 40 px over 3 rows gives
     * drawBox(..., 9, 4, 3).
     */
    private void sizeMenu(final String[] rows) {
        int msgWidth = 0, maxHeight = 0, length;

        for(int a = 0; a < rows.length; a++) {
            // "#" marks a half-height spacer row
            if(rows[a].equals("#")) {
                maxHeight += 4;
            } else {
                if((length = measureText(rows[a])) > msgWidth) {
                    msgWidth = length;
                }

                maxHeight += 8;
            }
        }

        if(msgWidth > 72) {
            msgWidth = 72;
        }

        if(maxHeight > 64) {
            maxHeight = 64;
        }

        drawBox(0, 0, msgWidth / 8 + 4, maxHeight / 8 + 1, 3);
    }

    /**
     * Draws first and then reads input, so a selection change shows on the next frame. Up and down
     * wrap between minSelection and the last row, and the do-while loops step past "#" rows.
     */
    private void handleMenuInput(final int cx, final int cy, final boolean hasTitle) {
        final int minSelection = (hasTitle) ? 2 : 0;

        drawMenu(menuItems, cx, cy, true, true);
        
        if(keyUp) {
            do {
                selection --;
                if(selection < minSelection) {
                    selection = menuItems.length - 1;
                }
            } while(menuItems[selection].equals("#"));

            clearInput();
        }
 
        if(keyDown) {
            do {

                selection++;
                if(selection > menuItems.length - 1) {

                    selection = minSelection;
                }
            } while(menuItems[selection].equals("#"));

            clearInput();
        }
    }

    /**
     * Draws rows vertically centred and horizontally centred per row, with a selector around the
     * selected row. When there are more rows than fit, it shows a window starting at scroll with
     * up and down arrows. cx and cy act as top and bottom margins.
     */
    private void drawMenu(final String[] rows, final int cx, final int cy, final boolean hasSelector, final boolean withBox) {
        int rowY, visibleRows;

        if(withBox) {
            sizeMenu(rows);
        }

        // Rows that fit between the margins and arrow space; for example, cx = cy = 8 gives (96 -
        // 26) / 8 = 8 rows.
        final int maxRows = (96 - cx - cy - 6 - 4) / 8;

        int h = 0;

        for(int a = 0; a < rows.length; a++) {
            if(rows[a].equals("#")) {
                h += 4;
            } else {
                h += 8;
            }
        }

        if(rows.length > maxRows) {
            visibleRows = maxRows;

            rowY = (96 - (maxRows * 8 + 6 + 4)) / 2;
        } else {
            visibleRows = rows.length;

            // Centres the actual content height between the margins; for example, three text rows
            // with zero margins start at (96 - 24) / 2 = 36.
            rowY = (96 - cx - cy - h) / 2 + cx;
        }

        int arrowX = 61;

        if(scroll != 0) {
 
            // Up arrow: a 6x3 cell from the top-left of images[8], shown only when rows above are
            // hidden.
            backGraphics.setClip(arrowX, rowY, 6, 3);
            backGraphics.drawImage(images[8], arrowX, rowY, Graphics.TOP | Graphics.LEFT);
        }

        if(rows.length > maxRows) {
            rowY += 5;
        }

        for(int c = scroll; c < scroll + visibleRows; c++) {
            if(rows[c].equals("#")) {
                rowY += 4;
            } else {
                final int w = drawText(0, rowY, rows[c], 1);

                if(hasSelector && c == selection) {
                    // The left marker sits 5 px left of the centred text. The right marker is
                    // placed at cursorX + w + 6, which is 1 px past the text end, and is cut from x 3..5
                    // of the sheet.
                    int cursorX = (128 - w) / 2;

                    cursorX -= 5;

                   
                    backGraphics.setClip(cursorX, rowY, 3, 6);
                    backGraphics.drawImage(images[8], cursorX, rowY, Graphics.TOP | Graphics.LEFT);

                    arrowX = cursorX + (w + 3 + 3);

                 
                    backGraphics.setClip(arrowX, rowY, 3, 6);
                    backGraphics.drawImage(images[8], arrowX - 3, rowY, Graphics.TOP | Graphics.LEFT);
                }

                rowY += 8;
            }
        }

        rowY += 2;

        // Down arrow: sheet rows 3..5, drawn when rows below the window are hidden.
        if(scroll + maxRows < rows.length) {
            
            backGraphics.setClip(arrowX, rowY, 6, 3);
            backGraphics.drawImage(images[8], arrowX, rowY - 3, Graphics.TOP | Graphics.LEFT);
        }

        // Only text pages without a selector scroll with up and down; scroll stays within
        // 0..rows.length - maxRows.
        if(!hasSelector) {
            if(keyUp && scroll > 0) {
                scroll--;
                clearInput();
            }

            if(keyDown && scroll < rows.length - maxRows) {
                scroll++;
                clearInput();
            }
        }
    }

    /**
     * menuState selects the screen: -1 loads backgrounds, 0 is the main menu, 1 and 2 are text
     * pages, 3 is the quit prompt, 5 is level select, 6 hands over to startLevel, and 7 is the music prompt
     * drawn on a plain red fill.
     */
    private void runMenu() {
        if(menuState == 7) {
            backGraphics.setColor(0x600300);
            backGraphics.setClip(0, 0, 128, 96);
            backGraphics.fillRect(0, 0, 128, 96);

            loadMenu(menu_music);

            handleMenuInput(0, 0, true);

            if(keyFire) {
                // Choosing row 2 turns music on and any other row turns it off; the value is only
                // kept in memory here.
                musicOn = (selection == 2) ? 1 : 0;

                clearInput();

                menuState = -1;

                return;
            }

        } else {

            if(menuState == -1) {
                // Loads the background (9) and the animated side strip (10), then returns, so
                // drawing starts on the next frame once both are present.
                selection = menuState = 0;
            
                loadImage(9);
                loadImage(10);

                return;
            }

            backGraphics.setClip(0, 0, 128, 96);
            backGraphics.drawImage(images[9], 0, 0, Graphics.TOP | Graphics.LEFT);

            backGraphics.setClip(3, 0, 11, 16);
            // Picks one of nine 11 px cells, advancing every two frames. For example, frame 20
            // gives (10 % 9) = 1 and an x of 3 - 11 = -8, so the clip shows the second cell.
            backGraphics.drawImage(images[10], 3 - (((frame >> 1) % 9) * 11),
                0, Graphics.TOP | Graphics.LEFT);

            backGraphics.setClip(115, 0, 11, 16);
            backGraphics.drawImage(images[10], 115 - (((frame >> 1) % 9) * 11),
                0, Graphics.TOP | Graphics.LEFT);

            if(menuState == 0) {
              
                loadMenu(menu_main);

                handleMenuInput(0, 0, false);
                if(keyFire) {
                    clearInput();

                    // The chosen row becomes the next menuState: 0 start, 1 and 2 text pages
                    // wrapped at 96 px, 3 the quit prompt opened with the cursor on row 2.
                    menuState = selection;

                    if(menuState == 2)
                        wrapText(StringLoader.loadedStrings[0], 96);

                    if(menuState == 1)
                        wrapText(StringLoader.loadedStrings[1], 96);

                    selection = (menuState == 3) ? 2 : 0;
                    scroll = 0;

                    // Start goes to level select, with the level row chosen, only after the player
                    // has reached beyond the first level; otherwise play starts at once.
                    if(menuState == 0) {
                        if(highLevel != 0) {
                            menuState = 5;
                            selection = 2;
                        } else {
                            menuState = 6;
                        }
                    }
                }
            } else if(menuState == 5) {
                loadMenu(menu_level_select);

                // Shows the level as stage-number; with nine levels per stage, level 10 reads
                // "2-2".
                menuItems[2] = formatNumber(level / 9 + 1) + "-" + formatNumber(level % 9 + 1);

                handleMenuInput(0, 0, true);
                // Left and right move within 0..highLevel. Fire on row 2 steps forward and wraps
                // to 0 past highLevel; row 3 starts the level and row 5 returns to the main menu.
                if(keyLeft && selection == 2) {
                    level--;
                    if(level < 0)
                        level = 0;

                    clearInput();
                } else if(keyRight && selection == 2) {

                    level++;
                    if(level > highLevel)
                        level = highLevel;

                    clearInput();
                } else if(keyFire) {
                    if(selection == 2) {
                       level++;
                        if(level > highLevel)
                            level = 0;
                        clearInput();
                    } else if(selection == 3) {
                        menuState = 6;
                    } else if(selection == 5) {
                        selection = menuState = 0;
                        clearInput();
                    }
                }
            } else if(menuState == 2) {

                // Text pages scroll with up and down. Fire returns to the main menu with the
                // cursor back on the item that opened the page.
                drawMenu(textLines, 8, 8, false, true);
                if(keyFire) {
                    clearInput();
                    selection = 2;
                    menuState = 0;
                }
            } else if(menuState == 1) {
                drawMenu(textLines, 8, 8, false, true);
                if(keyFire) {
                    clearInput();
                    selection = 1;
                    menuState = 0;
                }
            } else if(menuState == 3) {
                
                loadMenu(menu_quit);

                handleMenuInput(0, 0, true);

                if(keyFire) {
                    if(selection == 2) {
                        // Row 2 of the quit prompt sets state -1, which ends the run loop and destroys
                        // the midlet.
                        setState(-1);
                    } else {
                        menuState = 0;
                        selection = 3;
                    }

                    clearInput();
                }
            }

            // Frees the menu images and resets timer so startLevel shows its title frame before
            // loading.
            if(menuState == 6) {
                timer = 0;
                clearInput();

                unloadImage(9);
                unloadImage(10);

                setState(3);
            }
        }
    }

    /**
     * Frees the player images 3-6, the three stage images at 18 + imageBase, and image 16, so the
     * next stage's sheets can be loaded.
     */
    private void unloadGameImages() {
    
        for(int n = 0; n < 4; n++) {
            unloadImage(3 + n);
        }

        unloadImage(18 + imageBase);
        unloadImage(19 + imageBase);
        unloadImage(20 + imageBase);
        unloadImage(16);
    }

    /**
     * Draws the loading screen: a red fill with text 18 in a centred box.
     */
    private void drawTitle() {
        backGraphics.setColor(0x600300);
        backGraphics.setClip(0, 0, 128, 96);
        backGraphics.fillRect(0, 0, 128, 96);
        drawText(0, 0, StringLoader.loadedStrings[18], 3);
    }

    /**
     * Runs over two frames. The first draws the title and returns so it is painted before the slow
     * loading on the second frame. Each stage of nine levels uses three images from 18 + 3 *
     * stage; level 10 gives stage 1 and images 21, 22 and 23.
     */
    private void startLevel() {
        if(timer == 0) {
            drawTitle();

            timer++;
            return;
        }

        System.gc();

 
        stage = level / 9;
        imageBase = stage * 3;
        // The tile sheet must be loaded before loadLevel, which cuts it into tileImages.
        loadImage(18 + imageBase);
        for(int n = 0; n < 4; n++) {
            loadImage(3 + n);
        }

        loadLevel(level, false);

        loadImage(19 + imageBase);
        loadImage(20 + imageBase);
        loadImage(16);
        loadImage(17);

        timer = 0;
        stepCounter = 0;
        offsetX = 0;
        offsetY = 0;

        setState(4);

        System.gc();

        // subState 0 makes runGame start with the level banner.
        subState = 0;
    }

    /**
     * Copies the w x h cell at (srcX, srcY) of a sheet to (x, y) by clipping to the target
     * rectangle and offsetting the whole sheet. Cells entirely off the buffer are skipped.
     */
    private void drawImageClipped(final Image image, final int x, final int y, final int srcX, final int srcY, final int w, final int h) {
        if(x < 128 && y < 96 && x + w >= 0 && y + h >= 0) {
            backGraphics.setClip(x, y, w, h);
            backGraphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns -1 outside the map or for tile codes above 15, 255 where a crate stands, and
     * otherwise the tile code. The player sprite does not mark its cell.
     */
    private int getTile(final int col, final int row) {
        if(col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return -1;
        }

        int tile = tiles[col + row * mapWidth];

        
        if(tile > 15) {
            tile = -1;
        }

        // 255 marks a cell occupied by a crate
        for(int i = 0; i < spriteCount; i++) {
            if(sprites[i * 4] == 1 && sprites[i * 4 + 1] == col && sprites[i * 4 + 2] == row) {
                tile = 255;
            }
        }

        return tile;
    }

    /**
     * Returns the index of the last sprite with this id, or -1. Ids are needed because sortSprites
     * reorders indices every frame.
     */
    private int findSpriteById(final int id) {
        int found = -1;

        for(int i = 0; i < spriteCount; i++) {
            if(sprites[i * 4 + 3] == id) {
                found = i;
            }
        }

        return found;
    }

    /**
     * Starts a move into a free cell. A crate ahead starts a push only when the cell beyond it is
     * inside the map, not blocked and not another crate; the crate's id is then recorded. In any
     * other case nothing happens. Positions change only when runGame finishes the animation.
     */
    private void tryMove(final int dx, final int dy) {
        // check target position
        final int targetCol = playerX + dx, targetRow = playerY + dy;
        final int tile = getTile(targetCol, targetRow), nextTile = getTile(targetCol + dx, targetRow + dy);
        int i;

        if(tile >= 0) {
            if(tile != 255) {
                moveDX = dx;
                moveDY = dy;

                moving = true;
                moveSteps = 0;
            } else {
                if(nextTile != -1 && nextTile != 255) {
                    for(i = 0; i < spriteCount; i++) {
                        if(sprites[i * 4 + 1] == targetCol && sprites[i * 4 + 2] == targetRow) {
         
                            pushedSprite = sprites[i * 4 + 3];
                        }
                    }

                    moveDX = dx;
                    moveDY = dy;

                    moveSteps = 0;
                    moving = true;
                }
            }
        }
    }

    private void runGame() {
        // subState codes: 0 init, 1 banner, 2 play, 3 win animation, 4 completion message, 5 next
        // level, 7 pause menu, 8 ending text.
        if(subState == 7) {
           
            handleMenuInput(0, 0, true);

            if(keyFire) {
                // Row 4 leaves for the menu through state 6, row 3 resumes, and row 2 restarts.
                // The restart uses the quick loadLevel, which rebuilds sprites from the unchanged
                // tiles without rereading the file.
                if(selection == 4) {

                    timer = 0;
                    // Assigned directly rather than through setState, with the same effect since
                    // state 7 is not active here.
                    state = 6;
                 } else if(selection == 3) {
                
                    subState = savedSubState;
                    menuIds = savedMenuIds;
                    selection = savedSelection;
                } else if(selection == 2) {
                    loadLevel(level, true);

                    subState = savedSubState;
                    menuIds = savedMenuIds;
                    selection = savedSelection;

                    moving = false;
                    pushedSprite = -1;
                    stepCounter = offsetX = offsetY = 0;
               }

                clearInput();
            }
        } else { //in game
            backGraphics.setClip(0, 0, 128, 96);
            backGraphics.setColor(GameTables.worldColors[stage]);
            backGraphics.fillRect(0, 0, 128, 96);

            // Cell (col, row) is drawn at originX + 12 * col, originY + 6 * row. The origin
            // subtracts the player's cell and the move offset, so the map scrolls while the player
            // stays at a fixed screen position.
            int tileX = 58 - 12 * playerX - offsetX,
                tileY = 45 - 6 * playerY - offsetY;

            final int originX = tileX, originY = tileY;

            for(int row = 0; row < mapHeight; row++) {
                final int rowX = tileX, rowY = tileY;
                for(int col = 0; col < mapWidth; col++) {
                    final byte tile = tiles[col + row * mapWidth];

                    // Only cells that overlap the 128x96 buffer are drawn.
                    if(tileX < 128 && tileY < 96 && tileX + 12 >= 0 && tileY + 6 >= 0) {
                        backGraphics.drawImage(tileImages[tile], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    }

                    tileX += 12;
                }

                tileX = rowX;
                tileY = rowY + 6;
            }

            // Sorting by row each frame draws sprites in lower rows later, so they overlap those
            // above.
            sortSprites(sprites, spriteCount);

            // Counts crates on target tiles; the level is won when every sprite except the player
            // is on one.
            int onTarget = 0;
            for(int x = 0; x < spriteCount; x ++) {
                if(sprites[x * 4] == 1) {
               
                    if(tiles[sprites[x * 4 + 1] + sprites[x * 4 + 2] * mapWidth] == 15) { // target
                        onTarget++;
                    }

                    if(pushedSprite == sprites[x * 4 + 3]) {
                        // the crate being pushed moves along with the player
                      
                        spriteOffsetX = offsetX;
                        spriteOffsetY = offsetY;
                    } else {
                    
                        spriteOffsetX = 0;
                        spriteOffsetY = 0;
                    }

                   
                    // Crates are drawn 1 px left of and 9 px above their cell, cycling six 15 px
                    // frames of image 19 + imageBase every two ticks.
                    final int spriteX = originX + 12 * sprites[x * 4 + 1] - 1 + spriteOffsetX;
                    final int spriteY = originY + 6 * sprites[x * 4 + 2] - 9 + spriteOffsetY;
                    drawImageClipped(images[19 + imageBase], spriteX, spriteY,
                        ((frame >> 1) % 6) * 15, 0, 15, 16);

                    // Landing effect: five 1 px columns from above the crate to the top of the
                    // screen, coloured from COLOR_EFFECT at 5 entries per frame and 40 per stage
                    // (8 frames x 5), with zero entries skipped. An overlay from image 20 +
                    // imageBase is also drawn, and the effect ends after frame 7.
                    if(landing && landingSprite == sprites[x * 4 + 3]) {
                      
                        backGraphics.setClip(0, 0, 128, 96);
                        for(int s = 0; s < 5; s++) {
                            final int color;
                            if((color = GameTables.effectColors[animFrame * 5 + stage * 40 + s]) != 0) {
                                backGraphics.setColor(color);
                                backGraphics.drawLine(spriteX + 5 + s, spriteY - 3, spriteX + 5 + s, 0);
                            }
                        }

                        drawImageClipped(images[20 + imageBase], spriteX, spriteY - 7,
                            animFrame * 15, 0, 15, 14);

                        animFrame++;

                        if(animFrame >= 8) {
                            landing = false;
                        }
                    }
                }

                if(sprites[x * 4] == 12) {
                   
                    // The player is always drawn at the same screen spot because the map scrolls
                    // around it.
                    drawX = 58;
                    drawY = 28;

             
                    // Win animation: phases 0-3 each run the six fadeCycle frames from image 16,
                    // raised 2 px. Phase 4 then plays image 17 frames from 0, and once animFrame
                    // passes 10 animPhase exceeds 4. Levels before 35 then show the completion
                    // message; level 35 shows the ending text wrapped at 64 px.
                    if(subState == 3 || subState == 4 || subState == 8) {
                        if(animPhase < 4) {
                            drawY -= 2;
                            drawImageClipped(images[16], drawX, drawY,
                                fadeCycle[animFrame] * 11, 0, 11, 26);

                            animFrame++;

                            if(animFrame == fadeCycle.length) {
                                animPhase++;
                                animFrame = 0;
                            }
                        } else {
                            drawImageClipped(images[17], drawX, drawY,
                                animFrame * 16, 0, 16, 22);

                            animFrame++;

                            if(animFrame > 10) {
                                animPhase++;
                            }
                        }

                        if(animPhase > 4 && subState == 3) {
                            timer = 0;
                            if(level < 35) {
                                subState = 4;
                            } else {
                                subState = 8;
                                wrapText(StringLoader.loadedStrings[24], 64);
                            }
                        }
                    } else {
                        drawImageClipped(playerImage, drawX, drawY,
                            walkCycle[walkStep] * 11, 0, 11, 22);
                    }

                    // Remembers the player's index after this frame's sort so the move commit
                    // writes to the right entry.
                    playerIndex = x;
                }
            }

            // The check also requires !landing because the landing effect and the win animation
            // share animFrame.
            if(onTarget == spriteCount - 1 && !landing && subState == 2) {
                animPhase = animFrame = 0;
                subState = 3;
            }

            if(subState == 0) {
                subState = 1;
                timer = 0;
            }

            // The banner "text 19 + stage-level" is shown for 21 frames before input is accepted.
            if(subState == 1) {
                if(timer > 20) {

                    subState = 2;
                } else {
                    drawText(0, 0, StringLoader.loadedStrings[19] + formatNumber(level / 9 + 1) + "-" + formatNumber(level % 9 + 1), 3);

                    timer++;
                }
            }

            // Ending page after the last level; fire returns to the menu through exitLevel.
            if(subState == 8) {

                drawMenu(textLines, 0, 0, false, true);

                if(keyFire) {
                    timer = 0;
                    state = 6;
                    clearInput();
                }
            }

            // level complete
            if(subState == 4) {
               
                drawText(0, 0, StringLoader.loadedStrings[19] + StringLoader.loadedStrings[20], 3);

                // The completion message stays until fire or for 41 frames, then subState 5
                // advances the level.
                if(keyFire || timer > 40) {
                    subState = 5;

                    clearInput();
                }

                timer++;
            }

            // A move takes five frames of 2 px horizontal and 1 px vertical shift per unit of
            // direction. On the sixth frame the cell positions are committed and the offsets
            // reset.
            if(moving) {
                if(moveSteps < 5) {
                   
                    offsetX += moveDX * 2;
                    offsetY += moveDY;
                    moveSteps++;
                } else {
                    moving = false;

                    playerX += moveDX;
                    playerY += moveDY;

                    sprites[playerIndex * 4 + 1] = playerX;
                    sprites[playerIndex * 4 + 2] = playerY;

                    offsetX = offsetY = 0;

                    if(pushedSprite >= 0) {
                        final int n = findSpriteById(pushedSprite);

                        // The pushed crate ends one cell beyond the player's new cell. If that is
                        // a target, the landing effect starts from frame 0.
                        sprites[n * 4 + 1] = playerX + moveDX;
                        sprites[n * 4 + 2] = playerY + moveDY;

                        if(tiles[sprites[n * 4 + 1] + sprites[n * 4 + 2] * mapWidth] == 15) {
                         
                            animFrame = 0;
                            landingSprite = pushedSprite;
                            landing = true;
                        }

                        pushedSprite = -1;
                    }
                }

                // During a move, walkStep advances every second frame and wraps within 0..3 to step
                // through walkCycle.
                stepCounter++;

                if(stepCounter > 1) {
                    // walking

                    walkStep++;
                    walkStep &= 3;

                    stepCounter = 0;
                }
            }

            // Only one direction is taken per frame, in the order up, down, left, right. The
            // direction image is set before tryMove, so a blocked move still turns the player.
            // Each direction moves diagonally in cells.
            if(!moving && subState == 2) {
                if(keyUp) {
                    playerImage = images[3];
                    tryMove(1, -1);
                } else if(keyDown) {
                    playerImage = images[4];
                    tryMove(-1, 1);
                } else if(keyLeft) {
                    playerImage = images[5];
                    tryMove(-1, -1);
                } else if(keyRight) {
                    playerImage = images[6];
                    tryMove(1, 1);
                }
            }
        }

        // Handled outside the play branch: frees the stage images, moves to the next level and
        // restarts through startLevel's two-frame load.
        if(subState == 5) {
            unloadGameImages();
            level++;

            timer = 0;

            setState(3);
        }
    }

    /**
     * Mirrors startLevel: the first frame shows the title, the second frees the stage images and
     * returns to the menu with menuState -1 so the menu images reload.
     */
    private void exitLevel() {
        if(timer == 0) {
            
            drawTitle();

            timer++;
            return;
        }

    

        unloadGameImages();

        timer = 0;
        setState(2);

        menuState = -1;
    }

    /**
     * Load-error wait: fire ends the run loop.
     */
    private void waitKey() {
        if(keyFire) {
            clearInput();
            setState(-1);
        }
    }

    /**
     * images[11] is a column of 8x8 frame pieces; piece picks one. drawBox uses 0-2 for the top
     * corners and edge, 3 and 4 for the sides, and 5-7 for the bottom.
     */
    private void drawFrameTile(final int piece, final int x, final int y) {
        backGraphics.setClip(x, y, 8, 8);
        backGraphics.drawImage(images[11], x, y - piece * 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * cols and rows are the interior width and height in 8 px tiles, and are incremented so the far
     * corners sit at x + cols * 8 and y + rows * 8. Bit 1 of flags centres horizontally and bit 2
     * vertically. For example, 9 and 4 become 10 and 5, giving an 88x48 box at (20, 25).
     */
    private void drawBox(int x, int y, int cols, int rows, final int flags) {
        rows++;
        cols++;

        backGraphics.setColor(0xffcc00);

        if((flags & 1) == 1) {
            x = (128 - (cols + 1) * 8) / 2;
        }
        if((flags & 2) == 2) {
            y = (96 - (rows + 1) * 8) / 2 + 1;
        }

        drawFrameTile(0, x, y);
        drawFrameTile(5, x, y + rows * 8);
        drawFrameTile(2, x + cols * 8, y);
        drawFrameTile(7, x + cols * 8, y + rows * 8);

        for(int c = 1; c < cols; c++) {
            drawFrameTile(1, x + c * 8, y);
            drawFrameTile(6, x + c * 8, y + rows * 8);
        }

        y += 8;

        for(int c = 1; c < rows; c++) {
            drawFrameTile(3, x, y);

            backGraphics.setClip(0, 0, 128, 96);
            // Fills each interior row with the current colour 0xffcc00 between the side pieces.
            backGraphics.fillRect(x + 8, y, (cols - 1) * 8, 8);
            drawFrameTile(4, x + cols * 8, y);

            y += 8;
        }
    }

    /**
     * Writes up to seven decimal digits, with the started flag suppressing leading zeros. For example,
     * 305 skips the divisors 10^6 to 1000, then writes "3" at 100, "0" at 10 (started is already set)
     * and "5" at 1.
     */
    private static String formatNumber(int n) {
        String str = "";
        int started = 0;
        int div = 1000000;
        int digit;

        if(n == 0) {

            return "0";
        }

        if(n < 0) {

            str += "-";
            n = Math.abs(n);
        }

        for(int place = 0; place < 7; place++) {
            digit = n / div;
            n -= digit * div;
            if(digit != 0 || started != 0) {

                started = 1;
                str += DIGITS[digit];
            }

            div /= 10;
        }

        return str;
    }

    /**
     * Clears the whole screen black and draws the 128x96 buffer unscaled in the centre; nothing
     * appears until loadAssets creates the buffer.
     */
    public final void paint(final Graphics g) {
        if(backBuffer != null) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(backBuffer, (screenWidth - 128) / 2, (screenHeight - 96) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void clearInput() {
        // Resetting released lets keyPressed accept input again.
        keyUp = keyDown = keyLeft = keyRight = keyFire = released = false;
    }

    /**
     * Both checks run, so a key can set a flag through its game action (UP 1, DOWN 6, LEFT 2,
     * RIGHT 5, FIRE 8) or as the number keys '2', '8', '4', '6', '5' (codes 50, 56, 52, 54, 53).
     * Fire also tries to open the pause menu.
     */
    public final void keyPressed(final int keyCode) {
        if(!released) {
            switch(this.getGameAction(keyCode)) {
                case UP:
                    keyUp = true;
                    break;
                case DOWN:
                    keyDown = true;
                    break;
                case LEFT:
                    keyLeft = true;
                    break;
                case RIGHT:
                    keyRight = true;
                    break;
                case FIRE:
                    keyFire = true;
                    break;
            }

       
            switch(keyCode) {
                case KEY_NUM2:
                    keyUp = true;
                    break;
                case KEY_NUM8:
                    keyDown = true;
                    break;
                case KEY_NUM4:
                    keyLeft = true;
                    break;
                case KEY_NUM6:
                    keyRight = true;
                    break;
                case KEY_NUM5:
                    keyFire = true;
                    break;
            }

            if(keyFire) {
                pauseGame();
            }
        }
    }

    /**
     * Opens the in-game menu only during active play (state 4, subState 2). It saves the selection
     * and subState for resume, starts the cursor on row 2, and clears input so the fire press that
     * opened it is not taken as a choice.
     */
    private void pauseGame() {
        if(state == 4 && subState != 7 && subState == 2) {
           
            savedSelection = selection;
            savedMenuIds = menuIds;
            savedSubState = subState;

            selection = 2;

            loadMenu(menu_in_game);

            subState = 7;

            clearInput();
        }
    }

    /**
     * Only sets released; the run loop clears all key flags after the next frame.
     */
    public final void keyReleased(int keyCode) {
        released = true;
    }

    /**
     * Maps a character code to a glyph index in the font sheet by range offsets. For example, 'A'
     * (65) becomes 65 - 13 - 19 = 33, a space becomes 0, and codes 12..31 also become 0.
     */
    private static int fontIndex(int letter) {
        if(letter >= 256) {
            letter -= 848;
        }

        if(letter >= 192) {
            letter -= 109;
        } else if(letter >= 32) {
            letter -= 13;
        } else if(letter >= 12) {
            letter = 19;
        }

        letter -= 19;

        return letter;
    }

    /**
     * Width is the sum of each glyph's GameTables.glyphWidths entry plus 1 px spacing; drawChar
     * advances by the same amount, so measured and drawn widths agree.
     */
    private int measureText(String msg) {
        int msgWidth = 0;

        for(int n = 0; n < msg.length(); n++) {

            final int index = fontIndex(msg.charAt(n));
           
            msgWidth += GameTables.glyphWidths[index] + 1;
        }
        
        return msgWidth;
    }

    /**
     * The font sheet has eight 8x6 cells per row. Glyph 33 ('A') is cut from column 1, row 4.
     * Returns the x for the next character.
     */
    private int drawChar(int x, int y, final int ch) {
        int i = fontIndex(ch);
        
        backGraphics.setClip(x, y, 8, 6);
        backGraphics.drawImage(images[7], x - (i & 7) * 8, y - (i >> 3) * 6,
                               Graphics.TOP | Graphics.LEFT);

        x += GameTables.glyphWidths[i] + 1;

        return x;

    }

    /**
     * flags bit 1 centres horizontally, bit 2 sets y to 45, and bit 4 right-aligns with x as the
     * margin. Exactly 3 also draws a centred box sized to the text behind it. Returns the measured
     * width.
     */
    private int drawText(int x, int y, final String msg, final int flags) {
        final int msgWidth = measureText(msg);

        if((flags & 1) == 1) {
            x = (128 - msgWidth) / 2;
        }
        if((flags & 2) == 2) {
            y = 45;
        }
        if((flags & 4) == 4) {
            x = 128 - msgWidth - x;
        }

        if(flags == 3) {
            drawBox(0, 0, msgWidth / 8 + 2, 1, 3);
        }

        for(int a = 0; a < msg.length(); a++) {
            x = drawChar(x, y, msg.charAt(a));
        }

        return msgWidth;
    }

  
    
    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Stops updates while the canvas is hidden and, during play, opens the pause menu so the game
     * is paused when it returns.
     */
    public final void hideNotify() {
        paused = true;
        pauseGame();
    }

    public final void showNotify() {
        paused = false;
    }

    /**
     * Bubble sort of whole four-int records by row (field 2), ascending. Only strictly larger rows
     * swap, so sprites on the same row keep their order.
     */
    private static void sortSprites(int[] spriteData, final int n) {
        boolean sorted;

        do {
            sorted = false;
            for(int a = 0; a < n - 1; a++) {
                if(spriteData[a * 4 + 2] > spriteData[(a + 1) * 4 + 2]) {
                    int tmp = spriteData[a * 4];

                    spriteData[a * 4] = spriteData[(a + 1) * 4];
                    spriteData[(a + 1) * 4] = tmp;

                    tmp = spriteData[a * 4 + 1];
                    spriteData[a * 4 + 1] = spriteData[(a + 1) * 4 + 1];
                    spriteData[(a + 1) * 4 + 1] = tmp;

                    tmp = spriteData[a * 4 + 2];
                    spriteData[a * 4 + 2] = spriteData[(a + 1) * 4 + 2];
                    spriteData[(a + 1) * 4 + 2] = tmp;

                    tmp = spriteData[a * 4 + 3];
                    spriteData[a * 4 + 3] = spriteData[(a + 1) * 4 + 3];
                    spriteData[(a + 1) * 4 + 3] = tmp;

                    sorted = true;
                }
            }
        } while(sorted);
    }

    /**
     * File layout: a count byte, then count big-endian 4-byte map lengths, then each map as a
     * width byte, a height byte and width * height tile bytes. quick skips reading and tile
     * cutting and only rebuilds sprites from tiles, which is how restart resets crate positions.
     */
    private void loadLevel(final int nr, final boolean quick) {
       
            if(!quick) {
            final String mapPath = "/levels.bin";

            try {
                final InputStream is = mapPath.getClass().getResourceAsStream(mapPath);

                int mapCount = is.read();

                for(int i = 0; i < mapCount; i++) {
                    // The four bytes are combined big-endian; for example, bytes 0, 0, 1, 4 give
                    // 260.
                    int size = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                    mapLengths[i] = size;
                }

                int currentMap = 0;

                while(true) {
                    mapWidth = (byte)is.read();
                    mapHeight = (byte)is.read();

                    if(currentMap == nr) {
               
                        tiles = new byte[mapWidth * mapHeight];

                        for(int a = 0; a < tiles.length; a++) {
                            tiles[a] = (byte)is.read();
                        }

                        break;
                    }

                    // skip the remaining bytes of this map
                    for(int a = 0; a < mapLengths[currentMap] - 2; a++) {
                        is.read();
                    }

                    currentMap++;
                }

                is.close();
            } catch(Exception e) {
                System.out.println("Error while loading map " + mapPath);
                e.printStackTrace();
            }

        
            // Cuts the stage sheet into 64 separate 12x6 images, six per sheet row. For example,
            // tile 15 comes from column 3, row 2, at source (36, 12).
            tileImages = new Image[64];

            for(int a = 0; a < 64; a++) {
                tileImages[a] = Image.createImage(12, 6);
                tileGraphics = tileImages[a].getGraphics();
                tileGraphics.drawImage(images[18 + imageBase], -((a % 6) * 12), -((a / 6) * 6), Graphics.TOP | Graphics.LEFT);
            }

            System.gc();
        }

        playerImage = images[4];
        spriteCount = 0;

        // Rebuilds the sprite list from the tile grid: every crate (1) and player (12) cell
        // becomes a record with id spriteCount + 1, and the player's cell sets playerX/playerY.
        for(int row = 0; row < mapHeight; row++) {
            for(int col = 0; col < mapWidth; col++) {
                final byte tile = tiles[col + row * mapWidth];

                if(tile == 1 || tile == 12) {
                    sprites[spriteCount * 4] = tile;
                    sprites[spriteCount * 4 + 1] = col;
                    sprites[spriteCount * 4 + 2] = row;
                    sprites[spriteCount * 4 + 3] = spriteCount + 1;

                    spriteCount++;

                    if(tile == 12) {
                        playerX = col;
                        playerY = row;
                    }
                }
            }
        }

        // Raises highLevel in memory only; it reaches the record store only when saveSettings
        // runs.
        if(highLevel < level) {
            highLevel = level;
        }
    }

    /**
     * Record 1 holds the three setting bytes. An empty store is created and seeded with the
     * defaults. Any exception is ignored, leaving the in-memory defaults.
     */
    private void loadSettings() {
        try {
            final byte[] raw = new byte[3];
            RecordStore rs;

            rs = RecordStore.openRecordStore("VMMTW", true);

            if(rs.getNumRecords() > 0) {
                rs.getRecord(1, raw, 0);

                musicOn = raw[0];
                highLevel = raw[1];
                sfxOn = raw[2];
            } else {
                raw[0] = (byte)musicOn;
                raw[1] = (byte)highLevel;
                raw[2] = (byte)sfxOn;

                rs.addRecord(raw, 0, raw.length);
            }

            rs.closeRecordStore();
        } catch(Exception e) {
        }
    }

    /**
     * Writes the three bytes into record 1, or adds it when the store is empty. The store is
     * opened without create, so any exception, including a missing store, drops the save silently.
     */
    public final void saveSettings() {
        try {
            final byte[] raw = new byte[3];
            RecordStore rs;

            raw[0] = (byte)musicOn;
            raw[1] = (byte)highLevel;
            raw[2] = (byte)sfxOn;

            rs = RecordStore.openRecordStore("VMMTW", false);

            if(rs.getNumRecords() > 0) {
                rs.setRecord(1, raw, 0, raw.length);
            } else {
                rs.addRecord(raw, 0, raw.length);
            }

            rs.closeRecordStore();
        } catch(Exception e) {
        }
    }
}
