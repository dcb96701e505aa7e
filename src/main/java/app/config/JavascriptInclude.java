/*
 * Represents a script include file. The constructor checks that the absolute path names an
 * existing regular file, but the text is read lazily through the app context's openStream, using
 * the relative path and the crypto flag, and decoded with the given encoding. The decoded text is
 * cached until clearCache is called, and getLine reads single lines from it. The compile,
 * delay-compile and loaded flags are held here and reported by toString.
 */
package app.config;

import android.text.TextUtils;

import app.core.AppContext;
import app.error.Throwables;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

public final class JavascriptInclude
{
    /**
     * May be null at construction, because the null check is deferred to getContent.
     */
    public final AppContext app;
    /**
     * Used for the name, the existence checks and toString; content is not read from it.
     */
    public final File file;
    public final String relativePath;
    public final boolean crypto;
    public final String encoding;
    public final boolean delayCompile;
    public final boolean compile;
    /**
     * Holds the last loaded text; a null or empty value means the next getContent reads the stream
     * again.
     */
    public String cachedContent;
    public boolean loaded;

    public JavascriptInclude(final AppContext appContext, final String filePath, final String relPath,
                             final boolean cryptoEncoded, final String enc, final boolean shouldDelayCompile,
                             final boolean shouldCompile)
    {
        this.app = appContext;

        if (TextUtils.isEmpty(filePath))
            throw new IllegalArgumentException("Include file absolute path argument cannot be null");

        if (TextUtils.isEmpty(relPath))
            throw new IllegalArgumentException("Include file relative path argument cannot be null");

        if (enc == null)
            throw new IllegalArgumentException("Charset encoding argument cannot be null");

        final File includeFile = new File(filePath);

        // Throwables.throwFileNotFound builds the exception, and its result is thrown here so this
        // branch ends.
        if (!includeFile.exists())
        {
            throw Throwables.throwFileNotFound("Error loading javascript include node, file " +
                    includeFile.getAbsolutePath() + " not found");
        }

        if (!includeFile.isFile())
        {
            throw Throwables.throwFileNotFound("Error loading javascript include node, path " +
                    includeFile.getAbsolutePath() + " is not a file");
        }

        this.file = includeFile;
        this.relativePath = relPath;
        this.crypto = cryptoEncoded;
        this.encoding = enc;
        this.delayCompile = shouldDelayCompile;
        this.compile = shouldCompile;
    }

    public boolean isCompile()
    {
        return this.compile;
    }

    public File getFile()
    {
        return file;
    }

    public String getEncoding()
    {
        return encoding;
    }

    /**
     * Lines count from 1: the loop reads line lines and keeps the last one. A zero or negative
     * number, a number past the end, or a blank line returns null; otherwise the line is trimmed.
     * For content "a\n  b \n", getLine(2) returns "b". The content is loaded first if it is not
     * cached.
     */
    public String getLine(int line)
    {
        BufferedReader bufferedReader = null;
        StringReader strReader = null;

        try
        {
            strReader = new StringReader(getContent());
            bufferedReader = new BufferedReader(strReader);

            String lineValue = null;

            for (int i = 0; i < line; i++)
            {
                lineValue = bufferedReader.readLine();
            }

            if (TextUtils.isEmpty(lineValue))
                return null;

            return lineValue.trim();
        }
        catch (IOException ex)
        {
            throw Throwables.propagate(ex);
        }
        finally
        {
            Utils.closeAll(bufferedReader, strReader);
        }
    }

    public String getName()
    {
        return this.file.getName();
    }

    public String getRelativePath()
    {
        return this.relativePath;
    }

    public String getContent()
    {
        // An empty file is never cached, so each call for it opens and reads the stream again.
        if (!TextUtils.isEmpty(this.cachedContent))
            return this.cachedContent;

        if (this.app == null)
            throw new NullPointerException("app == null");

        InputStream input = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;

        try
        {
            input = this.app.openStream(this.relativePath, this.crypto);

            if (input == null)
            {
                throw new NullPointerException("Cannot load file " +
                        this.relativePath);
            }

            StringBuilder builder = new StringBuilder();
            String line = null;

            // An unknown encoding name makes this constructor throw UnsupportedEncodingException,
            // which is an IOException and goes to the catch below.
            inputStreamReader = new InputStreamReader(input, encoding);
            br = new BufferedReader(inputStreamReader);

            // readLine strips each line ending and a newline is appended after every line. CRLF
            // files therefore come back with plain newlines, and non-empty text always ends in a
            // newline.
            while ((line = br.readLine()) != null)
            {
                builder.append(line);
                builder.append("\n");
            }

            this.cachedContent = builder.toString();
            return this.cachedContent;
        }
        catch (IOException ex)
        {
            throw Throwables.propagate(ex);
        }
        finally
        {
            Utils.closeAll(input, inputStreamReader, br);
        }
    }

    public boolean isCrypto()
    {
        return this.crypto;
    }

    public boolean isDelayCompile()
    {
        return this.delayCompile;
    }

    /**
     * Forces the next getContent to reopen and decode the stream.
     */
    public void clearCache()
    {
        this.cachedContent = null;
    }

    @Override
    public String toString()
    {
        return "Javascript include file." +
                "\nName: " + file.getName() +
                "\nPath: " + file.getAbsolutePath() +
                "\nRelative path: " + relativePath +
                "\nFile exists: " + file.exists() +
                "\nIs crypto file: " + crypto +
                "\nEncoding: " + encoding +
                "\nDelay compilation: " + delayCompile +
                "\nCompile: " + compile +
                "\nLoaded: " + loaded;
    }
}
