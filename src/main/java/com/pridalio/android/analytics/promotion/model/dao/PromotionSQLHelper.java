package com.pridalio.android.analytics.promotion.model.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridalio.android.analytics.common.utils.Tracer;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Promotion SQL 을 Wrapping한 Helper Class. Every method opens and closes the one shared
 * database, so they run one at a time: the main thread reads images while the polling thread
 * stores them.
 */
public class PromotionSQLHelper extends SQLiteOpenHelper {

	// Tracer Log Tag
	private static final String TAG = "PromotionSQLHelper";

	// database version
	private static final int DATABASE_VERSION = 1;
	// database name
	private static final String DATABASE_NAME = "PROMOTION_DATA.db";

	// column definition
	// key column
	private static final String KEY_ID = "key";
	// resource column
	private static final String KEY_RESOURCE = "resource";
	// expire column
	private static final String KEY_EXPIRE = "expire";

	// date format instance
	SimpleDateFormat mFormatter;

	/**
	 * Suppressing the locale lint warning is acceptable here because the pattern contains digits
	 * and separators only, and the formatter is pinned to UTC.
	 */
	@SuppressLint("SimpleDateFormat")
	public PromotionSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Stored expire strings must use this same UTC "yyyy-MM-dd HH:mm:ss" form. The cleanup
		// compares them as text, so a row written at 2024-01-02 09:00:00 sorts before 2024-01-02
		// 10:00:00.
		mFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	/**
	 * 실제 Promotion Resource 를 담을 수 있는 SQL 생성
	 */
	public void onCreate(SQLiteDatabase db) {
		// ResourceCache 테이블 생성 SQL
		String CREATE_RESOURCE_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS ResourceCache("
				+ "seq_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, resource BLOB, expire DATE)";
		// PromotionCache 테이블 생성 SQL
		String CREATE_PROMOTION_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS PromotionCache("
				+ "seq_id INTEGER PRIMARY KEY AUTOINCREMENT, promotion_id INTEGER NOT NULL, json TEXT NOT NULL, expire DATE)";
		
		// adspace_name is the primary key, so each ad space can hold at most one visibility row.
		String CREATE_PROMOTION_VISIVILITY_TABLE 
		= " create table if not exists promotion_visivility  ( " 
		+ "adspace_name text not null primary key,"
		+ "    visible_type text not null,"
		+ "    regdate      datetime not null default CURRENT_TIMESTAMP"
		+ " )";

		// 타입별 Table 을 생성한다.
		db.execSQL(CREATE_RESOURCE_CACHE_TABLE);
		// Tables are created in order, and each uses IF NOT EXISTS, so running this again on an
		// existing database leaves its data untouched.
		db.execSQL(CREATE_PROMOTION_CACHE_TABLE);
		db.execSQL(CREATE_PROMOTION_VISIVILITY_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		String DROP_TABLE_IF_RESOURCE_CACHE_EXIST = "DROP TABLE IF EXISTS ResourceCache";
		String DROP_TABLE_IF_PROMOTION_CACHE_EXIST = "DROP TABLE IF EXISTS PromotionCache";
		String DROP_PROMOTION_VISIVILITY_TABLE  = "DROP TABLE IF EXISTS promotion_visivility";

		db.execSQL(DROP_TABLE_IF_RESOURCE_CACHE_EXIST);
		db.execSQL(DROP_TABLE_IF_PROMOTION_CACHE_EXIST);
		db.execSQL(DROP_PROMOTION_VISIVILITY_TABLE);

		// Create tables again
		onCreate(db);
	}
	
	
	/**
	 * Returns the new row id, or -1 if the insert failed. A second row for the same adspace_name
	 * violates the primary key, so this returns -1 instead of replacing the row.
	 */
	public synchronized long addPromotionVisivility(String adspaceName, String visibleType) {
		SQLiteDatabase db = null;
		long result = -1;
		try {
			db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("adspace_name", adspaceName); //adspace_name
			// regdate is not set here. The column default of CURRENT_TIMESTAMP stamps the row in
			// UTC, which the 24-hour check depends on.
			values.put("visible_type", visibleType); //visible type
			
			// Inserting Row
			result = db.insert("promotion_visivility", null, values);

		} catch (Exception e) {
			Tracer.error(TAG, "@addPromotionVisivility"+e.getMessage());
		} finally {
			if(db != null && db.isOpen()) db.close(); // Closing database connection
		}
		return result;
	}
	
	
	/**
	 * A missing adspace_name deletes nothing. Errors are logged and swallowed.
	 */
	public synchronized void deletePromotionVisivility(String adspaceName){
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			// Perform delete promotionvisivility
			db.delete("promotion_visivility", "adspace_name = ?",
					new String[] { adspaceName });

		} catch (Exception e) {
			Tracer.error(TAG, "@deletePromotionVisivility"+e.getMessage());
		} finally {
			if(db != null) db.close(); // Closing database connection
		}
	}
	
	
	/**
	 * Returns false only while a blocking row exists. Any error leaves count at 0, so the
	 * promotion is reported as visible.
	 */
	public synchronized boolean isPromotionVisible(String adspaceName){
		SQLiteDatabase db = null;
		int count = 0;
		try {
			String selectQuery = 
			" select count(1) "
			+ "FROM promotion_visivility "
			+ " where adspace_name = ? "
			+ " and ( visible_type = 'INVISIBLE_FOREVER' or "
			+"       (visible_type = 'INVISIBLE_24HR' and regdate > datetime('now', '-1 day'))"
			+"       )";

			db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[] { adspaceName });

			// read the number of blocking rows
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			if (cursor != null) cursor.close();
		} catch (Exception e) {
			Tracer.error(TAG, "@isPromotionVisible"+e.getMessage());
		} finally {
			if(db != null) db.close(); // Closing database connection
		}
		if(count > 0)return false;
		else return true;
	}

	
	/**
	 * 현재 차단중인 promotion list를 확인한다. Only the rows of the given ad space that still
	 * block it count, as in isPromotionVisible.
	 * @return adspace_name+visible_type+regdate 형식의 문자열 목록
	 */
	public synchronized List<String> getBlockedPromotionList(String adspaceName){
		SQLiteDatabase db = null;
		List<String> promotionList = new ArrayList<String>();
		try {
			String selectQuery = 
			" select adspace_name, visible_type, regdate "
			+"FROM promotion_visivility "
			+ " where adspace_name = ? "
			+ " and ( visible_type = 'INVISIBLE_FOREVER' or "
			+"       (visible_type = 'INVISIBLE_24HR' and regdate > datetime('now', '-1 day'))"
			+"       )";

			db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[] { adspaceName });

			// looping through rows and adding to list
			while(cursor.moveToNext()) {
				StringBuffer sb = new StringBuffer();
				sb.append(cursor.getString(0)).append("+");
				sb.append(cursor.getString(1)).append("+");
				sb.append(cursor.getString(2));
				promotionList.add(sb.toString());
			}
			cursor.close();
		} catch (Exception e) {
			Tracer.error(TAG, "@getBlockedPromotionList"+e.getMessage());
		} finally {
			if(db != null) db.close(); // Closing database connection
		}
		return promotionList;
	}

