import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One image: the root object (id 1) computes a result, then tries the runtime's rules on the other
 * objects: B (2) has a virtual method, K (3) is bound to O (4), Z (5) divides by zero, X (6) is of a
 * class whose parent is class 5.
 */
public class ScriptRuntimeTest {
  static int[] mem() {
    return ScriptMemory.memory;
  }

  @BeforeClass
  public static void start() throws Exception {
    Prog p = new Prog();
    int end = p.nat(48), caption = p.nat(60), intToText = p.nat(215), append = p.nat(219);
    int delete = p.nat(37), startObj = p.nat(38), bind = p.nat(49);
    int r = p.text("R=");
    int add3 = p.func(1, 0, 60, -4, 140, 3, 1, 111);
    int method2 = p.func(1, 0, 141, 100, 0, 111);
    int idle = p.func(1, 0, 140, 0, 100, end, 50, -6);
    // memory[61]++ every frame
    int count = p.func(1, 0, 70, 61, 7, 73, 61, 140, 0, 100, end, 50, -11);
    int divide = p.func(1, 0, 140, 1, 140, 0, 4, 140, 0, 100, end, 50, -6);
    int root = p.func(1, 2,
        140, 6, 140, 7, 3, 100, add3,                  // add3(6 * 7) = 45
        140, 2, 104, 2, 1, 62, 0,                      // v = 45 + B.method2() = 145
        140, 1, 162, 2, 0, 0, 0,                       // switch (1)
        1, 0, 0, 0, 12, 0, 0, 0, 2, 0, 0, 0, 8, 0, 0, 0,
        140, 30, 50, 6, 140, 10, 50, 2, 140, 20,       // default 30, case 1: 10, case 2: 20
        60, 0, 1, 62, 0,                               // v = 155
        140, 3, 132, 62, 1,                            // a = new int[3]
        60, 0, 60, 1, 140, 2, 95,                      // a[2] = v
        60, 1, 140, 2, 92, 60, 1, 96, 1, 62, 0,        // v = a[2] + a.length = 158
        60, 0, 73, 50,                                 // memory[50] = v
        120, r, 211, 120, 0, 211, 60, 0, 100, intToText, // t = "R="; u = "" + v
        100, append, 80, 15, 100, caption,             // caption(t + u)
        140, 6, 200, 5, 73, 63, 140, 6, 200, 1, 73, 64, // memory[63], [64]: X instance of 5, of 1
        140, 3, 132, 211, 73, 65, 133,                 // memory[65] = id of a freed array
        140, 3, 132, 73, 66,                           // memory[66] = id of the next array
        140, 4, 100, startObj, 140, 3, 100, startObj,  // start O and K
        140, 3, 140, 4, 100, bind,                     // bind K to O
        140, 5, 100, startObj,                         // start Z
        140, 0, 100, end,                              // next frame:
        140, 4, 100, delete,                           // delete O
        70, 62, 7, 73, 62, 140, 0, 100, end, 50, -11); // memory[62]++ every frame
    p.cls(-1, root, 0);
    p.cls(-1, 0, 0, method2);
    p.cls(-1, count);
    p.cls(-1, idle);
    p.cls(-1, divide);
    // Class 5 has no methods and only serves as X's parent.
    p.cls(-1);
    p.cls(5, idle);
    for (int c = 0; c <= 6; c++) {
      // No object of class 5, so X gets id 6 and ids 1 to 6 match the objects named above.
      if (c != 5) {
        p.obj(p.type(c));
      }
    }
    Emu.put("c.bin", p.build());
    Emu.start();
    Emu.frames(3);
  }

  @Test
  public void scriptsComputeThroughCallsSwitchArraysAndTexts() throws Exception {
    assertEquals(158, mem()[50]);
    assertEquals("R=158", GameScreen.captionText);
  }

  @Test
  public void instanceOfIdReuseBoundDeleteAndCrash() throws Exception {
    assertEquals(1, mem()[63]);
    assertEquals(0, mem()[64]);
    // The freed array took an id past the six objects, and the next array reuses it.
    assertTrue(mem()[65] > 6);
    assertEquals(mem()[65], mem()[66]);

    int ran = mem()[62];
    Emu.frames(5);
    // K counted one frame only: deleting O also stopped K, which is bound to it.
    assertEquals(1, mem()[61]);
    for (int i = 0; i < ScriptCode.vmCount; i++) {
      ScriptVm vm = ScriptCode.vms[i];
      assertTrue(vm == null || vm.objectId != 3 && vm.objectId != 4);
    }
    // Object 3's base is 0 once K is gone.
    assertEquals(0, ScriptMemory.objectBase[3]);

    String report = GameScreen.shownMessage;
    assertTrue(report, report.contains("ArithmeticException") && report.contains("ObjId=5"));
    // The root keeps running after Z's crash.
    assertTrue(mem()[62] >= ran + 5);
  }
}
