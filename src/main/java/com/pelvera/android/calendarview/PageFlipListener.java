package com.pelvera.android.calendarview;

/**
 * Page flip listener.
 */
public final class PageFlipListener {

  public final CurlViewAnimator animator;
  /** The direction of active flipping. */
  public int pendingDirection;

  public PageFlipListener(CurlViewAnimator animator) {
    this.animator = animator;
  }

  /**
   * Notifies the listener of an active page flip.
   *
   * @param dir
   *    Animation direction (LEFT,RIGHT).
   */
  public void startFlip( int dir ) {
    pendingDirection = dir;

    switch (dir) {
    case CurlView.CURL_LEFT:
      // Prepare previous page to be shown behind animating page.
      animator.captureChild(animator.flipper.getDisplayedChild() - 1);
      animator.curlView.reset();
      break;
    case CurlView.CURL_RIGHT:
      // Prepare current page to be shown behind animating page.
      animator.captureChild(-1);
      animator.curlView.reset();
      // The flipper advances right away; completeFlip steps back if the flip is cancelled.
      animator.showNextPage();
      break;
    }
  }

  /**
   * Notifies the listener of a finished page flip.
   *
   * @param forward
   *              <code>true</code> if the page was turned, <code>false</code> if the flip was cancelled.
   */
  public void completeFlip(boolean forward) {
    // The snapshot is recycled even when no flip is pending.
    animator.recycleSnapshot();

    // -1 marks no pending flip, so a repeated call changes nothing beyond recycling.
    if (pendingDirection < 0) { return; }

    switch (pendingDirection) {
    case CurlView.CURL_RIGHT:
      if ( !forward ) {
        animator.flipper.showPrevious( );
      }
      animator.curlView.reset( );
      break;
    case CurlView.CURL_LEFT:
      if ( forward ) {
        animator.flipper.showPrevious();
      }
      animator.curlView.reset();
      break;
    }
    pendingDirection = -1;
  }
}
/* This is the end of com.pelvera.android.calendarview.PageFlipListener */
