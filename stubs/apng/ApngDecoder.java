// Stand-in for the APNG decoder library that the framework uses for splash.apng (not served by
// any registry here). It gives the default image of the APNG, which every PNG reader can show;
// the animation frames are not decoded.
package apng;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public final class ApngDecoder {
    private ApngDecoder() {
    }

    public static Drawable decode(Context context, InputStream input) throws ApngException {
        try {
            final Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                throw new ApngException("Not a PNG image");
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
