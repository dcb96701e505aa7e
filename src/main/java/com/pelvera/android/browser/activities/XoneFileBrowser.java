/*
 * Runs a dialog-styled file picker and manager. It reads its options from the launching intent,
 * picks a start directory, and lists that directory through a SearchTask that fills a
 * FileListAdapter; the listing is re-run whenever the directory or the search text changes.
 * Navigation keeps a stack of visited directories: moving to a parent pushes onto it, while Back
 * and the up button pop from it and close the activity once nothing usable is left. Delete and
 * rename happen at once through dialogs, while copy and move take two steps: an item is marked as
 * pending, the paste bar appears, and pasting runs the transfer on a single background thread with
 * a progress dialog before the result is added to the list. Picking an item returns its file URI,
 * and on Android 11 and later the activity can open the all-files-access settings and then relist
 * or back out depending on the answer.
 */
package com.pelvera.android.browser.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.utils.Utils;

import app.resources.ThemeUtils;

import app.task3.NamedThreadFactory;
import app.task3.TaskExecutors;

import app.util.BundleUtils;
import app.util.IntentUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;

import app.activity.BaseDialogActivity;

import app.filebrowser.ui.FileListAdapter;
import app.filebrowser.ui.StorageLocationAdapter;

import app.file.FileItem;

import app.core.BackPressCallback;

import tasks.SearchTask;

import androidx.transition.TransitionManager;

/**
 * All browser state lives in these public fields. The views and the adapter are null until
 * initViews runs in onCreate, so anything that lists or repaints must come after it.
 */
public class XoneFileBrowser extends BaseDialogActivity implements TextWatcher {

    /**
     * Column counts for the grid layout; in the view-mode handlers, a larger count goes with a
     * smaller icon.
     */
    private static final int SPAN_COUNT_FULL_WIDTH = 4;
    private static final int SPAN_COUNT_MEDIUM = 3;
    private static final int SPAN_COUNT_SMALL = 2;
    private static final int SPAN_COUNT_LIST = 1;

    /**
     * Icon edge sizes in dp, converted with dpToPx: 144 goes with 2 columns, 96 with 3, and 72
     * with both 4 columns and the one-column list.
     */
    private static final int ICON_SIZE_LARGE = 72;
    private static final int ICON_SIZE_MEDIUM = 96;
    private static final int ICON_SIZE_SMALL = 144;

    /**
     * Visited directories, newest on top. The start directory is pushed first, goToParent pushes
     * each parent it enters, and popPreviousDirectory pops; this same stack instance is handed to
     * every SearchTask.
     */
    public final Stack<File> directoryHistory = new Stack<>();

    public RecyclerView recyclerView;
    public FileListAdapter adapter;
    public StorageLocationAdapter breadcrumbSpinnerAdapter;
    public AppCompatSpinner pathSpinner;
    public AppCompatAutoCompleteTextView searchField;

    /**
     * Bit field from the intent's "flags" extra; bits 1 and 2 decide whether the parent button can
     * climb above rootDirectory.
     */
    public int flags;
    /**
     * The directory shown at start-up, fixed by initStartDirectory; onParentClick uses it as the
     * ceiling when flags has both bit 1 and bit 2 set.
     */
    public File rootDirectory;
    public File currentDirectory;

    public String extensionFilter;
    public boolean pictureOnly;
    public String initialPath;
    public boolean readAllowed;
    public boolean writeAllowed;
    public boolean openOnSingleTap;
    public boolean showLongTapMenu;
    public boolean showSearch;
    public boolean gridMode;
    public int iconSize;
    /**
     * Future of the current listing, kept so the next listing or onDestroy can cancel it.
     */
    public Future searchTask;
    /**
     * Created lazily by getExecutor, so it stays null until the first copy or move.
     */
    public ExecutorService executor;

    /**
     * Pending clipboard: after setCopyPending or setCutPending at most one of these is non-null,
     * and onPasteClick checks the copy first.
     */
    public FileItem copySource;
    public FileItem cutSource;
    public AppCompatImageButton pasteButton;
    public View pasteBar;

    /**
     * Registered in onCreate; its result goes to onStoragePermissionResult.
     */
    public ActivityResultLauncher<Intent> manageStorageLauncher;

