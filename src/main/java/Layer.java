/**
 * One animation layer slot: the sprite it shows at its place, with frame and timer.
 */
public class Layer {
  public int type;
  public int frame;
  public int timer;
  /**
   * Once set, getFrame returns the caller's fallback instead of frame.
   */
  public boolean finished = false;
  public int x;
  public int y;
  public int sprite = -1;

  public Layer(int type) {
    this.type = type;
  }

  public void setFrame(int frame) {
    this.frame = frame;
  }

  /**
   * A finished layer gives the fallback.
   */
  public int getFrame(int fallback) {
    return finished ? fallback : frame;
  }

  public int getTimer() {
    return timer;
  }
}
