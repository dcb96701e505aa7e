/*
 * Supplies the entries of a storage-location spinner in a file browser. The constructor fills the
 * list with a placeholder, app data, external storage, DCIM, Downloads and any removable volumes.
 * Each row is a new TextView tagged with its FilePath. A click opens the popup if it is closed;
 * otherwise it moves the XoneFileBrowser to that path, refreshes the list and dismisses the popup,
 * reading and driving the popup by reflection on the spinner's mPopup field.
 */
package app.filebrowser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.pelvera.android.browser.activities.XoneFileBrowser;

import app.error.Reflect;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.resources2.StringIds;

import app.activity.BaseDialogActivity;

import app.file.FilePath;

public final class StorageLocationAdapter extends BaseAdapter {
   public final Context context;
   public final AppCompatSpinner spinner;
   public final List items = new LinkedList();

   public StorageLocationAdapter(AppCompatSpinner spinner) {
      this.spinner = spinner;
      this.context = spinner.getContext();
      this.loadLocations();
   }

   /**
    * The entry is skipped when items already contains an equal FilePath, judged by FilePath's own
    * equality.
    */
   public final void addLocation(File file, int labelId) {
      String label = this.resolveLabel(file, this.context.getString(labelId));
      FilePath path = new FilePath(file.getAbsolutePath(), label);
      if (!this.items.contains(path)) {
         this.items.add(path);
      }
   }

   public final void addLocationWithLabel(FilePath path, int labelId) {
      String name = path.getName();
      String label = name;
      // Removable volumes arrive with an empty name, so they take the resource label, which
      // resolveLabel may then wrap.
      if (TextUtils.isEmpty(name)) {
         label = this.context.getString(labelId);
      }

      path.setName(this.resolveLabel(path.toFile(), label));
      if (!this.items.contains(path)) {
         this.items.add(path);
      }
   }

   public final void addPlaceholder() {
      FilePath path = new FilePath("", "");
      if (!this.items.contains(path)) {
         this.items.add(path);
      }
   }

