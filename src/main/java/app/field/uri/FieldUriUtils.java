package app.field.uri;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;

import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;

import app.core.AppContext;

public abstract class FieldUriUtils
{
    /**
     * Returns null when the object or field name is null; an empty sValue is replaced by the
     * field's raw stored string before resolving.
     */
    public static String resolveFieldUri(final String sBasePath, final String sCurrentLanguage, 
    		final IXoneObject object, final String sFieldName, String sValue)
    {
    	if (object == null || sFieldName == null)
    		return null;
    	
    	if (StringUtils.isEmpty(sValue) == true)
    		sValue = object.GetRawStringField(sFieldName);

        //In this case we can handle any type of url, just make sure the Uri.parse() is ok
        if (TextUtils.isEmpty(sValue) == false && (
                sValue.startsWith("http://") == true ||
                sValue.startsWith("https://") == true ||
                sValue.startsWith("rtsp://") == true))
            return Uri.parse(sValue).toString();

    	// Any value that is not a web or streaming URL, including an empty one, goes to
    	// Utils.resolveFilesPath with the base path and language.
    	return Utils.resolveFilesPath(sBasePath, sCurrentLanguage, sValue, false);
    }

    public static String getUriAuthority(final String sUri){
        if (TextUtils.isEmpty(sUri) == true)
            return "";

        try {
            final URI oUri = new URI(sUri);
            final String sAuthority = oUri.getAuthority();
            return TextUtils.isEmpty(sAuthority) == true ? "" : sAuthority;
        }
        catch (final Exception e){
            return "";
        }
    }

    /**
     * An absolute path to an existing regular file is returned as is. Otherwise the path is
     * prefixed with each entry of Utils.pathPlaceholders and resolved against the version name and
     * language, and the first result that exists wins; null means empty input or no existing
     * candidate.
     */
    public static File resolveLocalFile(final AppContext appContext, final String mPath)
    {
        if (TextUtils.isEmpty(mPath) == true)
            return null;

        final File mFile = new File(mPath);

        if (mFile.isAbsolute() == false || mFile.exists() == false ||
                mFile.isFile() == false)
        {
            final String sBasePath = appContext.getVersionName();
            final String sCurrentLanguage = appContext.getLanguage();
            for (final String value : Utils.pathPlaceholders) {
                final String sMedia = value + "/" + mPath;
                final String sValuePath = Utils.resolveFilesPath(sBasePath, sCurrentLanguage, sMedia, false);

                // A null resolution stops the search with an exception instead of moving on to the
                // next placeholder.
                if (sValuePath == null)
                    throw new NullPointerException("sPath == null");
                final File mResolvedFile = new File(sValuePath);
                if (!mResolvedFile.exists())
                    continue;

                return mResolvedFile;
            }

            return null;
        }

        return mFile;
    }
    
    /**
     * When the owner app prioritizes image values, the raw field value is read first and the path
     * property is the fallback; otherwise the order is reversed. URLs pass through, and other
     * values become an absolute file path, or "" when no file is found.
     */
    public static String resolveFieldPath(final AppContext appContext, final IXoneObject object, final String sFieldName)
    {       
        if (object == null || sFieldName == null)
            return "";

        String sValue;

        if (isImageFieldPrioritized(object)) {
            sValue = object.GetRawStringField(sFieldName);

            if (TextUtils.isEmpty(sValue))
                sValue = object.FieldPropertyValue(sFieldName, "path");
        } else {
            sValue = object.FieldPropertyValue(sFieldName, "path");

            if (TextUtils.isEmpty(sValue))
                sValue = object.GetRawStringField(sFieldName);
        }

        //In this case we can handle any type of url, just make sure the Uri.parse() is ok
        if (TextUtils.isEmpty(sValue) == false && (
            sValue.startsWith("http://") == true || sValue.startsWith("https://") == true || sValue.startsWith("rtsp://") == true))
            return Uri.parse(sValue).toString();

        if (TextUtils.isEmpty(sValue))
            return "";

        final File mFile = resolveLocalFile(appContext, sValue);
        return mFile == null ? "" : mFile.getAbsolutePath();
    }

