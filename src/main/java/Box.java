/**
 * Holds a position, a size and a depth as five ints, each overwritten together by copyFrom from
 * another box or by set.
 */
public class Box {
  int x;
  int y;
  int width;
  int height;
  int depth;
  private final Bounds owner;
  Box(Bounds bounds) {
    this.owner = bounds;
  }
  public void copyFrom(Box box) {
    x = box.x;
    y = box.y;
    width = box.width;
    height = box.height;
    depth = box.depth;
  }
  public void set(int x, int y, int width, int height, int depth) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.depth = depth;
  }

}
