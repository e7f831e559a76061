/*
 * Runs a full-screen MIDP puzzle game on one canvas. A thread started by the constructor calls
 * updateState about every 50 ms, and updateState dispatches on the static state to the intro, the
 * menus, level loading or play. Each state draws into a 240x320 off-screen image, which paint then
 * centres on the display. Key callbacks mostly set static flags that the next update reads and
 * clears. In play, map bytes are drawn as 16x8 tiles, movable objects live in a flat int array,
 * and the player slides one grid cell over eight updates, pushing an object ahead when the cell
 * beyond is free; a level ends when every type-1 object stands on tile 15.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that owns all game state; most of it lives in static or instance fields that the game
 * thread and the key callbacks share without synchronisation.
 */
public class Game extends Canvas implements CommandListener,Runnable {

  /**
   * Once the state is STATE_LOAD_ERROR, which is set after an image fails to load, every change except
   * STATE_EXIT is ignored, so the game stays on that screen until it quits.
   */
  public static void setState(int s) {
    if (state!=7 || s==-1) state=s;
  }

  public void commandAction(Command c,Displayable d) {}

  public final void unloadImage(int id) {
    images[id]=null;
  }

  /**
   * The resource name is taken from GameTables.resourceNames by slot. A failed load does not throw; it leaves the
   * slot unchanged and switches to STATE_LOAD_ERROR.
   */
  public final void loadImage(int id) {
    try {
      images[id]=Image.createImage("/"+GameTables.resourceNames[id]+".png");
    }
    catch (Exception e) {
      setState(7);
      System.out.println("Load error: "+GameTables.resourceNames[id]+" ("+id+")");
    }
  }
  
  public int frame;
  public static final int STATE_EXIT=-1;
  public static final int STATE_INIT=0;
  public static final int STATE_INTRO=1;
  public static final int STATE_MENU=2;
  public static final int STATE_LOAD_LEVEL=3;
  public static final int STATE_PLAY=4;
  public static final int STATE_IN_GAME_MENU=5;
  public static final int STATE_END_GAME=6;
  public static boolean paused=false;
  
  public static final int STATE_LOAD_ERROR=7;

  /**
   * Top-level state, one of the STATE_ constants, read by run and updateState on every pass.
   */
  private static int state;

  /**
   * Frame counter reused by each state for delays and one-shot steps: the intro reveal, the ready
   * banner, the level-clear timeout, and the draw-then-load split of loading and ending.
   */
  private static int timer;

  /**
   * Sub-state of STATE_PLAY, one of the STATE_IN_GAME_ constants; savedSubState holds it while the
   * pause menu is open.
   */
  private static int subState;

  private static int savedSubState;

  /**
   * Screen selector for menuState: 12 is the music prompt, -1 re-initialises, 0 is the main menu,
   * 10 the level list and 11 starts a game; any other value is the main-menu index that was
   * chosen.
   */
  private static int menuState;

  private static final int STATE_IN_GAME_INIT=0;

  private static final int STATE_IN_GAME_WAIT_READY=1;

  private static final int STATE_IN_GAME_PLAY=2;

  private static final int STATE_IN_GAME_ANIM=3;

  private static final int STATE_IN_GAME_CLEAR_LEVEL=4;

  private static final int STATE_IN_GAME_CLEANUP=5;

  private static final int STATE_IN_GAME_FINISH_GAME=8;

  private static final int STATE_IN_GAME_PAUSED=7;

  public int moveDx=0;

  public int moveDy=0;

  public int pushedId=-1;

  public int celebrateId=-1;

  public boolean moving=false;

  public boolean celebrating=false;

  /**
   * Index into menuItems of the highlighted entry; entries equal to "#" are separators and are
   * never selected.
   */
  private static int selection;

  public int scroll;

  /**
   * Each menu is an array of indices into StringLoader.loadedStrings, resolved by setMenuItems; any resolved entry equal
   * to "#" is drawn as a half-height gap.
   */
  public static final int[] mainMenuIds = {
    2,3,4,5,35,6
  };

  public static final int[] optionsMenuIds = {
    3,21,0,0,21,26
  };

  public static final int[] exitMenuIds = {
    11,21,12,13
  };

  public static final int[] musicMenuIds = {
    27,21,12,13
  };

  public static final int[] levelListIds = {
    23,21,19,22,21,26
  };

  public static final int[] pauseMenuIds = {
    14,21,15,16,17
  };
  public static String[] menuItems;
  private static int[] menuIds;
  private static int[] savedMenuIds;
  private static int[] menuSource;

  public int level;

  /**
   * Set by keyReleased. While it is true, keyPressed ignores input, and the run loop clears all
   * key flags after the next update, so a held key keeps acting each update until it is released.
   */
  public boolean released;

  /**
   * Byte size of each level record in levels.bin, read from its header; it holds at most 36
   * entries.
   */
  private static int[] levelSizes;

  /**
   * Slot table for every image. Slots are loaded and set to null as screens change, and drawing
   * code expects the state before it to have loaded the slots it needs.
   */
  public Image[] images;

  /**
   * 64 tiles of 16x8 pixels, cut from the current world's tile sheet by loadLevel and indexed by
   * map byte.
   */
  public Image[] tileImages;

  /**
   * Graphics of screenImage; all drawing goes here, and paint only copies the finished image.
   */
  private Graphics screen;

  private Graphics tileGraphics;

  public Image screenImage;

  public Image currentImage;

  public int[] walkFrames= {0, 1, 2, 1};

  public int[] bounceFrames= {0, 1, 2, 3, 2, 1};

  public int bestLevel= 0;

  /**
   * Menu selection saved when the pause menu opens and restored when play resumes.
   */
  public int savedSelection;

  public Player music;

  public boolean musicPlaying= false;

  /**
   * Holds 1 or 0, toggled with XOR and stored as a byte in the save record; borderOn works the
   * same way.
   */
  public int musicOn= 1;

  public int borderOn= 1;

  public static int screenWidth;

  public static int screenHeight;

  /**
   * Intro image slot: 1 for the first picture, 2 for the second, and 3 means the intro is done.
   */
  public int imageBase;

  /**
   * World number, level/9. worldOffset is worldIndex*3 and shifts slots 18 (tile sheet), 19
   * (type-1 object frames) and 20 (celebration frames). Example: level 12 gives world 1 and slots
   * 21, 22 and 23.
   */
  public int worldIndex;

  public int worldOffset;

