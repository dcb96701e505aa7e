/*
 * Describes one file-browser entry built from a File. The constructor resolves a MIME type and
 * derives the image, audio, video, text and database flags from it and from the extension. It then
 * builds a thumbnail and, for databases, loads a stored key string into info. The MIME flags must
 * be set before createThumbnail runs, because that method reads them and may reset type to 0.
 * renameFile renames the file on disk, rewrites matching entries in the shared history stack and
 * notifies the adapter.
 */
package app.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;

import app.crypto.SqlCipherHelper;
import app.error.ImageUtils;
import app.filebrowser.ui.FileListAdapter;
import app.resources2.DrawableIds;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Stack;

public final class FileItem {
   /**
    * Reassigned by renameFile and setFile; the constructor stores the absolute form.
    */
   public File file;
   public final int thumbnailSize;
   public final Drawable thumbnail;
   /**
    * Set from the MIME type or to the directory drawable id, then possibly reset to 0 by
    * createThumbnail on API 29 and later.
    */
   public int type;
   public final boolean directory;
   public final boolean removable;
   public final boolean selectable;
   public final boolean writable;
   public final boolean hidden;
   public final boolean image;
   public final boolean audio;
   public final boolean video;
   public final boolean text;
   public final boolean database;
   public final String info;
   /**
    * Stack of File entries shared with the caller; renameFile replaces entries equal to the old
    * file with the renamed one.
    */
   public final Stack history;

   public FileItem(Context context, Stack history, File file, boolean selectable, boolean removable, boolean writable, boolean hidden, int thumbnailSize) {
      context = context.getApplicationContext();
      this.history = history;
      this.file = file.getAbsoluteFile();
      this.selectable = selectable;
      this.removable = removable;
      this.writable = writable;
      this.hidden = hidden;
      this.thumbnailSize = thumbnailSize;
      // Never null, because getMimeType falls back to "" or a name-based guess, so the contains
      // checks below cannot hit null.
      String mimeType = getMimeType(file);
      // Anything that is not a regular file, including a path that does not exist, is treated as a
      // directory.
      if (file.isFile()) {
         this.type = this.getTypeFromMime(mimeType);
         this.directory = false;
      } else {
         this.type = DrawableIds.drawableBackground;
         this.directory = true;
      }

      this.image = mimeType.contains("image");
      this.audio = mimeType.contains("audio");
      this.video = mimeType.contains("video");
      // Must follow the directory and MIME flag assignments above, which createThumbnail reads.
      this.thumbnail = this.createThumbnail();
      // Classify by extension: database files vs. plain text files
      switch(this.getExtension()) {
      case "sqlite3":
      case "sqlite":
      case "db":
      case "db3":
      case "mbtiles":
         this.text = false;
         this.database = true;
         break;
      case "properties":
      case "js":
      case "css":
      case "ini":
      case "log":
      case "txt":
      case "vbs":
      case "xml":
      case "xne":
      case "java":
      case "json":
         this.text = true;
         this.database = false;
         break;
      default:
         this.text = false;
         this.database = false;
      }

      // Non-database files get an empty string, so hasInfo returns false for them.
      this.info = this.database ? SqlCipherHelper.loadStoredKey(context, this.file) : "";
   }

   /**
    * Tries the platform extension map first; if that yields nothing or throws, it falls back to
    * guessTypeFromName, whose coarse results ("image", "video", "file") still work with the
    * constructor's contains checks.
    */
   public static String getMimeType(File file) {
      String mimeType;
      try {
         mimeType = getMimeTypeFromFile(file);
      } catch (Exception e) {
         e.printStackTrace();
         mimeType = "";
      }

      if (TextUtils.isEmpty(mimeType)) {
         try {
            mimeType = guessTypeFromName(file);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return mimeType;
   }

   public static String getMimeTypeFromFile(File file) throws MalformedURLException {
      if (file == null) {
         return "";
      } else {
         MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
         if (mimeTypeMap == null) {
            return "";
         } else {
            // The extension is taken from the file's URL form and looked up in the platform map;
            // an unknown extension gives "".
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.toURL().toString()));
            return TextUtils.isEmpty(mimeType) ? "" : mimeType;
         }
      }
   }

   public static String guessTypeFromName(File file) {
      if (file == null) {
         return "";
      } else {
         String name = file.getName();
         if (TextUtils.isEmpty("*.jpg;*.png;*.bmp;*.gif")) {
            return "file";
         } else {
            if (!TextUtils.isEmpty(name)) {
               String[] patterns = "*.jpg;*.png;*.bmp;*.gif".split(";");
               int count = patterns.length;

               int index;
               for(index = 0; index < count; ++index) {
                  // Each pattern has its asterisk removed and is compared as a lower-case suffix.
                  // For example, "Photo.PNG" becomes "photo.png", which ends with ".png" and
                  // returns "image".
                  if (name.toLowerCase().endsWith(patterns[index].replace("*", "").toLowerCase())) {
                     return "image";
                  }
               }

               patterns = "*.3gp;*.mp4".split(";");
               count = patterns.length;

               for(index = 0; index < count; ++index) {
                  if (name.toLowerCase().endsWith(patterns[index].replace("*", "").toLowerCase())) {
                     return "video";
                  }
               }
            }

            // Also reached for an empty name or a name with none of the listed image or video
            // suffixes.
            return "file";
         }
      }
   }

