/*
 * Pairs a path string with a mutable display name; only the path decides identity.
 */
package app.file;

import java.io.File;

public final class FilePath {
   public final String path;
   public String name;

   public FilePath(String path, String name) {
      this.path = path;
      this.name = name;
   }

   public File toFile() {
      return new File(this.path);
   }

   public String getName() {
      return this.name;
   }

   public String getPath() {
      return this.path;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && FilePath.class == other.getClass()) {
         FilePath otherPath = (FilePath)other;
         return this.path.equals(otherPath.path);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return this.path.hashCode();
   }
}
