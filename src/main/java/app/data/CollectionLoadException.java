/*
 * Coded error -1024 for a collection that cannot be loaded or is missing; collectionName turns a
 * null name into an empty string.
 */
package app.data;

import errors.CodedException;

public final class CollectionLoadException extends CodedException {
	public final String collectionName;

	public CollectionLoadException(String name) {
		super(-1024, "Collection " + name + " cannot be loaded or is missing.");
		collectionName = name != null ? name: "";
	}
}
