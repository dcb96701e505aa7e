/*
 * Declares the application-wide contract that scripts and views program against. It covers busy
 * and terminating flags, file and database paths, configuration nodes, visual conditions, CSS
 * lookups, master-data loading, user logon, debugging and tracking of running tasks. It links the
 * other interfaces in this package: GetCollection hands out IXoneCollection, getUser and
 * getCompany return IXoneObject, and getUserInterface returns IRuntimeObject. Because it extends
 * DebugListener and redeclares several of its methods, one implementing object serves both as the
 * application and as a debug listener.
 */
package com.pelvera.interfaces;

import css.StyleSheet;
import css.StyleBlock;

import app.script.ScriptLanguage;

import android.os.AsyncTask;

import androidx.annotation.Keep;

import com.pelvera.annotations.ScriptAllowed;

import app.util.IniFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import runtime.DebugCommand;

import app.core.ContentSource;
import app.core.NodeProvider;
import app.core.XmlNode;
import app.core.AppContext;
import app.core.Stateful;
import app.core.SqlError;
import app.core.DebugListener;

import app.config.AssistantConfig;
import security.SecurityConfig;

@SuppressWarnings("unused")
@ScriptAllowed
@Keep
public interface IXoneApp extends DebugListener{

    void	setisbusy(boolean value);
    boolean	isbusy();
    /**
     * Stores an XmlNode under a collection key, but getEntryPointCollection reads that key back as
     * a String, so callers get a value of a different type from the one they registered; the login
     * pair below has the same shape.
     */
    void 	addEntryPointCollection(XmlNode node, String collection);
    String 	getEntryPointCollection(String collection);
    void 	addLoginCollection(XmlNode node, String collection);
    String 	getLoginCollectionName(String collection);
    boolean	isDebugMode();
    String 	getFilesPath();
    String 	GetApplicationId();
    boolean	isTerminating();
    void 	TerminateApp();
    String 	getMainConnectionString();
    String 	getEntIdOwner();
    String 	getEntIdColl();
    String 	getEntIdLevel();
    /**
     * Takes a plain Object, while getUserInterface returns IRuntimeObject, so the compiler does
     * not check that the stored value can be returned as that type.
     */
    void 	setUserInterface(Object uI);
    /**
     * Takes a whole condition string, and replaceAll picks between replacing and merging;
     * AddVisualCondition and RemoveVisualCondition change one condition at a time.
     */
    void 	SetVisualConditions(String conditions, boolean replaceAll);
    String 	GetCurrentVisualConditions();
    List<String> GetCurrentVisualConditionsDescriptors();
    Map<String,List<String>> GetVisualConditionsDescriptors();
    /**
     * The entry point from the application into its data: the returned IXoneCollection yields
     * IXoneObject items, and each item leads back here through getOwnerApp.
     */
    IXoneCollection GetCollection(String name);
    Object 	PopValue();
    Object 	GetDbmsNode(String name);
    /**
     * Pairs with getError below: a caller checks the flag first and then reads the SqlError.
     */
    boolean ContainsError();
    SqlError getError();
    void 	setDatemask(String datemask);
    String	getDatemask();
    String 	getDownloadFileURL();
    String 	getLicense();
    int 	getTabsMode();
    void 	setTabsMode(int tabsMode);
    ContentSource getMessageHolder();
    boolean isImageValuePriorized();
    void 	setImageValuePriorized(boolean priority);

	void	setOverridenEntryPoint(String entryPoint);
	XmlNode	getAppNode();

	void	setObjectPrefix(String objectPrefix);

	String	getApplicationName();
	void	setApplicationName(String appName);
    String	getDataBasePath();
	
	void	setIsEncrypt(boolean encrypted);
	boolean	isEncryptFiles();

	IXoneObject getCurrentCompany();

	XmlNode getConfigFile();

	XmlNode GetConfigurationNode();

	String	getUserIdColl();
	void	setUserIdColl(String userIdColl);
	
	IRuntimeObject getUserInterface();

	int		getMappingVersion();
	int			getScriptOptimizationLevel();
	void    	setGlobalMacro(String sName, String sContent);
	/**
	 * Reports success as a boolean, while the two InitMasterData overloads return an int and read
	 * from either a raw stream or a parsed IniFile.
	 */
	boolean  	Initialize(String filePath);
	int			InitMasterData(InputStream stream);
	int			InitMasterData(IniFile iniFile);
	/**
	 * Declared to throw any Exception, so every caller must catch or rethrow it; the four-argument
	 * overload adds only the hasToPush flag.
	 */
	IXoneObject	LogonUser(String sUserName, String sPassword, String sVariableScript) throws Exception;
	IXoneObject	LogonUser(String sUserName, String sPassword, String sVariableScript, boolean hasToPush) throws Exception;

