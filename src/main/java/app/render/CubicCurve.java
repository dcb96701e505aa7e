/*
 * Mutable cubic curve segment made of two control points and an end vertex, each a PointF.
 */
package app.render;

import android.graphics.PointF;

public final class CubicCurve 
{    
    public final PointF controlPoint1;
    public final PointF controlPoint2;
    public final PointF vertex;

    /**
     * Allocates its own points at the origin so the setters can update them in place.
     */
    public CubicCurve() {
        this.controlPoint1 = new PointF();
        this.controlPoint2 = new PointF();
        this.vertex = new PointF();
    }

    /**
     * Keeps the given PointF references, so the setters also change the caller's objects.
     */
    public CubicCurve(PointF controlPoint1, PointF controlPoint2, PointF vertex) {
        super();
        this.controlPoint1 = controlPoint1;
        this.controlPoint2 = controlPoint2;
        this.vertex = vertex;
    }

    public PointF getControlPoint1() {
        return this.controlPoint1;
    }

    public PointF getControlPoint2() {
        return this.controlPoint2;
    }

    public PointF getVertex() {
        return this.vertex;
    }

    public void setControlPoint1(final float mX, final float mY) {
        this.controlPoint1.set(mX, mY);
    }

    public void setControlPoint2(final float mX, final float mY) {
        this.controlPoint2.set(mX, mY);
    }

    public void setVertex(final float mX, final float mY) {
        this.vertex.set(mX, mY);
    }

    @Override
    public String toString() {
        // Lists the vertex first, then both control points, each coordinate with two decimals in
        // the default locale.
        return String.format("v=%.2f,%.2f cp1=%.2f,%.2f cp2=%.2f,%.2f", vertex.x, vertex.y, controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y);
    }
}
