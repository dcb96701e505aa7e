/*
 * Embeds the object held in one property of a data object and shows that object's layout groups
 * inside this FrameLayout. Refresh or createView stores the sizes and the data object, then
 * buildView resolves the property's object and sorts its visible groups into two kinds. Fixed
 * groups are laid out as framed pages, and the pager is offset from them with margins; normal
 * groups are paged through an EditGroupViewPager. The fields normalGroups and groupLayout are
 * shared by the paging lookups (getGroupName, getGroupIndex, showGroup) and by refresh, which all
 * need buildView to have run first.
 */
package com.pelvera.android.framework.views;

import app.ui.PageGroupLayout;
import app.ui.GroupFramePage;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.adapter.EditGroupAdapter;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import app.task3.TaskExecutors;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.anim.AnimationHelper;

import app.error.Throwables;

import app.config.ExecutionMode;
import app.image.ViewLayoutHelper;
import app.style.ViewStyler;
import app.listeners.VisibilityAnimationListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.core.WebViewHost;
import app.core.ObjectBinding;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.PropertyNamed;
import app.core.ViewFinder;

import app.page.PageSource;
import app.layout.ViewLayout;

@ScriptAllowed
public final class XOneDataObjectView extends FrameLayout implements IXoneView, IXoneViewInfo, ViewFinder {

	/**
	 * Set true only at the end of a full buildView and cleared by updateView before a rebuild;
	 * Refresh reads it to choose between building and updating.
	 */
	public boolean created;

	/**
	 * The embedding object; propertyObject is the value read from it under propName.
	 */
	public IXoneObject dataObject;
	public PageSource viewProperty;

	/**
	 * Lower size bounds passed to Utils.parseSizeScaled in updateLayoutSize and to refreshPages in
	 * applyRefresh.
	 */
	public int minWidth;
	public int minHeight;
	/**
	 * Upper size bounds; fixed groups fall back to these when their own parsed size is not
	 * positive.
	 */
	public int maxScreenWidth;
	public int maxScreenHeight;

	/**
	 * Passed with each fixed group's parsed size to Utils.scaleByPercent, and on to refreshPages;
	 * set from spacingX/spacingY in Refresh or from initialGap/elementGap in createView.
	 */
	public int spacingX;
	public int spacingY;

	/**
	 * Root layout of the embedded object, taken from variant 1 of the owner collection's view
	 * layout and bound to propertyObject; it stays null until buildView reaches that step, which
	 * refresh checks.
	 */
	public PageSource groupLayout;

	public IXoneObject propertyObject;
	/**
	 * Collection of propertyObject, queried for per-group settings such as fixed, width, height,
	 * orientation and drawer-orientation.
	 */
	public IXoneCollection ownerCollection;

	public String propName;

	public PropertyNamed cssItem;

	/**
	 * Resolved size shared by this view and the pager, computed in updateLayoutSize and handed to
	 * the group adapter.
	 */
	public int viewWidth;
	public int viewHeight;

	public EditGroupViewPager groupPager;
	/**
	 * Raw lists of group names in layout order: fixed holds groups whose "fixed" property parses
	 * true, normal holds the rest, and groups with a drawer-orientation go in neither.
	 */
	public List normalGroups;
	public List fixedGroups;

	public XOneDataObjectView(Context context) {
		super(context);
	}

