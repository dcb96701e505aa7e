/*
 * Adapts the Android contacts provider to DbConnection. Queries build a new ContactsDatabase
 * statement over this connection and call executeQuery2, while execute(SqlQuery) turns Insert and
 * Update models into a ContentProviderOperation batch applied through the context's
 * ContentResolver. Most other members return fixed values or hand this connection to
 * ConnectionDefaults. The execution path serves only to place contact photo files under its
 * "files" folder.
 */
package com.pelvera.db.impl.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.contacts.ContactsDatabase;
import app.core.ObjectHolder;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.error.Throwables;

import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.TokenData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 *
 * Connection backed by the Android contacts provider
 *
 **/

@Keep
public final class ContactsConnection implements DbConnection {

    /**
     * Source of the ContentResolver for every batch; it is dereferenced on each getContentResolver
     * call, so it must be non-null by then.
     */
    private final Context context;
    /**
     * Base directory under which getNewPhotoFile creates its "files" folder.
     */
    private final String sExecutionPath;

    /**
     * driverName and databaseName are accepted but not stored; only the context and execution path
     * are kept.
     */
    @Keep
    public ContactsConnection(final String driverName,
                              final Context context,
                              final String databaseName,
                              final String executionPath) {
        super();
        this.context = context;
        this.sExecutionPath = executionPath;
    }

    /**
     * Returns 0 even after execute inserts a contact, since no inserted id is kept.
     */
    @Override
    public long LastInsertedRowId() {
        return 0;
    }

