package app.rss;

import android.text.TextUtils;

import app.cache.ListResultSet;
import app.db.query.SqlQuery;

import com.jaltemex.db.impl.rss.CGSRSSConnection;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.StatementHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Statement of a CGSRSSConnection. A query reads the feed at the connection's address (a URL or a
 * file path) and returns one row per item, with the item's fields as columns. With the cache on,
 * the feed is kept in the app's execution path and read from there while it is younger than the
 * cache timeout, in minutes. Writes do nothing and report success.
 */
public final class RssStatement implements DbStatement {
    public final CGSRSSConnection connection;

    public RssStatement(CGSRSSConnection connection) {
        this.connection = connection;
    }

    @Override
    public void cancel(int processCookie) {
        StatementHelper.cancelStatement(this, processCookie);
    }

    @Override
    public Object execute(String query) {
        return Boolean.TRUE;
    }

    @Override
    public Object execute(SqlQuery queryModel) {
        return execute(queryModel.buildSql());
    }

    @Override
    public DbResultSet executeQuery2(String query, int receiveMode) {
        String sSource = connection.getUrlAddress();
        if (TextUtils.isEmpty(sSource)) {
            throw new DbException("RSS connection without data source");
        }
        try {
            if (connection.getUseCache()) {
                sSource = cachedFeed(sSource);
            }
            List items = RssReader.fetch(sSource);
            List rowMaps = new ArrayList();
            for (Object item : items) {
                rowMaps.add(((RssItem) item).getFields());
            }
            return new ListResultSet(rowMaps);
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Returns the path of the cached copy of the feed, downloading it first when there is none or
     * it is older than the cache timeout. A local file is read where it is.
     */
    public final String cachedFeed(String sSource) throws Exception {
        RssReader reader = new RssReader(sSource);
        if (reader.local) {
            return sSource;
        }
        int hash = sSource.hashCode();
        File file = new File(connection.getExecutionPath(), "rsscache/" + (hash < 0 ? -hash : hash) + ".xml");
        long maxAge = connection.getCacheTimeout() * 60000L;
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() < maxAge) {
            return file.getAbsolutePath();
        }
        file.getParentFile().mkdirs();
        InputStream in = null;
        FileOutputStream out = null;
        boolean done = false;
        try {
            in = new URL(sSource).openConnection().getInputStream();
            out = new FileOutputStream(file);
            Utils.copyStreamLong(in, out);
            done = true;
        } finally {
            Utils.closeQuietly(in);
            Utils.closeQuietly(out);
            if (!done) {
                file.delete();
            }
        }
        return file.getAbsolutePath();
    }

    @Override
    public Object executeUpdate(String query) {
        return execute(query);
    }

    @Override
    public void close() {
    }
}
