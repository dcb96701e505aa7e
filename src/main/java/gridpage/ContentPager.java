/*
 * Shows the rows of one collection of a data object as pages in a ViewPager, with pages built by
 * PageContainerAdapterWithLayout and a background GridPageViewDispatcherTask that fills the shared
 * pageBitmaps cache. createView reads sizes, the collection, its layout and flags, then calls
 * setupGalleryLayout or setupListLayout, which mark the view created; later Refresh calls rebuild
 * through setupPageLayout or setupGridLayout instead. Each setup method stops the previous loader,
 * creates a new loader and adapter, and starts a ContentLoadTask through loadContent, whose Future
 * is kept so that overlapping loads are cancelled and retried on the UI handler. Item clicks
 * resolve a row from the clicked view's tag, then run the selected-item node, mark the row
 * selected, or ask the activity for a control. Many host-facing calls are forwarded to parentHost.
 */
package gridpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.FlagHolder;
import app.core.ListPagingView;
import app.core.ListViewHelper;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.core.XmlNode;
import app.image.ViewLayoutHelper;
import app.list.ItemLookup;
import app.style.BoxStyle;
import app.task2.ContentLoadTask;
import app.task3.TaskExecutors;
import app.util.StringUtils;
import app.util.ValueConverter;

import java.util.concurrent.ConcurrentHashMap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import app.css.CssStyle;
import app.page.PageSource;
import app.layout.ViewLayout;

/**
 * Paged content view that lays out collection items in grid or gallery pages, caching page bitmaps.
 */
public final class ContentPager extends BaseContentView implements IXoneView, View.OnClickListener, ListPagingView, FlagHolder, WebViewHost, ViewPager.OnPageChangeListener {
	/**
	 * Owner object whose property propName configures this control; its Contents(contentName)
	 * supplies the rows that are paged.
	 */
	public IXoneObject dataObject;
	public String contentName;
	/**
	 * Cells per page, re-read by every setup method from that method's own attribute names;
	 * ValueConverter.toIntOr falls back to 1.
	 */
	public int columns;
	public int rows;
	public int cellWidth;
	public int cellHeight;
	public PageContainerAdapterWithLayout adapter;
	public IXoneCollection collection;
	public PageSource layoutItem;
	/**
	 * Page bitmaps keyed by Integer, handed to every GridPageViewDispatcherTask this view creates
	 * and emptied, with each bitmap recycled, by clearPageCache.
	 */
	public final Map<Integer, List<Bitmap>> pageBitmaps = new ConcurrentHashMap<Integer, List<Bitmap>>();
	public Handler uiHandler;
	public String propName;
	public String cellBackgroundImage;
	/**
	 * Rows requested per ContentLoadTask: createView sets 48, and setupListLayout and
	 * setupGalleryLayout replace it with columns * rows * 4, so 3 columns by 2 rows gives 24.
	 */
	public int pageSize;
	public boolean autoSave;
	public int contentWidth;
	public int contentHeight;
	public PropertyNamed cssItem;
	/**
	 * False from the start of createView until setupListLayout or setupGalleryLayout completes;
	 * Refresh uses it to choose between those first-time setups and setupPageLayout or
	 * setupGridLayout.
	 */
	public boolean created;
	public boolean isListViewRefreshing;
	public boolean recordsEof;
	public int lastIndexObjectView;
	/**
	 * Future of the last ContentLoadTask started by loadContent or getMoreRecords;
	 * cancelPendingLoad checks it before a new filtered load begins.
	 */
	public Future loadFuture;
	public WebViewHost parentHost;
	public GridPageViewDispatcherTask pageLoader;
	/**
	 * Retry posted to uiHandler by cancelPendingLoad when a load was still running; kept so a
	 * later call can remove it before posting another.
	 */
	public Runnable pendingRefresh;
	/**
	 * Read from paging-enabled with a default of true; setupListLayout forces it to false.
	 */
	public boolean pagingEnabled;
	/**
	 * Bit value 1 is set when the control is not editable and bit value 2 when allow-view is true;
	 * onItemClick selects the row in place only when both bits are clear.
	 */
	public int lockFlags;
	public int gapX;
	public int gapY;
	/**
	 * Size of one page slot, copied from contentWidth and contentHeight by createView and Refresh
	 * and passed to every adapter.
	 */
	public int slotWidth;
	public int slotHeight;

	/**
	 * Creates the content pager view tree.
	 *
	 * @param context Android context used to create views.
	 */
	public ContentPager(Context context) {
		super(context);
	}

