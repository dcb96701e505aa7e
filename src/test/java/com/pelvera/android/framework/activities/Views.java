package com.pelvera.android.framework.activities;

import android.view.View;
import android.view.ViewGroup;

import com.pelvera.interfaces.IXoneView;

import java.util.ArrayList;
import java.util.List;

/** Searches a view tree for what a user sees. */
final class Views {
    private Views() {
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        final List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (view == null)
            return;
        if (type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), type, out);
        }
    }

    /** The texts of the dialog on top, if any (errors the screen shows). */
    static String dialogTexts() {
        final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || dialog.getWindow() == null)
            return "no dialog";
        final StringBuilder sb = new StringBuilder("dialog:");
        for (android.widget.TextView text : all(dialog.getWindow().getDecorView(), android.widget.TextView.class))
            sb.append(" [").append(text.getText()).append(']');
        return sb.toString();
    }

    static String describe(View view) {
        final StringBuilder sb = new StringBuilder();
        describe(view, 0, sb);
        return sb.toString();
    }

    private static void describe(View view, int depth, StringBuilder sb) {
        if (view == null)
            return;
        sb.append('\n').append("  ".repeat(depth)).append(view.getClass().getSimpleName())
                .append(" tag=").append(view.getTag()).append(' ').append(view.getWidth()).append('x').append(view.getHeight())
                .append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible")
                .append(view instanceof IXoneView && !((IXoneView) view).isCreated() ? " uncreated" : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), depth + 1, sb);
    }

    /** True once the controls of these properties are on screen and built (ViewDispatcher builds them later). */
    static boolean created(View root, String... propNames) {
        for (String propName : propNames) {
            final View view = control(root, propName);
            if (view == null || !((IXoneView) view).isCreated())
                return false;
        }
        return true;
    }

    /** What the view dispatcher of a screen holds: the requests it has not built yet, with their tags. */
    static String dispatcher(View view) {
        android.content.Context context = view.getContext();
        while (!(context instanceof XoneBaseActivity) && context instanceof android.content.ContextWrapper)
            context = ((android.content.ContextWrapper) context).getBaseContext();
        if (!(context instanceof XoneBaseActivity))
            return "no screen";
        final app.dispatch.ViewDispatcher d = ((XoneBaseActivity) context).getViewDispatcher();
        if (d == null)
            return "no dispatcher";
        final StringBuilder sb = new StringBuilder("\ndispatcher active=").append(d.activeTag).append(" extra=").append(d.extraTags)
                .append(" pending=").append(d.pendingCount).append(" idle=").append(d.idle).append(" state=").append(d.getState());
        for (Object o : d.tasks) {
            final app.task4.ViewCreateRequest r = (app.task4.ViewCreateRequest) o;
            sb.append("\n  ").append(((IXoneView) r.view).getPropName()).append(" tag=").append(r.tag).append(" scheduled=").append(r.scheduled)
                    .append(" failed=").append(r.failed).append(" attached=").append(r.view.isAttachedToWindow());
        }
        return sb.toString();
    }

    /** The control ViewFactory made for a property. */
    static View control(View root, String propName) {
        for (View view : all(root, View.class))
            if (view instanceof IXoneView && propName.equals(((IXoneView) view).getPropName()))
                return view;
        return null;
    }
}
