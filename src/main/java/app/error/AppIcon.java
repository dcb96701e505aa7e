/*
 * Pairs a display name with an image file and turns that file into a Drawable, falling back to the
 * platform's default app icon when the file cannot be decoded.
 */
package app.error;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

public final class AppIcon {

    public final String name;
    public final File file;

    public AppIcon( String name, File file ) {
        this.name = name;
        this.file = file;
    }

    public String getName( ) {
        return name;
    }

    public File getFile( ) {
        return file;
    }

    public Drawable loadIcon( Context context ) {

        Drawable result = Drawable.createFromPath( getFile().getAbsolutePath());

        // createFromPath returns null when the path cannot be decoded as an image, such as a
        // missing file, so callers get the default icon instead of null.
        if ( result == null )
            return context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);

        return result;
    }
}
