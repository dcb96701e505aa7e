package com.pelvera.interfaces;

import java.io.File;
import java.util.List;

/**
 * Turns Java class files into dex code. Implementations are loaded by name and are optional: with
 * none present, scripts run interpreted.
 */
public interface DexCompiler {
    byte[] compile(byte[] bytecode, int optimizationLevel, String className);

    void mergeDexFiles(File output, List<File> inputs, boolean overwrite);
}
