// Stand-in for jRegistryKey's ca.beq.util.win32.registry.ValueType: the registry value types.
package ca.beq.util.win32.registry;

/** A registry value type; only the string type App uses is defined. */
public final class ValueType {

  public static final ValueType REG_SZ=new ValueType();

  private ValueType() {
  }

}
