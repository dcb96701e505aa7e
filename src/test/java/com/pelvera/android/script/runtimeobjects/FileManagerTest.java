package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** FileManager: the app's own files. */
public class FileManagerTest extends RuntimeObjectTestBase {

    @Test
    public void fileManagerSavesAppendsCopiesAndReadsAFile() {
        String path = new File(dir("fm"), "notas.txt").getAbsolutePath();
        String copy = new File(dir("fm"), "copia.txt").getAbsolutePath();
        XOneFileManager files = create("FileManager");
        assertTrue(files.saveFile(path, "hola"));
        assertTrue(files.saveFile(path, " mundo\n", true));
        assertEquals(0, files.copy(path, copy));
        assertEquals("hola mundo\n", files.readFile(copy));
        assertEquals(11L, files.getSize(copy));
    }
}
