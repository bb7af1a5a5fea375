/**
 * A line sprite entry of a sprite set. Persistent entries survive a reload in append mode.
 */
public class LineSprite {
  public SpriteSet set;
  public int index;
  /**
   * False until marked, so a new entry does not outlive an append-mode reload.
   */
  public boolean persistent = false;

  public LineSprite(SpriteSet set, int index) {
    this.set = set;
    this.index = index;
  }
}