  public int animFrame;

  public int objectCount;

  /**
   * Counts updates while moving; animFrame advances every second update.
   */
  public int moveTimer;

  /**
   * Pixel offset of the current slide, growing by 2*moveDx and moveDy per step; it is subtracted
   * from the map origin so the map scrolls under the centred player.
   */
  public int slideX;

  public int slideY;

  public int animCounter;

  /**
   * Counts completed bounce cycles in the win animation: 0-3 bounce, 4 plays the second animation,
   * and above 4 ends the level.
   */
  public int phase;

  /**
   * Grid cell of the player, copied into its objects entry after each move.
   */
  public int playerCol;

  public int playerRow;

  /**
   * Slot of the player in objects, refreshed on every draw because sortObjects can reorder
   * entries.
   */
  public int playerIndex;

  public int spriteX;

  public int spriteY;

  public int objDx;

  public int objDy;

  /**
   * Slide steps taken; the move completes on the update after the seventh step.
   */
  public int moveStep;

  public static final String digits[]={
    "0","1","2","3","4","5","6","7","8","9"
  };

  public static int mapWidth;

  public static int mapHeight;

  // four ints per object: type, column, row, id
  public int[] objects;

  public static boolean upKey;

  public static boolean downKey;

  public static boolean leftKey;

  public static boolean rightKey;

  public static boolean fireKey;

  /**
   * Level map, one tile byte per cell in row-major order (col + row*mapWidth). Cells holding 1 or
   * 12 mark where objects and the player start and are never rewritten, so a restart can rebuild
   * objects from them.
   */
  public byte[] mapData;

  /**
   * Shows this canvas full screen, allocates room for 32 objects and 36 level sizes, reads the
   * save record and starts the game thread; initState does the remaining setup on that thread.
   */
  public Game() {
    released=false;
    Display.getDisplay(Main.midlet).setCurrent(this);
    setFullScreenMode(true);
    objects=new int[8*16];
    levelSizes=new int[36];
    loadSave();
    new Thread(this).start();
  }

  /**
   * Each pass updates and draws one frame, waits until the repaint has finished so the next update
   * never races paint, then sleeps for the rest of a 50 ms slot. Example: an update taking 30 ms
   * waits 20 ms, while one taking 60 ms only yields. While paused, only the timing runs. On
   * STATE_EXIT or interruption the MIDlet is destroyed.
   */
  public void run()  {
    frame=0;
    setState(STATE_INIT);
    try {
      while(state!=STATE_EXIT) {
        long t=System.currentTimeMillis();
        if (!paused) {
          updateState();
          repaint();
          serviceRepaints();
          // Clearing after the update means the released key was still seen by this frame's logic.
          if (released) clearKeys();

        }
        long dif;
        if ((dif=System.currentTimeMillis()-t) < 50) {
          synchronized(this) {
            wait(50 - dif);
          }
        } else Thread.yield();
        frame++;

      }
    } catch (InterruptedException e) {
    }
    Main.midlet.destroyApp(true);
  }

  /**
   * STATE_IN_GAME_MENU and unknown values do nothing; the pause menu is handled inside playState.
   */
  private void updateState() {
    switch (state) {
      case STATE_EXIT:
        return;

      case STATE_INIT:
        initState();
        break;

      case STATE_INTRO:
        introState();
        break;

      case STATE_MENU:
        menuState();
        break;

      case STATE_LOAD_LEVEL:
        loadLevelState();
        break;

      case STATE_PLAY:
        playState();
        break;

      case STATE_IN_GAME_MENU:
        break;

      case STATE_END_GAME:
        endState();
        break;
        
      case STATE_LOAD_ERROR:
        loadErrorState();
        break;

      default:
        break;
    }
  }

  /**
   * Runs once on the game thread, where the canvas size is known; the back buffer is always
   * 240x320 and paint centres it whatever the screen size.
   */
  private void initState() {
    screenWidth=getWidth();
    screenHeight=getHeight();
    screenImage=Image.createImage(240,320);
    screen=screenImage.getGraphics();
    images=new Image[30];
    // Slots 0-2 are the intro images; introState draws slots 1 and 2 and later unloads all three.
    for(int i=0; i<3; i++) loadImage(0+i);
    screen.setColor(0);
    screen.fillRect(0,0,240,320);
    imageBase=1;
    timer=0;
    setState(STATE_INTRO);
  }

  /**
   * Reveals the intro image as one-pixel lines inside each 8-pixel band over 43 updates, holds it
   * until the timer passes 80, then moves to the next image. After the second image it frees the
   * intro slots, loads the glyph (7), marker (8) and panel (11) images and the text, and opens the
   * music prompt.
   */
  private void introState() {
    if (timer < 43) {
      for(int i=0; i < timer+1; i++) {
        int s;
        if ( (s=(3-timer) + i) >= 0) {
          screen.setClip(0,i*(320/40)+s,240,1);
          screen.drawImage(images[0+imageBase],0,0,Graphics.TOP|Graphics.LEFT);
          screen.setClip(0,i*(320/40)+4+timer-i,240,1);
          screen.drawImage(images[0+imageBase],0,0,Graphics.TOP|Graphics.LEFT);
        }
      }
    }
    if (fireKey) {
      clearKeys();
      // Setting timer to 80 with imageBase 2 makes the next increment reach 81, so imageBase
      // becomes 3 and the menu opens in the same update.
      timer=80;
      imageBase=2;
    }

    if (++timer>80) {
      imageBase++;
      if (imageBase==3) {
        for(int i=0; i<3; i++) unloadImage(0+i);
        System.gc();
        level=0;
        setState(STATE_MENU);
        selection=2;
        menuState=12;
        loadImage(11);
        loadImage(7);
        loadImage(8);
        
        try {
          StringLoader.loadStrings("/text.utf");
        } catch (Exception e) {
        }

      }
      timer=0;
    }
  }

