package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;

/**
 * An animating CurlView.
 * The contents of the view should be given as children.
 */
final class CurlViewAnimator extends FrameLayout {
  /** Curl view rendering the page flip. */
  public CurlView curlView;
  /** Container holding the pages. */
  public ViewAnimator flipper;
  /** True iff the contents of the view are being inflated. */
  public boolean inflating; public int pageIndex; public boolean pressureEnabled;
  /**
   * flipping is true from turnPage() until the next up or cancel event. snapshot is owned here and
   * is recycled before each replacement.
   */
  public boolean flipping; public Bitmap snapshot;
  public PointF touchDown; public PointF touchCurrent; public TouchState touchState;
/**
 * Recycles the bitmap of the snapshot.
 */
	public void recycleSnapshot() {
	  if ( this.snapshot != null ) {
	    this.snapshot.recycle( );
	    this.snapshot = null;
	  }
	}
/**
 * Adds a view with specific parameters.
 * @param child the view to add
 * @param params the layout params to use
 */
  @Override
  public void addView(final View child, final ViewGroup.LayoutParams params ) {
    // Routed through the three-argument overload so the inflating check decides where the child
    // goes.
    addView( child, -1, params );
  }
/**
 * Retrieves the current snapshot.
 * @return Bitmap a pointer to the local snapshot image.
 */
  public Bitmap getSnapshot( ) {
    return this.snapshot;
  }
/**
 * Capture a view into a bitmap.
 * @param view the view to use.
 * @return Bitmap with the view snapshot
 */
	public Bitmap captureView(final View view) {
	  Bitmap bitmap = null;

	  if (view == null) { return null; }
	  try {
	    // This layout's own drawing cache is dropped, and the child's cache is enabled only long
	    // enough to copy it.
	    setDrawingCacheEnabled( false );
	    destroyDrawingCache();
	    view.setDrawingCacheEnabled( true );
			// If getDrawingCache() returns null, createBitmap throws, and the catch turns that
			// into a null result.
			bitmap = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);
	  } catch ( Exception e ) {
	    e.printStackTrace( );
	    bitmap = null;
	  }

