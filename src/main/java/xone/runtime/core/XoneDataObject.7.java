package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import app.script.ScriptLanguage;
import app.script.ScriptSpec;
import app.core.ContentSource;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.data.CodedError;
import app.data.FlaggedValue;
import app.data.ParcelMap;
import data.ValidationResult;
import exception.CodedException;
import app.util.Base64Codec;
import app.util.CalendarUtils;
import util.StringUtils;
import app.util.ValueConverter;
import viewmodel.ViewModelState;
import viewmodel.XoneViewModel;
import app.xml.XmlUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data object instance from a Xone collection.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
    /**
     * Keyed by contents alias; addContents replaces any collection already stored under the same
     * alias.
     */
    public final Hashtable collections = new Hashtable();

    public final int appId;

    public final ParcelMap attributes2;

    public Map customProperties;

    public XoneDataCollection collection;

    public boolean modified;

    public final Vector changedFields;

    public final Vector deletedItems;

    /**
     * Keys whose xlat properties processValue has already developed, so each key is developed at
     * most once.
     */
    public final Vector childNames;

    /**
     * Keyed as "field:property" by recordFieldValue.
     */
    public final Map changedValues;

    public final ConcurrentHashMap values;

    public ContentSource contentSource;

    public boolean creating;

    public boolean deleted;

    public boolean readOnly;

    public boolean active;

    /**
     * Created on the first bind call; maps a joined event and control key to its list of script
     * bindings.
     */
    public Map attributes;

    public final ParcelMap variables;

    public XoneViewModel eventHub;

    /**
     * Writes item rows into a target collection. With acc set to "##SELF##" the target is the app
     * collection named by coll; otherwise it is the acc contents of the mapped object. If no
     * target is found, nothing is written and the result is still true.
     */
    public boolean updateItems(XmlNode node) {
        String idField = XmlUtils.getAttribute(node, "idfield");
        String collectionName = XmlUtils.getAttribute(node, "coll");
        XoneDataCollection targetCollection = null;
        if (!XmlUtils.getAttribute(node, "acc").equals("##SELF##")) {
            XoneDataObject mappedObject = this.findMappedObject(idField, collectionName);
            if (mappedObject == null) {
                return true;
            }

            targetCollection = mappedObject.Contents(XmlUtils.getAttribute(node, "acc"));
            if (targetCollection == null) {
                return true;
            }
        } else {
            targetCollection = this.getOwnerApp().GetCollection(collectionName);
            if (targetCollection == null) {
                return true;
            }
        }

        XmlNodeList items = node.getChildNodesByName("item");

        for(int itemIndex = 0; itemIndex < items.count(); ++itemIndex) {
            XmlNode itemNode = items.get(itemIndex);
            XmlNodeList keys = itemNode.getChildNodesByName("key");
            // Keys whose field has no type in the target collection are left out of the filter. If
            // none qualify, findObject4 receives an empty filter.
            String filter = "";

            for(int keyIndex = 0; keyIndex < keys.count(); ++keyIndex) {
                XmlNode keyNode = keys.get(keyIndex);
                String keyName = XmlUtils.getAttribute(keyNode, "name");
                String keyValue = XmlUtils.getAttribute(keyNode, "value");
                if (keyValue.equals("##EVAL##")) {
                    keyValue = this.evaluateFormula(keyNode);
                }

                String keyPlace = XmlUtils.getAttribute(keyNode, "place");
                String keyPropertyValue = targetCollection.FieldPropertyValue(keyName, "type");
                if (!StringUtils.isEmpty(keyPropertyValue)) {
                    XoneDataObject placeObject = this.resolveContextObject(keyPlace, this, null, null);
                    keyValue = placeObject.PrepareSqlString(keyValue);
                    if (!StringUtils.isEmpty(filter)) {
                        filter = filter + " AND ";
                    }

                    filter = filter + keyName + " = " + keyValue;
                }
            }

            // A missing row is created and added before its fields are set, so every item ends
            // with a saved row.
            XoneDataObject itemObject = targetCollection.findObject4(filter);
            if (itemObject == null) {
                itemObject = targetCollection.CreateObject();
                targetCollection.AddItem(itemObject);
            }

            if (itemObject != null) {
                XmlNodeList fields = itemNode.getChildNodesByName("field");
                for(int fieldIndex = 0; fieldIndex < fields.count(); ++fieldIndex) {
                    XmlNode fieldNode = fields.get(fieldIndex);
                    String fieldName = XmlUtils.getAttribute(fieldNode, "name");
                    String fieldValue = XmlUtils.getAttribute(fieldNode, "value");
                    if (fieldValue.equals("##EVAL##")) {
                        fieldValue = this.evaluateFormula(fieldNode);
                    }

                    String fieldPlace = XmlUtils.getAttribute(fieldNode, "place");
                    String fieldType = itemObject.FieldPropertyValue(fieldName, "type");
                    // A field with no declared type is set to null, whatever value the node gives.
                    Object fallbackValue = null;
                    if (!StringUtils.isEmpty(fieldType)) {
                        XoneDataObject dataObject =
                            this.resolveContextObject(fieldPlace, this, null, null);
                        String sqlValue = dataObject.PrepareSqlString(fieldValue);
                        // With strip set, single quotes added by PrepareSqlString are removed
                        // before the value is converted.
                        if (StringUtils.toBoolean(
                            XmlUtils.getAttribute(fieldNode, "strip"), false)) {
                            sqlValue = StringUtils.stripChars(sqlValue, "'");
                        }

                        fallbackValue = dataObject.callMethod(sqlValue, fieldType);
                    }

                    itemObject.SetPropertyValue(fieldName, fallbackValue);
                }

                String balanceFormula = XmlUtils.getAttribute(itemNode, "saldo");
                if (!StringUtils.isEmpty(balanceFormula)) {
                    itemObject.getMethodProperty(balanceFormula);
                }

                itemObject.Save();
            }
        }

        return true;
    }

    /**
     * Replaces the dot in a code with zeros up to the code length configured in the company (8 by default).
     */
    public final String padCode(String code) {
        String result = code.trim();
        XoneDataObject company = this.getOwnerApp().getCompany();
        int length = 8;
        if (company != null) {
            // Scans MAP_N5 down to MAP_N1, and the first positive value wins. The highest
            // configured level therefore overrides lower ones, and 8 is used when none is set.
            for(int idx = 5; idx > 0; --idx) {
                Object lengthValue = company.GetPropertyValue("MAP_N" + idx);
                int candidate = lengthValue == null ? 0 : ValueConverter.toInt(lengthValue);
                if (candidate > 0) {
                    length = candidate;
                    break;
                }
            }
        }

        int y = result.length();
        // Only the first '.' counts. For example, with length 8, "12.5" becomes "12000005". A code
        // without a dot comes back trimmed but otherwise unchanged. If the parts already reach the
        // length, the dot is just dropped.
        int x = result.indexOf(46);
        if (x != -1) {
            String prefix = result.substring(0, x);
            String suffix = result.substring(x + 1, y);
            int missing = length - (prefix.length() + suffix.length());

            for(int i = 0; i < missing; ++i) {
                prefix = prefix + "0";
            }

            result = prefix + suffix;
        }

        return result;
    }

    public final ValidationResult applyValidationFailure(String field, Object value, XmlNode validation, ValidationResult result) {
        // A passing result is returned untouched.
        if (!result.isOk()) {
            boolean fail = StringUtils.toBoolean(XmlUtils.getAttribute(validation, "raise"), true);
            String messageCrLf = this.getValidationMessage(validation);
            if (StringUtils.isEmpty(messageCrLf)) {
                messageCrLf = contentSource.readText("SYS_MSG_OBJ_RULEFAIL", "Validation rule for field '{0}' failed.").replace("{0}", field);
            }

            // Placeholders are replaced in this order. Text inserted for ##CORRECT## is therefore
            // still scanned for ##VAL##.
            if (messageCrLf.contains("##CRLF##")) {
                messageCrLf = StringUtils.replaceAll(messageCrLf, "##CRLF##", "\r\n");
            }

            if (messageCrLf.contains("##CORRECT##")) {
                messageCrLf = StringUtils.replaceAll(messageCrLf, "##CORRECT##", this.formatFieldValue(result.getValue()));
            }

            if (messageCrLf.contains("##VAL##")) {
                messageCrLf = StringUtils.replaceAll(messageCrLf, "##VAL##", this.formatFieldValue(value));
            }

            String caption = XmlUtils.getAttribute(validation, "caption");
            if (StringUtils.isEmpty(caption)) {
                caption = contentSource.readText("SYS_MSG_OBJ_INCORRECTVALUE", "Incorrect value.");
            }

            String failAction = XmlUtils.getAttribute(validation, "fail");
            // An empty fail action is treated like "fail". With raise="false" there is no throw,
            // and any action other than "setval" returns the result still failed.
            if ((StringUtils.isEmpty(failAction) || failAction.equals("fail")) && fail) {
                throw new CodedError(-7500, messageCrLf);
            }

            if (failAction.equals("setval")) {
                String dstField = XmlUtils.getAttribute(validation, "dstfield");
                // In "setval" mode, msg is passed through PrepareSqlString first. Macros are
                // expanded only when "##" remains, then the text goes into dstfield and the result
                // is marked ok.
                String message = this.PrepareSqlString(XmlUtils.getAttribute(validation, "msg"));
                if (message.contains("##")) {
                    message = this.collection.evaluateMacros(message);
                }

                this.SetPropertyValue(dstField, message);
                result.setOk(true);
            }
        }

        return result;
    }

    public void notifyChanged(Set fields) {
        // eventHub must be set before any change is notified.
        this.eventHub.getChangeEvents().post(new ViewModelState(this, fields));
    }

    public final String formatGuid(String guid) {
        String formatted = guid;
        // The input needs at least 12 characters, or substring throws. The 22-character "#" form
        // and the plain 20-character form both group as 4-4-2-10. For example,
        // "12345678#90#1234567890" and "12345678901234567890" both give "1234-5678-90-1234567890".
        if (guid.substring(8, 9).equals("#") && guid.substring(11, 12).equals("#")) {
            formatted = guid.substring(0, 4) + "-" + guid.substring(4, 8) + "-" + guid.substring(9, 11) + "-" + guid.substring(12, 22);
        } else if (guid.length() == 20 && !guid.contains("#") && !guid.contains("-")) {
            formatted = guid.substring(0, 4) + "-" + guid.substring(4, 8) + "-" + guid.substring(8, 10) + "-" + guid.substring(10, 20);
        }

        return formatted;
    }

    public final Object processValue(String key, Object propertyValue) {
        Object result = propertyValue;
        // A null value for a changed field develops its xlat properties once. The result stays
        // null, so the default value is returned below.
        if (propertyValue == null &&
            this.changedFields.contains(key) &&
            !this.childNames.contains(key))
        {
            boolean ok = this.developXlatProperties(key, true);
            if (!ok) {
                String msg = contentSource.readText("SYS_MSG_OBJ_PROCESSVALFAIL", "CXoneDataObject::ProcessValue failed. Cannot develop xlat property '{0}'").replace("{0}", key);
                throw new CodedException(-19991, msg);
            }

            this.childNames.addElement(key);
        }

        // String values are reformatted by field type, and a missing type counts as "T".
        if (result == null) {
            result = this.getDefaultValue(key);
        } else {
            String typeLocal = null;
            if (propertyValue instanceof String) {
                String resultAsString = propertyValue.toString();
                result = resultAsString;
                typeLocal = this.FieldPropertyValue(key, "type");
                if (StringUtils.isEmpty(typeLocal)) {
                    typeLocal = "T";
                }

                if (typeLocal.equals("TW")) {
                    // For TW, the stored string is a text id that is replaced by the app text.
                    int id = ValueConverter.toInt(propertyValue);
                    result = this.getOwnerApp().getTextById(id);
                } else if (typeLocal.equals("X")) {
                    if (!StringUtils.isEmpty(resultAsString)) {
                        String encode = this.FieldPropertyValue(key, "encode");
                        // X values are Base64-decoded to a string unless encode is "none". When a
                        // hash-type is set, the Base64 text is kept.
                        boolean encoded = !TextUtils.equals(encode, "none");
                        if (encoded) {
                            byte[] binaryValue = Base64Codec.toBytes(resultAsString);
                            String hashType = this.FieldPropertyValue(key, "hash-type");
                            if (StringUtils.isEmpty(hashType)) {
                                result = StringUtils.bytesToString(binaryValue);
                            }
                        }
                    }
                } else {
                    String protect = this.FieldPropertyValue(key, "protect");
                    // Any protect value other than empty, "0" or "false" passes the text through
                    // unsupportedOperation before the length checks below.
                    if (!StringUtils.isEmpty(protect) && !protect.equals("0") && !protect.equals("false")) {
                        resultAsString = this.unsupportedOperation(resultAsString, protect);
                        result = resultAsString;
                    }

                    int len = resultAsString.length();
                    String formatted;
                    if (len == 8) {
                        // For TD, an 8-character yyyyMMdd string becomes dd/MM/yyyy. Non-digits
                        // make Integer.parseInt throw.
                        if (typeLocal.equals("TD")) {
                            int year = Integer.parseInt(resultAsString.substring(0, 4));
                            int month = Integer.parseInt(resultAsString.substring(4, 6));
                            int day = Integer.parseInt(resultAsString.substring(6, 8));
                            formatted = String.format("%02d/%02d/%04d", day, month, year);
                            result = formatted;
                        }
                    } else if (len == 22 && typeLocal.equals("TC") && resultAsString.substring(8, 9).equals("#") && resultAsString.substring(11, 12).equals("#")) {
                        formatted = resultAsString.substring(0, 4) + "-" + resultAsString.substring(4, 8) + "-" + resultAsString.substring(9, 11) + "-" + resultAsString.substring(12, 22);
                        result = formatted;
                    }
                }
            }

            if (propertyValue instanceof Double || propertyValue instanceof Float) {
                Double num = ValueConverter.toDouble(propertyValue);
                if (StringUtils.isEmpty(typeLocal)) {
                    typeLocal = this.FieldPropertyValue(key, "type");
                }

                // Floating values of N or NC fields are truncated toward zero. This return also
                // skips the MAP_MULTIPLE/MAP_REFINE removal below.
                if ("N".equals(typeLocal) || "NC".equals(typeLocal)) {
                    return num.intValue();
                }
            }

            // These two keys are removed from values once they have been read.
            if (key.equals("MAP_MULTIPLE") || key.equals("MAP_REFINE")) {
                this.values.remove(key);
            }
        }

        return result;
    }

    public final ValidationResult validateField(String field, Object value, XmlNode validation, ValidationResult result, boolean defaultOk) {
        // A fresh result starts ok only when defaultOk is false. With defaultOk true, the failure
        // handling runs.
        if (result == null) {
            result = new ValidationResult();
            result.setOk(!defaultOk);
        }

        return this.applyValidationFailure(field, value, validation, result);
    }

    @ScriptAllowed
    public void bind(Object... arguments) {
        this.bind(false, arguments);
    }

    @Override
    public void bindJava(boolean first, Object... attributes) {
        // Accepts (control, event, spec) or (control, event, param, spec).
        Utils.checkArgsPresent("BindJava", attributes);
        Utils.checkArgRange("BindJava", attributes, 3, 4);

        Object param2 = null;

        String controlName = StringUtils.toStringOrNull(attributes[0], null);
        String eventName = StringUtils.toStringOrNull(attributes[1], null);
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("BindJava" + "(): Empty event name");
        }

        if (TextUtils.isEmpty(controlName)) {
            throw new IllegalArgumentException("BindJava" + "(): Empty control name");
        }

        // The event name is lowercased with Locale.US, but the control name is not. VBScript
        // bindings use the event name as given, so keys from the two methods differ by case.
        String lcTemp = eventName.toLowerCase(Locale.US);
        String bindKey2 = Utils.joinWithSeparator(lcTemp, controlName);

        List specs;
        if (this.attributes == null) {
            this.attributes = new ConcurrentHashMap();
            // Copy-on-write lists can be appended to while they are being iterated.
            specs = new CopyOnWriteArrayList();
            this.attributes.put(bindKey2, specs);
        } else {
            specs = (List) this.attributes.get(bindKey2);
            if (specs == null) {
                specs = new CopyOnWriteArrayList();
                this.attributes.put(bindKey2, specs);
            }
        }

        Object spec = null;

        if (attributes.length > 3) {
            spec = attributes[3];
            param2 = attributes[2];
        } else {
            spec = attributes[2];
        }

        ScriptSpec defaultSpec = new ScriptSpec(ScriptLanguage.Java, spec, param2, lcTemp, controlName, first);

        // A binding marked first calls removeDeleted on the list before the new spec is appended.
        if (first) {
            removeDeleted(specs);
        }

        specs.add(defaultSpec);
    }

    @Override
    public void bindVbscript(boolean first, String controlName, String eventName, String script) {
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("bind" + "(): Empty event name");
        }

        if (TextUtils.isEmpty(controlName)) {
            throw new IllegalArgumentException("bind" + "(): Empty control name");
        }

        String bindKey2 = Utils.joinWithSeparator(eventName, controlName);

        List specs;
        if (this.attributes == null) {
            this.attributes = new ConcurrentHashMap();
            specs = new CopyOnWriteArrayList();
            this.attributes.put(bindKey2, specs);
        } else {
            specs = (List) this.attributes.get(bindKey2);
            if (specs == null) {
                specs = new CopyOnWriteArrayList();
                this.attributes.put(bindKey2, specs);
            }
        }

        if (first) {
            removeDeleted(specs);
        }

        specs.add(new ScriptSpec(ScriptLanguage.Vbscript, script, eventName, controlName, first));
    }

    public final void addContents(String alias, XoneDataCollection collection) {
        this.collections.put(alias, collection);
        collection.setOwnerObject(this);
    }

    /**
     * A missing src or field attribute, or empty contents, leaves everything untouched. A missing
     * contents collection throws -19191.
     */
    public final boolean updateCount(String alias, XmlNode attributes) {
        String source = XmlUtils.getAttribute(attributes, "src");
        if (StringUtils.isEmpty(source)) {
            return true;
        } else {
            String field = XmlUtils.getAttribute(attributes, "field");
            if (StringUtils.isEmpty(field)) {
                return true;
            } else {
                String mask = XmlUtils.getAttribute(attributes, "mask");
                String typeAttr = XmlUtils.getAttribute(attributes, "type");
                XoneDataCollection contents = this.Contents(source);
                if (contents == null) {
                    String msg = contentSource.readText("SYS_MSG_OBJ_UPDATECNTFAIL", "{0} failed. Cannot find a contents named '{1}'.").replace("{0}", "CXoneDataObject::DoUpdateCnt").replace("{1}", source);
                    throw new CodedException(-19191, msg);
                } else {
                    // The type falls back to the contents field type, then to "T".
                    if (StringUtils.isEmpty(typeAttr)) {
                        typeAttr = contents.FieldPropertyValue(field, "type");
                        if (StringUtils.isEmpty(typeAttr)) {
                            typeAttr = "T";
                        }
                    }

                    int count = contents.getCount();
                    if (count == 0) {
                        return true;
                    } else {
                        Object value = this.get(alias);
                        if (!StringUtils.isEmpty(mask)) {
                            mask = this.replaceValueTokens(mask, value);
                            value = this.callMethod(mask, typeAttr);
                        }

                        // Every item receives the same value, computed once from this object's
                        // alias value.
                        for(int i = 0; i < count; ++i) {
                            contents.get(i).put(field, value);
                        }

                        return true;
                    }
                }
            }
        }
    }

    public final String notSupported(String text, long number) {
        throw new UnsupportedOperationException("No soportado en esta versión.");
    }

    public void setValueAt(int index, Object value) {
        this.variables.setValueAt(index, value);
    }

    @ScriptAllowed
    public void clearCaches() {
        ClearCaches();
    }

    @ScriptAllowed
    public XoneDataObject clone(Object... parameters) {
        // A non-null array must hold at least one element, whose first entry is read as the
        // with-children flag (default false).
        return parameters != null ? this.cloneWithChildren(StringUtils.toBoolean(StringUtils.toStringValue(parameters[0]), false)) : this.cloneRecord();
    }

    @ScriptAllowed
    public XoneDataCollection contents(Object... parameters) {
        return this.getContentsByArgs(parameters);
    }

    public final void recordFieldValue(String fieldName, String propertyName, String value) {
        String key = fieldName + ":" + propertyName;
        if (value == null) {
            this.changedValues.remove(key);
        } else if (!value.startsWith("##FLD_")) {
            this.changedValues.put(key, value);
        }
    }

    /**
     * Sets depthField to one more than the parent's depth, or 0 when the parent field is null or
     * not positive. For example, a parent at depth 2 gives 3. Both fields must be declared, and
     * the parent field's type must start with "N".
     */
    public final boolean updateDepth(String parentField, XmlNode node) {
        String depthField = XmlUtils.getAttribute(node, "field");
        if (StringUtils.isEmpty(depthField)) {
            return true;
        } else if (!this.FieldExists(parentField)) {
            String message = contentSource.readText("SYS_MSG_OBJ_UPDDEPTHFAIL_01", "{0} failed. Field '{1}' is not declared in collection '{2}'.").replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", parentField).replace("{2}", this.collection.getName());
            throw new CodedException(-1111, message);
        } else if (!this.FieldExists(depthField)) {
            String message = contentSource.readText("SYS_MSG_OBJ_UPDDEPTHFAIL_01", "{0} failed. Field '{1}' is not declared in collection '{2}'.").replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", depthField).replace("{2}", this.collection.getName());
            throw new CodedException(-1111, message);
        } else {
            String message = this.FieldPropertyValue(parentField, "type");
            if (!message.startsWith("N")) {
                message = contentSource.readText("SYS_MSG_OBJ_UPDDEPTHFAIL_02", "{0} failed. Field '{1}' in collection '{1}' is not numeric.").replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", parentField).replace("{2}", this.collection.getName());
                throw new CodedException(-1112, message);
            } else {
                Object parentValue = this.get(parentField);
                long depth = 0L;
                long srcid = 0L;
                if (parentValue != null) {
                    if (!CalendarUtils.isNumeric(parentValue)) {
                        String notNumeric = contentSource.readText("SYS_MSG_OBJ_UPDDEPTHFAIL_02", "{0} failed. Field '{1}' in collection '{1}' is not numeric.").replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", parentField).replace("{2}", this.collection.getName());
                        throw new CodedException(-1113, notNumeric);
                    }

                    srcid = ValueConverter.toLong(parentValue);
                }

                try {
                    if (srcid > 0L) {
                        // The filter is cleared so the current filter cannot hide the parent from
                        // the id lookup. It is restored afterwards.
                        String filter = this.collection.getFilter();
                        this.collection.setFilter(null);
                        message = String.format("%d", srcid);
                        XoneDataObject parent = this.collection.get(message);
                        if (parent != null) {
                            depth = 1L + ValueConverter.toLong(parent.GetPropertyValue(depthField));
                        } else {
                            depth = 1L;
                        }

                        this.collection.setFilter(filter);
                    }

                    this.put(depthField, depth);
                    return true;
                } catch (CodedException e) {
                    throw e;
                } catch (Exception e) {
                    message = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::DoUpdateDepth").concat(e.getMessage());
                    throw new CodedException(-1114, e, message);
                }
            }
        }
    }

    /**
     * Only fields with linkedto and bit set are written here. The value is folded into one bit of
     * the linked field, and the change event fires for this field.
     */
    public final void setFieldValue(String field, Object value) {
        String validate = this.FieldPropertyValue(field, "validate");
        if (StringUtils.toBoolean(validate, false)) {
            FlaggedValue flagged = new FlaggedValue(value);
            // validateValue may replace the value through the flagged wrapper. A false return
            // drops the write.
            if (!this.validateValue(field, flagged)) {
                return;
            }

            value = flagged.getValue();
        }

        String linkedTo = this.FieldPropertyValue(field, "linkedto");
        if (!StringUtils.isEmpty(linkedTo)) {
            String bitValue = this.FieldPropertyValue(field, "bit");
            if (!StringUtils.isEmpty(bitValue)) {
                int nBit = ValueConverter.toInt(bitValue);
                Object originalValue = this.GetPropertyValue(linkedTo);
                Object newValue;
                if (originalValue instanceof String) {
                    String strValue = originalValue.toString();
                    int lenStrValue = strValue.length();
                    // Bits are counted from the right end of the string. A string that is too
                    // short gets nBit+1 zeros prepended. For example, "101" with bit 4 set to 1
                    // gives "00010101".
                    if (nBit > lenStrValue - 1 || lenStrValue == 0) {
                        String temp = "";

                        for(int i = 0; i < nBit + 1; ++i) {
                            temp = temp + "0";
                        }

                        strValue = temp + strValue;
                        lenStrValue = strValue.length();
                    }

                    int bit = ValueConverter.toInt(value);
                    char[] bits = strValue.toCharArray();
                    bits[lenStrValue - nBit - 1] = bit != 0 ? '1' : '0';
                    newValue = new String(bits);
                } else {
                    long nVal = ValueConverter.toLong(originalValue);
                    int bit = ValueConverter.toInt(value);
                    // The shift is done as an int, so only bits 0 to 31 are reachable. For
                    // example, 5 with bit 1 set to 1 gives 7, and set to 0 stays 5.
                    long mask = (long) (1 << nBit);
                    nVal &= ~mask;
                    newValue = bit == 0 ? nVal : nVal | mask;
                }

                this.SetPropertyValue(linkedTo, newValue);
                this.fireChangeEvent(field);
            }
        }
    }

    public String resolveProperty(String argPropertyId) {
        // A non-empty id that does not start with "##" is already a property name.
        if (!TextUtils.isEmpty(argPropertyId) && !argPropertyId.startsWith("##")) {
            return argPropertyId;
        } else {
            if (!TextUtils.isEmpty(argPropertyId)) {
                XmlNode properties = this.collection.getProperties();
                if (properties != null) {
                    // For "##3##" or "##3", the index "3" selects a prop node, and its name
                    // attribute is returned. Otherwise the id comes back unchanged.
                    int pos = argPropertyId.indexOf("##", 2);
                    XmlNode propNode = properties.createChildNode("prop", "index", argPropertyId.substring(2, pos < 0 ? argPropertyId.length() : pos));
                    if (propNode != null) {
                        return propNode.getAttributeValue("name");
                    }
                }
            }

            return argPropertyId;
        }
    }

    @ScriptAllowed
    public Object deleteObject(Object... parameters) {
        return this.deleteObject2();
    }

    public final String formatString(String str) {
        return this.normalizeGuid(str, false);
    }

    public final boolean applyMask(String field, XmlNode node) {
        String targetField = XmlUtils.getAttribute(node, "field");
        if (StringUtils.isEmpty(targetField)) {
            return true;
        } else {
            String requiredMask = XmlUtils.getAttribute(node, "mask");
            if (StringUtils.isEmpty(requiredMask)) {
                return true;
            } else {
                // Mask tokens are replaced with no source value, and the converted result
                // overwrites the target field.
                requiredMask = this.replaceValueTokens(requiredMask, (Object)null);
                String type = this.FieldPropertyValue(targetField, "type");
                this.put(targetField, this.callMethod(requiredMask, type));
                return true;
            }
        }
    }

    /**
     * Computes the two mod-11 check digits of a 20-digit code, ignoring '#' and '-'; null for other lengths.
     */
    public final String computeCheckDigits(String code) {
        int[] firstWeights = new int[]{4, 8, 5, 10, 9, 7, 3, 6};
        int[] weights = new int[]{1, 2, 4, 8, 5, 10, 9, 7, 3, 6};
        // Only '#' and '-' are removed, and exactly 20 characters must remain.
        if (code.indexOf(35) != -1) {
            code = StringUtils.stripChars(code, "#");
        }

        if (code.contains("-")) {
            code = StringUtils.stripChars(code, "-");
        }

        if (code.length() == 20) {
            int firstSum = 0;
            int secondSum = 0;

            // The first digit weighs characters 0-7, and the second weighs characters 10-19.
            // Characters 8 and 9 are not read.
            for(int i = 0; i < 10; ++i) {
                if (i < 8) {
                    firstSum += ValueConverter.toInt(code.substring(i, i + 1)) * firstWeights[i];
                }

                secondSum += ValueConverter.toInt(code.substring(i + 10, i + 11)) * weights[i];
            }

            // A remainder result of 11 maps to 0 and 10 maps to 1. For example, leading digits
            // "00000001" give a sum of 6, so the digit is 11-6=5.
            int firstDigit = 11 - firstSum % 11;
            if (firstDigit == 11) {
                firstDigit = 0;
            } else if (firstDigit == 10) {
                firstDigit = 1;
            }

            int secondDigit = 11 - secondSum % 11;
            if (secondDigit == 11) {
                secondDigit = 0;
            } else if (secondDigit == 10) {
                secondDigit = 1;
            }

            return String.format("%d%d", firstDigit, secondDigit);
        } else {
            return null;
        }
    }
}
