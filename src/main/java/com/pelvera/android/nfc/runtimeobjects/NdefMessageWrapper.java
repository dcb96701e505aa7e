/*
 * Exposes an Android NdefMessage to the script runtime, turning its records into NdefRecordWrapper
 * objects and its bytes into a script Int8Array. A null message is accepted, and each method then
 * returns null, zero, an empty array or a fixed text instead of throwing.
 */
package com.pelvera.android.nfc.runtimeobjects;

import app.javascript.JsConversions;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;

import app.util.ValueConverter;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

@ScriptAllowed
public final class NdefMessageWrapper {
    public final NdefMessage message;

    public NdefMessageWrapper(NdefMessage message) {
        this.message = message;
    }

    /**
     * Takes the record index as the single script argument. A value that cannot be converted
     * becomes -1 and is rejected, while an index past the last record returns null instead of
     * throwing. For a two-record message, index 1 returns the second record and index 2 returns
     * null.
     */
    @ScriptAllowed
    public NdefRecordWrapper getRecord(Object ... args) {
        Utils.checkArgumentCount("GetRecord", args, 1);

        int recordIndex = ValueConverter.toIntOr(args[0], -1);

        if(recordIndex < 0) {
            throw new IllegalArgumentException("GetRecord(): Invalid record index " + recordIndex);
        }

        NdefMessage ndefMessage = this.message;

        if(ndefMessage == null) {
            return null;
        }

        NdefRecord[] ndefRecords = ndefMessage.getRecords();

        if(ndefRecords == null) {
            return null;
        }

        if(ndefRecords.length - 1 < recordIndex) {
            return null;
        }

        return new NdefRecordWrapper(ndefRecords[recordIndex]);
    }

    @ScriptAllowed
    public int getRecordCount() {
        NdefMessage ndefMessage = this.message;

        if(ndefMessage == null) {
            return 0;
        }

        return ndefMessage.getRecords().length;
    }

    @ScriptAllowed
    public NativeArray getAllRecords() {
        NdefMessage ndefMessage = this.message;

        if(ndefMessage == null) {
            return new NativeArray(0L);
        }

        NdefRecord[] ndefRecords = ndefMessage.getRecords();

        if(ndefRecords == null) {
            return new NativeArray(0L);
        }

        NdefRecordWrapper[] wrappers = new NdefRecordWrapper[ndefRecords.length];

        for(int i = 0; i < ndefRecords.length; i++) {
            wrappers[i] = new NdefRecordWrapper(ndefRecords[i]);
        }

        NativeArray hl = (NativeArray) JsConversions.toScriptable(wrappers);

        if(hl == null) {
            hl = new NativeArray(0L);
        }

        return hl;
    }

    @ScriptAllowed
    public NativeInt8Array toByteArray() {
        NdefMessage ndefMessage = this.message;

        if(ndefMessage == null) {
            return new NativeInt8Array(0);
        }

        NativeInt8Array result = JsConversions.bytesToInt8Array(ndefMessage.toByteArray());

        if(result == null) {
            result = new NativeInt8Array(0);
        }

        return result;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        NdefMessage ndefMessage = this.message;

        if(ndefMessage == null) {
            return "Empty NDEF message";
        }

        return ndefMessage.toString();
    }
}
