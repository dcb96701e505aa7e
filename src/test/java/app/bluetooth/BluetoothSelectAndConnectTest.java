package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;
import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothSocket;

import selector.SelectorViews;

/**
 * Classic Bluetooth as a script reaches it: BluetoothSerialPort opens the device selector, the
 * discovery lists a device, the user picks it, and Connect() opens an RFCOMM link to the picked one.
 */
public class BluetoothSelectAndConnectTest extends RuntimeObjectTestBase {

    @Test
    public void pickedDeviceIsConnectedAndTalkedTo() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

        BluetoothSerialPort port = create("BluetoothSerialPort");
        port.selectBluetoothDevice();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothDeviceSelector.class.getName(), started.getComponent().getClassName());
        BluetoothDeviceSelector selector = Robolectric.buildActivity(BluetoothDeviceSelector.class, started).setup().get();

        // the discovery finds a printer
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Impresora");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = selector.findViewById(SelectorViews.deviceList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());

        // the user picks it: it is stored and the selector closes
        list.getChildAt(0).performClick();
        assertTrue(selector.isFinishing());

        // Connect() without an address takes the picked device
        port.connect();
        Field field = BluetoothSerialPort.class.getDeclaredField("bluetoothSocket");
        field.setAccessible(true);
        ShadowBluetoothSocket socket = shadowOf((BluetoothSocket) field.get(port));
        assertTrue(port.isOpen());

        assertTrue(port.write("hola"));
        InputStream sent = socket.getOutputStreamSink();
        byte[] bytes = new byte[4];
        assertEquals(4, sent.read(bytes));
        assertEquals("hola", new String(bytes, StandardCharsets.UTF_8));

        socket.getInputStreamFeeder().write("OK".getBytes(StandardCharsets.UTF_8));
        socket.getInputStreamFeeder().flush();
        assertEquals("OK", port.read(2));
        port.disconnect();
    }

    @Test
    public void writeFromAnOffsetSendsTheRestOfTheData() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothSerialPort port = create("BluetoothSerialPort");
        port.connect("00:11:22:33:44:55");
        Field field = BluetoothSerialPort.class.getDeclaredField("bluetoothSocket");
        field.setAccessible(true);
        InputStream sent = shadowOf((BluetoothSocket) field.get(port)).getOutputStreamSink();

        assertTrue(port.write(obj("data", "xxhola".getBytes(StandardCharsets.UTF_8), "offset", 2)));
        byte[] bytes = new byte[4];
        assertEquals(4, sent.read(bytes));
        assertEquals("hola", new String(bytes, StandardCharsets.UTF_8));
        port.disconnect();
    }
}
