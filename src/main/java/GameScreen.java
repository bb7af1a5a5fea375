/*
 * Keeps the static state that scripts read and set, and turns their draw calls into pixels. A draw
 * call either runs at once on the current image target, through targetGraphics, or is queued as a
 * 12-int command. Each command records its arguments with the fill colour, alpha, font, style and
 * draw mode current at the time it is made. Each paint draws a cached buffer (background colour,
 * background image and back tiles), then the layer sprites, then every queued command, then the
 * front tiles, the overlay texts, the area, the message box and the progress bar. Queued commands
 * are replayed on every paint until resetDrawing empties the queue. Text measures are kept in
 * ScriptCode's arrays until the text font or style changes.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All that scripts see and draw: the screen, the view and the map, images, the draw queue,
 * layers, sprites, fonts and texts, the overlay texts, messages and the game state.
 */
public class GameScreen {
  public static int screenWidth;
  public static int screenHeight;
  public static int screenScale = 1;
  public static Random random = new Random();

  // game state: 0 ended, 2 running
  public static int gameState = 0;
  public static boolean quitRequested = false;
  public static int pendingLoads = 0;
  public static boolean loadAborted = false;
  public static int loadStage = 0;
  public static int loadProgress = 0;
  public static int elapsedFrames = 0;
  public static boolean optionFlag = false;
  public static int soundLoops = 1;

  // view and map
  public static int viewX, viewY, viewWidth, viewHeight;
  /**
   * Where scrollTo last aimed the view; updateView moves viewX and viewY toward it when scrollMode
   * is above 0.
   */
  private static int targetViewX, targetViewY;
  public static int scrollMode = 0;
  public static int mapColumns, mapRows, tileWidth, tileHeight;
  public static byte[] mapFlags;
  /**
   * Each tile layer is stored in only one of its two arrays, the one that the matching AreBytes
   * flag read by loadMap names.
   */
  public static byte[] backTilesByte, frontTilesByte;
  public static short[] backTilesShort, frontTilesShort;
  public static boolean backTilesAreBytes = true, frontTilesAreBytes = true;
  public static boolean mapDirty = true;
  public static boolean needsRedraw = true;
  /**
   * The buffer caches the background colour, background image and back tiles; the fields after it
   * record what it was drawn with, so paint rebuilds it only when one of them changes.
   */
  private static Image buffer, bufferBackground;
  private static int bufferViewX, bufferViewY, bufferColor;

  public static SpriteSet sprites;
  /**
   * paint draws the slots in index order, so a higher slot draws over a lower one.
   */
  public static Layer[] layers = new Layer[32];
  public static byte activeLayer;

  // images and the draw target (0: the screen, else image drawTarget - 1)
  public static Image[] images;
  public static boolean[] imageUsed;
  public static int drawTarget = 0;
  public static int drawMode = 0;

  /**
   * Entries are Object[] {int[12] command, data}, with data a text string, an image or null; paint
   * draws from a copy taken while it holds the queue's lock.
   */
  private static final Vector queue = new Vector();
  /**
   * Turns true when a clip command 12 with a non-zero size is queued and false when one with zero
   * size is queued.
   */
  private static boolean queuedClip = false;
  // the clip that command 16 sets for the next image drawn at once
  private static final int[] imageClip = new int[5];
  /**
   * Set by addDrawCommand code 12; targetGraphics applies them to the image target when both sizes
   * are positive.
   */
  public static int clipX, clipY, clipWidth, clipHeight;

  /**
   * Stamped into each command when it is made, so later changes do not alter commands already
   * queued.
   */
  public static short fillRed = 255, fillGreen = 255, fillBlue = 255;
  public static int alphaLevel = 255;
  public static boolean showTiles = true, showFill = true, showSprites = true, showOverlay = true;
  public static int backgroundColor = 0;
  public static short bgRed, bgGreen, bgBlue;

  public static int textFont = 1;
  public static int textColor = 0xffffff;
  public static int fontStyle = 0;
  // the text font and style (textFont << 8 | fontStyle) of the texts' kept measures
  private static int measuredFont = -1;
  public static int textX, textY;

  // overlay texts
  public static String captionText = "", messageText = "", hintText = "", promptText = "";
  public static int promptMode = 0;
  public static String leftKeyLabel = "", rightKeyLabel = "", centerKeyLabel = "";
  public static String statusText = "";
  public static Image statusImage;
  public static String backgroundName = "";
  public static Image backgroundImage;
  public static boolean hasBackground = false;
  public static short areaX, areaY, areaWidth, areaHeight;
  public static boolean areaSet = false, areaDrawn = false;
  public static String labelText = "";
  public static int labelX, labelY, labelColor;
  public static String boxText = "";
  public static int boxX, boxY, boxWidth, boxHeight, boxColor;
  public static boolean boxBordered = false;

