/*
 * Holds a script text together with a spec string. parseSpec, run by the constructor, extracts a
 * node name and a path from the spec, plus a field name when the spec contains "onchange". getLine
 * reads single lines from the text.
 */
package app.config;

import android.text.TextUtils;

import app.error.Throwables;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public final class ScriptLine
{
    public final String spec;
    public final String text;

    /**
     * Filled by parseSpec during construction.
     */
    public String nodeName;
    public String path;
    public String fieldName;

    public ScriptLine(final String scriptSpec, final String contents)
    {
        this.spec = scriptSpec;
        this.text = contents;
        this.parseSpec();
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    /**
     * Lines count from 1. A zero, negative, past-the-end or blank line gives null, and any other
     * line is returned trimmed.
     */
    public String getLine(int line)
    {
        BufferedReader bufferedReader = null;
        StringReader strReader = null;

        try
        {
            strReader = new StringReader(text);
            bufferedReader = new BufferedReader(strReader);

            String lineValue = null;

            for (int i = 0; i < line; i++)
            {
                try
                {
                    lineValue = bufferedReader.readLine();
                }
                catch (IOException ex)
                {
                    throw Throwables.propagate(ex);
                }
            }

            if (TextUtils.isEmpty(lineValue))
                return null;

            return lineValue.trim();
        }
        finally
        {
            Utils.closeAll(bufferedReader, strReader);
        }
    }

    public String getPath()
    {
        return path;
    }

    public final void parseSpec()
    {
        // Node name sits between '@' and '|'; the path starts three characters after '|'

        int atIndex =
                spec.indexOf('@');

        // Without '@', the whole spec is taken as the path and the node and field names are empty
        // strings.
        if (atIndex < 0)
        {
            this.nodeName = "";
            this.path = spec;
            this.fieldName = "";

            return;
        }

        int barIndex =
                spec.indexOf("|");

        nodeName =
                spec.substring(atIndex + 1, barIndex);

        String afterBar =
                spec.substring(barIndex + 3);

        // Example: for "@N|..P//field[@Qty/onchange", afterBar is "P//field[@Qty/onchange", so
        // path is "P". fieldName is the text after "field[@" up to the next '/', which is "Qty".
        if (spec.contains("onchange"))
        {
            // Propiedad de objeto de datos y event
            int doubleSlashIndex = afterBar.indexOf("//");
            path = afterBar.substring(0, doubleSlashIndex);

            int fieldNameEnd =
                    spec.substring(spec.indexOf("field[@") + 7).indexOf('/');

            fieldName =
                    spec.substring(spec.indexOf("field[@") + 7).substring(0, fieldNameEnd);

            return;
        }

        // Objeto de datos
        int slashIndex = afterBar.indexOf("/");
        // Example: for "a@Orders|==Items/x", nodeName is "Orders" and afterBar is "Items/x", and
        // path stops at the first '/', giving "Items".
        path = afterBar.substring(0, slashIndex);
    }
}
