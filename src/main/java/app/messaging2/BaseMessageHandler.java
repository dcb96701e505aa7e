/*
 * Handles messages for a base activity. dispatchMessage receives the activity along with each
 * message and forwards both to handleBaseMessage. That method switches on message.what and turns
 * the Bundle's values into dialog, progress, refresh and group-visibility calls on the activity.
 * Codes without a case are ignored, and exceptions not caught inside a branch are passed to the
 * activity's logError instead of escaping the handler.
 */
package app.messaging2;

import android.os.Bundle;
import android.os.Message;

import app.error.WeakHandler;
import app.util.StringUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

public final class BaseMessageHandler extends WeakHandler<XoneBaseActivity>
{
    public BaseMessageHandler(final XoneBaseActivity activity)
    {
        super(activity);
    }

    @Override
    public void dispatchMessage(final XoneBaseActivity baseActivity, final Message message)
    {
        handleBaseMessage(baseActivity, message);
    }

    public void handleBaseMessage(final XoneBaseActivity baseActivity, final Message message)
    {
        Bundle params = null;

        try
        {
            // getData creates an empty Bundle when none was attached, so missing keys read as null
            // strings and zero ints rather than failing.
            params = message.getData();
            switch(message.what)
            {
                case 700:
                {
                    // Stores the code, title and message on the activity before showing dialog
                    // 2017.
                    baseActivity.setLastVisibleIndex(params.getInt("code"));
                    baseActivity.setCaption(params.getString("title"));
                    baseActivity.setSubCaption(params.getString("message"));
                    baseActivity.showDialog(2017);
                    break;
                }

                case 701:
                {
                    baseActivity.setLastVisibleIndex(params.getInt("code"));
                    baseActivity.setCaption(params.getString("title"));
                    baseActivity.setSubCaption(params.getString("message"));
                    // The dialog arguments are read back through the activity's getters, after the
                    // three setters above have run.
                    baseActivity.showMessageDialog(
                            baseActivity.getDialogCode(),
                            baseActivity.getTitleText(),
                            baseActivity.getSubtitleText());
                    break;
                }

                case 705:
                {
                    // Key presence picks one of three dialogs: objectId is checked first, then
                    // templatename, and otherwise the generic dialog is built from the remaining
                    // keys.
                    if (params.containsKey("objectId"))
                    {
                        final IXoneObject _dataobject = xoneApp.getInstance()
                                .getObjectById(params.getInt("objectId"));
                        // An id with no matching object shows nothing.
                        if (_dataobject != null){
                            baseActivity.showCustomDialogForObject(_dataobject);
                        }
                    }
                    else if (params.containsKey("templatename"))
                    {
                        baseActivity.showCustomDialogForCollection(params.getString("templatename"));
                    }
                    else
                    {
                        baseActivity.setDialogOptions(params.getInt("options"));
                        baseActivity.setCaption(StringUtils.AnyToString(params, "title"));
                        baseActivity.setSubCaption(StringUtils.AnyToString(params, "message"));
                        // The "sound" and "vibrate" strings are passed to setDialogTitle and
                        // setDialogHeader as they stand, and repeat defaults to 0 when absent.
                        baseActivity.setDialogTitle(params.getString("sound"));
                        baseActivity.setDialogHeader(params.getString("vibrate"));
                        baseActivity.setDialogFlags(params.getInt("repeat", 0));

                        baseActivity.showDialog(2027);
                    }

                    break;
                }

                // Both codes trigger the same refresh, passing the refreshFields array as a set.
                case 2008:
                case 2015:
                {
                    baseActivity.refresh(
                            true,
                            Utils.toHashSet(params.getStringArray("refreshFields"))
                    );

                    break;
                }

                case 2019:
                {
                    // A heartbeat code: it only notifies the activity and does not read the
                    // Bundle.
                    baseActivity.onHeartLiveReceived();
                    break;
                }

                case 2022:
                {
                    // The whole Message is handed on, so the activity reads its fields itself.
                    baseActivity.handleServerMessage(message);
                    break;
                }

                case 1015:
                {
                    // This case and the next catch their own exceptions and only print the stack
                    // trace, so errors here never reach logError.
                    try
                    {
                        baseActivity.setProgressShowing(true);
                        baseActivity.setProgressMax(params.getInt("max"));
                    }
                    catch (Exception mythrowable)
                    {
                        mythrowable.printStackTrace();
                    }
                    break;
                }

                case 1014:
                {
                    try
                    {
                        baseActivity.setProgressShowing(true);
                        baseActivity.updateProgress(
                                params.getString("title"),
                                params.getString("message"),
                                params.getInt("value")
                        );
                    }
                    catch (Exception mythrowable)
                    {
                        mythrowable.printStackTrace();
                    }
                    break;
                }

                case 1007:
                {
                    // Both transition durations are passed as -1.
                    baseActivity.setGroupLocked(
                            false,
                            params.getString("intransition"),
                            -1,
                            params.getString("outtransition"),
                            -1
                    );

                    break;
                }

                case 1008:
                {
                    final String group = params.getString("group"),
                            intransition = params.getString("intransition"),
                            outtransition = params.getString("outtransition");

                    // Missing duration keys read as 0 from the Bundle.
                    baseActivity.applyGroupVisibility(
                            group,
                            intransition,
                            params.getInt("intransition_duration"),
                            outtransition,
                            params.getInt("outtransition_duration")
                    );

                    break;
                }

                case 1009:
                {
                    // The "name" and "type" values become the code and value, passed along with
                    // the activity's current data object.
                    final String code = params.getString("name"),
                            value = params.getString("type");

                    baseActivity.updateFrameGroup(baseActivity.getDataObject(), code, value);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            baseActivity.logError(ex);
        }
    }
}
