/*
 * Keeps one saved search filter per user in a local SQLite table, searchfilter_info, opened
 * writable in the constructor and shared by every method until closeDb. insertSearchFilter writes
 * a row only when none exists for the user, so later changes must go through updateInfoByUserId,
 * which overwrites every filter field of that user's row. selectInfoByUserId maps a row back into
 * SearchFilterInfo by column position. Exceptions are caught and dropped, so a failure shows only
 * as false, null or no change.
 */
package com.syvetor.swindr.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.syvetor.swindr.model.SearchFilterInfo;

import java.util.ArrayList;
import java.util.List;

public class DbSearchFilter {

	private DbSearchFilter instance = null;
	private SqlLitesHelper helper;
	private SQLiteDatabase db;

	private class SqlLitesHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "com_syvetor_swindr_searchfilter_db";
		private static final int DB_VERSION = 1;


		public SqlLitesHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}


		@Override
		public void onCreate(SQLiteDatabase db) {
			// The column order here fixes the indexes read in selectInfoByUserId: _id is 0,
			// user_id 1, and so on through filter_activity at 12.
			String sql = "CREATE TABLE IF NOT EXISTS searchfilter_info ( "
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "user_id INTEGER,"
					+ "filter_showme text,"
					+ "country_id text,"
					+ "country_name text,"
					+ "country_iso text,"
					+ "state_id text,"
					+ "state_name text,"
					+ "city_id text,"
					+ "city_name text,"
					+ "filter_min_age INTEGER,"
					+ "filter_max_age INTEGER,"
					+ "filter_activity INTEGER)";
			db.execSQL(sql);
		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs only when DB_VERSION rises; every saved filter is lost when the table is
			// dropped before it is recreated.
			dropTable(db);
			onCreate(db);
		}


		private void dropTable(SQLiteDatabase db) {
			String sql = "DROP TABLE IF EXISTS searchfilter_info";
			db.execSQL(sql);
		}
	}


	public DbSearchFilter(Context context) {
		this.helper = new SqlLitesHelper(context);
		this.db = helper.getWritableDatabase();
	}

	public void closeDb() {
		db.close();
		helper.close();
	}
	
	public DbSearchFilter getInstance(Context context) {
		if (null == instance) {
			instance = new DbSearchFilter(context);
		}
		return instance;
	}

	/**
	 * insert datas to table
	 */
	public boolean insertSearchFilter(SearchFilterInfo model) {
		Cursor cursor = null;
		boolean flag = false;
		SQLiteStatement stat = null;
		try {
			{
				String sql = "select * from searchfilter_info where (user_id = ?)";
				cursor = db.rawQuery(sql, new String[] { String.valueOf(model.user_id) });
				// The insert happens only when no row has this user_id. Otherwise the stored
				// values stay as they are and true is returned, so the fields of the passed model
				// are not written.
				if (!cursor.moveToFirst()) {
					List<SearchFilterInfo> list = new ArrayList<SearchFilterInfo>();
					list.add(model);
					sql = "insert into searchfilter_info (user_id,filter_showme,country_id,country_name,country_iso,state_id,state_name,city_id,city_name,filter_min_age,filter_max_age,filter_activity) values(?,?,?,?,?,?,?,?,?,?,?,?)";
					stat = db.compileStatement(sql);
					// setTransactionSuccessful must be reached before the endTransaction in
					// finally, or the insert is rolled back.
					db.beginTransaction(); // 开始事务
					for (SearchFilterInfo sub : list) {
						stat.bindLong(1, sub.user_id);
						// bindString throws on null, so any null string field makes the method
						// return false with no row written.
						stat.bindString(2, sub.filter_showme);
						stat.bindString(3, sub.country_id);
						stat.bindString(4, sub.country_name);
						stat.bindString(5, sub.country_iso);
						stat.bindString(6, sub.state_id);
						stat.bindString(7, sub.state_name);
						stat.bindString(8, sub.city_id);
						stat.bindString(9, sub.city_name);
						stat.bindLong(10, sub.filter_min_age);
						stat.bindLong(11, model.filter_max_age);
						stat.bindLong(12, model.filter_activity);
						// A result of -1 returns false, and the finally block then rolls back the
						// insert.
						if (stat.executeInsert() < 0) {
							return flag;
						}
					}
					db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
					flag = true;
				} else {
					// a filter for this user already exists
					flag = true;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (db != null) {
					db.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null) {
				cursor.close();
			}
			if (stat != null) {
				stat.close();
			}
		}
		return flag;
	}

	/**
	 * select datas from table
	 */
	public SearchFilterInfo selectInfoByUserId(int user_id) {
		Cursor cursor = null;
		SearchFilterInfo model = null;
		try {
			String sql = "select * from searchfilter_info where (user_id = ?)";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(user_id) });
			// If several rows match, the loop keeps the last one; null is returned when none match
			// or the query threw.
			while (cursor.moveToNext()) {
				model = new SearchFilterInfo();
				model.user_id = cursor.getInt(1);
				model.filter_showme = cursor.getString(2);
				model.country_id = cursor.getString(3);
				model.country_name = cursor.getString(4);
				model.country_iso = cursor.getString(5);
				model.state_id = cursor.getString(6);
				model.state_name = cursor.getString(7);
				model.city_id = cursor.getString(8);
				model.city_name = cursor.getString(9);
				model.filter_min_age = cursor.getInt(10);
				model.filter_max_age = cursor.getInt(11);
				model.filter_activity = cursor.getInt(12);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return model;
	}
	
	/**
	 * update datas from table by user_id
	 */
	public void updateInfoByUserId(SearchFilterInfo model) {
		try {
			String sql = "update searchfilter_info set filter_showme = ?,country_id = ?,country_name = ?,country_iso = ?,state_id = ?,state_name = ?,city_id = ?,city_name = ?,filter_min_age = ?,filter_max_age = ?,filter_activity = ? where user_id = ?";
			// Every argument is bound as text; INTEGER column affinity stores numeric text such as
			// "18" as an integer. If no row exists for user_id, nothing is updated, so
			// insertSearchFilter has to run first.
			db.execSQL(sql, new String[] { String.valueOf(model.filter_showme), model.country_id, model.country_name, model.country_iso, model.state_id, model.state_name, model.city_id, model.city_name, String.valueOf(model.filter_min_age), String.valueOf(model.filter_max_age), String.valueOf(model.filter_activity), String.valueOf(model.user_id) });
		} catch (Exception e) {
		}
	}

}
