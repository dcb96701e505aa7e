package barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.honeywell.aidc.BarcodeReader;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.honeywell.scanner.HoneywellScannerManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.menu.BarcodeScanResult;

/**
 * Barcodes read from camera frames by the camera control (ZXing, and the ML Kit path) and by a
 * Honeywell hardware scanner, whose decoded text is broadcast to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    static final int SIZE = 240;

    /** A camera frame (luminance plane) showing the code on a white field. */
    static byte[] frame(BarcodeFormat format, String text) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, 160, 160);
        byte[] y = new byte[SIZE * SIZE];
        java.util.Arrays.fill(y, (byte) 255);
        int ox = (SIZE - m.getWidth()) / 2, oy = (SIZE - m.getHeight()) / 2;
        for (int r = 0; r < m.getHeight(); r++)
            for (int c = 0; c < m.getWidth(); c++)
                if (m.get(c, r))
                    y[(oy + r) * SIZE + ox + c] = 0;
        return y;
    }

    XOneCameraView camera(String codeType) {
        XOneCameraView view = new XOneCameraView(RuntimeEnvironment.getApplication(), null);
        view.barcodeTypes = codeType;
        view.cameraApi = "v1";
        view.initCameraX(0);
        return view;
    }

    @Test
    public void cameraControlDecodesAnAztecCodeWithZxing() throws Exception {
        BarcodeScanResult result = camera("aztec").decodeBarcodeZxing(frame(BarcodeFormat.AZTEC, "PELVERA-42"), null, SIZE, SIZE);
        assertNotNull(result);
        assertEquals("PELVERA-42", result.getText());
        assertEquals("aztec", result.getFormat());
    }

    @Test
    public void cameraControlFindsNoCodeInAnEmptyFrame() {
        byte[] blank = new byte[SIZE * SIZE];
        java.util.Arrays.fill(blank, (byte) 255);
        assertNull(camera("").decodeBarcodeZxing(blank, null, SIZE, SIZE));
    }

    @Test
    public void mlKitPathHandsTheFrameOnToZxing() throws Exception {
        XOneCameraView view = camera("qrcode");
        byte[] frame = frame(BarcodeFormat.QR_CODE, "https://example.org/x");
        // frames are analysed off the main thread (ML Kit's Tasks.await refuses the main thread)
        java.util.concurrent.ExecutorService analysis = java.util.concurrent.Executors.newSingleThreadExecutor();
        BarcodeScanResult result = analysis.submit(() -> view.decodeBarcodeMlKit(frame, null, SIZE, SIZE)).get();
        analysis.shutdown();
        assertNotNull(result);
        assertEquals("https://example.org/x", result.getText());
        assertEquals("qrcode", result.getFormat());
    }

    @Test
    public void honeywellScannerBroadcastsTheDecodedCode() throws Exception {
        ShadowBuild.setManufacturer("Honeywell");
        ShadowBuild.setModel("CT50");
        Application app = RuntimeEnvironment.getApplication();
        HoneywellScannerManager.reclaimIfNeeded(app, true);
        HoneywellScannerManager.reclaimIfNeeded(app, true);
        BarcodeReader.getDeviceReader().scan(frame(BarcodeFormat.CODE_128, "ABC-123"), SIZE, SIZE);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.ACTION_DECODE_DATA", last.getAction());
        assertEquals("ABC-123", last.getStringExtra("barcode_string"));
    }
}
