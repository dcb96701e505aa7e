/*
 * Describes one node execution on a data object, with a title, subtitle, argument, optional text
 * and extra payload. start runs execute on a new thread. execute calls the named node on the owner
 * with the arguments, then pops a result object from the owner's app and, if one is returned,
 * opens an activity for that object's collection. Failures are logged through the first error
 * reporter available, falling back to printing the stack trace and sending a bug report.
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

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;

import app.backup.BugReportSender;

public final class NodeAction {
    public final String subtitle;
    public final Integer nodeArg;
    public final CharSequence title;
    public final IXoneObject owner;
    public final String nodeName;
    /**
     * The constructor does not set this, so it stays null unless setText is called, and setText
     * turns null into an empty string.
     */
    public CharSequence text;
    public final boolean persistent;
    public Serializable extra;

    public NodeAction(Integer nodeArg,
                      CharSequence title,
                      IXoneObject owner,
                      String nodeName,
                      boolean persistent,
                      String subtitle,
                      Serializable extra) {
        this.nodeArg = nodeArg;
        this.title = title;
        this.owner = owner;
        this.nodeName = nodeName;
        this.persistent = persistent;
        this.subtitle = subtitle;
        this.extra = extra;
    }

    public final void execute() {
        Thread.currentThread().setName("NotificationExecuteNodeThread");

        // Without an owner or a node name there is nothing to run, so execute returns quietly.
        if (owner == null || TextUtils.isEmpty(nodeName)) {
            return;
        }

        try {
            // Arguments are passed by position: node argument, entered text, then extra payload.
            Object[] arguments = new Object[]{nodeArg, text, extra};
            owner.ExecuteNode(nodeName, arguments);
            // The node's result object is popped from the owner app, and null means no screen is
            // opened.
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

            // Objects in a collection that has an owner object are also registered with the app
            // under a random parentID, and the same id travels in the intent.
            if (ownerCollection.getOwnerObject() != null) {
                intent.putExtra("pushobject", true);
                Integer parentId = app.getRandom().nextInt();
                intent.putExtra("parentID", parentId);
                app.putPushObject(o, parentId);
            }

            app.startActivity(intent);

        } catch (Exception ex) {
            // Error reporting tries the fragment manager's reporter first, then the settings
            // reporter. Only when both are null does it print the stack trace and start a bug
            // report sender.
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

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public Integer getNodeArg() {
        return nodeArg;
    }

    public Serializable getExtra() {
        return extra;
    }

    public CharSequence getTitle() {
        return title;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void start() {
        if (owner == null) {
            return;
        }

        // Each call starts a fresh thread, so calling start twice runs the node twice.
        new Thread(this::execute).start();
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
    }

    public void setExtra(Serializable extra) {
        this.extra = extra;
    }

    /**
     * Builder whose unset fields stay null, or false for persistent, when build passes them to the
     * constructor. It has no text setter, so text is set on the built action.
     */
    public static class NodeActionBuilder {
        public String subtitle;
        public Integer nodeArg;
        public CharSequence title;
        public IXoneObject owner;
        public String nodeName;
        public boolean persistent;
        public Serializable extra;

        public NodeActionBuilder() {

        }

        public NodeAction build() {
            NodeAction result = new NodeAction(nodeArg, title, owner, nodeName, persistent, subtitle, extra);

            return result;
        }

        public NodeActionBuilder setOwner(IXoneObject owner) {
            this.owner = owner;

            return this;
        }

        public NodeActionBuilder setPersistent(boolean persistent) {
            this.persistent = persistent;

            return this;
        }

        public NodeActionBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;

            return this;
        }

        public NodeActionBuilder setNodeArg(Integer nodeArg) {
            this.nodeArg = nodeArg;

            return this;
        }

        public NodeActionBuilder setNodeName(String nodeName) {
            this.nodeName = nodeName;

            return this;
        }

        public NodeActionBuilder setExtra(Serializable extra) {
            this.extra = extra;

            return this;
        }

        public NodeActionBuilder setTitle(CharSequence title) {
            this.title = title;

            return this;
        }
    }
}
