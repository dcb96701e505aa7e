/*
 * Shows one data collection as a paged list with an optional toolbar, an optional sliding filter
 * form and optional side drawers, and routes row taps to an editor or back to the caller. onCreate
 * defers setup to initActivity, which reads the intent extras, resolves the collection, builds the
 * views and starts the first load through reloadRecords; getMoreRecords fetches later pages. The
 * ListModeTask started by both reports back through the ListPagingView setters (refreshing,
 * lastIndex, recordsEndReached) and setRowSelected, which drives the footer. The mask extra
 * decides which row actions and buttons appear. Editors are started with request code 503, and
 * onActivityResult reloads the list when they return. The link filter is applied in initActivity
 * and onRestart and put back in onStop.
 */
package com.pelvera.android.framework.activities;

import app.task2.ExecuteNodeTask;
import app.task2.ListModeTask;

import app.ui.CollectionView;
import app.ui.DrawerGroupView;
import app.ui.FilterFormLayout;
import app.ui.HeaderListView;
import app.ui.PageGroupLayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.drawerlayout.widget.DrawerLayout;

import app.adapter.CollectionViewAdapter;
import app.adapter.SortOrderAdapter;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.IntentUtils;
import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.ColorUtils;
import app.error.WeakHandler;

import app.style.ViewStyler;
import app.resources.ThemeUtils;
import app.image.DrawableHelper;
import app.messaging.MessageDispatcher;
import app.list.ListItemBuilder;
import app.list.ListItemCache2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import handlers.MainListHandler;

import app.core.BackPressCallback;
import app.core.ListPagingView;
import app.core.ListViewHelper;
import app.core.XmlNode;
import app.core.XmlNodeList;

import app.page.PageSource;
import app.layout.ViewLayout;

import app.task3.ResultFuture;

public class MainListCollectionActivity extends XoneBaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ListPagingView {

	/**
	 * Object ID of the last long-pressed row; the action dialog's view, edit and delete entries
	 * act on it, and it is cleared once a delete succeeds.
	 */
	public String selectedId;
	public SlidingDrawer filterDrawer;
	/**
	 * filter is exposed through getFilter and set by the search box or the filter form;
	 * linkFilterParam comes from the intent; collLinkFilter keeps the collection's own linkfilter
	 * so restoreLinkFilter can put it back.
	 */
	public String filter, linkFilterParam, collLinkFilter;
	public String collName;
	public RelativeLayout toolbarLayout;
	/**
	 * drawerOpen and sortDialogShown make taps on rows do nothing; editorLaunching blocks a second
	 * editor until onActivityResult sees request code 503; refreshing is exposed through
	 * getIsListViewRefreshing.
	 */
	public boolean asFilter, drawerOpen, editorLaunching, sortDialogShown, refreshing;
	public boolean linkFilterApplied;
	public CollectionViewAdapter listAdapter;
	public LinearLayout footerLayout;
	public List listData;
	public List gridHeaders;
	/**
	 * availHeight (screen height minus status bar) goes to every ListModeTask; layoutHeight and
	 * screenWidth size the grid header row.
	 */
	public int layoutHeight, availHeight, screenWidth;
	/**
	 * Action bits read from the intent, 255 when absent; bit 0x200 enables view, bit 2 edit and
	 * bit 4 delete in the row actions, and bit 1 is checked before the new button is shown.
	 */
	public int mask;
	/**
	 * Zero makes setRowSelected show the empty-list text instead of a loading or more-rows footer.
	 */
	public int lastIndex;
	/**
	 * Page size passed to each ListModeTask, from the records-limit property or 20.
	 */
	public int recordsLimit;
	public boolean recordsEndReached;
	public HeaderListView listView;
	/**
	 * Drawer group name to its DrawerGroupView, so a rebuild can first remove the views added last
	 * time.
	 */
	public Map drawerGroups;
	public RelativeLayout rootLayout;
	/**
	 * Set in onPause and cleared in onResume; isReady returns it as is.
	 */
	public boolean paused;
	/**
	 * Future of the most recent ListModeTask; only this one is cancelled before an editor opens or
	 * the activity is destroyed.
	 */
	public Future pendingTask;
	public final WeakHandler uiHandler = new MainListHandler(this);

	/**
	 * Adds one side drawer for each group of the second child layout's page source that has a
	 * drawer-orientation property. It returns early, adding nothing, if the collection, layout,
	 * child layout, page source or DrawerLayout is missing. It calls removeDrawerGroups first, so
	 * calling it again replaces the drawers rather than stacking them.
	 */
	private void createDrawerGroups() {
		if (collection == null)
			return;

		ViewLayout viewLayout = collection.getViewLayout();
		if (viewLayout == null)
			return;

		ViewLayout collSel = viewLayout.getChildLayout(1);

		if (collSel == null)
			return;

		PageSource layoutToUse = collSel.getPageSource();
		if (layoutToUse == null)
			return;

		List groupNames = layoutToUse.getGroupNames();
		DrawerLayout pageHolder = (DrawerLayout) findViewOfId(ViewIds.drawerLayout);

		if (pageHolder == null)
			return;

		removeDrawerGroups(pageHolder);

		for (String nextName : (List<String>) groupNames) {
			String orientation = collection.GroupPropertyValue(nextName, "drawer-orientation");

			if (TextUtils.isEmpty(orientation)) continue;

			// The pager binds to a data object, so one is created from the collection the first
			// time a drawer group needs it.
			if (getDataObject() == null) setDataObject(collection.CreateObject());

			// A missing width or height becomes "-1" and is scaled from the app's base size to the
			// largest screen size; the same is done for height below.
			int width = Utils.parseSizeScaled(this,
					ViewStyler.firstNonEmpty(collection.GroupPropertyValue(nextName, "width"), "-1"),
					XoneBaseActivity.getAppConfig().getBaseWidth(),
					getMaxScreenWidth(),
					getMaxScreenWidth());

			int height = Utils.parseSizeScaled(this,
					ViewStyler.firstNonEmpty(collection.GroupPropertyValue(nextName, "height"), "-1"),
					XoneBaseActivity.getAppConfig().getBaseHeight(),
					getMaxScreenHeight(),
					getMaxScreenHeight());

			DrawerGroupView grpLayout = new DrawerGroupView(this);
			int screenWidth = getMaxScreenWidth();
			int screenHeight = getMaxScreenHeight();

			grpLayout.setupPager(
					uiHandler,
					getDataObject(),
					layoutToUse.getGroup(nextName),
					nextName,
					screenWidth,
					screenHeight,
					screenWidth,
					screenHeight);

			// getVisibleCount and getLayoutMode both return 0 here, so the pages get the full
			// drawer width and height.
			grpLayout.showPages(width - getVisibleCount(), height - getLayoutMode(), 100, 100);
			grpLayout.setClickable(true);

			// Any orientation other than left or right throws after the view has been built but
			// before it is added; initActivity catches and logs the exception, so groups after
			// that one are not created.
			if (orientation.compareTo("left") != 0 && orientation.compareTo("right") != 0)
				throw new IllegalArgumentException("createDrawerGroups(): Orientation " + orientation + " not supported");

			DrawerLayout.LayoutParams lp2 = new DrawerLayout.LayoutParams(width, height);

			if (orientation.compareTo("left") == 0)
				lp2.gravity = Gravity.START;
			else if (orientation.compareTo("right") == 0)
				lp2.gravity = Gravity.END;

			pageHolder.addView(grpLayout, lp2);
			drawerGroups.put(nextName, grpLayout);
		}
	}

