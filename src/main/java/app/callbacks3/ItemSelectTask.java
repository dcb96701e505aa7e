/*
 * Commits and switches the selected inline-edit property of a content pager. doInBackground writes
 * the text of the activity's selected value EditText through the field method of the activity's
 * current field. onSuccess records the new selection: the property uuid from the anchor's parent
 * tag, the enclosing inline container and the scroll position. It then notifies the activity and
 * releases the pager's focus. Both steps and onError do nothing when the pager has no base
 * activity.
 */
package app.callbacks3;

import android.view.View;
import android.widget.EditText;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.messaging.MessageDispatcher;
import app.task3.CallbackJob;
import app.task3.TaskEvents;

import java.text.ParseException;

public final class ItemSelectTask implements CallbackJob.Callback {

    public final XOneContentPager editView;
    public final View anchor;

    public ItemSelectTask(XOneContentPager editView, View anchor) {
        this.editView = editView;
        this.anchor = anchor;
    }

    @Override
    public void onError(Exception error) {
        XoneBaseActivity activity = editView.getBaseActivity();
        if (activity == null) return;

        MessageDispatcher.postErrorMessage(
                activity.getHandler(),
                "",
                error,
                xoneApp.getAppData()
        );
    }

    @Override
    public void onStart() {
        TaskEvents.start(this);
    }

    @Override
    public void onSuccess() {
        XoneBaseActivity activity = editView.getBaseActivity();
        if (activity == null) return;

        // Without an enclosing XOneEditInline the selection is abandoned before the keyboard is hidden
        // or any activity state changes.
        View parentView = Utils.findAncestorById(anchor, ViewIds.editInlineContainer);
        if (parentView == null) return;

        XOneContentPager.hideSoftInput(anchor);
        // The uuid comes from the tag of the anchor's direct parent, not from the container found
        // above. That parent's tag must be a String, or the cast throws.
        String uuid = (String) ((View) anchor.getParent()).getTag();
        activity.setActiveProperty(uuid);
        activity.setSelectedView(parentView);
        // Scroll offsets are stored before onPropertySelected runs, so the activity has them while
        // it handles the selection.
        activity.saveScrollPosition(editView.getScrollX(), editView.getScrollY());

        activity.onPropertySelected(uuid, editView.getDataObject());
        XOneContentPager.releaseFocus(editView);
    }

    @Override
    public void doInBackground() throws InterruptedException, ParseException {

        XoneBaseActivity activity = editView.getBaseActivity();
        if (activity == null) return;

        View v = activity.getSelectedView();
        if (v == null) return;

        // Only a view with the valueEditText id is committed; any other selected view is left
        // untouched.
        if (v.getId() == ViewIds.valueEditText) {
            String value = ((EditText) v).getText().toString();
            // The two false flags are passed unchanged to executeFieldMethod, and the
            // single-element array carries the typed text as the method's only argument.
            activity.executeFieldMethod(
                    activity.getDataObject(),
                    activity.getFieldName(),
                    new Object[]{value}, false, false);
        }

    }
}
