/*
 * Video view whose measuring can skip the video's aspect ratio. When keepAspectRatio is false, the
 * view takes whatever size its parent's measure specs offer, so the picture may stretch.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.VideoView;

public final class AspectVideoView extends VideoView {
  
  /**
   * Read on every measure pass. The setter does not request a new layout by itself.
   */
  public boolean keepAspectRatio;

  public AspectVideoView(final Context context) {
    super(context);
  }

  @Override
  public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    if (keepAspectRatio) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    
    /**
     * Take the size offered by the measure specs, ignoring the video's aspect ratio.
     */
    setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec));
  }

  public void setKeepAspectRatio(final boolean keepAspectRatio) {
    this.keepAspectRatio = keepAspectRatio;
  }
}
