package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API FullCanvas, which no registry serves: a MIDP Canvas in full-screen
 * mode, so the game gets the whole screen.
 */
public abstract class FullCanvas extends Canvas {

  /**
   * Nokia's FullCanvas rejects addCommand with IllegalStateException. This stub does not.
   */
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
