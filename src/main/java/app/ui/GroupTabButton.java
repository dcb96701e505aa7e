/*
 * A button that serves as a tab for one group of fields on a form. configure reads the group's tab
 * properties from an IXoneObject to set the caption, an optional icon and the enabled and disabled
 * color pairs, and makes the button its own click listener. The colors are only stored here, and
 * the getters expose them so the activity can paint the tab. On click the button commits the
 * focused edit in the hosting activity and records itself as the activity's secondary target. It
 * then compares that target with the primary target through getNextGroupToShow, runs the
 * activity's focus-lost handling and, when a different group should appear, refreshes that group
 * by the button's tag.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;

import app.data.CodedError;

import app.core.AppContext;

import app.messaging.MessageDispatcher;

public final class GroupTabButton extends AppCompatButton implements View.OnClickListener {
    /**
     * Icon edge length: 24 dp converted to pixels once, with the application context, when the
     * class loads. It is used both to request the icon and to set its bounds.
     */
    public static final int iconSize = (int) Utils.dpToPxCtx(xoneApp.getAppContext(), 24.0f);
    public int index;
    public int forecolorEnabled;
    public int backgroundColorEnabled;
    public int forecolorDisable;
    public int backgroundColorDisable;
    public String groupName;
    public String onLostFocus;
    public String onFocus;

    public GroupTabButton(final Context context) {
        super(context);
    }

    private Context getApplicationContext() {
        return (getContext().getApplicationContext());
    }

    /**
     * Retrieves the activity from the specified {@link Context}.
     *
     * @return the activity
     */
    private <T extends XoneBaseActivity> T getBaseActivity() {
        //noinspection unchecked
        return (T) findActivity(getContext());
    }

    /**
     * Picks the group index to show after a tab tap from the activity's two targets. If primary
     * and secondary both have index 2, it returns -1 because the tab is the same. If the secondary
     * has index 3, it returns 3. With no primary and a secondary of index 1, it returns 1. With no
     * activity or no secondary, it returns -1.
     */
    private int getNextGroupToShow() {
        // Buscar el tab secundario
        final XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return -1;
        }
        final GroupTabButton focusedTab = baseActivity.getPrimaryTarget();
        final GroupTabButton groupTabToShow = baseActivity.getSecondaryTarget();

        if (focusedTab != null && groupTabToShow != null) {
            final int focusedIndex = focusedTab.getIndex();
            final int nextToShow = groupTabToShow.getIndex();
            return focusedIndex != nextToShow ? nextToShow : -1;
        } else if (groupTabToShow != null) {
            return groupTabToShow.getIndex();
        }

        return -1;
    }

    /**
     * Gets the activity from the context.
     *
     * @param context the context
     * @return the activity or null
     */
    public final XoneBaseActivity findActivity(Context context) {
        // Walks the ContextWrapper chain recursively through getBaseContext until it reaches a
        // XoneBaseActivity. A context that is neither one, such as the application context, ends
        // the walk with null.
        if (context == null)
            return null;
        if (context instanceof XoneBaseActivity) {
            return (XoneBaseActivity) context;
        }
        if (context instanceof ContextWrapper) {
            ContextWrapper contextWrapper = (ContextWrapper) context;
            return findActivity(contextWrapper.getBaseContext());
        }
        return null;
    }

    /**
     * Must run before the button is clicked, because it installs the click listener. It also
     * resets the colors to their defaults before applying the group's overrides, so calling it
     * again does not keep colors from an earlier group.
     */
    public void configure(final IXoneObject xoneObject, final String tag, final String groupName,
                          final int index, final String onLostFocus, final String onFocus) {
        this.groupName = groupName;
        this.setAllCaps(false);
        this.setPadding(0, 0, 0, 0);
        this.setGravity(Gravity.CENTER);

        // The tab-specific background falls back to the group's general bgcolor when it is empty.
        String bgColor = xoneObject.NodePropertyValue("group", groupName, "tab-bgcolor");
        if (TextUtils.isEmpty(bgColor)) {
            bgColor = xoneObject.NodePropertyValue("group", groupName, "bgcolor");
        }

        final String foreColor = xoneObject.NodePropertyValue("group", groupName, "tab-forecolor");
        final String foreColorDisable = xoneObject.NodePropertyValue("group", groupName, "tab-forecolor-disabled");
        final String bgColorDisable = xoneObject.NodePropertyValue("group", groupName, "tab-bgcolor-disabled");
        final String icon = xoneObject.NodePropertyValue("group", groupName, "icon");
        final String imagePosition = xoneObject.NodePropertyValue("group", groupName, "icon-orientation");

        // The default caption is the group name with every ampersand removed. An empty or null
        // name gives an empty caption.
        String groupCaption = TextUtils.isEmpty(groupName) ? "" : groupName.replace("&", "");

        // "##FLD_<name>##" takes the caption from the named field
        if (!TextUtils.isEmpty(groupName) && groupName.startsWith("##FLD_") &&
                groupName.endsWith("##")) {
            // A name like "##FLD_TITLE##" (length 13) gives substring(6, 11) = "TITLE", and the
            // caption becomes that field's raw value. The test checks the original name, not the
            // stripped caption.
            groupCaption = xoneObject.GetRawStringField(groupName.substring(6,
                    groupName.length() - 2));
        }

        // An empty caption clears the text instead of leaving earlier text on the button.
        if (!TextUtils.isEmpty(groupCaption)) {
            this.setText(groupCaption);
        } else {
            this.setText(null);
        }

        this.setTag(tag);
        final AppContext appContext = xoneApp.getAppContext();
        if (!StringUtils.isNullOrEmpty(icon)) {
            final Drawable drawable = appContext.loadIcon(getApplicationContext(),
                    Utils.getIconPath(appContext.getVersionName(), appContext.getLanguage(), icon), 0, iconSize, 0);
            if (drawable != null) {
                // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set
                // to an iconSize square first; with empty bounds nothing would be drawn. Only
                // "right" puts the icon after the text, and any other orientation, including none,
                // puts it on the left.
                drawable.setBounds(0, 0, iconSize, iconSize);
                if (TextUtils.equals(imagePosition, "right")) {
                    this.setCompoundDrawables(null, null, drawable, null);
                } else {
                    this.setCompoundDrawables(drawable, null, null, null);
                }
            }
        }

        this.index = index;
        this.onLostFocus = onLostFocus;
        this.onFocus = onFocus;
        // Defaults are black text on white when enabled, and white text on the app's default
        // toolbar background when disabled. Each default is replaced only by a non-empty property.
        forecolorEnabled = Color.BLACK;
        forecolorDisable = Color.WHITE;
        backgroundColorEnabled = Color.WHITE;
        backgroundColorDisable = xoneApp.getInstance().getDefaultToolbarBackground();

        if (!TextUtils.isEmpty(foreColor)) {
            forecolorEnabled = StringUtils.parseColor(foreColor);
        }

        if (!TextUtils.isEmpty(foreColorDisable)) {
            forecolorDisable = StringUtils.parseColor(foreColorDisable);
        }

        if (!TextUtils.isEmpty(bgColor)) {
            backgroundColorEnabled = StringUtils.parseColor(bgColor);
        }

        if (!TextUtils.isEmpty(bgColorDisable)) {
            backgroundColorDisable = StringUtils.parseColor(bgColorDisable);
        }

        this.setOnClickListener(this);
        // The tab starts partly transparent, at 0.6 alpha; nothing in this class changes it again.
        setAlpha(0.6f);
    }

    public int getBackgroundColorDisable() {
        return backgroundColorDisable;
    }

    public int getBackgroundColorEnabled() {
        return backgroundColorEnabled;
    }

    public int getForecolorDisable() {
        return forecolorDisable;
    }

    public int getForecolorEnabled() {
        return forecolorEnabled;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getOnLostFocus() {
        return onLostFocus;
    }

    public String getOnFocus() {
        return onFocus;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public void onClick(View v) {
        final EditViewHyper baseActivity = getBaseActivity();
        if (baseActivity != null) {
            try {
                // A CodedError from committing the focused edit is reported and stops the tab
                // switch. Any other exception is reported, but the switch still goes on.
                baseActivity.commitFocusedEdit();
            } catch (CodedError ce) {
                //Manda un mensaje con la información del error
                MessageDispatcher.postErrorMessage(baseActivity.getHandler(), "", ce, xoneApp.getAppData());

                return;
            } catch (Exception e) {
                //Manda un mensaje con la información del error
                MessageDispatcher.postErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
            }

            try {
                // guardar referencia del secondary
                baseActivity.setSecondaryTarget((GroupTabButton) v);

                // The secondary target is stored before this call, so getNextGroupToShow sees the
                // clicked tab. It returns -1 only when that tab's index equals the primary tab's
                // index.
                final int nextToShow = getNextGroupToShow();

                // Focus-lost handling runs whether or not the group changes, and only after the
                // next index has been computed.
                baseActivity.handleFocusLost();

                if (nextToShow != -1) {
                    // The group to refresh is identified by the clicked tab's tag, which configure
                    // set.
                    baseActivity.refreshGroupField((String) baseActivity.getSecondaryTarget().getTag(), null);
                }

            } catch (Exception e) {
                // Failures after the commit step are only logged, not posted as error messages.
                baseActivity.logError(e);
            }
        }
    }
}
