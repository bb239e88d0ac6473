/*
 * Gives read-only access to a prebuilt deals database instead of one built through
 * SQLiteOpenHelper. createDataBase copies the asset into place, openDataBase then opens that file
 * read-only, and close releases it together with the helper. onCreate and onUpgrade do nothing, so
 * the schema is whatever the asset holds.
 */
package com.garsavex.solitaire.databank;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The deals database, shipped in assets and copied to the app's database folder on first use.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "deals.db";

	private final Context mContext;
	private SQLiteDatabase mDataBase;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.mContext = context;
	}

	/**
	 * Copies assets/deals.db to the database folder unless the copy is already there.
	 */
	public void createDataBase(Context context) throws IOException {
		File dbFile = context.getDatabasePath(DB_NAME);
		// An existing file is never replaced, so a changed asset is not copied over an earlier
		// copy.
		if (dbFile.exists()) {
			return;
		}
		// The databases folder may not exist yet on a fresh install.
		dbFile.getParentFile().mkdirs();
		InputStream input = context.getAssets().open(DB_NAME);
		OutputStream output = new FileOutputStream(dbFile);
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();
		} finally {
			output.close();
			input.close();
		}
	}

	public boolean openDataBase() {
		// Opens the copied file directly, bypassing the helper's version handling; the file must
		// already exist, so createDataBase must run first.
		mDataBase = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		return mDataBase != null;
	}

	@Override
	public synchronized void close() {
		// Closing twice does no harm, because the field is cleared after the first close.
		if (mDataBase != null) {
			mDataBase.close();
			mDataBase = null;
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
