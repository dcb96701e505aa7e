/*
 * Exposes one image file to scripts: its pixel size, its MIME type and its EXIF tags. The
 * constructor checks the path, then decodes only the image bounds once and caches them in options,
 * so width, height and MIME type stay fixed for the object's lifetime. EXIF reads and writes
 * instead open a fresh ExifInterface on the file for each call. Scripts reach the public methods
 * through Invoke, which matches lowercased names in a switch, while GetTypeInfo returns call
 * descriptors from a static map built once at class load.
 */
package com.pelvera.android.script.runtimeobjects;

import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.StringUtils;

import app.error.Throwables;

import app.script.ScriptDescriptor;

import androidx.exifinterface.media.ExifInterface;

import invocation.CallContext;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;

@Keep
@ScriptAllowed
@SuppressWarnings("unused")
public final class ImageInfo extends BaseFunction implements IRuntimeObject {
    private static final String TAG = ImageInfo.class.getSimpleName();
    /**
     * Built once when the class loads; keys are the lowercased method names, so GetTypeInfo can
     * match names without regard to case.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    private final File file;
    private final Options options;

    /**
     * Checks run in order: null, missing path, then a path that is not a regular file such as a
     * directory. Only after all three pass are the fields set and the object handed to
     * XOneJavascript.addFunctions.
     */
    public ImageInfo( final File file ) {
        if( file == null ) {
            throw new NullPointerException("ImageInfo(): Empty file argument");
        }

        if( !file.exists() ) {
            throw Throwables.throwFileNotFound("ImageInfo(): File " + file.getAbsolutePath() + " not found");
        }

        if( !file.isFile() ) {
            throw Throwables.throwFileNotFound("ImageInfo(): Path " + file.getAbsolutePath() + " is not a file");
        }

        this.file = file;
        // Decoded once here; later EXIF writes through SetExifTag do not refresh these cached
        // values.
        options = getOptionsFromImageFile(file);

        XOneJavascript.addFunctions(this);
    }

    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> map = new Hashtable<>();

        final ScriptDescriptor getMimeType = new ScriptDescriptor("GetMimeType", StateConstants.firstState);
        map.put(getMimeType.getName().toLowerCase(Locale.US), getMimeType);

        final ScriptDescriptor getWidth = new ScriptDescriptor("GetWidth", StateConstants.firstState);
        map.put(getWidth.getName().toLowerCase(Locale.US), getWidth);

        final ScriptDescriptor getHeight = new ScriptDescriptor("GetHeight", StateConstants.firstState);
        map.put(getHeight.getName().toLowerCase(Locale.US), getHeight);

        final ScriptDescriptor getExifMetadata = new ScriptDescriptor("GetExifMetadata", StateConstants.firstState);
        map.put(getExifMetadata.getName().toLowerCase(Locale.US), getExifMetadata);

        final ScriptDescriptor getExifTag = new ScriptDescriptor("GetExifTag", StateConstants.firstState);
        // GetExifTag declares a single "tag" parameter, while SetExifTag below declares two even
        // though setExifTag also accepts one map argument.
        getExifTag.addParameter("tag", 1, false);
        map.put(getExifTag.getName().toLowerCase(Locale.US), getExifTag);

        final ScriptDescriptor setExifTag = new ScriptDescriptor("SetExifTag", StateConstants.firstState);
        setExifTag.addParameter("tag", 1, false);
        setExifTag.addParameter("value", 1, false);
        map.put(setExifTag.getName().toLowerCase(Locale.US), setExifTag);

