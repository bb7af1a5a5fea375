/*
 * Loads a program image from a stream into static tables and then holds the running state for it.
 * Script objects and arrays live in ScriptMemory's word heap, texts live in growable byte-array
 * slots with cached measurements, and each started object gets a ScriptVm kept in vms. load must
 * run before anything else, since every other method indexes the tables it fills, and it also
 * discards all VMs. startObject runs an object's method 0 and keeps its VM, deleteObject removes
 * that VM together with the objects bound to it by bindObject, and sendEvent calls method 1 of the
 * event source on a throwaway VM.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * The loaded program image: code, functions, classes, object types, field offsets and texts, and
 * the running script VMs with their objects, arrays, texts and events.
 */
public class ScriptCode {
  public static int[] fieldOffsets;
  public static FunctionInfo[] functions;
  public static ClassInfo[] classes;
  public static TypeInfo[] objectTypes;
  public static byte[][] texts;
  public static short[] textWidth;
  public static short[] textHeight;
  public static short[] textLineCount;
  public static int stackSize;
  public static int rootObject;
  public static byte[] code;

  public static ScriptVm[] vms = new ScriptVm[0];
  public static int vmCount = 0;

  public static int eventSource = 0;
  public static int currentEvent = 0;
  public static int eventResult = 0;
  public static ScriptVm eventVm;

  public static void load(InputStream is) throws IOException {
    int n = GameController.readUInt16(is);
    fieldOffsets = new int[n];
    for (int i = 0; i < n; i++) {
      fieldOffsets[i] = readInt32(is);
    }
    n = GameController.readUInt16(is);
    functions = new FunctionInfo[n];
    for (int i = 0; i < n; i++) {
      FunctionInfo f = new FunctionInfo();
      f.flags = is.read() & 255;
      f.paramCount = is.read() & 255;
      f.localCount = GameController.readUInt16(is);
      f.address = readInt32(is);
      functions[i] = f;
    }
    n = GameController.readUInt16(is);
    classes = new ClassInfo[n];
    for (int i = 0; i < n; i++) {
      ClassInfo c = new ClassInfo();
      c.parent = (short) GameController.readUInt16(is);
      c.methodTable = new int[GameController.readUInt16(is)];
      for (int k = 0; k < c.methodTable.length; k++) {
        c.methodTable[k] = GameController.readUInt16(is);
      }
      classes[i] = c;
    }
    n = GameController.readUInt16(is);
    objectTypes = new TypeInfo[n];
    for (int i = 0; i < n; i++) {
      objectTypes[i] = new TypeInfo();
      objectTypes[i].classIndex = GameController.readUInt16(is);
    }
    n = GameController.readUInt16(is);
    texts = new byte[n][];
    textWidth = new short[n];
    textHeight = new short[n];
    textLineCount = new short[n];
    for (int i = 0; i < n; i++) {
      // Each text gets one byte more than it reads, so the slot ends in a zero byte that
      // getTextString leaves out.
      texts[i] = new byte[GameController.readUInt16(is) + 1];
      GameController.readFully(is, texts[i], 0, texts[i].length - 1);
      clearTextCache(i);
    }
    stackSize = GameController.readUInt16(is);
    rootObject = GameController.readUInt16(is);
    // The heap words and the object bases go to ScriptMemory together, so an object id from the
    // image indexes the bases read here.
    int[] words = new int[readInt32(is)];
    for (int i = 0; i < words.length; i++) {
      words[i] = readInt32(is);
    }
    int[] bases = new int[GameController.readUInt16(is)];
    for (int i = 0; i < bases.length; i++) {
      bases[i] = readInt32(is);
    }
    ScriptMemory.init(words, bases);
    code = new byte[readInt32(is)];
    GameController.readFully(is, code, 0, code.length);
    // A load drops every VM and the event source of the previous program, while currentEvent and
    // eventResult keep their values.
    vms = new ScriptVm[0];
    vmCount = 0;
    eventSource = 0;
  }

