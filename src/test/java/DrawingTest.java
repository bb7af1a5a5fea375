/*
 * Builds a program image whose root object's rule calls a series of native functions, runs it in
 * the Emu emulator for three frames, and checks the resulting screen pixels, images, message box
 * and draw queue. Tests that call natives directly use run, which enters a function on a fresh VM,
 * and they read state through image, rgb, shows and queued. All tests share one emulator, and
 * rules empties the draw queue and redraws, so the order is fixed by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The root's rule draws everything once; the background colour is set a frame later, after a paint. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawingTest {
  static final int BG = 0x303030, CYAN = 0x00ffff, GREEN = 0x00ff00, YELLOW = 0xffff00;
  static Prog p = new Prog();
  /**
   * These values serve both as operands of opcode 100 in the root's body and as indexes into
   * ScriptCode.functions in run.
   */
  static int end = p.nat(48), assertion = p.nat(3), fill = p.nat(72), rect = p.nat(105), clip = p.nat(108),
      offRect = p.nat(121), reset = p.nat(149), target = p.nat(150), measure = p.nat(160), textWidth = p.nat(212);
  static int textObj, imgB, imgC, imgD;

  /** Pushes of the values, then a call of native fn. */
  static void call(List<Integer> code, int fn, int... args) {
    for (int v : args) {
      // Opcode 142 is followed by four bytes of the value, low byte first; -10 gives 246, 255,
      // 255, 255 because the shift keeps the sign.
      code.add(142);
      for (int i = 0; i < 4; i++) {
        code.add(v >> 8 * i & 255);
      }
    }
    code.add(100);
    code.add(fn);
  }

  @BeforeClass
  public static void start() throws Exception {
    int idle = p.type(p.cls(-1));
    int www = p.text("WWW");
    // Field 14 holds the text slot here, as it does in the objects that createTempText makes.
    textObj = p.obj(idle, 14, www);
    int label = p.obj(idle, 14, p.text("Label"));
    int name = p.obj(idle, 14, p.text("/i.png"));
    int imgA = p.obj(idle);
    imgB = p.obj(idle);
    imgC = p.obj(idle);
    imgD = p.obj(idle);
    List<Integer> c = new ArrayList<>();
    call(c, p.nat(60), p.text("Caption"));
    call(c, p.nat(71), label, 10, 150, GREEN);
    call(c, p.nat(73), p.text("Box"), 100, 150, 60, 1, 30, YELLOW);
    call(c, p.nat(102), 0, 0, 255);
    call(c, fill, 255, 0, 0);
    call(c, rect, 10, 40, 30, 20);
    call(c, p.nat(77), 128);
    call(c, fill, 0, 0, 255);
    call(c, rect, -10, 50, 30, 20);
    call(c, p.nat(77), 255);
    call(c, fill, 255, 0, 0);
    call(c, p.nat(165), 1, CYAN);
    call(c, p.nat(114), textObj, 60, 40, 100, 30);
    for (int img : new int[] {imgA, imgB, imgC, imgD}) {
      call(c, p.nat(200), img, 1);
    }
    call(c, p.nat(201), imgA, name);
    c.add(210);
    call(c, p.nat(203), imgA, imgB, 8, 8);
    call(c, p.nat(204), imgC, 20, 20);
    call(c, p.nat(204), imgD, 20, 20);
    call(c, target, imgC);
    call(c, p.nat(109), imgB, 4, 4, 0, 0);
    call(c, target, 0);
    call(c, end, 0);
    call(c, p.nat(76), BG);
    call(c, end, 0);
    c.add(50);
    c.add(-9);
    int[] body = c.stream().mapToInt(Integer::intValue).toArray();
    // The root's type and class are built around this body, and the built image is served as
    // c.bin.
    p.root = p.obj(p.type(p.cls(-1, p.func(1, 0, body))));
    Emu.put("c.bin", p.build());
    // A 2x2 picture with red, green, blue and white pixels makes each quadrant easy to find after
    // scaling.
    BufferedImage png = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
    png.setRGB(0, 0, 0xff0000);
    png.setRGB(1, 0, 0x00ff00);
    png.setRGB(0, 1, 0x0000ff);
    png.setRGB(1, 1, 0xffffff);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(png, "png", out);
    Emu.put("i.png", out.toByteArray());
    Emu.start();
    // Three frames give the root time to draw everything and then set the background colour a
    // frame later.
    Emu.frames(3);
  }

  static int run(int fn, int... args) {
    // The VM uses object 1, caller 0 and a 64-word stack; arguments are pushed in order, and the
    // top of the stack after the call is the result, or 0 when the stack is empty.
    ScriptVm vm = new ScriptVm(1, 0, 0, 64);
    for (int a : args) {
      vm.stack[vm.sp++] = a;
    }
    vm.callFunction(ScriptCode.functions[fn]);
    return vm.sp > 0 ? vm.stack[vm.sp - 1] : 0;
  }

  static Image image(int obj) {
    // Word 8 of an image object holds its index into GameScreen.images.
    return GameScreen.images[ScriptMemory.memory[ScriptMemory.objectBase[obj] + 8]];
  }

  static int rgb(Image image, int x, int y) {
    int[] px = new int[1];
    image.getRGB(px, 0, 1, x, y, 1, 1);
    // The alpha byte is dropped so that comparisons use plain 0xRRGGBB colours.
    return px[0] & 0xffffff;
  }

  /** Whether colour shows anywhere in the box. */
  static boolean shows(int[] screen, int colour, int x, int y, int w, int h) {
    for (int j = y; j < y + h; j++) {
      for (int i = x; i < x + w; i++) {
        if (Emu.pixel(screen, i, j) == colour) {
          return true;
        }
      }
    }
    return false;
  }

  static int queued() throws Exception {
    // queue is private, so reflection reads its size.
    java.lang.reflect.Field f = GameScreen.class.getDeclaredField("queue");
    f.setAccessible(true);
    return ((Vector<?>) f.get(null)).size();
  }

  @Test
  public void imageLoadedScaledAndDrawnIntoAnImage() {
    Image c = image(imgC);
    assertEquals(8, image(imgB).getWidth());
    // imgB, the 2x2 picture scaled to 8x8, is drawn at (4,4), so each source pixel covers a 4x4
    // block: (7,7) is source (0,0) red, (8,4) is source (1,0) green and (4,11) is source (0,1)
    // blue, while (3,3) and (12,12) lie outside it and stay white.
    assertEquals(0xffffff, rgb(c, 3, 3));
    assertEquals(0xff0000, rgb(c, 7, 7));
    assertEquals(0x00ff00, rgb(c, 8, 4));
    assertEquals(0x0000ff, rgb(c, 4, 11));
    assertEquals(0xffffff, rgb(c, 12, 12));
  }

  @Test
  public void messageShownThenClosedByAKeyOrItsTime() throws Exception {
    int w = GameScreen.screenWidth, h = GameScreen.screenHeight;
    run(assertion, textObj);
    assertEquals("Assertion:\nWWW", GameScreen.shownMessage);
    assertEquals(0xffffff, Emu.pixel(Emu.screen(), w - 6, h / 2));
    // Clearing the input delay lets the FIRE press be queued; closing the message consumes that
    // press, so keyMap[4] stays 0.
    GameController.inputDelayUntil = 0;
    CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.FIRE));
    Emu.frames(2);
    assertNull(GameScreen.shownMessage);
    assertEquals(0, Settings.keyMap[4]);
    assertEquals(BG, Emu.pixel(Emu.screen(), w - 6, h / 2));
    GameScreen.showMessage(1500, "Time");
    // Each tick counts the 1500 message down by 1000, so two ticks close it.
    CGame.canvas.tick();
    CGame.canvas.tick();
    assertNull(GameScreen.shownMessage);
  }

  @Test
  public void queuedShapesAndTextReachTheScreen() {
    int[] screen = Emu.screen();
    // The red rectangle at (10,40) of size 30x20 covers up to (39,59), and (40,60) lies just
    // outside it.
    assertEquals(0xff0000, Emu.pixel(screen, 10, 40));
    assertEquals(0xff0000, Emu.pixel(screen, 39, 59));
    assertEquals(BG, Emu.pixel(screen, 40, 60));
    assertTrue(shows(screen, CYAN, 60, 40, 40, 30));
    // half blue over red, and over the background where it starts off screen
    int v = Emu.pixel(screen, 15, 55), u = Emu.pixel(screen, 0, 65);
    assertTrue((v >> 16) > 100 && (v >> 16) < 160 && (v & 255) > 100 && (v & 255) < 160);
    // Half of blue 255 over the 0x30 background is about 0x97, within 0x80 to 0xc0, while red
    // stays below 0x30.
    assertTrue((u >> 16) < 0x30 && (u & 255) > 0x80 && (u & 255) < 0xc0);
  }

  @Test
  public void rules() throws Exception {
    // off screen, 121 queues nothing; on screen it fills by edges
    int n = queued();
    // Starting at x -50, a width of 20 ends at -31, all off screen; a width of 60 reaches x 9, and
    // y 100 plus a height of 20 reaches row 119.
    run(offRect, -50, 100, 20, 20);
    assertEquals(n, queued());
    run(offRect, -50, 100, 60, 20);
    assertEquals(n + 1, queued());
    assertEquals(0xff0000, Emu.pixel(Emu.screen(), 9, 119));
    run(reset);
    assertEquals(0, queued());
    int[] screen = Emu.screen();
    assertEquals(BG, Emu.pixel(screen, 9, 119));
    assertEquals(BG, Emu.pixel(screen, 10, 40));
    // a clip of zero size resets the clip: the fill that follows covers the whole rectangle
    run(target, imgD);
    run(clip, 0, 0, 2, 2);
    run(clip, 5, 5, 0, 0);
    run(rect, 0, 0, 10, 10);
    run(target, 0);
    // Pixel (9,9) lies outside the 2x2 clip, so red there shows that the zero-size clip reset it.
    assertEquals(0xff0000, rgb(image(imgD), 9, 9));
    assertEquals(0, queued());
    // the same on the screen, where the clip before the reset is already queued
    run(clip, 0, 0, 2, 2);
    run(clip, 5, 5, 0, 0);
    run(rect, 0, 0, 10, 10);
    assertEquals(0xff0000, Emu.pixel(Emu.screen(), 9, 9));
    run(reset);
    // a text slot is measured in the text font, a number >= 0 names a font
    Font medium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    int slot = ScriptMemory.memory[ScriptMemory.objectBase[textObj] + 15];
    assertEquals(medium.stringWidth("WWW"), run(measure, 2 - slot));
    assertEquals(medium.stringWidth("WWW"), run(textWidth, textObj));
    assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).charWidth('M'), run(measure, 4));
  }

  @Test
  public void screenTextsAndBackgroundColour() {
    int[] screen = Emu.screen();
    int w = GameScreen.screenWidth;
    assertEquals("Caption", GameScreen.captionText);
    assertTrue(shows(screen, CYAN, w / 2 - 20, 0, 40, 20));
    assertTrue(shows(screen, GREEN, 10, 150, 40, 20));
    assertEquals(YELLOW, Emu.pixel(screen, 100, 150));
    assertEquals(0x0000ff, Emu.pixel(screen, 157, 177));
    assertTrue(shows(screen, YELLOW, 102, 152, 30, 20));
    assertEquals(BG, Emu.pixel(screen, 5, 100));
  }
}
