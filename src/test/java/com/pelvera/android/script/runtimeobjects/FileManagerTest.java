package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.standin.LoopbackServers;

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

    @Test
    public void fileManagerUploadsEachParameterAndTheFileAsOnePartEach() throws Exception {
        String path = new File(dir("fm"), "subida.txt").getAbsolutePath();
        XOneFileManager files = create("FileManager");
        assertTrue(files.saveFile(path, "datos"));
        try (LoopbackServers.HttpEcho server = new LoopbackServers.HttpEcho("ok")) {
            files.uploadFile(obj("url", server.url("/up"), "file", path, "version", 1, "parameters", obj("user", "ana")));
            // the preamble, the parameter, the file and the closing "--"
            String[] parts = server.lastBody.split("--123456789XONEFILE987654321");
            assertEquals(4, parts.length);
            assertTrue(parts[1].endsWith("name=\"user\"\r\n\r\nana\r\n"));
            assertTrue(parts[2].endsWith("\r\n\r\ndatos\r\n"));
        }
    }
}
