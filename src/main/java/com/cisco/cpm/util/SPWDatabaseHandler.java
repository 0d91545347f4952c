/*
 * Stores SPWWifiConfig objects in one SQLite table, keyed by their session string, with the whole
 * object kept as a Java-serialized BLOB. addObject serializes the object through serializeObject
 * and inserts a row. getObject queries by session and rebuilds the first matching row through
 * deserializeObject. deleteOject removes every row with the object's session. Each of these three
 * methods opens the database through the SQLiteOpenHelper accessors and closes it before
 * returning, so no connection is held between calls.
 */
package com.cisco.cpm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cisco.cpm.spw.SPWWifiConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class SPWDatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on a database created
	 * with an older number.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "nsa_spw.db";
	private static final String TABLE_SPW = "nsa";
	/**
	 * Lookups and deletes match on SESSION, whose column is named "name"; id is only the integer
	 * primary key.
	 */
	private static final String ID = "id";
	private static final String SESSION = "name";
	private static final String CONFIG_DATA = "data";

	public SPWDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null,DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is never given on insert, so SQLite assigns it; session has no unique constraint, so
		// adding the same session twice stores two rows.
		String createDB = "CREATE TABLE "+TABLE_SPW+"("
		+ID+" INTEGER PRIMARY KEY,"
		+SESSION+" TEXT,"
		+CONFIG_DATA+" BLOB)";
		db.execSQL(createDB);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_SPW);
	}

	public void addObject(SPWWifiConfig wifiConfig) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(SESSION, wifiConfig.getSession());
		values.put(CONFIG_DATA, serializeObject(wifiConfig));
		// Inserting Row
		db.insert(TABLE_SPW, null, values);
		db.close(); // Closing database connection
	}

	public SPWWifiConfig getObject(String session) {
		SPWWifiConfig wifiConfig = null;

		SQLiteDatabase db = this.getReadableDatabase();

		// Column 0 is the session and column 1 the blob, matching the indexes read below; the
		// session is bound as a parameter, not spliced into the SQL.
		Cursor cursor = db.query(TABLE_SPW, new String[] { SESSION,
				CONFIG_DATA }, SESSION + "=?",
				new String[] { session }, null, null, null, null);

		if (cursor != null) {
			// With several rows for one session only the first is read; with none the count is 0
			// and null is returned.
			cursor.moveToFirst();
			System.out.println("count in DB :" + cursor.getCount());
			if (cursor.getCount() > 0) {
				System.out.println("found session in DB :"
						+ cursor.getString(0));

				// deserializeObject gives null for unreadable bytes, which is returned as is;
				// bytes of another type would fail this cast with ClassCastException.
				wifiConfig = (SPWWifiConfig) deserializeObject(cursor
						.getBlob(1));
			}
			cursor.close();
		}
		db.close();
		return wifiConfig;
	}

	public void deleteOject(SPWWifiConfig wifiConfig) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_SPW, SESSION + " = ?",
				new String[] { wifiConfig.getSession() });
		db.close();
	}


	/**
	 * Returns null on IOException, which includes NotSerializableException when o or an object it
	 * refers to cannot be serialized.
	 */
	public static byte[] serializeObject(Object o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(o);
			out.close();

			// Get the bytes of the serialized object
			byte[] buf = bos.toByteArray();

			return buf;
		} catch (IOException ioe) {
			Log.e("serializeObject", "error", ioe);

			return null;
		}
	}
	/**
	 * Reverses serializeObject; returns null if the bytes cannot be read or name a class that
	 * cannot be loaded.
	 */
	public static Object deserializeObject(byte[] b) {
		try {
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(b));
			Object object = in.readObject();
			in.close();

			return object;
		} catch (ClassNotFoundException cnfe) {
			Log.e("deserializeObject", "class not found error", cnfe);

			return null;
		} catch (IOException ioe) {
			Log.e("deserializeObject", "io error", ioe);
			return null;
		}
	}
}
