package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Actual curl view implementation.
 */
final class CurlView extends GLSurfaceView implements View.OnTouchListener {
  /** Page meshes. Left, right and the dragged page. */
  public CurlPage leftPage; public CurlPage rightPage; public CurlPage backPage;
  /** Curl state. We are flipping none, left or right page. */
  public int curlState; public int pageOffset;
  /** Constants for curlState. */
  static final int CURL_LEFT = 1; static final int CURL_RIGHT = 2;
  /** Current curl position. */
  public final PointF curlPos;
  /** Curl factor; the curl radius shrinks as it grows towards 1. */
  public float curlFactor;
  /** Drag origin and curl direction. */
  public final PointF dragOrigin; public final PointF curlDirection;
  /** Animation start, animation target and last touch position. */
  public final PointF animStart; public final PointF animTarget;
  /**
   * animDirection is the side the release animation heads to (CURL_LEFT or CURL_RIGHT). It can
   * differ from curlState, which is the side the drag started from.
   */
  public final PointF touchPos; public int animDirection;
  public boolean animating;
  /**
   * The release time in milliseconds; animate() measures the 300 ms animation from here.
   */
  public long touchTime;
  /** Page source. */
  public CurlViewAnimator animator;
  /** Page flip listener */
  public PageFlipListener callback;
/**
 * The view that renders the curl effect.
 * @param context the context to use
 * @param attributeSet the attr set
 */
	public CurlView(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet );
		enabled = true;
    curlState = 0; pageOffset = 0;
    // -1 marks an unknown size; preparePages does nothing until setViewSize supplies positive
    // values.
    viewWidth = -1; viewHeight = -1;
    dragOrigin = new PointF( ); curlPos = new PointF( );
    curlDirection = new PointF( );
    animating = false; animStart = new PointF( ); animTarget = new PointF( ); touchPos = new PointF( );

	  setup( );
	}
	/** View width. */
  public int viewWidth;
  /** View height. */
  public int viewHeight;
/**
 * Sets up the renderer.
 */
	public void setup( ) {
		// Select transparent pixel format
		  setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
		  // GLSurfaceView requires setEGLConfigChooser before setRenderer, and setRenderMode only
		  // after it, so this order must be kept.
		  this.renderer = new CurlRenderer( this );
			setRenderer(	this.renderer );
			getHolder().setFormat(	PixelFormat.TRANSLUCENT );
			// Render only when there is a change
			setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
			// Handle touch events ourselves
			setOnTouchListener( this );
			// Initialize pages, the left page texture is flipped
			this.leftPage = new CurlPage( 10 );
			this.rightPage = new CurlPage( 10 );
			this.backPage = new CurlPage( 10 );
			this.leftPage.setFlipTexture( true );
			this.rightPage.setFlipTexture( false );
	}
	/** True if touch input is enabled. */
  public final boolean enabled;
  /** The renderer handling the GL surface. */
  public CurlRenderer renderer;
