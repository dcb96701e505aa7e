/*
 * Base class for objects with a numeric index and a text label; the label starts as an empty
 * string.
 */
package app.core;

public abstract class IndexedLabel {
  public String label;
  public int index;

  public IndexedLabel(int index) {
    this.index = index;
    label = "";
  }

  public int getIndex() {
    return index;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Negative values are ignored, so setIndex(-1) leaves index unchanged, although the constructor
   * and the public field accept any int.
   */
  public void setIndex(int value) {
    if (value >= 0) {
      index = value;
    }
  }

  public void setLabel(String value) {
    label = value;
  }
}
