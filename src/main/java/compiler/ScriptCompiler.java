package compiler;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.optimizer.ClassCompiler;

/**
 * Compiles JavaScript source to the class file of a Rhino Script, named by the caller, so that it
 * can be turned into dex code and loaded later.
 */
public final class ScriptCompiler {
    public final ClassCompiler compiler;

    public ScriptCompiler(CompilerEnvirons compilerEnv) {
        this.compiler = new ClassCompiler(compilerEnv);
    }

    public CompiledOutput compileInclude(String source, String sourceName, int lineNumber, String className) {
        return compile(source, sourceName, lineNumber, className);
    }

    public CompiledOutput compileScript(String source, String sourceName, int lineNumber, String className) {
        return compile(source, sourceName, lineNumber, className);
    }

    /**
     * ClassCompiler returns pairs of class name and class bytes; the first pair is the script
     * class itself.
     */
    public CompiledOutput compile(String source, String sourceName, int lineNumber, String className) {
        Object[] classes = compiler.compileToClassFiles(source, sourceName, lineNumber, className);
        return new CompiledOutput((String) classes[0], (byte[]) classes[1]);
    }
}