/**
 * Advances the page flip animation.
 */
  public void updateAnimation( ) {
    // Does nothing unless a release animation is running.
    if ( !animating ) { return; }

    long dt = System.currentTimeMillis() - touchTime;
    // The animation lasts 300 ms. Once it has run that long the flip is committed and the page
    // objects are swapped rather than reallocated.
    if ( dt >= 300 ) {
      if ( animDirection == CURL_RIGHT ) {
        CurlPage temp = backPage;
        CurlPage right = rightPage;

        // The spare back page becomes the new flat right page, and the old right page is taken off
        // screen to become the next spare.
        temp.setRect( renderer.getPageRect( CURL_RIGHT ) );
        temp.setFlipTexture( false );
        temp.reset();

        renderer.removePage(right);

        backPage = right;
        rightPage = temp;

        // A drag that began on the left and ends to the right counts as a completed flip:
        // pageOffset drops by one and the listener is told true. Any other combination reports
        // false.
        if ( curlState == CURL_LEFT ) {
          --pageOffset;
          callback.completeFlip(true);
        } else {
          callback.completeFlip(false);
        }
      } else if (animDirection == CURL_LEFT) {
        CurlPage temp = backPage;
        CurlPage left = leftPage;
        temp.setRect( renderer.getPageRect( CURL_LEFT ) );
        temp.setFlipTexture( true );
        temp.reset();

        renderer.removePage(left);

        backPage = left;
        leftPage = temp;

        // Mirror of the right case: a drag that began on the right and ends to the left raises
        // pageOffset and reports true.
        if (curlState == CURL_RIGHT) {
          ++pageOffset;
          callback.completeFlip(true);
        } else {
          callback.completeFlip(false);
        }
      }

      // Clearing these lets onTouch accept input again, since it rejects every event while
      // animating.
      curlState = 0;
      animating = false;

      requestRender();
      return;
    }

    // Restart from animStart on every frame so the interpolation never accumulates.
    touchPos.set( animStart );

    // t = sqrt(dt/300) eases out. At dt = 75 ms, t = 0.5, so half the distance is covered in a
    // quarter of the time.
    float t = (float) Math.sqrt( dt / 300d );
    touchPos.x += (animTarget.x - animStart.x) * t;
    touchPos.y += (animTarget.y - animStart.y) * t;
    updateCurl( );
  }


  /**
   * Sets the view size.
   *
   * @param width
   *     View width in pixels.
   * @param height
   *     View height in pixels.
   */
  public void setViewSize(int width, int height) {
    viewWidth = width;
    viewHeight = height;
    preparePages( );
    requestRender();
  }

  /**
   * Resets the textures of all pages.
   */
  public void resetTextures( ) {
    leftPage.resetTexture( );
    rightPage.resetTexture( );
    backPage.resetTexture( );
  }

  /**
   * Sets the page flip listener.
   *
   * @param listener
   *     Page flip listener.
   */
  public void setPageFlipCallback( PageFlipListener listener ) {
    callback = listener;
  }

  /**
   * Calculates the next mesh position.
   *
   * @param pointerPos
   *     Pointer position. Also known as curl position.
   * @param dragStart
   *     Curl direction.
   * @param radius
   *     Radius of the curl.
   */
  public void applyCurl( PointF pointerPos, PointF dragStart, double radius ) {
    // Pointer and direction are clamped to the right page rect only while a curl is active.
    if ( curlState == CURL_RIGHT || curlState == CURL_LEFT ) {
      RectF pageRect = renderer.getPageRect(CURL_RIGHT);
      if ( pointerPos.x >= pageRect.right ) { // Curl has gone over the right border, remove the whole curl by setting a straight mesh
        backPage.reset( );
        requestRender(); return;
      } else if ( pointerPos.x < pageRect.left ) { pointerPos.x = pageRect.left; }
      // Adjust Y according to X
      if ( dragStart.y != 0 ) {
        // If the curl line would leave the page through the top or bottom, the direction is
        // replaced so the line passes through that corner of the page.
        float newDirY = (pointerPos.x - pageRect.left) * dragStart.x / dragStart.y + pointerPos.y;
        if (dragStart.y < 0 && newDirY < pageRect.top) {
          dragStart.x = pointerPos.y - pageRect.top; dragStart.y = pageRect.left - pointerPos.x;
        } else if (dragStart.y > 0 && newDirY > pageRect.bottom) {
          dragStart.x = pageRect.bottom - pointerPos.y; dragStart.y = pointerPos.x - pageRect.left;
        }
      }
    }

    double dirNorm = Math.sqrt(dragStart.x * dragStart.x + dragStart.y * dragStart.y);
    // A zero-length direction cannot be normalised, so the page is flattened instead of dividing
    // by zero.
    if (dirNorm != 0) { dragStart.x /= (float) dirNorm; dragStart.y /= (float) dirNorm; backPage.curl( pointerPos, dragStart, radius ); }
      else {  backPage.reset( ); }
    requestRender();
  }

  /**
   * Sets the page animator.
   *
   * @param animator
   *     Page animator.
   */
  public void setAnimator( CurlViewAnimator animator ) {
    this.animator = animator;
    // A new animator always restarts at the first page.
    pageOffset = 0;
    preparePages( );
    requestRender();
  }


  /**
   * Re-initializes the view.
   */
  public void reset( ) {
    pageOffset = 0;
    preparePages( );
    requestRender();
  }

  public void setCropBounds(float fLeft, float fTop, float fRight, float fBottom) {
    renderer.setMargins(fLeft, fTop, fRight, fBottom);
  }

  /**
   * Flips the curl to given direction.
   *
   * @param direction
   *     The target curl direction.
   */
  public void flipPage(int direction) {
    // startFlip must run first: it captures the snapshot that getSnapshot() returns below.
    callback.startFlip(direction);

    switch (direction) {
      case CURL_RIGHT :
        // All three pages are removed, and only the ones this flip needs are added back.
        renderer.removePage( leftPage );
        renderer.removePage( rightPage );
        renderer.removePage( backPage );

        {
          // The old right page becomes the back page that curls, and the spare takes its slot.
          CurlPage page = rightPage;
          rightPage = backPage;
          backPage = page;
        }

        if (pageOffset > 0) {
          leftPage.setRect( renderer.getPageRect( CURL_LEFT ) );
          leftPage.reset();

          renderer.addPage( leftPage );
        }

        if (pageOffset < 0) {
          // getSnapshot() may be null after a failed capture; the page is then left out of the
          // renderer.
          Bitmap bitmap = animator.getSnapshot();
          if (bitmap != null) {
            rightPage.setBitmap( bitmap );
            rightPage.setRect( renderer.getPageRect( CURL_RIGHT ) );
            rightPage.setFlipTexture( false );
            rightPage.reset();

            renderer.addPage( rightPage );
          }
        }

        backPage.setRect( renderer.getPageRect( CURL_RIGHT ) );
        backPage.setFlipTexture(false);
        backPage.reset();

        renderer.addPage( backPage );
        curlState = CURL_RIGHT;
        break;
      case CURL_LEFT :
        renderer.removePage(leftPage);
        renderer.removePage(rightPage);
        renderer.removePage(backPage);

        {
          CurlPage page = leftPage;
          leftPage = backPage;
          backPage = page;
        }

        // As in the right case, a null snapshot leaves the left page out.
        if (pageOffset > 1) {
          Bitmap bitmap = animator.getSnapshot();
          if (bitmap != null) {
            leftPage.setBitmap( bitmap );
            leftPage.setRect( renderer.getPageRect( CURL_LEFT ) );
            leftPage.setFlipTexture( true );
            leftPage.reset( );

            renderer.addPage( leftPage );
          }
        }

        if (pageOffset < 1) {
          rightPage.setRect( renderer.getPageRect( CURL_RIGHT ) );
          rightPage.reset( );

          renderer.addPage( rightPage );
        }

        backPage.setRect( renderer.getPageRect( CURL_RIGHT ) );
        backPage.setFlipTexture( false );
        backPage.reset( );

        renderer.addPage( backPage );
        curlState = CURL_LEFT;
        break;
    }
  }

  public void preparePages( ) {
    if ( animator == null ) { return; }
    // Needs both an animator and a positive view size.
    if ( viewWidth <= 0 || viewHeight <= 0 ) { return; }

    renderer.removePage( leftPage );
    renderer.removePage( rightPage );
    renderer.removePage( backPage );

    // Maps pageOffset and curlState to page indices. With no curl and pageOffset 0: indexR = 0,
    // indexL = -1, indexCurrent = -1, so only the right page is shown. Only index 0 gets a bitmap,
    // and every slot uses the single shared snapshot.
    int indexR = pageOffset; int indexCurrent = pageOffset - 1; int indexL;
    if ( curlState == CURL_LEFT ) {
      indexL = pageOffset - 2;
    } else if ( curlState == CURL_RIGHT ) { indexL = indexCurrent; indexCurrent = indexR; indexR++; } else { indexL = indexCurrent; indexCurrent = -1; }
    // Assign textures
    if ( indexR == 0 ) {
      Bitmap bitmap = animator.getSnapshot();
      if ( bitmap != null ) {
        rightPage.setBitmap( bitmap );
        rightPage.setRect( renderer.getPageRect(CURL_RIGHT));
        rightPage.reset( );
        renderer.addPage( rightPage );
      }
    }

    if ( indexL == 0 ) {
      Bitmap bitmap = animator.getSnapshot();
      if (bitmap != null) {
        leftPage.setBitmap(bitmap);
        leftPage.setRect(renderer.getPageRect(CURL_LEFT));
        leftPage.reset( );
        renderer.addPage( leftPage );
      }
    }

    if ( indexCurrent == 0 ) {
      Bitmap bitmap = animator.getSnapshot();
      if ( bitmap != null ) {
        backPage.setBitmap( bitmap );
        if ( curlState == CURL_RIGHT ) {
          backPage.setRect( renderer.getPageRect( CURL_RIGHT ) );
        } else {
          backPage.setRect( renderer.getPageRect( CURL_LEFT ) );
        }
        backPage.reset( );
        renderer.addPage( backPage );
      }
    }
  }

  /**
   * Updates curl position.
   */
  public void updateCurl( ) {
    // Curl radius, reduced by the curl factor.
    double radius = (double) (renderer.getPageRect(CURL_RIGHT).width() / 3.0F) * Math.max(1.0F - curlFactor, 0.0F);

    // Actual curl position calculation.
    curlPos.set( touchPos );
    if (curlState == CURL_RIGHT) {
      // Calculate curl direction from drag origin point to current pointer position.
      curlDirection.x = curlPos.x - dragOrigin.x;
      curlDirection.y = curlPos.y - dragOrigin.y;
      float dist = (float) Math.sqrt(curlDirection.x * curlDirection.x + curlDirection.y * curlDirection.y);

      // Shrink the curl when it would reach past twice the page width.
      float pageWidth = renderer.getPageRect(CURL_RIGHT).width();
      // The curl may reach at most twice the page width. Example: page width 300 gives maxDist 600
      // and radius 100 gives curlLength about 314. A drag of 400 exceeds 286, so curlLength
      // becomes 200 and radius about 63.7.
      double curlLength = radius * Math.PI;
      float maxDist = pageWidth * 2.0F;
      if (dist > maxDist - curlLength) {
        curlLength = Math.max(maxDist - dist, 0.0F);
        radius = curlLength / Math.PI;
      }

      double translatedDist;
      // Past the curl length, the curl point is pulled back toward the origin by half the excess.
      // Inside it, the point is pushed forward along a sine profile.
      if (dist >= curlLength) {
        translatedDist = (dist - curlLength) / 2.0;
        curlPos.x -= (float) (curlDirection.x * translatedDist / dist);
        curlPos.y -= (float) (curlDirection.y * translatedDist / dist);
      } else {
        translatedDist = Math.sin(Math.sqrt(dist / curlLength) * Math.PI) * radius;
        curlPos.x += (float) (curlDirection.x * translatedDist / dist);
        curlPos.y += (float) (curlDirection.y * translatedDist / dist);
      }

      applyCurl( curlPos, curlDirection, radius );
    } else if ( curlState == CURL_LEFT ) {
      float leftBound = renderer.getPageRect( CURL_RIGHT ).left;
      // The left curl moves by the pointer's distance from the page's left edge, clamped to
      // between 0 and radius.
      double movement = Math.max(Math.min(curlPos.x - leftBound, radius),0);
      float rightBound = renderer.getPageRect( CURL_RIGHT ).right;

      curlPos.x -= (float) Math.min(rightBound - curlPos.x,movement);
      curlDirection.x = curlPos.x + dragOrigin.x;
      curlDirection.y= curlPos.y - dragOrigin.y;

      applyCurl( curlPos, curlDirection, movement );
    }
  }



  @Override
  public void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    requestRender( );
  }

  @Override
  public boolean onTouch(View view, MotionEvent me) {
    // Touches are refused during the release animation and before an animator is set.
    if ( animating ) { return false; }
    if ( animator == null ) { return false; }
    RectF rightRect = renderer.getPageRect(CURL_RIGHT);
    RectF leftRect = renderer.getPageRect(CURL_LEFT);

    // Store pointer position
    touchPos.set( me.getX( ), me.getY( ) );
    // The renderer converts the view coordinates in place before any comparison with the page
    // rects.
    renderer.translate( touchPos );
    // Reset on every event, so the radius in updateCurl starts at the full third of the page
    // width.
    curlFactor = 0;

    switch ( me.getAction( ) ) {
      case MotionEvent.ACTION_DOWN:
        dragOrigin.set(touchPos);
        // Clamp to display borders
        if (dragOrigin.y > rightRect.top) { dragOrigin.y = rightRect.top; }
        else if (dragOrigin.y < rightRect.bottom) { dragOrigin.y = rightRect.bottom; }
        float middle = (rightRect.right + rightRect.left) / 2;
        // A press on the left half starts a left flip only when pageOffset > 0. A press on the
        // right half starts a right flip only when pageOffset < 1.
        if ((dragOrigin.x < middle) && (pageOffset > 0)) { dragOrigin.x = rightRect.left; flipPage(CURL_LEFT); }
        else if ((dragOrigin.x >= middle) && (pageOffset < 1)) { dragOrigin.x = rightRect.right; flipPage(CURL_RIGHT); }
        // If no flip started, the event is not consumed.
        if ( curlState == 0 ) { return false; }
        // Update curl position to correspond with given touch position.
        updateCurl( );
        break;
      case MotionEvent.ACTION_MOVE:
        // Update curl position to correspond with given touch position.
        updateCurl( );
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if ((curlState == CURL_LEFT) || (curlState == CURL_RIGHT)) {
          // Curl position now in virtual position. Calculate target to complete curl animation.
          animStart.set( touchPos );
          touchTime = System.currentTimeMillis( );

          // Releasing past the middle animates to the right edge; otherwise the page animates
          // toward the left.
          if ( touchPos.x > (rightRect.left+rightRect.right)/2 ) {
            animTarget.set(dragOrigin); animTarget.x = renderer.getPageRect(CURL_RIGHT).right;
            animDirection = CURL_RIGHT;
          } else {
            animTarget.set(dragOrigin);
            if ( curlState == CURL_RIGHT ) { animTarget.x = leftRect.left; } else { animTarget.x = rightRect.left; }
            animDirection = CURL_LEFT;
          }
          animating = true;
          requestRender( );
        }
        break;
    }

    return true;
  }
/**
 * Sets the background color of the renderer.
 * @param color the view background color
 */
  @Override
  public void setBackgroundColor(final int color) {
    // renderer is never null here, because the constructor already ran setup().
    renderer.setBackgroundColor(	color );
    requestRender( );
  }
}
/* This is the end of com.pelvera.android.calendarview.CurlView */
