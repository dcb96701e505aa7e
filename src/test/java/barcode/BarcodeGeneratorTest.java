package barcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pelvera.android.script.runtimeobjects.RuntimeObjectTestBase;
import com.pelvera.interfaces.BarcodeGenerator;

import java.io.File;

import org.junit.Test;

/**
 * The script object "BarcodeGenerator" (also used by XOneNFC.GenerateMdmQrCode): the code it
 * writes to the image file reads back as the data it was given.
 * Pending until the factory maps "BarcodeGenerator" to barcode.BarcodeGeneratorObject.
 */
public class BarcodeGeneratorTest extends RuntimeObjectTestBase {

    @Test
    public void generatedAztecCodeReadsBack() throws Exception {
        BarcodeGenerator generator = create("BarcodeGenerator");
        File png = new File(dir("codes"), "ticket.png");
        generator.setType("aztec");
        generator.setResolution(200, 200);
        generator.setMargin(4);
        generator.setDestinationFile(png.getPath());
        generator.generate("TICKET-0042");

        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))));
        assertEquals("TICKET-0042", read.getText());
        assertEquals(com.google.zxing.BarcodeFormat.AZTEC, read.getBarcodeFormat());
    }
}