  /**
   * Two unsigned 16-bit halves, low half first: the halves 0x0001 and then 0x0002 give 0x00020001.
   */
  private static int readInt32(InputStream is) throws IOException {
    return GameController.readUInt16(is) | GameController.readUInt16(is) << 16;
  }

  // objects and arrays

  public static int createArray(int length, int elementSize) {
    int id = ScriptMemory.alloc(length + 1);
    // The header word holds the length in its low 24 bits and the element size in its top 8, so
    // length 10 with element size 2 gives 0x0200000A; elements start at the word after it.
    ScriptMemory.memory[ScriptMemory.objectBase[id]] = length & 0xffffff | elementSize << 24;
    return id;
  }

  public static int mallocArray(int length, int elementSize) {
    return createArray(length, elementSize);
  }

  public static int getArrayInt8(int id, int index) {
    // Each element takes a whole word, and the cast sign-extends, so a stored 200 reads back as
    // -56.
    return (byte) ScriptMemory.memory[ScriptMemory.objectBase[id] + 1 + index];
  }

  public static int getArrayInt16(int id, int index) {
    return (short) ScriptMemory.memory[ScriptMemory.objectBase[id] + 1 + index];
  }

  public static int getArrayInt32(int id, int index) {
    return ScriptMemory.memory[ScriptMemory.objectBase[id] + 1 + index];
  }

  public static void setArrayInt8(int id, int index, int value) {
    // The value is narrowed before it is stored, so the word already holds the sign-extended
    // number the getter returns.
    ScriptMemory.memory[ScriptMemory.objectBase[id] + 1 + index] = (byte) value;
  }

  public static void setArrayInt16(int id, int index, int value) {
    ScriptMemory.memory[ScriptMemory.objectBase[id] + 1 + index] = (short) value;
  }

  public static void setArrayInt32(int id, int index, int value) {
    ScriptMemory.memory[ScriptMemory.objectBase[id] + 1 + index] = value;
  }

  public static void copyArray(int src, int srcPos, int dst, int dstPos, int count) {
    // System.arraycopy copies as if through a temporary buffer, so overlapping ranges within the
    // one memory array come out right.
    System.arraycopy(ScriptMemory.memory, ScriptMemory.objectBase[src] + 1 + srcPos,
            ScriptMemory.memory, ScriptMemory.objectBase[dst] + 1 + dstPos, count);
  }

  public static void copyArrayChars(int id, int from, char[] chars, int count) {
    int base = ScriptMemory.objectBase[id];
    // Element size 1 keeps the low byte of each word, and any other size keeps the low 16 bits: a
    // word of -56 in a byte array becomes char 200.
    int mask = (ScriptMemory.memory[base] >>> 24) == 1 ? 0xff : 0xffff;
    for (int i = 0; i < count; i++) {
      chars[i] = (char) (ScriptMemory.memory[base + 1 + from + i] & mask);
    }
  }

  /**
   * 0 when the first count elements match, else the difference of the first pair that does not.
   */
  public static int arrayCompare(int a, int b, int count) {
    int baseA = ScriptMemory.objectBase[a] + 1;
    int baseB = ScriptMemory.objectBase[b] + 1;
    for (int i = 0; i < count; i++) {
      // With count 0 the loop does nothing and the arrays compare equal.
      int d = ScriptMemory.memory[baseA + i] - ScriptMemory.memory[baseB + i];
      if (d != 0) {
        return d;
      }
    }
    return 0;
  }