    /**
     * Decides by string prefix on absolute paths, so no symlink or ".." is resolved; null input,
     * or external storage that is null or missing, gives false.
     */
    public static boolean isOnExternalStorage(final File file) {
        if (file == null) {
            return false;
        }
        final File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage == null || !externalStorage.exists()) {
            return false;
        }
        return file.getAbsolutePath().startsWith(externalStorage.getAbsolutePath());
    }

    /**
     * Back goes through the same history walk as the up button, which finishes the activity once
     * the history is used up.
     */
    private void onBackPressedAction() {
        navigateUp();
    }

    /**
     * Closes the soft keyboard for the field's window and returns false, so the action is not
     * consumed and the field's default action handling still runs.
     */
    public static boolean hideKeyboardOnAction(final TextView textView, final int actionId, final KeyEvent event) {
        if (textView != null) {
            ((InputMethodManager) textView.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before any content is set, hence before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.fileBrowser);

        // Order matters: the intent arguments feed the choice of start directory, and refreshList
        // needs the adapter and search field that initViews creates.
        readIntentArgs();
        initStartDirectory();
        initViews();
        refreshList();

        // Activity result launchers must be registered before the activity is started; registering
        // in onCreate meets that rule.
        manageStorageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onStoragePermissionResult
        );

        getOnBackPressedDispatcher().addCallback(new BackPressCallback(this::onBackPressedAction));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the listing. shutdown lets copies or moves already submitted finish but accepts
        // no new ones, and it does not wait for them.
        cancelSearch();
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Each keystroke relists the current directory with the whole field text as the filter; a
        // null sequence becomes an empty filter.
        final String filter = s == null ? "" : s.toString();
        loadListing(filter);
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    public int getFlags() {
        return flags;
    }

    public File getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Compares absolute path strings without canonicalising, so "/a/../b" and "/b" count as
     * different. Two nulls count as the same path, and a single null counts as different.
     */
    public boolean isSamePath(final File path1, final File path2) {
        if (path1 == null && path2 == null) {
            return true;
        }
        if (path1 == null || path2 == null) {
            return false;
        }
        final String p1 = path1.getAbsolutePath();
        final String p2 = path2.getAbsolutePath();
        if (TextUtils.isEmpty(p1) && TextUtils.isEmpty(p2)) {
            return true;
        }
        if (TextUtils.isEmpty(p1) || TextUtils.isEmpty(p2)) {
            return false;
        }
        return p1.equals(p2);
    }

    public boolean isGridMode() {
        return gridMode;
    }

    public int getIconSize() {
        return iconSize;
    }

    public boolean isHistoryEmpty() {
        return directoryHistory.empty();
    }

    /**
     * Returns the directory to go back to, or null when there is none. The directory on screen
     * normally sits on top of the stack, so a top entry equal to currentDirectory is discarded and
     * the next one taken. Example: stack [root, A, B] while showing B pops B, then A, returns A,
     * and leaves [root].
     */
    public final File popPreviousDirectory() {
        File f;
        if (directoryHistory.empty()) {
            return null;
        }

        f = directoryHistory.pop();
        // A null entry ends the walk instead of being skipped.
        if (f == null) {
            return null;
        }

        if (currentDirectory.equals(f)) {
            if (directoryHistory.empty()) {
                return null;
            }
            f = directoryHistory.pop();
        }

        // A directory that no longer exists is dropped, and the recursive call starts again with
        // the remaining stack.
        if (f == null || !f.exists()) {
            return popPreviousDirectory();
        }
        return f;
    }

    public void pushHistory(final File file) {
        directoryHistory.push(file);
    }

    /**
     * The running listing is cancelled before the next one starts, so a listing for an older
     * filter or directory does not keep running against the shared adapter. The path label is
     * updated as soon as the task is started.
     */
    public void loadListing(final CharSequence filter) {
        cancelSearch();
        searchTask = new SearchTask(adapter, directoryHistory, currentDirectory, extensionFilter,
                filter, readAllowed, writeAllowed, openOnSingleTap, showLongTapMenu).execute();
        updatePathLabel();
    }

    public void refreshList() {
        // Reuses the search text so a filter survives navigation; before initViews the field is
        // null and an empty filter is used.
        final CharSequence filter = searchField != null ? searchField.getText() : "";
        loadListing(TextUtils.isEmpty(filter) ? "" : filter);
    }

    /**
     * Only sets the field; nothing is pushed or relisted here.
     */
    public void setCurrentDirectory(final File dir) {
        currentDirectory = dir;
    }

    /**
     * Marking a copy clears any pending cut, and setCutPending does the reverse, so a paste acts
     * on a single item.
     */
    public void setCopyPending(final FileItem fileItem) {
        copySource = fileItem;
        cutSource = null;
        showPasteBar();
    }

    public void setCutPending(final FileItem fileItem) {
        cutSource = fileItem;
        copySource = null;
        showPasteBar();
    }

    /**
     * The item chosen with "Select" is the one the paste bar moves.
     */
    public void selectItem(final FileItem fileItem) {
        setCutPending(fileItem);
    }

    /**
     * The item operation copies: the paste bar makes a copy of it.
     */
    public void startItemOperation(final FileItem fileItem) {
        setCopyPending(fileItem);
    }

    /**
     * The item actions are delete and rename.
     */
    public void startItemAction(final FileItem fileItem) {
        final android.app.AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilder(this);
        // Index 0 of the item list is delete and any other index is rename. Exceptions thrown
        // while opening either dialog, such as a missing or unwritable file in showRenameDialog,
        // are shown instead of propagating.
        builder.setItems(new CharSequence[]{getString(StringIds.deleteTitle), getString(StringIds.renameTitle)}, (dialog, which) -> {
            try {
                if (which == 0) {
                    showDeleteDialog(fileItem);
                } else {
                    showRenameDialog(fileItem);
                }
            } catch (final Exception ex) {
                showError(ex);
            }
        });
        builder.show();
    }

    /**
     * Returns the item's file to the caller and closes the browser.
     */
    public void pickItem(final FileItem fileItem) {
        // The result carries a file: URI built from the item's path, with RESULT_OK.
        final Intent intent = new Intent();
        intent.setData(Uri.fromFile(fileItem.getFile()));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Stops a listing still running, before the item's action changes the directory.
     */
    public void clearPendingOperation() {
        cancelSearch();
    }

    /**
     * The directory on screen still has to go into the history when it is not on top of it.
     */
    public boolean shouldKeepHistory() {
        // True when the stack is empty or its top differs from currentDirectory by isSamePath.
        return directoryHistory.empty() || !isSamePath(directoryHistory.peek(), currentDirectory);
    }

    public void openManageStorageSettings() {
        // The package: URI points the settings screen at this app's own all-files-access switch;
        // the answer comes back through manageStorageLauncher.
        final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        manageStorageLauncher.launch(intent);
    }

    public void showDeleteDialog(final FileItem fileItem) {
        // Deletion happens only from the confirm button; the other button just dismisses the
        // dialog.
        showConfirmDialog(
                StringIds.deleteTitle,
                StringIds.deleteMessage,
                Utils::dismissDialogListener,
                (dialog, which) -> confirmDelete(fileItem, dialog, which)
        );
    }

    public final void confirmDelete(final FileItem fileItem, final DialogInterface dialog, final int which) {
        deleteEntry(fileItem);
    }

    public void showRenameDialog(final FileItem fileItem) throws IOException {
        // Items that are null, not selectable or not removable are ignored silently, while a
        // missing or read-only file throws to the caller.
        if (fileItem == null || !fileItem.isSelectable() || !fileItem.isRemovable()) {
            return;
        }
        final File file = fileItem.getFile();
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " does not exist");
        }
        if (!file.canWrite()) {
            throw new IOException("Cannot delete file " + file.getAbsolutePath() + ", insufficient permissions");
        }

        final String originalName = file.getName();
        final Typeface typeface = getAppTypeface();
        // 15dp side margins, for example 30px at density 2.0; they are applied after show.
        final int margin15dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics());
        final AppCompatEditText editText = new AppCompatEditText(this);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSingleLine(true);
        editText.setTypeface(typeface);
        editText.setText(originalName);

        final android.app.AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilder(this);
        builder.setTitle(StringIds.renameTitle);
        builder.setView(editText);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onRenameConfirmed(fileItem, editText, dialog, which));
        builder.setOnCancelListener(DialogInterface::dismiss);
        final android.app.AlertDialog fileDialog = builder.create();

        final Window window = fileDialog.getWindow();
        if (window != null) {
            // Opens the keyboard together with the dialog.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // The keyboard's action key renames as well, without pressing OK.
        editText.setOnEditorActionListener((v, actionId, event) -> onRenameEditorAction(fileItem, fileDialog, v, actionId, event));

        fileDialog.setOwnerActivity(this);
        fileDialog.show();

        // Layout params and the message view are read only after show, once the dialog has built
        // its layout around the EditText.
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) editText.getLayoutParams();
        layoutParams.setMargins(margin15dp, 0, margin15dp, 0);
        editText.setLayoutParams(layoutParams);
        final TextView message = fileDialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTypeface(typeface);
        }
        if (editText.requestFocus()) {
            // Preselect the name without its extension
            final int dotIndex = originalName.lastIndexOf(".");
            editText.setSelection(dotIndex < 0 ? originalName.length() : dotIndex);
        }
    }

    public final void onRenameConfirmed(final FileItem fileItem, final AppCompatEditText editText, final DialogInterface dialog, final int which) {
        renameEntry(dialog, fileItem, editText);
    }

    public final boolean onRenameEditorAction(final FileItem fileItem, final android.app.AlertDialog fileDialog, final TextView v, final int actionId, final KeyEvent event) {
        return onRenameAction(v, fileItem, fileDialog);
    }

    /**
     * The list entry is removed only after the file or folder is gone, because any failure jumps
     * to showError first.
     */
    public final void deleteEntry(final FileItem fileItem) {
        try {
            final File file = fileItem.getFile();
            if (!file.exists()) {
                throw new FileNotFoundException("File " + file.getAbsolutePath() + " does not exist");
            }
            if (file.isDirectory()) {
                Utils.deleteFolderOrThrow(file);
            } else if (!file.delete()) {
                throw new IOException("Cannot delete file " + file.getAbsolutePath());
            }
            adapter.removeItem(fileItem);
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    public final void renameEntry(final DialogInterface dialog, final FileItem item, final EditText inputEditText) {
        // A dialog callback can arrive after the activity is gone; it is ignored then.
        if (isActivityDestroyed()) {
            return;
        }
        try {
            item.renameFile(adapter, inputEditText);
            dialog.dismiss();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    /**
     * Always returns true, consuming the editor action. When renaming throws, dismiss is skipped
     * and the dialog stays open so the name can be corrected.
     */
    public final boolean onRenameAction(final TextView v, final FileItem item, final android.app.AlertDialog fileDialog) {
        if (isActivityDestroyed()) {
            return true;
        }
        try {
            item.renameFile(adapter, v);
            fileDialog.dismiss();
        } catch (final Exception ex) {
            showError(ex);
        }
        return true;
    }

    private ExecutorService getExecutor() {
        if (executor == null) {
            // A single thread means copies and moves run one at a time, in the order they were
            // pasted.
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("FileBrowserExecutor"));
        }
        return executor;
    }

    public final void readIntentArgs() {
        final Bundle args = IntentUtils.getExtras(getIntent());
        // Defaults when an extra is absent: "*.*" for extensions, a null path, flags 0, and false
        // for every switch.
        extensionFilter = BundleUtils.getStringOrDefault(args, "extensions", "*.*");
        pictureOnly = BundleUtils.getBoolean(args, "pictureonly", false);
        initialPath = BundleUtils.getStringOrDefault(args, "path", null);
        flags = BundleUtils.getInt(args, "flags", 0);
        readAllowed = BundleUtils.getBoolean(args, "readAllowed", false);
        writeAllowed = BundleUtils.getBoolean(args, "writeAllowed", false);
        openOnSingleTap = BundleUtils.getBoolean(args, "openOnSingleTap", false);
        showLongTapMenu = BundleUtils.getBoolean(args, "showLongTapMenu", false);
        showSearch = BundleUtils.getBoolean(args, "showSearch", false);
    }

    public final void initStartDirectory() {
        // Candidates are tried in order and later ones win: the camera folder under DCIM when
        // pictureOnly is set, then initialPath if it is an existing directory, otherwise external
        // storage. For example, pictureOnly with a valid path shows the path.
        if (pictureOnly) {
            final File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (f.exists()) {
                currentDirectory = f;
            }
        }
        if (!TextUtils.isEmpty(initialPath)) {
            final File f = new File(initialPath);
            if (f.exists() && f.isDirectory()) {
                currentDirectory = f;
            }
        }
        if (currentDirectory == null) {
            currentDirectory = Environment.getExternalStorageDirectory();
        }

        // The start directory becomes both the ceiling for parent navigation and the first history
        // entry; popPreviousDirectory discards that entry while it is the directory on screen.
        rootDirectory = currentDirectory;
        pushHistory(rootDirectory);
    }

    public final void initViews() {
        recyclerView = findViewById(ViewIds.fileList);

        adapter = new FileListAdapter(this);
        // Starts as a 2-column grid with 144dp icons, the same state that onSmallIconsClick sets.
        gridMode = true;
        iconSize = dpToPx(ICON_SIZE_SMALL);
        recyclerView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT_SMALL));
        recyclerView.setAdapter(adapter);

        // Flag bit 1 hides navigation above the start directory unless bit 2 is also set
        if ((flags & 1) == 0 || (flags & 2) > 0) {
            ((ImageButton) findViewById(ViewIds.parentButton)).setOnClickListener(this::onParentClick);
        }

        ((ImageButton) findViewById(ViewIds.listModeButton)).setOnClickListener(this::onListClick);
        ((ImageButton) findViewById(ViewIds.smallIconsButton)).setOnClickListener(this::onSmallIconsClick);
        ((ImageButton) findViewById(ViewIds.mediumIconsButton)).setOnClickListener(this::onMediumIconsClick);
        ((ImageButton) findViewById(ViewIds.largeIconsButton)).setOnClickListener(this::onLargeIconsClick);
        ((ImageButton) findViewById(ViewIds.upButton)).setOnClickListener(this::onUpClick);
        ((ImageButton) findViewById(ViewIds.closeButton)).setOnClickListener(this::onCloseClick);

        pathSpinner = findViewById(ViewIds.pathSpinner);
        breadcrumbSpinnerAdapter = new StorageLocationAdapter(pathSpinner);
        pathSpinner.setAdapter(breadcrumbSpinnerAdapter);
        pathSpinner.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // With at most one storage location there is nothing to choose, so the spinner's
        // background is removed.
        if (breadcrumbSpinnerAdapter.getCount() <= 1) {
            pathSpinner.setBackgroundDrawable(null);
        }

        searchField = findViewById(ViewIds.searchField);
        // The activity itself is the TextWatcher, so typing relists through onTextChanged.
        searchField.addTextChangedListener(this);
        searchField.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        searchField.setOnEditorActionListener(XoneFileBrowser::hideKeyboardOnAction);

        pasteButton = findViewById(ViewIds.pasteButton);
        pasteBar = findViewById(ViewIds.pasteBar);
        pasteButton.setOnClickListener(this::onPasteClick);
    }

    public final void onCloseClick(final View v) {
        try {
            finish();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    /**
     * Switches to a single-column list with 72dp icons. The delayed transition must begin before
     * the span change so the change is animated, and the full rebind lets each item read the new
     * gridMode and iconSize through their getters.
     */
    public final void onListClick(final View v) {
        try {
            gridMode = false;
            iconSize = dpToPx(ICON_SIZE_LARGE);
            final GridLayoutManager manager = getGridLayoutManager();
            TransitionManager.beginDelayedTransition(recyclerView);
            manager.setSpanCount(SPAN_COUNT_LIST);
            adapter.notifyDataSetChanged();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    public final GridLayoutManager getGridLayoutManager() {
        return (GridLayoutManager) recyclerView.getLayoutManager();
    }

    /**
     * Same steps as onListClick, with 2 columns and 144dp icons.
     */
    public final void onSmallIconsClick(final View v) {
        try {
            gridMode = true;
            iconSize = dpToPx(ICON_SIZE_SMALL);
            final GridLayoutManager manager = getGridLayoutManager();
            TransitionManager.beginDelayedTransition(recyclerView);
            manager.setSpanCount(SPAN_COUNT_SMALL);
            adapter.notifyDataSetChanged();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    /**
     * Same steps as onListClick, with 3 columns and 96dp icons.
     */
    public final void onMediumIconsClick(final View v) {
        try {
            gridMode = true;
            iconSize = dpToPx(ICON_SIZE_MEDIUM);
            final GridLayoutManager manager = getGridLayoutManager();
            TransitionManager.beginDelayedTransition(recyclerView);
            manager.setSpanCount(SPAN_COUNT_MEDIUM);
            adapter.notifyDataSetChanged();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    /**
     * Same steps as onListClick, with 4 columns and 72dp icons.
     */
    public final void onLargeIconsClick(final View v) {
        try {
            gridMode = true;
            iconSize = dpToPx(ICON_SIZE_LARGE);
            final GridLayoutManager manager = getGridLayoutManager();
            TransitionManager.beginDelayedTransition(recyclerView);
            manager.setSpanCount(SPAN_COUNT_FULL_WIDTH);
            adapter.notifyDataSetChanged();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    /**
     * Scales by screen density and truncates: 96dp at density 1.5 is 144px, and 72dp at 2.625 is
     * 189px.
     */
    public final int dpToPx(final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public final void onUpClick(final View v) {
        navigateUp();
    }

    public final void onParentClick(final View v) {
        try {
            // Blocked when bit 1 is set, unless bit 2 is also set and the root has not been
            // reached yet. For example, flags 3 climbs until currentDirectory equals
            // rootDirectory, flags 1 never climbs, and flags 0 or 2 always climbs.
            if ((flags & 1) != 0 &&
                (((flags & 2) <= 0) || rootDirectory.equals(currentDirectory))) {
                return;
            }
            goToParent();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    /**
     * pasted stays false when the target already exists and an overwrite dialog is shown instead,
     * so the pending item and the paste bar remain until the confirm handler hides the bar.
     */
    public final void onPasteClick(final View v) {
        try {
            final boolean pasted;
            if (copySource != null) {
                pasted = pasteCopyEntry(copySource);
            } else if (cutSource != null) {
                pasted = pasteMoveEntry(cutSource);
            } else {
                pasted = false;
            }
            if (pasted) {
                copySource = null;
                cutSource = null;
                hidePasteBar();
            }
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    public final boolean pasteCopyEntry(final FileItem sourceItem) {
        final File sourceFile = sourceItem.getFile();
        // The target keeps the source name inside the directory on screen; pasting back into the
        // source's own directory gives an equal File and is refused with a toast.
        final File targetFile = new File(getCurrentDirectory(), sourceFile.getName());
        if (sourceFile.equals(targetFile)) {
            Utils.showToastResource(this, StringIds.sameLocationError);
            return false;
        }
        if (targetFile.exists()) {
            showConfirmDialog(
                    StringIds.overwriteTitle,
                    StringIds.overwriteMessage,
                    Utils::dismissDialogListener,
                    (dialog, which) -> confirmOverwriteCopy(targetFile, sourceItem, sourceFile, dialog, which)
            );
            // Returns false because nothing has been copied yet; the dialog's confirm button
            // carries on with the copy.
            return false;
        }
        startCopy(sourceItem, sourceFile, targetFile);
        // Returns true once the copy is queued, not when it finishes.
        return true;
    }

    public final void confirmOverwriteCopy(
            final File targetFile,
            final FileItem sourceItem,
            final File sourceFile,
            final DialogInterface dialog,
            final int which
    ) {
        try {
            dialog.dismiss();
            final FileListAdapter fileListAdapter = adapter;
            // The browser's views may be gone by the time the dialog is confirmed; nothing is
            // deleted in that case.
            if (fileListAdapter == null || recyclerView == null) {
                return;
            }
            // The existing target is deleted first, so the copy starts from an empty target. A
            // path that is now neither a file nor a directory, for example one removed in the
            // meantime, is reported as an error.
            if (targetFile.isFile()) {
                if (!targetFile.delete()) {
                    throw new IOException("Cannot overwrite target file");
                }
            } else if (targetFile.isDirectory()) {
                Utils.deleteFolderOrThrow(targetFile);
            } else {
                throw new IllegalArgumentException("Unknown path type");
            }
            startCopy(sourceItem, sourceFile, targetFile);
            hidePasteBar();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    public final void startCopy(final FileItem item, final File sourceFile, final File targetFile) {
        // The progress dialog is created here on the main thread, before the work moves to the
        // executor thread.
        final ProgressDialog progressDialog = createProgressDialog(StringIds.copyingProgress, null, null, null);
        getExecutor().submit(() -> copyInBackground(progressDialog, item, sourceFile, targetFile));
    }

    public final boolean pasteMoveEntry(final FileItem sourceItem) {
        final File sourceFile = sourceItem.getFile();
        final File targetFile = new File(getCurrentDirectory(), sourceFile.getName());
        if (sourceFile.equals(targetFile)) {
            Utils.showToastResource(this, StringIds.sameLocationError);
            return false;
        }
        if (targetFile.exists()) {
            showConfirmDialog(
                    StringIds.overwriteTitle,
                    StringIds.overwriteMessage,
                    Utils::dismissDialogListener,
                    (dialog, which) -> confirmOverwriteMove(targetFile, sourceItem, sourceFile, dialog, which)
            );
            return false;
        }
        startMove(sourceItem, sourceFile, targetFile);
        return true;
    }

    public final void confirmOverwriteMove(
            final File targetFile,
            final FileItem sourceItem,
            final File sourceFile,
            final DialogInterface dialog,
            final int which
    ) {
        try {
            dialog.dismiss();
            final FileListAdapter fileListAdapter = adapter;
            if (fileListAdapter == null || recyclerView == null) {
                return;
            }
            if (targetFile.isFile()) {
                if (!targetFile.delete()) {
                    throw new IOException("Cannot overwrite target file");
                }
            } else if (targetFile.isDirectory()) {
                Utils.deleteFolderOrThrow(targetFile);
            } else {
                throw new IllegalArgumentException("Unknown path type");
            }
            // Unlike the copy path, the old target's list entry is removed here, because moveEntry
            // does not remove one itself.
            fileListAdapter.removeItemByFile(targetFile);
            startMove(sourceItem, sourceFile, targetFile);
            hidePasteBar();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    public final void startMove(final FileItem item, final File sourceFile, final File targetFile) {
        final ProgressDialog progressDialog = createProgressDialog(StringIds.movingProgress, null, null, null);
        getExecutor().submit(() -> moveInBackground(progressDialog, item, sourceFile, targetFile));
    }

    public final void showPasteBar() {
        pasteButton.setVisibility(View.VISIBLE);
        pasteBar.setVisibility(View.VISIBLE);
    }

    public void hidePasteBar() {
        pasteButton.setVisibility(View.GONE);
        pasteBar.setVisibility(View.GONE);
    }

    public final void copyInBackground(final ProgressDialog progressDialog, final FileItem item, final File sourceFile, final File targetFile) {
        copyEntry(progressDialog, item, sourceFile, targetFile);
    }

    public final void moveInBackground(final ProgressDialog progressDialog, final FileItem item, final File sourceFile, final File targetFile) {
        moveEntry(progressDialog, item, sourceFile, targetFile);
    }

    public final void goToParent() {
        // With no directory yet, the filesystem root is used.
        if (currentDirectory == null) {
            currentDirectory = new File("/");
        } else {
            File parent = currentDirectory.getParentFile();
            // getParentFile is null at the top of the tree. The fallback to "/" returns without
            // pushing when the browser is already at "/", so the history gets no duplicate;
            // "/storage/emulated/0" moves to "/storage/emulated".
            if (parent == null) {
                parent = new File("/");
                if (isSamePath(parent, currentDirectory)) {
                    return;
                }
            }
            currentDirectory = parent;
        }
        // The parent is pushed so that a later Back goes through popPreviousDirectory, which
        // discards this top entry as the current one.
        pushHistory(currentDirectory);
        refreshList();
    }

    public final void navigateUp() {
        try {
            final File file = popPreviousDirectory();
            // With no previous directory the browser closes without setResult, so the caller gets
            // RESULT_CANCELED.
            if (file == null) {
                finish();
                return;
            }
            currentDirectory = file;
            refreshList();
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    public final void onStoragePermissionResult(final ActivityResult result) {
        // All-files access exists only from Android 11 (API 30); on older versions the result is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // If access was granted the list is reloaded; if it was denied while external storage
            // is on screen, the browser goes back instead.
            if (Environment.isExternalStorageManager()) {
                refreshList();
            } else if (isOnExternalStorage(currentDirectory)) {
                navigateUp();
            }
        }
    }

    private DisplayMetrics displayMetrics() {
        return getResources().getDisplayMetrics();
    }

    public void hideKeyboard() {
        try {
            final Window window = getWindow();
            final View currentFocusedView;

            // Nothing happens when no view has focus, and errors are only logged.
            if (window != null && (currentFocusedView = window.getCurrentFocus()) != null) {
                final IBinder binder = currentFocusedView.getWindowToken();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(binder, 0);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts regular files recursively, not directories, to size the copy progress. For example, a
     * folder with 3 files and a subfolder holding 2 files counts 5, and a folder that cannot be
     * listed counts 0.
     */
    public final int countFiles(final File dir) {
        final File[] list = dir.listFiles();
        if (list == null || list.length == 0) {
            return 0;
        }

        int count = 0;
        for (final File file : list) {
            if (!file.isDirectory()) {
                count++;
            } else {
                count += countFiles(file);
            }
        }
        return count;
    }

    public final void copyEntry(final ProgressDialog progressDialog, final FileItem item, final File sourceFile, final File targetFile) {
        try {
            // Runs on the executor thread; if the list has no adapter the copy ends silently.
            final FileListAdapter fileListAdapter = (FileListAdapter) recyclerView.getAdapter();
            if (fileListAdapter == null) {
                return;
            }
            // Adapter changes go through TaskExecutors.runAndWait instead of being made directly
            // from this background thread.
            TaskExecutors.runAndWait(() -> fileListAdapter.removeItemByFile(targetFile));

            if (sourceFile.isFile()) {
                Utils.copyFile(sourceFile, targetFile);
            } else if (sourceFile.isDirectory()) {
                // Directory copies use a determinate bar: the maximum is the file count, each
                // copied file adds one, and the final set fills the bar whatever count the
                // callback reached.
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setMax(countFiles(sourceFile));
                Utils.copyDirectory(() -> progressDialog.setProgress(progressDialog.getProgress() + 1), sourceFile, targetFile, true);
                progressDialog.setProgress(progressDialog.getMax());
            } else {
                throw new IllegalArgumentException("Unknown path type");
            }

            // The same FileItem is repointed at the copy and added to the list, and then the list
            // scrolls to it.
            item.setFile(targetFile);
            TaskExecutors.runAndWait(() -> this.scrollAdapterToEntry(fileListAdapter, item));
        } catch (final Exception ex) {
            showError(ex);
        } finally {
            // The dialog is dismissed on success, on failure and on the early return alike.
            progressDialog.dismiss();
        }
    }

    public final void scrollAdapterToEntry(FileListAdapter fileListAdapter, FileItem item) {
        // addItem's return value is the item's position, which is used as the scroll target.
        int newIndex = fileListAdapter.addItem(item);
        recyclerView.smoothScrollToPosition(newIndex);
    }

    public final void moveEntry(final ProgressDialog progressDialog, final FileItem item, final File sourceFile, final File targetFile) {
        try {
            // Equal source and target skip the transfer entirely, and the item is just re-added.
            if (!sourceFile.equals(targetFile) && !sourceFile.renameTo(targetFile)) {
                // Rename failed (e.g. across file systems): copy and delete instead
                if (sourceFile.isDirectory()) {
                    // The progress bar moves only in this directory fallback; a successful rename
                    // leaves the dialog as it was created.
                    progressDialog.setMax(countFiles(sourceFile));
                    Utils.copyDirectory(() -> progressDialog.setProgress(progressDialog.getProgress() + 1), sourceFile, targetFile, true);
                    Utils.deleteFolderRecursive(sourceFile);
                } else {
                    Utils.copyFile(sourceFile, targetFile);
                    Utils.deleteFileIfExists(sourceFile);
                }
            }
            // As in copyEntry, the item is repointed and re-added at its new place.
            item.setFile(targetFile);

            TaskExecutors.runAndWait(() -> this.scrollToEntry(item));
        } catch (final Exception ex) {
            showError(ex);
        } finally {
            progressDialog.dismiss();
        }
    }

    public final void scrollToEntry(FileItem item) {
        int index = adapter.addItem(item);
        recyclerView.smoothScrollToPosition(index);
    }

    public final void cancelSearch() {
        // There is nothing to cancel before the first listing.
        if (searchTask == null) {
            return;
        }
        // cancel(true) may interrupt the listing thread if it is running.
        searchTask.cancel(true);
    }

    public final void updatePathLabel() {
        if (pathSpinner == null || currentDirectory == null) {
            return;
        }
        // The label shows the absolute path with a suffix: a missing directory gets pathNotFound
        // and an existing but unreadable one gets pathNotReadable, with the missing case taking
        // precedence.
        String pathText = currentDirectory.getAbsolutePath();
        if (TextUtils.isEmpty(pathText)) {
            return;
        }

        if (!currentDirectory.exists()) {
            pathText += " " + getString(StringIds.pathNotFound);
        } else if (!currentDirectory.canRead()) {
            pathText += " " + getString(StringIds.pathNotReadable);
        }

        breadcrumbSpinnerAdapter.setSelectedPath(pathText);
    }
}