  // the shown message and its time left in ms (-1: until a key)
  public static String shownMessage;
  public static int messageTime;

  private static Hashtable translations;

  // draw queue

  public static void resetDrawing() {
    // paint replays the queue every frame, so queued commands stay on screen until this runs.
    queue.removeAllElements();
    queuedClip = false;
  }

  public static void addDrawCommand(boolean immediate, int code, int a, int b, int c, int d) {
    // The clip is recorded before the command is made, so both enqueue and targetGraphics see it.
    if (code == 12) {
      clipX = a;
      clipY = b;
      clipWidth = c;
      clipHeight = d;
    }
    addCommand(immediate, new int[] {code, a, b, c, d, 0, 0}, null);
  }

  /**
   * Codes 3 (text e, in the text colour when f is -32768), 4 (text e in colour f) and 5 (fill in
   * colour f aligned by e) in the box (a, b, c, d).
   */
  public static void addExtendedDrawCommand(boolean immediate, int code, int a, int b, int c, int d, int e, int f) {
    String text = null;
    if (code != 5) {
      // A negative slot reads the string of its magnitude.
      int slot = e < 0 ? -e : e;
      text = ScriptCode.getObjectString(slot);
      // -32768 stands for the current text colour; code 4 keeps f as given.
      if (code == 3 && f == -32768) {
        f = textColor;
      }
    }
    addCommand(immediate, new int[] {code, a, b, c, d, e, f}, text);
  }

  private static void addCommand(boolean immediate, int[] args, Object data) {
    // Layout: 0 code, 1 to 6 arguments, 7 RGB fill, 8 alpha, 9 font, 10 style, 11 draw mode;
    // arguments not passed stay 0.
    int[] cmd = new int[12];
    System.arraycopy(args, 0, cmd, 0, args.length);
    // For example fill 255, 128, 0 packs to 0xff8000.
    cmd[7] = fillRed << 16 | fillGreen << 8 | fillBlue;
    cmd[8] = alphaLevel;
    cmd[9] = textFont;
    cmd[10] = fontStyle;
    cmd[11] = drawMode;
    // An immediate draw happens only when targetGraphics has an image target, and passes imageClip
    // so a clip set by command 16 carries over to the next immediate image draw.
    if (immediate) {
      Graphics g = targetGraphics();
      if (g != null) {
        drawCommand(g, cmd, data, imageClip);
      }
    }
    else {
      enqueue(cmd, data);
    }
  }

