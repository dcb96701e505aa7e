/*
 * Runs one node of an edit object on a worker thread, then turns the outcome into error reports or
 * a refresh of the hosting screen. run() takes the command text out of mNode, looks the node up on
 * ObjEdit and reads bit flags in mOptions. Those flags can save the object before or after the
 * node runs, or stop early. After the node runs, the owner app is checked for a popped result
 * object or a pending error. Errors go through handleError, which reads markers in the current
 * SqlError description and sets mError. If mError stays false and the node allows it, the refresh
 * is posted to MyHandler or done through refreshNode and its check helpers.
 */
package app.editview2;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.SqlError;
import app.core.XmlNode;
import app.config.DialogSettings;
import app.messaging.MessageDispatcher;
import app.util.LoginIntentUtils;
import app.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Set;

/** Cuerpo del Runnable que ejecuta un nodo (o función) en un Thread separado. */
public final class ExecuteNodeTask implements Runnable {

    /**
     * Held weakly so the running task does not keep the screen alive; getActivity can return null
     * at any point, so callers check it before use.
     */
    public final WeakReference<ActivityHost2> mActivity;
    public final IXoneObject ObjEdit;
    public final Handler MyHandler;
    public final String mNode;
    /**
     * Set to true by handleError or by the 0x20 and 0x40 flags in run; while true, run skips the
     * refresh at its end.
     */
    public boolean mError;
    /**
     * Bit flags read by run: 1 saves before executing and 2 saves after. 0x20 and 0x40 set mError
     * and re-request orientation, before or after executing. 8 and 0x10 just stop, before or
     * after.
     */
    public final int mOptions;
    /**
     * When true the refresh is posted to MyHandler as message 2015; when false refreshNode runs
     * directly on this worker thread.
     */
    public final boolean mUseMessage;
    /**
     * When non-null the node is executed as the looked-up XmlNode with these arguments; when null
     * it is executed from its command text.
     */
    public final Object[] mArgs;
    /**
     * Handed to checkRefreshSet; null, empty, or a set whose first iterated key parses as an int
     * counts as no targeted refresh.
     */
    public final Set<String> mRefreshKeys;

    public ExecuteNodeTask(ActivityHost2 a, IXoneObject objEdit, Handler handler, String node, int nOptions,
                            boolean useMessage, Object[] args, Set<String> refreshPks) {
        mActivity = new WeakReference<>(a);
        ObjEdit = objEdit;
        MyHandler = handler;
        mNode = node;
        mError = false;
        mOptions = nOptions;
        mUseMessage = useMessage;
        mArgs = args;
        mRefreshKeys = refreshPks;
    }

    /**
     * Null both when there is no current app and when the app has no pending error.
     */
    @Nullable
    public static SqlError currentError() {
        IXoneApp ctx = xoneApp.getCurrentApp();
        return (ctx == null ? null : ctx.getError());
    }

    public static ExecuteNodeTask create(ActivityHost2 a, IXoneObject objEdit, Handler handler,
                                  String node, int nOptions, boolean useMessage, Object[] args,
                                  Set<String> refreshPks) {
        return new ExecuteNodeTask(a, objEdit, handler, node, nOptions, useMessage, args, refreshPks);
    }

    /** Crea un Thread para ejecutar este nodo. */
    public static Thread startThread(ActivityHost2 a, IXoneObject objEdit, Handler handler,
                                  String node, int nOptions, boolean useMessage, Object[] args,
                                  Set<String> refreshPks) {
        // The Thread is returned unstarted, so the caller must call start() on it.
        return new Thread(create(a, objEdit, handler, node, nOptions, useMessage, args, refreshPks),
                "EditViewExecuteNodeThread");
    }

    @Nullable
    public ActivityHost2 getActivity() {
        return mActivity.get();
    }

    public AppContext getAppContext() {
        return xoneApp.getAppContext();
    }

    @Nullable
    public IXoneApp getApp() {
        return xoneApp.getCurrentApp();
    }

    /**
     * Returns the text between the first '(' after a case-insensitive "executenode" and the last
     * ')', or sNode unchanged. Example: "ExecuteNode(save(1))" has '(' at 11 and the last ')' at
     * 19, which gives "save(1)". "ExecuteNode()" gives an empty inner text, so the whole input is
     * returned.
     */
    public String extractCommand(String sNode) {
        String sAux = sNode.toLowerCase();
        int nPos = sAux.indexOf("executenode");

        if (nPos >= 0) {
            nPos = sNode.indexOf("(", nPos);
            int nPosEnd = sNode.lastIndexOf(")");

            if (nPos > 10 && nPos < nPosEnd) {
                sAux = sNode.substring(nPos + 1, nPosEnd);
                if (!StringUtils.isNullOrEmpty(sAux)) {
                    return sAux;
                }
            }
        }

        return sNode;
    }

