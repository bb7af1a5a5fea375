/**
 * Holds a position, size, frame, speed and angle as plain ints.
 */
class Cursor {
  int x;
  int y;
  int width;
  int height;
  int frame;
  int speed;
  int angle;
  private final Bounds owner;
  Cursor(Bounds bounds) {
    this.owner = bounds;
  }

}
