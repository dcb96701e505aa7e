/*
 * Declares debugger hooks: scope and instruction notices, a breakpoint check by URI and line,
 * break flags and the current block.
 */
package app.core;

public interface DebugListener {
    void ScopeChanged();
    void InstructionReady();
    void InstructionCompleted();
    boolean CheckBreakpoint(String uri, int line);
    boolean getBreakPending();
    Object getCurrentBlock();
    boolean getPropagateBreak();
    void Break(boolean breaking);
    void setCurrentBlock(Object block);
}
