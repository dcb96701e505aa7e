package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** ImageDrawing: a drawing saved to a file, and the ImageInfo of that file. */
public class ImagesTest extends RuntimeObjectTestBase {

    @Test
    public void imageDrawingSavesADrawingThatImageInfoMeasures() {
        String target = new File(dir("img"), "gray.png").getAbsolutePath();
        ImageDrawing drawing = create("ImageDrawing");
        String saved = drawing.create(40, 30).setGrayscale().save(target);
        assertEquals(target, saved);
        assertTrue(new File(target).length() > 0);
        ImageInfo info = drawing.getImageInfo(target);
        assertEquals(40, info.getWidth());
        assertEquals(30, info.getHeight());
    }
}
