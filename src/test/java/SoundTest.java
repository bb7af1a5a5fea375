/*
 * Tests the sound natives by running them inside the script. The root rule is one loop of guarded
 * blocks, one per NATIVES row. run() selects a block by writing its native number into memory[90],
 * then waits for the script to clear it. The sound map, a MIDI, a WAV and a music file are written
 * before start. Tests that swap the map or sound 1 restore the defaults in finally blocks, so
 * later tests see the same setup. Players are read straight from SoundManager to check content
 * types and states.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound map: index 0 -> sound 1 (a WAV), index 1 -> sound 0 (a MIDI), index 2 -> sound 5 (none).
 * The root object's rule runs native memory[90] with arguments memory[91..93] and stores a
 * result in memory[94], then clears memory[90].
 */
public class SoundTest {
  /**
   * Each row is a native number, how many arguments it takes from memory[91] on, and 1 if it
   * pushes a result to store in memory[94].
   */
  static final int[][] NATIVES = {{167, 1, 0}, {169, 1, 1}, {170, 1, 0}, {171, 0, 1}, {172, 1, 0},
      {173, 1, 0}, {174, 3, 0}, {175, 1, 0}, {176, 0, 1}, {177, 0, 0}, {178, 0, 0}};
  static int music;
  static final byte[] MAP = {3, 1, 0, 5, 2, 6, 7};

  @BeforeClass
  public static void start() throws Exception {
    Prog p = new Prog();
    music = p.text("/m.mid");
    ByteArrayOutputStream code = new ByteArrayOutputStream();
    for (int[] n : NATIVES) {
      int f = p.nat(n[0]);
      // Bytes in the block after its guard: two per argument load, two for the call, two for
      // storing a result and four for clearing memory[90]; for 174, 3 * 2 + 2 + 0 + 4 = 12. The
      // guard skips this many bytes when memory[90] is not the row's number.
      int len = 2 * n[1] + 2 + 2 * n[2] + 4;
      code.write(new byte[] {70, 90, (byte) 141, (byte) n[0], 0, 30, 53, (byte) len}, 0, 8);
      for (int a = 0; a < n[1]; a++) {
        code.write(70);
        code.write(91 + a);
      }
      code.write(100);
      code.write(f);
      if (n[2] != 0) {
        code.write(73);
        code.write(94);
      }
      code.write(new byte[] {(byte) 140, 0, 73, 90}, 0, 4);
    }
    int end = p.nat(48);
    code.write(new byte[] {(byte) 140, 0, 100, (byte) end}, 0, 4);
    // The jump back spans everything written so far plus its own three bytes, returning to the
    // first guard after the frame ends.
    int back = -(code.size() + 3);
    code.write(new byte[] {51, (byte) back, (byte) (back >> 8)}, 0, 3);
    byte[] c = code.toByteArray();
    int[] body = new int[c.length];
    for (int i = 0; i < c.length; i++) {
      body[i] = c[i];
    }
    p.obj(p.type(p.cls(-1, p.func(1, 0, body))));
    Emu.put("c.bin", p.build());
    Emu.put("s.map", MAP);
    Emu.put("0", midi(24));
    Emu.put("1", wav(1));
    Emu.put("m.mid", midi(96));
    Emu.start();
  }

  /** Runs native n in the script with the arguments and returns what it pushed. */
  static int run(int n, int... args) throws Exception {
    for (int i = 0; i < args.length; i++) {
      ScriptMemory.memory[91 + i] = args[i];
    }
    ScriptMemory.memory[90] = n;
    // memory[94] is never cleared, so for a native that pushes nothing the value returned is
    // whatever was stored last.
    Emu.waitFor(() -> ScriptMemory.memory[90] == 0);
    return ScriptMemory.memory[94];
  }

  /** Puts a sound map and sound 1 in place, sets the sound flags and lets 167 make a new engine. */
  static void useSounds(byte[] map, byte[] sound1, int flags) throws Exception {
    Emu.put("s.map", map);
    Emu.put("1", sound1);
    run(172, flags);
    CGame.engine = null;
  }

  static void waitMediaTime(Player p) throws Exception {
    Emu.waitFor(() -> p.getMediaTime() > 0);
  }

  @Test
  public void effectPlaysAndIsSoundPlayingReportsIt() throws Exception {
    run(172, 0x84);
    run(167, 1);
    Emu.waitFor(() -> !SoundManager.switching);
    Player p = SoundManager.currentPlayer;
    assertEquals("audio/midi", p.getContentType());
    assertEquals(Player.STARTED, p.getState());
    // Waits for the media time to move, so the sound has really begun before 169 is checked.
    waitMediaTime(p);
    assertEquals(1, run(169, 1));
    // after its end and the one-second hold
    long end = System.currentTimeMillis() + 10000;
    // 169 keeps returning 1 until the sound ends and a one-second hold passes; the loop fails
    // after ten seconds.
    while (run(169, 1) != 0) {
      assertTrue(System.currentTimeMillis() < end);
    }
    assertTrue(p.getState() != Player.STARTED);
    // played again after its end
    run(167, 1);
    Emu.waitFor(() -> !SoundManager.switching);
    assertEquals(Player.STARTED, SoundManager.currentPlayer.getState());
    assertEquals(1, run(169, 1));
    // Puts back the flags the other tests start from.
    run(172, 0x80);
  }

