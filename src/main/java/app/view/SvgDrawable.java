package app.view;

import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.error.Throwables;

/**
 * An SVG file drawn as a picture. Views showing it need a software layer, since pictures are not
 * drawn by the hardware renderer.
 */
public class SvgDrawable extends PictureDrawable {
    public final String path;

    public SvgDrawable(String path) {
        super(render(path));
        this.path = path;
    }

    private static android.graphics.Picture render(String path) {
        try (InputStream input = new FileInputStream(path)) {
            return SVG.getFromInputStream(input).renderToPicture();
        } catch (IOException | SVGParseException e) {
            throw Throwables.propagate(e);
        }
    }
}