  /**
   * Splits txt into lines at most w pixels wide and stores them in textLines. It breaks at the
   * last space before the width is exceeded and at every newline, and a single word wider than w
   * stays whole on its own line. txt must be non-empty, since its last character is checked, and
   * the buffer holds at most 150 lines.
   */
  public final void wrapText(String txt,int w) {
    int lastSpace,p,wordStart;
    String[] lines;

    lines=new String[150];
    lastSpace=wordStart=p=0;
    for (int i=0; i < txt.length(); i++) {
      if (txt.charAt(i)==' ') {
        // When the text from the line start to this space is too wide, the line ends at the
        // previous space, or here if this line has no earlier space.
        if (textWidth(txt.substring(wordStart,i)) > w) {
          if (wordStart==lastSpace) {
            lastSpace=i;
          }
          lines[p++]=txt.substring(wordStart,lastSpace);
          // Skips the break space so the next line starts at the following word.
          lastSpace++;
          wordStart=lastSpace;
        }
        lastSpace=i;
        continue;
      }
      if (txt.charAt(i)=='\n') {
        lines[p++]=txt.substring(wordStart,i);
        wordStart=lastSpace=i+1;
      }
    }
    // Trailing text is split once at the last space if it is too wide, and otherwise emitted
    // whole.
    if (txt.charAt(txt.length()-1) != '\n' && txt.charAt(txt.length()-1) != ' ') {
      if (textWidth(txt.substring(wordStart,txt.length())) > w) {
        lines[p++]=txt.substring(wordStart,lastSpace);
        lines[p++]=txt.substring(lastSpace+1,txt.length());
      }
      else lines[p++]=txt.substring(wordStart,txt.length());
    }
    textLines=new String[p];
    for (int i=0; i < p; i++) {
      textLines[i]=lines[i];
    }
    System.gc();
  }

  public static String[] textLines;

  /**
   * Rebuilds the strings only when a different array is passed (a reference comparison), so
   * calling it every frame is cheap. Callers that overwrite entries, such as the level label or
   * setting values, redo that after this call on each frame. Scroll always resets.
   */
  public final void setMenuItems(int[] newItemIds) {
    scroll=0;
    if (menuSource!=newItemIds) {
      menuItems=new String[newItemIds.length];
      for(int i=0; i<menuItems.length; i++)
        menuItems[i]=StringLoader.loadedStrings[newItemIds[i]];
      menuSource=newItemIds;
    }
  }

  /**
   * Sizes the background panel from the widest item, 14 px per item and 7 px per separator,
   * clamped to 184x288, then converts it to centred 8-pixel cells. Example: a widest item of 100
   * px and three items pass 16 by 6 to drawPanel.
   */
  public final void sizeMenu(String[] items) {
    int w,h,w2;
    h=w=0;
    for (int i=0; i < items.length; i++) {
      if (items[i].equals("#")) {
        h+=7;
      }
      else {
        if ((w2=textWidth(items[i])) > w) {
          w=w2;
        }
        h+=14;
      }
    }
    if (w>184) w=184;
    if (h>2*144) h=288;
    drawPanel(0,0,w/8+4,h/8+1,3);
  }

  /**
   * Draws the current menu and moves the selection on up or down, wrapping at both ends and
   * skipping "#" entries. With hasTitle the lower bound is 2, so the first two entries can never be
   * selected; on a six-entry menu, pressing up from 2 wraps to 5.
   */
  public final void updateMenu(int x,int y,boolean hasTitle) {
    int minSelection=((hasTitle) ? 2 : 0);
    drawMenu(menuItems,x,y,true,true);
    if (upKey) {
      do {
        selection--;
        if (selection < minSelection) {
          selection=menuItems.length-1;
        }
      }
      while (menuItems[selection].equals("#"));
      clearKeys();
    }
    if (downKey) {
      do {
        selection++;
        if (selection > menuItems.length-1) {
          selection=minSelection;
        }
      }
      while (menuItems[selection].equals("#"));
      clearKeys();

    }
  }

  /**
   * Draws items centred over a panel, marks the selected entry on both sides, and shows scroll
   * arrows when the list is longer than fits. When not selectable, up and down scroll the list
   * instead. The panel is sized from all items, not only the visible ones.
   */
  public final void drawMenu(String[] items,int x1,int y1,boolean selectable,boolean withPanel) {
    int h,h2,height,x2,visibleRows=0;
    if (withPanel) {
      sizeMenu(items);
    }

    height=0;
    // number of lines that fit on screen with the scroll arrows
    visibleRows=(320-x1-y1-12-4)/14;
    h=visibleRows;


    for (h2=0; h2 < items.length; h2++) {
      if (items[h2].equals("#")) {
        height+=7;
      }
      else height+=14;
    }

    // Vertical centre for a list that fits: (320 minus the offsets minus the total height)/2, plus
    // x1.
    x2=(320-x1-y1-height)/2+x1;
    if (items.length>h) {
      h2=h;
      y1=(320-(h2*14+12+4))/2;
    }
    else {
      h2=items.length;
      y1=x2;
    }
    height=y1;
    x2=114;

    if (scroll!=0) {
      screen.setClip(x2,y1,12,6);
      screen.drawImage(images[8],x2,y1,Graphics.TOP|Graphics.LEFT);
    }

    // Leaves room for the top arrow when the list scrolls.
    if (items.length>h) {
      y1+=8;
    }

    for (h=scroll; h<scroll+h2; h++) {
      if (items[h].equals("#")) {
        y1+=7;
      }
      else {
        height=drawText(0,y1,items[h],1);
        if (selectable && h==selection) {
          // Markers sit 8 px left of the centred text and 9 px past its right end; the right one
          // is drawn 6 px left of its clip, so it shows the second half of images[8].
          x1=(240-height)/2;
          x1-=8;
          screen.setClip(x1,y1,6,12);
          screen.drawImage(images[8],x1,y1,Graphics.TOP|Graphics.LEFT);

          x2=x1+(height+3+6);
          screen.setClip(x2,y1,6,12);
          screen.drawImage(images[8],x2-6,y1,Graphics.TOP|Graphics.LEFT);
        }
        y1+=14;
      }
    }

    y1+=2;

    if (scroll+visibleRows < items.length) {
      screen.setClip(x2,y1,12,6);
      screen.drawImage(images[8],x2,y1-6,Graphics.TOP|Graphics.LEFT);
    }

    if (!selectable) {
      if (upKey && scroll > 0) {
        scroll--;
        clearKeys();
      }
      // Scrolling stops once the last line is visible, at items.length minus the lines that fit.
      if (downKey && scroll < items.length-visibleRows) {
        scroll++;
        clearKeys();
      }
    }
  }

