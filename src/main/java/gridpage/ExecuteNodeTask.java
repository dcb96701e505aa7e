/*
 * Runs one node of an object on a background thread and turns its result into page actions.
 * onPreExecute pulls the node name out of the source text and reads the node's refresh settings;
 * runNode then waits for any running script and optionally saves. It runs the node with the copied
 * arguments and either moves the page to an object the node pushed, or posts a refresh message to
 * the handler. Bits in flags choose saving before or after and early exits. Errors go to
 * handleError, which reads markers in the error description and sets the shared exiting field that
 * suppresses the refresh.
 */
package gridpage;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.core.ActivityHost2;
import app.core.SqlError;
import app.core.XmlNode;
import app.messaging.MessageDispatcher;
import app.util.LoginIntentUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public final class ExecuteNodeTask extends AsyncTask<Boolean, Void, Boolean> {

    public final Handler handler;
    public final ActivityHost2 page;
    public final IXoneObject owner;
    public final String source;
    public final int flags;
    /**
     * Set when a flag or error marker means the page is leaving; while true, runNode sends no
     * refresh message.
     */
    public boolean exiting;
    /**
     * Reset in onPreExecute from the node's "refresh" attribute, which defaults to true; cleared
     * when error -666 occurs for a source other than "selecteditem".
     */
    public boolean refresh = true;
    /**
     * Filled by onPreExecute, which AsyncTask runs before doInBackground; runNode returns false
     * without executing when it is empty.
     */
    public String nodeName;
    /**
     * Null when the caller passed no arguments, which makes runNode call the name-only ExecuteNode
     * overload.
     */
    public final Object[] args;

    public ExecuteNodeTask(ActivityHost2 page, IXoneObject owner, Handler handler, String source, int flags, Object[] nodeArgs) {
        super();

        this.page = page;
        this.owner = owner;
        this.handler = handler;
        this.source = source;
        this.exiting = false;
        this.flags = flags;

        if (nodeArgs == null) {
            args = null;
        } else {
            ArrayList<Object> objectsToPass = new ArrayList<Object>();
            for (Object o : nodeArgs) {
                if (o instanceof List<?>) {
                    // Las listas se copian para no pasarlas por referencia
                    Vector<Object> newV = new Vector<Object>((List<Object>) o);
                    objectsToPass.add(newV);
                } else {
                    objectsToPass.add(o);
                }
            }
            args = objectsToPass.toArray();
        }
    }

    /**
     * Cuts the name at the first '(' only when that is past position 0, so "save(1)" becomes
     * "save" while "(x)" stays unchanged; a null name throws inside the try and is returned as
     * null.
     */
    public static String stripParams(String nodeName) {
        try {
            final int posStartParams = nodeName.indexOf('(');
            if (posStartParams > 0) {
                nodeName = nodeName.substring(0, posStartParams);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return nodeName;
    }

    @Override
    public Boolean doInBackground(Boolean... params) {
        return runNode(params);
    }

    public Boolean runNode(Boolean... params) {
        if (!TextUtils.isEmpty(nodeName)) {
            Thread.currentThread().setName(String.format("GridPageViewExecuteNodeAsyncTask::%s", nodeName));
        } else {
            Thread.currentThread().setName("GridPageViewExecuteNodeAsyncTask");
        }
        IXoneApp app = xoneApp.getAppData();
        if (app != null) {
            if (owner != null) {
                try {
                    // Esperamos un rato antes de empezar a ejecutar
                    Thread.sleep(100);

                    // 0x01: guardar antes de ejecutar
                    if ((flags & 1) > 0) {
                        waitAndSave();
                    }

                    if ((flags & 0x20) > 0) {
                        exiting = true;
                        page.setRequestedOrientation2(page.getCurrentPage());
                        return false;

                    } else if ((flags & 8) > 0) {
                        return false;

                    } else if (TextUtils.isEmpty(nodeName)) {
                        return false;

                    } else {
                        // The node must not start while a script is running, so this polls every
                        // 50 ms until the app reports none.
                        while (app.IsScriptExecute()) {
                            Thread.sleep(50);
                        }

                        // Marcamos la aplicación como ocupada mientras se ejecuta el nodo
                        app.setisbusy(true);
                        // With arguments the node is looked up by its bare name; without them the
                        // full name, parentheses included, goes to ExecuteNode.
                        if (args != null) {
                            XmlNode node = owner.GetNode(stripParams(nodeName));
                            owner.ExecuteNode(node, args);

                        } else {
                            owner.ExecuteNode(nodeName);
                        }

                        // An object left on the app's value stack means the node asked to show it;
                        // push-exit also leaves the screen and is reset so it fires once.
                        IXoneObject iox = ((IXoneObject) owner.getOwnerApp().PopValue());
                        if (iox != null) {
                            if (owner.getOwnerApp().getPushExit()) {
                                page.findControl(iox, 1);
                                owner.getOwnerApp().setPushExit(false);
                                page.setRequestedOrientation2(page.getCurrentPage());

                            } else {
                                page.findControlFor(iox);
                            }
                            return true;
                        } else {
                            // No exception was thrown, but the node may still have recorded an
                            // error whose markers must be acted on.
                            if (owner.getOwnerApp().getError() != null) {
                                handleError(null);
                            }

                            // 0x02: guardar después de ejecutar
                            if ((flags & 2) > 0) {
                                waitAndSave();
                            }

                            if ((flags & 0x40) > 0) {
                                exiting = true;
                                page.setRequestedOrientation2(page.getCurrentPage());
                                return false;

                            } else if ((flags & 0x10) > 0) {
                                // Hay que salir sin hacer nada
                                return false;
                            }

                            // hasMessages keeps at most one pending 2008 refresh message in the
                            // handler queue.
                            if (!exiting && refresh && !handler.hasMessages(2008)) {
                                Message msg = handler.obtainMessage(2008);
                                msg.what = 2008;
                                msg.arg2 = 12;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An error with code -666 stops the later refresh unless the task came from
                    // "selecteditem".
                    if (hasError()) {
                        SqlError error = app.getError();
                        if (error != null) {
                            if (error.getNumber() == -666) {
                                if (!source.equals("selecteditem")) {
                                    refresh = false;
                                }
                            }
                        }
                    }

                    handleError(ex);
                } finally {
                    app.setisbusy(false);
                }
                // Returns true once the node ran, even after a handled exception; false comes only
                // from a missing app or owner or the early exits.
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "ExecuteNode(save)" gives posExecuteNode 0, posStart 11, posEnd 16, so "save" is
     * returned. The "(" must lie past index 10, which any "(" after the 11-character keyword does.
     * No keyword, no ")" after it, or empty parentheses return the source unchanged.
     */
    public final String extractNodeName(String source) {
        final int posExecuteNode = source.toLowerCase().indexOf("executenode");

        int posStart, posEnd;
        if (posExecuteNode >= 0 && ((posStart = source.indexOf("(", posExecuteNode)) > 10) && (posStart < ((posEnd = source.indexOf(")", posStart))))) {
            final String actionNode = source.substring(posStart + 1, posEnd);
            if (StringUtils.isEmpty(actionNode)) return source;
            else return actionNode;
        } else
            return source;
    }

    /**
     * Error markers are checked in order: ##EXIT## or ##END## first, then ##EXITAPP##, then
     * ##LOGIN_START##. ##STARTREPLICA## also finishes the screen in the first two cases. Any other
     * non-empty description posts an error message through the handler.
     */
    public final void handleError(Exception ex) {
        IXoneApp app = xoneApp.getAppData();
        if (app == null) {
            if (ex != null) ex.printStackTrace();
        } else {
            if (app.getError() != null) {
                String errorDescription = app.getError().getDescription();
                if (!StringUtils.isEmpty(errorDescription)) {
                    if (errorDescription.contains("##EXIT##") || errorDescription.contains("##END##")) {
                        if (errorDescription.contains("##STARTREPLICA##")) {
                            page.finishScreen();
                        }
                        exiting = true;
                        page.setRequestedOrientation2(page.getCurrentPage());
                    } else if (errorDescription.contains("##EXITAPP##")) {
                        if (errorDescription.contains("##STARTREPLICA##")) {
                            page.finishScreen();
                        }
                        exiting = true;
                        xoneApp.get().setExiting(true);
                        page.setRequestedOrientation2(14);
                    } else if (errorDescription.contains("##LOGIN_START##")) {
                        exiting = true;
                        LoginIntentUtils.sendObjectLoginResult(owner, errorDescription, page);
                    } else {
                        // exiting is cleared here so a plain error message still lets the page
                        // refresh.
                        exiting = false;
                        MessageDispatcher.postErrorMessage(handler, "", null, app);
                    }
                    // The error is cleared only when it had a description; with an empty
                    // description it stays set and only the exception, if any, is posted.
                    app.getError().Clear();
                    return;
                } else if (ex != null) {
                    MessageDispatcher.postErrorMessage(handler, "", ex, app);
                    return;
                }
            } else if (ex != null) {
                MessageDispatcher.postErrorMessage(handler, "", ex, app);
                return;
            }
        }
    }

    /**
     * An exception from getError counts as no error.
     */
    public final boolean hasError() {
        boolean hasError = false;
        IXoneApp app = xoneApp.getAppData();
        if (app != null) {
            try {
                hasError = app.getError() != null;
            } catch (final Exception ex) {
            }
        }
        return hasError;
    }

    /**
     * Needs a non-null owner, which runNode checks first; after saving, the NEW variable is set to
     * 0.
     */
    public final void waitAndSave() throws InterruptedException {
        IXoneApp app = xoneApp.getAppData();
        if (app != null) {
            // Esperamos que acabe el script si lo estubiera
            while (app.IsScriptExecute()) {
                Thread.sleep(50);
            }

            // Hacemos un Save para guardar los cambios
            owner.Save();
            owner.setVariables("NEW", 0);
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so nodeName and refresh are ready before
     * runNode reads them.
     */
    @Override
    public void onPreExecute() {
        refresh = true;
        nodeName = extractNodeName(source);
        if (!TextUtils.isEmpty(nodeName)) {
            XmlNode node = owner.GetNode(stripParams(nodeName));
            if (node != null) {
                refresh = StringUtils.parseBoolean(node.getAttribute("refresh"), true);
                // A non-empty refresh-prop set enables the page's matching menu items.
                Set refreshProps = Utils.parseRefreshSet(node.getAttribute("refresh-prop"), false);
                if (refreshProps != null && !refreshProps.isEmpty()) {
                    page.setMenuItemsEnabled(true, refreshProps);
                }
            }
        }
    }
}
