/**
 * Calls the target's tick after each one-second sleep; the stop flag is checked only after a tick,
 * so one more tick can follow requestStop.
 */
class TickThread extends Thread {
  private volatile boolean stopRequested;
  private final TickTarget controller;
  TickThread(TickTarget controller) {
    this.controller = controller;
  }

  public void requestStop() {
    this.stopRequested = true;
  }

  public void run() {
    do {
      try {
        Thread.sleep(1000);
        this.controller.tick();
      }
      catch(InterruptedException e) {
      }
    }
    while(!this.stopRequested);
  }
}
