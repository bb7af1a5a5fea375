import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite set read from path + ".bin", with one image per entry read from path + index + ".png".
 */
public class SpriteSet {

    // group of each image
    private int[] imageIndices;
    private byte[] frameData;
    private byte[] transformData;

  public boolean extended = false;
  int vertexCount, spriteCount;
  public Image[] lookup;
  public boolean[] imageFlags;

  private String path;
  private int imageCount;

  public static boolean useAltScreen = false;
  public boolean loaded;

  /**
   * Byte 0 should be 0 and byte 1 the version (5, or 6 for the extended layout). A mismatch is
   * only logged and parsing goes on.
   */
  private boolean load(String path, boolean extendedSet) {
    int[] indices = null;
    int t = 0;
    try {
      this.path = path;
      InputStream is = GameController.openStream(path + ".bin");
      if(is == null) {
        return false;
      }
      int v = (is.read() & 255);
      GameController.objsetVersion = (short)(is.read() & 255);
      extended = GameController.objsetVersion == 6;
      if(v != 0 || GameController.objsetVersion < 5) {
        GameController.traceDebug("Unsupported objset. Maybe too old version?");
      }
      vertexCount = GameController.readInt(is);
      spriteCount = GameController.readInt(is);
      imageCount = is.read() & 255;
      imageIndices = new int[imageCount];
      // This byte is discarded, because the loop overwrites value before it is used.
      int value = is.read();
      for(int i = 0; i < imageCount; i++) {
        value = GameController.readInt(is);
        imageIndices[i] = value;
      }
      value = is.read();
      // The top bit is ignored, and the low 7 bits count the line sprite indices that follow.
      t = value & 0x7f;
      if(t != 0) {
        indices = new int[t];
        for(int i = 0; i < t; i++) {
          indices[i] = GameController.readInt(is);
        }
      }
      int vgSize = 5, vlSize = 4;
      if(extended) {
        vgSize = 7;
        vlSize = 6;
      }
      frameData = new byte[vertexCount * vgSize];
      transformData = new byte[spriteCount * vlSize];
      // The buffer is sized to the larger count so that one array serves both column passes.
      int bufferSize = spriteCount;
      if(vertexCount > bufferSize) {
        bufferSize = vertexCount;
      }
      byte[] buffer = new byte[bufferSize];
      // data is stored column by column, interleave it into rows
      for(int i = 0; i < vgSize; i++) {
        GameController.readFully(is, buffer, 0, vertexCount);
        for(int k = 0; k < vertexCount; k++) {
          frameData[k * vgSize + i] = buffer[k];
        }
      }
      for(int i = 0; i < vlSize; i++) {
        GameController.readFully(is, buffer, 0, spriteCount);
        for(int k = 0; k < spriteCount; k++) {
          transformData[k * vlSize + i] = buffer[k];
        }
      }
      is.close();
      // Line sprites are rebuilt only when this is not an extended set.
      if(!extendedSet) {
        GameController.resetSprites();
        // Append mode keeps persistent entries in a fixed 32-slot array and fills the first free
        // slots. Sprites with no free slot are dropped.
        if(GameController.appendSprites){
          if(GameController.lineSprites == null){
            GameController.lineSprites = new LineSprite[32];
          }
          for(int index = 0; index < 32; index++){
            if(GameController.lineSprites[index] != null && !GameController.lineSprites[index].persistent){
              GameController.lineSprites[index] = null;
            }
          }
          for(int j = 0; j < t; j++){
            for(int index = 0; index < 32; index++){
              if(GameController.lineSprites[index] == null){
                GameController.lineSprites[index] = new LineSprite(this, indices[j]);
                break;
              }
            }
          }
        }
        else{
          // Without append mode, the array is replaced by one sized exactly to t.
          GameController.lineSprites = null;
          GameController.lineSprites = new LineSprite[t];
          for(int i = 0; i < t; i++) {
            GameController.lineSprites[i] = new LineSprite(this, indices[i]);
          }
        }
      }
      return true;
    }
    catch(Exception e) {
      // Any read failure is logged and load returns false. Fields filled before the failure stay
      // set.
      GameController.traceDebug("Unable to load objset: " + path + ".bin " + e.toString());
    }
    return false;
  }

