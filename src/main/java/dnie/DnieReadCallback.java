package dnie;

/**
 * Receives progress percentages and messages, the finished card data, or the read failure.
 */
public interface DnieReadCallback {
	void onProgressUpdated(int progress, String message);

	void onDnieRead(DnieCardData dnie);

	void onDnieReadError(Exception ex);
}
