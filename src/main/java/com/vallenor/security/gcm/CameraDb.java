/*
 * Stores the camera list and a parameter table in a local SQLite database, with OpenHelper
 * creating or rebuilding both tables. Instance methods share one connection that the constructor
 * opens, and the caller must release it with close(). The static helpers open and close their own
 * connection on each call. Device ids are kept in Base64 form with the characters reversed, and
 * encodeDevId and decodeDevId convert to and from that form.
 */
package com.vallenor.security.gcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CameraDb {

	public static String createCameraTableSql;
	public static String insertCameraSql;
	public static String dropCameraTableSql;
	public static String createParaTableSql;
	public static String insertParaSql;
	public static String dropParaTableSql;
	private Context context = null;

	static {
		// Each camera row can hold a snapshot BLOB and four reserve columns; the last two reserve
		// columns default to 0.
		createCameraTableSql = "CREATE TABLE TabCameras("
			+ "_id "		+ "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "cam_name"	+ "\tVARCHAR(30) NULL, "
			+ "dev_id1"		+ "\tVARCHAR(30) NULL, "
			+ "dev_id2"		+ "\tVARCHAR(10) NULL, "
			+ "dev_id3"		+ "  \tVARCHAR(10) NULL, "
			+ "view_pwd" 	+ " \tVARCHAR(30) NULL, "
			+ "dev_id"	+ "\t\tVARCHAR(30) NULL, "
			+ "snapshot"	+ "\tBLOB, "
			+ "reserv1"	+ "\tVARCHAR(30) NULL, "
			+ "reserv2" 	+ " \tVARCHAR(50) NULL, "
			+ "reserv3" 	+ " \tNUMERIC DEFAULT 0,"
			+ "reserv4" 	+ " \tNUMERIC DEFAULT 0"
			+ ");";

		// Adds a row with an empty name; every other column takes NULL or its default.
		insertCameraSql = "insert into TabCameras(cam_name) values('');";
		dropCameraTableSql = "drop table if EXISTS TabCameras;";

		createParaTableSql = "CREATE TABLE TabPara("
			+ "_id "		+ "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "pin_code"	+ "\tVARCHAR(30) NULL, "
			+ "reserv1"	+ "\tVARCHAR(30) NULL, "
			+ "reserv2" 	+ " \tVARCHAR(50) NULL, "
			+ "reserv3" 	+ " \tNUMERIC DEFAULT 0,"
			+ "reserv4" 	+ " \tNUMERIC DEFAULT 0"
			+ ");";
		insertParaSql = "insert into TabPara(pin_code) values('');";
		dropParaTableSql = "drop table if EXISTS TabPara;";
	}

	protected SQLiteDatabase db;

	/**
	 * Getting a writable database may trigger OpenHelper's onCreate or onUpgrade when the file is
	 * new or older than version 4.
	 */
	public CameraDb(Context ctx) {
		context = ctx;
		OpenHelper dbhelp = new OpenHelper(context);
		db = dbhelp.getWritableDatabase();
	}

	/**
	 * Returns the new row id, or -1 if the insert fails; the connection is closed in finally even
	 * when the insert throws.
	 */
	public static long insertRow(Context context, String table, ContentValues v) {
		SQLiteDatabase tmpdb = null;
		long ret;
		try {
			OpenHelper dbhelp = new OpenHelper(context);
			tmpdb = dbhelp.getWritableDatabase();
	    	ret = tmpdb.insert(table, null, v);
		} finally {
			if (tmpdb != null)
				tmpdb.close();
		}
    	return ret;
	}

	/**
	 * Returns the number of rows changed, which is 0 when no row has that _id.
	 */
	public static long updateRow(Context context, String table, ContentValues v, int id) {
		SQLiteDatabase tmpdb = null;
		long ret;
		try {
			OpenHelper dbhelp = new OpenHelper(context);
			tmpdb = dbhelp.getWritableDatabase();
			ret = tmpdb.update(table, v, " _id = ?", new String[] { String.valueOf(id) });
		} finally {
			if (tmpdb != null)
				tmpdb.close();
		}
		return ret;
	}

	/**
	 * Only TabCameras is dropped and rebuilt, so every camera row is lost while TabPara keeps its
	 * data.
	 */
	public static void recreateTables(Context context) {
		SQLiteDatabase tmpdb = null;
		try {
			OpenHelper dbhelp = new OpenHelper(context);
			tmpdb = dbhelp.getWritableDatabase();
			tmpdb.execSQL(dropCameraTableSql);
			tmpdb.execSQL(createCameraTableSql);
		} finally {
			if (tmpdb != null)
				tmpdb.close();
		}
	}

	public static void deleteCamera(Context context, int id) {
		SQLiteDatabase tmpdb = null;
		try {
			OpenHelper dbhelp = new OpenHelper(context);
			tmpdb = dbhelp.getWritableDatabase();
			tmpdb.delete("TabCameras", " _id = ?", new String[] { String.valueOf(id) });
		} finally {
			if (tmpdb != null)
				tmpdb.close();
		}
	}

	/**
	 * Counts by querying every row, and closes the cursor before returning.
	 */
	public int getCameraCount() {
		try {
			Cursor cursor = db.query("TabCameras", new String[] {"_id", "cam_name"}, null, null, null, null, null);
			int cnt = 0;
			if (cursor != null) {
				cnt = cursor.getCount();
				cursor.close();
			}
			return cnt;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Rows come back in _id order; the caller owns the cursor and must close it.
	 */
	public Cursor queryCameras() {
		try {
			return db.query("TabCameras", new String[] {"_id", "cam_name", "dev_id1","dev_id2","dev_id3","view_pwd","snapshot","reserv1"},
					null, null, null, null, "_id ASC");
		} catch (Exception ex) {
			throw ex;
		}
	}

	public Cursor queryPara() {
		try {
			return db.query("TabPara", new String[] {"_id", "pin_code", "reserv1"},
					null, null, null, null, "_id ASC");
		} catch (Exception ex) {
			throw ex;
		}
	}

	public int getParaCount() {
		try {
			Cursor cursor = db.query("TabPara", new String[] {"_id", "pin_code", "reserv1"}, null, null, null, null, null);
			int cnt = 0;
			if (cursor != null) {
				cnt = cursor.getCount();
				cursor.close();
			}
			return cnt;
		} catch (Exception ex) {
			throw ex;
		}
	}


	public void close() {
		if (db != null)
			db.close();
	}

	/**
	 * The id is encoded first because it is compared against dev_id1, which only matches rows that
	 * hold the encoded form; the result is the name from the lowest _id match, or null when
	 * nothing matches.
	 */
	public String getCameraName(String id) {
		try {
			id = encodeDevId(id);
			Cursor c = db.query("TabCameras", new String[] { "cam_name" }, " dev_id1 = ?", new String[] { id }, null,
					null, "_id ASC");
			String ret = null;
			if (c.moveToFirst()) {
				ret = new String(c.getString(0));
			}
			c.close();
			return ret;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * For example "AB" becomes Base64 "QUI=", which reversed is "=IUQ"; an empty id stays empty.
	 */
	public static String encodeDevId(String devId) {
		if (devId.length() == 0)

			return "";

		else {
			String bs64_did = Base64.encode(devId.getBytes());
			StringBuffer cyt_id = new StringBuffer(bs64_did);
			cyt_id.reverse();
			return cyt_id.toString();
		}
	}

	/**
	 * Reverses encodeDevId, turning "=IUQ" back into "QUI=" and then "AB"; Base64.decode throws
	 * IllegalArgumentException when the length is not a multiple of 4.
	 */
	public static String decodeDevId(String devId) {
		if (devId.length() == 0) {

			return "";

		} else {
			// undo the reversal, then decode the Base64 device id
			String cyt_base64_id = "";
			StringBuffer cyt_id = new StringBuffer("");
			cyt_id.append(devId);
			cyt_id.reverse();
			cyt_base64_id = cyt_id.toString();
			byte[] tmp = cyt_base64_id.getBytes();
			byte[] out = Base64.decode(tmp, 0, tmp.length);
			return new String(out);
		}
	}

	/**
	 * Opens the database file "CameraDB1" at schema version 4.
	 */
	static class OpenHelper extends SQLiteOpenHelper {
		private Context context;

		public OpenHelper(Context ctx) {
			super(ctx, "CameraDB1", null, 4);
			context = ctx;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(createCameraTableSql);
				db.execSQL(createParaTableSql);
			} catch (Exception e) {
			}
		}

		/**
		 * Any version change drops both tables and creates them again, so stored cameras and
		 * parameters are discarded.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldver, int newver) {
			db.execSQL(dropCameraTableSql);
			db.execSQL(dropParaTableSql);
			onCreate(db);
		}

	}

}
