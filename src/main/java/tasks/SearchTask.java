package tasks;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.file.FileItem;
import app.filebrowser.ui.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Lists a folder for the file browser off the main thread and fills its adapter: folders first,
 * then files, each group by name ignoring case. Files must match the extension filter ("*.*" or
 * empty for all, else extensions such as "*.jpg;*.png") and contain the text filter in their name
 * (ignoring case); folders only the text filter. Cancelling the returned future stops the listing.
 */
public final class SearchTask implements Callable<Integer> {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final FileListAdapter adapter;
    private final Stack<File> history;
    private final File directory;
    private final List<String> extensions;
    private final String filter;
    private final boolean readAllowed;
    private final boolean writeAllowed;
    private final boolean openOnSingleTap;
    private final boolean showLongTapMenu;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SearchTask(FileListAdapter adapter, Stack<File> history, File directory, String extensionFilter,
                      CharSequence filter, boolean readAllowed, boolean writeAllowed,
                      boolean openOnSingleTap, boolean showLongTapMenu) {
        this.adapter = adapter;
        this.history = history;
        this.directory = directory;
        this.extensions = parseExtensions(extensionFilter);
        this.filter = filter == null ? "" : filter.toString().toLowerCase(Locale.US);
        this.readAllowed = readAllowed;
        this.writeAllowed = writeAllowed;
        this.openOnSingleTap = openOnSingleTap;
        this.showLongTapMenu = showLongTapMenu;
    }

    /**
     * Null means every extension.
     */
    private static List<String> parseExtensions(String extensionFilter) {
        if (TextUtils.isEmpty(extensionFilter))
            return null;
        final List<String> result = new ArrayList<>();
        for (String part : extensionFilter.split("[;,|\\s]+")) {
            String extension = part.trim().toLowerCase(Locale.US);
            if (extension.startsWith("*"))
                extension = extension.substring(1);
            if (extension.startsWith("."))
                extension = extension.substring(1);
            if (extension.isEmpty() || extension.equals("*"))
                return null;
            result.add(extension);
        }
        return result.isEmpty() ? null : result;
    }

    public Future<Integer> execute() {
        return executor.submit(this);
    }

    /**
     * Returns the number of items added.
     */
    @Override
    public Integer call() {
        mainHandler.post(adapter::clearItems);

        final File[] files = directory == null ? null : directory.listFiles();
        if (files == null)
            return 0;

        final List<File> sorted = new ArrayList<>(Arrays.asList(files));
        Collections.sort(sorted, (a, b) -> {
            if (a.isDirectory() != b.isDirectory())
                return a.isDirectory() ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        });

        int count = 0;
        for (File file : sorted) {
            if (Thread.currentThread().isInterrupted())
                break;
            if (!matches(file))
                continue;

            final FileItem item = new FileItem(adapter.getBrowser(), history, file,
                    file.canRead() && (readAllowed || file.isDirectory()),
                    writeAllowed && file.canWrite(),
                    openOnSingleTap,
                    showLongTapMenu,
                    adapter.getBrowser().getIconSize());
            mainHandler.post(() -> adapter.addItem(item));
            count++;
        }
        return count;
    }

    private boolean matches(File file) {
        final String name = file.getName().toLowerCase(Locale.US);
        if (!filter.isEmpty() && !name.contains(filter))
            return false;
        if (file.isDirectory() || extensions == null)
            return true;
        final int dot = name.lastIndexOf('.');
        return dot >= 0 && extensions.contains(name.substring(dot + 1));
    }
}
