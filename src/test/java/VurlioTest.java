/*
 * Checks a Vurlio game running headless in MicroEmulator by pressing keys on its canvas and
 * reading the canvas's fields, with pixels read by painting into an offscreen image. After each
 * press, the helpers poll until the game loop's timer has ticked and the player has come to rest.
 * The two map tests build their own GameCanvas and leave the running one alone. The job tests
 * share one canvas, so those that don't call newGame or openDoors carry on from the state the
 * previous test left.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Plays the real MIDlet in MicroEmulator, started once; the job tests run in
// the order of their names, the last one destroys the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VurlioTest {
  /**
   * Set once in start and shared by every test; c is the canvas the running MIDlet shows.
   */
  static Vurlio game;
  static GameCanvas c;

  @BeforeClass
  public static void start() {
    // Loading Vurlio through the system class loader, which also loaded this test, lets the
    // current MIDlet be cast to Vurlio and its fields read directly.
    Headless.main(new String[] {"--appclassloader", "system", "Vurlio"});
    game = (Vurlio) MIDletBridge.getCurrentMIDlet();
    c = game.GCanvas;
  }

  /**
   * Polls every 2 ms and fails after 15 seconds; each nested call gets its own deadline.
   */
  static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * True when the player is dead, when a background screen such as the title is up, or when no
   * move or jump is pending and checkForPlayerCollision finds something one pixel below the
   * player, where -1 means free space.
   */
  static boolean settled() {
    return c.dead != 0 || c.background != null
        || (c.toLeft + c.toRight + c.jump == 0
            && c.checkForPlayerCollision(c.playerX, c.playerY + 1) != -1);
  }

  // one key press, then wait until the player stands still (or is dead)
  // for a whole tick of the game loop
  static void key(int keyCode) {
    c.keyPressed(keyCode);
    // A press may only take effect on the next tick, so settled can be true before anything has
    // moved; requiring it again after the tick recorded here changes keeps key from returning
    // early.
    waitFor(() -> {
      long tick = c.timer.scheduledExecutionTime();
      if (!settled())
        return false;
      waitFor(() -> c.timer.scheduledExecutionTime() != tick);
      return settled();
    });
  }

  /**
   * Goes through getKeyCode so the emulator's mapping for the game action is used.
   */
  static void press(int gameAction, int times) {
    for (int i = 0; i < times; i++)
      key(c.getKeyCode(gameAction));
  }

  static void newGame() {
    c.newGame();
    // The diamond at 96,32 on map1 becomes visible only once a frame has been painted.
    waitFor(() -> c.visible[c.checkForCollision(96, 32)]); // painted once
  }

  /**
   * Paints the whole canvas into a fresh image on every call and masks off alpha so results
   * compare with 0xRRGGBB.
   */
  static int pixel(int x, int y) {
    Image image = Image.createImage(c.w, c.h);
    c.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /**
   * Checks done before each press, so it never takes a step after reaching the goal.
   */
  static void walkRightUntil(BooleanSupplier done) {
    waitFor(() -> {
      if (!done.getAsBoolean())
        key(c.getKeyCode(Canvas.RIGHT));
      return done.getAsBoolean();
    });
  }

  // walks up to the doors, jumps into the switch above them and lands at x 140
  static void openDoors() {
    newGame();
    press(Canvas.RIGHT, 5);
    press(Canvas.UP, 1);
  }

  static int blockAt(int x, int y) {
    return c.block[c.checkForCollision(x, y)];
  }

  @Test
  public void collisionRules() {
    // A separate canvas, so these checks are independent of the job tests' state.
    GameCanvas fresh = new GameCanvas(game); // map1 loaded, never painted
    // Positions 7 apart overlap; 8 apart in x or y only touch and don't collide.
    assertTrue(fresh.collide(0, 0, 7, 7));
    assertFalse(fresh.collide(0, 0, 8, 0));
    assertFalse(fresh.collide(0, 0, 0, -8));
    assertNotEquals(-1, fresh.checkForPlayerCollision(80, 33)); // floor under p
    assertEquals(-1, fresh.checkForPlayerCollision(96, 32));    // diamond
    assertEquals(-1, fresh.checkForPlayerCollision(64, 33));    // the gap
    for (char ch : "#!12.".toCharArray())
      assertTrue("" + ch, fresh.isBlocking(fresh.getBlockType(ch)));
    for (char ch : "o&sE".toCharArray())
      assertFalse("" + ch, fresh.isBlocking(fresh.getBlockType(ch)));
  }

  @Test
  public void crLfMapLoads() {
    GameCanvas fresh = new GameCanvas(game);
    // A map with CRLF line ends: block 1 must land at y 8 on the next row, and block 2 at x 8, so
    // the carriage returns shift nothing.
    fresh.loadLevel("/crlf.txt");
    assertEquals(3, fresh.blocks);
    assertEquals(8, fresh.playerX);
    assertEquals(0, fresh.playerY);
    assertEquals(0, fresh.blockX[1]);
    assertEquals(8, fresh.blockY[1]);
    assertEquals(8, fresh.blockX[2]);
  }

  @Test
  public void job01Start() {
    // The timer exists only once the game loop has started; one later tick guarantees the title
    // has been drawn.
    waitFor(() -> Display.getDisplay(game).getCurrent() == c && c.timer != null);
    long ticked = c.timer.scheduledExecutionTime();
    waitFor(() -> c.timer.scheduledExecutionTime() > ticked);
    assertNotNull(c.background);
    assertEquals(0x2040c0, pixel(c.w / 2, c.h / 2)); // the title
  }

  @Test
  public void job02NewGame() {
    // FIRE is handled at once, so the new game's state is asserted without waiting.
    c.keyPressed(c.getKeyCode(Canvas.FIRE));
    assertNull(c.background);
    assertEquals(1, c.level);
    assertEquals(80, c.playerX);
    assertEquals(32, c.playerY);
    assertEquals(6, c.Lifes);
    assertEquals(0, c.Score);

    // levels loaded on this thread while the timer ticks do not kill it
    long end = System.currentTimeMillis() + 1000;
    while (System.currentTimeMillis() < end) {
      c.loadLevel("/map2.txt");
      c.loadLevel("/map1.txt");
    }
    // A further tick after the reload loop shows the timer thread survived it.
    long tick = c.timer.scheduledExecutionTime();
    waitFor(() -> c.timer.scheduledExecutionTime() != tick);
  }

  @Test
  public void job03Walk() {
    newGame();
    press(Canvas.RIGHT, 1);
    assertEquals(88, c.playerX);
    assertEquals(32, c.playerY);
    // The view scrolls along with the player's first step.
    assertEquals(8, c.scroll);
    key(Canvas.KEY_NUM4);
    assertEquals(80, c.playerX);
    key(Canvas.KEY_NUM6);
    assertEquals(88, c.playerX);
    // Eight more steps would reach 152, but the player stops at 144.
    press(Canvas.RIGHT, 8); // the closed doors stop it
    assertEquals(144, c.playerX);
  }

  @Test
  public void job04Jump() {
    newGame();
    // A raw keyPressed, not key, because key would wait until the player lands and so miss the
    // peak; playerY at most 23 means at least 9 pixels above the floor.
    c.keyPressed(c.getKeyCode(Canvas.UP));
    waitFor(() -> c.jump == 0);
    assertTrue(c.playerY <= 23);
    press(Canvas.UP, 1); // in the air: no new jump
    assertEquals(32, c.playerY);
    assertEquals(100, c.playerX);
    key(Canvas.KEY_NUM2);
    assertEquals(120, c.playerX);
  }

  @Test
  public void job05Dying() {
    newGame();
    press(Canvas.LEFT, 2); // into the gap
    waitFor(() -> c.dead == 1);
    assertTrue(c.playerY > 60);
    assertEquals(5, c.Lifes);
    assertEquals(0xc02020, pixel(c.w / 2, c.h / 2)); // oops
    c.keyPressed(c.getKeyCode(Canvas.FIRE));
    assertEquals(0, c.dead);
    assertEquals(80, c.playerX);
    assertEquals(32, c.playerY);
    press(Canvas.RIGHT, 1);
    assertEquals(88, c.playerX);

    // KEY_POUND kills the player at once; the assertions afterwards show Lifes stays at 5.
    key(Canvas.KEY_POUND);
    assertEquals(1, c.dead);
    c.keyPressed(c.getKeyCode(Canvas.FIRE));
    assertEquals(80, c.playerX);
    assertEquals(5, c.Lifes);
  }

  @Test
  public void job06Diamonds() {
    newGame();
    // The diamond's index is kept so its block type can be read after pickup.
    int diamond = c.checkForCollision(96, 32);
    press(Canvas.RIGHT, 2);
    assertEquals(19, c.block[diamond]);
    assertEquals(1, c.Score);
    press(Canvas.RIGHT, 1);
    assertEquals(2, c.Score);
  }

  @Test
  public void job07Switch() {
    openDoors();
    assertEquals(21, blockAt(128, 24));
    assertEquals(19, blockAt(152, 24));
    assertEquals(19, blockAt(152, 32));
    press(Canvas.RIGHT, 2);
    assertEquals(156, c.playerX);
  }

  @Test
  public void job08SecretPortal() {
    openDoors();
    press(Canvas.RIGHT, 4);
    press(Canvas.UP, 1); // into '>'
    // Entering the portal sets scroll to 24 less than the target x.
    assertEquals(c.secretTargetX - 24, c.scroll);
    assertTrue(c.playerX >= 280 && c.playerX < 300);
    int x = c.playerX;
    press(Canvas.RIGHT, 1);
    assertEquals(x + 8, c.playerX);
    // Walking right lowers playerX only through the '-' portal back.
    walkRightUntil(() -> c.playerX < 280); // into '-'
    assertEquals(c.secretBackTargetX - 24, c.scroll);
    assertTrue(c.playerX >= 200 && c.playerX <= 208);
  }

  @Test
  public void job09Monsters() {
    newGame();
    // Waiting for frame 1 and then frame 0 lines the checks up with the start of a monster's
    // cycle.
    waitFor(() -> c.monsterFrame[1] == 1);
    waitFor(() -> c.monsterFrame[1] == 0);
    // monster[1] indexes the block arrays, which hold the monster's position.
    int one = c.monster[1]; // '1', below '2' in the map
    waitFor(() -> c.monsterDirection[1] == 5); // turned at the wall
    assertEquals(8, c.blockX[one]);
    assertEquals(2, c.monsterFrame[1]);
    waitFor(() -> c.monsterFrame[1] == 3);
    waitFor(() -> c.monsterDirection[1] == 2); // turned at the floor's end
    assertEquals(56, c.blockX[one]);

    press(Canvas.LEFT, 1);
    press(Canvas.UP, 1); // over the gap, onto its floor
    waitFor(() -> c.dead == 1);
    assertEquals(5, c.Lifes);
  }

  @Test
  public void job10Exit() {
    openDoors();
    GameTimer first = c.timer;
    int score = c.Score;
    walkRightUntil(() -> c.level == 2);
    assertEquals(score + 15, c.Score);
    // Each level gets a new GameTimer.
    assertNotSame(first, c.timer);
    assertEquals(16, c.playerX);
    press(Canvas.RIGHT, 1);
    assertEquals(24, c.playerX);
    // These pixels at the right edge check where the score's two digits are drawn.
    assertEquals(0, pixel(c.w - 16, 48)); // score 17: two digits
    assertEquals(0, pixel(c.w - 1, 55));
    assertEquals(0xffffff, pixel(c.w - 17, 48));
    press(Canvas.RIGHT, 8); // into 'E'
    assertEquals(3, c.level);
    assertEquals(score + 30, c.Score);
  }

  @Test
  public void job11GameOver() {
    newGame();
    // Seven falls take Lifes from 6 down to 0; the last fall brings up the game-over background
    // instead of death, so FIRE is pressed only while background is null.
    for (int lifes = 6; lifes >= 0; lifes--) {
      assertEquals(lifes, c.Lifes);
      press(Canvas.LEFT, 2);
      waitFor(() -> c.dead == 1 || c.background != null);
      if (c.background == null)
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
    }
    assertNotNull(c.background);
    c.keyPressed(c.getKeyCode(Canvas.FIRE));
    assertNull(c.background);
    assertEquals(6, c.Lifes);
    assertEquals(80, c.playerX);
  }

  @Test
  public void job12PauseAndExit() throws Exception {
    press(Canvas.RIGHT, 1);
    MIDletBridge.getMIDletAccess(game).pauseApp();
    assertTrue(game.paused);
    int one = c.monster[1], x = c.blockX[one];
    long tick = c.timer.scheduledExecutionTime();
    // Waits 250 ms of scheduled timer time while paused.
    waitFor(() -> c.timer.scheduledExecutionTime() >= tick + 250);
    assertEquals(x, c.blockX[one]); // nothing moves while paused
    MIDletBridge.getMIDletAccess(game).startApp();
    assertFalse(game.paused);
    assertEquals(88, c.playerX); // the game goes on
    assertSame(c, Display.getDisplay(game).getCurrent());
    // After destroyApp, the bridge no longer reports this MIDlet as current.
    MIDletBridge.getMIDletAccess(game).destroyApp(true);
    assertNotSame(game, MIDletBridge.getCurrentMIDlet());
  }
}
