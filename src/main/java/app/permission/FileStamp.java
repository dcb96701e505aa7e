/*
 * Pairs a file with its last-modified time, read once at construction, or with no time when none
 * was requested.
 */
package app.permission;

import java.io.File;
import java.util.Date;

public final class FileStamp {

   public final File file;
   public final Date modified;

   public FileStamp(final File file,
                    final boolean includeModifiedTime) {
      this.file = file;
      // The time is read now, not on later calls; File.lastModified gives 0 for a missing file.
      modified = includeModifiedTime ? new Date(file.lastModified()) : null;
   }

   public File getFile() {
      return file;
   }

   public long getModifiedTime() {
      // A time that was never read yields 0, the same value a missing file gives.
      if (modified == null) {
         return 0L;
      }

      return modified.getTime();
   }

}
