/*
 * Tests sprite, layer, map and view code against a running MIDlet. start writes a program image, a
 * sprite set, a two-colour PNG and a 40 by 30 map, then starts the game. Most tests call natives
 * directly through call(), which runs one native on a fresh VM for a chosen object. Results are
 * read back from object fields, globals, GameScreen state and painted pixels. Tests that move the
 * view or create layers put things back before they end, since all tests share one session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpritesMapTest {
  static Prog p = new Prog();
  // natives
  static int drawSprite = p.nat(112), layerCreate = p.nat(151), layerDraw = p.nat(154), setLayer = p.nat(120),
      setCell = p.nat(85), getCell = p.nat(84), center = p.nat(91), rotate = p.nat(600), endFrame = p.nat(48),
      reset = p.nat(149), startObject = p.nat(38), frameData = p.nat(148), newImage = p.nat(200),
      makeImage = p.nat(204), target = p.nat(150);
  /**
   * Object ids returned by Prog.obj, set in start and used by the tests.
   */
  static int layerObj, box, counter;
  static byte[] map;

  /**
   * Sprite set: frame 0 the red left half of o0.png, frame 1 the green right half, frame 2 all of
   * it; sprites 1 and 2 show frames 0 and 1, sprite 3 frame 2, sprite 4 frame 2 mirrored.
   * Version 6 adds two columns of zeros to each table.
   */
  static byte[] spriteSet(int version, int[] imageGroups) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(0);
    o.write(version);
    // Frame count 3 and sprite count 5, the sizes of the tables written below.
    Prog.u16(o, 3);
    Prog.u16(o, 5);
    o.write(imageGroups.length);
    o.write(0);
    for (int g : imageGroups) {
      Prog.u16(o, g);
    }
    o.write(1);
    Prog.u16(o, 2);
    int[][] frames = {{0, 8, 0}, {0, 0, 0}, {8, 8, 16}, {8, 8, 8}, {0, 0, 0}};
    int[][] sprites = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 1, 2, 2}, {0, 0, 0, 0, 0x10}};
    // Each table is written column by column: frames has five columns of three values, one per
    // frame, and sprites four columns of five, one per sprite. Frame 1 starts at x 8, the green
    // half, and frame 2 is 16 wide, the whole image.
    for (int[][] table : new int[][][] {frames, sprites}) {
      for (int[] column : table) {
        for (int v : column) {
          o.write(v);
        }
      }
      // Version 5 writes nothing here; version 6 adds two zero bytes per entry, 6 for the frames
      // and 10 for the sprites.
      o.write(new byte[(version - 5) * 2 * table[0].length], 0, (version - 5) * 2 * table[0].length);
    }
    return o.toByteArray();
  }

  static byte[] png() throws Exception {
    BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 16; x++) {
      for (int y = 0; y < 8; y++) {
        // Columns 0-7 are red and 8-15 green, so frames 0 and 1 each cover one colour.
        image.setRGB(x, y, x < 8 ? 0xff0000 : 0x00ff00);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  @BeforeClass
  public static void start() throws Exception {
    // rule of the root: starts the counter object, then every frame draws sprite 1 at (10, 100)
    int rule = p.func(1, 0, 140, 4, 100, startObject,
        100, reset, 140, 1, 140, 10, 140, 100, 100, drawSprite, 140, 0, 100, endFrame, 50, -16);
    int idle = p.func(1, 0, 140, 0, 100, endFrame, 50, -6);
    // an object whose rule counts frames into global 90 while its box (fields 43-46) is in the view
    int count = p.func(1, 0, 70, 90, 7, 73, 90, 140, 0, 100, endFrame, 50, -11);
    int rootType = p.type(p.cls(-1, rule));
    int idleType = p.type(p.cls(-1, idle));
    p.root = p.obj(rootType);
    // Field 22 is the layer type checked later (7), field 23 packs y 40 in the high half and x 20
    // in the low half, and field 25 picks sprite 2, the green frame.
    layerObj = p.obj(idleType, 18, -1, 19, 1, 22, 7, 23, 40 << 16 | 20, 25, 2);
    box = p.obj(idleType, 1, 1, 2, 1);
    // Fields 43 and 44 hold 500 and 600, putting its box outside the starting view until
    // loadingAndViewRules moves it.
    counter = p.obj(p.type(p.cls(-1, count)), 42, 1, 43, 500, 44, 600, 45, 0, 46, 10);
    Emu.put("c.bin", p.build());
    Emu.put("o.bin", spriteSet(5, new int[] {0}));
    Emu.put("o0.png", png());
    ByteArrayOutputStream m = new ByteArrayOutputStream();
    Prog.u16(m, 40);
    Prog.u16(m, 30);
    // Cells are 16 by 16 pixels, so cell (12, 10) is drawn at 192, 160 before the view offset.
    m.write(new byte[] {16, 16, 1, 1}, 0, 4);
    // Three arrays of one byte per cell, all zero.
    m.write(new byte[40 * 30 * 3], 0, 40 * 30 * 3);
    map = m.toByteArray();
    Emu.put("m.bin", map);
    Emu.start();
    GameController.inputDelayUntil = 0;
  }

  /** Runs native function fn with args on a VM of object obj, as a script call would. */
  static int call(int obj, int fn, int... args) {
    // The VM only holds the pushed arguments for one native call.
    ScriptVm vm = new ScriptVm(obj, 0, 0, 64);
    for (int a : args) {
      vm.stack[vm.sp++] = a;
    }
    vm.callFunction(ScriptCode.functions[fn]);
    // Returns the top word, or 0 when the native leaves the stack empty.
    return vm.sp > 0 ? vm.stack[vm.sp - 1] : 0;
  }

  static int field(int obj, int i) {
    // Field i is word i + 1 of the object, as Prog lays it out.
    return ScriptMemory.memory[ScriptMemory.objectBase[obj] + i + 1];
  }

  @Test
  public void spriteSetLoadsAndAScriptDrawsASprite() throws Exception {
    assertTrue(GameScreen.sprites.loaded);
    Emu.frames(2);
    int[] screen = Emu.screen();
    // Sprite 1 shows frame 0, an 8 by 8 red block, so pixels 10-17 by 100-107 are red and x 18
    // lies past it.
    assertEquals(0xff0000, Emu.pixel(screen, 10, 100));
    assertEquals(0xff0000, Emu.pixel(screen, 17, 107));
    assertEquals(0x000000, Emu.pixel(screen, 18, 100));
  }

  @Test
  public void aSpriteDrawnIntoAnImageIsMovedByItsOffset() throws Exception {
    // sprite 0, the red frame 0, gets the offset (3, 2) and is drawn at (0, 0) into a new image
    call(box, frameData, box, 3, 2, 0);
    // These calls make a 16 by 16 image whose index ends up in field 7, draw sprite 0 into it,
    // then point drawing back with target 0.
    call(box, newImage, box, 1);
    call(box, makeImage, box, 16, 16);
    call(box, target, box);
    call(box, drawSprite, 0, 0, 0);
    call(box, target, 0);
    int[] pixels = new int[16 * 16];
    GameScreen.images[field(box, 7)].getRGB(pixels, 0, 16, 0, 0, 16, 16);
    assertEquals(0xff0000, pixels[2 * 16 + 3] & 0xffffff);
    // A new mutable image starts white, so the pixel just outside the moved sprite stays 0xffffff.
    assertEquals(0xffffff, pixels[1 * 16 + 2] & 0xffffff);
  }

  @Test
  public void layerIsCreatedMovedAndReleased() throws Exception {
    // Argument 1 creates the layer and stores its slot in field 18; argument 0 further down
    // releases it.
    call(layerObj, layerCreate, layerObj, 1);
    int slot = field(layerObj, 18);
    assertEquals(7, GameScreen.layers[slot].type);
    call(layerObj, setLayer, layerObj);
    call(layerObj, layerDraw, layerObj);
    assertEquals(0x00ff00, Emu.pixel(Emu.screen(), 20, 40));
    // objectBase + 24 is field 23, the layer position; 60 << 16 | 30 moves it to x 30, y 60.
    ScriptMemory.memory[ScriptMemory.objectBase[layerObj] + 24] = 60 << 16 | 30;
    call(layerObj, layerDraw, layerObj);
    int[] screen = Emu.screen();
    assertEquals(0x00ff00, Emu.pixel(screen, 30, 60));
    // The old spot is black again, so the layer is drawn only where it now is.
    assertEquals(0x000000, Emu.pixel(screen, 20, 40));
    call(layerObj, layerCreate, layerObj, 0);
    assertEquals(0x000000, Emu.pixel(Emu.screen(), 30, 60));
    assertNull(GameScreen.layers[slot]);
  }

  @Test
  public void mapCellIsReadAndWrittenAndTheViewCentred() throws Exception {
    call(box, setCell, 12, 10, 1);
    assertEquals(1, call(box, getCell, 12, 10));
    call(box, center, 200, 168);
    // The view's left edge is the centre x minus half the screen minus 1; global 33 mirrors viewX.
    assertEquals(200 - GameScreen.screenWidth / 2 - 1, GameScreen.viewX);
    assertEquals(168 - GameScreen.screenHeight / 2 - 1, GameScreen.viewY);
    assertEquals(GameScreen.viewX, ScriptMemory.memory[33]);
    assertEquals(0xff0000, Emu.pixel(Emu.screen(), 12 * 16 - GameScreen.viewX, 10 * 16 - GameScreen.viewY));
    call(box, center, 0, 0);
  }

  @Test
  public void aLayerTurnsItsSpriteByItsTransform() throws Exception {
    int[] fields = ScriptMemory.memory;
    int base = ScriptMemory.objectBase[layerObj];
    call(layerObj, layerCreate, layerObj, 1);
    call(layerObj, setLayer, layerObj);
    fields[base + 24] = 40 << 16 | 20;
    fields[base + 25] = 1;
    for (int sprite = 3; sprite <= 4; sprite++) {
      fields[base + 26] = sprite;
      call(layerObj, layerDraw, layerObj);
      int[] screen = Emu.screen();
      // mirrored by the layer; a mirrored sprite mirrored again
      assertEquals(sprite == 3 ? 0x00ff00 : 0xff0000, Emu.pixel(screen, 20, 40));
      assertEquals(sprite == 3 ? 0xff0000 : 0x00ff00, Emu.pixel(screen, 35, 40));
    }
    fields[base + 25] = 0;
    fields[base + 26] = 2;
    call(layerObj, layerCreate, layerObj, 0);
  }

  @Test
  public void theViewStopsAtTheFarCornerWhereTheCameraDoes() {
    call(box, center, 10000, 10000);
    // The map is 40 * 16 = 640 by 30 * 16 = 480 pixels, so the view stops at 640 minus the screen
    // width minus 1, and likewise for height.
    assertEquals(40 * 16 - GameScreen.screenWidth - 1, GameScreen.viewX);
    assertEquals(30 * 16 - GameScreen.screenHeight - 1, GameScreen.viewY);
    assertEquals(GameScreen.viewX, ScriptMemory.memory[33]);
    assertEquals(GameScreen.viewY, ScriptMemory.memory[34]);
    call(box, center, 0, 0);
  }

  @Test
  public void theMapIsDrawnOnlyOnceAllItsArraysAreRead() throws Exception {
    // the same map with 2-byte tiles, painted once its flags are read, as at the game's start
    byte[] wide = new byte[8 + 40 * 30 * 5];
    // Copies the column and row counts and the two cell sizes; bytes 6 and 7 and all cell data
    // stay zero.
    System.arraycopy(map, 0, wide, 0, 6);
    GameScreen.mapFlags = null;
    GameScreen.loadMap(new ByteArrayInputStream(wide) {
      public synchronized int read() {
        // After the 8 header bytes and one byte per cell (1200), the map is invalidated and
        // painted while its later arrays are still unread.
        if (pos == 8 + 40 * 30) {
          GameScreen.invalidateMap();
          Emu.screen();
        }
        return super.read();
      }
    });
    assertNotNull(GameScreen.frontTilesShort);
    // Reloads the original map for later tests.
    GameScreen.loadMap(new ByteArrayInputStream(map));
  }

  @Test
  public void rotatedBoxBounds() {
    // 10 x 20 at (0, 0) turned 90 degrees about (0, 0), moved by (5, 0)
    call(box, rotate, 0, 0, 10, 20, 900, 5, 0, 0, 0, box);
    assertEquals(-15, field(box, 71));
    assertEquals(0, field(box, 72));
    assertEquals(20, field(box, 73));
    assertEquals(10, field(box, 74));
  }

  @Test
  public void loadingAndViewRules() throws Exception {
    // a version 6 set reads its sprites in frame records of 7 bytes and sprite records of 6
    Emu.put("o.bin", spriteSet(6, new int[] {0}));
    SpriteSet extended = new SpriteSet("/o", true);
    // Sprite 4 shows frame 2, the full 16-pixel image.
    assertEquals(16, extended.getWidth(4));
    Image image = Image.createImage(16, 8);
    extended.drawSpriteClipped(image.getGraphics(), 4, 0, 0, false);
    int[] pixels = new int[16];
    image.getRGB(pixels, 0, 16, 0, 0, 16, 1);
    // Sprite 4 is mirrored, so its left edge is green and its right edge red.
    assertEquals(0x00ff00, pixels[0] & 0xffffff);
    assertEquals(0xff0000, pixels[15] & 0xffffff);
    // a 16-bit group index of 65535 is loaded whatever the group mask
    Emu.put("o.bin", spriteSet(5, new int[] {65535, 3}));
    // With the mask at 1 the group 3 image is skipped while the 65535 group still loads; -1 is put
    // back afterwards.
    GameController.imageGroupMask = 1;
    SpriteSet set = new SpriteSet("/o", false);
    assertNotNull(set.images[0]);
    assertNull(set.images[1]);
    GameController.imageGroupMask = -1;
    // append mode keeps 32 slots and persistent entries
    GameController.appendSprites = true;
    GameController.lineSprites = new LineSprite[32];
    GameController.lineSprites[5] = new LineSprite(set, 9);
    GameController.lineSprites[5].persistent = true;
    new SpriteSet("/o", false);
    assertEquals(32, GameController.lineSprites.length);
    // Slot 5 keeps its persistent entry with index 9, while slot 0 is taken by the new set.
    assertEquals(9, GameController.lineSprites[5].index);
    assertEquals(2, GameController.lineSprites[0].index);
    GameController.appendSprites = false;
    // an RMS record overrides the resource of the same name
    RecordStore store = RecordStore.openRecordStore("o.bin", true);
    store.addRecord(new byte[] {0, 5, 0, 0}, 0, 4);
    store.closeRecordStore();
    // Names are refreshed so the new record is seen, and the 4-byte record is then opened in place
    // of the resource.
    Records.refreshNames();
    assertEquals(4, GameController.openStream("/o.bin").available());
    // the view stays at 0 on a map smaller than the screen
    int columns = GameScreen.mapColumns;
    GameScreen.mapColumns = 2;
    // With only 2 columns the map is narrower than the screen, so centring at 100 leaves viewX at
    // 0.
    GameScreen.centerView(100, 0);
    assertEquals(0, GameScreen.viewX);
    GameScreen.mapColumns = columns;
    // an object whose box lies outside the view does not run its rule
    GameScreen.centerView(0, 0);
    int before = ScriptMemory.memory[90];
    Emu.frames(3);
    assertEquals(before, ScriptMemory.memory[90]);
    // objectBase + 44 and + 45 are fields 43 and 44, the box position; 10 and 50 move the box to
    // where the view now is.
    ScriptMemory.memory[ScriptMemory.objectBase[counter] + 44] = 10;
    ScriptMemory.memory[ScriptMemory.objectBase[counter] + 45] = 50;
    Emu.frames(3);
    assertTrue(ScriptMemory.memory[90] > before);
    // Global 90 was still 0 before the move, so the counter never ran while its box lay outside.
    assertFalse(before > 0);
  }
}