  @Test
  public void preloadedEffectPlaysEachTimeAndIsSoundPlayingMapsTheEffect() throws Exception {
    // all MIDI: every sound is preloaded; effect 0 plays sound 1, effect 1 sound 0
    useSounds(new byte[] {2, 1, 0, 2, 6, 6}, midi(96), 0);
    try {
      for (int play = 0; play < 2; play++) {
        run(167, 0);
        Player p = SoundManager.players[1];
        assertSame(p, SoundManager.currentPlayer);
        assertEquals(Player.STARTED, p.getState());
        waitMediaTime(p);
        // past the one-second hold, 169 reads the effect's own player
        Thread.sleep(1100);
        assertEquals(0, run(169, 1));
        assertEquals(1, run(169, 0));
        long end = System.currentTimeMillis() + 10000;
        while (run(169, 0) != 0) {
          assertTrue(System.currentTimeMillis() < end);
        }
      }
    }
    finally {
      SoundManager.players = null;
      useSounds(MAP, wav(1), 0x80);
    }
  }

  @Test
  public void anEffectTheHostCannotPlayLeavesTheNextOnePlaying() throws Exception {
    // sound 0 is AMR, for which MicroEmulator makes no player; effect 1 plays sound 1, a MIDI
    useSounds(new byte[] {2, 0, 1, 2, 9, 6}, midi(96), 0x84);
    try {
      run(167, 0);
      Emu.waitFor(() -> !SoundManager.switching);
      run(167, 1);
      Emu.waitFor(() -> !SoundManager.switching);
      assertEquals("audio/midi", SoundManager.currentPlayer.getContentType());
      assertEquals(Player.STARTED, SoundManager.currentPlayer.getState());
    }
    finally {
      useSounds(MAP, wav(1), 0x80);
    }
  }

  @Test
  public void musicPlaysPausesResumesAndStops() throws Exception {
    run(174, music, 50, 1);
    Player first = SoundManager.bgmPlayer;
    assertEquals(Player.STARTED, first.getState());
    waitMediaTime(first);
    // 177 closes and drops the music player, so 178 must create a new started player rather than
    // reuse the closed one.
    run(177);
    assertNull(SoundManager.bgmPlayer);
    assertEquals(Player.CLOSED, first.getState());
    assertFalse(SoundManager.bgmPlaying);
    run(178);
    Player again = SoundManager.bgmPlayer;
    assertNotNull(again);
    assertEquals(Player.STARTED, again.getState());
    waitMediaTime(again);
    assertTrue(SoundManager.bgmPlaying);
    run(175, 0);
    assertNull(SoundManager.bgmPlayer);
    assertEquals(Player.CLOSED, again.getState());
    assertFalse(SoundManager.bgmPlaying);
  }

  @Test
  public void soundRules() throws Exception {
    // on demand, map index 0 plays sound 1, the WAV
    run(172, 0x80);
    run(167, 0);
    Player p = SoundManager.currentPlayer;
    assertEquals("audio/x-wav", p.getContentType());
    waitMediaTime(p);
    // The engine's current index is the sound number, 1, not the map index 0.
    assertEquals(1, CGame.engine.currentIndex);
    // index past mapLength, then a map entry past the sounds
    run(167, 3);
    run(167, 2);
    // Neither a map index past the map nor a map entry naming a missing sound replaces the playing
    // WAV or shows a message.
    assertSame(p, SoundManager.currentPlayer);
    assertEquals(1, CGame.engine.currentIndex);
    assertNull(GameScreen.shownMessage);

    // Values are clamped to 0..100: 150 reads back as 100 and -5 as 0; 173 with 176 follows the
    // same range.
    run(170, 150);
    assertEquals(100, run(171));
    run(170, -5);
    assertEquals(0, run(171));
    run(173, 300);
    assertEquals(100, run(176));
    run(173, -20);
    assertEquals(0, run(176));
  }

  static byte[] wav(double seconds) throws Exception {
    // At 8000 samples a second, wav(1) holds 8000 16-bit mono samples, 16000 bytes.
    int n = (int) (8000 * seconds);
    byte[] pcm = new byte[2 * n];
    for (int i = 0; i < n; i++) {
      // A sine with a 20-sample period, 400 Hz at this rate, at amplitude 8000; the low byte is
      // written first to match the little-endian format below.
      int v = (int) (Math.sin(i * Math.PI / 10) * 8000);
      pcm[2 * i] = (byte) v;
      pcm[2 * i + 1] = (byte) (v >> 8);
    }
    AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm),
        new AudioFormat(8000, 16, 1, true, false), n);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
    return out.toByteArray();
  }

  /** One note of the given ticks (24 ticks: half a second). */
  static byte[] midi(int ticks) throws Exception {
    // 24 ticks per quarter note; at the MIDI default of 120 beats a minute a quarter lasts half a
    // second, so midi(96) plays about two seconds.
    Sequence s = new Sequence(Sequence.PPQ, 24);
    Track t = s.createTrack();
    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), ticks));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MidiSystem.write(s, 0, out);
    return out.toByteArray();
  }
}
