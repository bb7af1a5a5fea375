/**
 * The word heap of the scripts and the object table that maps an object id to its first word
 * (0: no object). A freed id keeps its block as a negated base, so a later allocation that fits
 * reuses both.
 */
public class ScriptMemory {
  public static int[] memory;
  public static int[] objectBase;
  static int[] blockSize;
  static int top;

  public static void init(int[] words, int[] bases) {
    memory = words;
    objectBase = bases;
    blockSize = new int[bases.length];
    top = words.length;
  }

  /**
   * Returns a new object id whose block holds words zeroed words.
   */
  public static int alloc(int words) {
    int id = -1;
    for (int i = 1; i < objectBase.length; i++) {
      // Takes the first free id, then switches to the first free one whose block holds words. With
      // free ids 2 (size 3) and 5 (size 10), asking for 6 gives id 5.
      if (objectBase[i] <= 0 && (id == -1 || blockSize[i] >= words && blockSize[id] < words)) {
        id = i;
      }
    }
    if (id == -1) {
      id = objectBase.length;
      int[] bases = new int[id + 8];
      int[] sizes = new int[id + 8];
      System.arraycopy(objectBase, 0, bases, 0, id);
      System.arraycopy(blockSize, 0, sizes, 0, id);
      objectBase = bases;
      blockSize = sizes;
    }
    if (blockSize[id] >= words) {
      // A free id keeps its base negated; flipping the sign back reuses the old block.
      objectBase[id] = -objectBase[id];
    }
    else {
      // Word 0 stays unused, so a freed block's base can be kept negated.
      if (top == 0) {
        top = 1;
      }
      if (top + words > memory.length) {
        // Grows by half again plus 16: top 100 and words 20 give 196.
        int[] grown = new int[(top + words) * 3 / 2 + 16];
        System.arraycopy(memory, 0, grown, 0, top);
        memory = grown;
      }
      objectBase[id] = top;
      blockSize[id] = words;
      top += words;
    }
    for (int i = 0; i < words; i++) {
      memory[objectBase[id] + i] = 0;
    }
    return id;
  }

  public static void freeArray(int id) {
    if (id > 0 && id < objectBase.length && objectBase[id] > 0) {
      // Ids with blockSize 0, whose block came with the image, drop to 0 and get a fresh block
      // when reused.
      objectBase[id] = blockSize[id] > 0 ? -objectBase[id] : 0;
    }
  }
}
