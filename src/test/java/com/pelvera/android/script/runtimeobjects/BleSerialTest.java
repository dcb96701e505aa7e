package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** bleSerial: the scan for a UART module reports the first device found and stops. */
public class BleSerialTest extends RuntimeObjectTestBase {

    @Test
    public void bleSerialReportsTheFirstModuleFoundAndStopsScanning() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice module = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(module).setName("Modulo UART");
        BlockingQueue<Object> found = new LinkedBlockingQueue<>();

        BleSerialPort port = (BleSerialPort) app.findObject("bleSerial");
        port.startLeScan(collect(found));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(module, -50, new byte[0]);
        assertEquals("Modulo UART", found.poll(5, TimeUnit.SECONDS));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
