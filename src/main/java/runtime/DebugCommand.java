package runtime;

/**
 * Commands of the script debugger protocol; on the wire each is its position in this list.
 */
public enum DebugCommand {
    BreakOnNextInstruction,
    WaitForBreak,
    GetCurrentCode,
    GetCurrentCodeLine,
    StepInto,
    StepOver,
    FreeRun,
    GetState,
    GetLocalVariables,
    GetCurrentModuleName,
    GetModuleList,
    GetModuleCode,
    AddBreakpoint,
    EvaluateExpression,
    RemoveBreakpoint,
    GetThreadList,
    GetActiveThread,
    ActivateThread;

    /**
     * Null for a code outside the list.
     */
    public static DebugCommand fromCode(int code) {
        DebugCommand[] commands = values();
        return code >= 0 && code < commands.length ? commands[code] : null;
    }
}
