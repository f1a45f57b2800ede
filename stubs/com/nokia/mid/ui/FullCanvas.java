/*
 * Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API, which no registry serves. On the
 * phone it is a Canvas that covers the whole screen; here it is a MIDP 2.0 Canvas switched to
 * full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, no soft key constants such as KEY_SOFTKEY1 are defined.
 */
public abstract class FullCanvas extends Canvas {

   protected FullCanvas() {
      setFullScreenMode(true);
   }

}
