package app.dispatch;

import app.task2.ExecuteNodeTask;

import app.permissions.PermissionRequest;

import app.style.FieldStyle;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.messaging.MessageDispatcher;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneContentPager;
import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.android.framework.views.XOneEditInline;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.task3.CallbackJob;

import app.task3.TaskEvents;

import app.util.StringUtils;

import app.error.ResIdsGroupD;

import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.core.SelectableContainer;
import app.core.ScriptCaller;
import app.core.PropertySetter;
import app.core.FlagHolder;

import app.script.ScriptSpec;

import app.style.ViewStyler;

import app.sound.SoundManager;

import app.permissions.PermissionsManager;

import app.events.EventArg;

public final class EditInRowEvents {
    /**
     * Target of every instance method's UI work: selection, header dimensions, toasts, dialogs,
     * permission requests and started activities.
     */
    public final XoneBaseActivity activity;
    public final Handler handler;

    public EditInRowEvents(XoneBaseActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * Returns the object id of the nearest IXoneView at or above view, climbing one parent per
     * recursive call. It throws NullPointerException rather than returning null when a non-View
     * parent is reached before any IXoneView, or when the id found is null.
     */
    public static Object getRowId(View view) {
        Object itemId;
        // walk up the hierarchy until a view that holds the row id is found
        if (view instanceof IXoneView) {
            itemId = XoneBaseActivity.getViewObjectId(view);
        }
        else if (view.getParent() instanceof View) {
            itemId = getRowId((View) view.getParent());
        } else {
            throw new NullPointerException("Object ID in content not found");
        }

        if (itemId == null) {
            throw new NullPointerException("Object ID in content not found");
        }

        // Text ids are trimmed, so "  42 " is returned as "42", and an id that is blank after
        // trimming throws; ids of any other type are returned unchanged.
        if (itemId instanceof CharSequence) {
            String strValue = itemId.toString().trim();
            if(TextUtils.isEmpty(strValue)) {
                throw new NullPointerException("EditInRowEvents getRowId(): Cannot find row id");
            }
            return strValue;
        } else {
            return itemId;
        }
    }

    /**
     * Looks up the row in the collection named tableName. A String id goes through the key-based
     * get; anything else is cast to int, so it must then be an Integer or the cast throws
     * ClassCastException. A missing collection throws, while a missing row is whatever coll.get
     * returns.
     */
    public static IXoneObject getRowObject(IXoneObject model, String tableName, Object rowId) {
        IXoneCollection coll = model.Contents(tableName);
        if (coll == null) {
            throw new NullPointerException("Cannot get data collection");
        }
        if (rowId instanceof String) {
            return coll.get((String) rowId);
        } else {
            return coll.get((int) rowId);
        }
    }

    /**
     * Uses the same upward walk as getRowId but returns the IXoneView itself. It gives null
     * instead of throwing when view is null or when no ancestor implements IXoneView.
     */
    public static View findXoneView(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof IXoneView) {
            return view;
        }

        ViewParent vp = view.getParent();
        if (vp instanceof View) {
            View wrapper = (View) vp;
            return findXoneView(wrapper);
        }

        return null;
    }

    /**
     * Text-input edits take the tag of their nearest IXoneView container, and throw when there is
     * none; any other view takes the tag of its direct parent. Either tag is cast to String, so a
     * non-String tag throws ClassCastException.
     */
    public static String getRowTag(View view) {
        if (view instanceof TextInputEditText) {
            View vw = findXoneView(view);
            if(vw == null) {
                throw new NullPointerException("Cannot obtain view container");
            }
            return (String) vw.getTag();
        } else {
            return (String) ((View) view.getParent()).getTag();
        }
    }

    /**
     * Clears focus from whatever view holds it anywhere in the window, found through the root
     * view, not only within view's own subtree.
     */
    public static void clearFocusedView(View view) {
        View rootView = view.getRootView();
        if(rootView != null) {
            View vw = rootView.findFocus();
            if(vw != null) {
                vw.clearFocus();
            }
        }
    }