    /**
     * Cuts at the first '(' so "save(1)" becomes "save"; text with no '(' or with '(' at index 0
     * comes back unchanged.
     */
    public String stripArguments(String sCommandText) {
        try {
            if (TextUtils.isEmpty(sCommandText)) return sCommandText;
            int nRapPos = sCommandText.indexOf('(');
            if (nRapPos > 0)
                return sCommandText.substring(0, nRapPos);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sCommandText;
    }

    /**
     * e may be null when run calls this after a normal execution that left an error behind; only
     * the markers in the SqlError text decide the branch.
     */
    public void handleError(Exception e) {
        IXoneApp app = getApp();
        if (app == null) return;
        ActivityHost2 a = getActivity();

        // Check for errors.
        SqlError sqlErr = currentError();
        // No SqlError: the exception itself is the only thing to report.
        if (sqlErr == null) {
            // Mostramos el mensaje de error.
            MessageDispatcher.postErrorMessage(MyHandler, "", e, app);
            return;
        }

        String sError = sqlErr.getDescription();
        if (StringUtils.isNullOrEmpty(sError)) {
            MessageDispatcher.postErrorMessage(MyHandler, "", e, app);
            return;
        } else if (sError.contains("##EXIT##") || sError.contains("##END##")) {
            // Error vacío. Solicitamos que el ObjectEditView cierre la pantalla.
            mError = true;
            if (a != null)
                a.setRequestedOrientation2(a.getCurrentPage());
        } else if (sError.contains("##EXITAPP##")) {
            // The screen is finished only when the replica marker appears together with the
            // app-exit marker.
            if (a != null && sError.contains("##STARTREPLICA##"))
                a.finishScreen();
            // Error vacío. Solicitamos cierre de aplicación.
            mError = true;
            // Keep-alive is set before the host is asked for orientation value 14.
            getAppContext().setKeepAlive(true);
            if (a != null)
                a.setRequestedOrientation2(14);
        } else if (sError.contains("##LOGIN_START##")) {
            mError = true;
            // The whole description, markers included, is passed on with the edited object and the
            // possibly null host.
            LoginIntentUtils.sendObjectLoginResult(ObjEdit, sError, a);
        } else {
            mError = false;
            // Any other description is posted without the exception, and the refresh is still
            // allowed.
            MessageDispatcher.postErrorMessage(MyHandler, "", null, app);
        }

        // Reached only for a non-empty description; the two early returns above leave the SqlError
        // uncleared.
        sqlErr.Clear();
    }

    /**
     * True only when the set is non-empty and its first iterated key does not parse as an int. In
     * that case the host's menu items are enabled for those keys. Example: {"customer"} gives
     * true; {"5"} gives false and enables nothing.
     */
    public boolean checkRefreshSet(Set<String> pRefresh) {
        if (pRefresh == null || pRefresh.isEmpty()) {
            return false;
        }

        try {
            Integer.parseInt(pRefresh.iterator().next());
            return false;
        } catch (NumberFormatException ignored) {
        }

        ActivityHost2 a = getActivity();
        if (a != null) {
            a.setMenuItemsEnabled(true, pRefresh);
        }

        return true;
    }

    /**
     * The full refresh, with a null key set, happens only when none of the targeted refreshes
     * applied and the node's refresh attribute is not false (default true).
     */
    public void applyRefresh(XmlNode node, boolean hasPks, boolean hasProps, boolean hasOwner) {
        ActivityHost2 a = getActivity();

        if (a != null && !hasPks && !hasProps && !hasOwner) {
            // Refresco completo si el nodo lo pide.
            boolean refresh = StringUtils.parseBoolean(node.getAttribute("refresh"), true);

            if (refresh) {
                a.setMenuItemsEnabled(true, null);
            }
        }
    }

    /**
     * Same rule as checkRefreshSet, applied to the node's refresh-owner attribute.
     */
    public boolean checkRefreshOwner(XmlNode node) {
        Set<String> pRefresh = Utils.parseRefreshSet(node.getAttribute("refresh-owner"), false);
        if (pRefresh == null || pRefresh.isEmpty()) {
            return false;
        }

        try {
            Integer.parseInt(pRefresh.iterator().next());
            return false;
        } catch (NumberFormatException ignored) {
        }

        ActivityHost2 a = getActivity();
        if (a != null) {
            a.setMenuItemsEnabled(true, pRefresh);
        }

        return true;
    }

    /**
     * The owner check runs regardless of the others, so an owner refresh can come with a key or
     * property refresh; the property check runs only when no keys applied.
     */
    public void refreshNode() {
        String sNode = extractCommand(mNode);
        if (TextUtils.isEmpty(sNode)) {
            return;
        }

        int nPos = sNode.indexOf("(");
        if (nPos != -1) {
            sNode = sNode.substring(0, nPos);
        }

        final XmlNode node = ObjEdit.GetNode(sNode);
        if (node != null) {
            boolean hasPks = checkRefreshSet(mRefreshKeys);
            boolean hasProps = !hasPks && checkRefreshProp(node);
            boolean hasOwner = checkRefreshOwner(node);
            applyRefresh(node, hasPks, hasProps, hasOwner);
        }
    }

    /**
     * obtainMessage already sets what; the meaning of code 2015 with arg2 4 is left to the handler
     * that receives it.
     */
    public void sendRefreshMessage() {
        Message msg = MyHandler.obtainMessage(2015);
        msg.what = 2015;
        msg.arg2 = 4;
        MyHandler.sendMessage(msg);
    }

    /**
     * Same rule as checkRefreshSet, applied to the node's refresh-prop attribute.
     */
    public boolean checkRefreshProp(XmlNode node) {
        Set<String> pRefresh = Utils.parseRefreshSet(node.getAttribute("refresh-prop"), false);
        if (pRefresh == null || pRefresh.isEmpty()) {
            return false;
        }

        try {
            Integer.parseInt(pRefresh.iterator().next());
            return false;
        } catch (NumberFormatException ignored) {
        }

        ActivityHost2 a = getActivity();
        if (a != null) {
            a.setMenuItemsEnabled(true, pRefresh);
        }

        return true;
    }

    /**
     * The save is skipped when there is no current app.
     */
    public void saveApp() {
        IXoneApp pApp = getApp();
        if (pApp == null) return;
        ObjEdit.Save();
    }

    @Override
    public void run() {
        IXoneApp pApp = getApp();

        if (pApp == null) return;

        final IXoneObject objEdit = ObjEdit;

        if (objEdit == null) return;

        final String sCommandText = extractCommand(mNode);
        if (TextUtils.isEmpty(sCommandText)) return;
        // The node is looked up by name with its arguments cut off; if the node is not found, run
        // ends without reporting anything.
        final XmlNode oNode = objEdit.GetNode(stripArguments(sCommandText));
        ActivityHost2 a;

        if (oNode != null) {
            // The dialog-settings listener is unregistered while the node runs and registered
            // again in the finally block, on every path out of the try, early returns included.
            final DialogSettings oDialogSettings = new DialogSettings(oNode);
            // Defaults to true; an error numbered -666 can turn it off in the catch below.
            boolean refresh = StringUtils.parseBoolean(oNode.getAttribute("refresh"), true);
            a = getActivity();
            if (a != null) {
                a.unregisterListener(oDialogSettings);
            }

            try {
                //noinspection ConstantConditions,ConstantIfStatement,PointlessBooleanExpression
                if (false) {
                    throw new InterruptedException();
                }

                if ((mOptions & 1) > 0) {
                    saveApp();
                }

                // Early returns here and below skip the refresh at the end, though the finally
                // block still runs.
                if ((mOptions & 0x20) > 0) {
                    mError = true;
                    if (a != null) {
                        a.setRequestedOrientation2(a.getCurrentPage());
                    }
                    return;
                } else if ((mOptions & 8) > 0) {
                    return;
                } else if (getApp() == null) {
                    return;
                } else {
                    if (TextUtils.isEmpty(sCommandText)) {
                        return;
                    }

                    //Ejecutamos el nodo.
                    if (mArgs != null)
                        objEdit.ExecuteNode(oNode, mArgs);
                    else
                        objEdit.ExecuteNode(sCommandText);

                    IXoneObject result;

                    // A popped value is cast to IXoneObject; a value of another type throws
                    // ClassCastException, which lands in the generic catch.
                    if ((result = (IXoneObject) objEdit.getOwnerApp().PopValue()) != null) {
                        // The push-exit flag is reset before use, so it applies to this one result
                        // only.
                        if (objEdit.getOwnerApp().getPushExit()) {
                            objEdit.getOwnerApp().setPushExit(false);

                            if (a != null) {
                                a.findControl(result, 1);

                                a.setRequestedOrientation2(a.getCurrentPage());
                            }
                        } else {
                            if (a != null) {
                                a.findControlFor(result);
                            }
                        }

                        // Also skips flag 2's after-save and the 0x40 and 0x10 checks.
                        return;        // We don't refresh this view. The one to be refreshed is in Result.
                    } else if (objEdit.getOwnerApp().getError() != null) {
                        handleError(null);
                    }
                }

                if ((mOptions & 2) > 0) {
                    saveApp();
                }

                if ((mOptions & 0x40) > 0) {
                    mError = true;
                    if (a != null) {
                        a.setRequestedOrientation2(a.getCurrentPage());
                    }
                    return;
                } else if ((mOptions & 0x10) > 0) {
                    return;
                }
            } catch (InterruptedException ie) {
                Utils.logLine("XOneAndroidFramework",
                        "EditViewExecuteNode interrupted before completion. The app was probably killed or closed normally.");
                return;
            } catch (Exception e) {
                final SqlError se = currentError();
                // For error -666 the refresh is dropped unless mNode is exactly "selecteditem".
                if (se != null && se.getNumber() == -666) {
                    if (!mNode.equals("selecteditem")) {
                        refresh = false;
                    }
                }

                handleError(e);
            } finally {
                if (a != null) {
                    a.registerListener(oDialogSettings);
                }
            }

            // Reached after a normal run or after handleError, unless handleError set mError.
            if (!mError && refresh) {
                if (mUseMessage) {
                    sendRefreshMessage();
                } else {
                    refreshNode();
                }
            }
        }
    }
}
