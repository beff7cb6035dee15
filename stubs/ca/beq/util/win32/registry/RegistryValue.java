// Stand-in for jRegistryKey's ca.beq.util.win32.registry.RegistryValue: a named registry value.
package ca.beq.util.win32.registry;

/** A named value of a registry key. Values are kept as text, so the type is not stored. */
public class RegistryValue {

  private String name;
  private Object data;

  public RegistryValue(String name, ValueType type, Object data) {
    this.name=name;
    this.data=data;
  }

  String getName() {
    return name;
  }

  public Object getData() {
    return data;
  }

}