   public static void applyRippleBackground(View view) {
      // recycle runs in finally, so the TypedArray is released even if getDrawable throws.
      TypedArray attributes = view.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});

      Drawable ripple;
      try {
         ripple = attributes.getDrawable(0);
      } finally {
         attributes.recycle();
      }

      Drawable background = view.getBackground();
      // An existing background stays under the ripple by layering the two; a view with no
      // background gets the ripple alone.
      if (background != null) {
         view.setBackground(new LayerDrawable(new Drawable[]{background, ripple}));
      } else {
         view.setBackground(ripple);
      }
   }

   public final Boolean isPopupShowing() {
      Object result = Reflect.invokeByName(Reflect.getFieldValue(this.spinner, "mPopup"), "isShowing");
      // Any non-Boolean result becomes null, which onItemClicked treats the same as a showing
      // popup.
      return result instanceof Boolean ? (Boolean)result : null;
   }

   /**
    * Returns the label unchanged unless the file lies on removable storage, in which case it is
    * formatted into StringIds.removableStorageFormat.
    */
   public final String resolveLabel(File file, String label) {
      try {
         if (Environment.isExternalStorageRemovable(file)) {
            return this.context.getString(StringIds.removableStorageFormat, label);
         }
      } catch (IllegalArgumentException e) {
         // Not a storage volume path: keep the plain label
      }
      return label;
   }

   @Override
   public int getCount() {
      return this.items.size();
   }

   @Override
   public FilePath getItem(int position) {
      return (FilePath)this.items.get(position);
   }

   @Override
   public long getItemId(int position) {
      return (long)position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      FilePath item = this.getItem(position);
      // convertView is not reused, so each call builds a new TextView whose tag and click listener
      // match the current position.
      TextView textView = new TextView(this.context);
      textView.setTypeface(BaseDialogActivity.loadTypeface(this.context));
      textView.setText(item.getName());
      textView.setGravity(Gravity.CENTER_VERTICAL);
      // The row height is 40dp converted to pixels, for example 80 px at a display density of 2.0.
      int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0F, this.context.getResources().getDisplayMetrics());
      textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
      textView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View clicked) {
            StorageLocationAdapter.this.onItemClicked(clicked);
         }
      });
      textView.setTag(item);
      applyRippleBackground(textView);
      return textView;
   }

   public void setSelectedPath(String path) {
      FilePath selected = new FilePath(path, path);
      // remove(0) throws on an empty list, but loadLocations first adds the placeholder to the
      // empty list, so slot 0 exists after construction.
      this.items.remove(0);
      this.items.add(0, selected);
      this.notifyDataSetChanged();
   }

   public final void dismissPopup() {
      Reflect.invokeByName(Reflect.getFieldValue(this.spinner, "mPopup"), "dismiss");
   }

   /**
    * Each call climbs one parent until a directory containing a Downloads folder is found,
    * returning null once getParentFile runs out.
    */
   public final File findStorageRoot(File directory) {
      if (directory == null) {
         return null;
      } else {
         return (new File(directory, Environment.DIRECTORY_DOWNLOADS)).exists() ? directory : this.findStorageRoot(directory.getParentFile());
      }
   }

   public final List findRemovableVolumes() {
      ArrayList volumes = new ArrayList();
      // A null type asks for the app's base external files directory on each volume, and an entry
      // can be null for an unavailable volume, hence the null check below.
      File[] dirs = androidx.core.content.ContextCompat.getExternalFilesDirs(this.context, (String)null);
      int count = dirs.length;

      for(int i = 0; i < count; ++i) {
         File dir = dirs[i];
         if (dir != null && Environment.isExternalStorageRemovable(dir)) {
            // The search starts from the parent of the app-specific directory and climbs to the
            // volume root, which is recognised by its Downloads folder.
            dir = this.findStorageRoot(dir.getParentFile());
            if (dir != null) {
               // The name is left empty so that addLocationWithLabel supplies the
               // removable-storage label.
               volumes.add(new FilePath(dir.getAbsolutePath(), ""));
            }
         }
      }

      return volumes;
   }

   public final void loadLocations() {
      this.addPlaceholder();
      File dir = this.context.getFilesDir().getParentFile();
      if (dir != null && dir.canRead()) {
         this.addLocation(dir, StringIds.appData);
      }

      dir = Environment.getExternalStorageDirectory();
      if (dir != null && dir.canRead()) {
         this.addLocation(dir, StringIds.externalStorage);
      }

      dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
      if (dir != null && dir.canRead()) {
         this.addLocation(dir, StringIds.dcim);
      }

      dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      if (dir != null && dir.canRead()) {
         this.addLocation(dir, StringIds.downloads);
      }

      Iterator iterator = this.findRemovableVolumes().iterator();

      while(iterator.hasNext()) {
         FilePath volume = (FilePath)iterator.next();
         this.addLocationWithLabel(volume, StringIds.removableStorage);
      }

   }

   public final void onItemClicked(View view) {
      Boolean showing = this.isPopupShowing();
      // A closed popup (false) makes the click open it through performClick, while null or true
      // lets the row act as a selection.
      if (showing == null || showing) {
         FilePath path = (FilePath)((TextView)view).getTag();
         if (path == null) {
            this.dismissPopup();
         } else {
            XoneFileBrowser browser = (XoneFileBrowser)this.context;
            File current = browser.getCurrentDirectory();
            File target = new File(path.getPath());
            // Choosing the directory already shown only closes the popup and skips the refresh.
            if (browser.isSamePath(current, target)) {
               this.dismissPopup();
            } else {
               // The directory is set before refreshList so the refreshed listing shows the
               // target, and the popup closes last.
               browser.setCurrentDirectory(target);
               browser.refreshList();
               this.dismissPopup();
            }
         }
      } else {
         this.spinner.performClick();
      }
   }
}