	  return bitmap;
	}


  public CurlViewAnimator(Context context, AttributeSet attrs) {
    super(context, attrs);
    initLayout( );
  }

  /**
   * Returns the current curl page.
   *
   * @return
   *     Curl page.
   */
  public View getCurrentPage() {
    return flipper.getCurrentView();
  }

  /**
   * Initializes the layout used for the animator.
   */
  public void initLayout() {
    // Curl view is the surface we will be rendering to.
    inflating = true;
    // While inflating is true, inflated children are added to this layout itself. Children added
    // later go into the flipper.
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(LayoutIds.curlViewAnimator, this, true);
    inflating = false;

    super.setMeasureAllChildren( true );

    touchState = new TouchState( );
    touchDown = new PointF( ); touchCurrent = new PointF( );
    pressureEnabled = false;
    flipping = false;
    pageIndex = 0;

    curlView = (CurlView) findViewById(ViewIds.curlView);
    if (curlView != null) {
      // setAnimator and the callback must be set before reset(), which prepares pages through this
      // animator.
      curlView.setAnimator( this );
      curlView.setPageFlipCallback(new PageFlipListener(this));
      curlView.reset( );

      curlView.setBackgroundColor( Color.TRANSPARENT );
      curlView.setCropBounds(0, 0, 0, 0);
      curlView.setVisibility(View.VISIBLE);
      // Keeps the GL surface above the flipper's pages.
      curlView.setZOrderOnTop(true);
    }
    flipper = (ViewAnimator) findViewById(ViewIds.viewAnimator);
    if ( flipper != null ) { flipper.setVisibility( View.VISIBLE ); }
  }

  public void captureChild( int flipperIndex ) {
    if ( this.flipper == null ) { return; }
    if ( this.snapshot != null ) {
      this.snapshot.recycle( );
      this.snapshot = null;
    }
    // Get currently visible child view.
    View current = null;
    // A negative index means the currently displayed child. An out-of-range index leaves snapshot
    // null.
    if ( flipperIndex < 0 ) {
      current = flipper.getCurrentView();
    } else {
      if ( flipperIndex < flipper.getChildCount() ) {
        current = flipper.getChildAt( flipperIndex );
      }
    }

    if (current == null) { this.snapshot = null; return; }
    this.snapshot = captureView( current );
  }

  @Override
  public void finalize() {
    if (this.snapshot != null) {
      this.snapshot.recycle();
    }
    this.snapshot = null;
  }

  /**
   * Sets the visibility of the CurlView.
   *
   * @param visible
   *     True if visible.
   */
  public void setCurlVisible(boolean visible) {
    if (visible) {
      curlView.setVisibility(View.VISIBLE);
    } else {
      curlView.setVisibility(View.GONE);
    }
  }

  public void showNextPage() {
    flipper.showNext();
  }
  public void advanceFlip() { showNextPage(); }

  /** Turn the current page. */
  public void turnPage( ) {
    flipping = true;
    // pageIndex counts the flipper's pages, not this layout's own children. The next page is shown only
    // if one exists.
    if ( pageIndex >= 0 ) {
      View current = flipper.getChildAt(pageIndex);
      if (this.snapshot != null) {
        this.snapshot.recycle();
        this.snapshot = null;
      }
      this.snapshot = captureView(current);
      current.setVisibility(GONE);
      if (pageIndex < flipper.getChildCount() - 1) { pageIndex++; flipper.getChildAt(pageIndex).setVisibility( VISIBLE ); }
      curlView.setVisibility(View.VISIBLE);
      curlView.setZOrderOnTop(true);
    }
  }

  /**
   * The touch state holder.
   */
  public static final class TouchState {
    public TouchState( ) { this.position = new PointF( ); }
    public float pressure; public PointF position;
  }

  @Override
  public boolean onInterceptTouchEvent( MotionEvent motionEvent ) {
    touchState.position.set( motionEvent.getX( ), motionEvent.getY( ) );
    if ( pressureEnabled ) { touchState.pressure = motionEvent.getPressure( ); } else { touchState.pressure = 0; }

    switch (motionEvent.getAction()) {
      // ACTION_DOWN falls through into the distance check, where the distance is 0.
      case MotionEvent.ACTION_DOWN: touchDown.set( touchState.position);
      // fall through
      case MotionEvent.ACTION_MOVE:
        if (!flipping) { // Check whether we should flip the page.
          touchCurrent.set(touchState.position);
          float distance = touchCurrent.x - touchDown.x;
          float direction = touchCurrent.y - touchDown.y;
          // Flips once the pointer is more than 100 px from the down point. A 60 by 80 move is
          // exactly 100 and does not flip.
          if ((float) Math.sqrt(direction * direction + distance * distance ) > 100) {
            turnPage( );
            return true;
          }
        }
      break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        touchDown.x = 0;
        touchDown.y = 0;
        // Consumes the up event that ends a flip and clears the flag.
        if (flipping) { flipping = false; return true; }
      break;
    }
    return super.onInterceptTouchEvent(motionEvent);
  }

  @Override
  public boolean onTouchEvent( MotionEvent motionEvent) {
    touchState.position.set(motionEvent.getX(), motionEvent.getY());
    if (pressureEnabled) { touchState.pressure = motionEvent.getPressure();} else { touchState.pressure = 0; }
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN: touchDown.set(touchState.position);
      // fall through
      case MotionEvent.ACTION_MOVE:
        // Check whether we should flip the page.
        touchCurrent.set(touchState.position);
        float distance = touchCurrent.x - touchDown.x;
        float direction = touchCurrent.y - touchDown.y;
        // As in onInterceptTouchEvent, this check is guarded by flipping.
        if (!flipping && (float) Math.sqrt(direction * direction + distance * distance) > 100) { turnPage( ); return true; }
      break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: touchDown.x = 0; touchDown.y = 0; flipping = false; break;
    }
    return super.onTouchEvent(motionEvent);
  }

  @Override
  public void addView(View child, int width, int height) {
    addView(child, -1, new FrameLayout.LayoutParams(width, height));
  }

  @Override
  public void addView(View child) {
    addView(child, -1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    // Before inflation ends, flipper is still null, so children must go to super.
    if (inflating) { super.addView( child, index, params ); } else { flipper.addView(child,index,params); }
  }
}
/* This is the end of com.pelvera.android.calendarview.CurlViewAnimator */
