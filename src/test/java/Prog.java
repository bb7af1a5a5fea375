/*
 * Builds a program image. nat, func, cls, type, text and obj each append to a list and return the
 * new entry's index, with obj returning a 1-based object id. build then writes all lists in one
 * pass, little-endian. Function bodies are joined into one code block, and each function record
 * stores its body's offset in that block.
 */
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes program images (/c.bin). Field i of an object is its word i + 1; globals are words below
 * 100, objects follow, 82 words each.
 */
class Prog {
  /**
   * Each object takes FIELDS + 1 = 82 words, word 0 holding its type.
   */
  static final int FIELDS = 81;
  final List<int[]> functions = new ArrayList<>();
  final List<byte[]> bodies = new ArrayList<>();
  final List<int[]> classes = new ArrayList<>();
  final List<Integer> types = new ArrayList<>();
  final List<String> texts = new ArrayList<>();
  final List<int[]> objects = new ArrayList<>();
  int root = 1;
  int stackSize = 256;

  Prog() {
    texts.add("");
    types.add(0);
  }

  int text(String s) {
    texts.add(s);
    return texts.size() - 1;
  }

  /** A native function; its number is the address. */
  int nat(int number) {
    // Kind 4 marks a native; its number sits in the slot that holds a code offset for script
    // functions, and the null body keeps bodies aligned with functions.
    functions.add(new int[] {4, 0, 0, number});
    bodies.add(null);
    return functions.size() - 1;
  }

  int func(int params, int locals, int... code) {
    functions.add(new int[] {0, params, locals, 0});
    byte[] body = new byte[code.length];
    for (int i = 0; i < code.length; i++) {
      body[i] = (byte) code[i];
    }
    bodies.add(body);
    return functions.size() - 1;
  }

  /** A class with its parent (-1: none) and methods (0: rule, 1: event handler). */
  int cls(int parent, int... methods) {
    int[] c = new int[methods.length + 1];
    c[0] = parent;
    System.arraycopy(methods, 0, c, 1, methods.length);
    classes.add(c);
    return classes.size() - 1;
  }

  int type(int cls) {
    types.add(cls);
    return types.size() - 1;
  }

  /** An object of type with fields (index, value) pairs; returns its id. */
  int obj(int type, int... fieldPairs) {
    int[] words = new int[FIELDS + 1];
    words[0] = type;
    for (int i = 0; i < fieldPairs.length; i += 2) {
      // Field index i lands in word i + 1, so obj(t, 14, 5) stores 5 in words[15].
      words[fieldPairs[i] + 1] = fieldPairs[i + 1];
    }
    objects.add(words);
    return objects.size();
  }

  byte[] build() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    u16(out, FIELDS - 1);
    for (int i = 0; i < FIELDS - 1; i++) {
      s32(out, i + 1);
    }
    ByteArrayOutputStream code = new ByteArrayOutputStream();
    u16(out, functions.size());
    for (int i = 0; i < functions.size(); i++) {
      int[] f = functions.get(i);
      out.write(f[0]);
      out.write(f[1]);
      u16(out, f[2]);
      // A script function stores the code block's current size, which is where its body is
      // appended on the next line.
      s32(out, bodies.get(i) == null ? f[3] : code.size());
      if (bodies.get(i) != null) {
        code.write(bodies.get(i), 0, bodies.get(i).length);
      }
    }
    u16(out, classes.size());
    for (int[] c : classes) {
      u16(out, c[0]);
      u16(out, c.length - 1);
      for (int i = 1; i < c.length; i++) {
        u16(out, c[i]);
      }
    }
    u16(out, types.size());
    for (int t : types) {
      u16(out, t);
    }
    u16(out, texts.size());
    for (String t : texts) {
      u16(out, t.length());
      for (int i = 0; i < t.length(); i++) {
        out.write(t.charAt(i));
      }
    }
    u16(out, stackSize);
    u16(out, root);
    // Total memory words: 100 globals plus 82 per object; with five objects, 100 + 5 * 82 = 510.
    s32(out, 100 + objects.size() * (FIELDS + 1));
    for (int i = 0; i < 100; i++) {
      s32(out, 0);
    }
    for (int[] o : objects) {
      for (int w : o) {
        s32(out, w);
      }
    }
    // One more base than there are objects, for id 0 with base 0; object i + 1 starts at word 100
    // + i * 82.
    u16(out, objects.size() + 1);
    s32(out, 0);
    for (int i = 0; i < objects.size(); i++) {
      s32(out, 100 + i * (FIELDS + 1));
    }
    s32(out, code.size());
    byte[] c = code.toByteArray();
    out.write(c, 0, c.length);
    return out.toByteArray();
  }

  static void u16(ByteArrayOutputStream out, int v) {
    out.write(v & 255);
    out.write(v >> 8 & 255);
  }

  static void s32(ByteArrayOutputStream out, int v) {
    u16(out, v);
    u16(out, v >>> 16);
  }
}
