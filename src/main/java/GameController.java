import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resources and loading progress, sprite-set state (line sprites, clip, hole, origin), drawing of
 * image regions, the values of the text input box and the debug trace.
 */
public class GameController {
  public static boolean loading = false;
  public static boolean showProgress = false;
  public static boolean redrawProgress = false;
  private static RepaintThread repaintThread;

  public static short objsetVersion;
  public static int imageGroupMask = -1;
  public static boolean appendSprites = false;
  public static LineSprite[] lineSprites;

  // clip of the sprite draws, as edges; all 0 means none
  public static int clipLeft, clipTop, clipRight, clipBottom;
  // the area that sprites leave free, as edges; all 0 means none
  public static int holeLeft, holeTop, holeRight, holeBottom;
  public static int originX, originY;
  public static int altScreenWidth, altScreenHeight;

  public static long inputDelayUntil = 0;
  public static boolean textBoxShown = false;
  public static boolean textBoxRequested = false;
  private static Hashtable inputValues = new Hashtable();

  /**
   * An RMS record of that name first, else the resource; null when neither exists.
   */
  public static InputStream openStream(String path) {
    InputStream in = null;
    // Records are consulted only once names is set; a record then shadows a resource of the same
    // path.
    if (Records.names != null) {
      in = Records.openStream(path);
    }
    if (in == null) {
      in = CGame.instance.getResourceStream(path);
    }
    return in;
  }

  /**
   * Reads an unsigned 16-bit little-endian number.
   */
  public static int readUInt16(InputStream is) throws IOException {
    int lo = is.read();
    int hi = is.read();
    // Low byte first: 0x34 then 0x12 gives 0x1234.
    if (hi < 0) {
      throw new EOFException();
    }
    return lo | hi << 8;
  }

  public static void readFully(InputStream is, byte[] buffer, int offset, int length) throws IOException {
    // read may return fewer bytes than asked, so it loops; a stream that ends early throws
    // EOFException.
    while (length > 0) {
      int n = is.read(buffer, offset, length);
      if (n < 0) {
        throw new EOFException();
      }
      offset += n;
      length -= n;
    }
  }

  public static Image loadImage(String name, Image fallback) {
    try {
      InputStream in = openStream(name);
      // A missing stream and a decode failure both give fallback; only the failure is traced.
      if (in != null) {
        Image image = Image.createImage(in);
        in.close();
        return image;
      }
    }
    catch (Exception e) {
      traceDebug("Unable to load image " + name + " " + e);
    }
    return fallback;
  }

  public static void traceDebug(String text) {
    System.err.println(text);
  }

  public static void setProgress(int progress) {
    GameScreen.loadProgress = progress;
    showProgress = true;
    redrawProgress = true;
    // A running thread is reused, so repeated calls start at most one.
    if (repaintThread == null || !repaintThread.isAlive()) {
      repaintThread = new RepaintThread();
      repaintThread.start();
    }
  }

  public static void resetLayers() {
    // Same 32 slots as the initial GameScreen.layers; all earlier layers are dropped.
    GameScreen.layers = new Layer[32];
  }

  /**
   * Draws the w x h region at (srcX, srcY) of image with transform code (1 mirror, 2 flip, 3 both)
   * so that its pivot lands on (destX, destY). Only the part that starts (partX, partY) into the
   * region and is partW wide (0: the rest of it) shows, within the clip edges.
   */
  public static void drawRegionClipped(Graphics g, Image image, int destX, int destY, int srcX, int srcY,
          int w, int h, int partX, int partY, int partW, int pivotX, int pivotY, int transform) {
    if (g == null || image == null) {
      return;
    }
    int x = destX - pivotX;
    int y = destY - pivotY;
    // as in SpriteSet, the origin is added only for the main screen
    if (!SpriteSet.useAltScreen) {
      x += originX;
      y += originY;
    }
    // partW 0 shows the rest of the region: w 40 with partX 10 shows 30.
    int showW = partW > 0 ? partW : w - partX;
    // When setClipRect returns false, nothing is drawn.
    if (!SpriteSet.setClipRect(g, x + partX, y + partY, showW, h - partY)) {
      return;
    }
    g.drawRegion(image, srcX, srcY, w, h, spriteTransform(transform), x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws an image region on the graphics of the current image target.
   */
  public static void drawImageRegion(Image image, int srcX, int srcY, int w, int h, int destX, int destY,
          int anchor, int transform) {
    Graphics g = GameScreen.targetGraphics();
    if (g == null || image == null) {
      return;
    }
    // anchor 0 means top-left.
    g.drawRegion(image, srcX, srcY, w, h, spriteTransform(transform), destX, destY,
            anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  static int spriteTransform(int code) {
    // Only the low two bits count. Code 2 is a vertical flip, expressed as mirror plus a
    // 180-degree turn; mirror and flip together make a plain 180-degree turn.
    switch (code & 3) {
      case 1:
        return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
      case 2:
        return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
      case 3:
        return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
    }
    return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
  }

  /**
   * id < 0 is script text slot -id, else an entry of the value table.
   */
  public static String getInputValue(int id) {
    // An id never set returns null, which toText turns into "".
    if (id < 0) {
      return ScriptCode.getTextString(-id);
    }
    return (String) inputValues.get(new Integer(id));
  }

  public static void setInputValue(int id, String text) {
    if (id < 0) {
      ScriptCode.setTextString(-id, text);
    }
    else {
      inputValues.put(new Integer(id), text);
    }
  }

  public static String toText(String value) {
    return value == null ? "" : value;
  }
}
