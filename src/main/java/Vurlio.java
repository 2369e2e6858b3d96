/*
 * Serves as the MIDlet entry. startApp shows the canvas and starts a fresh game unless it is
 * resuming from a pause, and the paused flag makes GameTimer skip its steps.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Vurlio extends MIDlet
{
  boolean paused;
  GameCanvas GCanvas;
  Display display;

  
  public Vurlio() {
    display = Display.getDisplay(this);
    paused = false;
    GCanvas = new GameCanvas(this);
  }
  
  
  protected void destroyApp( boolean unconditional ) {
    notifyDestroyed();
  }

  
  protected void pauseApp() {
    paused = true;
    notifyPaused();
  }

  
  protected void startApp() {
    GCanvas.init();
    display.setCurrent(GCanvas);
    if (!paused)
      GCanvas.newGame();
    paused = false;
  }
}
