package app.error;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import app.permissions.PermissionsManager;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for file operations, this class has utility functions
 * for resolving file names, targets and handling files.
 */
@SuppressWarnings ( "unused" )
public abstract class FileUtils {

    /**
     * Check if a certain asset file contained in the apk package exists.
     *
     * @param context Android context.
     * @param fileToCheck asset file name to look for in the apk package.
     * @return true if the asset was found, false if the asset was not found.
     */
    public static boolean assetExists( Context context, String fileToCheck ) {
        // Success is decided by opening the asset. Any exception, including a missing asset,
        // yields false.
        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open( fileToCheck );

            return true;
        } catch ( Exception e ) {
            return false;
        } finally {
            Utils.closeQuietly( inputStream );
        }
    }

    /**
     * Check if a filename exists, use this function when the method fileExists
     * filePath is null and throw exceptions
     *
     * @param filePath represents the full path of the file to check.
     * @return true if the filePath exists on the filesystem, false otherwise.
     */
    public static boolean fileExists2( String filePath ) {
        // Null or empty paths return false instead of throwing.
        if ( TextUtils.isEmpty( filePath ) ) {
            return false;
        }

        File file = new File( filePath );

        // Directories return false. Only regular files count.
        return file.exists() && file.isFile();
    }

    /**
     * Check if a filename exists.
     *
     * @param filePath represents the full path of the file to check.
     * @return true if the filePath exists on the filesystem, false otherwise.
     */
    public static boolean fileExists( String filePath ) {
        File file = new File( filePath );

        return file.exists( ) && file.isFile( );
    }

    /**
     * Checks if a file exists.
     *
     * @param file File object.
     * @return true if the file exists, false otherwise.
     */
    public static boolean fileExists ( File file ) {
        return file.exists ( ) && file.isFile ( );
    }

    /**
     * Resolves a relative path and appends the known application directory to it.
     *
     * @param base path prefix.
     * @param path file search path.
     * @return the full path to be used on the filesystem.
     */
    public static String resolvePath ( String base, String path ) {
        // The base is used exactly as given, so it must end with a separator for the result to be
        // a valid path.
        StringBuilder sb = new StringBuilder ( base );

        if ( path == null ) {
            return null;
        }

        // Both "./" and "../" are stripped and resolved under the base, so "../x" never points
        // above it. Absolute paths are returned unchanged.
        if ( path.startsWith ( "./" ) ) {
            sb.append ( path.substring ( 2 ) );
        } else if ( path.startsWith ( "/" ) ) {
            return path;
        } else if ( path.startsWith ( "../" ) ) {
            sb.append ( path.substring ( 3 ) );
        } else {
            sb.append ( path );
        }

        return sb.toString ( );
    }

    /**
     * Resolves a relative path and appends the app directory to it.
     *
     * @param context
     * @param path files search path.
     * @return the full path to be used on the filesystem.
     */
    public static String resolvePath ( Context context , String appName , String path ) {
        StringBuilder sb = new StringBuilder ( FileUtils.getAppDirectory( context , appName ) );

        if ( path == null ) {
            return null;
        }

        // "." alone resolves to the app directory itself, with its trailing "/".
        if ( path.equals ( "." ) ) {
            return sb.toString ( );
        } else if ( path.startsWith ( "./" ) ) {
            sb.append ( path.substring ( 2 ) );
        } else if ( path.startsWith ( "/" ) ) {
            return path;
        } else if ( path.startsWith ( "../" ) ) {
            sb.append ( path.substring ( 3 ) );
        } else {
            sb.append ( path );
        }

        return sb.toString ( );
    }

    /**
     * Method used to stack several frame image files.
     * Once all frames are put together, the result is saved in the resultFile file.
     *
     * @param resultFile
     * @param frameFiles
     * @throws FileNotFoundException
     */
    public static void stitchFrames ( File resultFile , List frameFiles ) throws FileNotFoundException {
        final List fileBitmaps = new ArrayList ( );
        final List frameAnchors = new ArrayList ( );

        int bitmapX = 0;
        int maxBitmapY = 0;

        // Frames are placed left to right in list order, and each anchor is the x offset of its
        // frame. Example: widths 100 and 80 give anchors 0 and 100 and a total width of 180.
        for ( int i = 0 ; i < frameFiles.size ( ) ; i++ ) {
            final File curFile = (File) frameFiles.get ( i );
            fileBitmaps.add ( BitmapFactory.decodeFile ( curFile.getAbsolutePath ( ) ) );

            if ( ( (Bitmap) fileBitmaps.get ( i ) ).getHeight ( ) > maxBitmapY ) {
                maxBitmapY = ( (Bitmap) fileBitmaps.get ( i ) ).getHeight ( );
            }

            frameAnchors.add ( bitmapX );
            bitmapX += ( (Bitmap) fileBitmaps.get ( i ) ).getWidth ( );
        }

        for ( int i = 0 ; i < frameFiles.size ( ) ; i++ ) {
            // Shorter frames are stretched to the tallest height but keep their own width, so
            // their aspect ratio changes.
            if ( ( (Bitmap) fileBitmaps.get ( i ) ).getHeight ( ) < maxBitmapY ) {
                fileBitmaps.set (
                        i ,
                        Bitmap.createScaledBitmap (
                                (Bitmap) fileBitmaps.get ( i ) ,
                                ( (Bitmap) fileBitmaps.get ( i ) ).getWidth ( ) ,
                                maxBitmapY ,
                                false ) );
            }
        }

        // Continuing the example: with heights 50 and 60 the canvas is 180x60.
        final Bitmap result = Bitmap.createBitmap ( bitmapX , maxBitmapY , Bitmap.Config.ARGB_8888 );

        final Canvas canvas = new Canvas ( result );
        for ( int i = 0 ; i < fileBitmaps.size ( ) ; i++ ) {
            canvas.drawBitmap ( (Bitmap) fileBitmaps.get ( i ) , (int) frameAnchors.get ( i ) , 0 , null );
        }

        // The stream is closed in the finally block even when compress throws. PNG is lossless, so
        // the quality value of 100 has no effect.
        FileOutputStream stream = new FileOutputStream ( resultFile );
        try {
            result.compress ( Bitmap.CompressFormat.PNG , 100 , stream );
        } finally {
            Utils.closeQuietly ( stream );
        }
    }

    /**
     * Returns a directory object based on base path and folder
     *
     * @param taskPath represents application path used as base of the string.
     * @param folder   folder used for building the path.
     * @return File object with the path constructed from the input params.
     */
    public static File frameDirectory ( String taskPath , String folder ) {
        // The result has the form "<taskPath>/files/cache/frames/<folder>/". The directory is not
        // created here.
        final String frameCache = taskPath + "/files/cache/frames/" + folder + "/";

        return new File ( frameCache );
    }

    /**
     * Returns the files directory of an app, inside the private storage when storage
     * permissions are missing, otherwise on external storage.
     *
     * @param context Android context.
     * @param appId of the app.
     * @return full path of the app files directory.
     */
    public static String getAppDirectory( Context context , String appId ) {
        // Private storage is used when permissions are missing. It falls through to external
        // storage when the context is null or the files directory has no parent.
        if  ( lacksStoragePermission( context ) ) {
            if ( context != null ) {
                File filesDir = context.getFilesDir().getParentFile();

                if ( filesDir != null ) {
                    // The parent of the files directory is the app's private data directory. The
                    // returned path always ends with "/", which resolvePath relies on.
                    return new File(filesDir, "app_" + appId + "/files").getAbsolutePath() + "/";
                }
            }
        }

        final String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
            // This path also ends with "/".
            return Environment.getExternalStorageDirectory().getAbsolutePath() +  "/acme/" + "app_" + appId + "/files/";
        }

        /* Not available */

        throw new IllegalStateException( "External storage not available" );
    }

    public static boolean lacksStoragePermission( Context context ) {
        // From Android 10 on this always returns true, so getAppDirectory always picks private
        // storage when a context is given.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ){ //on android 10 or above, app has scoped storage
            return true;
        }

        List permissions = new ArrayList<> ( );
        permissions.add ( "android.permission.READ_EXTERNAL_STORAGE" );
        permissions.add ( "android.permission.WRITE_EXTERNAL_STORAGE" );

        // Both read and write permissions must be granted for external storage to be used.
        return !PermissionsManager.hasAllManifestPermissions ( context, (String[]) permissions.toArray ( new String[0] ) );
    }
}
