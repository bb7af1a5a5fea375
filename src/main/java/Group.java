/**
 * Holds an array of boxes with a separate count field.
 */
class Group {
  Box[] members;
  int count;
  private final Bounds owner;
  Group(Bounds bounds) {
    this.owner = bounds;
  }

}
