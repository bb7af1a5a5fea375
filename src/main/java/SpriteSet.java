/*
 * Loads a sprite set from path + ".bin" and its PNG images, and draws its sprites. load reads a
 * header, the group of each image and the line sprite indices, then two tables stored column by
 * column, which it interleaves into fixed-size records. Frame records hold a source rectangle and
 * an image index; sprite records hold a signed offset, a frame index and a transform. Unless the
 * set is extended, load also rebuilds GameController.lineSprites. The constructor then loads each
 * image whose group is enabled, and each draw method follows a sprite record to its frame record
 * and image.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSet {

    // group of each image
    private int[] imageGroups;
    /**
     * Frame records in rows of 5 bytes, or 7 in the extended layout; sprite records point into
     * this array.
     */
    private byte[] frameData;
    /**
     * Sprite records in rows of 4 bytes, or 6 when extended. Byte 3 packs the top four bits of the
     * frame index (bits 0-3), the transform (4-5) and the sign bits of the x (6) and y (7)
     * offsets.
     */
    private byte[] spriteData;

  public boolean extended = false;
  int frameCount, spriteCount;
  public Image[] images;
  public boolean[] imageFlags;

  private String path;
  private int imageCount;

  /**
   * When set, drawSpriteClipped clamps to the alt screen size and does not add the origin.
   */
  public static boolean useAltScreen = false;
  public boolean loaded;

  /**
   * Byte 0 should be 0 and byte 1 the version, at least 5 (6 for the extended layout). A byte 0
   * other than 0 or a version below 5 is only logged and parsing goes on.
   */
  private boolean load(String path, boolean extendedSet) {
    int[] lineSpriteIndices = null;
    int lineSpriteCount = 0;
    try {
      this.path = path;
      InputStream is = GameController.openStream(path + ".bin");
      if(is == null) {
        return false;
      }
      int v = (is.read() & 255);
      GameController.objsetVersion = (short)(is.read() & 255);
      // Only version 6 selects the extended layout; any other version uses the short records.
      extended = GameController.objsetVersion == 6;
      if(v != 0 || GameController.objsetVersion < 5) {
        GameController.traceDebug("Unsupported objset. Maybe too old version?");
      }
      frameCount = GameController.readUInt16(is);
      spriteCount = GameController.readUInt16(is);
      imageCount = is.read() & 255;
      imageGroups = new int[imageCount];
      int value = is.read();
      for(int i = 0; i < imageCount; i++) {
        value = GameController.readUInt16(is);
        imageGroups[i] = value;
      }
      value = is.read();
      // The low seven bits give the count, so 0x83 means three line sprites.
      lineSpriteCount = value & 0x7f;
      if(lineSpriteCount != 0) {
        lineSpriteIndices = new int[lineSpriteCount];
        for(int i = 0; i < lineSpriteCount; i++) {
          lineSpriteIndices[i] = GameController.readUInt16(is);
        }
      }
      int frameRecordSize = 5, spriteRecordSize = 4;
      if(extended) {
        frameRecordSize = 7;
        spriteRecordSize = 6;
      }
      frameData = new byte[frameCount * frameRecordSize];
      spriteData = new byte[spriteCount * spriteRecordSize];
      int bufferSize = spriteCount;
      if(frameCount > bufferSize) {
        bufferSize = frameCount;
      }
      byte[] buffer = new byte[bufferSize];
      // data is stored column by column, interleave it into rows
      for(int i = 0; i < frameRecordSize; i++) {
        GameController.readFully(is, buffer, 0, frameCount);
        for(int k = 0; k < frameCount; k++) {
          frameData[k * frameRecordSize + i] = buffer[k];
        }
      }
      for(int i = 0; i < spriteRecordSize; i++) {
        GameController.readFully(is, buffer, 0, spriteCount);
        for(int k = 0; k < spriteCount; k++) {
          spriteData[k * spriteRecordSize + i] = buffer[k];
        }
      }
      is.close();
      // Only a set loaded with extendedSet false resets layers and replaces line sprites.
      if(!extendedSet) {
        GameController.resetLayers();
        if(GameController.appendSprites){
          if(GameController.lineSprites == null){
            GameController.lineSprites = new LineSprite[32];
          }
          // Append mode keeps persistent line sprites, clears the rest, then puts each new one in
          // the first free of 32 slots; once all slots are taken, the remaining ones are not
          // added.
          for(int index = 0; index < 32; index++){
            if(GameController.lineSprites[index] != null && !GameController.lineSprites[index].persistent){
              GameController.lineSprites[index] = null;
            }
          }
          for(int j = 0; j < lineSpriteCount; j++){
            for(int index = 0; index < 32; index++){
              if(GameController.lineSprites[index] == null){
                GameController.lineSprites[index] = new LineSprite(this, lineSpriteIndices[j]);
                break;
              }
            }
          }
        }
        else{
          // Without append mode, the array is replaced by one sized exactly to lineSpriteCount.
          GameController.lineSprites = null;
          GameController.lineSprites = new LineSprite[lineSpriteCount];
          for(int i = 0; i < lineSpriteCount; i++) {
            GameController.lineSprites[i] = new LineSprite(this, lineSpriteIndices[i]);
          }
        }
      }
      return true;
    }
    catch(Exception e) {
      GameController.traceDebug("Unable to load objset: " + path + ".bin " + e.toString());
    }
    return false;
  }

  /**
   * loaded reports whether the .bin parsed; images and imageFlags are created only in that case.
   */
  public SpriteSet(String path, boolean extendedSet) {
    Records.loading = true;
    loaded = true;
    if(!load(path, extendedSet)) {
      loaded = false;
    }
    else {
      images = new Image[imageCount];
      imageFlags = new boolean[imageCount];
      loadImages();
      Records.loading = false;
    }
  }

  /**
   * The first pass counts enabled images that are still null and drops the images of disabled
   * groups. The second pass loads each enabled image that is still null and keeps images already
   * present.
   */
  public void loadImages() {
    int missingImages = 0;
    for(int i = 0; i < imageCount; i++) {
      int group = imageGroups[i];
      // Group 65535 is always enabled. The shift uses only the low five bits of group, so group 33
      // tests the same mask bit as group 1.
      if((GameController.imageGroupMask & 1 << group) != 0 || group == 65535) {
        if(images[i] == null) {
          ++missingImages;
        }
      }
      else {
        images[i] = null;
      }
    }
    boolean ownsLoading = false;
    // Only the call that turned loading on turns it and the progress flags off, so a caller that
    // is already loading keeps control.
    if(!GameController.loading) {
      ownsLoading = true;
      GameController.loading = true;
    }
    for(int i = 0; i < imageCount; i++) {
      int group = imageGroups[i];
      if((GameController.imageGroupMask & 1 << group) != 0 || group == 65535) {
        String fileName = path + i + ".png";
        int progress;
        // Progress runs from 0 toward 100 when this call owns the load, otherwise from 20 toward
        // 40. With 4 images, image 2 reports 50 or 30.
        if(ownsLoading) {
          progress = 100 * i / imageCount;
        }
        else {
          progress = 20 + 20 * i / imageCount;
        }
        if(missingImages != 0) {
          GameController.setProgress(progress);
        }
        if(images[i] == null) {
          images[i] = GameController.loadImage(fileName, null);
          if(images[i] == null) {
            GameController.traceDebug("Failed to load objset gfx: " + fileName);
          }
        }
      }
    }
    if(ownsLoading) {
      GameController.loading = false;
      GameController.showProgress = false;
      GameController.redrawProgress = false;
    }
  }

  // retrieves index offset for an instance supplied
  int getDataOffset(int instanceIdx) {
    // The low 12 bits of bytes 2 and 3 are the frame index, scaled by the frame record size: bytes
    // 0x10 and 0x21 give 0x110 = 272, so offset 1360 in the short layout.
    int index = instanceIdx * (extended ? 6 : 4);
    return ((spriteData[index + 2] & 255 | spriteData[index + 3] << 8) & 4095) * (extended ? 7 : 5);
  }

  public int getOffsetX(int instanceIdx) {
    int index = instanceIdx * (extended ? 6 : 4);
    int xOffset = spriteData[index] & 255;
    // Bit 6 of byte 3 sign-extends the byte: 0xF6 with the bit set is -10, so 10 is returned,
    // because the stored value is the negated offset.
    if((spriteData[index + 3] & 64) != 0) {
      xOffset = xOffset | -256;
    }
    return -xOffset;
  }

  public int getOffsetY(int instanceIdx) {
    int index = instanceIdx * (extended ? 6 : 4);
    int yOffset = spriteData[index + 1] & 255;
    if((spriteData[index + 3] & 128) != 0) {
      yOffset = yOffset | -256;
    }
    return -yOffset;
  }

  public int getTransform(int instanceIdx) {
    return spriteData[instanceIdx * (extended ? 6 : 4) + 3] >> 4 & 3;
  }

  /**
   * Stores what getOffsetX, getOffsetY, getDataOffset and getTransform read back:
   * frameAndTransform is transform << 12 | frame.
   */
  public void setFrameData(int instanceIdx, int offsetX, int offsetY, int frameAndTransform) {
    int index = instanceIdx * (extended ? 6 : 4);
    spriteData[index] = (byte)-offsetX;
    spriteData[index + 1] = (byte)-offsetY;
    spriteData[index + 2] = (byte)frameAndTransform;
    // Example: offsetX 10 and frameAndTransform 1 << 12 | 300 store byte 0 as 0xF6, byte 2 as 0x2C
    // and byte 3 as 0x51 (frame bits 0x1, transform 1, x sign). Reading back gives offset 10,
    // frame 300 and transform 1.
    spriteData[index + 3] = (byte)((frameAndTransform >> 8 & 63) | (-offsetX < 0 ? 64 : 0) | (-offsetY < 0 ? 128 : 0));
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
   * Returns false when graphics is null, or when the area lies wholly outside a set GameController
   * clip rectangle; an all-zero rectangle means no limit. With clipLeft 10, x 4 and width 20
   * become x 10 and width 14.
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
   * the index into images. Any exception skips the draw.
   */
  public void drawSprite(Graphics graphics, int instanceIdx, int destX, int destY, int partX, int partY,
          int partW, int pivotX, int pivotY, boolean mask) {
    try {
      if(instanceIdx < 0 || instanceIdx >= spriteCount) {
        return;
      }
      int index = getDataOffset(instanceIdx);
      int srcX = frameData[index + 0] & 255;
      int srcY = frameData[index + 1] & 255;
      int w = frameData[index + 2] & 255;
      int h = frameData[index + 3] & 255;
      int transform = getTransform(instanceIdx);
      if(w <= 0 || h <= 0) {
        return;
      }
      int dx = getOffsetX(instanceIdx);
      int dy = getOffsetY(instanceIdx);
      int imageIdx = frameData[index + 4] & 255;
      if(images[imageIdx] == null) {
        return;
      }
      // The pivot passed on is the stored offset byte plus pivotX, because getOffsetX returns its
      // negation.
      GameController.drawRegionClipped(graphics, images[imageIdx], destX, destY, srcX, srcY, w, h, partX, partY, partW, -dx + pivotX,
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
      int srcX = frameData[index + 0] & 255;
      int srcY = frameData[index + 1] & 255;
      int w = frameData[index + 2] & 255;
      int h = frameData[index + 3] & 255;
      int transform = getTransform(instanceIdx);
      if(w <= 0 || h <= 0) {
        return;
      }
      int dx = getOffsetX(instanceIdx);
      int dy = getOffsetY(instanceIdx);
      int imageIdx = frameData[index + 4] & 255;
      if(images[imageIdx] == null) {
        return;
      }
      // The destination is shifted by the sprite's offsets; flags and the sprite's own transform
      // go straight to drawImageRegion.
      GameController.drawImageRegion(images[imageIdx], srcX, srcY, w, h, destX + dx, destY + dy, flags, transform);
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
    int screenW, screenH;
    if(!useAltScreen) {
      screenW = GameScreen.screenWidth;
      screenH = GameScreen.screenHeight;

    }
    else {
      screenW = GameController.altScreenWidth;
      screenH = GameController.altScreenHeight;
    }
    int index = getDataOffset(instanceIdx);
    int frameW = frameData[index + 2] & 255;
    int frameH = frameData[index + 3] & 255;
    // XOR combines the two transforms: a mirrored layer (1) over a mirrored sprite (1) gives 0,
    // which draws unmirrored.
    transform ^= getTransform(instanceIdx);
    // Only the width is checked here; a zero height is caught by the drawH test below.
    if(frameW <= 0) {
      return;
    }
    int drawW = frameW;
    int drawH = frameH;
    int dx = getOffsetX(instanceIdx);
    int dy = getOffsetY(instanceIdx);
    int imageIdx = frameData[index + 4] & 255;
    Image image = images[imageIdx];
    int drawX = x + dx;
    int drawY = y + dy;
    int left = drawX;
    int top = drawY;
    // Clamps the visible area but not the draw position: with drawX -5 and width 20, drawing
    // starts at -5 while left becomes 0 and drawW becomes 15.
    if(drawX < 0) {
      drawW += drawX;
      left = 0;
    }
    if(drawY < 0) {
      drawH += drawY;
      top = 0;
    }
    if(top + drawH > screenH) {
      drawH = screenH - top;
    }
    if(left + drawW > screenW) {
      drawW = screenW - left;
    }
    if(drawW <= 0 || drawH <= 0) {
      return;
    }
    if(!useAltScreen) {
      drawX += GameController.originX;
      drawY += GameController.originY;
      left += GameController.originX;
      top += GameController.originY;
    }
    // This call only rejects areas outside the GameController clip; the clip is set again before
    // each draw below.
    if(!setClipRect(g, left, top, drawW, drawH)) {
      return;
    }
    if(images[imageIdx] == null) {
      return;
    }
    int srcX = frameData[index + 0] & 255;
    int srcY = frameData[index + 1] & 255;
    boolean noBounds = GameController.holeLeft == 0 && GameController.holeRight == 0 && GameController.holeTop == 0 && GameController.holeBottom == 0;
    int boundL = GameController.holeLeft;
    int boundR = GameController.holeRight;
    int boundT = GameController.holeTop;
    int boundB = GameController.holeBottom;
    int drawRight = left + drawW;
    int drawBottom = top + drawH;
    int transformedSX = 0, transformedSY = 0;
    // Codes 0 to 3 become Sprite constants; 0 stays 0, which is TRANS_NONE.
    switch (transform) {
      case 0: {
        transformedSX = drawX - srcX;
        transformedSY = drawY - srcY;
        break;
      }
      case 1: {
        transform = Sprite.TRANS_MIRROR;
        break;
      }
      case 2: {
        transform = Sprite.TRANS_MIRROR_ROT180;
        break;
      }
      case 3: {
        transform = Sprite.TRANS_ROT180;
        break;
      }
    }
    // Draws in one go when there is no hole or the area lies wholly outside it.
    if(noBounds || drawRight <= boundL || left >= boundR || top >= boundB || drawBottom <= boundT) {
      if(!setClipRect(g, left, top, drawW, drawH)) {
        return;
      }
      // drawRegion always gets the whole frame at the unclamped position with a top-left anchor,
      // so the clip does the cropping.
      g.drawRegion(image, srcX, srcY, frameW, frameH, transform, drawX, drawY, 0);
    }
    else {
      // draw only the parts outside the excluded rectangle
      if(drawBottom > boundT && top < boundT && setClipRect(g, left, top, drawRight - left, boundT - top)) {
        g.drawRegion(image, srcX, srcY, frameW, frameH, transform, drawX, drawY, 0);
      }
      if(top < boundB && drawBottom > boundB && setClipRect(g, left, boundB, drawRight - left, drawBottom - boundB)) {
        g.drawRegion(image, srcX, srcY, frameW, frameH, transform, drawX, drawY, 0);
      }
      if(drawRight > boundL && left < boundL && setClipRect(g, left, top, boundL - left, drawBottom - top)) {
        g.drawRegion(image, srcX, srcY, frameW, frameH, transform, drawX, drawY, 0);
      }
      if(left < boundR && drawRight > boundR && setClipRect(g, boundR, top, drawRight - boundR, drawBottom - top)) {
        g.drawRegion(image, srcX, srcY, frameW, frameH, transform, drawX, drawY, 0);
      }
    }
  }
}
