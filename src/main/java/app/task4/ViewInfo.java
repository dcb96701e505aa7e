/*
 * Immutable value holder that pairs an anchor View with its text, description, hint and integer
 * width and height, all set once in the constructor.
 */
package app.task4;

import android.view.View;

public final class ViewInfo {

    public final View anchorView;

    public final int width, height;

    public final String text,
        description,
        hint;

    public ViewInfo(View p_AnchorView, String p_Text, String p_Description, String p_Hint, int p_Width, int p_Height) {
        anchorView  = p_AnchorView;
        text        = p_Text;
        width       = p_Width;
        height      = p_Height;
        description = p_Description;
        hint        = p_Hint;
    }
}
