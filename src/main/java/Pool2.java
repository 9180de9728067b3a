/*
 * Runs the game as a MIDlet: it builds the canvas at construction, and when the platform starts
 * the app it shows that canvas and starts its thread; quitting stops that thread, halts sound and
 * releases HUD resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pool2 extends MIDlet {

  public PoolCanvas mainCanvas;
  public Display display;

  public Pool2() {
    System.gc();
    mainCanvas = new PoolCanvas(this);
  }
  
  public void startApp() {
    display = Display.getDisplay(this);
    if(mainCanvas != null) {
      display.setCurrent(mainCanvas);
      mainCanvas.startThread();
    }
  }
  
  public void pauseApp() { }
  
  public void quit(){
    // Cleanup runs first so it finishes before notifyDestroyed tells the platform the MIDlet has
    // ended.
    this.destroyApp(true);
    this.notifyDestroyed();
  }
  
  protected void destroyApp(boolean destroy) {
    //stop thread
    if (mainCanvas != null) { mainCanvas.stopThread(); }
    //stop sound
    if (mainCanvas != null && mainCanvas.sound != null) { mainCanvas.sound.stopPlayback(); }
  	//release hud resources
  	if (mainCanvas != null && mainCanvas.hud != null) { mainCanvas.hud.releaseResources(); }
  }

}
