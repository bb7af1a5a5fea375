/*
 * Builds one script image with Prog, stores it with a translation table and runs it for a single
 * frame before any test. Each test then only reads the memory words, screen texts and config that
 * the script left behind. The text helper follows a memory word to an object's text field, so the
 * tests depend on the word numbers the script writes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One image: the root object runs text natives into texts it keeps in memory[50..], encodes a
 * text, reads the screen size into object S (3) and an app property, then tries the rules.
 */
public class TextSystemTest {
  /**
   * T is the object passed to create, copy and removeTabs. S is the object that the screen-size
   * native fills, and it is read back at fields 12 to 14.
   */
  static final int T = 2, S = 3;

  static int[] mem() {
    return ScriptMemory.memory;
  }

  /**
   * The word holds an object number, objectBase gives where that object's fields start, and field
   * 15 holds the text handle that getTextString turns into a String.
   */
  static String text(int word) {
    return ScriptCode.getTextString(mem()[ScriptMemory.objectBase[mem()[word]] + 15]);
  }

  @BeforeClass
  public static void start() throws Exception {
    // Each nat call gives the value the script uses to call native number n, and each text call
    // gives one that loads a constant text.
    Prog p = new Prog();
    int end = p.nat(48), caption = p.nat(60), message = p.nat(61), hint = p.nat(62);
    int create = p.nat(210), length = p.nat(211), toInt = p.nat(214), intToText = p.nat(215);
    int charToText = p.nat(216), readText = p.nat(217), copy = p.nat(218), append = p.nat(219);
    int appendChar = p.nat(220), compare = p.nat(222), insert = p.nat(223), indexOf = p.nat(224);
    int delete = p.nat(225), substring = p.nat(226), replace = p.nat(227), fromUtf8 = p.nat(228);
    int toUtf8 = p.nat(229), removeTabs = p.nat(233), utf8Array = p.nat(234), translate = p.nat(236);
    int hash = p.nat(237), encode = p.nat(238);
    int screenSize = p.nat(9), config = p.nat(25), appProperty = p.nat(44), fixedDivide = p.nat(516);
    int hello = p.text("Hello"), world = p.text(" world"), big = p.text(", big"), bigWord = p.text("big");
    int small = p.text("small"), tabbed = p.text("\tA||B"), accent = p.text("\u00e9");
    int grusse = p.text("Gr\u00fc\u00dfe"), profiles = p.text("microedition.profiles");
    int missing = p.text("no.such.property"), first = p.text("first"), second = p.text("second");
    int abc = p.text("abc"), notNumber = p.text("12ab"), bar = p.text("|"), twoLines = p.text("a|b");
    int height = p.nat(213), charAt = p.nat(221), width = p.nat(160), slotHeight = p.nat(161);
    int style = p.nat(165), www = p.text("WWW");
    // The script keeps its results in memory words 50 to 89, and the trailing comments trace each
    // text as the natives change it.
    int root = p.func(1, 2,
        120, hello, 73, 50,                                    // a = "Hello"
        70, 50, 120, world, 100, append,                       // "Hello world"
        70, 50, 120, big, 140, 5, 100, insert,                 // "Hello, big world"
        70, 50, 120, bigWord, 120, small, 100, replace,        // "Hello, small world"
        70, 50, 140, 5, 140, 6, 100, delete,                   // "Hello small world"
        70, 50, 140, 6, 140, 11, 100, substring,               // "small"
        70, 50, 140, '!', 100, appendChar,                     // "small!"
        120, 0, 73, 51, 70, 51, 140, 42, 100, intToText,       // b = "42"
        70, 50, 70, 51, 100, append,                           // "small!42"
        70, 51, 100, toInt, 73, 52,
        70, 50, 70, 51, 140, 0, 100, indexOf, 73, 53,
        120, 0, 73, 54, 70, 54, 70, 50, 100, copy,             // c = a
        70, 54, 70, 50, 100, compare, 73, 55,
        140, hello, 70, 54, 100, translate,                    // c = "Hallo"
        70, 50, 70, 54, 100, append,                           // "small!42Hallo"
        140, T, 140, 1, 100, create, 140, T, 120, tabbed, 100, copy,
        140, T, 100, removeTabs,                               // "A|B"
        70, 50, 140, T, 100, append,                           // "small!42HalloA|B"
        140, T, 80, 15, 73, 56, 140, T, 140, 0, 100, create,   // free T's text
        120, accent, 73, 57, 70, 57, 100, toUtf8,              // e reuses its slot
        70, 57, 100, length, 73, 58, 70, 57, 100, fromUtf8,
        70, 50, 70, 57, 100, append,                           // "small!42HalloA|B\u00e9"
        120, 0, 73, 59, 70, 59, 70, 50, 100, utf8Array, 100, readText,
        70, 50, 100, hash, 73, 60,
        70, 50, 80, 15, 100, caption,
        120, grusse, 120, 0, 73, 61, 70, 61, 100, encode,      // d = Base64 of "Gr\u00fc\u00dfe"
        70, 61, 80, 15, 100, hint,
        140, S, 100, screenSize,
        120, profiles, 120, 0, 73, 62, 70, 62, 100, appProperty, 73, 63,
        70, 62, 80, 15, 100, message,
        140, 0, 120, first, 100, config, 140, 1, 120, second, 100, config,
        120, abc, 211, 73, 70, 140, 1, 140, 99, 100, substring,
        120, abc, 211, 73, 71, 140, 2, 140, 1, 100, substring,
        120, notNumber, 100, toInt, 73, 72,
        140, 3, 140, 0, 140, 16, 100, fixedDivide, 73, 73,
        140, 3, 140, 2, 140, 4, 100, fixedDivide, 73, 74,
        120, 0, 211, 73, 75, 211, 120, bar, 100, append, 140, '|', 100, appendChar,
        120, missing, 120, 0, 211, 73, 76, 100, appProperty, 73, 77,
        120, abc, 211, 211, 100, height, 73, 78, 120, twoLines, 100, copy, 100, height, 73, 79,
        120, 0, 211, 73, 80, 140, 65, 100, charToText,
        120, accent, 140, 0, 100, charAt, 73, 81,
        120, abc, 211, 73, 82, 120, 0, 120, bigWord, 100, replace,
        120, www, 80, 15, 73, 83, 140, 2, 70, 83, 2, 100, width, 73, 84,
        140, 2, 140, 0, 100, style, 140, 2, 70, 83, 2, 211, 100, width, 73, 85, 100, slotHeight, 73, 86,
        140, T, 140, 1, 100, create, 140, T, 120, www, 100, copy,
        140, 2, 140, T, 80, 15, 2, 100, width, 73, 89,
        140, T, 140, 0, 100, create, 140, T, 140, 1, 100, create,  // T measured, freed, made again
        140, 2, 140, T, 80, 15, 2, 211, 100, width, 73, 87, 100, slotHeight, 73, 88,
        140, 0, 100, end, 50, -6);
    p.cls(-1, root);
    p.obj(p.type(0));
    p.obj(0);
    p.obj(0);
    Emu.put("c.bin", p.build());
    // The Hello=Hallo entry is what translate applies, so text c becomes "Hallo".
    Emu.put("t.txt", "Hello=Hallo\n".getBytes("UTF-8"));
    // One frame runs the whole script, and the tests read only the state it leaves, so they can
    // run in any order.
    Emu.start();
    Emu.frames(1);
  }

