/**
 * A class of the program image: parent class (-1 for none) and method table.
 */
public class ClassInfo {
  public int parent;
  public int[] methodTable;
}
