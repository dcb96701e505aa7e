// Stand-in for the Honeywell AIDC scanner SDK (com.honeywell.aidc), which no registry serves. Only the
// members the project calls. scan() is the scanner engine reading a frame: it hands the decoding on to ZXing.
package com.honeywell.aidc;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean claimed;

    static BarcodeReader last;

    BarcodeReader() {
        last = this;
    }

    /**
     * The reader the last AidcManager created (the device has one scanner).
     */
    public static BarcodeReader getDeviceReader() {
        return last;
    }

    /**
     * The scanner reads a frame (luminance bytes): a decoded code goes to the barcode listeners as
     * a read event, no code as a failure event. An unclaimed reader does not scan.
     */
    public void scan(byte[] luminance, int width, int height) {
        if (!claimed)
            return;
        try {
            final String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)))).getText();
            for (BarcodeListener listener : new ArrayList<>(barcodeListeners))
                listener.onBarcodeEvent(new BarcodeReadEvent(text));
        } catch (NotFoundException e) {
            for (BarcodeListener listener : new ArrayList<>(barcodeListeners))
                listener.onFailureEvent(new BarcodeFailureEvent());
        }
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        properties.put(name, value);
    }

    public void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public void claim() throws ScannerUnavailableException {
        claimed = true;
    }

    public void release() {
        claimed = false;
    }
}
