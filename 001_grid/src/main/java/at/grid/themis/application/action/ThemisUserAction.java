/*
 * Abstract base for a labelled user action shown as an icon item; subclasses supply the behaviour
 * in execute, and toString yields the label.
 */
package at.grid.themis.application.action;

import at.grid.themis.ontology.interfaces.IconItem;

public abstract class ThemisUserAction implements IconItem {

  String label;
  String key;

  public ThemisUserAction(String label)
  {
    this.label=label;
  }

  /**
   * The key is the icon key; with the one-argument constructor it stays null.
   */
  public ThemisUserAction(String label, String key)
  {
    this(label);
    this.key=key;
  }

  public abstract void execute();

  @Override
  public String toString() {
    return label;
  }

  @Override
  public String getIconKey() {
    return key;
  }

  @Override
  public int getForegroundColor() {
    return -1;
  }

  @Override
  public int getBackgroundColor() {
    return -1;
  }
}