    /**
     * Returns 0 whatever batch ran before, since no affected count is kept.
     */
    @Override
    public long LastRowsAffected() {
        return 0;
    }

    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }

    /**
     * Delegates to ConnectionDefaults with this connection, so the answer comes from there.
     */
    @Override
    public boolean acceptsEmptyQueries() {
        return ConnectionDefaults.acceptsEmptyQueries(this);
    }

    /**
     * Transactions are not tracked in this class; beginTrans, commit and rollback each hand this
     * connection to ConnectionDefaults.
     */
    @Override
    public void beginTrans() {
        ConnectionDefaults.beginTrans(this);
    }

    @Override
    public void cancelProcesses(int processCookie) {
        ConnectionDefaults.cancelProcesses(this, processCookie);
    }

    @Override
    public void clearAuthenticationToken() {
        ConnectionDefaults.clearAuthenticationToken(this);
    }

    /**
     * Closing only cancels processes with cookie 0; no resolver, cursor or file is released here.
     */
    @Override
    public void close() {
        this.cancelProcesses(0);
    }

    @Override
    public Object commit() {
        return ConnectionDefaults.commit(this);
    }

    /**
     * Each call returns a fresh ContactsDatabase bound to this connection; nothing is cached or
     * registered.
     */
    @Override
    public DbStatement createStatement() {
        return new ContactsDatabase(this);
    }

    @Override
    public String decryptBlock(String data, String secret) {
        return ConnectionDefaults.decryptBlock(this, data, secret);
    }

    /**
     * Returns true without running the text.
     */
    @Override
    public Object execute(String query) {
        return true;
    }

    /**
     * Returns null for any holder and request type.
     */
    @Override
    public Object execute(ObjectHolder query, int requestType) {
        return null;
    }

    /**
     * Returns 0 and sends nothing to the provider, whatever the type, model or predicate.
     */
    @Override
    public int executeOperation(SqlStatementType statementType, String modelName, ContentValues data, String wherePredicate) {
        return 0;
    }

    /**
     * Reports false even after close.
     */
    public boolean isClosed() {
        return false;
    }

    /**
     * Builds a throwaway ContactsDatabase and hands it the string with the fixed receive mode 100.
     */
    @Override
    public DbResultSet executeQuery(String queryString) {
        return new ContactsDatabase(this).executeQuery2(queryString, 100);
    }

    /**
     * Looked up at each batch apply rather than cached.
     */
    public ContentResolver getContentResolver() {
        return this.context.getContentResolver();
    }

    /**
     * Reads via ConnectionDefaults.getExtendedList, while setCryptoData writes via
     * setExtendedProperties.
     */
    public Map getCryptoData() {
        return ConnectionDefaults.getExtendedList(this);
    }

    /**
     * Returns 0 without running the statement.
     */
    public int executeUpdate(final String statement) {
        return 0;
    }

    /**
     * Builds the path executionPath/files/contact_photo_<id>.jpg; for id 42 that is
     * files/contact_photo_42.jpg under the execution path. The folder is created when missing; a
     * failed mkdirs raises an IOException wrapped by Throwables.propagate.
     */
    public File getNewPhotoFile(long contactId) {

        String sFilename = "contact_photo_" + contactId + ".jpg";
        File prvFolder = new File(this.sExecutionPath, "files");

        if (!prvFolder.exists()) {
            // mkdirs also creates any missing parent, including the execution path itself.
            if (!prvFolder.mkdirs()) {
                throw Throwables.propagate(new IOException("Cannot create directory " + prvFolder.getAbsolutePath()));
            }
        }

        // Only the File object is returned; no file is created, and an existing one at that path
        // is returned as is.
        return new File(prvFolder, sFilename);
    }

    /**
     * Token handling (fetch, refresh, clear, expiry callback) is delegated to ConnectionDefaults
     * with this connection.
     */
    @Override
    public TokenData getTokenFromAuth(String token, String conString) {
        return ConnectionDefaults.getTokenFromAuth(this, token, conString);
    }

    /**
     * Crypto support and decryptBlock also come from ConnectionDefaults.
     */
    @Override
    public boolean isCryptoSupported() {
        return ConnectionDefaults.isCryptoSupported(this);
    }

    /**
     * Not part of DbConnection; the answer is ConnectionDefaults'.
     */
    public boolean outerJoinsSupported() {
        return ConnectionDefaults.outerJoinsSupported(this);
    }

    @Override
    public TokenData refreshAuthenticationToken() {
        return ConnectionDefaults.refreshAuthenticationToken(this);
    }

    @Override
    public void rollback() {
        // Delegates to ConnectionDefaults.rollBack.
        ConnectionDefaults.rollBack(this);
    }

    @Override
    public void setCryptoData(Map data) {
        ConnectionDefaults.setExtendedProperties(this, data);
    }

    @Override
    public void setOnTokenExpiredCallback(Object listener) {
        ConnectionDefaults.setOnTokenExpiredCallback(this, listener);
    }

    /**
     * Reads the keys name, phone, landlinephone, workphone, email, company and job from the
     * model's values. Missing keys stay null and are skipped. A non-String value fails its cast
     * with ClassCastException. Only Insert and Update build a provider batch. Every other type
     * does nothing, and the method returns true unless a provider batch fails.
     */
    @Override
    public Object execute(SqlQuery queryModel) {
        // getValues must return a map, or the first get throws NullPointerException; keys must
        // match these lowercase names exactly.
        Map<String, Object> valueMap = queryModel.getValues();
        String sname = (String) valueMap.get("name");
        String sphone = (String) valueMap.get("phone");
        String slandlinephone = (String) valueMap.get("landlinephone");
        String sworkphone = (String) valueMap.get("workphone");
        String semail = (String) valueMap.get("email");
        String scompany = (String) valueMap.get("company");
        String sjob = (String) valueMap.get("job");

        // Single quotes are stripped from every value
        if (!TextUtils.isEmpty(sname)) sname = sname.replace("\'", "");
        // Example: "O'Brien" becomes "OBrien". An empty string stays empty yet non-null, so an
        // empty phone or email still adds a row below, while company and job need non-empty text.
        if (!TextUtils.isEmpty(sphone)) sphone = sphone.replace("\'", "");
        if (!TextUtils.isEmpty(slandlinephone)) slandlinephone = slandlinephone.replace("\'", "");
        if (!TextUtils.isEmpty(sworkphone)) sworkphone = sworkphone.replace("\'", "");
        if (!TextUtils.isEmpty(semail)) semail = semail.replace("\'", "");
        if (!TextUtils.isEmpty(scompany)) scompany = scompany.replace("\'", "");
        if (!TextUtils.isEmpty(sjob)) sjob = sjob.replace("\'", "");
        // A null type throws NullPointerException at this switch.
        SqlStatementType stmTyp = queryModel.getType();
        switch(stmTyp){
            // Example: name "Ana" and phone "555" only give three operations: raw contact, name
            // row, mobile row.
            case Insert:
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // Index of the raw-contact insert within ops; each withValueBackReference
                // substitutes that operation's result id as RAW_CONTACT_ID, so it must stay first
                // in the list.
                final int position = 0;


                // Account type and name are both null, so the contact is not tied to any account.
                ops.add(ContentProviderOperation.newInsert(
                        ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());


                //------------------------------------------------------ Names
                if (sname != null) {
                    // Only DISPLAY_NAME is written; the provider is left to derive any name parts.
                    ops.add(ContentProviderOperation.newInsert(
                            ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, position)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)

                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, sname)

                            .build());
                }

                //------------------------------------------------------ Mobile Number
                if (sphone != null) {
                    // The phone value is stored as a mobile number.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                    position)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, sphone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build());
                }

                //------------------------------------------------------ Landline Phone
                if (slandlinephone != null) {
                    // The landline value is stored with the home phone type.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                    position)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, slandlinephone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                            .build());
                }

                //------------------------------------------------------ Phone Work
                if (sworkphone != null) {
                    // The work phone value is stored with the work phone type.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                    position)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, sworkphone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                            .build());
                }

                //------------------------------------------------------ Email
                if (semail != null) {
                    // Every email is stored with the work email type.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                    position)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, semail)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                    ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .build());
                }

                //------------------------------------------------------  Company & Job
                if (!TextUtils.isEmpty(scompany) && !TextUtils.isEmpty(sjob)) {
                    // Company and job share one organization row, added only when both are
                    // non-empty; either one alone is dropped. TYPE is set twice with the same
                    // value.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                                    position)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, scompany)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                                    ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, sjob)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                                    ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                            .build());
                }


                // Ask the Contact provider to create a new contact
                try {
                    // A failure of the whole batch is printed and the caller receives false.
                    ContentResolver cr = this.getContentResolver();
                    // The operations go to the contacts authority as one batch; a missing contacts
                    // write permission surfaces as an exception caught below.
                    cr.applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // Falls through to the final return true.
                break;
            // Same shape and order as the Insert batch, built with newUpdate; no withSelection is
            // added to any operation.
            case Update:
                ArrayList<ContentProviderOperation> ops2 = new ArrayList<ContentProviderOperation>();
                // Back references below point at the first update at index 0.
                final int position2 = 0;

                ops2.add(ContentProviderOperation.newUpdate(
                         ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());

                // ------------------------------------------------------ name
                if (sname != null) {
                    // Each field below adds an update under the same conditions as Insert:
                    // non-null for name, phones and email, non-empty for both company and job.
                    ops2.add(ContentProviderOperation.newUpdate(
                             ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, position2)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, sname)
                            .build());
                }

                //------------------------------------------------------ Mobile phone
                if (sphone != null) {
                    ops2.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                    position2)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, sphone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build());
                }

                //------------------------------------------------------ landline phone
                if (slandlinephone != null) {
                    ops2.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                    position2)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, slandlinephone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                            .build());
                }

                //------------------------------------------------------ work phone
                if (sworkphone != null) {
                    ops2.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                    position2)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, sworkphone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                            .build());
                }

                //------------------------------------------------------ email
                if (semail != null) {
                    ops2.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                    position2)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, semail)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                    ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .build());

                }

                //------------------------------------------------------ company & job
                if (!TextUtils.isEmpty(scompany) && !TextUtils.isEmpty(sjob)) {

                    // As in Insert, this needs both company and job non-empty.
                    ops2.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                                    position2)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, scompany)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                                    ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, sjob)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                                    ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                            .build());
                }

                // Failures are printed here too, and the method returns false.
                try {


                        ContentResolver cr2 = this.getContentResolver();
                        // Applied as one batch against the contacts authority; any exception lands
                        // in the catch below.
                        cr2.applyBatch(ContactsContract.AUTHORITY, ops2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    // Leaves the switch to the final return true.
                    break;
            }

        // Reached after a successful Insert or Update batch, and for any other type, which skips
        // both cases and touches no provider.
        return true;
    }

    /**
     * Returns 0 for any model without touching the provider.
     */
    public int executeUpdate(final SqlQuery updateQueryModel) {
        return 0;
    }

    /**
     * Renders the model with buildSql and reuses the string overload, so both query paths reach
     * executeQuery2 with mode 100.
     */
    @Override
    public DbResultSet executeQuery(final SqlQuery queryModel) {
        return this.executeQuery(queryModel.buildSql());
    }

}