  public SpriteSet(String str, boolean extendedSet) {
    // Records.loading is cleared only when loading succeeds.
    Records.loading = true;
    loaded = true;
    if(!load(str, extendedSet)) {
      loaded = false;
    }
    else {
      lookup = new Image[imageCount];
      imageFlags = new boolean[imageCount];
      loadImages();
      Records.loading = false;
    }
  }

  /**
   * Loads missing images whose group bit is set in imageGroupMask, or whose index is 65535. All
   * other images are released.
   */
  public void loadImages() {
    int bitmapsLoaded = 0;
    for(int i = 0; i < imageCount; i++) {
      int imgIdx = imageIndices[i];
      if((GameController.imageGroupMask & 1 << imgIdx) != 0 || imgIdx == 65535) {
        if(lookup[i] == null) {
          // Counts the images still to load. Progress is reported only if at least one is missing.
          ++bitmapsLoaded;
        }
      }
      else {
        lookup[i] = null;
      }
    }
    boolean allImagesLoaded = false;
    // Only a caller that finds loading false owns the flag and clears the progress state at the
    // end. A nested call maps into the 20 to 40 band: image 5 of 10 gives 50 when owning, 30 when
    // nested.
    if(!GameController.loading) {
      allImagesLoaded = true;
      GameController.loading = true;
    }
    for(int i = 0; i < imageCount; i++) {
      int imgIdx = imageIndices[i];
      if((GameController.imageGroupMask & 1 << imgIdx) != 0 || imgIdx == 65535) {
        String fileName = path + i + ".png";
        int progress;
        if(allImagesLoaded) {
          progress = 100 * i / imageCount;
        }
        else {
          progress = 20 + 20 * i / imageCount;
        }
        if(bitmapsLoaded != 0) {
          GameController.setProgress(progress);
        }
        if(lookup[i] == null) {
          lookup[i] = GameController.loadImage(fileName, null);
          if(lookup[i] == null) {
            GameController.traceDebug("Failed to load objset gfx: " + fileName);
          }
        }
      }
    }
    if(allImagesLoaded) {
      GameController.loading = false;
      GameController.showProgress = false;
      GameController.redrawProgress = false;
    }
  }

  // retrieves index offset for an instance supplied
  int getDataOffset(int instanceIdx) {
    int index = instanceIdx * (extended ? 6 : 4);
    return ((transformData[index + 2] & 255 | transformData[index + 3] << 8) & 4095) * (extended ? 7 : 5);
  }

  /**
   * Byte 0 is the X offset and bit 6 of byte 3 is its ninth (sign) bit. With byte 0 = 10: bit
   * clear returns -10, bit set gives 10|-256 = -246 and returns 246.
   */
  public int getOffsetX(int instanceIdx) {
    int index = instanceIdx * (extended ? 6 : 4);
    int xOffset = transformData[index] & 255;
    if((transformData[index + 3] & 64) != 0) {
      xOffset = xOffset | -256;
    }
    return -xOffset;
  }

  /**
   * Same scheme as the X offset, using byte 1 and bit 7 of byte 3.
   */
  public int getOffsetY(int instanceIdx) {
    int index = instanceIdx * (extended ? 6 : 4);
    int yOffset = transformData[index + 1] & 255;
    if((transformData[index + 3] & 128) != 0) {
      yOffset = yOffset | -256;
    }
    return -yOffset;
  }

  /**
   * Bits 4 and 5 of byte 3 give a transform code from 0 to 3.
   */
  public int getTransform(int instanceIdx) {
    return transformData[instanceIdx * (extended ? 6 : 4) + 3] >> 4 & 3;
  }

  /**
   * Stores what getOffsetX, getOffsetY, getDataOffset and getTransform read back:
   * frameAndTransform is transform << 12 | frame.
   */
  public void setFrameData(int instanceIdx, int offsetX, int offsetY, int frameAndTransform) {
    int index = instanceIdx * (extended ? 6 : 4);
    transformData[index] = (byte)-offsetX;
    transformData[index + 1] = (byte)-offsetY;
    transformData[index + 2] = (byte)frameAndTransform;
    transformData[index + 3] = (byte)((frameAndTransform >> 8 & 63) | (-offsetX < 0 ? 64 : 0) | (-offsetY < 0 ? 128 : 0));
  }

  public int getWidth(int instanceIdx) {
    int offset = getDataOffset(instanceIdx);
    return frameData[offset + 2] & 255;
  }

