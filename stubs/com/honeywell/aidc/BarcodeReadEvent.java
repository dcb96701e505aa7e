// Stand-in for the Honeywell AIDC scanner SDK (com.honeywell.aidc), which no registry serves. Only the
// members the project calls.
package com.honeywell.aidc;

public final class BarcodeReadEvent {

    private final String barcodeData;

    public BarcodeReadEvent(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
