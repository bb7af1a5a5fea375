import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the program in MicroEmulator in this JVM. Game resources are files put beside the test
 * classes, which the MIDlet reads through its own class loader.
 */
class Emu {
  static final File DIR;
  static final String[] RESOURCES = {"c.bin", "o.bin", "o0.png", "o1.png", "m.bin", "s.map", "0", "1", "2", "t.txt"};

  static {
    try {
      DIR = new File(Emu.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Removes resource files left in DIR by an earlier run, so the program reads only what this
    // run puts there.
    for (int i = 0; i < RESOURCES.length; i++) {
      new File(DIR, RESOURCES[i]).delete();
    }
  }

  static void put(String name, byte[] data) throws Exception {
    FileOutputStream out = new FileOutputStream(new File(DIR, name));
    out.write(data);
    out.close();
  }

  /** Starts the MIDlet and waits until its game runs. */
  static void start() throws Exception {
    Thread t = new Thread() {
      public void run() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "CGame"});
      }
    };
    // Daemon, so the emulator thread does not keep the JVM alive once the tests end.
    t.setDaemon(true);
    t.start();
    // Returns only once the game reaches state 2, or fails after waitFor's 15 seconds.
    waitFor(new Check() {
      public boolean ok() {
        return GameScreen.gameState == 2;
      }
    });
  }

  interface Check {
    boolean ok();
  }

  static void waitFor(Check check) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }

  /** Waits until n more frames have run. */
  static void frames(int n) throws Exception {
    // Counted from the frame at the call, so n frames must pass after it.
    final int until = GameScreen.elapsedFrames + n;
    waitFor(new Check() {
      public boolean ok() {
        return GameScreen.elapsedFrames >= until;
      }
    });
  }

  /** What the canvas paints now, as ARGB pixels. */
  static int[] screen() {
    int w = GameScreen.screenWidth, h = GameScreen.screenHeight;
    Image image = Image.createImage(w, h);
    CGame.canvas.paint(image.getGraphics());
    int[] argb = new int[w * h];
    image.getRGB(argb, 0, w, 0, 0, w, h);
    return argb;
  }

  static int pixel(int[] screen, int x, int y) {
    // Row-major by screen width; the alpha byte is dropped so tests compare plain RGB.
    return screen[y * GameScreen.screenWidth + x] & 0xffffff;
  }
}