	/**
	 * Resource 를 DB에 저장한다.
	 */
	public synchronized long setResource(byte[] data, String key, String expires) {
		SQLiteDatabase db = null;
		long result = -1;
		try {
			db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			// An existing key is not replaced; another row with the same key is added.
			values.put(KEY_ID, URLEncoder.encode(key, "UTF-8"));
			values.put(KEY_RESOURCE, data);
			values.put(KEY_EXPIRE, expires);

			// Inserting Row
			result = db.insert("ResourceCache", null, values);

		} catch (SQLException e) {
			Tracer.error(TAG, "@setResource"+e.getMessage());
		} catch (Exception e) {
			Tracer.error(TAG, "@setResource"+e.getMessage());
		} finally {
			if(db != null && db.isOpen()) db.close(); // Closing database connection
		}

		return result;
	}

	/**
	 * Resource 를 DB에서 추출한다.
	 */
	public synchronized byte[] getResource(String key) {
		byte[] blob = null;
		SQLiteDatabase db = null;
		try {
			// The key is encoded with the same URLEncoder call that setResource uses, so both
			// methods produce matching stored values.
			String selectQuery = "SELECT * FROM ResourceCache WHERE key='" + URLEncoder.encode(key, "UTF-8") + "'";

			db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			// read the resource column of the first row
			if (cursor != null && cursor.moveToFirst()) {
				// Column index 2 is resource in the column order seq_id, key, resource, expire. If
				// rows are duplicated, whichever row comes first is read.
				blob = cursor.getBlob(2);
			}
			if (cursor != null) cursor.close();
		} catch (Exception e) {
			Tracer.error(TAG, "@getResource"+e.getMessage());
			e.printStackTrace();
		} finally {
			if(db != null) db.close(); // Closing database connection
		}

		return blob;
	}

	/**
	 * 만료된 Resource 를 DB에서 삭제한다.
	 * 
	 */
	public void cleanupExpiredResource() {
		cleanupExpiredResourceCache();
	}

	/**
	 * resource 테이블에서 만료 시간이 지난 데이터를 삭제한다.
	 */
	private synchronized void cleanupExpiredResourceCache() {
		SQLiteDatabase db = null;
		Date currentDate = Calendar.getInstance().getTime();

		try {
			db = this.getWritableDatabase();
			// Delete rows whose expire time has passed
			db.delete("ResourceCache", "expire < ?",
					new String[] { String.valueOf(mFormatter.format(currentDate)) });

		} catch (SQLException e) {
			Tracer.error(TAG, e.getMessage());
		} catch (Exception e) {
			Tracer.error(TAG, e.getMessage());
		} finally {
			if(db != null) db.close(); // Closing database connection
		}
	}

}