	/**
	 * Animates only in the direction of change: the target is GONE when groupHidden, otherwise
	 * VISIBLE, and nothing happens if it already equals currentVisibility. The in-animation runs
	 * when animationIn is set and the view is not VISIBLE; otherwise the out-animation runs when
	 * animationOut is set and the view is not GONE; failing both, visibility is set directly.
	 */
	public void animateGroupVisibility(Context context, View view,
									   String animationIn, String animationOut, boolean groupHidden,
									   int currentVisibility, int animationInDuration,
									   int animationOutDuration) {

		Animation anim = null;
		int newVisibility = View.VISIBLE;

		if (groupHidden) {
			newVisibility = View.GONE;
		}

		if (newVisibility == currentVisibility)
			return;

		if (!TextUtils.isEmpty(animationIn)
				&& currentVisibility != View.VISIBLE) {

			// Visibility is set before the animation starts so the incoming view is drawn during
			// it.
			view.setVisibility(View.VISIBLE);
			anim = AnimationHelper.createAnimation(context,
					StringUtils.orDefault(animationIn,
							"##LEFT_IN##"),
					animationInDuration);

			view.startAnimation(anim);
		} else if (!TextUtils.isEmpty(animationOut)
				&& currentVisibility != View.GONE) {

			anim = AnimationHelper.createAnimation(context,
					StringUtils.orDefault(animationOut,
							"##LEFT_OUT##"),
					animationOutDuration);

			// Starting the out-animation leaves visibility unchanged; GONE is handed to the
			// listener to apply.
			anim.setAnimationListener(new VisibilityAnimationListener(view,
					View.GONE));

			view.startAnimation(anim);
		} else {
			view.setVisibility(newVisibility);
		}

	}

	/**
	 * Builds the pager and both group lists first, so a hidden property still leaves empty,
	 * non-null lists and a pager; in that case created stays false and the next Refresh tries to
	 * build again.
	 */
	private void buildView() {
		final Context context = getContext();

		groupPager = new EditGroupViewPager(context);

		this.normalGroups = new ArrayList();
		this.fixedGroups = new ArrayList();

		if (ViewLayoutHelper.isPropertyHidden(dataObject, this.viewProperty,
				this.propName)) {
			this.setVisibility(GONE);
			return;
		}

		// Throws IllegalArgumentException when the property has no object value or the object has
		// no owner collection.
		this.propertyObject = (IXoneObject) this.dataObject.GetPropertyValue(
				this.propName);

		if (null == this.propertyObject)
			throw new IllegalArgumentException("Empty data object value for property "
					+ this.propName);

		this.ownerCollection = this.propertyObject.getOwnerCollection();

		if (null == this.ownerCollection)
			throw new IllegalArgumentException(
					"Cannot get owner collection for data object " + this.propertyObject);

		// Records the embedding object and property name on the embedded object under fixed
		// variable names.
		this.propertyObject.setVariables("INTERNAL_EMBEDDING_OBJECT",
				this.dataObject);

		this.propertyObject.setVariables("INTERNAL_EMBEDDING_PROPERTY_NAME",
				this.propName);

		this.setVisibility(VISIBLE);

		// Sizing runs here so viewWidth and viewHeight are ready for the adapter below; it also
		// applies that size to the pager created above.
		updateLayoutSize();

		// The host activity must be an EditViewHyper, or this cast fails; its handler is passed to
		// both the adapter and the fixed frame pages.
		final EditViewHyper sh = (EditViewHyper) this.getActivity();
		final Handler hostHandler = sh.getHandler();

		final ViewLayout vaLayout = this.ownerCollection.getViewLayout();
		if (null == vaLayout)
			throw new NullPointerException(
					"View layout data not found for collection "
							+ this.ownerCollection.getName());

		// The layout is prepared here only when the host has not already prepared it.
		if (!sh.isLayoutPrepared())
			vaLayout.prepare();

		this.groupLayout = vaLayout.getVariant(1)
				.getRoot();

		this.groupLayout.bind(this.propertyObject);

		// Hidden groups and groups with a drawer-orientation are skipped. "fixed" is parsed with
		// false as its fallback, so a group lacking it counts as normal; for example, "true" puts
		// the group in fixedGroups.
		for (final String groupName : groupLayout.getGroupNames()) {
			final PageSource gl = this.groupLayout.getGroup(groupName);
			if (gl.isHidden())
				continue;

			if (TextUtils.isEmpty(ownerCollection.GroupPropertyValue(
					groupName, "drawer-orientation"))) {
				final String fixed = ownerCollection.GroupPropertyValue(
						groupName, "fixed");

				if (StringUtils.parseBoolean(fixed, false)) {
					this.fixedGroups.add(groupName);
				} else {
					this.normalGroups.add(groupName);
				}
			}
		}

		// Fixed groups are added as children before the pager, so the pager, added last, is the
		// topmost child; createFixedGroups also sets the pager margins that keep it clear of them.
		createFixedGroups();

		final int groupMaxScreenWidth = this.getMaxScreenWidth();
		final int groupMaxScreenHeight = getMaxScreenHeight();

		// The adapter receives only the normal groups, so pager positions map onto normalGroups,
		// as getGroupName and getGroupIndex assume.
		final EditGroupAdapter groupAdapter = new EditGroupAdapter(hostHandler,
				this.propertyObject, this.groupLayout,
				this.normalGroups, false, this.viewWidth, this.viewHeight, groupMaxScreenWidth,
				groupMaxScreenHeight, 100, 100);

		this.groupPager.setAdapter(groupAdapter);

		this.addView(groupPager);

		this.created = true;
	}

