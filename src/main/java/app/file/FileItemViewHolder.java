package app.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.BaseDialogActivity;
import app.crypto.SqlCipherHelper;
import app.resources.ThemeUtils;
import app.resources2.ColorIds;
import app.resources2.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.StringIds;
import com.pelvera.android.browser.activities.DatabaseFileViewerActivity;
import com.pelvera.android.browser.activities.TextFileViewerActivity;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.utils.Utils;
import com.google.android.material.checkbox.MaterialCheckBox;
import mlkit.exception.CodedException;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An {@link RecyclerView.ViewHolder} implementation for {@link FileItem}
 * items.
 */
public final class FileItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Format the ratio between {@code a} and {@code b} as a number
     * with two decimal places.
     *
     * @param a A value.
     * @param b Another value.
     * @return  A {@link String} ratio between {@code a} and
     *          {@code b}.
     */
    public static String formatRatio(final double a,
                                     final double b) {
        // Format the sub format string
        final String subPattern = "#.00";

        // Create a number formatter
        final NumberFormat numberFormat = new DecimalFormat(subPattern);

        // Format the values
        return numberFormat.format(a / b);
    }

    /**
     * Compute size of directory.
     *
     * @param directory A {@link File} to get size.
     * @return          Directory size or 0 if it cannot be listed.
     */
    public static long computeSize(final File directory) {
        final File[] files = directory.listFiles();

        long result = 0L;

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    result += file.length();
                } else {
                    result += computeSize(file);
                }
            }
        }

        return result;
    }

    /**
     * Format a file size in human readable format.
     *
     * @param file  The {@link File} to get size for.
     * @return      The file size in bytes, MBs or KBs.
     */
    public static String formatSize(final File file) {
        long size;

        // Check for directory
        if (file.isDirectory()) {
            size = computeSize(file);
        } else {
            size = file.length();
        }

        // Check size unit
        if (size > 1000000L) {
            return formatRatio(size, 1000000.0) + " MBs";
        }

        if (size > 1000L) {
            return formatRatio(size, 1000.0) + " KBs";
        }

        return Long.toString(size) + " bytes";
    }

    /**
     * Reverts a compound button setting.
     *
     * @param button The {@link CompoundButton} to revert.
     */
    public final void revertCheckedState(final CompoundButton button) {
        final boolean checkedState = button.isChecked();

        button.setOnCheckedChangeListener(null);
        button.setChecked(!checkedState);
        button.setOnCheckedChangeListener(this::onPermissionToggled);
    }

    /**
     * The {@link FileItem} being displayed by this instance.
     */
    public FileItem item;

    /**
     * The {@link ImageView} displaying the icon.
     */
    public final ImageView icon;

    /**
     * The {@link TextView} displaying the title.
     */
    public final TextView title;

    /**
     * Itemview root {@link LinearLayout} container.
     */
    public final LinearLayout container;

    /**
     * Selects the current item in the browser, if it is readable
     * and writable.
     */
    public final void selectCurrentItem() {
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        // Ignore non selectable (inaccessible) items.
        if (item == null || !item.isSelectable() || !item.isRemovable()) {
            return;
        }

        browser.selectItem(item);
    }

    /**
     * Handles the current selected file operation action (if any).
     *
     * @param action    The selected action.
     * @throws IOException  If there was an error.
     */
    public void handleMenuAction(final int action) throws IOException {
        final XoneFileBrowser browser = getBrowser();
        if (browser == null || item == null) {
            return;
        }

        switch (action) {
            case 0:
                // Open file.
                openFile();
                break;

            case 1:
                // Open as text.
                openAsText();
                break;
            case 2:
                // Open as database.
                openAsDatabase();
                break;

            case 3:
                // Select.
                selectCurrentItem();
                break;

            case 4:
                // Item operation.
                beginItemOperation();
                break;

            case 5:
                // Actions.
                beginItemAction();
                break;

            case 6:
                // Pick.
                pickItem();
                break;

            case 7:
                // Share.
                shareFile();
                break;

            case 8:
                // Show file info.
                showFileInfo();
                break;

            case 9:
                // Show permissions dialog.
                showPermissionsDialog();
                break;

            default:
                throw new UnsupportedOperationException("Not implemented");
        }
    }

    /**
     * Shows the file action menu in a custom list dialog.
     */
    public final void showActionMenu() {
        // Get the current activity.
        final BaseDialogActivity activity = getBrowser();
        if (activity == null) {
            return;
        }

        // Build menu items.
        final List<Map<String, String>> items = buildMenuItems(activity);

        // Create the menu.
        final AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilder(activity);
        builder.setTitle(StringIds.fileMenuTitle);
        builder.setSingleChoiceItems(
                new SimpleAdapter(
                        activity,
                        items,
                        ColorIds.menuItem,
                        new String[] { "title" },
                        new int[] { android.R.id.text1 }
                ),
                -1,
                this::onMenuItemChosen
        );
        builder.setOnCancelListener(DialogInterface::dismiss);

        // Create the menu.
        final AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.show();

        // Set the dialog typeface.
        final TextView message = dialog.findViewById(android.R.id.message);

        if (message != null) {
            message.setTypeface(activity.getAppTypeface());
        }
    }

    /**
     * Gets the {@link XoneFileBrowser} activity associated with
     * this instance.
     *
     * @return  The {@link XoneFileBrowser} instance, or
     *          {@code null} if not found.
     */
    public final XoneFileBrowser getBrowser() {
        // Get the browser.
        if (itemView == null) {
            return null;
        }

        return (XoneFileBrowser) itemView.getContext();
    }

    /**
     * Gets the application context.
     *
     * @return The application context. Never {@code null}.
     */
    public final Context getAppContext() {
        return container.getContext().getApplicationContext();
    }

    /**
     * Creates and returns the temporal cache directory for shared files
     * encoded as zip files.
     *
     * @return  The {@link File} instance for the temporal cache directory for
     *          shared files encoded as zip files.
     */
    public final File getTempDir() {
        // Get the sharing directory.
        final Context context = getAppContext();
        final File tempSharedFilesDir = new File(context.getCacheDir(), "tempSharedFiles");

        // Create shared files directory.
        if (!tempSharedFilesDir.exists()) {
            if (!tempSharedFilesDir.mkdirs()) {
                throw new IllegalArgumentException("Cannot create temp shared files directory");
            }
        }

        return tempSharedFilesDir;
    }

    /**
     * Zip the database file.
     *
     * @param file  The input database file path. Must be a .db extension file.
     * @return      The {@link File} zipped file generated.
     * @throws IOException  If there was an error.
     */
    public final File zipDatabaseFiles(final File file) throws IOException {
        // Check tmp folder for zip file.
        final File tempSharedFilesDir = getTempDir();
        final File zippedFile = new File(tempSharedFilesDir, file.getName() + ".zip");

        if (zippedFile.exists()) {
            if (!zippedFile.delete()) {
                throw new IOException("Cannot delete previous zip file " + zippedFile.getAbsolutePath());
            }
        }

        // Get files to zip.
        final File fileParent = file.getParentFile();
        final File fileShm = new File(fileParent, file.getName() + "-shm");
        final File fileWal = new File(fileParent, file.getName() + "-wal");
        final File fileJournal = new File(fileParent, file.getName() + "-journal");

        // Create files and entries lists.
        final List<File> files = new ArrayList<>();

        if (file.isFile()) {
            files.add(file);
        }

        if (fileShm.isFile()) {
            files.add(fileShm);
        }

        if (fileWal.isFile()) {
            files.add(fileWal);
        }

        if (fileJournal.isFile()) {
            files.add(fileJournal);
        }

        final List<Utils.NameContentPair> entries = new ArrayList<>();

        final String key = SqlCipherHelper.loadStoredKey(getAppContext(), file);
        if (!TextUtils.isEmpty(key)) {
            final Utils.NameContentPair dbFileKeyPair = new Utils.NameContentPair("db.key", key);
            entries.add(dbFileKeyPair);
        }

        // Zip the files.
        Utils.zipFilesWithEntries(zippedFile, files, entries);

        return zippedFile;
    }

    /**
     * Zip a directory tree as a single zipped file.
     *
     * @param directory The input directory path.
     * @return          The {@link File} zipped file generated.
     */
    public final File zipDirectory(final File directory) {
        // The zip file to generate.
        final File zippedFile;

        try {
            // Check if path is a directory.
            if (!directory.isDirectory()) {
                throw new IllegalArgumentException("Path is not a directory");
            }

            // Check tmp folder for zip file.
            final File tempSharedFilesDir = getTempDir();
            zippedFile = new File(tempSharedFilesDir, directory.getName() + ".zip");

            if (zippedFile.exists()) {
                if (!zippedFile.delete()) {
                    throw new IOException("Cannot delete previous zip file " + zippedFile.getAbsolutePath());
                }
            }

            Utils.zipDirectory(directory, zippedFile);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }

        return zippedFile;
    }

    /**
     * Build the menu items.
     *
     * @param context   The {@link Context} to use for getting strings.
     * @return          The list menu items.
     */
    public final List<Map<String, String>> buildMenuItems(final Context context) {
        final List<Map<String, String>> result = new ArrayList<>();

        // Add Open with entry.
        final Map<String, String> entryOpen = new HashMap<>();
        entryOpen.put("title", context.getString(StringIds.menuOpen));
        result.add(entryOpen);

        // Add Open as text entry.
        final Map<String, String> entryOpenText = new HashMap<>();
        entryOpenText.put("title", context.getString(StringIds.menuOpenAsText));
        result.add(entryOpenText);

        // Add Open as database entry.
        final Map<String, String> entryOpenDb = new HashMap<>();
        entryOpenDb.put("title", context.getString(StringIds.menuOpenAsDatabase));
        result.add(entryOpenDb);

        // Add Select entry.
        final Map<String, String> entrySelect = new HashMap<>();
        entrySelect.put("title", context.getString(StringIds.menuSelect));
        result.add(entrySelect);

        // Add item operation entry.
        final Map<String, String> entryCompress = new HashMap<>();
        entryCompress.put("title", context.getString(StringIds.menuItemOperation));
        result.add(entryCompress);

        // Add item action entry.
        final Map<String, String> entryPick = new HashMap<>();
        entryPick.put("title", context.getString(StringIds.menuItemAction));
        result.add(entryPick);

        // Add Pick entry.
        final Map<String, String> entryShare = new HashMap<>();
        entryShare.put("title", context.getString(StringIds.menuPick));
        result.add(entryShare);

        // Add Share entry.
        final Map<String, String> entryFileInfo = new HashMap<>();
        entryFileInfo.put("title", context.getString(StringIds.menuShare));
        result.add(entryFileInfo);

        // Add file info entry.
        final Map<String, String> entryFileActions = new HashMap<>();
        entryFileActions.put("title", context.getString(StringIds.fileInfo));
        result.add(entryFileActions);

        // Add file permissions entry.
        final Map<String, String> entryFilePerms = new HashMap<>();
        entryFilePerms.put("title", context.getString(StringIds.filePermissions));
        result.add(entryFilePerms);

        return result;
    }

    /**
     * Builds the view for changing the file permissions.
     *
     * @param file  The {@link File} whose permissions are inspected.
     * @return      The {@link ViewGroup} to display.
     */
    public final ViewGroup buildPermissionsView(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("File argument cannot be null");
        }

        final BaseDialogActivity activity = getBrowser();

        if (activity == null) {
            throw new NullPointerException("No activity found");
        }

        // Get file permissions.
        final boolean readPermission = file.canRead();
        final boolean writePermission = file.canWrite();
        final boolean executePermission = file.canExecute();

        // Get the font.
        final Typeface typeface = activity.getAppTypeface();

        // Create an option checkbox.
        final MaterialCheckBox canReadCheckBox = new MaterialCheckBox(activity);
        final MaterialCheckBox canWriteCheckBox = new MaterialCheckBox(activity);
        final MaterialCheckBox canExecuteCheckBox = new MaterialCheckBox(activity);

        canReadCheckBox.setId(LayoutIds.readPermission);
        canWriteCheckBox.setId(LayoutIds.writePermission);
        canExecuteCheckBox.setId(LayoutIds.executePermission);

        // Set checkbox properties.
        canReadCheckBox.setText(StringIds.permissionRead);
        canWriteCheckBox.setText(StringIds.permissionWrite);
        canExecuteCheckBox.setText(StringIds.permissionExecute);

        canReadCheckBox.setTypeface(typeface);
        canWriteCheckBox.setTypeface(typeface);
        canExecuteCheckBox.setTypeface(typeface);

        canReadCheckBox.setChecked(readPermission);
        canWriteCheckBox.setChecked(writePermission);
        canExecuteCheckBox.setChecked(executePermission);

        canReadCheckBox.setTag(file);
        canWriteCheckBox.setTag(file);
        canExecuteCheckBox.setTag(file);

        canReadCheckBox.setOnCheckedChangeListener(this::onPermissionToggled);
        canWriteCheckBox.setOnCheckedChangeListener(this::onPermissionToggled);
        canExecuteCheckBox.setOnCheckedChangeListener(this::onPermissionToggled);

        final LinearLayout layout = new LinearLayout(getBrowser());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(canReadCheckBox);
        layout.addView(canWriteCheckBox);
        layout.addView(canExecuteCheckBox);

        return layout;
    }

    /**
     * Show error dialog.
     *
     * @param th    The {@link Throwable} that caused the error.
     */
    public void showError(final Throwable th) {
        final BaseDialogActivity activity = getBrowser();
        if (activity == null) {
            th.printStackTrace();

            return;
        }

        activity.showError(th);
    }

    /**
     * Opens the current item: navigates into directories, and opens
     * files with an external application or an internal viewer.
     */
    public final void openFile() {
        // Retrieve browser instance.
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        // Ignore non selectable (inaccessible) items.
        if (item == null || !item.isSelectable()) {
            return;
        }

        // Get the item file.
        final File file = item.getFile();

        // Check for directory.
        if (file.isDirectory()) {
            navigateTo(file);

            return;
        }

        // Create a view intent.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Utils.getFileUri(browser, file));

        // Check read permission.
        if (item.isSelectable()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Check write permission.
        if (item.isRemovable()) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // Check for database extension.
        if (item.isDatabase() && item.hasInfo()) {
            DatabaseFileViewerActivity.start(browser, item);

            return;
        }

        // Check for existing application that can handle the file.
        try {
            browser.startActivity(intent);
        } catch (final ActivityNotFoundException exc) {
            // Check for text view.
            if (item.isText()) {
                TextFileViewerActivity.start(browser, item);

                return;
            }

            if (item.isDatabase()) {
                DatabaseFileViewerActivity.start(browser, item);

                return;
            }

            // Show exception.
            throw new CodedException(
                    exc,
                    browser.getString(StringIds.errorNoActivity),
                    item
            );
        }
    }

    /**
     * Open a file as database.
     */
    public final void openAsDatabase() {
        // Retrieve browser instance.
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        // Ignore non selectable (inaccessible) items.
        if (item == null || !item.isSelectable()) {
            return;
        }

        // Get the item file.
        final File file = item.getFile();

        // Check for directory.
        if (file.isDirectory()) {
            navigateTo(file);

            return;
        }

        // Create a view intent.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Utils.getFileUri(browser, file));

        // Check read permission.
        if (item.isSelectable()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Check write permission.
        if (item.isRemovable()) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // Open as database.
        DatabaseFileViewerActivity.start(browser, item);
    }

    /**
     * Open a file as text.
     */
    public final void openAsText() {
        // Retrieve browser instance.
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        // Ignore non selectable (inaccessible) items.
        if (item == null || !item.isSelectable()) {
            return;
        }

        // Get the item file.
        final File file = item.getFile();

        // Check for directory.
        if (file.isDirectory()) {
            navigateTo(file);

            return;
        }

        // Create a view intent.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Utils.getFileUri(browser, file));

        // Check read permission.
        if (item.isSelectable()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Check write permission.
        if (item.isRemovable()) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // Open as text.
        TextFileViewerActivity.start(browser, item);
    }

    /**
     * Share the browser selected file.
     *
     * @throws IOException  If there was an error.
     */
    public final void shareFile() throws IOException {
        // Retrieve browser instance.
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        // Ignore non selectable (inaccessible) items.
        if (item == null || !item.isSelectable()) {
            return;
        }

        try {
            // Create a share intent.
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);

            // Check read permission.
            if (item.isSelectable()) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Check write permission.
            if (item.isRemovable()) {
                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // Get the file.
            File file = item.getFile();

            // Check for directory, should be zipped before sharing.
            if (file.isDirectory()) {
                file = zipDirectory(file);
            } else
            // Check for database file.
            if (file.getAbsolutePath().endsWith(".db")) {
                file = zipDatabaseFiles(file);
            } else
            // Check for not file.
            if (!file.isFile()) {
                throw new IllegalArgumentException("Path " + file.getAbsolutePath() + " is not a file or a directory");
            }

            // Set the URI.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Utils.getFileUri(browser, file));
            shareIntent.setType("text/plain");

            // Start share activity.
            browser.startActivity(shareIntent);
        } catch (final ActivityNotFoundException exc) {
            // Show exception.
            throw new CodedException(
                    exc,
                    browser.getString(StringIds.errorNoActivity),
                    item
            );
        }
    }

    /**
     * Called when a permission checkbox is toggled for changing the
     * file permission.
     *
     * @param button    The {@link CompoundButton} being toggled.
     * @param checked   Indicates whether the checkbox is now
     *                  toggled or not.
     */
    public final void onPermissionToggled(final CompoundButton button,
                                          final boolean checked) {
        final Object tag = button.getTag();
        if (!(tag instanceof File)) {
            return;
        }

        final File file = (File) tag;
        final int id = button.getId();

        // Do the change.
        if (id == LayoutIds.readPermission) {
            if (!file.setReadable(checked)) {
                revertCheckedState(button);
            }
        } else
        if (id == LayoutIds.writePermission) {
            if (!file.setWritable(checked)) {
                revertCheckedState(button);
            }
        } else
        if (id == LayoutIds.executePermission) {
            if (!file.setExecutable(checked)) {
                revertCheckedState(button);
            }
        }
    }

    /**
     * Called when a list item has been clicked by the user.
     *
     * @param view The {@link View} being clicked.
     */
    public final void onItemClick(final View view) {
        // Retrieve file browser instance.
        final XoneFileBrowser browser = getBrowser();

        if (browser == null || item == null) {
            return;
        }

        try {
            // Clear pending operation, if any.
            browser.clearPendingOperation();

            // Check whether the item is a directory or a file.
            if (item.isDirectory()) {
                // Check whether we are allowed to browse into directories.
                final int resultType = browser.getFlags();
                if ((resultType & 1) == 0 || (resultType & 2) > 0) {
                    if (browser.shouldKeepHistory()) {
                        browser.pushHistory(browser.getCurrentDirectory());
                    }

                    // Navigate into the directory.
                    browser.setCurrentDirectory(item.getFile());
                    browser.pushHistory(item.getFile());
                    browser.refreshList();
                }
            } else {
                // Open the file, or send it back as the result.
                if (item.isSelectable() && item.isWritable()) {
                    openFile();
                } else {
                    final Intent intent = new Intent();
                    intent.setData(Uri.fromFile(item.getFile()));

                    // Return the result.
                    browser.setResult(Activity.RESULT_OK, intent);
                    browser.finish();
                }
            }
        } catch (final Exception exc) {
            browser.showError(exc);
        }
    }

    /**
     * Called when a list item has been long clicked by the user.
     *
     * @param view The {@link View} being long clicked.
     *
     * @return Always {@code true}.
     */
    public final boolean onItemLongClick(final View view) {
        // Get the file browser activity.
        final BaseDialogActivity activity = getBrowser();

        if (activity == null || item == null) {
            return true;
        }

        // Ignore non selectable (inaccessible) items.
        if (!item.isSelectable()) {
            return true;
        }

        try {
            // Check if the file is hidden.
            if (item.isHidden()) {
                showActionMenu();
            } else {
                // Open the file with the default application.
                openFile();
            }
        } catch (final Exception exc) {
            activity.showError(exc);
        }

        return true;
    }

    /**
     * Called when a menu operation item is selected by the user
     * from the options dialog menu.
     *
     * @param dialog    The dialog being used.
     * @param which     The selected item.
     */
    public final void onMenuItemChosen(final DialogInterface dialog,
                                       final int which) {
        try {
            handleMenuAction(which);
            dialog.dismiss();
        } catch (final Exception exc) {
            showError(exc);
        }
    }

    /**
     * Navigate into a folder of the file browser, if the browser
     * allows browsing into directories.
     *
     * @param folder    A {@link File} pointing to the folder to
     *                  navigate.
     */
    public final void navigateTo(final File folder) {
        // Retrieve file browser instance.
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        // Check whether we are allowed to browse into directories.
        final int resultType = browser.getFlags();
        if ((resultType & 1) != 0 && (resultType & 2) <= 0) {
            return;
        }

        if (browser.shouldKeepHistory()) {
            browser.pushHistory(browser.getCurrentDirectory());
        }

        // Navigate into the directory.
        browser.setCurrentDirectory(folder);
        browser.pushHistory(folder);
        browser.refreshList();
    }

    /**
     * Picks the current item in the browser.
     *
     * @throws IOException  If there was an error.
     */
    public final void pickItem() throws IOException {
        // Retrieve file browser instance.
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        browser.pickItem(item);
    }

    /**
     * Starts an operation on the current item in the file browser.
     */
    public final void beginItemOperation() {
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        if (item == null || item.getFile() == null) {
            return;
        }

        browser.startItemOperation(item);
    }

    /**
     * Applies actions on the selected items in the file browser.
     */
    public final void beginItemAction() {
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        if (item == null || item.getFile() == null) {
            return;
        }

        browser.startItemAction(item);
    }

    /**
     * Sets the {@link FileItem} to be displayed by this view holder.
     *
     * @param item  The {@link FileItem} to display.
     */
    public void setItem(final FileItem item) {
        this.item = item;

        // Retrieve file browser instance.
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        // Set text.
        this.title.setText(item.getName());

        // Get title and icon layout params according to the browser mode.
        LinearLayout.LayoutParams iconMargins =
                (LinearLayout.LayoutParams) icon.getLayoutParams();
        LinearLayout.LayoutParams titleMargins =
                (LinearLayout.LayoutParams) title.getLayoutParams();

        if (iconMargins == null) {
            iconMargins = new LinearLayout.LayoutParams(
                    browser.getIconSize(),
                    browser.getIconSize()
            );
        } else {
            iconMargins.width = browser.getIconSize();
            iconMargins.height = browser.getIconSize();
        }

        // Apply the icon size.
        this.icon.setLayoutParams(iconMargins);

        if (browser.isGridMode()) {
            this.container.setOrientation(LinearLayout.VERTICAL);
            titleMargins.weight = 0.0f;
        } else {
            this.container.setOrientation(LinearLayout.HORIZONTAL);
            titleMargins.weight = 1.0f;
        }

        this.title.setLayoutParams(titleMargins);

        // Without an icon resource, use the item drawable or the default icon.
        if (item.getType() == 0) {
            final Drawable drawable = item.getIcon();
            if (drawable != null) {
                icon.setImageDrawable(drawable);
            } else {
                icon.setImageResource(DrawableIds.defaultFileIcon);
            }
        } else {
            // Set the icon resource.
            icon.setImageResource(item.getType());
        }
    }

    /**
     * Initializes an instance of file list view holder.
     *
     * @param container A container {@link LinearLayout} where the
     *                  view holder will display the represented item.
     */
    public FileItemViewHolder(final LinearLayout container) {
        // Call super.
        super(container);

        // Validate argument.
        if (container == null) {
            throw new NullPointerException("Container cannot be null");
        }

        // Save the container.
        this.container = container;

        // Retrieve the cell elements.
        icon = container.findViewById(LayoutIds.fileIcon);
        title = container.findViewById(LayoutIds.fileTitle);

        // Validate them.
        if (icon == null) {
            throw new NullPointerException("Cannot find image view in list item");
        }

        if (title == null) {
            throw new NullPointerException("Cannot find text view in list item");
        }

        // Set event listeners.
        itemView.setOnClickListener(this::onItemClick);
        itemView.setOnLongClickListener(this::onItemLongClick);
    }

    /**
     * Displays the file details text, together with additional
     * information if available.
     */
    public final void showFileInfo() {
        // Retrieve file browser instance.
        final XoneFileBrowser browser = getBrowser();

        if (browser == null) {
            return;
        }

        // Ignore non selectable (inaccessible) items.
        if (item == null || !item.isSelectable()) {
            return;
        }

        final File file = item.getFile();
        if (file == null) {
            return;
        }

        // Get image information.
        final ImageInfo imageInfo = new ImageInfo(file);

        // Format details message.
        final String size = formatSize(file);
        final boolean canRead = file.canRead();
        final boolean canWrite = file.canWrite();
        final boolean canExecute = file.canExecute();

        final String message;

        if (imageInfo.isValid()) {
            message = browser.getString(
                    StringIds.fileInfoImageFormat,
                    file.getAbsolutePath(),
                    size,
                    canRead,
                    canWrite,
                    canExecute,
                    imageInfo.getWidth(),
                    imageInfo.getHeight());
        } else {
            message = browser.getString(
                    StringIds.fileInfoFormat,
                    file.getAbsolutePath(),
                    size,
                    canRead,
                    canWrite,
                    canExecute);
        }

        // Create the message dialog.
        final AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilder(browser);
        builder.setTitle(StringIds.fileInfo);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, Utils::dismissDialogListener)
                .setOnCancelListener(DialogInterface::dismiss);

        // Create the dialog.
        final AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(browser);
        dialog.show();

        // Set the dialog typeface.
        final TextView messageTextView = dialog.findViewById(android.R.id.message);

        if (messageTextView != null) {
            messageTextView.setTypeface(browser.getAppTypeface());
        }
    }

    /**
     * Show the file permissions dialog.
     */
    public final void showPermissionsDialog() {
        final BaseDialogActivity activity = getBrowser();

        if (activity == null || item == null) {
            return;
        }

        final File dialog = item.getFile();
        if (dialog == null) {
            return;
        }

        // Build the permissions change view.
        final ViewGroup view = buildPermissionsView(dialog);

        // Build the option dialog.
        final AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilder(activity);
        builder.setTitle(StringIds.filePermissions);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, Utils::dismissDialogListener);

        // Show the dialog.
        final AlertDialog optionDialog = builder.create();
        optionDialog.setOwnerActivity(activity);
        optionDialog.show();

        // Set the dialog typeface.
        final TextView messageTextView = optionDialog.findViewById(android.R.id.message);

        if (messageTextView != null) {
            messageTextView.setTypeface(activity.getAppTypeface());
        }
    }

    /**
     * Rethrows the given {@link Throwable} unchanged, without the
     * need to declare checked exceptions.
     *
     * @param thrown    The {@link Throwable} to rethrow.
     * @return          Never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
