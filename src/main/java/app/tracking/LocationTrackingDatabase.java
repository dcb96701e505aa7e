package app.tracking;

import app.crypto.DatabaseHelper;
import app.crypto.DatabaseWrapper;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import app.util.IniFile;
import app.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * One instance per tracking-enabled app database. Depending on two ini flags, each location or
 * provider event is written to a local table, queued as SQL text for server replication, or both.
 */
public final class LocationTrackingDatabase extends DatabaseHelper {
    public final TrackingLicense licenseInfo;
    public final boolean replicateToServer;
    public final String locationTableName;
    public final String statusTableName;
    public final boolean saveOnLocalDatabase;
    public final float minimumAccuracy;

    public LocationTrackingDatabase(Context context, File fileDatabase, IniFile ifhApp, IniFile ifhLicense) throws FileNotFoundException {
        super(context, fileDatabase, 1);
        if (ifhApp == null) {
            throw new NullPointerException("ifhApp == null");
        }
        if (ifhLicense == null) {
            throw new NullPointerException("ifhLicense == null");
        }
        licenseInfo = new TrackingLicense(context, ifhLicense);
        locationTableName = ifhLicense.getStringOrDefault("LocationTrackingTableName", "");
        statusTableName = ifhLicense.getStringOrDefault("LocationTrackingStatusTableName", "");
        // -1 turns the accuracy filter off. Any other value is the largest accepted accuracy, in
        // metres.
        minimumAccuracy = ifhApp.getFloat("LocationTrackingMinimumAccuracy", -1f);
        saveOnLocalDatabase = ifhApp.getGlobalBoolean("LocationTrackingSaveOnLocalDatabase", false);
        replicateToServer = ifhApp.getGlobalBoolean("LocationTrackingReplicate", true);
        // The database file must already exist. The caller catches this and skips the app.
        if (!fileDatabase.exists()) {
            throw new FileNotFoundException(fileDatabase.getAbsolutePath() + " does not exist");
        }
        if (fileDatabase.isDirectory()) {
            throw new FileNotFoundException(fileDatabase.getAbsolutePath() + " is a directory");
        }
        setWriteAheadLoggingEnabled(true);
        synchronized (this) {
            final DatabaseWrapper db = getWritableDatabase();
            // An empty table name means that kind of row is never created or written.
            if (!TextUtils.isEmpty(locationTableName)) {
                db.execSql("CREATE TABLE IF NOT EXISTS " + locationTableName + "(ID INTEGER PRIMARY KEY AUTOINCREMENT, PROVIDER TEXT, ACCURACY REAL, ALTITUDE REAL, LATITUDE REAL, LONGITUDE REAL, BEARING REAL, SPEED REAL, DATE TEXT, TIME TEXT)");
            }
            if (!TextUtils.isEmpty(statusTableName)) {
                db.execSql("CREATE TABLE IF NOT EXISTS " + statusTableName + "(ID INTEGER PRIMARY KEY AUTOINCREMENT, PROVIDER TEXT, STATUS TEXT, DATE TEXT, TIME TEXT)");
            }
        }
    }

    /**
     * Builds prefix + '-' + hex UUID digits, cut to exactly nOperIdLength. Example: a 35-character
     * row id plus '-' is 36; two 32-digit UUIDs bring it to 100, the default. A length shorter
     * than the prefix cuts into the prefix, and 0 yields an empty string.
     */
    public static String createOperId(String sPrefix, int nOperIdLength) {
        final StringBuilder sb = new StringBuilder();
        sb.append(sPrefix);
        sb.append('-');
        while (sb.length() < nOperIdLength) {
            sb.append(UUID.randomUUID().toString().replace("-", ""));
        }
        StringBuilder sbResult;
        if (sb.length() > nOperIdLength) {
            sbResult = sb.delete(nOperIdLength, sb.length());
        } else {
            sbResult = sb;
        }
        return sbResult.toString();
    }

    /**
     * Builds the prefix "pin-mid-1-" plus hex UUID digits, cut to 35 characters and upper-cased.
     * Example: pin 7 and mid 1234 give "7-1234-1-" (9 characters) plus 26 hex digits. A prefix of
     * 35 or more leaves no random part.
     */
    public static String createRowId(int nPIN, int nMid) {
        final String sPrefix = String.format(Locale.US, "%d-%d-1-", nPIN, nMid);
        final UUID uuid = UUID.randomUUID();
        final StringBuilder sb = new StringBuilder(uuid.toString().replaceAll("-", ""));
        while (sb.length() < 35) {
            sb.append(UUID.randomUUID().toString().replace("-", ""));
        }
        final String sSubString = (sPrefix + sb).substring(0, 35);
        return sSubString.toUpperCase();
    }

    @Override
    public void onCreate(DatabaseWrapper db) {
    }

    @Override
    public void onUpgrade(DatabaseWrapper db, int oldVersion, int newVersion) {
    }

    /**
     * location may be null only while the filter is off; otherwise it is dereferenced.
     */
    public boolean isAccuracyAcceptable(Location location) {
        if (minimumAccuracy == -1f) {
            return true;
        }
        if (!(location.hasAccuracy())) {
            return false;
        }
        // Equal accuracy passes: with a minimum of 50, 50.0 passes and 50.1 fails. While the
        // filter is on, a location without accuracy always fails.
        return !(location.getAccuracy() > minimumAccuracy);
    }