    public static Uri parseUri(final String sData) {

        if (TextUtils.isEmpty(sData))
            return null;

        try {
            final URI uri = new URI(sData);

            if (uri.getAuthority() == null)
                return null;

            return Uri.parse(sData);
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Exact, case-sensitive match against three type codes; "img" or null returns false.
     */
    public static boolean isMediaType(final String sType) {
        final String[] aMediaTypes = {
                "PH",
                "AT",
                "IMG"
        };

        return Arrays.asList(aMediaTypes).contains(sType);
    }

    /**
     * Expects a non-null object; returns false when it has no owner app.
     */
    public static boolean isImageFieldPrioritized(final IXoneObject object) {
        final IXoneApp app = object.getOwnerApp();
        if (app == null)
            return false;

        return app.isImageValuePriorized();
    }

    public static boolean assignFieldValue(final Context context, final IXoneObject object, final String sFieldName, final String sFieldValue) throws InterruptedException, ParseException {
        return assignFieldValues(context, object, sFieldName, new String[] {sFieldValue});
    }

    /**
     * Returns true when the field was written or deliberately left alone, and false when there is
     * nothing to change: no object or owner app, a field that is already null, or a value equal to
     * the stored one.
     */
    public static boolean assignFieldValues(final Context context, final IXoneObject object, final String sFieldName, final Object[] aValues) throws InterruptedException, ParseException {

        if (object == null)
            return false;

        final IXoneApp app = object.getOwnerApp();
        if (app == null)
            return false;

        try {
            // Polls every 50 ms until scripts stop running; an interrupt propagates as
            // InterruptedException, and the finally block clears busy only if it is set.
            while (app.IsScriptExecute() == true)
                Thread.sleep(50);

            app.setisbusy(true);

            //No type defined... ok, use T as fallback
            String sType = object.FieldPropertyValue(sFieldName, "type");
            // A missing type falls back to "T", which reaches the plain string assignment at the
            // end.
            if (TextUtils.isEmpty(sType) == true)
                sType = "T";

            // A null array clears the field only if it currently holds a value, so a repeated
            // clear returns false.
            if (aValues == null) {
                final Object sCurrentValue = object.GetPropertyValue(sFieldName);
                if (sCurrentValue == null)
                    return false;
                
                object.SetPropertyValue(sFieldName, (String) null);
                return true;
            }
            
            // An empty array clears the field without checking its current value.
            if (aValues.length <= 0)
            {            	
                object.SetPropertyValue(sFieldName, (String) null);
                return true;
            }

            //Some types end up passing null as fieldValue[0] value
            if (aValues[0] == null){
                final Object sCurrentValue = object.GetPropertyValue(sFieldName);
                if (sCurrentValue == null)
                    return false;
                
                object.SetPropertyValue(sFieldName, (String) null);
                return true;
            }

            //Z fields are left unchanged
            if (sType.startsWith("Z") == true)
                return true;
            
            // Z types have already returned true without a write. For the rest, a value whose
            // toString matches the raw stored string returns false without writing.
            final String sCurrentStringValue = object.GetRawStringField(sFieldName);
            final String sNewStringValue = aValues[0].toString();
            final boolean bSame = TextUtils.equals(sCurrentStringValue, sNewStringValue);

            if (bSame == true)
                return false;

            // Date types other than DR are stored as a Calendar. For DT with a second value, a
            // blank time becomes 00:00:00, a time of six or more characters is appended as is, and
            // a shorter one is followed by Utils.firstNonDigitChar of it and "00". Every other
            // text value gets 00:00:00.
            if (sType.startsWith("D") == true && sType.equals("DR") == false){

                final Calendar cCal;

                if (aValues[0] instanceof CharSequence){
                    final StringBuilder sb = new StringBuilder((CharSequence)aValues[0]);
                    sb.append(" ");

                    //Some fields are passing time as value[1], check it out
                    if (aValues.length > 1 && sType.equals("DT")) {

                        //Well, we got another value in aValues[1], is it just whitespaces? discard them
                        final String sTime = String.valueOf(aValues[1]).trim();
                        if (TextUtils.isEmpty(sTime) == true)
                            sb.append("00:00:00");
                        else {
                            if (sTime.length() < 6) {
                                sb.append(sTime);
                                sb.append(Utils.firstNonDigitChar(sTime));
                                sb.append("00");
                            }
                            else
                                sb.append(sTime);
                        }
                    }
                    else
                        sb.append("00:00:00");
                    
                    cCal = Utils.parseDateToCalendar(context, sb.toString());
                }
                else if (aValues[0] instanceof java.util.Date) {
                    // Date objects are copied into a new Calendar; any other object type stores
                    // the current time.
                    cCal = Calendar.getInstance();
                    cCal.setTime((java.util.Date)aValues[0]);
                }
                else
                    cCal = Calendar.getInstance();

                object.SetPropertyValue(sFieldName, cCal);
                return true;
            }

            // Checked before the general N branch because NC also starts with N; "true" in any
            // letter case stores 1, anything else stores 0.
            if (sType.equals("NC") == true){
                final Integer iValue = (Boolean.parseBoolean(String.valueOf(aValues[0])) == true) ? 1 : 0;
                object.SetPropertyValue(sFieldName, iValue);
                return true;
            }

            if (sType.startsWith("N") == true) {
                final String sValue = String.valueOf(aValues[0]);
                if (TextUtils.isEmpty(sValue)) {
                    object.SetPropertyValue(sFieldName, 0);
                    return true;
                }

                // The later of comma and dot is taken as the decimal mark. With "." as the locale
                // separator, "1,234.5" becomes "1234.5" and "3,5" becomes "3.5"; with ",",
                // "1.234,5" becomes "1234,5".
                final NumberFormat numberFormat = NumberFormat.getInstance();
                final String sDecimalSep = (numberFormat instanceof DecimalFormat == false) ? "." : String.valueOf(((DecimalFormat) numberFormat).getDecimalFormatSymbols().getDecimalSeparator());

                //Normalize the grouping and decimal separators to the current decimal separator
                final String sNormalizedValue = TextUtils.equals(sDecimalSep, ",") ?
                        ((sValue.indexOf(",") > sValue.indexOf(".")) ? sValue.replace(".", "") : sValue.replace(".", sDecimalSep)) :
                        ((sValue.indexOf(".") > sValue.indexOf(",")) ? sValue.replace(",", "") : sValue.replace(",", sDecimalSep));
                // A leading + is stripped before parsing, and an empty remainder parses as 0.
                final String sUnsignedValue = sNormalizedValue.startsWith("+") ? sNormalizedValue.substring(1) : sNormalizedValue;
                final String sDesiredValue = TextUtils.isEmpty(sUnsignedValue) ? "0" : sUnsignedValue;
                // NumberFormat.parse reads the leading numeric part, so "12abc" gives 12; text
                // with no leading number throws ParseException.
                final Number fValue = numberFormat.parse(sDesiredValue);
                
                if (fValue == null){
                	final String sErrorMsg = "Cannot parse value " + sDesiredValue + " as a number";
                    final NullPointerException oException = new NullPointerException(sErrorMsg);
                    throw oException;
                }
                
                // Single-letter numeric types are stored as integers
                if (sType.length() == 1) {
                    // intValue truncates, so 3.7 in an "N" field is stored as 3, while longer
                    // types such as "N2" keep the double.
                    object.SetPropertyValue(sFieldName, fValue.intValue());
                    return true;
                }

                object.SetPropertyValue(sFieldName, fValue.doubleValue());
                return true;
            }

            // Media types whose embed property parses as true store the original object rather
            // than its string form.
            final String sEmbed = object.FieldPropertyValue(sFieldName, "embed");

            if (StringUtils.parseBoolean(sEmbed, false) && isMediaType(sType) == true) {
                object.SetPropertyValue(sFieldName, aValues[0]);
                return true;
            }

            object.SetPropertyValue(sFieldName, sNewStringValue);
            return true;
        }
        finally{
            // Runs on every return and exception after the try begins, so the busy flag does not
            // stay set.
            if (app.isbusy())
                app.setisbusy(false);
        }
    }
}
