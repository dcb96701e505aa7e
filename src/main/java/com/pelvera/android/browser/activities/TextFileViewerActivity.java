/*
 * Opens the file named in the intent as text in an editable field and writes the edited text back.
 * onCreate takes the encoding from the intent. When that is empty, files ending in xml or xne use
 * the encoding attribute of their XML declaration and all other files use UTF-8. onSaveClicked
 * encodes the editor text with that same encoding and overwrites the file. start always passes an
 * empty encoding, so detection runs for files opened through it.
 */
package com.pelvera.android.browser.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.activity.BaseDialogActivity;
import app.file.FileItem;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import app.util.IntentUtils;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * VISUALIZADOR DE TEXTO PLANO 
 */
public final class TextFileViewerActivity
extends BaseDialogActivity
{
	public File file;
	public String encoding;
	public EditText editor;
	
	/**
	 * Returns the value of the first encoding="..." attribute: for example, <?xml version="1.0"
	 * encoding="ISO-8859-1"?> gives ISO-8859-1. Empty text, no attribute, no closing quote or an
	 * empty value all give UTF-8, and only double-quoted values are found.
	 */
	public static String parseXmlEncoding(String text)
	{
		if (TextUtils.isEmpty(text))
		{
			return "UTF-8";
		}
		
		String preamble = "encoding=\"";
		int start = text.indexOf(preamble);
		if (start < 0)
		{
			return "UTF-8";
		}
		
		String sub = text.substring(start + preamble.length());
		int nextQuot = sub.indexOf("\"");
		if (nextQuot < 0)
		{
			return "UTF-8";
		}
		
		sub = sub.substring(0, nextQuot);
		
		if (TextUtils.isEmpty(sub))
		{
			return "UTF-8";
		}
		
		return sub;
	}
	
	/**
	 * Returns the lowercased text after the last dot: Notes.XML gives xml, a.tar.gz gives gz, and
	 * a name without a dot gives an empty string.
	 */
	public static String getFileExtension(File file)
	{
		String name = file.getName();
		if (TextUtils.isEmpty(name))
		{
			return "";
		}
		name = name.toLowerCase(Locale.US);
		
		int dot = name.lastIndexOf(".");
		if (dot < 0)
		{
			return "";
		}
		
		return name.substring(dot + 1);
	}
	
	public final String extractXmlDeclaration(byte[] bytes)
		throws UnsupportedEncodingException
	{
		String first = "<?xml version=";
		// The whole file is decoded as UTF-8 just to find the declaration, which must be the very
		// first text; anything before it, even whitespace, yields an empty string and therefore
		// UTF-8.
		String text = decodeBytes(bytes, "UTF-8");
		if (!text.startsWith(first))
		{
			return "";
		}

		int indexOf = text.indexOf("\"?>");
		// Keeps the text up to and including the closing "?>. If that is missing, indexOf gives -1
		// and only the first two characters remain, which parseXmlEncoding maps to UTF-8.
		text = text.substring(0, indexOf + 3);

		return text;
	}

	public final String decodeBytes(byte[] bytes,
							   String codepage)
		throws UnsupportedEncodingException
	{
		return new String(bytes, codepage);
	}

	private void onBackClicked(View view)
	{
		try
		{
			finish();
		}
		catch (Exception e)
		{
			showError(e);
		}
	}
	
	public static void start(Activity activity, FileItem fileItem)
	{
		File file = fileItem.getFile();
		Intent intent = new Intent(activity, TextFileViewerActivity.class);
		intent.putExtra("file", file);
		intent.putExtra("encoding", "");
		
		activity.startActivity(intent);
	}
	
	public final String getEditorText()
	{
		Editable editable = editor.getText();
		if (editable == null)
		{
			return "";
		}
		
		return editable.toString();
	}
	
	public final void onSaveClicked(View view)
	{
		try
		{
	        String text = getEditorText();
	        // An unknown charset name throws here, so the error is shown before the file is
	        // opened.
	        byte[] bytes = text.getBytes(encoding);

	        // Opening the stream truncates the file before the new bytes are written.
	        FileOutputStream out = new FileOutputStream(file);
	        try
	        {
		        out.write(bytes);
	        }
	        finally
	        {
	        	Utils.closeQuietly(out);
	        }
	        
	        Utils.showToastShort(this, "OK!");
		}
		catch(Exception e)
		{
			showError(e);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_text_file_viewer);

        try
        {
			TextView textView = (TextView)findViewById(ViewIds.text_viewer_title);
			ImageButton ibBack = (ImageButton)findViewById(ViewIds.text_viewer_back);
			ImageButton ibSave = (ImageButton)findViewById(ViewIds.text_viewer_save);
			
			editor = (EditText)findViewById(ViewIds.text_viewer_editor);
			
			final TextFileViewerActivity activity = this;
			
			ibBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					activity.onBackClicked(v);
				}
			});
			
			ibSave.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					activity.onSaveClicked(v);
				}
			});
			
			Intent intent = getIntent();
			file = (File)IntentUtils.getSerializableExtraOr(intent, "file", null);
			if (file == null)
			{
				throw new IOException("Text file viewer invoked without a file");
			}
			
			textView.setText(file.getName());
			
			// A missing extra gives null, which the isEmpty check below treats like the empty
			// string that start sends.
			encoding = IntentUtils.getStringExtraOr(intent, "encoding", null);
			byte[] bytes = Utils.readFileBytes(file);

			if (TextUtils.isEmpty(encoding))
			{
				//No encoding provided, check extension
				String extension = getFileExtension(file);
				switch(extension)
				{
					case "xml" :
					case "xne" :
					{
						String declaration = extractXmlDeclaration(bytes);
						encoding = parseXmlEncoding(declaration);
						break;
					}
					default:
					{
						//Other files default to UTF-8
						encoding = "UTF-8";
						break;
					}
				}
				
			}
	        
	        // An unsupported encoding throws UnsupportedEncodingException, which is an
	        // IOException, so it reaches the error dialog below like a read failure.
	        String text = decodeBytes(bytes, encoding);
	        editor.setText(text);

        }
        catch(IOException e)
        {
        	showErrorDialog(e, this::dismissAndFinish);
        }	
    }

}