	/**
	 * For each fixed group: parse its size, wrap a GroupFramePage bound to the group in a
	 * LinearLayout placed by the group's orientation, apply the visibility animation, then push
	 * the pager away from the group with a margin.
	 */
	private void createFixedGroups() {
		final EditViewHyper sh = (EditViewHyper) this.getActivity();
		final Handler hostHandler = sh.getHandler();

		// The activity cast above runs before this check, so an EditViewHyper host is required
		// even when there are no fixed groups.
		if (this.fixedGroups.isEmpty())
			return;

		final Context context = this.getContext();
		final xoneApp app = getApp();

		for (int i = 0; i < this.fixedGroups.size(); ++i) {
			final String groupName = (String) this.fixedGroups.get(i);

			// Names that are empty or no longer found in the bound layout are skipped.
			if (StringUtils.isNullOrEmpty(groupName))
				continue;
			if (null == this.groupLayout.getGroup(groupName))
				continue;

			final String currentWidth = this.ownerCollection
					.GroupPropertyValue(groupName, "width");
			final String currentHeight = this.ownerCollection
					.GroupPropertyValue(groupName, "height");

			final String defaultWidth = ViewStyler.firstNonEmpty(currentWidth,
					"-2");

			final String defaultHeight = ViewStyler.firstNonEmpty(currentHeight,
					"-2");

			final int screenWidth = app.getScreenWidth();
			final int screenHeight = app.getScreenHeight();

			final int groupMaxWidth = this.getMaxScreenWidth();
			final int groupMaxHeight = this.getMaxScreenHeight();

			// The group's max height serves as both bounds here, with "-2" as the size string when
			// the group sets no height.
			final int heightParam = Utils.parseSizeScaled(context, defaultHeight, screenHeight, groupMaxHeight, groupMaxHeight);

			// Si la altura no se puede resolver se usa la altura minima para el margen del paginador
			int minHeightParam = heightParam;
			// A negative parsed height falls back to min-height, also with "-2" as its default
			// string, and only this margin value changes; the layout params still use heightParam.
			if (heightParam < 0) {
				final String minHeight = this.ownerCollection
						.GroupPropertyValue(groupName, "min-height");
				final String minHeightValue = ViewStyler.firstNonEmpty(minHeight,
						"-2");
				minHeightParam = Utils.parseSizeScaled(context, minHeightValue, screenHeight, groupMaxHeight, groupMaxHeight);
			}

			final int widthParam = Utils.parseSizeScaled(context, defaultWidth, screenWidth, groupMaxWidth, groupMaxWidth);

			// Orientation both positions the wrapper through gravity and selects which pager
			// margin applyGroupMargin sets.
			String groupGravity = this.ownerCollection.GroupPropertyValue(groupName, "orientation");

			if (TextUtils.isEmpty(groupGravity))
				groupGravity = "top";

			final LinearLayout groupLayout = new LinearLayout(context);
			groupLayout.setPadding(0, 0, 0, 0);

			final FrameLayout.LayoutParams groupLP = new FrameLayout.LayoutParams(
					Utils.scaleByPercent(widthParam, this.spacingX), Utils.scaleByPercent(heightParam, this.spacingY));

			ViewLayoutHelper.applyLayoutGravity(groupLP, groupGravity, 0);

			groupLP.setMargins(0, 0, 0, 0);

			this.addView(groupLayout, groupLP);

			final GroupFramePage framePage = new GroupFramePage(context);

			final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			groupLayout.addView(framePage, flp);

			// Non-positive parsed sizes fall back to the view maximum; for example, widthParam -1
			// gives maxScreenWidth as the frame's width limit.
			int groupNewMaxWidth = widthParam > 0 ? widthParam : this.getMaxScreenWidth();
			int groupNewMaxHeight = heightParam > 0 ? heightParam : this.getMaxScreenHeight();

			if (this.propertyObject == null)
				throw new NullPointerException(
						"Error in createFixedGroup(), data object is null");

			framePage.bindFrame(hostHandler, groupName, this.groupLayout.getGroup(groupName),
					this.propertyObject, 0, groupNewMaxWidth, groupNewMaxHeight, true, 100, 100);

			// The "##GROUP##" prefix is the tag form that applyRefresh looks up inside the pager.
			framePage.setTag(Utils.concatStrings("##GROUP##", groupName));


			// The current visibility comes from the frame page, while the LinearLayout wrapper is
			// the view that gets animated.
			final boolean groupHidden = this.groupLayout.getGroup(groupName).isHidden();

			final IXoneCollection objectCollection = this.propertyObject.getOwnerCollection();

			final String animIn = objectCollection.GroupPropertyValue(groupName, "animation-in");
			final String animOut = objectCollection.GroupPropertyValue(groupName, "animation-out");
			final String animInDuration = objectCollection.GroupPropertyValue(groupName, "animation-in-delay");
			final String animOutDuration = objectCollection.GroupPropertyValue(groupName, "animation-out-delay");

			// 600 is the fallback passed to toIntOr when the delay property gives no integer.
			final int animationInDuration = ValueConverter.toIntOr(animInDuration, 600);
			final int animationOutDuration = ValueConverter.toIntOr(animOutDuration, 600);

			animateGroupVisibility(context, groupLayout, animIn, animOut, groupHidden, framePage.getVisibility(),
					animationInDuration, animationOutDuration);

			// Example: orientation "top", visible group, minHeightParam 120 gives the pager a
			// topMargin of 120; when the group is hidden, the margin is 0.
			applyGroupMargin(groupGravity, groupHidden, widthParam, minHeightParam);
		}
	}