  /**
   * The number of parent steps from the object's class up to classIndex, or -1 when the object's
   * class neither is nor inherits it.
   */
  public static int classIndexOf(int obj, int classIndex) {
    // Id 0, ids outside the table and freed ids (base 0 or negated) all give -1 before any memory
    // is read.
    if (obj <= 0 || obj >= ScriptMemory.objectBase.length || ScriptMemory.objectBase[obj] <= 0) {
      return -1;
    }
    // An object's first word is its type index.
    int type = ScriptMemory.memory[ScriptMemory.objectBase[obj]];
    if (type < 0 || type >= objectTypes.length) {
      return -1;
    }
    int depth = 0;
    // A parent stored as 0xFFFF became -1 through the short cast in load, which ends the walk; for
    // a type of class 5 whose parent is 3, asking for 3 gives 1.
    for (int c = objectTypes[type].classIndex; c >= 0 && c < classes.length; c = classes[c].parent) {
      if (c == classIndex) {
        return depth;
      }
      depth++;
    }
    return -1;
  }

  // texts

  static void clearTextCache(int slot) {
    // Writing -1 to all three tables resets the slot's cached measurements; every change of a
    // slot's bytes passes through here.
    textWidth[slot] = -1;
    textHeight[slot] = -1;
    textLineCount[slot] = -1;
  }

  /**
   * A free text slot (never slot 0) holding data, with the text tables grown when none is free.
   */
  static int newText(byte[] data) {
    // Slot 0 is never handed out, and getObjectString treats it as no text.
    int slot = 1;
    while (slot < texts.length && texts[slot] != null) {
      slot++;
    }
    if (slot >= texts.length) {
      // Growth adds 8 slots past the first free index: with slots 1 to 4 of 5 full, the tables
      // grow to 13 and slot 5 is used.
      int n = slot + 8;
      byte[][] grownTexts = new byte[n][];
      short[] widths = new short[n];
      short[] heights = new short[n];
      short[] lineCounts = new short[n];
      System.arraycopy(texts, 0, grownTexts, 0, texts.length);
      System.arraycopy(textWidth, 0, widths, 0, texts.length);
      System.arraycopy(textHeight, 0, heights, 0, texts.length);
      System.arraycopy(textLineCount, 0, lineCounts, 0, texts.length);
      texts = grownTexts;
      textWidth = widths;
      textHeight = heights;
      textLineCount = lineCounts;
    }
    texts[slot] = data;
    clearTextCache(slot);
    return slot;
  }

  /**
   * A new text object (object type 0) whose text is a copy of text slot.
   */
  public static int createTempText(int slot) {
    // Copying leaves the source slot unchanged when the temporary text is edited.
    byte[] copy = new byte[texts[slot].length];
    System.arraycopy(texts[slot], 0, copy, 0, copy.length);
    // alloc zeroes the block, so the type word stays 0; the block is just long enough to hold the
    // word at field offset 14.
    int id = ScriptMemory.alloc(fieldOffsets[14] + 1);
    ScriptMemory.memory[ScriptMemory.objectBase[id] + fieldOffsets[14]] = newText(copy);
    return id;
  }

  public static void freeTempText(int obj) {
    // Clearing the slot lets newText hand it out again, and the object's block is then freed for
    // reuse.
    texts[ScriptMemory.memory[ScriptMemory.objectBase[obj] + fieldOffsets[14]]] = null;
    ScriptMemory.freeArray(obj);
  }

