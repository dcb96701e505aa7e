package com.pelvera.android.honeywell.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Manager class for Honeywell barcode scanner devices.
 * See {@link #getInstance(Context)}.
 *
 */
@Keep
public final class HoneywellScannerManager implements BarcodeReader.BarcodeListener {

    private static final String EXTRA_BARCODE_STRING = "barcode_string";
    /**
     * Decoded barcodes are rebroadcast under this action, with the text stored under
     * EXTRA_BARCODE_STRING.
     */
    private static final String DECODE_DATA_ACTION = "android.intent.ACTION_DECODE_DATA";

    private static HoneywellScannerManager instance;
    private final Context context;
    private BarcodeReader barcodeReader;

    private HoneywellScannerManager(Context context) {
        this.context = context.getApplicationContext();
        // The reader is created inside this callback, not in the constructor, so barcodeReader
        // stays null until the callback runs. Every getBarcodeReader caller must handle null.
        AidcManager.create(this.context, (holder) -> {
            this.barcodeReader = holder.createBarcodeReader();
            this.barcodeReader.addBarcodeListener(this);
            try {
                // If setting the trigger mode fails, the error is only logged and the remaining
                // setup still runs.
                this.barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
            } catch (UnsupportedPropertyException e) {
                e.printStackTrace();
            }
            this.barcodeReader.addTriggerListener(triggerEvent -> { });

            Map<String, Object> properties = new HashMap<>();
            properties.put("DEC_CODE128_ENABLED", true);
            properties.put("DEC_GS1_128_ENABLED", true);
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_CODE39_ENABLED", true);
            properties.put("DEC_DATAMATRIX_ENABLED", true);
            properties.put("DEC_UPCA_ENABLE", true);
            properties.put("DEC_EAN13_ENABLED", true);
            properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
            properties.put("DEC_AZTEC_ENABLED", true);
            properties.put("DEC_CODABAR_ENABLED", true);
            properties.put("DEC_I25_ENABLED", true);
            properties.put("DEC_PDF417_ENABLED", true);
            // Code 39 symbols longer than 48 characters are not decoded.
            properties.put("DEC_CODE39_MAX_LENGTH", 48);
            properties.put("DEC_WINDOW_MODE", true);

            properties.put("NTF_BAD_READ_ENABLED", false);

            this.barcodeReader.setProperties(properties);
        });
    }

    private BarcodeReader getBarcodeReader() {
        return barcodeReader;
    }

    /**
     * Returns an instance of {@link HoneywellScannerManager}.
     *
     * @param context the application context.
     *
     * @return an instance of {@link HoneywellScannerManager}, or <code>null</code> if {@code context}
     * is not running on a device with a compatible Honeywell barcode scanner.
     */
    @Keep
    public static HoneywellScannerManager getInstance(Context context) {
        // This check runs before the cached instance is used, so unsupported devices always get
        // null.
        if (isHoneywellScannerNotPresent())
            return null;

        if (instance != null)
            return instance;

        instance = new HoneywellScannerManager(context);

        return instance;
    }

    /**
     * Returns {@code true} if Build.MODEL matches
     * one of the values in {@code compatibleModels}, {@code false} otherwise.
     * If the model name is null or empty, the function returns {@code false}.
     *
     * @param compatibleModels an array containing the supported models (case insensitive).
     *
     * @return {@code true} if Build.MODEL matches
     * one of the values in {@code compatibleModels}, {@code false} otherwise.
     */
    private static boolean isCompatibleModel(String... compatibleModels) {
        String model = Build.MODEL;

        if (TextUtils.isEmpty(model))
            return false;

        // Both sides are lower-cased with Locale.US so the match does not depend on the device's
        // default locale. Empty entries in the list never match.
        model = model.toLowerCase(Locale.US);
        for (String supportedModel : compatibleModels) {
            if (!TextUtils.isEmpty(supportedModel) && model.equals(supportedModel.toLowerCase(Locale.US)))
                return true;
        }

        return false;
    }

    /**
     * Returns {@code true} if the device is not compatible with a supported Honeywell barcode scanner.
     *
     * @return {@code true} if the device is not compatible with a supported Honeywell barcode scanner,
     * {@code false} otherwise.
     */
    private static boolean isHoneywellScannerNotPresent() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (TextUtils.isEmpty(manufacturer) || TextUtils.isEmpty(model))
            return true;

        // Only these two manufacturer names, compared ignoring case, can pass; any other maker is
        // reported as not present.
        if ((manufacturer.compareToIgnoreCase("Honeywell") != 0) &&
            (manufacturer.compareToIgnoreCase("Foxconn International Holdings Limited") != 0))
            return true;

        model.equals("CN51 NCU");
        // The model must equal one of these names in full, ignoring case, with no prefix matching.
        // That is why "EDA50-011" and "ScanPal EDA50" are listed separately from "EDA50".
        return !isCompatibleModel("D75E", "CT50", "CN51 NCU", "EDA50", "EDA51", "EDA50-011", "ScanPal EDA50");
    }

    /**
     * Either releases or claims the barcode reader service, based on {@code lockCamera}.
     *
     * @param context the application context.
     * @param lockCamera {@code true} to claim (lock) the service, {@code false} to release it.
     */
    @Keep
    public static void reclaimIfNeeded(Context context, boolean lockCamera) {
        context = context.getApplicationContext();

        if (isHoneywellScannerNotPresent())
            return;

        // The first call may construct the manager here. The reader is then still null, so this
        // call returns without claiming or releasing anything.
        HoneywellScannerManager instance = getInstance(context);
        if (instance == null)
            return;

        BarcodeReader barcodeReader = instance.getBarcodeReader();
        if (barcodeReader == null)
            return;

        if (!lockCamera) {
            safeRelease(instance);
            return;
        }

        try {
            // A failed claim is only logged, and the caller is not told.
            barcodeReader.claim();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
        }
    }

    private static void safeRelease(HoneywellScannerManager manager) {
        BarcodeReader barcodeReader = manager.getBarcodeReader();
        if (barcodeReader == null)
            return;

        try {
            // Any exception from release is caught and logged, so releasing never throws to the
            // caller.
            barcodeReader.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBarcodeEvent(BarcodeReadEvent event) {
        String data = event.getBarcodeData();
        Intent intent = new Intent(DECODE_DATA_ACTION);
        intent.putExtra(EXTRA_BARCODE_STRING, data);
        context.sendBroadcast(intent);
    }

    /**
     * Failed reads are ignored; only successful decodes produce a broadcast.
     */
    @Override
    public void onFailureEvent(BarcodeFailureEvent failureEvent) { }
}
