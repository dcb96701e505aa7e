// Stand-in for ML Kit vision common (com.google.mlkit:vision-common), which no registry here serves.
// Only the members the project calls. The stand-in scanner only needs the luminance (Y) plane.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public final class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * NV21 and YV12 both start with the full-size Y plane, which is what is kept.
     */
    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        return new InputImage(bytes, width, height, rotationDegrees);
    }

    /**
     * Copies the first plane (Y of YUV_420_888) row by row, dropping any row padding.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        final Image.Plane plane = image.getPlanes()[0];
        final ByteBuffer buffer = plane.getBuffer();
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int rowStride = plane.getRowStride();
        final int pixelStride = plane.getPixelStride();
        final byte[] data = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                data[y * width + x] = buffer.get(y * rowStride + x * pixelStride);
        }
        return new InputImage(data, width, height, rotationDegrees);
    }

    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
