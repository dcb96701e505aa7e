package app.task2;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;

/** The app bundled in the assets (app_demo), installed and loaded as the launcher does it. */
public final class DemoApp {

    public static File install() {
        // A device always has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(xoneApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertNull(new CreateAppFromAssetsTask(null).call());
        return new File(xoneApp.getInstance().getFilesDir().getParent(), "app_demo");
    }

    public static IXoneApp load() {
        install();
        return loadInstalled();
    }

    /**
     * The installed app (dir, as install() returned it) with its Empresas collection holding these nodes, a Usuarios
     * collection whose IDEMPRESA gives the current company at logon, company 1 and user admin (no password), loaded
     * as load() does without installing again over these mappings.
     */
    public static IXoneApp loadWithCompanyNodes(File dir, String companyNodes) throws IOException {
        File mappings = new File(dir, "mappings.xml");
        String text = new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8);
        String extended = text.replaceFirst("(?s)<coll name=\"Empresas\"[^>]*?(/>|>.*?</coll>)", Matcher.quoteReplacement(
                "<coll name=\"Empresas\" sql=\"SELECT * FROM gen_empresas\" objname=\"empresas\" idfieldname=\"ID\">\n"
                + companyNodes
                + "    </coll>\n"
                + "    <coll name=\"Usuarios\" sql=\"SELECT * FROM gen_usuarios\" objname=\"usuarios\" idfieldname=\"ID\">\n"
                + "      <prop name=\"LOGIN\" type=\"T\"/>\n"
                + "      <prop name=\"PWD\" type=\"T\"/>\n"
                + "      <prop name=\"IDEMPRESA\" type=\"N\" mapcol=\"Empresas\" mapfld=\"ID\"/>\n"
                + "    </coll>"));
        assertNotEquals(text, extended);
        Files.write(mappings.toPath(), extended.getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "bd/gestion.db").getPath(), null, 0);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS gen_empresas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT)");
            db.execSQL("CREATE TABLE gen_usuarios (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, LOGIN TEXT, PWD TEXT, IDEMPRESA INTEGER)");
            db.execSQL("INSERT INTO gen_empresas (ROWID, NAME) VALUES ('E1', 'Main')");
            db.execSQL("INSERT INTO gen_usuarios (ROWID, LOGIN, PWD, IDEMPRESA) VALUES ('U1', 'admin', '', 1)");
        } finally {
            db.close();
        }
        return loadInstalled();
    }

    /** The app with these nodes added to its app node (connections) and these collections, loaded as load() does. */
    public static IXoneApp loadWith(String appNodes, String collections) throws IOException {
        File mappings = new File(install(), "mappings.xml");
        String text = new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8);
        text = text.replace("-1\"/>", "-1\">" + appNodes + "</app>").replace("<collprops>", "<collprops>" + collections);
        Files.write(mappings.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return loadInstalled();
    }

    private static IXoneApp loadInstalled() {
        // A new process has no script engine yet; Robolectric keeps the one an earlier test made for its app.
        com.pelvera.android.javascript.XOneJavascript.rhinoEngine = null;
        xoneApp.getInstance().createAppData("demo");
        // The launcher (mainEntry.launchTarget) gives the app its UI object before loading it.
        xoneApp.getAppData().setUserInterface(new XoneGlobalUI());
        Throwable error = new NormalLoadAppTask().call();
        if (error != null) throw new AssertionError(error);
        return xoneApp.getAppData();
    }

    /** Runs the main looper while background tasks work, until the condition holds (60 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** One number read straight from the installed database file. */
    public static long rows(String sql) {
        File file = new File(xoneApp.getInstance().getFilesDir().getParent(), "app_demo/bd/gestion.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }
}
