package compiler;

/**
 * The Java class that Rhino generated for one script: its name and its class file bytes.
 */
public final class CompiledOutput {
    public final String className;
    public final byte[] bytecode;

    public CompiledOutput(String className, byte[] bytecode) {
        this.className = className;
        this.bytecode = bytecode;
    }

    public String getClassName() {
        return className;
    }

    public byte[] getBytecode() {
        return bytecode;
    }
}