  public int getHeight(int instanceIdx) {
    int offset = getDataOffset(instanceIdx);
    return frameData[offset + 3] & 255;
  }

  /**
   * Intersects the rectangle with the GameController clip rectangle unless all four of its sides
   * are 0. Returns false for null graphics or an empty result.
   */
  public static boolean setClipRect(Graphics graphics, int x, int y, int iWidth, int iHeight) {
    if(graphics == null) {
      return false;
    }
    if((GameController.clipLeft != 0 || GameController.clipRight != 0 || GameController.clipTop != 0 || GameController.clipBottom != 0)) // guard clip rect
    {
      if(GameController.clipLeft > x) {
        iWidth -= GameController.clipLeft - x;
        x = GameController.clipLeft;
      }
      if(GameController.clipTop > y) {
        iHeight -= GameController.clipTop - y;
        y = GameController.clipTop;
      }
      if(GameController.clipRight < x + iWidth) {
        iWidth = GameController.clipRight - x;
      }
      if(GameController.clipBottom < y + iHeight) {
        iHeight = GameController.clipBottom - y;
      }
      if(iWidth <= 0 || iHeight <= 0) {
        return false;
      }
    }
    graphics.setClip(x, y, iWidth, iHeight);
    return true;
  }

  /**
   * Frame record: bytes 0 and 1 are the source x and y, bytes 2 and 3 the width and height, byte 4
   * the index into lookup. Any exception skips the draw.
   */
  public void drawSprite(Graphics graphics, int instanceIdx, int destX, int destY, int clipX, int clipY,
          int clipW, int pivotX, int pivotY, boolean mask) {
    try {
      if(instanceIdx < 0 || instanceIdx >= spriteCount) {
        return;
      }
      int index = getDataOffset(instanceIdx);
      int clipX1 = frameData[index + 0] & 255;
      int clipY1 = frameData[index + 1] & 255;
      int clipX2 = frameData[index + 2] & 255;
      int clipY2 = frameData[index + 3] & 255;
      int transform = getTransform(instanceIdx);
      int w = clipX2;
      int h = clipY2;
      if(w <= 0 || h <= 0) {
        return;
      }
      int dx = getOffsetX(instanceIdx);
      int dy = getOffsetY(instanceIdx);
      int pos = frameData[index + 4] & 255;
      if(lookup[pos] == null) {
        return;
      }
      GameController.drawRegionClipped(graphics, lookup[pos], destX, destY, clipX1, clipY1, w, h, clipX, clipY, clipW, -dx + pivotX,
              -dy + pivotY, transform);
    }
    catch(Exception e) {
    }
  }

  public void drawSpriteAt(int instanceIdx, int destX, int destY, int flags) {
    try {
      if(instanceIdx < 0 || instanceIdx >= spriteCount) {
        return;
      }
      int index = getDataOffset(instanceIdx);
      int clipX1 = frameData[index + 0] & 255;
      int clipY1 = frameData[index + 1] & 255;
      int clipX2 = frameData[index + 2] & 255;
      int clipY2 = frameData[index + 3] & 255;
      int transform = getTransform(instanceIdx);
      int w = clipX2;
      int h = clipY2;
      if(w <= 0 || h <= 0) {
        return;
      }
      int dx = getOffsetX(instanceIdx);
      int dy = getOffsetY(instanceIdx);
      int pos = frameData[index + 4] & 255;
      if(lookup[pos] == null) {
        return;
      }
      GameController.drawImageRegion(lookup[pos], clipX1, clipY1, w, h, destX + dx, destY + dy, flags, transform);
    }
    catch(Exception e) {
    }
  }

  public void drawSpriteClipped(Graphics g, int instanceIdx, int x, int y,
          boolean mask) {
    drawSpriteClipped(g, instanceIdx, x, y, mask, 0);
  }

