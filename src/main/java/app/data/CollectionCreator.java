/*
 * Rebuilds XoneDataCollection objects from a Parcel through the collection's own Parcel
 * constructor, and allocates typed arrays of them for Android parceling.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import xone.runtime.core.XoneDataCollection;

public final class CollectionCreator implements Parcelable.Creator {
	@Override
	public XoneDataCollection createFromParcel(Parcel parcel) {
		return new XoneDataCollection(parcel);
	}

	@Override
	public XoneDataCollection[] newArray(int size) {
		return new XoneDataCollection[size];
	}
}