	/**
	 * Registers a parsed stylesheet; the Find methods below look it up by file name, or look up a
	 * single StyleBlock by file and class name.
	 */
	void	AddNewCssParserByFileName(StyleSheet cssFile);

	StyleSheet FindCssParserByFileName(String fileName);

	StyleBlock FindStylesheetByFileAndClassName(String fileName, String sPropName);

	StyleBlock FindStylesheetByClassName(String sFileName, String propName);

	boolean IsConditionalCssLoaded(String condition);

	void ClearCollPropValueCache(String collName);
	/**
	 * The no-argument overload covers every collection, while the overloads around it narrow the
	 * clearing to one collection, or to one property and its old value.
	 */
	void	ClearCollPropValueCaches();

	void 	ClearCollPropValueCaches(String sCollName, String sProperyName,
									 String sOldVal);

	AssistantConfig getAppMachineLearningData();

	Map<String, Object> getCryptoData();

	boolean getCodeChanged();

	void AddVisualCondition(String strCondition);
	void RemoveVisualCondition(String strCondition);

	boolean isReady();

	String getAppPath();
	void setAppPath(String path);
	void setRootPath(String path);
	void setSDCardPath(String path);
	void setFilesPath(String filesPath);
    String getRootPath();

    @Override
    boolean CheckBreakpoint(String filePath, int line);
    void AddBreakpoint(String filePath, int line);
	/**
	 * Takes the command with a raw byte payload and returns a raw byte reply; no data format is
	 * fixed at this level.
	 */
	byte[] ProcessDebuggingCommand(DebugCommand command, byte[] data);
	void StartDebugging();
	void StopDebugging();
    /**
     * Returns the DebugListener type that this interface itself extends.
     */
    DebugListener getDebugger();
	Stateful getDebugContext();

	@SuppressWarnings("UnusedParameters")
    boolean WrapLoadIncludeFile(Object[] args);

	//-----Multithreading---------------
	@Override
	boolean getPropagateBreak();
	/**
	 * The wildcard type accepts any AsyncTask; removeFromRunningThreads takes the same type, so
	 * each task added should be removed with the same reference.
	 */
	void addToRunningThreads(AsyncTask<?, ?, ?> task);
	void removeFromRunningThreads(AsyncTask<?, ?, ?> task);
	boolean checkStackValueClass(Class<?> valueClass);
	boolean getPushExit();
	/**
	 * Sets the value that getPushExit returns, even though the parameter is named aPropagateExit.
	 */
	void setPushExit(boolean aPropagateExit);
	//-----Multithreading---------------

	//---DevelopObject Support---
	String DevelopObjectValue(Object sValue, String sProperty);
	SecurityConfig getSecurityConfig();
	@Override
	boolean getBreakPending();
	AppContext getAndroidApp();
	boolean SyncExecution();

	void	setEntIdOwner(String entIdOwner);
	void	setEntIdColl(String entIdColl);
	void	setEntIdLevel(String entIdLevel);
	boolean isSqlProfilerMode();

	Object   getCurrency();

	@Override
	Object getCurrentBlock();
	@Override
	void   setCurrentBlock(Object engine);

	IXoneObject getUser();
	IXoneObject getCompany();

	@Override
	void Break(boolean isBreak);
	@Override
	void InstructionCompleted();
	boolean IsScriptExecute();

	Object GetConnection();

	/**
	 * Reads the config and map data from two separate streams and can fail with either IOException
	 * or JSONException, which callers must handle.
	 */
	NodeProvider LoadConfigFile(String sFileName, InputStream configFile, InputStream mapFile,
								boolean bIsEncryptedDataFromMap, int nMappingVersion)
			throws IOException, JSONException;

	ScriptLanguage getDefaultScriptLanguage();

	@Override
	void InstructionReady();

    /**
     * Pairs with setCharWidthCompatibility below as the getter and setter of one flag.
     */
    boolean isCharWidthCompatibility();

	void setCharWidthCompatibility(boolean aEnable);

	@Override
	void ScopeChanged();
}
