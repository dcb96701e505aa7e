package app.promise;

/**
 * The executor of the first promise of a chain. It settles that promise by calling resolve or
 * reject, at once or later.
 */
public interface PromiseExecutor {
    void execute(PromiseHandler resolve, PromiseHandler reject);
}