  public static String getTextString(int slot) {
    byte[] data = texts[slot];
    char[] chars = new char[data.length - 1];
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (data[i] & 255);
    }
    return new String(chars);
  }

  public static void setTextString(int slot, String s) {
    // Each char keeps only its low 8 bits, and the extra last byte stays 0 as in load.
    byte[] data = new byte[s.length() + 1];
    for (int i = 0; i < s.length(); i++) {
      data[i] = (byte) s.charAt(i);
    }
    texts[slot] = data;
    clearTextCache(slot);
  }

  public static String getObjectString(int slot) {
    if (slot <= 0 || slot >= texts.length || texts[slot] == null) {
      return "";
    }
    return getTextString(slot);
  }

  // running objects

  /**
   * Runs the rule (method 0) of the object's class in a new VM that stays in vms.
   */
  public static void startObject(int id) {
    // The new VM's caller is -1, unlike the -2 of event VMs, and the object id is pushed as the
    // method's first argument.
    ScriptVm vm = new ScriptVm(id, -1, 0, stackSize);
    vm.stack[vm.sp++] = id;
    vm.callFunction(functions[methodOf(id, 0)]);
    // The VM is entered only after callFunction returns; it takes the first empty slot below
    // vmCount, otherwise the next one, with the array grown by 8 when full.
    int slot = 0;
    while (slot < vmCount && vms[slot] != null) {
      slot++;
    }
    if (slot == vms.length) {
      ScriptVm[] grown = new ScriptVm[slot + 8];
      System.arraycopy(vms, 0, grown, 0, slot);
      vms = grown;
    }
    vms[slot] = vm;
    // Reusing a hole leaves vmCount as it is; only a new slot at the end raises it.
    if (slot == vmCount) {
      vmCount++;
    }
  }

  private static int methodOf(int obj, int method) {
    // The type word selects a type, the type selects its class, and the class's method table gives
    // the function index.
    int type = ScriptMemory.memory[ScriptMemory.objectBase[obj]];
    return classes[objectTypes[type].classIndex].methodTable[method];
  }

  /**
   * Ends the object's VM, deletes the objects bound to it and frees its id.
   */
  public static void deleteObject(int id) {
    // The object's own VMs are dropped first, and each recursive call below empties the VM slot
    // that led to it, so the recursion ends even when objects are bound to each other.
    for (int i = 0; i < vmCount; i++) {
      if (vms[i] != null && vms[i].objectId == id) {
        vms[i] = null;
      }
    }
    for (int i = 0; i < vmCount; i++) {
      // Objects bound with bindObject have the deleted id as callerId, so deleting an owner also
      // deletes them and, in turn, whatever is bound to them; id 0 deletes nothing bound.
      if (vms[i] != null && vms[i].callerId == id && id != 0) {
        deleteObject(vms[i].objectId);
      }
    }
    // Once its source is deleted, sendEvent returns false without calling any handler.
    if (eventSource == id) {
      eventSource = 0;
    }
    ScriptMemory.freeArray(id);
  }

  public static void bindObject(int obj, int owner) {
    for (int i = 0; i < vmCount; i++) {
      if (vms[i] != null && vms[i].objectId == obj) {
        // Only VMs already running for obj change; an object started later keeps the caller it was
        // started with.
        vms[i].callerId = owner;
      }
    }
  }

  public static void setEventSource(int obj) {
    eventSource = obj;
  }

  /**
   * Hands a key to the event source's handler (method 1). True when the handler consumed it.
   */
  public static boolean sendEvent(int key) {
    if (eventSource == 0) {
      return false;
    }
    currentEvent = key;
    eventResult = 0;
    // Each event gets its own VM (object 0, caller -2) with the source pushed as the handler's
    // argument, while currentEvent carries the key.
    eventVm = new ScriptVm(0, -2, 0, stackSize);
    eventVm.stack[eventVm.sp++] = eventSource;
    try {
      // When callFunction returns false, execute runs the same VM before the result is read.
      if (!eventVm.callFunction(functions[methodOf(eventSource, 1)])) {
        eventVm.execute();
      }
    }
    catch (Exception e) {
      // an event source that is gone or has no handler
      GameScreen.showMessage(500000, "crash in event obj\nex=" + e + "\nObjId=" + eventSource);
    }
    // The result is whatever eventResult holds after the call; after a crash it is false unless
    // eventResult had already been set.
    return eventResult != 0;
  }

  public static void redrawAll() {
    // Only three GameScreen flags are set here; no drawing happens.
    GameScreen.needsRedraw = true;
    GameScreen.mapDirty = true;
    GameScreen.areaDrawn = false;
  }
}