	private AppContext getApp() {
		// The application context is cast to AppContext, so the app must register that class as
		// its application.
		return (AppContext) getContext().getApplicationContext();
	}

	/**
	 * Marks one row as selected when the collection's row-selected property is enabled, then
	 * redraws the pages.
	 */
	private void selectRow(int position, Object rawId) {
		try {
			IXoneCollection dataCollection = dataObject.Contents(contentName);
			if (dataCollection != null) {
				IXoneObject rowObject;
				// A null or empty tag means the row is looked up by page position; a non-empty
				// string is used as a row id; any other tag must be an Integer index, otherwise
				// the cast throws and is caught below.
				if (rawId == null || (rawId instanceof String && TextUtils.isEmpty((String) rawId))) {
					rowObject = dataCollection.get(position);
				} else if (rawId instanceof String) {
					rowObject = dataCollection.get((String) rawId);
				} else {
					rowObject = dataCollection.get(((Integer) rawId).intValue());
				}
				if (rowObject != null) {
					// The row-selected property element gives the field name that holds the flag;
					// FieldPropertyValue on that field decides, defaulting to false, whether
					// selection is tracked at all.
					XmlNode fieldProperty = dataCollection.getProperties().createElement("prop", "row-selected", true);
					if (fieldProperty != null) {
						String fieldName = fieldProperty.getAttribute("name");
						String propValue = dataCollection.FieldPropertyValue(fieldName, "row-selected");
						boolean changed = StringUtils.parseBoolean(propValue, false);
						if (changed) {
							// Every row except index position gets 0 and the chosen row gets 1, so
							// at most one row keeps the flag; with 5 rows and position 2, rows 0,
							// 1, 3 and 4 are set to 0.
							for (int ix = 0; ix < dataCollection.getCount(); ++ix) {
								if (ix != position) {
									dataCollection.get(ix).put(fieldName, 0L);
								}
							}
							rowObject.put(fieldName, 1L);
						}
					}
					// Runs whenever the row was found, even if no flag changed, so the adapter
					// redraws from current data.
					onLoadComplete();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Recycles each bitmap that is not already recycled, logging and skipping any that throws,
	 * then empties the list so it holds no recycled bitmaps.
	 */
	private static synchronized void recycleBitmaps(List<Bitmap> bitmaps) {
		if (bitmaps == null) {
			return;
		}
		for (Bitmap bmp : bitmaps) {
			try {
				if (!bmp.isRecycled()) {
					bmp.recycle();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		bitmaps.clear();
	}

	/**
	 * Returns true only when the collection defines a selected-item node and the clicked row
	 * exists; the node then runs asynchronously and onItemClick skips its other handling.
	 */
	private boolean handleItemSelection(int position, Object rawId) {
		ActivityHost2 activity;
		XmlNode selectedItemProperty = ItemLookup.getSelectedItem(dataObject, contentName);
		if (selectedItemProperty == null) {
			return false;
		}

		IXoneCollection xoneCollection = dataObject.Contents(contentName);
		if (xoneCollection == null) {
			return false;
		}

		IXoneObject xoneObject;
		// Row lookup follows the same rules as selectRow: null or empty string means position, a
		// non-empty string is an id, anything else is cast to Integer.
		if (rawId == null) {
			xoneObject = xoneCollection.get(position);
		} else if (rawId instanceof String) {
			String id = (String) rawId;
			if (TextUtils.isEmpty(id)) {
				if (id.compareTo("") == 0) {
					xoneObject = xoneCollection.get(position);
				} else {
					xoneObject = xoneCollection.get(position);
				}
			} else {
				xoneObject = xoneCollection.get(id);
			}
		} else {
			xoneObject = xoneCollection.get(((Integer) rawId).intValue());
		}

		if (xoneObject == null) {
			return false;
		} else {
			// The selecteditem node runs on AsyncTask.SERIAL_EXECUTOR, so it queues behind other
			// tasks using that executor rather than blocking the click.
			new ExecuteNodeTask(parentHost.getXoneActivity(), xoneObject, uiHandler, "selecteditem", 0, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);
			// refresh-owner is parsed into a set of names; when its first entry is not a number,
			// the parse below fails and those menu items are enabled on the activity, while a
			// numeric first entry leaves the menu untouched.
			Set<String> set = Utils.parseRefreshSet(selectedItemProperty.getAttribute("refresh-owner"), false);
			if (set != null && !set.isEmpty()) {
				try {
					Integer.parseInt(set.iterator().next());
				} catch (NumberFormatException e) {
					activity = parentHost.getXoneActivity();
					activity.setMenuItemsEnabled(true, set);
				}
			}

			return true;
		}
	}

	private static String getContentName(IXoneObject dataObject, String propName) {
		// Returns null when either argument is null, so callers must cope with a null contentName.
		return dataObject != null && propName != null ? dataObject.FieldPropertyValue(propName, "contents") : null;
	}

	/**
	 * Resolves the page orientation from the orientation or grid-layout attribute.
	 */
	public static int resolveOrientation(IXoneObject dataObject, String propName) {
		// orientation takes precedence and grid-layout is only read when orientation is empty;
		// with both empty the value becomes vertical.
		String rawOrientation = dataObject.FieldPropertyValue(propName, "orientation");
		if (TextUtils.isEmpty(rawOrientation)) {
			rawOrientation = dataObject.FieldPropertyValue(propName, "grid-layout");
		}
		String normalized = TextUtils.isEmpty(rawOrientation) ? "vertical" : rawOrientation;
		// The comparison is exact and case-sensitive, so only "horizontal" gives HORIZONTAL; for
		// example "Horizontal" or "grid" give VERTICAL.
		return "horizontal".equals(normalized) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
	}

	/**
	 * Handles click on a paged item and executes selection/view behavior.
	 *
	 * @param view     clicked paged item.
	 * @param position relative paged position.
	 */
	public final void onItemClick(View view, int position) {
		// Entry point for page item clicks, wired through the lambda passed to every adapter;
		// position is the item's position as the adapter reports it.
		try {
			// Stops background page rendering before the click changes data or opens another view.
			pageLoader.stop();
			// getSelectedView returns null, but setSelectedView ignores its argument and reports
			// this control to the activity.
			setSelectedView(getSelectedView());
			Object tag = view.getTag();
			boolean isSelected = handleItemSelection(position, tag);
			if (!isSelected) {
				// With neither lock bit set the row is selected in place; otherwise, for a
				// read-only or allow-view control, the row is handed to the activity instead.
				boolean lockEdit = (lockFlags & 1) > 0;
				boolean lockView = (lockFlags & 2) > 0;
				if (!lockEdit && !lockView) {
					selectRow(position, tag);
				} else {
					IXoneCollection dataCollection = dataObject.Contents(contentName);
					if (dataCollection == null) {
						Utils.logLine("XoneContentPager", "Content " + contentName + " not found.");
						return;
					}

					IXoneObject rowObject;
					if (tag == null || (tag instanceof String && TextUtils.isEmpty((String) tag))) {
						rowObject = dataCollection.get(position);
					} else if (tag instanceof String) {
						rowObject = dataCollection.get((String) tag);
					} else {
						rowObject = dataCollection.get(((Integer) tag).intValue());
					}

					if (rowObject == null) {
						Utils.logLine("XoneContentPager", "Object with id: " + tag + " not found.");
						return;
					}

					// Asks the activity for the control matching the resolved row; errors anywhere
					// in this method go to logError.
					parentHost.getXoneActivity().findControlFor(rowObject);
				}
			}
		} catch (Exception ex) {
			logError(ex);
		}
	}

	@Override
	public void invokeArray(Object[] objectSets, boolean viewChange) {
	}

	/**
	 * Rebuilds the pager from the columns and rows attributes; Refresh calls it for already
	 * created, non-paging controls.
	 */
	public final void setupGridLayout(IXoneObject dataObject, String propName) {
		AppContext app = getApp();
		if (adapter != null) {
			adapter = null;
		}
		try {
			String strColumns = dataObject.FieldPropertyValue(propName, "columns");
			String strRows = dataObject.FieldPropertyValue(propName, "rows");
			columns = ValueConverter.toIntOr(strColumns, 1);
			rows = ValueConverter.toIntOr(strRows, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Cached bitmaps are recycled before views are removed so the new loader starts with an
		// empty cache.
		clearPageCache();
		removeAllViews();
		if (pageLoader != null) {
			// The previous loader is stopped before its replacement is created, since both would
			// work on the same pageBitmaps map.
			pageLoader.stop();
		}
		pageLoader = new GridPageViewDispatcherTask(app, pageBitmaps, 2, columns, cellWidth, cellHeight);
		pageLoader.executeOnExecutor(TaskExecutors.getViewDispatchExecutor());
		this.setOffscreenPageLimit(1);
		setOrientation(resolveOrientation(dataObject, propName));
		LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearLayout.width = LayoutParams.FILL_PARENT;
		linearLayout.height = LayoutParams.FILL_PARENT;
		setLayoutParams(linearLayout);
		setBackgroundColor(0);
		setOnPageChangeListener(this);
		
		// The adapter receives the new loader, the collection and layoutItem, and routes item
		// clicks back to onItemClick.
		adapter = new PageContainerAdapterWithLayout(getContext(), pageLoader, collection, layoutItem, this, (view, position) -> {
			onItemClick(view, position);
		}, -1, rows, columns, slotWidth, slotHeight, cellWidth, cellHeight, gapX, gapY);
		setAdapter(adapter);

		// The collection's refreshindex variable, turned into a string, is used as the load
		// filter.
		String pageIndex = StringUtils.stringValue(collection.getVariables("refreshindex"));
		loadContent(pageIndex);
	}

	@Override
	public void setSelectedIndex(int position) {
		onLoadComplete();
	}

	@Override
	public void onLoadComplete() {
		try {
			if (this.adapter != null) {
				this.adapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same rebuild as setupGridLayout but reads page-columns and page-rows; Refresh uses it for
	 * already created controls with paging enabled.
	 */
	public final void setupPageLayout(IXoneObject dataObject, String propName) {
		AppContext app = getApp();
		if (adapter != null) {
			adapter = null;
		}
		try {
			String strcolumns = dataObject.FieldPropertyValue(propName, "page-columns");
			String strRows = dataObject.FieldPropertyValue(propName, "page-rows");
			this.columns = ValueConverter.toIntOr(strcolumns, 1);
			this.rows = ValueConverter.toIntOr(strRows, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		clearPageCache();
		removeAllViews();
		if (pageLoader != null) {
			pageLoader.stop();
		}
		pageLoader = new GridPageViewDispatcherTask(app, pageBitmaps, 2, columns, cellWidth, cellHeight);
		pageLoader.executeOnExecutor(TaskExecutors.getViewDispatchExecutor());
		this.setOffscreenPageLimit(1);
		setOrientation(resolveOrientation(dataObject, propName));
		LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearLayout.width = LayoutParams.FILL_PARENT;
		linearLayout.height = LayoutParams.FILL_PARENT;
		setLayoutParams(linearLayout);
		setBackgroundColor(0);
		setOnPageChangeListener(this);
		
		adapter = new PageContainerAdapterWithLayout(getContext(), pageLoader, collection, layoutItem, this, (view, position) -> {
			onItemClick(view, position);
		}, -1, rows, columns, slotWidth, slotHeight, cellWidth, cellHeight, gapX, gapY);
		setAdapter(adapter);

		String pageIndex = StringUtils.stringValue(collection.getVariables("refreshindex"));
		loadContent(pageIndex);
	}

	/**
	 * Starts a filtered load only when cancelPendingLoad reports that nothing is running;
	 * otherwise the load has already been reposted as a retry.
	 */
	public void loadContent(String filter) {
		if (cancelPendingLoad(filter)) {
			// Redraws the current pages before the new load starts.
			setRowSelected(0, false);
			loadFuture = new ContentLoadTask(this, dataObject.Contents(contentName), layoutItem, adapter, true, filter, pageSize, false)
					.startAsync();
		}
	}

	@Override
	public void handleClick(View view) {
		this.parentHost.handleClick(view);
	}

	/**
	 * Cancels any in-flight load; if one was still running, reschedules the load on the UI handler.
	 *
	 * @param filter refresh filter passed to the rescheduled load.
	 * @return {@code true} if no load is pending and a new load can start immediately.
	 */
	public boolean cancelPendingLoad(String filter) {
		// With no previous load there is nothing to cancel, so the caller may start at once.
		if (loadFuture == null) {
			return true;
		}

		if (!loadFuture.isDone()) {
			// cancel(false) does not interrupt a running task; it only marks the future cancelled.
			loadFuture.cancel(false);
			if (pendingRefresh != null) {
				try {
					// A retry posted earlier is removed so at most one retry stays queued on the
					// handler.
					uiHandler.removeCallbacks(pendingRefresh);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Waits 100 ms on the calling thread, only when an earlier retry existed,
					// before the new retry is posted.
					Thread.sleep(100L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// The retry calls refreshSafely, which calls loadContent again; once cancel has
			// succeeded the future reports done, so the retry passes this check and starts the
			// load.
			pendingRefresh = () -> {
				refreshSafely(filter);
			};
			uiHandler.post(pendingRefresh);
			// False tells loadContent not to start a load now, since the posted retry will do it.
			return false;
		}

		if (pendingRefresh != null) {
			try {
				uiHandler.removeCallbacks(pendingRefresh);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// After a finished load no retry should remain queued, so the reference is dropped as well
		// as removed.
		pendingRefresh = null;
		if (!loadFuture.isDone()) {
			try {
				Thread.sleep(100L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			loadFuture.cancel(false);
		}

		return true;
	}

	@Override
	public void scrollTo2(int scrollToPosition) {
		ListViewHelper.onPageChanged(this, scrollToPosition);
	}

	@Override
	public void startIntent(Intent intent) {
	}

	@Override
	public void invokeNamed(String cellValue, Object[] objectSets, boolean isSelector) {
	}

	@Override
	public void refreshList() {
		ListViewHelper.onStart(this);
	}

	@Override
	public void setItemSelected(View view, boolean selected) {
	}

	@Override
	public void openUrl(Context context, View view, String id) {
	}

	@Override
	public void Refresh(Context context, AppContext app, WebViewHost host, IXoneObject dataObject, PageSource viewItem,
			Boolean option, PropertyNamed postItem, int width, int height, int cellWidth, int cellHeight,
			int cellRatioBased, List cellSizeFract, int gapX, int gapY) {
		try {
			// Re-applies sizes and gaps and rebuilds or hides the pager; any exception is printed
			// and leaves the view as it was at that point.
			this.cellWidth = cellWidth;
			this.cellHeight = cellHeight;
			this.gapX = gapX;
			this.gapY = gapY;
			String propWidth = dataObject.FieldPropertyValue(propName, "width");
			String propHeight = dataObject.FieldPropertyValue(propName, "height");
			// Width and height come from the width and height attributes scaled against the given
			// space and cell size; results of 0 or less fall back to the cell size, e.g. a result
			// of 0 with cellWidth 120 gives 120.
			this.contentWidth = Utils.parseSizeScaled(context, propWidth, app.getVersionCode(), width, cellWidth);
			this.contentHeight = Utils.parseSizeScaled(context, propHeight, app.getStackSize(), height, cellHeight);
			
			if (this.contentWidth <= 0) {
				this.contentWidth = this.cellWidth;
			}
			if (this.contentHeight <= 0) {
				this.contentHeight = this.cellHeight;
			}
			
			this.slotWidth = this.contentWidth;
			this.slotHeight = this.contentHeight;
			
			this.uiHandler = host.getUiHandler();
			this.parentHost = host;
			this.contentName = getContentName(dataObject, this.propName);
			// When ViewLayoutHelper.isPropertyHidden returns true, the adapter is dropped, the
			// cache recycled, child views removed and the view set to GONE.
			boolean isVisible = ViewLayoutHelper.isPropertyHidden(dataObject, viewItem, dataObject.FieldPropertyValue(this.propName, "disablevisible"));
			if (pageLoader != null) {
				pageLoader.stop();
			}
			if (isVisible) {
				if (adapter != null) {
					adapter = null;
				}
				clearPageCache();
				removeAllViews();
				setVisibility(View.GONE);
			} else {
				// created selects the rebuild path: already created controls use setupPageLayout
				// or setupGridLayout, others still go through setupGalleryLayout or
				// setupListLayout.
				if (created) {
					if (pagingEnabled) {
						setupPageLayout(dataObject, propName);
					} else {
						setupGridLayout(dataObject, propName);
					}
				} else {
					if (pagingEnabled) {
						setupGalleryLayout(this.dataObject, this.propName);
					} else {
						setupListLayout(this.dataObject, this.propName);
					}
				}
				setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void logError(Throwable e) {
		ErrorReporter activity = this.getXoneActivity();
		if (activity != null) {
			activity.logError(e);
		} else {
			e.printStackTrace();
		}

	}

	@Override
	public void createView(Context context, AppContext app, WebViewHost host, IXoneObject dataObject,
			PageSource viewItem, Boolean firstOption, Boolean secondOption, Boolean thirdOption, Boolean editable, PropertyNamed postItem,
			int width, int height, int cellWidth, int cellHeight, int cellRatioBased, List cellSizeFract, int gapX, int gapY) {
		// Clears created first; it becomes true only when a gallery or list setup below completes,
		// so a hidden control or one without a collection stays not created.
		this.created = false;
		this.setBackgroundColor(0);
		this.parentHost = host;
		// The host's handleClick receives this view before any other field is set.
		this.parentHost.handleClick(this);
		if (postItem instanceof BoxStyle) {
			this.cssItem = postItem;
		}

		// A BoxStyle passed as postItem is kept; otherwise one is built from the data object and
		// the view item's property.
		if (this.cssItem == null) {
			this.cssItem = new BoxStyle(dataObject, viewItem.getPropertyItem());
		}

		this.propName = viewItem.getPropertyItem().getName();
		this.dataObject = dataObject;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.gapX = gapX;
		this.gapY = gapY;
		String propWidth = dataObject.FieldPropertyValue(this.propName, "width");
		String propHeight = dataObject.FieldPropertyValue(this.propName, "height");
		this.contentWidth = Utils.parseSizeScaled(context, propWidth, app.getVersionCode(), width, cellWidth);
		this.contentHeight = Utils.parseSizeScaled(context, propHeight, app.getStackSize(), height, cellHeight);
		
		if (this.contentWidth <= 0) {
			this.contentWidth = this.cellWidth;
		}
		if (this.contentHeight <= 0) {
			this.contentHeight = this.cellHeight;
		}
		
		this.slotWidth = this.contentWidth;
		this.slotHeight = this.contentHeight;
		
		this.uiHandler = host.getUiHandler();
		this.contentName = getContentName(dataObject, this.propName);
		// A null collection skips all remaining setup, leaving layoutItem, pageSize and the flags
		// unset.
		this.collection = this.dataObject.Contents(this.contentName);
		if (this.collection != null) {
			ViewLayout viewLayout = this.collection.getViewLayout();
			if (viewLayout == null) {
				// A collection without view layout data is treated as a configuration error and
				// the exception leaves createView.
				throw new NullPointerException("View layout data not found for collection " + this.collection.getName());
			} else {
				PageSource tag = viewLayout.getGroup(4).getLayouts().findById("1");
				PageSource layout = ViewLayout.resolveLayout(tag);
				// The resolved layout is used when it is valid; otherwise the entry found in the
				// view layout is used as is.
				this.layoutItem = layout.isValid() ? layout : tag;
				this.cellBackgroundImage = this.collection.CollPropertyValue("cell-imgbk");
				// Initial page request size; the gallery and list setups recompute it from columns
				// and rows.
				this.pageSize = 48;
				boolean isHidden = viewItem.isHidden();
				this.clearPageCache();

				this.pagingEnabled = StringUtils.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "paging-enabled"), true);
				// bit 1: not editable, bit 2: allow-view
				this.lockFlags = 0 
						| (!editable.booleanValue() ? 1 : 0)
						| (StringUtils.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "allow-view"), false) ? 2 : 0);
				// Read from autosave with a default of false; isChanged reports this value.
				this.autoSave = StringUtils.parseBoolean(this.dataObject.FieldPropertyValue(this.propName, "autosave"), false);
				if (isHidden) {
					this.setVisibility(View.GONE);
				} else {
					if (this.pagingEnabled) {
						this.setupGalleryLayout(this.dataObject, this.propName);
					} else {
						this.setupListLayout(this.dataObject, this.propName);
					}

					this.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void setRowSelected(int position, boolean selected) {
		onLoadComplete();
	}

	@Override
	public boolean isChanged() {
		return this.autoSave;
	}

	@Override
	public void openItem(Context context, View view, IXoneObject dataObject, String propName, boolean isAttached, int cellRatioBased) {
		this.parentHost.openItem(context, view, dataObject, propName, isAttached, cellRatioBased);
	}

	@Override
	public String getCellBackgroundImage() {
		return this.cellBackgroundImage;
	}

	@Override
	public PropertyNamed getCssItem() {
		return this.cssItem;
	}

	@Override
	public IXoneObject getDataObject() {
		return this.dataObject;
	}

	@Override
	public String getFilter() {
		return "";
	}

	@Override
	public View getFooterView() {
		return ListViewHelper.getFooterView(this);
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return this.isListViewRefreshing;
	}

	@Override
	public int getLastIndexObjectView() {
		return this.lastIndexObjectView;
	}

	@Override
	public List<CssStyle> getListPropData() {
		return null;
	}

	@Override
	public void getMoreRecords() {
		try {
			// Requests further rows without going through cancelPendingLoad and replaces
			// loadFuture with the new task.
			loadFuture = new ContentLoadTask(this, dataObject.Contents(contentName), layoutItem, adapter, false, null, pageSize, true).startAsync();
		} catch (Exception ex) {
			logError(ex);
		}
	}

	public <T extends Activity> T getParentActivity() {
		// Unchecked cast of the host; it throws ClassCastException if parentHost is not an
		// Activity or not the type the caller expects.
		return (T) this.parentHost;
	}

	@Override
	public String getPropName() {
		return this.propName;
	}

	@Override
	public boolean getRecordsEof() {
		return this.recordsEof;
	}

	@Override
	public int getScreenHeight() {
		return this.parentHost.getScreenHeight();
	}

	@Override
	public int getScreenWidth() {
		return this.parentHost.getScreenWidth();
	}

	@Override
	public IXoneObject getSelectedObject() {
		return this.dataObject;
	}

	@Override
	public String getSelectedProperty() {
		return null;
	}

	public View getSelectedView() {
		return null;
	}

	@Override
	public Handler getUiHandler() {
		return this.parentHost.getUiHandler();
	}

	@Override
	public WebView getWebView() {
		return this.parentHost.getWebView();
	}

	@Override
	public List<WebView> getWebViewVideoPlayers() {
		return this.parentHost.getWebViewVideoPlayers();
	}

	@Override
	public ActivityHost2 getXoneActivity() {
		return this.parentHost.getXoneActivity();
	}

	@Override
	public boolean isCreated() {
		return this.created;
	}

	@Override
	public void invokeMethod(String name, String value, boolean refresh) {
	}

	@Override
	public void setTouchLocked(boolean status, boolean notify) {
		this.parentHost.setTouchLocked(status, notify);
	}

	@Override
	public void openItemDialog(Context context, View view, IXoneObject dataObject, String propName, boolean isAttached,
			int cellRatioBased) {
		this.parentHost.openItemDialog(context, view, dataObject, propName, isAttached, cellRatioBased);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onDetachedFromWindow() {
		// Stops the page loader once the view leaves the window so background rendering does not
		// continue for a detached pager.
		super.onDetachedFromWindow();
		if (this.pageLoader != null) {
			this.pageLoader.stop();
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
	}

	@Override
	public boolean onLongClick(View view) {
		return false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// While the pager is being dragged or settling the loader refreshes at once; when
		// scrolling goes idle it schedules a delayed refresh instead.
		if (state != ViewPager.SCROLL_STATE_IDLE && this.pageLoader != null) {
			pageLoader.refreshNow();
		} else if (this.pageLoader != null) {
			pageLoader.scheduleDelayedRefresh();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// The loader learns the new page before its delayed refresh is scheduled; setRowSelected
		// then only redraws the adapter.
		this.pageLoader.setCurrentPosition(position);
		pageLoader.scheduleDelayedRefresh();
		setRowSelected(1, false);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	/**
	 * Recycles every cached page bitmap list and empties the map; every setup path except
	 * setupListLayout and setupGalleryLayout calls it before rebuilding.
	 */
	public final synchronized void clearPageCache() {
		for (Integer i : pageBitmaps.keySet()) {
			List<Bitmap> bitmaps = pageBitmaps.get(i);
			recycleBitmaps(bitmaps);
		}
		pageBitmaps.clear();
	}

	@Override
	public void setExternalEnabled(boolean isEnabled) {
	}

	@Override
	public void setIsListViewRefreshing(boolean listViewRefreshing) {
		this.isListViewRefreshing = listViewRefreshing;
	}

	@Override
	public void setLastIndexObjectView(int lastIndexObjectView) {
		this.lastIndexObjectView = lastIndexObjectView;
	}

	@Override
	public void setRecordsEof(boolean recordsEof) {
		this.recordsEof = recordsEof;
	}

	@Override
	public void setSelectedView(View view) {
		// Ignores the passed view and reports this whole control as selected, then shows propName
		// in a toast.
		this.parentHost.getXoneActivity().setSelectedView(this);
		this.parentHost.getXoneActivity().showToast(this.propName);
	}

	/**
	 * First-time non-paging setup: reads columns and rows, sizes pageSize, builds loader and
	 * adapter, optionally loads, applies margins and marks the view created.
	 */
	public final void setupListLayout(IXoneObject dataObject, String propName) {
		AppContext app = getApp();
		this.pagingEnabled = false;
		try {
			String strcolumns = dataObject.FieldPropertyValue(propName, "columns");
			String strRows = dataObject.FieldPropertyValue(propName, "rows");
			this.columns = ValueConverter.toIntOr(strcolumns, 1);
			this.rows = ValueConverter.toIntOr(strRows, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Four pages' worth of rows per load, e.g. 2 columns by 3 rows gives 24; unlike
		// setupGridLayout, the bitmap cache is not cleared here.
		pageSize = columns * rows * 4;
		removeAllViews();
		if (pageLoader != null) {
			pageLoader.stop();
		}
		
		pageLoader = new GridPageViewDispatcherTask(app, pageBitmaps, 2, columns, cellWidth, cellHeight);
		pageLoader.executeOnExecutor(TaskExecutors.getViewDispatchExecutor());
		setOffscreenPageLimit(1);
		setOrientation(resolveOrientation(dataObject, propName));
		LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearLayout.width = LayoutParams.FILL_PARENT;
		linearLayout.height = LayoutParams.FILL_PARENT;
		setLayoutParams(linearLayout);
		setBackgroundColor(0);
		setOnPageChangeListener(this);
		
		adapter = new PageContainerAdapterWithLayout(getContext(), pageLoader, collection, layoutItem, this, (view, position) -> {
			onItemClick(view, position);
		}, -1, rows, columns, slotWidth, slotHeight, cellWidth, cellHeight, gapX, gapY);
		setAdapter(adapter);
		// autocreatefill defaults to true; when false no load starts and the footer is hidden, so
		// pages stay empty until another call loads content.
		if (StringUtils.parseBoolean(collection.CollPropertyValue("autocreatefill"), true)) {
			loadContent(null);
		} else {
			getFooterView().setVisibility(View.GONE);
			Log.d("XoneUI", "autocreatefill=false");
		}

		// Margins are computed from the slot, cell and gap sizes; only the list setup applies
		// them.
		ViewLayoutHelper.applyMargins(this, dataObject, this.propName, slotWidth, slotHeight, cellWidth, cellHeight, gapX, gapY);
		this.created = true;
	}

	/**
	 * First-time paging setup used by createView and by Refresh before the view has been created.
	 */
	public final void setupGalleryLayout(IXoneObject dataObject, String propName) {
		AppContext app = getApp();
		// Columns come from gallery-columns, then page-columns, then columns, taking the first
		// non-empty value; rows follow the same order below.
		String strColumns = dataObject.FieldPropertyValue(propName, "gallery-columns");
		if (TextUtils.isEmpty(strColumns)) {
			strColumns = dataObject.FieldPropertyValue(propName, "page-columns");
			if (TextUtils.isEmpty(strColumns)) {
				strColumns = dataObject.FieldPropertyValue(propName, "columns");
			}
		}
		this.columns = ValueConverter.toIntOr(strColumns, 1);
		String strRows = dataObject.FieldPropertyValue(propName, "gallery-rows");
		if (TextUtils.isEmpty(strRows)) {
			strRows = dataObject.FieldPropertyValue(propName, "page-rows");
			if (TextUtils.isEmpty(strRows)) {
				strRows = dataObject.FieldPropertyValue(propName, "rows");
			}
		}
		this.rows = ValueConverter.toIntOr(strRows, 1);
		pageSize = columns * rows * 4;
		removeAllViews();
		if (pageLoader != null) {
			pageLoader.stop();
		}
		pageLoader = new GridPageViewDispatcherTask(app, pageBitmaps, 2, columns, cellWidth, cellHeight);
		pageLoader.executeOnExecutor(TaskExecutors.getViewDispatchExecutor());
		this.setOffscreenPageLimit(1);
		setOrientation(resolveOrientation(dataObject, propName));
		LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearLayout.width = LayoutParams.FILL_PARENT;
		linearLayout.height = LayoutParams.FILL_PARENT;
		setLayoutParams(linearLayout);
		setBackgroundColor(0);
		setOnPageChangeListener(this);
		
		adapter = new PageContainerAdapterWithLayout(getContext(), pageLoader, collection, layoutItem, this, (view, position) -> {
			onItemClick(view, position);
		}, -1, rows, columns, slotWidth, slotHeight, cellWidth, cellHeight, gapX, gapY);
		setAdapter(adapter);
		if (StringUtils.parseBoolean(collection.CollPropertyValue("autocreatefill"), true)) {
			loadContent(null);
		} else {
			getFooterView().setVisibility(View.GONE);
			Log.d("XoneUI", "autocreatefill=false");
		}

		this.created = true;
	}
	
	/**
	 * Runs loadContent from the posted retry and sends any exception to logError so it does not
	 * escape the handler callback.
	 */
	public final void refreshSafely(String filter) {
		try {
			loadContent(filter);
		} catch (Exception ex) {
			logError(ex);
		}
	}
}
