/*
 * Maps a file path to a translated variant for a locale. resolveLocalizedPath asks getLocaleFolder
 * for a language folder next to the file and tries the file name there. It then tries a name with
 * a language suffix from getLocalizedFileName, and otherwise returns the path unchanged. The
 * localizeFilePath overloads supply the locale, either from the context's configuration or from a
 * language tag. Language folders are searched and suffixes added only when useSec is true;
 * withSecExtension separately appends ".sec".
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

public abstract class LocalizationUtils
{
    /**
     * Appends ".sec" only when useSec is set and the path lacks it, so "a.xml" becomes "a.xml.sec"
     * while "a.xml.sec" stays as it is.
     */
    public static String withSecExtension (String filePath, boolean useSec)
    {
        String finalFileName = filePath;

        if (useSec)
        {
            if (filePath.endsWith(".sec"))
            {}
            else
            {
                finalFileName = filePath + ".sec";
            }
        }

        return finalFileName;
    }

    public static String getCurrentLanguage(Context context)
    {
        return getLocale(context).getLanguage();
    }

    public static Locale getLocale(Context context)
    {
        return context.getResources().getConfiguration().locale;
    }

    public static String localizeFilePath (Context context, String filePath, boolean useSec)
    {
        return resolveLocalizedPath(getLocale(context), filePath, useSec);
    }

    /**
     * Uses the given language, such as the app's, instead of the device locale; an empty language
     * falls back to the context's locale.
     */
    public static String localizeFilePath (Context context, String filePath, String language)
    {
        Locale locale = TextUtils.isEmpty( language ) ? getLocale(context) : Locale.forLanguageTag( language );
        // This overload always searches language folders and adds suffixes, as if useSec were
        // true.
        return resolveLocalizedPath(locale, filePath, true);
    }

    public static String resolveLocalizedPath (Locale locale, String filePath, boolean useSec )
    {
        // An empty or null path skips every lookup and is returned as given at the end.
        if ( !TextUtils.isEmpty( filePath ) )
        {
            File filefileFile = new File( filePath );
            // A path with no parent directory gives null here, so the given path is returned.
            if( filefileFile.getParent() == null )
            {
                return filePath;
            }
            String lngFolder = getLocaleFolder(locale, filefileFile.getParent(), useSec);
            File langFile = new File(lngFolder + "/" + filefileFile.getName());

            // For "/app/forms/main.xml" in Spanish with no matching folder, lngFolder is
            // "/app/forms", so this checks main.xml itself, and the branch below then checks
            // "/app/forms/main_es.xml".
            if( langFile.exists() )
            {
                return langFile.getAbsolutePath();
            }
            else
            {
                File localizedFile = new File( getLocalizedFileName(locale, langFile.getAbsolutePath(), useSec) );

                if( localizedFile.exists() )
                {
                    return localizedFile.getAbsolutePath();
                }
            }
        }

        return filePath;
    }

    public static String getLocaleFolder (
        Locale locale,
        String baseFolder,
        boolean useSec)
    {
        if (locale == null)
        {
            throw new IllegalArgumentException("Empty locale parameter passed to LocalizationUtils.getLocaleFolder()");
        }

        if (baseFolder == null)
        {
            throw new IllegalArgumentException("Empty folder parameter passed to LocalizationUtils.getLocaleFolder()");
        }

        File baseDirectory = new File(baseFolder);

        // A missing folder named resources is retried as its sibling icons folder, and a missing
        // src folder as its parent; any other missing folder is returned unchanged.
        if (!baseDirectory.exists())
        {
            String currentFolderName = baseDirectory.getName().toLowerCase();

            switch (currentFolderName)
            {
                case "resources":
                    return getLocaleFolder(locale, baseDirectory.getParent() + "/icons", useSec);
                case "src":
                    return getLocaleFolder(locale, baseDirectory.getParent(), useSec);
            }
        }
        else
        {
            // Candidates are tried in this order, in lowercase, stopping at the first existing
            // directory: lang/ll-cc, lang/ll, ll-cc, ll, translation_ll-cc, translation_ll. For
            // es-ES the first is lang/es-es. If none exists, the base folder itself is returned.
            if (useSec)
            {
                String locCountry = locale.getCountry().toLowerCase();
                String locLang = locale.getLanguage().toLowerCase();

                File directory = new File(baseFolder, "lang" + File.separatorChar + locLang + "-" + locCountry);

                if( directory.exists() )
                {
                    return directory.getAbsolutePath();
                }

                directory = new File(baseFolder, "lang" + File.separatorChar + locLang);

                if( directory.exists() )
                {
                    return directory.getAbsolutePath();
                }

                directory = new File(baseFolder, locLang + "-" + locCountry);

                if( directory.exists() )
                {
                    return directory.getAbsolutePath();
                }

                directory = new File(baseFolder, locLang);

                if( directory.exists() )
                {
                    return directory.getAbsolutePath();
                }

                directory = new File(baseFolder, "translation_" + locLang + "-" + locCountry);

                if( !directory.exists() )
                {
                    directory = new File(baseFolder, "translation_" + locLang);
                }

                if( directory.exists() )
                {
                    return directory.getAbsolutePath();
                }
            }
            else
            {
                // Without useSec no language folder is searched; the base folder is returned as an
                // absolute path.
                return new File(baseFolder).getAbsolutePath();
            }
        }

        return baseFolder;
    }

    public static String getLocalizedFileName (Locale locale, String file, boolean useSec )
    {
        if( TextUtils.isEmpty( file ) )
        {
            return file;
        }
        else
        {
            // The language code goes before the last dot, so "/a/main.xml" in Spanish becomes
            // "/a/main_es.xml"; a name with no dot, or a call with useSec false, is returned
            // unchanged.
            int ext = file.lastIndexOf( '.' );

            if( ext < 0 )
            {
                return file;
            }
            else if( useSec )
            {
                return file.substring(0, ext) + "_" + locale.getLanguage() + file.substring( ext );
            }
            else
            {
                return file;
            }
        }
    }
}
