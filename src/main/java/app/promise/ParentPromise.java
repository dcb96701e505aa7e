package app.promise;

/**
 * The executor of the first promise of a chain. It settles that promise by calling resolve or
 * reject, at once or later.
 */
public interface ParentPromise {
    void execute(LabelStyle resolve, LabelStyle reject);
}
