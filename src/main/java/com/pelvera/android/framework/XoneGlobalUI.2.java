package com.pelvera.android.framework;

import androidx.annotation.Keep;
import app.core.MethodSignature;
import app.core.StateConstants;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {

    /**
     * Builds the table of script function signatures, keyed by the lower-cased function name.
     * Every call builds and fills a new map, and nothing here caches it. Each entry is one
     * FunctionSpec made with StateConstants.firstState, plus zero or more addParameter calls.
     * Because the map's value type is MethodSignature, FunctionSpec must be assignable to it or
     * this will not compile.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        // Hashtable rejects null keys and values, so every name and spec stored here must be
        // non-null. A second put under a key that is already present silently replaces the earlier
        // entry.
        Map<String, MethodSignature>  result = new Hashtable<String, MethodSignature> ();
        // A single variable is reused across all the blocks below. Each block must assign a new
        // FunctionSpec before calling addParameter or put. Otherwise it would add parameters to
        // the previous function's spec.
        ScriptFunctions.FunctionSpec item;

        {
            // MsgBox and MsgBoxEx are separate specs whose first three parameters share names and
            // type codes. They differ only in the third argument of addParameter, so editing one
            // does not change the other.
            item = new ScriptFunctions.FunctionSpec ("MsgBox", StateConstants.firstState);
            item.addParameter("MessageText", 1, true);
            item.addParameter("Caption", 1, true);
            item.addParameter("Options", 3, true);
            item.addParameter("Template", 8, true);
            // Keys are lower-cased with Locale.US so they do not depend on the device locale.
            // Under a Turkish default locale, "IsWifiEnabled".toLowerCase() would begin with a
            // dotless ı and never match. Any lookup into this map must lower-case the name the
            // same way.
            result.put (item.getName().toLowerCase(Locale.US), item);

        }

        {
            // MsgBoxEx takes only the first three parameters that MsgBox takes, with no
            // "Template".
            item = new ScriptFunctions.FunctionSpec ("MsgBoxEx", StateConstants.firstState);
            item.addParameter("MessageText", 1, false);
            item.addParameter("Caption", 1, false);
            item.addParameter("Options", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ShowToast", StateConstants.firstState);
            item.addParameter("MessageText", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("Confirm", StateConstants.firstState);
            item.addParameter("Text", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("Prompt", StateConstants.firstState);
            item.addParameter("Text", 1, false);
            item.addParameter("DefaultText", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ShowSnackbar", StateConstants.firstState);
            item.addParameter("Object", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("HideSnackbar", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // SetNotificationLed flags only OffDuration with true in the third argument. LedColor
            // and OnDuration use false.
            item = new ScriptFunctions.FunctionSpec ("SetNotificationLed", StateConstants.firstState);
            item.addParameter("LedColor", 1, false);
            item.addParameter("OnDuration", 1, false);
            item.addParameter("OffDuration", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // The parameter names ("XoneDataObject", "sNodeToExecute") are stored exactly as
            // written here.
            item = new ScriptFunctions.FunctionSpec ("ShowNotification", StateConstants.firstState);
            item.addParameter("ID", 1, false);
            item.addParameter("Title", 1, false);
            item.addParameter("Text", 1, false);
            item.addParameter("XoneDataObject", 1, true);
            item.addParameter("sNodeToExecute", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("AreNotificationsBlocked", StateConstants.firstState);
            item.addParameter("channel", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ShowNotificationChannelSettings", StateConstants.firstState);
            item.addParameter("channel", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ShowNotificationSettings", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("DismissNotification", StateConstants.firstState);
            item.addParameter("ID", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // Both parameters of RecognizeSpeech use type code 8, the same code used by the
            // "Object", "params" and "EditObject" parameters elsewhere.
            item = new ScriptFunctions.FunctionSpec ("RecognizeSpeech", StateConstants.firstState);
            item.addParameter("dataobject", 8, false);
            item.addParameter("targetproperty", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("Speak", StateConstants.firstState);
            item.addParameter("language", 1, false);
            item.addParameter("text", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("IsSpeaking", StateConstants.firstState);
            item.addParameter("language", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StopSpeaking", StateConstants.firstState);
            item.addParameter("language", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // This is one of several entries that use type code 6 for a parameter whose name
            // starts with "b" or reads as a yes/no switch. The others are ContinuePlaying,
            // showSelector and Secure.
            item = new ScriptFunctions.FunctionSpec ("IsNetworkAvailable", StateConstants.firstState);
            item.addParameter("bCheckInternet", 6, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("CreateShortcut", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("DeleteShortcut", StateConstants.firstState);
            item.addParameter("AppName", 1, false);
            item.addParameter("Caption", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("CheckGpsStatus", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("AskUserForGpsPermission", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ShowCollection", StateConstants.firstState);
            item.addParameter("CollName", 1, false);
            item.addParameter("Options", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetInputString", StateConstants.firstState);
            item.addParameter("MessageText", 1, false);
            item.addParameter("Caption", 1, false);
            item.addParameter("Options", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("MsgBoxWithSound", StateConstants.firstState);
            item.addParameter("MessageText", 1, false);
            item.addParameter("Caption", 1, false);
            item.addParameter("Options", 3, false);
            item.addParameter("Sound", 1, false);
            item.addParameter("Vibrate", 1, false);
            item.addParameter("Repeat", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("PlaySound", StateConstants.firstState);
            item.addParameter("Sound", 1, false);
            item.addParameter("Repeat", 3, true);
            item.addParameter("ContinuePlaying", 6, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // The key is always lower-cased, so the leading lower-case "p" in this name makes no
            // difference to lookup. Both "playSoundAndVibrate" and "PlaySoundAndVibrate" produce
            // the key "playsoundandvibrate".
            item = new ScriptFunctions.FunctionSpec ("playSoundAndVibrate", StateConstants.firstState);
            item.addParameter("Sound", 1, false);
            item.addParameter("Vibrate", 1, false);
            item.addParameter("Repeat", 3, false);
            item.addParameter("ContinuePlaying", 6, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // StopPlaySoundAndVibrate and StopPlaySound are distinct keys, and neither takes
            // parameters.
            item = new ScriptFunctions.FunctionSpec ("StopPlaySoundAndVibrate", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StopPlaySound", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // PlaySoundVolumen and SetPlaySoundVolume are registered as two independent specs with
            // the same single "Value" parameter. A change to one has to be repeated on the other
            // to keep them in step.
            item = new ScriptFunctions.FunctionSpec ("PlaySoundVolumen", StateConstants.firstState);
            item.addParameter("Value", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("SetPlaySoundVolume", StateConstants.firstState);
            item.addParameter("Value", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // The same applies to the GetSoundVolumen / GetSoundVolume pair: two keys and two
            // specs, neither taking parameters.
            item = new ScriptFunctions.FunctionSpec ("GetSoundVolumen", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetSoundVolume", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // The same applies to GetMaxSoundVolumen / GetMaxSoundVolume: two keys and two
            // separate specs.
            item = new ScriptFunctions.FunctionSpec ("GetMaxSoundVolumen", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetMaxSoundVolume", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // StartGPS, StartGPSV1 and StartGPSV2, with their Stop counterparts, are six distinct
            // keys. None of them declares parameters.
            item = new ScriptFunctions.FunctionSpec ("StartGPS", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StopGPS", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StartGPSV1", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StopGPSV1", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StartGPSV2", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StopGPSV2", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // All three StartAudioRecord parameters, including "timeout", use type code 1.
            item = new ScriptFunctions.FunctionSpec ("StartAudioRecord", StateConstants.firstState);
            item.addParameter("callbacknode", 1, false);
            item.addParameter("destinationproperty", 1, false);
            item.addParameter("timeout", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StopAudioRecord", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ShowSoftwareKeyboard", StateConstants.firstState);
            item.addParameter("PropertyName", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("HideSoftwareKeyboard", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ShowKeyboardOptions", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("SetLanguage", StateConstants.firstState);
            item.addParameter("language", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetLanguage", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetCountryCode", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("Sleep", StateConstants.firstState);
            item.addParameter("seconds", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StartReplica", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StopReplica", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StartLive", StateConstants.firstState);
            item.addParameter("PackageName", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StartWIFI", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StopWIFI", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("IsWifiEnabled", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("IsWifiConnected", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // Here put runs before the parameters are added. This still works because the map
            // holds a reference to the same FunctionSpec object, and addParameter changes that
            // object in place. Swapping item for a new object after the put would leave these
            // parameters off the stored entry.
            item = new ScriptFunctions.FunctionSpec ("StartScanner", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
            // The parameter names are kept as written ("Tipo", "Codigos", "PropObjetivo"). They
            // are registered under these exact strings.
            item.addParameter ("Tipo", 1, false);
            item.addParameter ("Codigos", 1, true);
            item.addParameter ("PropObjetivo", 1, true);
        }

        {
            // The GetLastKnownLocation family is nine separate keys, one per field, and none takes
            // parameters.
            item = new ScriptFunctions.FunctionSpec ("GetLastKnownLocation", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetLastKnownLocationLatitude", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetLastKnownLocationLongitude", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetLastKnownLocationAltitude", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetLastKnownLocationAccuracy", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetLastKnownLocationBearing", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetLastKnownLocationSpeed", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetLastKnownLocationProvider", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetLastKnownLocationDateTime", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("QuitApp", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // "Mask" uses type code 3, the same code used by the "Options" and "Repeat"
            // parameters.
            item = new ScriptFunctions.FunctionSpec ("SignDataObject", StateConstants.firstState);
            item.addParameter("Data", 1, false);
            item.addParameter("Mask", 3, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // As with StartScanner, the parameter is added after put. It still reaches the stored
            // entry because both refer to the same object.
            item = new ScriptFunctions.FunctionSpec ("StartPrint", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
            // This is the only parameter in the table registered with type code 255.
            item.addParameter("printer", 255, true);
        }

        {
            // "Timeout" is added after put, which works for the same shared-reference reason as
            // StartPrint.
            item = new ScriptFunctions.FunctionSpec ("EndPrint", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
            item.addParameter("Timeout", 2, false);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("PrintLine", StateConstants.firstState);
            item.addParameter("Data", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("PrintCommand", StateConstants.firstState);
            item.addParameter("Data", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("LineFeed", StateConstants.firstState);
            item.addParameter("Lines", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("PrintBarcode", StateConstants.firstState);
            item.addParameter("Type", 1, false);
            item.addParameter("Data", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // PrintImage declares five parameters. Width, height and dither use type code 2, and
            // fileUrl and align use type code 1.
            item = new ScriptFunctions.FunctionSpec ("PrintImage", StateConstants.firstState);
            item.addParameter("fileUrl", 1, false);
            item.addParameter("width", 2, false);
            item.addParameter("height", 2, false);
            item.addParameter("align", 1, false);
            item.addParameter("dither", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("PrintBIDI", StateConstants.firstState);
            item.addParameter("Size", 2, false);
            item.addParameter("LV", 1, false);
            item.addParameter("Data", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("PrintPDF", StateConstants.firstState);
            item.addParameter("Path", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("SetFeedMode", StateConstants.firstState);
            item.addParameter("feedmode", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("UseLastPrinter", StateConstants.firstState);
            item.addParameter("sw", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // ShowGroup takes paired animation settings. Each animation name uses type code 1 and
            // each duration uses type code 2.
            item = new ScriptFunctions.FunctionSpec ("ShowGroup", StateConstants.firstState);
            item.addParameter("GroupId", 1, false);
            item.addParameter("InAnimation", 1, false);
            item.addParameter("InAnimationDuration", 2, false);
            item.addParameter("OutAnimation", 1, false);
            item.addParameter("OutAnimationDuration", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("HideGroup", StateConstants.firstState);
            item.addParameter("GroupId", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ToggleGroup", StateConstants.firstState);
            item.addParameter("GroupId", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("LockGroup", StateConstants.firstState);
            item.addParameter("GroupId", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("UnlockGroup", StateConstants.firstState);
            item.addParameter("GroupId", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("EnsureVisible", StateConstants.firstState);
            item.addParameter("Name", 1, false);
            item.addParameter("Type", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // OpenFile and OpenUrl both name their single parameter "file", but they are separate
            // keys with separate specs.
            item = new ScriptFunctions.FunctionSpec ("OpenFile", StateConstants.firstState);
            item.addParameter("file", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("OpenUrl", StateConstants.firstState);
            item.addParameter("file", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("CanOpen", StateConstants.firstState);
            item.addParameter("url", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("SendMail", StateConstants.firstState);
            item.addParameter("to", 1, false);
            item.addParameter("cc", 1, false);
            item.addParameter("subject", 1, false);
            item.addParameter("text", 1, false);
            item.addParameter("attachment", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("SendSms", StateConstants.firstState);
            item.addParameter("phone", 1, false);
            item.addParameter("text", 1, false);
            item.addParameter("showSelector", 6, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("SendSmsRetryIfNetworkIsDown", StateConstants.firstState);
            item.addParameter("phone", 1, false);
            item.addParameter("text", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("MakePhoneCall", StateConstants.firstState);
            item.addParameter("phone", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("CanMakePhoneCall", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // "Delay" uses type code 5, the same code used for the DrawMapRoute coordinates.
            item = new ScriptFunctions.FunctionSpec ("ExecuteActionAfterDelay", StateConstants.firstState);
            item.addParameter("NodeName", 1, false);
            item.addParameter("Delay", 5, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

		{
			item = new ScriptFunctions.FunctionSpec ("MoveToBackground", StateConstants.firstState);
			result.put (item.getName().toLowerCase(Locale.US), item);
		}

		{
			item = new ScriptFunctions.FunctionSpec ("ReturnToForeground", StateConstants.firstState);
			result.put (item.getName().toLowerCase(Locale.US), item);
		}

        {
            item = new ScriptFunctions.FunctionSpec ("SetMaxWaitDialog", StateConstants.firstState);
            item.addParameter("max", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("UpdateWaitDialog", StateConstants.firstState);
            item.addParameter("message", 1, false);
            item.addParameter("value", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // DateStart and DateEnd are the only parameters in the table registered with type code
            // 4.
            item = new ScriptFunctions.FunctionSpec ("AddCalendarItem", StateConstants.firstState);
            item.addParameter("Title", 1, false);
            item.addParameter("Description", 1, false);
            item.addParameter("Location", 1, false);
            item.addParameter("DateStart", 4, false);
            item.addParameter("DateEnd", 4, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("IsSuperuserAvailable", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // LaunchApp and LaunchApplication are independent specs with the same two parameters.
            // Keep them in step by editing both.
            item = new ScriptFunctions.FunctionSpec ("LaunchApp", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            item.addParameter("extras", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("LaunchApplication", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            item.addParameter("extras", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("SaveDrawing", StateConstants.firstState);
            item.addParameter("propname", 1, false);
            item.addParameter("filename", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ClearDrawing", StateConstants.firstState);
            item.addParameter("propname", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ScanDocument", StateConstants.firstState);
            item.addParameter("params", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("StartCamera", StateConstants.firstState);
            item.addParameter("PropName", 1, false);
            item.addParameter("Type", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // "backgroundimage" uses type code 2, unlike the type-code-1 property names used by
            // the other image-related entries.
            item = new ScriptFunctions.FunctionSpec ("StartSignature", StateConstants.firstState);
            item.addParameter("destinationproperty", 1, false);
            item.addParameter("maxwidth", 2, false);
            item.addParameter("maxheight", 2, false);
            item.addParameter("backgroundimage", 2, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("CaptureImage", StateConstants.firstState);
            item.addParameter("TargetPropertyName", 1, false);
            item.addParameter("CapturePropertyName", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ShareData", StateConstants.firstState);
            item.addParameter("subject", 1, false);
            item.addParameter("body", 1, false);
            item.addParameter("image", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("SetInactivityTimer", StateConstants.firstState);
            item.addParameter("params", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("RemoveInactivityTimer", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetInactivityTime", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // Refresh and RefreshValue both take "propertiesandframes", but each has its own spec.
            // RefreshAll takes "PropName" instead.
            item = new ScriptFunctions.FunctionSpec ("Refresh", StateConstants.firstState);
            item.addParameter("propertiesandframes", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }
        {
            item = new ScriptFunctions.FunctionSpec ("RefreshAll", StateConstants.firstState);
            item.addParameter("PropName", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("RefreshContentSelectedRow", StateConstants.firstState);
            item.addParameter("ContentName", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("RefreshContentRow", StateConstants.firstState);
            item.addParameter("ContentName", 1, false);
            item.addParameter("Row", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("InjectJavascript", StateConstants.firstState);
            item.addParameter("WebViewPropName", 1, false);
            item.addParameter("ScriptText", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("DrawMapRoute", StateConstants.firstState);
            item.addParameter("MapPropName", 1, false);
            item.addParameter("Latitude", 5, false);
            item.addParameter("Longitude", 5, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // IsApplicationInstalled and IsAppInstalled are two keys with separate, identical
            // specs.
            item = new ScriptFunctions.FunctionSpec ("IsApplicationInstalled", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("IsAppInstalled", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // UninstallApplication and UninstallApp are two keys with separate, identical specs.
            item = new ScriptFunctions.FunctionSpec ("UninstallApplication", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("UninstallApp", StateConstants.firstState);
            item.addParameter("appname", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ReturnToMainMenu", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // GetView, GetWindow and OpenEditView each take a single "EditObject" parameter with
            // type code 8.
            item = new ScriptFunctions.FunctionSpec ("GetView", StateConstants.firstState);
            item.addParameter("EditObject", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("GetWindow", StateConstants.firstState);
            item.addParameter("EditObject", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // The lower-case "p" is irrelevant to lookup, because the key becomes "pickfile"
            // either way.
            item = new ScriptFunctions.FunctionSpec ("pickFile", StateConstants.firstState);
            item.addParameter("PropName", 1, false);
            item.addParameter("Extension", 1, false);
            item.addParameter("PictureOnly", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("RefreshValue", StateConstants.firstState);
            item.addParameter("propertiesandframes", 1, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("SetSelection", StateConstants.firstState);
            item.addParameter("position", 2, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("OpenEditView", StateConstants.firstState);
            item.addParameter("EditObject", 8, false);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            // Every ShowWaitDialog parameter passes true as the third addParameter argument.
            // SetWaitDialogText does the same for its only parameter.
            item = new ScriptFunctions.FunctionSpec ("ShowWaitDialog", StateConstants.firstState);
            item.addParameter("Text", 1, true);
            item.addParameter("AnimationStyle", 1, true);
            item.addParameter("Color", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("SetWaitDialogText", StateConstants.firstState);
            item.addParameter("Text", 1, true);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("HideWaitDialog", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("Relayout", StateConstants.firstState);
            result.put (item.getName().toLowerCase(Locale.US), item);
        }

        {
            item = new ScriptFunctions.FunctionSpec ("ShowConsoleReplica", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Start KioskMode
        {
            item = new ScriptFunctions.FunctionSpec ("StartKioskMode", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Stop KioskMode
        {
            item = new ScriptFunctions.FunctionSpec ("StopKioskMode", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Restart App
        {
            item = new ScriptFunctions.FunctionSpec ("RestartApp", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // IsOnCall
        {
            item = new ScriptFunctions.FunctionSpec ("IsOnCall", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // MessageBoxResult
        {
            // "Option" uses type code 2 here, whereas MsgBox-style entries pass their "Options"
            // with type code 3.
            item = new ScriptFunctions.FunctionSpec ("SetMessageBoxResult", StateConstants.firstState);
            item.addParameter("Option", 2, false);

            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Garbage Collect
        {
            item = new ScriptFunctions.FunctionSpec ("GarbageCollect", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Dump Memory
        {
            item = new ScriptFunctions.FunctionSpec ("DumpMemory", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Is In Background
        {
            item = new ScriptFunctions.FunctionSpec ("IsInBackground", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Is In Foreground
        {
            item = new ScriptFunctions.FunctionSpec ("IsInForeground", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // isDeviceLocked
        {
            // The existing comment spells it "isDeviceLocked" while the spec uses
            // "IsDeviceLocked". Both lower-case to the same key, "isdevicelocked".
            item = new ScriptFunctions.FunctionSpec ("IsDeviceLocked", StateConstants.firstState);
            item.addParameter("Secure", 6, true);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // StartForegroundService
        {
            item = new ScriptFunctions.FunctionSpec ("StartForegroundService", StateConstants.firstState);
            item.addParameter("Title", 1, true);
            item.addParameter("Text", 1, true);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // StopForegroundService
        {
            item = new ScriptFunctions.FunctionSpec ("StopForegroundService", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // RequestAppReview
        {
            item = new ScriptFunctions.FunctionSpec ("RequestAppReview", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // StartDrag
        {
            item = new ScriptFunctions.FunctionSpec ("StartDrag", StateConstants.firstState);
            item.addParameter("Source", 1, false);
            item.addParameter("Data", 8, false);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Open Replica Console
        {
            item = new ScriptFunctions.FunctionSpec ("OpenReplicaConsole", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // Exit
        {
            // Any new entry whose lower-cased name equals an existing key replaces that entry
            // without warning. For example, adding a spec named "EXIT" would overwrite this one
            // under "exit".
            item = new ScriptFunctions.FunctionSpec ("Exit", StateConstants.firstState);
            result.put(item.getName().toLowerCase(Locale.US), item);
        }

        // The caller receives a newly built, mutable Hashtable. Changes to it do not carry over to
        // the map built by the next call.
        return result;
    }

}
