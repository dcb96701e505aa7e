/*
 * Hosts a calendar view over one data collection, named by the "collname" intent extra. A
 * CalendarLayout is built inside the calendar container on creation and rebuilt on each
 * configuration change, keeping its view mode and date. The calendar reports back in two ways:
 * through the shared MessageHandler, whose codes lead to refreshes, message dialogs or error
 * handling, and through openObjectCollection, which opens the collection of an object it passes
 * in, using request code 503. The code, title and message fields carry one pending dialog from
 * showDialogFromMessage to onCreateDialog and onPrepareDialog, which clears them. Back presses
 * first return the calendar to mode 0 before closing the activity.
 */
package com.pelvera.android.framework.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvera.android.calendarview.CalendarLayout;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.messaging.MessageDispatcher;
import app.util.StringUtils;
import app.error.WeakHandler;
import app.core.BackPressCallback;
import app.core.ActivityHost;
import app.core.SqlError;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public final class MainCalendarViewActivity extends AppCompatActivity {
    /**
     * Passed to both CalendarLayout constructions, so calendar messages reach handleMessage on
     * this activity; WeakHandler receives the activity and hands it back as the dispatch target.
     */
    public final Handler handler = new MessageHandler(this);
    /**
     * Null until onCreate finds the collection; on configuration changes a new instance replaces
     * it rather than being reused.
     */
    public CalendarLayout calendarView = null;
    /**
     * Looked up again by name each time the calendar is built.
     */
    public String collectionName;
    /**
     * code, title and message hold the pending contents of dialog 2017 between
     * showDialogFromMessage and onPrepareDialog; code 0 selects the info icon, any other value the
     * alert icon.
     */
    public String message;
    public String title;
    public int code;

    public static class MessageHandler extends WeakHandler
    {
        public MessageHandler(MainCalendarViewActivity activity)
        {
            super(activity);
        }

        @Override
        public void dispatchMessage(Object act, Message msg)
        {
            MainCalendarViewActivity activity = (MainCalendarViewActivity)act;
            handleMessage(activity, msg);
        }


        /**
         * Routes by code: 404 refreshes without reloading objects, 405 refreshes with a reload,
         * 700 shows the message dialog from the data bundle and 701 goes through error handling;
         * any other code is ignored. For example, what=0 with arg1=405 reaches refreshView(true),
         * while what=701 ignores arg1.
         */
        public void handleMessage(MainCalendarViewActivity activity, Message msg)
        {
            try
            {
                // A zero "what" carries the code in arg1
                switch(msg.what == 0 ? msg.arg1 : msg.what)
                {
                    case 404:
                        activity.refreshView(false);
                        break;
                    case 405:
                        activity.refreshView(true);
                        break;
                    case 700:
                        activity.showDialogFromMessage(msg);
                        break;
                    case 701:
                        activity.handleErrorMessage(msg);
                        break;
                }
            }
            catch(Exception ex)
            {
                // Exceptions from any branch are only logged, never rethrown out of the handler.
                activity.handleException(ex);
            }
        }
    }

    private void showMessageDialog(int code, CharSequence title, CharSequence msg)
    {
        AlertDialog dlg = createMessageDialog(code, title, msg);
        dlg.show();
    }

    /**
     * Clears the shared app error state when both the app data and its error object exist; does
     * nothing when the app data is gone.
     */
    private void clearError()
    {
        try {
            final IXoneApp app = xoneApp.getAppData();
            if (app == null) {
                return;
            }
            final SqlError xoneError = app.getError();
            if (xoneError != null) {
                xoneError.Clear();
            }
        }catch(Exception ex) { handleException(ex); }
    }

    /**
     * Opens the collection that owns the object, pointing the new activity at the object's index
     * within it; nothing happens if the object or its owner collection is null.
     */
    private void openObjectCollection(IXoneObject xoneObject) {
        if (xoneObject != null) {
            IXoneCollection xoneCollection = xoneObject.getOwnerCollection();
            if (xoneCollection == null) {
                return;
            }
            Intent intent = XoneBaseActivity.createActivityIntent(xoneCollection);

            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("collname", xoneCollection.getName());
            intent.putExtra("saveandquit", true);
            intent.putExtra("index", Integer.valueOf(xoneCollection.ObjectIndex(xoneObject)));
            // When the owner collection itself belongs to a parent object, the object is stored in
            // the app context under a random id, and the same id is sent as parentID.
            if (xoneObject.getOwnerCollection().getOwnerObject() != null) {
                intent.putExtra("pushobject", true);
                int nParentID = xoneApp.getAppContext().getRandom().nextInt();
                intent.putExtra("parentID", nParentID);
                // Almacenar en la lista
                xoneApp.getAppContext().putPushObject(xoneObject, nParentID);
            }
            // Request code 503 is the value onActivityResult checks before reloading the calendar.
            startActivityForResult(intent, 503);
        }
    }

    /**
     * The icon follows the code (0 gives info, anything else alert), and the title is set only
     * when non-empty. The dialog cannot be cancelled by back or outside touch, and its single
     * positive button just dismisses it.
     */
    private AlertDialog createMessageDialog(int code, CharSequence title, CharSequence msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (code == 0)
            builder.setIcon(android.R.drawable.ic_dialog_info);
        else
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        if(!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(StringIds.acc),
                (dialog, id) -> dialog.dismiss());
        return builder.create();
    }

    /**
     * A back press in any view mode other than 0, such as mode 2, resets the mode to 0 and
     * reloads, keeping the activity open. Only a back press in mode 0, or with no calendar,
     * finishes.
     */
    private void handleBack() {
        try
        {
            if (calendarView != null && calendarView.getViewMode() != 0) {
                calendarView.setViewMode(0);
                calendarView.reloadCurrent();
            } else
                finish();
        }
        catch(Exception ex)
        {
            handleException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only results from openObjectCollection (request 503) with result code 10 reload the
        // current view; other results are ignored, and reload errors are only printed.
        if (requestCode == 503 && resultCode == 10) {
            try {
              calendarView.reloadCurrent();
            }  catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try
        {
            IXoneApp app = xoneApp.getAppData();
            if(app == null)
            {
                finish();
                return;
            }
            // Polls every 100 ms while a script is executing, and returns without changes if the
            // app data disappears meanwhile.
            while(app.IsScriptExecute())
            {
                Thread.sleep(100);
                if(xoneApp.getAppData() == null)
                    return;
            }

            // Orientation is copied into the app's visual conditions and the
            // ##CURRENT_ORIENTATION## macro; any non-portrait orientation counts as horizontal.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                app.SetVisualConditions("vertical",false);
                app.setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
            }
            else {
                app.SetVisualConditions("horizontal",false);
                app.setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
            }

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // The status bar height is subtracted, so the calendar is sized to the rest of the
            // display.
            int screenHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());

            RelativeLayout viewGroup = findViewById(ViewIds.calendarContainer);
            // The defaults (mode 0, today) apply only when no calendar existed; otherwise the old
            // view's mode and date carry over before it is removed.
            int mode = 0;
            Calendar currentDate = Calendar.getInstance();
            if (calendarView != null) {
                mode = calendarView.getViewMode();
                currentDate = calendarView.getCurrentViewDate();
                viewGroup.removeView(calendarView);
            }

            // If the collection can no longer be found by name, the activity closes.
            IXoneCollection collection = app.GetCollection(collectionName);
            if (collection == null) {
                finish();
                return;
            }

            // A fresh CalendarLayout is built for the new screen size instead of resizing the old
            // one; it gets the same view id, handler and object-open callback as in onCreate.
            calendarView = new CalendarLayout(this);
            calendarView.initialize(this,null, this::openObjectCollection,
                    handler, null, null, mode, currentDate, collection, screenWidth, screenHeight);
            calendarView.setId(ViewIds.calendar);
            viewGroup.addView(calendarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        catch(Exception ex)
        {
            handleException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.calendarActivity);
        collectionName = getIntent().getStringExtra("collname");

        // Back presses go to handleBack instead of the default finish.
        getOnBackPressedDispatcher().addCallback(new BackPressCallback(this::handleBack));

        IXoneApp app = xoneApp.getAppData();
        // Without app data there is nothing to show, so the activity closes at once.
        if(app == null)
        {
            finish();
            return;
        }
        try
        {
            IXoneCollection collection = app.GetCollection(collectionName);
            if (collection == null) {
                finish();
                return;
            }

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
            RelativeLayout viewGroup = findViewById(ViewIds.calendarContainer);
            calendarView = new CalendarLayout(this);
            // Starts in view mode 0 at the current date; onConfigurationChanged repeats this call
            // with the saved mode and date.
            calendarView.initialize(this,null, this::openObjectCollection,
                    handler, null, null, 0, Calendar.getInstance(), collection, screenWidth, screenHeight);
            calendarView.setId(ViewIds.calendar);
            viewGroup.addView(calendarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }catch (Exception ex)
        {
            handleException(ex);
        }
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        try {
            Dialog dialog = null;
            switch (id) {
                // 2007 is a spinner progress dialog with no title or message.
                case 2007:
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(null);
                    progressDialog.setTitle(null);
                    dialog = progressDialog;
                    break;

                case 2017:
                    // Pending values set by showDialogFromMessage are copied; onPrepareDialog
                    // resets the fields once it has applied them.
                    int code = this.code;
                    String title = this.title;
                    String message = this.message;
                    dialog = createMessageDialog(code, title, message);
                    break;
            }
            return dialog;
        }
        catch(Exception ex)
        {
            handleException(ex);
            return null;
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id){
            case 2017:
                // Runs before every showing of dialog 2017, including reuse of a dialog already
                // created, so the icon, title and message are reapplied from the pending fields.
                // An empty title leaves the previous title in place.
                try {
                    if (this.code == 0)
                        ((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_info);
                    else
                        ((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert);
                    if(!StringUtils.isEmpty(this.title)) {
                        dialog.setTitle(this.title);
                    }
                    ((AlertDialog)dialog).setMessage(this.message);
                    // Because of this reset, a later showDialog(2017) with no new values shows an
                    // info dialog with a null message.
                    this.code = 0;
                    this.title = null;
                    this.message = null;
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each time the activity resumes, the settings host, if present, is asked to refresh its
        // screen.
        ActivityHost settingsHost = xoneApp.getAppContext().getSettings();
        if(settingsHost != null)
            settingsHost.refreshScreen();
    }

    /**
     * Reads code, title and message from the data bundle. Codes that
     * MessageDispatcher.isIgnoredError accepts get the special cases below; all others go straight
     * to the message dialog.
     */
    public void handleErrorMessage(Message msg)
    {
        Bundle dat = msg.getData();
        int code = dat.getInt("code");
        String title = dat.getString("title");
        String msgtext = dat.getString("message");

        if (MessageDispatcher.isIgnoredError(code))
        {
            // -666 is handled here only when isIgnoredError accepts it; otherwise it reaches the
            // plain dialog. It clears the error and reloads the calendar without showing anything.
            if(code == -666) {
                clearError();
                calendarView.reloadCurrent();
                return;
            }
            if (StringUtils.isEmpty(msgtext)) {
                showMessageDialog(code, title, "NO DESCRIPTION");
            }
            //Cerrar el activity
            else if ("##EXIT##".equals(msgtext)) {
                clearError();
                finish();
            } else if ("##EXITAPP##".equals(msgtext)) {
                clearError();
                // Result 14 goes to whichever activity started this one for a result.
                setResult(14);
                finish();
            } else
                showMessageDialog(code, title, msgtext);
        } else {
            showMessageDialog(code, title, msgtext);
        }
    }

    /**
     * Errors are only printed, and callers carry on after the failing step.
     */
    public void handleException(Exception ex)
    {
        ex.printStackTrace();
    }

    /**
     * Passes the reload flag straight to the calendar: false from code 404, true from 405.
     */
    public void refreshView(boolean bReloadObjects)
    {
        calendarView.refresh(bReloadObjects);
    }

    /**
     * Used for handler code 700. Missing bundle keys read as 0 for code and null for title and
     * message.
     */
    public void showDialogFromMessage(Message msg)
    {
        Bundle dat = msg.getData();
        this.code = dat.getInt("code");
        this.title = dat.getString("title");
        this.message = dat.getString("message");
        // The fields must be set before showDialog, because onCreateDialog and onPrepareDialog
        // read them for dialog 2017.
        showDialog(2017);
    }
}
