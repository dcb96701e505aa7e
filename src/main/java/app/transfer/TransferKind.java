/*
 * Names the transfer directions that can be given priority. fromString parses them from text
 * without regard to case, with Undefined as the fallback.
 */
package app.transfer;

import android.text.TextUtils;

import java.util.Locale;

public enum TransferKind {
   Downloads("downloads"),
   Uploads("uploads"),
   Undefined("undefined");

   public static TransferKind[] all() {
      return new TransferKind[]{
            Downloads,
            Uploads,
            Undefined
      };
   }

   /**
    * For example, "UPLOADS" lowercases to "uploads" and returns Uploads, while null, empty text or
    * "both" give Undefined.
    */
   public static TransferKind fromString(final String sPriority) {
      if (TextUtils.isEmpty(sPriority)) {
         return Undefined;
      }

      // Locale.US keeps the lowercasing independent of the device language.
      final var sLowerCaseName = sPriority.toLowerCase(Locale.US);
      switch (sLowerCaseName) {
         case "downloads":
            return Downloads;
         case "uploads":
            return Uploads;
      }

      return Undefined;
   }

   public final String value;

   TransferKind(final String value) {
      this.value = value;
   }

   @Override
   public String toString() {
      // Returns the lowercase text, so fromString(kind.toString()) yields the same constant.
      return value;
   }

}
