/*
 * Bundles four value series, DiscreteValues for x and y and LinearValues for the x and y path
 * values, fixed once the constructor has run.
 */
package app.animatable;

public final class PathValuesHolder {
  public final DiscreteValues xValues;

  public final LinearValues yPathValues;

  public final DiscreteValues yValues;

  public final LinearValues xPathValues;

  public PathValuesHolder(DiscreteValues xValues, DiscreteValues yValues, LinearValues xPathValues, LinearValues yPathValues) {
    this.xValues = xValues;
    this.yValues = yValues;
    this.xPathValues = xPathValues;
    this.yPathValues = yPathValues;
  }
}
