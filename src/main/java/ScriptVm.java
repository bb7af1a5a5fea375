/*
 * Interprets script bytecode from ScriptCode.code on behalf of one object. Operands, call frames
 * and locals live in this VM's own int stack, while object fields live in the shared
 * ScriptMemory.memory heap, reached through ScriptMemory.objectBase plus an offset from
 * ScriptCode.fieldOffsets. execute fetches and dispatches opcodes until a return reaches a frame
 * whose saved pc is negative, the shut-down opcode runs, or a native call returns true.
 * callFunction and returnFromCall push and pop frames, and native numbers below 200 go to
 * callNative while larger ones go to callExtendedNative; both drive GameScreen, Settings,
 * SoundManager, CGame and the text tables. Failures are caught, formatted with the last opcode
 * position and stack depth, and shown through GameScreen.showMessage.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Image;

class ScriptVm
{
    public static boolean verbose = false;
    /**
     * Shared by every VM and created on the first call of native 600; each later call reuses it
     * and reads back its minX, minY, maxX and maxY.
     */
    public static Bounds boundsHelper;
    
    public int stack[];      // stack
    public int sp;           // stack pointer (grows upwards)
    public int frameBase;    // base of current stack frame
    public int pc;           // program counter into the bytecode
    public int objectId;     // ID of the object this VM runs for
    public boolean halted;
    public int callerId;
    
    /**
     * Offset of the opcode now running, set on each fetch and printed in hex by every crash
     * report; -1 until the first fetch.
     */
    int lastPc;
    /**
     * Opcode now running, or -1 before the first fetch; only the interpreter crash report prints
     * it.
     */
    int currentOpcode;
    
    
    /**
     * The stack starts empty with frameBase 0, and its size is fixed here and never grows, so
     * ruleStackSize bounds operands, locals and call frames together; going past it throws and
     * ends the run through execute's handler.
     */
    public ScriptVm(int iobjectId, int ipc, int icallerId, int ruleStackSize) {
        pc = ipc;
        sp = frameBase = 0;
        callerId = icallerId;
        objectId = iobjectId;
        stack = new int[ruleStackSize];
    }
    
    
    /**
     * Runs the VM until the script returns, shuts down or a native call
     * asks it to stop.
     */
    public void execute() 
    {
        // Reset before any check so a crash report for this run never shows the opcode of an
        // earlier run.
        lastPc = -1;
        currentOpcode = -1;
        try {
            int l2, l3;
            int l7, l8, l9;
            int lb;
            
            // opt: run rule only if the encapsulating object on screen
            if (objectId != 0) {
                // rmcId is the start index of this object's record in ScriptMemory.memory; every
                // field access below adds an offset taken from ScriptCode.fieldOffsets to that
                // base.
                int rmcId = ScriptMemory.objectBase[objectId];
                int screenObjectId = ScriptMemory.memory[rmcId + ScriptCode.fieldOffsets[42]];
                
                // A field value of 1 makes the run depend on the object's box meeting the view, a
                // value of 2 skips the run entirely, and any other value runs the rule with no
                // check.
                if (screenObjectId == 1) {
                    // skip objects outside the visible area
                    l9 = ScriptMemory.memory[rmcId + ScriptCode.fieldOffsets[43]];
                    l7 = ScriptMemory.memory[rmcId + ScriptCode.fieldOffsets[44]];
                    l8 = ScriptMemory.memory[rmcId + ScriptCode.fieldOffsets[45]];
                    lb = ScriptMemory.memory[rmcId + ScriptCode.fieldOffsets[46]];
                    // The tests treat l9 and l8 as the left and top edges and l7 and lb as the
                    // right and bottom edges; an edge lying exactly on a view edge still counts as
                    // visible. With viewX 0 and viewWidth 176, a right edge of -1 returns at once
                    // while 0 runs.
                    if ((l7 < GameScreen.viewX) || (lb < GameScreen.viewY) || (l9 > GameScreen.viewX + GameScreen.viewWidth) || (l8 > GameScreen.viewY + GameScreen.viewHeight)) {
                        return;
                    }
                } else if (screenObjectId == 2) {
                    return;
                }
            }
            
            // The loop has no exit condition; it ends only through a return inside a handler or
            // through the catch below.
            while(true)
            {
                // Opcodes are read as unsigned bytes 0 to 255, and pc moves past the opcode before
                // the handler reads its operands, so each handler starts with pc on its first
                // operand byte.
                int op = ScriptCode.code[pc++] & 0xff;
                currentOpcode = op;
                // Saved from pc-1 because pc has already moved past the opcode; crash reports use
                // it to point at the failing instruction.
                lastPc = pc-1;
                
                switch(op) {
                // These three opcodes only consume their own byte.
                case 0: // nop
                case 160: // fadestart
                case 161: // fadehalt
                    break;
                
                // integer math
                case 96: // get array length
                    // The top holds an array object id and is replaced by the low 24 bits of the
                    // header word at offset 0; the upper 8 bits of that word take no part in the
                    // length. A header of 0x02000010 yields 16.
                    stack[sp-1] = 0xffffff &
                        ScriptMemory.memory[ScriptMemory.objectBase[stack[sp-1]] + 0];
                    break;
                case 1: // add-int;
                    // Each binary operation first lowers sp, so stack[sp] is the right operand and
                    // stack[sp-1] the left operand and the result slot. Pushing 7 then 3 and
                    // running sub-int leaves 4.
                    sp--; stack[sp-1] += stack[sp]; break;
                case 2: // sub-int;
                    sp--; stack[sp-1] -= stack[sp]; break;
                case 3: // mult-int;
                    sp--; stack[sp-1] *= stack[sp]; break;
                case 4: // div-int;
                    // Java integer division truncates toward zero, so -7 / 2 gives -3; a zero
                    // divisor throws ArithmeticException, which ends the run through the outer
                    // handler.
                    sp--; stack[sp-1] /= stack[sp]; break;
                case 5: // mod-int
                    // The remainder takes the sign of the dividend: -7 % 3 gives -1 and 7 % -3
                    // gives 1.
                    sp--; stack[sp-1] %= stack[sp]; break;
                case 6: // neg-int
                    // Multiplying by -1 negates; Integer.MIN_VALUE stays unchanged because its
                    // negation overflows back to itself.
                    stack[sp-1] *= -1; break;
                case 65: // mult-add
                    // Stack from bottom holds a, b, c and is reduced to a + b * c with two slots
                    // popped; 10, 3, 4 gives 22.
                    stack[sp-3] += stack[sp-2] * stack[sp-1];
                    sp -= 2;
                    break;
                case 7: // inc-int
                    stack[sp-1]++; break;
                case 8: // dec-int
                    stack[sp-1]--; break;
                case 10: // inc-mem
                    // The operand is a signed byte, so offsets -128 to 127 from frameBase are
                    // reachable; negative offsets land in the three-word frame header and the
                    // arguments below it.
                    lb = ScriptCode.code[pc++];
                    stack[frameBase + lb]++; break;
                case 11: // dec-mem
                    lb = ScriptCode.code[pc++];
                    stack[frameBase + lb]--; break;
                    
                // bitmask manipulation
                case 20: // and
                    sp--; stack[sp-1] &= stack[sp]; break;
                case 21: // or
                    sp--; stack[sp-1] |= stack[sp]; break;
                case 22: // xor
                    sp--; stack[sp-1] ^= stack[sp]; break;
                case 23: // not
                    stack[sp-1] = ~stack[sp-1]; break;
                case 24: // shiftleft
                    // Java uses only the low 5 bits of the shift count, so 1 << 33 gives 2.
                    sp--; stack[sp-1] = stack[sp-1] << stack[sp]; break;
                case 25: // shiftright
                    // The arithmetic shift copies the sign bit, so -8 >> 1 gives -4, while the
                    // unsigned form below fills with zeros and gives 2147483644.
                    sp--; stack[sp-1] = stack[sp-1] >> stack[sp]; break;
                case 26: // shiftright-unsigned
                    sp--; stack[sp-1] = stack[sp-1] >>> stack[sp]; break;
                    
                // integer compare
                case 30: // i-equal
                    sp--;
                    // Each comparison replaces the two operands with 1 for true or 0 for false.
                    stack[sp-1] = (stack[sp-1] == stack[sp]) ? 1 : 0;
                    break;
                case 31: // i-nequal
                    sp--;
                    stack[sp-1] = (stack[sp-1] != stack[sp]) ? 1 : 0;
                    break;
                case 32: // i-less
                    sp--;
                    stack[sp-1] = (stack[sp-1] < stack[sp]) ? 1 : 0;
                    break;
                case 33: // i-greater
                    sp--;
                    stack[sp-1] = (stack[sp-1] > stack[sp]) ? 1 : 0;
                    break;
                case 34: // i-lessequal
                    sp--;
                    stack[sp-1] = (stack[sp-1] <= stack[sp]) ? 1 : 0;
                    break;
                case 35: // i-greatequal
                    sp--;
                    stack[sp-1] = (stack[sp-1] >= stack[sp]) ? 1 : 0;
                    break;
                    
                // integer logical
                case 40: // i-lnot
                    // Zero becomes 1 and every nonzero value becomes 0.
                    stack[sp-1] = (stack[sp-1] == 0) ? 1 : 0;
                    break;
                case 41: // i-land
                    sp--;
                    // Both operands are already on the stack, so the logical and and or do not
                    // skip evaluating the second one; any nonzero value counts as true.
                    stack[sp-1] = (stack[sp-1] != 0 && stack[sp] != 0) ? 1 : 0;
                    break;
                case 42: // i-lor
                    sp--;
                    stack[sp-1] = (stack[sp-1] == 0 && stack[sp] == 0) ? 0 : 1;
                    break;
                    
                // jumps
                case 50: // jump
                    // The signed byte offset is added to pc after the operand has been read; a
                    // jump at offset 100 with operand -2 lands on 100 again.
                    lb = ScriptCode.code[pc++];
                    pc += lb;
                    break;
                case 51: // jump32
                    // 16-bit operands are little-endian; the low byte is masked and the high byte
                    // keeps its sign, giving -32768 to 32767, so bytes 0xFE 0xFF give -2.
                    lb = (ScriptCode.code[pc++] & 0xff) |
                            (ScriptCode.code[pc++] << 8);
                    pc += lb;
                    break;
                case 52: // jump32long
                    // 32-bit little-endian operand; only the top byte is left unmasked, and its
                    // sign lands in bit 31, so the value covers the full int range.
                    lb = (ScriptCode.code[pc++] & 0xff) |
                            (ScriptCode.code[pc++] & 0xff) << 8 |
                            (ScriptCode.code[pc++] & 0xff) << 16 |
                            ScriptCode.code[pc++] << 24;
                    pc += lb;
                    break;
                case 53: // jump-zero
                    lb = ScriptCode.code[pc++];
                    // The condition is popped whether or not the jump is taken, and the offset is
                    // read first, so pc always moves past the operand.
                    if (stack[--sp] == 0) {
                        pc += lb;
                    }
                    break;
                case 54: // jump-zero32
                    lb = (ScriptCode.code[pc++] & 0xff) |
                            (ScriptCode.code[pc++] << 8);
                    if (stack[--sp] == 0) {
                        pc += lb;
                    }
                    break;
                case 55: // jump-zero32long
                    lb = (ScriptCode.code[pc++] & 0xff) |
                            (ScriptCode.code[pc++] & 0xff) << 8 |
                            (ScriptCode.code[pc++] & 0xff) << 16 |
                            ScriptCode.code[pc++] << 24;
                    if (stack[--sp] == 0) {
                        pc += lb;
                    }
                    break;
                case 56: // jump-not-zero
                    lb = ScriptCode.code[pc++];
                    if (stack[--sp] != 0) {
                        pc += lb;
                    }
                    break;
                case 57: // jump-not-zero32
                    lb = (ScriptCode.code[pc++] & 0xff) |
                            (ScriptCode.code[pc++] << 8);
                    if (stack[--sp] != 0) {
                        pc += lb;
                    }
                    break;
                case 58: // jump-not-zero32long
                    lb = (ScriptCode.code[pc++] & 0xff) |
                            (ScriptCode.code[pc++] & 0xff) << 8 |
                            (ScriptCode.code[pc++] & 0xff) << 16 |
                            ScriptCode.code[pc++] << 24;
                    if (stack[--sp] != 0) {
                        pc += lb;
                    }
                    break;
                    
                // Copies a frame slot at a signed offset from frameBase onto the top; the 16-bit
                // form below reaches slots from -32768 to 32767.
                case 60: // push-int (byte offset)
                    lb = ScriptCode.code[pc++];
                    stack[sp++] = stack[frameBase + lb];
                    break;
                case 61: // push-int (16bit offset)
                    lb = (ScriptCode.code[pc++] & 0xff) |
                            (ScriptCode.code[pc++] << 8);
                    stack[sp++] = stack[frameBase + lb];
                    break;
                case 62: // pop-int (byte offset)
                    lb = ScriptCode.code[pc++];
                    // Pops the top into the frame slot, the inverse of push-int.
                    stack[frameBase + lb] = stack[--sp];
                    break;
                case 63: // pop-int (16bit offset)
                    lb = (ScriptCode.code[pc++] & 0xff) |
                            (ScriptCode.code[pc++] << 8);
                    stack[frameBase + lb] = stack[--sp];
                    break;
                case 64: // erase-int
                    lb = ScriptCode.code[pc++];
                    // Zeroes a frame slot in place without touching sp.
                    stack[frameBase + lb] = 0;
                    break;
                
                case 70: // get-gstack-int
                    // Global slots are indexes straight into ScriptMemory.memory; unlike frame
                    // offsets this operand is masked, so it is 0 to 255, and the 16-bit form
                    // covers 0 to 65535.
                    lb = ScriptCode.code[pc++] & 0xff;
                    stack[sp++] = ScriptMemory.memory[lb]; break;
                case 71: // get-gstack-int16
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         ((ScriptCode.code[pc++] & 0xff) << 8);
                    stack[sp++] = ScriptMemory.memory[lb]; break;
                case 72: // get-gstack-int32
                    // Every byte is masked here, unlike jump32long, but shifting the top byte by
                    // 24 still puts its high bit in bit 31, so an index can come out negative.
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         ((ScriptCode.code[pc++] & 0xff) << 8) |
                         ((ScriptCode.code[pc++] & 0xff) << 16) |
                         ((ScriptCode.code[pc++] & 0xff) << 24);
                    stack[sp++] = ScriptMemory.memory[lb]; break;
                case 73: // set-gstack-int
                    lb = ScriptCode.code[pc++] & 0xff;
                    ScriptMemory.memory[lb] = stack[--sp]; break;
                case 74: // set-gstack-int16
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         ((ScriptCode.code[pc++] & 0xff) << 8);
                    ScriptMemory.memory[lb] = stack[--sp]; break;
                case 75: // set-gstack-int32
                    lb = ((ScriptCode.code[pc++] & 0xff)) |
                         ((ScriptCode.code[pc++] & 0xff) << 8) |
                         ((ScriptCode.code[pc++] & 0xff) << 16) |
                         ((ScriptCode.code[pc++] & 0xff) << 24);
                    ScriptMemory.memory[lb] = stack[--sp]; break;
                    
                case 80: // get-rmo-int
                    lb = ScriptCode.code[pc++] & 0xff;
                    // Replaces the object id on top with the field at the unsigned operand offset
                    // from that object's base.
                    stack[sp-1] = ScriptMemory.memory[ScriptMemory.objectBase[stack[sp-1]] + lb]; break;
                case 81: // get-rmo-int16
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         ((ScriptCode.code[pc++] & 0xff) << 8);
                    stack[sp-1] = ScriptMemory.memory[ScriptMemory.objectBase[stack[sp-1]] + lb]; break;
                case 82: // set-rmo-int
                    lb = ScriptCode.code[pc++] & 0xff;
                    // The object id is on top with the value to store under it; the value must be
                    // pushed first, and both slots are popped.
                    ScriptMemory.memory[ScriptMemory.objectBase[stack[sp-1]] + lb] = stack[sp-2];
                    sp -= 2;
                    break;
                case 83: // set-rmo-int16
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         ((ScriptCode.code[pc++] & 0xff) << 8);
                    ScriptMemory.memory[ScriptMemory.objectBase[stack[sp-1]] + lb] = stack[sp-2];
                    sp -= 2;
                    break;
                case 84: // get-caller-int
                    lb = ScriptCode.code[pc++] & 0xff;
                    // stack[frameBase-1] holds the current call's parameter count, so frameBase -
                    // count - 3 is its first argument, used here as an object id. With frameBase
                    // 20 and two parameters that is slot 15, the same slot returnFirstArg returns.
                    l3 = stack[frameBase - stack[frameBase-1] - 3];
                    lb = ScriptMemory.memory[ScriptMemory.objectBase[l3] + lb];
                    stack[sp++] = lb;
                    break;
                case 85: // get-caller-int16
                    {
                        lb = (ScriptCode.code[pc++] & 0xff) |
                             ((ScriptCode.code[pc++] & 0xff) << 8);
                        l3 = stack[frameBase - stack[frameBase-1] - 3];
                        lb = ScriptMemory.memory[ScriptMemory.objectBase[l3] + lb];
                        stack[sp++] = lb; break;
                    }
                    
                case 86: // set-caller-int
                    lb = (ScriptCode.code[pc++] & 0xff);
                    l3 = stack[frameBase - stack[frameBase-1] - 3];
                    ScriptMemory.memory[ScriptMemory.objectBase[l3] + lb] = stack[--sp];
                    break;
                case 87: // set-caller-int16
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         ((ScriptCode.code[pc++] & 0xff) << 8);
                    l3 = stack[frameBase - stack[frameBase-1] - 3];
                    ScriptMemory.memory[ScriptMemory.objectBase[l3] + lb] = stack[--sp]; break;
                    
                // array element access
                case 90: // array-get (int8)
                    // The array id lies under the index; the element replaces the array id and one
                    // slot is popped. The opcode alone picks an element width of 1, 2 or 4 bytes.
                    stack[sp-2] = ScriptCode.getArrayInt8(stack[sp-2], stack[sp-1]);
                    sp--;
                    break;
                case 91: // array-get (int16)
                    stack[sp-2] = ScriptCode.getArrayInt16(stack[sp-2], stack[sp-1]);
                    sp--;
                    break;
                case 92: // array-get (int32)
                    stack[sp-2] = ScriptCode.getArrayInt32(stack[sp-2], stack[sp-1]);
                    sp--;
                    break;
                case 93: // array-set (int8)
                    // The value is deepest, then the array id, then the index on top; all three
                    // are popped.
                    ScriptCode.setArrayInt8(stack[sp-2], stack[sp-1], stack[sp-3]);
                    sp -= 3;
                    break;
                case 94: // array-set (int16)
                    ScriptCode.setArrayInt16(stack[sp-2], stack[sp-1], stack[sp-3]);
                    sp -= 3;
                    break;
                case 95: // array-set (int32)
                    ScriptCode.setArrayInt32(stack[sp-2], stack[sp-1], stack[sp-3]);
                    sp -= 3;
                    break;
                    
                // call and return opcodes
                case 110: // return
                // returnFromCall gives true when the frame's saved pc is negative, meaning no
                // bytecode caller waits, and execute then stops.
                if (returnFromCall()) {
                    return;
                }
                break;
                case 100: // call
                // The unsigned operand indexes ScriptCode.functions; a native callee that returns
                // true ends this run as well.
                lb = ScriptCode.code[pc++] & 0xff;
                if (callFunction(ScriptCode.functions[lb])) {
                    return;
                }
                break;
                        
                case 101: // call16
                lb = (ScriptCode.code[pc++] & 0xff) |
                     ((ScriptCode.code[pc++] & 0xff) << 8);
                if (callFunction(ScriptCode.functions[lb])) {
                    return;
                }
                break;
                        
                case 102: // call-virtual
                lb = ScriptCode.code[pc++] & 0xff;
                try {
                    // The caller pushes the argument count last; it is popped here and the
                    // receiver object id sits just below the arguments. The receiver's header word
                    // at offset 0 indexes ScriptCode.classes directly, and the operand picks the
                    // entry in its method table.
                    l3 = stack[--sp]; // argument count
                    l9 = stack[sp - 1 - l3]; // RMO ID below the arguments
                    l8 = ScriptCode.classes[ScriptMemory.memory[ScriptMemory.objectBase[l9] + 0]].methodTable[lb];
                    if (callFunction(ScriptCode.functions[l8])) {
                        return;
                    }
                } catch (Throwable ex) {
                    String dbg = "";
                    dbg += "crash in callVirtual function:";
                    dbg += "\nex=" + ex.toString();
                    dbg += "\nPC=" + Integer.toHexString(lastPc);
                    dbg += "\nRMCObjId=" + objectId;
                    dbg += "\ndetectProbs=Off";
                    dbg += "\nStack=" + sp + "/" + stack.length;
                  
                    logError(dbg);
                    GameScreen.showMessage(500000, dbg);
                }
                break;

                case 103: // call-virtual16
                {
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         ((ScriptCode.code[pc++] & 0xff) << 8);
                    l3 = stack[--sp]; // argument count
                    l9 = stack[sp - 1 - l3]; // RMO ID below the arguments
                    l8 = ScriptCode.classes[ScriptMemory.memory[ScriptMemory.objectBase[l9] + 0]].methodTable[lb];
                    if (callFunction(ScriptCode.functions[l8])) {
                        return;
                    }
                    break;
                }
                case 104: // object-call-virtual
                    {
                        lb = ScriptCode.code[pc++] & 0xff;
                        // The receiver stays on top and no argument count is popped; its header
                        // word indexes ScriptCode.objectTypes, whose classIndex then picks the
                        // class, a different lookup from call-virtual.
                        l2 = ScriptMemory.memory[ScriptMemory.objectBase[stack[sp-1]] + 0];
                        l9 = ScriptCode.classes[ScriptCode.objectTypes[l2].classIndex].methodTable[lb];
                        if (callFunction(ScriptCode.functions[l9])) {
                            return;
                        }
                    }
                    break;
                case 105: // object-call-virtual16
                    {
                        lb = (ScriptCode.code[pc++] & 0xff) |
                             (ScriptCode.code[pc++] & 0xff) << 8;
                        l2 = ScriptMemory.memory[ScriptMemory.objectBase[stack[sp-1]] + 0];
                        l9 = ScriptCode.classes[ScriptCode.objectTypes[l2].classIndex].methodTable[lb];
                        if (callFunction(ScriptCode.functions[l9])) {
                            return;
                        }
                        break;
                    }
                case 111: // return-top
                    // Returns and hands the top value of the finished frame to the caller.
                    returnTop(); break;
                case 112: // return-caller
                    // Returns and hands the caller the frame's first argument, the same slot
                    // get-caller reads.
                    returnFirstArg(); break;
                            
                // text opcodes
                case 120: // create temp text
                    lb = ScriptCode.code[pc++] & 0xff;
                    // The operand is given to createTempText, and the id it returns is pushed.
                    stack[sp++] = ScriptCode.createTempText(lb);
                    break;
                case 121: // create temp text (16bit)
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         (ScriptCode.code[pc++] & 0xff) << 8;
                    stack[sp++] = ScriptCode.createTempText(lb);
                    break;
                case 122: // free-temp-text
                    l2 = stack[--sp];
                    // When the freed id is the object this VM runs for, execute returns right
                    // after freeing it, so no further opcode runs for that object.
                    if (l2 == objectId) {
                        ScriptCode.freeTempText(l2);
                        return;
                    } else {
                        ScriptCode.freeTempText(l2);
                    }
                    break;
                
                // array opcodes
                case 130: // create-int8-array
                    // The element count is popped and replaced by the id from createArray; the
                    // second argument is the element size in bytes, 1, 2 or 4.
                    l2 = stack[--sp];
                    stack[sp++] = ScriptCode.createArray(l2, 1);
                    break;
                case 131: // create-int16-array
                    l2 = stack[--sp];
                    stack[sp++] = ScriptCode.createArray(l2, 2);
                    break;
                case 132: // create-int32-array
                    l2 = stack[--sp];
                    stack[sp++] = ScriptCode.createArray(l2, 4);
                    break;
                case 133: // free-array
                    l2 = stack[--sp];
                    ScriptMemory.freeArray(l2);
                    break;
                case 134: // m-alloc int8 array
                    // Unlike create-int8-array, the element count comes from a 32-bit operand in
                    // the code rather than from the stack.
                    l2 = (ScriptCode.code[pc++] & 0xff) |
                         (ScriptCode.code[pc++] & 0xff) << 8 |
                         (ScriptCode.code[pc++] & 0xff) << 16 |
                         (ScriptCode.code[pc++] & 0xff) << 24;                
                    stack[sp++] = ScriptCode.mallocArray(l2, 1);
                    break;
                case 135: // m-alloc int16 array
                    l2 = (ScriptCode.code[pc++] & 0xff) |
                         (ScriptCode.code[pc++] & 0xff) << 8 |
                         (ScriptCode.code[pc++] & 0xff) << 16 |
                         (ScriptCode.code[pc++] & 0xff) << 24;                
                    stack[sp++] = ScriptCode.mallocArray(l2, 2);
                    break;
                case 136: // m-alloc int32 array
                    l2 = (ScriptCode.code[pc++] & 0xff) |
                         (ScriptCode.code[pc++] & 0xff) << 8 |
                         (ScriptCode.code[pc++] & 0xff) << 16 |
                         (ScriptCode.code[pc++] & 0xff) << 24;                
                    stack[sp++] = ScriptCode.mallocArray(l2, 4);
                    break;
                            
                // stack opcodes
                case 210: // pop
                    sp--;
                    break;
                case 211: // dup
                    // The copy is written at sp before sp grows, so the old top is left in place.
                    stack[sp] = stack[sp-1];
                    sp++;
                    break;
                    
                // conversion
                case 140: // i8
                case 143:
                    // Opcodes 140 and 143 share this code; the operand byte is pushed with its
                    // sign, so 0xFF pushes -1 and 0x7F pushes 127.
                    lb = ScriptCode.code[pc++];
                    stack[sp++] = lb;
                    break;
                case 141: // i16
                case 144:
                    // Opcodes 141 and 144 push a sign-extended little-endian 16-bit constant;
                    // bytes 0x00 0x80 push -32768.
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         (ScriptCode.code[pc++] << 8);
                    stack[sp++] = lb;
                    break;
                case 142: // i32
                    lb = ScriptCode.code[pc++] & 0xff |
                         (ScriptCode.code[pc++] & 0xff) << 8 |
                         (ScriptCode.code[pc++] & 0xff) << 16 |
                         ScriptCode.code[pc++] << 24;
                    stack[sp++] = lb;
                    break;
                    
                case 150: // signed8
                    // Keeps the low 8 bits and copies bit 7 into the upper 24 bits; 0x1FF becomes
                    // -1 and 0x17F becomes 127.
                    lb = stack[sp-1] & 0xff;
                    if ((lb & 0x80) != 0) {
                        lb |= 0xffffff00;
                    }
                    stack[sp-1] = lb;
                    break;
                case 151: // signed16
                    // Same for 16 bits; 0x18000 becomes -32768 and 0x7FFF stays 32767.
                    lb = stack[sp-1] & 0xffff;
                    if ((lb & 0x8000) != 0) {
                        lb |= 0xffff0000;
                    }
                    stack[sp-1] = lb;
                    break;
                    
                case 154: // zero-below
                    lb = ScriptCode.code[pc++] & 0xff;
                    // The top is replaced by 0 when classIndexOf gives a negative result for the
                    // operand class, and left unchanged otherwise.
                    if (ScriptCode.classIndexOf(stack[sp-1], lb) < 0) {
                        stack[sp-1] = 0;
                    }
                    break;
                case 155: // zero-below16
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         (ScriptCode.code[pc++] & 0xff) << 8;
                    if (ScriptCode.classIndexOf(stack[sp-1], lb) < 0) {
                        stack[sp-1] = 0;
                    }
                    break;
                case 200: // instance-of
                    lb = ScriptCode.code[pc++] & 0xff;
                    l8 = ScriptCode.classIndexOf(stack[sp-1], lb);
                    // Unlike zero-below, the object id is replaced by 1 when classIndexOf gives
                    // zero or more and by 0 otherwise.
                    stack[sp-1] = (l8 >= 0) ? 1 : 0;
                    break;
                case 201: // instance-of16
                    lb = ScriptCode.code[pc++] & 0xff |
                         (ScriptCode.code[pc++] & 0xff) << 8;
                    l8 = ScriptCode.classIndexOf(stack[sp-1], lb);
                    stack[sp-1] = (l8 >= 0) ? 1 : 0;
                    break;
                            
                // switch opcodes
                case 162: // switch + index32
                    // A count operand is followed by count pairs of a 32-bit case value and a
                    // 32-bit offset. The popped value is matched in table order; on a hit the
                    // offset is added to pc as it stands just after that offset field, and with no
                    // hit pc ends just past the whole table.
                    lb = (ScriptCode.code[pc++] & 0xff) |
                         (ScriptCode.code[pc++] &0xff) << 8 |
                         (ScriptCode.code[pc++] & 0xff) << 16 |
                         (ScriptCode.code[pc++] & 0xff) << 24;
                    l2 = stack[--sp];
                    for (int ls0=0; ls0<lb; ls0++) {
                        l9 = (ScriptCode.code[pc++] & 0xff) |
                             (ScriptCode.code[pc++] & 0xff) << 8 |
                             (ScriptCode.code[pc++] & 0xff) << 16 |
                             (ScriptCode.code[pc++] & 0xff) << 24;
                        if (l9 == l2) {
                            l3 = (ScriptCode.code[pc++] & 0xff) |
                                 (ScriptCode.code[pc++] & 0xff) << 8 |
                                 (ScriptCode.code[pc++] & 0xff) << 16 |
                                 (ScriptCode.code[pc++] & 0xff) << 24;
                            pc += l3;
                            // Leaves only the for loop; the break after the loop then leaves the
                            // opcode switch.
                            break;
                        } else {
                            // A non-matching entry skips its offset field so the next case value
                            // is read in step.
                            pc += 4; // skip this int32 offset
                        }
                    }
                    break;
                                
                // others
                case 250: // shut-down rule processing
                    // Ends execute at once and leaves the stack and frames as they are.
                    return;
                        
                default:
                    // An unknown opcode is printed and skipped; the loop goes on and treats the
                    // next byte as an opcode.
                    System.err.println("did not find opcode "+op);
                    GameController.traceDebug("undefined OpCode called");
                } // opcode
            } // while
        } catch(Throwable ex) {
            // Any Throwable, such as a stack or memory index outside its array or a zero divisor,
            // ends the run here; the report names the position and number of the last opcode
            // fetched.
            String dbg =
                "crash in interpreter:"+
                "\nex=" + ex.toString() +
                "\nPC=" + Integer.toHexString(lastPc) +
                "\nOpcode=" + currentOpcode +
                "\nObjId=" + objectId +
                "\nStack=" + sp + "/" + stack.length;
            // Marks reports coming from the VM held in ScriptCode.eventVm.
            if (this == ScriptCode.eventVm) {
                dbg += "\ncrash in event obj";
            }
            logError(dbg);
            GameScreen.showMessage(500000, dbg);
        }                
    }
    
    /**
     * Runs native functions numbered below 200. Each case pops its arguments from the top down, so
     * the last argument pushed is popped first, then pushes a result when it has one; returning
     * true tells execute to stop this run.
     */
    public boolean callNative(int num)
    {
        // Numbers 200 and up use the same stack conventions in callExtendedNative.
        if (num >= 200) {
            return callExtendedNative(num);
        }
        
        try {
            int l2, l3, l4, l5, l6, l7;
            int l8, l9, lb;
            
            switch(num) {
                
                case 1:
                // Pops and discards its one argument.
                l2 = stack[--sp];
                return false;

                case 2: //SYSTEM_PRINT_TEXT
                l2 = stack[--sp];
                l3 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]];
                return false;

                case 3: //SYSTEM_PRINT_TEXT_ASSERT
                l2 = stack[--sp];
                l3 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]];
                // Shows the popped object's text as an assertion message through
                // GameScreen.showMessage with -1 as its first argument.
                l5 = ScriptCode.texts[l3].length;
                GameScreen.showMessage(-1,"Assertion:\n"+ScriptCode.getTextString(l3));
                return false;

                case 5: //SYSTEM_SET_KEY_MAPPING
                // Settings.setKeyMapping answers false for a table it rejects, and that is only
                // reported on standard error; the script is not told.
                l5 = stack[--sp];

                // report an invalid mapping table
                if (!Settings.setKeyMapping(l5))
                {
                    System.err.println("set_key_mapping: invalid mapping table selected");
                }
                return false;

                case 6:
                l2 = stack[--sp];
                // Pops an index and pushes that entry of Settings.keyMap.
                stack[sp++] = Settings.keyMap[l2];
                return false;

                case 7: //SYSTEM_RANDOM
                // Masking keeps the low 16 bits, so the result is always in 0 to 65535.
                stack[sp++] = (GameScreen.random.nextInt() & 0xffff);
                return false;

                case 8: //SYSTEM_END
                // The quit flag is always set. While loads are pending they are cancelled and the
                // script keeps running; otherwise the game state is cleared and true stops this
                // VM.
                GameScreen.quitRequested = true;
                if (GameScreen.pendingLoads > 0)
                {
                    GameScreen.pendingLoads = 0;
                    GameScreen.loadAborted = true;
                }
                else
                {
                    GameScreen.gameState = 0;
                    CGame.active = false;
                    return true;
                }
                return false;

                case 9:
                l6 = stack[--sp];

                l2 = GameScreen.screenWidth;
                l3 = GameScreen.screenHeight;
                l4 = GameScreen.screenScale;

                // Writes the screen width, height and scale into three fields of the popped
                // object.
                ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[11]] = l2;
                ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[12]] = l3;
                ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[13]] = l4;
                return false;

                case 10: //SYSTEM_GET_DEVICE_ID
                l2 = stack[--sp];
                lb = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]];
                // getDeviceId returns an empty string when no property is found, so the text slot
                // is always given a non-null string.
                String deviceID = getDeviceId();

                System.err.println("device ID: "+deviceID);

                ScriptCode.setTextString(lb,deviceID);
                return false;

                case 11:
                try
                {
                    // Pops a title object, where 0 means an empty title, then a text object and
                    // two more values passed on to openTextBox. The text slot is passed negated,
                    // the same convention as measureWidth(-l3) in native 212.
                    l6 = stack[--sp];
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = -ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]];

                    if (l6 == 0)
                    {
                        CGame.inputTitle = "";
                    }
                    else
                    {
                        lb = ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[14]];
                        CGame.inputTitle = ScriptCode.getTextString(lb);
                    }

                    CGame.inputActive = true;

                    CGame.openTextBox(l5, l3, l4);

                    // Blocks the calling thread until CGame.inputActive turns false, sleeping 50
                    // ms a pass; any exception in this case is caught below and returns false.
                    while(CGame.inputActive == true)
                    {
                        // Each pass moves Settings.nextTick two ticks past Settings.tick again.
                        Settings.nextTick = Settings.tick + 2;
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    return false;
                }
                catch (Exception exAEA)
                {
                    return false;
                }

                case 12:
                l2 = stack[--sp];
                // Always writes a fixed message into the text of the popped object.
                ScriptCode.setTextString(ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]],
                    "getPlatformVersion not supported");
                return false;

                case 13:
                case 14:
                // Natives 13 and 14 push -1 and pop nothing.
                stack[sp++] = -1;
                return false;

                case 15:
                l2 = stack[--sp];
                // System.getProperty returns null when the property is not defined; that value
                // goes to setTextString as it is.
                ScriptCode.setTextString(ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]],
                    System.getProperty("microedition.platform"));
                return false;

                case 19:
                case 20:
                case 21:
                case 22:
                l2 = stack[--sp];
                l3 = stack[--sp];
                l4 = stack[--sp];
                l5 = stack[--sp];
                // Four native numbers share one call; the deepest of the five values is popped
                // last and becomes copyArray's first argument.
                ScriptCode.copyArray(stack[--sp], l5, l4, l3, l2);
                return false;

                case 25:
                l9 = stack[--sp];
                l2 = stack[--sp];

                // The string is read before the switch, and a selector other than 0 or 1 stores
                // nothing.
                String configString = getString(l9, false);

                switch (l2)
                {
                    case 0:
                    CGame.primaryConfig = configString;
                    break;
                    case 1:
                    CGame.secondaryConfig = configString;
                    break;
                }
                return false;

                case 26:
                l2 = stack[--sp];
                ScriptCode.setTextString(ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]],
                    System.getProperty("microedition.locale"));
                return false;

                case 27:
                stack[sp++] = 0;
                return false;

                case 30:
                Settings.frameDelay = stack[--sp];
                return false;

                case 31:
                // A delay of zero or less is replaced by one derived from the frame rate, so 20
                // frames per second gives 50 ms.
                l2 = Settings.frameDelay;
                if (l2 <= 0)
                {
                    l2 = 1000 / Settings.frameRate;
                }
                stack[sp++] = l2;
                return false;

                case 32:
                GameScreen.optionFlag = stack[--sp] != 0;
                return false;

                case 33:
                stack[sp++] = ScriptCode.vmCount;
                return false;

                case 34:
                {
                    l2 = stack[--sp];
                    l3 = 0;
                    // An index outside 0 to vmCount-1 or an empty VM slot pushes 0 instead of an
                    // object id.
                    if (l2 >= 0 && l2 < ScriptCode.vmCount)
                    {
                        ScriptVm vm = ScriptCode.vms[l2];
                        if (vm != null)
                        {
                            l3 = vm.objectId;
                        }
                    }
                    stack[sp++] = l3;
                }
                return false;

                case 35:
                stack[sp++] = GameScreen.elapsedFrames;
                return false;

                case 36:
                {
                    l6 = stack[--sp];
                    l4 = stack[--sp];
                    l2 = stack[--sp];
                    // Three popped values go to arrayCompare, the first one popped becoming its
                    // third argument.
                    l3 = ScriptCode.arrayCompare(l2,l4,l6);
                    stack[sp++] = l3;
                }
                return false;
                
                case 37:
                {
                    l2 = stack[--sp];
                    // Deleting the object this VM runs for returns true so execute stops before
                    // running more code for it; deleting any other object lets the script
                    // continue.
                    if (l2 == objectId) {
                        ScriptCode.deleteObject(l2);
                        return true;
                    } else {
                        ScriptCode.deleteObject(l2);
                        return false;
                    }
                }

                case 38:
                ScriptCode.startObject(stack[--sp]);
                return false;

                case 39:
                stack[sp++] = ScriptCode.currentEvent;
                return false;

                case 40:
                ScriptCode.eventResult = stack[--sp];
                return false;

                case 41:
                ScriptCode.setEventSource(stack[--sp]);
                return false;

                case 42:
                Settings.inputMode = stack[--sp];
                return false;

                case 43:
                {
                    stack[sp++] = 6073;
                    return false;
                }

                case 44:
                {
                    // The property name comes from the first object and the value goes into the
                    // second object's text; a missing property stores an empty text and pushes 0,
                    // a found one pushes 1.
                    l2 = 0;
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]];
                    String propertyName = getString(l4, false);
                    String appProperty = CGame.instance.getAppProperty(propertyName);
                    if (appProperty != null)
                    {
                        ScriptCode.setTextString(l5, appProperty);
                        l2 = 1;
                    }
                    else
                    {
                        ScriptCode.setTextString(l5, "");
                    }
                    stack[sp++] = l2;
                }
                return false;

                case 45:
                l2 = stack[--sp];
                l3 = stack[--sp];
                l4 = stack[--sp];
                l5 = stack[--sp];
                l6 = stack[--sp];
                // Pops its five arguments and only prints a message.
                System.err.println("Method "+num+" is not supported on this system.");
                return false;

                case 46:
                l2 = stack[--sp];
                System.err.println("Method "+num+" is not supported on this system.");
                return false;

                case 47:
                // Pushes this VM's object id, or 0 when this is the event VM.
                l2 = 0;
                if (this != ScriptCode.eventVm)
                {
                    l2 = objectId;
                }
                stack[sp++] = l2;
                return false;

                case 48:
                // Discards one value and returns true, which stops the current run.
                sp--;
                return true;
                
                case 49:
                {
                    l9 = stack[--sp];
                    l6 = stack[--sp];

                    // Pops two object ids and passes them to bindObject in the order they were
                    // pushed.
                    ScriptCode.bindObject(l6, l9);
                }
                return false;

                case 50:
                l7 = stack[--sp];
                l4 = stack[--sp];
                l5 = stack[--sp];

                // Stack from bottom holds l5, l4, l7. l4 receives a rectangle in fields 71 to 74
                // whose corner is l5's fields 47 and 48 plus l7's fields 5 and 6, and whose size
                // is l7's fields 3 and 4, the width, height, minX and minY that computeBounds
                // writes. l5 at 100, 50 with l7 offsets -8, -16 and size 16 by 16 gives 92, 34,
                // 16, 16.
                l2 = ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[47]] +
                    ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[5]];
                l3 = ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[48]] +
                    ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[6]];
                l6 = ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[3]];
                lb = ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[4]];

                ScriptMemory.memory[ScriptMemory.objectBase[l4] + ScriptCode.fieldOffsets[71]] = l2;
                ScriptMemory.memory[ScriptMemory.objectBase[l4] + ScriptCode.fieldOffsets[72]] = l3;
                ScriptMemory.memory[ScriptMemory.objectBase[l4] + ScriptCode.fieldOffsets[73]] = l6;
                ScriptMemory.memory[ScriptMemory.objectBase[l4] + ScriptCode.fieldOffsets[74]] = lb;
                return false;

                case 60:
                // Natives 60 to 69 each pop one text reference, resolve it with getObjectString
                // and store the string in a GameScreen field.
                GameScreen.captionText = ScriptCode.getObjectString(stack[--sp]);
                return false;

                case 61:
                GameScreen.messageText = ScriptCode.getObjectString(stack[--sp]);
                return false;

                case 62:
                GameScreen.hintText = ScriptCode.getObjectString(stack[--sp]);
                return false;

                case 63:
                // The mode is on top and popped first, then the text.
                GameScreen.promptMode = stack[--sp];
                GameScreen.promptText = ScriptCode.getObjectString(stack[--sp]);
                return false;

                case 65:
                GameScreen.leftKeyLabel = ScriptCode.getObjectString(stack[--sp]);
                return false;

                case 66:
                GameScreen.rightKeyLabel = ScriptCode.getObjectString(stack[--sp]);
                return false;

                case 67:
                GameScreen.backgroundName = ScriptCode.getObjectString(stack[--sp]);
                // The name "*" clears the background image and flag; any other name marks the
                // background as present and asks for a redraw.
                if (GameScreen.backgroundName.equals("*"))
                {
                    GameScreen.backgroundImage = null;
                    GameScreen.hasBackground = false;
                    return false;
                }
                GameScreen.needsRedraw = true;
                GameScreen.hasBackground = true;
                return false;

                case 68:
                GameScreen.centerKeyLabel = ScriptCode.getObjectString(stack[--sp]);
                return false;

                case 69:
                GameScreen.statusText = ScriptCode.getObjectString(stack[--sp]);
                return false;

                case 70:
                // Arguments come off in reverse order, height first; the short casts keep only the
                // low 16 bits, so 40000 becomes -25536.
                GameScreen.areaHeight = (short) stack[--sp];
                GameScreen.areaWidth = (short) stack[--sp];
                GameScreen.areaY = (short) stack[--sp];
                GameScreen.areaX = (short) stack[--sp];
                GameScreen.areaSet = true;
                GameScreen.areaDrawn = false;
                return false;

                case 71:
                GameScreen.labelColor = stack[--sp];
                GameScreen.labelY = stack[--sp];
                GameScreen.labelX = stack[--sp];
                GameScreen.labelText = getString(stack[--sp], false);
                return false;

                case 72:
                GameScreen.fillBlue = (short) stack[--sp];
                GameScreen.fillGreen = (short) stack[--sp];
                GameScreen.fillRed = (short) stack[--sp];
                GameScreen.showFill = true;
                return false;

                case 73:
                case 74:
                // Natives 73 and 74 are identical; the text here is taken as a text slot, not an
                // object, because getString is called with true.
                GameScreen.boxColor = stack[--sp];
                GameScreen.boxHeight = stack[--sp];
                GameScreen.boxBordered = stack[--sp] != 0;
                GameScreen.boxWidth = stack[--sp];
                GameScreen.boxY = stack[--sp];
                GameScreen.boxX = stack[--sp];
                GameScreen.boxText = getString(stack[--sp], true);
                return false;

                case 75:
                l2 = stack[--sp];
                l3 = stack[--sp];
                l4 = stack[--sp];
                // The four display flags are popped in reverse order, then the view scrolls back
                // to 0, 0 and everything is redrawn.
                GameScreen.showTiles = stack[--sp] != 0;
                GameScreen.showFill = l4 != 0;
                GameScreen.showSprites = l3 != 0;
                GameScreen.showOverlay = l2 != 0;
                GameScreen.scrollTo(0, 0);
                ScriptCode.redrawAll();
                return false;

                case 76:
                GameScreen.backgroundColor = stack[--sp];
                return false;

                case 77:
                GameScreen.alphaLevel = stack[--sp];
                return false;

                case 82:
                case 84:
                case 86:
                {
                    l2 = stack[--sp];
                    // Cells are stored row by row, so the index is x + y * mapColumns; with 40
                    // columns, x 3 and y 2 give 83. y is on top of the stack.
                    l3 = stack[--sp] + l2 * GameScreen.mapColumns;
                    short cell = 0;
                    // An index outside the map is caught here and pushes 0 rather than ending the
                    // run.
                    try
                    {
                        switch (num)
                        {
                            case 82:
                            cell = GameScreen.mapFlags[l3];
                            break;
                            case 84:
                            if (GameScreen.backTilesAreBytes) {
                                cell = GameScreen.backTilesByte[l3];
                            } else {
                                cell = GameScreen.backTilesShort[l3];
                            }
                            break;
                            case 86:
                            if (GameScreen.frontTilesAreBytes) {
                                cell = GameScreen.frontTilesByte[l3];
                            } else {
                                cell = GameScreen.frontTilesShort[l3];
                            }
                            break;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    stack[sp++] = cell;
                }
                return false;

                case 83:
                case 85:
                case 87:
                {
                    // The value is on top, then y, then x. Unlike the reads above there is no
                    // local catch, so an index outside the map goes to the outer handler.
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp] + l3 * GameScreen.mapColumns;
                    switch (num)
                    {
                        case 83:
                        // The cast keeps the low 8 bits; unlike the tile layers, a flag change
                        // does not mark the map dirty or request a redraw.
                        GameScreen.mapFlags[l4] = (byte) l2;
                        return false;
                        case 85:
                        if (GameScreen.backTilesAreBytes) {
                            GameScreen.backTilesByte[l4] = (byte) l2;
                        } else {
                            GameScreen.backTilesShort[l4] = (short) l2;
                        }
                        // A tile change drops the cached map, marks it dirty and asks for a redraw
                        // so the new tile appears.
                        GameScreen.invalidateMap();
                        GameScreen.mapDirty = true;
                        GameScreen.needsRedraw = true;
                        return false;
                        case 87:
                        if (GameScreen.frontTilesAreBytes) {
                            GameScreen.frontTilesByte[l4] = (byte) l2;
                        } else {
                            GameScreen.frontTilesShort[l4] = (short) l2;
                        }
                        GameScreen.invalidateMap();
                        GameScreen.mapDirty = true;
                        GameScreen.needsRedraw = true;
                        return false;
                        default:
                        return false;
                    }
                }

                case 88:
                // Native 88 pushes 0 and native 89 discards one value.
                stack[sp++] = 0;
                return false;

                case 89:
                l2 = stack[--sp];
                return false;

                case 91:
                {
                    l2 = stack[--sp]; // y
                    l3 = stack[--sp]; // x
                    // The view's top-left is the point minus half the screen minus 1, clamped to 0
                    // through the map size minus the screen size minus 1. With a 176 by 208 screen
                    // and a 40 by 30 map of 16-pixel tiles, x 300 gives 211 against a maximum of
                    // 463.
                    l4 = l2 - (GameScreen.screenHeight >> 1) - 1;
                    l5 = l3 - (GameScreen.screenWidth >> 1) - 1;
                    l6 = GameScreen.mapRows * GameScreen.tileHeight - GameScreen.screenHeight - 1;
                    l7 = GameScreen.mapColumns * GameScreen.tileWidth - GameScreen.screenWidth - 1;
                    if (l4 > l6) l4 = l6;
                    if (l5 > l7) l5 = l7;
                    // The lower clamp runs last, so on a map smaller than the screen, where the
                    // upper limit is negative, the result is 0.
                    if (l4 < 0) l4 = 0;
                    if (l5 < 0) l5 = 0;
                    ScriptMemory.memory[ScriptCode.fieldOffsets[33]] = l4;
                    ScriptMemory.memory[ScriptCode.fieldOffsets[32]] = l5;
                    // The clamped corner goes to the global slots at fieldOffsets[32] and [33],
                    // while centerView receives the unclamped point.
                    GameScreen.centerView(l3, l2);
                }
                return false;

                case 92:
                GameScreen.scrollMode = stack[--sp];
                return false;

                case 99:
                case 100:
                return false;

                case 102:
                GameScreen.bgBlue = (short) stack[--sp];
                GameScreen.bgGreen = (short) stack[--sp];
                GameScreen.bgRed = (short) stack[--sp];
                return false;

                case 103:
                l2 = stack[--sp];
                // y is popped first, so setOrigin receives x then y in push order.
                GameScreen.setOrigin(stack[--sp], l2);
                return false;

                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    // All five natives pop x, y, width and height with x deepest; the native
                    // number then picks the command code passed to addDrawCommand, and the first
                    // argument tells whether drawTarget is nonzero.
                    l5 = stack[--sp];
                    // Native 108 with zero width and height clears the clip rectangle instead of
                    // queueing a clip command.
                    if (num == 108 && l2 == 0 && l3 == 0)
                    {
                        // empty clip area resets clipping
                        GameScreen.clipHeight = 0;
                        GameScreen.clipWidth = 0;
                        GameScreen.clipY = 0;
                        GameScreen.clipX = 0;
                        return false;
                    }
                    l6 = -1;
                    switch (num)
                    {
                        case 104: l6 = 13; break;
                        case 105: l6 = 6; break;
                        case 106: l6 = 7; break;
                        case 107: l6 = 15; break;
                        case 108: l6 = 12; break;
                    }
                    GameScreen.addDrawCommand(GameScreen.drawTarget != 0, l6, l5, l4, l3, l2);
                }
                return false;

                case 109:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    // Pops the image object, x, y and the two alignments; the image id is read
                    // from the object's field 7.
                    drawImageAligned(ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[7]], l5, l4, l3, l2);
                }
                return false;

                case 110:
                {
                    int alignV = stack[--sp];
                    int alignH = stack[--sp];
                    int height = stack[--sp];
                    int width = stack[--sp];
                    int offsetY = stack[--sp];
                    int offsetX = stack[--sp];
                    int y = stack[--sp];
                    int x = stack[--sp];
                    int imageObj = stack[--sp];
                    int imageId = ScriptMemory.memory[ScriptMemory.objectBase[imageObj] + ScriptCode.fieldOffsets[7]];
                    int shiftY = 0;
                    int shiftX = 0;
                    // An alignment of 1 moves the region left or up by half its size and 2 by the
                    // full size, so width 40 with alignH 1 shifts 20.
                    if (alignH == 2) {
                        shiftX = width;
                    } else if (alignH == 1) {
                        shiftX = width >> 1;
                    }
                    if (alignV == 2) {
                        shiftY = height;
                    } else if (alignV == 1) {
                        shiftY = height >> 1;
                    }
                    // Draw mode 1 is set before the region command and the image draw, and set
                    // back to 0 after; the image is drawn offset by offsetX and offsetY inside the
                    // region.
                    GameScreen.setDrawMode(1);
                    GameScreen.addDrawCommand(GameScreen.drawTarget != 0, 16, x - shiftX, y - shiftY, width, height);
                    drawImageAligned(imageId, x - offsetX - shiftX, y - offsetY - shiftY, 0, 0);
                    GameScreen.setDrawMode(0);
                }
                return false;

                case 111:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    // Fields 0, 1 and 2 of the object are the first sprite, sprite count and
                    // selection bits that computeBounds stores.
                    drawMasked(ScriptMemory.memory[ScriptMemory.objectBase[l4] + ScriptCode.fieldOffsets[0]],
                        ScriptMemory.memory[ScriptMemory.objectBase[l4] + ScriptCode.fieldOffsets[1]], l3, l2,
                        ScriptMemory.memory[ScriptMemory.objectBase[l4] + ScriptCode.fieldOffsets[2]]);
                }
                return false;

                case 112:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    // A single sprite id from the stack, drawn as a range of one with its only bit
                    // set.
                    drawMasked(stack[--sp], 1, l3, l2, 1);
                }
                return false;

                case 114:
                case 115:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    // Native 114 takes a text object and passes its slot negated, as natives 212
                    // and 213 do, while 115 passes a raw value lowered by 2, as natives 160 to 162
                    // do. Slots handed out start at 1, so a negated slot is always below zero.
                    if (num == 114) {
                        l6 = -ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[14]];
                    } else {
                        l6 -= 2;
                    }
                    GameScreen.addExtendedDrawCommand(GameScreen.drawTarget != 0, 3, l5, l4, l3, l2, l6, -32768);
                }
                return false;

                case 116:
                case 117:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    l7 = stack[--sp];
                    // Same split as natives 114 and 115, for the command with one extra argument.
                    if (num == 116) {
                        l7 = -ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[14]];
                    } else {
                        l7 -= 2;
                    }
                    GameScreen.addExtendedDrawCommand(GameScreen.drawTarget != 0, 4, l5, l4, l3, l2, l7, l6);
                }
                return false;

                case 118:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    GameScreen.addExtendedDrawCommand(GameScreen.drawTarget != 0, 5, l5, l4, l3, l2, 0, l6);
                }
                return false;

                case 119:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    l7 = stack[--sp];
                    l8 = stack[--sp];
                    // Two values are packed into one argument as l7 | l6 << 4, so l6 2 and l7 3
                    // give 0x23.
                    GameScreen.addExtendedDrawCommand(GameScreen.drawTarget != 0, 5, l5, l4, l3, l2, l7 | l6 << 4, l8);
                }
                return false;

                case 120:
                {
                    l2 = stack[--sp];
                    // Field 18 holds the layer index stored by native 151; only an index inside
                    // the layers array sets that layer's frame and timer from fields 20 and 21 and
                    // makes it the active layer.
                    l3 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[18]];
                    l4 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[20]];
                    l5 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[21]];
                    if (l3 >= 0 && l3 < GameScreen.layers.length)
                    {
                        GameScreen.layers[l3].setFrame(l4);
                        GameScreen.layers[l3].timer = l5;
                        GameScreen.activeLayer = (byte) l3;
                    }
                }
                return false;

                case 121:
                {
                    l2 = stack[--sp]; // height
                    l3 = stack[--sp]; // width
                    l4 = stack[--sp]; // y
                    l5 = stack[--sp]; // x
                    // Width and height become right and bottom edges, and the command is dropped
                    // when the rectangle lies fully off screen; x -20 with width 20 gives right
                    // edge 0 and nothing is queued.
                    l6 = l4 + l2;
                    l7 = l5 + l3;
                    if (l7 > 0 && l5 < GameScreen.screenWidth && l6 > 0 && l4 < GameScreen.screenHeight)
                    {
                        // The command receives the two corners, not the size.
                        GameScreen.addDrawCommand(GameScreen.drawTarget != 0, 14, l5, l4, l7, l6);
                    }
                }
                return false;

                case 130:
                case 139:
                case 140:
                // Natives 130, 139 and 140 pop five arguments and only print a message.
                l2 = stack[--sp];
                l3 = stack[--sp];
                l4 = stack[--sp];
                l5 = stack[--sp];
                l6 = stack[--sp];
                System.err.println("Method "+num+" is not supported on this system.");
                return false;

                case 131:
                case 141:
                // Natives 131 and 141 pop one argument and only print a message.
                l2 = stack[--sp];
                System.err.println("Method "+num+" is not supported on this system.");
                return false;

                case 132:
                case 133:
                case 134:
                case 135:
                l2 = stack[--sp];
                // Natives 132 to 135 replace their one argument with 0.
                stack[sp++] = 0;
                System.err.println("Method "+num+" is not supported on this system.");
                return false;

                case 136:
                // Later draw calls pass drawTarget != 0 as a flag, or drawTarget itself in
                // drawImageRegion and drawBitmaskedRows.
                GameScreen.drawTarget = stack[--sp];
                return false;

                case 137:
                l2 = stack[--sp];
                l3 = stack[--sp];
                l4 = stack[--sp];
                l5 = stack[--sp];
                l6 = stack[--sp];
                l7 = stack[--sp];
                l8 = stack[--sp];
                System.err.println("Method "+num+" is not supported on this system.");
                return false;

                case 138:
                l2 = stack[--sp];
                l3 = stack[--sp];
                l4 = stack[--sp];
                l5 = stack[--sp];
                l6 = stack[--sp];
                l7 = stack[--sp];
                System.err.println("Method "+num+" is not supported on this system.");
                return false;

                case 142:
                case 143:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    // Natives 142 and 143 differ only in the command code.
                    GameScreen.addDrawCommand(GameScreen.drawTarget != 0, (num == 142) ? 25 : 26, l5, l4, l3, l2);
                }
                return false;

                case 144:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    l7 = stack[--sp];
                    l8 = stack[--sp];
                    l9 = stack[--sp];
                    // Eight values are popped with the image object deepest; its image id comes
                    // from field 7 and the other seven go on in push order.
                    lb = ScriptMemory.memory[ScriptMemory.objectBase[l9] + ScriptCode.fieldOffsets[7]];
                    GameScreen.drawImageRegion(GameScreen.drawTarget, lb, l8, l7, l6, l5, l4, l3, l2);
                }
                return false;

                case 145:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    l7 = stack[--sp];
                    l8 = stack[--sp];
                    l9 = stack[--sp];
                    // Like native 111 but each selected sprite is drawn transformed, with the part
                    // rectangle and pivot passed through.
                    drawBitmaskedRows(ScriptMemory.memory[ScriptMemory.objectBase[l9] + ScriptCode.fieldOffsets[0]],
                        ScriptMemory.memory[ScriptMemory.objectBase[l9] + ScriptCode.fieldOffsets[1]], l8, l7,
                        ScriptMemory.memory[ScriptMemory.objectBase[l9] + ScriptCode.fieldOffsets[2]], l6,
                        l5, l4, l3, l2);
                }
                return false;

                case 146:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    l7 = stack[--sp];
                    l8 = stack[--sp];
                    drawBitmaskedRows(stack[--sp], 1, l8, l7, 1, l6, l5, l4, l3, l2);
                }
                return false;

                case 147:
                GameScreen.fontStyle = stack[--sp];
                return false;

                case 148:
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    // The object's sprite range and bits come from fields 0 to 2; the three popped
                    // values are applied as frame data to every selected sprite.
                    l6 = ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[0]];
                    l7 = ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[1]];
                    l8 = ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[2]];
                    for (int ls0 = 0; ls0 < l7; ls0++)
                    {
                        if ((l8 & 1) == 1)
                        {
                            GameScreen.sprites.setFrameData(l6, l4, l3, l2);
                        }
                        l6++;
                        l8 >>= 1;
                    }
                }
                return false;

                case 149:
                GameScreen.resetDrawing();
                return false;

                case 150:
                {
                    l2 = stack[--sp];
                    l3 = -1;
                    if (l2 != 0)
                    {
                        // A nonzero object renders into its image, whose size goes to the global
                        // slots at fieldOffsets[39] and [40]; 0 selects the screen, records the
                        // screen size and passes -1 to setRenderTarget.
                        l3 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[7]];
                        int width = GameScreen.images[l3].getWidth();
                        int height = GameScreen.images[l3].getHeight();
                        ScriptMemory.memory[ScriptCode.fieldOffsets[39]] = width;
                        ScriptMemory.memory[ScriptCode.fieldOffsets[40]] = height;
                    }
                    else
                    {
                        ScriptMemory.memory[ScriptCode.fieldOffsets[39]] = GameScreen.screenWidth;
                        ScriptMemory.memory[ScriptCode.fieldOffsets[40]] = GameScreen.screenHeight;
                    }
                    GameScreen.setRenderTarget(l3);
                }
                return false;

                case 151: //RMO_SPRITE_CREATE 97
                {
                    // The flag is on top and the sprite object under it; field 19 then chooses
                    // between sharing an existing layer and getting a new one.
                    l6 = stack[--sp];
                    l5 = stack[--sp];

                    l3 = ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[19]];

                    l4 = 0;
                    l9 = 0;

                    // A zero flag only marks the object's own layer finished, and only when field
                    // 19 is 1 and field 18 holds a layer index.
                    if (l6 == 0)
                    {
                        l7 = ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[18]];
                        if (l3 == 1 && l7 != -1 && GameScreen.layers[l7] != null)
                        {
                            GameScreen.layers[l7].finished = true;
                        }
                        return false;
                    }
                    else
                    {
                        if (l3 == 0)
                        {
                            // With field 19 equal to 0 the object shares the first existing layer
                            // whose type matches field 22, or gets -1 when there is none.
                            l8 = allocLayer(ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[22]]);
                        }
                        else
                        {
                            // allocLayer(-1) finds a free slot, which gets a new layer of the
                            // object's part type.
                            l8 = allocLayer(-1);

                            if (l8 != -1)
                            {
                                GameScreen.layers[l8] = new Layer(ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[22]]);
                            }
                        }
                        // The slot, or -1 when none was found, is stored with the layer's frame
                        // and timer; with no slot the frame and timer stored are 0.
                        if (l8 != -1)
                        {
                            l9 = GameScreen.layers[l8].getFrame(-1);
                            l4 = GameScreen.layers[l8].getTimer();
                        }
                        ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[18]] = l8;
                        ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[20]] = l9;
                        ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[21]] = l4;

                    }
                }
                return false;

                case 152:
                {
                    l7 = stack[--sp];
                    lb = stack[--sp];
                    l6 = stack[--sp];
                    l5 = stack[--sp];

                    l2 = 0;
                    l3 = 0;

                    // Pops four values and resets the object's layer slot to -1 and its frame and
                    // timer to 0.
                    ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[18]] = -1;
                    ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[20]] = l3;
                    ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[21]] = l2;
                }
                return false;

                case 154: //RMO_SPRITE_DRAW 9A
                {
                    l7 = stack[--sp];
                    l9 = ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[18]];
                    // Only the object whose layer is the active one, as set by native 120, acts;
                    // its stored frame and timer are restored onto the layer first.
                    if (GameScreen.activeLayer == l9)
                    {
                        l4 = ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[20]];
                        l5 = ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[21]];

                        GameScreen.layers[l9].setFrame(l4);
                        GameScreen.layers[l9].timer = l5;

                        if (ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[19]] == 1)
                        {
                            l2 = ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[23]];
                            l5 = ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[25]];

                            l3 = ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[24]];
                            // The low 4 bits of field 24 go into bits 12 to 15 above field 25, so
                            // 3 and 100 give 0x3064, 12388.
                            lb = ((l3 & 0x0f) << 12) | l5;
                            GameScreen.updateLayer(l9, l2, lb);
                        }
                        else
                        {
                            GameScreen.clearLayer();
                        }
                    }
                }
                return false;

                case 155:
                {
                    l7 = stack[--sp];
                    l6 = stack[--sp];
                    l5 = stack[--sp];
                    l2 = stack[--sp];
                    // Pops count bits last-in-first, then calls computeBounds with the object,
                    // first sprite, count and selection bits in push order.
                    computeBounds(l2,l5,l6,l7);
                }
                return false;

                case 160:
                // Natives 160 to 162 lower the font value by 2 before use, the same shift native
                // 115 applies.
                l2 = stack[--sp] - 2;
                stack[sp++] = GameScreen.measureWidth(l2);
                return false;

                case 161:
                l2 = stack[--sp] - 2;
                stack[sp++] = GameScreen.measureHeight(l2);
                return false;

                case 162:
                l2 = stack[--sp] - 2;
                l3 = stack[--sp];
                ScriptCode.setTextString(ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]],
                    GameScreen.getFontName(l2));
                return false;

                case 165:
                l2 = stack[--sp];
                // The second value is popped first, so setTextStyle receives both in push order.
                GameScreen.setTextStyle(stack[--sp], l2);
                return false;

                case 166:
                stack[sp++] = 1;
                return false;

                case 167:
                l2 = stack[--sp];
                // The sound id is popped before any check, so the stack stays balanced even when
                // sound is disabled; the engine is created on demand.
                if (!CGame.enabled)
                {
                    return false;
                }
                if (CGame.engine == null)
                {
                    CGame.ensureEngine();
                }
                CGame.engine.playSound(l2);
                return false;

                case 168:
                l2 = stack[--sp];
                if (!CGame.enabled || CGame.engine == null)
                {
                    return false;
                }
                // -1 stops every sound; with sound disabled or no engine nothing happens.
                if (l2 == -1)
                {
                    CGame.engine.stopAll();
                    return false;
                }
                CGame.engine.stopSound(l2);
                return false;

                case 169:
                l2 = stack[--sp];
                l3 = 0;
                if (CGame.engine != null)
                {
                    // Pushes 1 only when an engine exists and the sound is reported as playing.
                    if (SoundManager.isSoundPlaying(l2))
                    {
                        l3 = 1;
                    }
                }
                stack[sp++] = l3;
                return false;

                case 170:
                l2 = stack[--sp];
                // The volume is clamped to 0 through 100, so 150 becomes 100 and -5 becomes 0.
                if (l2 < 0) l2 = 0;
                if (l2 > 100) l2 = 100;
                SoundManager.setSoundVolume(l2);
                return false;

                case 171:
                l2 = 100;
                l3 = SoundManager.soundVolume;
                stack[sp++] = l3;
                return false;

                case 172:
                SoundManager.setFlags(stack[--sp]);
                return false;

                case 173:
                SoundManager.setBgmVolume(stack[--sp]);
                return false;

                case 174:
                l2 = stack[--sp];
                l3 = stack[--sp];
                // The flag on top becomes the boolean third argument; the name object is deepest.
                SoundManager.playBgm(ScriptCode.getObjectString(stack[--sp]), l3, l2 != 0);
                return false;

                case 175:
                SoundManager.stopBgm(stack[--sp]);
                return false;

                case 176:
                l2 = 100;
                l3 = SoundManager.getBgmVolume();
                stack[sp++] = l3;
                return false;

                case 177:
                SoundManager.pauseBgm();
                return false;

                case 178:
                SoundManager.resumeBgm();
                return false;

                default:
                System.err.println("native command not found "+num);
                return false;
            }
        } catch (Throwable ex) {
            // Three gc calls run before free memory is read, and the report shows it in whole
            // kilobytes, so 524288 bytes reads 512kb.
            System.gc(); System.gc(); System.gc();
            long freeMem = Runtime.getRuntime().freeMemory();
            String dbg = "";
            dbg += "crash in native function 1:";
            dbg += "\nload=" + GameScreen.loadProgress;
            dbg += "\nload stage=" + GameScreen.loadStage;
            dbg += "\nheap=" + (freeMem/1024)+"kb";
            dbg += "\nex=" + ex.toString();
            dbg += "\nPC=" + Integer.toHexString(lastPc);
            dbg += "\nNF=" + num;
            dbg += "\nRMC ObjId=" + objectId;
            dbg += "\nStack=" + sp + "/" + stack.length;
            logError(dbg);
            GameScreen.showMessage(500000, dbg);
        }
        // Every case returns on its own, so this line is reached only after the handler above.
        return false;
    }
    
    
    /**
     * Runs native functions numbered 200 and up with the same pop order as callNative. Some cases
     * break instead of returning, every path ends in false, so these natives never stop the VM.
     */
    public boolean callExtendedNative(int num)
    {
        try {
            int l2, l3, l4, l5, l6, l7, l8, l9, lb, lc, ld;
            
            switch(num) {
                case 200: // createTemporaryImage
                {
                    l5 = stack[--sp];
                    l8 = stack[--sp];
                    // A nonzero flag takes an image slot, stores its id in field 7 and zeroes
                    // fields 8 to 10; a zero flag frees the slot stored in field 7.
                    if (l5 != 0) {
                        int imgId = allocImage();
                        ScriptMemory.memory[ScriptMemory.objectBase[l8] + ScriptCode.fieldOffsets[7]] = imgId;
                                        
                        ScriptMemory.memory[ScriptMemory.objectBase[l8] + ScriptCode.fieldOffsets[8]] = 0;
                        ScriptMemory.memory[ScriptMemory.objectBase[l8] + ScriptCode.fieldOffsets[9]] = 0;
                        ScriptMemory.memory[ScriptMemory.objectBase[l8] + ScriptCode.fieldOffsets[10]] = 0;
                    } else {
                        int imgId = ScriptMemory.memory[ScriptMemory.objectBase[l8] + ScriptCode.fieldOffsets[7]];
                        freeImage(imgId);
                    }
                }
                return false;

                case 201: // loadImage
                {
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    l3 = ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[7]];
                    String nameValue = getString(l5, false);
                    // The image loads into the slot the object already holds. On failure the slot
                    // is left null, the fields keep their values and 0 is pushed; on success
                    // width, height and 1 go to fields 8 to 10 and 1 is pushed.
                    GameScreen.images[l3] = GameController.loadImage(nameValue, null);
                                
                    if (GameScreen.images[l3] == null)
                    {
                        stack[sp++] = 0;
                        return false;
                    }
                    else
                    {
                        ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[8]] = GameScreen.images[l3].getWidth();
                        ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[9]] = GameScreen.images[l3].getHeight();
                        ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[10]] = 1;
                        stack[sp++] = 1;
                    }
                }
                return false;
                    
                case 202: // createImageFromArray
                {
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    l3 = 0;
                    int myIdx = 0;
                    // Only the low 24 bits of the array header give the length; the bytes are
                    // copied one at a time into a Java array before GameScreen.createImage decodes
                    // them.
                    int len = ScriptMemory.memory[ScriptMemory.objectBase[l5] + 0];
                    len &= 0xffffff;
                    myIdx = 0;
                    byte[] workArr = new byte[len];
                    while (myIdx < len) {
                        workArr[myIdx] = (byte)ScriptCode.getArrayInt8(l5, myIdx);
                        myIdx++;
                    }
                    l2 = ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[7]];
                    GameScreen.images[l2] = GameScreen.createImage(workArr);
                    if (GameScreen.images[l2] != null) {
                        ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[8]] = GameScreen.images[l2].getWidth();
                        ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[9]] = GameScreen.images[l2].getHeight();
                        ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[10]] = 1;
                        l3 = 1;
                    }
                }
                stack[sp++] = l3;
                return false;
                
                case 203: // scaleImage
                {
                    l5 = stack[--sp];
                    l6 = stack[--sp];
                    l7 = stack[--sp];
                    l8 = stack[--sp];
                    
                    l3 = ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[7]];
                    l2 = ScriptMemory.memory[ScriptMemory.objectBase[l8] + ScriptCode.fieldOffsets[7]];
                    // Stack from bottom holds source object, target object, width and height; the
                    // target's fields get the requested size, not a size read back from the scaled
                    // image.
                    GameScreen.images[l3] = Settings.scaleImage(GameScreen.images[l2], l6, l5);
                    ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[8]] = l6;
                    ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[9]] = l5;
                    ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[10]] = 1;
                }
                return false;
                
                case 204: // create image
                {
                    l4 = stack[--sp];
                    l5 = stack[--sp];
                    l7 = stack[--sp];
                    l3 = ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[7]];
                    // Clearing the slot drops the old image reference before the new mutable image
                    // of the given width and height is made.
                    GameScreen.images[l3] = null;
                    GameScreen.images[l3] = Image.createImage(l5,l4);
                    ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[8]] = l5;
                    ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[9]] = l4;
                    ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[10]] = 1;
                }
                return false;

                case 210: // create/free text
                {
                    l5 = stack[--sp];
                    l7 = stack[--sp];
                    // Works like native 200 but for text slots: a nonzero flag allocates a slot
                    // into field 14 and zero frees it.
                    if (l5 != 0) {
                        int textId = allocByteArray();
                        ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[14]] = textId;
                    } else {
                        freeByteArray(ScriptMemory.memory[ScriptMemory.objectBase[l7] + ScriptCode.fieldOffsets[14]]);
                    }
                }
                return false;

                case 211: // text length
                case 212: // text width
                case 213: // text height
                case 214: // text to int
                {
                    l2 = stack[--sp];
                    l3 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]];
                    switch (num) {
                        case 211:
                            // Each buffer carries one byte beyond the text, so a freshly allocated
                            // one-byte slot reports length 0.
                            stack[sp++] = ScriptCode.texts[l3].length - 1;
                            break;
                        case 212:
                            // The text slot goes negated into measureWidth and measureHeight, the
                            // same convention as native 114.
                            stack[sp++] = GameScreen.measureWidth(-l3);
                            break;
                        case 213:
                            stack[sp++] = GameScreen.measureHeight(-l3);
                            break;
                        case 214: {
                            String numberText = ScriptCode.getTextString(l3);
                            int parsed;
                            try {
                                // Any text that does not parse, such as "12a", pushes 0, while
                                // "-5" pushes -5.
                                parsed = Integer.parseInt(numberText);
                            } catch (Exception ex) {
                                parsed = 0;
                            }
                            stack[sp++] = parsed;
                            break;
                        }
                    }
                }
                return false;

                case 215: // intToText
                    l2 = stack[--sp];
                    l5 = stack[--sp];
                    ScriptCode.setTextString(ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[14]], ""+l2);
                    return false;

                case 216: // charToText
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    // A '|' is stored doubled, as natives 219 and 220 also do; any other value is
                    // cast to a char, keeping its low 16 bits, so 65 gives "A".
                    ScriptCode.setTextString(ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]], l2 == '|' ? "||" : String.valueOf((char) l2));
                    return false;

                case 217: // readText
                l5 = stack[--sp];
                l2 = stack[--sp];

                // Builds a string from the popped array with readString and stores it in the
                // object's text.
                ScriptCode.setTextString(ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]],
                    readString(l5));
                return false;

                case 218: // copyStringi
                case 219: // appendStringi
                    l2 = stack[--sp];
                    l6 = stack[--sp];
                    try
                    {
                        // The source object is on top and the destination under it. Copy
                        // duplicates the raw buffer and marks its width as not measured; append
                        // joins the decoded strings, doubling a source that is exactly "|".
                        l3 = ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[14]];
                        l5 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]];
                        switch (num)
                        {
                            case 218: { // copy
                                byte[] data = ScriptCode.texts[l5];
                                if (data == null) {
                                    ScriptCode.setTextString(l3,"");
                                } else {
                                    byte[] arrayToCopy = new byte[data.length];
                                    ScriptCode.texts[l3] = arrayToCopy;
                                    System.arraycopy(data, 0, arrayToCopy, 0, data.length);
                                    // Marks the width of a copied text as not measured (-1).
                                    ScriptCode.textWidth[l3] = -1;
                                }
                            } break;
                                    
                            case 219: {
                                String toAppendS = ScriptCode.getTextString(l5);
                                if (toAppendS.compareTo("|") == 0) {
                                    toAppendS = "||";
                                }
                                ScriptCode.setTextString(l3,
                                            ScriptCode.getTextString(l3) + toAppendS);
                                            break;
                                    
                            }
                        }
                    }
                    catch (Exception exCSAS)
                    {
                    }
                    return false;
                case 228: // string UTF8->Unicode
                    // Non-ascii chars might be stored in the text of any
                    // strings in the scripts. We try to do something useful.
                    l3 = stack[--sp];
                    l5 = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]];
                    String s2 = ScriptCode.getTextString(l5);
                    try {
                        // Each char is turned into one byte by ISO-8859-1 and the bytes are
                        // decoded as UTF-8, so the two chars 0xC3 and 0xA9 become the one char
                        // U+00E9; a failure leaves the text unchanged.
                        s2 = new String(s2.getBytes("ISO-8859-1"), "UTF-8");
                    } catch (Exception ex) { }
                        
                    ScriptCode.setTextString(l5,s2);
                    return false;
                case 229: // string Unicode->UTF8
                    // Non-ascii chars might be stored in the text of any
                    // strings in the scripts. We try to do something useful.
                    l3 = stack[--sp];
                    l5 = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]];
                    // The inverse of native 228: the one char U+00E9 becomes the two chars 0xC3
                    // and 0xA9.
                    String s3 = ScriptCode.getTextString(l5);
                    // Each UTF-8 byte becomes one char. A failure leaves the text unchanged.
                    try {
                        s3 = new String(s3.getBytes("UTF-8"), "ISO-8859-1");
                    } catch (Exception ex) { }
                        
                    ScriptCode.setTextString(l5,s3);
                    return false;
                    
                case 220: // append charToText
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    // Appends one char to the text of the object under the char value.
                    lb = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]];
                    // '|' is stored doubled, as in case 219.
                    if (l2 == '|') {
                        ScriptCode.setTextString(lb, ScriptCode.getTextString(lb) + "||");
                    } else {
                        ScriptCode.setTextString(lb, ScriptCode.getTextString(lb)+((char)l2));
                    }
                    return false;

                case 221: // charAt
                    l5 = stack[--sp];
                    l3 = stack[--sp];
                    lb = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]];
                    try {
                        // Reads the raw stored byte as 0 to 255, not a decoded char; an index past
                        // the buffer or a missing slot pushes 0.
                        l9 = ScriptCode.texts[lb][l5] & 255;
                    } catch (Exception ex) { l9 = 0; }
                    stack[sp++] = l9;
                    return false;

                case 222: // compareStringi
                    l2 = stack[--sp];
                    l6 = stack[--sp];
                    lb = ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[14]];
                    l5 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[14]];
                    // String.compareTo gives the difference of the first differing chars, or of
                    // the lengths when one text is a prefix of the other; "abc" against "abd"
                    // pushes -1.
                    stack[sp++] = ScriptCode.getTextString(lb).compareTo(
                        ScriptCode.getTextString(l5));
                    return false;

                case 223: // insertStringi
                case 224: // indexOfText
                    l2 = stack[--sp];
                    l6 = stack[--sp];
                    l3 = stack[--sp];
                    lb = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]];
                    l5 = ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[14]];
                    switch (num) {
                        case 223:
                            // Inserts the source text into the destination at the popped index, so
                            // "abcd" with index 2 and "XY" becomes "abXYcd"; an index outside 0 to
                            // the length throws and reaches the outer handler.
                            String st1 = ScriptCode.getTextString(lb).substring(0, l2);
                            String st2 = st1+ScriptCode.getTextString(l5);
                            ScriptCode.setTextString(
                                lb,
                                st2 + ScriptCode.getTextString(lb).substring(l2));
                            break;
                                
                        case 224:
                            String tx1 = ScriptCode.getTextString(lb);
                            String tx2 = ScriptCode.getTextString(l5);
                            // Searches from the popped start index and pushes -1 when the text is
                            // not found.
                            stack[sp++] = tx1.indexOf(tx2,l2);
                            break;
                    }
                    return false;

                case 226: // substring
                case 225: // deleteText
                    l6 = stack[--sp]; // end index
                    l2 = stack[--sp]; // start index
                    l3 = stack[--sp];
                    lb = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]];

                    switch (num) {
                        case 225:
                            // Removes chars from start up to but not including end, so "abcdef"
                            // with 1 and 3 becomes "adef"; there is no clamping, so bad indexes
                            // reach the outer handler.
                            String st1 = ScriptCode.getTextString(lb).substring(0, l2);
                            String st2 = ScriptCode.getTextString(lb).substring(l6);
                            ScriptCode.setTextString(lb,st1+st2);
                            break;
                                
                        case 226:
                            String str = ScriptCode.getTextString(lb);
                            // Unlike deleteText, the end is clamped to the length and a bad start
                            // gives an empty text; "hello" with 1 and 99 gives "ello", and start 7
                            // gives "".
                            if (l6 > str.length()) {
                                l6 = str.length();
                            }
                            if ((l2 < 0) || (l2 > l6)) {
                                ScriptCode.setTextString(lb,"");
                            } else {
                                ScriptCode.setTextString(lb,str.substring(l2,l6));
                            }
                            break;
                    }
                    return false;

                case 227: // replaceText2
                    l6 = stack[--sp]; // replace with
                    l5 = stack[--sp]; // to replace
                    l4 = stack[--sp]; // text
                    l3 = ScriptMemory.memory[ScriptMemory.objectBase[l5] + ScriptCode.fieldOffsets[14]];
                    l2 = ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[14]];
                    lb = ScriptMemory.memory[ScriptMemory.objectBase[l4] + ScriptCode.fieldOffsets[14]];
                    String search = ScriptCode.getTextString(l3);
                    String repl = ScriptCode.getTextString(l2);
                    String text = ScriptCode.getTextString(lb);
                    StringBuffer buf = new StringBuffer(text.length());
                    int sl = search.length();
                    // Replaces every occurrence from left to right, without overlaps. An empty
                    // search string leaves the text as it is.
                    do {
                        int idx1 = sl == 0 ? -1 : text.indexOf(search, 0);
                        if (idx1 == -1) {
                            buf.append(text);
                            break;
                        } else {
                            // Each hit copies the part before it and the replacement, then
                            // searching resumes after the hit; "aXbXc" with "X" replaced by "--"
                            // gives "a--b--c".
                            buf.append(text.substring(0,idx1)).append(repl);
                            text = text.substring(idx1+sl);
                        }
                    } while(true);
                    ScriptCode.setTextString(lb,buf.toString());
                    return false;
                    
                case 230: // measure text
                case 231: // measure text at position
                {   
                    if (num == 231) {
                        // Native 231 first pops y and x from the top into GameScreen.textX and
                        // textY; both natives then pop the flag, a value passed through to
                        // measureText, and the text object.
                        GameScreen.textY = stack[--sp]; //y
                        GameScreen.textX = stack[--sp]; //x
                    }
                    l2 = stack[--sp];
                    l4 = stack[--sp];
                    l3 = stack[--sp]; // text
                    l5 = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]];
                                
                    // A nonzero flag selects font 3 and zero selects font 1; the text slot goes
                    // negated as both the second and third arguments.
                    int fontNo = (l2 != 0) ? 3 : 1;
                    l9 = GameScreen.measureText(fontNo, -l5, -l5, l4);
                }
                stack[sp++] = l9;
                return false;
                    
                case 232: // getCharWidth
                {
                    l6 = stack[--sp]; // character
                    l3 = stack[--sp]; // text
                    l5 = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[14]];
                                    
                    // Pushes the width of the popped char measured through the text's negated
                    // slot.
                    stack[sp++] = GameScreen.getCharWidth(-l5,l6);
                }
                return false;
                    
                case 233: // removeTabs
                {
                    l6 = stack[--sp];
                    l3 = ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[14]];
                    String tabBuffer = ScriptCode.getTextString(l3);
                    // The text is normalized first and then has its tabs stripped, and the result
                    // is written back into the same slot.
                    tabBuffer = GameScreen.normalizeText(tabBuffer);
                    tabBuffer = GameScreen.stripTabs(tabBuffer);
                    ScriptCode.setTextString(l3,tabBuffer);
                }
                return false;
                    
                case 234: // text to UTF-8 byte array
                {
                    l6 = stack[--sp];
                    l3 = ScriptMemory.memory[ScriptMemory.objectBase[l6] + ScriptCode.fieldOffsets[14]];
                    String tabBuffer = ScriptCode.getTextString(l3);
                    tabBuffer = GameScreen.normalizeText(tabBuffer);
                    // getBytes throws when UTF-8 is not supported, which reaches the outer
                    // handler. Java bytes are signed, so bytes from 0x80 up are stored as negative
                    // values in the new int8 array whose id is pushed.
                    byte[] resultBuf = tabBuffer.getBytes("UTF-8");
                    int workArrId = ScriptCode.createArray(resultBuf.length, 1);
                    for (int ls0=0; ls0<resultBuf.length; ls0++) {
                        ScriptCode.setArrayInt8(workArrId, ls0, resultBuf[ls0]);
                    }
                    stack[sp++] = workArrId;
                }
                break;
                    
                case 235:
                {
                    l6 = stack[--sp];
                    l2 = stack[--sp];
                    // The image name comes from an object's text and the status string from a
                    // plain text slot.
                    String imgName = getString(l6, false);
                    String statusText = getString(l2, true);
                        
                    GameScreen.setStatusImage(statusText, imgName);
                    } break;
                    
                case 236: // translateString
                {
                    l6 = stack[--sp];
                    // The source is a text slot and the result goes into the popped object's text.
                    String statusText = getString(stack[--sp], true);
                    statusText = GameScreen.translate(statusText);
                    ScriptCode.setTextString(ScriptMemory.memory[ScriptMemory.objectBase[l6]+
                        ScriptCode.fieldOffsets[14]], statusText);
                    } break;
                        
                case 237: // jstringHash
                {
                    l6 = stack[--sp]; // text
                    String inpString = ScriptCode.getTextString(ScriptMemory.memory[ScriptMemory.objectBase[l6]+
                            ScriptCode.fieldOffsets[14]]);
                    // String.hashCode sums each char times 31 to the power of the chars after it,
                    // so "ab" gives 97 * 31 + 98 = 3105.
                    l9 = inpString.hashCode();
                    stack[sp++] = l9;
                    }break;
                        
                case 238: // encode text
                {
                    l6 = stack[--sp]; // out text
                    l2 = stack[--sp]; // text
                    String inpString = ScriptCode.getTextString(ScriptMemory.memory[ScriptMemory.objectBase[l2]+
                        ScriptCode.fieldOffsets[14]]);
                    byte[] convertBuf = null;
                    try {
                        // If the text cannot be turned into UTF-8 bytes, break leaves the output
                        // text unchanged; otherwise the Encoder runs init, update, finish and
                        // getResult in that order.
                        convertBuf = inpString.getBytes("UTF-8");
                    } catch (Exception ex) { break; }
                    Encoder eb = new Encoder();
                    eb.init();
                    eb.update(convertBuf);
                    eb.finish();
                    ScriptCode.setTextString(ScriptMemory.memory[ScriptMemory.objectBase[l6]+
                        ScriptCode.fieldOffsets[14]], eb.getResult());
                    } break;

                case 310: // system.get-system-time
                {
                    Calendar now = Calendar.getInstance();
                    // Calendar.HOUR runs 0 to 11, so the packed value holds the 12-hour hour in
                    // bits 0 to 7, minute in 8 to 15 and second in 16 to 23; 3:04:05 gives 328707.
                    l9 = ((now.get(Calendar.HOUR)&0xff)      )|
                    ((now.get(Calendar.MINUTE)&0xff) << 8)|
                    ((now.get(Calendar.SECOND)&0xff) << 16);
                    stack[sp++] = l9;
                }
                break;
                
                case 311: // system.get-system-date
                {
                    Calendar now = Calendar.getInstance();
                    // Calendar.MONTH counts from 0, so 1 is added to store 1 to 12 in bits 16 to
                    // 23, with the year's low 16 bits below and the day of the month in bits 24 to
                    // 31.
                    l9 = ((now.get(Calendar.YEAR)&0xffff)   )|
                        (((now.get(Calendar.MONTH)+1)&0xff) << 16) |
                        ((now.get(Calendar.DAY_OF_MONTH)&0xff) << 24);
                    stack[sp++] = l9;
                }
                break;
                    
                case 312: // system.get-rough-time
                    // Milliseconds since Settings.startTime, masked to 31 bits so the value is
                    // never negative; it wraps after about 24.8 days.
                    l9 = (int)(System.currentTimeMillis()-Settings.startTime & 0x7fffffffL);
                    stack[sp++] = l9;
                    break;
                    
                case 313: // seconds since the start of the given year
                    // Years before 1970 push 0. For 1974, l7 is 4 and the first count is 4/4 -
                    // 69/127 + 4/400 = 1, giving 1 * 366 + 3 * 365 = 1461 days, 126230400 seconds,
                    // which are subtracted from the current time in seconds.
                    l6 = stack[--sp];
                    l9 = 0;
                    if (l6 >= 1970) {
                        l7 = l6 - 1970;
                        long secsPassed = (
                            (l7/4) -
                            ((l7+65)/127) +
                            (l7/400));
                        secsPassed = ((secsPassed)*60L*60L*24L*366L +
                            ((l7-secsPassed)*60L*60L*24L*365L));
                        
                        l9 = (int)((System.currentTimeMillis() / 1000L - secsPassed));
                    }
                    stack[sp++] = l9;
                break;

                case 390: // rectangle overlap
                {
                    l2 = stack[--sp];
                    l3 = stack[--sp];
                    // Fields 71 to 74 hold x, y, width and height, the layout natives 50 and 600
                    // write. The test counts touching edges as overlap, so one box spanning 0 to
                    // 10 and another spanning 10 to 20 push 1.
                    l4 = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[71]];
                    l5 = ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[72]];
                    l6 = l4 + ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[73]];
                    l7 = l5 + ScriptMemory.memory[ScriptMemory.objectBase[l3] + ScriptCode.fieldOffsets[74]];
                    l8 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[71]];
                    l9 = ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[72]];
                    lb = l8 + ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[73]];
                    lc = l9 + ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[74]];
                    ld = 1;
                    if (lb < l4 || l8 > l6 || lc < l5 || l9 > l7) {
                        ld = 0;
                    }
                    stack[sp++] = ld;
                }
                break;

                case 515: // fixed-point multiplication
                {
                    int shift = stack[--sp];
                    l2 = stack[--sp];
                    // The product is built in 64 bits before the arithmetic shift, so 3 << 16
                    // times 2 << 16 with shift 16 gives 6 << 16 without overflowing.
                    l9 = (int)((long)stack[--sp] * l2 >> shift);
                    stack[sp++] = l9;
                }
                break;

                case 516: // fixed-point division
                {
                    int shift = stack[--sp];
                    l2 = stack[--sp];
                    l9 = stack[--sp];
                    int result = 0;
                    // A zero divisor pushes 0; otherwise the shifted dividend is divided in 64
                    // bits, so 6 << 16 by 2 << 16 with shift 16 gives 3 << 16.
                    if (l2 != 0) result = (int)(((long)l9 << shift) / l2);
                    stack[sp++] = result;
                    } break;
                    
                case 600: // graphics-boundrotate
                    {
                        l2 = stack[--sp];
                        l3 = stack[--sp];
                        l4 = stack[--sp];
                        l5 = stack[--sp];
                        l6 = stack[--sp];
                        l7 = stack[--sp];
                        l8 = stack[--sp];
                        l9 = stack[--sp];
                        lb = stack[--sp];
                        lc = stack[--sp];
                        // Ten values are popped with the output object on top. The angle is
                        // reduced modulo 3600, so 3700 becomes 100 while -100 stays -100.
                        if (boundsHelper == null) {
                            boundsHelper = new Bounds();
                        }
                        ld = l7 % 3600;
                        boundsHelper.computeRotated(lc, lb, l9, l8, l4, l3, l6, l5, ld);
                        
                        int minX = boundsHelper.minX;
                        int minY = boundsHelper.minY;
                        int maxX = boundsHelper.maxX;
                        int maxY = boundsHelper.maxY;
                        
                        // The result is stored as a corner and a size in fields 71 to 74, the
                        // layout native 390 reads.
                        ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[71]] = minX;
                        ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[72]] = minY;
                        ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[73]] = maxX-minX;
                        ScriptMemory.memory[ScriptMemory.objectBase[l2] + ScriptCode.fieldOffsets[74]] = maxY-minY;
                    }
                    break;

                default:
                    // Unknown numbers are printed and the script continues with nothing pushed.
                    System.err.println("native command not found "+num);
                    break;
            }
        } catch (Throwable ex) {
            String dbg = "";
            dbg += "crash in native function 2:";
            dbg += "\nload=" + GameScreen.loadProgress;
            dbg += "\nex=" + ex.toString();
            dbg += "\nPC=" + Integer.toHexString(lastPc);
            dbg += "\nNF=" + num;
            dbg += "\nRMC ObjId=" + objectId;
            dbg += "\nStack=" + sp + "/" + stack.length;
            logError(dbg);
            GameScreen.showMessage(500000, dbg);
        }
        return false;
    }
    
    
    /**
     * A function with flag 0x04 is native, and its address is the native number; its result passes
     * straight back to execute. For bytecode the caller has already pushed the arguments, and a
     * three-word header of return pc, old frameBase and paramCount goes on top of them. With two
     * arguments at slots 8 and 9, the header fills 10 to 12 and frameBase becomes 13.
     */
    public boolean callFunction(FunctionInfo function) {
        if ((function.flags & 0x04) != 0) // native function
        {
            return callNative(function.address);
        }
        else
        {
            stack[sp++] = pc;
            stack[sp++] = frameBase;
            stack[sp++] = function.paramCount;
            frameBase = sp;
            // Local slots are reserved by moving sp but not cleared, so each keeps whatever value
            // was left there until written.
            sp += function.localCount;
            pc = function.address;
        }
        return false;
    }
    
    
    /**
     * A negative saved pc means no bytecode caller, and true tells execute to stop; -1 also
     * deletes the object in the frame's first-argument slot. Otherwise sp drops below the
     * arguments and frameBase is restored, so with frameBase 13 and two parameters sp becomes 8.
     */
    public boolean returnFromCall() {
        pc = stack[frameBase-3];
        if (pc < 0) {
            if (pc == -1) {
                ScriptCode.deleteObject(stack[frameBase - stack[frameBase-1] - 3]);
            }
            return true;
        }
        int lastFrameBase = stack[frameBase-2];
        int paramCount = stack[frameBase-1];
        sp = frameBase - paramCount - 3;
        frameBase = lastFrameBase;
        return false;
    }
    
    
    public void returnTop() {
        // The top value is read before the frame is dropped, because returnFromCall moves sp below
        // it.
        int top = stack[sp-1];
        returnFromCall();
        stack[sp++] = top;
    }
    
    public void returnFirstArg() {
        // The first argument is read from below the frame header before returnFromCall discards
        // it.
        int arg0 = stack[frameBase-stack[frameBase-1]-3];
        returnFromCall();
        stack[sp++] = arg0;
    }
    
    
    public String getDeviceId()
    {
        // System properties are tried in list order and the first non-empty value wins; a property
        // that is absent or whose lookup throws is skipped.
        String[] props = {
            "com.sonyericsson.imei",
            "com.nokia.mid.imei",
            "com.nokia.imei",
            "com.nokia.IMEI",
            "com.motorola.IMEI",
            "com.siemens.IMEI",
            "com.siemens.imei",
            "com.samsung.imei",
            "com.lg.imei",
            "phone.imei",
            "IMEI",
        };
        String out = null;
        for (int ls = 0; ls < props.length; ls++) {
            out = null;
            try {
                out = System.getProperty(props[ls]);
            } catch (Exception ex) { }
            if ((out != null) && (out.length() > 0)) {
                break;
            }
        }
        if (out == null) out = "";
        return out;
    }
    
    
    /**
     * Draws sprites startSpr up to startSpr+sprCount-1 at (x, y). Bit n of sprBits selects sprite
     * startSpr+n.
     */
    public void drawMasked(int startSpr, int sprCount, 
            int x, int y, int sprBits)
    {
        // Only the low sprCount bits are tested, so first sprite 10, count 3 and bits 0b101 draw
        // sprites 10 and 12.
        for (int n = 0; n < sprCount; n++) {
            if ((sprBits & 1) == 1) {
                GameScreen.drawSprite(GameScreen.drawTarget!=0, startSpr, x, y);
            }
            startSpr += 1;
            sprBits >>= 1;
        }
    }
    
    /**
     * With isTextSlot true the id is a text slot and goes to getObjectString as given. With false
     * it is an object whose text-id field is read first.
     */
    public String getString(int id, boolean isTextSlot) {
        if (isTextSlot) {
            return ScriptCode.getObjectString(id);
        } else {
            
            return ScriptCode.getTextString(ScriptMemory.memory[ScriptMemory.objectBase[id] +
                ScriptCode.fieldOffsets[14]]);
        }
    }
    
    public String readString(int arrayId)
    {
        // The low 24 bits of the array header give the char count, the same mask the array-length
        // opcode uses.
        int len = ScriptMemory.memory[ScriptMemory.objectBase[arrayId] + 0];
        len &= 0xffffff;
        char out[] = new char[len];
        ScriptCode.copyArrayChars(arrayId, 0, out, len);
        return new String(out);
    }
    
    /**
     * Takes the first unused image slot. When all are used, images and imageUsed each grow by one
     * so they stay the same length, and the new slot's index is the old length; with 4 slots all
     * in use this returns 4.
     */
    public int allocImage() {
        int free = -1;
        int len = 0;
        if (GameScreen.imageUsed != null) len = GameScreen.imageUsed.length;
        for (int ls5=0; ls5<len; ls5++) {
            if (GameScreen.imageUsed[ls5] == false) {
                free = ls5;
                break;
            }
        }
        if (free == -1) {
            GameScreen.images = growImageArray(GameScreen.images);
            GameScreen.imageUsed = growBooleanArray(GameScreen.imageUsed);
            free = len;
        }
        GameScreen.imageUsed[free] = true;
        return free;
    }
    
    public void freeImage(int imgId) {
        // Frees the slot for the next allocImage and drops the image reference; the id is not
        // range-checked.
        GameScreen.imageUsed[imgId] = false;
        GameScreen.images[imgId] = null;
    }
    
    /**
     * Text slot 0 is always reserved, so 0 can mean "no text". A new slot starts as a one-byte
     * buffer, and the parallel width, height and line count arrays grow along with it.
     */
    public int allocByteArray() {
        int len = 0;
        if (ScriptCode.texts != null) len = ScriptCode.texts.length;
        // On the first call the tables get slot 0, so the search below can start at 1. With texts
        // null the tables grow to one entry, the search finds nothing, they grow to two and slot 1
        // is returned.
        if (len == 0) {
            ScriptCode.texts = growByteArrays( ScriptCode.texts);
            ScriptCode.textWidth = growShortArray( ScriptCode.textWidth);
            ScriptCode.textHeight = growShortArray( ScriptCode.textHeight);
            ScriptCode.textLineCount = growShortArray( ScriptCode.textLineCount);
            len++;
        }
        
        // slot 0 is never handed out
        int free = -1;
        for (int ls5=1; ls5<len; ls5++) {
            if (ScriptCode.texts[ls5] == null) {
                free = ls5;
                break;
            }
        }
        
        if (free == -1) {
            ScriptCode.texts = growByteArrays( ScriptCode.texts);
            ScriptCode.textWidth = growShortArray( ScriptCode.textWidth);
            ScriptCode.textHeight = growShortArray( ScriptCode.textHeight);
            ScriptCode.textLineCount = growShortArray( ScriptCode.textLineCount);
            free = len;
        }
        // A new slot starts as a one-byte buffer, which native 211 reports as length 0, and
        // clearTextCache resets its cached measurements.
        ScriptCode.texts[free] = new byte[1];
        ScriptCode.clearTextCache(free);
        return free;
    }
    
    public void freeByteArray(int arrId) {
        // The slot becomes free for the next allocByteArray; its width, height and line count
        // entries are left as they were.
        ScriptCode.texts[arrId] = null;
    }
    
    void drawBitmaskedRows(int startSpr, int sprCount, 
            int x, int y, int sprBits, int partX, int partY, int partW, int pivotX, int pivotY)
    {
        // Walks the selection bits like drawMasked, but passes drawTarget as an int along with the
        // part rectangle and pivot.
        for (int n = 0; n < sprCount; n++) {
            if ((sprBits & 1) == 1) {
                GameScreen.drawSpriteTransformed(GameScreen.drawTarget, startSpr, x, y, partX, partY, partW, pivotX, pivotY);
            }
            startSpr += 1;
            sprBits >>= 1;
        }
    }
    
    
    /**
     * Stores the sprite range and selection bits in fields 0 to 2, where natives 111, 145 and 148
     * read them, then writes the width, height and top-left corner of the union of the selected
     * non-empty sprites into fields 3 to 6.
     */
    public void computeBounds(int obj, int startSpr, int sprCount, int sprBits)
    {
        ScriptMemory.memory[ScriptMemory.objectBase[obj] + ScriptCode.fieldOffsets[0]] = startSpr;
        ScriptMemory.memory[ScriptMemory.objectBase[obj] + ScriptCode.fieldOffsets[1]] = sprCount;
        ScriptMemory.memory[ScriptMemory.objectBase[obj] + ScriptCode.fieldOffsets[2]] = sprBits;
        
        // The extremes start at 16777215 and -16777215; if no sprite is selected, they stay there,
        // and the stored width becomes -33554430.
        int minX = 0xffffff, maxX = -minX;
        int minY = 0xffffff, maxY = -minY;
        
        for (int n = 0; n < sprCount; n++, sprBits >>= 1, startSpr++)
        {
            if ((sprBits & 0x01) == 0x01)
            {
                int w = GameScreen.sprites.getWidth(startSpr);
                int h = GameScreen.sprites.getHeight(startSpr);
                
                // Sprites with zero width or height leave the bounds unchanged.
                if ((w != 0) && (h != 0))
                {
                    int sx = GameScreen.sprites.getOffsetX(startSpr);
                    int ex = sx + w;
                    int sy = GameScreen.sprites.getOffsetY(startSpr);
                    int ey = sy + h;
                    
                    if (sy < minY) minY = sy;
                    if (ey > maxY) maxY = ey;
                    if (sx < minX) minX = sx;
                    if (ex > maxX) maxX = ex;
                }
            }
        }
        
        
        // A sprite at offset -8, -16 sized 16 by 16 and another at 0, -4 sized 10 by 4 give minX
        // -8, maxX 10, minY -16 and maxY 0, so width 18 and height 16.
        ScriptMemory.memory[ScriptMemory.objectBase[obj] + ScriptCode.fieldOffsets[3]] = maxX - minX;
        ScriptMemory.memory[ScriptMemory.objectBase[obj] + ScriptCode.fieldOffsets[4]] = maxY - minY;
        ScriptMemory.memory[ScriptMemory.objectBase[obj] + ScriptCode.fieldOffsets[5]] = minX;
        ScriptMemory.memory[ScriptMemory.objectBase[obj] + ScriptCode.fieldOffsets[6]] = minY;
    }

    
    /**
     * The table of 32 slots is created lazily. With partType -1 this returns the first empty slot
     * and the caller fills it; any other type returns the first existing layer of that type. Both
     * searches give -1 when nothing fits.
     */
    public int allocLayer(int partType) {
        if (GameScreen.layers == null)
        {
            GameScreen.layers = new Layer[32];
        }
        
        int slot;
        
        if (partType == -1)
        {
            for (slot = 0; slot < 32; slot++)
            {
                if (GameScreen.layers[slot] == null)
                {
                    return slot;
                }
            }
        }
        else
        {
            for (slot = 0; slot < GameScreen.layers.length; slot++)
            {
                if ((GameScreen.layers[slot] != null) && (GameScreen.layers[slot].type == partType))
                {
                    return slot;
                }
            }
        }
        return -1;

    }
    
    /**
     * An alignment of 1 centers the image on (x, y), and 2 anchors it at the right or bottom
     * edge. A missing image or any failure draws nothing.
     */
    public void drawImageAligned(int imageId, int x, int y, int alignH, int alignV)
    {
        try
        {
            if (GameScreen.images[imageId] == null) return;
            int w = GameScreen.images[imageId].getWidth();
            int h = GameScreen.images[imageId].getHeight();
                
            // Width 40 with alignH 1 moves x from 100 to 80; the vertical alignment follows the
            // same rule.
            if (alignH == 1)
                x -= (w >> 1);
            else if (alignH == 2)
                x -= w;
                    
            if (alignV == 1)
                y -= (h >> 1);
            else if (alignV == 2)
                y -= h;
            GameScreen.drawImage(GameScreen.drawTarget!=0, imageId, x, y);
        }
        catch (Exception ex)
        {
        }

    }
    
    
    /**
     * Copies the old entries into a new array longer by growCount; a null input counts as length
     * 0, so the first call returns an array of growCount empty entries.
     */
    Image[] growImageArray(Image[] arrPtr, int growCount) {
        int oldLen = 0;
        if (arrPtr != null) oldLen = arrPtr.length;
        Image[] out = new Image[(oldLen+growCount)];
        for (int ls0=0; ls0<oldLen; ls0++) {
            out[ls0] = arrPtr[ls0];
        }
        return out;
    }
    
    Image[] growImageArray(Image[] arrPtr) {
        return growImageArray(arrPtr, 1);
    }
    
    /**
     * Same growth for booleans; new entries start false, which allocImage reads as unused.
     */
    boolean[] growBooleanArray(boolean[] arrPtr, int growCount) {
        int oldLen = 0;
        if (arrPtr != null) oldLen = arrPtr.length;
        boolean[] out = new boolean[(oldLen+growCount)];
        for (int ls0=0; ls0<oldLen; ls0++) {
            out[ls0] = arrPtr[ls0];
        }
        return out;
    }
    
    boolean[] growBooleanArray(boolean[] arrPtr) {
        return growBooleanArray(arrPtr, 1);
    }
    
    
    /**
     * Same growth for shorts; new entries start at 0.
     */
    short[] growShortArray(short[] arrPtr, int growCount) {
        int oldLen = 0;
        if (arrPtr != null) oldLen = arrPtr.length;
        short[] out = new short[(oldLen+growCount)];
        for (int ls0=0; ls0<oldLen; ls0++) {
            out[ls0] = arrPtr[ls0];
        }
        return out;
    }
    
    short[] growShortArray(short[] arrPtr) {
        return growShortArray(arrPtr, 1);
    }
    
    
    /**
     * Same growth for bytes; new entries start at 0.
     */
    byte[] growByteArray(byte[] arrPtr, int growCount) {
        int oldLen = 0;
        if (arrPtr != null) oldLen = arrPtr.length;
        byte[] out = new byte[(oldLen+growCount)];
        for (int ls0=0; ls0<oldLen; ls0++) {
            out[ls0] = arrPtr[ls0];
        }
        return out;
    }
    
    byte[] growByteArray(byte[] arrPtr) {
        return growByteArray(arrPtr, 1);
    }
    
    
    /**
     * Adds one null row; the existing rows are shared with the new array, not copied.
     */
    byte[][] growByteArrays(byte[][] arrPtr) {
        int oldLen = 0;
        if (arrPtr != null) oldLen = arrPtr.length;
        byte[][] out = new byte[oldLen+1][];
        for (int ls0=0; ls0<oldLen; ls0++) {
            out[ls0] = arrPtr[ls0];
        }
        return out;
    }

    
    public static void logError(String text) {
    }
}
