/*
 * Stand-in for com.nokia.mid.sound.Sound of the Nokia UI API, which no registry serves. The phone's
 * sound device is not rebuilt: this plain stand-in plays nothing and only keeps the state that the
 * game reads, 0 while playing and 1 once stopped.
 */
package com.nokia.mid.sound;

public class Sound {

   private int state = 1;

   /**
    * Data and type are ignored; the Nokia class plays the sound they describe.
    */
   public Sound(byte[] data, int type) {
   }

   public void play(int loop) {
      state = 0;
   }

   public void stop() {
      state = 1;
   }

   public int getState() {
      return state;
   }

}
