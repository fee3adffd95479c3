/*
 * Stores chat messages in a local SQLite table, message_info, through a nested SQLiteOpenHelper
 * that runs when the object is built. The constructor opens one writable database that all the
 * other methods share, so closeDb must be called last. Inserts use a compiled, parameter-bound
 * statement inside a transaction. The select methods read one user's rows newest first and map
 * columns back into MessageInfoSub by position. Updates change msg_id, state or text in place,
 * keyed by req_id or msg_id. Most methods catch and drop exceptions, so a failure shows only as a
 * false result, an empty list, 0 or no change.
 */
package com.syvetor.swindr.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.syvetor.swindr.model.MessageInfoSub;

import java.util.ArrayList;
import java.util.List;

public class DbMessage {

	private DbMessage instance = null;
	private SqlLitesHelper helper;
	private SQLiteDatabase db;

	private class SqlLitesHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "com_syvetor_swindr_message_db";
		private static final int DB_VERSION = 1;


		public SqlLitesHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}


		@Override
		public void onCreate(SQLiteDatabase db) {
			// The column order here fixes the cursor indexes used by the select methods: _id is 0,
			// msg_id 1, req_id 2, and so on through state at 8.
			String sql = "CREATE TABLE IF NOT EXISTS message_info ( "
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "msg_id INTEGER,"
					+ "req_id INTEGER,"
					+ "user_id INTEGER,"
					+ "type INTEGER,"
					+ "message text,"
					+ "time INTEGER,"
					+ "addtime text,"
					+ "state INTEGER)";
			db.execSQL(sql);
		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs only when DB_VERSION rises above the version stored on the device; dropping the
			// table first discards every saved message before the empty table is rebuilt.
			dropTable(db);
			onCreate(db);
		}


		private void dropTable(SQLiteDatabase db) {
			String sql = "DROP TABLE IF EXISTS message_info";
			db.execSQL(sql);
		}
	}


	public DbMessage(Context context) {
		this.helper = new SqlLitesHelper(context);
		// Any onCreate or onUpgrade work happens here, on the thread that constructs the object.
		this.db = helper.getWritableDatabase();
	}

	public void closeDb() {
		// After this the shared db handle can no longer be used by the other methods of this
		// object.
		db.close();
		helper.close();
	}
	
	public DbMessage getInstance(Context context) {
		if (null == instance) {
			instance = new DbMessage(context);
		}
		return instance;
	}

	/**
	 * delete all messages
	 */
	public void delAllMessageInfo() {
		String sql = "delete from message_info";
		db.execSQL(sql);
	}
	
	/**
	 * insert datas to table
	 */
	public boolean insertMessageListBySql(List<MessageInfoSub> list) {
		boolean flag = false;
		SQLiteStatement stat = null;
		try {
			String sql = "insert into message_info (msg_id,req_id,user_id,type,message,time,addtime,state) values(?,?,?,?,?,?,?,?)";
			stat = db.compileStatement(sql);
			// Every row of the list shares one transaction, so either all of them are stored or,
			// on an exception or a failed insert, none are.
			db.beginTransaction(); // 开始事务
			for (MessageInfoSub model : list) {
				// model.id is written to msg_id, and the select methods read msg_id back into id,
				// so the field round-trips.
				stat.bindLong(1, model.id);
				stat.bindLong(2, model.reqId);
				stat.bindLong(3, model.user_id);
				stat.bindLong(4, model.type);
				// bindString throws on a null value, so a null message or addtime lands in the
				// empty catch and the method returns false with nothing stored.
				stat.bindString(5, model.message);
				stat.bindLong(6, model.time);
				stat.bindString(7, model.addtime);
				stat.bindLong(8, model.state);
				// executeInsert returns -1 on failure; returning here skips
				// setTransactionSuccessful, so the endTransaction in finally rolls back rows
				// already inserted in this call.
				if (stat.executeInsert() < 0) {
					return flag;
				}
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
			flag = true;
		} catch (Exception e) {
		} finally {
			try {
				if (db != null) {
					// Commits only if setTransactionSuccessful was reached, otherwise rolls back.
					db.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (stat != null) {
				stat.close();
			}
		}
		return flag;
	}
	
	/**
	 * insert datas to table
	 */
	public boolean insertMessageInfoBySql(MessageInfoSub model) {
		boolean flag = false;
		SQLiteStatement stat = null;
		try {
			// Wrapping the one model in a list lets it reuse the bind-and-insert loop of
			// insertMessageListBySql, with the transaction covering a single row.
			List<MessageInfoSub> list = new ArrayList<MessageInfoSub>();
			list.add(model);
			String sql = "insert into message_info (msg_id,req_id,user_id,type,message,time,addtime,state) values(?,?,?,?,?,?,?,?)";
			stat = db.compileStatement(sql);
			db.beginTransaction(); // 开始事务
			for (MessageInfoSub sub : list) {
				stat.bindLong(1, sub.id);
				stat.bindLong(2, sub.reqId);
				stat.bindLong(3, sub.user_id);
				stat.bindLong(4, sub.type);
				stat.bindString(5, sub.message);
				stat.bindLong(6, sub.time);
				stat.bindString(7, sub.addtime);
				stat.bindLong(8, model.state);
				if (stat.executeInsert() < 0) {
					return flag;
				}
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
			flag = true;
		} catch (Exception e) {
		} finally {
			try {
				if (db != null) {
					db.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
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
	public List<MessageInfoSub> selectMessageInfoByUserId(int user_id, int page, int pagesize) {
		List<MessageInfoSub> list = new ArrayList<MessageInfoSub>();
		Cursor cursor = null;
		try {
			// The page number counts from 1 and is turned into "limit offset,count": page 1 with
			// pagesize 20 gives "limit 0,20", and page 3 gives "limit 40,20".
			String sql = "select * from message_info where (user_id = ?) order by time DESC limit " + String.valueOf((page - 1) * pagesize) + "," + String.valueOf(pagesize);
			cursor = db.rawQuery(sql, new String[] { String.valueOf(user_id) });
			while (cursor.moveToNext()) {
				MessageInfoSub model = new MessageInfoSub();
				// Index 0 (_id) is skipped; the other indexes follow the CREATE TABLE column
				// order.
				model.id = cursor.getInt(1);
				model.reqId = cursor.getLong(2);
				model.user_id = cursor.getInt(3);
				model.type = cursor.getInt(4);
				model.message = cursor.getString(5);
				model.time = cursor.getLong(6);
				model.addtime = cursor.getString(7);
				model.state = cursor.getInt(8);
				list.add(model);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * delete datas from table
	 */
	public void delMessageInfo(int user_id) {
        String sql = "delete from message_info where (user_id = ?)";
        db.execSQL(sql, new String[] { String.valueOf(user_id) });
	}
	
	/**
	 * select datas from table
	 */
	public long selectMinIdByUserId(int user_id) {
		Cursor cursor = null;
		MessageInfoSub model = null;
		try {
			// Rows with msg_id 0 are left out, and time DESC with limit 1 picks the newest
			// remaining row, so the result is that row's msg_id.
			String sql = "select * from message_info where (user_id = ? and msg_id != 0) order by time DESC limit 1";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(user_id) });
			while (cursor.moveToNext()) {
				model = new MessageInfoSub();
				model.id = cursor.getInt(1);
				model.reqId = cursor.getLong(2);
				model.user_id = cursor.getInt(3);
				model.type = cursor.getInt(4);
				model.message = cursor.getString(5);
				model.time = cursor.getLong(6);
				model.addtime = cursor.getString(7);
				model.state = cursor.getInt(8);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Returns 0 when the user has no row with a non-zero msg_id or the query threw.
		return model != null ? model.id : 0l;
	}
	
	/**
	 * update datas from table by req_id
	 */
	public void updateMessageInfo(int msg_id, long req_id) {
		try {
			// Every row with this req_id gets the msg_id and state 1; if none match, nothing
			// changes.
			String sql = "update message_info set msg_id = ?,state = 1 where req_id = ?";
			db.execSQL(sql, new String[] { String.valueOf(msg_id), String.valueOf(req_id) });
		} catch (Exception e) {
		}
	}
	
	/**
	 * update datas from table by req_id
	 */
	public void updateMessageStateByReqId(long req_id, int state) {
		try {
			String sql = "update message_info set state = ? where req_id = ?";
			db.execSQL(sql, new String[] { String.valueOf(state), String.valueOf(req_id) });
		} catch (Exception e) {
		}
	}
	
	/**
	 * set state 2 on all messages with state 0
	 */
	public void updateMessageState() {
		try {
			// One statement moves the messages of every user from state 0 to state 2.
			String sql = "update message_info set state = 2 where state = 0";
			db.execSQL(sql);
		} catch (Exception e) {
		}
	}
	
	/**
	 * update datas from table by msg_id
	 */
	public void updateMessageContent(String message, int msg_id) {
		try {
			// All rows sharing this msg_id are rewritten; passing 0 would change every row that
			// still has msg_id 0.
			String sql = "update message_info set message = ? where msg_id = ?";
			db.execSQL(sql, new String[] { message, String.valueOf(msg_id) });
		} catch (Exception e) {
		}
	}

}
