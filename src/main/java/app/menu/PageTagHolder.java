/*
 * Wraps a content frame page as a list view holder and carries one mutable tag object that callers
 * set and read.
 */
package app.menu;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.views.ContentFramePage;

public final class PageTagHolder extends RecyclerView.ViewHolder {
    public Object tag;

    public PageTagHolder(ContentFramePage page) {
        super(page);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
