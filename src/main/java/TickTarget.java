/**
 * Receives the once-a-second call of a TickThread.
 */
public interface TickTarget {
  /**
   * Called from the TickThread, not from the game loop.
   */
  void tick();
}
