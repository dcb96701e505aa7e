package markers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tag a script gives a Google map marker. Text and numbers survive parcelling.
 */
public final class MarkerTag implements Parcelable {

    public final Object value;

    public MarkerTag(final Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeValue(value);
    }

    public static final Creator<MarkerTag> CREATOR = new Creator<MarkerTag>() {
        @Override
        public MarkerTag createFromParcel(final Parcel source) {
            return new MarkerTag(source.readValue(MarkerTag.class.getClassLoader()));
        }

        @Override
        public MarkerTag[] newArray(final int size) {
            return new MarkerTag[size];
        }
    };
}
