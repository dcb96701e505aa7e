package com.pelvera.android.calendarlink;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.Keep;

import app.calendar2.CalendarEventStore;
import app.core.ObjectHolder;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;

import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.TokenData;

import java.util.Map;

/**
 * Calendar event store connection.
 */
@Keep
public final class CalendarConnection implements DbConnection {
/** The context to use. */
	private final Context context;
/**
 * Creates the connection; only the context is kept.
 */
	@Keep
	public CalendarConnection( String sIgnore, Context ctx, String sIgnoreAgain, String sIgnoreOneMore ) {
		super( );
	  // Only the context is kept; the three string arguments are never read.
	  this.context = ctx;
	}
//******************************************************************************
// DbConnection [INTERFACE]
//******************************************************************************
/**
 * @return true iff empty queries are accepted
 */
  @Override 
	public boolean acceptsEmptyQueries( ) {
		return ConnectionDefaults.acceptsEmptyQueries( this );
	}
/**
 * Begins a transaction with the default behaviour.
 */
  @Override
	public void beginTrans() { ConnectionDefaults.beginTrans( this ); }
/**
 * Cancels running processes with the default behaviour.
 * @param nProcesses int
 */
  @Override
	public void cancelProcesses( int nProcesses ) {
	  ConnectionDefaults.cancelProcesses( this, nProcesses );
	}
/**
 * Clears the authentication token with the default behaviour.
 */
  @Override
	public void clearAuthenticationToken() { ConnectionDefaults.clearAuthenticationToken( this ); }
/**
 * Nothing to release.
 */
  @Override
	public void close( ) { }
/**
 * Commits with the default behaviour.
 * @return Object
 */
  @Override
  public Object commit() { return ConnectionDefaults.commit( this ); }
/**
 * Decrypts a block with the default behaviour.
 * @param sPCryptoParam String with the block to decrypt
 * @param sCryptoType String with the type of encryption
 * @return String with the decrypted block
 */
  @Override
	public String decryptBlock( String sPCryptoParam, String sCryptoType ) { return ConnectionDefaults.decryptBlock( this, sPCryptoParam, sCryptoType ); }
/**
 * Not supported; always returns 0.
 * @return int
 */
  @Override
	public int executeOperation( SqlStatementType sssOperation, String sTable, ContentValues cvItems, String sCriteria ) {
		return 0;
	}
/**
 * Executes a query on the calendar event store.
 * @param sSQL String
 * @return the result set
 */
  @Override
	public DbResultSet executeQuery( String sSQL ) {
		// Each call builds a fresh CalendarEventStore through createStatement, so no statement
		// state carries over between queries.
		return createStatement( ).execute( sSQL );
	}
/**
 * Not supported; always returns 0.
 * @param sSQL SQL statement.
 * @return number of affected rows
 */
	public int executeUpdate( String sSQL ) {
	  return 0;
	}
	/**
	 * Returns the content resolver of the context.
	 *
	 * @return the content resolver
	 */
	public ContentResolver getContentResolver() {
	  return this.context.getContentResolver();
  }
/**
 * @return the crypto data from the default behaviour
 */
	public Map getCryptoData() { return ConnectionDefaults.getExtendedList( this ); }
/**
 * Gets a token with the default behaviour.
 * @return TokenData with the token
 */
  @Override
	public TokenData getTokenFromAuth( String sT, String sG ) { return ConnectionDefaults.getTokenFromAuth( this, sT, sG ); }
/**
 * @return boolean with the closed status
 */
	public boolean isClosed( ) { return !ConnectionDefaults.isConnected( this ); }
/**
 * @return boolean with the crypto support status
 */
  @Override
	public boolean isCryptoSupported( ) { return ConnectionDefaults.isCryptoSupported( this ); }
/**
 * @return boolean with the IsOuterJoinSupported status
 */
	public boolean outerJoinsSupported( ) { return ConnectionDefaults.outerJoinsSupported( this ); }
/**
 * @return TokenData with the refreshed token
 */
  @Override
	public TokenData refreshAuthenticationToken( ) { return ConnectionDefaults.refreshAuthenticationToken( this ); }
/**
 * Rolls back with the default behaviour.
 */
  @Override
  public void rollback() { ConnectionDefaults.rollBack( this ); }
/**
 * Sets the crypto data with the default behaviour.
 * @param m Map with the crypto data
 */
  @Override
	public void setCryptoData( Map m ) { ConnectionDefaults.setExtendedProperties( this, m ); }
/**
 * Sets the token expiry callback with the default behaviour.
 * @param sT the callback.
 */
  @Override
	public void setOnTokenExpiredCallback( Object sT ) { ConnectionDefaults.setOnTokenExpiredCallback( this, sT ); }
/**
 * @return Statement the statement object ready to be used.
 */
  @Override
	public CalendarEventStore createStatement( ) {
	  // A new store is created on every call and is given this connection, which it can use to
	  // reach getContentResolver().
	  return	new CalendarEventStore( this );
	}
  @Override
	public Object execute( String sSQL ) {
	  // The raw string is parsed into a SqlQuery and then routed through execute(SqlQuery), so
	  // string and parsed queries share one execution path.
	  SqlQuery sSqlQuery = new SqlQuery( "ROWID" );
	  sSqlQuery.parseSql( sSQL );

	  return execute( sSqlQuery );
	}
/**
 * Not supported; always returns 0.
 * @param sqSQL SqlQuery with the query information.
 * @return number of affected rows
 */
	public int executeUpdate( SqlQuery sqSQL ) {
    return 0;
  }
/**
 * @param sqSQL SqlQuery with the sqSQL query information to process.
 * @return the result set
 */
	@Override
	public DbResultSet executeQuery( SqlQuery sqSQL ) {
    // The cast assumes the store returns a DbResultSet for a query; any other result type throws
    // ClassCastException here.
    return (DbResultSet) new CalendarEventStore( this ).execute( sqSQL );
  }
/**
 * @param sqSQL SqlQuery with the sqSQL query information to process.
 * @return the statement result
 */
	@Override
	public Object execute( SqlQuery sqSQL ) {
    return new CalendarEventStore( this ).execute( sqSQL );
  }
  
/**
 * Not supported; always returns null.
 * @return null
 */
	@Override
	public DbResultSet execute( ObjectHolder ohWhere, int dssqSQL ) {
	  // Always null; callers of this overload must handle a null result.
	  return null;
	}
	/**
	 * Always 0, since executeOperation and executeUpdate never write anything.
	 */
	@Override
	public long LastInsertedRowId() {
	  return 0;
	}
	/**
	 * Always 0, for the same reason as LastInsertedRowId.
	 */
	@Override
	public long LastRowsAffected() {
	  return 0;
	}
	/**
	 * @return true iff parsed sentences are accepted.
	 */
	@Override
	public boolean acceptsParsedSentences( ) {
		// Always true, so callers may pass already parsed SqlQuery objects.
		return true;
	}
}
/* This is the end of com.pelvera.android.calendarlink.CalendarConnection */
