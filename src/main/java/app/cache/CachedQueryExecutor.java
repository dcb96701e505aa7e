/*
 * Runs a SQL query over an HTTP connection by turning the query's WHERE clause into request
 * parameters, downloading the reply, and parsing it as XML into an XmlResultSet. executeQuery2 is
 * the main path. It may answer from a cached file first; otherwise it builds the parameter string,
 * calls connection.downloadData, and, when the offline cache is enabled, either falls back to the
 * saved reply on a null download or stores the new bytes. cacheFilePath and readCachedResponse use
 * the same file naming, so a saved reply is found again only for the same URL and SQL text.
 * Checked exceptions leave through rethrow without being declared.
 */
package app.cache;

import android.text.TextUtils;

import com.jaltemex.db.impl.http.CGSProxyConnection;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.StatementHelper;
import com.pelvera.db.commons.DbStatement;

import app.db.query.SqlQuery;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

public final class CachedQueryExecutor implements DbStatement {
    /**
     * Supplies the URL, the HTTP method, the cache flags and the download; close() closes this
     * same object, so closing the executor closes it for every holder.
     */
    public final CGSProxyConnection connection;

    public CachedQueryExecutor(CGSProxyConnection connection) {
        this.connection = connection;
    }

    @Override
    public void cancel(int statementId) {
        StatementHelper.cancelStatement(this, statementId);
    }

    @Override
    public Object executeUpdate(String sql) {
        return execute(sql);
    }

    @Override
    public Object execute(String sql) {
        // Returns TRUE for any SQL text without contacting the connection; executeUpdate and
        // execute(SqlQuery) end here too.
        return Boolean.TRUE;
    }

    @Override
    public Object execute(SqlQuery qry) {
        return execute(qry.buildSql());
    }

