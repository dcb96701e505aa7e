/*
 * Receives scan broadcasts from several hardware barcode readers, extracts the scanned text and
 * hands it either to a registered script listener or to the visible edit view. getBarcodeData
 * picks which extra to read from the intent action, with helpers for readers that send several
 * possible keys or raw bytes. setScanMode and runScanScript share the static scanMode and
 * scanListener pair, both synchronized on the class, and onReceive consults that pair first.
 * Static helpers also drive a serial-port scanner by broadcasting power and UART write intents,
 * with commands given as hex strings.
 */
package app.receivers2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import app.util.BundleUtils;

import java.nio.charset.StandardCharsets;

import app.core.ErrorReporter;
import app.core.ActivityHost2;
import app.state.AppState;

/**
 * This class is used to capture barcode readers data using their broadcast intents
 */
public final class HardwareBarcodeScannerReceiver extends BroadcastReceiver {

    /**
     * Script object invoked with each scan while scanMode is set; both are cleared together on
     * stop, on an unknown mode, and after one scan in manual mode.
     */
    public static Object scanListener;
    public static String scanMode;

    public static void closeSnopowComPort() {
        // Send intent
        Utils.logLine("XOneAndroidFramework", "closeSnopowComPort");
        Intent intent = new Intent("com.android.tdc.module.poweroff");
        Context context = xoneApp.getInstance();
        context.sendBroadcast(intent);
    }

    @Nullable
    public static String getBarcodeData(Intent intent) {
        Utils.logLine("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.getBarcodeData() has been invoked");

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Utils.logLine("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.getBarcodeData(): intent.getAction() is empty. Ignoring intent");
            return null;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null) {
            Utils.logLine("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.getBarcodeData(): intent.getExtras() == null. Ignoring intent");
            return null;
        }

        String barcodeData = null;
        // Each known action names its own extra; an unrecognised action leaves barcodeData null,
        // which onReceive treats as nothing to do.
        switch (action) {
            case "android.intent.ACTION_DECODE_DATA":
                barcodeData = BundleUtils.getStringOrDefault(extras, "barcode_string", null);
                break;
            case "com.datalogic.decodewedge.decode_action":
                barcodeData = BundleUtils.getStringOrDefault(extras, "com.datalogic.decode.intentwedge.barcode_string", null);
                break;
            case "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED":
                barcodeData = BundleUtils.getStringOrDefault(extras, "data", null);
                break;
            case "unitech.scanservice.data":
                barcodeData = BundleUtils.getStringOrDefault(extras, "text", null);
                break;
            case "com.symbol.datawedge.DWDEMO":
                barcodeData = getDataWedgeData(extras);
                break;
            case "com.android.tdc.uart.answer":
                barcodeData = getUartAnswerData(extras);
                break;
            case "com.barcode.sendBroadcast":
                barcodeData = BundleUtils.getStringOrDefault(extras, "BARCODE", null);
                break;
        }