  /**
   * Runs one update of play: handles the pause menu, draws the map, objects and player, advances
   * the sub-state, runs the slide, reads movement keys, draws the border, and hands off to loading
   * when the level is done.
   */
  private void playState() {
    // While paused only the menu runs: item 2 restarts the level from the map bytes, 3 resumes,
    // and 4 ends the game.
    if (subState==STATE_IN_GAME_PAUSED) {
      updateMenu(0,0,true);
      if (fireKey) {
        if (selection==4) {
          timer=0;
          state=STATE_END_GAME;
        }
        else if (selection==3) {
          subState=savedSubState;
          menuIds=savedMenuIds;
          selection=savedSelection;
        }
        else if (selection==2) {
          loadLevel(level,true);
          subState=savedSubState;
          menuIds=savedMenuIds;
          selection=savedSelection;
          moving=false;
          pushedId=-1;
          moveTimer=0;
          slideX=0;
          slideY=0;
        }
        clearKeys();
      }
      return;
    }
    screen.setClip(0,0,240,320);
    screen.setColor(GameTables.worldColors[worldIndex]);
    screen.fillRect(0,0,240,320);
    // Map origin in pixels, chosen so the player's cell lands at the screen centre. Example: the
    // player at column 3, row 5 with no slide gives rx = 120-8-48 = 64 and ry = 160-4-40 = 116.
    int rx = 240 / 2 - 8 - 16 * playerCol - slideX;
    int ry = 320 / 2 - 4 - 8 * playerRow - slideY;
    int tx = rx;
    int ty = ry;
    for (int i = 0; i < mapHeight; ++i) {
      int x = rx;
      int y = ry;
      for (int j = 0; j < mapWidth; ++j) {
        byte id=mapData[j+i * mapWidth];
        // Tiles that fall wholly outside the 240x320 buffer are skipped.
        if (rx < 240 && ry < 320 && rx + 8 * 2 >= 0 && ry + 4 * 2 >= 0) {
          screen.drawImage(tileImages[id],rx,ry,Graphics.TOP|Graphics.LEFT);
        }
        rx += 8 * 2;
      }

      rx = x;
      ry = y + 4 * 2;
    }

    // Sorting by row draws lower rows later, so they overlap the rows above; because entries move,
    // objects are found by id rather than by index.
    sortObjects(objects,objectCount);
    int targetsHit = 0;
    for (int i = 0; i < objectCount; ++i) {
      if (objects[i * 4 + 0] == 1) {
        // Counts type-1 objects standing on tile 15; the level is won when this equals
        // objectCount-1, meaning every entry except the player.
        if (mapData[objects[i * 4 + 1] + objects[i * 4 + 2] * mapWidth] == 15)++targetsHit; 
        // The pushed object gets the slide offset added back, which cancels the map scroll, so it
        // moves along with the centred player.
        if (pushedId==objects[i*4+3]) {
          objDx=slideX;
          objDy=slideY;
        }
        else {
          objDx=0;
          objDy=0;
        }
        int x = tx + 8 * 2 * objects[i * 4 + 1] - 1 + objDx;
        int y = ty + 4 * 2 * objects[i * 4 + 2] - 10 + objDy;
        // Six frames of 19x18 pixels, advancing every second update.
        int frame2 = (frame >> 1) % 6;
        drawSprite(images[19+worldOffset], x, y, frame2*19, 0, 19, 18);
        if (celebrating && celebrateId == objects[i * 4 + 3]) {
          screen.setClip(0, 0, 240, 320);
          // Draws five vertical lines from just above the object to the top of the screen,
          // coloured from GameTables.effectColors at 5 entries per frame and 40 per world; zero entries are skipped.
          for (int k = 0; k < 5; ++k) {
            int color = GameTables.effectColors[animCounter * 5 + worldIndex * 40 + k];
            if (color != 0) {
              screen.setColor(color);
              screen.drawLine(x + 7 + k, y - 3, x + 7 + k, 0);
            }
          }
          drawSprite(images[20+worldOffset], x + 2, y - 9, animCounter * 15, 0, 15, 14);
          ++animCounter;
          if (animCounter >= 8) {
            celebrating = false;
          }
        }      
      }
      if (objects[i * 4 + 0] == 12) {
        // The player is always drawn at the screen centre, (113,133); only the map moves.
        spriteX = 240 / 2 - 14 / 2;
        spriteY = 133;
        if (subState==STATE_IN_GAME_ANIM || subState==STATE_IN_GAME_CLEAR_LEVEL || subState==STATE_IN_GAME_FINISH_GAME ) {
          // Four passes through the six bounce frames, each raising the sprite by 2 px, then one
          // run of 13 frames at 21 px width; phase 5 ends the animation.
          if (phase < 4) {
            spriteY -= 2;
            drawSprite(images[16], spriteX, spriteY, bounceFrames[animCounter] * 14, 0, 14, 33);
            ++animCounter;
            if (animCounter == bounceFrames.length) {
              ++phase;
              animCounter = 0;
            }
          }
          else  {
            drawSprite(images[17], spriteX, spriteY, (animCounter) * 21, 0, 21, 33);
            ++animCounter;
            if (animCounter > 12) {
              ++phase;
            }
          }
          if (phase > 4 && subState==STATE_IN_GAME_ANIM) {
            timer = 0;
            // Levels 0-34 go on to the next level; level 35 is the last and shows the final text.
            if (level<35)  subState=STATE_IN_GAME_CLEAR_LEVEL;
            else {
              subState=STATE_IN_GAME_FINISH_GAME;
              wrapText(StringLoader.loadedStrings[24],120);
            }
          }
        }
        else {
          drawSprite(currentImage, spriteX, spriteY, walkFrames[animFrame] * 14, 0, 14, 29);
        }
        playerIndex = i;
      }
    }
    if (targetsHit == objectCount - 1) {
      // The win animation starts only from normal play, and only after any celebration has
      // finished.
      if (!celebrating) {
        if (subState==STATE_IN_GAME_PLAY) {
          phase = 0;
          animCounter = 0;
          subState=STATE_IN_GAME_ANIM;
        }
      }
    }

    if (subState==STATE_IN_GAME_INIT) {
      subState=STATE_IN_GAME_WAIT_READY;
      timer=0;
    }
    // Shows the world-level label, for example "2-4" for level 12, for 21 updates before input is
    // accepted.
    if (subState==STATE_IN_GAME_WAIT_READY) {
      if (timer>20) subState=STATE_IN_GAME_PLAY;
      else {
        drawText(0,0,StringLoader.loadedStrings[19]+formatNumber(level/9+1)+"-"+formatNumber(1+level%9),3);
        timer++;
      }
    }
    if (subState==STATE_IN_GAME_FINISH_GAME) {
      drawMenu(textLines,0,0,false,true);
      if (fireKey) {
        timer=0;
        state=STATE_END_GAME;
        clearKeys();
      }
    }
    if (subState==STATE_IN_GAME_CLEAR_LEVEL) {
      drawText(0,0,StringLoader.loadedStrings[19]+StringLoader.loadedStrings[20],3);
      // Either fire or 41 updates moves on.
      if (fireKey || timer>40) {
        subState=STATE_IN_GAME_CLEANUP;
        clearKeys();
      }
      timer++;
    }
    if (moving) {
      // Seven steps of 2 px per dx and 1 px per dy cover 14x7 of a 16x8 cell; on the eighth update
      // the position snaps to the new cell and the slide resets.
      if (moveStep < 7) {
        slideX += moveDx * 2;
        slideY += moveDy;
        ++moveStep;
      }
      else {
        moving = false;
        playerCol += moveDx;
        playerRow += moveDy;
        // Keeps the player's entry in step with playerCol and playerRow, since sortObjects orders
        // entries by row.
        objects[playerIndex*4+1]=playerCol;
        objects[playerIndex*4+2]=playerRow;
        slideX = 0;
        slideY = 0;
        if (pushedId >= 0) {
          // The object is looked up by id because sortObjects may have changed its index; it lands
          // one cell beyond the player.
          int index = findObjectById(pushedId);
          objects[index * 4 + 1] = playerCol + moveDx;
          objects[index * 4 + 2] = playerRow + moveDy;
          // An object arriving on tile 15 starts its 8-frame celebration.
          if (mapData[objects[index * 4 + 1] + objects[index * 4 + 2] * mapWidth] == 15) {
            animCounter = 0;
            celebrateId = pushedId;
            celebrating = true;
          }
          pushedId = -1;
        }

      }
      moveTimer++;
      // animFrame cycles 0-3 through walkFrames every second update.
      if (moveTimer>1) {
        animFrame++;
        animFrame&=3;
        moveTimer=0;
      }
    }
    // New input is read only when idle in normal play; each key picks a facing image and a
    // diagonal grid step.
    if (!moving && subState==STATE_IN_GAME_PLAY) {
      if (upKey) {
        currentImage=images[3];
        tryMove(1,-1);
      }
      else if (downKey) {
        currentImage=images[4];
        tryMove(-1,1);
      }
      else if (leftKey) {
        currentImage=images[5];
        tryMove(-1,-1);
      }
      else if (rightKey) {
        currentImage=images[6];
        tryMove(1,1);
      }
    }
    // Border slots 12-15 are drawn as the top, bottom, left and right edges, with the side pieces
    // starting below the top piece.
    if (borderOn==1) {
      int k=images[12].getHeight();
      screen.setClip(0,0,240,320);
      screen.drawImage(images[12],0,0,Graphics.TOP|Graphics.LEFT);
      screen.drawImage(images[13],0,320-images[13].getHeight(),Graphics.TOP|Graphics.LEFT);
       
      screen.drawImage(images[14],0,k,Graphics.TOP|Graphics.LEFT);
      screen.drawImage(images[15],240-images[15].getWidth(),k,Graphics.TOP|Graphics.LEFT);
    }

    // Level images are freed before the next level loads; the last level never reaches this point,
    // because it ends the game.
    if (subState==STATE_IN_GAME_CLEANUP) {
      unloadLevelImages();
      level++;
      timer=0;
      setState(STATE_LOAD_LEVEL);
    }
  }

