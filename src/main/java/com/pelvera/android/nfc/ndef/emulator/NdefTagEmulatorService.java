/*
 * Emulates an NFC Forum tag through host card emulation, answering a reader's command APDUs from
 * an NdefTag held in memory. Callers use startEmulation, which enables the service component and
 * passes the tag as a string extra; onStartCommand parses it back and stops the service if no tag
 * results. Each incoming APDU goes from processCommandApdu to processInstruction, which checks the
 * class byte and dispatches on the instruction byte to the select, read, update and verify
 * handlers. Those handlers share two pieces of session state: the NDEF application must be
 * selected by name before files can be selected, read or written, and reads go to whichever file
 * the last select by ID chose. onDeactivated clears both pieces of state.
 */
package com.pelvera.android.nfc.ndef.emulator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelvera.android.utils.Utils;

import app.util.IntentUtils;

import nfc.tag.ApduConstants;
import nfc.tag.FileType;
import nfc.tag.NdefTag;

public final class NdefTagEmulatorService extends HostApduService {
    /**
     * Static and filled lazily by log: null means the debuggable flag has not been looked up yet.
     * Once set, the cached value is shared by every instance in the process.
     */
    public static Boolean debugEnabled = null;

    /**
     * Set from the intent in onStartCommand and cleared in onDestroy; every handler that consults
     * the tag's permissions, password or data reads it from here.
     */
    public NdefTag emulatedTag;

    /**
     * File chosen by the last select by ID; READ BINARY answers only for CC or NDEF and fails
     * while this is NONE.
     */
    public FileType selectedFile = FileType.NONE;
    /**
     * Becomes true after a select by application name that matches; until then select by ID, read,
     * update and verify all fail.
     */
    public boolean ndefAppSelected = false;

    /**
     * Concatenates the arguments with no separator and writes them as one verbose log line, only
     * when the app is debuggable. Nulls are skipped and byte arrays are rendered as hex. A
     * Throwable has its stack trace printed, but only its class name goes into the line, so
     * exception messages never reach the log text.
     */
    public final void log(Object ... args) {
        if(args == null || args.length == 0) {
            return;
        }

        if(debugEnabled == null) {
            this.debugEnabled = Utils.isDebuggable(this.getApplicationContext());
        }

        if(!this.debugEnabled) {
            return;
        }

        StringBuilder formatted = new StringBuilder();

        for(Object o : args) {
            if(o == null) {
                continue;
            }

            if(o instanceof CharSequence) {
                formatted.append(o.toString());
            } else if(o instanceof Throwable) {
                Throwable t = (Throwable)o;
                t.printStackTrace();
                String message = t.getClass().getSimpleName();
                formatted.append("Exception: ").append(message);
            } else if(o instanceof byte[]) {
                formatted.append(Utils.bytesToHex((byte[])o));
            } else {
                formatted.append(o.toString());
            }
        }

        // Skips the call when every argument was null or rendered to nothing.
        if(!TextUtils.isEmpty(formatted)) {
            Log.v(this.getClass().getSimpleName(), formatted.toString());
        }
    }

    /**
     * Switches this service's manifest component on or off at runtime; DONT_KILL_APP keeps the
     * app's process running while the state changes.
     */
    public static void setServiceEnabled(Context c, boolean enabled) {
        Context app = c.getApplicationContext();

        PackageManager pm = app.getPackageManager();

        String packageName = app.getPackageName();
        String serviceName = NdefTagEmulatorService.class.getName();

        ComponentName componentName = new ComponentName(packageName, serviceName);

        int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
    }

    public static void startEmulation(Context c, NdefTag emulatedTag) {
        if(c == null) {
            throw new IllegalArgumentException("Empty context argument");
        }

        if(emulatedTag == null) {
            throw new IllegalArgumentException("Empty tag argument");
        }

        c = c.getApplicationContext();

        // Stops any running instance first. Because stopEmulation also disables the component,
        // enabling has to come after it, or the service would be left disabled.
        stopEmulation(c);

        setServiceEnabled(c, true);

        Intent intent = new Intent(c, NdefTagEmulatorService.class);
        // The tag travels as its string form and is parsed back with NdefTag.fromJson in
        // onStartCommand.
        intent.putExtra("emulatedTag", emulatedTag.toString());
        c.startService(intent);
    }

    /**
     * Stops the service and then disables its component, so the system cannot start or bind it
     * again until startEmulation re-enables it.
     */
    public static void stopEmulation(Context c) {
        c = c.getApplicationContext();

        Intent intent = new Intent(c, NdefTagEmulatorService.class);
        c.stopService(intent);

        setServiceEnabled(c, false);
    }