  /**
   * Queues a command. A clip reset with zero size (native 108) queues nothing itself, so the next
   * command after it brings a full-screen clip into the queue first.
   */
  private static void enqueue(int[] cmd, Object data) {
    // The check reads the clip fields that addDrawCommand has just set. After a non-empty clip was
    // queued, a zero-size clip first queues a zero-size command 12, which drawCommand widens to
    // the full screen, and only then the clip itself.
    if (queuedClip && clipWidth == 0 && clipHeight == 0) {
      queue.addElement(new Object[] {new int[] {12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, null});
    }
    // queuedClip changes only on code 12.
    queuedClip = cmd[0] == 12 ? cmd[3] != 0 || cmd[4] != 0 : queuedClip;
    queue.addElement(new Object[] {cmd, data});
  }

  public static void setDrawMode(int mode) {
    drawMode = mode;
  }

  /**
   * id -1 is the screen; any other id makes that image the target of the draws that follow.
   */
  public static void setRenderTarget(int id) {
    // For example id 0 gives drawTarget 1, and id -1 gives 0.
    drawTarget = id < 0 ? 0 : id + 1;
    if (id >= 0) {
      // The target's size is copied into GameController's alternate-screen size fields.
      GameController.altScreenWidth = images[id].getWidth();
      GameController.altScreenHeight = images[id].getHeight();
    }
  }

  static Graphics targetGraphics() {
    // null for the screen target or a missing image, so the immediate paths draw nothing in those
    // cases.
    if (drawTarget <= 0 || images == null || drawTarget > images.length || images[drawTarget - 1] == null) {
      return null;
    }
    // Image.getGraphics returns a fresh Graphics with the full image as its clip, so the stored
    // clip is applied again on each call.
    Graphics g = images[drawTarget - 1].getGraphics();
    if (clipWidth > 0 && clipHeight > 0) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    return g;
  }

  /**
   * Draws one command. pending holds the clip that command 16 sets for the next image.
   */
  private static void drawCommand(Graphics g, int[] c, Object data, int[] pending) {
    int x = c[1], y = c[2], w = c[3], h = c[4];
    // The fill colour is the default; text and code 5 switch to c[6].
    g.setColor(c[7]);
    switch (c[0]) {
      case 6:
        fill(g, x, y, w, h, c[7], c[8], false);
        break;
      case 7:
        g.drawLine(x, y, w, h);
        break;
      case 12:
        // A zero size means the full screen; the GameController edges copy the clip so sprite
        // draws use it too.
        if (w == 0 && h == 0) {
          w = screenWidth;
          h = screenHeight;
        }
        g.setClip(x, y, w, h);
        GameController.clipLeft = x;
        GameController.clipTop = y;
        GameController.clipRight = x + w;
        GameController.clipBottom = y + h;
        break;
      case 13:
        g.drawRect(x, y, w, h);
        break;
      case 14:
        // Code 14 takes two corners: (10, 20, 50, 60) fills 40 x 40 at (10, 20).
        fill(g, x, y, w - x, h - y, c[7], c[8], false);
        break;
      case 15:
        g.drawRoundRect(x, y, w, h, 8, 8);
        break;
      case 16:
        if (pending != null) {
          // pending[0] marks a stored clip and pending[1..4] hold its rectangle, used once by the
          // next image drawn with draw mode 1.
          pending[0] = 1;
          System.arraycopy(c, 1, pending, 1, 4);
        }
        break;
      case 25:
        g.drawArc(x, y, w, h, 0, 360);
        break;
      case 26:
        fill(g, x, y, w, h, c[7], c[8], true);
        break;
      case 3:
      case 4:
        g.setColor(c[6]);
        g.setFont(getFont(c[9], c[10]));
        drawText(g, (String) data, x, y, w, h);
        break;
      case 5:
        // The low nibble of c[5] aligns x and the next nibble aligns y: 0x21 with w 40 and h 20
        // moves x left by 20 and y up by 20.
        x -= align(w, c[5] & 15);
        y -= align(h, c[5] >> 4 & 15);
        fill(g, x, y, w, h, c[6], c[8], false);
        break;
      case 100:
        if (sprites != null) {
          // Code 100 keeps the sprite index in c[3].
          sprites.drawSpriteClipped(g, c[3], x, y, false);
        }
        break;
      case 101:
      case 102:
        Image image = (Image) data;
        if (image == null) {
          break;
        }
        if (c[11] == 1 && pending != null && pending[0] == 1) {
          // clipRect intersects the stored rectangle with the current clip, and the flag is
          // cleared so the clip applies once.
          g.clipRect(pending[1], pending[2], pending[3], pending[4]);
          pending[0] = 0;
        }
        if (c[0] == 101) {
          g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
          // Code 102 is queued whole by drawImageRegion, so c[8] holds the transform and not an
          // alpha.
          g.drawRegion(image, c[3], c[4], c[5], c[6], GameController.spriteTransform(c[8]), x, y, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case 103:
        if (sprites != null) {
          // Code 103 is laid out by drawSpriteTransformed: 1 index, 2 and 3 position, 4 to 6 part,
          // 8 and 9 pivot.
          sprites.drawSprite(g, c[1], c[2], c[3], c[4], c[5], c[6], c[8], c[9], false);
        }
        break;
    }
  }

  private static int align(int size, int mode) {
    // Mode 1 gives half the size, mode 2 the whole size, and any other mode 0.
    return mode == 1 ? size >> 1 : mode == 2 ? size : 0;
  }

  /**
   * A filled rectangle or ellipse; below alpha 255 it is blended as an ARGB image (the host's
   * drawRGB stores pixels without blending or clipping).
   */
  private static void fill(Graphics g, int x, int y, int w, int h, int color, int alpha, boolean ellipse) {
    if (w <= 0 || h <= 0) {
      return;
    }
    g.setColor(color);
    if (alpha >= 255) {
      if (ellipse) {
        g.fillArc(x, y, w, h, 0, 360);
      }
      else {
        g.fillRect(x, y, w, h);
      }
      return;
    }
    // A negative alpha counts as 0: alpha 128 with colour 0xff0000 gives 0x80ff0000.
    int argb = (alpha < 0 ? 0 : alpha) << 24 | color & 0xffffff;
    int[] pixels = new int[w * h];
    for (int j = 0; j < h; j++) {
      for (int i = 0; i < w; i++) {
        pixels[j * w + i] = argb;
        if (ellipse) {
          // Doubled pixel-centre offsets keep the ellipse test in integers, and long keeps the
          // products from overflowing; with w = h = 4, pixel (0, 0) has dx = dy = -3, and 288 >
          // 256 clears it.
          long dx = 2 * i + 1 - w;
          long dy = 2 * j + 1 - h;
          if (dx * dx * h * h + dy * dy * w * w > (long) w * w * h * h) {
            pixels[j * w + i] = 0;
          }
        }
      }
    }
    g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
  }

  // sprites and images

  /**
   * A sprite at (x, y): queued for the screen, or drawn at once into the image target.
   */
  public static void drawSprite(boolean immediate, int index, int x, int y) {
    if (!immediate) {
      // The index goes in slot 3, where drawCommand case 100 reads it.
      enqueue(new int[] {100, x, y, index, 0, 0, 0, 0, 0, 0, 0, 0}, null);
    }
    else if (sprites != null) {
      // useAltScreen is set only for this draw, so GameController.drawRegionClipped leaves out the
      // origin; it is then reset for the screen draws.
      SpriteSet.useAltScreen = true;
      sprites.drawSpriteAt(index, x, y, 0);
      SpriteSet.useAltScreen = false;
    }
  }

  public static void drawSpriteTransformed(int target, int index, int x, int y, int partX, int partY, int partW,
          int pivotX, int pivotY) {
    // Target 0 queues the draw for the screen; any other target draws it into the image target at
    // once.
    if (target == 0) {
      enqueue(new int[] {103, index, x, y, partX, partY, partW, 0, pivotX, pivotY, 0, 0}, null);
    }
    else if (sprites != null) {
      SpriteSet.useAltScreen = true;
      sprites.drawSprite(targetGraphics(), index, x, y, partX, partY, partW, pivotX, pivotY, false);
      SpriteSet.useAltScreen = false;
    }
  }

  public static void drawImage(boolean immediate, int id, int x, int y) {
    // The image travels as the command's data and is drawn with its top-left at (x, y).
    addCommand(immediate, new int[] {101, x, y}, images[id]);
  }

  /**
   * The w x h region at (srcX, srcY) of image id at (x, y), with a sprite transform code.
   */
  public static void drawImageRegion(int target, int id, int x, int y, int srcX, int srcY, int w, int h, int transform) {
    if (target != 0) {
      // Anchor 0 makes GameController draw with the top-left anchor.
      GameController.drawImageRegion(images[id], srcX, srcY, w, h, x, y, 0, transform);
    }
    else {
      // Slot 11 carries the draw mode, so a clip from command 16 can apply to this region.
      enqueue(new int[] {102, x, y, srcX, srcY, w, h, 0, transform, 0, 0, drawMode}, images[id]);
    }
  }

  public static Image createImage(byte[] data) {
    try {
      // An undecodable image gives null, which drawCommand then skips.
      return Image.createImage(data, 0, data.length);
    }
    catch (Exception e) {
      return null;
    }
  }

  public static void setOrigin(int x, int y) {
    GameController.originX = x;
    GameController.originY = y;
  }

  // layers

  public static void updateLayer(int slot, int pos, int sprite) {
    Layer layer = layers[slot];
    // pos packs x in its low 16 bits, read as signed by the short cast, and y above them:
    // 0x0003FFFE gives x -2 and y 3.
    layer.x = (short) pos;
    layer.y = pos >> 16;
    layer.sprite = sprite;
  }

  public static void clearLayer() {
    // A negative activeLayer selects no layer.
    if (activeLayer >= 0 && layers[activeLayer] != null) {
      layers[activeLayer].sprite = -1;
    }
  }

  // view and map

  public static void loadMap(InputStream is) throws java.io.IOException {
    mapColumns = GameController.readUInt16(is);
    mapRows = GameController.readUInt16(is);
    // Each tile size takes one byte, and a layer flag of 1 means byte tiles, else 16-bit tiles.
    tileWidth = is.read() & 255;
    tileHeight = is.read() & 255;
    backTilesAreBytes = is.read() == 1;
    frontTilesAreBytes = is.read() == 1;
    int cells = mapColumns * mapRows;
    // mapFlags is set last: drawTiles draws the map once it is set
    byte[] flags = new byte[cells];
    GameController.readFully(is, flags, 0, cells);
    if (backTilesAreBytes) {
      backTilesByte = new byte[cells];
      GameController.readFully(is, backTilesByte, 0, cells);
    }
    else {
      backTilesShort = new short[cells];
      for (int i = 0; i < cells; i++) {
        // Each cell takes one little-endian 16-bit number.
        backTilesShort[i] = (short) GameController.readUInt16(is);
      }
    }
    if (frontTilesAreBytes) {
      frontTilesByte = new byte[cells];
      GameController.readFully(is, frontTilesByte, 0, cells);
    }
    else {
      frontTilesShort = new short[cells];
      for (int i = 0; i < cells; i++) {
        frontTilesShort[i] = (short) GameController.readUInt16(is);
      }
    }
    mapFlags = flags;
    invalidateMap();
  }

  public static void invalidateMap() {
    mapDirty = true;
  }

  public static void centerView(int x, int y) {
    // With a view width of 176, x 100 aims at 100 - 88 - 1 = 11.
    scrollTo(x - (viewWidth >> 1) - 1, y - (viewHeight >> 1) - 1);
  }

  /**
   * Moves the view to (x, y), kept inside the map as native 91 keeps the camera; with scrollMode
   * set, updateView moves it there by at most scrollMode pixels a frame.
   */
  public static void scrollTo(int x, int y) {
    // The highest start is the map's pixel size less the view less 1; clamp caps at it first and
    // raises to 0 after, so a map smaller than the view gives 0.
    targetViewX = clamp(x, mapColumns * tileWidth - viewWidth - 1);
    targetViewY = clamp(y, mapRows * tileHeight - viewHeight - 1);
    if (scrollMode == 0) {
      viewX = targetViewX;
      viewY = targetViewY;
    }
  }

  private static int clamp(int v, int max) {
    if (v > max) v = max;
    if (v < 0) v = 0;
    return v;
  }

  public static void updateView() {
    if (scrollMode > 0) {
      // clamp(d + s, 2s) - s limits a step to between -s and s: with s 4 and d 10 the view moves
      // 4, and with d -2 it moves -2 and reaches the target.
      viewX += clamp(targetViewX - viewX + scrollMode, 2 * scrollMode) - scrollMode;
      viewY += clamp(targetViewY - viewY + scrollMode, 2 * scrollMode) - scrollMode;
    }
  }

  private static void drawTiles(Graphics g, boolean front) {
    if (sprites == null || mapFlags == null || tileWidth == 0 || tileHeight == 0) {
      return;
    }
    // Drawing starts at the tile under the view's top-left and stops at the map's end or at the
    // first tile that starts past the view.
    int firstCol = viewX / tileWidth, firstRow = viewY / tileHeight;
    for (int row = firstRow; row < mapRows && row * tileHeight - viewY < viewHeight; row++) {
      for (int col = firstCol; col < mapColumns && col * tileWidth - viewX < viewWidth; col++) {
        int i = row * mapColumns + col;
        int tile;
        if (front) {
          // The masks read tile numbers as unsigned; tile 0 is left empty.
          tile = frontTilesAreBytes ? frontTilesByte[i] & 255 : frontTilesShort[i] & 0xffff;
        }
        else {
          tile = backTilesAreBytes ? backTilesByte[i] & 255 : backTilesShort[i] & 0xffff;
        }
        if (tile != 0) {
          sprites.drawSpriteClipped(g, tile, col * tileWidth - viewX, row * tileHeight - viewY, false);
        }
      }
    }
    // drawSpriteClipped may change the clip, so the full screen is restored.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  // fonts and texts

  static Font getFont(int font, int style) {
    // Font 0 is small, 2 large and any other medium; font 3 is also bold, and the style bits are
    // added on top.
    int size = font == 0 ? Font.SIZE_SMALL : font == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
    return Font.getFont(Font.FACE_SYSTEM, (font == 3 ? Font.STYLE_BOLD : Font.STYLE_PLAIN) | style, size);
  }

  public static String getFontName(int font) {
    switch (font) {
      case 0: return "small";
      case 1: return "medium";
      case 2: return "large";
      case 3: return "medium bold";
    }
    return "";
  }

  public static void setTextStyle(int font, int color) {
    textFont = font;
    textColor = color;
  }

  /**
   * t < 0: the width of text slot -t in the text font (kept in textWidth); else the width of
   * font t.
   */
  public static int measureWidth(int t) {
    if (t >= 0) {
      // A font's width is taken as the width of 'M'.
      return getFont(t, fontStyle).charWidth('M');
    }
    measure(-t);
    return ScriptCode.textWidth[-t];
  }

  /**
   * t < 0: the height of text slot -t in the text font (kept in textHeight); else the height of
   * font t.
   */
  public static int measureHeight(int t) {
    if (t >= 0) {
      return getFont(t, fontStyle).getHeight();
    }
    measure(-t);
    return ScriptCode.textHeight[-t];
  }

  /** Measures text slot slot unless its measures are kept; a new text font or style drops them all. */
  private static void measure(int slot) {
    // The key packs font and style, so font 1 with style 1 gives 0x101; a width of -1 marks a slot
    // to measure again, so only widths are reset.
    if (measuredFont != (textFont << 8 | fontStyle)) {
      measuredFont = textFont << 8 | fontStyle;
      for (int i = 0; i < ScriptCode.textWidth.length; i++) {
        ScriptCode.textWidth[i] = -1;
      }
    }
    if (ScriptCode.textWidth[slot] >= 0) {
      return;
    }
    Font f = getFont(textFont, fontStyle);
    // Width 0 turns off wrapping, so only explicit breaks split the text.
    Vector lines = splitLines(ScriptCode.getTextString(slot), f, 0);
    int width = 0;
    for (int i = 0; i < lines.size(); i++) {
      width = Math.max(width, f.stringWidth((String) lines.elementAt(i)));
    }
    // The short casts assume the measures fit in 16 bits.
    ScriptCode.textWidth[slot] = (short) width;
    ScriptCode.textHeight[slot] = (short) (lines.size() * f.getHeight());
    ScriptCode.textLineCount[slot] = (short) lines.size();
  }

  /**
   * Wraps text t in font to width from the pen (textX, textY) and leaves the pen after it.
   * Returns the height used.
   */
  public static int measureText(int font, int t, int t2, int width) {
    Font f = getFont(font, fontStyle);
    String text = ScriptCode.getObjectString(t < 0 ? -t : t);
    int startY = textY;
    int x = textX;
    int y = textY;
    int space = f.charWidth(' ');
    Vector lines = splitLines(text, f, 0);
    for (int l = 0; l < lines.size(); l++) {
      if (l > 0) {
        // Each line after the first starts at the left edge, one font height lower.
        x = 0;
        y += f.getHeight();
      }
      String line = (String) lines.elementAt(l);
      int start = 0;
      // The <= runs each space-separated word once, including the only word of an empty line.
      while (start <= line.length()) {
        int end = line.indexOf(' ', start);
        if (end < 0) {
          end = line.length();
        }
        int w = f.substringWidth(line, start, end - start);
        // A word moves down only when the pen is not at the line's start, so a word wider than
        // width stays where it is.
        if (x > 0 && x + w > width) {
          x = 0;
          y += f.getHeight();
        }
        // The space width is added after every word but the line's last.
        x += w + (end < line.length() ? space : 0);
        start = end + 1;
      }
    }
    textX = x;
    textY = y;
    // A single line that never wraps returns one font height.
    return y + f.getHeight() - startY;
  }

  public static int getCharWidth(int t, int ch) {
    // The width comes from the current text font and style, whatever t is.
    return getFont(textFont, fontStyle).charWidth((char) ch);
  }

  /**
   * Lines of a text: a single "|" or a newline breaks, "||" is a "|"; with width > 0 long lines
   * wrap at spaces.
   */
  static Vector splitLines(String text, Font f, int width) {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    // Going one past the end handles a virtual newline, which flushes the last line.
    for (int i = 0; i <= text.length(); i++) {
      char ch = i < text.length() ? text.charAt(i) : '\n';
      // A "||" pair adds one '|' and skips the second one.
      if (ch == '|' && i + 1 < text.length() && text.charAt(i + 1) == '|') {
        line.append('|');
        i++;
      }
      else if (ch == '|' || ch == '\n') {
        String s = line.toString();
        // Wrapping goes on while the line is too wide and still has a space after position 0.
        while (width > 0 && f.stringWidth(s) > width && s.indexOf(' ') > 0) {
          int cut = s.lastIndexOf(' ');
          // The cut moves left to the last space where the start fits, but stops at the leftmost
          // space after position 0 even if that start is still too wide.
          while (cut > 0 && f.substringWidth(s, 0, cut) > width && s.lastIndexOf(' ', cut - 1) > 0) {
            cut = s.lastIndexOf(' ', cut - 1);
          }
          lines.addElement(s.substring(0, cut));
          // The space at the cut is dropped, and the rest starts the next line.
          s = s.substring(cut + 1);
        }
        lines.addElement(s);
        line.setLength(0);
      }
      else {
        line.append(ch);
      }
    }
    return lines;
  }

  private static void drawText(Graphics g, String text, int x, int y, int w, int h) {
    Font f = g.getFont();
    Vector lines = splitLines(text, f, w);
    for (int i = 0; i < lines.size(); i++) {
      // With h above 0 only the lines that fit whole are drawn: a font height of 12 and h 30 draw
      // 2 lines.
      if (h > 0 && (i + 1) * f.getHeight() > h) {
        break;
      }
      g.drawString((String) lines.elementAt(i), x, y + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  public static String normalizeText(String text) {
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      out.append(text.charAt(i));
      // A "||" pair becomes one '|', and a single '|' stays as it is.
      if (text.charAt(i) == '|' && i + 1 < text.length() && text.charAt(i + 1) == '|') {
        i++;
      }
    }
    return out.toString();
  }

  public static String stripTabs(String text) {
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != '\t') {
        out.append(text.charAt(i));
      }
    }
    return out.toString();
  }

  /**
   * The translation of text from /t.txt (lines text=translation), else the text itself.
   */
  public static String translate(String text) {
    if (translations == null) {
      translations = new Hashtable();
      try {
        InputStream in = GameController.openStream("/t.txt");
        if (in != null) {
          byte[] chunk = new byte[512];
          java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
          // Reading stops when read returns 0 or -1.
          for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
            bytes.write(chunk, 0, n);
          }
          in.close();
          // The added newline makes the loop handle the last line too.
          String all = new String(bytes.toByteArray(), "UTF-8") + "\n";
          int start = 0;
          for (int end = all.indexOf('\n'); end >= 0; end = all.indexOf('\n', start)) {
            String line = all.substring(start, end).trim();
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' or with '=' first; a key that appears again replaces
            // the earlier translation.
            if (eq > 0) {
              translations.put(line.substring(0, eq), line.substring(eq + 1));
            }
            start = end + 1;
          }
        }
      }
      catch (Exception e) {
        // The table stays non-null even when empty, so a failed read is not tried again.
        GameController.traceDebug("Unable to read /t.txt " + e);
      }
    }
    String translated = (String) translations.get(text);
    return translated != null ? translated : text;
  }

  public static void setStatusImage(String text, String name) {
    statusText = text;
    // A missing image leaves statusImage null, and paintTexts then starts the status text at x 0.
    statusImage = GameController.loadImage(name, null);
  }

  // messages

  public static void showMessage(int ms, String text) {
    // A negative time keeps the message until it is replaced, since countDownMessage skips it.
    messageTime = ms;
    shownMessage = text;
  }

  /**
   * Counts the shown message's time down by ms and closes it when it runs out.
   */
  public static void countDownMessage(int ms) {
    if (shownMessage != null && messageTime >= 0) {
      messageTime -= ms;
      // An overshoot closes the message too: 100 ms left and a 150 ms step reach -50.
      if (messageTime <= 0) {
        shownMessage = null;
      }
    }
  }

  // paint

  public static void paint(Graphics g) {
    int w = screenWidth, h = screenHeight;
    // The sprite clip edges are cleared, so layer sprites draw with no clip until a queued command
    // 12 sets them.
    GameController.clipLeft = GameController.clipTop = GameController.clipRight = GameController.clipBottom = 0;
    // The hole edges change only while an area is set; otherwise they keep their earlier values.
    if (areaSet) {
      GameController.holeLeft = areaX;
      GameController.holeTop = areaY;
      GameController.holeRight = areaX + areaWidth;
      GameController.holeBottom = areaY + areaHeight;
    }
    // The buffer is rebuilt when it is missing, a redraw or map change is asked for, or the view,
    // colour or background image differs from what it holds.
    if (buffer == null || needsRedraw || mapDirty || bufferViewX != viewX || bufferViewY != viewY
            || bufferColor != backgroundColor || bufferBackground != backgroundImage) {
      if (buffer == null) {
        buffer = Image.createImage(w, h);
      }
      Graphics bg = buffer.getGraphics();
      bg.setColor(backgroundColor);
      bg.fillRect(0, 0, w, h);
      // The background image is reloaded only on needsRedraw, so changing backgroundName alone
      // does not show a new image.
      if (needsRedraw && hasBackground) {
        backgroundImage = GameController.loadImage(backgroundName, null);
      }
      if (hasBackground && backgroundImage != null) {
        bg.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      if (showTiles) {
        drawTiles(bg, false);
      }
      needsRedraw = false;
      mapDirty = false;
      bufferViewX = viewX;
      bufferViewY = viewY;
      bufferColor = backgroundColor;
      bufferBackground = backgroundImage;
    }
    g.setClip(0, 0, w, h);
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    if (showSprites && sprites != null) {
      for (int i = 0; i < layers.length; i++) {
        Layer layer = layers[i];
        // A finished layer is freed in paint and not drawn.
        if (layer != null && layer.finished) {
          layers[i] = null;
        }
        else if (layer != null && layer.sprite >= 0) {
          // The low 12 bits of sprite are the index and bits 12 and 13 the transform: 0x2005 draws
          // sprite 5 with transform 2.
          sprites.drawSpriteClipped(g, layer.sprite & 4095, layer.x, layer.y, false, layer.sprite >> 12 & 3);
        }
      }
      g.setClip(0, 0, w, h);
    }
    Object[] commands;
    synchronized (queue) {
      commands = new Object[queue.size()];
      queue.copyInto(commands);
    }
    // pending starts empty on each paint, so a clip from command 16 never carries over to the next
    // frame.
    int[] pending = new int[5];
    int[] clip = {0, 0, w, h};
    for (int i = 0; i < commands.length; i++) {
      int[] c = (int[]) ((Object[]) commands[i])[0];
      boolean shows;
      // Codes 12 and 16 always run, so clips stay in order even when their category of draws is
      // hidden.
      switch (c[0]) {
        case 12:
        case 16:
          shows = true;
          break;
        case 3:
        case 4:
          shows = showOverlay;
          break;
        case 100:
        case 101:
        case 102:
        case 103:
          shows = showSprites;
          break;
        default:
          shows = showFill;
      }
      if (shows) {
        try {
          drawCommand(g, c, ((Object[]) commands[i])[1], pending);
        }
        catch (Exception e) {
          // a command the host refuses (a region outside its image) is dropped from this paint
        }
        if (c[0] == 12) {
          // After a clip command its result becomes the clip restored after each later command,
          // which undoes clip changes from sprite and image draws.
          clip = new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
      }
    }
    GameController.clipLeft = GameController.clipTop = GameController.clipRight = GameController.clipBottom = 0;
    g.setClip(0, 0, w, h);
    if (showTiles) {
      // The front tiles draw over the sprites and the queued commands.
      drawTiles(g, true);
    }
    if (showOverlay) {
      paintTexts(g, w, h);
    }
    if (areaSet) {
      // The area is filled in the background colour components.
      g.setColor(bgRed, bgGreen, bgBlue);
      g.fillRect(areaX, areaY, areaWidth, areaHeight);
      areaDrawn = true;
    }
    Font f = getFont(1, Font.STYLE_PLAIN);
    g.setFont(f);
    if (shownMessage != null) {
      // The message box wraps to the screen width less 8 and is centred vertically, but never
      // starts above 0.
      Vector lines = splitLines(shownMessage, f, w - 8);
      int mh = lines.size() * f.getHeight() + 4;
      int my = Math.max(0, (h - mh) / 2);
      g.setColor(0xffffff);
      g.fillRect(2, my, w - 4, mh);
      g.setColor(0);
      g.drawRect(2, my, w - 5, mh - 1);
      for (int i = 0; i < lines.size(); i++) {
        g.drawString((String) lines.elementAt(i), 4, my + 2 + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
    }
    if (GameController.showProgress) {
      g.setColor(0x808080);
      g.drawRect(w / 8, h / 2 - 4, w * 3 / 4, 8);
      g.setColor(0xffffff);
      // For a width of 176 the inner bar is 131 pixels, so a progress of 50 fills 65.
      g.fillRect(w / 8 + 1, h / 2 - 3, (w * 3 / 4 - 1) * loadProgress / 100, 7);
      g.drawString(loadStage + "/3", w / 2, h / 2 - 6, Graphics.BOTTOM | Graphics.HCENTER);
      GameController.redrawProgress = false;
    }
  }

  private static void paintTexts(Graphics g, int w, int h) {
    Font f = getFont(textFont, fontStyle);
    int fh = f.getHeight();
    g.setFont(f);
    g.setColor(textColor);
    // The caption is centred on the top edge, and the status text starts after the status image
    // plus 2 pixels.
    g.drawString(captionText, w / 2, 0, Graphics.TOP | Graphics.HCENTER);
    int statusX = 0;
    if (statusImage != null) {
      g.drawImage(statusImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      statusX = statusImage.getWidth() + 2;
    }
    g.drawString(statusText, statusX, 0, Graphics.TOP | Graphics.LEFT);
    g.drawString(hintText, w / 2, h - fh, Graphics.BOTTOM | Graphics.HCENTER);
    g.drawString(leftKeyLabel, 0, h, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(centerKeyLabel, w / 2, h, Graphics.BOTTOM | Graphics.HCENTER);
    g.drawString(rightKeyLabel, w, h, Graphics.BOTTOM | Graphics.RIGHT);
    g.drawString(messageText, w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
    g.drawString(promptText, w / 2, h / 2 + fh, Graphics.BASELINE | Graphics.HCENTER);
    if (labelText.length() > 0) {
      g.setColor(labelColor);
      g.drawString(labelText, labelX, labelY, Graphics.TOP | Graphics.LEFT);
    }
    // The box is drawn only when it has text and a positive size; its text wraps inside a 2-pixel
    // margin.
    if (boxText.length() > 0 && boxWidth > 0 && boxHeight > 0) {
      g.setColor(bgRed, bgGreen, bgBlue);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      g.setColor(boxColor);
      if (boxBordered) {
        g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
      }
      drawText(g, boxText, boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
    }
  }
}