  @Test
  public void textNativesChainToAKnownText() {
    String known = "small!42HalloA|B\u00e9";
    assertEquals(known, text(50));
    assertEquals(known, GameScreen.captionText);
    assertEquals(42, mem()[52]);
    // indexOf finds "42" in "small!42" from index 0, and since s, m, a, l, l, ! take positions 0
    // to 5, the match starts at 6.
    assertEquals(6, mem()[53]);
    // Comparing c with a right after the copy gives 0 for equal texts.
    assertEquals(0, mem()[55]);
    // Word 56 holds T's text handle from before it was freed, and the new text in word 57 reuses
    // that handle.
    assertEquals(mem()[56], mem()[ScriptMemory.objectBase[mem()[57]] + 15]);
    // After toUtf8 the one char é becomes two chars, its UTF-8 bytes C3 and A9, so length gives 2.
    assertEquals(2, mem()[58]);
    // utf8Array followed by readText turns each UTF-8 byte into one char, so é comes back as Ã and
    // ©.
    assertEquals("small!42HalloA|B\u00c3\u00a9", text(59));
    // hash equals String.hashCode of the final text.
    assertEquals(known.hashCode(), mem()[60]);
  }

  @Test
  public void encodesTheUtf8BytesOfATextAsBase64() {
    // Grüße is seven UTF-8 bytes, so its Base64 form has twelve chars, two of them padding.
    assertEquals("R3LDvMOfZQ==", text(61));
    assertEquals("R3LDvMOfZQ==", GameScreen.hintText);
  }

