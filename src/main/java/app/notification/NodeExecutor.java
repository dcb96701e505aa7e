/*
 * Runs one named node on an owner object in a background thread, much like NodeAction but with a
 * primitive argument and always an empty text. It also keeps a map from ids to NodeAction
 * instances, filled by registerAction and read by getAction, which execute itself does not use.
 * After the node runs, a popped result object, if there is one, is opened in an activity for its
 * collection. Failures go to the first available error reporter.
 */
package app.notification;

import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;

import app.backup.BugReportSender;

public final class NodeExecutor {
    public IXoneObject owner;
    public String nodeName;
    /**
     * Defaults to 0 until setNodeArg is called, and is boxed into an Integer when passed to the
     * node.
     */
    public int nodeArg;
    /**
     * Raw map keyed by Integer id: a later registerAction with the same id replaces the earlier
     * action, and getAction returns null for unknown ids.
     */
    public final Map actions = new HashMap();
    public Serializable extra;

    public NodeExecutor(IXoneObject owner, String nodeName) {
        this.owner = owner;
        this.nodeName = nodeName;
    }

    public void registerAction(Integer id, NodeAction action) {
        actions.put(id, action);
    }

    public void execute() {
        Thread.currentThread().setName("NotificationExecuteNodeThread");

        if (owner == null || TextUtils.isEmpty(nodeName)) {
            return;
        }

        try {
            // The text slot is always empty here, unlike NodeAction, which passes the text it was
            // given.
            Object[] arguments = new Object[]{nodeArg, "", extra};
            owner.ExecuteNode(nodeName, arguments);
            IXoneObject o = (IXoneObject) owner.getOwnerApp().PopValue();

            if (o == null) {
                return;
            }

            xoneApp app = xoneApp.getInstance();

            IXoneCollection ownerCollection = o.getOwnerCollection();
            Intent intent = XoneBaseActivity.createActivityIntent(ownerCollection);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("collname", ownerCollection.getName());
            intent.putExtra("saveandquit", true);
            intent.putExtra("index", Integer.valueOf(ownerCollection.ObjectIndex(o)));

            // Only objects whose collection has an owner object are handed over through the app's
            // push-object store, under a random parentID.
            if (ownerCollection.getOwnerObject() != null) {
                intent.putExtra("pushobject", true);
                Integer parentId = app.getRandom().nextInt();
                intent.putExtra("parentID", parentId);
                app.putPushObject(o, parentId);
            }

            app.startActivity(intent);

        } catch (Exception ex) {
            AppContext context = xoneApp.getInstance();
            ErrorReporter errorReporter = (ActivityHost2) context.getFragmentManager();

            if (errorReporter != null) {
                errorReporter.logError(ex);
                return;
            }

            errorReporter = context.getSettings();

            if (errorReporter != null) {
                errorReporter.logError(ex);
                return;
            }

            ex.printStackTrace();

            String exceptionText = Utils.describeException(ex);
            String stackTrace = Utils.stackTraceText(ex);

            BugReportSender bugReportSender = new BugReportSender(context, exceptionText, stackTrace);
            bugReportSender.start();

        }
    }

    public NodeAction getAction(Integer i) {
        return (NodeAction) actions.get(i);
    }

    public boolean start() {
        // The boolean tells the caller whether a thread was started; a missing node name is
        // checked only later, inside execute.
        if (owner == null) {
            return false;
        }

        new Thread(this::execute).start();

        return true;
    }

    public void setOwner(IXoneObject owner) {
        this.owner = owner;
    }

    public void setNodeArg(int nodeArg) {
        this.nodeArg = nodeArg;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setExtra(Serializable extra) {
        this.extra = extra;
    }
}
