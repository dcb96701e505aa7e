/*
 * Holds usage restrictions read from a license.ini file and carries them between components as a
 * Parcelable. A new instance allows mobile data and files and has empty hour and weekday lists.
 * loadRestrictions then overwrites each value whose ini entry holds JSON. writeToParcel and the
 * Parcel constructor must use the same order: path, two flag bytes, then the two string arrays.
 */
package app.replica;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.error.Throwables;
import app.util.IniFile;
import app.util.JsonUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseInfo implements Parcelable {

	public final File licenseFile;
	public boolean dataAllowed;
	public boolean filesAllowed;
	
	public String[] allowedHours;
	public String[] allowedWeekdays;
	
	public static final Parcelable.Creator<LicenseInfo> CREATOR = new LicenseInfoCreator();
	
	public static final class LicenseInfoCreator implements Parcelable.Creator {

		@Override
		public LicenseInfo createFromParcel(Parcel source) {
			return new LicenseInfo(source);
		}

		@Override
		public LicenseInfo[] newArray(int size) {
			return new LicenseInfo[size];
		}		
	}
	
	public LicenseInfo(String path) {
		// The path here names the directory holding license.ini, while the Parcel constructor
		// receives the full file path that writeToParcel stored.
		this.licenseFile = new File(path, "license.ini");
		this.dataAllowed = true;
		this.filesAllowed = true;
		this.allowedHours = new String[0];
		this.allowedWeekdays = new String[0];
	}
	
	public final String readRestriction(IniFile ini, String name) {
		// Keys are prefixed, so the name "AllowedHours" reads the entry "RestrictionAllowedHours".
		return ini.getString("Restriction" + name);
	}
	
	public boolean isFilesAllowed() {
		return filesAllowed;
	}
	
	/**
	 * An empty or missing entry leaves the current value unchanged; malformed JSON is rethrown
	 * unchecked through Throwables.propagate.
	 */
	public synchronized void loadRestrictions() {		
		try
        {
			IniFile settings = new IniFile(licenseFile);
	        String params = "";	 
	        
	        params = readRestriction(settings,"WithMobileNetwork");
	        if(!TextUtils.isEmpty(params))
	        {
	        	JSONObject obj = new JSONObject(params);
	        	filesAllowed = JsonUtils.optBoolean(obj, "files", true);
	        	dataAllowed = JsonUtils.optBoolean(obj, "data", true);
	        }
	        
	        params = readRestriction(settings,"AllowedHours");
	        if(!TextUtils.isEmpty(params))
	        {
	        	JSONObject obj = new JSONObject(params);
	        	// The fallback passed is null, unlike the empty array set by the constructor.
	        	allowedHours = JsonUtils.optStringArray(obj, "allowedHours", null);
	        }
	        
	        params = readRestriction(settings,"AllowedWeekdays");
	        if(!TextUtils.isEmpty(params))
	        {
	        	JSONObject obj = new JSONObject(params);
	        	allowedWeekdays = JsonUtils.optStringArray(obj, "allowedWeekdays", null);
	        }
	        
        } catch (JSONException e) {
	        throw Throwables.propagate(e);
        }
	}
	
	@Override
    public int describeContents() {
	    return 0;
    }

	@Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(licenseFile.getAbsolutePath());
		dest.writeByte((byte) (dataAllowed ? 1 : 0));
		dest.writeByte((byte) (filesAllowed ? 1 : 0));
		dest.writeStringArray(allowedHours);
		dest.writeStringArray(allowedWeekdays);
    }

	public LicenseInfo(Parcel source) {		
		final String path = source.readString();
		// A null path is rejected with IllegalArgumentException before any File is built from it.
		if(path == null) {
			throw new IllegalArgumentException("Empty license.ini path while restoring parcelable object");
		}
		
		this.licenseFile = new File(path);
		this.dataAllowed = source.readByte()!=0;
		this.filesAllowed = source.readByte()!=0;
		
		this.allowedHours = source.createStringArray();
		this.allowedWeekdays = source.createStringArray();
	}	
}