        return barcodeData;
    }

    @Nullable
    public static String getDecodingBarcodeData(Bundle extras) {
        final byte[] btData = BundleUtils.getByteArray(extras, "EXTRA_BARCODE_DECODING_DATA", null);
        // A missing or zero-length array gives null rather than an empty string.
        return (btData != null) && (btData.length != 0) ? new String(btData, StandardCharsets.UTF_8) : null;
    }

    @Nullable
    public static String getDataWedgeData(Bundle extras) {
        // Keys are tried in order and the first non-empty string wins; only when all three are
        // empty is the raw byte array decoded.
        String barcodeData = BundleUtils.getStringOrDefault(extras, "com.symbol.datawedge.data_string", null);
        if (!TextUtils.isEmpty(barcodeData))
            return barcodeData;

        barcodeData = BundleUtils.getStringOrDefault(extras, "com.motorolasolutions.emdk.datawedge.data_string", null);
        if (!TextUtils.isEmpty(barcodeData))
            return barcodeData;

        barcodeData = BundleUtils.getStringOrDefault(extras, "data", null);
        if (!TextUtils.isEmpty(barcodeData))
            return barcodeData;

        return getDecodingBarcodeData(extras);
    }

    @Nullable
    public static String getUartAnswerData(Bundle extras) {
        final byte[] btData = BundleUtils.getByteArray(extras, "result", null);
        if (btData == null)
            return null;

        final String r = new String(btData, StandardCharsets.UTF_8);
        // An empty decode is returned as is and onReceive then skips it; otherwise only text
        // before the first CRLF counts, e.g. "123\r\nOK" gives "123", and text with no CRLF gives
        // null.
        if (TextUtils.isEmpty(r))
            return r;

        final int index = r.indexOf("\r\n");
        if (index == -1)
            return null;

        return r.substring(0, index);
    }

    public static byte parseHexByte(String s) {
        // Parses base 16 and then narrows to a byte, so "ff" gives 255 and then -1; non-hex input
        // throws NumberFormatException.
        return (byte) Integer.parseInt(s, 16);
    }

    public static byte[] hexToBytes(String hex) {
        int i = 0;
        int nLen = hex.length();
        // Odd-length input is left-padded with one zero so the pairs line up, e.g. "a1f" becomes
        // "0a1f" and yields 0x0a, 0x1f.
        if (getLowBit(nLen) == 1) {
            nLen++;
            hex = "0" + hex;
        }

        byte pd[] = new byte[nLen/2];
        for(int j = 0; j < nLen; j += 2) {
            String s = hex.substring(j, j + 2);
            byte btData = parseHexByte(s);
            pd[i] = btData;
            i++;
        }

        return pd;
    }

    public static synchronized void runScanScript(final String barcodeData) {
        try {
            if (TextUtils.isEmpty(scanMode) || (scanListener == null))
                return;
            XOneJavascript.invokeOnObject(scanListener, barcodeData);
            // Manual mode is one-shot: after a single invocation the pair is cleared so later
            // scans go to the visible view; continuous mode keeps the listener.
            if (scanMode.compareTo("manual") == 0) {
                scanListener = null;
                scanMode = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return the lowest bit as the byte `AND` operation with 1
     */
    public static int getLowBit(int value) {return value & 1;}

    public static void openSnopowComPort() {
        // Send intent
        Utils.logLine("XOneAndroidFramework", "openSnopowComPort");
        Intent intent = new Intent("com.android.tdc.module.poweron");
        Context context = xoneApp.getInstance();
        context.sendBroadcast(intent);
    }

    public static synchronized void setScanMode(@NonNull String pvMode, Object pvListener) {
        // Mode and listener are stored before the command is sent; stop then clears them again,
        // manual and continuous keep them, and any other value clears them and throws.
        scanMode = pvMode;
        scanListener = pvListener;

        if (pvMode.compareTo("stop") == 0) {
            sendHexCommand("1b30");
            scanMode = null;
            scanListener = null;
        }
        else if (pvMode.compareTo("manual") == 0)
            sendHexCommand("1b31");
        else if (pvMode.compareTo("continuous") == 0)
            sendHexCommand("1b32");
        else {
            scanMode = null;
            scanListener = null;
            throw new IllegalArgumentException("Unknown scan mode " + pvMode);
        }
    }

    public static void sendUartCommand(byte[] bysSend) {
        Intent intent = new Intent("com.android.tdc.uart.write");
        // The fixed device path and baud rate 9600 go with every command as intent extras.
        intent.putExtra("device", "/dev/ttyMT2");
        intent.putExtra("baudrate", 9600);
        intent.putExtra("command", bysSend);

        Context context = xoneApp.getInstance();
        context.sendBroadcast(intent);
    }

    public static void sendHexCommand(String command) {
        sendUartCommand(hexToBytes(command));
    }

    public final AppState getFrameworkState() {
        final IXoneApp appData = xoneApp.getAppData();
        // Null app data means NotRunning, app data without a user means NotLoggedInYet, otherwise
        // Running.
        return appData == null ? AppState.NotRunning : appData.getUser() == null ? AppState.NotLoggedInYet : AppState.Running;
    }

    public final void reportError(Exception ex) {
        if (ex != null) {
            ex.printStackTrace();
            // The visible edit view receives the error only when there is one; the stack trace is
            // printed either way.
            final ErrorReporter errorReporter = (ActivityHost2) xoneApp.getInstance().getVisibleEditView();
            if (errorReporter != null)
                errorReporter.logError(ex);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Utils.logLine("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.onReceive() has been invoked");
            String data = getBarcodeData(intent);
            if (TextUtils.isEmpty(data)) {
                Utils.logLine("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.onReceive(), empty barcode data received, skipping");
                return;
            }

            // Only the last newline is removed, so "123\n" becomes "123".
            if (data.endsWith("\n"))
                data = data.substring(0, data.lastIndexOf("\n"));

            // NotLoggedInYet still continues; only missing app data stops processing here.
            if (getFrameworkState() == AppState.NotRunning) {
                Utils.logLine("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.onReceive(), framework is not running, skipping");
                return;
            }

            if (!TextUtils.isEmpty(scanMode) && (scanListener != null)) {
                final String barcodeData = data;
                // The script runs on a new thread, off the receiver's thread, and the scan is not
                // also sent to the visible view.
                new Thread(() -> runScanScript(barcodeData)).start();
                return;
            }

            final ActivityHost2 host = (ActivityHost2) xoneApp.getInstance().getVisibleEditView();
            if (host == null) {
                Utils.logLine("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.onReceive(), no edit view is visible, skipping");
                return;
            }

            // A visible view that is not an XoneBaseActivity gets nothing, and no log line is
            // written.
            if (host instanceof XoneBaseActivity)
                ((XoneBaseActivity) host).updateBarcodeProperty2(data);
        } catch (Exception ex) {
            // Exceptions never leave onReceive; they go to reportError.
            reportError(ex);
        }
    }
}
