/*
 * Overlay view that sets up three paints: black and white filled text at size 50, and a red stroke
 * 8 pixels wide. It also holds a bounds rectangle and two ratios that start at 1. Its draw only
 * delegates to View's own drawing.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public final class MarkerOverlayView extends View {
  
  public final Paint strokePaint = new Paint();
  public final Paint blackTextPaint = new Paint();
  public final Paint whiteTextPaint = new Paint();
 
  public final Rect boundsRect = new Rect();
  public float ratioX = 1.0f;
  public float ratioY = 1.0f;
  
  public MarkerOverlayView(final Context context) {
    super(context);
    // The paints are configured once, in the constructor, before any drawing.
    initPaints();
  }
  
  public final void initPaints() {
    blackTextPaint.setColor(Color.BLACK);
    blackTextPaint.setStyle(Paint.Style.FILL);
    blackTextPaint.setTextSize(50);
    
    whiteTextPaint.setColor(Color.WHITE);
    whiteTextPaint.setStyle(Paint.Style.FILL);
    whiteTextPaint.setTextSize(50);
    
    strokePaint.setColor(Color.RED);
    strokePaint.setStrokeWidth(8);
    strokePaint.setStyle(Paint.Style.STROKE);  
  }
  
  @Override
  public void draw(final Canvas canvas) {
    super.draw(canvas);
  }
  
}
