package xone.runtime.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.IniFile;
import app.util.LocaleStrings;
import app.util.ObjectFormatter;
import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.ParcelUtils;
import app.data.DebugContext;
import app.data.DynamicConnectionData;
import app.data.ParamSet;
import app.data.ThreadContext;

import errors.ScriptException;

import j$.util.concurrent.ConcurrentHashMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.l0_2;
import org.mozilla.javascript.q1_2;

import script.vbs.ScriptBlock;
import script.vbs.ScriptParser;
import script.vbs.ScriptUnit;

import security.DomainConfig;
import security.NetworkConfig;
import security.SecurityConfig;
import security.SslConfig;

import app.xml.XmlDocument;
import app.xml.XmlUtils;

import app.core.AppContext;
import app.core.ContentSource;
import app.core.Defaults;
import app.core.MethodSignature;
import app.core.Refreshable;
import app.core.ResourceLoader;
import app.core.ScriptEnvironment;
import app.core.ScriptExecutor;
import app.core.ScriptLocale;
import app.core.SignatureVerifier;
import app.core.Variable;
import app.core.XmlNode;
import app.core.XmlNodeList;

// This closing part of the XoneApplication class holds its login, configuration, debug state,
// and collection lookup members. Members used here but declared in the other parts of the class:
//   public static HashSet buildKeywordSet()
//   public static HashSet buildFlagSet()
//   public static int licenseRowLength(String name)
//   public static int licenseOperLength(String name)
//   public void Break(boolean z)
//   public void ClearCollPropValueCaches()
//   public final void removeCssFile(String name)
//   public XoneDataCollection findCollection(String name)
//   public void applyLengths(int operLength, int rowLength)
//   public Object variantToString2(Object[] os)
//   public final void applyCompanyData(XoneDataObject x) throws Exception
//   public Object writeConsoleString2(Object[] os)
//   public XoneDataCollection GetCollection(String name)
//   public void logError(Throwable e)
//   public void applySecurityConfig()
//   public XoneConnectionData GetConnection()
//   public void setGlobalMacro(String name, String value)
@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptEnvironment, IRuntimeObject, ResourceLoader, Refreshable, ScriptLocale, Parcelable {

	public static final HashSet flagSet = buildFlagSet();
	public static final HashSet keywordSet = buildKeywordSet();
	public String license;
	// The currently logged on user
	public XoneDataObject currentUser;
	public String title;
	public String fileDownloadUrl;
	public String connString;
	// Compiled VBScript include files, by path
	public Map scriptIncludes;
	public SecurityConfig securityConfig;
	public boolean started;
	public Map inheritedSets;
	public Map nodeMaps;
	public Map cryptoData;
	// Break flags, handed to the next debug context requested and then reset.
	public boolean breakPending;
	public boolean breakRequested;
	public XmlNode rootNode;
	public boolean breakAll;
	public Map valueMaps;
	public int pendingCount;
	// If true, files are opened through the encrypted reader.
	public boolean encryptFiles;
	// The debug context that is currently stopped, if any
	public DebugContext stoppedContext;
	public XoneDataObject company;
	public IRuntimeObject userInterface;
	public final String platform;
	public Map globalScope;
	public final Map collPropCache;
	public String applicationId;
	public int operIdLength;
	public int rowIdLength;
	public boolean cacheEnabled;
	public boolean cssExtendsDefaultNodes;
	public boolean autoCommit;
	public final Set runningThreads;
	public ResourceLoader resourceLoader;
	public boolean pushExit;
	public String appName;
	public Map connections;
	public final Map collections;
	public final Map collectionsByName;
	public final Map namedMaps;
	public ObjectFormatter objectSaver;
	public StringBuilder consoleBuffer;
	public final Vector valueStack;
	public ThreadLocal errorHolder;
	public ThreadLocal contextHolder;
	// Registered methods, grouped by a lower-cased group name and then by lower-cased method name
	public Map methodsByGroup;
	public Map systemValues;
	public final int debugPort;
	public final Semaphore debugSemaphore;
	public final Object debugLock;
	// The debug data of every thread that asked for it
	public List debugContexts;
	public ThreadLocal debugHolder;
	public List breakpoints;
	public final AtomicInteger requestCounter;
	public ContentSource messages;
	public List collectionList;
	public Map collectionCaches;
	public Map collectionMaps;
	public String visualConditions;
	public String deviceId;
	public final List openCollections;
	public boolean charWidthCompatibility;
	public final Map cachedCollections;
	public Map classCache;
	public Map defaultCollections;
	public boolean initialized;
	public Context androidContext;

	@ScriptAllowed
	public void unloadCssFile(Object... args) {
		Utils.checkArgsPresent("UnloadCssFile", args);
		Utils.checkArgCount("UnloadCssFile", args, 1);
		String name = StringUtils.toStringOr(args[0], "");
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("UnloadCssFile" + "(): Empty name argument");
		}
		removeCssFile(name);
		ClearCollPropValueCaches();
	}

	public void trackCollection(XoneDataCollection collection) {
		if(!this.openCollections.contains(collection)) {
			this.openCollections.add(collection);
		}
	}

	public final byte[] getDebugLine() {
		byte[] result = {0, 0, 0, 0};
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			int line;
			synchronized (debugLock) {
				DebugContext stopped = this.stoppedContext;
				line = stopped != null && stopped.isStopped() ? this.stoppedContext.getCurrentLine() : -1;
			}
			debugSemaphore.release();
			stream.write(ValueConverter.toBytes(line));
			result = stream.toByteArray();
			stream.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
	}

	public final void loadSecurityConfig(XmlNode baseNode, String path, boolean strict) {
		if (baseNode == null) {
			return;
		}

		XmlNodeList nodes = baseNode.getChildNodesByName("include-security-config");

		if (nodes.count() > 0) {
			securityConfig = new SecurityConfig();

			Iterator includes = nodes.iterator();
			while (includes.hasNext()) {
				String filePath = ((XmlNode) includes.next()).getAttribute("file");
				if (filePath.startsWith("/") || filePath.startsWith("\\")) {
					filePath = Utils.normalizePath(filePath.substring(1), true);
				}

				XmlDocument xml = XmlDocument.create();

				InputStream input = this.resourceLoader.openStream(filePath, this.encryptFiles);

				try {
					if(input == null) {
						throw new NullPointerException("Cannot load security config file " + filePath);
					}
					xml.load(this.androidContext, path, input, strict);
				} finally {
					Utils.closeQuietly(input);
				}

				XmlNode root = xml.getRoot();
				if (root == null) {
					throw new NullPointerException("Cannot load security config file " + filePath + ", root node is empty");
				}

				XmlNode securityNode = root.selectNode("network");
				if (securityNode == null) continue;

				NetworkConfig networkConfig = new NetworkConfig();

				XmlNode textNode = securityNode.selectNode("allow-cleartext-traffic");
				if (textNode != null) {
					networkConfig.setAllowCleartextTraffic(textNode.getBooleanValue(true));
				}

				XmlNode sslNode = securityNode.selectNode("ssl-config");
				if (sslNode != null) {
					SslConfig sslConfig = new SslConfig();

					for (XmlNode domainNode : (Iterable<XmlNode>) sslNode.getChildNodesByName("domain")) {
						DomainConfig domainConfig = new DomainConfig(domainNode.getAttribute("value"));

						Iterator hostNodes = domainNode.getChildNodesByName("allowed-hostname").iterator();
						while (hostNodes.hasNext()) {
							domainConfig.addAllowedHostname(((XmlNode) hostNodes.next()).getAttribute("value"));
						}

						Iterator pinNodes = domainNode.getChildNodesByName("certificate-pin").iterator();
						while (pinNodes.hasNext()) {
							domainConfig.addCertificatePin(((XmlNode) pinNodes.next()).getAttribute("value"));
						}

						sslConfig.addDomain(domainConfig);
					}

					networkConfig.setSslConfig(sslConfig);
				}

				securityConfig.addNetworkConfig(networkConfig);
			}

			applySecurityConfig();
		}
	}

	public ThreadContext getThreadContext() {
		return (ThreadContext) contextHolder.get();
	}

	@ScriptAllowed
	public Object variantToString(Object... args) {
		return variantToString2(args);
	}

	public final void registerMethod(String group, MethodSignature method) {
		String key = group.trim().toLowerCase();
		Map methods = (Map) this.methodsByGroup.get(key);
		if (methods == null) {
			methods = new Hashtable();
			this.methodsByGroup.put(key, methods);
		}
		methods.put(method.getName().trim().toLowerCase(), method);
	}

	public void includeScriptFile(String path, String encoding, ParamSet result) {
		try {
			Context context = this.androidContext;
			// The cached copy is dropped when the host asks for files to be reloaded
			if (context instanceof AppContext && ((AppContext) context).isDevelopmentMode()) {
				this.scriptIncludes.remove(path);
			}
			ScriptBlock scriptBlock = (ScriptBlock) this.scriptIncludes.get(path);
			if(scriptBlock != null) {
				if(result != null) {
					result.getList().addElement(scriptBlock);
				}
			} else {
				if(path.startsWith("/") || path.startsWith("\\")) {
					path = Utils.normalizePath(path.substring(1), true);
				}
				if (TextUtils.isEmpty(encoding)) {
					encoding = "ISO-8859-1";
				}

				InputStream input = this.resourceLoader.openStream(path, this.encryptFiles);
				if(input == null) {
					throw new ScriptException(-1, "VBScript include file load failed: " + path);
				}
				BufferedReader reader = null;
				InputStreamReader streamReader = null;
				String source;
				try {
					streamReader = new InputStreamReader(input, encoding);
					reader = new BufferedReader(streamReader);
					StringBuilder builder = new StringBuilder();
					while (true) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						builder.append(line);
						builder.append("\r\n");
					}
					source = builder.append("\r\n").toString();
				} finally {
					Utils.closeAllQuietly(reader, streamReader, input);
				}

				ScriptParser parser = new ScriptParser(path, this.messages);
				parser.append("\r\n");
				parser.append(source);
				ScriptBlock unit = parser.parse();
				if(unit == null) {
					throw new ScriptException(-1, "VBScript include file load failed: " + path);
				}
				Vector subNodes = unit.getSubNodes();

				for(int x = 0; x < subNodes.size(); ++x) {
					ScriptUnit item = (ScriptUnit) subNodes.elementAt(x);
					item.setScriptFile(path);
				}

				this.scriptIncludes.put(path, unit);
				if(result != null) {
					result.getList().addElement(unit);
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public DebugContext getDebugContext() {
		if (this.debugHolder == null) {
			this.debugHolder = new ThreadLocal();
		}

		DebugContext context = (DebugContext) this.debugHolder.get();

		if (context == null) {
			ThreadLocal holder = this.debugHolder;
			context = new DebugContext("Thread:" + StringUtils.asString(Thread.currentThread().getName()));
			holder.set(context);
			this.debugContexts.add((DebugContext) this.debugHolder.get());
		}

		boolean requested = this.breakRequested;
		if (requested) {
			context.setBreakRequested(requested);
			context.setBreakPending(breakPending);
			context.setBreakAll(breakAll);
			context.setStepMode(1);
			breakAll = false;
			breakPending = false;
			this.breakRequested = false;
		}

		return context;
	}

	@ScriptAllowed
	public Object writeConsoleString(Object... args) {
		return writeConsoleString2(args);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.pushExit?1:0);
		dest.writeString(appName);
		ParcelUtils.writeMap(dest, collections);
	}

	public final byte[] requestBreak() {
		Break(true);
		breakPending = true;
		breakRequested = true;
		breakAll = true;
		XOneJavascript.signalDebugger();
		return null;
	}

	public String getSystemValue(String key) {
		if (this.systemValues == null) {
			this.systemValues = new Hashtable();
		}

		String value = (String) this.systemValues.get(key);
		if(value != null) {
			return value;
		} else if("##MID##".equals(key)) {
			XoneConnectionData connData = this.GetConnection();
			if(connData != null) {
				value = String.valueOf(connData.getMID());
				this.systemValues.put("##MID##", value);
				return value;
			}
		}

		return null;
	}

	@Override
	public XoneDataObject LogonUser(String login, String password, String language) throws Exception {
		return this.LogonUser(login, password, language, false);
	}

	@Override
	public XoneError getError() {
		ThreadLocal holder = this.errorHolder;
		if (holder == null) {
			return null;
		}
		XoneError error = (XoneError) holder.get();
		if (error == null) {
			error = new XoneError();
			this.errorHolder.set(error);
		}
		return error;
	}

	public Object secondsSinceMidnight() {
		long now = Calendar.getInstance().getTime().getTime();
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		return (double) ((now - midnight.getTime().getTime()) / 1000L);
	}

	@Override
	public XoneDataObject LogonUser(String login, String password, String language, boolean skipCheck) throws Exception {
		XoneDataCollection usuarios = this.findCollection("Usuarios");
		if(usuarios == null) {
			throw new Exception(this.messages.getMessage("SYS_MSG_APP_LOGONNOUSERCOLL", language));
		} else {
			XoneDataObject dataObject = null;
			if(usuarios.getConnection() instanceof DynamicConnectionData) {
				usuarios.getConnection().addExtendedProperty("logincall", "true");
			}

			dataObject = usuarios.get("LOGIN", login);
			usuarios.getConnection().removeExtendedProperty("logincall");
			if(dataObject == null) {
				String msg = this.messages.getMessage("SYS_MSG_APP_LOGONUSERNOTFOUND", language);
				msg = msg.replace("{0}", login);
				throw new Exception(msg);
			} else {
				if(!skipCheck) {
					SignatureVerifier verifier = null;
					if(dataObject instanceof SignatureVerifier) {
						verifier = (SignatureVerifier) dataObject;
					}

					if(verifier != null) {
						Object[] actual = new Object[1];
						actual[0] = password;
						if(!verifier.verify(actual)) {
							return null;
						}
					} else {
						String expected = (String) dataObject.get("PWD");
						if(StringUtils.isEmpty(password)) {
							if(!StringUtils.isEmpty(expected)) {
								return null;
							}
						} else if(!password.equals(expected)) {
							return null;
						}
					}
				}

				currentUser = dataObject;

				if(usuarios.getConnection() instanceof DynamicConnectionData) {
					try {
						if(currentUser != null) {
							usuarios.getConnection().addExtendedProperty("xoneuser", currentUser.GetRawStringField("LOGIN"));
							usuarios.getConnection().addExtendedProperty("xonepass", currentUser.GetRawStringField("PWD"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				XoneDataObject empresa = dataObject.getMappedObject("IDEMPRESA");
				if(empresa == null) {
					return dataObject;
				} else {
					this.applyCompanyData(empresa);
					return dataObject;
				}
			}
		}
	}

	public ScriptExecutor getScriptExecutor() {
		return null;
	}

	public final boolean setDebugStepMode(int mode) {
		getDebugContext().setStepMode(mode);
		return true;
	}

	public final byte[] getLocalVariables() {
		ThreadLocal holder = this.contextHolder;
		byte[] result = null;
		if (holder == null) {
			return null;
		}
		Utils.log("XOneAndroidFramework", " +++ GetLocalVariables Enter.");
		DebugContext context;
		synchronized (debugLock) {
			DebugContext stopped = this.stoppedContext;
			if (stopped != null && stopped.isStopped()) {
				context = this.stoppedContext;
			} else {
				context = null;
			}
		}
		if (context != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			if (context.getLanguage() == 2) {
				XOneJavascript.signalDebugger();
			} else {
				List names = context.getFrame().getScope().getVariableNames();
				if (names != null) {
					for (int i = 0; i < names.size(); i++) {
						String name = (String) names.get(i);
						Variable variable = (Variable) context.getFrame().getScope().getVariable(name, Defaults.LOCAL);
						Object value = null;
						try {
							value = variable.getValue();
						} catch (Exception e) {
							// A value that cannot be read is reported as Empty
						}
						String text = "Empty";
						if (value != null) {
							text = value.toString();
						}
						try {
							// Name and value, each terminated by a zero byte
							StringUtils.writeString(name, stream);
							stream.write(0);
							StringUtils.writeString(text, stream);
							stream.write(0);
						} catch (IOException e) {
							// Writing to memory does not fail
						}
					}
				}
			}
			result = stream.toByteArray();
			Utils.closeQuietly(stream);
			Utils.log("XOneAndroidFramework", " +++ GetLocalVariables Out.");
		}
		return result;
	}

	public void fireOnLogonEvents() {
		XmlNode collPropsNode = rootNode.selectNode("collprops");
		if (collPropsNode != null) {
			XmlNodeList collNodes = collPropsNode.getChildNodesByName("coll");
			for (int i = 0; i < collNodes.count(); i++) {
				XmlNode collNode = collNodes.get(i);
				if (collNode.selectNode("onlogon") != null) {
					XoneDataCollection collection = GetCollection(XmlUtils.getAttribute(collNode, "name"));
					if (collection != null) {
						collection.ExecuteCollAction("onlogon");
					}
				}
			}
		}
	}

	public Set getInheritedSet(XoneDataCollection collection) {
		if (this.inheritedSets == null) {
			return null;
		}
		String name = collection.getName();
		Set set = (Set) this.inheritedSets.get(name);
		XoneDataCollection parentCollection = collection.getParentCollection();
		if (parentCollection != null) {
			Set parentSet = getInheritedSet(parentCollection);
			if (parentSet != null) {
				if (set == null) {
					return parentSet;
				}
				set.addAll(parentSet);
				return set;
			}
		}
		return set;
	}

	@ScriptAllowed
	public Object writeConsoleString(l0_2 ex)
	{
		if (ex == null) {
			return null;
		}
		Throwable localThrowable = ex.e0();
		if ((localThrowable instanceof q1_2)) {
			localThrowable = ((q1_2)localThrowable).b();
		}
		if (localThrowable != null) {
			logError(localThrowable);
		}
		return null;
	}

	@Override
	public int InitMasterData(IniFile ini) {
		String licString = ini.getString("License");
		if(!TextUtils.isEmpty(licString) && licString.length() != 24) {
			return -2;
		}
		this.fileDownloadUrl = ini.getString("FileDownloadURL");
		if(TextUtils.isEmpty(this.connString = ini.getString("ConnString"))) {
			this.connString = "bd/gestion.db";
		} else {
			this.connString = this.connString.replace("\\", "/");
		}
		this.operIdLength = ini.getInt("OperIdLength", 100);
		this.rowIdLength = ini.getInt("RowIdLength", 35);
		this.cryptoData = new HashMap();
		this.cryptoData.put("passphrase", ini.getStringOrDefault("PassPhrase", "PASSPHRASE_PLACEHOLDER"));
		this.cryptoData.put("salt", StringUtils.toKeyBytes(ini.getString("Salt"), "SALT_PLACEHOLDER".getBytes(), 16));
		this.cryptoData.put("isv", StringUtils.toKeyBytes(ini.getString("ISV"), "ISV_PLACEHOLDER_".getBytes(), 16));
		this.cryptoData.put("logonkey", ini.getStringOrDefault("LogonKey", "LOGON_KEY_PLACEHOLDER"));
		this.cryptoData.put("mask", ini.getInt("Mask", 1));
		this.license = licString;

		this.applyLengths(licenseOperLength(licString), licenseRowLength(this.license));

		return 0;
	}

	@Override
	public void ClearCollPropValueCaches(String paramString1, String paramString2, String paramString3)
	{
		if (!this.collPropCache.containsKey(paramString1)) {
			ConcurrentHashMap localConcurrentHashMap1 = new ConcurrentHashMap();
			this.collPropCache.put(paramString1, localConcurrentHashMap1);
		}
		Map localMap2 = (Map) this.collPropCache.get(paramString1);
		if (!localMap2.containsKey(paramString2)) {
			localMap2.put(paramString2, new ConcurrentHashMap());
		}
		Map localObject = (Map) localMap2.get(paramString2);
		if (!localObject.containsKey(paramString3)) {
			localObject.put(paramString3, new ConcurrentHashMap());
		}
		Map localObject2 = (Map) localObject.get(paramString3);
		if (localObject2 != null) {
			localObject2.clear();
		}
	}

	@ScriptAllowed
	public Object setGlobalMacro(Object... args) {
		Utils.checkArgsPresent("SetGlobalMacro", args);
		Utils.checkArgCount("SetGlobalMacro", args, 2);
		String key = StringUtils.asString(args[0]);
		String value = StringUtils.asString(args[1]);
		if(TextUtils.isEmpty(key)) {
			throw new NullPointerException("SetGlobalMacro" + "(): Empty macro name");
		} else {
			this.setGlobalMacro(key, value);
			return null;
		}
	}

	public XoneApplication(Parcel in) {
		this.platform = "android";
		this.globalScope = new Hashtable();
		this.collPropCache = new ConcurrentHashMap();
		this.applicationId = "1";
		this.operIdLength = 100;
		this.rowIdLength = 35;
		this.cacheEnabled = true;
		this.cssExtendsDefaultNodes = false;
		this.autoCommit = true;
		this.runningThreads = new HashSet();
		this.resourceLoader = this;
		this.pushExit = in.readInt() != 0;
		this.appName = in.readString();
		this.connections = new Hashtable();
		this.collections = ParcelUtils.readHashtable(in, XoneDataCollection.class);
		for (XoneDataCollection collection : (Collection<XoneDataCollection>) this.collections.values()) {
			collection.attachApplication(this);
		}
		this.collectionsByName = new Hashtable();
		this.namedMaps = new Hashtable();
		this.objectSaver = new ObjectFormatter();
		this.consoleBuffer = new StringBuilder();
		this.valueStack = new Vector();
		this.errorHolder = new ThreadLocal();
		this.contextHolder = new ThreadLocal();
		this.methodsByGroup = new Hashtable();
		this.systemValues = new Hashtable();
		this.debugPort = 7797;
		this.debugSemaphore = new Semaphore(1);
		this.debugLock = new Object();
		this.debugContexts = new ArrayList();
		(this.debugHolder = new ThreadLocal()).set(new DebugContext("MainThread"));
		this.getDebugContext().setStepMode(4);
		this.debugContexts.add(this.getDebugContext());
		this.breakpoints = new ArrayList();
		this.requestCounter = new AtomicInteger(0);
		this.messages = new LocaleStrings("EN");
		this.collectionList = new ArrayList();
		this.collectionCaches = new Hashtable();
		this.collectionMaps = new Hashtable();
		this.visualConditions = "";
		this.deviceId = "";
		this.openCollections = new ArrayList();
		this.charWidthCompatibility = false;
		this.cachedCollections = new Hashtable();
		this.classCache = new Hashtable();
		this.defaultCollections = new Hashtable();
		this.initialized = true;
		this.runningThreads.clear();
	}

	@Override
	public boolean IsScriptExecute() {
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static class ParcelableCreator implements Parcelable.Creator {
		@Override
		public XoneApplication createFromParcel(Parcel parcel) {
			return new XoneApplication(parcel);
		}

		@Override
		public XoneApplication[] newArray(int size) {
			return new XoneApplication[size];
		}
	}
}
