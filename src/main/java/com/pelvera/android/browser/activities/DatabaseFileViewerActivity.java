/*
 * Dialog-style activity that browses a database file as a tree. start packs the file, the FileItem
 * info as the password and readOnly=true into the intent. onCreate reads them back, marks
 * encrypted files in the title, and either opens the database at once or asks for a password
 * first. openDatabase builds a DatabaseWrapper into the shared database field and runs a
 * LoadDataTask with no node. Node clicks then collapse a node or load it through the same adapter
 * and database. The options menu runs integrity and version queries on that database.
 */
package com.pelvera.android.browser.activities;

import app.crypto.DatabaseWrapper;
import app.crypto.SqlCipherHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.BaseDialogActivity;
import app.database.browser.DatabaseItemAdapter;
import app.database.browser.LoadDataTask;
import app.file.FileItem;
import androidx.appcompat.widget.PopupMenu;
import app.resources.ThemeUtils;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import app.util.IntentUtils;
import ui.tree.NodeClickListener;
import ui.tree.TreeNode;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.IOException;

public final class DatabaseFileViewerActivity
extends BaseDialogActivity
implements NodeClickListener
{
	public DatabaseItemAdapter adapter;
	/**
	 * Read from the intent, defaulting to true, and passed to the DatabaseWrapper builder.
	 */
	public boolean readOnly;
	
	public File databaseFile;
	/**
	 * Null until openDatabase runs, and replaced each time it runs.
	 */
	public DatabaseWrapper database;
	
	private void onCloseClicked(View view)
	{
		finish();
	}
	
	public static void start(Activity activity, FileItem fileItem)
	{
		File file = fileItem.getFile();
		// The FileItem info string is sent as the password; onCreate reads it only for encrypted
		// files.
		String password = fileItem.getInfo();
		
		Intent intent = new Intent(activity, DatabaseFileViewerActivity.class);
		intent.putExtra("file", file);
		intent.putExtra("password", password);
		intent.putExtra("readOnly", true);
		
		activity.startActivity(intent);
	}

	public final boolean onMenuItemSelected(MenuItem item)
	{
		try
		{
			switch(item.getItemId())
			{
				// Ids 1 and 2 match the items added in showOptionsMenu.
				case 1:
					Utils.showToastShort(this, "Integrity check: " + database.isIntegrityOk());
					break;
					
				case 2:
					Utils.showToastShort(this, "Version: " + database.getVersion());
					break;
					
			}
		}
		catch(Exception e)
		{
			// Query failures are shown instead of propagating, including the NullPointerException
			// raised when no database has been opened yet.
			showError(e);
		}

		// Returns true for any item, so the popup treats the click as handled.
		return true;
	}
	
	public final void showOptionsMenu(ImageButton button, View view)
	{
		PopupMenu menuBuilder = new PopupMenu(this, button);
		menuBuilder.setGravity(Gravity.TOP);

		Menu menu = menuBuilder.getMenu();
		
		menu.add(Menu.NONE, 1, Menu.NONE, StringIds.integrity_check);
		menu.add(Menu.NONE, 2, Menu.NONE, StringIds.database_version);
		
        menuBuilder.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
		menuBuilder.show();
	}
	
	public final void onCancelDialog(DialogInterface dialog, int which)
	{
		finish();
	}
	
	public final void onPasswordConfirmed(EditText editText, AlertDialog dialog, View v)
	{
		Editable editable = editText.getText();
		// An empty password shows a toast and leaves the dialog open for another try.
		if (TextUtils.isEmpty(editable))
		{
			Utils.showToastResource(this, StringIds.empty_password);
		}
		else
		{
			dialog.dismiss();
			
			String password = editable.toString();	
			openDatabase(password);	
		}
	}
	
	public final void openDatabase(String password)
	{
		database = buildDatabase(databaseFile, password);
		
		// Passes no node, unlike onNodeClick, which passes the clicked node; the task is run
		// serially.
		LoadDataTask task = new LoadDataTask(adapter, database, null);
		task.runSerially();
	}
	
	public final DatabaseWrapper buildDatabase(File file, String password)
	{
		return new DatabaseWrapper.Builder()
				.setFile(file)
				.setKey(password)
				.setNoLocalizedCollators(true)
				.setReadOnly(readOnly)
				.setCorruptionListener(db -> Utils.logLine("SampleAppFramework", "Database corruption detected: " + db.getPath()))	
				.build();
	}
	
	public final void promptPassword()
	{
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		final DatabaseFileViewerActivity activity = this;

	    AlertDialog.Builder alertDialog = ThemeUtils.createAlertDialogBuilder(this);
	    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	    alertDialog.setTitle(StringIds.enter_password);
	    alertDialog.setView(editText);
	    alertDialog.setNegativeButton(android.R.string.cancel, (dialog, which) -> activity.onCancelDialog(dialog, which));
	    // No listener is set here. The real one is attached to the button after show, which
	    // replaces the default click handling, so the dialog closes only when onPasswordConfirmed
	    // dismisses it.
	    alertDialog.setPositiveButton(android.R.string.ok, null);
	    // Back and outside taps cannot dismiss the prompt, so cancel, which finishes the activity,
	    // is the only way out without a password.
	    alertDialog.setCancelable(false);

	    AlertDialog dialog = alertDialog.show();
	    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    button.setOnClickListener(v -> activity.onPasswordConfirmed(editText, dialog, v));

		// The dialog has no message set, so this view may be absent; the typeface is applied only
		// when the view exists.
		TextView textView = (TextView)dialog.findViewById(android.R.id.message);
		if (textView != null)
		{
			Typeface typeface = getAppTypeface();
			textView.setTypeface(typeface);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_database_file_viewer);

        try
        {
			TextView textView = (TextView)findViewById(ViewIds.db_viewer_title);
			
			final DatabaseFileViewerActivity activity = this;

	        ImageButton ib = (ImageButton)findViewById(ViewIds.db_viewer_close);
	        ib.setOnClickListener(v -> {
		    	activity.onCloseClicked(v); 
			});
	        
	        final ImageButton ibOptions = (ImageButton)findViewById(ViewIds.db_viewer_options);
	        ibOptions.setOnClickListener(v -> {
	        	activity.showOptionsMenu(ibOptions, v); 
	        });
	        
	        RecyclerView rv = (RecyclerView)findViewById(ViewIds.db_viewer_list);
	        rv.setHasFixedSize(true);
	        
	        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
	        rv.setLayoutManager(layoutManager);
	        
	        adapter = new DatabaseItemAdapter(this, this);
	        rv.setAdapter(adapter);
	        
	        // Stays empty for unencrypted files, so openDatabase gets an empty key for them.
	        String password = "";
			Intent intent = getIntent();

			databaseFile = (File)IntentUtils.getSerializableExtraOr(intent, "file", null);
			readOnly = IntentUtils.getBooleanExtra(intent, "readOnly", true);

			if (databaseFile == null)
			{
				// Handled by the catch below, which shows an error dialog and then finishes the
				// activity.
				throw new IOException("Database file viewer invoked without a file");
			}

			String caption = databaseFile.getName();
			boolean isUnencrypted = SqlCipherHelper.isUnencrypted(databaseFile);
			if (!isUnencrypted)
			{
				caption = caption + " (" + getString(StringIds.encrypted) + ")";

				password = IntentUtils.getStringExtraOr(intent, "password", "");
			}

			textView.setText(caption);
			
			// Encrypted databases without a known password ask for one first
			if (isUnencrypted || !TextUtils.isEmpty(password))
			{
				openDatabase(password);
			}
			else
			{
				promptPassword();
			}

        }
        catch(IOException e)
        {
        	// Only IOException is caught; other exceptions thrown during setup propagate out of
        	// onCreate.
        	showErrorDialog(e, this::dismissAndFinish);
        }

    }

	@Override
	public void onNodeClick(TreeNode node)
	{
		// An expanded node is collapsed. A collapsed node deeper than 1 is ignored, and a
		// collapsed node at depth 0 or 1 is loaded: a depth-1 node loads, but clicks on its
		// collapsed depth-2 children do nothing.
		if (node.isExpanded())
		{
			adapter.collapse(node);
		}
		else if (node.getDepth() > 1)
		{
			return;
		}
		else
		{			
			LoadDataTask task = new LoadDataTask(adapter, database, node);
			task.runSerially();	
		}
		
	}
	
}
