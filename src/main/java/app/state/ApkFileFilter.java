/*
 * Accepts files whose name ends with ".apk", with case counted; it has no fields, so one shared
 * instance serves every caller.
 */
package app.state;

import java.io.File;
import java.io.FileFilter;

public final class ApkFileFilter implements FileFilter {

    public static final ApkFileFilter INSTANCE = new ApkFileFilter();


    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        int encoding = JoinType.encoding;
        return file.getName().endsWith(".apk");
    }
}
