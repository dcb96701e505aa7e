package progress;

/**
 * Told once for each step of a long operation (e.g. each file that a folder copy has copied).
 */
public interface IProgress {
    void onProgress();
}
