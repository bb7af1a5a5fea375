/*
 * The MIDP canvas that drives the game. start creates a once-a-second TickThread and a GameLoop,
 * or only resumes them on later calls, and pause stops the loop and the music. The loop loads
 * c.bin, o.bin and m.bin, starts the root object, and then calls frame once per tick of
 * currentTick, catching up when it falls behind. Key presses and releases from the platform thread
 * are queued as events, and frame drains them into keyMap or the scripts' event handler before it
 * runs every VM and repaints.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's canvas: starts and pauses the game loop, times the frames, and turns key presses into
 * key states and events for the scripts.
 */
public class Settings extends Canvas implements PlayerListener, TickTarget {
  /**
   * A frameDelay in milliseconds wins when it is above 0; otherwise the delay is 1000 / frameRate,
   * which is 50 ms at the default of 20.
   */
  public static int frameDelay = 0;
  public static int frameRate = 20;
  public static int tick;
  public static int nextTick;
  public static long startTime;

  // state of each logical key: 1 down, 0 up
  public static int[] keyMap = new int[12];
  public static int inputMode = 0;
  private static int keyTable = 0;
  private static final Vector keyEvents = new Vector();
  private static boolean[] keySeen = new boolean[12];
  private static boolean[] releaseAfterFrame = new boolean[12];

  public static boolean soundDisabled = false;
  public static boolean textInputDone = false;

  private static LoopThread loop;
  private static TickThread tickThread;

  public void start() {
    if (loop != null) {
      // Restarting the tick count from now means the paused time leaves no backlog of frames to
      // catch up.
      nextTick = currentTick();
      loop.wake();
      SoundManager.resumeBgm();
      return;
    }
    startTime = System.currentTimeMillis();
    Records.refreshNames();
    setFullScreenMode(true);
    GameScreen.screenWidth = getWidth();
    GameScreen.screenHeight = getHeight();
    GameScreen.viewWidth = GameScreen.screenWidth;
    GameScreen.viewHeight = GameScreen.screenHeight;
    tickThread = new TickThread(this);
    tickThread.start();
    loop = new GameLoop();
    loop.start();
  }

  public static void pause() {
    if (loop != null) {
      loop.pause();
    }
    SoundManager.pauseBgm();
  }

  // the delay that ticks are counted in, and the tick and time from which they are
  private static int tickDelay, tickBase;
  private static long tickStart;

  /** (now - startTime) / delay; after a change of the delay, the ticks go on from nextTick. */
  static int currentTick() {
    int delay = frameDelay > 0 ? frameDelay : 1000 / frameRate;
    if (delay != tickDelay) {
      // The first call counts from startTime with base 0, and a later change of the delay counts
      // on from nextTick starting now; at 1234 ms with a delay of 50 the tick is 24.
      tickBase = tickDelay == 0 ? 0 : nextTick;
      tickStart = tickDelay == 0 ? startTime : System.currentTimeMillis();
      tickDelay = delay;
    }
    return tickBase + (int) ((System.currentTimeMillis() - tickStart) / delay);
  }

  /**
   * Loads the game on its own thread, then runs a frame for every tick due until CGame.active
   * goes false.
   */
  static class GameLoop extends LoopThread {
    public void onStart() {
      GameController.loading = true;
      // pendingLoads starts at 3, drops once per file, and is forced to 0 after a failure too.
      GameScreen.pendingLoads = 3;
      try {
        GameScreen.loadStage = 1;
        GameController.setProgress(0);
        InputStream in = GameController.openStream("/c.bin");
        ScriptCode.load(in);
        in.close();
        GameScreen.pendingLoads--;
        GameScreen.loadStage = 2;
        GameController.setProgress(20);
        in = GameController.openStream("/o.bin");
        // o.bin is opened only to check that it exists; SpriteSet is then given "/o" to read from.
        if (in != null && !GameScreen.loadAborted) {
          in.close();
          GameScreen.sprites = new SpriteSet("/o", false);
        }
        GameScreen.pendingLoads--;
        GameScreen.loadStage = 3;
        GameController.setProgress(40);
        in = GameController.openStream("/m.bin");
        if (in != null && !GameScreen.loadAborted) {
          GameScreen.loadMap(in);
          in.close();
        }
        GameScreen.pendingLoads--;
        GameController.setProgress(100);
      }
      catch (Exception e) {
        GameController.traceDebug("Unable to load the game: " + e);
        GameScreen.showMessage(-1, "Unable to load the game:\n" + e);
      }
      GameScreen.pendingLoads = 0;
      GameController.loading = false;
      GameController.showProgress = false;
      // Only a loaded program gets its root started; after a failed load the loop still runs
      // frames.
      if (ScriptCode.code != null) {
        ScriptCode.startObject(ScriptCode.rootObject);
        GameScreen.gameState = 2;
      }
      // Ticks spent loading are skipped rather than caught up.
      nextTick = currentTick();
    }

    public void step() {
      tick = currentTick();
      // One frame runs per tick due: three ticks behind means three frames back to back, leaving
      // nextTick one past the last tick run.
      while (tick >= nextTick && CGame.active) {
        frame();
        nextTick++;
      }
      if (!CGame.active) {
        halt();
        return;
      }
      try {
        // The short sleep keeps the loop from spinning between ticks.
        Thread.sleep(5);
      }
      catch (InterruptedException e) {
      }
    }

