/*
 * Stores one integer slider value under a key in a data object as a background job, with the
 * slider held only through a weak reference. Unlike the float variant, the write does not check
 * whether the slider still exists, and onSuccess does nothing. Start is reported to TaskEvents,
 * and errors pass through reportError.
 */
package app.binding;

import app.task3.CallbackJob;
import app.task3.TaskEvents;

import com.android.xone.controls.views.XOneSlider;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

public final class WeakSliderCallback implements CallbackJob.Callback {

    public final WeakReference viewRef;
    public final IXoneObject dataObject;
    public final String key;
    public final int value;

    public WeakSliderCallback(XOneSlider slider, IXoneObject dataObject, String key, int value) {
        this.viewRef = new WeakReference(slider);
        this.dataObject = dataObject;
        this.key = key;
        this.value = value;
    }

    @Override
    public void doInBackground() {
        // viewRef is not consulted here, so the value is written even after the slider has been
        // collected.
        dataObject.put(key, value);
    }

    @Override
    public void onError(Exception exception) {
        reportError(exception);
    }

    @Override
    public void onStart() {
        TaskEvents.start(this);
    }

    @Override
    public void onSuccess() {
    }

    /**
     * Errors go to the slider's handleError while it is reachable and to printStackTrace
     * otherwise. The parameter takes any Throwable, not only the Exception that onError receives.
     */
    public final void reportError(Throwable exception) {
        XOneSlider slider = (XOneSlider) viewRef.get();
        if (slider == null) {
            exception.printStackTrace();
        } else {
            slider.handleError(exception);
        }
    }

}
