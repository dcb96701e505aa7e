/*
 * Writes a pair of float values from a range slider into a data object as a background job. The
 * slider is held only through a weak reference, so a pending job does not keep the view alive. The
 * write happens only while the slider and its inner range slider still exist. Errors go to the
 * slider if it is still reachable, and start and success are reported to TaskEvents.
 */
package app.binding;

import app.slider.RangeSliderView;
import app.task3.CallbackJob;
import app.task3.TaskEvents;

import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

public final class WeakFloatCallback implements CallbackJob.Callback {

    public final WeakReference viewRef;
    public final IXoneObject dataObject;
    public final String keyOne;
    public final String keyTwo;
    public final float valueOne;
    public final float valueTwo;

    public WeakFloatCallback(RangeSliderView slider, IXoneObject dataObject, String keyOne, String keyTwo, float valueOne, float valueTwo) {
        this.viewRef = new WeakReference(slider);
        this.dataObject = dataObject;
        this.keyOne = keyOne;
        this.keyTwo = keyTwo;
        this.valueOne = valueOne;
        this.valueTwo = valueTwo;
    }

    @Override
    public void doInBackground() {
        // If the slider has been collected, or it no longer has a range slider, nothing is written
        // and the job finishes without an error.
        RangeSliderView view = (RangeSliderView) viewRef.get();
        if (view != null && view.getRangeSlider() != null) {
            dataObject.put(keyOne, Float.valueOf(valueOne));
            // Both keys are written one after the other, so a failure on the second put leaves the
            // first value already stored.
            dataObject.put(keyTwo, Float.valueOf(valueTwo));
        }
    }

    @Override
    public void onError(Exception exception) {
        // Once the slider is gone, the stack trace is the only place the error appears.
        RangeSliderView view = (RangeSliderView) viewRef.get();
        if (view == null) {
            exception.printStackTrace();
        } else {
            view.handleError(exception);
        }
    }

    @Override
    public void onStart() {
        TaskEvents.start(this);
    }

    @Override
    public void onSuccess() {
        TaskEvents.success(this);
    }

}
