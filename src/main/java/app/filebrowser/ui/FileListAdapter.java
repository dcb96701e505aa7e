/*
 * Backs a RecyclerView list of FileItem rows for a XoneFileBrowser, with the items held in a
 * CopyOnWriteArrayList. Each mutator pairs its list change with the matching notify call, so only
 * the affected row is redrawn. Rows are inflated from LayoutIds.fileListItem, and onBindViewHolder
 * passes through bindItem to give each holder its item.
 */
package app.filebrowser.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.activities.XoneFileBrowser;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.file.FileItem;
import app.file.FileItemViewHolder;

import com.pelvera.android.framework.LayoutIds;

public final class FileListAdapter extends RecyclerView.Adapter {
   public final XoneFileBrowser browser;
   public final List items = new CopyOnWriteArrayList();

   public FileListAdapter(XoneFileBrowser browser) {
      this.browser = browser;
   }

   public synchronized int addItem(FileItem item) {
      this.items.add(item);
      // The new item sits at the end, so its position is size minus one; after a fourth item is
      // added that is 3, which is also returned.
      int position = this.items.size() - 1;
      this.notifyItemInserted(position);
      return position;
   }

   public synchronized void bindItem(FileItemViewHolder holder, int position) {
      holder.setItem((FileItem)this.items.get(position));
   }

   public synchronized void clearItems() {
      this.items.clear();
      this.notifyDataSetChanged();
   }

   public XoneFileBrowser getBrowser() {
      return this.browser;
   }

   @Override
   public synchronized int getItemCount() {
      return this.items.size();
   }

   public void removeItem(FileItem item) {
      // indexOf returns -1 for an absent item, and remove(-1) then throws, so the item must
      // already be in the list.
      int position = this.items.indexOf(item);
      this.items.remove(position);
      this.notifyItemRemoved(position);
   }

   public synchronized void removeItemByFile(File file) {
      int size = this.items.size();
      int found = -1;

      int i;
      // The loop does not stop at a match, so when several items hold the same file, the last
      // matching position is the one removed.
      for(i = 0; i < size; ++i) {
         FileItem item = (FileItem)this.items.get(i);
         if (item != null && item.getFile().equals(file)) {
            found = i;
         }
      }

      if (found >= 0) {
         this.items.remove(found);
         this.notifyItemRemoved(found);
      }

   }

   public void showError(Throwable e) {
      this.browser.showError(e);
   }

   public void updateItem(FileItem item) {
      int position = this.items.indexOf(item);
      // Removing and reinserting at the same index keeps the row's position while storing the
      // passed object in it.
      this.items.remove(position);
      this.items.add(position, item);
      this.notifyItemChanged(position);
   }

   @Override
   public FileItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new FileItemViewHolder((LinearLayout)View.inflate(this.browser, LayoutIds.fileListItem, null));
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindItem((FileItemViewHolder)holder, position);
   }
}
