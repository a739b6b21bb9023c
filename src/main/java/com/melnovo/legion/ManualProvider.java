/*
 * Serves one fixed file, manual.pdf in the app's private files directory, and reports every URI as
 * application/pdf. Query, insert, delete and update do nothing and return null or zero.
 */
package com.melnovo.legion;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Lends the viewer read access to the manual that CopyReadManual copies into the app's private
 * files, for the Intent that CopyReadManual starts.
 */
public class ManualProvider extends ContentProvider
{
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// The URI and mode are ignored; if the file is absent, the FileNotFoundException reaches
		// the caller.
		return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "manual.pdf"),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	@Override
	public String getType(Uri uri)
	{
		return "application/pdf";
	}
	
	@Override
	public boolean onCreate()
	{
		// True reports the provider as loaded; it has no state to set up.
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
