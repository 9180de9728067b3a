package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's UI API DirectGraphics, which no registry serves. The game calls none of its
 * drawing methods; it only hands it to the 3D renderer, so it carries the Graphics it was made
 * from for the M3G stand-in to draw into.
 */
public class DirectGraphics {

  private Graphics graphics;

  DirectGraphics(Graphics g) {
    graphics = g;
  }

  /**
   * Nokia's DirectGraphics is an interface with no such method.
   */
  public Graphics getGraphics() {
    return graphics;
  }
}