        return map;
    }


    /**
     * A new ExifInterface is built on each call so it sees the current file contents. The checked
     * IOException is rethrown unchecked through Throwables.propagate.
     */
    private ExifInterface getExifInterface() {
        try {
            return new ExifInterface(file.getAbsolutePath());
        } catch( IOException e ) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * With inJustDecodeBounds set, BitmapFactory reads only the header and fills outWidth,
     * outHeight and outMimeType without allocating pixels, so decodeFile's null return is ignored.
     * If the file is not a decodable image, width and height come back as -1 and the MIME type as
     * null.
     */
    private static Options getOptionsFromImageFile( final File file ) {
        final Options result = new Options();
        result.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), result);
        return result;
    }

    @Override
    public MethodSignature GetTypeInfo( final String functionName ) {
        // Lowercasing with Locale.US makes "GetWidth" and "getwidth" hit the same entry; an
        // unregistered name yields null.
        return mapTypeInfo.get(functionName.toLowerCase(Locale.US));
    }

    @Override
    public Object Invoke( final String functionName, final CallContext callContext, final Object[] args ) {
        // Any name not in the switch, whatever its case, ends in IllegalArgumentException.
        switch( functionName.toLowerCase(Locale.US) ) {
            case "getmimetype":
                return getMimeType();
            case "getwidth":
                return getWidth();
            case "getheight":
                return getHeight();
            case "getexifmetadata":
                return getExifMetadata();
            case "getexiftag":
                return getExifTag(args);
            case "setexiftag":
                return setExifTag(args);
            default:
                throw new IllegalArgumentException("Function or property " + functionName + " not implemented");
        }
    }

    @NonNull @Override
    public String getDefaultMethod() {
        return "";
    }

    @ScriptAllowed
    public NativeObject getExifMetadata() {
        // Builds one string property per tag in ImageDrawing.ALL_EXIF_TAGS; tags whose value is
        // null or empty are skipped, so an image without EXIF yields an empty object.
        final NativeObject result = new NativeObject();
        final ExifInterface exif = getExifInterface();

        for( final String tag : ImageDrawing.ALL_EXIF_TAGS ) {
            final String value = exif.getAttribute(tag);

            if( TextUtils.isEmpty(value) ) {
                continue;
            }

            ScriptableObject.putProperty(result, tag, value);
        }

        return result;
    }

    @ScriptAllowed
    public String getExifTag( final Object ... args ) {
        // Exactly one argument is required. A missing tag returns whatever ExifInterface.getAttribute
        // returns for it.
        Utils.checkArgsPresent("GetExifTag", args);
        Utils.checkArgCount("GetExifTag", args, 1);
        final String tag = StringUtils.asString(args[0]);
        return getExifInterface().getAttribute(tag);
    }

    @ScriptAllowed
    public int getHeight() {
        // Comes from the cached bounds decode, so -1 for an undecodable file.
        return options.outHeight;
    }

    @ScriptAllowed
    public String getMimeType() {
        return options.outMimeType;
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @ScriptAllowed
    public int getWidth() {
        return options.outWidth;
    }

    @ScriptAllowed
    public ImageInfo setExifTag( final Object ... args ) {
        // Accepts either one argument (an object of tag to value pairs) or two (tag and value).
        Utils.checkArgsPresent("SetExifTag", args);
        Utils.checkArgRange("SetExifTag", args, 1, 2);
        final ExifInterface exif = getExifInterface();

        if( args.length == 1 ) {
            // In the single-argument form, anything other than a NativeObject fails this cast with
            // ClassCastException.
            final Map<?, ?> tags = (NativeObject) args[0];

            for( final Map.Entry<?, ?> entry : tags.entrySet() ) {
                final Object key = entry.getKey();

                // Null keys are skipped, and the other keys are converted with toString, so a
                // numeric key 3 sets tag "3".
                if( key == null ) {
                    continue;
                }

                final Object value = entry.getValue();

                // A null value is passed to setAttribute as null rather than converted to the
                // string "null".
                if( value != null ) {
                    exif.setAttribute(key.toString(), value.toString());
                } else {
                    exif.setAttribute(key.toString(), null);
                }
            }
        } else {
            // Two-argument form: both values are converted to strings with StringUtils.asString.
            final String key = StringUtils.asString(args[0]);
            final String value = StringUtils.asString(args[1]);
            exif.setAttribute(key, value);
        }

        try {
            // Changes exist only in this ExifInterface until saveAttributes writes them to the
            // file; an IOException is rethrown unchecked.
            exif.saveAttributes();
        } catch( IOException e ) {
            throw Throwables.propagate(e);
        }

        // Returns this so scripts can chain calls.
        return this;
    }

    @NonNull @Override
    @ScriptAllowed
    public String toString() {
        // Lists the path, the cached resolution and MIME type, then every non-empty EXIF tag, one
        // per line.
        final StringBuilder sb = new StringBuilder();
        sb.append("ImageInfo script object.\n")
           .append("File: ");

        if( file != null ) {
            sb.append(file.getAbsolutePath());

            // The file may have been removed after construction, so its presence is checked again
            // here.
            if( !file.isFile() ) {
                sb.append(" (file does not exist)");
            }
        } else {
            sb.append(" (not set)");
        }

        if( options != null ) {
            sb.append("\nResolution: ")
              .append(options.outWidth)
              .append("x")
              .append(options.outHeight);

            // A null or empty MIME type, as from an undecodable file, prints "No mime type".
            if( !TextUtils.isEmpty(options.outMimeType) ) {
                sb.append("\nMime type: ")
                  .append(options.outMimeType);
            } else {
                sb.append("\nNo mime type");
            }
        } else {
            sb.append("Image info not set");
        }

        try {
            // EXIF is only read while the path is still a regular file; any exception while
            // reading is printed and swallowed, so toString still returns the text gathered so
            // far.
            if( (file != null) && file.isFile() ) {
                final ExifInterface exif = getExifInterface();

                for( final String tag : ImageDrawing.ALL_EXIF_TAGS ) {
                    final String value = exif.getAttribute(tag);

                    if( TextUtils.isEmpty(value) ) {
                        continue;
                    }

                    sb.append('\n')
                      .append(tag)
                      .append(": ")
                      .append(value);
                }
            }
        } catch ( final Exception ex ) {
            ex.printStackTrace();
        }

        return sb.toString();
    }

    @Override
    public Object GetPropertyManager( final String s, final Object[] args ) {
        return null;
    }
}
