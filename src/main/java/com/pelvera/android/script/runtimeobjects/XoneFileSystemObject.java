/*
 * Gives scripts file-system helpers over path strings, reached either through Invoke by lowercased
 * name or through the public @ScriptAllowed methods; both routes call the same Internal helpers.
 * CopyFile and DeleteFile return null on a wrong argument count, while a missing path in
 * DeleteFile, FileLen or Dir raises a SourceParseException carrying the current script line. Dir
 * is the only call with state: given a directory it stores that directory's listing and returns
 * the first entry, and later calls with a null array or an empty path step through the stored
 * listing.
 */
package com.pelvera.android.script.runtimeobjects;

import invocation.CallContext;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.SourceParseException;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import app.util.StringUtils;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

@Keep
@ScriptAllowed
public final class XoneFileSystemObject implements IRuntimeObject {

	private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

	/**
	 * Index in sFileList of the entry Dir returned last. It is reset to 0 whenever a new directory
	 * is listed.
	 */
	private int nCurrentFile;
	/**
	 * Bare names from File.list for the last directory given to Dir, not full paths. It is null
	 * after Dir was given a plain file.
	 */
	private String[] sFileList;

	private final ScriptEnvironment scriptRuntime;

	public XoneFileSystemObject(final ScriptEnvironment scriptRuntime) {
		this.scriptRuntime = scriptRuntime;
	}

	// INTERNAL FUNCTIONS
	private static Object InternalCopyFile(final Object[] args) {
		Utils.checkArgsPresent("CopyFile", args);
		// Two or three arguments are accepted; any other count returns null without copying. A
		// missing source is skipped without error.
		if (args.length != 2 && args.length != 3) {
			return null;
		}

		String source = StringUtils.toText(args[0]);
		String destination = StringUtils.toText(args[1]);
		File fSrc = new File(source);
		if (fSrc.exists()) {
			Utils.copyFile(fSrc, new File(destination));
		}

		return null;
	}

	private Object InternalDeleteFile(final Object[] args) {
		Utils.checkArgsPresent("DeleteFile", args);
		if (args.length != 1) {
			return null;
		}

		String fileSpec = StringUtils.toText(args[0]);
		File file = new File(fileSpec);
		if (!file.exists()) {
			// Unlike CopyFile, a missing file is an error here.
			throw new SourceParseException("File Not Found", -2, scriptRuntime.getCurrentLine());
		}
		//noinspection ResultOfMethodCallIgnored
		file.delete();
		return null;
	}

	private String InternalDir(final Object[] args) {

		// A null array steps through the stored listing instead of listing a new path.
		if (args == null) {
			///Directory already Set
			if ((sFileList == null) || (sFileList.length == 0)) {
				return "";
			}
			// Stops at the last entry instead of wrapping: with three entries, listing returns
			// entry 0, the next two calls return entries 1 and 2, and every later call returns an
			// empty string.
			if (nCurrentFile >= sFileList.length - 1) {
				return "";
			}
			nCurrentFile++;
			return sFileList[nCurrentFile];
		}

		if (args.length != 1) {
			return "";
		}
		// This is a cast, not a conversion, so a non-String argument throws ClassCastException.
		final String sPath = (String) args[0];

		///Path is void
		if (TextUtils.isEmpty(sPath)) {
			if ((sFileList == null) || (sFileList.length == 0)) {
				return "";
			}
			if (nCurrentFile >= sFileList.length - 1) {
				return "";
			}
			nCurrentFile++;
			return sFileList[nCurrentFile];
		}

		///Else Update Directory and return first file
		File fCurrentPath = new File(sPath);
		if (!fCurrentPath.exists()) {
			throw new SourceParseException("Directory Not Found", -2, scriptRuntime.getCurrentLine());
		}
		if (!fCurrentPath.isDirectory()) {
			// A plain file clears the listing, so later steps return an empty string, and its
			// absolute path is returned instead of a name.
			sFileList = null;
			return fCurrentPath.getAbsolutePath();
		}

		nCurrentFile = 0;
		// File.list gives null on an I/O error, which the next line handles, and its entries come
		// in no guaranteed order.
		sFileList = fCurrentPath.list();
		return (sFileList != null && sFileList.length > 0) ? sFileList[nCurrentFile] : "";
	}

	private static Object InternalFileDateTime(final Object[] args) {
		Utils.checkArgsPresent("FileDateTime", args);
		String fileSpec = StringUtils.toText(args[0]);
		File file = new File(fileSpec);
		// Returns the last-modified time in milliseconds as a Long, or null for a missing path.
		return file.exists() ? file.lastModified() : null;
	}

	private long InternalFileLen(final Object[] args) {
		Utils.checkArgsPresent("FileLen", args);
		Utils.checkArgCount("FileLen", args, 1);

		String fileSpec = StringUtils.toText(args[0]);
		File file = new File(fileSpec);

		if (!file.exists()) {
			throw new SourceParseException("File not found.", -1, scriptRuntime.getCurrentLine());
		}
		return file.length();
	}