  /**
   * Takes two updates: the first draws the title panel so it is painted, and the second frees the
   * level images and returns to the menu, where menuState -1 reloads the menu images and music.
   */
  private void endState() {
    if (timer==0) {
      drawTitle();
      timer++;
    }
    else {
      unloadLevelImages();
      timer=0;
      setState(STATE_MENU);
      menuState=-1;
    }
  }

  /**
   * Dispatches the menu screens on menuState. Main-menu choices become menuState directly, so the
   * positions in mainMenuIds pick the screens.
   */
  private void menuState() {
    if (menuState==12) { // startup music prompt
      screen.setColor(0x600300);
      screen.setClip(0,0,240,320);
      screen.fillRect(0,0,240,320);
      setMenuItems(musicMenuIds);
      updateMenu(0,0,true);
      if (fireKey) {
        // Item 2 turns music on; this only sets the flag.
        musicOn=(selection==2) ? 1 : 0;
        clearKeys();
        menuState=-1;
      }
    }
    if (menuState==-1) { // init menu
      selection=0;
      menuState=0;
      loadImage(9);
      loadImage(10);
      // This runs while the state is STATE_MENU, which startMusic requires.
      startMusic();
    }

    if (menuState!=12 && menuState!=-1) {
      screen.setClip(0,0,240,320);
      screen.drawImage(images[9],0,0,Graphics.TOP|Graphics.LEFT);
      screen.setClip(4,14,21,61);
      // An animated strip of 9 frames, each 21 px wide, shown on both sides.
      screen.drawImage(images[10],4-21*((frame>>1)%9),14,Graphics.TOP|Graphics.LEFT);
      screen.setClip(215,14,21,61);
      screen.drawImage(images[10],215-21*((frame>>1)%9),14,Graphics.TOP|Graphics.LEFT);
      if (menuState==0) {
        setMenuItems(mainMenuIds);
        updateMenu(0,0,false);
        if (fireKey) {
          clearKeys();
          menuState=selection;
          if (menuState == 3) wrapText(StringLoader.loadedStrings[0],208);
          if (menuState == 2) wrapText(StringLoader.loadedStrings[1],208);
          // Screens 1 and 5 start at item 2 because their first two entries cannot be selected.
          selection = menuState != 5 && menuState != 1 ? 0 : 2;
          scroll=0;
          if (menuState == 0) {
            // The level list is offered only once a level beyond the first has been reached;
            // otherwise play starts directly.
            if (bestLevel != 0) {
              menuState = 10;
              selection = 2;
            }
            else menuState = 11;
          }
          if (menuState==4) {
            menuState = 0;
            selection=4;
            try {
              Main.midlet.platformRequest(Main.midlet.wapLink);
            } catch(Exception e) {}
          }
        }
      }
      else if (menuState==10) { 
        setMenuItems(levelListIds);
        // Entry 2 is replaced every frame by the world-level label of the chosen level.
        menuItems[2]=formatNumber(1+level/9)+"-"+formatNumber(1+level%9);
        updateMenu(0,0,true);
        if (leftKey && selection==2) {
          level--;
          if (level<0) level=0;
          clearKeys();
        }
        else if (rightKey && selection==2) {
          level++;
          if (level>bestLevel) level=bestLevel;
          clearKeys();          
        }
        else if (fireKey) {
          if (selection==2) {
            level++;
            // Fire on the label also advances the level, wrapping to 0 past bestLevel.
            if (level>bestLevel) level=0;
            clearKeys();
          }
          else if (selection==3) menuState=11;
          else if (selection==5) {
            selection=0;
            menuState=selection;
            clearKeys();
          }
        }
      }
      else if (menuState == 1) {
        setMenuItems(optionsMenuIds);
        menuItems[2] = StringLoader.loadedStrings[7] + ( (musicOn == 1) ? StringLoader.loadedStrings[9] : StringLoader.loadedStrings[8]);
        menuItems[3] = StringLoader.loadedStrings[25] + ( (borderOn == 1) ? StringLoader.loadedStrings[12] : StringLoader.loadedStrings[13]);
        updateMenu(0, 0, true);
        if (fireKey) {
          if (selection == 5){
            menuState=0;
            selection = 1;
            
          }
          else if (selection == 2) {
            // Music follows the toggle at once.
            musicOn ^= 1;
            if (musicOn == 0) stopMusic();
            else startMusic();
          }
          else if (selection == 3) {
            borderOn ^= 1;
          }
          clearKeys();
        }
      }
      else if (menuState == 3) {
        drawMenu(textLines,8,8,false,true);
        if (fireKey) {
          clearKeys();
          menuState = 0;
          selection = 3;
        }
      }
      else if (menuState == 2) {
        drawMenu(textLines, 8, 8,false, true);
        if (fireKey) {
          clearKeys();
          menuState = 0;
          selection = 2;
        }
      }

      else if (menuState == 5) {
        setMenuItems(exitMenuIds);
        updateMenu(0, 0, true);
        if (fireKey) {
          // Item 2 exits the game; any other choice returns to the main menu.
          if (selection == 2) {
            stopMusic();
            setState(STATE_EXIT);
          } else {
            menuState = 0;
            selection = 5;
          }
          clearKeys();
        }
      }
    }
    // stopMusic must run before the state changes, since it only acts in STATE_MENU.
    if (menuState==11) { // start game
      timer=0;
      stopMusic();
      clearKeys();
      unloadImage(9);
      unloadImage(10);
      setState(STATE_LOAD_LEVEL);
    }
  }