	/**
	 * Looks up the "##FRAME##"-prefixed tag first, then the bare name; findViewWithTag returns
	 * null when neither tag is found.
	 */
	@Override
	public View findViewById2(final String _name) {
		View viewPage = findViewWithTag("##FRAME##" + _name);

		if (null != viewPage)
			return viewPage;

		return findViewWithTag(_name);
	}

	/**
	 * Returns the context itself when it is a XoneBaseActivity; otherwise walks the ContextWrapper
	 * chain to the first Activity. If none is found, it returns the last unwrapped context. The
	 * generic cast is unchecked, so a wrong type surfaces as a ClassCastException where the caller
	 * assigns the result.
	 */
	private <T extends ActivityHost2> T getActivity() {
		Context context = this.getContext();

		if (context instanceof XoneBaseActivity)
			return (T) context;

		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (T) context;
			context = ((ContextWrapper) context).getBaseContext();
		}

		return (T) context;
	}

	private xoneApp getApp() {
		return xoneApp.getInstance();
	}

	@Override
	public PropertyNamed getCssItem() {
		return this.cssItem;
	}

	/**
	 * Needs the pager from buildView; the pager position is mapped to a name through getGroupName.
	 */
	@ScriptAllowed
	public String getCurrentGroup() {
		return this.getGroupName(this.groupPager.getCurrentItem());
	}

	private int getMaxScreenHeight() {
		return this.maxScreenHeight;
	}

	private int getMaxScreenWidth() {
		return this.maxScreenWidth;
	}

	/**
	 * Null when no data object has been set.
	 */
	public IXoneCollection getDataCollection() {
		return null == this.dataObject ? null : this.dataObject
				.getOwnerCollection();
	}

	@Override
	public IXoneObject getDataObject() {
		return this.dataObject;
	}

	/**
	 * Counts only normal groups that are not hidden now, so positions shift when visibility
	 * changes. Example: for [A, B, C] with B hidden, position 1 gives C and position 2 gives "".
	 * Runtime errors are rethrown through Throwables.propagate.
	 */
	private String getGroupName(final int position) {
		try {
			int visiblePosition = 0;
			for (int i = 0; i < this.normalGroups.size(); ++i) {
				PageSource currGroup = this.groupLayout.getGroup((String) this.normalGroups
						.get(i));

				if (currGroup.isHidden()) {
					continue;
				}

				if (position == visiblePosition)
					return currGroup.getDescriptor().getName();

				++visiblePosition;
			}

			return "";
		} catch (RuntimeException e) {
			throw Throwables.propagate(e);
		}
	}

	@ScriptAllowed
	public IXoneObject getParentObject() {
		return this.dataObject;
	}

	@ScriptAllowed
	/*
	 * getParentView() devuelve el host padre del objeto de datos
	 */
	public Object getParentView() {
		final xoneApp app = getApp();

		final ActivityHost2 parentHost = app.getControllerFor(this.dataObject);

		if (parentHost != null) {
			return parentHost;
		}

		return app.getViewFor(this.dataObject);
	}

	@Override
	public String getPropName() {
		return this.propName;
	}

	/**
	 * Inverse of getGroupName using the same count. Example: for [A, B, C] with B hidden, "C"
	 * gives 1; a hidden, fixed or unknown name gives -1.
	 */
	private int getGroupIndex(String grpName) {
		try {
			int newGroupIndex = 0;

			for (int i = 0; i < this.normalGroups.size(); ++i) {
				final PageSource gl = this.groupLayout.getGroup((String) this.normalGroups
						.get(i));

				if (gl.isHidden())
					continue;

				if (grpName.equals(gl.getDescriptor().getName()))
					return newGroupIndex;

				++newGroupIndex;
			}

			return -1;
		} catch (final RuntimeException ie) {

			throw Throwables.propagate(ie);
		}
	}

	@Override
	public ObjectBinding getXoneViewInfo() {
		return new ObjectBinding("prop", this.propName, this.dataObject);
	}

	@Override
	public boolean isCreated() {
		return this.created;
	}

	@Override
	public void Refresh(final Context context, final AppContext appContext,
						final WebViewHost webViewHostRoot, final IXoneObject dataObject,
						final PageSource viewProperty, final Boolean isMobileForm, final PropertyNamed cssItem,
						int minWidth, int minHeight, int maxWidth, int maxHeight, int collectionWidth,
						List breakpoints, int spacingX, int spacingY) {

		this.dataObject = dataObject;
		this.viewProperty = viewProperty;

		this.cssItem = cssItem;

		this.minWidth = minWidth;
		this.minHeight = minHeight;

		this.maxScreenWidth = maxWidth;
		this.maxScreenHeight = maxHeight;

		this.spacingX = spacingX;
		this.spacingY = spacingY;

		this.propName = viewProperty.getDescriptor().getName();

		if (!this.isCreated()) {
			buildView();
		} else {
			updateView();
		}
	}

	@Override
	public void createView(Context context, AppContext appContext, WebViewHost parentHandler, IXoneObject dataObject, PageSource v, Boolean isWideDevice, Boolean hasAfterElements,
						   Boolean hasBeforeElements, Boolean hasMobElements, PropertyNamed cssItem, int minWidth, int minHeight, int maxWidth, int maxHeight, int collectionWidth, List elements,
						   int initialGap, int elementGap) {

		this.dataObject = dataObject;
		this.viewProperty = v;

		this.cssItem = cssItem;

		this.minWidth = minWidth;
		this.minHeight = minHeight;

		this.maxScreenWidth = maxWidth;
		this.maxScreenHeight = maxHeight;

		this.spacingX = initialGap;
		this.spacingY = elementGap;

		this.propName = v.getDescriptor().getName();

		buildView();
	}


	/**
	 * Edits the pager's existing margin params in place; only a freshly created object needs
	 * setLayoutParams. Here LayoutParams means FrameLayout.LayoutParams, which extends
	 * MarginLayoutParams. An orientation other than the four names changes no margin.
	 */
	public final void applyGroupMargin(String orientation, boolean groupHidden, int groupWidth, int groupHeight) {
		ViewGroup.MarginLayoutParams groupLP = (ViewGroup.MarginLayoutParams) this.groupPager.getLayoutParams();

		boolean newLayout = false;

		if (groupLP == null) {
			newLayout = true;
			groupLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		switch (orientation) {
			case "top":
				groupLP.topMargin = groupHidden ? 0 : groupHeight;
				break;
			case "bottom":
				groupLP.bottomMargin = groupHidden ? 0 : groupHeight;
				break;
			case "right":
				groupLP.rightMargin = groupHidden ? 0 : groupWidth;
				break;
			case "left":
				groupLP.leftMargin = groupHidden ? 0 : groupWidth;
				break;
		}

		if (newLayout) {
			this.groupPager.setLayoutParams(groupLP);
		}
	}

	/**
	 * Parses the property's width and height against screen size, bounded by minWidth/minHeight
	 * and maxScreenWidth/maxScreenHeight. It applies the same size to this view and to the pager,
	 * reusing their params when they exist.
	 */
	private void updateLayoutSize() {

		final String widthValue = dataObject.FieldPropertyValue(propName, "width");
		final String heightValue = dataObject.FieldPropertyValue(propName, "height");

		final xoneApp app = xoneApp.getInstance();

		final Context context = getContext();

		final int groupScreenWidth = app.getScreenWidth();
		final int groupScreenHeight = app.getScreenHeight();

		this.viewWidth = Utils.parseSizeScaled(context, widthValue, groupScreenWidth,
				this.minWidth, this.maxScreenWidth);
		this.viewHeight = Utils.parseSizeScaled(context, heightValue, groupScreenHeight,
				this.minHeight, this.maxScreenHeight);

		ViewGroup.LayoutParams vlp = this.getLayoutParams();

		if (vlp == null) {
			vlp = new LayoutParams(this.viewWidth, this.viewHeight);
		} else {
			vlp.width = this.viewWidth;
			vlp.height = this.viewHeight;
		}

		this.setLayoutParams(vlp);

		vlp = this.groupPager.getLayoutParams();

		if (vlp == null) {
			vlp = new LayoutParams(this.viewWidth, this.viewHeight);
		} else {
			vlp.width = this.viewWidth;
			vlp.height = this.viewHeight;
		}

		this.groupPager.setLayoutParams(vlp);
	}

	/**
	 * Re-checks hidden state on every update. When the property now holds a different object, all
	 * children are removed and created is cleared so buildView starts from an empty view. A null
	 * value keeps the current build and only resizes.
	 */
	private void updateView() {
		this.propName = this.viewProperty.getDescriptor().getName();

		if (ViewLayoutHelper.isPropertyHidden(this.dataObject, this.viewProperty, this.propName)) {
			this.setVisibility(GONE);
			return;
		}

		this.setVisibility(View.VISIBLE);

		IXoneObject value = (IXoneObject) this.dataObject
				.GetPropertyValue(this.propName);

		// The equals call needs propertyObject from an earlier full build.
		if ((value != null) && (!this.propertyObject.equals(value))) {
			this.removeAllViews();
			this.created = false;

			buildView();
		} else {
			updateLayoutSize();
		}
	}

	/**
	 * Builds the set of keys to refresh: for named groups, the found layout's descriptor id as
	 * text, skipping names not found; for a null or empty set, every normal group name.
	 */
	public final void applyRefresh(final Set groups) {
		Set groupsToRefersh = new HashSet();

		// Se recogen los identificadores de los grupos a refrescar
		if (groups != null && !groups.isEmpty()) {
			for (final Iterator it = groups.iterator(); it.hasNext(); ) {
				final String currGrpName = (String) it.next();
				PageSource currGroupLayout = ViewLayout.findGroup(groupLayout, currGrpName);

				if (currGroupLayout == null) {
					continue;
				}

				final String idGroup = String.valueOf(currGroupLayout.getDescriptor().getId());

				if (TextUtils.isEmpty(idGroup))
					throw new IllegalArgumentException("Empty group id");

				groupsToRefersh.add(idGroup);
			}
		} else {
			groupsToRefersh.addAll(normalGroups);
		}

		final Context context = getContext();

		for (final Iterator it = groupsToRefersh.iterator(); it.hasNext(); ) {
			String groupName = (String) it.next();

			final String frameTag = Utils.concatStrings("##GROUP##", groupName);

			// Each key is turned into a "##GROUP##" tag and looked up inside the pager; every
			// refreshPages call receives the caller's original groups set.
			final PageGroupLayout groupView = (PageGroupLayout) this.groupPager.findViewWithTag(frameTag);

			final PageSource groupProperties = this.groupLayout.getGroup(groupName);

			try {
				groupView.refreshPages(context, groupProperties, this.minWidth, this.minHeight,
						false, groups, this.spacingX, this.spacingY);
			} catch (Exception e) {

				// Checked exceptions from refreshPages are rethrown through Throwables.propagate.
				throw Throwables.propagate(e);
			}
		}
	}

	public final void refreshGroups(Set groups) {
		applyRefresh(groups);
	}

	public void refreshGroupsAsync(final Set groups) {
		// Hands the refresh to TaskExecutors.submitRunnable instead of running it on the calling
		// thread.
		TaskExecutors.submitRunnable(() -> refreshGroups(groups));
	}

	@Override
	public void setExternalEnabled(boolean enabled) {
	}

	/**
	 * Does nothing in FullAuto mode. With no arguments, the empty set refreshes all normal groups.
	 * A single argument is split on commas, so "A,B" names two groups; several arguments each name
	 * one group. Each name is cleaned with cleanScriptStringValue, and the LinkedHashSet keeps
	 * first-seen order and drops duplicates.
	 */
	@ScriptAllowed
	public void refresh(Object... args) {
		// Si la aplicacion es full-auto no se procesa este comando
		if (getApp().getExecutionMode() == ExecutionMode.FullAuto) {
			return;
		}

		final Set groups = new LinkedHashSet();

		if (args == null || args.length == 0) {
			// Sin parametros para el 'refresh', se refrescaran todos los grupos
			// visibles del objeto de datos
		} else if (args.length == 1) {
			// Con un unico parametro se verificiara si es mas de un nombre de
			// grupo
			final String[] groupsNames = StringUtils.toText(args[0]).split(",");

			for (int i = 0, ni = groupsNames.length; i < ni; ++i) {
				groups.add(XoneGlobalUI.cleanScriptStringValue(groupsNames[i]));
			}
		} else if (args.length > 1) {
			for (int i = 0, ni = args.length; i < ni; ++i) {
				groups.add(XoneGlobalUI.cleanScriptStringValue(StringUtils
						.toText(args[i])));
			}
		}

		// groupLayout is still null before buildView binds it, so refreshing an unbuilt view
		// throws here.
		if (this.groupLayout == null)
			throw new IllegalStateException(
					"Data object view "
							+ this.propName
							+ " not created yet");

		this.refreshGroupsAsync(groups);
	}

	/**
	 * Accepts one to five arguments but uses only the first. The name goes through getGroupIndex,
	 * so only visible normal groups map to a page; the result, -1 included, is passed straight to
	 * the pager.
	 */
	@ScriptAllowed
	public void showGroup(Object... args) {
		final String METHOD_NAME = "ShowGroup";

		Utils.checkArgsPresent(METHOD_NAME, args);
		Utils.checkArgRange(METHOD_NAME, args, 1, 5);

		String groupName = StringUtils.toTextOr(args[0], "");

		if (TextUtils.isEmpty(groupName))
			throw new IllegalArgumentException(METHOD_NAME + "(): Empty group ID argument");

		int currentGroupIndex = getGroupIndex(groupName);

		this.groupPager.setCurrentItem(currentGroupIndex);
	}

	@Override
	@ScriptAllowed
	public String toString() {
		// Appends the data object and its collection only when they are non-null.
		final StringBuilder sb = new StringBuilder();

		sb.append("Norvale data object view object.");

		final IXoneObject dataObject = this.getDataObject();

		if (null != dataObject) {
			sb.append("\nData object: ");
			sb.append(dataObject);
		}

		final IXoneCollection dataCollection = this.getDataCollection();

		if (null != dataCollection) {
			sb.append("\nData collection: ");
			sb.append(dataCollection);
		}

		return sb.toString();
	}

}