    public synchronized void insertProviderStatusRow(String sProvider, String sStatus) throws IOException {
        if (TextUtils.isEmpty(statusTableName)) {
            return;
        }
        if (TextUtils.isEmpty(sProvider)) {
            TrackingUtils.logMessage("insertProviderStatusRow(): Error, sProvider == null");
            return;
        }
        if (TextUtils.isEmpty(sStatus)) {
            TrackingUtils.logMessage("insertProviderStatusRow(): Error, sStatus == null");
            return;
        }
        // Date and time are taken at the moment of the call and formatted in the device's default
        // time zone.
        final DateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        final DateFormat dfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
        final Date dateNow = new Date();
        final String sDate = dfDate.format(dateNow);
        final String sTime = dfTime.format(dateNow);
        final DatabaseWrapper db = getWritableDatabase();
        if (saveOnLocalDatabase) {
            final ContentValues values = new ContentValues();
            values.put("PROVIDER", sProvider);
            values.put("STATUS", sStatus);
            values.put("DATE", sDate);
            values.put("TIME", sTime);
            final long nId = db.insert(statusTableName, null, values);
            // A failed local insert returns before replication, so that event is never queued
            // either.
            if (nId == -1L) {
                TrackingUtils.logMessage("insertProviderEnabledRow(): Error inserting new tracking row, nId == -1");
                return;
            }
        }
        if (replicateToServer) {
            final String sRowId = createRowId(licenseInfo.getPin(), licenseInfo.getMid());
            final String sSql = "INSERT INTO " + statusTableName + "(ROWID,PROVIDER,STATUS,DATE,TIME,MID,LICENSE,PIN) VALUES ('" +
                    sRowId + "','" +
                    sProvider + "','" +
                    sStatus + "','" +
                    sDate + "','" +
                    sTime + "'," +
                    licenseInfo.getMid() + ",'" +
                    licenseInfo.getLicenseNumber() + "','" +
                    licenseInfo.getDeviceId() + "')";
            insertReplicaQueueRow(db, statusTableName, sRowId, sSql);
        }
    }

    /**
     * Called from the synchronized insert methods on the same monitor; Java locks are re-entrant.
     * Unlike a failed local insert, a failed queue insert throws IOException out of the caller.
     */
    public final synchronized void insertReplicaQueueRow(DatabaseWrapper db, String sTableName, String sRowId, String sSQL) throws IOException {
        final String sDateTime = StringUtils.currentTimestamp();
        final String sOperId = createOperId(sRowId, licenseInfo.getOperIdLength());
        final ContentValues values = new ContentValues();
        values.put("ROWID", sRowId);
        values.put("OPERID", sOperId);
        values.put("TIMESTAMP", sDateTime);
        values.put("OPER", 1);
        values.put("MID", licenseInfo.getMid());
        values.put("SQL", sSQL);
        values.put("TBL", sTableName);
        final long nId = db.insert("master_replica_queue", null, values);
        if (nId == -1L) {
            throw new IOException("insertRowInReplicaQueue(): Error inserting replica row, nId == -1");
        }
    }

    public synchronized void insertTrackingRow(Location location) throws IOException {
        if (TextUtils.isEmpty(locationTableName)) {
            return;
        }
        if (location == null) {
            TrackingUtils.logMessage("insertTrackingRow(): Error, location == null");
            return;
        }
        final DateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        final DateFormat dfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // Unlike status rows, tracking rows use the fix time of the location, not the current
        // time.
        final Date dateLocation = new Date(location.getTime());
        final String sDate = dfDate.format(dateLocation);
        final String sTime = dfTime.format(dateLocation);
        final DatabaseWrapper db = getWritableDatabase();
        final String sProvider = location.getProvider();
        final float fAccuracy = location.getAccuracy();
        final double dAltitude = location.getAltitude();
        final double dLatitude = location.getLatitude();
        final double dLongitude = location.getLongitude();
        final float fBearing = location.getBearing();
        final float fSpeed = location.getSpeed();
        if (saveOnLocalDatabase) {
            final ContentValues values = new ContentValues();
            values.put("PROVIDER", sProvider);
            values.put("ACCURACY", fAccuracy);
            values.put("ALTITUDE", dAltitude);
            values.put("LATITUDE", dLatitude);
            values.put("LONGITUDE", dLongitude);
            values.put("BEARING", fBearing);
            values.put("SPEED", fSpeed);
            values.put("DATE", sDate);
            values.put("TIME", sTime);
            final long nId = db.insert(locationTableName, null, values);
            if (nId == -1L) {
                TrackingUtils.logMessage("insertTrackingRow(): Error inserting new tracking row, nId == -1");
                return;
            }
        }
        if (replicateToServer) {
            final String sRowId = createRowId(licenseInfo.getPin(), licenseInfo.getMid());
            // Floats and doubles are concatenated with Java's locale-independent toString, so
            // decimals always use '.'.
            final String sSql = "INSERT INTO " + locationTableName + "(ROWID,PROVIDER,ACCURACY,ALTITUDE,LATITUDE,LONGITUDE," +
                    "BEARING,SPEED,DATE,TIME,MID,LICENSE,PIN) VALUES ('" +
                    sRowId + "','" +
                    sProvider + "'," +
                    fAccuracy + "," +
                    dAltitude + "," +
                    dLatitude + "," +
                    dLongitude + "," +
                    fBearing + "," +
                    fSpeed + ",'" +
                    sDate + "','" +
                    sTime + "'," +
                    licenseInfo.getMid() + ",'" +
                    licenseInfo.getLicenseNumber() + "','" +
                    licenseInfo.getDeviceId() + "')";
            insertReplicaQueueRow(db, locationTableName, sRowId, sSql);
        }
    }
}