  /**
   * Frees the player, world, bounce and border slots that loadLevelState loaded.
   */
  public final void unloadLevelImages() {
    for(int i=0; i<4; i++)
      unloadImage(3+i);
    unloadImage(18+worldOffset);
    unloadImage(19+worldOffset);
    unloadImage(20+worldOffset);
    unloadImage(16);
    for(int i=0; i<4; i++)
      unloadImage(12+i);
  }

  public final void drawTitle() {
    screen.setColor(0x600300);
    screen.setClip(0,0,240,320);
    screen.fillRect(0,0,240,320);
    drawText(0,0,StringLoader.loadedStrings[18],3);
  }

  /**
   * The first update draws the loading panel so it is on screen during the blocking loads of the
   * second. The tile sheet must be loaded before loadLevel, which cuts tileImages from it.
   */
  private void loadLevelState() {
    if (timer==0) {
      // loading level graphics
      drawTitle();
      timer++;
    }
    else {
      System.gc();
      worldIndex=level/9;
      worldOffset=worldIndex*3;
      loadImage(18+worldOffset);
      for(int i=0; i<4; i++) loadImage(3+i);
      loadLevel(level,false);
      loadImage(19+worldOffset);
      loadImage(20+worldOffset);
      loadImage(16);
      loadImage(17);
      for(int i=0; i<4; i++) loadImage(12+i);
      timer=0;
      moveTimer=0;
      slideX=0;
      slideY=0;
      setState(STATE_PLAY);
      System.gc();
      subState=STATE_IN_GAME_INIT;
    }
  }

  /**
   * Fire quits, since setState accepts only STATE_EXIT from this state.
   */
  public final void loadErrorState() {
    if (fireKey) {
      clearKeys();
      setState(STATE_EXIT);
    }
  }

  /**
   * Shows the 8x8 frame piece number piece from the vertical strip in images[11].
   */
  public final void drawFrameTile(int piece, int x, int y) {
    screen.setClip(x, y, 8, 8);
    screen.drawImage(images[11], x, y - piece * 8, Graphics.TOP|Graphics.LEFT);
  }

  /**
   * Draws the w x h cell found at (x0,y0) in a sprite sheet at screen position (x,y), and skips it
   * when it lies wholly off the buffer.
   */
  public final void drawSprite(Image image, int x, int y, int x0, int y0, int w, int h) {
    if (x < 240 && y < 320 && x + w >= 0 && y + h >= 0) {
      screen.setClip(x, y, w, h);
      screen.drawImage(image, x-x0, y-y0, Graphics.TOP|Graphics.LEFT);
    }
  }
  
  /**
   * Returns -1 outside the map or for tile bytes above 15, 255 when a type-1 object stands on the
   * cell, and otherwise the tile byte; the player's entry is ignored.
   */
  public final int tileAt(int c, int r) {
    if (c < 0 || r < 0 || c >= mapWidth || r >= mapHeight) return -1;
    int tileId = mapData[c + r * mapWidth];
    if (tileId > 15) tileId = -1;
    for (int i = 0; i < objectCount; ++i) {
      if (objects[i * 4 + 0] == 1 && objects[i * 4 + 1] == c && objects[i * 4 + 2] == r) {
        tileId = 255;
      }
    }
    return tileId;
  }

  /**
   * Returns the index of the last entry with that id, or -1 if there is none.
   */
  public final int findObjectById(int id) {
    int key = -1;
    for (int i = 0; i < objectCount; ++i) {
      if (objects[i * 4 + 3 ] == id) {
        key = i;
      }
    }
    return key;
  }
  
