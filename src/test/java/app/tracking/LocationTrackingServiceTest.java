package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Location tracking as mainEntry starts it (LocationTrackingService.getInstance(..).startTracking())
 * for an app whose app.ini turns tracking on: the licence of the bundled demo app is empty, so
 * tracking is refused and no location updates are asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingServiceTest {

    @Test
    public void emptyLicenceRefusesTracking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File appDir = new File(app.getApplicationInfo().dataDir, "app_demo");
        new File(appDir, "bd").mkdirs();
        Files.write(new File(appDir, "app.ini").toPath(),
                "locationtrackingenabled=true\nlocationtrackinginterval=5000\n".getBytes(StandardCharsets.UTF_8));
        try (InputStream licence = app.getAssets().open("app_demo/license.ini")) {
            Files.copy(licence, new File(appDir, "license.ini").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (InputStream db = app.getAssets().open("app_demo/bd/gestion.db");
             FileOutputStream out = new FileOutputStream(new File(appDir, "bd/gestion.db"))) {
            db.transferTo(out);
        }

        LocationTrackingService.instance = null;
        LocationTrackingService service = LocationTrackingService.getInstance(app);
        service.startTracking();

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // The licence check aborts the scan itself (an app without tracking would leave an empty list).
        assertNull(service.trackingApps);
        assertNull(service.gpsListener);
        assertNull(service.backgroundThread);
        service.dispose();
    }

    /**
     * Two apps track the location and the first one's database has lost its replica queue, so
     * queuing the fix fails there: the other app still queues it for the server.
     */
    @Test
    public void aFailedQueueInsertInOneAppLeavesTheOthersTracking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"app_one", "app_two"}) {
            File appDir = new File(app.getApplicationInfo().dataDir, name);
            new File(appDir, "bd").mkdirs();
            Files.write(new File(appDir, "app.ini").toPath(), "locationtrackingenabled=true\n".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(appDir, "license.ini").toPath(),
                    "license=ABCDEFGHIJKLMNOPQR123407\nLocationTrackingTableName=gen_track\n".getBytes(StandardCharsets.UTF_8));
            try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(appDir, "bd/gestion.db"), null)) {
                db.execSQL("CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, OPERID TEXT, TIMESTAMP TEXT, OPER INTEGER, SESSIONID INTEGER, MID INTEGER, SQL TEXT, TBL TEXT)");
            }
        }
        LocationTrackingService.instance = null;
        LocationTrackingService service = LocationTrackingService.getInstance(app);
        service.startTracking();
        List<?> trackers = new ArrayList<>(service.trackingApps);
        assertEquals(2, trackers.size());
        ((LocationTrackingDatabase) trackers.get(0)).getWritableDatabase().execSql("DROP TABLE master_replica_queue");

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix reaches the listener on the main thread, which writes it on the tracking thread
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.backgroundThread.getLooper()).idle();
        try (Cursor queued = ((LocationTrackingDatabase) trackers.get(1)).getWritableDatabase()
                .rawQuery("SELECT TBL FROM master_replica_queue", null)) {
            assertEquals(1, queued.getCount());
        }
        service.dispose();
    }

    /** The ids the tracking rows are queued under, and which folders count as apps. */
    @Test
    public void rowIdsOperIdsAndAppFolders() throws Exception {
        String rowId = LocationTrackingDatabase.createRowId(7, 1234);
        assertEquals(35, rowId.length());
        assertTrue(rowId.startsWith("7-1234-1-"));
        assertEquals(rowId.toUpperCase(), rowId);

        assertEquals(100, LocationTrackingDatabase.createOperId(rowId, 100).length());
        assertTrue(LocationTrackingDatabase.createOperId(rowId, 100).startsWith(rowId + "-"));
        assertEquals("7-12", LocationTrackingDatabase.createOperId(rowId, 4));

        File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        File app = new File(data, "app_x");
        File other = new File(data, "x");
        app.mkdirs();
        other.mkdirs();
        assertFalse(LocationTrackingService.isTrackingAppDir(app));
        Files.write(new File(app, "app.ini").toPath(), new byte[0]);
        Files.write(new File(other, "app.ini").toPath(), new byte[0]);
        assertTrue(LocationTrackingService.isTrackingAppDir(app));
        assertFalse(LocationTrackingService.isTrackingAppDir(other));
    }
}
