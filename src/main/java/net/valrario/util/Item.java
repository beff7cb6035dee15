package net.valrario.util;

/**
 * One name/value pair of an Items list.
 */
public class Item {

  String name;
  Object value;

  Item(String name, Object value) {
    this.name=name;
    this.value=value;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

}
