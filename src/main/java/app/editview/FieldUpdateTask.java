/*
 * Background job that writes one text value into a named field through
 * EditViewListener.updateProperty; the listener queues it when an edit field loses focus. Start,
 * success and error are reported only to TaskEvents, so failures do not reach the listener's
 * handleError.
 */
package app.editview;

import app.task3.CallbackJob;
import app.task3.TaskEvents;

import java.text.ParseException;

public final class FieldUpdateTask implements CallbackJob.Callback {

    public final EditViewListener owner;

    public final String propName;
    public final String value;

    public FieldUpdateTask(EditViewListener owner, String propName, String value) {
        this.owner = owner;
        this.propName = propName;
        this.value = value;
    }

    @Override
    public void onError(Exception error) {
        TaskEvents.error(this, error);
    }

    @Override
    public void onStart() {
        TaskEvents.start(this);
    }

    @Override
    public void onSuccess() {
        TaskEvents.success(this);
    }

    @Override
    public final void doInBackground() throws InterruptedException, ParseException {
        EditViewListener.updateProperty(owner, propName, value);
    }
}