    public void onStop() {
      tickThread.requestStop();
      CGame.shutdown();
    }
  }

  /**
   * Hands the queued keys to the scripts, runs every VM once and repaints.
   */
  static void frame() {
    while (keyEvents.size() > 0) {
      // Each event is key << 1 with the low bit set for a press, so key 4 pressed is 9 and
      // released is 8.
      int event = ((Integer) keyEvents.elementAt(0)).intValue();
      keyEvents.removeElementAt(0);
      int key = event >> 1;
      if ((event & 1) != 0) {
        // While a message is shown, a press only closes it and never reaches keyMap.
        if (GameScreen.shownMessage != null) {
          GameScreen.shownMessage = null;
        }
        else if (!ScriptCode.sendEvent(key)) {
          // This runs only when no message is shown and the event handler did not consume the key.
          keyMap[key] = 1;
          keySeen[key] = false;
          releaseAfterFrame[key] = false;
        }
      }
      else if (inputMode != 0 && keyMap[key] == 1 && !keySeen[key]) {
        // With inputMode set, a release that arrives before any frame has seen the press waits
        // until after this frame, so a quick tap still reads as down for one frame.
        releaseAfterFrame[key] = true;
      }
      else {
        keyMap[key] = 0;
      }
    }
    // vmCount is read on each pass, so VMs appended during the frame also run in it, and a VM that
    // clears CGame.active ends the pass.
    for (int i = 0; i < ScriptCode.vmCount && CGame.active; i++) {
      ScriptVm vm = ScriptCode.vms[i];
      if (vm != null) {
        vm.execute();
      }
    }
    for (int key = 0; key < keyMap.length; key++) {
      // From here on the pending presses count as seen, and delayed releases take effect now.
      keySeen[key] = true;
      if (releaseAfterFrame[key]) {
        releaseAfterFrame[key] = false;
        keyMap[key] = 0;
      }
    }
    GameScreen.updateView();
    GameScreen.elapsedFrames++;
    CGame.canvas.repaint();
    // serviceRepaints waits for the paint, so each frame is on screen before the next one starts.
    CGame.canvas.serviceRepaints();
  }

  /**
   * Table 0 maps the game actions, table 1 the keypad; any other table is refused.
   */
  public static boolean setKeyMapping(int table) {
    if (table != 0 && table != 1) {
      return false;
    }
    keyTable = table;
    return true;
  }

  int logicalKey(int keyCode) {
    if (keyTable == 1) {
      // On the keypad table digits give 0 to 9, star gives 10 and pound gives 11; anything else
      // gives -1.
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
        return keyCode - KEY_NUM0;
      }
      return keyCode == KEY_STAR ? 10 : keyCode == KEY_POUND ? 11 : -1;
    }
    int action = 0;
    try {
      // getGameAction throws IllegalArgumentException for an invalid key code; the action then
      // stays 0 and falls through to -1.
      action = getGameAction(keyCode);
    }
    catch (Exception e) {
    }
    switch (action) {
      case UP: return 0;
      case DOWN: return 1;
      case LEFT: return 2;
      case RIGHT: return 3;
      case FIRE: return 4;
      case GAME_A: return 5;
      case GAME_B: return 6;
      case GAME_C: return 7;
      case GAME_D: return 8;
    }
    return -1;
  }

  private void queueKey(int keyCode, boolean down) {
    // Keys during the input delay or while a text box is up are dropped, not queued.
    if (System.currentTimeMillis() < GameController.inputDelayUntil || GameController.textBoxShown) {
      return;
    }
    int key = logicalKey(keyCode);
    if (key >= 0) {
      keyEvents.addElement(new Integer(key << 1 | (down ? 1 : 0)));
    }
  }

  protected void keyPressed(int keyCode) {
    queueKey(keyCode, true);
  }

  protected void keyReleased(int keyCode) {
    queueKey(keyCode, false);
  }

  protected void paint(Graphics g) {
    GameScreen.paint(g);
  }

  protected void showNotify() {
    if (textInputDone) {
      textInputDone = false;
      // the loop waited inside native 11: its clock goes on from now, with no backlog
      tick = currentTick();
      nextTick = tick;
      CGame.inputActive = false;
    }
  }

  public void playerUpdate(Player player, String event, Object eventData) {
    if (PlayerListener.ERROR.equals(event)) {
      GameController.traceDebug("player error " + eventData);
    }
  }

  public void tick() {
    GameScreen.countDownMessage(1000);
    // setCurrent(canvas) in commandAction may show the canvas before textInputDone is set
    showNotify();
    repaint();
  }

  /**
   * A nearest-neighbour copy of image in the size w x h.
   */
  public static Image scaleImage(Image image, int w, int h) {
    int sw = image.getWidth();
    int sh = image.getHeight();
    int[] src = new int[sw * sh];
    image.getRGB(src, 0, sw, 0, 0, sw, sh);
    int[] dst = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Each target pixel takes the source pixel at the scaled-down position: scaling 2 wide to
        // 8, x 3 reads source 0 and x 4 reads source 1.
        dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
      }
    }
    // processAlpha true keeps the alpha of the copied pixels.
    return Image.createRGBImage(dst, w, h, true);
  }
}
