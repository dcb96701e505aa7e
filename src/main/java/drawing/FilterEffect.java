package drawing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;

import java.util.Random;

/**
 * Effects for the source image of a drawing view. Color effects are a color matrix, flips and the
 * rotation transform the image view, and the others rework the image's pixels (see process).
 */
public enum FilterEffect {
    None(null),
    AutoFix(mix(contrast(1.15f), saturation(1.2f))),
    BlackAndWhite(mix(saturation(0f), contrast(2.0f))),
    Brightness(scale(1.3f, 1.3f, 1.3f, 0f)),
    Contrast(contrast(1.5f)),
    CrossProccess(scale(1.2f, 1.1f, 0.8f, 10f)),
    Documentary(mix(saturation(0.2f), contrast(1.2f))),
    DueTone(mix(saturation(0f), scale(225f / 255f, 220f / 255f, 20f / 255f, 0f), offset(30f, 0f, 80f))),
    FillLight(scale(0.9f, 0.9f, 0.9f, 40f)),
    FishEye(null),
    FlipHorizontal(null),
    FlipVertical(null),
    Grain(null),
    GrayScale(saturation(0f)),
    Lomish(mix(contrast(1.4f), saturation(1.3f))),
    Negative(new float[] {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}),
    Posterize(null),
    Rotate(null),
    Saturate(saturation(1.8f)),
    Sepia(new float[] {0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
            0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0}),
    Sharpen(null),
    Temperature(scale(1.1f, 1.0f, 0.85f, 0f)),
    Tint(offset(20f, -10f, 20f)),
    Vignette(null);

    /** Color matrix of the effect, or null when it changes no colors. */
    public final ColorMatrix colorMatrix;

    FilterEffect(Object matrix) {
        if (matrix instanceof ColorMatrix) {
            this.colorMatrix = (ColorMatrix) matrix;
        } else if (matrix instanceof float[]) {
            this.colorMatrix = new ColorMatrix((float[]) matrix);
        } else {
            this.colorMatrix = null;
        }
    }

    /** True for the effects whose work is done by process. */
    public boolean changesPixels() {
        return this == FishEye || this == Grain || this == Posterize || this == Sharpen || this == Vignette
                || this == Lomish;
    }

    /**
     * Returns a new bitmap with the pixel work of the effect applied; the source is left as it is.
     */
    public Bitmap process(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] px = new int[w * h];
        source.getPixels(px, 0, w, 0, 0, w, h);
        int[] out = px.clone();
        float cx = w / 2f;
        float cy = h / 2f;
        Random random = new Random(31L * w + h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int c = px[i];
                switch (this) {
                    case Posterize:
                        out[i] = Color.argb(Color.alpha(c), level(Color.red(c)), level(Color.green(c)), level(Color.blue(c)));
                        break;
                    case Grain: {
                        int n = random.nextInt(41) - 20;
                        out[i] = Color.argb(Color.alpha(c), clamp(Color.red(c) + n), clamp(Color.green(c) + n), clamp(Color.blue(c) + n));
                        break;
                    }
                    case Vignette:
                    case Lomish: {
                        float dx = (x - cx) / cx;
                        float dy = (y - cy) / cy;
                        float f = Math.max(0f, 1f - 0.3f * (dx * dx + dy * dy));
                        out[i] = Color.argb(Color.alpha(c), (int) (Color.red(c) * f), (int) (Color.green(c) * f), (int) (Color.blue(c) * f));
                        break;
                    }
                    case Sharpen:
                        if (x > 0 && y > 0 && x < w - 1 && y < h - 1) {
                            int up = px[i - w], down = px[i + w], left = px[i - 1], right = px[i + 1];
                            out[i] = Color.argb(Color.alpha(c),
                                    clamp(5 * Color.red(c) - Color.red(up) - Color.red(down) - Color.red(left) - Color.red(right)),
                                    clamp(5 * Color.green(c) - Color.green(up) - Color.green(down) - Color.green(left) - Color.green(right)),
                                    clamp(5 * Color.blue(c) - Color.blue(up) - Color.blue(down) - Color.blue(left) - Color.blue(right)));
                        }
                        break;
                    case FishEye: {
                        // Each pixel inside the circle samples the source nearer the centre, which
                        // magnifies the middle of the image.
                        float nx = (x - cx) / cx;
                        float ny = (y - cy) / cy;
                        float r = (float) Math.sqrt(nx * nx + ny * ny);
                        if (r > 0f && r < 1f) {
                            int sx = Math.min(w - 1, Math.max(0, (int) (cx + nx * r * cx)));
                            int sy = Math.min(h - 1, Math.max(0, (int) (cy + ny * r * cy)));
                            out[i] = px[sy * w + sx];
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int level(int v) {
        return Math.min(255, (v / 64) * 85);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static ColorMatrix saturation(float s) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(s);
        return m;
    }

    private static ColorMatrix contrast(float k) {
        float t = 128f * (1f - k);
        return new ColorMatrix(new float[] {k, 0, 0, 0, t, 0, k, 0, 0, t, 0, 0, k, 0, t, 0, 0, 0, 1, 0});
    }

    private static ColorMatrix scale(float r, float g, float b, float add) {
        return new ColorMatrix(new float[] {r, 0, 0, 0, add, 0, g, 0, 0, add, 0, 0, b, 0, add, 0, 0, 0, 1, 0});
    }

    private static ColorMatrix offset(float r, float g, float b) {
        return new ColorMatrix(new float[] {1, 0, 0, 0, r, 0, 1, 0, 0, g, 0, 0, 1, 0, b, 0, 0, 0, 1, 0});
    }

    /** The matrices applied one after the other, first to last. */
    private static ColorMatrix mix(ColorMatrix... matrices) {
        ColorMatrix result = new ColorMatrix();
        for (ColorMatrix m : matrices) {
            result.postConcat(m);
        }
        return result;
    }
}