    /**
     * Handles UPDATE BINARY: P1 and P2 give the offset, and Lc gives the number of data bytes
     * after the five-byte header. The write goes to the NDEF file whatever selectedFile holds, and
     * only after the app is selected and the tag allows writes.
     */
    public final byte[] processUpdateBinary(byte[] command) {
        log("INS_NDEF_UPDATE");

        if(!ndefAppSelected) {
            log("NDEF app not selected, returning failure status code");
            return ApduConstants.SW_FILE_NOT_FOUND;
        }

        if(!emulatedTag.getWriteAllowed()) {
            return ApduConstants.SW_SECURITY_NOT_SATISFIED;
        }

        // P1 is sign-extended before the shift, so a P1 of 0x80 or more gives a negative offset,
        // which is rejected next. For example, P1 0x00 and P2 0x10 give offset 16.
        int offset = (int)command[2] << 8 | ((int)command[3]) & 0xff;

        if(offset < 0) {
            log("Negative write offset, returning failure status code");
            return ApduConstants.SW_FILE_NOT_FOUND;
        }

        byte lc = command[4];

        // Lc is a signed byte, so only 0 to 127 data bytes are accepted, and the command must hold
        // all of them. A command shorter than five bytes throws before this point and is answered
        // with SW_FILE_NOT_FOUND by processInstruction.
        if(lc < 0 || command.length < 5 + lc) {
            log("Invalid write data length, returning failure status code");
            return ApduConstants.SW_FILE_NOT_FOUND;
        }

        byte[] buffer = new byte[lc];

        System.arraycopy(command, 5, buffer, 0, lc);

        emulatedTag.write(FileType.NDEF, buffer, offset);

        return ApduConstants.SW_SUCCESS;
    }

    /**
     * Handles READ BINARY against whichever file the last select by ID chose, after checking app
     * selection and the tag's read permission; the returned bytes come straight from NdefTag.read.
     */
    public final byte[] processReadBinary(byte[] command) {
        log("INS_READ");

        if(!ndefAppSelected) {
            log("NDEF app not selected, returning failure status code");
            return ApduConstants.SW_FILE_NOT_FOUND;
        }

        if(!emulatedTag.getReadAllowed()) {
            return ApduConstants.SW_SECURITY_NOT_SATISFIED;
        }

        // Offset from P1 and P2, expected data size from Le

        int offset = (int)command[2] << 8 | ((int)command[3]) & 0xff;

        // Le is read as a signed byte, so values of 0x80 and above reach NdefTag.read as negative
        // sizes.
        int expectedSize = command[4];

        if(offset < 0) {
            log("Negative read offset, returning failure status code");
            return ApduConstants.SW_FILE_NOT_FOUND;
        }

        switch(selectedFile) {
            default:
                return ApduConstants.SW_FILE_NOT_FOUND;

            case CC:
                return emulatedTag.read(FileType.CC, offset, expectedSize);

            case NDEF:
                return emulatedTag.read(FileType.NDEF, offset, expectedSize);
        }
    }

    /**
     * Handles SELECT. P1 0x00 selects a file by ID and needs the application to be selected
     * already, while P1 0x04 selects the application by name; any other P1 fails.
     */
    public final byte[] processSelectFile(byte[] command) {
        byte p1 = command[2];

        switch(p1) {
            // Select by file ID
            case 0x00:

                log("INS_SELECT.P1_SELECT_BY_ID");

                if(!ndefAppSelected) {
                    log("NDEF app not selected, returning failure status code");
                    return ApduConstants.SW_FILE_NOT_FOUND;
                }

                int fid = 0;
                int currentFidByte = 0;

                // Builds the file ID big-endian from the Lc data bytes: Lc 2 with data E1 04 gives
                // 0xE104, the NDEF file. A negative Lc runs no iterations and leaves ID 0, which
                // matches neither case.
                while(currentFidByte < command[4]) {
                    int val = (int) command[5 + currentFidByte] & 0xff;
                    fid = fid << 8 | val;
                    currentFidByte += 1;
                }

                // Only the CC file 0xE103 and the NDEF file 0xE104 are known; any other ID keeps
                // the previous selectedFile.
                switch(fid) {
                    case 0xE103:
                        log("CC file selected");
                        selectedFile = FileType.CC;
                        return ApduConstants.SW_SUCCESS;
                    case 0xE104:
                        log("NDEF file selected");
                        selectedFile = FileType.NDEF;
                        return ApduConstants.SW_SUCCESS;
                }

                log("Cannot select file, unknown ID: " + fid);

                return ApduConstants.SW_FILE_NOT_FOUND;

            // Select by application name
            case 0x04:

                log("INS_SELECT.P1_SELECT_BY_NAME");

                int nameSize = command[4];

                // The name must fit in the command and be no longer than
                // ApduConstants.SW_SELECT_CC, and each byte must match that constant's prefix. A
                // failed check throws, and processInstruction turns the exception into
                // SW_FILE_NOT_FOUND.
                if(command.length < nameSize + 5 || ApduConstants.SW_SELECT_CC.length < nameSize) {
                    throw new IllegalArgumentException("Buffer copy failed");
                }

                int currentCommandIndex = 0;
                while(currentCommandIndex < nameSize) {
                    if(command[currentCommandIndex + 5] != ApduConstants.SW_SELECT_CC[currentCommandIndex]) {
                        throw new IllegalArgumentException("Buffer copy failed, does not match");
                    }

                    currentCommandIndex += 1;
                }

                // Selecting the application leaves selectedFile as it was.
                ndefAppSelected = true;

                return ApduConstants.SW_SUCCESS;
        }

        log("INS_SELECT: Unknown p1 value: " + p1);

        return ApduConstants.SW_FILE_NOT_FOUND;
    }

