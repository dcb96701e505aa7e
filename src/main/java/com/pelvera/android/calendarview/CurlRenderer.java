package com.pelvera.android.calendarview;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the pages of a CurlView. Render space spans -ratio..ratio across and 1..-1 down; the
 * right page fills the view less its margins and the left page lies just left of it.
 */
final class CurlRenderer implements GLSurfaceView.Renderer
{
	public final CurlView view;
	public final List<CurlPage> pages = new ArrayList<>();
	public final RectF viewRect = new RectF();
	public final RectF rightRect = new RectF();
	public final RectF leftRect = new RectF();
	/** Margins as fractions of the view: left, top, right, bottom. */
	public float marginLeft, marginTop, marginRight, marginBottom;
	public int viewportWidth, viewportHeight;
	public int backgroundColor;

	public CurlRenderer(final CurlView view)
	{
		this.view = view;
	}

	public synchronized void addPage(final CurlPage page)
	{
		if (!pages.contains(page))
			pages.add(page);
	}

	public synchronized void removePage(final CurlPage page)
	{
		pages.remove(page);
	}

	public RectF getPageRect(final int page)
	{
		return page == CurlView.CURL_LEFT ? leftRect : rightRect;
	}

	public synchronized void setMargins(final float left, final float top, final float right, final float bottom)
	{
		marginLeft = left;
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
		updatePageRects();
	}

	public void setBackgroundColor(final int color)
	{
		backgroundColor = color;
	}

	/** Screen pixels to render space, in place. */
	public void translate(final PointF pt)
	{
		if (viewportWidth <= 0 || viewportHeight <= 0)
			return;
		pt.x = viewRect.left + viewRect.width() * pt.x / viewportWidth;
		pt.y = viewRect.top - (-viewRect.height() * pt.y / viewportHeight);
	}

	public void updatePageRects()
	{
		if (viewportWidth <= 0 || viewportHeight <= 0)
			return;
		final float ratio = (float) viewportWidth / viewportHeight;
		viewRect.set(-ratio, 1f, ratio, -1f);
		rightRect.set(viewRect);
		rightRect.left += viewRect.width() * marginLeft;
		rightRect.right -= viewRect.width() * marginRight;
		rightRect.top += viewRect.height() * marginTop;
		rightRect.bottom -= viewRect.height() * marginBottom;
		leftRect.set(rightRect);
		leftRect.offset(-rightRect.width(), 0);
	}

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config)
	{
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		view.resetTextures();
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height)
	{
		gl.glViewport(0, 0, width, height);
		viewportWidth = width;
		viewportHeight = height;
		updatePageRects();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(viewRect.left, viewRect.right, viewRect.bottom, viewRect.top, -10f, 10f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		view.setViewSize(width, height);
	}

	@Override
	public void onDrawFrame(final GL10 gl)
	{
		view.updateAnimation();
		gl.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f,
				Color.blue(backgroundColor) / 255f, Color.alpha(backgroundColor) / 255f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glLoadIdentity();
		final List<CurlPage> toDraw;
		synchronized (this)
		{
			toDraw = new ArrayList<>(pages);
		}
		for (CurlPage page : toDraw)
			page.draw(gl);
	}
}
