package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.impl.contacts.ContactsConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xone.runtime.core.XoneDataCollection;

/**
 * The device's contacts as a script database: SQL on the field names (name, phone) is run against
 * the contacts provider, whose stand-in here keeps contacts, phone and email rows in SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsQueryTest {

    /** The contacts provider: Contacts, Phone and Email rows, as the platform's columns name them. */
    public static class Provider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number TEXT)");
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
            db.execSQL("INSERT INTO contacts VALUES (1, 'Ana', '1'), (2, 'Luis', '0')");
            db.execSQL("INSERT INTO phones VALUES (1, '600111222'), (1, '600333444')");
            db.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT)");
            db.execSQL("INSERT INTO emails VALUES (2, 'luis@example.com'), (2, 'luis@work.example.com')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String table = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? "phones"
                    : uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? "emails" : "contacts";
            return db.query(table, projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // Job: a loaded app's collection on the contacts connection holds each contact's first phone and email.
    @Test
    public void contactsCollectionHoldsFirstPhoneAndEmail() throws java.io.IOException {
        Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
        XoneDataCollection people = (XoneDataCollection) app.task2.DemoApp.loadWith(
                "<connection name=\"ct\" connstring=\"provider=xone remote provider;progid=" + ContactsConnection.class.getName() + "\"/>",
                "<coll name=\"People\" sql=\"SELECT id, name FROM contacts\" objname=\"people\" idfieldname=\"id\" connection=\"ct\"/>")
                .GetCollection("People");
        assertTrue(people.LoadAll());
        assertEquals("Ana", people.get(0).get("name"));
        assertEquals("600111222", people.get(0).get("phone"));
        assertEquals("luis@example.com", people.get(1).get("email"));
    }

    @Test
    public void queryByNameReadsTheContactAndItsPhone() {
        Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
        ContactsConnection connection = new ContactsConnection("contacts", RuntimeEnvironment.getApplication(), "contacts",
                RuntimeEnvironment.getApplication().getFilesDir().getPath());

        DbResultSet rs = connection.executeQuery("SELECT name, phone FROM contacts WHERE name = 'Ana' ORDER BY name");
        assertTrue(rs.next());
        assertEquals("Ana", rs.getObject("name", 1));
        assertEquals("600111222", rs.getObject("phone", 1));
        assertFalse(rs.next());
        rs.close();

        DbResultSet noPhone = connection.executeQuery("SELECT name, phone FROM contacts WHERE name = 'Luis'");
        assertTrue(noPhone.next());
        assertEquals(null, noPhone.getObject("phone", 1));
        noPhone.close();
    }
}
