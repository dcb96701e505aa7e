/*
 * A filename filter that accepts only files directly inside the directory it was built with, whose
 * names start with "js_" and end with ".dex", such as "js_ab12.dex".
 */
package app.javascript;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

public final class ScriptDexFilter implements FilenameFilter {
	public final File directory;

	public ScriptDexFilter(File directory) {
		super();

		this.directory = directory;
	}

	@Override
	public boolean accept(File dir, String filename) {
		// The check uses File.equals, so the same directory given by a differently spelled path is
		// rejected.
		if (!directory.equals(dir)) {
			return false;
		}

		if (TextUtils.isEmpty(filename)) {
			return false;
		}

		if (!filename.startsWith("js_")) {
			return false;
		}

		return filename.endsWith(".dex");
	}
}
