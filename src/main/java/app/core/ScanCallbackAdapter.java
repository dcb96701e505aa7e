/*
 * Forwards the three BLE ScanCallback events it overrides to a ScanListener with their arguments
 * unchanged, so scan events reach code that implements an interface instead of extending
 * ScanCallback.
 */
package app.core;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

public final class ScanCallbackAdapter extends ScanCallback {

    public final ScanListener listener;

    public ScanCallbackAdapter(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        listener.onScanResult(callbackType, result);
    }

    @Override
    public void onScanFailed(int errorCode) {
        listener.onScanFailed(errorCode);
    }

    /**
     * The raw List reaches the List<ScanResult> parameter through an unchecked conversion, and its
     * elements are not type-checked here.
     */
    @Override
    public void onBatchScanResults(List results) {
        listener.onBatchScanResults(results);
    }
}