	/**
	 * Returns false when the collection has no onback node, so onBackEvent finishes the activity.
	 * Otherwise it makes sure there is a data object and runs the script on the serial executor,
	 * then returns true without waiting, which leaves the activity open.
	 */
	private boolean runOnBackScript() {
		Object backNode = collection.GetNode("onback");

		if (backNode == null)
			return false;

		IXoneObject obj = getDataObject();

		if (obj == null) {
			obj = collection.CreateObject();
			setDataObject(obj);
		}

		// Reached only when CreateObject also returned null; the back press then falls through to
		// finish.
		if (obj == null)
			return false;

		new ExecuteNodeTask.Builder()
				.activity(this)
				.target(getDataObject())
				.handler(uiHandler)
				.methodName("onback")
				.build()
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

		return true;
	}

	/**
	 * Builds the whole screen once runWhenLayouted calls it. The order matters: the collection
	 * must be resolved before its properties are read, and mask, asFilter and gridHeaders must be
	 * set before createToolbar uses them. The adapter must be attached before reloadRecords starts
	 * a task on it. Any exception stops the rest of the setup and is only logged.
	 */
	private void initActivity() {
		try {
			Intent intent = getIntent();
			filter = IntentUtils.getStringExtra(intent, "filter");
			linkFilterParam = IntentUtils.getStringExtra(intent, "linkfilter");
			selectedId = null;
			collName = intent.getStringExtra("collname");
			filterDrawer = null;
			drawerOpen = false;
			editorLaunching = false;
			sortDialogShown = false;
			refreshing = false;
			linkFilterApplied = false;
			lastIndex = 0;
			recordsEndReached = false;

			listView = new HeaderListView(this);
			listView.setDivider(null);
			listView.setDividerHeight((int) Utils.dpToPxCtx(getApplicationContext(), 4));
			listView.setSelector(Drawables.listSelector);
			listView.setId(ViewIds.collectionList);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			screenWidth = metrics.widthPixels;
			// For example, 1920 px of screen height with a 72 px status bar gives 1848 for both
			// values.
			layoutHeight = availHeight = (metrics.heightPixels - Utils.getStatusBarHeight(getWindow()));

			rootLayout = (RelativeLayout) findViewOfId(ViewIds.listContainer);
			rootLayout.addView(listView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			getOnBackPressedDispatcher().addCallback(new BackPressCallback(this::onBackEvent));

			IXoneApp xoa = XoneBaseActivity.getAppData();
			if (xoa == null) throw new NullPointerException("Cannot obtain appData");

			collection = xoa.GetCollection(collName);

			// An unknown collection name closes the activity at once.
			if (collection == null) {
				finish();
				return;
			}

			if (StringUtils.toBoolean(collection.CollPropertyValue("secure-window"), xoneApp.getInstance()
					.isSecureWindowDefault()))
				runOnUiThread(this::enableSecureWindow);

			if (listData == null)
				listData = new ArrayList();
			else
				listData.clear();

			collLinkFilter = collection.CollPropertyValue("linkfilter");

			// Runs after collLinkFilter is read, because that value is the base the intent's
			// linkfilter is added to.
			applyLinkFilter();

			// Obtenemos los campos que forman la lista y los que forman el grid en modo carga progresiva
			listData = ListItemBuilder.getListItems(collection, 2);
			gridHeaders = ListItemBuilder.getFilteredListItems(collection, 2, "grid-header", "true", "false");

			mask = 255;

			try {
				// getIntExtra returns the default 255 when the extra is absent, so the catch
				// blocks only cover lookup failures.
				mask = intent.getIntExtra("mask", 255);
			} catch (NumberFormatException e) {
				// No se encontró valor definido para mask
			} catch (Exception e) {
				e.printStackTrace();
			}

			recordsLimit = Utils.decodeInt(collection.CollPropertyValue("records-limit"), 20);

			String bgColor = collection.CollPropertyValue("bgcolor");

			// An unparsable bgcolor makes Color.parseColor throw, which ends setup at the outer
			// catch.
			if (TextUtils.isEmpty(bgColor))
				listView.setBackgroundColor(Color.WHITE);
			else
				listView.setBackgroundColor(Color.parseColor(bgColor));

			asFilter = false;

			//Si tenemos definido el XML asfilter en las propiedades de la colección creamos el filterDrawer
			if (collection.getProperties().selectNode("asfilter") != null) {
				asFilter = true;
				filterDrawer = (SlidingDrawer) View.inflate(this, LayoutIds.filterDrawer, null);
				LinearLayout filterHolder = (LinearLayout) filterDrawer.findViewById(ViewIds.filterContent);

				if (filterHolder != null) {
					FilterFormLayout filterForm = new FilterFormLayout(this);
					filterForm.setData(collection);
					Button btnFilter = (Button) filterHolder.findViewById(ViewIds.filterButton);
					btnFilter.setOnClickListener(MainListCollectionActivity.this::onFilterButtonClick);
					filterHolder.addView(filterForm, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rootLayout.addView(filterDrawer, rlp);

					// With no filter extra, the starting filter is built from the filter form's
					// initial values.
					if (TextUtils.isEmpty(filter))
						buildFilterFromViews(filterHolder);

					filterDrawer.setOnDrawerOpenListener(MainListCollectionActivity.this::onDrawerOpened);
					filterDrawer.setOnDrawerCloseListener(MainListCollectionActivity.this::onDrawerClosed);
				}
			}

			createToolbar();

			// The toolbar goes in as a list header, so it scrolls with the rows. Headers and
			// footers are added before setAdapter, which makes the ListView wrap the adapter in a
			// HeaderViewListAdapter; notifyListAdapter unwraps it for that reason.
			if (toolbarLayout != null) listView.addHeaderView(toolbarLayout, null, true);

			//Agregamos el pié de página
			listView.addFooterView(createFooterView(), null, false);
			listView.setTextFilterEnabled(false);
			listView.setOnItemClickListener(MainListCollectionActivity.this::onItemClicked);
			listView.setOnItemLongClickListener(MainListCollectionActivity.this::onItemLongClicked);

			if (collection != null) {
				// show-selected-item defaults to true, and cell-selected-bgcolor then replaces the
				// selector; when it is false the selector is transparent.
				if (StringUtils.toBoolean(collection.CollPropertyValue("show-selected-item"), true)) {
					String background = collection.CollPropertyValue("cell-selected-bgcolor");

					if (!TextUtils.isEmpty(background))
						listView.setSelector(new ColorDrawable(Color.parseColor(background)));
				} else
					listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			}

			listAdapter = new CollectionViewAdapter(this, collection, 0);
			listView.setAdapter(listAdapter);

			reloadRecords();
			createDrawerGroups();
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * On back: an open filter drawer is closed first, otherwise the onback script runs, and only
	 * if there is none does the activity finish. With no app data the back press does nothing.
	 */
	private void onBackEvent() {
		logEventFired("onBackEvent");

		try {
			if (XoneBaseActivity.getAppData() != null) {
				if (filterDrawer != null && filterDrawer.isOpened())
					filterDrawer.close();
				else if (!runOnBackScript())
					finish();
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	private void cancelPendingTask() {
		if (pendingTask == null) return;
		pendingTask.cancel(true);
		pendingTask = null;
	}

	/**
	 * Closing the drawer turns the toolbar controls back on and lets taps on rows work again.
	 */
	private void onDrawerClosed() {
		drawerOpen = false;
		setChildrenEnabled(toolbarLayout, Boolean.TRUE);
	}

	private void onDrawerOpened() {
		drawerOpen = true;
		setChildrenEnabled(toolbarLayout, Boolean.FALSE);
	}

	/**
	 * Adds the intent's linkfilter to the collection's own one with AND. For example "A=1" plus
	 * "B=2" gives "A=1 AND (B=2)", and an empty own filter gives "(B=2)". The flag lets
	 * restoreLinkFilter undo it only when it was applied.
	 */
	public final void applyLinkFilter() {
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return;
		if (TextUtils.isEmpty(linkFilterParam)) return;
		linkFilterApplied = true;
		StringBuilder finalFilter = new StringBuilder(collLinkFilter);
		if (!TextUtils.isEmpty(finalFilter)) finalFilter.append(" AND ");
		finalFilter.append("(").append(linkFilterParam).append(")");
		xoa.GetCollection(collName).setLinkFilter(finalFilter.toString());
	}

	@Override
	public void invokeArray(Object[] args, boolean onProgress) {

	}

	@Override
	public void setSelectedIndex(int selectedIndex) {
		// Passes the index to uiHandler in arg2 with code 405 in arg1, so it is handled on the
		// handler's thread.
		Message msg = uiHandler.obtainMessage();
		msg.arg1 = 405;
		msg.arg2 = selectedIndex;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Builds filter from the form views named by the field children of the collection's asfilter
	 * node. Each view is found by tag, searching upward from filterHolder. Each non-empty value
	 * fills that field's oper template, and the clauses are joined as "(a) AND (b)". When every
	 * value is empty, filter becomes null.
	 */
	public final void buildFilterFromViews(ViewParent filterHolder) {
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null)
			return;

		IXoneCollection coll = xoa.GetCollection(collName);
		if (coll == null)
			return;

		XmlNode selectNode = coll.getProperties().selectNode("asfilter");

		if (selectNode == null)
			return;

		StringBuilder finalFilter = new StringBuilder();

		XmlNodeList fields = selectNode.getChildNodesByName("field");

		for (int i = 0; i < fields.count(); i++) {
			XmlNode fldNode = fields.get(i);
			String viewName = fldNode.getAttribute("name");
			String fieldName = fldNode.getAttribute("fldname");
			String operTemplate = fldNode.getAttribute("oper");

			// With no oper attribute a field uses a like match. For example field CITY with value
			// Ma gives CITY like '%Ma%', with the value first passed through
			// Utils.formatFilterValue.
			if (operTemplate == null)
				operTemplate = "##FLD## like '%##VAL##%'";

			View viewForFilter = Utils.findViewUpwardsByTag((View) filterHolder, viewName);

			if (viewForFilter != null) {
				CharSequence value = Utils.getViewText(viewForFilter);

				if (!StringUtils.isEmpty(value)) {
					if (operTemplate.contains("FFVAL"))
						operTemplate = operTemplate.replace("##FFVAL##", Utils.formatFilterValue(MainListCollectionActivity.this, value, "##FFVAL##"));

					if (operTemplate.contains("FTVAL"))
						operTemplate = operTemplate.replace("##FTVAL##", Utils.formatFilterValue(MainListCollectionActivity.this, value, "##FTVAL##"));

					if (operTemplate.contains("FVAL"))
						operTemplate = operTemplate.replace("##FVAL##", Utils.formatFilterValue(MainListCollectionActivity.this, value, "##FVAL##"));

					// ##VAL## is filled only when the template has it, with fldname used for
					// ##FLD## and the view name only when fldname is empty.
					if (operTemplate.contains("##VAL##")) {
						if (!TextUtils.isEmpty(fieldName))
							operTemplate = operTemplate.replace("##FLD##", fieldName).replace("##VAL##", Utils.formatFilterValue(MainListCollectionActivity.this, value, "##VAL##"));
						else
							operTemplate = operTemplate.replace("##FLD##", viewName).replace("##VAL##", Utils.formatFilterValue(MainListCollectionActivity.this, value, "##VAL##"));
					}

					// Fills ##FLD## in templates that used only the FFVAL, FTVAL or FVAL
					// placeholders.
					operTemplate = operTemplate.replace("##FLD##", TextUtils.isEmpty(fieldName) ? viewName : fieldName);

					if (!TextUtils.isEmpty(finalFilter))
						finalFilter.append(" AND ");

					finalFilter.append("(").append(operTemplate).append(")");
				}
			}
		}

		if (!TextUtils.isEmpty(finalFilter))
			filter = finalFilter.toString();
		else
			filter = null;
	}

	@Override
	public void setDimensions(int width, int height) {
		//Pendiente: No implementado aun
	}

	/**
	 * Builds a single-choice list of values from the collection whose name is the tag of the
	 * selected view's field container. It returns null when there are no rows. It throws when no
	 * view is selected or no container is found, and onCreateDialog catches and logs that.
	 */
	public final AlertDialog createFieldDialog() {
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return null;
		IXoneCollection coll = xoa.GetCollection(collName);
		String propertyName = getFieldName();
		String propertyTitle = coll.PropertyTitle(propertyName);
		String fieldName = getFieldName();
		View view = getSelectedView();
		if (view == null) throw new NullPointerException("Error, selected view was not set");
		View container = Utils.findViewUpwardsById(view, ViewIds.fieldContainer);
		if (container == null) throw new NullPointerException("Error, no view found");

		String origCollection = (String) container.getTag();
		AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilder(this);
		builder.setTitle(propertyTitle);
		List data = buildFieldOptions(fieldName, origCollection);
		if (data.isEmpty()) return null;

		// SimpleAdapter shows each row map's title value in text1.
		ListAdapter adapter = new SimpleAdapter(this, data, LayoutIds.dialogListItem, new String[]
				{"title"}, new int[]
				{android.R.id.text1});

		builder.setSingleChoiceItems(adapter, -1, MainListCollectionActivity.this::onFieldSelected);

		return builder.create();
	}

	/**
	 * Builds the row-action dialog from buildSortOptions. Setting sortDialogShown here makes taps
	 * on rows do nothing until an entry is picked or the dialog is cancelled.
	 */
	public final AlertDialog createSortDialog() {
		sortDialogShown = true;
		AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilder(this);
		builder.setTitle(StringIds.optionsTitle);
		List data = buildSortOptions();
		ListAdapter adapter = new SimpleAdapter(this, data, LayoutIds.dialogListItem, new String[]
				{"title"}, new int[]
				{android.R.id.text1});

		builder.setSingleChoiceItems(adapter, -1, MainListCollectionActivity.this::onSortDialogItem);
		builder.setOnCancelListener(MainListCollectionActivity.this::onSortDialogCancel);

		return builder.create();
	}

	@Override
	public ResultFuture findControl(IXoneObject object, int mode) {
		return new ResultFuture();
	}

	@Override
	public void applyGroupVisibility(String group, String inTransition, int inDuration, String outTransition, int outDuration) {
		//Pendiente implementar
	}

	public final void addOption(ArrayList options, int stringId, int mask) {
		addOptionEntry(options, getString(stringId), mask);
	}

	@Override
	public boolean isLandscape() {
		return this instanceof MainListCollectionActivityLandscape;
	}

	@Override
	public void showMessageDialog(int type, CharSequence title, CharSequence message) {
		Dialog dialog = createAlertDialog(type, title, message);
		dialog.show();
		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		if (textView != null) textView.setTypeface(getDefaultTypeface());
	}

	/**
	 * Each entry holds the title shown and the mask value that applySortOption later reads back to
	 * choose the action.
	 */
	public final void addOptionEntry(ArrayList options, String title, int mask) {
		HashMap aux = new HashMap();
		aux.put("title", title);
		aux.put("mask", mask);
		options.add(aux);
	}

	@Override
	public void scrollTo2(int position) {
		ListViewHelper.onPageChanged(this, position);
	}

	/**
	 * Adds view, edit and delete entries in that order for the bits set in mask. With the default
	 * 255 only edit and delete appear, because 255 & 0x200 is 0.
	 */
	public final ArrayList buildSortOptions() {
		ArrayList options = new ArrayList();

		if ((mask & 0x200) > 0) {
			addOption(options, StringIds.view, 512);
		}
		if ((mask & 2) > 0) {
			addOption(options, StringIds.edit, 2);
		}
		if ((mask & 4) > 0) {
			addOption(options, StringIds.delete, 4);
		}

		return options;
	}

	@Override
	public void setSelectedItems(Set items) {
		setMenuItemsEnabled(true, items);
	}

	/**
	 * Mask 2 opens the editor with locked false, 512 opens it with locked true, and 4 asks for
	 * delete confirmation; any other value does nothing.
	 */
	public void applySortOption(SimpleAdapter adapter, int which) {
		Map item = (Map) adapter.getItem(which);
		Integer mask = (Integer) item.get("mask");
		if (mask != null) {
			switch (mask.intValue()) {
				case 2:
					openEditActivity(selectedId, Boolean.FALSE);
					break;
				case 512:
					openEditActivity(selectedId, Boolean.TRUE);
					break;
				case 4:
					showDeleteConfirm();
					break;
			}
		}
	}

	@Override
	public void registerHandlers(Set handlers) {
		//Pendiente implementar
	}

	@Override
	public void startIntent(Intent intent) {
		//Pendiente implementar
	}

	@Override
	public void setGroupLocked(boolean locked, String group, int inDuration, String outTransition, int outDuration) {
		//Pendiente implementar
	}

	/**
	 * Opens the editor for one object, ignored while another editor launch is pending. If the
	 * collection has remote-mapcoll, that collection is opened instead. The pending load is
	 * cancelled before the launch, and request code 503 makes onActivityResult clear
	 * editorLaunching and reload.
	 */
	public final void openEditActivity(String selectedId, Boolean autoSort) {
		if (editorLaunching) return;
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return;
		cancelPendingTask();
		IXoneCollection data;
		String tmpCollName = collName;
		data = xoa.GetCollection(tmpCollName);
		if ((data != null) && !TextUtils.isEmpty(data.CollPropertyValue("remote-mapcoll"))) {
			tmpCollName = data.CollPropertyValue("remote-mapcoll");
			data = xoa.GetCollection(tmpCollName);
		}

		if (data == null)
			throw new NullPointerException("Cannot obtain data collection");

		Intent intent = XoneBaseActivity.createActivityIntent(data);
		intent.setAction("android.intent.action.MAIN");
		intent.putExtra("collname", tmpCollName);
		intent.putExtra("ID", selectedId);
		// The autoSort argument is sent as the locked extra.
		intent.putExtra("locked", autoSort);
		editorLaunching = true;
		startActivityForResult(intent, 503);
	}

	@Override
	public void invokeNamed(String name, Object[] args, boolean onProgress) {
	}

	/**
	 * Picker mode: hands the chosen object's ID back to the caller with RESULT_OK and closes the
	 * list.
	 */
	public final void finishWithSelectedId(String objectId) {
		Intent result = new Intent();
		result.putExtra("ID", objectId);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	public String getCollName() {
		return collName;
	}

	@Override
	public void refreshList() {
		ListViewHelper.onStart(this);
	}

	public CollectionViewAdapter getListAdapter() {
		return listAdapter;
	}

	@Override
	public final void setItemSelected(View view, boolean checked) {
		super.setSelectedView(view);
	}

	/**
	 * Loads the rows for the field dialog from collection coll after clearing its filter. The
	 * columns are the prop nodes whose visible attribute is "15", or only fieldName if there are
	 * none. With loadall true every row is read; otherwise reading stops at records-limit, or 1000
	 * if unset.
	 */
	public List buildFieldOptions(String fieldName, String coll) {
		ArrayList data = new ArrayList();
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return data;
		IXoneCollection relatedColl = xoa.GetCollection(coll);
		if (relatedColl == null) return data;
		relatedColl.setFilter(null);
		ArrayList propList = new ArrayList();
		XmlNodeList nodes = relatedColl.getProperties().selectNodesByTag("prop", "visible", "15");

		if (nodes.count() == 0) {
			propList.add(fieldName);
		} else {
			for (int i = 0; i < nodes.count(); i++) {
				XmlNode nodoProp = nodes.get(i);
				propList.add(nodoProp.getAttribute("name"));
			}
		}

		boolean fullLoad = StringUtils.toBoolean(relatedColl.CollPropertyValue("loadall"), false);
		if (fullLoad) fillAllRows(relatedColl, propList, data, "", "ID");
		else fillRowsLimited(relatedColl, propList, data, "", "ID",
				ValueConverter.toIntOr(relatedColl.CollPropertyValue("records-limit"), 1000));

		propList.clear();
		nodes.clear();
		return data;
	}

	@Override
	public void dismissDialog2() {
	}

	/**
	 * Tests the same bits buildSortOptions uses, so a long press opens the dialog only when it
	 * would have entries.
	 */
	public final boolean hasSortOptions() {
		return (((mask & 0x200) > 0)
				|| ((mask & 2) > 0) || ((mask & 4) > 0));
	}

	/**
	 * Copies the chosen title into the selected view, which is cast to EditText. removeDialog
	 * drops the cached dialog so onCreateDialog rebuilds it with fresh rows next time.
	 */
	public final void onFieldSelected(DialogInterface dialog, int which) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		ListAdapter adapter = alertDialog.getListView().getAdapter();
		Object item = adapter.getItem(which);

		if (item instanceof Map) {
			Map properties = (Map) item;
			EditText editText = (EditText) getSelectedView();
			editText.setText(String.valueOf(properties.get("title")));
		}

		dialog.dismiss();
		removeDialog(2002);
		setMenuItemsEnabled(true, null);
	}

	/**
	 * Clears sortDialogShown before running the action. dismissDialog keeps the managed dialog
	 * cached, so onPrepareDialog runs when it is shown again.
	 */
	public final void onSortDialogItem(DialogInterface dialog, int which) {
		try {
			sortDialogShown = false;
			AlertDialog alertDialog = (AlertDialog) dialog;
			ListView listView = alertDialog.getListView();
			SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
			applySortOption(adapter, which);
			dismissDialog(2009);
		} catch (Exception e) {
			logError(e);
		}
	}

	//Dialog options implementation
	public final void onSortDialogCancel(DialogInterface dialog) {
		sortDialogShown = false;
	}

	public final void enableSecureWindow() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * Does nothing without a selection. On success it clears the selection, starts the replicator
	 * and reloads the list; on failure the error is logged and selectedId is kept.
	 */
	public final void deleteSelectedItem(IXoneApp xoa, DialogInterface dialog, int which) {
		try {
			if (TextUtils.isEmpty(selectedId)) return;
			xoa.GetCollection(getCollName()).DeleteItem(selectedId);
			selectedId = null;
			notifyDataChanged();
			reloadRecords();
			dialog.dismiss();
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Finds the list by ID inside the container and refreshes its CollectionViewAdapter. When
	 * headers or footers are present the adapter comes wrapped in a HeaderViewListAdapter and is
	 * unwrapped first.
	 */
	public synchronized void notifyListAdapter() {
		if (rootLayout == null)
			rootLayout = (RelativeLayout) findViewOfId(ViewIds.listContainer);

		if (rootLayout == null)
			return;

		ListView listView = (ListView) rootLayout.findViewById(ViewIds.collectionList);
		ListAdapter adapter = listView.getAdapter();

		if (adapter == null)
			return;

		if (adapter instanceof CollectionViewAdapter) {
			CollectionViewAdapter simpleAdapter = (CollectionViewAdapter) adapter;
			simpleAdapter.notifyDataSetChanged();
		} else if (adapter instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) adapter;
			ListAdapter wrapper = headerAdapter.getWrappedAdapter();
			if (wrapper != null) {
				CollectionViewAdapter simpleAdapter = (CollectionViewAdapter) wrapper;
				simpleAdapter.notifyDataSetChanged();
			}
		}
	}

	//Listener for the filter button in the filter drawer
	public final void onFilterButtonClick(View view) {
		try {
			ViewParent viewParent = view.getParent();
			buildFilterFromViews(viewParent);

			if (toolbarLayout != null) {
				EditText texto = (EditText) toolbarLayout.findViewById(ViewIds.searchText);
				if (texto != null)
					texto.setText(null);
			}

			reloadRecords();
		} catch (Exception e) {
			logError(e);
		}
	}

	@Override
	public int getLayoutMode() {
		return 0;
	}

	@Override
	public synchronized boolean setPropertyFlag(String property, boolean value) {
		return true;
	}

	/**
	 * Rows carry their object ID as the view tag, and rows without one are ignored. With the
	 * isMapCollListExtended extra, a tap returns the ID to the caller. Otherwise edit is preferred
	 * over view: mask 255 opens the editor with locked false, mask 0x200 alone opens it with
	 * locked true, and neither bit does nothing.
	 */
	public final void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
		try {
			if (IntentUtils.getBooleanExtra(getIntent(), "isMapCollListExtended", false)) {
				if (drawerOpen || sortDialogShown) return;
				if (view == null) return;
				String clickedObjectObjectId = (String) view.getTag();
				if (clickedObjectObjectId != null) finishWithSelectedId(clickedObjectObjectId);
			} else {
				if (drawerOpen || sortDialogShown) return;
				if (view == null) return;
				String objectId = (String) view.getTag();
				if (objectId == null) return;
				if ((mask & 2) > 0) openEditActivity(objectId, Boolean.FALSE);
				else if ((mask & 0x200) > 0) openEditActivity(objectId, Boolean.TRUE);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	@Override
	public void setMenuItemsEnabled(boolean enabled, Set v) {
		// Ignores both arguments and only posts the load-complete message.
		onLoadComplete();
	}

	@Override
	public int getVisibleCount() {
		return 0;
	}

	/**
	 * Stores the pressed row's ID even when there are no actions to show, and returns true so the
	 * long press does not also count as a click. showDialog(2009) builds the dialog once and calls
	 * onPrepareDialog each time.
	 */
	public final boolean onItemLongClicked(AdapterView<?> parent, View view, int position, long id) {
		if (drawerOpen) return false;
		String itemSel = (String) view.getTag();
		if (itemSel == null) return false;
		selectedId = itemSel;
		if (!hasSortOptions()) return true;
		showDialog(2009);
		return true;
	}

	/**
	 * Opens the editor with the newobject extra and request code 503, so the list reloads when it
	 * returns; unlike openEditActivity it does not set editorLaunching.
	 */
	public final void onNewButtonClick(View view) {
		try {
			IXoneApp xoa = XoneBaseActivity.getAppData();
			if (xoa == null) return;

			IXoneCollection data = xoa.GetCollection(collName);
			Intent intent = XoneBaseActivity.createActivityIntent(data);
			intent.setAction("android.intent.action.MAIN");
			intent.putExtra("collname", collName);
			intent.putExtra("newobject", true);
			startActivityForResult(intent, 503);
		} catch (Exception ex) {
			logError(ex);
		}
	}

	//Dialog options implementation
	@Override
	public AlertDialog createAlertDialog(int type, CharSequence title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(type == 0 ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
		if (!StringUtils.isEmpty(title))
			builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(StringIds.ok), (dialog, which) -> dialog.dismiss());
		return builder.create();
	}

	//Listener for refresh button in toolbar
	public final void onRefreshButtonClick(View view) {
		try {
			EditText texto = (EditText) toolbarLayout.findViewById(ViewIds.searchText);
			if (texto != null)
				texto.setText(null);

			reloadRecords();
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * A zero index means a load is under way: the list is turned off and the footer shows the
	 * loading text with an image that bounces forever. Any other index turns the list on and sets
	 * the footer to one of three states: the empty-list text when lastIndex is 0, hidden and 5 px
	 * high once the end of the records is reached, and otherwise visible at its natural height.
	 */
	@Override
	public void setRowSelected(int indexObjectView, boolean lastRowSelected) {
		//Círculo de selección endless
		if (indexObjectView != 0) {
			LinearLayout linearFooter = (LinearLayout) getFooterView();
			listView.setEnabled(true);

			if (getLastIndexObjectView() == 0) {
				if (linearFooter != null) {
					linearFooter.setVisibility(View.VISIBLE);
					ImageView imgView = (ImageView) linearFooter.findViewById(ViewIds.footerImage);

					if (imgView != null) {
						if (imgView.getAnimation() != null) {
							imgView.getAnimation().setDuration(0); //dejamos de repetir la animación indefinidamente después de la primera vuelta
							imgView.setAnimation(null);
						}

						imgView.setVisibility(View.GONE);
					}

					TextView textLoading = (TextView) linearFooter.findViewById(ViewIds.footerText);
					if (textLoading != null) textLoading.setText(StringIds.noRecords);
				}
			} else if (getRecordsEof()) {
				if (linearFooter != null) {
					linearFooter.setVisibility(View.GONE);
					ViewGroup.LayoutParams params = linearFooter.getLayoutParams();
					if (params != null) {
						params.height = 5;
						linearFooter.setLayoutParams(params);
					}

					ImageView imgView = (ImageView) linearFooter.findViewById(ViewIds.footerImage);

					if (imgView != null) {
						if (imgView.getAnimation() != null) {
							imgView.getAnimation().setDuration(0);
							imgView.setAnimation(null);
						}
					}
				}
			} else {
				if (linearFooter != null) {
					linearFooter.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams params = linearFooter.getLayoutParams();
					if (params != null) {
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						linearFooter.setLayoutParams(params);
					}
				}
			}

			// Runs in all three footer cases so the rows match the loaded data.
			getListAdapter().notifyDataSetChanged();
		} else {
			listView.setEnabled(false);

			if (getFooterView() != null) {
				ImageView imgView = (ImageView) getFooterView().findViewById(ViewIds.footerImage);

				if (imgView != null) {
					// Slides the image down from 36 px above its place once a second.
					Animation anim = new TranslateAnimation(0, 0, -36, 0);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setDuration(1000);
					imgView.setAnimation(anim);
				}

				TextView textLoading = (TextView) getFooterView().findViewById(ViewIds.footerText);
				if (textLoading != null) textLoading.setText(StringIds.loading);
			}
		}
	}

	//Listener for search button in toolbar that executes search
	public final void onSearchButtonClick(View view) {
		try {
			EditText texto = (EditText) toolbarLayout.findViewById(ViewIds.searchText);

			if (texto != null) {
				if (texto.getText() != null)
					filter = texto.getText().toString();

				reloadRecords();
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Opens the hyper editor for the given object in a new task, with its index in the owning
	 * collection. If that collection belongs to a parent object, the object is stored in the app
	 * under a random int key, which can be negative, and the key is passed as parentID. Failures
	 * are posted to uiHandler and an empty ResultFuture is returned.
	 */
	@Override
	public ResultFuture findControlFor(IXoneObject selected) {
		if (selected == null)
			return new ResultFuture();

		try {
			Intent intent = new Intent(this, EditViewHyper.class);
			intent.setAction("android.intent.action.MAIN");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("collname", selected.getOwnerCollection().getName());
			intent.putExtra("saveandquit", true);
			intent.putExtra("index", Integer.valueOf(selected.getOwnerCollection().ObjectIndex(selected)));

			if (selected.getOwnerCollection().getOwnerObject() != null) {
				intent.putExtra("pushobject", true);
				Integer parentId = xoneApp.getInstance().getRandom().nextInt();
				intent.putExtra("parentID", parentId);
				xoneApp.getInstance().putPushObject(selected, parentId);
			}

			startActivity(intent);
			return new ResultFuture(selected);
		} catch (Exception e) {
			MessageDispatcher.postMessage(uiHandler, 0, null, "Error editando el objeto", e.getMessage(), false);
			return new ResultFuture();
		}
	}

	//Listener for sort button that shows/hides sort options
	public final void onSortButtonClick(View view) {
		try {
			ListView sortList = toolbarLayout.findViewById(ViewIds.sortList);

			if (sortList == null)
				return;

			if (sortList.getVisibility() == View.GONE) {
				ImageButton btn = (ImageButton) toolbarLayout.findViewById(ViewIds.refreshButton);
				sortList.setVisibility(View.VISIBLE);
				sortList.setEnabled(true);
				btn.measure(0, 0);
				int h = btn.getMeasuredHeight();
				// The space is capped at 60% of the screen height minus the status bar. For
				// example, a 2000 px screen with an 80 px status bar gives 1120.
				int currHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f) - Utils.getStatusBarHeight(getWindow());
				ViewGroup.LayoutParams lparams = sortList.getLayoutParams();
				int base = h + ListItemBuilder.getListHeight(sortList);
				// A list shorter than the cap gets its natural height. With a 100 px button and
				// 400 px of rows, base is 500 and the list gets 400. If the rows measure 0, base
				// equals h and fails the test, so the full cap minus h is used.
				if ((base < currHeight) && (base > h)) currHeight = base;
				lparams.height = currHeight - h;
				sortList.setLayoutParams(lparams);
				toolbarLayout.setMinimumHeight(currHeight);
			} else {
				sortList.setVisibility(View.GONE);
				toolbarLayout.setMinimumHeight(0);
			}

			sortList.requestLayout();
		} catch (Exception e) {
			logError(e);
		}
	}

	@Override
	public boolean isReady() {
		return paused;
	}

	/**
	 * Creates the map on first use; otherwise it takes each stored view out of the DrawerLayout
	 * and empties the map.
	 */
	public final void removeDrawerGroups(DrawerLayout pageHolder) {
		if (drawerGroups == null) {
			drawerGroups = new HashMap();
			return;
		}

		if (drawerGroups.isEmpty()) return;

		for (Object next : drawerGroups.entrySet()) {
			Map.Entry entry = (Map.Entry) next;
			pageHolder.removeView((PageGroupLayout) entry.getValue());
		}

		drawerGroups.clear();
	}

	public final void showDeleteConfirm() {
		IXoneApp xoa = XoneBaseActivity.getAppData();

		if (xoa == null)
			return;

		AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilder(MainListCollectionActivity.this);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(StringIds.delete);
		builder.setMessage(StringIds.deleteConfirm);
		// The lambda keeps the xoa obtained here for the delete.
		builder.setPositiveButton(StringIds.ok, (dialog, which) -> deleteSelectedItem(xoa, dialog, which));
		builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());

		Dialog dialog = builder.create();
		dialog.setOwnerActivity(MainListCollectionActivity.this);
		dialog.show();
	}

	@Override
	public String getFilter() {
		return filter;
	}

	@Override
	public View getFooterView() {
		return footerLayout;
	}

	@Override
	public Handler getHandler() {
		return uiHandler;
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return refreshing;
	}

	@Override
	public int getLastIndexObjectView() {
		return lastIndex;
	}

	@Override
	public List getListPropData() {
		return listData;
	}

	/**
	 * Requests the next page with false as the task's fourth argument, where reloadRecords passes
	 * true.
	 */
	@Override
	public void getMoreRecords() {
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return;

		try {
			IXoneCollection coll = xoa.GetCollection(collName);
			// Marked now, not when the task starts, so the rows shown meanwhile ask for no second page
			refreshing = true;
			pendingTask = new ListModeTask(this, listAdapter, coll, false, recordsLimit, availHeight)
					.runSeriallyAsyncTask();
		} catch (Exception e) {
			logError(e);
		}
	}

	@Override
	public boolean getRecordsEof() {
		return recordsEndReached;
	}

	@Override
	public String getSelectedProperty() {
		return getFieldName();
	}

	@Override
	public void setProgressVisible(boolean value) {
		//Pendiente implementar
	}

	/**
	 * Puts back the collection's own linkfilter, but only when applyLinkFilter changed it; onStop
	 * calls it and onRestart applies the filter again.
	 */
	public final void restoreLinkFilter() {
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return;
		if (!linkFilterApplied) return;
		IXoneCollection coll = xoa.GetCollection(collName);
		coll.setLinkFilter(collLinkFilter);
		linkFilterApplied = false;
	}

	@Override
	public void setRequestedOrientation2(int code) {
		//Pendiente implementar
	}

	/**
	 * Each child has its own try, so one failing child does not stop the rest.
	 */
	public final void setChildrenEnabled(ViewGroup viewContainer, Boolean enabled) {
		if (viewContainer == null) return;
		for (int i = 0; i < viewContainer.getChildCount(); i++) {
			try {
				View child = viewContainer.getChildAt(i);
				child.setEnabled(enabled);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void invokeMethod(String methodName, String selectedId, boolean paramBoolean) {
		//Pendiente implementar
	}

	/**
	 * Starts a ListModeTask with true as its fourth argument; only the newest future is kept in
	 * pendingTask.
	 */
	public void reloadRecords() {
		IXoneApp xoneApp = XoneBaseActivity.getAppData();
		if (xoneApp == null) return;
		IXoneCollection data = xoneApp.GetCollection(collName);
		pendingTask = (new ListModeTask(this, listAdapter, data, true, recordsLimit, availHeight)).runSeriallyAsyncTask();
	}

	/**
	 * Only request code 503 is handled: it clears editorLaunching, reloads unless autorefresh is
	 * false, and starts the replicator when the result code is 10.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logEventFired("onActivityResult");
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return;

		if (requestCode == 503) {
			try {
				editorLaunching = false;

				if (StringUtils.toBoolean(xoa.GetCollection(collName).CollPropertyValue("autorefresh"), true))
					reloadRecords();

				if (resultCode == 10) {
					notifyDataChanged();
				}
			} catch (Exception e) {
				logError(e);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logEventFired("onCreate");
		setContentView(LayoutIds.mainList);
		paused = false;
		// The view setup waits for runWhenLayouted, so initActivity starts after the layout
		// exists.
		runWhenLayouted(this::initActivity, 0);
	}

	/**
	 * Builds the managed dialogs: 2007 a spinner, 2002 the field values, 2009 the row actions,
	 * 2000 a date picker set to today and 2001 a 24-hour time picker. Failures are logged, and
	 * null is returned for those and for unknown IDs.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		logEventFired("onCreateDialog");
		Calendar c;

		switch (id) {
			case 2007:
				try {
					ProgressDialog loadingDialog = new ProgressDialog(this);
					loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					return loadingDialog;
				} catch (Exception e) {
					logError(e);
				}
				break;
			case 2002:
				try {
					return createFieldDialog();
				} catch (Exception e) {
					logError(e);
				}
				break;
			case 2009:
				try {
					return createSortDialog();
				} catch (Exception e) {
					logError(e);
				}
				break;
			case 2000:
				try {
					c = Calendar.getInstance();
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH);
					int day = c.get(Calendar.DAY_OF_MONTH);
					return new DatePickerDialog(this, ThemeUtils.getDialogThemeId(xoneApp.getInstance().getAppTheme()), this, year, month, day);
				} catch (Exception e) {
					logError(e);
				}
				break;
			case 2001:
				try {
					c = Calendar.getInstance();
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);

					View view = getSelectedView();

					if (view != null) {
						StringBuilder originalTime = new StringBuilder(((TextView) view).getText());

						if (!TextUtils.isEmpty(originalTime)) {
							// The selected view's text is parsed with the device time format. For
							// example "14:30" starts the picker at 14 and 30; text that does not
							// parse is caught and no dialog is made.
							Date timeDate = DateFormat.getTimeFormat(this).parse(originalTime.toString());
							hour = timeDate.getHours();
							minute = timeDate.getMinutes();
							c.set(Calendar.HOUR_OF_DAY, hour);
							c.set(Calendar.MINUTE, minute);
						}
					}

					return new TimePickerDialog(this, ThemeUtils.getDialogThemeId(xoneApp.getInstance().getAppTheme()), this, hour, minute, true);
				} catch (Exception e) {
					logError(e);
				}
				break;
		}

		return null;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return;
		try {
			View targetView = getSelectedView();
			if (targetView != null) {
				Calendar c = Calendar.getInstance();
				// Only year, month and day change, and the current time of day stays; month is
				// zero-based as DatePicker reports it.
				c.set(year, month, day);
				((TextView) targetView).setText(Utils.formatDate(MainListCollectionActivity.this, c));
			}
		} catch (Exception ex) {
			MessageDispatcher.postErrorMessage(uiHandler, "", ex, xoa);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logEventFired("onDestroy");
		// Stops the running load so it does not keep working for a destroyed activity.
		cancelPendingTask();
		filterDrawer = null;
		toolbarLayout = null;
		if (listData != null) listData.clear();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onPrepareDialog(int dialogId, Dialog dialog) {
		logEventFired("onPrepareDialog");

		switch (dialogId) {
			case 2009:
				// The action dialog closes right away when no row is selected.
				if (TextUtils.isEmpty(selectedId)) dialog.dismiss();
				break;
			case 2002:
				break;
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		logEventFired("onRestart");

		try {
			applyLinkFilter();
		} catch (Exception e) {
			logError(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		logEventFired("onResume");
		// Registers this activity as the app's current one and tells the main entry, if there is
		// one, that a child resumed.
		xoneApp.getInstance().setCurrentActivity(this);
		mainEntry main = xoneApp.getInstance().getMainEntry();
		if (main != null) main.onChildActivityResumed();
	}

	@Override
	public void onStop() {
		super.onStop();
		logEventFired("onStop");

		try {
			restoreLinkFilter();
		} catch (Exception e) {
			logError(e);
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return;
		try {
			View targetView = getSelectedView();
			if (targetView != null) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, minute);
				String newTime = DateFormat.getTimeFormat(this).format(c.getTime());
				((TextView) targetView).setText(newTime);
			}
		} catch (Exception ex) {
			MessageDispatcher.postErrorMessage(uiHandler, "", ex, xoa);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		logEventFired("onUserInteraction");
		// Records the interaction time only when inactivity checking is on.
		if (xoneApp.getInstance().isInactivityCheck()) xoneApp.getInstance().setLastInteraction(Calendar.getInstance());
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		logEventFired("onUserLeaveHint");
	}

	/**
	 * Both exit markers set result 11 and finish; any other text, empty included, is shown in a
	 * message dialog.
	 */
	@Override
	public void showDialog2(int type, CharSequence title, CharSequence text) {
		if (!TextUtils.isEmpty(text)) {
			String strMessage = text.toString();
			if ("##EXIT##".equals(strMessage)) {
				setResult(11);
				finish();
			} else if ("##EXITAPP##".equals(strMessage)) {
				setResult(11);
				finish();
			} else showMessageDialog(type, title, text);
		} else showMessageDialog(type, title, text);
	}

	@Override
	public void setIsListViewRefreshing(boolean value) {
		refreshing = value;
	}

	@Override
	public void setLastIndexObjectView(int value) {
		lastIndex = value;
	}

	@Override
	public void setRecordsEof(boolean eof) {
		recordsEndReached = eof;
	}

	@Override
	public void onLoadComplete() {
		Message msg = uiHandler.obtainMessage();
		// Posts code 404 in arg1 to uiHandler.
		msg.arg1 = 404;
		uiHandler.sendMessage(msg);
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	/**
	 * Keeps the footer in footerLayout so getFooterView and setRowSelected can reach it; it is not
	 * clickable.
	 */
	public final LinearLayout createFooterView() {
		footerLayout = (LinearLayout) View.inflate(this, LayoutIds.listFooter, null);
		footerLayout.setClickable(false);
		footerLayout.setFocusableInTouchMode(false);
		return footerLayout;
	}

	@Override
	public boolean isPortrait() {
		return this instanceof MainListCollectionActivityPortrait;
	}

	/**
	 * Builds the toolbar only when there is a filter drawer or Utils.hasBits accepts mask with 95,
	 * and show-toolbar is not false; otherwise toolbarLayout stays null. Refresh and sort show
	 * unless their properties are false. New also needs bit 1 of mask. Search shows only without
	 * the filter drawer, whose form replaces it.
	 */
	public final void createToolbar() {
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return;
		toolbarLayout = null;
		IXoneCollection data = xoa.GetCollection(collName);
		boolean validAsToolbar = (asFilter || Utils.hasBits(mask, 95));

		if (validAsToolbar && StringUtils.toBoolean(data.CollPropertyValue("show-toolbar"), true)) {
			toolbarLayout = (RelativeLayout) View.inflate(this, LayoutIds.listToolbar, null);

			if (toolbarLayout != null) {
				styleToolbar(data, toolbarLayout); //Personalizamos estilos
				addSortList(toolbarLayout);
				ImageButton btnRefresh = (ImageButton) toolbarLayout.findViewById(ViewIds.refreshButton);

				if (btnRefresh != null) {
					if (StringUtils.toBoolean(data.CollPropertyValue("show-toolbar-icon-refresh"), true)) {
						btnRefresh.setVisibility(View.VISIBLE);
						btnRefresh.setOnClickListener(this::onRefreshButtonClick);
					} else btnRefresh.setVisibility(View.GONE);
				}

				ImageButton btnNew = (ImageButton) toolbarLayout.findViewById(ViewIds.newButton);

				if (btnNew != null) {
					if (Utils.hasBits(mask, 1)) {
						if (StringUtils.toBoolean(data.CollPropertyValue("show-toolbar-icon-new"), true)) {
							btnNew.setVisibility(View.VISIBLE);
							btnNew.setBackgroundResource(Drawables.newButtonBackground);
							btnNew.setOnClickListener(this::onNewButtonClick);
						} else btnNew.setVisibility(View.GONE);
					} else btnNew.setVisibility(View.GONE);
				}

				ImageButton btnFilter = (ImageButton) toolbarLayout.findViewById(ViewIds.searchButton);

				if (btnFilter != null) {
					if (!asFilter) {
						btnFilter.setVisibility(View.VISIBLE);
						btnFilter.setOnClickListener(this::onSearchButtonClick);
					} else {
						View filterHolder = toolbarLayout.findViewById(ViewIds.searchText);
						if (filterHolder != null) filterHolder.setVisibility(View.GONE);
						btnFilter.setVisibility(View.GONE);
					}
				}

				ImageButton btnSort = (ImageButton) toolbarLayout.findViewById(ViewIds.sortButton);

				if (btnSort != null) {
					if (StringUtils.toBoolean(data.CollPropertyValue("show-toolbar-icon-sort"), true)) {
						btnSort.setVisibility(View.VISIBLE);
						btnSort.setOnClickListener(this::onSortButtonClick);
					} else btnSort.setVisibility(View.GONE);
				}

				// With grid headers, a column header row is bound to the collection and placed in
				// the toolbar, tinted with grid-header-color when that is set.
				if ((gridHeaders != null) && !gridHeaders.isEmpty()) {
					LinearLayout layoutHead = (LinearLayout) toolbarLayout.findViewById(ViewIds.gridHeader);
					ListItemCache2 fieldCache = new ListItemCache2(data, gridHeaders, 2, true);
					CollectionView gridViewP = new CollectionView(this);
					gridViewP.bind(xoa.GetCollection(collName), fieldCache, gridHeaders, screenWidth, layoutHeight, 100, 100);
					layoutHead.addView(gridViewP);
					String colorDrawer = data.CollPropertyValue("grid-header-color");
					if (!TextUtils.isEmpty(colorDrawer)) {
						int color = Color.parseColor(colorDrawer);
						DrawableHelper.applyGradientBackground(layoutHead, color, color, color);
					}
				}

				toolbarLayout.setFocusable(false);
			}
		}
	}

	/**
	 * Only without grid headers: creates the sort list once, checking for its ID first, fills it
	 * from items whose auto-sort attribute passes the filter, places it below the refresh button,
	 * and hides it until the sort button is pressed.
	 */
	public final void addSortList(RelativeLayout toolbar) {
		IXoneApp xoa = XoneBaseActivity.getAppData();
		if (xoa == null) return;

		if ((gridHeaders == null) || gridHeaders.isEmpty()) {
			ListView sortList = (ListView) toolbar.findViewById(ViewIds.sortList);

			if (sortList == null) {
				SortOrderAdapter sortAdapter;
				sortList = new ListView(this);
				sortList.setId(ViewIds.sortList);
				sortAdapter = new SortOrderAdapter(this, uiHandler, ListItemBuilder.getFilteredListItems(xoa.GetCollection(collName), 2, "auto-sort", "true", "true"));
				sortList.setAdapter(sortAdapter);
				sortList.setTextFilterEnabled(false);
				sortList.setOnItemClickListener((parent, view, position, id) -> {
				});
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.BELOW, ViewIds.refreshButton);
				toolbar.addView(sortList, params);
				sortList.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void notifyDataChanged() {
		// Starts the replicator; deletes and editor result 10 call this.
		Utils.startReplicator(getApplicationContext(), "MainListCollectionActivity", null, null);
	}

	/**
	 * Alignment defaults to left and the border width to 2 px, which is used as padding on every
	 * side. With no toolbar-bgcolor the app's default background is used; otherwise a gradient is
	 * built from that color, with toolbar-forecolor or the app's default fore color.
	 */
	public final void styleToolbar(IXoneCollection collection, RelativeLayout toolbarLayout) {
		if (toolbarLayout == null) return;
		String align = ViewStyler.firstNonEmpty(collection.CollPropertyValue("toolbar-align"), "left");
		int borderWidth = Utils.decodeInt(collection.CollPropertyValue("toolbar-border-width"), 2);

		if (TextUtils.isEmpty(collection.CollPropertyValue("toolbar-bgcolor")))
			DrawableHelper.applyBorderBackground(xoneApp.getInstance().getDefaultToolbarBackground(), toolbarLayout);
		else {
			String toolbarDefFont = xoneApp.getInstance().getDefaultForeColor();
			toolbarLayout.setBackground(DrawableHelper.createGradientDrawable(ColorUtils.parseColor(collection.CollPropertyValue("toolbar-bgcolor")), 1, ColorUtils.parseColorOrDefault(collection.CollPropertyValue("toolbar-forecolor"), toolbarDefFont), new float[]{4, 4, 4, 4, 4, 4, 4, 4}, 4));
		}

		if (TextUtils.equals(align, "center"))
			toolbarLayout.setGravity(Gravity.CENTER);
		else if (TextUtils.equals(align, "right"))
			toolbarLayout.setGravity(Gravity.END);
		else
			toolbarLayout.setGravity(Gravity.START);

		toolbarLayout.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
	}

	@Override
	public String getCellBackgroundImage() {
		return null;
	}

	@Override
	public IXoneObject getSelectedObject() {
		return null;
	}

	@Override
	public int relayout() {
		return 0;
	}
}
