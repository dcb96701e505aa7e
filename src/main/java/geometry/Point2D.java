/*
 * An immutable 2D float point with value equality, plus static helpers that measure distances and
 * orientation to put a triangle's three points into a fixed order.
 */
package geometry;

import com.google.zxing.common.detector.MathUtils;

public class Point2D {

	public final float x;
	public final float y;

	public Point2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	// Cross product of (p3 - p2) and (p1 - p2)
	public static float orientation(Point2D p1, Point2D p2, Point2D p3) {
		float x1 = p2.x;
		float y1 = p2.y;
		float x2 = p3.x - x1;
		float y2 = p3.y - y1;
		float x3 = p1.x - x1;
		float y3 = p1.y - y1;
		return x2 * y3 - (y2 * x3);
	}

	public static float distance(Point2D a, Point2D b) {
		return MathUtils.distance(a.x, a.y, b.x, b.y);
	}

	// Puts the point opposite the longest side at index 1 and orders the other two by orientation
	public static void sortTriangle(Point2D[] triangle) {
		Point2D a;
		Point2D b;
		Point2D c;
		float ab = distance(triangle[0], triangle[1]);
		float bc = distance(triangle[1], triangle[2]);
		float ca = distance(triangle[0], triangle[2]);
		if ((bc >= ab) && (bc >= ca)) {
			a = triangle[0];
			b = triangle[1];
			c = triangle[2];
		} else if ((ca >= bc) && (ca >= ab)) {
			a = triangle[1];
			b = triangle[0];
			c = triangle[2];
		} else {
			a = triangle[2];
			b = triangle[0];
			c = triangle[1];
		}
		if (orientation(b, a, c) < 0) {
			Point2D tmp = b;
			b = c;
			c = tmp;
		}
		triangle[0] = b;
		triangle[1] = a;
		triangle[2] = c;
	}

	public final float getX() {
		return x;
	}

	public final float getY() {
		return y;
	}

	@Override
	public final boolean equals(Object o) {
		if (o instanceof Point2D) {
			Point2D other = (Point2D) o;
			return (x == other.x) && (y == other.y);
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
	}

	@Override
	public final String toString() {
		return "(" + x + "," + y + ")";
	}

}