    /**
     * Handles VERIFY, using Lc to choose the mode: 0 asks whether access is open without a
     * password, and 16 carries a 16-byte password to check. Any other length fails with
     * SW_FILE_NOT_FOUND.
     */
    public final byte[] processVerify(byte[] command) {
        log("INS_VERIFY");

        if(!ndefAppSelected) {
            log("NDEF app not selected, returning use conditions not met failure status code");
            return ApduConstants.SW_CONDITIONS_NOT_SATISFIED;
        }

        switch(command[4]) {

            case 0x00:

                // Check if the file is password protected at all; if it is then "no password was entered"
                // should be returned as an error, not success

                if(emulatedTag.hasPassword()) {
                    return ApduConstants.SW_SECURITY_NOT_SATISFIED;
                }

                return ApduConstants.SW_SUCCESS;

            case 0x10:

                // A password sent to a tag that has none is answered as file not found, not as
                // success.
                if(!emulatedTag.hasPassword()) {
                    return ApduConstants.SW_FILE_NOT_FOUND;
                }

                byte[] password = new byte[16];
                // A command with fewer than 21 bytes makes this copy throw, which
                // processInstruction answers with SW_FILE_NOT_FOUND.
                System.arraycopy(command, 5, password, 0, 16);

                boolean result = emulatedTag.checkPassword(password);

                // A wrong password is answered with SW_WARNING rather than an error status.
                return result ? ApduConstants.SW_SUCCESS : ApduConstants.SW_WARNING;

        }

        return ApduConstants.SW_FILE_NOT_FOUND;
    }

    /**
     * Checks that the class byte is 0x00, then dispatches on the instruction byte. Any Exception
     * from a handler, including index errors on short commands or a null command, is logged and
     * answered with SW_FILE_NOT_FOUND, so none propagates to the platform.
     */
    public final byte[] processInstruction(byte[] command) {
        try {

            if(command[0] != 0x00) {
                log("Invalid class byte");
                return ApduConstants.SW_CLA_NOT_SUPPORTED;
            }

            switch(command[1]) {

                // SELECT
                case (byte) 0xA4:
                    return processSelectFile(command);

                // READ BINARY
                case (byte) 0xB0:
                    return processReadBinary(command);

                // UPDATE BINARY
                case (byte) 0xD6:
                    return processUpdateBinary(command);

                // VERIFY
                case 0x20:
                    return processVerify(command);

            }

            log("Unhandled instruction byte: " + Utils.byteToHex(command[1]));

            return ApduConstants.SW_FILE_NOT_FOUND;

        } catch(Exception ex) {

            log(ex);

            return ApduConstants.SW_FILE_NOT_FOUND;

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log("onCreate()");
    }

    @Override
    public void onDeactivated(int reason) {
        log("onDeactivated(). Reason: " + deactivationReasonName(reason));

        selectedFile = FileType.NONE;
        ndefAppSelected = false;

        if(emulatedTag.getOneShot()) {
            stopEmulation(this.getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        log("onDestroy()");

        emulatedTag = null;

        selectedFile = FileType.NONE;
        ndefAppSelected = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        int ret = super.onStartCommand(intent, flags, startID);

        log("onStartCommand()");

        // If no tag results from the extra, the service stops itself and its component is
        // disabled.
        this.emulatedTag = NdefTag.fromJson(IntentUtils.getStringExtraOr(intent, "emulatedTag", null));

        if(this.emulatedTag == null) {
            log("Service started with empty or invalid tag");
            stopEmulation(this.getApplicationContext());
        }

        return ret;
    }

    // HostApduService implementation

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // VERIFY commands carry the password, so their data is not logged
        if(commandApdu != null && commandApdu.length > 1 && commandApdu[1] == 0x20) {
            log("Request APDU: VERIFY (data hidden)");
        } else {
            log("Request APDU: ", commandApdu);
        }

        byte[] responseApdu = processInstruction(commandApdu);

        log("Response APDU: ", responseApdu);

        return responseApdu;
    }

    /**
     * Maps the link-loss and deselected reasons to their constant names for logging; any other
     * value is returned as its number.
     */
    public static String deactivationReasonName(int reason) {
        switch(reason) {
            case HostApduService.DEACTIVATION_LINK_LOSS:
                return "DEACTIVATION_LINK_LOSS";
            case HostApduService.DEACTIVATION_DESELECTED:
                return "DEACTIVATION_DESELECTED";
            default:
                return String.valueOf(reason);
        }
    }
}