   public static BitmapDrawable toDrawable(Bitmap bitmap) {
      return new BitmapDrawable(bitmap);
   }

   /**
    * Renames the file to the text in view within the same parent directory, and does nothing when
    * that text is empty. Throws IOException when read or write permission is missing, when the
    * target already exists, or when renameTo fails.
    */
   public void renameFile(FileListAdapter adapter, TextView view) throws IOException {
      CharSequence newName = view.getText();
      if (!TextUtils.isEmpty(newName)) {
         String parent = this.file.getParent();
         String directory;
         if (parent == null) {
            // A file with no parent is taken to sit at the root.
            directory = File.separator;
         } else {
            directory = parent;
         }

         File target = new File(directory, newName.toString());
         if (!this.file.canRead() || !this.file.canWrite()) {
            throw new IOException("Cannot rename file " + this.file.getAbsolutePath() + " to " + target.getAbsolutePath()
                    + ", insufficient permissions");
         }

         // A case-only change such as "a.txt" to "A.txt" passes even when exists() reports the
         // target, as on case-insensitive storage.
         if (target.exists() && !newName.toString().equalsIgnoreCase(this.file.getName())) {
            throw new IOException("Cannot rename file " + this.file.getAbsolutePath() + " to " + target.getAbsolutePath()
                    + ", target already exists");
         }

         if (!this.file.renameTo(target)) {
            throw new IOException("Cannot rename file " + this.file.getAbsolutePath() + " to " + target.getAbsolutePath());
         }

         // Must run before this.file is reassigned, since the scan compares entries against the
         // old file.
         if (!this.history.empty()) {
            ArrayList positions = new ArrayList();
            int size = this.history.size();

            int index;
            for(index = 0; index < size; ++index) {
               if (((File)this.history.get(index)).equals(this.file)) {
                  positions.add(Integer.valueOf(index));
               }
            }

            index = positions.size();

            for(size = 0; size < index; ++size) {
               int position = (Integer)positions.get(size);
               // Removing then inserting at the same index replaces the entry without shifting the
               // others, so the collected positions stay valid.
               this.history.remove(position);
               this.history.add(position, target);
            }
         }

         this.file = target;
         adapter.updateItem(this);
      }
   }

   public String getExtension() {
      String name = this.file.getName();
      int dotIndex = name.lastIndexOf('.');
      // Returns the text after the last dot with its case kept: "a.tar.gz" gives "gz", "README"
      // gives "", and ".nomedia" gives "nomedia".
      return dotIndex < 0 ? "" : name.substring(dotIndex + 1);
   }

   public File getFile() {
      return this.file;
   }

   public String getName() {
      return this.getFile().getName();
   }

   public int getType() {
      return this.type;
   }

   /**
    * Image types map to 0, video to drawableLogo and anything else to drawableIcon; audio gets no
    * separate value here.
    */
   public final int getTypeFromMime(String mimeType) {
      if (mimeType.contains("image")) {
         return 0;
      } else {
         return mimeType.contains("video") ? DrawableIds.drawableLogo : DrawableIds.drawableIcon;
      }
   }

   public final BitmapDrawable createThumbnail() {
      if (this.directory) {
         return null;
      } else {
         try {
            // Before API 29 only images get a thumbnail, loaded as a square bitmap of
            // thumbnailSize.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
               if (this.image) {
                  File source = this.file;
                  int size = this.thumbnailSize;
                  return toDrawable(ImageUtils.loadCachedBitmap(source, size, size, false));
               } else {
                  return null;
               }
            } else {
               // From API 29 the platform builds square thumbnails for image, audio and video
               // files, and type is then reset to 0.
               Size size = new Size(this.thumbnailSize, this.thumbnailSize);
               if (this.image) {
                  Bitmap bitmap = ThumbnailUtils.createImageThumbnail(this.file, size, null);
                  this.type = 0;
                  return toDrawable(bitmap);
               } else if (this.audio) {
                  Bitmap bitmap = ThumbnailUtils.createAudioThumbnail(this.file, size, null);
                  this.type = 0;
                  return toDrawable(bitmap);
               } else if (this.video) {
                  Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(this.file, size, null);
                  this.type = 0;
                  return toDrawable(bitmap);
               } else {
                  return null;
               }
            }
         } catch (Exception e) {
            // A failure whose description contains this text returns null without logging; every
            // other failure is logged and also returns null.
            if (Utils.describeException(e).contains("No embedded album art found")) {
               return null;
            } else {
               e.printStackTrace();
               return null;
            }
         }
      }
   }

   public String getInfo() {
      return this.info;
   }

   public Drawable getIcon() {
      return this.thumbnail;
   }

   public boolean isDatabase() {
      return this.database;
   }

   public boolean hasInfo() {
      return !TextUtils.isEmpty(this.info);
   }

   public boolean isDirectory() {
      return this.directory;
   }

   public boolean isWritable() {
      return this.writable;
   }

   public boolean isSelectable() {
      return this.selectable;
   }

   public boolean isHidden() {
      return this.hidden;
   }

   public boolean isText() {
      return this.text;
   }

   @Override
   public String toString() {
      return this.getFile().getName();
   }

   public boolean isRemovable() {
      return this.removable;
   }

   /**
    * Only replaces the reference: it touches neither the disk, the history nor the adapter, and it
    * does not make the path absolute.
    */
   public void setFile(File file) {
      this.file = file;
   }
}
