package xone.runtime.core;

import app.javascript.JsConversions;
import script.vbs.Variable;

import security.SecurityConfig;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import app.util.ValueConverter;
import app.util.CalendarUtils;
import app.util.ObjectFormatter;
import util.StringUtils;

import app.data.ViewState;
import app.data.Validator;
import app.xml.XmlElement;
import app.error.Throwables;
import app.search.DbReader;
import app.config.JavascriptInclude;
import app.vbs.runtime.VbsRuntimeFunctions;
import debugger.DebugThread;
import protocol.DebugCommand;
import app.core.Disposable;
import css.StyleBlock;
import css.StyleSheet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import app.config.AssistantConfig;

import org.mozilla.javascript.k0_2;

import exceptions.CodedException;

import app.core.ScriptLocale;
import app.core.ContentSource;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.XmlNode;
import scripting.ResourceLoader;
import app.core.RuntimeObjectFactory;
import app.core.Refreshable;

@ScriptAllowed
public final class XoneApplication
  implements IXoneApp, ScriptEnvironment, IRuntimeObject, ResourceLoader, Refreshable, ScriptLocale, Parcelable
{
  public XoneDataObject currentUser;
  public String userIdColl;
  public XmlNode appEntryCollection;
  public String applicationId;
  public String entIdColl;
  public String objectName;
  public String defaultLanguage;
  public int scriptDepth;
  public boolean autoCommit;
  public Map dataSources;
  public SecurityConfig securityConfig;
  public AssistantConfig appMachineLearningData;
  public boolean debugFlag;
  public boolean cssLoaded;
  public boolean initialized;
  public boolean isLoaded;
  public int masterId;
  public Map collectionSets;
  public Variable timerContext;
  public Variable collectionsMapping;
  public Variable timeContextNow;
  public Variable dateContext;
  public VbsRuntimeFunctions debugSettings;
  public ServerSocket debugServerSocket;
  public Map cryptoData;
  public boolean sqlProfilerMode;
  public DebugThread debugBreakpoints;
  public boolean selectiveReplication;
  public XmlNode config;
  public boolean cssExtendsDefaultNodes;
  public Map cacheMap;
  public XmlNode dbmsNode;
  public int loadMode;
  public ViewState debugContext;
  public XoneDataObject company;
  public IRuntimeObject userInterface;
  public String appPath = "";
  public Map globalScope;
  public final Map collPropCache;
  public String entIdOwner;
  public boolean restartPending;
  public boolean syncPending;
  public final Set runningThreads;
  public ResourceLoader applicationParent;
  public String entIdLevelVal;
  public Map connections;
  public final Map collections;
  public final Map collectionsByName2;
  public final Map namedMaps;
  public ObjectFormatter objectSaver;
  public StringBuilder consoleBuffer;
  public final Vector valueStack;
  public ThreadLocal errorHolder;
  public ThreadLocal contextHolder;
  public Map collectionsByName;
  public Map globalMacros;
  public final Object debugLock;
  public List debugContexts;
  public ThreadLocal debugHolder;
  public List breakpoints;
  public ContentSource messages;
  public List collectionList;
  public Map collectionCaches;
  public Map collectionListMap;
  public String visualConditions;
  public String deviceId;
  public final Map sharedValues;
  public Map classCache;
  public Map defaultCollections;
  public Context androidContext;
  public RuntimeObjectFactory errorObject;
  
  @Override
  public byte[] ProcessDebuggingCommand(final DebugCommand debugCommand, byte[] param) {
    byte[] returnValue = null;
    
    switch (debugCommand) {
      case BreakOnNextInstruction:
        returnValue = resetDebugState();
        break;
      case WaitForBreak:
        returnValue = waitForBreak();
        break;
      case GetCurrentCode:
        returnValue = readDebugOutput();
        break;
      case GetCurrentCodeLine:
        returnValue = captureDebugState();
        break;
      case StepInto:
        returnValue = takePendingOutput();
        break;
      case StepOver:
        returnValue = takePendingOutputSync();
        break;
      case FreeRun:
        returnValue = freeRun();
        break;
      case GetState:
        returnValue = getDebugIdBytes();
        break;
      case GetLocalVariables:
        returnValue = getLocalVariablesBytes();
        break;
      case GetCurrentModuleName:
        returnValue = readCompanyFileBytes();
        break;
      case GetModuleList:
        returnValue = serializeSourceNames();
        break;
      case GetModuleCode:
        returnValue = buildLookupBytes(param);
        break;
      case AddBreakpoint:
        processBreakpointRequest(param, false);
        break;
      case EvaluateExpression:
        returnValue = evaluateExpression(param);
        break;
      case RemoveBreakpoint:
        processBreakpointRequest(param, true);
        break;
      case GetThreadList:
        returnValue = getThreadList(param);
        break;
      case GetActiveThread:
        returnValue = readEmbeddedBytes(param);
        break;
      case ActivateThread:
        returnValue = resolveDebugContext(param);
        break;
      default:
    }
    
    
    for (int i = 0; i < debugContexts.size(); i++)
      ((ViewState)debugContexts.get(i)).setAutoCapitalize(false);
    
    return returnValue;
  }
  
  
  public final byte[] getThreadList(byte[] param) {
    List<String> threads = new ArrayList<String>();
    for (int i = 0; i < debugContexts.size(); i++) {
      ViewState debugContext = (ViewState)debugContexts.get(i);
      if (debugContext.isEditing())
        threads.add(debugContext.getName());
    } 
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      buffer.write(ValueConverter.toLittleEndianBytes(threads.size()));
      for (int i = 0; i < threads.size(); i++) {
        StringUtils.writeString(threads.get(i), buffer);
        buffer.write(0);
      } 
      return buffer.toByteArray();
    } catch (Exception ex) {
      return null;
    } 
  }
  
  public String formatValue(Object pObject) {
    return formatValue(pObject, 0);
  }
  
  public final void attachDebugContext(ViewState context, CharSequence id) {
    if (isDebugging()) {
      if (context != null)
        if (!debugContexts.contains(context))
          debugContexts.add(context);
    }
    if (context != null) {
      context.setMode(2);
      context.setText(id);
      context.setMaxLength(2);
      context.startEditing();
      
      synchronized (debugLock) {
        
        if (debugContext == null)
          debugContext = context; 
      } 
      if (context.isReadOnly()) {
        context.setFocused(true);
        context.setSelectable(false);
      } 
    } 
  }
  
  public final String resolveAlias(String pName) {
    if (!this.collectionsByName2.containsKey(pName))
      return pName; 
    return (String)this.collectionsByName2.get(pName);
  }
  
  public String formatValue(Object pObject, int dateSpec) {
    if (pObject instanceof k0_2)
      pObject = JsConversions.toJavaDate((k0_2)pObject); 
    boolean rawFormat = false;
    boolean isDateObj = pObject instanceof Date;
    if (isDateObj) {
      if (dateSpec != 0) {
        Calendar c = CalendarUtils.toCalendarSafe(pObject);
        pObject = c;
        boolean removeTime = ((dateSpec & 0x3) != 0);
        boolean defaultTimeStart = ((dateSpec & 0x4) != 0);
        boolean addTime = ((dateSpec & 0x1) != 0);
        if (removeTime) {
          c.set(10, 0);
          c.set(12, 0);
          c.set(13, 0);
          if (addTime)
            rawFormat = true; 
        } else if (defaultTimeStart) {
          c.set(10, 23);
          c.set(12, 59);
          c.set(13, 59);
        } 
      } 
    } 
    String retValue = developValue(pObject);
    if (rawFormat) {
      StringUtils.appendSuffix(retValue, " 00:00:00");
    }
    
    if ((dateSpec & 0x8) != 0)
      retValue = Utils.stripQuotes(retValue); 
    return retValue;
  }
  
  public final void cancelRunningThreads() {
    for (AsyncTask task : (Set<AsyncTask>)this.runningThreads)
      task.cancel(true); 
    this.runningThreads.clear();
  }

  @Override
  public void RemoveVisualCondition(String pCondition) {
    if (StringUtils.isEmpty(pCondition))
      return; 
    if (StringUtils.isEmpty(this.visualConditions))
      return; 
    String[] conditions = this.visualConditions.split(":");
    List<String> conditionList = new ArrayList<String>();
    Collections.addAll(conditionList, conditions);
    if (conditionList.remove(pCondition)) {
      this.visualConditions = String.join(":", conditionList);
      this.collPropCache.clear();
      this.collectionCaches.clear();
      Set<String> names = this.collections.keySet();
      for (String name : names) {
        XoneDataCollection coll = (XoneDataCollection)this.collections.get(name);
        if (coll != null)
          coll.ClearCaches(); 
      } 
      buildVisualConditionDescriptors();
    } 
  }
  
  public final StyleBlock findStyleBlock(String pClassName, String pPropName, List<StyleSheet> styleSheets) {
    if (styleSheets == null)
      return null; 
    StyleBlock block = null;
    for (int i = styleSheets.size(); i > 0; ) {
      i--;
      StyleSheet sheet = styleSheets.get(i);
      block = sheet.getBlock(pClassName);
      if (block != null) {
        if (block.hasProperty(pPropName))
          return block; 
        if (block.hasProperty("extends")) {
          String extends_ = block.getProperty("extends");
          StyleBlock parentBlock = FindStylesheetByClassName(extends_, pPropName);
          if (parentBlock != null)
            return parentBlock; 
        } 
      } 
    } 
    return null;
  }
  
  public XoneDataCollection getCollectionByName(String name) {
    return GetCollection(resolveAlias(name));
  }
  
  public final byte[] waitForBreak() {
    byte[] returnValue = { 0, 0, 0, 0 };
    boolean stepOk;
    ViewState debugContext = null;
    synchronized (debugLock) {
      
      debugContext = this.debugContext;
      if (debugContext == null || !debugContext.isEditing()) {
        debugContext = null;
      }
    } 
    if (debugContext != null) {
      // Waits up to 30 seconds for the debugged thread to stop
      int i = 30000;
      while (!this.debugContext.isReadOnly2()) {
        try {
          Thread.sleep(100L);
          i -= 100;
          if (i > 0)
            continue;
        } catch (InterruptedException ignored) {}
        break;
      } 
      stepOk = this.debugContext.isReadOnly2();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try {
        buffer.write(ValueConverter.toLittleEndianBytes(stepOk ? 1 : 0));
        returnValue = buffer.toByteArray();
        buffer.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      } 
    } 
    return returnValue;
  }

  
  public boolean isDebugging() {
    return (this.debugBreakpoints != null);
  }
  
  @Override
  public void ScopeChanged() {
    ViewState debugContext = null;
    synchronized (debugLock) {
      
      debugContext = this.debugContext;
      if (debugContext != null && debugContext.isEditing())
        this.debugContext.setScrollable(true); 
    } 
  }
  
  @Override
  public void SetVisualConditions(String pConditions, boolean replaceAll) {
    if (StringUtils.isEmpty(pConditions))
      pConditions = ""; 
    if (replaceAll) {
      this.visualConditions = pConditions;
      this.deviceId = pConditions;
    } else {
      this.visualConditions = this.deviceId + ":" + pConditions;
    } 
    this.collPropCache.clear();
    this.collectionCaches.clear();
    Set<String> names = this.collections.keySet();
    for (String name : names) {
      XoneDataCollection coll = (XoneDataCollection)this.collections.get(name);
      if (coll != null)
        coll.ClearCaches(); 
    } 
    buildVisualConditionDescriptors();
  }
  
  @Override
  public void StartDebugging() {
    if (this.debugBreakpoints != null)
      return; 
    this.debugBreakpoints = new DebugThread(this);
    this.debugBreakpoints.start();
  }
  
  @Override
  public void StopDebugging() {
    if (this.debugContexts != null)
      for (int i = 0; i < this.debugContexts.size(); i++)
        ((ViewState)this.debugContexts.get(i)).setPassword(true);  
    Utils.closeServerSocket(this.debugServerSocket);
    this.debugServerSocket = null;
    if (this.debugBreakpoints != null)
      this.debugBreakpoints.interrupt(); 
    this.debugBreakpoints = null;
  }
  
  @Override
  public boolean SyncExecution() {
    for (int i = 0; i < this.debugContexts.size(); i++) {
      ViewState debugContext = (ViewState)this.debugContexts.get(i);
      if (debugContext.isEditing()) {
        debugContext.setAutoCapitalize(true);
        while (debugContext.isAutoCapitalize() && !debugContext.isPassword()) {
          try {
            Thread.sleep(100L);
          } catch (InterruptedException ignored) {}
        } 
      } 
    } 
    return true;
  }
  
  public final StyleBlock findBlock(String pTagName, ArrayList<StyleSheet> styleSheets) {
    StyleBlock block = null;
    for (int i = styleSheets.size(); i > 0; ) {
      i--;
      StyleSheet sheet = styleSheets.get(i);
      block = sheet.getBlock(pTagName);
      if (block != null)
        return block; 
    } 
    return null;
  }
  
  public MethodSignature getMethodSignature(String pObjectName, String pMethodName) {
    String objectKey = pObjectName.trim().toLowerCase(Locale.US);
    Map map = (Map)this.collectionsByName.get(objectKey);
    if (map == null) {
      map = new Hashtable<Object, Object>();
      this.collectionsByName.put(objectKey, map);
    } 
    String methodKey = pMethodName.trim().toLowerCase(Locale.US);
    if (map.containsKey(methodKey))
      return (MethodSignature)map.get(methodKey); 
    MethodSignature sig = findMethodDef(objectKey, pMethodName);
    if (sig == null)
      return null; 
    registerFunction(pObjectName, sig);
    return sig;
  }
  
  public XoneDataCollection createCollectionFromArgs(String pName, Object[] pParams) {
    checkParamsNotNull(pName, pParams);
    checkParamCount(pName, pParams, 2);
    String name = StringUtils.asString(pParams[0]);
    if (StringUtils.isEmpty(name))
      throw new IllegalArgumentException(pName + "(): Invalid argument (1) for XoneApplication." + pName + ". Name must not be empty."); 
    Object xmlObj = pParams[1];
    if (xmlObj == null)
      throw new NullPointerException(pName + "(): Empty XML node argument"); 
    if (xmlObj instanceof XmlElement)
      return createCollection2(name, (XmlNode)xmlObj, this.loadMode); 
    if (xmlObj instanceof XoneXmlObjectWrapper) {
      XoneXmlObjectWrapper wrapper = (XoneXmlObjectWrapper)xmlObj;
      return createCollection2(name, wrapper.getNode(), this.loadMode);
    } 
    throw new IllegalArgumentException(pName + "(): Invalid parameter type " + pParams[1].getClass().getSimpleName());
  }
  
  public final void pushRegistered(XoneDataObject pUser, List<String> pChannels, String pToken) {
    onPushRegistered(pToken, pUser, pChannels);
  }
  
  @Override
  public void TerminateApp() {
    try {
      Utils.logLine("XOneAndroidFramework", "AppData is being terminated. Hash code: " + hashCode());
      this.isLoaded = true;
      
      cancelRunningThreads();
      
      StopDebugging();
      
      this.company = null;
      this.currentUser = null;
      
      Set<String> connectionNames = this.connections.keySet();
      for (String name : connectionNames) {
        XoneConnectionData conn = (XoneConnectionData)this.connections.get(name);
        if (conn != null)
          conn.Terminate(); 
      } 
      this.connections.clear();
      if (this.cryptoData != null) {
        this.cryptoData.clear();
        this.cryptoData = null;
      } 
      this.collections.clear();
      this.valueStack.removeAllElements();
      this.namedMaps.clear();
      this.collectionsByName2.clear();
      this.collectionList.clear();
      this.collectionListMap.clear();
      if (this.userInterface != null) {
        if (this.userInterface instanceof Disposable) {
          ((Disposable)this.userInterface).dispose();
        }
        this.userInterface = null;
      } 
      this.errorObject = null;
      if (this.defaultCollections != null) {
        this.defaultCollections.clear();
        this.defaultCollections = null;
      } 
      if (this.classCache != null) {
        this.classCache.clear();
        this.classCache = null;
      } 
      if (this.collectionCaches != null) {
        this.collectionCaches.clear();
        this.collectionCaches = null;
      } 
      if (this.breakpoints != null) {
        this.breakpoints.clear();
        this.breakpoints = null;
      } 
      this.collPropCache.clear();
      if (this.collectionSets != null) {
        this.collectionSets.clear();
        this.collectionSets = null;
      } 
      if (this.globalMacros != null) {
        this.globalMacros.clear();
        this.globalMacros = null;
      } 
      this.collections.clear();
      if (this.collectionListMap != null) {
        this.collectionListMap.clear();
        this.collectionListMap = null;
      } 
      if (this.connections != null) {
        this.connections.clear();
        this.connections = null;
      } 
      if (this.collectionList != null) {
        this.collectionList.clear();
        this.collectionList = null;
      } 
      if (this.debugContexts != null) {
        this.debugContexts.clear();
        this.debugContexts = null;
      } 
      if (this.dataSources != null) {
        this.dataSources.clear();
        this.dataSources = null;
      } 
      if (this.globalScope != null) {
        Collection<JavascriptInclude> values = this.globalScope.values();
        for (JavascriptInclude inc : values)
          inc.clearCache(); 
        this.globalScope.clear();
        this.globalScope = null;
      } 
      this.appMachineLearningData = null;
      this.securityConfig = null;
      XOneJavascript.releaseEngines();
      this.appEntryCollection = null;
      this.config = null;
      this.dbmsNode = null;
      this.collectionsByName.clear();
      this.collectionsByName = null;
      this.collectionsMapping = null;
      this.timeContextNow = null;
      this.timerContext = null;
      this.dateContext = null;
      if (this.contextHolder != null) {
        Validator validator = (Validator)this.contextHolder.get();
        if (validator != null)
          validator.release(); 
        this.contextHolder.remove();
        this.contextHolder = null;
      } 
      if (this.debugContext != null) {
        Validator validator = this.debugContext.getValidator();
        if (validator != null) {
          validator.release();
          this.debugContext = null;
        } 
      } 
      if (this.debugHolder != null) {
        try {
          this.debugHolder.remove();
        } catch (Exception pEx) {
          pEx.printStackTrace();
        } 
        this.debugHolder = null;
      } 
      this.androidContext = null;
      this.applicationParent = null;
      this.objectSaver = null;
      this.debugSettings = null;
      if (this.errorHolder != null) {
        try {
          XoneError err = (XoneError)this.errorHolder.get();
          if (err != null) {
            this.errorHolder.remove();
          }
        } catch (Exception pEx) {
          pEx.printStackTrace();
        } 
        this.errorHolder = null;
      } 
      
      this.company = null;
      
      this.initialized = false;
      return;
    } catch (Exception ex) {
      this.initialized = false;
      this.isLoaded = false;
      throw Throwables.propagate(ex);
    } 
  }
  
  public final byte[] freeRun() {
    if (this.debugContext != null && this.debugContext.isEditing() && this.debugContext.getMode() == 2) {
      XOneJavascript.releaseEngine();
      getDebugContext().setMaxLength(0);
      return null;
    } 
    for (int i = 0; i < this.debugContexts.size(); i++) {
      ViewState context = (ViewState)this.debugContexts.get(i);
      if (context.isEditing() && context.isReadOnly2()) {
        context.setCheckable(false);
        context.setFocused(false);
        context.setRequired(false);
        context.setSelectable(false);
        context.setMultiline(false);
      } 
    } 
    return null;
  }
  
  public XoneDataObject currentEnterprise(Object[] pParams) {
    if (pParams == null || pParams.length <= 0) {
      return getCompany();
    }
    String errMsg = messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
    errMsg = errMsg.replace("{0}", "CurrentEnterprise");
    throw new CodedException(-90106, errMsg);
  }
  
  public final void pushFailed(XoneDataObject pDataObject, List<String> pChannels, Exception exception) {
    notifyPushFailed(exception, pDataObject, pChannels);
  }
  
  public final String buildEntIdCollection(String pId) {
    try {
      if (!this.company.FieldExists("IDPADRE"))
        return pId; 
      String statement = "SELECT " + this.defaultLanguage + " FROM ##PREF##" + this.objectName + " WHERE IDPADRE=" + pId + " AND " + this.defaultLanguage + " <>" + pId;
      com.pelvera.db.commons.DbResultSet rs = null;
      try {
        XoneConnectionData connection = this.company.getOwnerCollection().getConnection();
        rs = connection.CreateRecordset(connection.PrepareSqlString(statement));
        if (rs == null) {
          String errMsg = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ");
          errMsg = errMsg.replace("{0}", "CXoneApplication::GenerateEntIdColl");
          throw new CodedException(-7676, errMsg);
        } 
        String tmpEntIdCol = "";
        while (rs.next()) {
          Long value = Long.valueOf(DbReader.readLong(rs, this.defaultLanguage));
          String entIdWrk = String.format("%d", new Object[] { value });
          if (!StringUtils.isEmpty(tmpEntIdCol))
            tmpEntIdCol = tmpEntIdCol + ","; 
          tmpEntIdCol = tmpEntIdCol + buildEntIdCollection(entIdWrk);
        } 
        rs.close();
        rs = null;
        if (StringUtils.isEmpty(tmpEntIdCol))
          tmpEntIdCol = pId; 
        if (tmpEntIdCol.contains(","))
          return StringUtils.removeFromList(tmpEntIdCol, pId); 
        return tmpEntIdCol;
      } catch (Exception e) {
        throw e;
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch (com.pelvera.db.commons.DbException dbException) {}
        }
      } 
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }
  
  public String findPlaceholder(int start) {
    return null;
  }
  
  public String decryptString(Object[] pParams) {
    checkParamsNotNull("DecryptString", pParams);
    checkParamCount("DecryptString", pParams, 2);
    String val = pParams[0].toString();
    int encA = ValueConverter.toInt(pParams[1]);
    return checkName(val, encA);
  }
  
  public final void markStepIfDebugging(int pLineNum) {
    if (isDebugging()) {
      markDebugStep(pLineNum);
    }
  }
  
  public final String buildEntIdLevel(String pId) throws Exception {
    
    String entIdCol = pId;
    if (this.company == null)
      return entIdCol; 
    if (!this.company.FieldExists("IDPADRE"))
      return entIdCol; 
    Object idPadre = this.company.getStoredValue("IDPADRE");
    if (idPadre == null)
      return entIdCol; 
    String tmpIdPadre = this.company.formatFieldValue(idPadre);
    if (StringUtils.isEmpty(tmpIdPadre))
      return entIdCol; 
    if (tmpIdPadre.charAt(0) != '\'') {
      if (ValueConverter.toLong(idPadre) == 0L)
        return entIdCol; 
    } else if (tmpIdPadre.length() == 2) {
      return entIdCol;
    } 
    String statement = "SELECT " + this.defaultLanguage + " FROM ##PREF##" + this.objectName + " WHERE IDPADRE=" + tmpIdPadre + " AND ID<>" + pId;
    XoneConnectionData connection = this.company.getOwnerCollection().getConnection();
    statement = connection.PrepareSqlString(statement);
    com.pelvera.db.commons.DbResultSet rs = null;
    try {
      rs = connection.CreateRecordset(statement);
      if (rs == null)
        throw new Exception(messages.readText("SYS_MSG_APP_ENTIDLEVELFAILED_01", "CXoneApplication::GenerateEntIdLevel failed. Cannot open rowset.")); 
      while (rs.next()) {
        Object entId = rs.getObject(this.defaultLanguage, this.scriptDepth);
        String entIdVal = this.company.formatFieldValue(entId);
        if (!StringUtils.isEmpty(entIdCol))
          entIdCol = entIdCol + ","; 
        entIdCol = entIdCol + entIdVal;
      } 
      rs.close();
      rs = null;
      // Walks up the parent chain until an empty or repeated parent id is found
      do {
        entIdCol = StringUtils.removeFromList(entIdCol, tmpIdPadre);
        if (rs != null) {
          rs.close();
          rs = null;
        } 
        statement = "SELECT IDPADRE FROM ##PREF##" + this.objectName + " WHERE " + this.defaultLanguage + "=" + tmpIdPadre;
        rs = connection.CreateRecordset(connection.PrepareSqlString(statement));
        if (rs == null)
          throw new Exception(messages.readText("SYS_MSG_APP_ENTIDLEVELFAILED_01", "CXoneApplication::GenerateEntIdLevel failed. Cannot open rowset.")); 
        if (rs.next()) {
          Object tmpIdPadreObj = rs.getObject("IDPADRE", this.scriptDepth);
          if (tmpIdPadreObj == null) {
            break;
          }
          String tmpIdPadreStr = this.company.formatFieldValue(tmpIdPadreObj);
          if (StringUtils.isEmpty(tmpIdPadreStr))
            break; 
          if (tmpIdPadreStr.charAt(0) != '\'') {
            if (ValueConverter.toLong(tmpIdPadreObj) == 0L)
              break; 
            if (tmpIdPadreObj.equals(ValueConverter.toLongBoxed(tmpIdPadre)))
              break; 
          } else {
            if (tmpIdPadreStr.length() == 2)
              break; 
            if (tmpIdPadreStr.equals(tmpIdPadre)) {
              break;
            }
          } 
          tmpIdPadre = tmpIdPadreStr;
        }
      } while (rs.next());
      rs.close();
      return entIdCol;
    } catch (Exception ex) {
      if (rs != null) {
        try {
          rs.close();
        } catch (com.pelvera.db.commons.DbException dbException) {}
      }
      throw ex;
    } 
  }
  
  public String encryptString(Object[] pParams) {
    checkParamsNotNull("EncryptString", pParams);
    checkParamCount("EncryptString", pParams, 2);
    String val = pParams[0].toString();
    int encA = ValueConverter.toInt(pParams[1]);
    return checkIdentifier(val, encA);
  }
}
