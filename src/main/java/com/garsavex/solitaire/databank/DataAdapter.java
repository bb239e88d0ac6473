/*
 * Wraps a DataBaseHelper to prepare, open and query one SQLite database. Callers construct it,
 * then call createDatabase, open, getResultData and close in that order. Query cursors come back
 * already moved to their first row.
 */
package com.garsavex.solitaire.databank;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

public class DataAdapter{

	protected static final String TAG = "DataAdapter";

	private final Context mContext;
	private SQLiteDatabase mDb;
	private DataBaseHelper mDbHelper;

	public DataAdapter (Context context) {
		this.mContext = context; 
		this.mDbHelper = new DataBaseHelper(mContext);
	}

	public DataAdapter createDatabase(Context context) throws SQLException 
	{
		try 
		{
			mDbHelper.createDataBase(context);
		} 
		catch (IOException mIOException) 
		{
			Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
			// The IOException is logged and rethrown as an unchecked Error, so callers do not have
			// to declare it.
			throw new Error("UnableToCreateDatabase");
		}
		return this;
	}

	public DataAdapter open() throws SQLException 
	{
		try 
		{
			mDbHelper.openDataBase(); 
			mDbHelper.close();
			// mDb is assigned only here, so getResultData needs open to have run first.
			mDb = mDbHelper.getReadableDatabase();
		} 
		catch (SQLException mSQLException) 
		{ 
			Log.e(TAG, "open >>" + mSQLException.toString()); 
			throw mSQLException; 
		}
		return this;
	}

	public void close() 
	{
		mDbHelper.close();
	}

	public Cursor getResultData(String sqlStatement, String... args)
	{
		try 
		{
			Cursor mCur = mDb.rawQuery(sqlStatement, args);
			if (mCur!= null) 
			{
				// Moves from before the first row onto the first, so callers read columns at once.
				// On an empty result the cursor ends after the last row instead.
				mCur.moveToNext();
			}
			return mCur;
		} 
		catch (SQLException mSQLException) 
		{ 
			Log.e(TAG, "getResultData >>" + mSQLException.toString()); 
			throw mSQLException;
		}
	}
}
