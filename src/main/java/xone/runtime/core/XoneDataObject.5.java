package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.core.ContentSource;
import errors.CodedException;
import app.error.ScriptLogger;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.util.CalendarUtils;
import utils.StringUtils;
import app.util.ValueConverter;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	public boolean loading;
	public boolean dependent;
	public boolean changed;
	public boolean cacheValues;
	public boolean selected;
	public int lockCount = 0;
	public final int objectType;
	public boolean hidden;
	public boolean active;
	public long numericId;
	public String idString;
	public final ConcurrentHashMap values;
	public final Vector changedFields;
	public final Vector childObjects;
	public final Vector removedFields;
	public final Map propertyMap;
	public final Map attributeMap;
	public XoneDataCollection collection;
	public ContentSource contentSource;
	public Map extraValues;

	@Override
	public boolean Save()
	{	
		String idString = getIdValue(true);
		
		boolean transactions = StringUtils.getBoolean(collection.CollPropertyValue("transactions"), false);
		XoneConnectionData connection = this.collection.getConnection();

		boolean pendingInsert;
		String fieldValue;
		boolean readOnly;
		SqlQuery sqlQuery;
		Enumeration valueKeys;
		boolean hasMultipleKeys;
		
		if (this.active || collection.isRowCountEnabled()) {
			// nothing to do.
			return true;
		}

		// dependent objects are saved together with their pending owner
		if (collection.getOwnerObject() != null && this.dependent && this.collection.getOwnerObject().isPendingInsert()) {
			return true;
		}
		
		String primaryKey = getIdFieldName();

		fieldValue = collection.CollPropertyValue("readonly");

		if (StringUtils.getBoolean(fieldValue, false)) {
			this.active = true;
			return true;
		}

		String cleanIdValue = idString;

		if (cleanIdValue.contains("'"))
			cleanIdValue = StringUtils.substringBefore(cleanIdValue, "'");

		if (cleanIdValue.contains(" "))
			cleanIdValue = StringUtils.substringBefore(cleanIdValue, " ");

		if (cleanIdValue.contains(","))
			cleanIdValue = StringUtils.substringBefore(cleanIdValue, ",");

		if(this.changed)
		{			
			if (this.cacheValues) {
				if (!this.collection.isReadOnly2()) {
					if (this.numericId <= 0) {
						String errorMsg = "{0} failed. Object is current item and has no ID.";
						errorMsg = errorMsg.replace("{0}", "CXoneDataObject::Save");

						throw new CodedException(-1990, errorMsg);					
					}
				}
				else {
					if (StringUtils.isEmpty(this.idString) || this.idString.compareToIgnoreCase("null") == 0) {
						String errorMsg = "{0} failed. Object is current item and has no ID.";
						errorMsg = errorMsg.replace("{0}", "CXoneDataObject::Save");

						throw new CodedException(-1990, errorMsg);					
					} 
				}
			}	
			pendingInsert = this.isPendingInsert();
			if (!canInsert()) {
				return false;
			}
		}
		else {
			pendingInsert = false;
		}		

		// insert or update the correct record.
		sqlQuery = new SqlQuery(this.collection.getConnection().getRowIdFieldName(), this.contentSource);
		sqlQuery.setTableName(getFixedUpdateObjectName());

		DbResultSet rs = null;
		try {
			readOnly = this.collection.isReadOnly2();
			hasMultipleKeys = this.collection.getMultipleKey();
			this.collection.prepareSave();
			
			boolean usePkey = true;
			boolean inserted = false;
			long newId = 0;
			String rowId = null;
			
			String sqlString;
			String colName;
			Object colVal;

			if(this.changed)
			{
				// incremental save only writes the changed fields
				if (StringUtils.getBoolean(collection.CollPropertyValue("incremental-save"),true)) {
					valueKeys = this.changedFields.elements();
				}
				else {
					valueKeys = this.values.keys();
				}				
				
				while (valueKeys.hasMoreElements())
				{
					colName = (String) valueKeys.nextElement();
					
					// ignore field if this is a BLOB
					String fieldType = this.FieldPropertyValue(colName, "type");					
								
					if (!StringUtils.isEmpty(fieldType) && fieldType.equals("B"))
						continue;

					// ignore the field if it is the identity - NO MULTIPLE KEY
					if (!readOnly && !hasMultipleKeys && colName.equals(primaryKey)) {
						continue;
					}
	
					if (!StringUtils.isEmpty(getQueryName()))
					{
						if(colName.startsWith("MAP_"))
							continue;						
						else if ((colName.charAt(0) == '$') || (colName.charAt(0) == '#'))
							continue;
						else if ((colName.equals(this.collection.getConnection().getRowIdFieldName())) && (!StringUtils.isEmpty(cleanIdValue) && !cleanIdValue.equals("NULL")))
							continue;
					}
	
					fieldValue = this.FieldPropertyValue(colName, "readonly");
	
					if (StringUtils.getBoolean(fieldValue, false)) {
						continue;
					}
					
					if (colName.equals(this.collection.getConnection().getRowIdFieldName()))
						usePkey = false;
					
					String aliasName = this.FieldPropertyValue(colName, "alias");
					if (StringUtils.isEmpty(aliasName)) {
						aliasName = resolveFieldNameFlag(colName, true);
					}
	
					boolean everSet = this.values.containsKey(colName); 
									
					colVal = everSet ? this.values.get(colName) : null;
					
					// mapped columns store zero numbers and empty strings as null
					if (!StringUtils.isEmpty(FieldPropertyValue(colName, "mapcol")) && colVal!= null){
						if (CalendarUtils.isIntegral(colVal)){
							long lVal = ValueConverter.toLong(colVal);
							if (0 != lVal)
								colVal = lVal;
							else
								colVal = null;
						}
						else {
							String sVal = colVal.toString();
							colVal = !StringUtils.isEmpty(sVal) ? sVal : null;
						}
					}
	
					fieldValue = formatFieldValue(colVal);
					
					if ((colVal instanceof String) &&
						!StringUtils.isEmpty(fieldValue) &&
						fieldValue.length() > 2 &&
						this.collection.getConnection().HasEscapeChars()) {
						fieldValue = "'" + this.collection.getConnection().EscapeString(fieldValue.substring(1, fieldValue.length() - 1)) + "'";
					}
					
					String indexedName = toIndexedName(aliasName);
					sqlQuery.setColumnValue(indexedName, fieldValue);
					
					if (StringUtils.getBoolean(this.FieldPropertyValue(colName, "embed"), false)) {
						sqlQuery.setEmbedded(indexedName, 1);
					}
				}
		   
				// after all fields are added,
				// determine which sql to build, INSERT or UPDATE
				if (sqlQuery.getValues().size() > 0)
				{
					if (!isPendingInsert())
					{
						if(!hasMultipleKeys)
							sqlQuery.setWhereClause("WHERE " + primaryKey + "=" + idString);
						else
							sqlQuery.setWhereClause(buildKeyCondition(true));
								
						sqlQuery.setType(SqlStatementType.Update);
						
						sqlString = sqlQuery.buildSql();
															
						if (this.collection.isReadOnly() || this.collection.getOwnerApp().isDebugMode()){
							Utils.logLine("XOneDatabase.log", sqlString);
							ScriptLogger.logDatabase(sqlString);
						}									
							
						boolean replicate = connection.getIsReplicating() && 
									(!this.collection.getOwnerApp().isRunning() || this.collection.isReplicated());
						
						if (connection.ExecuteSqlString(null, sqlString, replicate) == null) {
							return false;
						}
							
						sqlQuery.setType(SqlStatementType.Update);
						
						if (this.collection.getMultipleKey()) {
							buildKeyCondition(true);
						}
						else {
							getIdFieldName();
							getIdValue(true);
						}
					}
					else
					{
						rowId = this.getRowId();
						
						if (this.collection.getConnection().getIsReplicating() || 
							(!readOnly && !hasMultipleKeys)) {
							
							if(!this.checkUniqueFields())
								return false;
						
							if (usePkey){
								// generate a row id that is not in use yet
								do {
									rowId = collection.generateRowId2();
								} while (!collection.hasUniqueRowId(rowId));
								
								String rowIdValue = formatFieldValue(rowId);
								sqlQuery.setColumnValue(this.collection.getConnection().getRowIdFieldName(), rowIdValue);
								fieldValue = rowId;
							}
							else {
								Object value = this.getStoredValue(this.collection.getConnection().getRowIdFieldName());
								if (value != null){
									rowId = value.toString();
									fieldValue = "\'" + rowId + "\'";
								}
							}
							
							sqlQuery.setType(SqlStatementType.Insert);
						}
	
						sqlString = sqlQuery.buildSql();				
		
						if (collection.isReadOnly() || this.collection.getOwnerApp().isDebugMode()){
							Utils.logLine("XOneDatabase.log", sqlString);
							this.getOwnerApp().logToConsole(sqlString);
							ScriptLogger.logDatabase(sqlString);
						}	
						 
						boolean replicating = connection.getIsReplicating();
						boolean replicate = replicating && (!this.collection.getOwnerApp().isRunning() || this.collection.isReplicated());
						
						if (transactions) {
							transactions = connection.supportsTransactions();
						}
						 
						if (transactions) {
							connection.beginTrans();
						}
						
						Object sqlResult;

						if(replicate)
						{
							if (connection.acceptsParsedSentences())
								sqlResult = connection.ExecuteParsedSql(sqlQuery);
							else
								sqlResult = connection.ExecuteSqlString(sqlString);
						}								
						else
						{
							if (connection.acceptsParsedSentences())
								sqlResult = connection.ExecuteLocalParsedSql(sqlQuery);			
							else
								sqlResult = connection.ExecuteLocalSqlString(sqlString);
						}

						if ((sqlResult instanceof Boolean) && (Boolean)sqlResult == false) {
							if (transactions)
								connection.rollBack();

							return false;
						}

						if (sqlResult instanceof DbResultSet) {
							String resultCollection = collection.CollPropertyValue("save-result");
							
							if (!TextUtils.isEmpty(resultCollection)) {
								XoneDataCollection uCollection = this.collection.getOwnerApp().GetCollection(resultCollection);
								if (uCollection != null) {
									XoneDataObject resultObject = uCollection.CreateObject();
									uCollection.AddItem(resultObject);

									DbResultSet resultSet = (DbResultSet)sqlResult;
									resultObject.loadFromResultSet(resultSet);
									
									this.collection.getOwnerApp().pushCallStack(resultObject);
								}
							}
						}

						if (!readOnly && !hasMultipleKeys)
						{
							newId = -1;
							
							if (connection.retrievesAutonumericKeys())
							{
								try {
									if (!fieldValue.startsWith("'"))
										fieldValue = "'" + fieldValue;
									
									String keyValue = !fieldValue.endsWith("'") ? fieldValue + "'" : fieldValue;
									
									newId = connection.RetrieveNumericKey(this.getCollectionPath(), primaryKey, this.collection.getRowIdField(), keyValue);	
								}
								catch(Exception e){
									// the new key stays unknown
								}
							}
							else
							{
								// non autonumeric engines, the inserted record must be read back
								sqlString = "SELECT " + primaryKey + " FROM " + this.getCollectionPath() + " WHERE " + this.collection.getRowIdField() + "=" + fieldValue;									
								if (this.collection.isReadOnly() || this.collection.getOwnerApp().isDebugMode()){
									Utils.logLine("XOneDatabase.log", "Save Find Record: " + sqlString);
									ScriptLogger.logDatabase(sqlString);
								}
								
								rs = this.collection.getConnection().CreateRecordset(sqlString);
								
								if (rs == null)
								{
									sqlString = "DELETE FROM " + this.collection.getFixedObjectName() + " WHERE " + this.collection.getRowIdField() + "=" + fieldValue;
									
									this.collection.getConnection().ExecuteSqlString(sqlString);
									
									String msg = contentSource.readText("SYS_MSG_OBJ_SAVEFAIL", "{0} failed. Cannot get Object ID.");
									msg = msg.replace("{0}", "CXoneDataObject::Save");
									
									if (transactions) {
										connection.rollBack();
									}
							
									throw new CodedException(-1999, msg);
								}

								if (rs.next()){
									if (!readOnly) {
										newId = ValueConverter.toLong(rs.getObject(primaryKey, this.collection.getCurrentIndex()));
										
										if (newId == 0) {
											if (!transactions) {
												sqlString = "DELETE FROM " + this.collection.getFixedObjectName() + " WHERE " + this.collection.getRowIdField() + "='" + rowId + "'";
												
												if ((this.collection.getConnection().ExecuteSqlString(sqlString)) != null) {
													String msg = contentSource.readText("SYS_MSG_OBJ_SAVEFAIL_02", "{0} failed. Field '{1}' seems to be non-identity or it is not being updated.");
													msg = msg.replace("{0}", "CXoneDataObject::Save");
													msg = msg.replace("{1}", primaryKey);
													
													throw new CodedException(-19899, msg);														
												}
												
												return false;
											}
											
											connection.rollBack();												
										}
									}
								}
								else 
									newId = 0;
								
								rs.close();
								rs = null;
							}
						}
						else
							newId = 0;
						
						hidden = false;
						inserted = true;
					}
				}
			}
	
			if (newId > 0)
			{
				if (StringUtils.isEmpty(rowId))
					this.getRowId();
				
				if (!readOnly) {
					this.put(primaryKey, newId);
					this.idString = String.format(Locale.US,  "%s", Long.valueOf(newId));
				}
				
				this.numericId = newId;
				
				if (usePkey) {
					this.put(this.collection.getRowIdField(), sqlQuery.resolveMatchValue());
				}
			}
			
			boolean insertOperationSucceeded;
			
			try {
				insertOperationSucceeded = insertAction();
			}
			catch(Exception e) {
				rollbackAndReset(inserted, transactions);				
				throw e;
			}
			
			if (!insertOperationSucceeded)
			{
				rollbackAndReset(inserted, transactions);
				return false;
			}
			
			if(this.childObjects.size() > 0)
			{
				try {
					insertOperationSucceeded = purgeDependents();
				}
				catch(Exception ex) {
					if (newId > 0) 
					{
						rollbackAndReset(inserted, transactions);
					}
					
					throw ex;
				}
			}
				
			if (insertOperationSucceeded) {
				try {
					insertOperationSucceeded = saveAllCollections();
				}
				catch(Exception ex) {
					if (newId > 0) 
					{
						rollbackAndReset(inserted, transactions);
					}
					
					throw ex;
				}
			}
				
			if (insertOperationSucceeded) {
				if (this.childObjects.size() > 0) {
					try {
						insertOperationSucceeded = purgeDependents();
					}
					catch(Exception ex) {
						if (newId > 0) 
						{
							rollbackAndReset(inserted, transactions);
						}
						
						throw ex;
					}
				}
			}
				
			if (insertOperationSucceeded) {
				Object commitResult = connection.commit();
				
				if ((commitResult != null) && (commitResult instanceof DbResultSet)) {
					DbResultSet resultSet = (DbResultSet)commitResult;
					
					// process return value to collection property 'save-result' as object.
					String resultCollection = collection.CollPropertyValue("save-result");
					
					if (!TextUtils.isEmpty(resultCollection)) {
						XoneDataCollection uCollection = this.collection.getOwnerApp().GetCollection(resultCollection);
						if (uCollection != null) {
							XoneDataObject resultObject = uCollection.CreateObject();
							uCollection.AddItem(resultObject);

							if (resultSet.next())
								resultObject.loadFromResultSet(resultSet);
							
							this.collection.getOwnerApp().pushCallStack(resultObject);
						}							
					}
				}
				
				this.setKeepItems(false);
				
				if (pendingInsert) {
					this.collection.indexObject(this);
				}
				
				return insertOperationSucceeded;
			}
			else if (newId > 0) {
				rollbackAndReset(inserted, transactions);
				return insertOperationSucceeded;
			}
			else {
				if (transactions) {
					connection.rollBack();
				}
				return insertOperationSucceeded;
			}
		}
		catch(CodedException ex)
		{
			if (rs != null) {
				try {
					rs.close();
				}
				catch(DbException oex){
					// not much we can do about it...
				}
			}
			if (transactions)
				connection.rollBack();

			throw ex;
		}
		catch(Exception ue) {
			if (rs != null){
				try {
					rs.close();
				}
				catch(DbException oex){
					// not much we can do about it...
				}
			}
			
			if (transactions) 
				connection.rollBack();
									
			throw new CodedException(-10111, ue);
		}		
	}
}
