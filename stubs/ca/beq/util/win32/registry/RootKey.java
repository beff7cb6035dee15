// Stand-in for jRegistryKey's ca.beq.util.win32.registry.RootKey: the registry root keys.
package ca.beq.util.win32.registry;

/** A registry root key; only the root App uses is defined. */
public final class RootKey {

  public static final RootKey HKEY_CURRENT_USER=new RootKey("HKEY_CURRENT_USER");

  private String name;

  private RootKey(String name) {
    this.name=name;
  }

  public String toString() {
    return name;
  }

}