    @Override
    public DbResultSet executeQuery2(String sql, int maxrows) {
        try {
            // With always-use set, a cached reply is returned without any network request; a null
            // result is a miss and falls through to the download.
            if (connection.isAlwaysUseOfflineCache()) {
                XmlResultSet res = readCachedResponse(sql);
                if (res != null) {
                    return res;
                }
            }

            StringBuilder data = new StringBuilder();

            /**
             * Se analiza la consulta para obtener su clausula where
             */
            SqlQuery xx = new SqlQuery("ROWID");
            // Only the WHERE clause shapes the request parameters; the full SQL text still keys
            // the cache file.
            xx.parseSql(sql);
            // The added trailing space makes the last word end in the ' ' case, so the final pair
            // is emitted without a separate step after the loop.
            String whereClause = xx.getWhereClause() + " ";
            /**
             * Se transforma la clausula where en los parametros de la peticion
             */
            int len = whereClause.length();
            int i = -1;

            boolean keepReading;
            boolean waitingEnds = false;

            StringBuilder string = new StringBuilder();
            String lastColumn = "";
            String lastWord = "";

            // Plain characters build the current word, '=' turns it into the pending column, and
            // the next space or parenthesis emits column=value; for example NAME = 'Bob' AND AGE=5
            // yields NAME=Bob&AGE=5, since the space after NAME keeps it in lastWord, '=' takes it
            // because the word is empty, the quotes are dropped and AND resets the state.
            while (++i < len) {
                keepReading = true;
                char token = whereClause.charAt(i);
                switch (token) {
                    case ' ':
                        if (!waitingEnds) {
                            /** Los AND y OR se descartan */
                            if ("AND".equalsIgnoreCase(string.toString())
                                    || "OR".equalsIgnoreCase(string.toString())) {
                                keepReading = false;
                                string = new StringBuilder();
                                lastColumn = "";
                                break;
                            }
                            // Skips a space that follows another space or '=', so in NAME = 'Bob'
                            // no empty value is emitted between the operator and the value.
                            if (string.length() == 0 && i > 0
                                    && (whereClause.charAt(i - 1) == ' ' || whereClause.charAt(i - 1) == '=')) {
                                keepReading = false;
                                break;
                            }
                            String value = string.toString();
                            string = new StringBuilder();

                            // A word with no pending column, such as a column name followed by a
                            // spaced '=', emits nothing and is only kept in lastWord.
                            if (!TextUtils.isEmpty(lastColumn)) {
                                // Keeps the text after the first dot, so T.NAME is sent as NAME.
                                if (lastColumn.indexOf('.') != -1) {
                                    lastColumn = lastColumn.substring(lastColumn.indexOf('.') + 1);
                                }
                                // Only the upper-case literal NULL becomes an empty value.
                                if ("NULL".equals(value))
                                    value = "";
                                if (!TextUtils.isEmpty(data))
                                    data.append("&");

                                // For AGE>=5 written without spaces the word before '=' is AGE>,
                                // so this leaves AGE and the comparison is sent as AGE=5.
                                lastColumn = lastColumn.replace('>', ' ').replace('<', ' ');

                                // GET values are URL-encoded for the query string; for other
                                // methods the pair is appended as it stands.
                                if (connection.getMethod().equalsIgnoreCase("GET")) {
                                    data.append(URLEncoder.encode(lastColumn.trim()));
                                    data.append("=").append(URLEncoder.encode(value));
                                } else {
                                    data.append(lastColumn.trim());
                                    data.append("=").append(value);
                                }
                            }
                            keepReading = false;
                            lastWord = value;
                            lastColumn = "";
                        }
                        break;
                    case '=':
                        /** Si es parte de un string */
                        if (waitingEnds) {
                            break;
                        }
                        // An empty word means the column was already closed by a space, as in NAME
                        // =, so the previous word is taken.
                        lastColumn = string.length() == 0 ? lastWord : string.toString();
                        keepReading = false;
                        string = new StringBuilder();
                        break;
                    case '\'':
                        /** Comienzo o fin de un string */
                        waitingEnds = !waitingEnds;
                        keepReading = false;
                        break;
                    case '(':
                    case ')':
                        if (!waitingEnds) {
                            // An opening parenthesis, or any parenthesis with no pending column,
                            // is skipped; the closing one in (ID=3) emits ID=3.
                            if (TextUtils.isEmpty(lastColumn)) {
                                keepReading = false;
                                break;
                            }
                            String value = string.toString();
                            string = new StringBuilder();
                            if (lastColumn.indexOf('.') != -1) {
                                lastColumn = lastColumn.substring(lastColumn.indexOf('.') + 1);
                            }

                            lastColumn = lastColumn.replace('>', ' ').replace('<', ' ');
                            if ("NULL".equals(value))
                                value = "";
                            if (!TextUtils.isEmpty(data))
                                data.append("&");

                            // Unlike the space case, this path URL-encodes whatever the HTTP
                            // method is.
                            data.append(URLEncoder.encode(lastColumn.trim()));
                            data.append("=").append(URLEncoder.encode(value));

                            lastColumn = "";
                            keepReading = false;
                        }
                        break;
                }
                if (keepReading)
                    string.append(token);
            }

            /*
             * Realizar la operacion sincronica
             */
            XmlResultSet result = new XmlResultSet();
            // The whole parameter string goes to the connection's URL in one blocking call.
            byte[] byteStream = connection.downloadData(connection.getUrlAddress(), data
                    .toString());
            result.parseXml(byteStream);
            if (connection.isOfflineCacheEnabled()) {
                // With the cache enabled, a null download is answered from the last saved reply
                // when one exists; otherwise result is returned.
                if (byteStream == null) {
                    XmlResultSet res = readCachedResponse(sql);
                    if (res != null) {
                        return res;
                    }
                } else {
                    // The raw bytes are stored rather than the parsed set, so readCachedResponse
                    // parses them again on each read.
                    String cacheFile = cacheFilePath(sql);
                    if (TextUtils.isEmpty(cacheFile)) {
                        return result;
                    }
                    File f = new File(cacheFile);
                    // Creates the xone/cache directories on first use; FileOutputStream then
                    // replaces any earlier reply saved under the same name.
                    f.getParentFile().mkdirs();

                    f.createNewFile();

                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    try {
                        fos = new FileOutputStream(cacheFile);
                        bos = new BufferedOutputStream(fos);
                        bos.write(byteStream);
                        bos.flush();
                    } finally {
                        // Runs even when the write throws; the exception then reaches the outer
                        // catch and leaves through rethrow.
                        Utils.closeAll(bos, fos);
                    }
                }
            }

            return result;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final String cacheFilePath(String sql) {
        // The key joins URL and SQL, so the same query against another server gets its own file; a
        // negative hash is negated, for example -42 gives 42, while Integer.MIN_VALUE stays
        // negative because its negation overflows.
        int hash = (connection.getUrlAddress() + ':' + sql).hashCode();
        String uniqueFileName = String.valueOf(hash < 0 ? hash * -1 : hash);
        // The app's private cache directory, which other apps cannot read or change.
        return xoneApp.getAppContext().getCacheDir() + "/xone/cache/" + uniqueFileName;
    }

    public final XmlResultSet readCachedResponse(String sql) throws ParserConfigurationException {
        try {
            byte[] buffer = null;
            String cacheFile = cacheFilePath(sql);
            if (TextUtils.isEmpty(cacheFile)) {
                return null;
            }
            File file = new File(cacheFile);
            if (file.exists() && file.isFile()) {
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                try {
                    fis = new FileInputStream(file);
                    bis = new BufferedInputStream(fis);

                    // Sizes the buffer from the file length and fills it with a single read call.
                    buffer = new byte[(int) fis.getChannel().size()];
                    bis.read(buffer);
                } catch (Exception e) {
                    // A read error is printed and not rethrown.
                    e.printStackTrace();
                } finally {
                    Utils.closeAll(bis, fis);
                }
            }
            if (buffer != null) {
                XmlResultSet result = new XmlResultSet();
                result.parseXml(buffer);
                return result;
            }
            // Null means no cached reply, which executeQuery2 treats as a miss.
            return null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public void close() {
        connection.close();
    }

    /** Relanza la excepcion sin declararla */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception is thrown unchanged while
        // the compiler sees only an unchecked T; the RuntimeException return type lets callers
        // write throw rethrow(e).
        throw (T) thrown;
    }
}