  /**
   * A free target cell starts a slide. A target holding an object starts a push only if the cell
   * beyond is inside the map and free. Example: moving right from (3,5) checks (4,6) and, for a
   * push, (5,7).
   */
  public final void tryMove(int dx, int dy) {
    int targetCol = playerCol + dx;
    int targetRow = playerRow + dy;
    int tileId = tileAt(targetCol, targetRow);
    int nextTileId = tileAt(targetCol + dx, targetRow + dy);
    if (tileId >= 0) {
      if (tileId != 255) {
        moveDx = dx;
        moveDy = dy;
        moving = true;
        moveStep = 0;
      } else {
        if (nextTileId != -1 && nextTileId != 255) {
          for (int i = 0; i < objectCount; ++i) {
            if (objects[i * 4 + 1] == targetCol && objects[i * 4 + 2] == targetRow) {
              pushedId = objects[i * 4 + 3];
            }
          }
          moveDx = dx;
          moveDy = dy;
          moveStep = 0;
          moving = true;
        }
      }
    }
  }

  /**
   * Draws a frame of 8-pixel pieces around width x height cells, each increased by one first, and
   * fills the inside with 0xffcc00. Bit 1 of align centres horizontally and bit 2 vertically.
   * Example: width 16 becomes 17, so x = (240-144)/2 = 48.
   */
  public final void drawPanel(int x, int y, int width, int height, int align) {
    ++height;
    ++width;
    int screenWidth = 240;
    int screenHeight = 320;
    int bgColor = 0xffcc00;
    screen.setColor(bgColor);
    if ((align & 1) == 1) {
      x = (240 - (width + 1) * 8) / 2;
    }
    if ((align & 2) == 2) {
      y = (320 - (height + 1) * 8) / 2 + 1;
    }
    drawFrameTile(0, x, y);
    drawFrameTile(5, x, y + height * 8);
    drawFrameTile(2, x + width * 8, y);
    drawFrameTile(7, x + width * 8, y + height * 8);
    for (int i = 1; i < width; ++i) {
      drawFrameTile(1, x + i * 8, y);
      drawFrameTile(6, x + i * 8, y + height * 8);
    }
    y += 8;
    for (int i = 1; i < height; ++i) {
      drawFrameTile(3, x, y);
      screen.setClip(0, 0, screenWidth, screenHeight);
      screen.fillRect(x + 8, y, (width - 1) * 8, 8);
      drawFrameTile(4, x + width * 8, y);
      y += 8;
    }


  }

  /**
   * Builds decimal text for values of up to seven digits, dropping leading zeros. Example: 42
   * yields nothing until the divisor is 10, then "4" and "2".
   */
  public static String formatNumber(int number) {
    String output="";
    boolean started=false;
    int divisor=1000000;
    if (number==0) return "0";
    if (number<0) {
      output=output+"-";
      number=Math.abs(number);
    }
    for(int i=0; i<7; i++) {
      int digit;
      if ((digit=number/divisor)!=0 || started) {
        started=true;
        output=output+digits[digit];
      }
      number-=digit*divisor;
      divisor/=10;
    }
    return output;

  }

  /**
   * Centres the 240x320 buffer on the real screen; larger screens get black margins.
   */
  public void paint(Graphics g) {
    if (screenImage!=null) {
      g.setColor(0x000000);
      g.setClip(0,0,Game.screenWidth,Game.screenHeight);
      g.fillRect(0,0,Game.screenWidth,Game.screenHeight);
      g.drawImage(screenImage,(Game.screenWidth-240)/2,(Game.screenHeight-320)/2,Graphics.TOP|Graphics.LEFT);


    }
  }

  private void clearKeys() {
    upKey=false;
    downKey=false;
    leftKey=false;
    rightKey=false;
    fireKey=false;
    released=false;
  }

  /**
   * Accepts both game actions and the number keys 2, 8, 4, 6 and 5, and reads nothing while a
   * release is pending; fire also tries to open the pause menu.
   */
  public void keyPressed(int keyCode) {
    if (!released) {
      int keyAction=getGameAction(keyCode);
      if (keyAction== UP) upKey=true;
      else if (keyAction== LEFT) leftKey=true;
      else if (keyAction== RIGHT) rightKey=true;
      else if (keyAction== DOWN) downKey=true;
      else if (keyAction== FIRE) fireKey=true;

      switch (keyCode) {
        case '2':
          upKey=true;
          break;
        case '8':
          downKey=true;
          break;
        case '4':
          leftKey=true;
          break;
        case '6':
          rightKey=true;
          break;
        case '5':
          fireKey=true;
          break;
      }
      if (fireKey) openPauseMenu();
    }
  }

  /**
   * Opens the pause menu only during normal play. It saves the selection, menu ids and sub-state
   * for resuming, and clears keys so the same fire press does not pick an item.
   */
  public final void openPauseMenu() {
    if (state==STATE_PLAY && subState!=STATE_IN_GAME_PAUSED) {
      if (subState==STATE_IN_GAME_PLAY) {
        savedSelection=selection;
        savedMenuIds=menuIds;
        savedSubState=subState;
        selection=2;
        setMenuItems(pauseMenuIds);
        subState=STATE_IN_GAME_PAUSED;
        clearKeys();
      }
    }
  }

  public void keyReleased(int keyCode) {
    released=true;
  }

  // maps a character code to its glyph index in the font image
  public static int charIndex(int ch) {
    // Example: 'A' (65) becomes 52 and then 33, and a space (32) becomes 0; codes 12-31 all map to
    // 0.
    if (ch >= 256) ch -= 848;
    if (ch >= 192) ch -= 109;
    else if (ch >= 32) ch -= 13;
    else if (ch >= 12) ch = 19;
    ch -= 19;
    return ch;
  }

  public final int textWidth(String text) {
    int width = 0;
    for (int i = 0; i < text.length(); ++i) {
      int ch = charIndex(text.charAt(i));
      width += GameTables.glyphWidths[ch] + 1;
    }
    return width;
  }

  /**
   * Glyphs are 8x12 cells, 8 per row in images[7]; returns x advanced by GameTables.glyphWidths[index] plus one.
   */
  private int drawChar(int x, int y, int ch) {
    int w = 8, h = 12;
    ch = charIndex(ch);
    screen.setClip(x, y, w, h);
    screen.drawImage(images[7], x - (ch & 7) * w, y - (ch >> 3) * h, Graphics.TOP|Graphics.LEFT);
    return x + GameTables.glyphWidths[ch] + 1;
  }
  
