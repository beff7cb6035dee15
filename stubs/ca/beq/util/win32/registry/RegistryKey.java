// Stand-in for jRegistryKey's ca.beq.util.win32.registry.RegistryKey: instead of the Windows
// registry, keys and values are kept in the properties file .registry.properties in the user's home.
package ca.beq.util.win32.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A registry key, named by root and path. The file holds an entry "root\path"
 * for each created key and "root\path|name" for each value.
 */
public class RegistryKey {

  private static final File FILE=
    new File(System.getProperty("user.home"),".registry.properties");

  private String key;

  public RegistryKey(RootKey root, String path) {
    key=root+"\\"+path;
  }

  public boolean exists() {
    return load().containsKey(key);
  }

  public void create() {
    Properties p=load();
    p.setProperty(key,"");
    store(p);
  }

  public boolean hasValue(String name) {
    return load().containsKey(key+"|"+name);
  }

  public RegistryValue getValue(String name) {
    return new RegistryValue(name,ValueType.REG_SZ,load().getProperty(key+"|"+name));
  }

  public void setValue(RegistryValue v) {
    Properties p=load();
    p.setProperty(key+"|"+v.getName(),v.getData().toString());
    store(p);
  }

  /** The file is read on each call, so a value stored by an earlier run is found. */
  private static Properties load() {
    Properties p=new Properties();
    if (!FILE.exists())
      return p;
    try {
      InputStream in=new FileInputStream(FILE);
      try {
	p.load(in);
      } finally {
	in.close();
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    return p;
  }

  private static void store(Properties p) {
    try {
      OutputStream out=new FileOutputStream(FILE);
      try {
	p.store(out,"Registry stand-in");
      } finally {
	out.close();
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

}
