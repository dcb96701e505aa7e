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

/**
 * Builds a NinePatchDrawable from a bitmap whose outer one-pixel border carries the stretch
 * markers.
 */
public abstract class NinePatchUtils
{
    /**
     * Coordinates refer to the bitmap with its border removed, and end is exclusive.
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


    public static NinePatchDrawable createDrawable(Resources resources, Bitmap bitmap, List list, List list1, String s)
    {
        ByteBuffer bytebuffer = toNinePatchBytes(list, list1);
        return new NinePatchDrawable(resources, bitmap, bytebuffer.array(), new Rect(), s);
    }

    public static NinePatchDrawable createNinePatch(Resources resources, Bitmap bitmap)
    {
        PatchChunks patchchunks = parsePatch(bitmap);
        return createDrawable(resources, stripBorder(bitmap), patchchunks.xDivs, patchchunks.yDivs, null);
    }

    // Black pixels on the top row and left column mark the stretchable ranges
    public static PatchChunks parsePatch(Bitmap bitmap)
    {
        int i = bitmap.getWidth();
        int j = bitmap.getHeight();
        ArrayList arraylist = new ArrayList();
        int k = -1;
        // Corners are skipped, and only fully opaque pure black counts as a marker. On a
        // 10-pixel-wide bitmap, black at x 3 to 5 gives start 2, end 5.
        for (int l = 1; l < i - 1; l++)
        {
            int i1 = bitmap.getPixel(l, 0);
            int j1 = Color.alpha(i1);
            int k1 = Color.red(i1);
            int l1 = Color.green(i1);
            int i2 = Color.blue(i1);
            if (j1 == 255 && k1 == 0 && l1 == 0 && i2 == 0)
            {
                if (k == -1)
                    k = l - 1;
            } else
            if (k != -1)
            {
                Division division = new Division();
                division.start = k;
                division.end = l - 1;
                arraylist.add(division);
                k = -1;
            }
        }
        // A run that reaches the last inner pixel closes at the inner width.
        if (k != -1)
        {
            Division division1 = new Division();
            division1.start = k;
            division1.end = i - 2;
            arraylist.add(division1);
        }
        ArrayList arraylist1 = new ArrayList();
        int j2 = -1;
        for (int k2 = 1; k2 < j - 1; k2++)
        {
            int l2 = bitmap.getPixel(0, k2);
            int i3 = Color.alpha(l2);
            int j3 = Color.red(l2);
            int k3 = Color.green(l2);
            int l3 = Color.blue(l2);
            if (i3 == 255 && j3 == 0 && k3 == 0 && l3 == 0)
            {
                if (j2 == -1)
                    j2 = k2 - 1;
            } else
            if (j2 != -1)
            {
                Division division2 = new Division();
                division2.start = j2;
                division2.end = k2 - 1;
                arraylist1.add(division2);
                j2 = -1;
            }
        }

        if (j2 != -1)
        {
            Division division3 = new Division();
            division3.start = j2;
            division3.end = j - 2;
            arraylist1.add(division3);
        }
        PatchChunks patchchunks = new PatchChunks();
        patchchunks.xDivs = arraylist;
        patchchunks.yDivs = arraylist1;
        return patchchunks;
    }

    /**
     * Needs width and height of at least 3, or the result would have no pixels.
     */
    public static Bitmap stripBorder(Bitmap bitmap)
    {
        return Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
    }

    // Serialized nine-patch chunk: header, padding, x and y divs, region colors
    public static ByteBuffer toNinePatchBytes(List list, List list1)
    {
        // 32 fixed bytes (4 header bytes and 7 ints), 8 per division and 36 for the nine trailing
        // ints. One x and one y division take 84 bytes.
        ByteBuffer bytebuffer = ByteBuffer.allocate(list.size() * 8 + 32 + list1.size() * 8 + 36).order(ByteOrder.nativeOrder());
        bytebuffer.put((byte)1);
        // Counts are in ints, two per division.
        bytebuffer.put((byte)(list.size() * 2));
        bytebuffer.put((byte)(list1.size() * 2));
        // This byte equals the number of ints written at the end.
        bytebuffer.put((byte)9);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        bytebuffer.putInt(0);
        // X divisions precede y divisions, in the same order as their counts above.
        for (Object obj : list)
        {
            Division division = (Division)obj;
            bytebuffer.putInt(division.start);
            bytebuffer.putInt(division.end);
        }
        for (Object obj1 : list1)
        {
            Division division1 = (Division)obj1;
            bytebuffer.putInt(division1.start);
            bytebuffer.putInt(division1.end);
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
