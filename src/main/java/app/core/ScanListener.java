/*
 * Receives BLE scan events: single results with their callback type, batched results, and failure
 * reasons.
 */
package app.core;

import android.bluetooth.le.ScanResult;

import java.util.List;

public interface ScanListener {

    void onBatchScanResults(List<ScanResult> results);

    void onScanFailed(int reason);

    void onScanResult(int callbackType, ScanResult result);
}
