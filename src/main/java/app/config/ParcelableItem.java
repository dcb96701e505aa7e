/*
 * Carries a name and a priority across Android parcels. It writes the name and then the priority,
 * and the Parcel constructor, which CREATOR calls, reads them back in the same order.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableItem implements Parcelable
{
    public final String name;
    public final int priority;

    public static final Parcelable.Creator<ParcelableItem> CREATOR = new ParcelableItemCreator();

    public ParcelableItem(final String pName, final int pPriority)
    {
        this.name = pName;
        this.priority = pPriority;
    }

    public int getPriority()
    {
        return priority;
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public String getName()
    {
        return this.name;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(name);
        dest.writeInt(priority);
    }

    public ParcelableItem(final Parcel pIn)
    {
        this.name = pIn.readString();
        this.priority = pIn.readInt();
    }

    public static class ParcelableItemCreator implements Parcelable.Creator
    {
        @Override
        public ParcelableItem createFromParcel(Parcel source)
        {
            return new ParcelableItem(source);
        }

        @Override
        public ParcelableItem[] newArray(int size)
        {
            return new ParcelableItem[size];
        }
    }
}