  /**
   * Clamps the sprite to the screen or the alt screen. When a hole rectangle is set, draws the
   * sprite once per band lying outside it. transform (a layer's) turns the sprite further: codes
   * 1 mirror, 2 flip, 3 both.
   */
  public void drawSpriteClipped(Graphics g, int instanceIdx, int x, int y,
          boolean mask, int transform) {
    if(instanceIdx < 0 || instanceIdx >= spriteCount) {
      return;
    }
    if(instanceIdx > spriteCount) {
      GameController.traceDebug("Spritenumber too large.");
    }
    int clipX, clipY;
    if(!useAltScreen) {
      clipX = GameScreen.screenWidth;
      clipY = GameScreen.screenHeight;

    }
    else {
      clipX = GameController.altScreenWidth;
      clipY = GameController.altScreenHeight;
    }
    int index = getDataOffset(instanceIdx);
    int frameW = frameData[index + 2] & 255;
    int frameH = frameData[index + 3] & 255;
    transform ^= getTransform(instanceIdx);
    if(frameW <= 0) {
      return;
    }
    int drawW = frameW;
    int drawH = frameH;
    int dx = getOffsetX(instanceIdx);
    int dy = getOffsetY(instanceIdx);
    int imageIdx = frameData[index + 4] & 255;
    Image image = lookup[imageIdx];
    int drawX = x + dx;
    int drawY = y + dy;
    int left = drawX;
    int top = drawY;
    if(drawX < 0) {
      drawW += drawX;
      left = 0;
    }
    if(drawY < 0) {
      drawH += drawY;
      top = 0;
    }
    if(top + drawH > clipY) {
      drawH = clipY - top;
    }
    if(left + drawW > clipX) {
      drawW = clipX - left;
    }
    if(drawW <= 0 || drawH <= 0) {
      return;
    }
    // The origin is added only for the main screen, and after clamping, so the clamp works in
    // screen-local coordinates.
    if(!useAltScreen) {
      drawX += GameController.originX;
      drawY += GameController.originY;
      left += GameController.originX;
      top += GameController.originY;
    }
    if(!setClipRect(g, left, top, drawW, drawH)) {
      return;
    }
    if(lookup[imageIdx] == null) {
      return;
    }
    int clipXStart = frameData[index + 0] & 255;
    int clipYStart = frameData[index + 1] & 255;
    boolean noBounds = GameController.holeLeft == 0 && GameController.holeRight == 0 && GameController.holeTop == 0 && GameController.holeBottom == 0;
    int boundL = GameController.holeLeft;
    int boundR = GameController.holeRight;
    int boundT = GameController.holeTop;
    int boundB = GameController.holeBottom;
    int drawRight = left + drawW;
    int drawBottom = top + drawH;
    int transformedSX = 0, transformedSY = 0;
    // Stored codes 1 and 2 swap to the opposite MIDP Sprite transform values, and 0 and 3 pass
    // unchanged.
    switch (transform) {
      case 0: {
        transformedSX = drawX - clipXStart;
        transformedSY = drawY - clipYStart;
        break;
      }
      case 1: {
        transform = 2;
        break;
      }
      case 2: {
        transform = 1;
        break;
      }
      case 3: {
        transform = 3;
        break;
      }
    }
    // With no hole, or no overlap with it, a single draw covers the sprite.
    if(noBounds || drawRight <= boundL || left >= boundR || top >= boundB || drawBottom <= boundT) {
      if(!setClipRect(g, left, top, drawW, drawH)) {
        return;
      }
      g.drawRegion(image, clipXStart, clipYStart, frameW, frameH, transform, drawX, drawY, 0);
    }
    else {
      // draw only the parts outside the excluded rectangle
      if(drawBottom > boundT && top < boundT && setClipRect(g, left, top, drawRight - left, boundT - top)) {
        g.drawRegion(image, clipXStart, clipYStart, frameW, frameH, transform, drawX, drawY, 0);
      }
      if(top < boundB && drawBottom > boundB && setClipRect(g, left, boundB, drawRight - left, drawBottom - boundB)) {
        g.drawRegion(image, clipXStart, clipYStart, frameW, frameH, transform, drawX, drawY, 0);
      }
      // The left and right bands span the full height, so corners shared with the top or bottom
      // band are drawn twice.
      if(drawRight > boundL && left < boundL && setClipRect(g, left, top, boundL - left, drawBottom - top)) {
        g.drawRegion(image, clipXStart, clipYStart, frameW, frameH, transform, drawX, drawY, 0);
      }
      if(left < boundR && drawRight > boundR && setClipRect(g, boundR, top, drawRight - boundR, drawBottom - top)) {
        g.drawRegion(image, clipXStart, clipYStart, frameW, frameH, transform, drawX, drawY, 0);
      }
    }
  }
}
