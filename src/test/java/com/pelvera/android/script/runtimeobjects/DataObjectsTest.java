package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.mozilla.javascript.Context;

import app.data.ParamSet;
import app.task2.DemoApp;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/** Encoder, IniParser, SqlManager: data jobs of scripts. */
public class DataObjectsTest extends RuntimeObjectTestBase {

    @Test
    public void encoderRoundTripsBase64() {
        Encoder encoder = create("Encoder");
        String b64 = encoder.toBase64("héllo");
        assertEquals("aMOpbGxv", b64.trim());
        assertEquals("héllo", encoder.fromBase64(b64));
    }

    @Test
    public void encoderDecodesBase64WithTheNamedCharset() {
        Encoder encoder = create("Encoder");
        assertEquals("h\u00e9llo", encoder.fromBase64(encoder.toBase64("h\u00e9llo", "ISO-8859-1"), "ISO-8859-1"));
    }

    @Test
    public void iniParserReadsSectionsOfAFileAndSavesChanges() throws Exception {
        File ini = new File(dir("ini"), "settings.ini");
        Files.write(ini.toPath(), "[server]\nhost=127.0.0.1\nport=8080\n".getBytes(StandardCharsets.UTF_8));
        IniParser parser = create("IniParser");
        parser.parseFromFile(ini.getAbsolutePath());
        assertEquals("8080", parser.getValueBySection("server", "port"));
        parser.setValueBySection("server", "port", "9090");
        parser.save(ini.getAbsolutePath());
        assertEquals("9090", ((IniParser) create("IniParser")).parseFromFile(ini.getAbsolutePath()).getValueBySection("server", "port"));
    }

    @Test
    public void sqlManagerInsertsAndQueriesADatabaseFile() {
        File db = new File(dir("sql"), "test.db");
        SQLiteDatabase.openOrCreateDatabase(db, null).execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT)");
        SqlManager sql = create("SqlManager");
        sql.openDatabase(obj("databasePath", db.getAbsolutePath()));
        sql.insert(obj("tableName", "t", "fields", obj("name", "uno")));
        sql.insert(obj("tableName", "t", "fields", obj("name", "dos")));
        ScriptCursorWrapper cursor = sql.doRawQuery("SELECT name FROM t WHERE id > ? ORDER BY id", 1);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("dos", cursor.getString("name"));
    }

    @Test
    public void aScriptReadsAMillisecondTimestampThroughGetLong() {
        File db = new File(dir("sql"), "times.db");
        SQLiteDatabase times = SQLiteDatabase.openOrCreateDatabase(db, null);
        times.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY, stamp INTEGER)");
        times.execSQL("INSERT INTO t (stamp) VALUES (1700000000000)");
        times.close();
        XoneApplication demo = (XoneApplication) DemoApp.load();
        demo.GetCollection("Items").LoadAll();
        // the app runs its scripts in a context of its own, not in the test's
        Context.exit();
        Object stamp = demo.runScript("js", "javascript", "var sql = createObject('SqlManager');\n"
                + "sql.openDatabase({ databasePath: '" + db.getAbsolutePath() + "' });\n"
                + "var cursor = sql.doRawQuery('SELECT stamp FROM t');\n"
                + "cursor.moveToFirst();\n"
                + "cursor.getLong('stamp');", new ParamSet((XoneDataObject) demo.GetCollection("Items").get(0)));
        Context.enter();
        assertEquals(1700000000000L, ((Number) stamp).longValue());
    }
}
