/**
 * An object type of the program image.
 */
public class TypeInfo {
  /**
   * Index into ScriptCode.classes, whose method table gives the type's methods.
   */
  public int classIndex;
}