  /**
   * Align bit 1 centres horizontally, bit 2 puts the text at y 154, and bit 4 right-aligns it
   * using x as a margin; an align of exactly 3 also draws a one-row panel behind the text. Returns
   * the text width.
   */
  public final int drawText(int x, int y, String text, int align) {
    int screenWidth = 240;
    int screenHeight = 320;
    int width = textWidth(text);
    if ((align & 1) == 1) {
      x = (screenWidth - width) / 2;
    }
    if ((align & 2) == 2) {
      y = 154;
    }
    if ((align & 4) == 4) {
      x = screenWidth - width - x;
    }
    if(align==3)
    {
      drawPanel(0,0,2+(width/8),1,3);
    }
    for (int i = 0; i < text.length(); ++i) {
      x = drawChar(x, y, text.charAt(i));
    }
    return width;
  }
  
  /**
   * Pauses the loop while the canvas is hidden and opens the pause menu if play is running;
   * showNotify resumes the loop.
   */
  public void hideNotify() {
    stopMusic();
    paused=true;
    openPauseMenu();
  }

  public void showNotify() {
    startMusic();
    paused=false;
  }
  
  /**
   * Bubble sort of count four-int entries by row, swapping all four fields together; it is stable,
   * so objects in the same row keep their order.
   */
  public static void sortObjects(int[] objects,int count) {
    boolean ok;
    do {
      ok=false;
      for(int i=0; i<count-1;i++) {
        if (objects[i*4+2]>objects[(i+1)*4+2]) {
          int tmp=objects[i*4];
          objects[i*4]=objects[(i+1)*4];
          objects[(i+1)*4]=tmp;

          tmp=objects[i*4+1];
          objects[i*4+1]=objects[(i+1)*4+1];
          objects[(i+1)*4+1]=tmp;

          tmp=objects[i*4+2];
          objects[i*4+2]=objects[(i+1)*4+2];
          objects[(i+1)*4+2]=tmp;

          tmp=objects[i*4+3];
          objects[i*4+3]=objects[(i+1)*4+3];
          objects[(i+1)*4+3]=tmp;

          ok=true;
        }
      }
    } while (ok);
  }
  
  /**
   * Unless reload is set, reads the chosen level from levels.bin and cuts the tile images; either
   * way it rebuilds objects from map cells 1 and 12. The file holds a count byte, a four-byte
   * big-endian size per level, then for each level a width byte, a height byte and width*height
   * tile bytes.
   */
  public final void loadLevel(int level,boolean reload) {
    if (!reload) {
      String path="/levels.bin";
      try {
        InputStream in;
        in= path.getClass().getResourceAsStream(path);
        int countLevels=in.read();
        for(int cl=0; cl<countLevels;cl++) {
          levelSizes[cl]=(in.read()<<24)+(in.read()<<16)+(in.read()<<8)+in.read();
        }
        int count=0;
        while(true) {
          mapWidth=(byte) in.read();
          mapHeight=(byte) in.read();



          if (count==level) {
            mapData=new byte[mapWidth*mapHeight];
            for(int i=0; i<mapData.length;i++) {
              mapData[i]=(byte) in.read();
            }
            in.close();
            break;
          }
          else {
            // Skips the rest of an unwanted level; its stored size includes the two header bytes
            // already read.
            for(int i=0; i < levelSizes[count]-2;i++) {
              in.read();
            }
          }
          count++;
        }
      }
      catch (Exception e) {
        System.out.println("Error while loading map "+path);
        e.printStackTrace();
      }
      tileImages=new Image[64];
      for(int i=0; i<64; i++) {
        tileImages[i]=Image.createImage(16,8);
        tileGraphics=tileImages[i].getGraphics();
        // The tile sheet has 6 tiles per row, so tile 15 comes from column 3, row 2, at offset
        // (48,16).
        tileGraphics.drawImage(images[18+worldOffset],-(i%6)*16,-(i/6)*8,Graphics.TOP|Graphics.LEFT);
      }
      System.gc();

    }
    currentImage=images[4];
    objectCount=0;

    for(int j=0; j<mapHeight;j++) {
      for(int i=0; i<mapWidth; i++) {
        byte n=mapData[i+j*mapWidth];
        if (n==1 || n==12) { //movable
          objects[objectCount*4]=n;
          objects[objectCount*4+1]=i;
          objects[objectCount*4+2]=j;
          // Ids start at 1 and stay with their entry through sorting.
          objects[objectCount*4+3]=objectCount+1;
          objectCount++;
          if (n==12) {
            playerCol = i;
            playerRow=j;
          }
        }
      }
    }
    if (bestLevel<this.level) bestLevel=this.level;
  }

  /**
   * Reads the music, best-level and border bytes from record 1, or writes the current values when
   * the store is empty; any failure leaves the field values unchanged.
   */
  public final void loadSave() {
    try {
      byte[] arr=new byte[3];
      RecordStore rs=RecordStore.openRecordStore("VMMTW",true);
      if (rs.getNumRecords()>0) {
        rs.getRecord(1,arr,0);
        musicOn=arr[0];
        bestLevel=arr[1];
        borderOn=arr[2];
      }
      else {
        arr[0]=(byte) musicOn;
        arr[1]=(byte) bestLevel;
        arr[2]=(byte) borderOn;
        rs.addRecord(arr,0,arr.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Writes the same three bytes to record 1, opening the store without creating it.
   */
  public final void saveSave() {
    try {
      byte[] arr=new byte[3];
      arr[0]=(byte) musicOn;
      arr[1]=(byte) bestLevel;
      arr[2]=(byte) borderOn;
      RecordStore rs=RecordStore.openRecordStore("VMMTW",false);
      if (rs.getNumRecords()>0) {
        rs.setRecord(1,arr,0,arr.length);
      }
      else {
        rs.addRecord(arr,0,arr.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Acts only in STATE_MENU, so hiding the canvas during play leaves the music untouched.
   */
  public final void stopMusic() {
    try {
      if (musicPlaying && state==STATE_MENU) {
        music.close();
        musicPlaying=false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts looping MIDI (loop count -1) only when music is on and the state is STATE_MENU.
   */
  public final void startMusic() {
    try {
      InputStream in;
      if (musicOn==1 && state==STATE_MENU) {
        in = getClass().getResourceAsStream("/music.mid");
        if (in!=null) {
          music=Manager.createPlayer(in,"audio/midi");
          if (music!=null) {
            music.realize();
            music.prefetch();
            music.setLoopCount(-1);
            music.start();
            musicPlaying=true;
          }
          in.close();
        }
      }      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
