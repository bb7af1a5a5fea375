/*
 * Drives one running MIDlet through key input, text boxes, pausing, frame timing and shutdown by
 * writing control words into script memory and watching what the script writes back. start builds
 * the image once. Each test then pokes memory slots and waits on frames or on memory: 59 picks the
 * key table, 60 names the object to start, 58 makes the handler consume events and 61 sets a frame
 * delay. All tests share that single session and run in name order, so t6, which ends the MIDlet,
 * must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One image: the root object (1), also the event source, copies keyMap[mem 59] to mem 50 (and ORs
 * it into mem 57), counts its frames in mem 51 and starts the object the test puts in mem 60:
 * 2 asks twice for its text and once more with no room for one, 3 calls SYSTEM_END, 4 tries
 * the key and timing rules, 5 sets the frame delay to mem 61 every frame. The event handler
 * stores the event in mem 53, counts in mem 54 and consumes it when mem 58 is set.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoopKeysTest {
  static int textSlot;

  @BeforeClass
  public static void start() throws Exception {
    Prog p = new Prog();
    // Handles of native functions, numbered in the order they are created; the script bytes below
    // refer to these handles, not to the native numbers.
    int end = p.nat(48), key = p.nat(6), startObj = p.nat(38), source = p.nat(41);
    int event = p.nat(39), result = p.nat(40), input = p.nat(11), quit = p.nat(8);
    int map = p.nat(5), setDelay = p.nat(30), getDelay = p.nat(31), mode = p.nat(42);
    textSlot = p.text("old");
    int root = p.func(1, 0, 60, -4, 100, source,
        70, 59, 100, key, 73, 50, 70, 50, 70, 57, 21, 73, 57, 70, 51, 7, 73, 51,
        70, 60, 53, 8, 70, 60, 100, startObj, 140, 0, 73, 60,
        140, 0, 100, end, 50, -36);
    int handler = p.func(1, 0, 100, event, 73, 53, 70, 54, 7, 73, 54, 70, 58, 100, result, 110);
    int ask = p.func(1, 0,
        140, 0, 140, 20, 60, -4, 140, 0, 100, input, 70, 52, 7, 73, 52,
        140, 0, 140, 20, 60, -4, 140, 0, 100, input, 70, 52, 7, 73, 52,
        140, 0, 140, 0, 60, -4, 140, 0, 100, input, 70, 52, 7, 73, 52,
        140, 0, 100, end, 50, -6);
    int exit = p.func(1, 0, 100, quit, 140, 0, 100, end, 50, -6);
    int rules = p.func(1, 0, 140, 1, 100, map, 140, 7, 100, map,
        140, 100, 100, setDelay, 100, getDelay, 73, 56, 140, 0, 100, setDelay, 100, getDelay, 73, 55,
        140, 1, 100, mode, 140, 0, 100, end, 50, -6);
    // Objects get ids 1 to 5 in this order, and these ids are the values the tests put in mem 60;
    // the root's class lists the handler second, at method slot 1.
    p.obj(p.type(p.cls(-1, root, handler)));
    // Field 14 of the asking object holds the text slot that the input box edits.
    p.obj(p.type(p.cls(-1, ask)), 14, textSlot);
    p.obj(p.type(p.cls(-1, exit)));
    p.obj(p.type(p.cls(-1, rules)));
    p.obj(p.type(p.cls(-1, p.func(1, 0, 70, 61, 100, setDelay, 140, 0, 100, end, 50, -10))));
    Emu.put("c.bin", p.build());
    Emu.start();
    Emu.frames(2);
  }

  static int[] mem() {
    return ScriptMemory.memory;
  }

  static void key(int code, boolean down) throws Exception {
    // Polls until GameController.inputDelayUntil has passed, so each key is sent after that time,
    // then lets two frames run so the script has seen it.
    while (System.currentTimeMillis() < GameController.inputDelayUntil) {
      Thread.sleep(20);
    }
    if (down) {
      CGame.canvas.keyPressed(code);
    }
    else {
      CGame.canvas.keyReleased(code);
    }
    Emu.frames(2);
  }

  static int code(int action) {
    return CGame.canvas.getKeyCode(action);
  }

  static TextBox openedBox() throws Exception {
    Emu.waitFor(() -> GameController.textBoxShown);
    return CGame.textBox;
  }

  static Command command(TextBox box, int type) throws Exception {
    // getCommands is not public on Displayable, so it is reached by reflection; the first command
    // of the wanted type is returned, and finding none fails the test.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    for (Object c : (Vector<?>) m.invoke(box)) {
      if (((Command) c).getCommandType() == type) {
        return (Command) c;
      }
    }
    throw new AssertionError("no command " + type);
  }

  @Test
  public void t1_keyReachesScriptThroughKeyMapAndEvent() throws Exception {
    mem()[59] = 4;
    int events = mem()[54];
    key(code(Canvas.FIRE), true);
    assertEquals(1, mem()[50]);
    assertEquals(4, mem()[53]);
    assertEquals(events + 1, mem()[54]);
    key(code(Canvas.FIRE), false);
    assertEquals(0, mem()[50]);
    // The release changes mem 50 back but adds no counted event.
    assertEquals(events + 1, mem()[54]);
  }

  @Test
  public void t2_textInputAppliedThenCancelled() throws Exception {
    mem()[60] = 2;
    TextBox box = openedBox();
    assertEquals("old", box.getString());
    box.setString("typed");
    CGame.instance.commandAction(command(box, Command.OK), box);
    Emu.waitFor(() -> mem()[52] == 1);
    assertEquals("typed", ScriptCode.getTextString(textSlot));
    box = openedBox();
    assertEquals("typed", box.getString());
    box.setString("other");
    // Holds the box open for a second; the frame count taken next shows whether the frames missed
    // during the wait are replayed once the box closes.
    Thread.sleep(1000);
    int frames = GameScreen.elapsedFrames;
    CGame.instance.commandAction(command(box, Command.CANCEL), box);
    // then a box that cannot be made opens nothing and the script goes on
    Emu.waitFor(() -> mem()[52] == 3);
    assertEquals("typed", ScriptCode.getTextString(textSlot));
    assertFalse(CGame.inputActive);
    Emu.frames(2);
    assertTrue("no backlog after the wait", GameScreen.elapsedFrames - frames < 10);
  }

  @Test
  public void t3_pauseStopsFramesAndResumeGoesOn() throws Exception {
    CGame.instance.pauseApp();
    // The short sleep lets a frame already under way finish before counting starts.
    Thread.sleep(100);
    int frames = GameScreen.elapsedFrames, seen = mem()[51];
    Thread.sleep(300);
    assertEquals(frames, GameScreen.elapsedFrames);
    CGame.instance.startApp();
    Emu.frames(3);
    assertTrue(mem()[51] >= seen + 3);
  }

  @Test
  public void t4_keyMappingConsumedEventAndFrameDelayRules() throws Exception {
    mem()[59] = 4;
    // With mem 58 set the handler consumes the event, so the key still counts as an event but
    // never reaches mem 50.
    mem()[58] = 1;
    int events = mem()[54];
    key(code(Canvas.FIRE), true);
    assertEquals(events + 1, mem()[54]);
    assertEquals(0, mem()[50]);
    key(code(Canvas.FIRE), false);
    mem()[58] = 0;

    mem()[60] = 4;
    Emu.waitFor(() -> mem()[55] != 0);
    // A delay of 100 reads back as 100, while a delay of 0 reads back as 1000 /
    // Settings.frameRate, the default.
    assertEquals(100, mem()[56]);
    assertEquals(1000 / Settings.frameRate, mem()[55]);
    int frames = GameScreen.elapsedFrames;
    Thread.sleep(1000);
    int ran = GameScreen.elapsedFrames - frames;
    assertTrue(ran + " frames a second", ran >= 12 && ran <= 28);
    mem()[59] = 9;
    mem()[57] = 0;
    // The press goes straight to the canvas without waiting for the input delay, and the release
    // follows through key(), so both may land in the same frame.
    CGame.canvas.keyPressed(Canvas.KEY_NUM9);
    key(Canvas.KEY_NUM9, false);
    assertEquals("table 1 kept, tap kept by inputMode", 1, mem()[57]);
    // Mapping 2 is refused; mapping 0 is put back for the later tests.
    assertFalse(Settings.setKeyMapping(2));
    Settings.setKeyMapping(0);
  }

  @Test
  public void t5_aNewFrameDelayGoesOnFromTheCurrentFrame() throws Exception {
    mem()[61] = 500;
    mem()[60] = 5;
    Emu.waitFor(() -> Settings.frameDelay == 500);
    int frames = GameScreen.elapsedFrames;
    Thread.sleep(2000);
    int ran = GameScreen.elapsedFrames - frames;
    // At 500 ms a frame, two seconds give about 4 frames; the range 2 to 6 allows for the frame
    // already running and for jitter.
    assertTrue(ran + " frames in 2 s", ran >= 2 && ran <= 6);
    mem()[61] = 0;
    Emu.waitFor(() -> Settings.frameDelay == 0);
    frames = GameScreen.elapsedFrames;
    Thread.sleep(1000);
    ran = GameScreen.elapsedFrames - frames;
    assertTrue(ran + " frames a second", ran >= 12 && ran <= 28);
  }

  @Test
  public void t6_systemEndEndsTheMidlet() throws Exception {
    mem()[60] = 3;
    Emu.waitFor(() -> !CGame.active);
    // destroyed is a private field of MicroEmulator's MIDlet class, read by reflection to see that
    // the MIDlet was destroyed and not only paused.
    Field destroyed = MIDlet.class.getDeclaredField("destroyed");
    destroyed.setAccessible(true);
    Emu.waitFor(() -> {
      try {
        return destroyed.getBoolean(CGame.instance);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    int frames = GameScreen.elapsedFrames;
    Thread.sleep(200);
    assertEquals(frames, GameScreen.elapsedFrames);
  }
}