    /**
     * Builds a filter for the mapped list. When the typed value is empty or equals the stored raw
     * field, a template keeps no value (##VAL## becomes nothing), and with no template the result
     * is null. Otherwise the value, with single quotes doubled, fills the template, or a like
     * clause on linkedField is built. Example: no template, linkedField NAME and value O'Neil give
     * NAME like '%O''Neil%'. An exception is printed and leaves the result null, because the
     * assignment never happens.
     */
    public final String buildLinkFilter(IXoneObject model, String linkFilterTemplate, String tag, CharSequence value, String linkedField) {
        String linkFilter = null;
        try {
            if (!TextUtils.isEmpty(linkFilterTemplate)) {
                if (TextUtils.equals(model.GetRawStringField(tag), value) || TextUtils.isEmpty(value)) {
                    linkFilter = linkFilterTemplate.replace("##VAL##", "");
                } else {
                    // quotes are doubled so the typed text stays inside the SQL literal
                    linkFilter = linkFilterTemplate.replace("##VAL##", value.toString().replace("'", "''"));
                }
            } else {
                if (TextUtils.equals(model.GetRawStringField(tag), value) || TextUtils.isEmpty(value)) {
                    linkFilter = null;
                } else {
                    linkFilter = linkedField + " like '%" + value.toString().replace("'", "''") + "%'";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return linkFilter;
    }

    /**
     * Dials at once when CALL_PHONE is already granted. Otherwise it builds a non-mandatory
     * request whose granted callback dials through callPhoneAfterPermission, with the number held
     * by the lambda until the user answers. Empty numbers do nothing.
     */
    public final void callPhone(CharSequence phoneValue) {
        if(TextUtils.isEmpty(phoneValue)) {
            return;
        }

        String permissionRequired = Manifest.permission.CALL_PHONE;
        if (PermissionsManager.isSingleGranted(xoneApp.getContext(), permissionRequired)) {
            startCall(phoneValue);
        } else {
            PermissionRequest permReq = new PermissionRequest.Builder()
                    .setMandatory(false)
                    .setRequestCode(8004)
                    .setMessage(activity.getString(ResIdsGroupD.callPermissionRationale))
                    .setOnGranted(grantedPermSet -> EditInRowEvents.this.callPhoneAfterPermission(phoneValue, grantedPermSet))
                    .setPermissions(permissionRequired)
                    .build();

            // The request is handed to the activity first, and only then is the system permission
            // prompt requested with it.
            activity.onPermissionsGranted(permReq);
            PermissionsManager.requestPermissions(activity, permReq);
        }
    }

    /**
     * Commits the focused edit in the job's background step. In onSuccess it then clears the
     * selection of the enclosing rowView, sets the header dimensions and opens the row item for
     * tag. When view has no rowView ancestor the editor is not opened. Errors are posted through
     * MessageDispatcher to the activity's handler.
     */
    public final void openRowEditor(String tag, IXoneObject object, View view, SelectableContainer itemContainer, int headerWidth, int baseHeight) {

        CallbackJob.Callback callback = new CallbackJob.Callback() {
            @Override
            public void doInBackground() throws InterruptedException, ParseException {
                activity.commitFocusedEdit();
            }

            @Override
            public void onStart() {
                TaskEvents.start(this);
            }

            @Override
            public void onSuccess() {
                View gridRow = Utils.findAncestorById(view, ViewIds.rowView);
                if(gridRow == null) return;

                //clear selection
                itemContainer.setItemSelected(gridRow, false);

                //set header dimensions
                activity.setDimensions(headerWidth, baseHeight);

                activity.openRowItem(tag, object);
            }

            @Override
            public void onError(Exception e) {
                MessageDispatcher.postErrorMessage(activity.getHandler(), "", e, xoneApp.getAppData());
            }
        };

        new CallbackJob(callback).runParallel();
    }

    /**
     * Same flow as openRowEditor, but the row ancestor is found by aggIdTwo and the last step
     * shows dialog dialogId instead of opening a row item. handleClick passes the edit-inline and
     * memo row ids here, each with its own dialog id.
     */
    public final void openRowDialog(View view, SelectableContainer itemContainer, int headerWidth, int baseHeight, int aggIdTwo, int dialogId) {
        CallbackJob.Callback callback = new CallbackJob.Callback() {
            @Override
            public void doInBackground() throws InterruptedException, ParseException {
                activity.commitFocusedEdit();
            }

            @Override
            public void onStart() {
                TaskEvents.start(this);
            }

            @Override
            public void onSuccess() {
                View gridRow = Utils.findAncestorById(view, aggIdTwo);
                if(gridRow == null) return;

                //clear selection
                itemContainer.setItemSelected(gridRow, false);

                //set header dimensions
                activity.setDimensions(headerWidth, baseHeight);

                activity.showDialog(dialogId);
            }

            @Override
            public void onError(Exception e) {
                MessageDispatcher.postErrorMessage(activity.getHandler(), "", e, xoneApp.getAppData());
            }
        };

        new CallbackJob(callback).runParallel();
    }

    /**
     * Runs a row button's action. The button becomes unclickable at once, and every exit of
     * onSuccess or onError makes it clickable again, except the two that hand the button to an
     * EventCallbackTask or an ExecuteNodeTask. An onclick script for the tag takes precedence over
     * the field's method property.
     */
    public final void handleButtonClick(View view, IXoneObject object, int headerWidth, int baseHeight) {
        // view must be an XOneButton; handleClick sends rowButton views and any other XOneButton
        // here.
        XOneButton btn = (XOneButton) view;
        //get tag from button
        String tag = (String) btn.getTag();

        //clear focused edit before and prevent double clicks
        clearFocusedView(btn);
        btn.setClickable(false);

        CallbackJob.Callback callback = new CallbackJob.Callback() {
            @Override
            public void doInBackground() throws InterruptedException, ParseException {
                activity.commitFocusedEdit();
            }

            @Override
            public void onStart() {
                TaskEvents.start(this);
            }

            @Override
            public void onSuccess() {
                if (StringUtils.isNullOrEmpty(tag)) {
                    btn.setClickable(true);
                    return;
                }

                if(object == null) {
                    Utils.logLine("XOneAndroidFramework", "EditInRowEvents onClick(): Empty data object");
                    btn.setClickable(true);
                    return;
                }

                // Before the selection moves to this button, the previously selected view gets its
                // soft input updated against this object and tag.
                if (activity.getSelectedView() != null) {
                    XOneContentPager.updateSoftInput(activity.getSelectedView(), object, tag);
                }

                activity.showToast(tag);

                activity.setSelectedView(btn);

                //set dimensions
                activity.setDimensions(headerWidth, baseHeight);

                SoundManager.playFile(btn.getSound());
                // click event script
                List<ScriptSpec> specs = object.getEventCallback("onclick", tag);
                if (specs != null) {
                    EventOnClick eo = new EventOnClick(object.getOwnerApp(), object, tag);
                    Object[] args = new Object[]{new EventArg("e", eo)};

                    EventCallbackTask eventCallbackTask = new EventCallbackTask.Builder()
                            .setActivity(activity)
                            .setDataObject(object)
                            .setHandler(activity.getHandler())
                            .setEventHolders(specs)
                            .setArguments(args)
                            .setButton(btn)
                            .build();

                    eventCallbackTask.runSeriallyAsyncTask();
                    return;
                }

                //get button method field property value
                String methodString = object.FieldPropertyValue(tag, "method");
                if (StringUtils.isNullOrEmpty(methodString)) {
                    btn.setClickable(true);
                    return;
                }

                methodString = methodString.trim();
                // The lower-cased copy is used only for the prefix test; the argument is cut from
                // the trimmed original, so its case is kept.
                String methodUpper = methodString.toLowerCase(Locale.US);

                if (methodUpper.startsWith("executenode")) {
                    //call node method
                    activity.setPageIndex(10);

                    // The '(' must come after index 10 and before the last ')'. Any text starting
                    // with the 11-letter executenode already puts it after index 10. Example:
                    // ExecuteNode(save) gives parameterStart 11, parameterEnd 16 and m = save,
                    // while executenode() gives an empty m and no task.
                    int parameterStart = methodString.indexOf("(");
                    int parameterEnd = methodString.lastIndexOf(")");

                    if (parameterStart > 10 && parameterStart < parameterEnd) {
                        String m = methodString.substring(parameterStart + 1, parameterEnd);
                        if (!StringUtils.isNullOrEmpty(m)) {
                            // The node task runs on AsyncTask's serial executor and is given the
                            // button.
                            new ExecuteNodeTask.Builder().activity(activity)
                                    .target(object)
                                    .handler(activity.getHandler())
                                    .methodName(m)
                                    .button(btn)
                                    .build().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            return;
                        }
                    }
                }
                btn.setClickable(true);
            }

            @Override
            public void onError(Exception e) {
                btn.setClickable(true);
                MessageDispatcher.postErrorMessage(activity.getHandler(), "", e, xoneApp.getAppData());
            }
        };
        new CallbackJob(callback).runParallel();
    }

    /**
     * Granted-permission callback from callPhone; the granted set is not consulted before dialing.
     */
    public final void callPhoneAfterPermission(CharSequence phoneValue, Set<String> grantedPermSet) {
        startCall(phoneValue);
    }

    /**
     * Starts a direct ACTION_CALL to a tel: URI built from the raw text, adding
     * FLAG_ACTIVITY_NEW_TASK before starting it from the activity. Empty text does nothing.
     */
    public void startCall(CharSequence phoneValue){
        if(TextUtils.isEmpty(phoneValue)){
            return;
        }

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneValue));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(callIntent);
    }

    /**
     * Ignored while the activity reports canGoBack. Otherwise the toggled view is marked
     * unselected in the container. When the activity's selected view is a ScriptCaller, it is
     * invoked with the new checked state as its only argument.
     */
    public void onCheckedChanged(CompoundButton v, boolean isChecked, SelectableContainer itemContainer) {
        if (activity.canGoBack()) {
            return;
        }

        itemContainer.setItemSelected(v, false);
        View sView = activity.getSelectedView();
        if (sView instanceof ScriptCaller) {
            ((ScriptCaller) sView).invokeArray(new Object[]{isChecked}, true);
        }
    }

    /**
     * Throws from getRowId when the view has no row id, before any click handling.
     */
    public void handleRowEvent(IXoneObject _dataModel, SelectableContainer selectableContainer, String tableName, View view, int headerWidth, int baseHeight) {
        Object rowId = getRowId(view);
        // The row object found by tableName and row id becomes the model for handleClick, in place
        // of _dataModel.
        IXoneObject rowObject = getRowObject(_dataModel, tableName, rowId);
        handleClick(rowObject, selectableContainer, view, headerWidth, baseHeight);
    }

    //dispatches a click inside a row by the id of the clicked view
    public void handleClick(IXoneObject model, SelectableContainer itemContainer, View view, int headerWidth, int baseHeight) {
        // Branches are tested in order and the first matching id wins; the XOneButton fallback at
        // the end only catches buttons whose id matched none of them. For the slider toggle, the
        // clicked view's grandparent must be an XOneContentSlider or the cast throws.
        if(view.getId() == ViewIds.sliderToggle) {
            //for rows
            ((XOneContentSlider) view.getParent().getParent()).toggleCollapsed();
        }
        else if(view.getId() == ViewIds.filterEditOk) {
            // Both filter buttons work on the filterEdit above them and stop silently when it or
            // its tag is missing.
            View btnFilteredEditText = Utils.findAncestorById(view, ViewIds.filterEdit);
            if (btnFilteredEditText == null) {
                return;
            }
            String tag = (String) btnFilteredEditText.getTag();
            if (StringUtils.isNullOrEmpty(tag)) {
                return;
            }

            //check model - is it changed?
            String ovalue = null;
            // The edit is reset to the field's previous value: the old item when one is recorded,
            // else the raw stored field. Example: a stored abc is set back with the cursor at 3,
            // after its last character, and a null value empties the edit.
            if (model.getOldItem(tag) != null) {
                ovalue = String.valueOf(model.getOldItem(tag));
            } else {
                ovalue = model.GetRawStringField(tag);
            }

            if (ovalue != null) {
                EditText edit = (EditText) btnFilteredEditText;
                edit.setText(ovalue);
                //put cursor to the end
                edit.setSelection(ovalue.length());
            } else {
                ((EditText) btnFilteredEditText).setText(null);
            }

            // The restored value, which may be null, is reported to the activity with the model
            // and tag before focus returns to the edit.
            activity.showMessage(model, tag, ovalue);
            //request fast focus
            btnFilteredEditText.requestFocus();
        }
        else if (view.getId() == ViewIds.filterEditClear) {
            View btnFilteredEditText = Utils.findAncestorById(view, ViewIds.filterEdit);
            if (btnFilteredEditText == null) {
                return;
            }
            String tag = (String) btnFilteredEditText.getTag();
            if (StringUtils.isNullOrEmpty(tag)) {
                return;
            }

            //show softkeyboard and clear text by view switching
            ((EditText) btnFilteredEditText).setText(null);
            // Clearing swaps the buttons: the OK button is made visible and clickable with its
            // filter background, and the clear button hides itself. The edit is then focused and
            // the keyboard requested with SHOW_IMPLICIT.
            ImageButton ok = (ImageButton) Utils.findAncestorById(view, ViewIds.filterEditOk);
            if (ok != null) {
                ok.setBackgroundResource(Drawables.filterOkBackground);
                ok.setVisibility(View.VISIBLE);
                ok.setClickable(true);
            }
            //hide clear button
            view.setVisibility(View.GONE);

            //request fast focus
            btnFilteredEditText.requestFocus();
            InputMethodManager inputManager = Utils.getInputMethodManager(xoneApp.getContext());
            inputManager.showSoftInput(btnFilteredEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        else if(view.getId() == ViewIds.editInlineButton) {
            //header width
            openRowDialog(view, itemContainer, headerWidth, baseHeight, ViewIds.editInlineRow, 2001);
        }
        else if(view.getId() == ViewIds.editMemoButton) {
            // The memo button follows the inline-edit flow above, with the memo row id and its own
            // dialog id.
            openRowDialog(view, itemContainer, headerWidth, baseHeight, ViewIds.editMemoRow, 2000);
        }
        else if(view.getId() == ViewIds.rowButton) {
            handleButtonClick(view, model, headerWidth, baseHeight);
        }
        else if(view.getId() == ViewIds.fieldTitle) {
            //check lastFocusedView
            if (activity.updateLastFocusedView2()) {
                // Title and clear buttons read the field tag from the grandparent, so they rely on
                // being nested exactly two levels under the tagged container.
                String tag = (String) ((View) view.getParent().getParent()).getTag();

                // The toast comes first and the selection is then set to null, so a title tap
                // leaves no selected view.
                activity.showToast(tag);
                activity.setSelectedView(null);
            }
        }
        else if(view.getId() == ViewIds.fieldClearButton) {
            //check lastFocusedView
            if (activity.updateLastFocusedView2()) {
                String tag = (String) ((View) view.getParent().getParent()).getTag();

                activity.showToast(tag);
                activity.setSelectedView(null);

                if (!TextUtils.isEmpty(tag)) {
                    // The field is reset by invoking the row method for tag with a single null
                    // argument, and menu items are then re-enabled. An empty tag skips both.
                    activity.invokeRowMethod(model, tag, new Object[]{null});
                    //just reload page
                    activity.setMenuItemsEnabled(true, null);
                }
            }
        }
        else if(view.getId() == ViewIds.fieldItem) {
            //check lastFocusedView
            if (activity.updateLastFocusedView2()) {
                // Plain field items carry the tag on themselves rather than on a grandparent.
                String tag = (String) view.getTag();

                activity.showToast(tag);
                activity.setSelectedView(null);
            }
        }
        else if(view.getId() == ViewIds.groupTitle) {
            //check lastFocusedView
            if (activity.updateLastFocusedView2()) {
                String tag = (String) ((View) view.getParent().getParent()).getTag();

                activity.showToast(tag);
                activity.setSelectedView(null);
            }
        }
        else if(view.getId() == ViewIds.groupClearButton) {
            //check lastFocusedView
            if (activity.updateLastFocusedView2()) {
                String tag = (String) ((View) view.getParent().getParent()).getTag();

                activity.showToast(tag);
                activity.setSelectedView(null);

                if (!TextUtils.isEmpty(tag)) {
                    // Unlike the field clear button, clearing a group does not re-enable the menu
                    // items.
                    activity.invokeRowMethod(model, tag, new Object[]{null});
                }
            }
        }
        else if(view.getId() == ViewIds.passiveItem) {
           //ignore all
        }
        else if(view.getId() == ViewIds.selectButton) {
            if (activity.updateLastFocusedView2()) {
                // Select-type views make the selectText ancestor the selected view, while the tag
                // comes from the clicked view's direct parent. When there is no selectText
                // ancestor nothing happens.
                View container2 = Utils.findAncestorById(view, ViewIds.selectText);
                if (container2 == null) {
                    return;
                }

                View container1 = (View) view.getParent();
                String tag = (String) container1.getTag();
                activity.showToast(tag);
                activity.setSelectedView(container2);
            }
        }
        else if(view.getId() == ViewIds.selectClearButton) {
            if (activity.updateLastFocusedView2()) {
                View container2 = Utils.findAncestorById(view, ViewIds.selectText);
                if (container2 == null) {
                    return;
                }

                View container1 = (View) view.getParent();
                String tag = (String) container1.getTag();
                activity.showToast(tag);
                activity.setSelectedView(container2);
                if (!TextUtils.isEmpty(tag)) {
                    // After the value is reset, the shown text is emptied and the clear button
                    // found from the text view is hidden.
                    activity.invokeRowMethod(model, tag, new Object[]{null});

                    //clean text
                    ((TextView) container2).setText(null);
                    ImageView ok = (ImageView) Utils.findAncestorById(container2, ViewIds.selectClearButton);
                    if (ok != null) {
                        ok.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(view.getId() == ViewIds.selectText) {
            if (activity.updateLastFocusedView2()) {
                View container2 = Utils.findAncestorById(view, ViewIds.selectText);
                if (container2 == null) {
                    return;
                }


                View container1 = (View) view.getParent();
                String tag = (String) container1.getTag();
                activity.showToast(tag);
                activity.setSelectedView(container2);
            }
        }
        else if(view.getId() == ViewIds.editRowButton) {
                // Opening the editor is not gated by updateLastFocusedView2, unlike the field
                // branches; the tag again comes from the direct parent.
                View container1 = (View) view.getParent();
                String tag = (String) container1.getTag();
                openRowEditor(tag, model, view, itemContainer, headerWidth, baseHeight);
        }
        else if(view.getId() == ViewIds.editRowInline) {
                XOneEditInline btnEditInline = (XOneEditInline) view;
                String tag = (String) btnEditInline.getTag();
                // An inline editor opens the row editor only when it is set to react to clicks
                // anywhere; otherwise the click is dropped.
                if(btnEditInline.isClickAnywhere()) {
                    openRowEditor(tag, model, view, itemContainer, headerWidth, baseHeight);
                }
        }
        else if(view.getId() == ViewIds.linkedClearButton) {
            if (activity.updateLastFocusedView2()) {
                // The three linked-field buttons find the linkedText above them and take the tag
                // from their direct parent. They stop unless the field has linkedfield and
                // linkedto, and the linkedto field has mapcol and mapfld.
                EditText container = (EditText) Utils.findAncestorById(view, ViewIds.linkedText);
                if (container == null) {
                    return;
                }

                ViewGroup dropDownHolder = (ViewGroup) view.getParent();
                String tag = (String) dropDownHolder.getTag();
                activity.showToast(tag);
                activity.setSelectedView(container);
                //set dimensions
                activity.setDimensions(headerWidth, baseHeight);

                String linkFieldName = model.FieldPropertyValue(tag, "linkedfield");
                String linkTo = model.FieldPropertyValue(tag, "linkedto");
                if (StringUtils.isNullOrEmpty(linkFieldName) || StringUtils.isNullOrEmpty(linkTo)) {
                    return;
                }

                String mapColName = model.FieldPropertyValue(linkTo, "mapcol");
                String mapFieldName = model.FieldPropertyValue(linkTo, "mapfld");
                if (StringUtils.isNullOrEmpty(mapColName) || StringUtils.isNullOrEmpty(mapFieldName)) {
                    return;
                }

                String type = model.FieldPropertyValue(linkTo, "type");

                if (TextUtils.isEmpty(type)) {
                    //parse value as text
                    type = "T";
                }

                // Clearing writes a typed empty value to the linkedto field: 0 for a type starting
                // with N, otherwise an empty string. A missing type falls back to T, the text
                // case.
                if (type.startsWith("N")) {
                    activity.setLinkedValue(model, linkTo, new Object[]{0}, true);
                } else {
                    activity.setLinkedValue(model, linkTo, new String[]{""}, true);
                }
            }
        }
        else if(view.getId() == ViewIds.linkedResetButton) {
            if (activity.updateLastFocusedView2()) {
                View container = Utils.findAncestorById(view, ViewIds.linkedText);
                if (container == null) {
                    return;
                }

                ViewGroup dropDownHolder = (ViewGroup) view.getParent();
                String tag = (String) dropDownHolder.getTag();
                activity.showToast(tag);
                activity.setSelectedView(container);
                //set dimensions
                activity.setDimensions(headerWidth, baseHeight);

                String linkFieldName = model.FieldPropertyValue(tag, "linkedfield");
                String linkTo = model.FieldPropertyValue(tag, "linkedto");
                if (StringUtils.isNullOrEmpty(linkFieldName) || StringUtils.isNullOrEmpty(linkTo)) {
                    return;
                }

                String mapColName = model.FieldPropertyValue(linkTo, "mapcol");
                String mapFieldName = model.FieldPropertyValue(linkTo, "mapfld");
                if (StringUtils.isNullOrEmpty(mapColName) || StringUtils.isNullOrEmpty(mapFieldName)) {
                    return;
                }

                //get old value
                Object oldValue = model.getOldItem(linkTo) != null
                        ? model.getOldItem(linkTo)
                        : model.get(linkTo);

                // Reset writes back the linkedto field's old item when one is recorded, else its
                // current value.
                activity.setLinkedValue(model, linkTo, new Object[]{oldValue}, true);
            }
        }
        else if(view.getId() == ViewIds.linkedSearchButton) {
            //open the mapped collection list in a new activity
            if (activity.updateLastFocusedView2()) {
                TextView container = (TextView) Utils.findAncestorById(view, ViewIds.linkedText);
                if (container == null) {
                    return;
                }

                ViewGroup dropDownHolder = (ViewGroup) view.getParent();
                String tag = (String) dropDownHolder.getTag();
                activity.showToast(tag);
                activity.setSelectedView(container);

                //set dimensions
                activity.setDimensions(headerWidth, baseHeight);

                // The text view is also made the item container's selected view, in addition to
                // the activity's.
                itemContainer.setSelectedView(container);

                String linkFieldName = model.FieldPropertyValue(tag, "linkedfield");
                String linkTo = model.FieldPropertyValue(tag, "linkedto");
                if (StringUtils.isNullOrEmpty(linkFieldName) || StringUtils.isNullOrEmpty(linkTo)) {
                    return;
                }

                //create intent to open another activity
                String mapColName = model.FieldPropertyValue(linkTo, "mapcol");
                String mapFieldName = model.FieldPropertyValue(linkTo, "mapfld");
                // Both the filter template and linkfilter later go through buildLinkFilter with
                // the text currently shown in the linked view. An empty result is left out of the
                // intent.
                String linkFilterTemplate = model.FieldPropertyValue(linkTo, "filter", false);
                if (StringUtils.isNullOrEmpty(mapColName) || StringUtils.isNullOrEmpty(mapFieldName)) {
                    return;
                }

                IXoneApp appData = xoneApp.getAppData();
                if (appData == null) {
                    // Missing app data or a missing mapped collection throws NullPointerException
                    // instead of returning quietly.
                    throw new NullPointerException("Error, appData is null");
                }

                IXoneCollection otherColl = appData.GetCollection(mapColName);
                if (otherColl == null) {
                    throw new NullPointerException("Collection " + mapColName + " doesn't exist");
                }

                String linkFilter = model.FieldPropertyValue(linkTo, "linkfilter", false);

                if (!StringUtils.isNullOrEmpty(linkFilterTemplate)) {
                    // The template is prepared here before the value is substituted, and the built
                    // filter is prepared again when put into the extras.
                    linkFilterTemplate = model.PrepareSqlString(linkFilterTemplate);
                }

                // nomenmask is preferred over mask. A non-empty mask must be numeric, since
                // Integer.valueOf throws NumberFormatException otherwise.
                String maskNumber = otherColl.CollPropertyValue("nomenmask");
                if (TextUtils.isEmpty(maskNumber)) {
                    maskNumber = otherColl.CollPropertyValue("mask");
                }

                // The list activity receives the collection name, the extended-map flag, the
                // optional mask and filters, and mapfld. It is started for a result with request
                // code 506, so the choice comes back to the activity's result handling.
                Intent intent = XoneBaseActivity.createListActivityIntent(otherColl);
                intent.setAction(Intent.ACTION_MAIN);

                intent.putExtra("collname", mapColName);
                intent.putExtra("isMapCollListExtended", true);
                if (!TextUtils.isEmpty(maskNumber)) {
                    intent.putExtra("mask", Integer.valueOf(maskNumber));
                }

                CharSequence value = Utils.getViewText(container);
                linkFilterTemplate = buildLinkFilter(model, linkFilterTemplate, tag, value, linkFieldName);
                linkFilter = buildLinkFilter(model, linkFilter, tag, value, linkFieldName);

                if (!TextUtils.isEmpty(linkFilterTemplate)) {
                    intent.putExtra("filter", model.PrepareSqlString(linkFilterTemplate));
                }
                if (!TextUtils.isEmpty(linkFilter)) {
                    intent.putExtra("linkfilter", model.PrepareSqlString(linkFilter));
                }
                intent.putExtra("mapfld", mapFieldName);
                activity.startActivityForResult(intent, 506);
            }
        }
        else if (view.getId() == ViewIds.filterCallButton || view.getId() == ViewIds.linkedCallButton || view.getId() == ViewIds.editCallButton) { // dial the text of the related view
            // The number is read from the view tied to the button: filterEdit, linkedText or the
            // enclosing rowView. Nothing is dialed when that text is empty.
            if (activity.updateLastFocusedView2()) {
                View sender = null;
                if (view.getId() == ViewIds.filterCallButton) {
                    sender = Utils.findAncestorById(view, ViewIds.filterEdit);
                } else if (view.getId() == ViewIds.linkedCallButton) {
                    sender = Utils.findAncestorById(view, ViewIds.linkedText);
                } else if (view.getId() == ViewIds.editCallButton) {
                    sender = Utils.findAncestorById(view, ViewIds.rowView);
                }

                CharSequence phoneVal = Utils.getViewText(sender);
                if(!TextUtils.isEmpty(phoneVal)) callPhone(phoneVal);
            }
        }
        else if(view instanceof XOneButton) {
            // Buttons whose ids matched none of the branches above still run the full button flow.
            handleButtonClick(view, model, headerWidth, baseHeight);
        }
    }

    /**
     * Ignored while activity.canGoBack() is true. A missing row object is only logged, but a view
     * without a row id throws from getRowId.
     */
    public void onFocusChange(Context context, IXoneObject model, View itemSelectedListener, PropertySetter propertySetter, String tableName,
                              View view, int headerWidth, int baseHeight, boolean hasFocus) {

        if(activity.canGoBack()) return;

        Object rowId = getRowId(view);
        IXoneObject rowObject = getRowObject(model, tableName, rowId);
        if (rowObject == null) {
            Utils.logLine("XOnePerformanceTests", "No data object in EditInRowEvents.onFocusChange()");
            return;
        }

        // The filter edit's tag comes through getRowTag, so its source depends on whether the edit
        // is a TextInputEditText.
        if (view.getId() == ViewIds.filterEdit) {
            String tag = getRowTag(view);
            FieldStyle style = new FieldStyle(rowObject, tag, 1);

            if(hasFocus) {
                //clear the text on focus when the field asks for it
                String clearOnEdit = rowObject.FieldPropertyValue(tag, "clear-on-edit");
                // Boolean.parseBoolean is true only for "true" in any letter case, so a null or
                // any other value leaves the text as it is.
                boolean bClearOnEdit = Boolean.parseBoolean(clearOnEdit);
                if(bClearOnEdit) {
                    EditText editText = (EditText) view;
                    //remove listener while clearing
                    editText.setOnFocusChangeListener(null);
                    editText.setText("");
                    // itemSelectedListener must implement View.OnFocusChangeListener, or the cast
                    // when re-attaching it throws.
                    editText.setOnFocusChangeListener((View.OnFocusChangeListener) itemSelectedListener);
                }
                activity.showToast(tag);
                activity.setSelectedView(null);
                //set dimensions
                activity.setDimensions(headerWidth, baseHeight);

                ViewStyler.applyFocusStyle(context, (EditText) view, style, true);
            } else {
                EditText editText = (EditText) view;
                // The text is read before the job starts, so the background step saves the value
                // shown at the moment focus was lost.
                String newValue = editText.getText().toString();
                ViewStyler.applyFocusStyle(context, editText, style, false);

                // In the job, the value goes to the linked field and to the container's item
                // property for this row id. The row object is saved only when the listener is a
                // FlagHolder that reports a change.
                CallbackJob.Callback callback = new CallbackJob.Callback() {
                    @Override
                    public void doInBackground() {
                        activity.setLinkedValue(rowObject, tag, new String[] { newValue }, false);
                        propertySetter.setItemProperty(rowId, tag, newValue);

                        if(itemSelectedListener instanceof FlagHolder) {
                            FlagHolder fh = (FlagHolder) itemSelectedListener;
                            if(fh.isChanged()) {
                                rowObject.Save();
                            }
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

                    @Override
                    public void onError(Exception e) {
                        activity.logError(e);
                    }
                };

                // Queued with runSeriallyAsyncTask, unlike the click jobs, which use runParallel;
                // errors are only logged through the activity.
                new CallbackJob(callback).runSeriallyAsyncTask();
            }
        }
        else if (view.getId() == ViewIds.linkedText) {
            // Linked text fields take the tag from themselves and only restyle on focus changes;
            // their value is not written here.
            String tag = (String) view.getTag();

            FieldStyle style = new FieldStyle(rowObject, tag, 1);
            if (hasFocus) {
                activity.showToast(tag);
                activity.setSelectedView(null);

                //set dimensions
                activity.setDimensions(headerWidth, baseHeight);

                ViewStyler.applyFocusStyle(context, (EditText) view, style, true);
            } else {
                ViewStyler.applyFocusStyle(context, (EditText) view, style, false);
            }
        }

    }
}
