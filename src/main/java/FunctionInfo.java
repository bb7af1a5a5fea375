/**
 * A function of the program image. Flag 0x04 marks a native, whose number is the address.
 */
public class FunctionInfo {
  public int flags;
  public int address;
  public int paramCount;
  public int localCount;
}
