/**
 * Starts a sound player off the calling thread (SoundManager flag 0x04).
 */
class SoundThread extends Thread {
  private final int index;
  private final SoundManager manager;

  SoundThread(int index, SoundManager manager) {
    this.index = index;
    this.manager = manager;
  }

  public void run() {
    // Runs here, so a slow player start does not hold up the caller.
    manager.startPlayer(index);
  }
}
