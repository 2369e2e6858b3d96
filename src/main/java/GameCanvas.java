/*
 * Runs a side-scrolling platform level on an MIDP canvas. loadLevel turns a text map into parallel
 * block arrays, paint draws the slice of them shifted by scroll, and key presses set the counters
 * toLeft, toRight and jump. A GameTimer task drains those counters every 25 ms through goLeft,
 * goRight and goDie. Positions are pixels on an 8-pixel grid, one map character per 8x8 tile.
 * While background holds the title image, paint shows only that image and the next key starts a
 * new game. loadLevel, paint and keyPressed are synchronized on the canvas, the same lock the
 * timer step holds.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas {
  
  // screen stuff
  boolean needPaint;
  int w, h;                
  int boardWidth, boardHeight;

  Vurlio game;           
  
  GameTimer timer;
  Timer actualTimer;

  // image
  Image background; // background 
  Image Oops;

  Image[] Img; 
  Image[] PlayerAnm;
  Image[] Digit;

  int PlayerAnmFrame;
              
  // level variables
  int level;
  int[] block; 
  int[] blockX, blockY;
  boolean[] visible;
  int blocks;

  int secretPortalX, secretPortalY, secretTargetX, secretTargetY;
  int secretBackX, secretBackY, secretBackTargetX, secretBackTargetY;
  int[] monster;
  int[] monsterDirection;		
  int[] monsterFrame;
  int monsters;

  int scroll;					

  int toLeft, toRight;			
  int jump;						
  int dead;						

  int playerX, playerY;			
  int playerStartX, playerStartY;
  
  boolean lockPlayer;

  int Score, Lifes;

  /**
   * Both points are top-left corners of 8x8 tiles, and the test includes the edges. With x1 = 0,
   * x2 = 7 gives 7 >= 7, a hit, while x2 = 8 gives 7 >= 8, a miss, so tiles that only sit side by
   * side do not collide.
   */
  boolean collide(int x1, int y1, int x2, int y2) {
    if ((x1 + 7 >= x2) && (y1 + 7 >= y2) && 
        (x1 <= x2 + 7) && (y1 <= y2 + 7))
      return true;
    return false;
  }
  
  /**
   * Returns the index of the first overlapping block in array order, or -1. Every block counts,
   * passable or not, on screen or not.
   */
  int checkForCollision(int x, int y) {
    for (int i = 0; i < blocks; i++)
      if (collide(x, y, blockX[i], blockY[i]))
        return i;
    return -1;
  }

  /**
   * Monsters pass their own index here so that they never detect themselves.
   */
  int checkForCollision(int x, int y, int ignoredBlock) {
    for (int i = 0; i < blocks; i++)
      if ((i != ignoredBlock) && (collide(x, y, blockX[i], blockY[i])))
        return i;
    return -1;
  }


  /**
   * Only blocking tiles count, so passable pickups never stop the player. Monster types are
   * blocking, which lets the timer detect monster contact through this method.
   */
  int checkForPlayerCollision(int x, int y) {
    for (int i = 0; i < blocks; i++)
      if (isBlocking(block[i])) {
        if (collide(x, y, blockX[i], blockY[i]))
          return i;
      }
    return -1;
  }

  /**
   * Finds only blocks of exactly type t whose visible flag is set. paint refreshes that flag, so a
   * block that was off screen at the last paint is not found.
   */
  int collideWith(int x, int y, int t) {
    for (int i = 0; i < blocks; i++) {
      if ((block[i] == t) && (visible[i])) {
        if (collide(x, y, blockX[i], blockY[i]))
          return i;
      }
    }
    return -1;
  }

  /**
   * Lists the passable tile types. Every other type blocks, including 0 and the monster types 8
   * and 12.
   */
  boolean isBlocking(int blockType) {
    switch (blockType) {
      case 2:
      case 3:
      case 18:
      case 19:
      case 20:
      case 21:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
        return false;
      default:
        return true;
    }
  }

  /**
   * Maps a map character to a tile index into Img. 0xf001 marks the characters that loadLevel
   * handles itself and makes no block for. 0xf000 covers every other character, including spaces.
   * Only values below 0xf000 become blocks.
   */
  int getBlockType(int c) {
    switch (c) {
      case '.':
        return 17;
      case '@':
        return 1;  
      case '1':
        return 8;
      case '2':
        return 12;
      case 'v':
        return 4;
      case '|':
        return 5;
      case '^':
        return 6;
      case 'X':
        return 7;
      case 'O':
        return 16;
      case 'o':
        return 18;
      case '&':
        return 19;
      case '!':
        return 22;
      case 's':
        return 20;
      case 'C':
        return 3;
      case 'c':
        return 2;
      case 'B':
        return 28;
      case 'b':
        return 27;
      case '#':
        return 0;
      case 'l':
        return 23;
      case 'E':
        return 24;
      case '{':
        return 25;
      case '}':
        return 26;
      case 'q':
        return 29;
      case '-':
      case '<': case '>': case 'p': case '_':
        return 0xf001;
    }
    return 0xf000;
  }

  /**
   * Monster images are Img[type + frame] with frames 0 to 3, so types 8 and 12 draw from
   * Img[8..11] and Img[12..15].
   */
  boolean isMonster(int n) {
    switch (n) {
      case 8:
      case 12:
        return true;
    }
    return false;
  }
  

  public void newGame() {
    // Keeps goLeft, goRight and keyPressed from acting while the level and counters are rebuilt.
    lockPlayer = true;
    level = 1; 
    loadLevel("/map1.txt");
    dead = 0;                     
    jump = 0;                     
    toRight = 0;                  
    toLeft = 0;                   
    scroll = 0;                   
    needPaint = true;      
    Score = 0;                    
    Lifes = 6;

    lockPlayer = false;
  }
  

  public void nextLevel() {
    level++;
    lockPlayer = true;
    
    // Level 2 reads "/map2.txt". The timer task calls this after cancelling itself, so a new
    // GameTimer is scheduled on the same Timer further down.
    loadLevel("/map" + Integer.toString(level) + ".txt");

    dead = 0;                     
    jump = 0;                     
    toRight = 0;                  
    toLeft = 0;                   
    scroll = 0;                   
    // Snaps the position to the tile grid, so 37 becomes 4 and then 32. A 'p' marker already gives
    // multiples of 8, so this changes only a position carried over from the previous level.
    playerX >>= 3;
    playerY >>= 3;
    playerX *= 8;
    playerY *= 8;
    needPaint = true;           

    timer = new GameTimer(this);
    lockPlayer = false;
    actualTimer.scheduleAtFixedRate(timer, 0, 25); 
  }
  
  /**
   * Reads the map twice. The first pass counts blocks and monsters to size the arrays, and the
   * second pass fills them.
   */
  public synchronized void loadLevel(String levelPath) {
    InputStream in = getClass().getResourceAsStream(levelPath);
    int x = 0, y = 0;     
    int c;

    // Acts as a "no portal" sentinel: only a '>' marker lowers it, and the timer checks portals
    // only while it is below 0xffffff.
    secretPortalX = 0xffffff;

    monsters = 0;
    blocks = 0;

    if (in == null) {
      // Generic error
      System.out.println("Cannot find map");
    } else {
      // load map
      try {
        // count the blocks and monsters of the map
        while ((c = in.read()) != -1) {
          if (getBlockType(c) < 0xf000) {
            blocks++;
            if (isMonster(getBlockType(c)))
              monsters++;
          }
        }
        
        // The resource stream cannot be rewound, so it is closed and opened again for the second
        // pass.
        in.close();
        in = getClass().getResourceAsStream(levelPath);
        block = new int[blocks];
        blockX = new int[blocks];
        blockY = new int[blocks];
        visible = new boolean[blocks];
        monster = new int[monsters];
        monsterDirection = new int[monsters];
        monsterFrame = new int[monsters];
        
        // The counters are reset here because they now serve as fill indices.
        monsters = 0;
        blocks = 0;

        while ((c = in.read()) != -1) {
          switch (c) {
            case '\r':
              // ignored, does not advance the column
              continue;

            case '\n':
              //New Line
              x = -8;
              y += 8;
              break;

            case '>':
              secretPortalX = x;
              secretPortalY = y;               
              break;
              
            case '<':
              secretTargetX = x;
              secretTargetY = y;
              break;

            case '-':
              secretBackX = x;
              secretBackY = y;
              break;

            case '_':
              secretBackTargetX = x;
              secretBackTargetY = y;
              break;

            case 'p':
              playerStartX = x;
              playerX = playerStartX;
              playerStartY = y;
              playerY = playerStartY;
              break;
              
            default:
              if (getBlockType(c) < 0xf000) {
                 block[blocks] = getBlockType(c);
                 blockX[blocks] = x;
                 blockY[blocks] = y;
                 if (isMonster(block[blocks])) {
                   monster[monsters] = blocks;
                   // Every monster starts with direction 2, which the timer treats as walking
                   // left, and with frame 0.
                   monsterDirection[monsters] = 2;
                   monsterFrame[monsters] = 0;
                   monsters++;
                 }
                 blocks++;
              }
              break;
          }
          // Every character except '\r' advances one column, including spaces, unknown characters
          // and markers.
          x += 8;                
        }
        in.close();
      } catch (IOException e) {
        block = null;
        blockX = null;
        blockY = null;
      }
    }
  }

  /**
   * Reads every tile from one stream in a fixed order: 10 player frames, then 10 digits, then 30
   * tiles. The loop order must match the layout of tiles.dat. A failed title or oops load leaves
   * that field null. A non-null background means the title screen is showing.
   */
  public GameCanvas(Vurlio game) {
    super();
    this.game = game;   
    
    Img = new Image[30]; 
    PlayerAnm = new Image[10];
    Digit = new Image[10];

    PlayerAnmFrame = 0;
    
    GameTiles tiles = new GameTiles();
    tiles.LoadTiles();

    for (int i = 0; i < 10; i++) {
      PlayerAnm[i] = tiles.Read8x8Tile();
    }

    for (int i = 0; i < 10; i++) {
      Digit[i] = tiles.Read8x8Tile();
    }

    for (int i = 0; i < 30; i++) {
      Img[i] = tiles.Read8x8Tile();
    }

    try {
      background = Image.createImage("/title.png");
      Oops = Image.createImage("/oops.png");
    } catch (IOException e) {
    }


    timer = null;
    // Loads map1 before init has set w and h. Those fields are read only by paint and by the
    // screen layout.
    newGame();  
  }
  
  
  protected synchronized void paint(Graphics g) {

    g.setColor(0xffffff);
    g.fillRect(0, 0, w, h);

    if (background != null) {
      g.drawImage(background, w/2 - background.getWidth()/2, 
        h/2 - background.getHeight()/2, 0);
      return;
    }

    // A block counts as visible when its screen x lies between -16 and w + 32. This flag also
    // limits which blocks the timer tests and which monsters it animates and moves.
    for (int i = 0; i < blocks; i++) {
      if ((blockX[i] - scroll >= -16) &&
          (blockX[i] - scroll <= w + 32)) {
        visible[i] = true;
        if (!isMonster(block[i])) 
          g.drawImage(Img[block[i]], blockX[i] - scroll,
                blockY[i], 0);                
      } else
        visible[i] = false;
    }

    // Monsters are drawn in a second pass, with their animation frame added to their tile index.
    for (int i = 0; i < monsters; i++) {
      if (visible[monster[i]])
        g.drawImage(Img[block[monster[i]] + monsterFrame[i]], 
            blockX[monster[i]] - scroll, blockY[monster[i]], 0);
    }

    g.drawImage(PlayerAnm[PlayerAnmFrame], playerX - scroll, playerY, 0);
    // Each life is drawn with Img[23] in a row of 8-pixel steps at y = 48.
    for (int i = 0; i < Lifes; i++) 
      g.drawImage(Img[23], i << 3, 48, 0);

    // Draws the score right-aligned, starting from the lowest digit. With Score 125 and w = 96,
    // the 5 lands at 88, the 2 at 80 and the 1 at 72. The do-while still draws one digit for 0.
    int s = Score, x = w;
    do {
      x -= 8;
      g.drawImage(Digit[s % 10], x, 48, 0);
      s /= 10;
    } while (s > 0);

    if (dead != 0)
      g.drawImage(Oops, w/2 - 22, h/2 - 5, 0);

  }        
   
  /**
   * Left-facing frames cycle through 5 to 9. Each call moves one pixel, and scroll follows when
   * the player is under 40 pixels from the left edge, stopping at 0. A blocking tile ends the walk
   * by clearing toLeft.
   */
  void goLeft() {
    if (lockPlayer)
      return;

    PlayerAnmFrame++;
    if (PlayerAnmFrame == 10) PlayerAnmFrame = 5;
                    
    if (checkForPlayerCollision(playerX - 1, playerY) == -1) {
      playerX--;
      if ((playerX - scroll < 40) && (scroll > 0)) {
        scroll--;
      }
      needPaint = true;
    } else {
      toLeft = 0;
    }  
  }
  
  
  /**
   * Right-facing frames cycle through 0 to 4. scroll grows once the player is more than 48 pixels
   * from the left edge, with no upper bound.
   */
  void goRight() {
    if (lockPlayer) return;
    
    PlayerAnmFrame++;
    if (PlayerAnmFrame == 5) PlayerAnmFrame = 0;             

    if (checkForPlayerCollision(playerX + 1, playerY) == -1) {
      playerX++;
      if (playerX - scroll > 48)
        scroll++;
      needPaint = true;
    } else {
      toRight = 0;
    }
    
  }

  /**
   * While dead is 1, the timer skips its steps until a key respawns the player. With no lives
   * left, the title image is reloaded instead, and the next key starts a new game. For example,
   * Lifes 1 drops to 0 on one death, and the following death shows the title.
   */
  void goDie() {
    if (Lifes > 0) {
      dead = 1;
      Lifes--;
    } else {
      dead = 0;
        try {
          background = Image.createImage("/title.png");
        } catch (IOException e) {
        }
    }
    repaint();
  }


  /**
   * Each branch below consumes the key: a key on the title screen starts a game, and a key after a
   * death respawns the player without restoring the level.
   */
  protected synchronized void keyPressed(int keyCode) {

    if (background != null) {
      background = null;
      newGame();
      return;
    }

    if (dead == 1) {
      dead = 0;
      playerX = playerStartX;
      playerY = playerStartY;
      PlayerAnmFrame = 0;
      scroll = 0;
      return;
    }

    if (lockPlayer)
      return;

    switch (keyCode) {
      case KEY_POUND:
        // Marks the player dead without taking a life, so the next key respawns the player at the
        // start. The key is then still handled as a game action below.
        dead = 1;
        repaint();
        // falls through to the game action handling
      default:
        int gameAction = getGameAction(keyCode);

        switch (gameAction) {
          case UP:
            // Jumping is allowed only while a blocking tile sits directly under the feet. jump =
            // 10 makes the player rise one pixel per tick for 10 ticks.
            if (checkForPlayerCollision(playerX, playerY + 1) != -1) {
              jump = 10;
            }
            break;

          case LEFT:
            if (toLeft == 0) {
              // Starts an 8-pixel walk, one tile, at one pixel per tick. Pressing again while the
              // walk is under way does not extend it.
              toLeft = 8;
              PlayerAnmFrame = 5;
            }
            toRight = 0;
            break;

          case RIGHT:
            toLeft = 0;
            if (toRight == 0) {
              toRight = 8;
              PlayerAnmFrame = 0;             
            }
            break;
        }
        break;
      // The number keys 2, 4 and 6 match their own cases before getGameAction, and they repeat the
      // UP, LEFT and RIGHT handling.
      case KEY_NUM2:
        if (checkForPlayerCollision(playerX, playerY + 1) != -1) {
          jump = 10;
        }
        break;
      case KEY_NUM4:
        if (toLeft == 0) {
          toLeft = 8;
          PlayerAnmFrame = 5;
        }
        toRight = 0;
        break;
      case KEY_NUM6:
        toLeft = 0;
        if (toRight == 0) {
          toRight = 8;
          PlayerAnmFrame = 0;             
        }
        break;
    }
    
  }
 
  

  /**
   * Runs on every startApp. It reads the screen size used by paint and creates the Timer only the
   * first time.
   */
  public void init() {
    w = getWidth();
    h = getHeight();
    if (timer == null) {
      actualTimer = new Timer();
      timer = new GameTimer(this);
      actualTimer.scheduleAtFixedRate(timer, 0, 25);
    }
    needPaint = true;
  }
  
}
