/*
 * Adds an enabled flag to BleResponse, parcelled as one byte after the base device and profile.
 */
package com.pelvera.android.blelibrary.response;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

public final class ProfileReadResponse extends BleResponse implements Parcelable {

    public boolean enabled;

    @Keep
    public ProfileReadResponse() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // True is written as 1 and false as 0.
        dest.writeByte(this.enabled ? (byte)1 : (byte)0);
    }

    public ProfileReadResponse(Parcel in) {
        super(in);
        // Read after super(in) so this byte lines up with writeToParcel; any nonzero byte gives
        // true.
        this.enabled = in.readByte() != 0;
    }

    public static final Creator<ProfileReadResponse> CREATOR = new ProfileReadResponseCreator();

    public static class ProfileReadResponseCreator implements Creator<ProfileReadResponse> {
        @Override
        public ProfileReadResponse createFromParcel(Parcel source) {
            return new ProfileReadResponse(source);
        }

        @Override
        public ProfileReadResponse[] newArray(int size) {
            return new ProfileReadResponse[size];
        }
    }
}
