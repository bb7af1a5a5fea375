/**
 * Bounding box of a rectangle rotated about a pivot (native 600). The rectangle is kept in box,
 * the pivot, offset and angle in cursor, the rotated corners in corners; the result is minX, minY,
 * maxX and maxY.
 */
public class Bounds {
  int minX;
  int minY;
  int maxX;
  int maxY;
  private final Box box = new Box(this);
  private final Cursor cursor = new Cursor(this);
  private final Group corners = new Group(this);

  public Bounds() {
    corners.members = new Box[4];
    for (int i = 0; i < 4; i++) {
      corners.members[i] = new Box(this);
    }
    corners.count = 4;
  }

  /**
   * Rotates the rectangle (x, y, width, height) by angle tenths of a degree about (pivotX, pivotY),
   * then moves it by (offsetX, offsetY).
   */
  public void computeRotated(int x, int y, int width, int height, int pivotX, int pivotY,
          int offsetX, int offsetY, int angle) {
    box.set(x, y, width, height, 0);
    cursor.x = pivotX;
    cursor.y = pivotY;
    cursor.width = offsetX;
    cursor.height = offsetY;
    cursor.angle = angle;
    // angle is in tenths of a degree, so 900 turns the rectangle by 90 degrees.
    double rad = Math.toRadians(angle / 10.0);
    double cos = Math.cos(rad);
    double sin = Math.sin(rad);
    for (int i = 0; i < corners.count; i++) {
      // Bit 0 of i picks the right edge and bit 1 the bottom edge, giving the four corners
      // relative to the pivot.
      int cx = box.x + ((i & 1) != 0 ? box.width : 0) - cursor.x;
      int cy = box.y + ((i & 2) != 0 ? box.height : 0) - cursor.y;
      corners.members[i].set(cursor.x + cursor.width + round(cx * cos - cy * sin),
              cursor.y + cursor.height + round(cx * sin + cy * cos), 0, 0, 0);
    }
    // Seeding from corner 0 needs no sentinel. Example: (0, 0, 10, 4) turned 900 about (0, 0)
    // gives x -4..0 and y 0..10.
    minX = maxX = corners.members[0].x;
    minY = maxY = corners.members[0].y;
    for (int i = 1; i < corners.count; i++) {
      Box c = corners.members[i];
      if (c.x < minX) minX = c.x;
      if (c.x > maxX) maxX = c.x;
      if (c.y < minY) minY = c.y;
      if (c.y > maxY) maxY = c.y;
    }
  }

  /**
   * Rounds halves up: 2.5 gives 3 and -2.5 gives -2.
   */
  private static int round(double v) {
    return (int) Math.floor(v + 0.5);
  }
}
