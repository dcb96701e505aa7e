package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvera.interfaces.IRuntimeObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import invocation.CallContext;

import org.junit.Test;

/** File and FileSystemObject (VBScript CreateObject). */
public class FilesTest extends RuntimeObjectTestBase {

    @Test
    public void vbsFileWritesLinesAndReadsThemBack() {
        String path = new File(dir("vbfile"), "log.txt").getAbsolutePath();
        IRuntimeObject f = app.getRuntimeObject("File");
        f.Invoke("Open", CallContext.Method, new Object[] { path, 2 });
        f.Invoke("LinePrint", CallContext.Method, new Object[] { "uno" });
        f.Invoke("LinePrint", CallContext.Method, new Object[] { "dos" });
        f.Invoke("Close", CallContext.Method, new Object[0]);
        assertEquals(8L, ((Number) f.Invoke("LOF", CallContext.Method, new Object[0])).longValue());

        f.Invoke("Open", CallContext.Method, new Object[] { path, 1 });
        assertEquals("uno", f.Invoke("LineInputString", CallContext.Method, new Object[0]));
        assertEquals("dos", f.Invoke("LineInputString", CallContext.Method, new Object[0]));
        f.Invoke("LineInputString", CallContext.Method, new Object[0]);
        assertEquals(Boolean.TRUE, f.Invoke("EOF", CallContext.Method, new Object[0]));
        f.Invoke("Close", CallContext.Method, new Object[0]);
    }

    @Test
    public void vbsFileInputGivesOnlyTheBytesLeftInTheFile() throws Exception {
        File file = new File(dir("vbinput"), "short.txt");
        Files.write(file.toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        IRuntimeObject f = app.getRuntimeObject("File");
        f.Invoke("Open", CallContext.Method, new Object[] { file.getAbsolutePath(), 1 });
        assertEquals("12345", f.Invoke("Input", CallContext.Method, new Object[] { 10 }));
        f.Invoke("Close", CallContext.Method, new Object[0]);
    }

    @Test
    public void vbsFileSystemObjectCopiesMeasuresAndListsFiles() throws Exception {
        File d = dir("fso");
        File src = new File(d, "a.txt");
        Files.write(src.toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        IRuntimeObject fso = app.getRuntimeObject("FileSystemObject");
        String copy = new File(d, "b.txt").getAbsolutePath();
        fso.Invoke("CopyFile", CallContext.Method, new Object[] { src.getAbsolutePath(), copy });
        assertEquals(5L, ((Number) fso.Invoke("FileLen", CallContext.Method, new Object[] { copy })).longValue());
        String first = (String) fso.Invoke("Dir", CallContext.Method, new Object[] { d.getAbsolutePath() });
        String second = (String) fso.Invoke("Dir", CallContext.Method, new Object[] { "" });
        assertEquals("a.txt,b.txt", first.compareTo(second) < 0 ? first + "," + second : second + "," + first);
    }
}
