/**
 * While GameController.loading stays true, repaints the canvas and waits for it about every 100
 * ms. requestStop ends the loop at its next check; any exception is printed and the loop
 * continues.
 */
class RepaintThread extends Thread {
  private boolean stopRequested = false;

  public RepaintThread() {
  }

  public void requestStop() {
    stopRequested = true;
  }

  public void run() {
    while(GameController.loading) {
      if(stopRequested) {
        return;
      }
      try {
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();
        int timeout = 100;
        long endTime = System.currentTimeMillis() + timeout;
        while(System.currentTimeMillis() <= endTime) {

          Thread.yield();
          Thread.sleep(timeout / 2);
        }
      }
      catch(Exception e) {
        System.err.println("caught ex " + e.getMessage());
      }
    }
  }
}
