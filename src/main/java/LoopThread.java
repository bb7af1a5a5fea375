/**
 * Runs step repeatedly on its own thread until halt is called, then calls onStop and onFinish.
 * pause makes the loop wait after the current step until wake; a thread built paused also waits
 * before onStart.
 */
public class LoopThread extends Thread {
  private boolean stopped = false;
  private boolean done = false;
  private boolean paused;

  public LoopThread() {
    this(false);
  }

  public LoopThread(boolean startPaused) {
    this.paused = startPaused;
  }

  public void step() {
  }

  protected void onFinish() {
  }

  /**
   * Wakes a paused loop so that it can see the stop flag and exit.
   */
  public final synchronized void halt() {
    this.stopped = true;
    this.wake();
  }

  public final synchronized void wake() {
    if(!this.paused) {
      return;
    }
    this.paused = false;
    this.notify();
  }

  public final synchronized void pause() {
    // After halt, pausing is refused so that the thread is not left waiting.
    if(this.stopped) {
      return;
    }
    this.paused = true;
  }

  public final boolean isStopped() {
    return this.stopped;
  }

  public void onStart() {
  }

  public void onStop() {
  }

  public final void run() {
    synchronized(this) {
      while(this.paused) {
        try {
          this.wait();
        }
        catch(InterruptedException e) {
        }
      }
    }
    this.onStart();
    while(!this.stopped) {
      this.step();
      synchronized(this) {
        while(this.paused) {
          try {
            this.wait();
          }
          catch(InterruptedException e) {
          }
        }
      }
    }
    this.onStop();
    this.done = true;
    this.onFinish();
  }
}
