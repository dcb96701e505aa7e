/*
 * Turns a bitmap that carries a one-pixel nine-patch border into a NinePatchDrawable.
 * createNinePatch reads the stretch markers from the border with parsePatch, cuts the border off
 * with stripBorder, and hands both to createDrawable. createDrawable serializes the divisions with
 * toNinePatchBytes into the chunk array that NinePatchDrawable takes.
 */
package app.error;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public abstract class NinePatchUtils
{
    /**
     * A stretchable range in the coordinates of the bitmap without its border, with start
     * inclusive and end exclusive.
     */
    public static class Division
    {

        public int start;
        public int end;

    }

    public static class PatchChunks
    {

        public List xDivs;
        public List yDivs;

    }


    /**
     * The lists must hold Division objects, and the empty Rect gives the drawable zero padding.
     */
    public static NinePatchDrawable createDrawable(Resources resources, Bitmap bitmap, List xDivs, List yDivs, String srcName)
    {
        ByteBuffer bytebuffer = toNinePatchBytes(xDivs, yDivs);
        return new NinePatchDrawable(resources, bitmap, bytebuffer.array(), new Rect(), srcName);
    }

    public static NinePatchDrawable createNinePatch(Resources resources, Bitmap bitmap)
    {
        PatchChunks patchchunks = parsePatch(bitmap);
        return createDrawable(resources, stripBorder(bitmap), patchchunks.xDivs, patchchunks.yDivs, null);
    }

    // Black pixels on the top row and left column mark the stretchable ranges
    public static PatchChunks parsePatch(Bitmap bitmap)
    {
        // Only fully opaque pure black (ARGB 255, 0, 0, 0) counts as a marker, so any other
        // colour, even near-black, ends a run. Corner pixels are never read.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ArrayList xDivs = new ArrayList();
        int xRunStart = -1;
        for (int x = 1; x < width - 1; x++)
        {
            int pixel = bitmap.getPixel(x, 0);
            int alpha = Color.alpha(pixel);
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            if (alpha == 255 && red == 0 && green == 0 && blue == 0)
            {
                // Border pixel x maps to x - 1 once the border is stripped. Black pixels at x = 3,
                // 4 and 5 followed by a non-black pixel at 6 become start 2, end 5.
                if (xRunStart == -1)
                    xRunStart = x - 1;
            } else
            if (xRunStart != -1)
            {
                Division division = new Division();
                division.start = xRunStart;
                division.end = x - 1;
                xDivs.add(division);
                xRunStart = -1;
            }
        }
        // A run that reaches the last inner pixel is closed here with end width - 2, the width
        // after stripping; for a 10-pixel-wide bitmap that is 8.
        if (xRunStart != -1)
        {
            Division division1 = new Division();
            division1.start = xRunStart;
            division1.end = width - 2;
            xDivs.add(division1);
        }
        ArrayList yDivs = new ArrayList();
        int yRunStart = -1;
        // The left column is scanned the same way, giving the vertical ranges.
        for (int y = 1; y < height - 1; y++)
        {
            int pixel = bitmap.getPixel(0, y);
            int alpha = Color.alpha(pixel);
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            if (alpha == 255 && red == 0 && green == 0 && blue == 0)
            {
                if (yRunStart == -1)
                    yRunStart = y - 1;
            } else
            if (yRunStart != -1)
            {
                Division division2 = new Division();
                division2.start = yRunStart;
                division2.end = y - 1;
                yDivs.add(division2);
                yRunStart = -1;
            }
        }

        if (yRunStart != -1)
        {
            Division division3 = new Division();
            division3.start = yRunStart;
            division3.end = height - 2;
            yDivs.add(division3);
        }
        PatchChunks patchchunks = new PatchChunks();
        patchchunks.xDivs = xDivs;
        patchchunks.yDivs = yDivs;
        return patchchunks;
    }

    public static Bitmap stripBorder(Bitmap bitmap)
    {
        // Needs a width and height of at least 3; smaller sizes make createBitmap throw
        // IllegalArgumentException for a width or height of zero or less.
        return Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
    }

    // Serialized nine-patch chunk: header, padding, x and y divs, region colors
    public static ByteBuffer toNinePatchBytes(List xDivs, List yDivs)
    {
        // Allows 32 header bytes, 8 per division on each axis for its start and end ints, and 36
        // for the nine trailing ints. One x and one y division gives 8 + 32 + 8 + 36 = 84 bytes,
        // exactly what the puts below fill.
        ByteBuffer bytebuffer = ByteBuffer.allocate(xDivs.size() * 8 + 32 + yDivs.size() * 8 + 36).order(ByteOrder.nativeOrder());
        bytebuffer.put((byte)1);
        // These counts are stored values, two per division, cast to a byte, so more than 63
        // divisions on one axis makes them wrap.
        bytebuffer.put((byte)(xDivs.size() * 2));
        bytebuffer.put((byte)(yDivs.size() * 2));
        // Matches the nine ints written at the end of the buffer.
        bytebuffer.put((byte)9);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        for (Object item : xDivs)
        {
            Division division = (Division)item;
            bytebuffer.putInt(division.start);
            bytebuffer.putInt(division.end);
        }
        for (Object item : yDivs)
        {
            Division division = (Division)item;
            bytebuffer.putInt(division.start);
            bytebuffer.putInt(division.end);
        }
        bytebuffer.putInt(1);
        bytebuffer.putInt(1);
        bytebuffer.putInt(1);
        bytebuffer.putInt(1);
        bytebuffer.putInt(1);
        bytebuffer.putInt(1);
        bytebuffer.putInt(1);
        bytebuffer.putInt(1);
        bytebuffer.putInt(1);
        return bytebuffer;
    }
}
