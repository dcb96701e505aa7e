package invocation;

/**
 * How a script reaches a member of a runtime object through IRuntimeObject.Invoke: as a call, or
 * as a property read or write.
 */
public enum CallContext {
    Method,
    GetProperty,
    SetProperty
}
