package com.pelvera.interfaces;

/**
 * The script object "BarcodeGenerator": renders a code of the given type into an image file.
 */
public interface BarcodeGenerator {
    void setType(String type);

    void setResolution(int width, int height);

    void setDestinationFile(String path);

    void setMargin(int margin);

    void generate(String data);
}
