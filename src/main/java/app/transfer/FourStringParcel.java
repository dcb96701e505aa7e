/*
 * Carries four strings across Parcel boundaries, writing a format version first. writeToParcel
 * writes version 2 and then the strings in a fixed order. The Parcel constructor, reached through
 * CREATOR, checks the version and reads the strings back in the same order. The nested Builder
 * collects values in public fields and hands them to the four-argument constructor.
 */
package app.transfer;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.xone.statesaver.StateSaverException;

public final class FourStringParcel implements Parcelable {

   /**
    * Mutable helper whose setters each return the builder for chaining. build passes along
    * whatever has been set, leaving unset values null.
    */
   public static class Builder {

      public String first;
      public String second;
      public String third;
      public String fourth;

      public FourStringParcel build() {
         return new FourStringParcel(first, second, third, fourth);
      }

      public Builder setSecond(final String second) {
         this.second = second;

         return this;
      }

      public Builder setThird(final String third) {
         this.third = third;

         return this;
      }

      public Builder setFirst(final String first) {
         this.first = first;

         return this;
      }

   }

   public final String first;
   public final String second;
   public final String third;
   public final String fourth;

   public FourStringParcel(final String first,
                           final String second,
                           final String third,
                           final String fourth) {
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
   }

   public FourStringParcel(final Parcel source) {
      // Read before the strings; it must match the value written in writeToParcel.
      final var version = source.readInt();

      // Only parcel format version 2 is understood
      if (version != 2) {
         throw new StateSaverException();
      }
      // Reads must follow the write order of first, second, third, fourth, or values land in the
      // wrong fields.
      first = source.readString();
      second = source.readString();
      third = source.readString();
      fourth = source.readString();
   }

   public String getSecond() {
      return second;
   }

   public String getThird() {
      return third;
   }

   public String getFirst() {
      return first;
   }

   public String getFourth() {
      return fourth;
   }

   /**
    * Android uses this to rebuild instances from a Parcel; createFromParcel throws when the
    * version is not 2.
    */
   public static final Creator<FourStringParcel> CREATOR
         = new Creator<FourStringParcel>() {
      @Override
      public FourStringParcel createFromParcel(final Parcel in) {
         return new FourStringParcel(in);
      }

      @Override
      public FourStringParcel[] newArray(final int size) {
         return new FourStringParcel[size];
      }
   };

   @Override
   public int describeContents() {
      // Returns 0 because no file descriptors or other special objects are written.
      return 0;
   }

   @Override
   public void writeToParcel(final Parcel dest,
                             final int flags) {
      // Changing this value also requires changing the check in the Parcel constructor, which
      // rejects anything but 2.
      final var version = 2;

      dest.writeInt(version);
      dest.writeString(first);
      dest.writeString(second);
      dest.writeString(third);
      dest.writeString(fourth);
   }

}
