package com.pelvera.android.dexcompiler.r8;

import android.os.Build;

import androidx.annotation.Keep;

import com.android.tools.r8.ByteDataView;
import com.android.tools.r8.CompilationFailedException;
import com.android.tools.r8.CompilationMode;
import com.android.tools.r8.D8;
import com.android.tools.r8.D8Command;
import com.android.tools.r8.DexIndexedConsumer;
import com.android.tools.r8.DiagnosticsHandler;
import com.android.tools.r8.origin.Origin;
import com.pelvera.interfaces.DexCompiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.error.Throwables;

/**
 * Dexes the class files of compiled scripts, and merges their dex files, with D8. Loaded by name
 * from XOneJavascript.getDexCompiler.
 */
@Keep
public final class D8DexCompiler implements DexCompiler {

    @Override
    public byte[] compile(byte[] bytecode, int optimizationLevel, String className) {
        return run(D8Command.builder().addClassProgramData(bytecode, Origin.unknown()));
    }

    /**
     * The output may be one of the inputs: all of them are read before it is written. It is left
     * read-only, as a dex must be before it is loaded.
     */
    @Override
    public void mergeDexFiles(File output, List<File> inputs, boolean overwrite) {
        List<java.nio.file.Path> paths = new ArrayList<>();
        for (File input : inputs)
            paths.add(input.toPath());
        byte[] dex = run(D8Command.builder().addProgramFiles(paths));
        try {
            if (overwrite)
                Files.deleteIfExists(output.toPath());
            Files.write(output.toPath(), dex, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            if (!output.setReadOnly())
                throw new IOException("Cannot set file " + output.getAbsolutePath() + " as read only");
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Scripts call into Rhino, which is not handed to D8, so nothing is desugared.
     */
    private static byte[] run(D8Command.Builder builder) {
        final byte[][] dex = new byte[1][];
        builder.setMode(CompilationMode.RELEASE)
                .setMinApiLevel(Build.VERSION.SDK_INT)
                .setDisableDesugaring(true)
                .setProgramConsumer(new DexIndexedConsumer.ForwardingConsumer(null) {
                    @Override
                    public void accept(int fileIndex, ByteDataView data, Set<String> descriptors, DiagnosticsHandler handler) {
                        dex[0] = data.copyByteData();
                    }
                });
        try {
            D8.run(builder.build());
        } catch (CompilationFailedException e) {
            throw Throwables.propagate(e);
        }
        return dex[0];
    }
}
