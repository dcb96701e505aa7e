/*
 * Portrait edit screen that flips between portrait and reverse portrait by following the device
 * sensor. A nested OrientationEventListener is created in onCreate and enabled only between
 * onResume and onPause. It reads the device angle and asks the activity to change orientation. The
 * last choice is kept in currentOrientation, so setRequestedOrientation is called only when the
 * target actually changes. The listener holds the activity through a WeakReference, so the
 * listener does not keep the activity reachable.
 */
package com.pelvera.android.framework.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.OrientationEventListener;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

@SuppressLint({ "SourceLockedOrientationActivity", "InlinedApi" })
public final class EditViewHyperSensorPortrait
	extends EditViewHyperPortrait
{
    public enum ScreenOrientation
    {
        PORTRAIT,
        REVERSE_PORTRAIT
    }

    public static class SensorOrientationListener
    	extends OrientationEventListener
    {
        public final WeakReference<EditViewHyperSensorPortrait> activityRef;

        public SensorOrientationListener(@NonNull EditViewHyperSensorPortrait activity) {
            super(activity);

            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            // -1 is OrientationEventListener's unknown value, reported when the device lies close
            // to flat, so no decision can be made.
            if (orientation == -1)
                return;

            final EditViewHyperSensorPortrait activity = this.activityRef.get();
            if (activity == null || activity.isActivityClosed())
                return;

            ScreenOrientation so = activity.getCurrentOrientation();
            // Between 45 and 315 degrees only the upside down range switches to reverse portrait
            if (orientation < 315 && orientation > 45) {
                // Worked angles: 180 gives reverse portrait; 90 or 270 fall outside 135..225 and
                // keep whatever is current; 10 or 340 fall to the else branch and give portrait.
                if (orientation >= 135 && orientation <= 225 && so != ScreenOrientation.REVERSE_PORTRAIT)
                {
                    activity.setCurrentOrientation(ScreenOrientation.REVERSE_PORTRAIT);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
            }
            else if (so != ScreenOrientation.PORTRAIT) {
                activity.setCurrentOrientation(ScreenOrientation.PORTRAIT);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    public SensorOrientationListener orientationListener;

    // Starts as null until the first usable reading; the != checks treat null as different, so the
    // first reading in either switching range sets it.
    public ScreenOrientation currentOrientation;

    public ScreenOrientation getCurrentOrientation()
    {
        return currentOrientation;
    }

    public void setCurrentOrientation(@NonNull ScreenOrientation orientation)
    {
        currentOrientation = orientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orientationListener = new SensorOrientationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (orientationListener != null)
            orientationListener.disable();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (orientationListener != null)
            orientationListener.enable();
    }
}
