package xone.runtime.core;

import http.HttpClient;
import pinning.SetValue;
import script.vbs.ScriptBlock;
import script.vbs.Variable;
import security.DomainConfig;
import security.NetworkConfig;
import security.SecurityConfig;
import security.SslConfig;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;

import com.android.xone.statesaver.PersistableBundleCompat;
import com.android.xone.statesaver.StateBundle;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import strings.StringUtils;
import app.data.CollectionLoadException;
import app.data.ViewState;
import app.data.Validator;
import app.javascript.ScriptUtils;
import app.xml.XmlDocument;
import app.xml.XmlElement;
import css.StyleSheet;
import css.CssParseException;
import debugger.DebugThread;
import codec.VarIntCodec;
import debugproto.DebugCommand;

import j$.util.concurrent.ConcurrentHashMap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import lombok.SneakyThrows;

import app.vbs.runtime.VbsRuntimeFunctions;
import org.json.JSONException;
import org.mozilla.javascript.x0_2;
import app.core.ScriptLocale;
import app.core.ScriptEnvironment;
import app.core.ResultLauncher;
import app.core.XmlNode;
import app.core.ValueHolder;
import app.core.AppContext;
import appcore.ResourceLoader;
import app.core.Refreshable;
import xone.runtime.callbacks.GoogleSignInTask;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptEnvironment, IRuntimeObject, ResourceLoader, Refreshable, ScriptLocale, Parcelable
{
 public static final HashSet flagSet = buildFlagSet();
 public XoneDataObject currentUser;
 public boolean initialized;
 public XmlNode appEntryCollection;
 public boolean connectionsLoaded;
 public String defaultEntryPoint;
 public boolean cssLoaded;
 public Map dataSources;
 public String entryPointName;
 public String datemask;
 public Map collectionSets;
 public Map cachedValues;
 public Variable collectionsMapping;
 public Map collFiles;
 public VbsRuntimeFunctions runtimeFunctions;
 public Map classCache;
 public ServerSocket debugServerSocket;
 public Map collectionsByName;
 public boolean debugRunning;
 public DebugThread debugThread;
 public int layoutCount;
 public String overridenEntryPoint;
 public String appFolder;
 public XmlNode config;
 public Map cacheMap;
 public int loadMode;
 public boolean encryptFiles;
 public ViewState debugContext;
 public String appPath = "";
 public final Map collPropCache;
 public final Set runningThreads;
 public ResourceLoader applicationParent;
 public String appName;
 public Map connections;
 public final Map collections;
 public StringBuilder consoleBuffer;
 public ThreadLocal contextHolder;
 public Map defaultCollections;
 public final int debugPort;
 public final Object debugLock;
 public List collectionList;
 public Map collectionListMap;
 public boolean charWidthCompatibility;
 public final Map cachedCollections;
 public Map collectionLists;
 public Map collChanged;
 public boolean isCxmlEditing;
 public Context androidContext;

 // Three-level cache: collection name -> property -> node name -> values
 public Map getCollPropValueCache(String collName, String prop, String size)
 {
  if (TextUtils.isEmpty(collName))
   throw new NullPointerException("Empty collection name parameter passed to GetCollPropValueCache");

  if (!collPropCache.containsKey(collName))
   collPropCache.put(collName, new ConcurrentHashMap());

  Map cacheByProp  = (Map)collPropCache.get(collName);

  if (cacheByProp == null)
  {
   cacheByProp = new ConcurrentHashMap();
   collPropCache.put(collName, cacheByProp);
  }

  if (!cacheByProp.containsKey(prop))
   cacheByProp.put(prop, new ConcurrentHashMap());

  Map cacheBySize = (Map)cacheByProp.get(prop);

  if (cacheBySize == null)
  {
   cacheBySize = new ConcurrentHashMap();
   cacheByProp.put(prop, cacheBySize);
  }

  if (TextUtils.isEmpty(size))
   throw new NullPointerException("Empty node name parameter passed to GetCollPropValueCache");


  if (!cacheBySize.containsKey(size))
   cacheBySize.put(size, new ConcurrentHashMap());

  return (Map)cacheBySize.get(size);
 }

 @Override
 public XmlDocument LoadConfigFile(String fileName, InputStream nestedXml, InputStream coreXml, boolean useCache, int loadMode) throws IOException, JSONException
 {
  this.loadMode = loadMode;
  XmlDocument xmlDoc = XmlDocument.create();
  xmlDoc.load(androidContext, fileName, coreXml, useCache);
  config = xmlDoc.getRoot();
  if (nestedXml != null)
  {
   if (!loadPackage(fileName, nestedXml, useCache)) return null;
  }
  else
   if (!loadConfigFile(config.selectNode("app"))) return null;

  if (dataSources == null)
   loadIncludes(appEntryCollection);

  loadSecurityConfig(appEntryCollection, fileName, useCache);
  loadMlJson();
  return xmlDoc;
 }



 public void logToConsole(String message)
 {										   
  if (TextUtils.isEmpty(message) || (message.length() > 100000)) return; 

  if (consoleBuffer.length() > 100000)
   consoleBuffer.delete(0, message.length());

  consoleBuffer.append(message);
  Log.v("XOneConsole", message);
 }


 @Override
 public XoneDataCollection GetCollection(String collectionName)
 {
  if (TextUtils.isEmpty(collectionName))
   throw new IllegalArgumentException("Empty collection name argument in appData.getCollection()");

  if (collections.containsKey(collectionName))
  {
   XoneDataCollection result = (XoneDataCollection)collections.get(collectionName);
   if (result == null)
    Utils.logLine("XOneAndroidFramework", "AppData.GetCollection(): Collection list contains a key for " + collectionName + " but it is null. AppData hashCode: " + this.hashCode());
   return result;
  }
  else return loadCollection(collectionName);
 }

 public boolean setupConnection(XmlNode connectionNode)
 {
  XoneConnectionData conn = createConnectionData(connectionNode);

  if (conn == null) return false;
  return registerConnection(conn);
 }

 public void logError(Throwable exception)
 {
  if (exception == null) return;

  Log.e("Xone Console", Utils.stackTraceToString(exception));
 }

 @Override
 public void reset()
 {
  ((Validator)contextHolder.get()).clear();
 }

 // Uses the cached parsed stylesheet while its CRC matches the source file, otherwise parses it again
 public final boolean loadCachedCss(String cacheDir, String fileName, String tableName, boolean strictValues) throws IOException
 {
  StyleSheet cssParser;
  File sourceFile = new File(applicationParent.readText(fileName, encryptFiles));
  File cacheFile = new File(getCssCacheDir(), fileName);
  if (cacheFile.exists())
  {
   try
   {
    StateBundle bundle = null;
    try
    {
     bundle = PersistableBundleCompat.restoreFromBinaryFile(cacheFile, 2);
    }
    catch (CssParseException e1)
    {
     throw e1;
    }

    if (TextUtils.equals(bundle.getString("crc"), Utils.getFileChecksum(sourceFile, "crc", false)))
    {
     cssParser = (StyleSheet)bundle.getParcelable("data");
     if (cssParser.isStrict() != strictValues)
      cssParser = loadCssFile2(sourceFile, cacheFile, fileName, cacheDir, strictValues);
    }
    else
     cssParser = loadCssFile2(sourceFile, cacheFile, fileName, cacheDir, strictValues);
   }
   catch (CssParseException e1)
   {
    throw e1;
   }
   catch (Exception e)
   {
    e.printStackTrace();
    boolean rv = cacheFile.delete();
    if (!rv)
     throw new IOException("Cannot delete cached CSS file!");
    cssParser = loadCssFile2(sourceFile, cacheFile, fileName, cacheDir, strictValues);
   }
  }
  else
   cssParser = loadCssFile2(sourceFile, cacheFile, fileName, cacheDir, strictValues);

  if (StringUtils.isNullOrEmpty(tableName))
  {
   StyleSheet existingSheet = findCssParserByName(fileName, collectionList);
   if (existingSheet != null) collectionList.remove(existingSheet);
   collectionList.add(cssParser);
   return true;
  }

  List l = (List)collectionListMap.get(tableName);
  if (l == null)
  {
   l = new ArrayList();
   collectionListMap.put(tableName, l);
  }
  else
  {
   StyleSheet existingSheet = findCssParserByName(fileName, l);
   if (existingSheet != null) l.remove(existingSheet);
  }
  l.add(cssParser);
  return true;
 }

 public void addToNamedSet(String setName, String key)
 {
  if (collectionSets == null)
   collectionSets = new Hashtable();

  Set s = (Set)collectionSets.get(setName);

  if (s == null)
  {
   s = new CopyOnWriteArraySet();
   collectionSets.put(setName, s);
  }

  s.add(key);
 }

 @ScriptAllowed
 public void loadCssFile(Object... args) throws IOException
 {
  String fileName;
  String crcdir;
  String tableName;
  boolean strictValues;

  Utils.checkArgsPresent("LoadCssFile", args);
  Utils.checkArgRange("LoadCssFile", args, 1, 4);
   
  if ((args[0] instanceof x0_2))
  {
   fileName = ScriptUtils.getStringOr((x0_2)args[0], "name", "");
   crcdir = ScriptUtils.getStringOr((x0_2)args[0], "encoding", "UTF-8");
   tableName = ScriptUtils.getStringOr((x0_2)args[0], "conditions", "");
   strictValues = ScriptUtils.getBoolean((x0_2)args[0], "strictMode", false);
  }
  else
  {
   fileName = Utils.getArgString(args, 0, "");
   crcdir = Utils.getArgString(args, 1, "UTF-8");
   tableName = Utils.getArgString(args, 2, "");
   strictValues = Utils.getArgBoolean(args, 3, false);
  }

  if (TextUtils.isEmpty(fileName))
   throw new IllegalArgumentException("LoadCssFile" + "(): Empty name argument");

  ClearCollPropValueCaches();
  if (!loadCachedCss(crcdir, fileName, tableName, strictValues))
   throw new IllegalArgumentException("LoadCssFile(): Cannot load file " + fileName);
  cssLoaded = true;
 }

 @ScriptAllowed
 @Keep
 public void loadIncludeFile(Object... args)
 {
  WrapLoadIncludeFile(args);
 }

 @ScriptAllowed
 public void login(Object... args) throws InterruptedException
 {
  AppContext app = getAndroidApp();

  if (app == null)
   throw new NullPointerException("Error, app == null");

  Utils.checkArgsPresent("Login", args);
  Utils.checkArgCount("Login", args, 1);

  String userName = ScriptUtils.getStringOr(((x0_2)args[0]), "userName", null);
  String password = ScriptUtils.getStringOr(((x0_2)args[0]), "password", null);
  boolean useSignIn = ScriptUtils.getBoolean(((x0_2)args[0]), "isGoogleSignOn", false);
  boolean noPass = ScriptUtils.getBoolean(((x0_2)args[0]), "noAuth", false);
  String entryPoint = ScriptUtils.getStringOr(((x0_2)args[0]), "entryPoint", getEntryPointCollection(GetCurrentVisualConditions()));
  Object callback = ScriptUtils.getRawOr(((x0_2)args[0]), "onLoginSuccessful", null);
  Object failCallback = ScriptUtils.getRawOr(((x0_2)args[0]), "onLoginFailed", null);
  Object results = ScriptUtils.getRawOr(((x0_2)args[0]), "onLoginCallResults", null);

  if (!useSignIn)
  {
   if (userName == null)
    throw new IllegalArgumentException(("Login" + "(): Null user name parameter"));

   if ((!noPass) && (password == null))
    throw new IllegalArgumentException(("Login" + "(): Null password parameter"));
  }

  if (TextUtils.isEmpty(entryPoint))
   throw new IllegalArgumentException(("Login" + "(): Empty entry point parameter"));

  XoneDataCollection coll = GetCollection(entryPoint);

  if (coll == null)
   throw new IllegalArgumentException("Login(): Entry point collection " + entryPoint + " not found");

  setOverridenEntryPoint(entryPoint);

  XoneDataObject user = getUser();

  if (user != null) Utils.logLine("XOneAndroidFramework", (("Login" + "(): User is already logged in")));

  if (useSignIn)
  {
   ResultLauncher editView = (ResultLauncher)app.getFragmentManager();

   if (editView == null)
    throw new IllegalStateException(("Login" + "(): No edit view is visible, cannot perform Google Sign In"));

   GoogleSignInAccount account = null;
   GoogleSignInTask gsignInTask = new GoogleSignInTask(editView);

   account = gsignInTask.get();

   if (account != null) userName = account.j1();

   if (results != null)
   {
    Map context = createGlobalMap();
    XOneJavascript.callFunction(androidContext, results, context, gsignInTask);
    return;
   }
  }

  XoneDataObject user2 = null;
  Exception loginException = null;

  try
  {
   user2 = LogonUser(userName, password, "", noPass);
  }
  catch (Exception e)
  {
   loginException = e;
  }

  Map context = createGlobalMap();

  if (user2 != null)
  {
   Utils.saveLastExecuted(androidContext, userName, appName + "##user");

   if (callback != null)
    XOneJavascript.callFunction(androidContext, callback, context);

    app.reloadConfig();
  }
  else if (failCallback != null)
  {
   String message = loginException != null ? Utils.describeException(loginException) : "Login failed";
   XOneJavascript.callFunction(androidContext, failCallback, context, message);
  }
 }
 @ScriptAllowed
 public void logout(Object... args)
 {
  XoneDataObject user = getUser();
  if (user == null)
   throw new IllegalStateException(("Logout" + "(): User is not logged in"));

  XoneDataCollection coll = user.getOwnerCollection();

  if (coll != null)
   coll.Clear();

  currentUser = null;
  clearConnectionState();

  AppContext app =  getAndroidApp();

  if (app != null)
   app.onLogout();
 }

 @Override
 public void onRefresh() {
  Utils.logLine("XOneDebug.log", "DebuggingThread Enter." );

  openDebugSocket();
  ViewState viewState = getDebugContext();
  while (!viewState.isPassword())
  {
   Socket client = null;
   try
   {
    if ( debugServerSocket == null)
     openDebugSocket();
    if ( debugServerSocket == null)
    {
     Utils.logLine("XOneDebug.log", "DebuggingThread Stopped.");
     return;
    }
    client = debugServerSocket.accept();
    client.setSoTimeout ( 300000 );
   }
   catch (IOException stopServerException) 
   {}

   if (viewState.isPassword())
    break;

   if ( client != null )
   {
    int currentStage = 0;
    try
    {
     // Each request is a command code, a payload length and the payload; the reply is a length followed by the result
     while ( !viewState.isPassword() )
     {
      currentStage = 1;
      InputStream in = client.getInputStream();
      int commandCode = VarIntCodec.readInt(in);
      int arraySize = VarIntCodec.readInt(in);
      currentStage = 2;
      byte[] inputData = null;

      if ( arraySize > 0 )
      {
       inputData = readDebugPayload ( in, arraySize );
      }

      in.close();
      currentStage = 3;
      byte[] retVal = ProcessDebuggingCommand ( DebugCommand.fromCode ( commandCode ) ,  inputData );
      currentStage = 4;
      if ( viewState.isPassword() )
       break;
      int rv = 0;
      if ( retVal != null )
       rv = retVal.length;
      currentStage = 5;
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      VarIntCodec.writeInt(bs, rv);
      if ( retVal != null )
      {
       currentStage = 6;
       bs.write ( retVal );
      }

      currentStage = 7;
      if ( viewState.isPassword() )
       break;

      byte[] data = bs.toByteArray();
      Utils.closeQuietly(bs);
      OutputStream outStream = client.getOutputStream();
      outStream.write(data);
      outStream.flush();

      try
      {
       Thread.sleep(50);
      }
      catch (Exception e)
      {
      }

      Thread.yield();
     }
    }
    catch (Exception e)
    {
     e.printStackTrace();
     Utils.logLine("XOneDebug.log", "DebuggingThread Error=" + Utils.describeException(e) + ": " + StringUtils.intToString(currentStage) );
    }

    Utils.closeSocket(client);
    if ( viewState.isPassword() )
     break;
   }
  }

  Utils.closeServerSocket ( debugServerSocket);

  debugServerSocket = null;
  viewState.setPassword(false);
  debugThread = null;
 }

 // Reads up to length bytes, growing the buffer only as data actually arrives
 private static byte[] readDebugPayload(InputStream in, int length) throws IOException
 {
  byte[] chunk = new byte[8192];
  ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, chunk.length));
  int remaining = length;
  while (remaining > 0)
  {
   int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
   if (count < 0) break;
   buffer.write(chunk, 0, count);
   remaining -= count;
  }
  return buffer.toByteArray();
 }

 public int getCollectionCount2()
 {
  return collections.size();
 }

 // A missing include file counts as loaded; a file without a root element does not
 @SneakyThrows
 public final boolean cacheIncludeFile (String fileName)
 {
  InputStream stream = applicationParent.openStream(fileName, encryptFiles);
  if (stream == null) return true;
  XmlDocument doc = XmlDocument.create();
  doc.load(androidContext, null, stream, true);
  stream.close();

  XmlElement includeNode = doc.getRoot();
  if (includeNode == null) return false;
  collFiles.put(fileName, includeNode);
  return true;
 }

 public void applySecurityConfig()
 {
  HttpClient httpClient = HttpClient.getInstance();
  applyNetworkPolicy(httpClient);
 }

 @Override
 public XoneConnectionData GetConnection() 
 {  
  return getConnectionByName("##MAIN_CONNECTION##");
 }

 public final Pair findCollection2(String collectionName)
 {
  if (cachedValues == null)
   loadCollIndex();

  if (cachedValues.containsKey(collectionName))
   return findCachedCollection(collectionName);

  int loadMode = this.loadMode;
  String fileName = collectionName + (loadMode == 2 ? ".xne" : ".xml");
  File collFile = new File(fileName);
  InputStream inputStream = applicationParent.openStream(fileName, encryptFiles);

  if (inputStream == null)
  {
   if (this.loadMode != 2)
    throw new CollectionLoadException (collectionName);

   fileName = collectionName + ".xml";
   inputStream = applicationParent.openStream(fileName, encryptFiles);

   if (inputStream == null)
    throw new CollectionLoadException (collectionName);

   loadMode = 1;
  }

  XmlDocument doc;
  try
  {
   doc = XmlDocument.create();
   doc.load(androidContext, null, inputStream, true);
  }
  finally
  {
   Utils.closeQuietly(inputStream);
  }

  XmlNode collNode = doc.getRoot();

  if (collNode == null)
   return null;

  if (collNode.getName().equals("coll"))
  {
   if (!acceptCollection(collNode))
    return null;

   return new Pair(loadMode, collNode);
  }
  else if (collNode.getName().equals("xml"))
  {
   collNode = collNode.createChildNode("coll", "name", collectionName);

   if (collNode == null)
    return null;

   if (!acceptCollection(collNode))
    return null;

   return new Pair(loadMode, collNode);
  }
  else return null;
 }

 public void applyNetworkPolicy(HttpClient client)
 {
  SecurityConfig networkConfig = getSecurityConfig();
  if (networkConfig == null) return;
  NetworkConfig netConfig = networkConfig.getNetworkConfig();

  if (!netConfig.isCleartextAllowed())
  {
   if (Build.VERSION.SDK_INT >= 23)
   {
    StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
    StrictMode.VmPolicy.Builder builder = null;

    if (vmPolicy != null)
     builder = new StrictMode.VmPolicy.Builder(vmPolicy);
    else
     builder = new StrictMode.VmPolicy.Builder();

    builder.detectCleartextNetwork();
    builder.penaltyDeathOnCleartextNetwork();
    StrictMode.setVmPolicy(builder.build());
   }	  
  }
  
  SslConfig sslConfig = netConfig.getSslConfig();

  if (sslConfig != null)
  {
   Set<DomainConfig> domains = sslConfig.getDomains();
   for (DomainConfig domain: domains)
   {
    String domainName = domain.getDomainName();
    Set sha1 = domain.getPins();
    client.getPinningConfig().addPins(domainName,
     new SetValue(sha1));
   }
  }
 }
 public XoneConnectionData getConnectionByName(String connectionName)
 {
  if (StringUtils.isNullOrEmpty(connectionName))
   connectionName = "##MAIN_CONNECTION##";

  if (!connections.containsKey(connectionName)) return null;
  return (XoneConnectionData)(connections.get(connectionName));
 }   

 public final Pair findCachedCollection (String collectionName)
 {
  String includeFileName = (String)cachedValues.get(collectionName);
  XmlNode collNode = null;
  XmlNode collTmpNode = null;
  int loadMode = 0;

  if (!collFiles.containsKey(includeFileName))
   if (!cacheIncludeFile(includeFileName))
    return null;

  collNode = (XmlNode)collFiles.get(includeFileName);

  if (collNode == null)
   return null;

  loadMode = includeFileName.toLowerCase().endsWith(".xne") ? 2 : 1;

  if (collNode.getName().equals("coll"))
  {
   if (!acceptCollection(collNode))
    return null;

   return new Pair(loadMode, collNode);
  }
  else if (collNode.getName().equals("xml"))
  {
   XmlNode tmpNode = null;
   collTmpNode = collNode.selectNode("collprops");

   if (collTmpNode != null)
    tmpNode = collTmpNode.createChildNode("coll", "name", collectionName);
   else
    tmpNode = collNode.createChildNode("coll", "name", collectionName);

   if (tmpNode == null)
    return null;

   if (!acceptCollection(tmpNode))
    return null;
  }

  if ((collTmpNode = collNode.selectNode("collprops")) != null)
   collNode = collTmpNode.createChildNode("coll", "name", collectionName);
  else
   collNode = collNode.createChildNode("coll", "name", collectionName);

  if (collNode == null)
   return null;

  if (!acceptCollection(collNode))
   return null;

  return new Pair(loadMode, collNode);
 }

 public final void openDebugSocket ()
 {
  try
  {
   if (debugServerSocket == null)
   {
    if (Build.VERSION.SDK_INT >= 26)
     TrafficStats.getAndSetThreadStatsTag(1002);

    debugServerSocket = new ServerSocket();
    InetSocketAddress socketAddress = new InetSocketAddress ((debugPort) );
    debugServerSocket.bind (socketAddress);
   }
  }
  catch ( IOException e )
  {
   debugServerSocket = null;

   e.printStackTrace();
   debugThread = null;
   return;
  }

 }

 // Serializes the current debug token values as zero-terminated strings
 public final byte[] readDebugOutput()
 {
  ViewState viewState = null;
  synchronized (debugLock)
  {
   if (debugContext != null && debugContext.isEditing())
    viewState = debugContext;
  }

  if (viewState != null  )
  {
   ValueHolder debugValueToken = null;
   if (debugContext.getValidator().getCallStack().getCurrentBlock() != null) 
    debugValueToken = (ScriptBlock)(debugContext.getValidator().getCallStack().getCurrentBlock());
   else
    debugValueToken = debugContext.getValidator().getMainBlock();
   if (debugValueToken == null) return null;
   if (!debugValueToken.isResolved()) return null;
   int len = debugValueToken.getToken().getValues().getCount();

   ByteArrayOutputStream stream = new ByteArrayOutputStream();
   for (int i=0; i< len; i++)
   {
    String currentValue = debugValueToken.getToken().getValue(i);
    try
    {
     StringUtils.writeString(currentValue, stream);
     stream.write(0);	
    }
    catch (IOException e)
    {
     e.printStackTrace();
    }
   }
   byte[] output = stream.toByteArray();
   Utils.closeQuietly(stream);
   debugContext.setScrollable(false);

   return output;
  }
  else
   return null; 

 }

}
