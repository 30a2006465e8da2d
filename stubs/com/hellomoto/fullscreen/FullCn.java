// Stand-in for the phone maker's full-screen canvas, which can't be had: a plain MIDP Canvas
// that hands each key code on to KEYPRESSED and KEYRELEASED.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

   public abstract void KEYPRESSED(int keyCode);

   public abstract void KEYRELEASED(int keyCode);

   protected void keyPressed(int keyCode) {
      KEYPRESSED(keyCode);
   }

   protected void keyReleased(int keyCode) {
      KEYRELEASED(keyCode);
   }
}
