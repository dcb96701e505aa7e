/*
 * Four line styles; allValues returns them in a new array, in declaration order.
 */
package app.map3;

public enum LineStyle {

    Normal,
    Dashed,
    Dotted,
    Mixed;
    
    public static LineStyle[] allValues() {
        return new LineStyle[]{Normal, Dashed, Dotted, Mixed};
    }

}