  @Test
  public void scriptReadsScreenSizeAppPropertyAndSetsConfig() {
    int base = ScriptMemory.objectBase[S];
    assertEquals(CGame.canvas.getWidth(), mem()[base + 12]);
    assertEquals(CGame.canvas.getHeight(), mem()[base + 13]);
    assertEquals(1, mem()[base + 14]);
    // appProperty stores 1 when the property exists and writes its value into word 62.
    assertEquals(1, mem()[63]);
    assertEquals("MIDP-2.0", text(62));
    assertEquals("first", CGame.primaryConfig);
    assertEquals("second", CGame.secondaryConfig);
  }

  @Test
  public void substringClampsBadNumbersAndDivisionGiveZeroBarIsDoubledCopyIsMeasuredAgain() {
    // substring(1, 99) on "abc" clamps the end to 3, and substring(2, 1), with the start past the
    // end, gives the empty text.
    assertEquals("bc", text(70));
    assertEquals("", text(71));
    // A text that is not a whole number converts to 0.
    assertEquals(0, mem()[72]);
    assertEquals(0, mem()[73]);
    assertEquals(24, mem()[74]);
    // Starting from empty, appending "|" and then the char '|' each add two bars, which gives
    // four.
    assertEquals("||||", text(75));
    // A missing property gives 0 and leaves its target text empty.
    assertEquals(0, mem()[77]);
    assertEquals("", text(76));
    // The text "a|b" with one bar measures twice the height of "abc".
    assertEquals(2 * mem()[78], mem()[79]);
  }

  @Test
  public void charToTextMakesTheCharCharAtReadsItUnsignedAndAnEmptySearchReplacesNothing() {
    assertEquals("A", text(80));
    // é is 0xE9, and charAt reads it unsigned as 233.
    assertEquals(233, mem()[81]);
    // Replacing an empty search text leaves "abc" unchanged.
    assertEquals("abc", text(82));
  }

  @Test
  public void aTextIsMeasuredAgainInANewFontAndInAFreedSlot() {
    assertEquals(GameScreen.getFont(1, 0).stringWidth("WWW"), mem()[84]);
    // The same "WWW" text must give font 2's width after the style switch, not the width kept from
    // font 1.
    assertEquals(GameScreen.getFont(2, 0).stringWidth("WWW"), mem()[85]);
    assertEquals(GameScreen.getFont(2, 0).getHeight(), mem()[86]);
    // After T is freed and created again its text is empty, so its width is 0 while the slot
    // height still follows font 2.
    assertEquals(0, mem()[87]);
    assertEquals(GameScreen.getFont(2, 0).getHeight(), mem()[88]);
  }
}