	private static Object InternalMakeDirectory(final Object[] args) {
		Utils.checkArgsPresent("MkDir", args);

		String pathName = StringUtils.toText(args[0]);
		File newDirectory = new File(pathName);
		if (!newDirectory.exists()) {
			// mkdirs also creates any missing parent directories.
			newDirectory.mkdirs();
		}
		return null;
	}

	private static Object InternalMoveFile(final Object[] args) {
		Utils.checkArgsPresent("CopyFile", args);

		// Moves by copying and then deleting the source. Any other argument count does nothing and
		// returns null.
		if (args.length == 2) {
			String source = StringUtils.toText(args[0]);
			String destination = StringUtils.toText(args[1]);
			File fSrc = new File(source);
			if (fSrc.exists()) {
				Utils.copyFile(fSrc, new File(destination));
				//noinspection ResultOfMethodCallIgnored
				fSrc.delete();
			}
		}
		return null;
	}

	private static Object InternalRemoveDirectory(final Object[] args) {
		Utils.checkArgsPresent("RmDir", args);

		String pathName = StringUtils.toText(args[0]);
		File delDirectory = new File(pathName);
		if (delDirectory.exists()) {
			//noinspection ResultOfMethodCallIgnored
			delDirectory.delete();
		}
		return null;
	}

	/**
	 * Only five names get descriptors. FileCopy, FileDateTime, MoveFile, MkDir and RmDir are
	 * reachable through Invoke but have no descriptor.
	 */
	private static Map<String, MethodSignature> createTypeInfoData() {
		Map<String, MethodSignature> map = new Hashtable<>();
		ScriptDescriptor sd;

		sd = new ScriptDescriptor("CopyFile", StateConstants.firstState);
		sd.addParameter("source", 1, false);
		sd.addParameter("destination", 1, false);
		sd.addParameter("overwrite", 6, true);
		map.put(sd.getName().toLowerCase(Locale.US), sd);

		sd = new ScriptDescriptor("DeleteFile", StateConstants.firstState);
		sd.addParameter("filespec", 1, false);
		sd.addParameter("force", 6, true);
		map.put(sd.getName().toLowerCase(Locale.US), sd);

		sd = new ScriptDescriptor("Kill", StateConstants.firstState);
		sd.addParameter("filespec", 1, false);
		map.put(sd.getName().toLowerCase(Locale.US), sd);

		sd = new ScriptDescriptor("Dir", StateConstants.firstState);
		sd.addParameter("filespec", 1, true);
		map.put(sd.getName().toLowerCase(Locale.US), sd);

		sd = new ScriptDescriptor("FileLen", StateConstants.firstState);
		sd.addParameter("filespec", 1, false);
		map.put(sd.getName().toLowerCase(Locale.US), sd);

		return map;
	}

	@ScriptAllowed
	public Object copyFile(final Object... params) {
		return InternalCopyFile(params);
	}

	@ScriptAllowed
	public Object deleteFile(final Object... params) {
		return InternalDeleteFile(params);
	}

	@ScriptAllowed
	public Object dir(final Object... params) {
		return InternalDir(params);
	}

	@ScriptAllowed
	public Object fileLen(final Object... params) {
		return InternalFileLen(params);
	}

	@ScriptAllowed
	public Object kill(final Object... params) {
		// Kill behaves exactly like DeleteFile.
		return InternalDeleteFile(params);
	}

	@Override
	public MethodSignature GetTypeInfo(final String sMethodName) {
		String m = sMethodName.toLowerCase(Locale.US);
		return mapTypeInfo.containsKey(m) ? mapTypeInfo.get(m) : null;
	}

	@Override
	public Object Invoke(final String functionName, final CallContext callContext, final Object[] parameters) {
		// callContext is not used, and unknown names fall through to return null rather than
		// throwing.
		String m = functionName.toLowerCase(Locale.US);
		switch (m) {
			case "filecopy":
			case "copyfile":
				return InternalCopyFile(parameters);
			case "deletefile":
			case "kill":
				return InternalDeleteFile(parameters);
			case "filelen":
				return InternalFileLen(parameters);
			case "dir":
				return InternalDir(parameters);
			case "filedatetime":
				return InternalFileDateTime(parameters);
			case "movefile":
				return InternalMoveFile(parameters);
			case "mkdir":
				return InternalMakeDirectory(parameters);
			case "rmdir":
				return InternalRemoveDirectory(parameters);
		}

		return null;
	}

	@Override
	public Object GetPropertyManager(final String propertyName, final Object[] parameters) {
		return null;
	}

	@Override
	public String getName() {
		return "FileSystemObject";
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public ScriptStack getScope() {
		return null;
	}
}
