/*
 * Loads a set of MIDI sounds from one stream into realized Players and keeps them prefetched in a
 * ring buffer, queue, whose next free position is queueHead. play starts a sound at once when it
 * is in the ring; otherwise a background thread prefetches it into the next slot, freeing the
 * sound held there, and then starts it. playingIndex names the one sound treated as playing, and
 * stopCurrent stops and rewinds it. load sizes every array, so it has to run before any other
 * call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

   protected static Player[] players;
   private static VolumeControl[] volumes;
   private static int count;
   protected static int[] queue;
   protected static int queueHead;

   public static int playingIndex = -1;
   public MidiPlayer() {
   }

   /**
    * Reads a count and then that many length-prefixed MIDI blobs. Only the first 999 become
    * Players, each realized at volume 100; the rest are read and dropped. The loaded sounds are
    * then prefetched into the ring in order. Any exception ends loading without notice, so entries
    * after the failure stay unset.
    */
   public static final void load(DataInputStream dis) {
      try {
         int n = dis.readInt();
         count = n;
         queue = new int[count];
         clearQueue();
         if (n > 999) {
            players = new Player[999];
            volumes = new VolumeControl[999];
         } else {
            players = new Player[n];
            volumes = new VolumeControl[n];
         }
         for(int i = 0; i < n; i++) {
            byte[] b = new byte[dis.readInt()];
            dis.readFully(b);
            ByteArrayInputStream bains = new ByteArrayInputStream(b);
            if (i < 999) {
               players[i] = Manager.createPlayer(bains, "audio/midi");
               players[i].realize();
               volumes[i] = (VolumeControl) players[i].getControl("VolumeControl");
               volumes[i].setLevel(100);
            }
            bains.close();
         }
         if (count >= n) {
            for(int i = 0; i < n; i++) {
               prefetchSlot(i, queueHead);
            }

         }
      } catch (Exception e) {
      }
   }

   /**
    * Indices of 999 or more are ignored. The current sound is stopped first. A loop count of 0
    * becomes -1, which MMAPI treats as looping forever, and then the ring is searched for the
    * index.
    */
   public static final void play(int index, int loops) {
      if (index >= 999) {
         return;
      }
      stopCurrent();
      if (loops == 0) {
         loops = -1;
      }
      try {
         boolean found = false;
         int n = count;
         while(--n >= 0)
            if (index == queue[n]) {
               found = true;
               break;
            }
         if (found) {
            // The loop count can only be set while the player is not started.
            if (players[index].getState() != Player.STARTED) {
               players[index].setLoopCount(loops);
            }
            players[index].start();
            playingIndex = index;
            return;
         }
         // not prefetched yet: load and start it in the background, with this call's own sound
         // and loop count
         final int sound = index, soundLoops = loops;
         Thread bgthread = new Thread() {
            public final void run() {
               try {

                  prefetchSlot(sound, queueHead);
                  if (players[sound].getState() != Player.STARTED) {
                     players[sound].setLoopCount(soundLoops);
                  }
                  players[sound].start();
                  playingIndex = sound;
               } catch (Exception e) {
               }
            }

         };
         bgthread.start();
      } catch (Exception e) {
      }
   }

   /**
    * Frees the sound held in slot index, stopping it first if it is the one playing, then
    * prefetches player and records it at queueHead, which wraps to 0 at count. The calls here pass
    * queueHead as index, so freeing and recording hit the same slot.
    */
   public static final void prefetchSlot(int player, int index) {
      try {
         // if the slot is taken, free the sound held there

         int old;
         if ((old = queue[index]) >= 0) {
            if (old == playingIndex) {
               stopCurrent();
            }
            players[old].deallocate();
         }
         // now get MIDI we requested
         players[player].prefetch();
         queue[queueHead++] = player;
         if (queueHead >= count) {
            queueHead = 0;
         }

      } catch (Exception e) {
      }

   }

   /**
    * Acts only when the current player is started, and clears playingIndex only after the stop
    * succeeds.
    */
   public static final void stopCurrent() {
      if (playingIndex >= 0 && playingIndex < players.length &&
            players[playingIndex].getState() == Player.STARTED) {
         try {
            players[playingIndex].stop();
            // Rewinding a prefetched player means the next start plays from the beginning.
            if (players[playingIndex].getState() == Player.PREFETCHED) {
               players[playingIndex].setMediaTime(0);
            }
            playingIndex = -1;

         } catch (Exception e) {
         }
      }
   }

   /**
    * -1 marks a free slot, which prefetchSlot fills without deallocating anything.
    */
   public static final void clearQueue() {
      int n = count;
      while(--n >= 0)
         queue[n] = -1;
      queueHead = 0;
   }

}
