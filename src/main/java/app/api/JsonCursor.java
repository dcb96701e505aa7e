/*
 * Exposes a JSON array of row objects as a forward-moving database result set for the pelvera
 * DbResultSet interface. Both constructors normalise their input into a rows array (also kept
 * under the "##ROWS##" key of rootObject) and call loadRows to gather column names. Callers
 * advance with next() or jump with isNullAt(), then read the current row through 1-based column
 * accessors; getStringAt and getObjectAt do the row lookup, and the name, date and typed accessors
 * all route through them. Nested arrays and objects come back as child cursors that share this
 * cursor's source and mode.
 */
package app.api;

import android.database.SQLException;
import android.text.TextUtils;

import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCursor implements DbResultSet {
    /**
     * Union of the keys of all rows, in first-seen order; position p in this list is column number
     * p + 1 for the index-based getters.
     */
    public final List columns = new ArrayList();
    public final int mode;
    public final RemoteDbConnection source;
    public JSONArray rows;
    public JSONObject rootObject;
    /**
     * Stays at -1000 until next() or isNullAt() runs past the last row; it then equals position,
     * which is what isEmpty() tests.
     */
    public int finalPosition = -1000;
    /**
     * -1 means before the first row, so next() must be called before any getter reads a row.
     */
    public int position = -1;

    public JsonCursor(RemoteDbConnection con, JSONArray jdata, int mode) throws JSONException {
        this.source = con;
        this.mode = mode;

        if (jdata != null) {
            rootObject = new JSONObject();
            this.rows = jdata;
            rootObject.put("##ROWS##", rows);

            if (this.rows.length() > 0) {
                loadRows(rows);
            }
        } else {
            rootObject = null;
            this.rows = null;
        }
    }

    @SneakyThrows
    public JsonCursor(RemoteDbConnection con, JSONObject rootobject, int mode) {
        this.source = con;
        this.mode = mode;

        if (rootobject != null) {
            if (rootobject.has("##ROWS##")) {
                this.rootObject = rootobject;
                this.rows = rootObject.getJSONArray("##ROWS##");
            } else {
                // Wrap a single object as a one-row result
                this.rootObject = new JSONObject();
                this.rows = new JSONArray();
                this.rows.put(rootobject);
                this.rootObject.put("##ROWS##", rows);
            }

            if (this.rows.length() > 0) {
                loadRows(rows);
            }
        } else {
            rootObject = null;
            this.rows = null;
        }
    }

    /**
     * A "-" separator gives the pattern "MM-dd-yyyy". Parsing uses the default locale and time
     * zone; the Calendar round trip returns the same instant.
     */
    public final Date parseDateWithSeparator(String value, String separator) throws ParseException {
        Calendar cal = Calendar.getInstance();
        String pattern = (("MM" + separator + "dd")) + (((separator + "yyyy")));
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        java.util.Date date = sdf.parse(value);
        cal.setTime(date);
        return cal.getTime();
    }

    /**
     * Values of 10 characters or fewer are parsed as a date only. Longer ones get a time part: a
     * 24-character value with 'T', a '.' and a trailing 'Z' yields the pattern
     * yyyy-MM-dd'T'HH:mm:ss.SSSX.
     */
    public final Date parseDateTimeWithSeparator(String value, String separator) throws ParseException {
        String pattern = (("yyyy" + separator + "MM") + (((separator + "dd"))));

        if (value.length() > 10) {
            pattern += value.indexOf('T') >= 0 ? "'T'" : " ";
            pattern += "HH:mm:ss";

            if (value.indexOf('.') > 0) {
                pattern += (".SSS");
            }

            if (value.endsWith((("Z")))) {
                pattern += (("X"));
            }
        }

        DateFormat sdf = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        java.util.Date date = sdf.parse(value);
        cal.setTime(date);
        return cal.getTime();
    }

    @Override
    public boolean isEmpty() {
        // True once next() or isNullAt() has run past the end, including on the first next() of an
        // empty or null row set (both values are then -1).
        return finalPosition == position;
    }

    @Override
    public Object getObjectAt(int ndx, int type) {
        // Type codes 0 and 2 return the raw JSON value, 3 a parsed Date, and any other code the
        // string form.
        switch (type) {
            case 0:
            case 2:
                return this.getObjectAt(ndx);
            case 3:
                return this.getDateAt(ndx);
            default:
                return this.getStringAt(ndx);
        }
    }

    @Override
    public boolean isNullAt(int ndx) {
        // Moves the cursor straight to row ndx and returns true when that row exists. Otherwise
        // the position stays and is marked final, so isEmpty() becomes true.
        try {
            if (rows == null) {
                finalPosition = position = -1;
                return false;
            } else if (rows.length() > ndx) {
                position = ndx;
                return true;
            } else {
                finalPosition = position;
                return false;
            }
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }

    @Override
    public void close() {
        try {
            // After close, the getters return "" because rows is null; columns is cleared so
            // getColumnCount() returns 0.
            rows = null;
            rootObject = null;
            columns.clear();
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }

    @Override
    public Object getObject(String name, int type) {
        switch (type) {
            case 0:
            case 2:
                return this.getObjectByName(name);
            case 3:
                return this.getDateByName(name);
            default:
                return this.getColumnString(name);
        }
    }

    @Override
    public int getColumnIndex(String name) {
        try {
            // Reads the current row's value for the named column and parses it as an int. A
            // non-numeric or missing value ends in DbException.
            return Integer.parseInt(getColumnString(name));
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }

    @Override
    public String getColumnString(String name) {
        try {
            // indexOf is 0-based and returns -1 for an unknown name, so an unknown column maps to
            // index 0, which getStringAt answers with "".
            return getStringAt(columns.indexOf(name) + 1);
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }

    @SneakyThrows
    public final void loadRows(JSONArray rows) {
        // Rows {a,b} and {b,c} give columns [a,b,c]. Any element that is not a JSONObject makes
        // getJSONObject throw.
        columns.clear();

        for (int idx = 0; idx < rows.length(); idx++) {
            JSONObject oRow = rows.getJSONObject(idx);

            for (Iterator it = oRow.keys(); it.hasNext();) {
                String key = ((String) (it.next()));

                if (!columns.contains(key)) {
                    columns.add(key);
                }
            }
        }
    }

    @Override
    public int getColumnCount() {
        try {
            return columns.size();
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }

    @Override
    public String getColumnName(int idx) {
        try {
            // Indexes are 0-based here, unlike the getters. A negative index makes columns.get
            // throw, which becomes a DbException.
            if (idx >= columns.size()) {
                return null;
            }

            return (String) columns.get(idx);
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }

    public final Date getDateAt(int columnIndex) {
        return toDate((getObjectAt(columnIndex)));
    }

    public Date getDateByName(String columnLabel) {
        return toDate((getObjectByName(columnLabel)));
    }

    public final Date toDate(Object obj) {
        java.util.Date dtt = null;

        try {
            // Strings are routed by separator position: "-" or "/" at index 4 means year first,
            // "-" at index 2 means month first, and anything else is tried as month-first with
            // "/". An empty string yields the epoch (time 0); null and other types, such as
            // numbers, yield null.
            if (obj instanceof java.util.Calendar) {
                dtt = ((java.util.Calendar) (obj)).getTime();
            } else if (obj instanceof java.util.Date) {
                dtt = (java.util.Date) obj;
            } else if (obj instanceof java.lang.CharSequence) {
                String sdtt = obj.toString();

                if (!TextUtils.isEmpty(sdtt)) {
                    sdtt = sdtt.trim();

                    if (((sdtt.indexOf((("-")))) == 4)) {
                        dtt = parseDateTimeWithSeparator(sdtt, (("-")));
                    } else if (((sdtt.indexOf((("/")))) == 4)) {
                        dtt = parseDateTimeWithSeparator(sdtt, (("/")));
                    } else if (((sdtt.indexOf((("-")))) == 2)) {
                        dtt = parseDateWithSeparator(sdtt, (("-")));
                    } else {
                        dtt = parseDateWithSeparator(sdtt, (("/")));
                    }
                } else {
                    java.util.Calendar cd = Calendar.getInstance();
                    cd.setTimeInMillis(0);
                    dtt = cd.getTime();
                }
            }
        } catch (Exception ex) {
            throw new DbException(ex);
        }

        return dtt;
    }

    public String getStringAt(int ndx) {
        try {
            if (rows == null) {
                return "";
            }

            // ndx is 1-based; 0, negatives and indexes past the last column give "" rather than an
            // error.
            if (ndx > 0) {
                int tcol = ndx - 1;

                if ((tcol < columns.size())) {
                    // A position of -1 (next() never called) passes this check but makes
                    // getJSONObject(-1) throw, so it also surfaces as DbException.
                    if (rows.length() > position) {
                        JSONObject oRow = rows.getJSONObject(position);
                        String leng = getColumnName(tcol);

                        // A column seen in other rows but absent from this one reads as "", while
                        // an explicit JSON null reads as null; getString turns numbers and
                        // booleans into text.
                        if ((!TextUtils.isEmpty(leng)) && oRow.has((leng))) {
                            if (oRow.isNull((leng))) {
                                return null;
                            }

                            return oRow.getString((leng));
                        }

                        return "";
                    }

                    throw new SQLException((("Over rows limit.")));
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }

    public Object getObjectAt(int ndx) {
        try {
            if (rows == null) {
                return "";
            }

            if (ndx > 0) {
                int tcol = ndx - 1;

                if ((tcol < columns.size())) {
                    if (rows.length() > position) {
                        JSONObject oRow = rows.getJSONObject(position);
                        String leng = getColumnName(tcol);

                        if ((!TextUtils.isEmpty(leng)) && oRow.has((leng))) {
                            if (oRow.isNull((leng))) {
                                return null;
                            }

                            Object ro = oRow.get((leng));

                            // A nested array becomes a cursor over its elements; a nested object
                            // becomes one, using its "##ROWS##" array if present or wrapping it as
                            // a single row.
                            if (ro instanceof JSONArray) {
                                return new JsonCursor(source, (JSONArray) ro, mode);
                            } else if (ro instanceof JSONObject) {
                                return new JsonCursor(source, (JSONObject) ro, mode);
                            }

                            return ro;
                        }

                        return "";
                    }

                    throw new SQLException((("Over rows limit.")));
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }

    @Override
    public boolean next() {
        try {
            if (rows == null) {
                finalPosition = position = -1;
                return false;
            } else if (rows.length() > (position + 1)) {
                position++;
                return true;
            } else {
                finalPosition = position;
                return false;
            }
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }

    public Object getObjectByName(final String columnName) {
        try {
            // An unknown name gives indexOf -1, so the lookup is for index 0 and returns "".
            final int idx = columns.indexOf(columnName) + 1;

            return getObjectAt(idx);
        } catch (Exception ex) {
            throw new DbException(ex);
        }
    }
}
