/*
 * Runs the example game image for three frames after storing it as c.bin, then checks its caption,
 * one red and one black pixel, and that the canvas is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class StartTest {
  @Test
  public void exampleGameStartsAndItsCanvasPaints() throws Exception {
    Emu.put("c.bin", Files.readAllBytes(Paths.get("example/c.bin")));
    Emu.start();
    Emu.frames(3);
    assertEquals("Example game", GameScreen.captionText);
    int[] screen = Emu.screen();
    assertEquals(0xff0000, Emu.pixel(screen, 50, 70));
    assertEquals(0x000000, Emu.pixel(screen, 20, 120));
    assertTrue(CGame.canvas.isShown());
  }
}
