/*
 * Gives scripts a sequential file handle with at most one open stream at a time. Open resolves a
 * path through Utils.getFileFromPath and opens it for writing in mode 2, or for reading in any
 * other mode. The read calls (Input, InputB, LineInputString, InputFields, EOF, Loc) need the
 * input stream, and the write calls (LinePrint, Put, WriteFields) need the output stream;
 * otherwise they raise a "No file opened" error. Line reads share one buffered reader, created on
 * first use, and set the end-of-file flag that EOF reports. Close, Delete and a new Open all close
 * the streams and clear that flag.
 */
package com.pelvera.android.script.runtimeobjects;

import invocation.CallContext;
import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.SourceParseException;
import app.core.StateConstants;
import app.error.Throwables;
import app.script.ScriptDescriptor;
import app.util.StringUtils;
import app.util.ValueConverter;

import android.content.Context;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IRuntimeObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

@Keep
public final class XoneFileObject implements IRuntimeObject {

	/**
	 * Keys are lowercased so GetTypeInfo can look names up case-insensitively. Only these nine
	 * names have descriptors, though Invoke accepts more.
	 */
	private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

	/**
	 * Its application context must be an AppContext, because openFile casts it to get the version
	 * and language used to resolve paths.
	 */
	private final Context context;
	/**
	 * Set by Open (true for an empty file) and by the two line-read calls, and cleared by
	 * closeStreams. Input and InputB never update it.
	 */
	private boolean bEndOfFile;

	/**
	 * Only one of fis and fos is set after Open, because Open closes both first and then opens one
	 * according to the mode.
	 */
	private FileInputStream fis;
	private FileOutputStream fos;
	/**
	 * Wraps fis and reads ahead from it, so after a line read Loc counts the bytes the reader has
	 * buffered as consumed.
	 */
	private BufferedReader br;
	/**
	 * Kept after Close, so Delete, LOF and DateCreated still refer to the last opened path.
	 */
	private File file;

	private final ScriptEnvironment scriptRuntime;

	public XoneFileObject(final Context context, final ScriptEnvironment scriptRuntime) {
		this.context = context;
		this.scriptRuntime = scriptRuntime;
		bEndOfFile = false;
	}

	private boolean closeFile() {
		closeStreams();
		return true;
	}

	private void closeStreams() {
		// The fields are nulled after closing so that later read or write calls report that no
		// file is open.
		Utils.closeAll(br, fis, fos);
		br = null;
		fis = null;
		fos = null;
		bEndOfFile = false;
	}

	private static Map<String, MethodSignature> createTypeInfoData() {
		Map<String, MethodSignature> map = new Hashtable<>();

		ScriptDescriptor sd = new ScriptDescriptor("Open", StateConstants.firstState);
		sd.addParameter("file", 1, false);
		sd.addParameter("mode", 2, false);
		sd.addParameter("access", 2, true);
		map.put((sd.getName().toLowerCase(Locale.US)), sd);

		sd = new ScriptDescriptor("LinePrint", StateConstants.firstState);
		sd.addParameter("data", 1, false);
		map.put((sd.getName().toLowerCase(Locale.US)), sd);

		sd = new ScriptDescriptor("LineInputString", StateConstants.firstState);
		map.put((sd.getName().toLowerCase(Locale.US)), sd);

		sd = new ScriptDescriptor("InputFields", StateConstants.firstState);
		sd.addParameter("fields", 2, false);
		map.put((sd.getName().toLowerCase(Locale.US)), sd);

		sd = new ScriptDescriptor("Close", StateConstants.firstState);
		map.put((sd.getName().toLowerCase(Locale.US)), sd);

		sd = new ScriptDescriptor("Delete", StateConstants.firstState);
		map.put((sd.getName().toLowerCase(Locale.US)), sd);

		sd = new ScriptDescriptor("EOF", StateConstants.firstState);
		map.put((sd.getName().toLowerCase(Locale.US)), sd);

		sd = new ScriptDescriptor("LOC", StateConstants.firstState);
		map.put((sd.getName().toLowerCase(Locale.US)), sd);

		sd = new ScriptDescriptor("LOF", StateConstants.firstState);
		map.put((sd.getName().toLowerCase(Locale.US)), sd);

		return map;
	}

