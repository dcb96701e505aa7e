package xone.runtime.core;
import android.os.Parcelable;
import app.core.MethodSignature;
import app.core.Refreshable;
import app.core.ResourceLoader;
import app.core.ScriptEnvironment;
import app.core.ScriptLocale;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import java.util.Locale;

/**
 * Script-visible application object. findMethodDef holds the signature table that maps a runtime
 * object type and member name to a ScriptDescriptor.
 */
@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptEnvironment, IRuntimeObject, Refreshable, ResourceLoader, ScriptLocale, Parcelable {

    public String userIdColl;

    /**
     * Returns the script signature of a method or property of the given runtime object type,
     * or null when the type or member is unknown. Parameters are added as (name, type code, optional).
     */
    public final MethodSignature findMethodDef(String objectName, String methodName){
        String lwClass = objectName.toLowerCase(Locale.US);
        // Lookup is case-insensitive only because both names are folded here. Every case label
        // below must therefore be all lowercase, since a label containing a capital letter can
        // never match.
        String lwName = methodName.toLowerCase(Locale.US);

        // Left null when the type has no case, or when the type matches but the member does not.
        // That null is the only "unknown" result the caller gets.
        ScriptDescriptor res = null;
        // Names are compared exactly after folding, with no trimming. " xoneapplication" with a
        // leading space, or a type given with a namespace prefix, falls through every case and
        // returns null.
        switch (lwClass) {
        case "xoneapplication":
            switch (lwName) {
            case "failwithmessage":
                // Every member case must end in break. Without one, a match would fall into the
                // next case and res would be replaced by that member's descriptor. For example,
                // FailWithMessage would come back as ConsoleOutput.
                res = new ScriptDescriptor("FailWithMessage", StateConstants.firstState);
                res.addParameter("Code", 3, false);
                res.addParameter("Message", 1, false);
                break;
            case "consoleoutput":
                res = new ScriptDescriptor("ConsoleOutput", StateConstants.secondState);
                break;
            case "writeconsolestring":
                res = new ScriptDescriptor("WriteConsoleString", StateConstants.firstState);
                res.addParameter("Value", 1, false);
                break;
            case "globalmacro":
                res = new ScriptDescriptor("GlobalMacro", StateConstants.firstState);
                res.addParameter("Macro", 255, false);
                break;
            case "userinterface":
                res = new ScriptDescriptor("UserInterface", StateConstants.secondState);
                break;
            case "createcollection":
                res = new ScriptDescriptor("CreateCollection", StateConstants.firstState);
                res.addParameter("Name", 1, false);
                res.addParameter("Node", 8, false);
                break;
            case "getcollection":
                res = new ScriptDescriptor("GetCollection", StateConstants.firstState);
                res.addParameter("Name", 1, false);
                break;
            case "datemask":
                res = new ScriptDescriptor("DateMask", StateConstants.secondState);
                break;
            case "filespath":
                res = new ScriptDescriptor("FilesPath", StateConstants.secondState);
                break;
            case "apppath":
                res = new ScriptDescriptor("AppPath", StateConstants.secondState);
                break;
            case "isreplicating":
                res = new ScriptDescriptor("IsReplicating", StateConstants.secondState);
                break;
            case "connstring":
                res = new ScriptDescriptor("ConnString", StateConstants.secondState);
                break;
            case "allowedusers":
                res = new ScriptDescriptor("AllowedUsers", StateConstants.secondState);
                break;
            case "allowedenterprises":
                res = new ScriptDescriptor("AllowedEnterprises", StateConstants.secondState);
                break;
            case "currententerprise":
                res = new ScriptDescriptor("CurrentEnterprise", StateConstants.secondState);
                break;
            case "replicationid":
                res = new ScriptDescriptor("ReplicationID", StateConstants.secondState);
                break;
            case "error":
                res = new ScriptDescriptor("Error", StateConstants.secondState);
                break;
            case "selectivereplication":
                res = new ScriptDescriptor("SelectiveReplication", StateConstants.secondState);
                break;
            case "popvalue":
                res = new ScriptDescriptor("PopValue", StateConstants.secondState);
                break;
            case "pushvalue":
                // PushValue and PushValueAndExit declare the same single Value parameter. Keep
                // them in step when either changes.
                res = new ScriptDescriptor("PushValue", StateConstants.firstState);
                res.addParameter("Value", 255, false);
                break;
            case "pushvalueandexit":
                res = new ScriptDescriptor("PushValueAndExit", StateConstants.firstState);
                res.addParameter("Value", 255, false);
                break;
            case "encryptstring":
                // EncryptString and DecryptString take the same Source and Flags list, so a change
                // to one is usually needed in the other.
                res = new ScriptDescriptor("EncryptString", StateConstants.firstState);
                res.addParameter("Source", 1, false);
                res.addParameter("Flags", 3, false);
                break;
            case "decryptstring":
                res = new ScriptDescriptor("DecryptString", StateConstants.firstState);
                res.addParameter("Source", 1, false);
                res.addParameter("Flags", 3, false);
                break;
            case "objectprefix":
                res = new ScriptDescriptor("ObjectPrefix", StateConstants.secondState);
                break;
            case "getcollectioncount":
                res = new ScriptDescriptor("GetCollectionCount", StateConstants.secondState);
                break;
            case "executesql":
                res = new ScriptDescriptor("ExecuteSQL", StateConstants.firstState);
                res.addParameter("CommandString", 1, false);
                break;
            case "loadincludefile":
                res = new ScriptDescriptor("LoadIncludeFile", StateConstants.firstState);
                res.addParameter("Filename", 1, false);
                res.addParameter("ScriptLanguage", 1, false);
                // Encoding is optional and comes last. Across this table every optional parameter
                // is listed after all required ones, and new entries follow the same order.
                res.addParameter("Encoding", 1, true);
                break;
            case "sdcardpath":
                res = new ScriptDescriptor("SDCardPath", StateConstants.secondState);
                break;
            case "isdebugmode":
                res = new ScriptDescriptor("LoadIncludeFile", StateConstants.firstState);
                break;
            case "setdebugmode":
                res = new ScriptDescriptor("LoadIncludeFile", StateConstants.firstState);
                res.addParameter("DebugMode", 6, false);
                break;
            case "varianttostring":
                // This entry is repeated with identical parameters under xonedatacollection. The
                // two are independent, so editing one does not update the other.
                res = new ScriptDescriptor("VariantToString", StateConstants.firstState);
                res.addParameter("Value", 255, false);
                res.addParameter("Flags", 3, true);
                break;
            case "saferound":
                res = new ScriptDescriptor("SafeRound", StateConstants.secondState);
                res.addParameter("Value", 5, false);
                res.addParameter("Digits", 2, false);
                break;
            case "loadmessagefile":
                res = new ScriptDescriptor("LoadMessageFile", StateConstants.firstState);
                res.addParameter("Language", 1, false);
                res.addParameter("Filename", 1, false);
                break;
            case "getmessage":
                res = new ScriptDescriptor("GetMessage", StateConstants.firstState);
                res.addParameter("Key", 1, false);
                res.addParameter("Default", 1, true);
                break;
            }
            // Ends the type case. Without this break, an "xoneapplication" lookup would continue
            // into the "xoneuserinterface" switch and could be overwritten by any member there
            // that has the same folded name.
            break;
        case "xoneuserinterface":
            switch (lwName) {
            case "msgbox":
                // MsgBox, MsgBoxEx and GetInputString share the MessageText, Caption, Options
                // list. MsgBoxWithSound is that list followed by the Sound, Vibrate, Repeat list
                // used by PlaySoundAndVibrate.
                res = new ScriptDescriptor("MsgBox", StateConstants.firstState);
                res.addParameter("MessageText", 1, false);
                res.addParameter("Caption", 1, false);
                res.addParameter("Options", 3, false);
                break;
            case "msgboxex":
                res = new ScriptDescriptor("MsgBoxEx", StateConstants.firstState);
                res.addParameter("MessageText", 1, false);
                res.addParameter("Caption", 1, false);
                res.addParameter("Options", 3, false);
                break;
            case "msgboxwithsound":
                res = new ScriptDescriptor("MsgBoxWithSound", StateConstants.firstState);
                res.addParameter("MessageText", 1, false);
                res.addParameter("Caption", 1, false);
                res.addParameter("Options", 3, false);
                res.addParameter("Sound", 1, false);
                res.addParameter("Vibrate", 1, false);
                res.addParameter("Repeat", 3, false);
                break;
            case "getinputstring":
                res = new ScriptDescriptor("GetInputString", StateConstants.firstState);
                res.addParameter("MessageText", 1, false);
                res.addParameter("Caption", 1, false);
                res.addParameter("Options", 3, false);
                break;
            case "openurl":
                // The descriptor name keeps the casing passed in, here lowercase, while matching
                // always uses the folded key. Changing this string's case changes what callers
                // see, not whether the lookup succeeds.
                res = new ScriptDescriptor("openurl", StateConstants.firstState);
                res.addParameter("path", 1, false);
                break;
            case "openfile":
                res = new ScriptDescriptor("openfile", StateConstants.firstState);
                res.addParameter("path", 1, false);
                break;
            case "ensurevisible":
                res = new ScriptDescriptor("ensurevisible", StateConstants.firstState);
                res.addParameter("target", 1, false);
                res.addParameter("targettype", 1, false);
                break;
            case "startscanner":
                res = new ScriptDescriptor("startscanner", StateConstants.firstState);
                res.addParameter("scanertype", 1, false);
                res.addParameter("barcodetype", 1, true);
                break;
            case "signdataobject":
                res = new ScriptDescriptor("SignDataObject", StateConstants.firstState);
                break;
            case "playsoundandvibrate":
                res = new ScriptDescriptor("PlaySoundAndVibrate", StateConstants.firstState);
                res.addParameter("Sound", 1, false);
                res.addParameter("Vibrate", 1, false);
                res.addParameter("Repeat", 3, false);
                break;
            case "stopplaysoundandvibrate":
                res = new ScriptDescriptor("StopPlaySoundAndVibrate", StateConstants.firstState);
                break;
            case "showcollection":
                res = new ScriptDescriptor("ShowCollection", StateConstants.firstState);
                res.addParameter("CollName", 1, false);
                res.addParameter("Options", 3, false);
                break;
            case "openmenu":
                res = new ScriptDescriptor("OpenMenu", StateConstants.firstState);
                res.addParameter("CollName", 1, false);
                res.addParameter("Mask", 3, false);
                res.addParameter("Mode", 3, false);
                break;
            case "startgps":
                res = new ScriptDescriptor("StartGPS", StateConstants.firstState);
                break;
            case "stopgps":
                res = new ScriptDescriptor("StopGPS", StateConstants.firstState);
                break;
            }
            break;
        // Member names are scoped by type. "clear" exists both here and under xonedatacollection,
        // and each type's entry is built separately.
        case "xoneerror":
            switch (lwName) {
            case "failedsql":
                res = new ScriptDescriptor("FailedSQL", StateConstants.secondState);
                break;
            case "description":
                res = new ScriptDescriptor("Description", StateConstants.secondState);
                break;
            case "clear":
                res = new ScriptDescriptor("Clear", StateConstants.firstState);
                break;
            case "number":
                res = new ScriptDescriptor("Number", StateConstants.secondState);
                break;
            }
            break;
        case "xonedatacollection":
            switch (lwName) {
            case "accessstring":
                res = new ScriptDescriptor("AccessString", StateConstants.secondState);
                break;
            case "additem":
                res = new ScriptDescriptor("AddItem", StateConstants.firstState);
                res.addParameter("Item", 8, false);
                res.addParameter("Index", 2, true);
                break;
            case "count":
                res = new ScriptDescriptor("Count", StateConstants.secondState);
                break;
            case "filter":
                res = new ScriptDescriptor("Filter", StateConstants.secondState);
                break;
            case "linkfilter":
                res = new ScriptDescriptor("LinkFilter", StateConstants.secondState);
                break;
            case "idoutcurrency":
                res = new ScriptDescriptor("IDOutCurrency", StateConstants.secondState);
                break;
            case "getproperties":
                res = new ScriptDescriptor("GetProperties", StateConstants.firstState);
                break;
            case "idfieldname":
                res = new ScriptDescriptor("IdFieldName", StateConstants.secondState);
                break;
            case "updateidfieldname":
                res = new ScriptDescriptor("UpdateIdFieldName", StateConstants.secondState);
                break;
            case "clear":
                res = new ScriptDescriptor("Clear", StateConstants.firstState);
                break;
            case "macrocount":
                res = new ScriptDescriptor("MacroCount", StateConstants.secondState);
                break;
            case "macro":
                res = new ScriptDescriptor("Macro", StateConstants.secondState);
                res.addParameter("Name", 255, false);
                break;
            case "lock":
                res = new ScriptDescriptor("Lock", StateConstants.firstState);
                break;
            case "islocked":
                res = new ScriptDescriptor("IsLocked", StateConstants.secondState);
                break;
            case "unlock":
                res = new ScriptDescriptor("Unlock", StateConstants.firstState);
                break;
            case "propertycount":
                res = new ScriptDescriptor("PropertyCount", StateConstants.secondState);
                break;
            case "propertyname":
                res = new ScriptDescriptor("PropertyName", StateConstants.firstState);
                res.addParameter("Index", 2, false);
                break;
            case "propertytitle":
                res = new ScriptDescriptor("PropertyTitle", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "propertygroup":
                res = new ScriptDescriptor("PropertyGroup", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "propvisibility":
                res = new ScriptDescriptor("PropVisibility", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "proptype":
                res = new ScriptDescriptor("PropType", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "groupcount":
                res = new ScriptDescriptor("GroupCount", StateConstants.secondState);
                break;
            case "group":
                res = new ScriptDescriptor("Group", StateConstants.firstState);
                res.addParameter("Index", 2, false);
                break;
            case "removeitem":
                res = new ScriptDescriptor("RemoveItem", StateConstants.firstState);
                res.addParameter("Index", 255, false);
                break;
            case "movenext":
                res = new ScriptDescriptor("MoveNext", StateConstants.firstState);
                break;
            case "moveprevious":
                res = new ScriptDescriptor("MovePrevious", StateConstants.firstState);
                break;
            case "movelast":
                res = new ScriptDescriptor("MoveLast", StateConstants.firstState);
                break;
            case "movefirst":
                res = new ScriptDescriptor("MoveFirst", StateConstants.firstState);
                break;
            case "name":
                res = new ScriptDescriptor("Name", StateConstants.secondState);
                break;
            // Same member name, different shape: on a collection ObjectIndex takes an Item
            // argument, while on a data object it takes none.
            case "objectindex":
                res = new ScriptDescriptor("ObjectIndex", StateConstants.firstState);
                res.addParameter("Item", 8, false);
                break;
            case "sort":
                res = new ScriptDescriptor("Sort", StateConstants.secondState);
                break;
            case "currentitem":
                res = new ScriptDescriptor("CurrentItem", StateConstants.secondState);
                break;
            // The collection's Item accepts an optional Val after Key. The data-object Item below
            // takes Key alone, so the answer for "item" depends on which type was asked for.
            case "item":
                res = new ScriptDescriptor("Item", StateConstants.secondState);
                res.addParameter("Key", 1, false);
                res.addParameter("Val", 1, true);
                break;
            case "isbrowsing":
                res = new ScriptDescriptor("IsBrowsing", StateConstants.secondState);
                break;
            case "startbrowse":
                res = new ScriptDescriptor("StartBrowse", StateConstants.firstState);
                // Count is optional and is the only parameter, so StartBrowse can be declared with
                // zero or one argument.
                res.addParameter("Count", 6, true);
                break;
            case "browselength":
                res = new ScriptDescriptor("BrowseLength", StateConstants.secondState);
                break;
            case "endbrowse":
                res = new ScriptDescriptor("EndBrowse", StateConstants.firstState);
                break;
            case "loadall":
                res = new ScriptDescriptor("LoadAll", StateConstants.firstState);
                break;
            case "saveall":
                res = new ScriptDescriptor("SaveAll", StateConstants.firstState);
                break;
            case "deleteall":
                res = new ScriptDescriptor("DeleteAll", StateConstants.firstState);
                break;
            case "findobject":
                res = new ScriptDescriptor("FindObject", StateConstants.firstState);
                res.addParameter("SearchCriteria", 1, false);
                break;
            case "swapitems":
                res = new ScriptDescriptor("SwapItems", StateConstants.firstState);
                res.addParameter("nPreviousIndex", 2, false);
                res.addParameter("nNextIndex", 2, false);
                break;
            case "reload":
                res = new ScriptDescriptor("Reload", StateConstants.firstState);
                res.addParameter("Node", 8, false);
                break;
            case "createobject":
                res = new ScriptDescriptor("CreateObject", StateConstants.firstState);
                res.addParameter("NewObj", 6, true);
                break;
            case "createclone":
                res = new ScriptDescriptor("CreateClone", StateConstants.firstState);
                break;
            case "ownerobject":
                res = new ScriptDescriptor("OwnerObject", StateConstants.secondState);
                break;
            case "multiplekey":
                res = new ScriptDescriptor("MultipleKey", StateConstants.secondState);
                break;
            case "ownerapp":
                res = new ScriptDescriptor("OwnerApp", StateConstants.secondState);
                break;
            case "developedaccessstring":
                res = new ScriptDescriptor("DevelopedAccessString", StateConstants.secondState);
                break;
            case "generaterowid":
                res = new ScriptDescriptor("GenerateRowId", StateConstants.firstState);
                break;
            case "collpropertyvalue":
                res = new ScriptDescriptor("CollPropertyValue", StateConstants.firstState);
                res.addParameter("AttrName", 1, false);
                break;
            case "stringkey":
                res = new ScriptDescriptor("StringKey", StateConstants.secondState);
                break;
            case "deleteitem":
                res = new ScriptDescriptor("DeleteItem", StateConstants.firstState);
                res.addParameter("ObjectKey", 1, false);
                break;
            case "developedfilter":
                res = new ScriptDescriptor("DevelopedFilter", StateConstants.secondState);
                break;
            case "developedlinkfilter":
                res = new ScriptDescriptor("DevelopedLinkFilter", StateConstants.secondState);
                break;
            case "executesqlstring":
                res = new ScriptDescriptor("ExecuteSqlString", StateConstants.firstState);
                res.addParameter("Sentence", 1, false);
                break;
            case "full":
                res = new ScriptDescriptor("Full", StateConstants.secondState);
                break;
            case "browsedeleteall":
                res = new ScriptDescriptor("BrowseDeleteAll", StateConstants.firstState);
                break;
            case "browsedeletewithnorules":
                res = new ScriptDescriptor("BrowseDeleteWithNoRules", StateConstants.firstState);
                break;
            case "varianttostring":
                res = new ScriptDescriptor("VariantToString", StateConstants.firstState);
                res.addParameter("Value", 255, false);
                res.addParameter("Flags", 3, true);
                break;
            case "variables":
                res = new ScriptDescriptor("Variables", StateConstants.secondState);
                res.addParameter("Item", 255, false);
                break;
            }
            // Leaving this break out would let every collection lookup fall into the data-object
            // switch. A collection "item" would then be rebuilt as the data-object version with
            // only the Key parameter, and "loadall" or "idfieldname" would likewise be replaced by
            // the data-object entries.
            break;
        case "xonedataobject":
            switch (lwName) {
            case "item":
                res = new ScriptDescriptor("Item", StateConstants.secondState);
                res.addParameter("Key", 1, false);
                break;
            case "objectitem":
                res = new ScriptDescriptor("ObjectItem", StateConstants.firstState);

                res.addParameter("FieldName", 1, false);
                res.addParameter("SearchCollName", 1, true);
                break;
            case "olditem":
                res = new ScriptDescriptor("OldItem", StateConstants.secondState);
                res.addParameter("Key", 1, false);
                break;
            case "dirty":
                res = new ScriptDescriptor("Dirty", StateConstants.secondState);
                break;
            case "objectindex":
                res = new ScriptDescriptor("ObjectIndex", StateConstants.firstState);
                break;
            case "fieldpropertyvalue":
                res = new ScriptDescriptor("FieldPropertyValue", StateConstants.secondState);
                res.addParameter("FieldName", 1, false);
                res.addParameter("AttrName", 1, false);
                break;
            case "variables":
                res = new ScriptDescriptor("Variables", StateConstants.secondState);
                res.addParameter("Key", 255, false);
                break;
            case "save":
                res = new ScriptDescriptor("Save", StateConstants.firstState);
                break;
            case "clone":
                res = new ScriptDescriptor("Clone", StateConstants.firstState);
                // CopyId is optional, so Clone has both a zero-argument and a one-argument form.
                res.addParameter("CopyId", 6, true);
                break;
            case "contents":
                res = new ScriptDescriptor("Contents", StateConstants.secondState);
                // Name is optional, so Contents can be read with or without a selector.
                res.addParameter("Name", 255, true);
                break;
            case "contentscount":
                res = new ScriptDescriptor("ContentsCount", StateConstants.secondState);
                break;
            case "clearallvariables":
                res = new ScriptDescriptor("ClearAllVariables", StateConstants.firstState);
                break;
            case "deleteobject":
                res = new ScriptDescriptor("DeleteObject", StateConstants.firstState);
                break;
            case "create":
                res = new ScriptDescriptor("Create", StateConstants.firstState);
                res.addParameter("Params", 7, false);
                break;
            case "refresh":
                res = new ScriptDescriptor("Refresh", StateConstants.firstState);
                res.addParameter("Sentence", 1, true);
                break;
            case "ownercollection":
                res = new ScriptDescriptor("OwnerCollection", StateConstants.secondState);
                break;
            case "ownerapp":
                res = new ScriptDescriptor("OwnerApp", StateConstants.secondState);
                break;
            case "executenode":
                res = new ScriptDescriptor("ExecuteNode", StateConstants.firstState);
                res.addParameter("NodeName", 1, false);
                break;
            case "propertytitle":
                res = new ScriptDescriptor("PropertyTitle", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "setownercoll":
                res = new ScriptDescriptor("SetOwnerColl", StateConstants.firstState);
                res.addParameter("NewColl", 1, false);
                break;
            case "propertygroup":
                res = new ScriptDescriptor("PropertyGroup", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "idfieldname":
                res = new ScriptDescriptor("IdFieldName", StateConstants.secondState);
                break;
            case "bind":
                res = new ScriptDescriptor("bind",StateConstants.firstState);
                res.addParameter("propName", 1, false);
                res.addParameter("eventName", 1, false);
                res.addParameter("functionName", 255, false);
                break;
            case "invokemethod":
                res = new ScriptDescriptor("InvokeMethod", StateConstants.firstState);
                res.addParameter("MethodName", 1, false);
                break;
            case "loadall":
                res = new ScriptDescriptor("LoadAll", StateConstants.firstState);
                break;
            }
            break;
        }
        // A new ScriptDescriptor is built on every call, so a caller that adds to the returned
        // descriptor does not affect later lookups. An unknown type or member returns null rather
        // than throwing.
        return res;
    }
}
