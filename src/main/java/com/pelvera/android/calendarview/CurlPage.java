package com.pelvera.android.calendarview;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * One page of the page-curl view: a textured rectangle that can be folded back along a line.
 * The part of the page beyond the line (seen from the curl direction) is mirrored over it and
 * drawn shaded, as the back of the turning page.
 */
final class CurlPage
{
	/** Polygon slots each draw may use; the fold never yields more than this many corners. */
	public final int maxCurlSplits;
	public final RectF rect = new RectF();
	public Bitmap bitmap;
	public boolean flipTexture;
	public boolean textureDirty;
	public int textureId = -1;
	public boolean curled;
	public final PointF curlPos = new PointF();
	public final PointF curlDir = new PointF();
	public double radius;

	public CurlPage(final int maxCurlSplits)
	{
		this.maxCurlSplits = Math.max(maxCurlSplits, 8);
	}

	public void setRect(final RectF r)
	{
		rect.set(r);
	}

	public void setFlipTexture(final boolean flip)
	{
		flipTexture = flip;
	}

	public void setBitmap(final Bitmap b)
	{
		bitmap = b;
		textureDirty = true;
	}

	/** Flattens the page. */
	public void reset()
	{
		curled = false;
	}

	/** Forgets the GL texture, which a new surface no longer has; it is uploaded again. */
	public void resetTexture()
	{
		textureId = -1;
		textureDirty = true;
	}

	/**
	 * Folds the page along the line through pos perpendicular to the unit vector dir, shifted
	 * half the curl radius back so a tighter curl folds further.
	 */
	public void curl(final PointF pos, final PointF dir, final double radius)
	{
		curlPos.set(pos);
		curlDir.set(dir);
		this.radius = radius;
		curled = true;
	}

	// Each vertex: x, y, u, v.
	private float[] corners()
	{
		final float u0 = flipTexture ? 1f : 0f, u1 = flipTexture ? 0f : 1f;
		return new float[] {
				rect.left, rect.top, u0, 0f,
				rect.left, rect.bottom, u0, 1f,
				rect.right, rect.bottom, u1, 1f,
				rect.right, rect.top, u1, 0f };
	}

	/**
	 * Keeps the part of the polygon whose signed distance to the fold line has the given sign.
	 */
	public List<float[]> clip(final float[] poly, final boolean front)
	{
		final List<float[]> out = new ArrayList<>();
		final int n = poly.length / 4;
		final float px = curlPos.x - (float) (curlDir.x * radius / 2), py = curlPos.y - (float) (curlDir.y * radius / 2);
		for (int i = 0; i < n; i++)
		{
			final int j = (i + 1) % n;
			final float di = side(poly, i, px, py), dj = side(poly, j, px, py);
			final boolean ini = front ? di <= 0 : di > 0, inj = front ? dj <= 0 : dj > 0;
			if (ini)
				out.add(vertex(poly, i));
			if (ini != inj)
			{
				final float t = di / (di - dj);
				final float[] v = new float[4];
				for (int k = 0; k < 4; k++)
					v[k] = poly[i * 4 + k] + (poly[j * 4 + k] - poly[i * 4 + k]) * t;
				out.add(v);
			}
		}
		return out;
	}

	private float side(final float[] poly, final int i, final float px, final float py)
	{
		return (poly[i * 4] - px) * curlDir.x + (poly[i * 4 + 1] - py) * curlDir.y;
	}

	private static float[] vertex(final float[] poly, final int i)
	{
		return new float[] { poly[i * 4], poly[i * 4 + 1], poly[i * 4 + 2], poly[i * 4 + 3] };
	}

	public void draw(final GL10 gl)
	{
		if (bitmap == null)
			return;
		if (textureDirty || textureId < 0)
			loadTexture(gl);

		final float[] poly = corners();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		if (!curled)
		{
			drawFan(gl, toList(poly), 1f);
			return;
		}
		drawFan(gl, clip(poly, true), 1f);

		// The folded part, mirrored over the fold line.
		final List<float[]> back = clip(poly, false);
		final float px = curlPos.x - (float) (curlDir.x * radius / 2), py = curlPos.y - (float) (curlDir.y * radius / 2);
		for (float[] v : back)
		{
			final float d = (v[0] - px) * curlDir.x + (v[1] - py) * curlDir.y;
			v[0] -= 2 * d * curlDir.x;
			v[1] -= 2 * d * curlDir.y;
		}
		drawFan(gl, back, 0.6f);
	}

	private static List<float[]> toList(final float[] poly)
	{
		final List<float[]> list = new ArrayList<>();
		for (int i = 0; i < poly.length / 4; i++)
			list.add(vertex(poly, i));
		return list;
	}

	private void drawFan(final GL10 gl, final List<float[]> vertices, final float shade)
	{
		if (vertices.size() < 3)
			return;
		final FloatBuffer pos = newBuffer(vertices.size() * 2), tex = newBuffer(vertices.size() * 2);
		for (float[] v : vertices)
		{
			pos.put(v[0]).put(v[1]);
			tex.put(v[2]).put(v[3]);
		}
		pos.position(0);
		tex.position(0);
		gl.glColor4f(shade, shade, shade, 1f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, pos);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tex);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, vertices.size());
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	private static FloatBuffer newBuffer(final int floats)
	{
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	private void loadTexture(final GL10 gl)
	{
		if (textureId < 0)
		{
			final int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			textureId = ids[0];
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		textureDirty = false;
	}
}
