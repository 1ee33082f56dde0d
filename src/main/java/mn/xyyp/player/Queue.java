/*
 * Keeps an ordered track array and a cursor into it, with wrap-around at both ends when repeat is
 * set. Moving next or previous shifts the cursor and returns the track there, and lookups by index
 * or id also move the cursor. getTrack returns null whenever the cursor is out of range.
 */
package mn.xyyp.player;

import android.support.annotation.Nullable;

public class Queue {

  private final Track[] queue;
  private boolean repeat = false;

  private int index;

  Queue(Track[] queue, @Nullable Track activeTrack) {
    this.queue = queue;

    if (activeTrack != null) {
      for (int i = 0; i < this.queue.length; i++) {
        // An active track whose id is not found leaves index at its default 0; a track with a null
        // id throws here.
        if (this.queue[i].id.equals(activeTrack.id)) {
          index = i;
          break;
        }
      }
    } else {
      index = 0;
    }
  }

  boolean hasNext() {
    // With 3 tracks at index 2 and repeat off this is false; with repeat on it is always true.
    return this.repeat || this.index < this.queue.length - 1;
  }

  boolean hasPrevious() {
    return this.repeat || this.index > 0;
  }

  int getCount() {
    return this.queue.length;
  }

  int getIndex() {
    return this.index;
  }

  Track getNext() {
    if (hasNext()) {
      if (this.index < this.queue.length - 1) {
        this.index++;
      } else if (this.repeat) {
        this.index = 0;
      }
    }
    return getTrack();
  }

  Track getPrevious() {
    if (hasPrevious()) {
      if (this.index > 0) {
        this.index--;
      } else if (this.repeat) {
        // On an empty queue with repeat on, index becomes -1 and getTrack returns null.
        this.index = this.queue.length - 1;
      }
    }
    return getTrack();
  }

  Track getTrack() {
    Track track = null;
    try {
      track = this.queue[this.index];
    } catch (IndexOutOfBoundsException error) {}
    return track;
  }

  Track getTrack(long index) {
    // The value is stored unchecked: getTrack(5) on 3 tracks sets index 5 and returns null, and a
    // later getPrevious only steps it to 4, which is still null.
    this.index = (int) index;
    return getTrack();
  }

  Track getTrack(String id) {
    for (int i = 0; i < this.queue.length; i++) {
      // An unknown id leaves the cursor unchanged and returns the current track.
      if (this.queue[i].id.equals(id)) {
        this.index = i;
        break;
      }
    }
    return getTrack();
  }

  boolean getRepeat() {
    return this.repeat;
  }

  void setRepeat(boolean repeat) {
    this.repeat = repeat;
  }

}