	private Object dateCreated() {
		// Returns the file's last-modified time in epoch milliseconds as a Long, or null before
		// any Open.
		return file != null ? file.lastModified() : null;
	}

	private Object dateLastAccessed() {
		return null;
	}

	private boolean deleteFile() {
		closeStreams();
		// Streams are closed before deleting. With no file ever opened this returns true without
		// doing anything.
		return (file == null) || file.delete();
	}

	private boolean endOfFile() {
		if (fis == null) {
			throwFileNotOpenedException("EndOfFile");
		}
		// Only a read-mode open counts, so after a write-mode Open this still throws.
		return bEndOfFile;
	}

	private String input(final Object... args) {
		Utils.checkArgsPresent("Input", args);
		Utils.checkArgCount("Input", args, 1);

		if (fis == null) {
			throwFileNotOpenedException("Input");
		}
		// A negative count throws NegativeArraySizeException on the next line.
		int length = ValueConverter.toInt(args[0]);
		byte[] bytes = new byte[length];
		int read;

		try {
			read = fis.read(bytes, 0, length);
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
		// At end of stream read returns -1, which is clamped to 0 and gives an empty string. A
		// short read of 3 of 10 bytes decodes only those 3 bytes.
		return new String(bytes, 0, Math.max(read, 0));
	}

	private byte[] inputB(final Object... args) {
		Utils.checkArgsPresent("InputB", args);
		Utils.checkArgCount("InputB", args, 1);

		if (fis == null) {
			throwFileNotOpenedException("InputB");
		}
		int length = ValueConverter.toInt(args[0]);
		byte[] bytes = new byte[length];
		int read;

		try {
			read = fis.read(bytes, 0, length);
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
		// Trims the buffer to the bytes actually read, for example 3 of 10, and gives an empty
		// array at end of stream.
		return Arrays.copyOf(bytes, Math.max(read, 0));
	}

	private Serializable inputFields(final Object... args) {
		Utils.checkArgsPresent("InputFields", args);
		Utils.checkArgCount("InputFields", args, 1);

		if (fis == null) {
			throwFileNotOpenedException("InputFields");
		}
		if (br == null) {
			br = new BufferedReader(new InputStreamReader(fis));
		}

		try {
			String content = br.readLine();
			// As with LineInputString, the last line sets the flag.
			bEndOfFile = (content == null) || !br.ready();
			// Split drops trailing empty fields, so "a,b,,c" gives four fields and "a,b," gives
			// two. At end of file the result is an empty string, not an array, hence the
			// Serializable return type.
			return content != null ? content.split(",") : "";
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private String lineInputString() {
		if (fis == null) {
			throwFileNotOpenedException("LineInputString");
		}
		if (br == null) {
			br = new BufferedReader(new InputStreamReader(fis));
		}

		try {
			String content = br.readLine();
			// The last line sets the flag too, so a loop on EOF reads each line once.
			bEndOfFile = (content == null) || !br.ready();
			return content != null ? content : "";
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private boolean linePrint(final Object... args) {
		Utils.checkArgsPresent("LinePrint", args);
		Utils.checkArgCount("LinePrint", args, 1);

		String sData = StringUtils.toText(args[0]);
		if (fos == null) {
			throwFileNotOpenedException("LinePrint");
		}

		try {
			// Writes the text in the platform default charset, followed by a single newline byte.
			fos.write(sData.getBytes());
			fos.write('\n');
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
		return true;
	}

	private long loc() {
		if (fis == null) {
			throwFileNotOpenedException("Loc");
		}
		try {
			// Position is the length minus the bytes still available: a 100-byte file with 60
			// unread bytes gives 40.
			return file.length() - fis.available();
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private long lof() {
		// Needs no open stream, and gives 0 before any Open.
		return (file != null) ? file.length() : 0;
	}

	private boolean openFile(final Object... args) {
		// Closing first means a failed Open below still leaves no stale stream from an earlier
		// file.
		closeStreams();
		Utils.checkArgsPresent("Open", args);
		Utils.checkArgCount("Open", args, 2);

		String sFile = StringUtils.toText(args[0]);
		int mode = ValueConverter.toInt(args[1]);

		AppContext appContext = (AppContext) context.getApplicationContext();
		final String version = appContext.getVersionName();
		final String language = appContext.getLanguage();
		file = Utils.getFileFromPath(version, language, sFile, false, 1);

		// Mode 2 opens the file for writing, any other mode for reading
		if (mode == 2) {
			try {
				// FileOutputStream creates the file or truncates an existing one.
				fos = new FileOutputStream(file);
			}
			catch (Throwable e) {
				throw sneakyThrow(e);
			}
		} else {
			try {
				fis = new FileInputStream(file);
			}
			catch (Throwable e) {
				throw sneakyThrow(e);
			}
		}
		// Computed after the stream is opened, so in write mode the truncated file has length 0
		// and the flag becomes true.
		bEndOfFile = file.length() == 0;
		return true;
	}

	private boolean put(final Object... args) {
		Utils.checkArgsPresent("Put", args);
		Utils.checkArgCount("Put", args, 1);

		if (fos == null) {
			throwFileNotOpenedException("Put");
		}
		String sContent = StringUtils.toText(args[0]);
		try {
			// Unlike LinePrint, no newline is appended.
			fos.write(sContent.getBytes());
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
		return true;
	}

	private void throwFileNotOpenedException(final String functionName) {
		// Always throws, which is why callers go on to use the stream without a null check.
		throw Throwables.propagate(new SourceParseException(functionName + "(): No file opened", -2, scriptRuntime.getCurrentLine()));
	}

	private boolean writeFields(final Object... args) {
		Utils.checkArgsPresent("WriteFields", args);
		Utils.checkArgCount("WriteFields", args, 1);

		if (fos == null) {
			throwFileNotOpenedException("WriteFields");
		}
		Object content = args[0];
		if (content instanceof String[]) {
			String[] aContent = (String[])content;
			// Arrays.deepToString writes {"a","b"} as "[a, b]", with brackets and a space after
			// each comma, and no newline follows.
			String sData = Arrays.deepToString(aContent);
			try {
				fos.write(sData.getBytes());
			}
			catch (Throwable e) {
				throw sneakyThrow(e);
			}
		} else {
			String sData = StringUtils.toText(content);
			try {
				fos.write(sData.getBytes());
			}
			catch (Throwable e) {
				throw sneakyThrow(e);
			}
		}
		return true;
	}

	@Override
	public MethodSignature GetTypeInfo(final String sMethodName) {
		String m = sMethodName.toLowerCase(Locale.US);
		return mapTypeInfo.containsKey(m) ? mapTypeInfo.get(m) : null;
	}

	@Override
	public Object Invoke(final String sFunctionName, final CallContext callContext, final Object[] args) {
		// Names match case-insensitively. callContext is ignored, so property and method calls
		// behave alike.
		String m = sFunctionName.toLowerCase(Locale.US);

		switch (m) {
			case "open":
				return openFile(args);
			case "datelastaccessed":
				return dateLastAccessed();
			case "datecreated":
				return dateCreated();
			case "lineprint":
				return linePrint(args);
			case "lineinputstring":
				return lineInputString();
			case "put":
				return put(args);
			case "eof":
				return endOfFile();
			case "loc":
				return loc();
			case "lof":
				return lof();
			case "inputb":
				return inputB(args);
			case "input":
				return input(args);
			case "writefields":
				return writeFields(args);
			case "inputfields":
				return inputFields(args);
			case "delete":
				return deleteFile();
			case "close":
				return closeFile();
		}
		// Unknown names throw here, whereas the file-system object returns null for them.
		throw new UnsupportedOperationException(m + "(): Not implemented");
	}

	@Override
	public Object GetPropertyManager(final String propertyName, final Object[] parameters) {
		return null;
	}

	@Override
	public String getName() {
		return "File";
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public ScriptStack getScope() {
		return null;
	}

	// Rethrows any throwable as it is, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
