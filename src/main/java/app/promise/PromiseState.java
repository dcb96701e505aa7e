package app.promise;

public enum PromiseState {
    PENDING,
    FULFILLED,
    REJECTED
}
