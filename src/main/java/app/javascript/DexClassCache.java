package app.javascript;

import com.pelvera.android.javascript.XOneJavascript;

import dalvik.system.DexClassLoader;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;

import app.core.AppContext;
import app.error.Throwables;

/**
 * Loaders are cached per dex file through weak references, so an unused loader can be collected.
 * Dead entries are dropped on lookup.
 */
public abstract class DexClassCache {
	public static final Map loaders = new ConcurrentHashMap();

	public static DexClassLoader obtainLoader(AppContext c, File dexFile, boolean alwaysMergeDex) {

		// The dex file must be made read-only before loading; otherwise this throws
		// IllegalStateException.
		if (!dexFile.setReadOnly()) {
			throw new IllegalStateException("Cannot set file " + dexFile.getAbsolutePath() + " as read only");
		}

		// Release any of the nullified references

		System.gc();

		File mergedDex = XOneJavascript.getMergedDexFile();

		// Merging runs only when no live loader exists for the merged file. A negative merge
		// result makes this return null. While a live merged loader exists, the given dex file
		// keeps its own loader: a class dexed after that loader was made is only in its own file.
		if (alwaysMergeDex) {
			if (!isCached(mergedDex)) {
				if (XOneJavascript.mergeDexFiles(c) < 0) {
					return null;
				}

				dexFile = mergedDex;
			}
		}

		Map l = loaders;

		Reference r = (WeakReference)l.get(dexFile);

		if (r != null) {
			DexClassLoader cachedValue = (DexClassLoader)r.get();

			if (cachedValue != null) {
				return cachedValue;
			} else {
				l.remove(dexFile);
			}
		}

		// Optimized output goes to an "optimized" directory beside the dex file, which is created
		// on first use.
		File f = new File(dexFile.getParentFile(), "optimized");

		if (!f.exists()) {
			if (!f.mkdirs()) {
				throw Throwables.propagate(new IOException("Cannot create optimized directory for class cache"));
			}
		}

		DexClassLoader value = new DexClassLoader(dexFile.getAbsolutePath(), f.getAbsolutePath(), null, DexClassCache.class.getClassLoader());

		l.put(dexFile, new WeakReference(value));

		return value;
	}

	public static boolean isCached(File mergedDex) {

		// Release any of the nullified references
		System.gc();

		Reference r = (WeakReference)loaders.get(mergedDex);

		if (r != null) {
			DexClassLoader cachedValue = (DexClassLoader)r.get();

			return cachedValue != null;
		}

		return false;
	}

	public static Class loadClass(AppContext c, File dexFile, String className) {
		return loadClassCached(c, dexFile, className, true);
	}

	public static Class loadClassCached(AppContext c, File dexFile, String className, boolean cached) {
		ClassLoader loader = obtainLoader(c, dexFile, cached);

		if (loader == null) {
			throw Throwables.propagate(new ClassNotFoundException("Cannot obtain DEX ClassLoader"));
		}

		try {
			return loader.loadClass(className);
		}
		catch(ClassNotFoundException e) {
			throw Throwables.propagate(e);
		}
	}

}
