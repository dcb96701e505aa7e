package app.messaging;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneApp;

import app.util.BundleUtils;

import java.util.Arrays;
import java.util.List;

public abstract class MessageDispatcher
{
    /**
     * Returns false only when an exception is thrown, for example when the handler is null.
     */
    public static boolean postMessage(Handler handler, int code, Throwable throwable, CharSequence title, CharSequence message, boolean dispatchError)
    {
        try
        {
            String strTitle = title != null ? title.toString() : null;
            String strMessage = message != null ? message.toString() : null;

            // An empty or null message is replaced by a single space, so the handler always
            // receives non-empty text.
            if (TextUtils.isEmpty(strMessage))
                strMessage = " ";

            // The replica marker triggers a separate message 1005, sent before the 701 message.
            // All the ## markers are stripped from the text shown.
            if (strMessage.contains("##STARTREPLICA##"))
            {
                strMessage = strMessage.replace("##STARTREPLICA##", "");

                Message m = handler.obtainMessage();
                m.what = 1005;
                handler.sendMessage(m);
            }

            if (strMessage.contains("##SOUND##"))
                strMessage = strMessage.replace("##SOUND##", "");

            if (strMessage.contains("##WIFION##"))
                strMessage = strMessage.replace("##WIFION##", "");

            if (strMessage.contains("##WIFIOFF##"))
                strMessage = strMessage.replace("##WIFIOFF##", "");

            Message m = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("code", code);
            b.putString("title", strTitle);
            b.putString("message", strMessage);

            if (throwable != null)
                BundleUtils.putSerializable(b, "throwable", throwable);

            b.putBoolean("critical", dispatchError);

            m.setData(b);
            m.what = 701;

            handler.sendMessage(m);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        return true;

    }

    public static boolean postErrorMessage(Handler handler, String defaultErrorMessage, Throwable throwable, IXoneApp app)
    {
        try
        {
            String exceptionMessage = null;

            if (throwable != null)
            {
                throwable.printStackTrace();
                exceptionMessage = throwable.getMessage();
            }

            if (handler == null)
                return false;

            if (app != null && app.getError() != null)
            {
                int errorNumber = app.getError().getNumber();

                // Error -666 is always swallowed. Error -8100 is swallowed only when it has no
                // description; with one, it is posted as non-critical below.
                if (errorNumber == -666 || (errorNumber == -8100 && TextUtils.isEmpty(app.getError().getDescription())))
                    return true;

                if (errorNumber != 0)
                {
                    String errorDescription = app.getError().getDescription();
                    String description;

                    // Fallback description when the app error has none: a fixed text for
                    // NullPointerException, else the exception message, else a space. With no
                    // throwable the description is "".
                    if (TextUtils.isEmpty(errorDescription))
                    {
                        if (throwable != null)
                        {
                            if (throwable instanceof NullPointerException)
                                description = "Null pointer exception. Check logcat output for details.";
                            else if (!TextUtils.isEmpty(exceptionMessage))
                                description = exceptionMessage;
                            else
                                description = " ";
                        }
                        else
                            description = "";
                    }
                    else
                        description = errorDescription;

                    // Read before Clear, which empties the failed SQL too.
                    String failedSql = app.getError().getFailedSql();
                    app.getError().Clear();

                    // Ignored codes are posted as non-critical and without the failed SQL.
                    if (isIgnoredError(errorNumber))
                        return postMessage(handler, errorNumber, null, defaultErrorMessage, description, false);

                    if (!TextUtils.isEmpty(failedSql))
                        description += "\r\n" + failedSql;

                    return postMessage(handler, errorNumber, null, defaultErrorMessage, description, true);
                }
            }

            // Reached when there is no app error or its number is 0. Returns true without posting
            // anything if there is neither a throwable nor a default message.
            if (throwable != null)
                return postMessage(handler, -1, throwable, "Error", exceptionMessage != null ? exceptionMessage : "No extra message", true);
            else if (!TextUtils.isEmpty(defaultErrorMessage))
                return postMessage(handler, -1, null, "", defaultErrorMessage, true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean isIgnoredError(int errorCode)
    {
        return ignoredErrorCodes.contains(errorCode);
    }

    /**
     * A raw list of boxed Integers. contains() matches because the int argument is boxed to
     * Integer.
     */
    public static final List ignoredErrorCodes = Arrays.asList(-11888, -8100, -666, 100);
}
