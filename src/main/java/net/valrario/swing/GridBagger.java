package net.valrario.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Fills a Container with a GridBagLayout, one row at a time.
 * Each add places a component at the cell and with the settings in gbc,
 * then moves to the next column; nextRow moves to column 0 of the next row.
 * Callers may change any gbc setting, gridx and gridy included, and the
 * settings stay until changed again.
 */
public class GridBagger {

  /** The constraints for the next add. */
  public GridBagConstraints gbc;

  protected Container container;

  public GridBagger(Container container) {
    this.container=container;
    container.setLayout(new GridBagLayout());
    gbc=new GridBagConstraints();
    gbc.gridx=0;
    gbc.gridy=0;
    gbc.anchor=GridBagConstraints.WEST;
  }

  /** Add the component at the current cell, then move past it. */
  public void add(Component c) {
    container.add(c,gbc);	//the layout keeps its own copy of gbc
    gbc.gridx+=gbc.gridwidth;
  }

  /** Move to the first column of the next row. */
  public void nextRow() {
    gbc.gridx=0;
    gbc.gridy++;
  }

}
