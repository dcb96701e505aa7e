package datagroups;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import dnie.util.ByteUtils;

/**
 * A data group holding an image (face DG2, signature DG7): the image is found in its data object
 * by the JPEG or JPEG 2000 signature.
 */
public abstract class ImageDataGroup extends LdsFile {

    public ImageDataGroup(byte[] bytes) {
        super(bytes);
    }

    /**
     * The tags the image data may be in, in order of preference.
     */
    public abstract int[] imageTags();

    public byte[] getImage() {
        byte[] data = null;
        for (int tag : imageTags()) {
            data = find(tag);
            if (data != null)
                break;
        }
        if (data == null)
            return null;
        for (int i = 0; i + 3 < data.length; i++) {
            final boolean jpeg = (data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8 && (data[i + 2] & 0xFF) == 0xFF;
            final boolean j2k = (data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0x4F && (data[i + 2] & 0xFF) == 0xFF && (data[i + 3] & 0xFF) == 0x51;
            final boolean jp2 = i + 7 < data.length && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 0 && data[i + 3] == 0x0C && data[i + 4] == 0x6A && data[i + 5] == 0x50;
            if (jpeg || j2k || jp2)
                return Arrays.copyOfRange(data, i, data.length);
        }
        return data;
    }

    /**
     * Writes the image in the format the file extension names when Android can decode it; an image
     * it cannot decode (JPEG 2000) is written as it is.
     */
    public void saveToFile(File file) {
        final byte[] image = getImage();
        if (image == null)
            throw new IllegalStateException("No image found in the data group");
        try (OutputStream out = new FileOutputStream(file)) {
            final Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap != null)
                bitmap.compress(ByteUtils.getCompressFormat(file), 100, out);
            else
                out.write(image);
        } catch (IOException e) {
            throw ByteUtils.wrapException(e);
        }
    }
}
